import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. Handles the application lifecycle, main loop
 * and high level input processing.
 * <p>
 * This class builds on the capabilities of {@link Engine} and holds the
 * main game logic entry points.
 */
public final class MainScreen extends Engine
{
	//=========================================================================
	// Constants
	//=========================================================================

	// Defines for MainApplication phases
	//{
	private static final int PHASE_FIRST_TICK		= 0;	// Startup loading
	private static final int PHASE_SPLASH			= 1;	// Closing splash, user can visit the URL or leave
	private static final int PHASE_MENU				= 2;	// Menu
	private static final int PHASE_MAP				= 3;	// Map screen
	private static final int PHASE_LOAD_LEVEL		= 4;	// Level loading with progress bar
	private static final int PHASE_PLAY_GAME		= 5;	// In game
	private static final int PHASE_GAME_MENU		= 6;	// Menu shown over the game
	private static final int PHASE_VISIT_URL		= 7;	// Open the client URL and leave
	//}

	// What render() draws
	//{
	private static final int RENDER_LOGO			= 1;
	private static final int RENDER_LOADING			= 2;
	private static final int RENDER_PROGRESS		= 6;
	private static final int RENDER_MENU			= 7;
	private static final int RENDER_MAP				= 8;
	private static final int RENDER_GAME			= 9;
	private static final int RENDER_GAME_MENU		= 10;
	private static final int RENDER_SPLASH			= 11;
	//}

	// Save item slots
	private static final int SAVE_SOUND = 0;
	private static final int SAVE_LANGUAGE = 1;
	private static final int SAVE_EFFECTS = 2;

	//=========================================================================
	// Member vars
	//=========================================================================

	// Render frame counter
	static int frameCount;

	// Graphics state
	static ScrollMenu m_menu;
	static int m_screenWidth;
	static int m_screenHeight;
	static int m_screenMidX;
	static int m_screenMidY;

	// Game phase information
	static int m_phase;
	static int m_phaseStep;
	static int m_renderState;

	// Phase timer, used for timing the transition screens (logo, splash).
	static long m_phaseTimer;

	static boolean m_loading = false;
	static boolean m_isPaused = false;
	static boolean m_finished = false;

	// Flags set from the menu scripts (ScrollMenu states 47, 48) and the level scripts
	static boolean muted = false;
	static boolean exitRequested = false;
	static boolean unlocked = false;
	static int controlFlags;

	// Key input storage
	static int keysPrevious;
	static int keysChanged;
	static int m_keysPrevious;
	static int m_keysLatest = 0;

	// simulated soft key presses
	static boolean m_softKey1Pressed;
	static boolean m_softKey2Pressed;

	// Double press detection
	static long m_lastTimePressed;
	static int m_lastKeyPressed;
	static boolean m_keyRepeatOverride = false;

	// Frame animator
	ResourceLoader m_frameAnimator;

	// Encoded soft key label texts
	byte[] m_splashScreen = null;
	byte[] m_inGameSplashScreen = null;
	static int m_softKey1 = -1;
	static int m_softKey2 = -1;
	static int m_softKeyY = 0;
	static int m_softKey2Width;

	// Client properties
	static String m_clientTitle;
	static String m_clientVersion;
	static String m_clientDemoIndicator;
	static boolean demoAllowed = true;
	static String label;
	static boolean m_showMenu = false;
	static boolean m_showExit = false;
	static String m_clientURL;
	static int m_isLimitedPlatform = 0;

	/** Game time, excluding the time spent paused. */
	static long timeCounter = 1L;

	// Time at which the pause started, and the total time spent paused
	static long pauseTime;
	static long pauseOffset;

	// Pause state: 0 = not paused, 1 = paused
	static int pauseState = 0;

	// Save game data
	static int[] settings = new int[19];
	static int[] m_levelUnlocked = new int[100];
	static int[] m_levelMaxScore = new int[100];

	// Loading progress, 0..256
	static int m_lastProgress = 0;

	static int m_loadScreenCount;
	static int m_recursionCount;

	// soft key labels stored while paused
	static int m_oldSoftKey1;
	static int m_oldSoftKey2;

	static ResourceLoader[] animations = new ResourceLoader[ 151 ];
	static BitmapFont[] imageBanks = new BitmapFont[ 6 ];

	static byte[] lB_allLoadScreen_id = { 0, 2, 4, 5, 6, 7, 8, 12, 17, 31, 32 };

	// Splash screen
	Image splash;
	int sW, sH;

	/** Used for clock spinners */
	private int spinnerFrame;

	// music vars
	static int tune_id = -1;
	/** Length of the currently playing tune. */
	static int tune_length;
	static boolean tune_loop;
	static long tune_start;

