import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BoxALMidlet as MicroEmulator does (headless, with the JAD) and
 * reads the running game's state through the MIDlet's own class loader.
 */
public class StartTest
{
	static Class<?> gameClass( String name ) throws Exception
	{
		// Game classes are read through the MIDlet's loader, whose static state belongs to the
		// running game.
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass( name );
	}

	static Object field( String cls, String name ) throws Exception
	{
		java.lang.reflect.Field f = gameClass( cls ).getDeclaredField( name );
		f.setAccessible( true );
		return f.get( null );
	}

	static Object call( String cls, String name, Object... args ) throws Exception
	{
		for ( java.lang.reflect.Method m : gameClass( cls ).getDeclaredMethods() ) {
			if ( m.getName().equals( name ) && m.getParameterTypes().length == args.length ) {
				m.setAccessible( true );
				// Instance methods are called on Engine.instance whatever class is named, choosing
				// the first match by name and argument count.
				return m.invoke( java.lang.reflect.Modifier.isStatic( m.getModifiers() ) ? null : field( "Engine", "instance" ), args );
			}
		}
		throw new NoSuchMethodException( cls + "." + name );
	}

	static int phase() throws Exception
	{
		return (Integer) field( "MainScreen", "m_phase" );
	}

	/** Presses a key as the device sends it: a game action, or a key code when keyCode is set. */
	static void key( int action, boolean keyCode ) throws Exception
	{
		int code = keyCode ? action : keyCode( action );
		call( "Engine", "keyPressed", code );
		// The key is held 120 ms and then released, with 400 ms left for the game to act on it.
		Thread.sleep( 120 );
		call( "Engine", "keyReleased", code );
		Thread.sleep( 400 );
	}

	/** The device's key code of a game action. */
	static int keyCode( int action ) throws Exception
	{
		// Canvas.getKeyCode, asked of the Engine instance, maps a game action to this device's key
		// code.
		return (Integer) gameClass( "javax.microedition.lcdui.Canvas" ).getMethod( "getKeyCode", int.class ).invoke( field( "Engine", "instance" ), action );
	}

	static void startGame() throws Exception
	{
		Headless.main( new String[] { "--propertiesjad", "boxal.jad", "BoxALMidlet" } );
		// The MIDlet may not be set yet when main returns, so this waits up to 5 s (100 × 50 ms).
		for ( int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++ ) Thread.sleep( 50 );
	}

	@Test
	public void midletReadsConfigurationAndShowsTheLogo() throws Exception
	{
		startGame();

		// 64 configuration lines are read from the JAD setup.
		assertEquals( 64, ( (java.util.Vector<?>) field( "BoxALMidlet", "configLines" ) ).size() );
		assertEquals( 400, field( "BoxALMidlet", "keyRepeatDelay" ) );
		assertTrue( field( "BoxALMidlet", "engine" ) != null );

		// the game loop runs the first phase: the logo is shown
		for ( int i = 0; i < 100 && (Integer) field( "MainScreen", "m_phaseStep" ) < 2; i++ ) Thread.sleep( 20 );
		assertEquals( 0, field( "MainScreen", "m_phase" ) );
		assertEquals( 1, field( "MainScreen", "m_renderState" ) );
	}
}
