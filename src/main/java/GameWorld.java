/*
 * Runs one level as static state. loadMap unpacks the tile layers and builds tileFlags and
 * breakable blocks. initLevel empties the object pool, loads the level bytecode and runs it until
 * its first wait so it can create objects, then links paired objects. startLevel places the camera
 * and starts music. Each frame updateGame runs the interpreter, collisions, per-type behaviour,
 * crumbling blocks and triggers, then eases the camera, and drawGame draws tiles, depth-sorted
 * objects, the trajectory preview, the HUD, the minimap or the result screen. Positions are fixed
 * point: 256 units per pixel, 4096 per 16-pixel tile.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------
// Game world state: the scrolling tile level (tiles, flags, drawing),
// the HUD, the object pool (active, deferred and free lists) and the
// camera.
// ---------------------------------------------------------------
/**
 * Game world state and rendering: the object pool, the tile map, the
 * minimap, the aiming preview, the bonus bar and level script loading.
 */
// ===========================================================================
// GameWorld — game state container.
//
// Holds gameplay state (objects, tiles, entries, mode, cursor),
// implements the bytecode script interpreter (one opcode per case)
// and maintains an undo/snapshot history.
// ===========================================================================
public final class GameWorld
{
    /**
     * Screen object passed to the constructor; used to change soft-key labels and to leave the
     * level through changePhase.
     */
    static MainScreen game;

    /** Graphics context for the current frame. */
    static Graphics graphics;

    /**
     * Instance generator used only by the constructor to fill randomTable.
     */
    Random random = new Random();

    /**
     * 256 bytes filled once. Readers index it with randomIndex & 0xFF, so the sequence repeats
     * every 256 draws.
     */
    static byte[] randomTable = new byte[256];

    /**
     * Each reader advances it and masks it on use, so values past 255 wrap back to the table
     * start.
     */
    static int randomIndex;

    /**
     * Screen height copied from MainScreen; the view, the clipping and the scroll limits use it.
     */
    static int viewHeight;

    /**
     * Screen width copied from MainScreen.
     */
    static int screenWidth;

    // Horizontal screen center.
    static int centerX;

    // Vertical screen center.
    static int centerY;

    /**
     * Left soft-key label chosen during updateGame; -1 shows none. It is compared with
     * MainScreen.m_softKey1, so setMenuLabels runs only when a label changes.
     */
    static int leftKeyLabel;

    /**
     * Right soft-key label: 9 by default, -1 in look mode, 11 while a unit aims.
     */
    static int rightKeyLabel;

    // ---- map / tile data (filled by maps<n>.dat + tiledata.dat) -----------
    static byte[][] frameData;

    /**
     * Foreground tile layer, same indexing. setBlockRemoved clears a removed tile here and keeps
     * its id in blockMap with bit 0x80, so a rewind can put it back.
     */
    static byte[][] tileData;

    /**
     * Per-tile owner, [column][row]. It holds a block index from buildBlocks, -1 for none, or a
     * value with bit 0x80 set: a removed tile's id or, for types 23 and 24, the object index.
     * Readers test bit 0x80 first, which also rejects -1.
     */
    static byte[][] blockMap;

    /** Tile flag grid, accessed as [column][row]. */
    static short[][] tileFlags;

    // tile flags lookup
    static short[] frameSequence = new short[208];

    /**
     * Up to 16 block rows of seven ints. [0] holds the type bits 0x20, 0x40 or 0x800, plus bit 1
     * while present and bit 8 when a top row was joined. [1] column, [2] row, [3] width, [4]
     * height, [5] actors counted on it this frame, [6] crumble timer.
     */
    static int[][] blocks;

    /**
     * Rows of blocks filled by buildBlocks; snapshots save two ints for each.
     */
    static int blockCount;

    /**
    * Draw-order bucket heads.  Each entry holds the index of the first
    * object in that depth bucket, or -1; objects chain through slot 12.
    */
    static byte[] bucketHeads = new byte[24];

    /** Index into {@link #SOLID_TILE_FRAMES} for the minimap. */
    static int solidTileStyle;

    /**
     * Second style byte of the map header; loadMap selects LevelData slot 12 with it as
     * backgroundStyle + 23.
     */
    static int backgroundStyle;

    /** Index into {@link #MARK_TILE_FRAMES} for the minimap. */
    static int markTileStyle;

    /** Palette index of the colour behind the tiles. */
    static int background;

    // Map width in tiles.
    static int mapWidth;

    // Map height in tiles.
    static int mapHeight;

    // Rows in play: drawn and scrolled over (script opcode 174 can shorten the map).
    static int mapRows;

    /**
     * Map width in pixels, mapWidth * 16. Half of it is the camera target when there is no player.
     */
    static int mapPixelWidth;

    /**
     * Height in pixels of the rows in play, mapRows * 16, so opcode 174 also shrinks the camera
     * range.
     */
    static int mapPixelHeight;

    /** Horizontal world limit in fixed-point units. */
    static int worldLimitX;

    /** Vertical world limit in fixed-point units. */
    static int baseDelay;

    /**
     * Left edge of the view in map pixels. Drawing subtracts it, and updateCamera keeps it between
     * minScrollX and maxScrollX.
     */
    static int cameraX;

    /**
     * Top edge of the view in map pixels.
     */
    static int cameraY;

    /**
     * Scroll limits from computeViewBounds; look mode and updateCamera clamp the camera to them.
     */
    static int maxScrollX;

    static int maxScrollY;

    static int minScrollX;

    static int minScrollY;

    /** Index of the currently selected unit. */
    static int playerIndex;

    /**
     * Fixed-point X of a second camera focus, or -1. updateActors rebuilds it each frame from the
     * aim preview or from an object in flight, and updateCamera centers between it and the player.
     */
    static int lastPosX;

    /**
     * Fixed-point Y partner of lastPosX.
     */
    static int frameCounter;

    /** Position where the aiming preview reaches its planned step, or -1. */
    static int focusX;

    /**
     * Y partner of focusX.
     */
    static int focusY;

    /**
     * Camera lead direction: 1 or -1 from the current unit's facing, 0 just after a unit switch.
     * The camera leads by screenWidth / 8 pixels times this value.
     */
    static int activeCount;

    /**
     * Last horizontal camera step in pixels. The next step in the same direction may exceed it by
     * at most 4, so the camera speeds up gradually.
     */
    static int animCount;

    /**
     * Last vertical camera step in pixels, used the same way as animCount.
     */
    static int cameraDeltaY;

    /**
     * Frames of screen shake left, set by opcode 141; the shake shrinks by one pixel each frame.
     */
    static short shakeTimer;

    /**
     * Pixel shake offset for this frame; only one of the two axes is nonzero at a time.
     */
    static short shakeOffsetX;

    static short shakeOffsetY;

    // ---- objects ----------------------------------------------------------
    /** Object pool: one int row of attributes per object. */
    static int[][] objects;

    // linked-list heads (objects[i][3] is the next link)
    /** Head of the active object list (chained through slot 3). */
    static int activeHead;

    /**
     * Head of the deferred list, chained through slot 3 like the active list; processDeferred,
     * countSpriteTypes and the group searches walk it.
     */
    static int deferredHead;

    /**
     * Head of the free-slot list, chained through slot 3. addObject pops from it and removeObject
     * pushes onto it; -1 means the pool is full.
     */
    static int animTimer;

    /**
     * Head of the parked list: removed objects whose group still has live members. They stay here
     * so group event checks still count them, until purgeRemoved frees the whole group.
     */
    static int firstSpare;

    /** Object used to simulate the aiming trajectory. */
    static int aimObject;

    /** Result code of the last trajectory hit test. */
    static int moveLimit;

    /** Object hit by the trajectory, or -1. */
    static int hitObject;

    /** State of {@link #hitObject} at the time it was hit. */
    static int hitObjectState;

    /**
     * Cap on the aim object's planned step count (slot 10), which grows by 2 per frame while a
     * unit aims. setFlags sets 80 and opcode 175 replaces it.
     */
    static int cursorX;

    /** Extra simulation steps after the planned step count. */
    static int stopCount;

    /**
     * Frames since the level started. It does not advance during the overlay pause (mode 2) unless
     * the map is open. startBomb ignores the first four frames, and several blink and bob effects
     * read its low bits.
     */
    static int animFrame;

    // ---- mode / timing ----------------------------------------------------
    static short pendingAction;

    /**
     * Time from Engine.currentTime when the pause overlay opened; keys are ignored for the first
     * 500 ms after it.
     */
    static long startMillis;

    /**
     * 0 runs the world update and 2 is the overlay pause, during which actors are not updated.
     * Opcode 138 can store any value.
     */
    static short gameMode;

    /**
     * Mode put back when the pause overlay closes.
     */
    static short savedMode;

    /**
     * Script-controlled bits (opcodes 134 and 135) that disable inputs or limit updates. For
     * example, 0x4 stops every actor update and 0x20 limits updates to state 13. Snapshots save
     * it.
     */
    static short controlFlags;

    /**
     * Set by the first endLevel call; 1 makes the result screen use title text 79 without a score
     * line.
     */
    static int endReason;

    /**
     * Frames until the result screen. endLevel starts it at 83 and leaves a running countdown
     * alone.
     */
    static int endCountdown;

    /**
     * Whole seconds of play, counted in 20-frame steps. Snapshots restore it, so it drops back
     * after a rewind.
     */
    static int elapsedSeconds;

    // ---- script engine ----------------------------------------------------
    static short[] script;

    /**
     * Script length in words; interpretation stops on reaching it.
     */
    static short scriptLength;

    // script pc
    static short score;

    // deferred script queue: start offsets and call flags
    static short[] frameTable = new short[16];

    /**
     * Call flag per queued entry: 1 runs the script as a subroutine that returns to the
     * interrupted one, other values jump to it.
     */
    static short[] frameOffsets = new short[16];

    /**
     * Next write position in the 16-entry queue ring. dequeueScript starts scanning here too, so
     * the oldest pending entry is found first.
     */
    static int combo;

    // call / loop stack
    static short[] returnStack = new short[8];

    /**
     * Repeat count left per LOOP level. It shares stackDepth with the call stack, so loops and
     * calls must nest properly.
     */
    static short[] loopCounts = new short[8];

    /**
     * Wait state saved by a queued subroutine call and restored by RET (opcode 103).
     */
    static short[] returnFlags = new short[8];

    /**
     * Depth of the shared call and loop stack, which has 8 entries.
     */
    static short stackDepth;

    /**
     * Object most recently created by the script or chosen by opcode 129; the per-object opcodes
     * act on it.
     */
    static short activeObject;

    /**
     * The current object before the last creation or selection; opcode 165 links it with
     * activeObject.
     */
    static short heroDirX;

    /**
     * Wait condition of the script. 0 runs, 1 halts, 2 waits for a frame countdown, 8 for the
     * pause overlay to close, 128 for a group flag and 256 for MainScreen.controlFlags bit 16.
     * Other values from opcode 114 wait for matching hitCount bits.
     */
    static short heroDirY;

    /**
     * Event bits raised for the script: 2 countdown done, 8 overlay closed, 0x40 camera at rest.
     * runScript clears it on exit, so a bit set after runScript reaches the next frame's call.
     */
    static short hitCount;

    /**
     * Frames left in opcode 106's wait; reaching 0 sets hitCount bit 2.
     */
    static short comboCount;

    /**
     * Frames left before the player's group receives event bit 0x8000 (-32768); set by opcode 108.
     */
    static short bombCount;

    /**
     * Overlay text shown by opcodes 145 and 147; drawGame draws the overlay while this is not -1.
     */
    static short messageId;

    /**
     * Animation scripts by animation id. stepAnimation reads them as 5-short frame entries (bank,
     * frame, x offset, y offset, delay) mixed with negative command words.
     */
    static short[][] animations;

    // ---- event flags and triggers -----------------------------------------
    static short[][] enemyPositions;

    /**
     * Nine triggers: [0] condition count, [1] call flag (1 keeps the trigger armed), [2] script
     * address, then up to three conditions of (group, mask, word index) from slot 3 on.
     */
    static short[][] enemyTargets;

    /**
     * Trigger being defined by opcodes 110 to 112.
     */
    static int targetObject;

    /**
     * Member count per group, filled by countSpriteTypes.
     */
    static short[] spriteTypeCounts = new short[16];

    /**
     * Group tested by the flag wait of opcode 113.
     */
    static short flagX;

    /**
     * Bits that the group word must all hold for the wait to end.
     */
    static short flagBits;

    /**
     * Word of enemyPositions tested by the wait: 0 for any member, 1 for every member.
     */
    static short flagY;

    /**
     * Three one-shot regions in pixels, [x0, y0, x1, y1] inclusive. An x0 of -1 means inactive,
     * and enterZone sets it when an object enters.
     */
    static short[][] doorStates;

    /**
     * Fixed-point X of the object that last raised a group event or was chosen by opcode 129; an
     * object created with x operand -2 appears there.
     */
    static int lastY;

    /**
     * Y partner of lastY.
     */
    static int keyCount;

    /**
     * Set by resolveCollisions while the player overlaps an object flagged 0x800; it stops the
     * player from climbing upward.
     */
    static boolean blocked;

    /**
     * Units left before the level fails. Each created object flagged 0x200 adds one and opcode 171
     * sets it; each type-13 object that finishes state 13 removes one.
     */
    static short livesLeft;

    /**
     * Enemies that started their death fall; a nonzero count shows an extra icon on the snapshot
     * bar.
     */
    static short deathCount;

    /**
     * Hold counter for aim power: 16 on the first frame, then 2 more per frame; power changes by
     * jumpCharge >> 4 each frame.
     */
    static int jumpCharge;

    /**
     * Object marked with an arrow for markerTimer frames, or -1.
     */
    static int chaseTarget;

    /**
     * Frames left for the arrow over chaseTarget; drawGame counts it down.
     */
    static int markerTimer;

    /**
     * Frames during which effects, collisions, actors, blocks and triggers stay frozen while the
     * level clock still runs.
     */
    static int pauseFrames;

    /**
     * Characters that a flying enemy releases one at a time as type-33 objects.
     */
    static String cheerText = " WOOOooo  Aaaaahhhh!";

    // ---- history / save ---------------------------------------------------
    static Vector snapshots;

    /**
     * State taken when the map opens; selecting entry 0 restores it.
     */
    static byte[] currentSnapshot;

    /**
     * Number of snapshots the bar can show, 5 by default, changed by opcode 168.
     */
    static int maxSnapshots;

    /**
     * Entries in snapshots; every add and remove updates it together with the vector.
     */
    static int snapshotCount;

    /**
     * Rewind count. Each preview of an older snapshot adds one, and in move-rated levels it
     * decides the medal.
     */
    static int moveCount;

    /**
     * Frames after a rewind during which a released shutter does not close.
     */
    static int rewindCooldown;

    /**
     * Free camera mode: arrow keys move the camera 4 px per frame and units get no input.
     */
    static boolean lookMode;

    /**
     * Edges that can still scroll: 1 left, 2 right, 4 up, 8 down. drawScrollArrows draws one pair
     * of arrows per bit.
     */
    static int scrollArrows;

    /**
     * Minimap view. While true, updateGame handles only map input and the world is paused.
     */
    static boolean mapView;

    /**
     * Minimap scroll. A negative value moves the map right or down, which centers a map smaller
     * than the screen.
     */
    static int mapScrollX;

    static int mapScrollY;

    /** Minimap size in pixels. */
    static int backgroundWidth;

    /**
     * Minimap height in pixels, mapRows * 8.
     */
    static int backgroundHeight;

    /**
     * Entry selected on the minimap: 0 for the present, n for the state n snapshots back.
     */
    static int selectedSnapshot;

    /**
     * Number of link groups made by linkObjects; the minimap blinks groups 0 through this value in
     * turn.
     */
    static int animPeriod;

    /**
     * Link group currently blinking on the minimap.
     */
    static int animFrame2;

    /**
     * Encoded caption above the selected snapshot.
     */
    static byte[] mapCaption;

    /**
     * elapsedSeconds when the map opened, used to show how many seconds a selected snapshot goes
     * back.
     */
    static int mapOpenedAt;

    /**
     * Tutorial page on the minimap: 0 for none, 1 to 4 for overlays 308 to 311.
     */
    static int mapTutorialPage;

    /**
     * Icons to draw on the bar: snapshotCount capped at maxSnapshots. 0 hides the bar.
     */
    static int visibleSnapshots;

    /**
     * Spacing between icon centers: the icon width plus snapshotIconGap.
     */
    static int snapshotIconStep;

    /**
     * Icon height; the pointer and the caption sit above it.
     */
    static int snapshotIconHeight;

    /**
     * Half the width of maxSnapshots + 1 icons, used to center the bar.
     */
    static int snapshotBarHalfWidth;

    /**
     * Bar position: 12 px above the screen bottom, minus the icon height.
     */
    static int snapshotBarY;

    /**
     * Gap between icons, 2 px.
     */
    static int snapshotIconGap;

    /**
     * Points in score-rated levels, raised by addTime.
     */
    static int scoreValue;

    /**
     * Seconds shown by the timer. It counts up, or down from 60 in countdown levels (flag
     * 0x400000).
     */
    static int levelTime;

    /**
     * Points for the next type-21 pickup. Each throw or jump resets it to 50 and each pickup adds
     * 10.
     */
    static int scoreBonus;

    /**
     * Frames into the current second, 0 to 19.
     */
    static int tickCounter;

    /**
     * Encoded levelTime text, refreshed each second.
     */
    static byte[] timeText;

    /**
     * Level number, the low byte of setFlags' argument; it picks the data file, the entry and the
     * saved best tier.
     */
    static int levelIndex;

    // session flags
    static int levelFlags;

    // ambient color r,g,b
    static int goldLimit;

    /**
     * Middle-tier threshold, compared the same way as goldLimit.
     */
    static int silverLimit;

    /**
     * Lowest-tier threshold; only score levels test it.
     */
    static int bronzeLimit;

    /**
     * Tier reached: 2 to 5 in score levels, 2 to 4 in timed levels, 0 before the first update.
     */
    static int currentTier;

    /**
     * Value at which updateTimeTier is called again.
     */
    static int nextTierTarget;

    /**
     * Encoded text of nextTierTarget; null when no tier is left to reach.
     */
    static byte[] nextTierText;

    /**
     * HUD blink frames; the tier icon hides while bit 2 of this value is set.
     */
    static int blinkTimer;

    /**
     * Result screen phase: 0 while playing, 2 to 6 while the result screen runs.
     */
    static int resultPhase;

    /**
     * Horizontal slide-in offset, from -screenWidth up to 0, followed by the bounce values.
     */
    static int resultSlide;

    /**
     * Frame counter inside the current result phase.
     */
    static int resultTimer;

    /**
     * Steps of the border and letter animation, counted from phase 4 on.
     */
    static int resultStep;

    /**
     * Border piece drawn highlighted, cycling from 0 to 31.
     */
    static int blinkIndex;

    /**
     * Encoded title text.
     */
    static byte[] resultTitle;

    /**
     * Encoded label for score or time; null when the result has none.
     */
    static byte[] resultLabel;

    /**
     * Encoded medal text; null unless a new best tier was reached.
     */
    static byte[] medalText;

    /**
     * Encoded result value.
     */
    static byte[] resultValue;

    /**
     * Four text buffers for rising labels; a type-32 object holds its slot index in slot 8.
     */
    static byte[][] dataSlots;

    /**
     * Offsets for phase 3 after the slide; the phase ends on the 0 entry.
     */
    static final int[] slideBounce = {-4, -6, -4, 0};

    /**
     * Vertical letter offsets over one hop, one entry per step.
     */
    static final int[] letterHop = {0, -5, -8, -5, 0, -1};

    /**
     * Number of entries in letterHop.
     */
    static int hopLength = 6;

    /**
     * Vertical offset per title letter. -9999 keeps a letter far off screen until its hop starts.
     */
    static int[] letterOffsets;

    /**
     * Number of characters in the title.
     */
    static int titleLength;

    /**
     * Pixel width of the title, used to place ripples under the letters.
     */
    static int titleWidth;

    /**
     * Result layout offsets; both stay 0.
     */
    static int resultOffsetY = 0;

    static int resultOffsetX = 0;

    /** Screen offset applied when drawing objects. */
    static int drawOffsetX;

    /**
     * Y partner of drawOffsetX.
     */
    static int drawOffsetY;

    /** Minimap tile frames for solid ground, per terrain style. */
    static final int[] SOLID_TILE_FRAMES = { 12, 9, 8, 14, 15, 13 };

    /** Minimap tile frames for marked tiles, per style. */
    static final int[] MARK_TILE_FRAMES = { 4, 10, 11, 5, 6, 7 };

    /** Minimap blink ticker — wraps at 16. */
    static int animTickCount;

    /**
     * Frames left to show messageLines.
     */
    static int messageTimer;

    /**
     * Wrapped, encoded lines of the current message.
     */
    static Vector messageLines;

    /**
     * Byte arrays for RLE sources other than 0; source 0 reads rleData.
     */
    static byte[][] rleBuffers = new byte[3][];

    /**
     * Read position per buffer source.
     */
    static int[] rlePositions = new int[3];

    /**
     * Run state per source: a positive value counts repeats left, a negative value counts literals
     * left, 0 means a control byte comes next.
     */
    static int[] rleRunCounts = new int[3];

    /**
     * Byte being repeated, per source.
     */
    static int[] rleRunValues = new int[3];

    /**
     * Resource stream opened by openRleStream.
     */
    static InputStream rleInput = null;

    /**
     * Wrapper around rleInput used for reads; closeStream clears both.
     */
    static DataInputStream rleData = null;

    /** Launch speed, indexed by power level. */
    static final int[] SPEED_TABLE = {
        38, 36, 36, 34, 32, 31, 29, 26, 23, 21, 20, 17, 13, 13
    };

    /** Launch angle, indexed by power level. */
    static final int[] ANGLE_TABLE = {
        0, 8, 16, 24, 32, 36, 31, 26, 20, 12, 5, 5, 5, 5
    };

    /**
     * Allocates the pools, stores the screen, copies the screen size and fills randomTable. All
     * state is static, so a new instance replaces these shared arrays.
     */
    GameWorld(MainScreen mainscreen)
    {
        blocks = new int[16][7];
        // 64 objects with 31 int slots each; snapshots write every slot.
        objects = new int[64][31];
        // 16 groups with two event words each.
        enemyPositions = new short[16][2];
        // 9 triggers with 12 shorts each: 3 header shorts plus three 3-short conditions.
        enemyTargets = new short[9][12];
        // Three regions of four pixel coordinates.
        doorStates = new short[3][4];
        game = mainscreen;
        loadDisplaySize();
        for(int i = 0; i < 256; i++)
            randomTable[i] = (byte)random.nextInt();

        randomIndex = 0;
    }

    /**
     * Copies screen geometry from MainScreen; the layout code reads these copies.
     */
    private static void loadDisplaySize()
    {
        viewHeight = MainScreen.screenHeight;
        screenWidth = MainScreen.screenWidth;
        centerX = MainScreen.m_screenMidX;
        centerY = MainScreen.m_screenMidY;
    }

    /**
     * Restores the full-screen clip; drawActors calls it before each object because drawing can
     * change the clip.
     */
    private static void clipToScreen()
    {
        graphics.setClip(0, 0, screenWidth, viewHeight);
    }

    // The low byte is the level number, the remaining bits are level flags.
    static void setFlags(int i)
    {
        // Example: 0x100007 gives level 7 with the score-rating flag 0x100000 set.
        levelIndex = i & 0xff;
        levelFlags = i & 0xffffff00;
        // Time rating: at most 120 s earns gold and at most 300 s silver. bronzeLimit,
        // 999,999,999, is not tested for timed levels.
        if((levelFlags & 0x200000) != 0)
        {
            goldLimit = 120;
            silverLimit = 300;
            bronzeLimit = 0x3b9ac9ff;
        } else
        if((levelFlags & 0x100000) != 0)
        {
            // Score rating: 1000 points earn gold, 500 silver, 250 bronze; opcode 170 can replace
            // all three.
            goldLimit = 1000;
            silverLimit = 500;
            bronzeLimit = 250;
        } else
        {
            // Rewind rating: no rewinds earns gold and up to three silver.
            goldLimit = 0;
            silverLimit = 3;
            bronzeLimit = 0x3b9ac9ff;
        }
        // Default preview length and overshoot for the aiming line; opcode 175 replaces them.
        cursorX = 80;
        stopCount = 48;
    }

    /**
     * Adds points and calls updateTimeTier only when the next threshold is reached. Example: score
     * 240 + 20 = 260, which passes 250, so the tier becomes 3 and the target becomes 500.
     */
    private static void addTime(int i)
    {
        scoreValue += i;
        if(scoreValue >= nextTierTarget)
            updateTimeTier();
    }

    /**
     * Recomputes the rating tier. Score tiers only rise; time tiers are recomputed and may fall as
     * time passes. Each change sets the next threshold, its HUD text and, in most cases, a
     * 40-frame blink of the tier icon.
     */
    private static void updateTimeTier()
    {
        if((levelFlags & 0x100000) != 0)
        {
            // Tier 2 means no threshold reached yet. With 1000/500/250, a score of 600 gives tier
            // 4.
            int i = 2;
            if(scoreValue >= goldLimit)
                i = 5;
            else
            if(scoreValue >= silverLimit)
                i = 4;
            else
            if(scoreValue >= bronzeLimit)
                i = 3;
            // Score tiers never drop, so a tier lower than the current one is ignored.
            if(i > currentTier)
            {
                currentTier = i;
                if(currentTier > 2)
                    blinkTimer = 40;
                switch(i)
                {
                case 2: // '\002'
                    nextTierTarget = bronzeLimit;
                    break;

                case 3: // '\003'
                    nextTierTarget = silverLimit;
                    break;

                case 4: // '\004'
                    nextTierTarget = goldLimit;
                    break;

                // Nothing is left to reach: the target becomes unreachable and the icon keeps
                // blinking. The return skips the text update, so the old target text stays.
                case 5: // '\005'
                    nextTierTarget = 99999999;
                    blinkTimer = 99999999;
                    return;
                }
                // Zero-pads to five digits: target 500 gives "00000500", and the last five
                // characters are "00500".
                String s = (new StringBuffer()).append("00000").append(nextTierTarget).toString();
                nextTierText = MainScreen.imageBanks[1].encode(s.substring(s.length() - 5));
            }
        }
        // Time tier from levelTime. Example with 120/300: at 0 s the tier is 4. When the clock
        // reaches 120, updateGame calls here but 120 is still at most gold. At 121 the tier drops
        // to 3 and the target becomes 300.
        if((levelFlags & 0x200000) != 0)
        {
            int j = 2;
            if(levelTime <= goldLimit)
                j = 4;
            else
            if(levelTime <= silverLimit)
                j = 3;
            if(j != currentTier)
            {
                currentTier = j;
                if(currentTier != 4)
                    blinkTimer = 40;
                switch(j)
                {
                // Past silver there is no better tier to show, so the HUD drops the target text.
                case 2: // '\002'
                    nextTierTarget = 0x3b9ac9ff;
                    nextTierText = null;
                    return;

                case 3: // '\003'
                    nextTierTarget = silverLimit;
                    nextTierText = encodeTime(nextTierTarget);
                    return;

                case 4: // '\004'
                    nextTierTarget = goldLimit;
                    nextTierText = encodeTime(nextTierTarget);
                    break;
                }
            }
        }
    }