	//=========================================================================
	// Constructor
	//=========================================================================

	/** Main entry point for application. */
	public MainScreen()
	{
		// Load window size
		m_screenWidth = Engine.screenWidth;
		m_screenHeight = Engine.screenHeight;

		m_screenMidX = m_screenWidth / 2;
		m_screenMidY = m_screenHeight / 2;

		ResourceLoader.setScreenSize(m_screenWidth, m_screenHeight);
		ResourceLoader.initialize();

		// Start the game at the initial phases
		m_phase = PHASE_FIRST_TICK;
		m_phaseStep = 0;
		m_renderState = 0;
		pauseOffset = 0;
	}

	//=========================================================================
	// Public virtual engine methods
	//=========================================================================

	/** Sets up the load screen animations once, then drops the id list. */
	private static void freeImages()
	{
		// Runs once; the list is nulled below so later level loads skip the setup.
		if ( lB_allLoadScreen_id == null ) return;

		Engine.loadingActive = true;
		for (int im = 0; im < lB_allLoadScreen_id.length; im++)
		{
			ResourceLoader.setupAnimation(lB_allLoadScreen_id[im], 256,256,256,256,-1,0);
		}
		lB_allLoadScreen_id = null;
	}

	/**
	 * Runs one step of the current phase. At startup a state machine
	 * is used to load the game data.
	 */
	public final void tick()
	{
		updateKeys();

		// while paused, wait for any key to resume
		if ( pauseState > 0 ) {
			if (keysChanged != 0) {
				// Adds the paused span to the offset so timeCounter leaves it out; paused at 10000
				// ms and resumed at 13000 ms grows the offset by 3000.
				pauseOffset += Engine.currentTime() - pauseTime;
				pauseState = 0;
				setMenuLabels( m_oldSoftKey1, m_oldSoftKey2 );
			}

			// Nothing else runs while paused, including the music restart.
			return;
		}

		timeCounter = Engine.currentTime() - pauseOffset;
		restartMusicIfDue();

		switch (m_phase) {
		case PHASE_FIRST_TICK:
			switch (m_phaseStep)
			{
				case 0:
					loadSplash();
					m_renderState = RENDER_LOGO;
					m_phaseTimer = Engine.currentTime();
					Engine.loadingActive = true;
					break;

				case 1:
					m_menu = new ScrollMenu( this );
					new MapScreen( this );
					new LevelData( this );
					new GameWorld( this );
					new EffectManager( this );

					// Load constant data held in res.dat
					ResourceLoader.loadData( "/res.dat" );

					// loading animation
					m_frameAnimator = ResourceLoader.getAnimation( 9 );
					m_frameAnimator.start();
					break;

				case 2:
					// show the logo for 4 seconds, unless a key skips it
					long time;

					if ( ( time = Engine.currentTime() ) - m_phaseTimer < 4000 && ( keysChanged & 0x20210 ) == 0 ) {
						// Decrementing here cancels the ++m_phaseStep at the end of the case, so
						// this step repeats each tick. The mask 0x20210 is 0x10, soft key 1
						// (0x200) and digit '5' (4096 << 5 = 0x20000).
						m_phaseStep--;
					} else {
						clearLogo();
						m_renderState = RENDER_LOADING;
						m_phaseTimer = time;
					}
					break;

				case 3:
					// release loading animation
					m_frameAnimator = null;

					// Set default scores, load profile
					loadAppProperties2();
					// Defaults are set before loading so fields missing from the record keep them.
					initSaveState();
					loadSaveData();
					break;

				case 4:
					LevelData.init();
					break;

				case 5:
					// load sounds
					loadSounds();
					pauseState = 0;
					startGame();
					break;

				case 6:
					LevelData.loadFirstBlock();
					break;

				case 7:
					LevelData.loadSecondBlock();
					break;

				case 8:
					LevelData.loadThirdBlock();
					break;

				case 9:
					LevelData.loadFourthBlock();
					break;

				// Steps 10 onward each load one step; m_loadScreenCount was zeroed by startGame()
				// in step 5.
				default:
					// Load one step - ensuring we draw to the user in between
					LevelData.loadStep();
					m_loadScreenCount++;

					// Progress on a 0..256 scale: 5 of 20 steps gives (5 << 8) / 20 = 64, a
					// quarter.
					m_lastProgress = (m_loadScreenCount << 8) / m_recursionCount;

					if ( m_loadScreenCount >= m_recursionCount ) {
						Engine.forceRepaint();
						changePhase( PHASE_MENU );
						Engine.loadingActive = false;
						Engine.forceRepaint();
					}
					break;
			}

			// Also runs after changePhase() in the default branch, so the new phase starts at step
			// 1.
			++m_phaseStep;
			return;

			case PHASE_SPLASH:
				imageBanks[ 0 ].setColors( 0xefe537, 0 );

				// leave after 4 seconds, or 8 in the demo without an exit option
				if ( Engine.currentTime() - m_phaseTimer >= 4000 ) {
					if ( demoAllowed && !m_showExit ) {
						if ( Engine.currentTime() - m_phaseTimer >= 8000 ) {
							exitApp();
						}

					} else {
						exitApp();
					}
				}

				// With neither demo nor exit option the soft keys are ignored and only the timer
				// exits.
				if ( !demoAllowed && !m_showExit ) {
					break;
				}

				if ( (keysChanged & 0x200) != 0 ) {
					Engine.openUrl( m_clientURL );
					exitApp();
				}

				if ( (keysChanged & 0x400) != 0 ) { // skip
					if ( demoAllowed && !m_showExit ) {
						if ( Engine.currentTime() - m_phaseTimer < 4000 ) {
							// Moves the timer back to exactly 4000 ms ago: the render switches
							// from the text screen to the logo and the 8000 ms exit is 4 s away. A
							// second skip then exits.
							m_phaseTimer = Engine.currentTime() - 4000;
							return;
						}
						exitApp();
						return;
					}
					exitApp();
					return;
				}
				break;

			case PHASE_MENU:
			case PHASE_GAME_MENU:
				m_menu.update();
				return;

			case PHASE_MAP:
				MapScreen.update();
				return;

			// Level: start loading, then load each frame ensuring
			// a repaint is performed in between.
			case PHASE_LOAD_LEVEL:
				// Every branch returns, so this case never falls through to PHASE_PLAY_GAME.
				switch ( m_phaseStep )
				{
					case 0:
						freeImages();
						Engine.loadingActive = true;
						LevelData.clear();
						GameWorld.clearLevelArt();
						++m_phaseStep;
						return;

					case 1:
						GameWorld.loadMap(); GameWorld.initLevel();

						LevelData.open( LevelData.levelDataId, 0 );
						LevelData.prepareLevel();

						// Number of iterations for the progress bar:
						m_recursionCount = m_phaseStep + LevelData.countSteps();
						++m_phaseStep;
						return;

					default:
						// Step through the data for at most 100 ms per tick
						long startTime = Engine.currentTime();
						boolean loadMore = true;

						// Always loads at least one step per tick and keeps loading until the data
						// is done or 100 ms have passed.
						while ( loadMore ) {
							LevelData.loadStep();
							m_lastProgress = (m_phaseStep << 8) / m_recursionCount;

							if (m_phaseStep >= m_recursionCount) {
								Engine.forceRepaint();

								// objects are now initialized, start the game
								GameWorld.startLevel();
								changePhase( PHASE_PLAY_GAME );
								Engine.loadingActive = false;
								Engine.forceRepaint();

								// release data files after loading
								LevelData.release();
								loadMore = false;
							}

							// Also runs after changePhase() has reset the step to 0, so the game
							// phase starts at step 1.
							++m_phaseStep;

							// Don't consume the whole system
							long currentTime;
							if ( ( currentTime = Engine.currentTime() ) - startTime > 100 ) {
								loadMore = false;
							}
						}
						return;
				}

			case PHASE_PLAY_GAME:
				GameWorld.updateGame();
				break;

			case PHASE_VISIT_URL:
				Engine.openUrl( m_clientURL );
				exitApp();
				return;

			default:
				break;
		}
	}

