import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Level 1 chosen on the map, loaded, played to its exit with the keys, its medal stored, back to the map. */
public class LevelLoadTest
{
	@Test
	public void levelOnePlaysToItsResultAndBackToTheMap() throws Exception
	{
		Play.toLevel1();

		// map, tiles and script of level 1 are read
		assertEquals( 1, Play.getInt( "GameWorld", "levelIndex" ) );
		assertEquals( 20, Play.getInt( "GameWorld", "mapWidth" ) );
		assertEquals( 12, Play.getInt( "GameWorld", "mapHeight" ) );
		assertNotNull( Play.get( "GameWorld", "tileFlags" ) );
		int p = Play.getInt( "GameWorld", "playerIndex" );
		assertEquals( 10, Play.objects()[ p ][ 0 ] );
		int x0 = Play.objects()[ p ][ 4 ];

		// GAME_C (the device's key 7) toggles look mode, GAME_D (key 9) opens and closes the overview
		StartTest.key( 11, false );
		assertEquals( true, Play.get( "GameWorld", "lookMode" ) );
		StartTest.key( 11, false );
		assertEquals( false, Play.get( "GameWorld", "lookMode" ) );
		StartTest.key( 12, false );
		assertEquals( true, Play.get( "GameWorld", "mapView" ) );
		StartTest.key( 12, false );
		assertEquals( false, Play.get( "GameWorld", "mapView" ) );

		// walk right: down the step and into the exit
		Play.action( Play.RIGHT, true );
		// Waits up to 8 s; the key is released either way, so the player does not keep walking in
		// later steps.
		boolean exited = Play.until( 8000, () -> Play.getInt( "GameWorld", "endCountdown" ) > 0 );
		Play.action( Play.RIGHT, false );
		assertTrue( exited );
		assertTrue( Play.objects()[ p ][ 4 ] > x0 );
		// Walking alone adds no moves, which is what earns gold below.
		assertEquals( 0, Play.getInt( "GameWorld", "moveCount" ) );

		// result screen: gold (no rewind) stored and saved
		assertTrue( Play.until( 10000, () -> Play.getInt( "GameWorld", "resultPhase" ) == 6 ) );
		// Index 1 is level 1; 4 is gold.
		assertEquals( 4, ( (int[]) Play.get( "MainScreen", "m_levelMaxScore" ) )[ 1 ] );
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( (byte[]) StartTest.call( "Engine", "readRecord", 0 ) ) );
		// 19 ints of settings, then two ints for level 0, then level 1's unlocked word, so its
		// medal follows.
		in.skipBytes( ( 19 + 3 ) * 4 ); // settings, then level 0 and level 1's unlocked word
		assertEquals( 4, in.readInt() );

		// a key returns to the map
		StartTest.key( Play.FIRE, false );
		assertTrue( Play.phaseIs( 3 ) );
	}
}
