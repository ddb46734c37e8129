/**
 * Run state of the game loop, read by BoxALMidlet when the MIDlet is
 * started or paused.
 */
public final class GameState
{
	/** True while the game loop runs. */
	static boolean running;

	/** While set, pausing the MIDlet does not pause the game. */
	static boolean pauseLocked;

	/** Loop timings in ms per tick: 20 ticks a second, 5 while paused. */
	static int[] presets = { 50, 200, 40, 66 };
	static int primaryPreset = presets[ 0 ];
	static int secondaryPreset = presets[ 1 ];
}
