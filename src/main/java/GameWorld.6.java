import javax.microedition.lcdui.Graphics;

/**
 * Game world state and rendering: the object pool, the tile map, the
 * minimap, the aiming preview, the bonus bar and level script loading.
 */
public final class GameWorld {

    static Game game;

    /** Graphics context for the current frame. */
    static Graphics gfx;

    static int viewHeight;
    static int screenWidth;
    static int centerX;
    static int objectCount;
    static byte[][] mapBuf;
    static byte[][] objectBuf;

    /** Tile flag grid, accessed as [column][row]. */
    static short[][] tileFlags;

    static int roundNumber;

    /**
     * Draw-order bucket heads.  Each entry holds the index of the first
     * object in that depth bucket, or -1; objects chain through slot 12.
     */
    static byte[] hashHeads = new byte[24];

    /** Index into {@link #SOLID_TILE_FRAMES} for the minimap. */
    static int solidTileStyle;
    static int backgroundStyle;

    /** Index into {@link #MARK_TILE_FRAMES} for the minimap. */
    static int markTileStyle;
    static int viewColumns;
    static int mapColumns;
    static int mapRows;
    static int scrollMaxX;
    static int scrollMaxY;

    /** Horizontal world limit in fixed-point units. */
    static int worldLimitX;
    static int worldLimitY;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;

    /** Index of the currently selected unit. */
    static int currentUnit;

    /** Position where the aiming preview reaches its planned step, or -1. */
    static int focusX;
    static int focusY;
    static int turnTicks;
    static short shakeOffset;
    static short clipOriginX;
    static short clipOriginY;

    /** Object pool: one int row of attributes per object. */
    static int[][] objects;

    /** Head of the active object list (chained through slot 3). */
    static int activeHead;
    static int freeHead;
    static int objectTotal;

    /** Object used to simulate the aiming trajectory. */
    static int aimObject;

    /** Result code of the last trajectory hit test. */
    static int moveLimit;

    /** Object hit by the trajectory, or -1. */
    static int hitObject;

    /** State of {@link #hitObject} at the time it was hit. */
    static int hitObjectState;

    /** Extra simulation steps after the planned step count. */
    static int stopCount;
    static int animFrame;
    static int pendingAlertX;
    static int alertTimer;
    static short[] script;
    static short scriptLength;
    static short score;
    static short[] frameTable = new short[16];
    static int combo;
    static short liveHeroX;
    static short heroDirY;
    static short hitCount;
    static short comboCount;
    static short bombCount;
    static short effectId;
    static short[][] enemyTargets;
    static short deathCount;
    static int chaseTarget;
    static int chaseTimer;
    static int blinkTicks;
    static String cheerText = " WOOOooo  Aaaaahhhh!";
    static int bonusCount;
    static int bonusLimit2;

    /** Minimap size in pixels. */
    static int backgroundWidth;
    static int backgroundHeight;
    static int bonusPosition;
    static int animPeriod;
    static int animFrame2;
    static byte[] bannerBytes;
    static int pendingEffects;
    static int bonusActive;
    static int bonusSpacing;
    static int bonusHeight;
    static int bonusOffset;
    static int bonusY;
    static int levelIndex;
    static byte[][] bitmaps;

    /** Screen offset applied when drawing objects. */
    static int drawOffsetX;
    static int drawOffsetY;

    /** Minimap tile frames for solid ground, per terrain style. */
    static final int[] SOLID_TILE_FRAMES = {12, 9, 8, 14, 15, 13};

    /** Minimap tile frames for marked tiles, per style. */
    static final int[] MARK_TILE_FRAMES = {4, 10, 11, 5, 6, 7};

    /** Minimap blink ticker — wraps at 16. */
    static int animTickCount;

    /** Launch speed, indexed by power level. */
    static final int[] SPEED_TABLE = {
        38, 36, 36, 34, 32, 31, 29, 26, 23, 21, 20, 17, 13, 13
    };

