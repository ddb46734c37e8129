/*
 * Checks GameWorld's level rules by calling its methods and setting its static fields through
 * reflection on the running game, after one setup that reaches level 1 and pauses the loop. gw and
 * gi wrap StartTest.call and Play.getInt. The tests cover medal limits and best results, score and
 * time tiers, the linked object pool, a group script opcode and history snapshots. All tests share
 * one game state, and o holds the GameWorld.objects array itself, so writes to o change the game's
 * rows.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameWorld's rules on a loaded level (level 1), with the game loop paused so that it does not interfere. */
public class LevelRulesTest
{
	/**
	 * Runs once for the whole class, and no method order is fixed, so each test sets the flags and
	 * fields it reads.
	 */
	@BeforeClass
	public static void inLevelOnePaused() throws Exception
	{
		Play.toLevel1();
		StartTest.call( "MainScreen", "pauseGame" );
		Thread.sleep( 300 ); // a tick under way ends
	}

	/**
	 * Runs the first declared GameWorld method with this name and argument count, on null if it is
	 * static.
	 */
	static Object gw( String method, Object... args ) throws Exception
	{
		return StartTest.call( "GameWorld", method, args );
	}

	/**
	 * Goes through Number, so byte, short and int fields all read as int.
	 */
	static int gi( String name ) throws Exception
	{
		return Play.getInt( "GameWorld", name );
	}

	@Test
	public void medalLimitsAndMedalsByLevelKind() throws Exception
	{
		gw( "setFlags", 0x200000 | 2 ); // time level
		assertEquals( 120, gi( "goldLimit" ) );
		assertEquals( 300, gi( "silverLimit" ) );
		gw( "setFlags", 0x100000 | 7 ); // score level
		assertEquals( 1000, gi( "goldLimit" ) );
		assertEquals( 500, gi( "silverLimit" ) );
		assertEquals( 250, gi( "bronzeLimit" ) );

		// score 600 earns silver; a worse result later does not replace it, a better one does
		int[] best = (int[]) Play.get( "MainScreen", "m_levelMaxScore" );
		Play.set( "GameWorld", "endReason", 0 );
		Play.set( "GameWorld", "scoreValue", 600 );
		gw( "setupResultScreen" );
		// 600 reaches the silver limit of 500 but not gold at 1000, so the best entry becomes 3.
		assertEquals( 3, best[ 7 ] );
		Play.set( "GameWorld", "scoreValue", 300 );
		gw( "setupResultScreen" );
		// 300 is above bronze at 250, but a lower medal keeps the stored 3.
		assertEquals( 3, best[ 7 ] );
		assertNull( Play.get( "GameWorld", "medalText" ) );
		Play.set( "GameWorld", "scoreValue", 1000 );
		gw( "setupResultScreen" );
		// 1000 equals the gold limit, so a better medal replaces the entry with 4.
		assertEquals( 4, best[ 7 ] );

		gw( "setFlags", 1 ); // move level
		assertEquals( 0, gi( "goldLimit" ) );
		assertEquals( 3, gi( "silverLimit" ) );
	}

	@Test
	public void tiersFollowScoreAndTime() throws Exception
	{
		gw( "setFlags", 0x100000 | 7 );
		Play.set( "GameWorld", "scoreValue", 0 );
		Play.set( "GameWorld", "currentTier", 0 );
		gw( "updateTimeTier" );
		// Score 0 is below bronze, so the tier is 2 and the next target is the bronze limit of
		// 250.
		assertEquals( 2, gi( "currentTier" ) );
		assertEquals( 250, gi( "nextTierTarget" ) );
		gw( "addTime", 100 );
		assertEquals( 2, gi( "currentTier" ) );
		gw( "addTime", 200 ); // 300: bronze
		// The running total is 0 + 100 + 200 = 300, which passes 250, so the tier is 3 and the
		// next target is the silver limit.
		assertEquals( 3, gi( "currentTier" ) );
		assertEquals( 500, gi( "nextTierTarget" ) );
		gw( "addTime", 700 ); // 1000: gold
		assertEquals( 5, gi( "currentTier" ) );

		gw( "setFlags", 0x200000 | 2 );
		Play.set( "GameWorld", "levelTime", 100 );
		gw( "updateTimeTier" );
		assertEquals( 4, gi( "currentTier" ) ); // within the gold time
		Play.set( "GameWorld", "levelTime", 121 );
		gw( "updateTimeTier" );
		// 121 is past the gold time of 120, so the tier drops to 3 and the next target becomes the
		// silver time of 300.
		assertEquals( 3, gi( "currentTier" ) );
		assertEquals( 300, gi( "nextTierTarget" ) );
		Play.set( "GameWorld", "levelTime", 301 );
		gw( "updateTimeTier" );
		assertEquals( 2, gi( "currentTier" ) );
		// Past the silver time of 300 there is no target left, so no next-tier text is set.
		assertNull( Play.get( "GameWorld", "nextTierText" ) );
	}

