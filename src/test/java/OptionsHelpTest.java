/*
 * Drives the options, help, about and buy menus of one running MIDlet by key presses, checking
 * settings, saved profile ints and menu fields after each step. The tests run by name, a to c, and
 * share the menu state: the first two end back in the main menu (state 0), and c ends the MIDlet.
 * back presses the right soft key and waits for the given menu id.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Jobs 4 (options), 5 (help, about) and 14 (buy), in this order on one running MIDlet. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class OptionsHelpTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Menus.startToMainMenu( true );
	}

	private static void back( final int state ) throws Exception
	{
		Menus.soft( true );
		Menus.waitFor( "back to " + state, () -> Menus.id() == state );
	}

	@Test
	public void a_optionsApplyAndSaveAtOnce() throws Exception
	{
		Menus.choose( 2 );
		Menus.choose( 6 );
		Menus.choose( 33 ); // sound off
		assertEquals( 0, Menus.setting( 0 ) );
		assertFalse( (Boolean) StartTest.field( "Engine", "soundOn" ) );
		// Menus.saved rereads record 0, so this shows the change was saved at once.
		assertEquals( 0, Menus.saved( 0 ) );
		Menus.fire( 2 );
		Menus.choose( 6 );
		Menus.choose( 32 ); // and on again
		assertTrue( (Boolean) StartTest.field( "Engine", "soundOn" ) );
		assertEquals( 1, Menus.saved( 0 ) );
		Menus.fire( 2 );

		Menus.choose( 7 );
		Menus.choose( 35 ); // effects off
		assertEquals( 0, Menus.setting( 2 ) );
		assertEquals( 0, Menus.saved( 2 ) );
		Menus.fire( 2 );

		// reset progress: the right soft key cancels, the left one confirms
		int[] best = (int[]) StartTest.field( "MainScreen", "m_levelMaxScore" );
		best[ 0 ] = 3;
		StartTest.call( "MainScreen", "saveData" );
		Menus.choose( 8 );
		back( 2 );
		assertEquals( 3, best[ 0 ] );
		Menus.choose( 8 );
		Menus.soft( false );
		Menus.waitFor( "progress reset", () -> Menus.id() == 36 );
		assertEquals( 0, best[ 0 ] );
		// The profile holds 19 settings ints and then an unlocked/best pair per level, so int 20
		// is level 0's saved best.
		assertEquals( 0, Menus.saved( 19 + 1 ) );
		Menus.fire( 2 );
		back( 0 );
	}

	@Test
	public void b_helpAndAboutShowTextPages() throws Exception
	{
		Menus.choose( 4 );
		assertEquals( Arrays.asList( 9, 10, 11, 12, 13 ), Menus.ids() );
		Menus.choose( 9 );
		assertNotNull( Menus.get( "titleText" ) );
		assertTrue( (Boolean) Menus.get( "textOnly" ) );
		List<?> lines = (List<?>) StartTest.field( "ScrollMenu", "itemData" );
		assertTrue( "wrapped into lines", lines.size() > 1 );
		// Each wrapped line, measured by the menu font, must fit within the menu's item width.
		for ( Object line : lines ) assertTrue( "line fits", (Integer) font( "textWidth", line ) <= (Integer) Menus.get( "itemWidth" ) );
		back( 4 );

		// the pages fit this screen: show one line less to scroll
		Menus.choose( 11 );
		Menus.ref( Menus.menu().getClass(), "visibleCount" ).setInt( Menus.menu(), (Integer) Menus.get( "itemCount" ) - 1 );
		Menus.press( Menus.DOWN );
		assertEquals( 1, Menus.get( "firstVisible" ) );
		Menus.press( Menus.UP );
		assertEquals( 0, Menus.get( "firstVisible" ) );
		back( 4 );
		back( 0 );

		// About: name and version, "Demo " before it in the demo
		Menus.choose( 5 );
		String about = "";
		// Lines are encoded byte arrays, so both sides are compared as their Arrays.toString
		// forms.
		for ( Object line : (List<?>) StartTest.field( "ScrollMenu", "itemData" ) ) about += Arrays.toString( (byte[]) line );
		assertTrue( about.contains( Arrays.toString( (byte[]) font( "encode", "BoxAL" ) ) ) );
		assertTrue( about.contains( Arrays.toString( (byte[]) font( "encode", "Demo v1.0.0" ) ) ) );
		back( 0 );
	}

	@Test
	public void c_buyOpensTheUrlAndLeaves() throws Exception
	{
		final List<String> messages = new Vector<String>();
		// Collects MicroEmulator's messages so the opened URL can be seen.
		Message.addListener( ( level, title, text, e ) -> messages.add( title + " " + text ) );
		// The loader is taken now because gameClass needs the current MIDlet, which ends.
		ClassLoader game = StartTest.gameClass( "Engine" ).getClassLoader();
		Menus.choose( 16 );
		StartTest.call( "Engine", "keyPressed", -6 ); // left soft key; the MIDlet may end before a release
		Menus.waitFor( "URL opened", () -> messages.toString().contains( "http://localhost/boxal/buy" ) );
		Menus.waitEnded( game );
	}

	/** Calls a method of the menu text font (MainScreen.imageBanks[0]). */
	private static Object font( String method, Object arg ) throws Exception
	{
		// getMethods gives public methods only; the first one whose name matches and whose first
		// parameter type accepts arg is invoked.
		Object font = ( (Object[]) StartTest.field( "MainScreen", "imageBanks" ) )[ 0 ];
		for ( java.lang.reflect.Method m : font.getClass().getMethods() )
			if ( m.getName().equals( method ) && m.getParameterTypes()[ 0 ].isInstance( arg ) ) return m.invoke( font, arg );
		throw new NoSuchMethodException( method );
	}
}
