import javax.microedition.lcdui.Graphics;

/**
 * Level data: the stepwise loading pipeline (so the screen can redraw in
 * between), the loading and pause screens, and the constant tables of the
 * levels, object types and sounds.
 */
public final class LevelData
{
	//=========================================================================
	// Member vars
	//=========================================================================

	static MainScreen game;

	/** Graphics of the current frame, set by MainScreen.render(). */
	static Graphics graphics;

	/** Data set that open() starts on: the level to load, or the menu data. */
	static int levelDataId;

	// Background scrolling of the menus and the map
	static int frameTick;
	static int scrollOffset;
	static int scrollPosition;

	/** Animation ids queued for loading, and how many of them are done. */
	static short[] queue = new short[ 160 ];
	static int queued;
	static int loaded;

	/** Six districts: pairs of level name text id and level flags | level number. */
	static int[][] routes = {
		{ 100, 0x100000 | 1, 101, 0x200000 | 2, 102, 3 },
		{ 103, 11 },
		{ 104, 21 },
		{ 105, 31 },
		{ 106, 41 },
		{ 107, 51 },
	};

	/** Object types: 0 half width, 1 height, 2 draw layer, 3 -, 4 frame, 5 first animation, 6 flags. */
	static int[][] objectTypes = new int[ 32 ][ 7 ];

	/** Background colours by map style. */
	static int[] palette = { 0x3b0724, 0x1c2a5e, 0x204d2a, 0x5e3a1c, 0x2e2e2e, 0x4a1c5e, 0x101010, 0x000030 };

	/** A quarter sine wave, 0..4096 in 64 steps. */
	static int[] sineTable = new int[ 64 ];

	/** Sound resources: the tunes 0-9, then the effects. */
	static String[] soundNames = new String[ 0 ];

	/** Length of each tune in seconds; 0 for an effect. */
	static int[] tuneLengths = new int[ 10 ];

	static int[] slots = new int[ 16 ];

	//=========================================================================
	// Constructor
	//=========================================================================

	LevelData( MainScreen screen )
	{
		game = screen;
		for ( int i = 0; i < 64; i++ ) {
			sineTable[ i ] = (int) ( Math.sin( i * Math.PI / 128 ) * 4096 );
		}
	}

	//=========================================================================
	// Loading
	//=========================================================================

	/** Startup: the constant level data. */
	static void init()
	{
		// TODO #6
	}

	static void loadFirstBlock()
	{
		// TODO #6
	}

	static void loadSecondBlock()
	{
		// TODO #6
	}

	static void loadThirdBlock()
	{
		// TODO #6
	}

	static void loadFourthBlock()
	{
		// TODO #6
	}

	/** Opens a data set for stepwise loading. */
	static void open( int id, int entry )
	{
		reset();
		// TODO #6
	}

	static void prepareLevel()
	{
		// TODO #6
	}

	static void prepare()
	{
		// TODO #6
	}

	/** Number of loadStep() calls the open data set needs. */
	static int countSteps()
	{
		return 1 + queued - loaded;
	}

	static int loadCount()
	{
		return countSteps();
	}

	/** Loads one step of the open data set. */
	static void loadStep()
	{
		addOne();
	}

	static void clear()
	{
		// TODO #6
	}

	static void release()
	{
		// TODO #6
	}

	static void reset()
	{
		queued = 0;
		loaded = 0;
	}

	/** Queues the animations of a sequence, starting at entry. */
	static void load( short[] sequence, int entry )
	{
		for ( int i = entry; i < sequence.length; i++ ) loadSprite( sequence[ i ] );
	}

	static void loadSprite( int id )
	{
		if ( queued < queue.length ) queue[ queued++ ] = (short) id;
	}

	static void preload( int id )
	{
		loadSprite( id );
		build();
		while ( addOne() );
	}

	static void build()
	{
		// TODO #6
	}

	static int count()
	{
		return queued - loaded;
	}

	/** Sets up the next queued animation; false when none is left. */
	static boolean addOne()
	{
		if ( loaded >= queued ) return false;
		ResourceLoader.setupAnimation( queue[ loaded++ ], 256, 256, 256, 256, -1, 0 );
		return loaded < queued;
	}

	static void select( int id )
	{
		// TODO #6
	}

	static void setSlot( int slot, int value )
	{
		slots[ slot ] = value;
		// TODO #6
	}

	static void prepareType( int type )
	{
		preload( objectTypes[ type ][ 5 ] );
	}

	static void playEffect( int id )
	{
		MainScreen.playSfx( id );
	}

	//=========================================================================
	// Drawing
	//=========================================================================

	/** Loading screen with its bar, progress 0..256. */
	static void drawProgress( int progress )
	{
		drawLoadingBar( progress );
	}

	static void drawLoadingBar( int progress )
	{
		if ( graphics == null ) return;
		int w = MainScreen.m_screenWidth, h = MainScreen.m_screenHeight;
		MainScreen.fillScreen( graphics, 0x3b0724 );
		graphics.setColor( 0xd6d06f );
		graphics.drawRect( 10, h / 2 - 4, w - 21, 8 );
		graphics.fillRect( 12, h / 2 - 2, ( w - 24 ) * Math.min( progress, 256 ) >> 8, 5 );
	}

	static void drawPause()
	{
		if ( graphics == null ) return;
		MainScreen.fillScreen( graphics, 0x000000 );
		// TODO #9
	}

	static void drawBackground()
	{
		if ( graphics == null ) return;
		graphics.setColor( palette[ 0 ] );
		graphics.fillRect( 0, 0, MainScreen.m_screenWidth, MainScreen.m_screenHeight );
		// TODO #6
	}

	static void update()
	{
		frameTick++;
	}
}
