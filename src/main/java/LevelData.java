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
	static int scrollOffset;
	/**
	 * Added, times 8, to the scroll shift of the hills, and to the hill step in drawBackground.
	 */
	static int scrollPosition;

	/** Animation ids queued for loading, and how many of them are done. */
	static short[] queue = new short[ 160 ];
	static int queued;
	/**
	 * Queue entries below loaded are done; those from loaded to queued are still to set up.
	 */
	static int loaded;

	/** Six districts: pairs of level name text id and level flags | level number. */
	static int[][] routes = {
		{ 100, 1, 103, 0x100000 | 2, 102, 0x400000 | 3 },
		{ 101, 0x200000 | 11, 103, 12 },
		{ 104, 21, 104, 22, 104, 23 },
		{ 105, 31, 105, 32, 105, 33, 105, 34 },
		{ 106, 41, 106, 42, 106, 43, 106, 44, 106, 45 },
		{ 107, 51, 107, 52, 107, 53, 107, 54, 107, 55, 107, 56 },
	};

	/**
	 * Object types: 0 half width, 1 height (pixels), 2 draw layer, 3 sprite of
	 * its animations, 4 sprite on the overview, 5 first animation, 6 flags.
	 */
	static int[][] objectTypes = {
		{ 0, 0, 0, 0, 0, 0, 0 },	// 0
		{ 2, 2, 23, 0, 0, 0, 0 },	// 1
		{ 6, 12, 8, 95, 63, 73, 0x4900 },	// 2
		{ 8, 16, 4, 96, 63, 97, 0x100 },	// 3
		{ 8, 16, 4, 97, 63, 121, 0x100 },	// 4
		{ 8, 16, 4, 98, 63, 145, 0x100 },	// 5
		{ 8, 16, 4, 99, 63, 169, 0x100 },	// 6
		{ 8, 16, 4, 100, 63, 193, 0x100 },	// 7
		{ 8, 16, 4, 101, 63, 217, 0x100 },	// 8
		{ 8, 16, 4, 102, 63, 241, 0x100 },	// 9
		{ 5, 14, 12, 103, 63, 1, 0x4100 },	// 10
		{ 5, 14, 11, 104, 63, 289, 0x4300 },	// 11
		{ 5, 14, 11, 105, 63, 313, 0x4300 },	// 12
		{ 5, 14, 11, 106, 63, 337, 0x4300 },	// 13
		{ 6, 12, 8, 107, 63, 361, 0x4900 },	// 14
		{ 6, 12, 8, 108, 63, 385, 0x4900 },	// 15
		{ 6, 12, 8, 109, 63, 409, 0x4900 },	// 16
		{ 6, 12, 8, 110, 63, 433, 0x4900 },	// 17
		{ 6, 12, 8, 111, 63, 457, 0x4900 },	// 18
		{ 6, 12, 8, 112, 63, 481, 0x4900 },	// 19
		{ 6, 12, 8, 113, 63, 505, 0x4900 },	// 20
		{ 6, 12, 8, 114, 63, 529, 0x4900 },	// 21
		{ 6, 12, 8, 115, 63, 553, 0x4900 },	// 22
		{ 6, 12, 8, 116, 63, 577, 0x4900 },	// 23
		{ 6, 12, 8, 117, 63, 601, 0x4900 },	// 24
		{ 8, 16, 4, 118, 63, 625, 0x100 },	// 25
		{ 8, 16, 4, 119, 63, 649, 0x100 },	// 26
		{ 6, 12, 8, 120, 63, 673, 0x4900 },	// 27
		{ 6, 12, 8, 121, 63, 697, 0x4900 },	// 28
		{ 0, 0, 2, 0, 0, 0, 0 },	// 29
		{ 0, 0, 2, 0, 0, 0, 0 },	// 30
		{ 6, 12, 8, 124, 63, 769, 0x4900 },	// 31
		{ 0, 0, 23, 0, 0, 0, 0 },	// 32
		{ 0, 0, 23, 0, 0, 0, 0 },	// 33
		{ 0, 0, 23, 0, 0, 0, 0 },	// 34
		{ 6, 12, 8, 128, 63, 865, 0x4900 },	// 35
		{ 0, 0, 23, 0, 0, 0, 0 },	// 36
	};

	/** Background colours by map style. */
	static int[] palette = { 0x3b0724, 0x1c2a5e, 0x204d2a, 0x5e3a1c, 0x2e2e2e, 0x4a1c5e, 0x101010, 0x000030 };

	/** A quarter sine wave, 0..4096 in 64 steps. */
	static int[] sineTable = new int[ 64 ];

	/** Sound resources: the tunes 0-10, then the effects up to id 100. */
	static String[] soundNames = new String[ 101 ];

	/** Length of each tune in seconds; 0 for an effect. */
	static int[] tuneLengths = { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 4 };

	/** Art of the tile sheet animations 10-13, by slot. */
	static int[] slots = new int[ 16 ];

	/** Sprites of the data sets that open() loads: 0 the menus and map, 1 a level. */
	static final short[][] dataSets = {
		{ 4, 8, 9, 41, 88, 89, 90, 91, 92, 108, 121, 122, 123, 124, 130 },
		{ 10, 25, 26, 53, 54, 55, 56, 61, 62, 63, 88, 89, 90, 91, 124, 146 },
	};

	//=========================================================================
	// Constructor
	//=========================================================================

	LevelData( MainScreen screen )
	{
		game = screen;
		// 1 is the level data set of dataSets.
		levelDataId = 1;
		for ( int i = 0; i < soundNames.length; i++ ) {
			// Ids 0 to 10, as many as tuneLengths holds, are tunes; the rest are effects.
			soundNames[ i ] = i < tuneLengths.length ? "/music.mid" : "/effect.wav";
		}
	}

	//=========================================================================
	// Loading
	//=========================================================================

	/** Startup: the sine table and room for the animation scripts. */
	static void init()
	{
		for ( int i = 0; i < 64; i++ ) {
			// i * PI / 128 stays below PI / 2, a quarter wave: i = 32 gives sin(PI / 4) * 4096 =
			// 2896.
			sineTable[ i ] = (int) ( Math.sin( i * Math.PI / 128 ) * 4096 );
		}
		// 25 + 24 * 37 = 913 slots; the highest first animation, 865, plus 24 fits.
		GameWorld.animations = new short[ 25 + 24 * objectTypes.length ][];
	}

	// The animation scripts of the object types, in four blocks.
	static void loadFirstBlock()
	{
		loadAnimations( 0, 10 );
	}

	static void loadSecondBlock()
	{
		loadAnimations( 10, 20 );
	}

	static void loadThirdBlock()
	{
		loadAnimations( 20, 30 );
	}

	static void loadFourthBlock()
	{
		loadAnimations( 30, objectTypes.length );
	}

	/**
	 * Each animated type has 24 animations from its first one, each showing
	 * that frame of the type's sprite as [sprite, frame, x, y, ticks] and a
	 * command: 1 (vanish) ends, 15-17 (fall) set flag 16 for the fall, the
	 * others hold. The player keeps 1 (cheering at the exit).
	 */
	private static void loadAnimations( int from, int to )
	{
		for ( int type = from; type < to; type++ ) {
			int[] t = objectTypes[ type ];
			// Only types with flag 0x100 have animations.
			if ( ( t[ 6 ] & 0x100 ) == 0 ) continue;
			for ( int k = 0; k < 24; k++ ) {
				short[] a;
				// Type 10 keeps animation 1 as a hold: the player stays on screen at the exit.
				if ( k == 1 && type != 10 ) a = new short[] { (short) t[ 3 ], 1, 0, 0, 10, -1 };
				else if ( k >= 15 && k <= 17 ) a = new short[] { (short) t[ 3 ], (short) k, 0, 0, 4, -10, 16, -2 };
				else a = new short[] { (short) t[ 3 ], (short) k, 0, 0, 4, -2 };
				// Type 10 starts at animation 1, so its animations take 1 to 24.
				GameWorld.animations[ t[ 5 ] + k ] = a;
			}
		}
	}

	/** Opens a data set for stepwise loading. */
	static void open( int id, int entry )
	{
		reset();
		load( dataSets[ id ], entry );
	}

	static void prepareLevel()
	{
		prepare();
	}

	static void prepare()
	{
		build();
	}

	/** Number of loadStep() calls the open data set needs. */
	static int countSteps()
	{
		// One step more than the queued animations; the extra step is the build before them.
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

	/** Drops the art of the previous level's tile sheets. */
	static void clear()
	{
		// Only slots 10 to 13, the tile sheet animations.
		for ( int slot = 10; slot < 14; slot++ ) MainScreen.animations[ slot ] = null;
		reset();
	}

	/** Empties the queue once loading is done. */
	static void release()
	{
		reset();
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
		// A full queue (160 entries) drops further ids silently.
		if ( queued < queue.length ) queue[ queued++ ] = (short) id;
	}

	static void preload( int id )
	{
		loadSprite( id );
		// Dropped duplicates and ready ones first, so the loop below sets up only what is missing.
		build();
		while ( addOne() );
	}

	/** Drops queued ids that are set up already or queued twice. */
	static void build()
	{
		int n = loaded;
		// Compacts in place and keeps the first occurrence: with 8 set up already, [4, 8, 4]
		// becomes [4].
		for ( int i = loaded; i < queued; i++ ) {
			boolean keep = MainScreen.animations[ queue[ i ] ] == null;
			for ( int j = loaded; j < n && keep; j++ ) keep = queue[ j ] != queue[ i ];
			if ( keep ) queue[ n++ ] = queue[ i ];
		}
		queued = n;
	}

	static int count()
	{
		return queued - loaded;
	}

	/** Sets up the next queued animation; false when none is left. */
	static boolean addOne()
	{
		if ( loaded >= queued ) return false;
		// loaded advances before the setup, so an entry whose setup throws is not tried again.
		ResourceLoader.setupAnimation( queue[ loaded++ ], 256, 256, 256, 256, -1, 0 );
		// Also false right after the last one, so the loop in preload ends exactly when the queue
		// is done.
		return loaded < queued;
	}

	/** Selects the art of the level's decoration tiles (animation 10). */
	static void select( int id )
	{
		setSlot( 10, id );
	}

	/** Gives the tile sheet animation of a slot the art of another id. */
	static void setSlot( int slot, int value )
	{
		slots[ slot ] = value;
		// Replaces the slot's animation with a new one each time, even for the same art.
		MainScreen.animations[ slot ] = new ResourceLoader( value );
	}

	/** Sets up the sprites of an object type. */
	static void prepareType( int type )
	{
		if ( objectTypes[ type ][ 3 ] != 0 ) preload( objectTypes[ type ][ 3 ] );
		if ( objectTypes[ type ][ 4 ] != 0 ) preload( objectTypes[ type ][ 4 ] );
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
		// The frame is w - 21 wide, so the 12-pixel inset bar ends inside it.
		graphics.drawRect( 10, h / 2 - 4, w - 21, 8 );
		// Progress above 256 draws a full bar. With w = 176 the bar runs up to 152 px: progress
		// 128 gives 76.
		graphics.fillRect( 12, h / 2 - 2, ( w - 24 ) * Math.min( progress, 256 ) >> 8, 5 );
	}

	/** The pause screen: its title on black until a key resumes. */
	static void drawPause()
	{
		if ( graphics == null ) return;
		MainScreen.fillScreen( graphics, 0x000000 );
		MainScreen.imageBanks[ 3 ].drawString( graphics, Engine.getText( 5 ), MainScreen.m_screenMidX, MainScreen.m_screenMidY, 33 );
	}

	/**
	 * Scenery: a row of hills scrolled by scrollPosition and bobbing with
	 * scrollOffset; behind the menus and the map it stands on the sky, in a
	 * level (draw layer 21) it passes in front along the bottom edge.
	 */
	static void drawBackground()
	{
		if ( graphics == null ) return;
		int w = MainScreen.m_screenWidth, h = MainScreen.m_screenHeight;
		boolean inLevel = MainScreen.m_phase == 5; // playing
		// In a level the hills are drawn over the scene, so the screen is not cleared.
		if ( !inLevel ) MainScreen.fillScreen( graphics, palette[ 0 ] );
		graphics.setColor( inLevel ? palette[ 6 ] : palette[ 2 ] );
		// shift stays within 0..31, one hill width. In a level it follows half the camera, so the
		// hills move slower than the map.
		int shift = ( scrollPosition * 8 + ( inLevel ? GameWorld.cameraX >> 1 : ScrollMenu.tickCounter ) ) & 31;
		for ( int x = -shift; x < w; x += 32 ) {
			// The step index and scrollPosition are added before the & 3: hills rise 0, 3, 6 or 9
			// px and bob by scrollOffset & 7. With h = 208, step 1, scrollPosition 0 and
			// scrollOffset 5: top = 200.
			int top = h - 10 - ( ( x + shift ) / 32 + scrollPosition & 3 ) * 3 + ( scrollOffset & 7 );
			graphics.fillRect( x, top, 32, h - top );
		}
	}

	/** The menus' background, drawn under each menu frame. */
	static void update()
	{
		drawBackground();
	}
}