	/** Draw screen. */
	final void render(Graphics g)
	{
		// The other screens get the Graphics only once startup has finished.
		if ( m_phase > PHASE_FIRST_TICK )
		{
			// Store graphics for the other screens
			LevelData.graphics = g;
			GameWorld.graphics = g;
			ScrollMenu.graphics = g;
		}

		if ( pauseState > 0 ) {
			if ( pauseState == 1 ) LevelData.drawPause();
			return ;
		}

		frameCount++;

		// Only draw every other frame from the progress screen on
		if ( m_renderState >= RENDER_PROGRESS && ( frameCount & 1 ) == 0 )
		{
			return;
		}

		switch (m_renderState) {

			case RENDER_LOGO:
				drawSplash( g, false );
				break;

			case RENDER_LOADING:
				drawLoading( g );
				break;

			case RENDER_PROGRESS:
				LevelData.drawProgress( m_lastProgress );
				break;

			case RENDER_MENU:
				m_menu.render( g );
				break;

			case RENDER_MAP:
				MapScreen.paint( g );
				break;

			case RENDER_GAME:
				GameWorld.drawGame();
				break;

			case RENDER_GAME_MENU:
				GameWorld.drawGame();
				m_menu.render( g );
				break;

			case RENDER_SPLASH:
				if ( demoAllowed && !m_showExit ) {
					if ( Engine.currentTime() - m_phaseTimer < 4000 ) {
						fillScreen( g, 0xffffff );
						imageBanks[ getPanelIndex() ].drawWrapped( g, Engine.getText( 42 ), m_screenMidX, m_screenMidY, m_screenWidth - 10, 3 );
						break;
					}
					drawSplash( g, true );
					break;
				}
				drawSplash( g, true );
				break;

			default:
				break;
		}

		// No soft key labels are drawn during startup.
		if ( m_phase == PHASE_FIRST_TICK ) return ;
		int ban = getPanelIndex();

		// Soft key labels along the bottom of the screen
		int bannerHeight = 20;
		// Font 0 (game, in-game menu, splash) uses a 12 px banner, the others 20 px.
		if ( ban == 0 ) {
			bannerHeight = 12;
		}
		m_softKeyY = m_screenHeight - bannerHeight;

		// Right aligned with a 2 px margin; a 176 px screen and a 40 px label give x = 134.
		int banner_x2 = m_screenWidth - 2 - m_softKey2Width;

		g.setClip( 0, 0, m_screenWidth, m_screenHeight );

		if ( m_softKey1 != -1 ) drawImageSet( g, m_splashScreen, 2, m_softKeyY, ban, Graphics.TOP | Graphics.LEFT );
		if ( m_softKey2 != -1 ) drawImageSet( g, m_inGameSplashScreen, banner_x2, m_softKeyY, ban, Graphics.TOP | Graphics.LEFT );
	}