	@Test
	public void objectPoolLists() throws Exception
	{
		int[][] o = Play.objects();
		// The test reads animTimer as the head of the free list and activeHead as the head of the
		// active list. Slot 3 of each row links to the next index, and -1 ends a list.
		int active = gi( "activeHead" ), free = gi( "animTimer" );
		assertNotEquals( -1, free );
		int next = o[ free ][ 3 ];

		// taken from the free list, linked in front of the active list
		int a = ( (Number) gw( "addObject", 3, 0x1000, 0x2000 ) ).intValue();
		assertEquals( free, a );
		assertEquals( a, gi( "activeHead" ) );
		assertEquals( active, o[ a ][ 3 ] );
		assertEquals( next, gi( "animTimer" ) );
		assertEquals( 3, o[ a ][ 0 ] );
		gw( "removeObject", a ); // no group: straight back to the free list
		assertEquals( active, gi( "activeHead" ) );
		assertEquals( a, gi( "animTimer" ) );

		// grouped objects are parked until the last one of their group goes
		int b = ( (Number) gw( "addObject", 3, 0, 0 ) ).intValue(), c = ( (Number) gw( "addObject", 3, 0, 0 ) ).intValue();
		// Both objects get group 9, so removing b alone leaves c and parks b in the spare list.
		o[ b ][ 13 ] = o[ c ][ 13 ] = 9;
		gw( "removeObject", b );
		assertEquals( b, gi( "firstSpare" ) );
		assertFalse( inList( gi( "activeHead" ), b ) || inList( gi( "animTimer" ), b ) );
		gw( "removeObject", c );
		assertEquals( -1, gi( "firstSpare" ) );
		assertTrue( inList( gi( "animTimer" ), b ) && inList( gi( "animTimer" ), c ) );

		// an object on the deferred list, flagged for removal, is freed by processDeferred
		int d = ( (Number) gw( "addObject", 3, 0, 0 ) ).intValue();
		// d was just linked in front, so moving the head to d's next unlinks it from the active
		// list before it is put on the deferred list.
		Play.set( "GameWorld", "activeHead", o[ d ][ 3 ] );
		o[ d ][ 3 ] = -1;
		o[ d ][ 9 ] |= 1;
		Play.set( "GameWorld", "deferredHead", d );
		gw( "processDeferred" );
		assertEquals( -1, gi( "deferredHead" ) );
		assertEquals( d, gi( "animTimer" ) );
	}

	@Test
	public void scriptSetsParametersOfAWholeGroup() throws Exception
	{
		int[][] o = Play.objects();
		int a = ( (Number) gw( "addObject", 3, 0, 0 ) ).intValue(), b = ( (Number) gw( "addObject", 3, 0, 0 ) ).intValue();
		int fixed = ( (Number) gw( "addObject", 3, 0, 0 ) ).intValue();
		o[ a ][ 13 ] = o[ b ][ 13 ] = o[ fixed ][ 13 ] = 11;
		o[ fixed ][ 9 ] |= 0x40000000; // parameters fixed
		o[ a ][ 7 ] = o[ b ][ 7 ] = 2;
		Object script = Play.get( "GameWorld", "script" ), length = Play.get( "GameWorld", "scriptLength" ), pos = Play.get( "GameWorld", "score" );
		Object waiting = Play.get( "GameWorld", "heroDirY" );
		try {
			// opcode 119: group 11, slot 6 = 5, slot 7 left (-1)
			Play.set( "GameWorld", "script", new short[] { 119, 11, 5, -1 } );
			Play.set( "GameWorld", "scriptLength", (short) 4 );
			Play.set( "GameWorld", "score", (short) 0 );
			Play.set( "GameWorld", "heroDirY", (short) 0 );
			gw( "runScript" );
		} finally {
			Play.set( "GameWorld", "script", script );
			Play.set( "GameWorld", "scriptLength", length );
			Play.set( "GameWorld", "score", pos );
			Play.set( "GameWorld", "heroDirY", waiting );
		}
		assertEquals( 5, o[ a ][ 6 ] );
		assertEquals( 5, o[ b ][ 6 ] );
		assertEquals( 2, o[ b ][ 7 ] );
		assertNotEquals( 5, o[ fixed ][ 6 ] );
		// Removing all three ends group 11 and returns the rows to the free list for the other
		// tests.
		for ( int i : new int[] { a, b, fixed } ) gw( "removeObject", i );
	}

	static boolean inList( int head, int idx ) throws Exception
	{
		int[][] o = Play.objects();
		// The 64-step cap keeps a cyclic link from looping forever.
		for ( int i = head, n = 0; i != -1 && n < 64; i = o[ i ][ 3 ], n++ ) if ( i == idx ) return true;
		return false;
	}

	@Test
	public void snapshotsRewindThePlayer() throws Exception
	{
		int[][] o = Play.objects();
		// Slot 4 of the player's row is its x position.
		int p = gi( "playerIndex" ), x0 = o[ p ][ 4 ], kept = gi( "snapshotCount" ), moves = gi( "moveCount" );

		gw( "recordHistory" ); // as a step does
		assertEquals( kept + 1, gi( "snapshotCount" ) );
		o[ p ][ 4 ] = x0 + 0x2000;
		Play.set( "GameWorld", "currentSnapshot", gw( "snapshotState" ) ); // as opening the overview does

		// Going back one step restores the x recorded by recordHistory.
		gw( "previewSnapshot", 1 );
		assertEquals( x0, o[ p ][ 4 ] );
		assertEquals( moves + 1, gi( "moveCount" ) ); // a rewind counts as a move
		gw( "previewSnapshot", 0 );
		// Step 0 shows the state captured into currentSnapshot, which holds the moved x.
		assertEquals( x0 + 0x2000, o[ p ][ 4 ] );
		gw( "previewSnapshot", 1 );
		gw( "dropHistory", 1 ); // the rewind is taken
		assertEquals( x0, o[ p ][ 4 ] );
		// Dropping one step removes the added snapshot, so both the count and the Vector size
		// return to their earlier value.
		assertEquals( kept, gi( "snapshotCount" ) );
		assertEquals( kept, ( (java.util.Vector<?>) Play.get( "GameWorld", "snapshots" ) ).size() );
	}
}
