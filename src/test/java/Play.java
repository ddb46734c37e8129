import java.util.concurrent.Callable;

/** Drives the running game as a player does, for the level and profile tests. */
final class Play
{
	static final int FIRE = 8, RIGHT = 5;

	/** Polls the condition every 50 ms for up to ms milliseconds. */
	static boolean until( long ms, Callable<Boolean> c ) throws Exception
	{
		// Checks once more after the deadline, so a condition met during the last sleep still
		// counts.
		for ( long end = System.currentTimeMillis() + ms; !c.call() && System.currentTimeMillis() < end; ) Thread.sleep( 50 );
		return c.call();
	}

	static boolean phaseIs( int p ) throws Exception
	{
		return until( 20000, () -> StartTest.phase() == p );
	}

	static Object get( String cls, String name ) throws Exception
	{
		return StartTest.field( cls, name );
	}

	static int getInt( String cls, String name ) throws Exception
	{
		// Goes through Number, so byte, short and int fields all read as int.
		return ( (Number) get( cls, name ) ).intValue();
	}

	static void set( String cls, String name, Object value ) throws Exception
	{
		java.lang.reflect.Field f = StartTest.gameClass( cls ).getDeclaredField( name );
		f.setAccessible( true );
		f.set( null, value );
	}

	static int[][] objects() throws Exception
	{
		return (int[][]) get( "GameWorld", "objects" );
	}

	/** From the start to level 1 being played (phase 5). */
	static void toLevel1() throws Exception
	{
		Menus.startToMainMenu( true );
		StartTest.key( FIRE, false );
		if ( !phaseIs( 3 ) ) throw new AssertionError( "no map" );
		// FIRE picks the district, then its first level, whenever the map waits for a choice
		for ( int i = 0; i < 6 && StartTest.phase() == 3; i++ ) {
			// The result is ignored, because FIRE is sent after 5 s either way.
			until( 5000, () -> getInt( "MapScreen", "state" ) == 3 );
			StartTest.key( FIRE, false );
		}
		if ( !phaseIs( 5 ) ) throw new AssertionError( "level 1 not playing" );
	}

	/** Presses (down) or releases a game action key. */
	static void action( int action, boolean down ) throws Exception
	{
		StartTest.call( "Engine", down ? "keyPressed" : "keyReleased", StartTest.keyCode( action ) );
	}
}