	/** Font used for the soft key labels in the current phase. */
	static int getPanelIndex()
	{
		int ban = 3;
		// Only 0 or 3 is ever returned.
		if ( m_phase == PHASE_PLAY_GAME || m_phase == PHASE_GAME_MENU || m_phase == PHASE_SPLASH )
		{
			ban = 0;
		}
		return ban;
	}

	//=========================================================================
	// Custom methods
	//=========================================================================

	/** Reads the application properties. */
	private static void loadAppProperties2()
	{
		Engine.getProperty("MIDlet-Vendor");
		m_clientTitle = Engine.getProperty("MIDlet-Name");
		m_clientVersion = new StringBuffer().append("v").append(Engine.getProperty("MIDlet-Version")).toString();

		// If the property is missing or fails, m_showMenu and m_showExit keep their previous
		// values.
		try {
			String buySetup = Engine.getProperty("C2M-BuySetup");
			String lowCase = buySetup.toLowerCase();
			if ( lowCase.indexOf( "menu" ) != -1 ) {
				m_showMenu = true;

			} else {
				m_showMenu = false;
			}

			if ( lowCase.indexOf( "exit" ) != -1 ) {
				m_showExit = true;

			} else {
				m_showExit = false;
			}
		} catch( Exception e ) {}

		try {
			m_clientDemoIndicator = Engine.getProperty("C2M-Demo");
			String trimLC = m_clientDemoIndicator.trim();

			// The trimmed property is compared by hash; a match turns the demo off. Any exception
			// leaves demoAllowed as it was.
			if ( trimLC.hashCode() == -617740400 ) {
				demoAllowed = false;
			}
		} catch (Exception e) {
			new StringBuffer().append("loadAppProperties()").append( e ).toString();
		}

		m_isLimitedPlatform = Engine.detectPlatform();
	}

	//=========================================================================
	// Private methods
	//=========================================================================

	/** Load the splash screen and record its size. */
	private void loadSplash()
	{
		String logoName = "/C2M_logo.png";

		try {
			splash = Image.createImage( logoName );
			sW = splash.getWidth();
			sH = splash.getHeight();

		} catch (Exception e)
		{
			// drawSplash() skips a missing image
			splash = null;
		}
	}

	/** Unloads the splash screen image. */
	private void clearLogo()
	{
		splash = null;
	}

	/** Draw the company logo. */
	private void drawSplash( Graphics g, boolean isPlayingSplash )
	{
		fillScreen( g, 0xf8f8f8 );

		if ( splash != null ) {
			// Centred; a 100 px logo on a 240 px screen sits at x = 70.
			g.drawImage( splash, ( m_screenWidth - sW ) >> 1, ( m_screenHeight - sH ) >> 1, Graphics.TOP | Graphics.LEFT );
		}
	}