    /** Launch angle, indexed by power level. */
    static final int[] ANGLE_TABLE = {
        0, 8, 16, 24, 32, 36, 31, 26, 20, 12, 5, 5, 5, 5
    };

    private static void renderSprites() {
        drawOffsetX = cameraX - clipOriginX;
        drawOffsetY = cameraY - clipOriginY;
        focusY = -1;
        focusX = -1;
        for (int d = 0; d < 24; d++) {
            if (d == 21) Scenery.draw(gfx, cameraX, cameraY);
            for (int idx = hashHeads[d]; idx != -1; idx = objects[idx][12]) {
                clipToScreen();
                drawSprite(idx);
            }
        }
        gfx.setClip(0, 0, screenWidth, viewHeight);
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
                                            } else if ((LevelData.spriteDefs[type][6] & 0x200) != 0) {
                                                runSideways = true;
                                                huntedType = 27;
                                            }
                                            int priorX = objects[idx][4];
                                            int priorY = objects[idx][5];
                                            int priorHalfWidth = LevelData.spriteDefs[type][0];
                                            int priorHeight = LevelData.spriteDefs[type][1];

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
                                                    int reachX = priorHalfWidth + LevelData.spriteDefs[kind][0] << 8;
                                                    int dx;
                                                    if ((dx = priorX - hitX) > -reachX && dx < reachX && hitY > priorY - priorHeight
                                                            && priorY > hitY - (LevelData.spriteDefs[kind][1] << 8)) {
                                                        if (kind == 10) {
                                                            if (probe == objects[aimObject][14]
                                                                    || obj[2] != 0 && obj[2] != 2 && obj[2] != 15) {
                                                                continue;
                                                            }
                                                            moveLimit = 4;
                                                        } else if ((LevelData.spriteDefs[type][6] & 0x200) != 0) {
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
                                            Game.animations[53].draw(gfx, markX, markY, blink, 0);
                                        } else if (moveLimit >= 4) {
                                            Game.animations[54].draw(gfx, markX, markY, blink, 0);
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
                        if (Game.animations[25] == null) {
                            gfx.setColor(-16146722);
                            gfx.fillRect(0, y, screenWidth, viewHeight - y);
                            break;
                        }
                        gfx.setColor(630494);
                        gfx.fillRect(0, y, screenWidth, viewHeight - y);
                        int totalFrames = Game.animations[25].frameCount();
                        int frame = objects[idx][8] + 1;
                        if (frame >= totalFrames) frame = 0;
                        objects[idx][8] = frame;
                        for (int hx = 0; hx < screenWidth; hx += 32) {
                            Game.animations[25].draw(gfx, hx, y, frame, 0);
                        }
                        break;

                    case 30:
                        if (Game.animations[26] == null) {
                            gfx.setColor(-829904);
                            gfx.fillRect(0, 0, x, viewHeight);
                            break;
                        }
                        int edgeX = x - 8;
                        if (edgeX > 0) {
                            gfx.setColor(-724236);
                            gfx.fillRect(0, 0, edgeX, viewHeight);
                        }
                        int totalFrames2 = Game.animations[26].frameCount();
                        int tileH = Game.animations[26].frameHeight();
                        int frame2 = objects[idx][8] + 1;
                        if (frame2 >= totalFrames2) frame2 = 0;
                        objects[idx][8] = frame2;
                        for (int ty = 0; ty < viewHeight; ty += tileH) {
                            Game.animations[26].draw(gfx, edgeX, ty, frame2, 0);
                        }
                        break;

                    case 32:
                        // rising message, removed after 8 frames
                        objects[idx][5] -= 256;
                        objects[idx][4] += 64;
                        int fi = objects[idx][8];
                        Game.imageBanks[0].drawBytes(gfx, bitmaps[fi], x, y, 36, false);
                        objects[idx][10]++;
                        if (objects[idx][10] >= 8) {
                            objects[idx][9] |= 1;
                            freeMessageSlot(fi);
                        }
                        break;

                    case 33:
                        Game.imageBanks[1].drawString(gfx,
                                TextUtil.substring(cheerText, objects[idx][8], objects[idx][8] + 1),
                                x, y, 33);
                        break;

                    case 34:
                        Game.imageBanks[1].drawString(gfx, "" + objects[idx][1], x, y, 33);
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
                Game.animations[56].drawAnchored(gfx, ox, oy, objects[idx][8], 0);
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
            gfx.setColor(-8355712);
            gfx.fillRect(x,     y - 1, 2, 1);
            gfx.fillRect(x,     y + 2, 2, 1);
            gfx.fillRect(x - 1, y,     1, 2);
            gfx.fillRect(x + 2, y,     1, 2);
        } else {
            // green box with black border
            int x = (objects[aimObject][4] >> 8) - cameraX;
            int y = (objects[aimObject][5] >> 8) - cameraY;
            gfx.setColor(-16711936);
            gfx.fillRect(x - 1, y - 1, 4, 4);
            gfx.setColor(-16777216);
            gfx.fillRect(x - 1, y - 2, 4, 1);
            gfx.fillRect(x - 1, y + 3, 4, 1);
            gfx.fillRect(x - 2, y - 1, 1, 4);
            gfx.fillRect(x + 3, y - 1, 1, 4);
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
        if (stepVertical(idx, true)) {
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
        if ((objects[idx][9] & 128) != 0 && tryActivateRegion(objects[idx][4], objects[idx][5])) {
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
        int candidate = currentUnit + 1;
        if (candidate >= 64) candidate = 0;

        while (candidate != currentUnit) {
            int sv;
            if (objects[candidate][0] == 10 && (sv = objects[candidate][2]) < 30 && sv != 15) {
                chaseTimer = 16;
                chaseTarget = candidate;
                currentUnit = candidate;
                turnTicks = 0;
                setFlagForObject(currentUnit, 2);
                return true;
            }
            if (++candidate >= 64) candidate = 0;
        }

        if (objects[currentUnit][2] >= 30) {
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
                    currentUnit = cs;
                    turnTicks = 0;
                }
            }
        }

        if (bestIdx != chaseTarget && bestIdx != -1) {
            if (chaseTarget != -1) {
                chaseTimer = 16;
                blinkTicks = 16;
            }
            chaseTarget = bestIdx;
        }
    }

    /**
     * Start the alert timer (if not running) and optionally put every unit
     * of kind 10 into state 13.
     */
    private static void alertEnemies(int sourceIdx, boolean wakeAll) {
        if (alertTimer == 0) {
            pendingAlertX = sourceIdx;
            alertTimer = 83;
        }
        if (wakeAll) {
            for (int cs = activeHead; cs != -1; cs = objects[cs][3]) {
                if (objects[cs][0] == 10) {
                    setState(cs, 13, 1);
                }
            }
        }
        Game.playMusic(10, false);
    }

    /**
     * Draw the minimap: background, tile grid, objects and a two-colour border.
     *
     * @param scrollX pixel X offset
     * @param scrollY pixel Y offset
     */
    private static void drawBackgroundAndTiles(int scrollX, int scrollY) {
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

        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, screenWidth, viewHeight);

        int bgTileW = Game.animations[62].frameWidth();
        int bgTileH = Game.animations[62].frameHeight();
        gfx.setClip(-scrollX, -scrollY, backgroundWidth, backgroundHeight);
        for (int ty = 0; ty < backgroundHeight; ty += bgTileH) {
            for (int tx = 0; tx < backgroundWidth; tx += bgTileW) {
                Game.animations[62].drawTile(gfx, tx - scrollX, ty - scrollY, 0);
            }
        }
        gfx.setClip(0, 0, screenWidth, viewHeight);

        for (int ty = 0; ty < mapRows; ty++) {
            for (int tx = 0; tx < mapColumns; tx++) {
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
                    Game.animations[61].draw(gfx, tx * 8 - scrollX, ty * 8 - scrollY, tileId, 0);
                }
                if ((cellFlags & 0x10) != 0) {
                    Game.animations[61].draw(gfx, tx * 8 - scrollX, ty * 8 - scrollY, markFrame, 0);
                }
            }
        }

