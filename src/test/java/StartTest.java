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
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass( name );
	}

	static Object field( String cls, String name ) throws Exception
	{
		java.lang.reflect.Field f = gameClass( cls ).getDeclaredField( name );
		f.setAccessible( true );
		return f.get( null );
	}

	static void startGame() throws Exception
	{
		Headless.main( new String[] { "--propertiesjad", "boxal.jad", "BoxALMidlet" } );
		for ( int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++ ) Thread.sleep( 50 );
	}

	@Test
	public void midletReadsConfigurationAndShowsTheLogo() throws Exception
	{
		startGame();

		assertEquals( 64, ( (java.util.Vector<?>) field( "BoxALMidlet", "configLines" ) ).size() );
		assertEquals( 400, field( "BoxALMidlet", "keyRepeatDelay" ) );
		assertTrue( field( "BoxALMidlet", "engine" ) != null );

		// the game loop runs the first phase: the logo is shown
		for ( int i = 0; i < 100 && (Integer) field( "MainScreen", "m_phaseStep" ) < 2; i++ ) Thread.sleep( 20 );
		assertEquals( 0, field( "MainScreen", "m_phase" ) );
		assertEquals( 1, field( "MainScreen", "m_renderState" ) );
	}
}