	/** Draws the loading animation and a spinner */
	private void drawLoading( Graphics g )
	{
		if ( m_frameAnimator != null ) {
			fillScreen(g, 0x3b0724);
			m_frameAnimator.draw( g, m_screenMidX, m_screenMidY, Graphics.HCENTER | Graphics.VCENTER );
		}

		spinnerFrame++;

		// Cycles 0..3; each step draws the 90 degree segment a quarter turn further clockwise.
		if ( spinnerFrame == 4 ) {
			spinnerFrame = 0;
		}

		Engine.currentTime();

		// Draw the spinner in the bottom right corner
		drawSpinner( g, m_screenWidth - 24, m_screenHeight - 24, spinnerFrame );
	}

	/** Draw a spinner */
	private static void drawSpinner( Graphics g, int x, int y, int frame )
	{
		g.setColor( 0xd6d06f );
		// The 22 px disc behind the 20 px one leaves a 1 px rim.
		g.fillArc( x - 1, y - 1, 22, 22, 0, 360 );
		g.setColor( 0x3b0724 );
		g.fillArc( x, y, 20, 20, 0, 360 );
		g.setColor( 0xd6d06f );
		// Negative start angles run clockwise: frame 1 covers -90 to 0 degrees.
		g.fillArc( x + 1, y + 1, 18, 18, -(frame * 90), 90 );
	}

	/** Change to a new phase, calling exitPhase and enterPhase. */
	final void changePhase( int newPhase )
	{
		// End the previous phase
		exitPhase( m_phase );

		// Start the next phase
		enterPhase( newPhase, m_phase );
	}

	/** Exits a phase, cleaning up any unneeded data. */
	private void exitPhase( int oldPhase )
	{
		switch (oldPhase)
		{
			case PHASE_FIRST_TICK:
				clearLogo();
				m_frameAnimator = null;
				return;

			case PHASE_MENU:
				m_menu.close();
				return;

			case PHASE_MAP:
				MapScreen.clearNodes();
				break;

			default:
				break;
		}
	}

	/**
	 * Starts a new phase, performing any setup operations needed.
	 */
	private void enterPhase( int newPhase, int oldPhase )
	{
		// m_phase changes only here, after exitPhase() has run for the old phase; the old phase
		// arrives as oldPhase.
		m_phase = newPhase;
		m_phaseStep = 0;

		switch (newPhase)
		{
			case PHASE_SPLASH:
				loadSplash();

				if ( m_showExit ) {
					if ( demoAllowed ) {
						setMenuLabels( 6, 2 );
					} else {
						setMenuLabels( 26, 2 );
					}
				} else if ( demoAllowed ) {
					setMenuLabels( -1, 2 );

				} else {
					setMenuLabels( -1, -1 );
				}
				m_phaseTimer = Engine.currentTime();
				m_renderState = RENDER_SPLASH;
				break;

			case PHASE_MENU:
				int to = 0;
				// Menu opens at 1 after startup, 3 when returning from the map, otherwise 0.
				if ( oldPhase == PHASE_FIRST_TICK ) {
					to = 1;
				}
				if ( oldPhase == PHASE_MAP ) {
					to = 3;
				}
				m_menu.open( to );
				m_renderState = RENDER_MENU;
				return;

			case PHASE_MAP:
				m_renderState = RENDER_PROGRESS;
				// 0 when coming from the menu, 1 from any other phase.
				MapScreen.enter( oldPhase == PHASE_MENU ? 0 : 1 );
				return;

			case PHASE_LOAD_LEVEL:
				setMenuLabels( -1, -1 );
				m_lastProgress = 0;
				m_renderState = RENDER_PROGRESS;
				return;

			case PHASE_PLAY_GAME:
				m_menu.savedSelection[ 1 ] = 0;
				setMenuLabels( -1, 9 );
				m_renderState = RENDER_GAME;
				return;

			case PHASE_GAME_MENU:
				m_menu.open( 2 );
				m_renderState = RENDER_GAME_MENU;
				return;

			default:
				break;
		}
	}

	private static void exitApp() {
		m_phase = PHASE_SPLASH;
		BoxALMidlet.instance.destroyApp( false );
		Engine.quit();
	}

