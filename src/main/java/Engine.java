import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full screen canvas the game runs in. Runs the game loop, passes the
 * keys on and offers the device services: texts, resources, the record
 * store, sound, the client URL.
 */
public abstract class Engine extends Canvas implements Runnable
{
	//=========================================================================
	// Constants
	//=========================================================================

	// Soft key codes as the handsets send them
	private static final int SOFT_KEY_LEFT			= -6;
	private static final int SOFT_KEY_RIGHT			= -7;

	// Codes that GAME_C and GAME_D reach MainScreen under (see gameKey)
	private static final int KEY_GAME_C				= -100;
	/**
	 * GAME_C and GAME_D are mapped to these negative codes, outside the range of key codes that
	 * MainScreen reads as digits.
	 */
	private static final int KEY_GAME_D				= -101;

	private static final String RECORD_STORE		= "BoxAL";

	//=========================================================================
	// Member vars
	//=========================================================================

	/** The running canvas. */
	static Engine instance;

	static int screenWidth;
	static int screenHeight;

	/** While loading, ticks follow each other without waiting. */
	static boolean loadingActive;
	/**
	 * The loop in run() stops waiting between ticks while either loading or loadingActive is set.
	 */
	static boolean loading;

	// Texts of the loaded language
	static int language;
	static String[] languageCodes = new String[0];
	static String[] texts = new String[0];
	static String[] languageNames = new String[0];

	// Resource pack: the last read resource lies at resourceOffset in the pack
	static byte[] resourceData;
	static int resourceOffset;
	static int resourceLength;

	// Sound
	static String[] soundNames = new String[0];
	static boolean soundOn = true;
	static Player tunePlayer;
	static Player effectPlayer;

	/** Set by quit(): the loop ends. */
	static boolean quitRequested;

	/** Ticks run, the tick of the last key press, and a release held back for a tick. */
	private int ticks;
	/**
	 * -1 so that no release can match it before the first press.
	 */
	private int pressTick = -1;
	/**
	 * Holds only one release: a second early release within the same tick overwrites the first.
	 */
	private int heldRelease;

	//=========================================================================
	// Constructor
	//=========================================================================

