import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2 (first-start questions), 3 (main menu) and 14 (exit), in this order on one running MIDlet. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuJobsTest
{
	/**
	 * The tests share one MIDlet in name order, and test a needs the first start with no profile
	 * yet.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		StartTest.startGame();
		Menus.waitLanguageList();
	}

	@Test
	public void a_firstStartAsksLanguageThenSound() throws Exception
	{
		// no profile yet: the language list, one entry per language offered
		assertNull( StartTest.call( "Engine", "readRecord", 0 ) );
		assertEquals( Arrays.asList( 0, 1 ), Menus.ids() );

		Menus.press( Menus.DOWN );
		// DOWN moves the highlight to the second language.
		assertEquals( (byte) 1, StartTest.field( "ResourceLoader", "selectedOption" ) );

		// FIRE picks the language: set, saved, then the sound question
		Menus.press( Menus.FIRE );
		Menus.waitFor( "sound question", () -> Menus.id() == 15 );
		// Language 1 is now in Engine, in settings[1] and in the saved profile.
		assertEquals( 1, StartTest.field( "Engine", "language" ) );
		assertEquals( 1, Menus.setting( 1 ) );
		assertEquals( 1, Menus.saved( 1 ) );

		// right soft key: no, sound off, then the main menu (the left one is yes)
		Menus.soft( true );
		Menus.waitFor( "main menu", () -> Menus.ids().contains( 31 ) );
		assertEquals( 0, Menus.setting( 0 ) );
		assertFalse( (Boolean) StartTest.field( "Engine", "soundOn" ) );

		// a start with the saved profile: no language list, the sound question in the saved language
		StartTest.call( "MainScreen", "loadSaveData" );
		java.lang.reflect.Method open = Menus.menu().getClass().getDeclaredMethod( "open", int.class );
		open.setAccessible( true );
		open.invoke( Menus.menu(), 1 );
		Menus.waitFor( "sound question", () -> Menus.id() == 15 );
		assertEquals( 1, StartTest.field( "Engine", "language" ) );

		// left soft key: yes, sound on, then the main menu
		Menus.soft( false );
		Menus.waitFor( "main menu", () -> Menus.ids().contains( 31 ) );
		assertEquals( 1, Menus.setting( 0 ) );
		assertTrue( (Boolean) StartTest.field( "Engine", "soundOn" ) );
	}

	@Test
	public void b_mainMenuMovesSelectsAndAsksBeforeExit() throws Exception
	{
		// Play, Options, Help, About and, in the demo, buy
		assertEquals( Arrays.asList( 31, 2, 4, 5, 16 ), Menus.ids() );
		assertTrue( (Boolean) Menus.get( "carousel" ) );
		// The carousel wraps: two LEFT presses from 0 reach the last entry, 4, and RIGHT from 4
		// goes back to 0.
		assertEquals( 0, Menus.sel() );
		Menus.press( Menus.RIGHT );
		assertEquals( 1, Menus.sel() );
		Menus.press( Menus.LEFT );
		Menus.press( Menus.LEFT );
		assertEquals( 4, Menus.sel() );
		Menus.press( Menus.RIGHT );
		assertEquals( 0, Menus.sel() );

		// FIRE selects: Options, and back
		Menus.choose( 2 );
		assertEquals( Arrays.asList( 6, 7, 8 ), Menus.ids() );
		Menus.soft( true );
		Menus.waitFor( "main menu", () -> Menus.id() == 0 );

		// right soft key asks to exit; the right soft key there cancels
		Menus.soft( true );
		Menus.waitFor( "exit question", () -> Menus.id() == 14 );
		Menus.soft( true );
		Menus.waitFor( "main menu", () -> Menus.id() == 0 );
	}

	@Test
	public void c_exitShowsClosingSplashThenEnds() throws Exception
	{
		// The loader is taken while the MIDlet runs, because gameClass looks it up through the
		// current MIDlet.
		ClassLoader game = StartTest.gameClass( "Engine" ).getClassLoader();
		Menus.soft( true );
		Menus.waitFor( "exit question", () -> Menus.id() == 14 );
		long start = System.currentTimeMillis();
		Menus.soft( false );
		Menus.waitFor( "closing splash", () -> StartTest.phase() == 1 );
		// Render state 11 in phase 1 is the closing splash, and quitRequested stays false until
		// the splash time has passed.
		assertEquals( 11, StartTest.field( "MainScreen", "m_renderState" ) );
		// demo with the exit option: soft keys buy / exit
		assertEquals( 6, StartTest.field( "MainScreen", "m_softKey1" ) );
		assertEquals( 2, StartTest.field( "MainScreen", "m_softKey2" ) );
		assertFalse( (Boolean) StartTest.field( "Engine", "quitRequested" ) );

		// after the splash time the MIDlet is destroyed
		Menus.waitEnded( game );
		// The MIDlet lived at least 3.5 s after the exit was confirmed.
		assertTrue( System.currentTimeMillis() - start >= 3500 );
	}
}
