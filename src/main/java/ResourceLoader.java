import javax.microedition.lcdui.Graphics;

/**
 * An animation of MainScreen.animations, and the loader of the constant
 * data in /res.dat: the fonts and the animation table.
 * <p>
 * The art is placeholder art: each frame is drawn as a plain rectangle of
 * the animation's frame size.
 */
public final class ResourceLoader
{
	//=========================================================================
	// Constants
	//=========================================================================

	private static final int FONT_COUNT			= 6;
	private static final int ANIMATION_TABLE	= 6;

	//=========================================================================
	// Member vars
	//=========================================================================

	static int screenWidth;
	static int screenHeight;

	/** Frame count, width and height of each animation id. */
	static byte[] animationTable;

	/** While set, the animations being set up are made visible together by endBatch(). */
	static boolean batching;

	/** Languages the language menu offers, and the one picked there. */
	static boolean[] optionFlags = { true, true };
	static byte selectedOption;

	int id;
	int frameCount;
	int frameWidth;
	int frameHeight;
	int color;

	/** Current frame of a started animation. */
	int frame;
	boolean running;

	//=========================================================================
	// Constructor
	//=========================================================================

	ResourceLoader( int id )
	{
		this.id = id;
		frameCount = 8;
		frameWidth = 16;
		frameHeight = 16;
		if ( animationTable != null && id * 3 + 2 < animationTable.length ) {
			frameCount = Math.max( 1, animationTable[ id * 3 ] & 0xff );
			frameWidth = animationTable[ id * 3 + 1 ] & 0xff;
			frameHeight = animationTable[ id * 3 + 2 ] & 0xff;
		}
		color = 0x808080 | ( id * 0x2f5b ) & 0x7f7f7f;
	}

	//=========================================================================
	// Loader
	//=========================================================================

	static void setScreenSize( int width, int height )
	{
		screenWidth = width;
		screenHeight = height;
	}

	static void initialize()
	{
		for ( int i = 0; i < MainScreen.animations.length; i++ ) MainScreen.animations[ i ] = null;
	}

	/** Loads the fonts and the animation table from the resource pack. */
	static void loadData( String name )
	{
		for ( int i = 0; i < FONT_COUNT; i++ ) {
			MainScreen.imageBanks[ i ] = new BitmapFont( i );
		}

		try {
			byte[] data = Engine.readResource( ANIMATION_TABLE );
			int count = ( data[ Engine.resourceOffset ] & 0xff ) << 8 | data[ Engine.resourceOffset + 1 ] & 0xff;
			animationTable = new byte[ count * 3 ];
			System.arraycopy( data, Engine.resourceOffset + 2, animationTable, 0, count * 3 );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/** The animation by id, set up if it is not yet. */
	static ResourceLoader getAnimation( int id )
	{
		if ( MainScreen.animations[ id ] == null ) setupAnimation( id, 256, 256, 256, 256, -1, 0 );
		return MainScreen.animations[ id ];
	}

	/** Sets up an animation; the scale and colour arguments have no use for placeholder art. */
	static void setupAnimation( int id, int scaleX, int scaleY, int red, int green, int color, int flags )
	{
		if ( MainScreen.animations[ id ] == null ) {
			MainScreen.animations[ id ] = new ResourceLoader( id );
		}
	}

	static void endBatch()
	{
		batching = false;
	}

	//=========================================================================
	// Animation
	//=========================================================================

	final void start()
	{
		frame = 0;
		running = true;
	}

	final int getFrameCount()
	{
		return frameCount;
	}

	final int getFrameWidth()
	{
		return frameWidth;
	}

	final int getFrameHeight()
	{
		return frameHeight;
	}

	final int getWidth()
	{
		return frameWidth;
	}

	final int getHeight()
	{
		return frameHeight;
	}

	/** Offset of the frame's hot spot from its top left corner. */
	final int getOffset()
	{
		return frameHeight >> 1;
	}

	/** Draws the current frame of a started animation and steps it on. */
	final void draw( Graphics g, int x, int y, int anchor )
	{
		if ( ( anchor & Graphics.HCENTER ) != 0 ) x -= frameWidth >> 1;
		if ( ( anchor & Graphics.RIGHT ) != 0 ) x -= frameWidth;
		if ( ( anchor & Graphics.VCENTER ) != 0 ) y -= frameHeight >> 1;
		if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= frameHeight;
		drawRect( g, x, y, frame );
		if ( running && ++frame >= frameCount ) frame = 0;
	}

	/** Draws one frame centred on x, y. */
	final void drawFrame( Graphics g, int x, int y, int frameIndex, int flags )
	{
		drawRect( g, x - ( frameWidth >> 1 ), y - ( frameHeight >> 1 ), frameIndex );
	}

	final void drawFrame( Graphics g, int x, int y, int frameIndex )
	{
		drawFrame( g, x, y, frameIndex, 0 );
	}

	final void draw( Graphics g, int x, int y, int frameIndex, int flags )
	{
		drawFrame( g, x, y, frameIndex, flags );
	}

	final void drawSprite( Graphics g, int x, int y, int frameIndex )
	{
		drawFrame( g, x, y, frameIndex, 0 );
	}

	final void drawSprite( Graphics g, int x, int y, int frameIndex, int flags )
	{
		drawFrame( g, x, y, frameIndex, flags );
	}

	/** Draws one cell of a tile sheet with its top left corner at x, y. */
	final void drawCell( Graphics g, int x, int y, int cell, int anchor )
	{
		drawRect( g, x, y, cell );
	}

	private void drawRect( Graphics g, int x, int y, int frameIndex )
	{
		g.setColor( color );
		g.drawRect( x, y, frameWidth - 1, frameHeight - 1 );
		// the frame number as a bar, so that frames can be told apart
		g.fillRect( x + 1, y + 1, Math.max( 1, ( frameWidth - 2 ) * ( frameIndex % frameCount + 1 ) / frameCount ), 2 );
	}
}
