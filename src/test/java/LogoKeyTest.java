import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** A key press reaches the running game: FIRE skips the logo. */
public class LogoKeyTest
{
	@Test
	public void fireSkipsTheLogo() throws Exception
	{
		StartTest.startGame();
		// Waits at most 2 s (100 × 20 ms) until m_phaseStep reaches 3, and only then presses.
		for ( int i = 0; i < 100 && (Integer) StartTest.field( "MainScreen", "m_phaseStep" ) < 3; i++ ) Thread.sleep( 20 );

		// FIRE, as the canvas gets it from the device
		StartTest.call( "Engine", "keyPressed", StartTest.keyCode( 8 ) );

		// the logo (4 s) is skipped: the loading screen, then the menu, follow at once
		for ( int i = 0; i < 50 && (Integer) StartTest.field( "MainScreen", "m_renderState" ) == 1; i++ ) Thread.sleep( 20 );
		// Polled for up to 1 s, while the logo alone lasts 4 s.
		assertNotEquals( 1, StartTest.field( "MainScreen", "m_renderState" ) );
	}
}