	private static void updateKeys()
	{
		// keys held now, and keys newly pressed since the last tick
		keysPrevious = m_keysLatest;
		int pressed;
		// Bits held now but not on the last tick; held 0x14 after 0x10 gives 0x04.
		keysChanged = pressed = m_keysLatest & ~m_keysPrevious;
		m_keysPrevious = m_keysLatest;

		if ( m_softKey1Pressed ) {
			keysChanged |= 0x200;
		}

		if ( m_softKey2Pressed ) {
			keysChanged |= 0x400;
		}

		// Reset moment-specific keys
		m_softKey1Pressed = false;
		m_softKey2Pressed = false;

		if ( pressed != 0 ) {
			// -999 marks an unset delay; 400 ms is used then.
			int repeatDelay = BoxALMidlet.keyRepeatDelay != -999 ? BoxALMidlet.keyRepeatDelay : 400;

			// Same key pressed again within the delay: flag a double press
			if ( pressed == m_lastKeyPressed && Engine.currentTime() - m_lastTimePressed < repeatDelay ) {
				keysChanged |= 0x1000000;
				m_keyRepeatOverride = true;

			} else {
				m_lastKeyPressed = pressed;
			}
			m_lastTimePressed = Engine.currentTime();
		}

		if ( m_keyRepeatOverride && keysPrevious == m_lastKeyPressed ) {
			keysPrevious |= 0x1000000;
			return;
		}

		// Clear the double press flag once the key set changes
		m_keyRepeatOverride = false;
	}

	/** Clears the key state before a level starts. */
	static void resetLevelState()
	{
		clearKeys();
		keysChanged = 0;
		keysPrevious = 0;
		controlFlags = 0;
	}

	/**
	 * Runs a command of a level script: sets its bits in controlFlags, which
	 * the level reads (16 ends a script's wait, 2048 stops the snapshots).
	 */
	static void runCommand( int command )
	{
		controlFlags |= command;
	}

	// Clears key input.
	static void clearKeys()
	{
		m_keysLatest = 0;
	}

	/** Stores flags for pressed keys */
	public final void onKeyPressed( int keyNum )
	{
		if ( keyNum >= '0' && keyNum <= '9' ) {
			// Digits take bits 4096 << 0..9, '0' = 0x1000 up to '9' = 0x200000, clear of the soft
			// key, direction and 0x400000+ bits.
			m_keysLatest |= 4096 << ( keyNum - '0' );
			return;
		}

		switch ( Engine.keyToAction( keyNum ) ) {
			case 1:
				// Pressing one direction clears its opposite, so bits 4/8 and 1/2 are never set
				// together.
				m_keysLatest &= ~8;
				m_keysLatest |= 4;
				return;

			case 2:
				m_keysLatest &= ~2;
				m_keysLatest |= 1;
				return;

			case 5:
				m_keysLatest &= ~1;
				m_keysLatest |= 2;
				return;

			case 6:
				m_keysLatest &= ~4;
				m_keysLatest |= 8;
				return;

			case 8:
				m_keysLatest |= 0x10;
				return;

			case 11:
				m_keysLatest |= 0x800000;
				return;

			case 12:
				m_keysLatest |= 0x400000;
				break;

			default:
				break;
		}
	}

	/** Re-sets the flag for a released key */
	protected final void onKeyReleased( int keyNum )
	{
		if ( keyNum >= '0' && keyNum <= '9' ) {
			m_keysLatest &= ~( 4096 << ( keyNum - '0' ) );
			return;
		}

		switch ( Engine.keyToAction( keyNum ) ) {
			case 1:
				m_keysLatest &= ~4;
				return;

			case 2:
				m_keysLatest &= ~1;
				return;

			case 5:
				m_keysLatest &= ~2;
				return;

			case 6:
				m_keysLatest &= ~8;
				return;

			case 8:
				m_keysLatest &= ~0x10;
				return;

			case 11:
				m_keysLatest &= ~0x800000;
				return;

			case 12:
				m_keysLatest &= ~0x400000;
				break;

			default:
				break;
		}
	}

	/** Simulates a pressed soft key. */
	final void setSoftKey( boolean leverRight )
	{
		if ( leverRight ) {
			m_softKey2Pressed = true;
			return;
		}
		m_softKey1Pressed = true;
	}

	/** Sets the text ids for one or both soft keys, -1 for none. */
	final void setMenuLabels( int soft1Image, int soft2Image )
	{
		// Labels are encoded in the font getPanelIndex() picks for the current m_phase, so m_phase
		// must be set before calling this.
		m_softKey1 = soft1Image;
		m_softKey2 = soft2Image;
		m_splashScreen = null;
		m_inGameSplashScreen = null;
		m_softKey2Width = 0;

		BitmapFont bannerFont = imageBanks[ getPanelIndex() ];

		if ( soft1Image != -1 ) m_splashScreen = bannerFont.encode( Engine.getText( soft1Image ) );

		if ( soft2Image != -1 ) {
			m_inGameSplashScreen = bannerFont.encode( Engine.getText( soft2Image ) );
			m_softKey2Width = bannerFont.textWidth( m_inGameSplashScreen );
		}
	}

