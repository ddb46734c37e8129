import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6 (world map) and 10 (in-game menu), in this order on one running MIDlet. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MapInGameMenuTest
{
	/**
	 * All four tests share this one MIDlet, so each one starts where the previous one left off.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Menus.startToMainMenu( true );
	}

	private static int map( String name ) throws Exception
	{
		return (Integer) StartTest.field( "MapScreen", name );
	}

	/** Waits for the phase; phase 3: the map ready for keys, the cursor at node (or any if -1). */
	private static void waitPhase( final int phase, final int node ) throws Exception
	{
		// Phase 3 also needs map state 3 and nodeDistrictOffset 0 before keys are sent;
		// demandsCount is the cursor node.
		Menus.waitFor( "phase " + phase, () -> StartTest.phase() == phase && ( phase != 3
				|| map( "state" ) == 3 && map( "nodeDistrictOffset" ) == 0 && ( node < 0 || map( "demandsCount" ) == node ) ) );
	}

	@Test
	public void a_mapRefusesLockedDistrictsAndGoesBack() throws Exception
	{
		Menus.choose( 31 );
		waitPhase( 3, 0 );
		assertEquals( 0, map( "districtIndex" ) );
		// demo: district 1 only
		assertArrayEquals( new boolean[] { false, true, true, true, true, true }, (boolean[]) StartTest.field( "MapScreen", "locked" ) );

		Menus.press( Menus.RIGHT );
		waitPhase( 3, 1 );
		// FIRE on locked district 1 only shows a message, and districtIndex stays 0.
		Menus.press( Menus.FIRE );
		assertTrue( (Boolean) StartTest.field( "MapScreen", "messageShown" ) );
		assertEquals( 0, map( "districtIndex" ) );
		Menus.press( Menus.FIRE );
		assertFalse( (Boolean) StartTest.field( "MapScreen", "messageShown" ) );
		Menus.press( Menus.LEFT );
		waitPhase( 3, 0 );

		// back: the right soft key returns to the menu
		Menus.soft( true );
		waitPhase( 2, -1 );
		Menus.waitFor( "main menu", () -> Menus.ids().contains( 31 ) );
		Menus.choose( 31 );
		// The map is opened again, so test b starts on district 0.
		waitPhase( 3, 0 );
	}

	@Test
	public void b_fireOnALevelStartsIt() throws Exception
	{
		Menus.press( Menus.FIRE );
		Menus.waitFor( "district 1", () -> map( "districtIndex" ) == 1 );
		waitPhase( 3, 0 );
		// There are two ints per node: route.length / 2 nodes, and route[1] & 0xff is the level
		// that FIRE starts.
		int[] route = ( (int[][]) StartTest.field( "LevelData", "routes" ) )[ 0 ];
		assertEquals( route.length / 2, map( "nodeQtyof_demands" ) );
		Menus.press( Menus.FIRE );
		waitPhase( 5, -1 );
		assertEquals( route[ 1 ] & 0xff, StartTest.field( "GameWorld", "levelIndex" ) );
	}

	private static void openGameMenu() throws Exception
	{
		Menus.soft( true );
		Menus.waitFor( "in-game menu", () -> StartTest.phase() == 6 && Menus.id() == 1 );
	}

	@Test
	public void c_inGameMenu() throws Exception
	{
		openGameMenu();
		// Continue, restart, quit to map, help, options and quit to menu, as state ids.
		assertEquals( Arrays.asList( 40, 41, 20, 4, 3, 19 ), Menus.ids() );
		Menus.press( Menus.FIRE ); // continue
		waitPhase( 5, -1 );

		// restart: the level starts again
		openGameMenu();
		// A non-zero move count lets the check after restart show the reset.
		Menus.ref( StartTest.gameClass( "GameWorld" ), "moveCount" ).setInt( null, 77 );
		Menus.select( 41 );
		Menus.press( Menus.FIRE );
		waitPhase( 5, -1 );
		assertEquals( 0, StartTest.field( "GameWorld", "moveCount" ) );

		// help and options from the game
		openGameMenu();
		Menus.choose( 4 );
		Menus.soft( true );
		Menus.waitFor( "in-game menu", () -> Menus.id() == 1 );
		Menus.choose( 3 );
		assertEquals( Arrays.asList( 6, 7 ), Menus.ids() );
		Menus.soft( true );
		Menus.waitFor( "in-game menu", () -> Menus.id() == 1 );

		// quit to the map, asked first
		Menus.choose( 20 );
		// The left soft key confirms the quit question.
		Menus.soft( false );
		waitPhase( 3, -1 );
		// The map comes back on the district that was left, district 1.
		assertEquals( 1, map( "districtIndex" ) );

		// quit to the menu, asked first
		Menus.press( Menus.FIRE );
		waitPhase( 5, -1 );
		openGameMenu();
		Menus.choose( 19 );
		Menus.soft( false );
		waitPhase( 2, -1 );
		Menus.waitFor( "main menu", () -> Menus.ids().contains( 31 ) );
	}
}