	Engine()
	{
		instance = this;
		setFullScreenMode( true );
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	//=========================================================================
	// Game entry points, held by MainScreen
	//=========================================================================

	public abstract void tick();

	abstract void render( Graphics g );

	public abstract void onKeyPressed( int keyNum );

	protected abstract void onKeyReleased( int keyNum );

	abstract void setSoftKey( boolean leverRight );

	abstract void pauseGame();

	//=========================================================================
	// Canvas
	//=========================================================================

	/** The game loop: one tick and one repaint every GameState.primaryPreset ms. */
	public final void run()
	{
		GameState.running = true;

		while ( !quitRequested ) {
			long start = currentTime();

			// A failing tick is printed and the loop goes on, so one error does not stop the game.
			try {
				tick();
				ticks++;
				int held = heldRelease;
				if ( held != 0 ) {
					heldRelease = 0; // before the release is handled: a release stored meanwhile waits for the next tick
					onKeyReleased( held );
				}
			} catch ( Throwable e ) {
				e.printStackTrace();
			}

			// A quit during the tick skips the repaint, since the MIDlet is already being
			// destroyed.
			if ( quitRequested ) break;

			repaint();
			serviceRepaints();

			// Time left in the frame after the tick and paint; it is negative when the frame ran
			// long.
			long wait = ( MainScreen.pauseState > 0 ? GameState.secondaryPreset : GameState.primaryPreset ) - ( currentTime() - start );

			if ( loadingActive || loading ) wait = 1;

			try {
				// Sleeps at least 1 ms even when the frame overran, so the event thread and the
				// sound threads get a turn.
				Thread.sleep( wait > 0 ? wait : 1 );
			} catch ( InterruptedException e ) {}
		}

		GameState.running = false;
	}

	protected final void paint( Graphics g )
	{
		try {
			render( g );
		} catch ( Throwable e ) {
			e.printStackTrace();
		}
	}

	protected final void keyPressed( int keyCode )
	{
		if ( keyCode == SOFT_KEY_LEFT || keyCode == SOFT_KEY_RIGHT ) {
			setSoftKey( keyCode == SOFT_KEY_RIGHT );
			return;
		}
		onKeyPressed( gameKey( keyCode ) );
		// Taken after onKeyPressed, so keyReleased can tell whether a tick has run since this
		// press.
		pressTick = ticks;
	}

	/** A key released before a tick has seen it is released after the next tick. */
	protected final void keyReleased( int keyCode )
	{
		if ( keyCode == SOFT_KEY_LEFT || keyCode == SOFT_KEY_RIGHT ) return;
		int code = gameKey( keyCode );
		// A press and release between two ticks would otherwise never be seen by tick(); the
		// release waits until a tick has passed.
		if ( pressTick == ticks ) heldRelease = code;
		else onKeyReleased( code );
	}

	/**
	 * GAME_C and GAME_D share the digit keys 7 and 9 on many devices, where
	 * MainScreen would take them for digits: they reach it as KEY_GAME_C/D.
	 */
	private int gameKey( int keyCode )
	{
		int action = keyToAction( keyCode );
		// Any other key passes through unchanged.
		return action == GAME_C ? KEY_GAME_C : action == GAME_D ? KEY_GAME_D : keyCode;
	}

	protected final void hideNotify()
	{
		pauseGame();
	}

	protected final void sizeChanged( int w, int h )
	{
		screenWidth = w;
		screenHeight = h;
	}

	/** Display mode of the canvas: 1 for a colour display. */
	final int queryMode()
	{
		return Display.getDisplay( BoxALMidlet.instance ).isColor() ? 1 : 0;
	}

	/** Shows the canvas again after the MIDlet was paused; the game waits for a key. */
	final void resume( boolean repaintNow )
	{
		Display.getDisplay( BoxALMidlet.instance ).setCurrent( this );
		if ( repaintNow ) forceRepaint();
	}

	/** The MIDlet is paused: pause the game. */
	final void pause()
	{
		pauseGame();
	}

	//=========================================================================
	// Services
	//=========================================================================

	static long currentTime()
	{
		return System.currentTimeMillis();
	}

	static void forceRepaint()
	{
		if ( instance != null ) {
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	/** Loading is done: free what it left behind and show the result. */
	static void finishLoading()
	{
		System.gc();
		forceRepaint();
	}

	static String getProperty( String name )
	{
		return BoxALMidlet.instance.getAppProperty( name );
	}

	/**
	 * Text by id in the loaded language (the first one until a language is
	 * set); text 0 is the name of the language that the language menu offers
	 * (ResourceLoader.selectedOption).
	 */
	static String getText( int id )
	{
		// The first call reads the language file and keeps language 0.
		if ( texts.length == 0 ) loadLanguage( "/language", null, 0 );
		// Text 0 follows the menu's selection, not the loaded language, as long as that selection
		// is a known language.
		if ( id == 0 && ResourceLoader.selectedOption < languageNames.length ) return languageNames[ ResourceLoader.selectedOption ];
		// An unknown id or a missing text gives an empty string, never null.
		if ( id < 0 || id >= texts.length || texts[ id ] == null ) return "";
		return texts[ id ];
	}

	/**
	 * Loads the texts of one language. The file holds the number of languages
	 * and their codes, then for each language its texts as UTF strings.
	 */
	static void loadLanguage( String path, String[] into, int index )
	{
		try {
			DataInputStream in = new DataInputStream( openStream( path ) );
			int count = in.readUnsignedByte();
			languageCodes = new String[ count ];
			languageNames = new String[ count ];
			for ( int i = 0; i < count; i++ ) languageCodes[ i ] = in.readUTF();

			for ( int i = 0; i < count; i++ ) {
				int size = in.readUnsignedShort();
				// The caller's array is filled when it has room for all texts of a language;
				// otherwise a new one is made.
				String[] list = into != null && into.length >= size ? into : new String[ size ];
				for ( int t = 0; t < size; t++ ) list[ t ] = in.readUTF();
				// Each language's first text is its own name, shown in the language menu.
				languageNames[ i ] = list[ 0 ];
				if ( i == index ) texts = list;
			}
			in.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads resource resid of the pack /res.dat. The pack starts with the
	 * number of resources and a table of their offsets and lengths.
	 */
	static byte[] readResource( int resid ) throws Exception
	{
		// The pack is read once and kept; the stream starts with the pack's length as an int.
		if ( resourceData == null ) {
			DataInputStream in = new DataInputStream( openStream( "/res.dat" ) );
			resourceData = new byte[ in.readInt() ];
			in.readFully( resourceData );
			in.close();
		}
		// The table follows a 2-byte count, and each entry holds 8 bytes, an offset and then a
		// length: resid 3 is read at bytes 26 and 30.
		int entry = 2 + resid * 8;
		resourceOffset = readInt( resourceData, entry );
		resourceLength = readInt( resourceData, entry + 4 );
		// The whole pack is returned. The caller reads resourceLength bytes from resourceOffset
		// before the next call overwrites both.
		return resourceData;
	}

	private static int readInt( byte[] data, int pos )
	{
		// Big-endian, the byte order DataInputStream writes.
		return ( data[ pos ] & 0xff ) << 24 | ( data[ pos + 1 ] & 0xff ) << 16 | ( data[ pos + 2 ] & 0xff ) << 8 | ( data[ pos + 3 ] & 0xff );
	}

	static InputStream openStream( String name )
	{
		// The class of a String is used only to reach getResourceAsStream. Names start with "/",
		// so they are absolute in the JAR.
		return name.getClass().getResourceAsStream( name );
	}

	/** Asks the device to open the URL; the MIDlet is not paused meanwhile. */
	static void openUrl( String url )
	{
		if ( url == null ) return;
		// pauseLocked stays set only while the request runs; a failing request is caught, so the
		// flag is always cleared again.
		GameState.pauseLocked = true;
		try {
			BoxALMidlet.instance.platformRequest( url );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		GameState.pauseLocked = false;
	}

	/** Ends the loop and the MIDlet. */
	static void quit()
	{
		// Set first, so the loop ends before the MIDlet is destroyed.
		quitRequested = true;
		stopTune();
		BoxALMidlet.instance.notifyDestroyed();
	}

	static int keyToAction( int keyCode )
	{
		// The codes made by gameKey are not device codes, so they are mapped back here before
		// getGameAction sees them.
		if ( keyCode == KEY_GAME_C ) return GAME_C;
		if ( keyCode == KEY_GAME_D ) return GAME_D;
		try {
			return instance.getGameAction( keyCode );
		} catch ( Exception e ) {
			// getGameAction throws IllegalArgumentException for an invalid key code; that counts
			// as no action.
			return 0;
		}
	}

	/** 0 on a plain handset; the game has no platform specific limits here. */
	static int detectPlatform()
	{
		String platform = System.getProperty( "microedition.platform" );
		return platform != null && platform.toLowerCase().indexOf( "nokia" ) >= 0 ? 1 : 0;
	}

	//=========================================================================
	// Record store
	//=========================================================================

	/** Makes sure the store holds count records. */
	static void initProfile( int count )
	{
		try {
			RecordStore rs = RecordStore.openRecordStore( RECORD_STORE, true );
			while ( rs.getNumRecords() < count ) rs.addRecord( null, 0, 0 );
			rs.closeRecordStore();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/** Record slot, or null when it is empty. */
	static byte[] readRecord( int slot ) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore( RECORD_STORE, true );
		try {
			// A zero-length record, as initProfile creates it, counts as empty.
			return rs.getRecordSize( slot + 1 ) > 0 ? rs.getRecord( slot + 1 ) : null;
		} finally {
			rs.closeRecordStore();
		}
	}

	static void writeRecord( int slot, byte[] data ) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore( RECORD_STORE, true );
		try {
			// The record must exist already (see initProfile). data must not be null.
			rs.setRecord( slot + 1, data, 0, data.length );
		} finally {
			rs.closeRecordStore();
		}
	}

	//=========================================================================
	// Sound
	//=========================================================================

	static void registerSounds( String[] names )
	{
		soundNames = names;
	}

	static void enableSound( boolean enabled )
	{
		soundOn = enabled;
		if ( !enabled ) stopTune();
	}

	/** Plays a sound effect. */
	static void playSound( int id )
	{
		startDeferred( id, 0, false );
	}

	/** Plays a tune once; MainScreen restarts it when it runs out. */
	static void playTune( int id )
	{
		startDeferred( id, 1, false );
	}

	/** Plays a tune that loops by itself. */
	static void playSequence( int id, boolean loop )
	{
		startDeferred( id, 1, loop );
	}

	static void stopTune()
	{
		Player p = tunePlayer;
		// The field is cleared before closing, so it never refers to a closed player.
		tunePlayer = null;
		closePlayer( p );
	}

	/** Vibrates for the given time in ms. */
	static void vibrate( int duration )
	{
		try {
			Display.getDisplay( BoxALMidlet.instance ).vibrate( duration );
		} catch ( Exception e ) {}
	}

	/** Starts a player in its own thread so the game loop is not held up. */
	private static void startDeferred( int id, int kind, boolean loop )
	{
		// Sound off or an unknown id: nothing is played and no thread is started.
		if ( !soundOn || id < 0 || id >= soundNames.length ) return;
		DeferredRunner runner = new DeferredRunner();
		runner.firstArg = id;
		runner.secondArg = kind;
		runner.flag = loop;
		new Thread( runner ).start();
	}

	/** Creates and starts the player of sound id: kind 0 an effect, 1 a tune. */
	static void runTask( int id, int kind, boolean loop )
	{
		Player p = null;
		try {
			String name = soundNames[ id ];
			// The player type follows the file extension: MIDI for ".mid", otherwise WAV.
			p = Manager.createPlayer( openStream( name ), name.endsWith( ".mid" ) ? "audio/midi" : "audio/x-wav" );
			p.realize();
			// A loop count of -1 plays without end.
			if ( loop ) p.setLoopCount( -1 );

			// Several sound threads may finish at once. The player of the same kind is replaced
			// under a lock, and the old one is closed.
			synchronized ( Engine.class ) {
				if ( kind == 1 ) {
					closePlayer( tunePlayer );
					tunePlayer = p;
				} else {
					closePlayer( effectPlayer );
					effectPlayer = p;
				}
			}
			// Checked again, since sound may have been turned off while the player was realised.
			if ( soundOn ) p.start();
		} catch ( Throwable e ) {
			// no audio device: silence
			closePlayer( p );
		}
	}

	private static void closePlayer( Player p )
	{
		if ( p == null ) return;
		try {
			p.close();
		} catch ( Throwable e ) {}
	}
}