        for (int d = 0; d < 24; d++) {
            for (int idx = hashHeads[d]; idx != -1; idx = objects[idx][12]) {
                drawSpriteOnScreen(gfx, idx, scrollX, scrollY);
            }
        }

        // white inner border
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(-scrollX - 1, -scrollY - 1, backgroundWidth + 1, 1);
        gfx.fillRect(-scrollX - 1, -scrollY - 1, 1, backgroundHeight + 1);
        gfx.fillRect(-scrollX - 1, -scrollY + backgroundHeight, backgroundWidth + 1, 1);
        gfx.fillRect(-scrollX + backgroundWidth, -scrollY - 1, 1, backgroundHeight + 2);

        // gray outer border
        gfx.setColor(0x8A8A8A);
        gfx.fillRect(-scrollX - 2, -scrollY - 2, backgroundWidth + 3, 1);
        gfx.fillRect(-scrollX - 2, -scrollY - 2, 1, backgroundHeight + 3);
        gfx.fillRect(-scrollX - 2, -scrollY + backgroundHeight + 1, backgroundWidth + 3, 1);
        gfx.fillRect(-scrollX + backgroundWidth + 1, -scrollY - 1, 1, backgroundHeight + 3);
    }

    /**
     * Draw one object on the minimap at 1/32 of its world position.
     */
    private static void drawSpriteOnScreen(Graphics g, int idx, int scrollX, int scrollY) {
        int kind = objects[idx][0];
        int frameIdx = LevelData.spriteDefs[kind][4];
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
        if (idx == currentUnit) {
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
        Game.animations[frameIdx].draw(g, screenX - scrollX, screenY - scrollY, frameFlip, 0);
    }

    private static void drawBonusBar() {
        if (bonusActive > 0) {
            for (int i = 0; i <= bonusCount; i++) {
                int x = centerX - bonusOffset + i * bonusSpacing + (bonusSpacing >> 1);
                int slot = 0;
                if (i >= bonusCount - bonusLimit2) {
                    slot = 1;
                }
                Game.animations[90].drawAnchored(gfx, x, bonusY, slot, 0);
            }
            int labelX = bonusOffset + (bonusSpacing * 3 >> 1);
            Game.animations[89].drawAnchored(gfx, centerX - labelX, bonusY, 0, 0);
            int frame = (animFrame >> 2) & 3;
            if (deathCount > 0) {
                Game.animations[91].drawAnchored(gfx, centerX + labelX, bonusY, frame, 0);
            }
            int valueX = centerX - bonusOffset + bonusSpacing * (bonusCount - bonusPosition) + (bonusSpacing >> 1);
            Game.animations[88].drawAnchored(gfx, valueX, bonusY - (bonusHeight >> 1) - ((animFrame >> 1) & 1), 0, 0);
            if (bannerBytes != null) {
                Game.imageBanks[0].drawBytesClipped(gfx, bannerBytes, valueX, bonusY - bonusHeight, 33, null, 0, 0);
            }
        }
        if (pendingEffects > 0) {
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
        liveHeroX = 0;
        heroDirY = 0;
        hitCount = 0;
        comboCount = 0;
        bombCount = 0;
        effectId = -1;
        combo = 0;
        for (int i = 0; i < 16; i++) frameTable[i] = -1;
        for (int i = 0; i < 9; i++) enemyTargets[i][0] = 0;
    }
}