	/**
	 * Pauses the game, unless already paused or still starting up.
	 * Stops the music, hides the soft keys and clears the input state.
	 */
	final void pauseGame()
	{
		// Ignored while already paused and in startup and splash (phases below PHASE_MENU).
		if ( pauseState == 0 && m_phase >= PHASE_MENU ) {
			Engine.forceRepaint();
			stopMusicTune();
			pauseState = 1;
			pauseTime = Engine.currentTime();

			// stash soft key states
			m_oldSoftKey1 = m_softKey1;
			m_oldSoftKey2 = m_softKey2;
			setMenuLabels( -1, -1 );

			// reset input state
			m_keysLatest = 0;
			keysChanged = 0;
			keysPrevious = 0;
		}
	}

	/** Clears screen to a specified color. */
	static void fillScreen( Graphics g, int bgCol )
	{
		g.setColor( bgCol );
		g.setClip(0, 0, m_screenWidth, m_screenHeight);
		g.fillRect(0, 0, m_screenWidth, m_screenHeight);
	}

	/** Opens the menu data and sets up its loading progress. */
	private static void startGame()
	{
		LevelData.open( ScrollMenu.menuDataId, 0 );
		m_lastProgress = 0;
		m_loadScreenCount = 0;

		// Number of loading steps
		m_recursionCount = LevelData.countSteps();
	}

	/** Draws an encoded text; fonts 3 and 4 are drawn over font 5. */
	private static void drawImageSet( Graphics g, byte[] message, int xPos, int centreY, int fontNum, int anchor )
	{
		// Fonts 3 and 4 draw the same text twice, first with font 5 underneath.
		if ( fontNum == 3 || fontNum == 4 ) imageBanks[ 5 ].drawBytes( g, message, xPos, centreY, anchor, false );
		imageBanks[fontNum].drawBytes( g, message, xPos, centreY, anchor, false );
	}

	/**
	 * Default save profile, set in case something goes wrong.
	 */
	private static void initSaveState()
	{
		Engine.initProfile( 1 );

		settings[ SAVE_SOUND ] = 1;

		setSoundEnabled( true );

		settings[ SAVE_LANGUAGE ] = -1;
		settings[ SAVE_EFFECTS ] = 1;

		// Set level scores to 0
		clearCounters();
	}

	/** Sets all levels to locked and level scores to 0. */
	static void clearCounters()
	{
		// 100 matches the size of both level arrays and the save loops.
		for ( int i = 0; i < 100; i++ ) {
			m_levelUnlocked[ i ] = 0;
			m_levelMaxScore[ i ] = 0;
		}
	}

	/** Loads the save game data */
	private static void loadSaveData()
	{
		ByteArrayInputStream instream = null;
		DataInputStream datain = null;

		try {
			byte[] profile = null;
			profile = Engine.readRecord(0);

			if ( profile != null ) {
				instream = new ByteArrayInputStream( profile );
				datain = new DataInputStream( instream );

				// Record layout: 19 settings ints, then 100 unlocked/score pairs, 4 bytes each,
				// 876 bytes in all; saveData() must write the same order. A short record throws
				// part way, keeping the values read so far and the defaults for the rest.
				for ( int i = 0; i < 19; i++ ) {
					settings[i] = datain.readInt();
				}

				for ( int i = 0; i < 100; i++ ) {
					m_levelUnlocked[i] = datain.readInt();
					m_levelMaxScore[i] = datain.readInt();
				}

				try {
					datain.close();
				} catch (Exception e ) {}
			}
		} catch ( Exception e ) {}

		// Applied even without a stored record, using the defaults set by initSaveState().
		Engine.language = settings[ SAVE_LANGUAGE ];
		setSoundEnabled( settings[ SAVE_SOUND ] > 0 );
	}

	/** Saves out the player's progress. */
	static void saveData()
	{
		ByteArrayOutputStream bt = new ByteArrayOutputStream();
		DataOutputStream outData = new DataOutputStream( bt );

		try {
			// Order must match loadSaveData(): settings, then unlocked and max score per level.
			for ( int i = 0; i < 19; i++ ) outData.writeInt( settings[i] );
			for ( int i = 0; i < 100; i++ ) {
				outData.writeInt( m_levelUnlocked[i] );
				outData.writeInt( m_levelMaxScore[i] );
			}

			// If writing fails, the method returns without closing the stream.
			Engine.writeRecord( 0, bt.toByteArray() );
		} catch ( Throwable e ) {
			return;
		}

		try {
			outData.close();
		} catch( Exception e ) {}

	}

	/** Load sounds here */
	private static void loadSounds()
	{
		Engine.registerSounds( LevelData.soundNames );
	}

