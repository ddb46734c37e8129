import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The saved profile, pausing through the MIDlet life cycle, and the sound switch, in level 1. */
public class ProfilePauseSoundTest
{
	/**
	 * All tests start from this one MIDlet, already playing level 1.
	 */
	@BeforeClass
	public static void inLevelOne() throws Exception
	{
		Play.toLevel1();
	}

	@Test
	public void profileIsWrittenAndReadBack() throws Exception
	{
		int[] settings = (int[]) Play.get( "MainScreen", "settings" ), best = (int[]) Play.get( "MainScreen", "m_levelMaxScore" ),
				open = (int[]) Play.get( "MainScreen", "m_levelUnlocked" );
		settings[ 0 ] = 0; // sound off
		settings[ 2 ] = 0; // effects off
		best[ 7 ] = 3;
		open[ 7 ] = 1;
		StartTest.call( "MainScreen", "saveData" );
		// 19 settings plus 200 unlocked/best ints, at 4 bytes each, make 876 bytes.
		assertEquals( ( 19 + 200 ) * 4, ( (byte[]) StartTest.call( "Engine", "readRecord", 0 ) ).length );

		// the defaults a start sets, then the profile as a start reads it
		StartTest.call( "MainScreen", "initSaveState" );
		assertEquals( 0, best[ 7 ] );
		assertEquals( -1, settings[ 1 ] );
		StartTest.call( "MainScreen", "loadSaveData" );
		assertEquals( 0, settings[ 0 ] );
		assertEquals( 0, settings[ 1 ] ); // English, saved by the language menu
		assertEquals( 0, settings[ 2 ] );
		assertEquals( 3, best[ 7 ] );
		assertEquals( 1, open[ 7 ] );
		assertEquals( 0, Play.getInt( "Engine", "language" ) );
		assertEquals( false, Play.get( "Engine", "soundOn" ) );

		// Sound is switched back on so the later tests hear the tune.
		settings[ 0 ] = 1;
		StartTest.call( "MainScreen", "setSoundEnabled", true );
	}

	@Test
	public void pauseStopsTheClockUntilAKey() throws Exception
	{
		assertEquals( 5, StartTest.phase() );
		// The pause goes straight through the MIDlet access; it shows pauseState 1 and no menu
		// soft key.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals( 1, Play.getInt( "MainScreen", "pauseState" ) );
		assertEquals( -1, Play.getInt( "MainScreen", "m_softKey2" ) );
		// Lets the pause take hold before the clocks are read.
		Thread.sleep( 200 );
		int seconds = Play.getInt( "GameWorld", "elapsedSeconds" );
		long gameTime = (Long) Play.get( "MainScreen", "timeCounter" );

		Thread.sleep( 2000 );
		assertEquals( seconds, Play.getInt( "GameWorld", "elapsedSeconds" ) );
		assertEquals( gameTime, Play.get( "MainScreen", "timeCounter" ) );

		MIDletBridge.getMIDletAccess().startApp();
		Play.action( Play.FIRE, true ); // held until a tick (5 a second while paused) sees it
		boolean resumed = Play.until( 2000, () -> Play.getInt( "MainScreen", "pauseState" ) == 0 );
		Play.action( Play.FIRE, false );
		assertTrue( resumed );
		assertEquals( 9, Play.getInt( "MainScreen", "m_softKey2" ) ); // the menu key is back
		// the paused time does not count: game time lags the clock by it
		Thread.sleep( 300 );
		// At least the 2 s slept while paused, and under 3 s once the other waits are added.
		long lag = System.currentTimeMillis() - (Long) Play.get( "MainScreen", "timeCounter" );
		assertTrue( "" + lag, lag >= 2000 && lag < 3000 );
		assertTrue( Play.until( 3000, () -> Play.getInt( "GameWorld", "elapsedSeconds" ) > seconds ) );
	}

	@Test
	public void soundSwitchStopsTheTune() throws Exception
	{
		StartTest.call( "MainScreen", "setSoundEnabled", true );
		StartTest.call( "MainScreen", "playMusic", 2, true );
		assertTrue( Play.until( 3000, () -> Play.get( "Engine", "tunePlayer" ) != null ) );

		// Switching sound off drops the player at once, and playMusic while it is off creates
		// none.
		StartTest.call( "MainScreen", "setSoundEnabled", false );
		assertNull( Play.get( "Engine", "tunePlayer" ) );
		StartTest.call( "MainScreen", "playMusic", 2, true );
		Thread.sleep( 1000 );
		assertNull( Play.get( "Engine", "tunePlayer" ) );

		StartTest.call( "MainScreen", "setSoundEnabled", true );
		StartTest.call( "MainScreen", "playMusic", 2, true );
		assertTrue( Play.until( 3000, () -> Play.get( "Engine", "tunePlayer" ) != null ) );
	}
}
