import javax.microedition.lcdui.Display;

/**
 * Holds the game canvas for the MIDlet: init() makes it, start() shows it
 * and starts the game loop.
 */
public final class GameHost
{
	/** The canvas the game runs in. */
	static Engine gameCanvas;

	/** The game screen created by BoxALMidlet.createGameEngine(). */
	static MainScreen screen;

	/** Display mode reported by the canvas. */
	static int mode;

	static Thread loop;

	/** Makes the canvas, creating the game screen if the MIDlet has not. */
	static void init()
	{
		if ( screen == null ) {
			BoxALMidlet.createGameEngine();
		}
		gameCanvas = screen;
	}

	/** Shows the canvas and starts the game loop. */
	static void start()
	{
		Display.getDisplay( BoxALMidlet.instance ).setCurrent( gameCanvas );

		if ( loop == null ) {
			loop = new Thread( gameCanvas );
			loop.start();
		}
	}
}
