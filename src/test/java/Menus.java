import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** Steps through the running game's menus (MainScreen.m_menu, a ScrollMenu) for the job tests. */
class Menus
{
	/**
	 * These are game action numbers that StartTest.keyCode turns into key codes; the soft keys use
	 * the raw codes -6 and -7.
	 */
	static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

	/** Declared field name of cls, made accessible. */
	static Field ref( Class<?> cls, String name ) throws Exception
	{
		Field f = cls.getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}

	static Object menu() throws Exception { return StartTest.field( "MainScreen", "m_menu" ); }

	static Object get( String name ) throws Exception { return ref( menu().getClass(), name ).get( menu() ); }

	static int id() throws Exception { return (Integer) get( "menuId" ); }

	static int sel() throws Exception { return (Integer) get( "selectedIndex" ); }

	static List<?> ids() throws Exception { return (List<?>) get( "itemIds" ); }

	static int setting( int i ) throws Exception { return ( (int[]) StartTest.field( "MainScreen", "settings" ) )[ i ]; }

	static void press( int action ) throws Exception { StartTest.key( action, false ); }

	/**
	 * The left soft key is -6 and the right one is -7, sent as raw key codes.
	 */
	static void soft( boolean right ) throws Exception { StartTest.key( right ? -7 : -6, true ); }

	static void waitFor( String what, Callable<Boolean> done ) throws Exception
	{
		// Fails with what as the message if done is not true within 20 s.
		assertTrue( what, Play.until( 20000, done ) );
	}

	/** Moves to the entry leading to state target, presses FIRE and waits for that state. */
	static void choose( final int target ) throws Exception
	{
		select( target );
		fire( target );
	}

	static void fire( final int state ) throws Exception
	{
		press( FIRE );
		waitFor( "menu state " + state, () -> id() == state );
	}

	static void select( int target ) throws Exception
	{
		// a carousel goes round; a plain list stops at its ends
		boolean carousel = (Boolean) get( "carousel" );
		// At most 8 presses are made; in a plain list the direction comes from where the target is
		// relative to the selection.
		for ( int i = 0; i < 8 && !ids().get( sel() ).equals( target ); i++ ) press( carousel ? RIGHT : ids().indexOf( target ) < sel() ? UP : DOWN );
		// A target that is missing from ids, or not reached in 8 presses, fails here.
		assertTrue( "entry " + target + " in " + ids(), ids().get( sel() ).equals( target ) );
	}

	/** Int i of the saved profile (record 0): settings[0..18], then unlocked/best score pairs. */
	static int saved( int i ) throws Exception
	{
		byte[] rec = (byte[]) StartTest.call( "Engine", "readRecord", 0 );
		assertTrue( "profile saved", rec != null );
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( rec ) );
		// Ints are 4 bytes each, read big-endian by DataInputStream, so int i starts at byte 4 *
		// i, e.g. int 2 at byte 8.
		in.skipBytes( 4 * i );
		return in.readInt();
	}

	/** Starts the MIDlet and answers the first-start questions: language 0, sound yes or no. */
	static void startToMainMenu( boolean sound ) throws Exception
	{
		StartTest.startGame();
		waitLanguageList();
		press( FIRE );
		waitFor( "sound question", () -> id() == 15 );
		// The right soft key answers no, so sound yes takes the left key.
		soft( !sound );
		waitFor( "main menu", () -> ids().contains( 31 ) );
	}

	/** The first-start language list, once it is built: its FIRE action is set after its entries. */
	static void waitLanguageList() throws Exception
	{
		// Waiting for fireAction 30 keeps FIRE from being pressed before the list's action is set.
		waitFor( "language list", () -> StartTest.phase() == 2 && id() == 25 && (Integer) get( "fireAction" ) == 30 );
	}

	/** The MIDlet ended: game loop stopped, MIDlet destroyed (game loader taken while it ran). */
	static void waitEnded( final ClassLoader game ) throws Exception
	{
		// All three must hold, and each class is read through the loader taken while the MIDlet
		// ran.
		waitFor( "ended", () -> (Boolean) ref( game.loadClass( "Engine" ), "quitRequested" ).get( null )
				&& !(Boolean) ref( game.loadClass( "GameState" ), "running" ).get( null )
				&& (Boolean) ref( game.loadClass( "BoxALMidlet" ), "destroyed" ).get( null ) );
	}
}