    private static byte[] encodeTime(int i)
    {
        String s = formatTime(i);
        return MainScreen.imageBanks[1].encode(s);
    }

    /**
     * Formats seconds as minutes:seconds with two-digit seconds and unpadded minutes. Example: 125
     * gives m 2, s 5, ss 0, so "2:05".
     */
    private static String formatTime(int i)
    {
        int m = i / 60;
        int s = i - m * 60;
        int ss = s / 10;
        s -= ss * 10;
        return (new StringBuffer()).append(m).append(":").append(ss).append(s).toString();
    }

    /**
     * Resets all per-level state and builds the level's objects; loadMap must already have filled
     * the tile arrays, because linkObjects writes into tileFlags and blockMap.
     */
    static void initLevel()
    {
        (new StringBuffer()).append("Init Level ").append(levelIndex).toString();
        // MainScreen resets its own level state first.
        MainScreen.resetLevelState();
        gameMode = 0;
        resultPhase = 0;
        endReason = 0;
        endCountdown = 0;
        controlFlags = 0;
        animFrame = 0;
        elapsedSeconds = 0;
        shakeTimer = 0;
        blocked = false;
        livesLeft = 0;
        deathCount = 0;
        jumpCharge = 0;
        chaseTarget = -1;
        markerTimer = 0;
        pauseFrames = 0;
        mapView = false;
        lookMode = false;
        elapsedSeconds = 0;
        snapshotCount = 0;
        moveCount = 0;
        // The rewind history starts empty, with room for five.
        maxSnapshots = 5;
        snapshots = new Vector(5);
        initSlots();
        scoreValue = 0;
        levelTime = 0;
        // Countdown levels start with 60 seconds.
        if((levelFlags & 0x400000) != 0)
            levelTime = 60;
        timeText = encodeTime(levelTime);
        currentTier = 0;
        // Every region stays off until opcode 155 defines it.
        for(int i = 0; i < 3; i++)
            doorStates[i][0] = -1;

        // -1 makes the first type-10 object created become the player; focusX and lastPosX -1
        // clear the camera focus.
        playerIndex = -1;
        focusX = -1;
        lastPosX = -1;
        activeCount = 0;
        // Order matters: empty the pool (this creates the aim object), read the script, run it
        // until its first wait so it creates objects, link pairs, then set the starting tier.
        initObjects();
        loadLevel();
        runScript();
        linkObjects();
        updateTimeTier();
    }

    /**
     * Snaps the camera to the player, clamps it, starts the track and clears keys.
     */
    static void startLevel()
    {
        resetCamera();
        updateCamera();
        // The track follows the district: districtIndex + 1. Level flags 0x40000, 0x80000 and
        // 0x20000 pick tracks 7, 8 and 9 instead.
        int i = 2 + MapScreen.districtIndex - 1;
        if((levelFlags & 0x40000) != 0)
            i = 7;
        else
        if((levelFlags & 0x80000) != 0)
            i = 8;
        else
        if((levelFlags & 0x20000) != 0)
            i = 9;
        MainScreen.playMusic(i, true);
        MainScreen.clearKeys();
        gameMode = 0;
    }

    /**
     * Drops the tile arrays and the label buffers; restartLevel reloads them through loadMap.
     */
    static void clearLevelArt()
    {
        frameData = null;
        tileData = null;
        blockMap = null;
        tileFlags = null;
        releaseSlots();
    }

    /**
     * Reloads the map and rebuilds the level in the required order. If the opening script put the
     * game in mode 2, the soft keys are set to match.
     */
    static void restartLevel()
    {
        loadMap();
        initLevel();
        startLevel();
        MainScreen.clearKeys();
        if(gameMode == 2)
            game.setMenuLabels(4, 9);
    }

    /**
     * Loads the result sprites, then picks the title, the label, the value and the medal from the
     * level's rating. A new best tier is saved immediately, and the medal text appears only when
     * the tier improved.
     */
    private static void setupResultScreen()
    {
        game.setMenuLabels(-1, -1);
        // The loader must be reset, filled, built, and then stepped with addOne until it reports
        // completion before Engine.finishLoading.
        LevelData.reset();
        LevelData.loadSprite(4);
        LevelData.loadSprite(41);
        LevelData.build();
        while(LevelData.addOne());
        Engine.finishLoading();
        resultPhase = 2;
        resultSlide = -screenWidth;
        resultTimer = 0;
        resultStep = 0;
        blinkIndex = -1;
        // i is the medal tier, j the title text id, k the label text id (0 for none) and l the
        // medal text id (0 for none).
        int i = 0;
        int j = 77;
        int k = 80;
        int l = 0;
        String s = (new StringBuffer()).append("").append(moveCount).toString();
        // Levels flagged 0x10000 always give tier 1 with texts 76 and 83 and no value label.
        if((levelFlags & 0x10000) != 0)
        {
            i = 1;
            j = 76;
            k = 0;
            l = 83;
        } else
        if(endReason == 1)
        {
            j = 79;
            k = 0;
        } else
        {
            if((levelFlags & 0x400000) != 0)
                j = 78;
            // Score rating: below bronzeLimit, i stays 0 and no medal is awarded.
            if((levelFlags & 0x100000) != 0)
            {
                k = 82;
                s = (new StringBuffer()).append("").append(scoreValue).toString();
                if(scoreValue >= goldLimit)
                {
                    i = 4;
                    l = 86;
                } else
                if(scoreValue >= silverLimit)
                {
                    i = 3;
                    l = 85;
                } else
                if(scoreValue >= bronzeLimit)
                {
                    i = 2;
                    l = 84;
                }
            } else
            if((levelFlags & 0x200000) != 0)
            {
                k = 81;
                s = formatTime(levelTime);
                if(levelTime <= goldLimit)
                {
                    i = 4;
                    l = 86;
                } else
                if(levelTime <= silverLimit)
                {
                    i = 3;
                    l = 85;
                } else
                {
                    i = 2;
                    l = 84;
                }
            } else
            if(moveCount <= goldLimit)
            {
                i = 4;
                l = 86;
            } else
            if(moveCount <= silverLimit)
            {
                i = 3;
                l = 85;
            } else
            {
                i = 2;
                l = 84;
            }
        }
        // Only an improved tier is stored and saved; otherwise the medal text is dropped.
        if(i > MainScreen.m_levelMaxScore[levelIndex])
        {
            MainScreen.m_levelMaxScore[levelIndex] = i;
            MainScreen.saveData();
        } else
        {
            l = 0;
        }
        String s2 = Engine.getText(j);
        titleLength = s2.length();
        letterOffsets = new int[titleLength + 1];
        // All letters start hidden, including the extra entry passed to drawWithOffsets as
        // titleLength + 1.
        for(int i3 = 0; i3 <= titleLength; i3++)
            letterOffsets[i3] = -9999;

        resultTitle = MainScreen.imageBanks[3].encode(s2);
        titleWidth = MainScreen.imageBanks[3].textWidth(resultTitle);
        resultLabel = k <= 0 ? null : MainScreen.imageBanks[3].encode(Engine.getText(k));
        resultValue = MainScreen.imageBanks[3].encode(s);
        medalText = l <= 0 ? null : MainScreen.imageBanks[3].encode(Engine.getText(l));
        updateResultPhase();
    }

    // Phases: 2 slide in, 3 bounce, 4 title letters hop in, 5 show result, 6 wait for a key.
    private static void updateResultPhase()
    {
        switch(resultPhase)
        {
        // Slide-in over 8 frames: timer 1 gives -7/8 of the width, timer 8 gives 0 and moves to
        // the bounce.
        case 2: // '\002'
            resultTimer++;
            resultSlide = -(8 - resultTimer) * screenWidth / 8;
            if(resultTimer == 8)
            {
                resultTimer = 0;
                resultPhase++;
            }
            break;

        // Steps through slideBounce; the 0 entry ends the phase.
        case 3: // '\003'
            resultSlide = slideBounce[resultTimer++];
            if(resultSlide == 0)
            {
                resultTimer = 0;
                resultPhase++;
            }
            break;

        // Letter n gets hop index resultStep - 2n, so a new letter starts every two steps. Example
        // at step 5: letter 2 uses index 1 (-5), letter 1 index 3 (-5), letter 0 index 5 (0);
        // letters past the table rest at 0.
        case 4: // '\004'
            resultStep++;
            int i = resultStep / 2;
            int l = resultStep & 1;
            for(int i3 = i; i3 >= 0; i3--)
            {
                if(i3 < titleLength)
                    if(l < hopLength)
                        letterOffsets[i3] = letterHop[l];
                    else
                        letterOffsets[i3] = 0;
                l += 2;
            }

            // While letters are still starting, a ripple appears under the point reached along the
            // title, in fixed-point screen coordinates.
            if(resultStep < titleLength * 2)
            {
                int j3 = resultStep * titleWidth / (titleLength * 2) + centerX - titleWidth / 2;
                EffectManager.addRipple(j3 << 8, resultOffsetY + 30 << 8);
            }
            // Ends once the last letter has finished its hop and at least 20 steps have passed.
            if(resultStep > (titleLength + hopLength) * 2 && resultStep > 19)
            {
                resultPhase++;
                resultTimer = 0;
            }
            break;

        // With a label, the phase waits 21 frames before showing it; without one, it ends at once.
        case 5: // '\005'
            resultTimer++;
            if(resultTimer <= 20 && resultLabel != null)
                break;
            resultPhase++;
            game.setMenuLabels(4, -1);
            break;

        // Any key in mask 0x20210 leaves the level for phase 3 of the screen.
        case 6: // '\006'
            resultTimer++;
            boolean flag3 = (MainScreen.keysChanged & 0x20210) != 0;
            if(flag3)
            {
                clearLevelArt();
                game.changePhase(3);
            }
            break;

        default:
            resultTimer++;
            break;
        }
        // From phase 4 on, the highlight moves one border piece per frame.
        if(resultPhase >= 4)
        {
            blinkIndex++;
            if(blinkIndex >= 32)
                blinkIndex = 0;
        }
        // Effects advance every frame of the result screen, including the ripples added above.
        EffectManager.update();
    }

    /**
     * Layered panels, a border that grows one piece per step, the hopping title, then label, value
     * and medal as the phases allow.
     */
    private static void drawResultScreen()
    {
        graphics.setColor(254, 133, 144);
        graphics.fillRect(0, 0, screenWidth, viewHeight);
        graphics.setColor(255, 98, 255);
        graphics.fillRect(1, 43, screenWidth - 2, 137);
        graphics.setColor(255, 92, 242);
        graphics.fillRect(12, 54, screenWidth - 24, 115);
        graphics.setColor(255, 79, 227);
        graphics.fillRect(14, 56, screenWidth - 28, 111);
        int i = 0;
        // Top row, right to left: piece j sits at x = 7 + (18 - j) * 9, so piece 0 is at 169 and
        // piece 17 at 16. A piece appears once resultStep exceeds its index; frames alternate by
        // parity, and +2 marks the highlighted piece.
        for(int j = 0; j < 18 && j < resultStep; j++)
        {
            int j3 = 7 + (18 - j) * 9;
            i = j & 1;
            if(j == blinkIndex)
                i += 2;
            MainScreen.animations[4].drawFrame(graphics, j3 + resultOffsetX, 49 + resultOffsetY, i, 0);
        }

        // Bottom row, left to right. The parity is offset by 14 so the frame pattern continues
        // around the border.
        for(int k = 0; k < 18 && k < resultStep; k++)
        {
            int k3 = 7 + k * 9;
            i = k + 14 & 1;
            if(k == blinkIndex)
                i += 2;
            MainScreen.animations[4].drawFrame(graphics, k3 + resultOffsetX, 175 + resultOffsetY, i, 0);
        }

        // Right column, bottom to top: piece 0 at y 175, piece 13 at 58. Its highlight uses
        // blinkIndex 18 to 31.
        for(int l = 0; l < 14 && l < resultStep; l++)
        {
            int l3 = 49 + (14 - l) * 9;
            i = l + 14 + 18 & 1;
            if(l == blinkIndex - 18)
                i += 2;
            MainScreen.animations[4].drawFrame(graphics, 169 + resultOffsetX, l3 + resultOffsetY, i, 0);
        }

        // Left column, top to bottom, with the same highlight range as the right column.
        for(int i1 = 0; i1 < 14 && i1 < resultStep; i1++)
        {
            int i4 = 49 + i1 * 9;
            i = i1 & 1;
            if(i1 == blinkIndex - 18)
                i += 2;
            MainScreen.animations[4].drawFrame(graphics, 7 + resultOffsetX, i4 + resultOffsetY, i, 0);
        }

        // The title is drawn twice at the same spot, with bank 5 and then bank 3, both using the
        // per-letter offsets.
        MainScreen.imageBanks[5].drawWithOffsets(graphics, resultTitle, centerX, 12 + resultOffsetY, 17, letterOffsets, 0, titleLength + 1);
        MainScreen.imageBanks[3].drawWithOffsets(graphics, resultTitle, centerX, 12 + resultOffsetY, 17, letterOffsets, 0, titleLength + 1);
        EffectManager.render(graphics, 0, 0);
        if(resultPhase >= 5)
        {
            if(resultLabel != null)
            {
                MainScreen.imageBanks[5].drawWithOffsets(graphics, resultLabel, centerX, 70 + resultOffsetY, 17, null, 0, 0);
                MainScreen.imageBanks[3].drawWithOffsets(graphics, resultLabel, centerX, 70 + resultOffsetY, 17, null, 0, 0);
                // The value appears 5 frames after the label.
                if(resultTimer > 4)
                {
                    MainScreen.imageBanks[5].drawWithOffsets(graphics, resultValue, centerX, 100 + resultOffsetY, 17, null, 0, 0);
                    MainScreen.imageBanks[3].drawWithOffsets(graphics, resultValue, centerX, 100 + resultOffsetY, 17, null, 0, 0);
                }
            }
            // The medal text is hidden on one frame out of every four.
            if(resultPhase >= 6 && (resultTimer & 3) != 0 && medalText != null)
            {
                MainScreen.imageBanks[5].drawWithOffsets(graphics, medalText, centerX, 140 + resultOffsetY, 17, null, 0, 0);
                MainScreen.imageBanks[3].drawWithOffsets(graphics, medalText, centerX, 140 + resultOffsetY, 17, null, 0, 0);
            }
        }
    }

    /**
     * Advances one frame. In order it handles the result screen, the level-end countdown, the
     * minimap (which pauses the world), the pause overlay, look mode, the script, shake, the
     * clock, and then, unless paused, effects, collisions, actors, blocks and triggers, followed
     * by the camera and the soft keys.
     */
    static void updateGame()
    {
        // Once the result screen has started, nothing else in the level updates.
        if(resultPhase != 0)
        {
            updateResultPhase();
            return;
        }
        // When the countdown runs out, levels flagged 0x800000 leave directly; others show the
        // result screen.
        if(endCountdown > 0 && --endCountdown <= 0)
        {
            if((levelFlags & 0x800000) != 0)
            {
                clearLevelArt();
                game.changePhase(3);
            } else
            {
                setupResultScreen();
            }
            return;
        }
        // animFrame stands still during the pause overlay unless the map is open.
        if(gameMode != 2 || mapView)
            animFrame++;
        // Rewinds are possible when a snapshot exists, the level lacks flag 0x800000, and either
        // controlFlags bit 0x400 is clear or MainScreen.unlocked is set.
        boolean flag = snapshotCount > 0 && (levelFlags & 0x800000) == 0 && ((controlFlags & 0x400) == 0 || MainScreen.unlocked);
        // Opening the map sizes it at 8 px per tile and centers it. Example: a 240 px screen and a
        // 20-tile map give a 160 px minimap, so mapScrollX is -40 and the map is drawn from x 40.
        if(!mapView && (MainScreen.keysChanged & 0x400000) != 0)
        {
            mapView = true;
            MainScreen.keysChanged = 0;
            backgroundWidth = mapWidth * 8;
            backgroundHeight = mapRows * 8;
            mapScrollX = -(screenWidth - backgroundWidth >> 1);
            mapScrollY = -(viewHeight - backgroundHeight >> 1);
            selectedSnapshot = 0;
            animFrame2 = 0;
            animTickCount = 0;
            mapTutorialPage = 0;
            visibleSnapshots = snapshotCount;
            if(visibleSnapshots > maxSnapshots)
                visibleSnapshots = maxSnapshots;
            // Bar geometry depends only on the icon sprite and maxSnapshots, so it is computed
            // once per opening.
            if(visibleSnapshots > 0)
            {
                snapshotIconGap = 2;
                snapshotIconStep = MainScreen.animations[90].getFrameWidth() + snapshotIconGap;
                snapshotIconHeight = MainScreen.animations[90].getFrameHeight();
                snapshotBarY = viewHeight - 12 - snapshotIconHeight;
                snapshotBarHalfWidth = snapshotIconStep * (maxSnapshots + 1) - snapshotIconGap >> 1;
            }
            // Control bit 0x1000 opens the four-page map tutorial first.
            if((controlFlags & 0x1000) != 0)
            {
                mapTutorialPage = 1;
                ScrollMenu.showOverlay(308, 10);
            }
            if(mapTutorialPage > 0)
                game.setMenuLabels(4, -1);
            else
            if(flag)
                game.setMenuLabels(21, 2);
            else
                game.setMenuLabels(-1, 2);
            // Saves the present state so that selecting entry 0 can return to it after previews.
            currentSnapshot = snapshotState();
            mapOpenedAt = elapsedSeconds;
            String s = Engine.getText(88);
            mapCaption = MainScreen.imageBanks[0].encode(s);
        }
        // Map input only; the world does not advance while the map is open.
        if(mapView)
        {
            boolean flag1 = false;
            boolean flag3 = false;
            boolean flag4 = false;
            if((MainScreen.keysChanged & 0x400400) != 0 && mapTutorialPage == 0)
                flag1 = true;
            if((MainScreen.keysChanged & 0x20210) != 0)
                if(mapTutorialPage > 0)
                    flag3 = true;
                else
                    flag4 = true;
            // Closing the map keeps the previewed state. The selected snapshot and all newer ones
            // are dropped, the player's group gets event 2048, and shutters stay open for two
            // frames.
            if(mapTutorialPage == 0 && flag1)
            {
                MainScreen.keysChanged = 0;
                mapView = false;
                MainScreen.clearKeys();
                if(selectedSnapshot > 0)
                {
                    dropHistory(selectedSnapshot);
                    setFlagForObject(playerIndex, 2048);
                    rewindCooldown = 2;
                }
                // If the map was opened during the pause overlay, closing it also resumes and
                // signals hitCount bit 8.
                if(gameMode == 2)
                {
                    gameMode = savedMode;
                    hitCount |= 8;
                }
                game.setMenuLabels(-1, 9);
                return;
            }
            // Each key press advances a page. After page 4 the overlay closes and control bit
            // 0x1000 is cleared, so the tutorial does not return.
            if(flag3 && mapTutorialPage > 0)
            {
                mapTutorialPage++;
                if(mapTutorialPage > 4)
                {
                    mapTutorialPage = 0;
                    ScrollMenu.hideOverlay();
                    controlFlags &= -4097;
                    if(flag)
                        game.setMenuLabels(21, 2);
                    else
                        game.setMenuLabels(-1, 2);
                } else
                {
                    ScrollMenu.showOverlay(308 + mapTutorialPage - 1, 10);
                }
            }
            // Cycles the selection: with two snapshots, 0 goes to 1, then 2, then back to 0.
            if(flag && maxSnapshots > 0)
            {
                int i1 = selectedSnapshot;
                if(flag4)
                {
                    selectedSnapshot++;
                    if(selectedSnapshot > maxSnapshots || selectedSnapshot > snapshotCount)
                        selectedSnapshot = 0;
                }
                // Restoring rebuilds the pool, so the depth lists are rebuilt for drawOverview.
                // The caption shows -N seconds, where N is mapOpenedAt minus the restored
                // elapsedSeconds.
                if(i1 != selectedSnapshot)
                {
                    previewSnapshot(selectedSnapshot);
                    buildLayerLists();
                    String s1;
                    if(selectedSnapshot == 0)
                        s1 = Engine.getText(88);
                    else
                        s1 = (new StringBuffer()).append("-").append(mapOpenedAt - elapsedSeconds).append(Engine.getText(87)).toString();
                    mapCaption = MainScreen.imageBanks[0].encode(s1);
                }
            }
            // The minimap scrolls 2 px per frame while it has more than 4 px left past an edge.
            scrollArrows = 0;
            if(mapScrollY > -4)
            {
                scrollArrows |= 4;
                if((MainScreen.keysPrevious & 0x4004) != 0)
                    mapScrollY -= 2;
            }
            if(mapScrollY < backgroundHeight - viewHeight + 4)
            {
                scrollArrows |= 8;
                if((MainScreen.keysPrevious & 0x100008) != 0)
                    mapScrollY += 2;
            }
            if(mapScrollX > -4)
            {
                scrollArrows |= 1;
                if((MainScreen.keysPrevious & 0x10001) != 0)
                    mapScrollX -= 2;
            }
            if(mapScrollX < backgroundWidth - screenWidth + 4)
            {
                scrollArrows |= 2;
                if((MainScreen.keysPrevious & 0x40002) != 0)
                    mapScrollX += 2;
            }
            return;
        }
        // Default soft keys; the states below can change them before the end of the frame.
        leftKeyLabel = -1;
        rightKeyLabel = 9;
        // After 500 ms, a key closes the pause overlay and sets hitCount bit 8, which releases a
        // script waiting on state 8.
        if(gameMode == 2)
        {
            boolean flag2 = false;
            if(Engine.currentTime() - startMillis >= 500L && (MainScreen.keysChanged & 0x20210) != 0)
                flag2 = true;
            if(flag2)
            {
                ScrollMenu.hideOverlay();
                gameMode = savedMode;
                hitCount |= 8;
                return;
            }
            leftKeyLabel = 4;
        }
        // Look mode takes the whole key state, so units see no input that frame.
        if(!lookMode && (MainScreen.keysChanged & 0x800000) != 0)
        {
            lookMode = true;
            MainScreen.keysChanged = 0;
        }
        // Any key in mask 0x820210 leaves look mode; otherwise arrows move the camera 4 px, and
        // the updateCamera call below only clamps it.
        if(lookMode)
            if((MainScreen.keysChanged & 0x820210) != 0)
            {
                lookMode = false;
                MainScreen.keysChanged = 0;
            } else
            {
                scrollArrows = 0;
                int k1 = MainScreen.keysPrevious;
                if(cameraY > minScrollY)
                {
                    scrollArrows |= 4;
                    if((k1 & 0x4004) != 0)
                        cameraY -= 4;
                }
                if(cameraY < maxScrollY)
                {
                    scrollArrows |= 8;
                    if((k1 & 0x100008) != 0)
                        cameraY += 4;
                }
                if(cameraX > minScrollX)
                {
                    scrollArrows |= 1;
                    if((k1 & 0x10001) != 0)
                        cameraX -= 4;
                }
                if(cameraX < maxScrollX)
                {
                    scrollArrows |= 2;
                    if((k1 & 0x40002) != 0)
                        cameraX += 4;
                }
                MainScreen.keysPrevious = 0;
                MainScreen.keysChanged = 0;
            }
        // Block occupancy is recounted each frame by the actor updates; updateCrumblingBlocks then
        // reads it.
        clearBlockCounters();
        runScript();
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        // The shake alternates axes while shrinking. Starting at 4 it gives x 3, then y 2, then x
        // 1, then y 0.
        if(shakeTimer > 0)
        {
            shakeTimer--;
            if((shakeTimer & 1) == 0)
                shakeOffsetY = shakeTimer;
            else
                shakeOffsetX = shakeTimer;
        }
        // Control bit 0x10 gives a constant 2-pixel shake and vibration.
        if((controlFlags & 0x10) != 0)
        {
            if((animFrame & 1) == 0)
                shakeOffsetY = 2;
            else
                shakeOffsetX = 2;
            MainScreen.vibrate(100);
        }
        // The clock and the world run only in mode 0.
        if(gameMode == 0)
        {
            // One second passes every 20 frames.
            if((controlFlags & 0x20) == 0 && endCountdown == 0 && ++tickCounter >= 20)
            {
                tickCounter = 0;
                elapsedSeconds++;
                // Countdown levels fail with reason 3 at 0; other levels count up and re-rate
                // timed levels when a threshold passes.
                if((levelFlags & 0x400000) != 0)
                {
                    levelTime--;
                    if(levelTime == 0)
                        endLevel(3, false);
                } else
                {
                    levelTime++;
                    if((levelFlags & 0x200000) != 0 && levelTime >= nextTierTarget)
                        updateTimeTier();
                }
                timeText = encodeTime(levelTime);
            }
            // During pauseFrames only the clock runs.
            if(pauseFrames > 0)
            {
                pauseFrames--;
            } else
            {
                // A key in mask 0x1000 hands control to the next unit.
                if((MainScreen.keysChanged & 0x1000) != 0)
                    findNextTarget();
                if(rewindCooldown > 0)
                    rewindCooldown--;
                // Order: effects, collisions (which set per-pair flags), actors (which consume
                // them and count block occupancy), crumbling blocks, triggers.
                EffectManager.update();
                resolveCollisions();
                updateActors();
                updateCrumblingBlocks();
                updateTriggers();
            }
        }
        // updateCamera also sets or clears hitCount bit 0x40, which the next frame's runScript
        // sees.
        updateCamera();
        if(lookMode)
        {
            leftKeyLabel = 4;
            rightKeyLabel = -1;
        }
        // Labels are sent only when they differ from what the screen shows.
        if(leftKeyLabel != MainScreen.m_softKey1 || rightKeyLabel != MainScreen.m_softKey2)
            game.setMenuLabels(leftKeyLabel, rightKeyLabel);
        // A key in mask 0x400 switches the screen to phase 6.
        if((MainScreen.keysChanged & 0x400) != 0)
            game.changePhase(6);
    }