	/** Plays a sound. Check there is an item by that id first. */
	static void playSfx( int id )
	{
		// Ids past the sound list are ignored.
		if ( id < LevelData.soundNames.length ) {
			new StringBuffer().append( "PlaySFX( " ).append( id ).append( ": " ).append( LevelData.soundNames[id] ).append( " )" ).toString();
			Engine.playSound( id );
		}
	}

	/** Plays one of several sounds, picked at random from id on. */
	static void playSfxOffset( int id, int randMax )
	{
		playSfx( id + EffectManager.randomUpTo( randMax ) );
	}

	/**
	 * This method plays a tune. A positive length means it is played with
	 * playTune and restarted when it runs out if looping; a negative length
	 * means the engine plays it with the loop flag itself.
	 */
	static void playMusic( int id, boolean loop )
	{
		new StringBuffer().append("PlayMusic( ").append(id).append(" )").toString();
		tune_id = id;
		tune_loop = loop;
		// Lengths are in seconds; 30 becomes 30000 ms. A zero length starts nothing but still
		// records the tune id.
		tune_length = LevelData.tuneLengths[id] * 1000;
		tune_start = Engine.currentTime();
		Engine.stopTune();

		if ( tune_length > 0 ) {
			Engine.playTune( id );
			return;
		}

		if ( tune_length < 0 ) {
			Engine.playSequence( id, loop );
		}
	}

	/**
	 * Stops the music and resets the start time of the tune.
	 */
	private static void stopMusicTune()
	{
		Engine.stopTune();
		// Zeroing the start time makes restartMusicIfDue() treat a looping playTune tune as
		// overdue, so it starts again on the first unpaused tick after the pause.
		tune_start = 0;
	}

	/**
	 * Plays a looping tune again once its length has run out.
	 */
	private static void restartMusicIfDue()
	{
		long now;
		// Only positive-length looping tunes are replayed here; sequences loop through the
		// engine's loop flag.
		if ( tune_loop && tune_id >= 0 && tune_length > 0 && (now = Engine.currentTime()) - tune_start > tune_length ) {
			new StringBuffer().append("Restarting tune: ").append(tune_id).toString();
			Engine.stopTune();
			Engine.playTune( tune_id );
			tune_start = now;
		}
	}

	/** Stops playback altogether. */
	static void stopMusic()
	{
		Engine.stopTune();
		tune_loop = false;
		tune_id = -1;
	}

	/** Change the sound enabled state. */
	static void setSoundEnabled( boolean enabled )
	{
		Engine.enableSound( enabled );
	}

	/** Vibrates for the given time in ms if the effects option is on */
	static void vibrate( int duration )
	{
		// Only the value 1 turns vibration on.
		if ( settings[SAVE_EFFECTS] == 1 ) {
			Engine.vibrate( duration );
		}
	}

	/**
	 * Call this method to change to another language. It will load the
	 * language and the localized client properties.
	 */
	final void setLanguage( int bu )
	{
		// load the new language
		Engine.loadLanguage( "/language", null, bu );

		// Each language has its own URL property, keyed by its code from languageCodes.
		m_clientURL = Engine.getProperty( new StringBuffer().append( "C2M-URL-" ).append( Engine.languageCodes[ bu ] ).toString() );

		// get rid of the buy options if there is no URL
		if ( m_clientURL == null || m_clientURL.length() == 0 ) {
			m_showMenu = false;
			m_showExit = false;
		}

		label = readLocalizedProperty( new StringBuffer().append( "C2M-Label-" ).append( Engine.languageCodes[ bu ] ).toString() );

		if ( label == null ) {
			// Text 27 in the demo, 26 otherwise.
			label = Engine.getText( demoAllowed ? 27 : 26 );
		}
	}

	/** Reads a localized string, fixing unicode escapes and truncating to 16 characters. */
	private static String readLocalizedProperty( String label )
	{
		String buC2MTrial = Engine.getProperty( label );
		String unicode = null;

		if ( buC2MTrial != null && buC2MTrial.length() > 0 ) {
			unicode = buC2MTrial;
			if ( unicode.indexOf( "\\u" ) >= 0 ) {
				StringBuffer buffer = new StringBuffer( unicode );
				int i = 0;
				char[] tmpChar = new char[4];

				do {
					if ( buffer.charAt( i++ ) != '\\' || buffer.charAt(i) != 'u' ) continue;
					buffer.getChars(i + 1, i + 5, tmpChar, 0);
					buffer.setCharAt(i - 1, (char) Integer.parseInt( new String( tmpChar ), 16 ));
					buffer.delete(i, i + 5);
				} while ( i < buffer.length() );

				unicode = buffer.toString();
			}

			// truncate long strings
			if ( unicode.length() > 16 ) {
				unicode = unicode.substring(0, 16);
			}

			return unicode;
		}

		return null;
	}
}
