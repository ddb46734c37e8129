/*
 * Shows the map screen, where buildings stand on a rotating ellipse and the player picks either a
 * district or a level inside one. enter decides the target state, queues sprite loading and counts
 * which districts are unlocked from the saved scores. update loads one sprite per frame in state
 * 1; startScene then builds the node list and places the nodes, and update runs the slide, select,
 * rotate and upgrade states. paint draws the nodes in the vertical order that layoutNodes stores
 * in nodeRaster. All state lives in static fields, so the constructor must set game before any
 * other call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen {
    static MainScreen game;

    static Graphics g;

    static int screenHeight;
    static int screenWidth;
    static int centerX;
    /**
     * Horizontal screen position of the ellipse centre; the slide transitions move it by one
     * screen width.
     */
    static int sceneViewportX;
    static int sceneGroundY;
    static int sceneUnitW;
    /**
     * A quarter of sceneUnitHHalf; updateLayout uses it to lift the ground line.
     */
    static int sceneUnitHHalf;
    static int sceneUnitHQuarter;
    /**
     * Zero while the district overview is shown; otherwise a 1-based district number, so route
     * data is read at districtIndex - 1.
     */
    static int districtIndex;
    static int levelsCompleted;
    static boolean messageShown;
    /**
     * Each element is an int[8]: [0] node type (spriteTable row), [1] marker state shown, [2]
     * angle, [3] radius, [4] and [5] screen offsets, [6] current frame, [7] frame count.
     */
    static Vector nodes;
    /**
     * Index in nodes of the first selectable entry; nodes before it are scenery.
     */
    static int nodeDistrictIndex;
    // node indices ordered by their vertical position
    static int[] nodeRaster;
    /**
     * One flag per selectable entry; a locked entry gets no select label and shows a message when
     * pressed.
     */
    static boolean[] locked;
    /**
     * Current marker state per entry: 0 plain, 1 flagged, 2 or 3 locked, 4 to 7 played (score +
     * 3).
     */
    static int[] costOfLiving;
    // last displayed node states per district
    static int[][] levels_ptr = new int[7][];
    /**
     * Number of unlocked districts in the overview; entries at this index or higher are locked.
     */
    static int maxLevelExamined;
    static byte[] font;
    static Vector levelNameLines;
    static Vector storyLines;
    /**
     * Current rotation of the ellipse, 0..4095 for a full turn; nodes are placed at their own
     * angle minus this value.
     */
    static int walkerRotation;
    /**
     * Index of the highlighted entry; it already points at the target entry while a rotation is
     * running.
     */
    static int demandsCount;
    /**
     * Number of selectable entries in the current view: 6 in the overview, otherwise half the
     * district's route array.
     */
    static int nodeQtyof_demands;
    /**
     * Angle of each entry, spread evenly over 4096 units.
     */
    static int[] costOfLiving_ptr;
    static int nodeQty;
    static int nodeQtyNext;
    /**
     * Angle of the entry being left during a rotation.
     */
    static int journeyProgress;
    /**
     * Angle where the running rotation stops.
     */
    static int journeyDistance;
    /**
     * Rotation step per update. Example with 6 entries: 682 / 32 gives about 21 updates per move.
     */
    static int nodeDistrictOffsets = 32;
    static int demandsFrameCycle;
    /**
     * Rotation direction: -1, 0 when idle, or +1.
     */
    static int nodeDistrictOffset;
    /**
     * Index of the building being animated shifted left by 3, plus a 3-bit step 0..7.
     */
    static int upgradeStep;
    /**
     * Number of sprites loaded so far in state 1.
     */
    static int led;
    /**
     * Number of sprites that LevelData reported to load.
     */
    static int qtyoflevels_written;

    // state
    static int state;

    // target state to change to
    static int phase;

    /**
     * Frame counter for the 12-step slide transitions.
     */
    static int walkerCycleCounter;
    static int[] commonSpriteIds;
    static int[] startupSprites;

    /** mapping from level index to the string shown as its name */
    static int[] levelSprriteIcons;

    static int[][] districtSprites;
    static int[][] spriteTable;
    static int[][] districtNodes;
    static int[] angleSequence;
    static int demandsFramesCount;
    static int walkerThrobFramesCount;
    static int demandsFrame;
    static int walkerThrobFrame;
    /**
     * Start index into the wobble table for the spinning message; tickSpin cycles it through
     * 0..23.
     */
    static int demands_rotation_indexes;
    /**
     * Output of computeOffset, read right after each call.
     */
    static int sceneOffsetX;
    static int sceneOffsetY;

    /**
     * Stores the game in a static field that every static method reads, so this must run before
     * enter or update.
     */
    MapScreen(MainScreen game) {
        this.game = game;
    }

    /**
     * Mode 0 opens the overview with the first entry highlighted and sets target state 2 (slide in
     * from the right). Mode 1 sets 8 (slide in from the left after a game) and resets LevelData.
     * Any other mode sets 10 (no slide). The target is stored in phase and applied by startScene
     * once loading ends.
     */
    static void enter(int startupMode) {
        if (startupMode == 0) {
            districtIndex = 0;
            demandsCount = 0;
            phase = 2;
        } else if (startupMode == 1) {
            phase = 8;
            LevelData.reset();
        } else {
            phase = 10;
        }

        // process the scores and evaluate the maximal playable level
        maxLevelExamined = game.demoAllowed ? 1 : 99;
        for (int districtIndex = 0; districtIndex < 6; ++districtIndex) {
            int[] levels = LevelData.routes[districtIndex];
            for (int i = 0; i < levels.length; i += 2) {
                int levelIdx = levels[i + 1];
                // old type level
                if (((levelIdx & 0x00010000) != 0)) {
                    if ((game.m_levelMaxScore[levelIdx & 0xff] < 1)
                            && (((districtIndex + 1) < maxLevelExamined)))
                    {
                        maxLevelExamined = districtIndex + 1;
                    }
                } else {
                    if ((levelIdx & 0x00060000) == 0) {
                        if (game.m_levelMaxScore[levelIdx & 0xff] < 2) {
                            if (maxLevelExamined > 5) {
                                maxLevelExamined = 5;
                            }
                        }
                    }
                }
            }
        }
        boolean showCongrats = false;
        // The congratulation is shown once: settings[3] records that it was seen and is saved
        // straight away.
        if (game.settings[3] == 0 && maxLevelExamined >= 6) {
            showCongrats = true;
        }
        if (showCongrats) {
            // show a congrats message
            game.settings[3] = 1;
            game.saveData();
        }

        // Both an exit request and the congratulation lead to the spinning message screen (phase
        // 9); it only needs sprite 130 instead of the map sprites.
        if (game.exitRequested || showCongrats) {
            game.exitRequested = false; // reset the flag
            loadSprites(startupSprites);
            phase = 9;
        } else {

            loadSprites(commonSpriteIds);
            loadSprites(districtSprites[districtIndex]);
        }
        // loadCount tells how many sprites update must load one per frame; state 1 waits until all
        // are done.
        LevelData.prepare();
        qtyoflevels_written = LevelData.loadCount();
        led = 0;
        game.m_lastProgress = 0;
        state = 1;
        Engine.loading = true;
        new StringBuffer().append("num to load = ").append(qtyoflevels_written).toString();
        
        game.setMenuLabels(-1, -1);
        // count the levels completed with at least two stars
        levelsCompleted = 0;
        for (int i = 0; i < 100; i++) {
            int stars;
            if ((stars = game.m_levelMaxScore[i]) >= 2) {
                ++levelsCompleted;
            }
        }
        EffectManager.clear();
        // With nothing to load, the scene starts at once. paint divides by this count in state 1,
        // so it relies on state 1 never being seen with a zero count.
        if (qtyoflevels_written == 0) {
            startScene();
        }
    }

    static void clearNodes() {
        nodes = null;
        nodeRaster = null;
    }

    /**
     * Example for 240x320 with no sprite 92: centerX 120, sceneGroundY 232. With sprite 92
     * present, the ground line is also raised by a quarter of the sprite's half height.
     */
    private static void updateLayout() {
        // update the screen dimentions
        screenWidth = game.screenWidth;
        screenHeight = game.screenHeight;
        centerX = screenWidth >> 1;
        sceneGroundY = screenHeight * 3 / 4 - 8;
        sceneViewportX = screenWidth / 2;

        // get the plant dimentions
        if (game.animations[92] != null) {
            sceneUnitW = game.animations[92].getWidth();
            sceneUnitHHalf = game.animations[92].getHeight() >> 1;
            sceneUnitHQuarter = sceneUnitHHalf >> 2;
            sceneGroundY -= sceneUnitHQuarter;
        }
    }

    private static void loadSprites(int[] spriteIds) {
        for (int i = 0; i < spriteIds.length; ++i) {
            LevelData.loadSprite(spriteIds[i]);
        }
    }

    /**
     * Runs once loading is done. It either prepares the spinning message or rebuilds and places
     * the nodes, puts the viewport off screen on the side the slide starts from, and then switches
     * to the target state.
     */
    private static void startScene() {
        updateLayout();

        if (phase == 9) {
            resetSpin();
        } else {
            buildNodes();
            layoutNodes();
            walkerCycleCounter = 0;

            // adjust the start offset of the scene scroller
            if (phase == 2) {
                sceneViewportX = centerX + screenWidth;
            } else if (phase == 8) {
                sceneViewportX = centerX - screenWidth;
            }
        }
        state = phase;
        game.m_renderState = 8; // mapScreen
    }

    /**
     * Runs once per frame. An open message overlay eats all input until a select key is pressed.
     * Otherwise the current state is stepped, the effects are advanced, the marker and throb
     * frames move every second call, and the soft keys are set again only when they changed. Early
     * returns skip the effect and soft-key updates for that frame.
     */
    static void update() {
        // soft key labels
        int leds1 = -1;
        int leds0 = -1;
        ++demandsFrameCycle;

        if (messageShown) {
            // process messages
            boolean endMessage = (game.keysChanged & 0x20210) != 0;
            if (endMessage) {
                messageShown = false;
                ScrollMenu.hideOverlay();
                game.keysChanged = 0;
            }
            return;
        }
        switch (state) {
        case 1:
            {
                // Loads one sprite per frame so that the loading bar can be drawn between steps.
                LevelData.loadStep();

                ++led;
                if (led >= qtyoflevels_written) {
                    startScene();
                    Engine.loading = false;
                    
                    Engine.finishLoading();
                }

                if (qtyoflevels_written != 0)
                    game.m_lastProgress = (led << 8) / qtyoflevels_written;
                new StringBuffer().append("Loaded: ").append(led).toString();
            }
            break;

        case 2:
            // Slide-in from the right over 12 updates, then state 10 checks for state changes to
            // animate.
            ++walkerCycleCounter;
            if (walkerCycleCounter >= 12) {
                sceneViewportX = centerX;
                state = 10;
                game.playMusic(1, true);
            } else {
                sceneViewportX = EffectManager.interpolate(centerX + screenWidth, centerX, walkerCycleCounter, 12, 3);
            }
            break;
        case 3:
            // select level
            leds0 = 3;
            sceneViewportX = centerX;
            // back to the previous screen
            boolean cancel = (game.keysChanged & 0x400) != 0;
            if (cancel) {
                // In the overview, back slides out to the start screen; inside a district it
                // returns to the overview with the district just left highlighted (districtIndex -
                // 1).
                if (districtIndex == 0) {
                    walkerCycleCounter = 0;
                    state = 7;
                    return;
                }
                demandsCount = districtIndex - 1;
                districtIndex = 0;
                enter(2);
                return;
            }
            // While rotating, holding the key for the opposite direction calls reverseDirection
            // and turns back; other keys are ignored until the rotation ends.
            switch (nodeDistrictOffset) {
            case -1:
                if ((game.keysPrevious & 0x40002) != 0) {
                    reverseDirection();
                }
                break;
            case 0: {
                // the select label is shown only for unlocked entries
                if (!locked[demandsCount]) {
                    leds1 = 1;
                }
                boolean pressed = (game.keysChanged & 0x20210) != 0;
                if (pressed) {
                    // A locked entry shows one of two messages; message 71 covers the overview in
                    // demo mode.
                    if (locked[demandsCount] && !game.m_isPaused) {
                        ScrollMenu.showOverlay(
                                game.demoAllowed && districtIndex == 0 ? 71 : 70,
                                10);
                        messageShown = true;
                        game.setMenuLabels(4, -1);
                        return;
                    }
                    // select the level
                    if (districtIndex == 0) {
                        // select the district
                        districtIndex = demandsCount + 1;
                        demandsCount = 0;
                        enter(2);
                        return;
                    }
                    // play level
                    GameWorld.setFlags(LevelData.routes[districtIndex - 1][(demandsCount << 1) + 1]);
                    walkerCycleCounter = 0;
                    state = 6;// map_to_game
                    return;
                } else {
                    // keysPrevious is used for movement so that holding a key keeps rotating from
                    // entry to entry.
                    if ((game.keysPrevious & 0x40002) != 0) {
                        moveSelection( 1);
                    } else if ((game.keysPrevious & 0x10001) != 0) {
                        moveSelection( -1);
                    }
                }
            }
                break;
            case 1:
                if ((game.keysPrevious & 0x10001) != 0) {
                    reverseDirection();
                }
                break;
            default:
                break;
            }
            // update angle
            if (nodeDistrictOffset > 0) {
                // The & 0xFFF keeps the angle in one turn; going back from 0 gives 4064.
                walkerRotation = (walkerRotation + nodeDistrictOffsets) & 0xFFF;
                LevelData.scrollPosition++;
            } else if (nodeDistrictOffset < 0) {
                walkerRotation = (walkerRotation - nodeDistrictOffsets) & 0xFFF;
                LevelData.scrollPosition--;
            }
            // check if rotation is complete
            int delta = walkerRotation - journeyDistance;
            if (delta < 0) {
                delta = -delta;
            }
            // Stops within one step and snaps to the exact target, since 32 does not divide the
            // spacing between entries.
            if (delta <= nodeDistrictOffsets) {
                // rotation is complete
                nodeDistrictOffset = 0;
                walkerRotation = journeyDistance;
            }
            // Runs every frame in this state so that positions follow walkerRotation and animation
            // frames advance.
            layoutNodes();
            break;

        case 6:
            // map to game
            ++walkerCycleCounter;
            // After 12 updates the game phase starts; until then the scene slides one screen to
            // the left.
            if (walkerCycleCounter >= 12) {
                // go to game
                game.changePhase(4);
            } else {
                sceneViewportX = EffectManager.interpolate(centerX,
                        centerX - screenWidth, walkerCycleCounter, 12, 2);
            }
            break;
        case 7:
            // map to start
            ++walkerCycleCounter;
            // The test uses > 12 here, so update 12 draws the end position before the phase
            // changes on update 13.
            if (walkerCycleCounter > 12) {
                sceneViewportX = centerX + screenWidth;
                game.changePhase(2);
                return;
            } else {
                sceneViewportX = EffectManager.interpolate(
                        centerX,
                        centerX + screenWidth,
                        walkerCycleCounter, 12, 2);
            }
            break;
        case 8:
            // from game to map
            ++walkerCycleCounter;
            if (walkerCycleCounter >= 12) {
                sceneViewportX = centerX;
                state = 10;
                game.playMusic(1, true);
            } else {
                sceneViewportX = EffectManager.interpolate(centerX - screenWidth,
                        centerX, walkerCycleCounter, 12, 2);
            }
            break;
            
        case 9:
            // spinning message screen
            leds1 = 4;
            tickSpin();
            boolean pressed = (game.keysChanged & 0x20210) != 0;
            if (pressed) {
                game.keysChanged = 0;
                // Returns to the overview with the district just left highlighted, clamped to 0
                // because districtIndex may already be 0.
                demandsCount = districtIndex - 1;
                if (demandsCount < 0) {
                    demandsCount = 0;
                }
                districtIndex = 0;
                enter(2); // go to map
                return;
            }
            break;
        case 10:
            // if any changes to state then process them otherwise go 3

            sceneViewportX = centerX;

            // Any entry whose shown state differs from its current state gets the upgrade
            // animation before selection is allowed.
            if (hasStateChange()) {
                state = 11;
                animateUpgrade();
            } else {
                state = 3;
            }
            break;
        case 11:
            // scroll with level upgrade
            animateUpgrade();
            break;
        default:
            break;
        }

        EffectManager.update();

        // Marker and throb frames advance every second update, on odd cycle counts.
        if ((demandsFrameCycle & 1) != 0) {
            if (++walkerThrobFrame >= walkerThrobFramesCount) {
                walkerThrobFrame = 0;
            }
            if (++demandsFrame >= demandsFramesCount) {
                demandsFrame = 0;
            }
        }

        if (leds1 != game.m_softKey1 || leds0 != game.m_softKey2) {
            game.setMenuLabels(leds1, leds0);
        }
    }

    /**
     * Starts a rotation one entry forward or back, wrapping at the ends; example with 6 entries:
     * from 0 going -1 the target is 5. The highlighted index and labels switch to the target at
     * once.
     */
    private static void moveSelection(int direction) {
        nodeDistrictOffset = direction;
        nodeQty = demandsCount;
        nodeQtyNext = nodeQty + nodeDistrictOffset;

        // normalize value to the wrapped one
        if (nodeQtyNext < 0) {
            nodeQtyNext += nodeQtyof_demands;
        }
        if (nodeQtyNext >= nodeQtyof_demands) {
            nodeQtyNext -= nodeQtyof_demands;
        }

        journeyProgress = costOfLiving_ptr[nodeQty];
        journeyDistance = costOfLiving_ptr[nodeQtyNext];

        demandsCount = nodeQtyNext;
        loadLabels();
    }

    /**
     * Swaps the start and end entries and angles, so the running rotation heads back; the
     * highlighted index returns to the entry that was left.
     */
    private static void reverseDirection() {
        nodeDistrictOffset = -nodeDistrictOffset;
        int temp = nodeQty;
        nodeQty = nodeQtyNext;
        nodeQtyNext = temp;

        demandsCount = nodeQtyNext;
        loadLabels();

        temp = journeyProgress;
        journeyProgress = journeyDistance;
        journeyDistance = temp;
    }

    private static void loadLabels() {
        // get the label
        int ss = districtIndex == 0 ? demandsCount : districtIndex - 1;
        levelNameLines = new Vector();
        ScrollMenu.wrapText(Engine.getText(levelSprriteIcons[ss]), screenWidth - 2,
                levelNameLines, 3);
        if (districtIndex > 0) {
            storyLines = new Vector();
            ScrollMenu.wrapText( Engine.getText(LevelData.routes[districtIndex - 1][demandsCount << 1]), screenWidth - 2,
                    storyLines, 3);
        }
    }

    /**
     * Stores the graphics for the other paint helpers, which draw through g.
     */
    static void paint(Graphics g1) {
        g = g1; // store the graphics
        if (state == 1) {
            LevelData.drawLoadingBar((led << 8)
                    / qtyoflevels_written);
            return;
        }
        if (state == 9) {
            // Both text banks draw the same encoded message at the same spot, bank 5 first and
            // bank 3 over it. The wobble offsets start at the index that tickSpin turns.
            game.animations[130].drawSprite(g, 0, 0, 0);
            game.imageBanks[5].drawWithOffsets(g, font, centerX, 16, 0x11,
                    ScrollMenu.wobbleTable, demands_rotation_indexes, 24);
            game.imageBanks[3].drawWithOffsets(g, font, centerX, 16, 0x11,
                    ScrollMenu.wobbleTable, demands_rotation_indexes, 24);
            return;
        }

        LevelData.drawBackground();

        // paint the plant
        if (game.animations[92] != null) {
            // The plant sprite is drawn twice: its left copy ends at the viewport centre, and the
            // right copy uses the mirror flag 8 << 6.
            game.animations[92].drawSprite(g, sceneViewportX
                    - sceneUnitW, sceneGroundY - sceneUnitHHalf
                    + sceneUnitHQuarter, 0);
            game.animations[92].drawSprite(g, sceneViewportX, sceneGroundY
                    - sceneUnitHHalf + sceneUnitHQuarter, 8 << 6);
        }

        // paint the nodes
        paintNodes();
        // paint the cursor
        paintCursor();

        EffectManager.render(g, 0, 0);

        // if selecting the level then paint the level name
        if (state == 3 || state == 11) {
            paintLabels();
        }
        // check if need to display messages
        if (messageShown) {
            ScrollMenu.drawOverlay();
        }
    }

    private static void paintLabels() {
        int h = game.imageBanks[3].getLineHeight();
        int y = 0;
        // A name that fits on one line is moved down half a line so that it sits centred in the
        // space for two.
        if (levelNameLines.size() < 2) {
            y = h / 2;
        }
        // paint level
        for (int i = 0; i < levelNameLines.size(); ++i) {
				game.imageBanks[5].drawWithOffsets(g, (byte[])levelNameLines.elementAt(i), centerX, y, 0x11,
					null, 0,0);
				game.imageBanks[3].drawWithOffsets(g, (byte[])levelNameLines.elementAt(i), centerX, y, 0x11,
					null, 0,0);
            y += h;
        }

        // paint story
        y = screenHeight / 4;
        if (districtIndex > 0) {
            for (int i = 0; i < storyLines.size(); ++i) {
					game.imageBanks[5].drawWithOffsets(g, (byte[])storyLines.elementAt(i), centerX, y, 0x11,
					null, 0,0);
				game.imageBanks[3].drawWithOffsets(g, (byte[])storyLines.elementAt(i), centerX, y, 0x11,
					null, 0,0);
                y += h;
            }
        }
    }
    /**
     * Clears the keys so that the press which opened this screen does not close it at once.
     */
    private static void resetSpin() {
        demands_rotation_indexes = 0;
        font = game.imageBanks[3].encode( Engine.getText(72));
        game.keysChanged = 0;
    }

    private static void tickSpin() {
        // Counts down and wraps from -1 to 23, giving 24 steps to match the 24 passed to
        // drawWithOffsets.
        if (--demands_rotation_indexes < 0) {
            demands_rotation_indexes = 23;
        }
    }

    /**
     * Rebuilds the node list for the current view: scenery nodes from districtNodes come first,
     * then one node per level inside a district. Each entry's lock state and marker state are then
     * worked out from the scores. On the first visit to a view the states are saved as already
     * shown; on later visits the old shown state is put back so the change can be animated.
     */
    private static void buildNodes() {
        // read the nodes of this district
        int[] currentDistrict = districtNodes[districtIndex];
        if (nodes == null) {
            nodes = new Vector();
        }
        nodes.removeAllElements();

        // the array to determine nodes positions order
        nodeRaster = new int[sceneUnitHHalf * 2 + (currentDistrict.length / 3)];
        int[] upperDistrict = null;
        if (districtIndex == 0) {
            nodeQtyof_demands = 6;
        } else {
            upperDistrict = LevelData.routes[districtIndex - 1];
            nodeQtyof_demands = upperDistrict.length / 2;
        }

        locked = new boolean[nodeQtyof_demands];

        costOfLiving = new int[nodeQtyof_demands];

        // for selecting level init lock list

        if (districtIndex == 0) {
            for (int i = 0; i < nodeQtyof_demands; ++i) {
                locked[i] = i >= maxLevelExamined;
            }
        }

        // districtNodes holds triples of type, angle and radius, so b counts nodes while i steps
        // by 3.
        for (int i = 0, b = 0; i < currentDistrict.length; i += 3, ++b) {
            int[] levelNode = new int[8];
            levelNode[0] = currentDistrict[i];
            levelNode[2] = currentDistrict[i + 1];
            levelNode[3] = currentDistrict[i + 2];
            levelNode[1] = 0;

            // check if the node is unlocked
            if (levelNode[0] <= 6) {
                int localLevelIdx = levelNode[0] - 1;
                if (locked[localLevelIdx]) {
                    costOfLiving[b] = 2;
                } else {
                    costOfLiving[b] = 0;
                }
            }

            int[] ss = spriteTable[levelNode[0]];
            int quantityOfFrames = ss[1];
            levelNode[7] = quantityOfFrames;

            // init the state
            int frame = 0;
            // The start frame is the triple offset modulo the frame count, which stops animated
            // nodes from moving in step.
            if (quantityOfFrames > 0) {
                frame = i;
                while (frame >= quantityOfFrames) {
                    frame -= quantityOfFrames;
                }
            }
            levelNode[6] = frame;

            nodes.addElement(levelNode);
        }

        if (districtIndex == 0) {
            nodeDistrictIndex = 0;
        } else {
            // the level nodes follow the district nodes
            nodeDistrictIndex = nodes.size();
        }

        // create the angle table

        costOfLiving_ptr = new int[nodeQtyof_demands];
        for (int i = 0; i < nodeQtyof_demands; ++i) {
            // Example for 6 entries: 0, 682, 1365, 2048, 2730, 3413.
            costOfLiving_ptr[i] = (i << 12) / nodeQtyof_demands;
        }

        // select the starting position
        nodeDistrictOffset = 0;
        walkerRotation = costOfLiving_ptr[demandsCount];
        nodeQtyNext = demandsCount;
        loadLabels();

        // load the instruction
        if (districtIndex == 0) {
            game.imageBanks[0]
                .encode("Click any building to select a district");
        } else {
            game.imageBanks[0]
                .encode("Click any building to select a puzzle");
        }

        if (upperDistrict != null) {
            // add levels from the upper district
            // check if need to add special buildings
            int firstOpenIndex = 99;
            boolean has3Stars = false;
            boolean hasEnabledRequiredBuilding = true;

            for (int i = 0; i < nodeQtyof_demands; ++i) {
                int levelIndex = upperDistrict[(i << 1) + 1];
                int completionMarks = game.m_levelMaxScore[levelIndex & 0xff];
                if ((levelIndex & 0x00010000) != 0) {
                    // old type level
                    if (completionMarks == 0 && i < firstOpenIndex) {
                        firstOpenIndex = i;
                    }
                } else {
                    if (completionMarks == 4) {
                        has3Stars = true;
                    }
                    if ((levelIndex & 0x00070000) == 0) {
                        // check if all regular buildings completed to add the
                        // required one
                        if (completionMarks < 2) {
                            hasEnabledRequiredBuilding = false;
                        }
                    }
                }
            }

            // The regular building type is 11 + 2 * (district - 1); the next type is the played
            // variant. Example: district 2 uses 13, or 14 once played.
            int spriteId = 11 + ((districtIndex - 1) << 1);
            for (int i = 0; i < nodeQtyof_demands; ++i) {
                int[] levelNode = new int[8];

                spriteId = 11 + ((districtIndex - 1) << 1);

                int levelIndex = upperDistrict[(i << 1) + 1];
                int levelFlags = game.m_levelMaxScore[levelIndex & 0xff];
                if ((levelIndex & 0x00010000) != 0) {
                    // old type level
                    spriteId = 23;
                } else if ((levelIndex & 0x00020000) != 0) {
                    // secret level
                    spriteId = 25;
                } else if ((levelIndex & 0x00040000) != 0) {
                    // semi secret level, not in the last district
                    if (districtIndex < 6) {
                        spriteId = 27;
                    }
                }
                // Bit 0x80000 gives marker state 1; the lock and score rules below can change it.
                if ((levelIndex & 0x00080000) != 0) {
                    costOfLiving[i] = 1;
                }
                // Semi-secret levels need all regular levels at 2 or more, secret levels need any
                // score of 4, and other levels open up to the first unplayed old-type level.
                // firstOpenIndex stays 99 when there is none, so nothing is locked.
                boolean isLocked = false;
                if ((levelIndex & 0x00040000) != 0) {
                    // semi secret level
                    isLocked = !hasEnabledRequiredBuilding;
                } else if ((levelIndex & 0x00020000) != 0) {
                    // secret level
                    isLocked = !has3Stars;
                } else {
                    isLocked = i > firstOpenIndex;
                }
                if (levelFlags > 0) {
                    // done
                    ++spriteId;
                }
                levelNode[0] = spriteId;
                levelNode[2] = costOfLiving_ptr[i];
                // Level nodes all sit on one ring, at radius 950 of 1024.
                levelNode[3] = 950;

                if (isLocked) {
                    locked[i] = true;
                    // copy lock info
                    costOfLiving[i] += 2;
                }

                // init the state
                int quantityOfFrames = spriteTable[levelNode[0]][1];
                levelNode[7] = quantityOfFrames;
                int frame = 0;
                if (quantityOfFrames > 0) {
                    frame = i;
                    while (frame >= quantityOfFrames) {
                        frame -= quantityOfFrames;
                    }
                }
                levelNode[6] = frame;
                if (levelFlags > 0) {
                    // A score replaces any other marker state: score 1..4 becomes 4..7.
                    costOfLiving[i] = levelFlags + 4 - 1;
                }

                nodes.addElement(levelNode);
            }
        }

        // create a copy of flags to keep track on the changes

        if (levels_ptr[districtIndex] == null) {
            levels_ptr[districtIndex] = new int[nodeQtyof_demands];
            for (int i = 0; i < nodeQtyof_demands; ++i) {
                levels_ptr[districtIndex][i] = costOfLiving[i];
            }
        }
        // Nodes show the saved state at first; animateUpgrade moves them to the current one.
        for (int i = 0; i < nodeQtyof_demands; ++i) {
            int[] levelNode = (int[]) nodes.elementAt(nodeDistrictIndex + i);
            levelNode[1] = levels_ptr[districtIndex][i];
        }
    }

    /**
     * Clears the raster and then, for each node, moves the animation frame on even cycles. It then
     * works out the screen offset from the node's angle minus the rotation, and files the node
     * index under its vertical offset. Painting the raster from the top slot down draws farther
     * (higher) nodes first.
     */
    private static void layoutNodes() {
        // place nodes into the raster
        for (int i = 0; i < nodeRaster.length; ++i) {
            nodeRaster[i] = -1;// empty, free to fill
        }

        for (int i = 0; i < nodes.size(); ++i) {
            final int[] levelNode = (int[]) nodes.elementAt(i);
            // calculate frame

            int frame = levelNode[6];
            int quantityOfFrames = levelNode[7];
            if ((demandsFrameCycle & 1) == 0) {
                // generate next animation frame
                if (quantityOfFrames > 0) {
                    if (++frame >= quantityOfFrames) {
                        frame = 0;
                    }
                    levelNode[6] = frame;
                }
            }
            // compute the position
            computeOffset(levelNode[2] - walkerRotation, levelNode[3]);
            levelNode[4] = sceneOffsetX;
            levelNode[5] = sceneOffsetY;
            // find a free raster slot
            int raserIndex = sceneOffsetY + sceneUnitHHalf;
            // Nodes with the same offset take the next free slot below, so their draw order
            // follows list order.
            while (nodeRaster[raserIndex] >= 0) {
                ++raserIndex;
            }
            nodeRaster[raserIndex] = i;
        }
    }

    private static void paintNodes() {
    try {
        for (int i = 0; i < nodeRaster.length; ++i) {
            if (nodeRaster[i] >= 0) {
                int raser_idx = nodeRaster[i];
                final int[] levelNode = (int[]) nodes.elementAt(raser_idx);

                // restore the offsets
                int levelImageId = levelNode[0];
                int offsetX = levelNode[4];
                int offsetY = levelNode[5];

                // paint the building and the frame
                drawSprites(levelImageId, sceneViewportX + offsetX,
                        sceneGroundY + offsetY, levelNode[6]);
                // paint the state marker
                switch (levelNode[1]) {
                case 0:
                    // nothing to display
                    break;
                case 1:
                    game.animations[122]
                                                    .drawFrame(
                                                            g,
                                                            sceneViewportX + offsetX,
                                                            sceneGroundY
                                                                    + offsetY - 12,
                                                            (demandsFrameCycle >> 1) & 1,
                                                            0);
                    break;
                case 2:
                case 3:
                    game.animations[123]
                                                    .drawFrame(
                                                            g,
                                                            sceneViewportX + offsetX,
                                                            sceneGroundY
                                                                    + offsetY - 12,
                                                            0);
                    break;
                case 4:
                    game.animations[121]
                            .drawFrame(
                                    g,
                                    sceneViewportX + offsetX,
                                    sceneGroundY + offsetY - 12,
                                    walkerThrobFrame, 0);
                    break;

                case 5:
                    drawMarker(118, offsetX, offsetY);
                    break;
                case 6:
                    drawMarker(119, offsetX, offsetY);
                    break;
                case 7:
                    drawMarker(120, offsetX, offsetY);
                    break;

                default:
                    break;
                }
            }
        }
    } catch (Exception e) {
    }
}

    // find the first building whose displayed state differs from the current one
    private static boolean hasStateChange() {
        int i = 0;
        for (i = 0; i < nodeQtyof_demands; ++i) {
            int flag = levels_ptr[districtIndex][i];
            if (flag != costOfLiving[i]) {
                // changes
                upgradeStep = i << 3;
                return true;
            }
        }
        return false;
    }

    // animate the transition of the changed buildings one after another
    private static void animateUpgrade() {
        int buildingIndex = (upgradeStep >> 3);
        // This local variable hides the static field phase, which is not touched here.
        int phase = (upgradeStep & 7);
        int[] levelNode = (int[]) nodes.elementAt(nodeDistrictIndex
                + buildingIndex);
        if ((phase & 1) == 0) {
            // show old
            levelNode[1] = levels_ptr[districtIndex][buildingIndex];
        } else {
            // show new
            levelNode[1] = costOfLiving[buildingIndex];
        }

        // generate ripples
        if (phase == 4) {
            // get the position of the building
            computeOffset(levelNode[2] - walkerRotation, levelNode[3]);
            int x = sceneOffsetX + sceneViewportX;
            // Ripple coordinates use 8 fractional bits, so the corner offsets of 4 are in the same
            // scaled units.
            x <<= 8;
            int y = sceneOffsetY + sceneGroundY - 12;
            y <<= 8;
            // add ripples around the building
            EffectManager.addRippleJittered(x - 4, y - 4);
            EffectManager.addRippleJittered(x + 4, y + 4);
            EffectManager.addRippleJittered(x - 4, y + 4);
            EffectManager.addRippleJittered(x + 4, y - 4);
            EffectManager.addRippleJittered(x, y);
        } else if (phase == 7) {
            // animation end, update the state
            levels_ptr[districtIndex][buildingIndex] = costOfLiving[buildingIndex];
            for (int i = buildingIndex + 1; i < nodeQtyof_demands; ++i) {
                int flags = levels_ptr[districtIndex][i];
                if (flags != costOfLiving[i]) {
                    // changes
                    upgradeStep = i << 3;
                    // Returns before the increment so that the next building starts at step 0.
                    return;
                }
            }
            // all animations done
            state = 3;
        }
        ++upgradeStep;
    }

    /**
     * angleSequence swings frames 0..6 and back with mirrored frames; example: demandsFrame 8
     * gives -4, which draws frame 4 with flag 512.
     */
    private static void drawMarker(int imageId, int offsetX, int offsetY) {
        int rotIdx = angleSequence[demandsFrame];
        int flip = 0;
        // negative entries use the mirrored frame
        if (rotIdx < 0) {
            rotIdx = -rotIdx;
            flip = 512;
        }
        game.animations[imageId].drawFrame(g, sceneViewportX
                + offsetX, sceneGroundY + offsetY - 12,
                rotIdx, flip);
    }

    /**
     * Each spriteTable row holds the sprite count, the frame count, and then for each sprite its
     * id, y offset, x offset and one sequence entry per frame, so each sprite uses 3 + frame count
     * slots. Example: {1, 0, 102, 0, 0} draws sprite 102 once at the node position with frame 0.
     */
    private static void drawSprites(int objectIndex, int x, int y,
            int spriteIndex) {
        // restore the sprites count
        int[] objectTable = spriteTable[objectIndex];
        int spriteQty = objectTable[0];
        int step = 3 + objectTable[1];
        final int animationSequenceSize=objectTable[1];
        for (int k = 0; k < spriteQty; ++k) {
            int base = 2 + (k * step);
            int spriteCode = objectTable[base + 0];
            int offsetY = objectTable[base + 1];
            int offsetX = objectTable[base + 2];
            int sequenceFrame = animationSequenceSize>0?objectTable[base
                    + 3+spriteIndex]:0;
            // A negative sequence entry hides that sprite for that frame.
            if (sequenceFrame >= 0) {
                game.animations[spriteCode].drawSprite(g, x + offsetX, y
                        + offsetY, sequenceFrame, 0);
            }
        }
    }

    private static void paintCursor() {
        // The cursor blinks between two frames every two updates; when idle it uses frames 2 and
        // 3, and turning forward mirrors it.
        int frame = demandsFrameCycle >> 1;
        frame = (frame & 1);
        int flip = 0;
        if (nodeDistrictOffset == 0) {
            frame += 2;
        } else if (nodeDistrictOffset >= 1) {
            flip = 8 << 6;
        }
        game.animations[108].drawSprite(g, sceneViewportX + 4,
                sceneGroundY + sceneUnitHHalf - 2, frame, flip);
    }

    /**
     * Compute position offset for sprite rotated around the ellipse
     * 
     * @param angle
     *            - angle
     * @param radius
     *            - distance scale, 1024 is the full ellipse
     */
    private static void computeOffset(int angle, int radius) {
        // The full turn is 4096 units, and the four quarters pick the sine terms and signs. With y
        // growing down, angle 0 puts the node straight below the centre, 1024 to the right, 2048
        // above and 3072 to the left.
        angle &= 0xfff;
        if (angle < 1024) {
            sceneOffsetX = EffectManager.lookupSine(angle);
            sceneOffsetY = EffectManager.lookupSine(1024 - angle);
        } else if (angle < 2048) {
            sceneOffsetX = EffectManager.lookupSine(2048 - angle);
            sceneOffsetY = -EffectManager.lookupSine(angle - 1024);
        }
        else if (angle < 3072) {
            sceneOffsetX = -EffectManager.lookupSine(angle - 2048);
            sceneOffsetY = -EffectManager.lookupSine(3072 - angle);
        } else {
            sceneOffsetX = -EffectManager.lookupSine(4096 - angle);
            sceneOffsetY = EffectManager.lookupSine(angle - 3072);
        }

        // scale to the ellipse
        sceneOffsetX = (sceneOffsetX * sceneUnitW * 12) >> 14;
        if (sceneOffsetY < 0) {
            sceneOffsetY = (sceneOffsetY * sceneUnitHHalf * 11) >> 14;
        } else {
            sceneOffsetY = (sceneOffsetY * sceneUnitHHalf * 12) >> 14;
        }
        // scale the offset
        sceneOffsetX = (sceneOffsetX * radius) >> 10;
        sceneOffsetY = (sceneOffsetY * radius) >> 10;
    }

    static {
        // Twelve entries, matching demandsFramesCount; negative values mean mirrored frames in
        // drawMarker.
        angleSequence = new int[] { 0, 1, 2, 3, 4, 5, 6, -5, -4, -3,
                -2, -1 };
        demandsFramesCount = 12;
        walkerThrobFramesCount = 5;

        demandsFrame = 0;
        walkerThrobFrame = 0;

        // Loaded for every map view; enter adds the list of the current district from
        // districtSprites.
        commonSpriteIds = new int[] { 5, 6, 7, 8, 41, 125, 126, 127, 92, 107,
                108, 105, 106, 123, 121,
                118, 119, 120, 122};

        startupSprites = new int[] { 130 };

        // Indexed by overview entry or by districtIndex - 1; each value is a text id for
        // Engine.getText.
        levelSprriteIcons = new int[] { 90, 91, 92, 93, 94,
                95 };

        final int first = 95;
        // levels per districts
        districtSprites = new int[][] {
                new int[] { 95, 96, 97, 102, 93, 94, 98,
                        99, 100, 101, 103, 104 },
                new int[] { 95, 96, 97, 114, 115, 116, 117 },
                new int[] { 102, 112, 115, 116, 117 },
                new int[] { 100, 101, 113, 115, 116, 117 },
                new int[] { 93, 94, 109, 115, 116, 117 },
                new int[] { 99, 110, 115, 116, 117 },
                new int[] { 98, 111, 115, 116, 117 } };

        // per node type: sprite count, frame count, then sprite id, y offset,
        // x offset and frames for each sprite
        spriteTable = new int[][] {
                new int[] {}, // no sprites
                new int[] { 1, 0, first, 0, 0 },
                new int[] { 1, 0, 102, 0, 0 },
                new int[] { 1, 0, 100, 0, 0 },
                new int[] { 1, 0, 93, 0, 0 },
                new int[] { 1, 0, 99, 0, 0 },
                new int[] { 1, 0, 98, 0, 0 },
                new int[] { 1, 0, 104, 0, 0 },
                new int[] { 1, 0, 103, 0, 0 },
                new int[] { 1, 0, 105, 0, 0 },
                new int[] { 1, 0, 106, 0, 0 },
                new int[] { 1, 0, 114, 0, 0 },
                new int[] { 1, 0, 114, 0, 0 },
                new int[] { 1, 0, 112, 0, 0 },
                new int[] { 1, 0, 112, 0, 0 },
                new int[] { 1, 0, 113, 0, 0 },
                new int[] { 1, 0, 113, 0, 0 },
                new int[] { 1, 0, 109, 0, 0 },
                new int[] { 1, 0, 109, 0, 0 },
                new int[] { 1, 0, 110, 0, 0 },
                new int[] { 1, 0, 110, 0, 0 },
                new int[] { 1, 0, 111, 0, 0 },
                new int[] { 1, 0, 111, 0, 0 },
                new int[] { 1, 0, 115, 0, 0 },
                new int[] { 1, 0, 115, 0, 0 },
                new int[] { 1, 0, 116, 0, 0 },
                new int[] { 1, 0, 116, 0, 0 },
                new int[] { 1, 0, 117, 0, 0 },
                new int[] { 1, 0, 117, 0, 0 },

        };

        // per district: node type, angle and radius of each node
        districtNodes = new int[][] {
                new int[] { 1, 0, 900, 2, 682, 900, 3, 1364, 900, 4,
                        2046, 900, 5, 2728, 900, 6, 0, 0,
                        10, 3660, 1000, 10, 3160, 1000,
                        10, 3710, 700, 10, 3110, 700,
                        10, 3760, 400, 10, 3060, 400,
                        9, 341, 550, 7, 1023, 500, 9,
                        1705, 700, 8, 2387, 500, 9,
                        2933, 550 },
                new int[] { 1, 0, 0 }, new int[] { 2, 0, 0 },
                new int[] { 3, 0, 0 }, new int[] { 4, 0, 0 },
                new int[] { 5, 0, 0 }, new int[] { 6, 0, 0 } };
    }
}