    /**
     * Draws the result screen, the minimap, or the level: tiles, depth-sorted objects, look-mode
     * frame, HUD, marker and overlays, plus a letterbox for levels flagged 0x800000.
     */
    static void drawGame()
    {
        if(resultPhase != 0)
        {
            drawResultScreen();
            return;
        }
        if(mapView)
        {
            drawOverview(mapScrollX, mapScrollY);
            drawScrollArrows();
            drawSnapshotBar();
            return;
        }
        // The depth lists must be current before drawActors walks them.
        buildLayerLists();
        drawLevel();
        drawActors();
        if(lookMode)
        {
            int i = MainScreen.animations[55].getFrameHeight();
            MainScreen.animations[55].drawFrame(graphics, centerX, centerY, 0, 0);
            MainScreen.animations[55].drawFrame(graphics, i, i, 1, 0);
            MainScreen.animations[55].drawFrame(graphics, screenWidth - i, i, 2, 0);
            MainScreen.animations[55].drawFrame(graphics, i, viewHeight - i, 3, 0);
            MainScreen.animations[55].drawFrame(graphics, screenWidth - i, viewHeight - i, 4, 0);
            drawScrollArrows();
        }
        drawHud();
        // Control bit 1 hides the marker and the script overlays.
        if((controlFlags & 1) == 0)
        {
            if(markerTimer > 0)
            {
                markerTimer--;
                // Arrow over chaseTarget, bobbing by up to 7 px as markerTimer counts down.
                int j = (objects[chaseTarget][4] >> 8) - cameraX;
                int i1 = (objects[chaseTarget][5] >> 8) - cameraY + (markerTimer & 7);
                MainScreen.animations[8].drawFrame(graphics, j, i1, 0, 0);
            }
            // The overlay shows while the script has a message or while the game is in mode 2.
            if(gameMode != 2 && messageId != -1)
                ScrollMenu.drawOverlay();
            if(gameMode == 2)
                ScrollMenu.drawOverlay();
        }
        // Letterbox: 64-pixel black bars with edge frames, and the district name at the bottom.
        if((levelFlags & 0x800000) != 0)
        {
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, screenWidth, 64);
            graphics.fillRect(0, viewHeight - 64, screenWidth, 64);
            int k = MainScreen.animations[146].getFrameWidth();
            for(int l = 0; l <= screenWidth; l += k)
            {
                MainScreen.animations[146].drawFrame(graphics, l, 64, 0, 32);
                MainScreen.animations[146].drawFrame(graphics, l, viewHeight - 64, 0, 1024);
            }

            String s2 = Engine.getText(MapScreen.levelSprriteIcons[MapScreen.districtIndex - 1]);
            MainScreen.imageBanks[0].drawString(graphics, s2, centerX, viewHeight, 33);
        }
    }


	// Sorts the active objects into per-layer lists: bucketHeads holds each
	// layer's first object, field 12 links to the next one.
	private static void buildLayerLists() {
		// bucketHeads entries are -1 at the start of each build.
		for (int i = 0; i < 24; i++) bucketHeads[i] = -1;
		for (int i = activeHead; i != -1; i = objects[i][3]) {
			int bucket;
			// Animation flag 0x10 in slot 29 forces depth 22.
			if ((objects[i][29] & 0x10) != 0) {
				bucket = 22;
			} else if (objects[i][2] == 8) {
				int parent = objects[i][16];
				bucket = LevelData.objectTypes[objects[parent][0]][2];
				if ((objects[i][29] & 0x2) != 0) bucket--;
				else bucket++;
			} else {
				bucket = LevelData.objectTypes[objects[i][0]][2];
			}
			// Each object is pushed onto the front of its bucket, so within a bucket the last
			// object of the active list is drawn first.
			objects[i][12] = bucketHeads[bucket];
			bucketHeads[bucket] = (byte) i;
		}
	}

	// Clears the view and draws the visible 16x16 tiles of both map layers.
	private static void drawLevel() {
		graphics.setColor(LevelData.palette[background]);
		graphics.fillRect(0, 0, screenWidth, viewHeight);

		// Pixel offset of the first tile column. Example: cameraX 37 gives startX -5 and first
		// tile column 2.
		int startX = -(cameraX & 0xF) + shakeOffsetX;
		int startY = -(cameraY & 0xF) + shakeOffsetY;

		int xTile = cameraX >> 4;
		int yTile = cameraY >> 4;

		for (int py = startY, yt = yTile; py < viewHeight; py += 0x10, yt++) {
			for (int px = startX, xt = xTile; px < screenWidth; px += 0x10, xt++) {
				byte frame = 0, tile = 0;
				boolean overlay = false;
				// Cells outside the map or below mapRows draw nothing, leaving the background
				// color.
				if (xt >= 0 && xt < mapWidth && yt >= 0 && yt < mapRows) {
					frame = frameData[xt][yt];
					tile = tileData[xt][yt];
					overlay = (tileFlags[xt][yt] & 0x8000) != 0;
				}
				// Tile flag 0x8000, from the foreground tile's table entry, hides the background
				// layer under it.
				if (frame != 0 && !overlay)
					drawGlyph(graphics, frame, px, py, 0);
				if (tile != 0)
					drawGlyph(graphics, tile, px, py, 0);
			}
		}
	}

	/**
	 * Maps a cell id to an animation bank and frame. 0 and 31 draw nothing. 1–20 use bank 11 from
	 * frame 0, 22–25 bank 12 from frame 0, 26–28 bank 13 from frame 0, and 32–127 bank 10 from
	 * frame 0; other values return. Example: cell 40 is bank 10 frame 8.
	 */
	private static void drawGlyph(javax.microedition.lcdui.Graphics g, int cell, int x, int y, int anchor) {
		if (cell == 0) return;
		if (cell == 31) return;

		int fontId;
		if (cell <= 20) { fontId = 11; cell--; }
		else if (cell <= 25) { fontId = 12; cell -= 22; }
		else if (cell <= 28) { fontId = 13; cell -= 26; }
		else if (cell <= 127) { fontId = 10; cell -= 32; }
		else return;

		// A frame number below zero is wrapped by adding 256.
		if (cell < 0) cell += 256;
		MainScreen.animations[fontId].drawCell(g, x, y, cell, anchor);
	}

	// Draws the score, the blinking difficulty icon and the banner text.
	private static void drawHud() {
		// Counts down the blink started by a tier change.
		if (blinkTimer > 0)
			--blinkTimer;

		// Score levels: a five-digit score top left; tier icon and next target top right, hidden
		// while blinkTimer bit 2 is set.
		if ((levelFlags & 0x100000) != 0)
		{
			String str = "00000" + scoreValue;
			str = str.substring(str.length() - 5);
			byte[] indices = MainScreen.imageBanks[1].encode(str);
			MainScreen.imageBanks[1].drawWithOffsets(graphics, indices, 2, 2, 0x14, null, 0, 0);
			if ((blinkTimer & 2) == 0) {
				int coinDigit = 1;

				// Icon frame 1 below tier 3, 2 at tier 3, 3 at tier 4 or 5.
				if (currentTier == 3)
					coinDigit = 2;
				if (currentTier >= 4)
					coinDigit = 3;

				MainScreen.animations[124].drawFrame(graphics, screenWidth - 7, 7, coinDigit, 0);

				MainScreen.imageBanks[1].drawWithOffsets(graphics, nextTierText, screenWidth - 14, 2, 0x18, null, 0, 0);
			}
		}

		if ((levelFlags & 0x400000) != 0) {

			// In the last 10 seconds of a countdown, the timer hides during the second half of
			// each second (tickCounter 10 to 19).
			if (levelTime < 10 && tickCounter >= 10)
				; // banner stays hidden

			else {
				MainScreen.imageBanks[1].drawWithOffsets(graphics, timeText, centerX, viewHeight, 0x21, null, 0, 0);

			}
		}
		else if ((levelFlags & 0x200000) != 0) {
			MainScreen.imageBanks[1].drawWithOffsets(graphics, timeText, 2, 2, 0x14, null, 0, 0);

			if ((blinkTimer & 2) == 0) {
				int euroType = 1;

				if (currentTier == 3)
					euroType = 2;
				if (currentTier == 4)
					euroType = 3;

				MainScreen.animations[124].drawFrame(graphics, screenWidth - 7, 7, euroType, 0);

				if (nextTierText != null) {
					MainScreen.imageBanks[1].drawWithOffsets(graphics, nextTierText, screenWidth - 14, 2, 0x18, null, 0, 0);
				}
			}
		}

		drawMessage();
	}

	// Bobbing arrows on the screen edges selected by arrowMask.
	private static void drawScrollArrows() {
		// Bob offsets by animFrame & 7, so the arrows move out and back over 8 frames.
		final int[] ARROW_OFFSETS = {
				0, 1, 2, 1, 0, -1, -2, -1
		};
		// Arrows sit half a frame height from their edge, at one and two thirds across it.
		int size = (MainScreen.animations[8].getFrameHeight() / 2);
		int iW = (screenWidth / 3);
		int iH = (viewHeight / 3);

		int offset = ARROW_OFFSETS[animFrame & 7];

		if ((scrollArrows & 4) != 0) {
			MainScreen.animations[8].drawFrame(graphics, iW, size + offset, 0, 0);
			MainScreen.animations[8].drawFrame(graphics, iW << 1, size + offset, 0, 0);
		}
		if ((scrollArrows & 8) != 0) {
			MainScreen.animations[8].drawFrame(graphics, iW, viewHeight - size - offset, 1, 0);
			MainScreen.animations[8].drawFrame(graphics, iW << 1, viewHeight - size - offset, 1, 0);
		}
		if ((scrollArrows & 1) != 0) {
			MainScreen.animations[8].drawFrame(graphics, size + offset, iH, 2, 0);
			MainScreen.animations[8].drawFrame(graphics, size + offset, iH << 1, 2, 0);
		}
		if ((scrollArrows & 2) != 0) {
			MainScreen.animations[8].drawFrame(graphics, screenWidth - size - offset, iH, 3, 0);
			MainScreen.animations[8].drawFrame(graphics, screenWidth - size - offset, iH << 1, 3, 0);
		}
	}

	// Eases the camera toward its target, at most 32 pixels per step.
	private static void updateCamera() {
		// Moves the camera toward a target center: the player plus a lead, a point between the
		// player and a second focus, or the map center when there is no player. Then clamps it and
		// reports rest through hitCount bit 0x40.
		int oldX = cameraX, oldY = cameraY;
		int wCenterX = (mapPixelWidth >> 1), wCenterY = (mapPixelHeight >> 1);

		if (playerIndex != -1) {
			// No focus: the target is the player shifted screenWidth / 8 toward its facing and 15
			// px up.
			if (lastPosX == -1) {
				wCenterX = (objects[playerIndex][4] >> 8) + (activeCount * (screenWidth >> 3));
				wCenterY = (objects[playerIndex][5] >> 8) - 15;
			} else {
				// With a focus, the target is the midpoint of player and focus. Example: player at
				// x 100 and focus at 160 give 130. If they are more than a screen apart, the focus
				// alone is used.
				int xScr = ((objects[playerIndex][4] - lastPosX) >> 8);
				int yScr = ((objects[playerIndex][5] - frameCounter) >> 8);
				if (xScr > screenWidth || xScr < -(screenWidth) || yScr > viewHeight || yScr < -(viewHeight)) {
					wCenterX = (lastPosX >> 8);
					wCenterY = ((frameCounter >> 8) - 15);
				} else {
					wCenterX = ((objects[playerIndex][4] + lastPosX) >> 9);
					wCenterY = (((objects[playerIndex][5] + frameCounter) >> 9) - 15);
				}
			}
		}

		// Distance from the desired top-left to the current one.
		int moveX = (wCenterX - centerX) - cameraX;
		int moveY = (wCenterY - centerY) - cameraY;

		// Look mode moves the camera directly, so easing is skipped.
		if (!lookMode) {
			final int SLOW_VAL = 4;
			// Step is about a quarter of the distance plus 1, at most 32, and at most 4 more than
			// the last step. Example: distance 100 from rest gives 26, capped to 4; the next frame
			// allows 8.
			if (moveX > 0) {
				int minVelo = (animCount > 0) ? animCount : 0;
				minVelo += SLOW_VAL;
				moveX = 1 + (moveX / SLOW_VAL);
				if (moveX > 32) moveX = 32;
				if (moveX > minVelo) moveX = minVelo;
			} else if (moveX < 0) {
				int minVelo = (animCount < 0) ? animCount : 0;
				minVelo -= SLOW_VAL;
				moveX = (-1 + (moveX >> 2));
				if (moveX < -32) moveX = -32;
				if (moveX < minVelo) moveX = minVelo;
			}

			if (moveY > 0) {
				int minVelo = (cameraDeltaY > 0) ? cameraDeltaY : 0;
				minVelo += SLOW_VAL;
				moveY = 1 + (moveY / SLOW_VAL);
				if (moveY > 32) moveY = 32;
				if (moveY > minVelo) moveY = minVelo;
			} else if (moveY < 0) {
				int minVelo = (cameraDeltaY < 0) ? cameraDeltaY : 0;
				minVelo -= SLOW_VAL;
				moveY = (-1 + (moveY >> 2));
				if (moveY < -32) moveY = -32;
				if (moveY < minVelo) moveY = minVelo;
			}

			cameraX += moveX;
			cameraY += moveY;
			animCount = moveX;
			cameraDeltaY = moveY;
		}

		// Clamping applies in look mode too.
		if (cameraX < minScrollX) cameraX = minScrollX;
		if (cameraX > maxScrollX) cameraX = maxScrollX;

		if (cameraY < minScrollY) cameraY = minScrollY;
		if (cameraY > maxScrollY) cameraY = maxScrollY;

		// Bit 0x40 tells the script that the camera has stopped.
		if (oldX == cameraX && oldY == cameraY)
			hitCount |= 0x40;
		else hitCount &= ~0x40;
	}

	/**
	 * Puts the camera straight on the player with its lead, with no easing, and resets the step
	 * memory.
	 */
	private static void resetCamera() {
		if (playerIndex != -1) {
			if ((objects[playerIndex][9] & 0x20) != 0) activeCount = -1;
			else activeCount = 1;
			int wCenterX = (objects[playerIndex][4] >> 8) + (activeCount * (screenWidth >> 3));
			int wCenterY = (objects[playerIndex][5] >> 8) - 16;
			cameraX = wCenterX - centerX;
			cameraY = wCenterY - centerY;
		}
		animCount = 0;
		cameraDeltaY = 0;
	}

	/**
	 * * OBJECT MANAGEMENT
	 * ***************
	 */

	/*	Empty the object pool and add the first object */
	private static void initObjects() {
		activeHead = -1;
		deferredHead = -1;
		animTimer = 0;
		firstSpare = -1;

		// Chains every slot into the free list 0, 1, … 63; the head is already 0 from the
		// assignment above.
		for (int i = 0; i < 64; ++i) {
			objects[i][3] = i + 1;
			objects[i][0] = 0;
		}

		// Terminates the free list.
		objects[63][3] = -1;
		// The first allocation takes slot 0, so the aim object is always object 0. State 0 means
		// no preview yet.
		aimObject = addObject(1, 0, 0);
		objects[aimObject][2] = 0;
	}

	/**
	 * Places a rising text label 4 px left of and 20 px above an object; when all four text
	 * buffers are in use, no label appears.
	 */
	private static void spawnLabel(int object, int text) {
		int m = findFreeMessageSlot();
		if (m >= 0) {
			dataSlots[m] = MainScreen.imageBanks[0].encode(Engine.getText(text));

			// drawSprite frees the buffer when the label's 8 frames end.
			short newObject = addObject(0x20, objects[object][4] - 1 * 0x400, objects[object][5] - 5 * 0x400);
			objects[newObject][8] = m;
		}
	}

	/**
	 * Places a type-33 object 10 px above the object showing character message of cheerText.
	 */
	private static void spawnMarker(int object, int message) {
		short newObject = addObject(0x21, objects[object][4], objects[object][5] - 2560);
		objects[newObject][8] = message;
	}

	/**
	 * Takes a free slot, puts it at the front of the active list and resets it. When the pool is
	 * full, it reuses in place the first active object flagged 0x20000, or object 1.
	 */
	private static short addObject(int objClass, int xPos, int zPos) {
		int result = -1;

		new StringBuffer().append("AddObject( ").append(objClass).append(" )").toString();

		// Pool full: the reused object keeps its place in the active list, so no relinking is
		// needed.
		if (animTimer == -1) {
			for (int i = activeHead; i != -1; i = objects[i][3]) {
				if ((objects[i][9] & 0x20000) != 0) {
					result = i;
					break;
				}
			}
			if (result == -1) result = 1;
		} else {
			// Pops the free head and pushes it onto the active list.
			result = animTimer;
			animTimer = objects[result][3];
			objects[result][3] = activeHead;
			activeHead = result;
		}

		/*		Initialize object fields and store them in the list */
		int next = objects[result][3];

		// Clears every slot; the link saved just before is written back so the list stays intact.
		for (int i = 0; i < 31; i++)
			objects[result][i] = 0;

		objects[result][3] = next;
		objects[result][0] = objClass;
		objects[result][4] = xPos;
		objects[result][5] = zPos;
		// Slot 11 starts at the spawn height; fall distances are measured from it.
		objects[result][11] = zPos;
		objects[result][9] = LevelData.objectTypes[objClass][6]; // flags
		objects[result][14] = -1; // linked object

		if ((LevelData.objectTypes[objClass][6] & 0x100) != 0) // start the type's default animation
			setAnimation(result, LevelData.objectTypes[objClass][5]);

		// The first type-10 object becomes the player if none is selected.
		if (objClass == 10) {
			if (playerIndex == -1) // the first such object becomes the player
				playerIndex = result;
		}

		return (short) result;
	}

	/**
	 * Takes an object out of the active list. Ungrouped objects return to the free list; grouped
	 * ones are parked. Callers that walk the list must read slot 3 before calling, since it is
	 * rewritten here.
	 */
	private static void removeObject(int objIndex) {
		// State 0x20 (32) is above the 30 threshold, so findNextTarget and the state checks treat
		// the object as gone.
		objects[objIndex][2] = 0x20;
		// Finding the predecessor is a linear walk of the active list.
		if (objIndex != activeHead) {
			for (int i = activeHead; i != -1; i = objects[i][3]) {
				if (objects[i][3] == objIndex) {
					objects[i][3] = (int) objects[objIndex][3];
					break;
				}
			}
		} else activeHead = (int) objects[objIndex][3];

		if (objects[objIndex][13] == 0) {
			objects[objIndex][3] = animTimer;
			animTimer = objIndex;
		} else deferRemoval(objIndex);
	}

	// Parks a removed object until no live object shares its scope.
	private static void deferRemoval(int objIndex) {
		// Parks the object, raises event bit 1 for its group, and frees the group's parked objects
		// once no active or deferred member remains.
		int objScope = objects[objIndex][13];

		objects[objIndex][3] = firstSpare;
		firstSpare = objIndex;
		// The object is already on the parked list, so the every-member check in setFlagForObject
		// counts its new bit.
		setFlagForObject(objIndex, 0x1);

		int i;
		// Any remaining member of the group keeps all parked members in place.
		for (i = activeHead; i != -1; i = objects[i][3])
			if (objects[i][13] == objScope) return;

		for (i = deferredHead; i != -1; i = objects[i][3])
			if (objects[i][13] == objScope) return;

		purgeRemoved(objScope);
	}

	// Returns all parked objects of the given scope to the free list.
	private static void purgeRemoved(int objScope) {
		int next;
		// The next link is read first, because freeing an entry rewrites its slot 3.
		for (int i = firstSpare; i != -1; i = next) {
			next = objects[i][3];
			if (objects[i][13] == objScope) {
				// Unlinks the entry from the parked list before pushing it onto the free list.
				if (i != firstSpare) {
					for (int l = firstSpare; l != -1; l = objects[l][3]) {
						if (objects[l][3] == i) {
							objects[l][3] = objects[i][3];
							break;
						}
					}
				} else firstSpare = (int) objects[i][3];

				objects[i][3] = animTimer;
				animTimer = i;
			}
		}
	}

	/**
	 * Moves deferred objects flagged for removal (bit 1) to the free list, or parks them if
	 * grouped.
	 */
	private static void processDeferred() {
		int next;
		for (int i = deferredHead; i != -1; i = next) {
			next = objects[i][3];

			// The next link was saved above, since unlinking rewrites slot 3.
			if ((objects[i][9] & 0x1) != 0) {
				if (i != deferredHead) {
					for (int k = deferredHead; k != -1; k = objects[k][3]) {
						if (objects[k][3] == i) {
							objects[k][3] = objects[i][3];
							break;
						}
					}
				} else deferredHead = (int) objects[i][3];

				if (objects[i][13] == 0) {
					objects[i][3] = animTimer;
					animTimer = i;
				} else deferRemoval(i);
			}
		}
	}

	//	Link shutters and teleporters that share a spawn ID
	private static void linkObjects() {
		// Pairs shutters and chains teleporters by id, numbering each link group in slot 8. It
		// then fixes door positions and marks tiles under types 23 and 24, and settles objects
		// flagged 0x4000 on the ground.
		int linkCounter = 0;

		for (int i = activeHead; i != -1; i = objects[i][3]) {
			int obClass = objects[i][0];
			LevelData.prepareType(obClass);
			switch (obClass) {
				case 7: // shutters
				case 8:
				case 9:
				{
					// A shutter linked by its partner earlier in this pass is skipped.
					if (objects[i][14] != -1) break; // linked already, by the other shutter of its pair
					int myID = objects[i][1];
					int target;
					boolean targetFound = false;

					new StringBuffer().append("Searching for Shutter ID: ").append(myID).toString();

					for (target = activeHead; target != -1; target = objects[target][3]) {
						int targetID = objects[target][1];

						if (i == target) continue;

						// An id matches itself or its negation, so 5 pairs with -5.
						if (targetID == myID || targetID == -myID) {
							new StringBuffer().
									append("Linked: ").
									append(i).
									append(" + ").
									append(target).
									append(" (").
									append(linkCounter).
									append(")").
									toString();

							// Both sides point at each other through slot 14 and share the link
							// group number.
							objects[i][14] = target;
							objects[target][14] = i;

							objects[i][8] = linkCounter;
							objects[target][8] = linkCounter;
							targetFound = true;
						}
					}

					if (targetFound) linkCounter++;

				}
				break;

				case 26: // teleporters
				{
					if (objects[i][14] == -1) // not linked yet
					{
						int myID = objects[i][1];
						int linked = i, target;

						new StringBuffer().append("Searching for Teleporter ID: ").append(myID).toString();

						// Only objects after i in the active list are searched. Example: A, B, C
						// with ids 5, 5, -5 give B→A and C→B, then A→C, a cycle A→C→B→A.
						for (target = objects[i][3]; target != -1; target = objects[target][3]) {
							int targetID;
							if ((targetID = objects[target][1]) == myID
									|| targetID == -myID) {
								new StringBuffer().append("Linked: ").append(target).append(" to ").append(linked).toString();
								objects[target][14] = linked;
								objects[target][8] = linkCounter;
								linked = target;
							}
						}

						new StringBuffer().append("Linked: ").append(i).append(" to ").append(linked).toString();

						objects[i][14] = linked;
						objects[i][8] = linkCounter;
						linkCounter++;
					}
				}
				break;

			}
		}

		// animPeriod bounds the minimap's blink cycle; sound 56 plays when any link exists.
		animPeriod = linkCounter;
		if (linkCounter > 0)
			LevelData.playEffect(56);

		for (int i = activeHead; i != -1; i = objects[i][3]) {
			switch (objects[i][0])
			{
				case 7:
				case 8:
				case 9:
				case 25:
				{
					if (objects[i][0] == 25)
					{
						// Keeps the tile and sub-pixel bits, replaces the pixel-within-tile with
						// 6. Example: x 0x25A80 becomes 0x25680.
						objects[i][4] = (objects[i][4] & 0xFFF0FF) + (6 * 0x100); // 6 pixels into its tile
						objects[i][5] = (objects[i][5]) - 2 * 0x100; // move up 2 pixels
						dropToGround(i);
					}

					// A negative id starts the object triggered (0x10000) with mirror inversion
					// (0x4) and frame 2. Otherwise its tiles become solid with flags 0x1001, where
					// 0x1000 keeps them off the minimap.
					if (objects[i][1] < 0)
					{
						objects[i][9] |= 0x10004;
						setFrame(i, 2);
					} else setTileFlags(i, 4097);
				}
				break;
				case 23:
				case 24:
				{
					dropToGround(i);

					// The two tiles in the row under the object, starting at the column 8 px to
					// its left.
					int myGridX = ((objects[i][4] - 2048) >> 12);
					int myGridY = (objects[i][5] >> 12) + 1;
					int myFlag = (objects[i][0] == 23 ? 1024 : 256);

					// Landing on these tiles makes moveSprite bounce: type 23 uses flag 1024 and
					// type 24 flag 256; blockMap with bit 0x80 lets the landing animate this
					// object.
					tileFlags[myGridX][myGridY] |= myFlag;
					tileFlags[myGridX + 1][myGridY] |= myFlag;

					blockMap[myGridX][myGridY] = (byte) (i | 0x80);
					blockMap[myGridX + 1][myGridY] = (byte) (i | 0x80);
				}
				break;
			}
		}

		// A final pass drops objects flagged 0x4000 onto the ground beneath them.
		for (int i = activeHead; i != -1; i = objects[i][3])
			if ((objects[i][9] & 0x4000) != 0)
				dropToGround(i);
	}


      private static void updateActors() {
         // The camera focus comes from last frame's aim preview unless an object in flight
         // replaces it below.
         frameCounter = -1;
         lastPosX = -1;
         if (focusX != -1) {
             lastPosX = focusX;
             frameCounter = focusY;
         }

         // Remove objects flagged for destruction
         for (int i = activeHead; i != -1; ) {
             int next = objects[i][3];
             if ((objects[i][9] & 0x1) != 0) removeObject(i);
             i = next;
         }

         // Control bit 0x4 freezes every actor.
         if ((controlFlags & 0x4) != 0) return;

         // Under control bit 0x20, only objects in state 13 or flagged 0x2000 are updated.
         for (int i = activeHead; i != -1; i = objects[i][3]) {
             // Process only certain objects based on control flags
             if ((controlFlags & 0x20) == 0 || objects[i][2] == 13 || (objects[i][9] & 0x2000) != 0) {
                 // Apply animation
                 if ((LevelData.objectTypes[objects[i][0]][6] & 0x100) != 0) stepAnimation(i);
                 // Clears the landed flag 0x2000000. moveSprite sets it during this update, and
                 // resolveCollisions reads it at the start of the next frame.
                 objects[i][9] &= 0xFDFFFFFF;

                 // Carried objects only follow their carrier.
                 if (objects[i][2] == 8) {
                     attachToParent(i);
                 } else {

                 // Clear the link flag once the object is far from the linked one
                 if ((objects[i][9] & 0x800000) != 0) {
                     // Flag 0x800000 keeps a thrown object away from its thrower. It clears once
                     // the object stops flying, or is 16 px sideways or 32 px vertically away.
                     if (objects[i][2] != 6) {
                         objects[i][9] &= ~0x800000;
                     } else {
                         int parent = objects[i][14];
                         int dy = Math.abs((objects[i][5] - objects[parent][5]) >> 8);
                         int dx = Math.abs((objects[i][4] - objects[parent][4]) >> 8);
                         if (dx >= 0x10 || dy >= 0x20) objects[i][9] &= ~0x800000;
                     }
                 }

                 // Entity-specific behavior
                 switch (objects[i][0]) {
                     // The aim object copies the player's aim while the player is in state 5 and
                     // returns to state 0 when aiming ends. Slot 6 set to 99999 forces a
                     // recompute, because no power value matches it.
                     case 1:
                         if (objects[i][2] == 0) {
                             if (playerIndex != -1 && objects[playerIndex][2] == 5) {
                                 objects[i][2] = 5;
                                 objects[i][14] = playerIndex;
                                 objects[i][6] = 99999;
                                 objects[i][17] = objects[playerIndex][17];
                             }
                         } else {
                             if (objects[i][14] != playerIndex || objects[playerIndex][2] != 5)
                                 objects[i][2] = 0;
                         }

                         if (objects[i][2] != 0) {
                             // A change in power or position restarts the preview: new launch
                             // velocity, step counters reset, hit test restarted by state 5.
                             if (objects[i][6] != objects[playerIndex][6] ||
                                 objects[i][4] != objects[playerIndex][4] ||
                                 objects[i][5] != objects[playerIndex][5]) {
                                 objects[i][6] = objects[playerIndex][6];
                                 objects[i][4] = objects[playerIndex][4];
                                 objects[i][5] = objects[playerIndex][5];
                                 copySpriteState(playerIndex, i);
                                 objects[i][10] = 0;
                                 objects[i][8] = 0;
                                 objects[i][2] = 5;
                             }

                             // The planned length grows by 2 steps per frame up to cursorX.
                             if (objects[i][2] == 5) {
                                 objects[i][10] += 2;
                                 if (objects[i][10] > cursorX) objects[i][10] = cursorX;
                             }
                         }
                         break;

                     // Switches: bit 0x10000 is set by resolveCollisions when something presses
                     // the switch this frame and cleared here, so state 10 lasts only while
                     // pressed.
                     case 3: case 4: case 5: case 6: {
                         int baseState = 0;
                         if ((objects[i][9] & 0x10000) != 0) baseState = 10;
                         objects[i][9] &= ~0x10000;

                         if (objects[i][2] != baseState) {
                             objects[i][2] = baseState;
                             int parent = objects[i][14];
                             // On press, the linked object (slot 14) gets mirror state on and
                             // frame 1. Type 6 alternates on, off on each press, counting presses
                             // in slot 10.
                             if (baseState == 10) {
                                 boolean flip = true;
                                 if (objects[i][0] == 6) {
                                     flip = (objects[i][10] & 1) == 0;
                                     objects[i][10]++;
                                 }
                                 setMirror(parent, flip);
                                 setFrame(i, flip ? 1 : 0);
                             } else if (objects[i][0] == 3) {
                                 setMirror(parent, false);
                                 setFrame(i, 0);
                             } else if (objects[i][0] == 5) {
                                 int baseTimer = 0x20;
                                 if (objects[i][30] > 0) baseTimer = objects[i][30];
                                 objects[i][10] = baseTimer;
                                 objects[i][6] = -1;
                             }
                         }

                         // Type 5 counts down. Each time timer / 20 changes, a number rises; 31
                         // shows 2, 19 shows 1. At 0 the target is turned off.
                         if (objects[i][0] == 5 && objects[i][2] == 0 && objects[i][10] > 0) {
                             objects[i][10]--;
                             int rate = objects[i][10] / 20;
                             if (rate != objects[i][6]) {
                                 objects[i][6] = rate;
                                 short fx2 = addObject(34, objects[i][4], objects[i][5]);
                                 objects[fx2][1] = rate + 1;
                             }
                             if (objects[i][10] == 0) {
                                 setMirror(objects[i][14], false);
                                 setFrame(i, 0);
                             }
                         }
                         break;
                     }

                     // Shutters open when setMirror gave them bit 0x10000: frame 1, tiles cleared,
                     // and deferred removals processed.
                     case 7: case 8: case 9: {
                         int baseState = 0;
                         if ((objects[i][9] & 0x10000) != 0) baseState = 10;
                         if (objects[i][2] != baseState) {
                             if (baseState == 10) {
                                 objects[i][2] = baseState;
                                 setFrame(i, 1);
                                 setTileFlags(i, 0);
                                 processDeferred();
                             } else if ((objects[i][9] & 0x1000000) != 0 || rewindCooldown != 0) {
                                 setFrame(i, 4);
                             } else {
                                 // Closing restores solid tiles 0x1001.
                                 objects[i][2] = baseState;
                                 setFrame(i, 3);
                                 setTileFlags(i, 4097);
                             }
                         }
                         // The occupancy flag is set again each frame by collisions.
                         objects[i][9] &= 0xFEFFFFFF;
                         break;
                     }

                     case 10:
                         updateSprite(i);
                         break;

                     case 11: case 12: case 13:
                         updateEnemy(i);
                         break;

                     // Type 14: patrol (0), fall (6), leap (9), chase (11), recover (12), dying
                     // (30) and falling off screen (31).
                     case 14:
                         switch (objects[i][2]) {
                             case 0: {
                                 if (getAnimIndex(i) == 0) setFrame(i, 3);
                                 // Patrols 1 px per frame and turns at walls and gaps; a type-10
                                 // unit in sight on the same row starts a chase in state 11.
                                 int dir = ((objects[i][9] & 0x20) == 0) ? 0x100 : -0x100;
                                 boolean blocked = moveHorizontal(i, true, dir);
                                 if ((objects[i][9] & 0x8000) != 0 || blocked) {
                                     objects[i][9] &= ~0x8000;
                                     objects[i][9] ^= 0x20;
                                 }
                                 for (int j = activeHead; j != -1; j = objects[j][3]) {
                                     if (objects[j][0] == 10 && canSeeSprite(i, j)) {
                                         objects[i][14] = j;
                                         setState(i, 11, 4);
                                         break;
                                     }
                                 }
                                 break;
                             }

                             case 6:
                                 if (!moveSprite(i)) {
                                     int dy = objects[i][5] - objects[i][11];
                                     // A landing after more than 0x4F00 (79 px) below the start
                                     // height kills it.
                                     if (dy > 0x4F00) {
                                         setState(i, 30, 1);
                                     } else {
                                         setState(i, 0, 8);
                                     }
                                 }
                                 break;

                             case 9:
                                 // Leap: 3 px sideways for 7 frames, then falls with zero velocity
                                 // after 16.
                                 if (objects[i][10] < 7) {
                                     int dir = ((objects[i][9] & 0x20) == 0) ? 0x300 : -0x300;
                                     moveHorizontal(i, false, dir);
                                 }
                                 if (objects[i][10]++ >= 16) {
                                     setState(i, 6, 2);
                                     objects[i][19] = objects[i][18] = 0;
                                 }
                                 break;

                             case 11: {
                                 int dir = ((objects[i][9] & 0x20) == 0) ? 0x300 : -0x300;
                                 // Chasing at 3 px: reaching a gap starts a leap; losing sight
                                 // returns to patrol.
                                 if (moveHorizontal(i, true, dir)) {
                                     objects[i][10] = 0;
                                     setState(i, 9, 6);
                                     objects[i][19] = 0;
                                 } else {
                                     if ((objects[i][9] & 0x8000) != 0) {
                                         objects[i][9] &= ~0x8000;
                                         objects[i][9] ^= 0x20;
                                     }
                                     if (!canSeeSprite(i, objects[i][14])) {
                                         objects[i][14] = -1;
                                         setState(i, 0, 5);
                                     }
                                 }
                                 break;
                             }

                             case 12:
                                 if (++objects[i][10] > 10) setState(i, 0, 3);
                                 break;

                             // The camera watches it; once animation flag 0x10 appears, it starts
                             // falling 8 px upward and explodes.
                             case 30:
                                 lastPosX = objects[i][4];
                                 frameCounter = objects[i][5];
                                 if ((objects[i][29] & 0x10) != 0) {
                                     objects[i][18] = 0;
                                     objects[i][19] = -0x800;
                                     objects[i][2] = 31;
                                     detonate(i);
                                 }
                                 break;

                             // Falls with gravity 1 px per frame squared; removed 1.5 screen
                             // heights below the camera top.
                             case 31:
                                 objects[i][5] += objects[i][19];
                                 objects[i][19] += 0x100;
                                 if ((objects[i][5] >> 8) - cameraY > (viewHeight * 3) / 2)
                                     objects[i][9] |= 0x1;
                                 break;
                         }

                         // Regions and block occupancy are checked after every state.
                         enterZone(i);
                         countRegionUse(i);
                         break;

                     // Flying objects focus the camera, re-aim the player at the nearest idle unit
                     // in their region, and go idle on landing.
                     case 15: case 19:
                         if (objects[i][2] == 6 || objects[i][2] == 7) {
                             lastPosX = objects[i][4];
                             frameCounter = objects[i][5];
                             pickNearestTarget(i);
                             if (!moveSprite(i)) setState(i, 0, 0);
                         }
                         break;

                     case 16: case 17: case 18: case 22:
                         if (objects[i][2] == 6 || objects[i][2] == 7) {
                             lastPosX = objects[i][4];
                             frameCounter = objects[i][5];
                             pickNearestTarget(i);
                             if (!moveSprite(i)) {
                                 // On landing, a type-17 object that was thrown (not dropped in
                                 // state 7) arms itself; others are pushed out of walls. Armed
                                 // objects go to state 12.
                                 if (objects[i][0] == 17 && objects[i][2] != 7) startBomb(i);
                                 else pushOutOfWalls(i);
                                 int nextMode = ((objects[i][9] & 0x10000) != 0) ? 12 : 0;
                                 setState(i, 0, nextMode);
                             }
                         }
                         // Dying objects of these types are removed on the next frame.
                         if (objects[i][2] == 30) objects[i][9] |= 0x1;
                         break;

                     case 20:
                         // In flight it focuses the camera; landing switches to state 11.
                         if (objects[i][2] == 6 || objects[i][2] == 7) {
                             lastPosX = objects[i][4];
                             frameCounter = objects[i][5];
                             if (!moveSprite(i)) setState(i, 11, 0);
                         } else if (objects[i][2] == 11) {
                             // State 11: moves by slot 18 each frame. Solid ground 1 px below
                             // sends it back to state 6 with zero vertical speed; a wall flips
                             // facing and speed.
                             lastPosX = objects[i][4];
                             frameCounter = objects[i][5];
                             moveHorizontal(i, false, objects[i][18]);
                             if ((getTileFlags(objects[i][4], objects[i][5] + 0x100) & 0x1) != 0) {
                                 objects[i][10] = 0;
                                 setState(i, 6, 2);
                                 objects[i][19] = 0;
                             } else if ((objects[i][9] & 0x8000) != 0) {
                                 objects[i][9] &= ~0x8000;
                                 objects[i][9] ^= 0x20;
                                 objects[i][18] = -objects[i][18];
                             }
                         }
                         break;

                     case 21:
                         // A dying collectible is removed once its animation has stopped (slot 22
                         // is 0).
                         if (objects[i][2] == 30 && objects[i][22] == 0)
                             objects[i][9] |= 0x1;
                         break;

                     case 25:
                         // An opened type-25 object whose animation has stopped goes to state 32
                         // and raises event 1 for its group.
                         if (objects[i][2] == 10 && objects[i][22] == 0) {
                             objects[i][2] = 32;
                             setFlagForObject(i, 1);
                         }
                         break;

                     // Teleporter: state 19 holds an entering object in slot 16. When its
                     // animation raises flag 0x8, the partner (slot 14) takes over in state 20 and
                     // the object and anything it carries are hidden with 0x80.
                     case 26:
                         if (objects[i][2] == 19) {
                             if ((objects[i][29] & 0x8) != 0) {
                                 objects[i][29] &= ~0x8;
                                 setState(i, 0, 0);
                                 int partner = objects[i][14];
                                 int down = objects[i][16];
                                 setState(partner, 20, 1);
                                 objects[partner][16] = down;
                                 objects[down][29] |= 0x80;
                                 int bottom = objects[down][16];
                                 if (bottom != -1) objects[bottom][29] |= 0x80;
                                 EffectManager.addRippleJittered(objects[i][4] + 0x400, objects[i][5] - 0x400);
                                 EffectManager.addRippleJittered(objects[i][4] - 0x400, objects[i][5] - 0x800);
                                 EffectManager.addRippleJittered(objects[i][4] + 0x400, objects[i][5] - 0xC00);
                                 EffectManager.addRippleJittered(objects[i][4] - 0x400, objects[i][5] - 0x1000);
                             }
                         } else if (objects[i][2] == 20) {
                             // State 20: when flag 0x8 appears, the object is placed here, set on
                             // the ground, and shown again with its movement lock 0x4 cleared; a
                             // carried object is shown again too.
                             int down = objects[i][16];
                             if (objects[down][0] == 10) {
                                 lastPosX = objects[i][4];
                                 frameCounter = objects[i][5];
                             }
                             if ((objects[i][29] & 0x8) != 0) {
                                 objects[i][29] &= ~0x8;
                                 setState(i, 0, 0);
                                 objects[down][10] = 0;
                                 objects[down][4] = objects[i][4];
                                 objects[down][5] = objects[i][5];
                                 dropToGround(down);
                                 objects[down][29] &= ~0x84;
                                 int bottom = objects[down][16];
                                 if (bottom != -1) objects[bottom][29] &= ~0x80;
                                 EffectManager.addRippleJittered(objects[i][4] + 0x400, objects[i][5] - 0x400);
                                 EffectManager.addRippleJittered(objects[i][4] - 0x400, objects[i][5] - 0x800);
                                 EffectManager.addRippleJittered(objects[i][4] + 0x400, objects[i][5] - 0xC00);
                                 EffectManager.addRippleJittered(objects[i][4] - 0x400, objects[i][5] - 0x1000);
                             }
                         }
                         break;

                     case 27:
                         if (objects[i][2] == 30) {
                             if (objects[i][22] == 0) objects[i][9] |= 0x1;
                         } else if (objects[i][2] == 6) {
                             if (moveSprite(i, false)) setState(i, 0, 0);
                         } else if (objects[i][22] == 214 && --objects[i][10] < 0) {
                             setFrame(i, 2);
                             objects[i][9] &= ~0x20;
                             objects[i][10] = 16 + randomTable[(randomIndex++) & 0xFF] & 0x1F;
                         }
                         break;

                     case 28:
                         // Returns to idle once control bit 0x20 is gone and its first animation
                         // is showing.
                         if (objects[i][2] == 13 && (controlFlags & 0x20) == 0 && getAnimIndex(i) == 0)
                             objects[i][2] = 0;
                         break;

                     // Rising surface: on its first update it starts 20 px below the map bottom at
                     // x 0. It rises 2 px per frame until reaching the pixel height in slot 6,
                     // then moves by slot 7 per frame.
                     case 29:
                         if ((objects[i][9] & 0x40) == 0) {
                             objects[i][9] |= 0x40;
                             objects[i][4] = 0;
                             objects[i][5] = baseDelay + 0x1400;
                         }
                         if (objects[i][5] > objects[i][6] << 8) objects[i][5] -= 0x200;
                         else objects[i][5] -= objects[i][7];
                         // Objects below the surface that are not already out of play are hit.
                         // Units drop their load and die, enemies die, type 15 floats at the
                         // surface, type 27 dies; sound 80 plays when a flying object is hit.
                         for (int other = activeHead; other != -1; other = objects[other][3]) {
                             if ((objects[other][9] & 0x400) != 0) continue;
                             if (objects[other][5] <= objects[i][5]) continue;
                             switch (objects[other][0]) {
                                 case 10:
                                     if (objects[other][2] == 6) MainScreen.playSfx(80);
                                     detachSprite(other);
                                     setState(other, 30, 17);
                                     break;
                                 case 11: case 12: case 13:
                                     if (objects[other][2] == 6) MainScreen.playSfx(80);
                                     setState(other, 30, 17);
                                     break;
                                 case 15:
                                     if (objects[other][2] == 6) MainScreen.playSfx(80);
                                     objects[other][2] = 0;
                                     objects[other][5] = objects[i][5];
                                     break;
                                 case 27:
                                     setState(other, 30, 1);
                                     MainScreen.playSfx(20);
                                     break;
                             }
                         }
                         break;

                     // Advancing edge: on its first update it starts 20 px left of the map. It
                     // moves right 2 px per frame until slot 6's pixel x, then by slot 7; objects
                     // left of it die.
                     case 30:
                         if ((objects[i][9] & 0x40) == 0) {
                             objects[i][9] |= 0x40;
                             objects[i][4] = -0x1400;
                             objects[i][5] = 0;
                         }
                         if (objects[i][4] < objects[i][6] << 8) objects[i][4] += 0x200;
                         else objects[i][4] += objects[i][7];
                         for (int other = activeHead; other != -1; other = objects[other][3]) {
                             if ((objects[other][9] & 0x400) != 0) continue;
                             if (objects[other][4] >= objects[i][4]) continue;
                             switch (objects[other][0]) {
                                 case 10:
                                     detachSprite(other);
                                     setState(other, 30, 16);
                                     break;
                                 case 11: case 12: case 13:
                                     setState(other, 30, 16);
                                     break;
                                 case 27:
                                     setState(other, 30, 1);
                                     break;
                             }
                         }
                         break;

                     // Rising labels move up 1 px per frame and are removed after 8 frames.
                     case 33:
                         objects[i][5] -= 0x100;
                         if (++objects[i][10] >= 8) objects[i][9] |= 0x1;
                         break;

                     case 34:
                         objects[i][5] -= 0x100;
                         if (++objects[i][10] >= 8) objects[i][9] |= 0x1;
                         break;

                     case 35:
                         // Shows the frame in slot 1 once.
                         if ((objects[i][9] & 0x40) == 0) {
                             objects[i][9] |= 0x40;
                             setFrame(i, objects[i][1]);
                         }
                         break;

                     case 36:
                         // One-shot effect chosen by slot 1; the 0x41 flags also remove it on the
                         // next frame.
                         if ((objects[i][9] & 0x40) == 0) {
                             objects[i][9] |= 0x41;
                             switch (objects[i][1]) {
                                 case 1: EffectManager.addRippleJittered(objects[i][4], objects[i][5]); break;
                                 case 2:
                                     EffectManager.addRippleJittered(objects[i][4] + 0x400, objects[i][5] + 0x400);
                                     EffectManager.addRippleJittered(objects[i][4] + 0x400, objects[i][5] - 0x400);
                                     EffectManager.addRippleJittered(objects[i][4] - 0x400, objects[i][5] + 0x400);
                                     EffectManager.addRippleJittered(objects[i][4] - 0x400, objects[i][5] - 0x400);
                                     break;
                                 case 3: EffectManager.spawnEffect(7, objects[i][4], objects[i][5], 0, 0); break;
                                 default: EffectManager.addRipple(objects[i][4], objects[i][5]); break;
                             }
                         }
                         break;
                 }
                 }

                 // Countdown for armed objects of types 16, 17, 18 and 22
                 if ((objects[i][9] & 0x10000) != 0) {
                     int type = objects[i][0];
                     if (type == 16 || type == 17 || type == 18 || type == 22) {
                         if (--objects[i][6] <= 0) {
                             detonate(i);
                         } else {
                             int lvl = objects[i][6] / 20;
                             if (lvl != objects[i][8]) {
                                 objects[i][8] = lvl;
                                 short fx2 = addObject(34, objects[i][4], objects[i][5] - 0xA00);
                                 objects[fx2][1] = lvl + 1;
                             }
                         }
                     }
                 }
             }
         }
     }


    /**
     * Per-frame logic of a type-10 unit. Only the player reads input. After the state switch it
     * updates zone, block occupancy, regions, camera lead and animation variants.
     */
    private static void updateSprite(int i) {
        // First update: power 32, and the player's animation 5.
        if ((objects[i][9] & 64) == 0) {
            objects[i][9] |= 64;
            objects[i][6] = 32;
            if (i == playerIndex) {
                setAnimation(i, 5);
            }
        }
        int fr = MainScreen.keysPrevious;
        switch (objects[i][2]) {
            // Idle or walking. Walking into a gap records a snapshot and starts a jump; up or down
            // on a tile flagged 0x10 starts climbing.
            case 0:
                if (i == playerIndex) {
                    int prevX = objects[i][4];
                    int prevFlip = objects[i][9] & 32;
                    // applyHorizontalInput is true only at a gap edge.
                    if (applyHorizontalInput(i, fr, true)) {
                        // Record from the position before the step, then restore the new one
                        int newX = objects[i][4];
                        int speed = objects[i][18];
                        // The snapshot is taken with the position before this step and zero speed,
                        // so a rewind puts the unit back on the ledge; the real values are
                        // restored after it.
                        objects[i][4] = prevX;
                        objects[i][18] = 0;
                        recordHistory();
                        objects[i][4] = newX;
                        objects[i][18] = speed;
                        // The jump starts 3 px per frame upward with the walking speed kept;
                        // scoreBonus resets for the pickups of this jump.
                        objects[i][19] = -768;
                        setState(i, 6, 11);
                        scoreBonus = 50;
                        break;
                    }
                    // Up needs climbable flag 0x10 one pixel above and the player not blocked; the
                    // unit steps 1 px into it and is centered in the tile column ((x & ~4095) +
                    // 2048).
                    if ((fr & (4 | 16384)) != 0 && !blocked && (getTileFlags(objects[i][4], objects[i][5] - 256) & 16) != 0) {
                        setState(i, 3, 19);
                        objects[i][5] -= 256;
                        objects[i][4] = (objects[i][4] & ~4095) + 2048;
                        objects[i][18] = 0;
                    }
                    // Down needs flag 0x10 one pixel below the feet.
                    if ((fr & (8 | 1048576)) != 0 && (getTileFlags(objects[i][4], objects[i][5] + 256) & 16) != 0) {
                        setState(i, 3, 19);
                        objects[i][5] += 256;
                        objects[i][4] = (objects[i][4] & ~4095) + 2048;
                        objects[i][18] = 0;
                    }
                    // A change of facing while idle plays turn frame 13.
                    if (objects[i][2] == 0 && (objects[i][9] & 32) != prevFlip) {
                        setFrame(i, 13);
                    }
                }
                break;
            // Climbing 3 px per frame; leaving the climbable tiles sets the unit on the ground and
            // ends the climb.
            case 3:
                if (i == playerIndex) {
                    objects[i][9] &= ~1048576;
                    if ((fr & (4 | 16384)) != 0) {
                        objects[i][9] |= 1048576;
                        objects[i][5] -= 768;
                        if ((getTileFlags(objects[i][4], objects[i][5]) & 16) == 0) {
                            dropToGround(i);
                            setState(i, 0, 0);
                        }
                    }
                    if ((fr & (8 | 1048576)) != 0) {
                        objects[i][9] |= 1048576;
                        objects[i][5] += 768;
                        if ((getTileFlags(objects[i][4], objects[i][5]) & 16) == 0) {
                            dropToGround(i);
                            setState(i, 0, 0);
                        }
                    }
                    // Without movement, slot 28 (animation delay) is held at 1, which freezes the
                    // climbing animation.
                    if ((objects[i][9] & 1048576) == 0) {
                        objects[i][28] = 1;
                    }
                }
                break;
            // Carrying: walking stops at gap edges. A key in mask 131616 raises the load to aim
            // (state 5) and raises event 32, unless control bit 128 forbids aiming.
            case 4:
                if (i == playerIndex) {
                    int o = objects[i][16];
                    applyHorizontalInput(i, fr, true);

                    if ((controlFlags & 128) == 0) {
                        leftKeyLabel = 10;
                        boolean w = (MainScreen.keysChanged & 131616) != 0;
                        if (w) {
                            setState(i, 5, 7);
                            setFrame(o, 7);
                            setFlagForObject(i, 32);
                        }
                    }
                    // Down drops the load; state 17 waits until the down keys are released.
                    boolean w = (MainScreen.keysChanged & (8 | 1048576)) != 0;
                    if (w) {
                        detachSprite(i);
                        objects[i][2] = 17;
                    }
                }
                break;
            // Aiming. With key bit 16777216 held, left or right only turn the unit. Turning raises
            // event 128 when control bit 512 is set.
            case 5:
                if (i == playerIndex) {
                    int o = objects[i][16];
                    if ((MainScreen.keysChanged & 16777216) != 0) {
                        // Force the left / right orientation
                        int oldFlip = objects[i][9];
                        if ((fr & (1 | 65536)) != 0) {
                            objects[i][9] |= 32;
                        }
                        if ((fr & (2 | 262144)) != 0) {
                            objects[i][9] &= ~32;
                        }
                        if (oldFlip != objects[i][9] && (controlFlags & 512) != 0) {
                            setFlagForObject(i, 128);
                        }
                    }

                    // Move, but keep the current facing
                    int flip = objects[i][9] & 32;
                    // Movement is allowed, but the facing set above is kept.
                    applyHorizontalInput(i, fr, true);
                    objects[i][9] = objects[i][9] & ~32 | flip;

                    // Key 1024 cancels aiming and returns to carrying, unless control bit 256
                    // forbids it.
                    if ((controlFlags & 256) == 0) {
                        rightKeyLabel = 11;
                        boolean w = (MainScreen.keysChanged & 1024) != 0;
                        if (w) {
                            setState(i, 4, 10);
                            setFrame(o, 10);
                            MainScreen.keysChanged &= ~1024;
                        }
                    }
                    // Up lowers power (slot 6) and down raises it, by 1 per frame for the first 8
                    // frames and faster after that; power stays within 0 to 96.
                    if ((controlFlags & 512) == 0) {
                        if ((fr & (4 | 8 | 16384 | 1048576)) != 0) {
                            setFlagForObject(i, 128);
                            if (jumpCharge == 0) {
                                jumpCharge = 16;
                            } else {
                                jumpCharge += 2;
                            }
                        } else {
                            jumpCharge = 0;
                        }
                        if ((fr & (4 | 16384)) != 0) {
                            objects[i][6] -= jumpCharge >> 4;
                        }
                        if ((fr & (8 | 1048576)) != 0) {
                            objects[i][6] += jumpCharge >> 4;
                        }
                        objects[i][6] = clamp(objects[i][6], 0, 96);
                    }
                    // Throw (unless control bit 64): saves a snapshot, shows label 164 or 165,
                    // unlinks the load and launches it with the velocity from its power.
                    if ((controlFlags & 64) == 0) {
                        leftKeyLabel = 12;
                        boolean w = (MainScreen.keysChanged & 131616) != 0;
                        if (w) {
                            recordHistory();
                            scoreBonus = 50;
                            spawnLabel(i, 164 + (randomTable[randomIndex++ & 0xFF] & 1));
                            objects[i][10] = 0;
                            objects[i][16] = -1;
                            objects[i][17] = 0;
                            objects[o][16] = -1;

                            setState(i, 0, 6);
                            // The load flies in state 6 from the thrower's position.
                            setState(o, 6, 11);

                            copySpriteState(i, o);

                            // Slot 14 names the thrower and 0x800000 stops the thrower catching it
                            // at once; the load's group gets event 16384.
                            objects[o][14] = i;
                            objects[o][20] = objects[i][20];

                            objects[o][9] |= 8388608;
                            setFlagForObject(o, 16384);

                            // A thrown object flagged 0x200 also raises event 4096 for the
                            // thrower's group.
                            if ((objects[o][9] & 512) != 0) {
                                setFlagForObject(i, 4096);
                            }
                        }
                    }
                }
                break;
            // Falling or jumping: true from moveSprite means at rest. The player can still steer,
            // without the gap check.
            case 6:
                if (moveSprite(i, false)) {
                    setState(i, 0, 0);
                    break;
                }
                if (i == playerIndex) {
                    applyHorizontalInput(i, fr, false);
                }
                break;
            // State 16 resolves to 2 after one frame.
            case 16:
                objects[i][2] = 2;
                break;
            case 17:
                if ((fr & 1048584) == 0) {
                    objects[i][2] = 0;
                }
                break;
            // State 18 hands control to this unit.
            case 18:
                playerIndex = i;
                activeCount = 0;
                setState(i, 0, 4);
                break;
            // Dying: once animation flag 0x10 appears, the unit falls off screen. With level flag
            // 0x80000 the player switches to the next unit right away.
            case 30:
                if ((objects[i][29] & 16) != 0) {
                    objects[i][18] = 0;
                    objects[i][19] = -2048;
                    objects[i][2] = 31;
                    if (i == playerIndex && (levelFlags & (1 << 19)) != 0) {
                        findNextTarget();
                    }
                }
                break;
            // Falls until 1.5 screens below the camera, then is removed and control moves on.
            case 31:
                objects[i][5] += objects[i][19];
                objects[i][19] += 256;
                if ((objects[i][5] >> 8) - cameraY > viewHeight * 3 / 2) {
                    objects[i][9] |= 1; // To remove
                    if (i == playerIndex) {
                        findNextTarget();
                    }
                }
                break;
            default:
                break;
        }
        objects[i][10]++;

        // Zone and occupancy are refreshed every frame.
        objects[i][20] = findZoneIndex(i);
        countRegionUse(i);
        // A unit carrying an object flagged 0x200 counts twice, which reaches the crumbling
        // threshold of 2 on its own.
        if (objects[i][2] == 4 || objects[i][2] == 5) {
            int o = objects[i][16];
            if ((objects[o][9] & 512) != 0) {
                countRegionUse(i);
            }
        }
        enterZone(i);

        // The player returns from state 2 to idle, and sets the camera lead from its facing while
        // idle, carrying or falling.
        if (i == playerIndex) {
            int st = objects[i][2];
            if (st == 2) {
                setState(i, 0, 4);
            }
            if (st == 0 || st == 4 || st == 6) {
                activeCount = (objects[i][9] & 32) != 0 ? -1 : 1;
            }
        } else {
            // Units that are not the player settle into state 2 with animation 3, or frame 3 in
            // state 15.
            if (objects[i][2] == 0) {
                setState(i, 2, 3);
            }
            if (objects[i][2] == 15) {
                setFrame(i, 3);
            }
        }

        // While moving (0x100000 from input), animation ids 1, 9 and 22 in slot 22 switch to
        // relative animations 12, 9 and 22. When not moving, ids 10, 13 and 23 switch to 8, 0 and
        // 21.
        if ((objects[i][9] & 1048576) != 0) {
            switch (objects[i][22]) {
                case 1:
                    setActionState(i, 12);
                    break;
                case 9:
                    setActionState(i, 9);
                    break;
                case 22:
                    setActionState(i, 22);
                    break;
                default:
                    break;
            }
            return;
        }

        switch (objects[i][22]) {
            case 10:
                setActionState(i, 8);
                break;
            case 13:
                setActionState(i, 0);
                return;
            case 23:
                setActionState(i, 21);
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame logic of types 11 to 13: flight, walking, climbing, leaping, capture and death,
     * followed by region and occupancy checks.
     */
    private static void updateEnemy(int i) {
        // In flight the camera watches it and the player is switched to the nearest idle unit in
        // its region.
        if (objects[i][2] == 6 || objects[i][2] == 7) {
            lastPosX = objects[i][4];
            frameCounter = objects[i][5];

            pickNearestTarget(i);

            // Landing makes it idle and pushes it out of walls; while flying, every other frame
            // releases the next character of cheerText, counted in slot 10.
            if (!moveSprite(i)) {
                if (objects[i][2] != 30) {
                    setState(i, 0, 12);
                }
                pushOutOfWalls(i);
            } else if (objects[i][10] < cheerText.length() && (animFrame & 1) == 0) {
                spawnMarker(i, objects[i][10]++);
            }
        }
        switch (objects[i][2]) {
            // Walks 1 px per frame, turning at walls. Type 12 moves 3 px and leaps at gaps; type
            // 13 moves 2 px; others turn at gaps with frame 13 when empty-handed.
            case 0:
            case 4: {
                int dx;
                if ((objects[i][9] & 32) == 0) {
                    dx = 256;
                } else {
                    dx = -256;
                }
                if (objects[i][0] == 12) {
                    boolean moved = moveHorizontal(i, true, dx * 3);
                    if (moved) {
                        objects[i][10] = 0;
                        setState(i, 9, 19);
                    }
                } else {
                    if (objects[i][0] == 13) {
                        dx *= 2;
                    }
                    boolean moved = moveHorizontal(i, true, dx);
                    if (moved) {
                        objects[i][9] ^= 32;
                        if (objects[i][17] == 0) {
                            setFrame(i, 13);
                        }
                    }
                }
                // Flag 0x8000 from a wall hit flips the facing.
                if ((objects[i][9] & 32768) != 0) { // Rebound
                    objects[i][9] &= ~32768;
                    objects[i][9] ^= 32;
                }
                int bx;
                // An empty-handed type 13 that has walked over 6 frames, standing within pixels 6
                // to 10 of a tile, climbs a 0x10 tile below (slot 6 = 128) or the one it stands in
                // (slot 6 = 0). Slot 10 advances only when the first two tests pass.
                if (objects[i][0] == 13 && objects[i][17] == 0 && objects[i][10]++ > 6
                        && (bx = (objects[i][4] >> 8) & 15) >= 6 && bx <= 10) {
                    if ((getTileFlags(objects[i][4], objects[i][5] + 256) & 16) != 0) {
                        setState(i, 3, 19);
                        objects[i][6] = 128;
                        objects[i][5] += 512;
                        objects[i][4] = (objects[i][4] & ~0xFFF) + 2048;
                    } else if ((getTileFlags(objects[i][4], objects[i][5]) & 16) != 0) {
                        setState(i, 3, 19);
                        objects[i][6] = 0;
                        objects[i][5] -= 512;
                        objects[i][4] = (objects[i][4] & ~0xFFF) + 2048;
                    }
                }
                // Frame 12 replaces the type's first animation.
                if (getAnimIndex(i) == 0) {
                    setFrame(i, 12);
                }
                break;
            }
            case 3:
                // Climbs 2 px per frame: up (slot 6 = 0) until it leaves the climbable tiles, or
                // down while the tile 2 px below is climbable.
                if (objects[i][6] == 0) {
                    objects[i][5] -= 512;
                    if ((getTileFlags(objects[i][4], objects[i][5]) & 16) == 0) {
                        setState(i, 0, 12);
                        objects[i][10] = 0;
                    }
                } else if ((getTileFlags(objects[i][4], objects[i][5] + 512) & 16) == 0) {
                    setState(i, 0, 12);
                    objects[i][10] = 0;
                } else {
                    objects[i][5] += 512;
                }
                // After a climb it keeps its direction only with ground ahead and no wall;
                // otherwise it turns.
                if (objects[i][2] == 0) {
                    int tx = objects[i][4] >> 12;
                    int ty = objects[i][5] >> 12;
                    if ((objects[i][9] & 32) != 0) {
                        tx--;
                    } else {
                        tx++;
                    }
                    // Ground ahead and no wall: keep the direction
                    if ((tileFlags[tx][ty + 1] & 1) != 0 && (tileFlags[tx][ty] & 1) == 0) {
                        break;
                    }
                    objects[i][9] ^= 32;
                }
                break;
            // Leap: 3 px sideways for 7 frames, then falls with zero velocity after 16.
            case 9:
                if (objects[i][10] < 7) {
                    int dx;
                    if ((objects[i][9] & 32) == 0) {
                        dx = 256;
                    } else {
                        dx = -256;
                    }
                    moveHorizontal(i, false, dx * 3);
                }
                if (objects[i][10]++ >= 16) {
                    setState(i, 6, 2);
                    objects[i][18] = objects[i][19] = 0;
                }
                break;
            // Captured in a cutscene: it moves toward its partner at 2 px per frame until its
            // animation stops.
            case 13: {
                lastPosX = objects[i][4];
                frameCounter = objects[i][5];
                // When its animation stops it is removed, raising event 64. Full updates resume
                // (control bit 0x20 cleared) and livesLeft drops by one; at 0 the level fails.
                if (objects[i][22] == 0) {
                    setFlagForObject(i, 64);
                    objects[i][9] |= 1; // To remove
                    controlFlags &= ~32;
                    livesLeft--;
                    if (livesLeft == 0) {
                        endLevel(3, true);
                        break;
                    }
                    // Unless level flag 0x20000 is set, text 74 shows when one remains; otherwise
                    // the count is followed by text 75.
                    if ((levelFlags & (1 << 17)) == 0) {
                        if (livesLeft == 1) {
                            showMessage(Engine.getText(74));
                            break;
                        }
                        String suffix = Engine.getText(75);
                        showMessage(livesLeft + suffix);
                    }
                    break;
                }
                int o;
                if ((o = objects[i][14]) != -1) {
                    objects[i][4] = approach(objects[i][4], objects[o][4], 512);
                    objects[i][5] = approach(objects[i][5], objects[o][5], 512);
                }
                break;
            }
            // Dying: once animation flag 0x10 appears it falls off screen, and deathCount counts
            // it.
            case 30:
                lastPosX = objects[i][4];
                frameCounter = objects[i][5];
                if ((objects[i][29] & 16) != 0) {
                    objects[i][18] = 0;
                    objects[i][19] = -2048;
                    objects[i][2] = 31;
                    deathCount++;
                }
                break;
            // Removed 1.5 screens below the camera, raising event 8192.
            case 31:
                objects[i][5] += objects[i][19];
                objects[i][19] += 256;
                if ((objects[i][5] >> 8) - cameraY > viewHeight * 3 / 2) {
                    setFlagForObject(i, 8192);
                    objects[i][9] |= 1; // To remove
                }
                break;
            default:
                break;
        }
        enterZone(i);
        countRegionUse(i);
    }

    /**
     * Turns an object's triggered bit 0x10000 on or off. Flag 0x4 inverts the request, and sound
     * 24 plays only on a real change.
     */
    private static void setMirror(int i, boolean d) {
        if ((objects[i][9] & 4) != 0) {
            d = !d;
        }
        int old = objects[i][9];
        int nw = old;
        if (d) {
            nw |= 65536;
        } else {
            nw &= ~65536;
        }
        if (old != nw) {
            objects[i][9] = nw;
            MainScreen.playSfx(24);
        }
    }

    /**
     * Places a carried object relative to its carrier. By default it sits 3 px to one side and 13
     * px up; objects flagged 0x200 sit 20 px up and centered. Some carried animations move it
     * smoothly at 2 px per frame or shift it; it takes the carrier's facing.
     */
    private static void attachToParent(int i) {
        int o = objects[i][16];
        int smooth = 0;
        int offY = 3328;
        int offX = 768;
        if ((objects[i][9] & 512) != 0) {
            offY = 5120;
            offX = 0;
        }
        switch (getAnimIndex(i)) {
            case 3:
            case 10:
                smooth = 1;
                break;
            case 7:
                smooth = 1;
                offY = 0;
                break;
            case 8:
            case 9:
                offY = 0;
                offX = 3072;
                break;
            default:
                break;
        }
        // Offsets mirror with the carrier's facing, flag 0x20.
        if ((objects[o][9] & 32) != 0) {
            offX = -offX; // Mirror when the parent faces left
        }
        if (smooth != 0) {
            objects[i][4] = approach(objects[i][4], objects[o][4] - offX, 512);
            objects[i][5] = approach(objects[i][5], objects[o][5] - offY, 512);
        } else {
            objects[i][4] = objects[o][4] - offX;
            objects[i][5] = objects[o][5] - offY;
        }
        objects[i][9] = (objects[i][9] & ~32) | (objects[o][9] & 32);
    }

    /**
     * Sets state and, for types with animations (0x100), the animation at the type's base plus
     * anim.
     */
    private static void setState(int i, int s, int anim) {
        objects[i][2] = s;
        // Flight states record the start height in slot 11 and reset the step counter.
        if (s == 6 || s == 7) {
            objects[i][11] = objects[i][5];
            objects[i][10] = 0;
        }
        // Dying objects leave collisions (0x400). Types 10 and 13 drop their load; detachSprite
        // sets state 0, so state 30 is written again.
        if (s == 30) {
            objects[i][9] |= 1024;
            if (objects[i][0] == 10 || objects[i][0] == 13) {
                detachSprite(i);
                objects[i][2] = s;
            }
        }
        if ((objects[i][9] & 256) != 0) {
            anim += LevelData.objectTypes[objects[i][0]][5];
            setAnimation(i, anim);
        }
    }

    /**
     * Sets a relative animation; a carrier in state 4 also gives its load the matching frame.
     */
    private static void setActionState(int i, int action) {
        setFrame(i, action);
        if (objects[i][2] == 4) {
            int o = objects[i][16];
            switch (action) {
                case 8:
                    setFrame(o, 8);
                    break;
                case 9:
                    setFrame(o, 9);
                    break;
                case 21:
                    setFrame(o, 4);
                    break;
                case 22:
                    setFrame(o, 5);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Relative animation: the type's base animation (objectTypes column 5) plus frame.
     */
    private static void setFrame(int i, int frame) {
        setAnimation(i, LevelData.objectTypes[objects[i][0]][5] + frame);
    }

    /**
     * Inverse of setFrame; 0 means the type's first animation is showing.
     */
    private static int getAnimIndex(int i) {
        return objects[i][22] - LevelData.objectTypes[objects[i][0]][5];
    }

    /**
     * Left / right movement controls with acceleration and deceleration.
     */
    private static boolean applyHorizontalInput(int i, int fr, boolean checkHoles) {
        // Applies left or right input with acceleration; returns true only when stopped at a gap
        // edge with checkHoles set. Left sets moving and left facing (0x100020) and right clears
        // facing. Speed changes 128 per frame up to 1024 (4 px); reversing drops it to 0 at once.
        objects[i][9] &= ~1048576;
        // Control bit 2 ignores direction keys, so only the slow-down below runs.
        if ((controlFlags & 2) == 0) {
            if ((fr & (1 | 65536)) != 0) {
                objects[i][9] |= 1048608;
                objects[i][18] = clamp(objects[i][18] - 128, -1024, 0);
                return moveHorizontal(i, checkHoles, objects[i][18]);
            }
            if ((fr & (2 | 262144)) != 0) {
                objects[i][9] |= 1048576;
                objects[i][9] &= ~32;
                objects[i][18] = clamp(objects[i][18] + 128, 0, 1024);
                return moveHorizontal(i, checkHoles, objects[i][18]);
            }
        }
        // Without input, speed falls by 256 per frame. Example: 384 gives 128, then 0.
        if (objects[i][18] != 0) { // Inertia
            if (objects[i][18] > 0) {
                objects[i][18] = clamp(objects[i][18] - 256, 0, 1024);
            } else {
                objects[i][18] = clamp(objects[i][18] + 256, -1024, 0);
            }
            return moveHorizontal(i, checkHoles, objects[i][18]);
        }
        return false;
    }

    /**
     * Moves by dx, checking 4 px either side of the center against the world edges and solid
     * tiles. Walls snap the object back, set bounce flag 0x8000 and return false. With checkHoles,
     * a missing floor under the leading edge also snaps back, and the call returns true.
     */
    private static boolean moveHorizontal(int i, boolean checkHoles, int dx) {
        // Animation flag 0x4 in slot 29 locks movement, as during a teleport.
        if ((objects[i][29] & 4) != 0) {
            return false;
        }
        objects[i][4] += dx;
        int tolerance = 1024;
        int checkX1 = objects[i][4] - tolerance;
        int checkX2 = objects[i][4] + tolerance;
        if (checkX1 < 0 || checkX2 >= worldLimitX) {
            snapToTile(i, dx, tolerance);
            objects[i][9] |= 32768;
            return false;
        }
        if (((getTileFlags(checkX1, objects[i][5]) | getTileFlags(checkX2, objects[i][5])) & 1) != 0) {
            snapToTile(i, dx, tolerance);
            objects[i][9] |= 32768; // Bouncing off the wall
            return false;
        }
        // The floor test is one pixel below the feet on the leading edge.
        if (checkHoles) {
            int tx;
            if (dx < 0) {
                tx = checkX1;
            } else {
                tx = checkX2;
            }
            if ((getTileFlags(tx, objects[i][5] + 256) & 1) == 0) {
                snapToTile(i, dx, tolerance); // Do not walk into open gaps
                return true;
            }
        }
        return false;
    }

    /**
     * Undoes the move and aligns to the tile of the previous position: right against the tile's
     * last unit minus off, left against its start plus off. Example: previous x 0x5A00, moving
     * right with off 0x400, gives 0x5BFF.
     */
    private static void snapToTile(int i, int dx, int off) {
        int p = objects[i][4] - dx;
        if (dx > 0) {
            objects[i][4] = (p & ~0xFFF | 0xFFF) - off;
        } else {
            objects[i][4] = (p & ~0xFFF) + off;
        }
    }


    // Applies gravity to one object and resolves its landing; positions are fixed-point with 4096 units per tile.
    private static boolean moveSprite(int element, boolean dropOnly) {
        // Vertical step with gravity; true means the object came to rest or must stop, false means
        // it keeps moving. The saved position lets it step back on a ceiling hit.
        int saveX = objects[element][4];
        int saveY = objects[element][5];
        // Objects flagged 0x80, unless dropped straight (state 7), break blocks flagged 0x40.
        boolean wasOnStair = (objects[element][9] & 0x80) != 0 && objects[element][2] != 7;

        // The aim object follows the rules of the type it previews (slot 17).
        int cType = objects[element][9];
        if (objects[element][0] == 1)
            cType = LevelData.objectTypes[objects[element][17]][6];

        // Gravity adds 128 per frame up to 3840 (15 px per frame).
        objects[element][5] += objects[element][19];
        objects[element][19] += 128;
        if (objects[element][19] > 3840) objects[element][19] = 3840;

        int newY = objects[element][5];
        // Slot 11 tracks the highest point reached; fall distances are measured from it.
        if (objects[element][5] < objects[element][11])
            objects[element][11] = objects[element][5];

        if (objects[element][5] < 0) objects[element][5] = 0;
        else if (objects[element][5] >= baseDelay)
        {
            // Falling out of the map kills a unit. An object flagged 0x200 dies and its thrower
            // shows label 167; other objects are removed. The preview records 8.
            if (objects[element][0] == 10)
            {
                objects[element][19] = 0;
                setState(element, 30, 15);
                return false;
            }

            if ((cType & 0x200) != 0)
            {
                objects[element][19] = 0;
                if (objects[element][0] != 1)
                {
                    setState(element, 30, 15);
                    int link;
                    if ((link = objects[element][14]) != -1) spawnLabel(link, 167);
                }
                moveLimit = 8;
                return false;
            }

            if (objects[element][0] != 1) objects[element][9] |= 1;
            moveLimit = 8;
            return false;
        }

        int checkY = objects[element][5];
        short tile;
        // Solid tile at the new height; the aim object ignores tiles flagged 0x40 here.
        if (((tile = getTileFlags(saveX, objects[element][5])) & 1) != 0
                && !(objects[element][0] == 1 && (tile & 0x40) != 0))
        {
            // A breaker smashes the tile and keeps falling; a type-18 object arms and stops, and
            // the preview records 5.
            if (wasOnStair && breakBlockAt(saveX, checkY))
            {
                if (objects[element][0] == 18) { startBomb(element); return true; }
                if (objects[element][0] == 1 && objects[element][17] == 18) { moveLimit = 5; return true; }
                return false;
            }

            // Moving up or slowly when hitting: back to the saved height with no vertical speed.
            // Types 17 and 18 stop, type 18 also arming; the preview records 5 for them.
            if (objects[element][19] < 128)
            {
                objects[element][5] = saveY;
                objects[element][19] = 0;
                if (objects[element][0] == 17) return true;
                if (objects[element][0] == 18) { startBomb(element); return true; }
                int carried;
                if (objects[element][0] == 1 && ((carried = objects[element][17]) == 17 || carried == 18)) { moveLimit = 5; return true; }
                return false;
            }

            if (wasOnStair && breakBlockAt(saveX, checkY))
            {
                if (objects[element][0] == 18) { startBomb(element); return true; }
                if (objects[element][0] == 1 && objects[element][17] == 18) { moveLimit = 5; return true; }
                return false;
            }

            // Settles on the surface; the aim object may stop inside a tile flagged 0x40.
            if (objects[element][0] != 1) dropToGround(element);
            else riseToSurface(element);

            // Tiles 0x400 always bounce. Tiles 0x100 bounce only at landing speed 1280 (5 px per
            // frame) or more. A tile owned by an object (bit 0x80 in blockMap) shows that object's
            // frame 1.
            if ((tile & 0x500) != 0)
            {
                if ((tile & 0x100) != 0) dropOnly = objects[element][19] >= 1280;
                if ((tile & 0x400) != 0) dropOnly = true;
                byte regionId;
                if (objects[element][0] != 1 && ((regionId = getTileId(saveX, newY)) & 0x80) != 0)
                    setFrame(regionId & 0x7f, 1);
            }

            // Landing with bounce rules: sets the landed flag 0x2000000 for collisions.
            if (dropOnly)
            {
                objects[element][9] |= 0x2000000;
                if ((cType & 0x200) != 0)
                {
                    int fallDistance;
                    // Objects flagged 0x200 die after falling more than 20224 units (79 px) onto
                    // ordinary ground; otherwise the height reference resets to here.
                    if ((fallDistance = objects[element][5] - objects[element][11]) > 20224 && (tile & 0x500) == 0)
                    {
                        objects[element][19] = 0;
                        if (objects[element][0] != 1)
                        {
                            setState(element, 30, 15);
                            int link;
                            if ((link = objects[element][14]) != -1) spawnLabel(link, 167);
                        }
                        moveLimit = 8;
                        return true;
                    }
                    objects[element][11] = objects[element][5];
                }

                // A 0x400 tile reflects the speed: 1024 gives -768. A 0x100 tile launches at -768.
                // Type 20 bounces at half speed, at least -1024; others at a quarter.
                if ((tile & 0x400) != 0 && objects[element][2] != 7)
                {
                    objects[element][19] = 256 - objects[element][19];
                    if (objects[element][0] != 1) MainScreen.playSfx(23);
                }
                else if ((tile & 0x100) != 0 && objects[element][2] != 7) objects[element][19] = -768;
                else
                {
                    if (objects[element][0] == 20 && objects[element][2] == 6
                            || objects[element][0] == 1 && objects[element][17] == 20)
                    {
                        int bounce;
                        if ((bounce = -(objects[element][19] >> 1)) > -1024) bounce = -1024;
                        objects[element][19] = bounce;
                        return false;
                    }
                    objects[element][19] = -(objects[element][19] >> 2);
                }

                // A rebound weaker than 1 px per frame stops the object (preview records 1); a
                // type-18 object landing on plain ground arms.
                if (objects[element][19] > -256)
                {
                    objects[element][19] = 0;
                    moveLimit = 1;
                    if (objects[element][0] == 18 && objects[element][2] != 7 && (tile & 0x500) == 0)
                        startBomb(element);
                    return true;
                }
                // Otherwise still bouncing: a type-18 object on plain ground arms and stops; the
                // preview records 6.
                if ((tile & 0x500) == 0)
                {
                    if (objects[element][0] == 18 && objects[element][2] != 7) { startBomb(element); return true; }
                    if (objects[element][0] == 1 && objects[element][17] == 18) { moveLimit = 6; return true; }
                }
                return false;
            }

            // No bounce rules. With speed at least 128 here, the result is zero or negative, so
            // the object comes to rest with the preview recording 1.
            objects[element][19] = -(objects[element][19] - 128 >> 2);
            if (objects[element][19] < 256)
            {
                objects[element][19] = 0;
                moveLimit = 1;
                return true;
            }
        }

        return false;
    }

    /**
     * True when the target is alive, on the same tile row, ahead of the observer's facing, and no
     * solid tile lies between them, including both end tiles.
     */
    private static boolean canSeeSprite(int observer, int target)
    {
        if (objects[target][2] == 30) return false;

        int tileY = objects[observer][5] >> 12;
        if (tileY != objects[target][5] >> 12) return false;

        int observerTileX = objects[observer][4] >> 12;
        int targetTileX   = objects[target][4] >> 12;
        int fromX;
        int toX;

        // Facing left (0x20) scans from target to observer, otherwise from observer to target; a
        // target behind gives fromX > toX.
        if ((objects[observer][9] & 0x20) != 0) { fromX = targetTileX; toX = observerTileX; }
        else { fromX = observerTileX; toX = targetTileX; }

        if (fromX > toX) return false;
        if (fromX < 0) fromX = 0;
        if (toX > mapWidth) toX = mapWidth - 1;

        for (int tx = fromX; tx <= toX; tx++)
            if ((tileFlags[tx][tileY] & 1) != 0) return false;

        return true;
    }

    /**
     * Arms a bomb once, with slot 30 as the timer or a per-type default: 200 frames for type 16,
     * 60 for type 17, otherwise 1, which explodes on the next countdown.
     */
    private static void startBomb(int element)
    {
        int[] elem;
        // Objects landing in the first four frames of a level do not arm.
        if (animFrame < 4) return;

        elem = objects[element];
        if ((elem[9] & 0x10000) == 0)
        {
            new StringBuffer().append("Start Bomb: ").append(element).toString();
            elem[9] |= 0x10000;

            int timer = 1;
            if (elem[30] > 0) timer = elem[30];
            else switch (elem[0])
            {
                case 16: timer = 200; break;
                case 17: timer = 60; break;
                default: break;
            }

            elem[6] = timer;
            elem[8] = 0;
        }
    }

    /**
     * Explosion: removes the bomb (type 14 keeps falling instead), focuses the camera, and clears
     * breakable blocks within 24 px sideways and one tile row up or down. Objects flagged
     * 0x10000000 inside a 48-pixel square are hit.
     */
    private static void detonate(int element)
    {
        int[] elem = objects[element];
        if (objects[element][0] != 14) objects[element][9] |= 0x01;

        int expX = elem[4], expY = elem[5];
        lastPosX = expX; frameCounter = expY;
        EffectManager.spawnEffect(7, expX, expY - 2048, 0, 0);
        MainScreen.playSfx(19);

        // Example: x 0x5800 gives tile columns 4 to 7.
        int tileExpMinX = expX - 6144 >> 12;
        int tileExpMaxX = expX + 6144 >> 12;
        if (tileExpMinX < 0) tileExpMinX = 0;
        if (tileExpMaxX >= mapWidth) tileExpMaxX = mapWidth - 1;

        int centerY = expY >> 12;
        for (int y = centerY - 1; y <= centerY + 1; y++)
        {
            if (y < 0 || y >= mapHeight) continue;
            for (int x = tileExpMinX; x <= tileExpMaxX; x++)
            {
                // Any breakable type (0x20, 0x40, 0x800) counts. Removing a block clears all its
                // tiles' flags, so its other tiles are skipped afterwards.
                int mask = tileFlags[x][y] & 0x860;
                if (mask == 0) continue;
                byte botId = blockMap[x][y];
                // Bit 0x80 rejects -1 and entries owned by objects or removed tiles.
                if ((botId & 128) != 0) continue;
                spawnBlockDebris(botId, expX, expY, mask);
                setBlockRemoved(botId, true);
                blocks[botId][0] &= ~1;
            }
        }

        for (int i = activeHead; i != -1; i = objects[i][3])
        {
            // The bomb itself and objects already dying are skipped.
            if (element == i || (objects[i][9] & 0x10000000) == 0 || objects[i][2] >= 30) continue;
            int dx = objects[i][4] - expX;
            if (dx <= -6144 || dx >= 6144) continue;
            int dy = objects[i][5] - expY;
            if (dy <= -6144 || dy >= 6144) continue;
            switch (objects[i][0])
            {
                case 10:
                case 11:
                case 12:
                case 13: setState(i, 30, 16); break;
                case 14: setState(i, 30, 1); break;
                case 16:
                case 17:
                // Bombs get timer 0 and go off on their next countdown, which chains explosions.
                case 18: objects[i][9] |= 0x10000; objects[i][6] = 0; break;
                default: releaseSprite(i); break;
            }
        }
    }

    /**
     * Moves down 1 px at a time into ground (flags 0x61), then up until just above it. At the map
     * bottom it stops one pixel higher.
     */
    private static void dropToGround(int elem)
    {
        int[] obj = objects[elem];
        while ((getTileFlags(obj[4], obj[5]) & 0x61) == 0)
        {
            obj[5] += 256;
            if (obj[5] >= baseDelay) { obj[5] -= 256; return; }
        }
        while ((getTileFlags(obj[4], obj[5]) & 0x61) != 0)
        {
            obj[5] -= 256;
            if (obj[5] < 0) break;
        }
    }

    /**
     * Like dropToGround but using only the solid bit; rising stops inside a 0x40 tile, so the aim
     * object can rest in a breakable tile.
     */
    private static void riseToSurface(int elem)
    {
        int[] obj = objects[elem];
        while ((getTileFlags(obj[4], obj[5]) & 1) == 0)
        {
            obj[5] += 256;
            if (obj[5] >= baseDelay) { obj[5] -= 256; return; }
        }

        boolean done = false;
        while (!done)
        {
            short tf = getTileFlags(obj[4], obj[5]);
            if ((tf & 1) == 0 || (tf & 0x40) != 0) { done = true; continue; }
            obj[5] -= 256;
            if (obj[5] < 0) done = true;
        }
    }

    /**
     * Keeps the object 4 px inside the world, then nudges it 1 px at a time out of walls on either
     * side.
     */
    private static void pushOutOfWalls(int elem)
    {
        final int WALL_MARGIN = 1024;

        if (objects[elem][4] < WALL_MARGIN) objects[elem][4] = WALL_MARGIN;
        else if (objects[elem][4] >= worldLimitX - WALL_MARGIN) objects[elem][4] = worldLimitX - WALL_MARGIN - 256;

        while ((getTileFlags(objects[elem][4] - WALL_MARGIN, objects[elem][5]) & 1) != 0)
            objects[elem][4] += 256;

        while ((getTileFlags(objects[elem][4] + WALL_MARGIN, objects[elem][5]) & 1) != 0)
            objects[elem][4] -= 256;
    }

    /**
     * Flags of the tile holding a fixed-point position; outside the map it returns the nearest
     * edge tile's flags.
     */
    private static short getTileFlags(int x, int y)
    {
        int tx = x >> 12, ty = y >> 12;
        if (tx < 0) tx = 0; if (tx >= mapWidth) tx = mapWidth - 1;
        if (ty < 0) ty = 0; if (ty >= mapHeight) ty = mapHeight - 1;
        return tileFlags[tx][ty];
    }

    /**
     * blockMap entry at a fixed-point position, or -1 outside the map.
     */
    private static byte getTileId(int x, int y)
    {
        int tx = x >> 12, ty = y >> 12;
        if (tx < 0 || tx >= mapWidth) return -1;
        if (ty < 0 || ty >= mapHeight) return -1;
        return blockMap[tx][ty];
    }

    // Writes the flags into the object's tile and its neighbour: left for types 8 and 9, above otherwise.
    private static void setTileFlags(int element, int flags)
    {
        int tx = objects[element][4] >> 12;
        int ty = objects[element][5] >> 12;
        int type = objects[element][0];
        boolean dir = type == 8 || type == 9;

        // Replaces the flags rather than adding to them.
        tileFlags[tx][ty] = (short)flags;
        if (dir) tileFlags[tx - 1][ty] = (short)flags;
        else tileFlags[tx][ty - 1] = (short)flags;
    }

    /**
     * One-shot regions: the first object inside region i turns it off and raises event 256 << i
     * (256, 512 or 1024) for its group.
     */
    private static void enterZone(int element)
    {
        int px = objects[element][4] >> 8;
        int py = objects[element][5] >> 8;

        for (int i = 0; i < 3; i++)
        {
            if (doorStates[i][0] == -1) continue;
            if (px < doorStates[i][0] || px > doorStates[i][2]) continue;
            if (py < doorStates[i][1] || py > doorStates[i][3]) continue;

            doorStates[i][0] = -1;
            setFlagForObject(element, 256 << i);
        }
    }

    /**
     * Index of the first active region holding the object's pixel position, or -1; regions stay
     * active.
     */
    private static int findZoneIndex(int element)
    {
        int px = objects[element][4] >> 8;
        int py = objects[element][5] >> 8;

        for (int i = 0; i < 3; i++)
        {
            if (doorStates[i][0] == -1) continue;
            if (px < doorStates[i][0] || px > doorStates[i][2]) continue;
            if (py < doorStates[i][1] || py > doorStates[i][3]) continue;
            return i;
        }
        return -1;
    }

    /**
     * Refreshes slot 20 of every active object.
     */
    private static void updateZoneIndices()
    {
        int i = activeHead;
        while (i != -1) { objects[i][20] = findZoneIndex(i); i = objects[i][3]; }
    }

    /**
     * Counts pool members per group (slot 13) across the active and deferred lists.
     */
    private static void countSpriteTypes()
    {
        int i;
        for (i = 0; i < 16; i++) spriteTypeCounts[i] = 0;
        i = activeHead; while (i != -1) { spriteTypeCounts[objects[i][13]]++; i = objects[i][3]; }
        i = deferredHead; while (i != -1) { spriteTypeCounts[objects[i][13]]++; i = objects[i][3]; }
    }

    /**
     * Tests each pair of active objects once, skipping those flagged 0x400, and applies the rule
     * of the lower type number in the pair. Afterwards collectibles and bonus targets are handled
     * for any pair.
     */
    private static void resolveCollisions()
    {
        // Recomputed each frame from overlaps.
        blocked = false;

        int i = activeHead;
        while (i != -1)
        {
            if ((objects[i][9] & 0x400) != 0) { i = objects[i][3]; continue; }

            int j = objects[i][3];
            while (j != -1)
            {
                if ((objects[j][9] & 0x400) != 0) { j = objects[j][3]; continue; }

                int x1 = objects[i][4];
                int y1 = objects[i][5];
                int x2 = objects[j][4];
                int y2 = objects[j][5];
                // Horizontal reach is the sum of both half widths (objectTypes column 0); each
                // object spans from y minus its height (column 1) up to y.
                int d1 = (LevelData.objectTypes[objects[i][0]][0] + LevelData.objectTypes[objects[j][0]][0]) << 8;
                int d2 = LevelData.objectTypes[objects[i][0]][1] << 8;
                int d3 = LevelData.objectTypes[objects[j][0]][1] << 8;
                // a carried object collides at its carrier's position
                if (objects[i][2] == 8) { int holder = objects[i][16]; x1 = objects[holder][4]; y1 = objects[holder][5]; d1 += 1280; }
                if (objects[j][2] == 8) { int holder = objects[j][16]; x2 = objects[holder][4]; y2 = objects[holder][5]; d1 += 1280; }

                int d4;
                if ((d4 = x1 - x2) > -d1 && d4 < d1 && y1 > y2 - d3 && y2 > y1 - d2)
                {
                    int o1, o2;
                    // o1 gets the lower type, so each rule is written once.
                    if (objects[i][0] < objects[j][0]) { o1 = i; o2 = j; }
                    else { o1 = j; o2 = i; }

                    switch (objects[o1][0])
                    {
                        // A switch is pressed by types 10, 27, 14 or anything flagged 0x800, but
                        // not by an object in flight unless it landed last update.
                        case 3: case 4: case 5: case 6:
                        {
                            int otherType = objects[o2][0];
                            int otherFlags = objects[o2][9];
                            if (otherType != 10 && otherType != 27 && otherType != 14 && (otherFlags & 0x800) == 0
                                    || (objects[o2][2] == 6 || objects[o2][2] == 7) && (objects[o2][9] & 0x2000000) == 0) break;
                            objects[o1][9] |= 0x10000;
                            break;
                        }

                        case 7: case 8: case 9:
                            // An open shutter with a unit, type 14 or 0x800 object inside cannot
                            // close this frame.
                            if (objects[o1][2] == 10)
                            {
                                int otherType = objects[o2][0];
                                int otherFlags = objects[o2][9];
                                if (otherType != 10 && otherType != 14 && (otherFlags & 0x800) == 0) break;
                                objects[o1][9] |= 0x1000000;
                            }
                            break;

                        case 10:
                        {
                            // Units and carryable objects (0x800).
                            if ((objects[o2][9] & 0x800) != 0)
                            {
                                if (o1 == playerIndex) blocked = true;

                                if (objects[o1][2] == 0 || objects[o1][2] == 2)
                                {
                                    // An idle unit catches a falling object from above, unless it
                                    // is the thrower's own fresh throw.
                                    if (objects[o2][2] == 6 && objects[o2][5] < objects[o1][5])
                                    {
                                        boolean canGrab = true;
                                        if (objects[o2][14] == o1 && (objects[o2][9] & 0x800000) != 0) canGrab = false;
                                        if (canGrab)
                                        {
                                            // Control moves to the catcher only if no key in mask
                                            // 0x15400f is held.
                                            if ((MainScreen.keysPrevious & 0x15400f) == 0) { playerIndex = o1; activeCount = 0; }
                                            linkSprites(o1, o2);
                                            // A caught 0x200 object shows label 166 on object i.
                                            if ((objects[o2][9] & 0x200) != 0) spawnLabel(i, 166);
                                        }
                                    }
                                    else if (o1 == playerIndex && (MainScreen.keysChanged & 0x4004) != 0)
                                    {
                                        // Pickup with a key in mask 0x4004: within 2 px of height,
                                        // from an idle object or a carrier, whose load is taken.
                                        // Type 16 arms when lifted.
                                        int dy = y1 - y2;
                                        if (dy < 0) dy = -dy;
                                        if (dy <= 512 && (objects[o2][2] == 4 || objects[o2][2] == 0))
                                        {
                                            int detached;
                                            if ((detached = detachSprite(o2)) != -1) linkSprites(o1, detached);
                                            else linkSprites(o1, o2);
                                            if (objects[o2][0] == 16) startBomb(o2);
                                            MainScreen.keysChanged = 0;
                                        }
                                    }
                                }
                            }

                            // Type 27 idle kills a flying unit, pushes a climbing unit 3 px away,
                            // and shoves others 4 px back; a flying 27 kills the unit.
                            if (objects[o2][0] == 27)
                            {
                                if (objects[o2][2] == 0)
                                {
                                    if (objects[o1][2] == 6)
                                    {
                                        EffectManager.spawnEffect(7, objects[o1][4], objects[o2][5], 0, 0);
                                        setState(o1, 30, 16);
                                        setFrame(o2, 4);
                                    }
                                    if (objects[o1][2] == 3)
                                    {
                                        if (objects[o1][5] > objects[o2][5]) objects[o1][5] += 768;
                                        else objects[o1][5] -= 768;
                                    }
                                    if (objects[o1][2] != 30)
                                    {
                                        if ((objects[o1][9] & 0x20) == 0) moveHorizontal(o1, true, -1024);
                                        else moveHorizontal(o1, true, 1024);
                                    }
                                }
                                if (objects[o2][2] == 6)
                                {
                                    EffectManager.spawnEffect(7, objects[o1][4], objects[o2][5], 0, 0);
                                    setState(o1, 30, 16);
                                }
                            }

                            // The player enters a linked teleporter with a key in mask 0x4004:
                            // movement locked, teleporter state 19 holding the unit.
                            if (objects[o2][0] == 26 && (objects[o1][2] == 0 || objects[o1][2] == 4) && o1 == playerIndex
                                    && (MainScreen.keysChanged & 0x4004) != 0 && objects[o2][14] != -1)
                            {
                                MainScreen.keysChanged &= ~0x4004;
                                objects[o1][29] |= 4;
                                setState(o2, 19, 1);
                                objects[o2][16] = o1;
                            }

                            int otherState;
                            // Type 14 catches a unit: the unit dies and type 14 recovers in state
                            // 12.
                            if (objects[o2][0] == 14 && ((otherState = objects[o2][2]) == 0 || otherState == 11))
                            {
                                setState(o1, 30, 18);
                                setState(o2, 12, 7);
                            }
                            break;
                        }

                        case 11: case 12: case 13:
                            switch (objects[o2][0])
                            {
                                case 14:
                                {
                                    int otherState = objects[o2][2];
                                    if (otherState != 0 && otherState != 11) break;
                                    setState(o1, 30, 18);
                                    setState(o2, 12, 7);
                                    break;
                                }

                                // An idle, empty-handed type 13 picks up an idle 15 or 19 within 2
                                // px of height.
                                case 15: case 19:
                                    if (objects[o1][0] == 13 && objects[o1][2] == 0
                                            && objects[o1][17] == 0 && objects[o2][2] == 0)
                                    {
                                        int dy = y1 - y2;
                                        if (dy < 0) dy = -dy;
                                        if (dy <= 512) linkSprites(o1, o2);
                                    }
                                    break;

                                case 26:
                                    // An idle type 13 that has walked over 6 frames enters an idle
                                    // teleporter.
                                    if (objects[o1][0] == 13 && objects[o1][2] == 0 && objects[o1][10] > 6 && objects[o2][2] == 0)
                                    {
                                        MainScreen.keysChanged &= ~0x4004;
                                        objects[o1][29] |= 4;
                                        setState(o2, 19, 1);
                                        objects[o2][16] = o1;
                                    }
                                    break;

                                case 27:
                                    if (objects[o2][2] == 0)
                                    {
                                        if (objects[o1][2] == 0)
                                        {
                                            // Walking into an idle 27 from behind turns the enemy
                                            // around and makes the 27 face it.
                                            int dx = objects[o1][4] - objects[o2][4];
                                            if ((objects[o1][9] & 0x20) != 0) dx = -dx;
                                            if (dx < 0)
                                            {
                                                objects[o1][9] ^= 0x20;
                                                if (objects[o1][17] == 0) setFrame(o1, 14);
                                                setFrame(o2, 3);
                                                if ((objects[o1][9] & 0x20) != 0) objects[o2][9] &= ~0x20;
                                                else objects[o2][9] |= 0x20;
                                            }
                                        }
                                        else if (objects[o1][2] == 3)
                                        {
                                            // A climbing enemy is pushed 2 px away vertically.
                                            if (objects[o1][5] > objects[o2][5]) { objects[o1][6] = 128; objects[o1][5] += 512; }
                                            else { objects[o1][6] = 0; objects[o1][5] -= 512; }
                                        }
                                        else if (objects[o1][2] == 6)
                                        {
                                            // A flying enemy dies; its thrower shows label 167.
                                            EffectManager.spawnEffect(7, objects[o1][4], objects[o2][5], 0, 0);
                                            setState(o1, 30, 16);
                                            setFrame(o2, 4);
                                            if (objects[o1][14] != -1) spawnLabel(objects[o1][14], 167);
                                        }
                                    }

                                    if (objects[o2][2] == 6)
                                    {
                                        EffectManager.spawnEffect(7, objects[o1][4], objects[o2][5], 0, 0);
                                        setState(o1, 30, 16);
                                    }
                                    break;

                                // Idle enemy meets idle 28: both enter cutscene state 13 and
                                // control bit 0x20 limits updates to them. The enemy faces the
                                // player.
                                case 28:
                                    if (objects[o1][2] == 0 && objects[o2][2] == 0)
                                    {
                                        detachSprite(o1);
                                        setState(o1, 13, 1);
                                        objects[o1][14] = o2;

                                        if (playerIndex != -1)
                                        {
                                            int facing = (objects[o1][4] < objects[playerIndex][4]) ? 0x20 : 0;
                                            objects[o1][9] = (objects[o1][9] & ~0x20) | facing;
                                        }
                                        setState(o2, 13, 1);
                                        controlFlags |= 0x20;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        // A 15 hitting an idle 27 is used up and the 27 dies.
                        case 15:
                            if (objects[o2][0] == 27 && objects[o2][2] == 0)
                            {
                                releaseSprite(o1);
                                setState(o2, 30, 1);
                                MainScreen.playSfx(20);
                            }
                            break;

                        case 19:
                            if (objects[o2][0] == 25 && objects[o2][2] == 0)
                            {
                                releaseSprite(o1);
                                setState(o2, 10, 1);
                                setTileFlags(o2, 0);
                                objects[o2][9] |= 0x400;
                                objects[aimObject][2] = 0;
                            }
                            break;

                        default:
                            break;
                    }

                    if (objects[o2][0] == 22)
                    {
                        startBomb(o2);
                        if (objects[o1][0] == 20)
                        {
                            addTime(500);
                            short message = addObject(34, objects[i][4], objects[i][5] - 2560);
                            objects[message][1] = 500;
                            objects[o1][2] = 6;
                            objects[o1][19] = -1280;
                            objects[o1][18] += (objects[o1][4] - objects[o2][4]) >> 2;
                            if (objects[o1][18] > 0)
                            { if (objects[o1][18] < 512) objects[o1][18] = 512; }
                            else if (objects[o1][18] > -512) objects[o1][18] = -512;
                        }
                    }
                    else if (objects[o2][0] == 21 && objects[o2][2] != 30)
                    {
                        setState(o2, 30, 1);
                        objects[o2][9] |= 0x400;
                        short message = addObject(34, objects[i][4], objects[i][5] - 2560);
                        objects[message][1] = scoreBonus;
                        addTime(scoreBonus);
                        scoreBonus += 10;
                    }
                }

                j = objects[j][3];
            }

            i = objects[i][3];
        }
    }


    private static void drawActors() {
        drawOffsetX = cameraX - shakeOffsetX;
        drawOffsetY = cameraY - shakeOffsetY;
        focusY = -1;
        focusX = -1;
        for (int d = 0; d < 24; d++) {
            if (d == 21) LevelData.drawBackground();
            for (int idx = bucketHeads[d]; idx != -1; idx = objects[idx][12]) {
                clipToScreen();
                drawSprite(idx);
            }
        }
        graphics.setClip(0, 0, screenWidth, viewHeight);
    }

    /**
     * Draws one object.  For the aiming object this also simulates the
     * trajectory step by step and runs the hit test against other objects.
     */
    private static void drawSprite(int idx) {
        try {
            int attr = objects[idx][9];
            if ((attr & 1) != 0) return;
            if ((objects[idx][29] & 0x80) != 0) return;
            int x = (objects[idx][4] >> 8) - drawOffsetX;
            int y = (objects[idx][5] >> 8) - drawOffsetY;
            int secondaryYOff = (attr & 0x20) != 0 ? 512 : 0;

            if ((attr & 0x100) != 0) {
                drawAnimation(idx, x, y, secondaryYOff);
            } else {
                switch (objects[idx][0]) {

                    case 1:
                        if (objects[idx][2] != 0) {
                            int seqFrame = -animFrame & 3;
                            int savedX = objects[aimObject][4];
                            int savedY = objects[aimObject][5];
                            int savedVx = objects[aimObject][18];
                            int savedVy = objects[aimObject][19];
                            int aimSteps = objects[aimObject][10];
                            objects[aimObject][11] = objects[aimObject][5];
                            moveLimit = 0;
                            boolean done = false;
                            int steps = 0;

                            while (!done) {
                                boolean moved = moveSprite(aimObject);
                                steps++;
                                if ((seqFrame++ & 3) == 0) {
                                    drawCursor(steps <= aimSteps);
                                }

                                if (objects[aimObject][2] == 5) {
                                    if (steps > objects[aimObject][8] && steps <= aimSteps) {
                                        int hitIdx = -1;
                                        if (!moved) {
                                            done = true;
                                            objects[aimObject][1] = moveLimit;
                                        } else {
                                            // search for an object in the projectile's path
                                            int huntedType = -1;
                                            boolean runSideways = false;
                                            int type = objects[aimObject][17];
                                            if (type == 19) {
                                                huntedType = 25;
                                            } else if (type == 15) {
                                                huntedType = 27;
                                            } else if ((LevelData.objectTypes[type][6] & 0x200) != 0) {
                                                runSideways = true;
                                                huntedType = 27;
                                            }
                                            int priorX = objects[idx][4];
                                            int priorY = objects[idx][5];
                                            int priorHalfWidth = LevelData.objectTypes[type][0];
                                            int priorHeight = LevelData.objectTypes[type][1];

                                            for (int probe = activeHead; probe != -1; probe = objects[probe][3]) {
                                                int[] obj = objects[probe];
                                                int kind = obj[0];
                                                if (runSideways && (kind == 30 || kind == 29)) {
                                                    if (kind == 29) {
                                                        if (priorY > obj[5]) {
                                                            moveLimit = 9;
                                                            done = true;
                                                        }
                                                    } else if (kind == 30 && priorX < obj[4]) {
                                                        moveLimit = 9;
                                                        done = true;
                                                    }
                                                }
                                                if ((obj[9] & 0x400) == 0 && (kind == 10 || kind == huntedType)) {
                                                    int hitX = obj[4];
                                                    int hitY = obj[5];
                                                    int reachX = priorHalfWidth + LevelData.objectTypes[kind][0] << 8;
                                                    int dx;
                                                    if ((dx = priorX - hitX) > -reachX && dx < reachX && hitY > priorY - (priorHeight << 8)
                                                            && priorY > hitY - (LevelData.objectTypes[kind][1] << 8)) {
                                                        if (kind == 10) {
                                                            if (probe == objects[aimObject][14]
                                                                    || obj[2] != 0 && obj[2] != 2 && obj[2] != 15) {
                                                                continue;
                                                            }
                                                            moveLimit = 4;
                                                        } else if ((LevelData.objectTypes[type][6] & 0x200) != 0) {
                                                            moveLimit = 9;
                                                        } else {
                                                            moveLimit = 5;
                                                        }
                                                        hitIdx = probe;
                                                        done = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        objects[aimObject][8] = steps;
                                        if (done) {
                                            objects[aimObject][1] = moveLimit;
                                            objects[aimObject][10] = steps;
                                            objects[aimObject][2] = 10;
                                            hitObject = hitIdx;
                                            if (hitObject != -1) {
                                                hitObjectState = objects[hitIdx][2];
                                            }
                                        }
                                    }
                                } else if (steps >= aimSteps) {
                                    // planned step reached: show the hit marker
                                    moveLimit = objects[aimObject][1];
                                    if (moveLimit != 0) {
                                        int markX = (objects[aimObject][4] >> 8) - cameraX;
                                        int markY = (objects[aimObject][5] >> 8) - cameraY;
                                        int blink = animFrame >> 2 & 1;
                                        if (moveLimit >= 8) {
                                            MainScreen.animations[53].drawFrame(graphics, markX, markY, blink, 0);
                                        } else if (moveLimit >= 4) {
                                            MainScreen.animations[54].drawFrame(graphics, markX, markY, blink, 0);
                                        } else {
                                            drawCursor(true);
                                        }
                                        if (hitObject != -1 && objects[hitObject][2] != hitObjectState) {
                                            objects[aimObject][2] = 0;
                                        }
                                    }
                                    done = true;
                                }

                                if (!moved) done = true;
                                if (steps >= aimSteps + stopCount) done = true;
                                if (steps == aimSteps) {
                                    focusX = objects[aimObject][4];
                                    focusY = objects[aimObject][5];
                                }
                            }

                            objects[aimObject][4] = savedX;
                            objects[aimObject][5] = savedY;
                            objects[aimObject][18] = savedVx;
                            objects[aimObject][19] = savedVy;
                        }
                        break;

                    case 29:
                        if (MainScreen.animations[25] == null) {
                            graphics.setColor(-16146722);
                            graphics.fillRect(0, y, screenWidth, viewHeight - y);
                            break;
                        }
                        graphics.setColor(630494);
                        graphics.fillRect(0, y, screenWidth, viewHeight - y);
                        int totalFrames = MainScreen.animations[25].getFrameCount();
                        int frame = objects[idx][8] + 1;
                        if (frame >= totalFrames) frame = 0;
                        objects[idx][8] = frame;
                        for (int hx = 0; hx < screenWidth; hx += 32) {
                            MainScreen.animations[25].drawFrame(graphics, hx, y, frame, 0);
                        }
                        break;

                    case 30:
                        if (MainScreen.animations[26] == null) {
                            graphics.setColor(-829904);
                            graphics.fillRect(0, 0, x, viewHeight);
                            break;
                        }
                        int edgeX = x - 8;
                        if (edgeX > 0) {
                            graphics.setColor(-724236);
                            graphics.fillRect(0, 0, edgeX, viewHeight);
                        }
                        int totalFrames2 = MainScreen.animations[26].getFrameCount();
                        int tileH = MainScreen.animations[26].getFrameHeight();
                        int frame2 = objects[idx][8] + 1;
                        if (frame2 >= totalFrames2) frame2 = 0;
                        objects[idx][8] = frame2;
                        for (int ty = 0; ty < viewHeight; ty += tileH) {
                            MainScreen.animations[26].drawFrame(graphics, edgeX, ty, frame2, 0);
                        }
                        break;

                    case 32:
                        // rising message, removed after 8 frames
                        objects[idx][5] -= 256;
                        objects[idx][4] += 64;
                        int fi = objects[idx][8];
                        MainScreen.imageBanks[0].drawBytes(graphics, dataSlots[fi], x, y, 36, false);
                        objects[idx][10]++;
                        if (objects[idx][10] >= 8) {
                            objects[idx][9] |= 1;
                            freeMessageSlot(fi);
                        }
                        break;

                    case 33:
                        MainScreen.imageBanks[1].drawString(graphics,
                                BitmapFont.slice(cheerText, objects[idx][8], objects[idx][8] + 1),
                                x, y, 33);
                        break;

                    case 34:
                        MainScreen.imageBanks[1].drawString(graphics, "" + objects[idx][1], x, y, 33);
                        break;

                    default:
                        break;
                }
            }

            // overlay sprite, placed by object kind
            if ((objects[idx][9] & 8) != 0) {
                int ox, oy;
                switch (objects[idx][0]) {
                    case 7:  ox = x + 1;  oy = y - 41; break;
                    case 8:  ox = x - 26; oy = y - 8;  break;
                    case 9:  ox = x + 27; oy = y - 8;  break;
                    default: ox = x + 1;  oy = y + 7;  break;
                }
                MainScreen.animations[56].drawFrame(graphics, ox, oy, objects[idx][8], 0);
            }
        } catch (Exception e) {
            (new StringBuffer()).append("DisplayObject:").append(e).toString();
        }
    }

    private static void drawCursor(boolean flag) {
        if (!flag) {
            // gray corner ticks
            int x = (objects[aimObject][4] >> 8) - cameraX;
            int y = (objects[aimObject][5] >> 8) - cameraY;
            graphics.setColor(-8355712);
            graphics.fillRect(x,     y - 1, 2, 1);
            graphics.fillRect(x,     y + 2, 2, 1);
            graphics.fillRect(x - 1, y,     1, 2);
            graphics.fillRect(x + 2, y,     1, 2);
        } else {
            // green box with black border
            int x = (objects[aimObject][4] >> 8) - cameraX;
            int y = (objects[aimObject][5] >> 8) - cameraY;
            graphics.setColor(-16711936);
            graphics.fillRect(x - 1, y - 1, 4, 4);
            graphics.setColor(-16777216);
            graphics.fillRect(x - 1, y - 2, 4, 1);
            graphics.fillRect(x - 1, y + 3, 4, 1);
            graphics.fillRect(x - 2, y - 1, 1, 4);
            graphics.fillRect(x + 3, y - 1, 1, 4);
        }
    }

    /**
     * Place {@code dst} at {@code src} and give it a launch velocity
     * interpolated from the power value in slot 6 of {@code src}.
     */
    private static void copySpriteState(int src, int dst) {
        int ctw = objects[src][6];
        int tHi = ctw >> 3;
        int tLo = ctw & 7;

        int freq = SPEED_TABLE[tHi] * (8 - tLo) + SPEED_TABLE[tHi + 1] * tLo >> 2;
        int angleIdx = ANGLE_TABLE[tHi] * (8 - tLo) + ANGLE_TABLE[tHi + 1] * tLo >> 3;

        objects[dst][4] = objects[src][4];
        objects[dst][5] = objects[src][5];

        objects[dst][18] = sine(angleIdx) * freq >> 3;
        objects[dst][19] = cosine(angleIdx) * freq >> 3;

        // Mirror horizontal velocity if the source object faces the other way.
        if ((objects[src][9] & 32) != 0) {
            objects[dst][18] = -objects[dst][18];
        }
    }

    /**
     * Advance one simulation step for {@code idx}: vertical movement,
     * horizontal movement with bounds, and wall collision.
     *
     * @return {@code false} if the object stopped or was consumed this step
     */
    private static boolean moveSprite(int idx) {
        if (moveSprite(idx, true)) {
            return false;
        }

        objects[idx][4] += objects[idx][18];

        if (objects[idx][4] < 0) {
            objects[idx][18] = -objects[idx][18];
            objects[idx][4] = 0;
        } else if (objects[idx][4] >= worldLimitX) {
            objects[idx][18] = -objects[idx][18];
            objects[idx][4] = worldLimitX - 1;
        }

        int flags = 0;
        short rf = getTileFlags(objects[idx][4], objects[idx][5]);

        if (objects[idx][0] == 1 && (rf & 0x40) != 0) {
            return true;
        }
        if ((objects[idx][9] & 128) != 0 && breakBlockAt(objects[idx][4], objects[idx][5])) {
            rf = 0;
            if (objects[idx][0] == 18) {
                startBomb(idx);
                return false;
            }
            if (objects[idx][0] == 1 && objects[idx][17] == 18) {
                moveLimit = 5;
                return false;
            }
        }

        if ((rf & 1) != 0) {
            snapToTile(idx, objects[idx][18], 0);

            objects[idx][18] = -objects[idx][18];
            if (objects[idx][18] < 0) {
                objects[idx][9] |= 32;
            } else {
                objects[idx][9] &= -33;
            }

            if (objects[idx][0] == 17) {
                return false;
            }
            if (objects[idx][0] == 18) {
                startBomb(idx);
                return false;
            }
            if (objects[idx][0] == 1
                    && ((flags = objects[idx][17]) == 17 || flags == 18)) {
                moveLimit = 5;
                return false;
            }
        }

        return true;
    }

    private static void linkSprites(int carrier, int kind) {
        objects[carrier][16] = kind;
        objects[carrier][17] = objects[kind][0];
        setState(carrier, 4, 20);
        objects[kind][16] = carrier;
        setState(kind, 8, 3);
        setFlagForObject(kind, 0x8);
        if ((objects[kind][9] & 0x200) != 0) {
            setFlagForObject(carrier, 4);
        }
    }

    /**
     * Unlink a carried object from its carrier (if any) and mark it as
     * falling out of play.
     */
    private static void releaseSprite(int idx) {
        if (objects[idx][2] == 8) {
            int carrierIdx = objects[idx][16];
            objects[carrierIdx][16] = -1;
            objects[carrierIdx][17] = 0;
            setState(carrierIdx, 0, 0);
            objects[idx][16] = -1;
        }
        objects[idx][2] = 30;
        objects[idx][9] |= 0x401;
    }

    /**
     * Drop the object carried by {@code carrierIdx}.
     *
     * @return the index of the dropped object, or -1 if nothing was carried
     */
    private static int detachSprite(int carrierIdx) {
        if (objects[carrierIdx][17] == 0) {
            return -1;
        }
        int carriedIdx = objects[carrierIdx][16];
        objects[carriedIdx][16] = -1;
        setState(carriedIdx, 7, 6);
        objects[carriedIdx][19] = 0;
        objects[carriedIdx][18] = 0;
        setFlagForObject(carriedIdx, 0x10);
        objects[carrierIdx][16] = -1;
        objects[carrierIdx][17] = 0;
        setState(carrierIdx, 0, 23);
        return carriedIdx;
    }

    /**
     * Select the next unit of kind 10 that is still in play, scanning the
     * pool cyclically after the current unit.
     *
     * @return false if no other unit was found and the current one is out of play
     */
    private static boolean findNextTarget() {
        int candidate = playerIndex + 1;
        if (candidate >= 64) candidate = 0;

        while (candidate != playerIndex) {
            int sv;
            if (objects[candidate][0] == 10 && (sv = objects[candidate][2]) < 30 && sv != 15) {
                markerTimer = 16;
                chaseTarget = candidate;
                playerIndex = candidate;
                activeCount = 0;
                setFlagForObject(playerIndex, 2);
                return true;
            }
            if (++candidate >= 64) candidate = 0;
        }

        if (objects[playerIndex][2] >= 30) {
            return false;
        }
        return true;
    }

    /**
     * Select the nearest idle unit of kind 10 in the same zone as {@code idx}.
     */
    private static void pickNearestTarget(int idx) {
        int bestDist = 9999999;
        int bestIdx = -1;
        int homeX = objects[idx][4];
        int homeY = objects[idx][5];

        int zone = findZoneIndex(idx);
        objects[idx][20] = zone;
        if (zone == -1) return;

        for (int cs = activeHead; cs != -1; cs = objects[cs][3]) {
            if (objects[cs][0] == 10 && objects[cs][2] == 0
                    && objects[cs][20] == zone) {
                int dx2 = objects[cs][4] - homeX >> 8;
                int dy2 = objects[cs][5] - homeY >> 8;
                int d2 = dx2 * dx2 + dy2 * dy2;
                if (d2 < bestDist) {
                    bestDist = d2;
                    bestIdx = cs;
                    playerIndex = cs;
                    activeCount = 0;
                }
            }
        }

        if (bestIdx != chaseTarget && bestIdx != -1) {
            if (chaseTarget != -1) {
                markerTimer = 16;
                pauseFrames = 16;
            }
            chaseTarget = bestIdx;
        }
    }

    /**
     * Start the level-end timer (if not running) and optionally put every unit
     * of kind 10 into state 13.
     */
    private static void endLevel(int reason, boolean wakeAll) {
        if (endCountdown == 0) {
            endReason = reason;
            endCountdown = 83;
        }
        if (wakeAll) {
            for (int cs = activeHead; cs != -1; cs = objects[cs][3]) {
                if (objects[cs][0] == 10) {
                    setState(cs, 13, 1);
                }
            }
        }
        MainScreen.playMusic(10, false);
    }

    /**
     * Draw the minimap: background, tile grid, objects and a two-colour border.
     *
     * @param scrollX pixel X offset
     * @param scrollY pixel Y offset
     */
    private static void drawOverview(int scrollX, int scrollY) {
        int solidFrame = SOLID_TILE_FRAMES[solidTileStyle];
        int markFrame = MARK_TILE_FRAMES[markTileStyle];

        animTickCount++;
        if (animTickCount >= 16) {
            animTickCount = 0;
            animFrame2++;
            if (animFrame2 > animPeriod) {
                animFrame2 = 0;
            }
        }

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, viewHeight);

        int bgTileW = MainScreen.animations[62].getFrameWidth();
        int bgTileH = MainScreen.animations[62].getFrameHeight();
        graphics.setClip(-scrollX, -scrollY, backgroundWidth, backgroundHeight);
        for (int ty = 0; ty < backgroundHeight; ty += bgTileH) {
            for (int tx = 0; tx < backgroundWidth; tx += bgTileW) {
                MainScreen.animations[62].drawFrame(graphics, tx - scrollX, ty - scrollY, 0);
            }
        }
        graphics.setClip(0, 0, screenWidth, viewHeight);

        for (int ty = 0; ty < mapRows; ty++) {
            for (int tx = 0; tx < mapWidth; tx++) {
                short cellFlags = tileFlags[tx][ty];
                int tileId = -1;
                if ((cellFlags & 0x1000) == 0) {
                    if ((cellFlags & 0x40) != 0) {
                        tileId = 0;
                    } else if ((cellFlags & 0x800) != 0) {
                        tileId = 1;
                    } else if ((cellFlags & 0x20) != 0) {
                        tileId = 2;
                    } else if ((cellFlags & 1) != 0) {
                        tileId = solidFrame;
                    }
                }
                if (tileId >= 0) {
                    MainScreen.animations[61].drawFrame(graphics, tx * 8 - scrollX, ty * 8 - scrollY, tileId, 0);
                }
                if ((cellFlags & 0x10) != 0) {
                    MainScreen.animations[61].drawFrame(graphics, tx * 8 - scrollX, ty * 8 - scrollY, markFrame, 0);
                }
            }
        }

        for (int d = 0; d < 24; d++) {
            for (int idx = bucketHeads[d]; idx != -1; idx = objects[idx][12]) {
                drawSpriteOnScreen(graphics, idx, scrollX, scrollY);
            }
        }

        // white inner border
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(-scrollX - 1, -scrollY - 1, backgroundWidth + 1, 1);
        graphics.fillRect(-scrollX - 1, -scrollY - 1, 1, backgroundHeight + 1);
        graphics.fillRect(-scrollX - 1, -scrollY + backgroundHeight, backgroundWidth + 1, 1);
        graphics.fillRect(-scrollX + backgroundWidth, -scrollY - 1, 1, backgroundHeight + 2);

        // gray outer border
        graphics.setColor(0x8A8A8A);
        graphics.fillRect(-scrollX - 2, -scrollY - 2, backgroundWidth + 3, 1);
        graphics.fillRect(-scrollX - 2, -scrollY - 2, 1, backgroundHeight + 3);
        graphics.fillRect(-scrollX - 2, -scrollY + backgroundHeight + 1, backgroundWidth + 3, 1);
        graphics.fillRect(-scrollX + backgroundWidth + 1, -scrollY - 1, 1, backgroundHeight + 3);
    }

    /**
     * Draw one object on the minimap at 1/32 of its world position.
     */
    private static void drawSpriteOnScreen(Graphics g, int idx, int scrollX, int scrollY) {
        int kind = objects[idx][0];
        int frameIdx = LevelData.objectTypes[kind][4];
        if (kind > 30 || frameIdx == 0) {
            return;
        }

        int screenX = (objects[idx][4] * 8) >> 12;
        int screenY = (objects[idx][5] * 8) >> 12;

        // Objects below the map are skipped.
        if (objects[idx][5] > (mapRows << 12)) {
            return;
        }

        // The current unit bobs up and down.
        if (idx == playerIndex) {
            screenY -= (animTickCount >> 1) & 1;
        }

        int frameFlip = 0;
        if ((kind >= 3 && kind <= 9) || kind == 26) {
            if (objects[idx][8] == animFrame2 && (animTickCount & 2) != 0) return;
            if (kind >= 7 && kind <= 9
                    && (tileFlags[objects[idx][4] >> 12][objects[idx][5] >> 12] & 1) == 0) {
                frameFlip = 1;
            }
        }

        if (kind == 25 && objects[idx][2] != 0) {
            return;
        }

        if (kind == 29) {
            g.setColor(630494);
            g.fillRect(-scrollX, screenY - scrollY, backgroundWidth, backgroundHeight - screenY);
            return;
        }
        if (kind == 30) {
            g.setColor(15947312);
            g.fillRect(-scrollX, -scrollY, screenX, backgroundHeight);
            return;
        }
        MainScreen.animations[frameIdx].drawFrame(g, screenX - scrollX, screenY - scrollY, frameFlip, 0);
    }

    private static void drawSnapshotBar() {
        if (visibleSnapshots > 0) {
            for (int i = 0; i <= maxSnapshots; i++) {
                int x = centerX - snapshotBarHalfWidth + i * snapshotIconStep + (snapshotIconStep >> 1);
                int slot = 0;
                if (i >= maxSnapshots - snapshotCount) {
                    slot = 1;
                }
                MainScreen.animations[90].drawFrame(graphics, x, snapshotBarY, slot, 0);
            }
            int labelX = snapshotBarHalfWidth + (snapshotIconStep * 3 >> 1);
            MainScreen.animations[89].drawFrame(graphics, centerX - labelX, snapshotBarY, 0, 0);
            int frame = (animFrame >> 2) & 3;
            if (deathCount > 0) {
                MainScreen.animations[91].drawFrame(graphics, centerX + labelX, snapshotBarY, frame, 0);
            }
            int valueX = centerX - snapshotBarHalfWidth + snapshotIconStep * (maxSnapshots - selectedSnapshot) + (snapshotIconStep >> 1);
            MainScreen.animations[88].drawFrame(graphics, valueX, snapshotBarY - (snapshotIconHeight >> 1) - ((animFrame >> 1) & 1), 0, 0);
            if (mapCaption != null) {
                MainScreen.imageBanks[0].drawWithOffsets(graphics, mapCaption, valueX, snapshotBarY - snapshotIconHeight, 33, null, 0, 0);
            }
        }
        if (mapTutorialPage > 0) {
            ScrollMenu.drawOverlay();
        }
    }

    /**
     * Load the level script from {@code /s{levelIndex/10}.dat}, entry
     * {@code levelIndex % 10}, and reset the per-level counters.
     */
    private static void loadLevel() {
        openRleStream("/s" + (levelIndex / 10) + ".dat", levelIndex % 10);
        readRleWord(0);
        short count = swapShortBytes((short) readRleWord(0));
        readRleWord(0);
        script = new short[count];
        for (int i = 0; i < count; i++)
            script[i] = swapShortBytes((short) readRleWord(0));
        closeStream();
        scriptLength = (short) script.length;
        score = 0;
        stackDepth = 0;
        heroDirY = 0;
        hitCount = 0;
        comboCount = 0;
        bombCount = 0;
        messageId = -1;
        combo = 0;
        for (int i = 0; i < 16; i++) frameTable[i] = -1;
        for (int i = 0; i < 9; i++) enemyTargets[i][0] = 0;
    }


    // =========================================================================
    // SCRIPT INTERPRETER — one opcode per case; runs until a wait state is set.
    // =========================================================================
    private static void runScript() {
        int ncmd, nt, group, ax, ay;

        if (comboCount > 0) {
            comboCount--;
            if (comboCount == 0) hitCount |= 2;
        }
        if (bombCount > 0) {
            bombCount--;
            if (bombCount == 0) setFlagForObject(playerIndex, -32768);
        }
        if (heroDirY == 256 && (MainScreen.controlFlags & 16) != 0) heroDirY = 0;
        if (heroDirY == 128 && (enemyPositions[flagX][flagY] & flagBits) == flagBits) heroDirY = 0;
        if ((hitCount & heroDirY) != 0) heroDirY = 0;

        dequeueScript();

        while (score < scriptLength && heroDirY == 0) {
            int cmd = script[score++];
            if (cmd < 37) {
                // object creation: tile x, tile y, group follow
                int tileX = script[score++], tileY = script[score++];
                if (tileX == -2) { tileX = (short) (lastY >> 8); tileY = (short) (keyCount >> 8); }
                group = script[score++];
                if (group != 0) purgeRemoved(group);
                heroDirX = activeObject;
                activeObject = addObject(cmd, tileX << 8, tileY << 8);
                objects[activeObject][13] = group;
                if ((objects[activeObject][9] & 512) != 0) livesLeft++;
            } else {
                switch (cmd) {
                    case 100:
                        heroDirY = 1;
                        break;
                    case 101:
                        // GOTO target
                        score = script[score];
                        returnFlags[stackDepth] = 0;
                        break;
                    case 102:
                        // GOSUB target: save return, jump
                        nt = script[score++];
                        returnStack[stackDepth] = (short) score;
                        returnFlags[stackDepth] = 0;
                        stackDepth++;
                        score = (short) nt;
                        break;
                    case 103:
                        // RET
                        stackDepth--;
                        score = returnStack[stackDepth];
                        heroDirY = returnFlags[stackDepth];
                        break;
                    case 104:
                        // LOOP count
                        loopCounts[stackDepth] = script[score++];
                        returnStack[stackDepth] = (short) score;
                        stackDepth++;
                        break;
                    case 105:
                        // ENDLOOP
                        stackDepth--;
                        if (--loopCounts[stackDepth] > 0) {
                            score = returnStack[stackDepth];
                            stackDepth++;
                        }
                        break;
                    case 106:
                        comboCount = script[score++];
                        heroDirY = 2;
                        break;
                    case 107:
                        heroDirY = 256;
                        break;
                    case 108:
                        bombCount = script[score++];
                        break;
                    case 109:
                        score++;
                        break;
                    case 110:
                        targetObject = script[score++];
                        enemyTargets[targetObject][1] = script[score++];
                        enemyTargets[targetObject][2] = script[score++];
                        enemyTargets[targetObject][0] = 0;
                        break;
                    case 111:
                        targetObject = script[score++];
                        enemyTargets[targetObject][0] = 0;
                        break;
                    case 112:
                        // add a condition (group, bits, kind) to the current trigger and clear those bits
                        nt = enemyTargets[targetObject][0]++ * 3;
                        enemyTargets[targetObject][3 + nt] = script[score++];
                        enemyTargets[targetObject][4 + nt] = script[score++];
                        enemyTargets[targetObject][5 + nt] = script[score++];
                        enemyPositions[enemyTargets[targetObject][3 + nt]][enemyTargets[targetObject][5 + nt]] &= (short) (~enemyTargets[targetObject][4 + nt]);
                        break;
                    case 113:
                        // clear a flag and wait until it is set again
                        flagX = script[score++];
                        flagBits = script[score++];
                        flagY = script[score++];
                        enemyPositions[flagX][flagY] &= (short) (~flagBits);
                        heroDirY = 128;
                        break;
                    case 114:
                        heroDirY = script[score++];
                        hitCount &= (short) (~heroDirY);
                        break;
                    case 115:
                        objects[activeObject][1] = script[score++];
                        break;
                    case 116:
                        nt = script[score++];
                        if ((objects[activeObject][9] & 1073741824) == 0) {
                            objects[activeObject][2] = nt;
                        }
                        break;
                    case 117:
                        group = script[score++];
                        nt = script[score++];
                        for (ncmd = 0; ncmd < 64; ncmd++) {
                            if (objects[ncmd][13] == group) {
                                objects[ncmd][2] = nt;
                                if (nt == 15 && ncmd == playerIndex) {
                                    findNextTarget();
                                }
                            }
                        }
                        break;
                    case 118:
                        ax = script[score++];
                        ay = script[score++];
                        if ((objects[activeObject][9] & 1073741824) == 0) {
                            if (ax != -1) {
                                objects[activeObject][6] = ax;
                            }
                            if (ay != -1) {
                                objects[activeObject][7] = ay;
                            }
                        }
                        break;
                    case 119:
                        group = script[score++];
                        ax = script[score++];
                        ay = script[score++];
                        for (ncmd = 0; ncmd < 64; ncmd++) {
                            if (objects[ncmd][13] == group && (objects[ncmd][9] & 1073741824) == 0) {
                                if (ax != -1) {
                                    objects[ncmd][6] = ax;
                                }
                                if (ay != -1) {
                                    objects[ncmd][7] = ay;
                                }
                            }
                        }
                        break;
                    case 120:
                        objects[activeObject][9] |= script[score++];
                        break;
                    case 121:
                        group = script[score++];
                        ax = script[score++];
                        for (ncmd = 0; ncmd < 64; ncmd++) {
                            if (objects[ncmd][13] == group) {
                                objects[ncmd][9] |= ax;
                            }
                        }
                        break;
                    case 122:
                        objects[activeObject][9] &= ~script[score++];
                        break;
                    case 123:
                        group = script[score++];
                        ax = script[score++];
                        for (ncmd = 0; ncmd < 64; ncmd++) {
                            if (objects[ncmd][13] == group) {
                                objects[ncmd][9] &= ~ax;
                            }
                        }
                        break;
                    case 124:
                        // SETPOS x,y
                        objects[activeObject][4] = script[score++] << 8;
                        objects[activeObject][5] = script[score++] << 8;
                        break;
                    case 125:
                    case 127:
                    case 160:
                        break;
                    case 126:
                    case 128:
                        score++;
                        score++;
                        break;
                    case 129:
                        // make the first active object of a group the current one
                        group = script[score++];
                        for (ncmd = activeHead; ncmd != -1; ncmd = objects[ncmd][3]) {
                            if (objects[ncmd][13] == group) {
                                heroDirX = activeObject;
                                activeObject = (short) ncmd;
                                lastY = objects[ncmd][4];
                                keyCount = objects[ncmd][5];
                                break;
                            }
                        }
                        break;
                    case 130:
                        group = script[score++];
                        nt = -1;
                        for (ncmd = activeHead; ncmd != -1; ncmd = objects[ncmd][3]) {
                            if (objects[ncmd][13] == group) {
                                nt = ncmd;
                                break;
                            }
                        }
                        if (nt == -1) {
                            for (ncmd = deferredHead; ncmd != -1; ncmd = objects[ncmd][3]) {
                                if (objects[ncmd][13] == group) {
                                    nt = ncmd;
                                    break;
                                }
                            }
                        }
                        if (nt != -1) {
                            if ((objects[nt][9] & 1) == 0) {
                                objects[nt][9] |= 1;
                                detachObject(nt);
                            }
                            processDeferred();
                        }
                        break;
                    case 131:
                        group = script[score++];
                        for (ncmd = 0; ncmd < 64; ncmd++) {
                            if (objects[ncmd][13] == group && (objects[ncmd][9] & 1) == 0) {
                                objects[ncmd][9] |= 1;
                                detachObject(ncmd);
                            }
                        }
                        processDeferred();
                        break;
                    case 134:
                        controlFlags |= script[score++];
                        break;
                    case 135:
                        controlFlags &= (short) ~script[score++];
                        break;
                    case 136:
                        endLevel(3, true);
                        heroDirY = 1;
                        break;
                    case 137:
                        heroDirY = 1;
                        endLevel(1, false);
                        break;
                    case 138:
                        gameMode = script[score++];
                        break;
                    case 139:
                        score++;
                        break;
                    case 140:
                        score++;
                        score++;
                        break;
                    case 141:
                        shakeTimer = script[score++];
                        break;
                    case 144:
                        pendingAction = script[score++];
                        startTransition(4);
                        break;
                    case 145:
                        messageId = script[score++];
                        ScrollMenu.showOverlay(messageId, 4);
                        break;
                    case 146:
                        pendingAction = script[score++];
                        startTransition(1);
                        break;
                    case 147:
                        messageId = script[score++];
                        ScrollMenu.showOverlay(messageId, 1);
                        break;
                    case 148: {
                        // copy a block of map tiles
                        short srcX = script[score++], srcY = script[score++], width = script[score++],
                                height = script[score++], dstX = script[score++], dstY = script[score++];
                        for (short row = 0; row < height; row++) {
                            for (short col = 0; col < width; col++) {
                                int tx = dstX + col;
                                int ty = dstY + row;
                                frameData[tx][ty] = frameData[srcX + col][srcY + row];
                                tileData[tx][ty] = tileData[srcX + col][srcY + row];
                                tileFlags[tx][ty] = tileFlags[srcX + col][srcY + row];
                                blockMap[tx][ty] = -1;
                            }
                        }
                        objects[aimObject][6] = 99999;
                        break;
                    }
                    case 151:
                        group = script[score++];
                        score++;
                        score++;
                        nt = -1;
                        for (ncmd = activeHead; ncmd != -1; ncmd = objects[ncmd][3]) {
                            if (objects[ncmd][13] == group) {
                                nt = ncmd;
                                break;
                            }
                        }
                        if (nt != -1) {
                            break;
                        }
                        for (ncmd = deferredHead; ncmd != -1; ncmd = objects[ncmd][3]) {
                            if (objects[ncmd][13] == group) {
                                nt = ncmd;
                                break;
                            }
                        }
                        break;
                    case 155:
                        // region rectangle: index, x, y, width, height
                        group = script[score++];
                        doorStates[group][0] = script[score++];
                        doorStates[group][1] = script[score++];
                        doorStates[group][2] = (short) (doorStates[group][0] + script[score++]);
                        doorStates[group][3] = (short) (doorStates[group][1] + script[score++]);
                        break;
                    case 156:
                        group = script[score++];
                        doorStates[group][0] = -1;
                        break;
                    case 157:
                        updateZoneIndices();
                        break;
                    case 158:
                        MainScreen.runCommand(script[score++]);
                        break;
                    case 159:
                        objects[activeObject][17] = script[score++];
                        break;
                    case 161:
                        score++;
                        score++;
                        score++;
                        score++;
                        break;
                    case 162:
                        score++;
                        score++;
                        score++;
                        score++;
                        score++;
                        score++;
                        score++;
                        break;
                    case 163:
                        nt = script[score++];
                        for (ncmd = activeHead; ncmd != -1; ncmd = objects[ncmd][3]) {
                            if (objects[ncmd][0] == nt) {
                                objects[ncmd][9] |= 1;
                            }
                        }
                        break;
                    case 164:
                        updateTriggers();
                        break;
                    case 165:
                        objects[activeObject][14] = heroDirX;
                        objects[heroDirX][14] = activeObject;
                        break;
                    case 166:
                        setAnimation(activeObject, script[score++]);
                        break;
                    case 167:
                        LevelData.select(script[score++]);
                        break;
                    case 168:
                        trimHistory(script[score++]);
                        break;
                    case 169:
                        nt = script[score++];
                        objects[activeObject][30] = nt;
                        break;
                    case 170:
                        goldLimit = script[score++];
                        silverLimit = script[score++];
                        bronzeLimit = script[score++];
                        break;
                    case 171:
                        livesLeft = (short) script[score++];
                        break;
                    case 172:
                        addTime(script[score++]);
                        break;
                    case 173:
                        levelTime = script[score++];
                        timeText = encodeTime(levelTime);
                        break;
                    case 174:
                        nt = script[score++];
                        mapRows = nt / 16;
                        computeViewBounds();
                        break;
                    case 175:
                        cursorX = script[score++];
                        stopCount = script[score++];
                        break;
                    default:
                        controlFlags |= 0xffff8000;
                        break;
                }
            }
        }
        hitCount = 0;
    }

    // Switch to mode 2 and show the pending overlay with the given flags.
    private static void startTransition(int flags) {
        startMillis = Engine.currentTime();
        savedMode = gameMode;
        gameMode = 2;
        heroDirY = 8;
        MainScreen.clearKeys();
        ScrollMenu.showOverlay(pendingAction, flags | 8 | 16);
    }

    private static void detachObject(int idx) {
        int ox = objects[idx][4], oy = objects[idx][5] - 4096;
        EffectManager.addRippleJittered(ox + 1024, oy + 1024);
        EffectManager.addRippleJittered(ox + 1024, oy - 1024);
        EffectManager.addRippleJittered(ox - 1024, oy + 1024);
        EffectManager.addRippleJittered(ox - 1024, oy - 1024);
        for (int l = activeHead; l != -1; l = objects[l][3])
            if (objects[l][14] == idx) objects[l][14] = -1;
    }

    private static void setFlagForObject(int idx, int bit) {
        int t = objects[idx][13];
        boolean alldone = true;
        if (t == 0) return;
        objects[idx][15] |= bit;
        enemyPositions[t][0] |= (short) bit;
        lastY = objects[idx][4];
        keyCount = objects[idx][5];

        // Check whether every object of this group has the bit set.
        for (int l = activeHead; l != -1; l = objects[l][3]) {
            if (objects[l][13] == t && (objects[l][15] & bit) == 0) {
                alldone = false;
                break;
            }
        }
        if (alldone) {
            for (int l = deferredHead; l != -1; l = objects[l][3]) {
                if (objects[l][13] == t && (objects[l][15] & bit) == 0) {
                    alldone = false;
                    break;
                }
            }
        }
        if (alldone) {
            for (int l = firstSpare; l != -1; l = objects[l][3]) {
                if (objects[l][13] == t && (objects[l][15] & bit) == 0) {
                    alldone = false;
                    break;
                }
            }
        }
        if (alldone) enemyPositions[t][1] |= (short) bit;
        updateTriggers();
    }

    // Queue the scripts of triggers whose flag conditions are all met.
    private static void updateTriggers() {
        int off, mask;
        boolean done;
        for (int i = 0; i < 9; i++) {
            if (enemyTargets[i][0] != 0) {
                done = true;
                off = 0;
                for (int j = 0; j < enemyTargets[i][0]; j++) {
                    mask = enemyTargets[i][4 + off];
                    if (enemyTargets[i][5 + off] == 1) {
                        if ((enemyPositions[enemyTargets[i][3 + off]][1] & mask) != mask)
                            done = false;
                    } else {
                        if ((enemyPositions[enemyTargets[i][3 + off]][0] & mask) != mask)
                            done = false;
                    }
                    off += 3;
                }
                if (done) {
                    queueScriptAt(enemyTargets[i][2], enemyTargets[i][1]);
                    if (enemyTargets[i][1] == 1) {
                        off = 0;
                        for (int j = 0; j < enemyTargets[i][0]; j++) {
                            enemyPositions[enemyTargets[i][3 + off]][enemyTargets[i][5 + off]] &= (short) (~enemyTargets[i][4 + off]);
                            off += 3;
                        }
                    } else {
                        enemyTargets[i][0] = 0;
                    }
                }
            }
        }
    }

    // =========================================================================
    // BYTECODE / MATH HELPERS
    // =========================================================================
    // Add a script start to the deferred queue.
    private static void queueScriptAt(short event, short flags) {
        frameTable[combo] = event;
        frameOffsets[combo] = flags;
        combo = combo + 1 & 15;
    }

    // Start the next queued script, as a subroutine call if its flag is 1.
    private static void dequeueScript() {
        int idx = combo;
        for (int i = 0; i < 16; i++) {
            if (frameTable[idx] != -1) {
                if (frameOffsets[idx] == 1) {
                    returnFlags[stackDepth] = heroDirY;
                    heroDirY = 0;
                    returnStack[stackDepth] = (short) score;
                    stackDepth++;
                    score = frameTable[idx];
                } else {
                    heroDirY = 0;
                    score = frameTable[idx];
                }
                frameTable[idx] = -1;
                return;
            }
            idx = idx + 1 & 15;
        }
    }

    // Sine lookup over a 256-step circle, using a quarter-wave table.
    private static int sine(int angle) {
        int i = angle & 255;
        if (i < 64) return LevelData.sineTable[i];
        if (i < 128) return LevelData.sineTable[127 - i];
        if (i < 192) return -LevelData.sineTable[i - 128];
        return -LevelData.sineTable[255 - i];
    }

    // Cosine via the sine table.
    private static int cosine(int angle) {
        return sine((short) (angle + 192));
    }

    // Step a value toward a target without overshooting it.
    private static int approach(int value, int target, int step) {
        if (value > target && (value -= step) < target) value = target;
        if (value < target && (value += step) > target) value = target;
        return value;
    }

    // Clamp a value between a min and a max.
    private static int clamp(int v, int mn, int mx) {
        if (v < mn) return mn;
        if (v > mx) return mx;
        return v;
    }

    // =========================================================================
    // PERSISTENCE — snapshot history for rolling the world back.
    // =========================================================================

    // local snapshot ring
    private static void recordHistory() {
        if ((MainScreen.controlFlags & 2048) != 0 && !MainScreen.muted) return;
        while (snapshots.size() >= 5) { snapshots.removeElementAt(0); snapshotCount--; }
        byte[] snap = snapshotState();
        if (snap != null) { snapshots.addElement(snap); snapshotCount++; }
    }

    // Roll the world back to the start state or to an earlier snapshot.
    private static void previewSnapshot(int steps) {
        if (steps == 0) {
            restoreState(currentSnapshot);
            objects[aimObject][6] = 99999;
        } else {
            int index = snapshotCount - steps;
            byte[] snap = (byte[]) snapshots.elementAt(index);
            if (snap == null) return;
            restoreState(snap);
            moveCount++;
            objects[aimObject][6] = 99999;
        }
    }

    private static void dropHistory(int count) {
        for (int i = 0; i < count; i++) {
            snapshotCount--;
            snapshots.removeElementAt(snapshotCount);
        }
    }

    private static void trimHistory(int n) {
        if (MainScreen.muted) return;
        maxSnapshots = n;
        while (snapshots.size() > maxSnapshots) {
            snapshots.removeElementAt(0);
            snapshotCount--;
        }
    }

    // serialize / restore the volatile world (objects, entries, flags)
    private static byte[] snapshotState() {
        byte[] out = null;
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bao);
            dos.writeShort(livesLeft);
            dos.writeShort(deathCount);
            dos.writeShort(controlFlags);
            dos.writeInt(elapsedSeconds);
            dos.writeInt(playerIndex);
            dos.writeInt(activeHead);
            dos.writeInt(deferredHead);
            dos.writeInt(animTimer);
            dos.writeInt(firstSpare);
            for (int i = 0; i < 64; i++)
                for (int j = 0; j < 31; j++) dos.writeInt(objects[i][j]);
            for (int i = 0; i < blockCount; i++) { dos.writeInt(blocks[i][0]); dos.writeInt(blocks[i][6]); }
            out = bao.toByteArray();
            bao.close();
        } catch (Exception e) {
        }
        return out;
    }

    private static void restoreState(byte[] data) {
        try {
            ByteArrayInputStream bai = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bai);
            livesLeft = dis.readShort();
            deathCount = dis.readShort();
            controlFlags = dis.readShort();
            elapsedSeconds = dis.readInt();
            playerIndex = dis.readInt();
            activeHead = dis.readInt();
            deferredHead = dis.readInt();
            animTimer = dis.readInt();
            firstSpare = dis.readInt();
            for (int i = 0; i < 64; i++) {
                for (int j = 0; j < 31; j++) objects[i][j] = dis.readInt();
                int t = objects[i][0];
                if (t == 25 || t == 7 || t == 8 || t == 9) {
                    if (objects[i][2] == 10 || objects[i][2] == 32) setTileFlags(i, 0);
                    else setTileFlags(i, 4097);
                }
            }
            for (int i = 0; i < blockCount; i++) {
                int old = blocks[i][0];
                blocks[i][0] = dis.readInt();
                if (blocks[i][0] != old) {
                    if ((blocks[i][0] & 1) == 0) setBlockRemoved(i, true);
                    else setBlockRemoved(i, false);
                }
                blocks[i][6] = dis.readInt();
            }
            bai.close();
        } catch (Exception e) {
        }
        chaseTarget = playerIndex;
        markerTimer = 16;
    }

    // =========================================================================
    // MAP LOADING — read maps<n>.dat for the current level + load the tile flags.
    // =========================================================================
    static void loadMap() {
        openRleStream("/maps" + (levelIndex / 10) + ".dat", levelIndex % 10);

        solidTileStyle = readRleByte(0); backgroundStyle = readRleByte(0); markTileStyle = readRleByte(0); background = readRleByte(0);
        background = MapScreen.districtIndex - 1;
        if ((levelFlags & 131072) != 0) background = 6;
        else if ((levelFlags & 262144) != 0 && MapScreen.districtIndex < 6) background = 7;
        LevelData.setSlot(11, solidTileStyle + 17); LevelData.setSlot(12, backgroundStyle + 23); LevelData.setSlot(13, markTileStyle + 29);

        mapWidth = readRleByte(0); mapRows = mapHeight = readRleByte(0);

        frameData = new byte[mapWidth][mapHeight]; tileData = new byte[mapWidth][mapHeight];
        blockMap = new byte[mapWidth][mapHeight]; tileFlags = new short[mapWidth][mapHeight];
        computeViewBounds();
        for (int i = 0; i < mapHeight; i++)
            for (int j = 0; j < mapWidth; j++) frameData[j][i] = (byte) readRleByte(0);
        for (int i = 0; i < mapHeight; i++)
            for (int j = 0; j < mapWidth; j++) tileData[j][i] = (byte) readRleByte(0);
        closeStream();

        openRleStream("/tiledata.dat", 0);
        for (int i = 0; i < 208; i++) frameSequence[i] = swapShortBytes((short) readRleWord(0));
        closeStream();
        frameSequence[31] = 1;

        for (int i = 0; i < mapHeight; i++)
            for (int j = 0; j < mapWidth; j++) {
                int t1 = frameSequence[frameData[j][i] & 127], t2 = frameSequence[tileData[j][i] & 127], f = (t1 | t2) & 16383;
                if ((t1 & 32768) != 0) f |= 16384;
                if ((t2 & 32768) != 0) f |= 32768;
                tileFlags[j][i] = (short) f;
            }
        buildBlocks();
    }


    private static void computeViewBounds() {
        worldLimitX = mapWidth << 12;
        baseDelay = mapHeight << 12;
        mapPixelWidth = mapWidth << 4;
        mapPixelHeight = mapRows << 4;
        int marginX;
        if ((marginX = (mapPixelWidth - screenWidth) / 2) < 0) {
            marginX = 0;
        }

        if (marginX > 24) {
            marginX = 24;
        }

        minScrollX = marginX;
        maxScrollX = mapPixelWidth - screenWidth - marginX;
        int marginY;
        if ((marginY = mapPixelHeight - viewHeight) < 0) {
            marginY = 0;
        }

        if (marginY > 16) {
            marginY = 16;
        }

        minScrollY = 0;
        maxScrollY = mapPixelHeight - viewHeight - marginY;
        if (maxScrollX < minScrollX) {
            maxScrollX = minScrollX = maxScrollX + minScrollX >> 1;
        }

        if (maxScrollY < minScrollY) {
            maxScrollY = minScrollY = maxScrollY + minScrollY >> 1;
        }

    }

    // Groups adjacent tiles of the same special type into rectangular blocks.
    private static void buildBlocks() {
        for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
                blockMap[col][row] = -1;
            }
        }

        blockCount = 0;
        for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
                int type = tileFlags[col][row] & 2144;
                if (blockMap[col][row] == -1 && type != 0) {
                    blocks[blockCount][0] = type | 1;
                    if ((type & 32) != 0) {
                        LevelData.preload(46);
                        LevelData.preload(47);
                    } else if ((type & 64) != 0) {
                        LevelData.preload(43);
                        LevelData.preload(44);
                    } else {
                        LevelData.preload(45);
                    }

                    blocks[blockCount][1] = col;
                    blocks[blockCount][2] = row;

                    int width;
                    for(width = 0; col + width < mapWidth && (tileFlags[col + width][row] & type) != 0; ++width) {
                        blockMap[col + width][row] = (byte)blockCount;
                    }

                    blocks[blockCount][3] = width;

                    int height;
                    for(height = 0; row + height < mapHeight && (tileFlags[col][row + height] & type) != 0; ++height) {
                        for(int dx = 0; dx < width; ++dx) {
                            blockMap[col + dx][row + height] = (byte)blockCount;
                        }
                    }

                    blocks[blockCount][4] = height;
                    blocks[blockCount][5] = 0;
                    blocks[blockCount][6] = 0;
                    if (row > 0) {
                        boolean hasTop = false;

                        for(int dx = 0; dx < width; ++dx) {
                            if ((tileFlags[col + dx][row - 1] & 8) != 0) {
                                hasTop = true;
                            }
                        }

                        if (hasTop) {
                            for(int dx = 0; dx < width; ++dx) {
                                blockMap[col + dx][row - 1] = (byte)blockCount;
                            }

                            blocks[blockCount][0] |= 8;
                            --blocks[blockCount][2];
                            ++blocks[blockCount][4];
                        }
                    }

                    ++blockCount;
                }
            }
        }

        for(int row = 0; row < mapHeight; ++row) {
            String line = ":";
            for(int col = 0; col < mapWidth; ++col) {
                if (blockMap[col][row] == -1) {
                    line = new StringBuffer().append(line).append(".").toString();
                } else {
                    line = new StringBuffer().append(line).append("X").toString();
                }
            }
        }

    }

    private static void clearBlockCounters() {
        for(int block = 0; block < blockCount; ++block) {
            blocks[block][5] = 0;
        }

    }

    private static void countRegionUse(int actor) {
        byte block;
        if (((block = getTileId(objects[actor][4], objects[actor][5] + 256)) & 128) == 0) {
            blocks[block][5]++;
        }

    }

    private static void updateCrumblingBlocks() {
        for(int block = 0; block < blockCount; ++block) {
            if ((blocks[block][0] & 33) == 33) {
                if (blocks[block][5] >= 2 && blocks[block][6] == 0) {
                    blocks[block][6] = 1;
                }

                if (blocks[block][6] > 0) {
                    blocks[block][6]++;
                    if (blocks[block][6] >= 16) {
                        setBlockRemoved(block, true);
                        blocks[block][0] &= -2;
                        spawnBlockDebris(block, 0, 0, 32);
                    } else {
                        spawnBlockDebris(block, 0, 0, 0);
                    }
                }
            }
        }

    }

    private static boolean breakBlockAt(int x, int y) {
        if ((getTileFlags(x, y) & 64) == 0) {
            return false;
        } else {
            byte block;
            if (((block = blockMap[x >> 12][y >> 12]) & 128) == 0 && (blocks[block][0] & 64) != 0) {
                EffectManager.spawnEffect(0, x, y, 0, 0);
                spawnBlockDebris(block, x, y, 64);
                MainScreen.playSfx(22);
                setBlockRemoved(block, true);
                blocks[block][0] &= -2;
                return true;
            } else {
                return false;
            }
        }
    }

    private static void spawnBlockDebris(int block, int speedX, int speedY, int kind) {
        int left = blocks[block][1];
        int top = blocks[block][2];
        int width = blocks[block][3];
        int height = blocks[block][4];
        int pieceEffect;
        int pieceCount;
        int dustEffect;
        int dustCount;
        switch(kind) {
            case 32:
                pieceEffect = 5;
                pieceCount = 1;
                dustEffect = 6;
                dustCount = 1;
                break;
            case 64:
                pieceEffect = 1;
                pieceCount = 1;
                dustEffect = 2;
                dustCount = 2;
                break;
            case 2048:
                pieceEffect = 3;
                pieceCount = 1;
                dustEffect = 4;
                dustCount = 0;
                break;
            default:
                pieceEffect = 0;
                pieceCount = 0;
                dustEffect = 6;
                dustCount = 1;
                break;
        }

        for(int row = top + 1; row < top + height; ++row) {
            for(int col = left; col < left + width; ++col) {
                for(int n = 0; n < pieceCount; ++n) {
                    int effect = pieceEffect;
                    if (pieceEffect == 3 && EffectManager.randomUpTo(3) == 0) {
                        effect = 4;
                    }

                    EffectManager.spawnEffect(effect, (col << 12) + ((8 + EffectManager.randomUpTo(16)) << 7), (row << 12) + ((8 + EffectManager.randomUpTo(16)) << 7), speedX, speedY);
                }

                for(int n = 0; n < dustCount; ++n) {
                    if (pieceCount != 0 || EffectManager.randomUpTo(8) <= 0) {
                        EffectManager.spawnEffect(dustEffect, (col << 12) + ((4 + EffectManager.randomUpTo(24)) << 7), (row << 12) + ((4 + EffectManager.randomUpTo(24)) << 7), speedX, speedY);
                    }
                }
            }
        }

    }

    private static void setBlockRemoved(int block, boolean removed) {
        int flags = blocks[block][0];
        short blockType = (short)(flags & 2144 | 1);
        int left = blocks[block][1];
        int top = blocks[block][2];

        for(int dy = 0; dy < blocks[block][4]; ++dy) {
            short rowType = blockType;
            if (dy == 0 && (flags & 8) != 0) {
                rowType = 8;
            }

            for(int dx = 0; dx < blocks[block][3]; ++dx) {
                if (removed) {
                    if ((tileFlags[left + dx][top + dy] & 2153) == rowType) {
                        blockMap[left + dx][top + dy] = (byte)(tileData[left + dx][top + dy] | 128);
                        tileData[left + dx][top + dy] = 0;
                        tileFlags[left + dx][top + dy] = 0;
                    }
                } else if ((tileFlags[left + dx][top + dy] & 2153) == 0) {
                    tileData[left + dx][top + dy] = (byte)(blockMap[left + dx][top + dy] & 127);
                    tileFlags[left + dx][top + dy] = rowType;
                    blockMap[left + dx][top + dy] = (byte)block;
                }
            }
        }

        if (removed) {
            dropUnsupportedActors();
        }

        objects[aimObject][2] = 0;
    }

    // Makes standing actors fall once the ground below them is gone.
    private static void dropUnsupportedActors() {
        for(int actor = activeHead; actor != -1; actor = objects[actor][3]) {
            int state;
            if ((objects[actor][9] & 0x20000000) != 0 && (getTileFlags(objects[actor][4], objects[actor][5] + 256) & 1) == 0 && ((state = objects[actor][2]) == 0 || state == 2 || state == 4 || state == 5) && (objects[actor][0] != 17 || (objects[actor][9] & 65536) == 0)) {
                if (state == 4 || state == 5) {
                    int linked;
                    setState(linked = detachSprite(actor), 6, 2);
                    objects[linked][18] = 0;
                    objects[linked][19] = -256;
                }

                setState(actor, 6, 2);
                int[] data = objects[actor];
                objects[actor][19] = 0;
                data[18] = 0;
                if (objects[actor][0] == 16) {
                    startBomb(actor);
                }
            }
        }

    }

    private static void setAnimation(int actor, int anim) {
        if (anim != -1) {
            if (objects[actor][22] != anim) {
                objects[actor][22] = anim;
                objects[actor][23] = 0;
                objects[actor][28] = 0;
                objects[actor][29] = 0;
                stepAnimation(actor);
            }

        }
    }

    // Negative entries in an animation script are commands, others are frames.
    private static void stepAnimation(int actor) {
        int anim;
        if ((anim = objects[actor][22]) != 0) {
            if (objects[actor][28]-- <= 0) {
                short frame;
                if ((frame = animations[anim][objects[actor][23]++]) < 0) {
                    switch(frame) {
                        case -12:
                            MainScreen.playSfxOffset(44, 7);
                            stepAnimation(actor);
                            break;
                        case -11:
                            objects[actor][29] &= ~animations[anim][objects[actor][23]++];
                            stepAnimation(actor);
                            break;
                        case -10:
                            objects[actor][29] |= animations[anim][objects[actor][23]++];
                            stepAnimation(actor);
                            break;
                        case -9:
                            MainScreen.playSfx(animations[anim][objects[actor][23]++]);
                            stepAnimation(actor);
                            break;
                        case -7:
                            objects[actor][23] -= animations[anim][objects[actor][23]] + 2;
                            stepAnimation(actor);
                            break;
                        case -6:
                            objects[actor][28] = animations[anim][objects[actor][23]++];
                            --objects[actor][25];
                            break;
                        case -5:
                            objects[actor][28] = animations[anim][objects[actor][23]++];
                            ++objects[actor][25];
                            break;
                        case -4:
                            objects[actor][22] = animations[anim][objects[actor][23]++];
                            objects[actor][23] = 0;
                            objects[actor][29] = 0;
                            stepAnimation(actor);
                            break;
                        case -3:
                            objects[actor][23] = 0;
                            stepAnimation(actor);
                            break;
                        case -2:
                            objects[actor][28] = 99;
                            --objects[actor][23];
                            break;
                        case -1:
                            objects[actor][22] = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    objects[actor][24] = frame;
                    int pos = objects[actor][23];
                    objects[actor][25] = animations[anim][pos];
                    objects[actor][26] = animations[anim][pos + 1];
                    objects[actor][27] = animations[anim][pos + 2];
                    objects[actor][28] = animations[anim][pos + 3];
                    objects[actor][23] = pos + 4;
                }
            }

            if ((objects[actor][29] & 32) != 0) {
                EffectManager.addRipple(objects[actor][4], objects[actor][5]);
            }

            if ((objects[actor][29] & 64) != 0) {
                objects[actor][29] &= ~64;
                EffectManager.spawnEffect(7, objects[actor][4], objects[actor][5], 0, 0);
                MainScreen.playSfx(19);
            }

        }
    }

    private static void drawAnimation(int actor, int x, int y, int flags) {
        try {
            if (objects[actor][22] == 0) {
                return;
            }

            boolean mirrored = (objects[actor][29] & 1) != 0;
            int offsetX = objects[actor][26];
            int offsetY = objects[actor][27];
            if ((objects[actor][9] & 32) == 0) {
                offsetX = -offsetX;
            }

            if (mirrored) {
                MainScreen.animations[objects[actor][24]].drawFrame(graphics, x - offsetX, y + offsetY, objects[actor][25], flags ^ 512);
            } else {
                MainScreen.animations[objects[actor][24]].drawFrame(graphics, x + offsetX, y + offsetY, objects[actor][25], flags);
            }

        } catch (Exception e) {
            new StringBuffer().append("Anim_Draw: ").append(e).toString();
        }
    }

    private static void showMessage(String text) {
        messageTimer = 40;
        messageLines = new Vector();
        ScrollMenu.wrapText(text, screenWidth * 7 >> 3, messageLines, 0);
    }

    private static void drawMessage() {
        if (messageTimer > 0) {
            int lineHeight = MainScreen.imageBanks[0].getLineHeight();
            int y = centerY >> 1;

            for(int line = 0; line < messageLines.size(); ++line) {
                MainScreen.imageBanks[0].drawWithOffsets(graphics, (byte[])messageLines.elementAt(line), centerX, y, 17, null, 0, 0);
                y += lineHeight;
            }

            --messageTimer;
        }
    }

    private static int findFreeMessageSlot() {
        for(int slot = 0; slot < 4; ++slot) {
            if (dataSlots[slot] == null) {
                return slot;
            }
        }

        return -1;
    }

    private static void freeMessageSlot(int slot) {
        dataSlots[slot] = null;
    }

    private static void initSlots() {
        dataSlots = new byte[4][];
    }

    private static void releaseSlots() {
        if (dataSlots == null) return;
        for(int slot = 0; slot < 4; ++slot) {
            dataSlots[slot] = null;
        }

        dataSlots = null;
    }

    // The file starts with a table of little-endian 32-bit offsets, one per entry.
    private static void openRleStream(String name, int entry) {
        rleRunCounts[0] = 0;
        rleRunValues[0] = 0;

        try {
            rleInput = Engine.openStream(name);
            rleData = new DataInputStream(rleInput);
            entry <<= 2;
            rleData.skip(entry);
            int offset = rleData.read() | rleData.read() << 8 | rleData.read() << 16 | rleData.read() << 24;
            rleData.skip(offset - entry - 4);
        } catch (Exception e) {
            new StringBuffer().append("OpenRLEInputStream(").append(name).append(",").append(entry).append("): ").append(e).toString();
        }

    }

    private static void closeStream() {
        try {
            rleData.close();
        } catch (Exception e) {
        }

        rleData = null;
        rleInput = null;
    }

    private static int readRleWord(int source) {
        int high = readRleByte(source);
        return high << 8 | readRleByte(source);
    }

    // A control byte of 128 or more repeats the next byte, a smaller one starts a run of literal bytes.
    private static int readRleByte(int source) {
        if (rleRunCounts[source] == 0) {
            int control;
            if ((control = readRawByte(source)) >= 128) {
                rleRunCounts[source] = control - 128 + 3;
                rleRunValues[source] = readRawByte(source);
            } else {
                rleRunCounts[source] = -control - 1;
            }
        }

        if (rleRunCounts[source] > 0) {
            --rleRunCounts[source];
            return rleRunValues[source];
        } else {
            ++rleRunCounts[source];
            return readRawByte(source);
        }
    }

    private static int readRawByte(int source) {
        int value = 0;
        if (source == 0 && rleData != null) {
            try {
                value = rleData.read();
            } catch (Exception e) {
            }
        } else {
            value = rleBuffers[source][rlePositions[source]];
            rlePositions[source]++;
        }

        return value < 0 ? value + 256 : value;
    }

    private static short swapShortBytes(short value) {
        return (short)((value >> 8 & 255) + (value << 8 & '\uff00'));
    }
}
