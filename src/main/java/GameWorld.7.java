import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// ===========================================================================
// GameWorld — game state container.
//
// Holds gameplay state (objects, tiles, entries, mode, cursor),
// implements the bytecode script interpreter (one opcode per case)
// and maintains an undo/snapshot history.
// ===========================================================================
public final class GameWorld {

    static MainScreen game;
    static Graphics graphics;

    // ---- map / tile data (filled by maps<n>.dat + tiledata.dat) -----------
    static byte[] randomTable = new byte[256];
    static byte[][] frameData, tileData, levelArt3;
    static short[][] tileFlags;
    static short[] frameSequence = new short[208]; // tile flags lookup
    static int[][] entries;
    static int entryCount;

    static int clipLeft, clipTop, clipLeftOffset, clipTopOffset;
    static int mapWidth, mapHeight, mapHeight2;
    static int cameraX, bonus, hitPoints, baseDelay, frameCounter2, barHalfWidth, cursorX2, background,
            cameraZoom, border;
    static int playerIndex;
    static short effectId;

    // ---- objects ----------------------------------------------------------
    static int[][] objects;
    // linked-list heads (objects[i][3] is the next link)
    static int activeHead, deferredHead, animTimer, firstSpare;
    static int focusObject;
    static int cursorX, cursorY;

    // ---- mode / timing ----------------------------------------------------
    static short pendingAction;
    static long startMillis;
    static short mode, prevMode, controlFlags;
    static int elapsedSeconds;

    // ---- script engine ----------------------------------------------------
    static short[] script;
    static short scriptLength;
    // script pc
    static short score;
    // deferred script queue: start offsets and call flags
    static short[] frameTable = new short[16], frameOffsets = new short[16];
    static int combo;
    // call / loop stack
    static short[] returnStack = new short[8], loopCounts = new short[8], returnFlags = new short[8];
    static short stackDepth;
    static short activeObject, heroDirX, heroDirY, hitCount, comboCount, bombCount, messageId;

    // ---- event flags and triggers -----------------------------------------
    static short[][] enemyPositions;
    static short[][] enemyTargets;
    static int targetObject;
    static short flagX, flagBits, flagY;
    static short[][] regionRects;
    static int lastY, keyCount;
    static short livesLeft, deathCount;
    static int cameraX2, cameraY;

    // ---- history / save ---------------------------------------------------
    static Vector messageHistory;
    static byte[] startState;
    static int historyLimit;
    static int bonusLimit2;
    static int runTime;
    static int saveSlot;
    static byte[] bannerImage;
    static int levelIndex;
    // session flags
    static int gameFlags;
    // ambient color r,g,b
    static int ambientR, ambientG, ambientB;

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
                            if (objects[ncmd][13] == group && (objects[activeObject][9] & 1073741824) == 0) {
                                if (ax != -1) {
                                    objects[activeObject][6] = ax;
                                }
                                if (ay != -1) {
                                    objects[activeObject][7] = ay;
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
                        changeGameState(3, true);
                        heroDirY = 1;
                        break;
                    case 137:
                        heroDirY = 1;
                        changeGameState(1, false);
                        break;
                    case 138:
                        mode = script[score++];
                        break;
                    case 139:
                        score++;
                        break;
                    case 140:
                        score++;
                        score++;
                        break;
                    case 141:
                        effectId = script[score++];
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
                                levelArt3[tx][ty] = -1;
                            }
                        }
                        objects[focusObject][6] = 99999;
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
                        regionRects[group][0] = script[score++];
                        regionRects[group][1] = script[score++];
                        regionRects[group][2] = (short) (regionRects[group][0] + script[score++]);
                        regionRects[group][3] = (short) (regionRects[group][1] + script[score++]);
                        break;
                    case 156:
                        group = script[score++];
                        regionRects[group][0] = -1;
                        break;
                    case 157:
                        triggerScriptEvent();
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
                        ambientR = script[score++];
                        ambientG = script[score++];
                        ambientB = script[score++];
                        break;
                    case 171:
                        livesLeft = (short) script[score++];
                        break;
                    case 172:
                        addTime(script[score++]);
                        break;
                    case 173:
                        saveSlot = script[score++];
                        bannerImage = encodeTime(saveSlot);
                        break;
                    case 174:
                        nt = script[score++];
                        mapHeight2 = nt / 16;
                        computeViewBounds();
                        break;
                    case 175:
                        cursorX = script[score++];
                        cursorY = script[score++];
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
        prevMode = mode;
        mode = 2;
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
        while (messageHistory.size() >= 5) { messageHistory.removeElementAt(0); bonusLimit2--; }
        byte[] snap = snapshotState();
        if (snap != null) { messageHistory.addElement(snap); bonusLimit2++; }
    }

    // Roll the world back to the start state or to an earlier snapshot.
    private static void restoreHistory(int steps) {
        if (steps == 0) {
            restoreState(startState);
            objects[focusObject][6] = 99999;
        } else {
            int index = bonusLimit2 - steps;
            byte[] snap = (byte[]) messageHistory.elementAt(index);
            if (snap == null) return;
            restoreState(snap);
            runTime++;
            objects[focusObject][6] = 99999;
        }
    }

    private static void dropHistory(int count) {
        for (int i = 0; i < count; i++) {
            bonusLimit2--;
            messageHistory.removeElementAt(bonusLimit2);
        }
    }

    private static void trimHistory(int n) {
        if (MainScreen.muted) return;
        historyLimit = n;
        while (messageHistory.size() > historyLimit) {
            messageHistory.removeElementAt(0);
            bonusLimit2--;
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
            for (int i = 0; i < entryCount; i++) { dos.writeInt(entries[i][0]); dos.writeInt(entries[i][6]); }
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
            for (int i = 0; i < entryCount; i++) {
                int old = entries[i][0];
                entries[i][0] = dis.readInt();
                if (entries[i][0] != old) {
                    if ((entries[i][0] & 1) == 0) setRegionTiles(i, true);
                    else setRegionTiles(i, false);
                }
                entries[i][6] = dis.readInt();
            }
            bai.close();
        } catch (Exception e) {
        }
        cameraX2 = playerIndex;
        cameraY = 16;
    }

    // =========================================================================
    // MAP LOADING — read maps<n>.dat for the current level + load the tile flags.
    // =========================================================================
    static void loadMap() {
        openRleStream("/maps" + (levelIndex / 10) + ".dat", levelIndex % 10);

        clipLeft = readRleByte(0); clipTop = readRleByte(0); clipLeftOffset = readRleByte(0); clipTopOffset = readRleByte(0);
        clipTopOffset = MapScreen.districtIndex - 1;
        if ((gameFlags & 131072) != 0) clipTopOffset = 6;
        else if ((gameFlags & 262144) != 0 && MapScreen.districtIndex < 6) clipTopOffset = 7;
        LevelData.setSlot(11, clipLeft + 17); LevelData.setSlot(12, clipTop + 23); LevelData.setSlot(13, clipLeftOffset + 29);

        mapWidth = readRleByte(0); mapHeight2 = mapHeight = readRleByte(0);

        frameData = new byte[mapWidth][mapHeight]; tileData = new byte[mapWidth][mapHeight];
        levelArt3 = new byte[mapWidth][mapHeight]; tileFlags = new short[mapWidth][mapHeight];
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
        buildRegions();
    }

}
