import javax.microedition.lcdui.Graphics;

public final class GameWorld {
    static MainScreen game;
    static Graphics graphics;
    static byte[] randomTable = new byte[256];
    static int randomIndex;
    static int viewHeight;
    static int actionTimer;
    static int displayObject;
    static byte[][] levelBytes;
    static byte[][] tileBytes;
    static short[][] tileFlags;
    static short[] frameSequence = new short[208];
    static int[][] entries;
    static int entryCount;
    static int viewWidth;
    static int screenCx;
    static int screenCy;
    static int background;
    static int hitPoints;
    static int cameraX;
    static int cameraY;
    static int cursorX;
    static int playerIndex;
    static int lastPosX;
    static int frameCounter;
    static int activeCount;
    static int[][] objects;
    static int animFrame;
    static short controlFlags;
    static boolean blocked;
    static short livesLeft;
    static short deathCount;
    static int jumpCharge;
    static String cheerText = " WOOOooo  Aaaaahhhh!";
    static int messageTimer;
    static int gameFlags;

    private static void updateAnimations(int i) {
        if ((objects[i][9] & 64) == 0) {
            objects[i][9] |= 64;
            objects[i][6] = 32;
            if (i == playerIndex) {
                setAnimation(i, 5);
            }
        }
        int fr = MainScreen.keysPrevious;
        switch (objects[i][2]) {
            case 0:
                if (i == playerIndex) {
                    int prevX = objects[i][4];
                    int prevFlip = objects[i][9] & 32;
                    if (applyHorizontalInput(i, fr, true)) {
                        // Record from the position before the step, then restore the new one
                        int newX = objects[i][4];
                        int speed = objects[i][18];
                        objects[i][4] = prevX;
                        objects[i][18] = 0;
                        recordHistory();
                        objects[i][4] = newX;
                        objects[i][18] = speed;
                        objects[i][19] = -768;
                        setState(i, 6, 11);
                        messageTimer = 50;
                        break;
                    }
                    if ((fr & (4 | 16384)) != 0 && !blocked && (getTileFlags(objects[i][4], objects[i][5] - 256) & 16) != 0) {
                        setState(i, 3, 19);
                        objects[i][5] -= 256;
                        objects[i][4] = (objects[i][4] & ~4095) + 2048;
                        objects[i][18] = 0;
                    }
                    if ((fr & (8 | 1048576)) != 0 && (getTileFlags(objects[i][4], objects[i][5] + 256) & 16) != 0) {
                        setState(i, 3, 19);
                        objects[i][5] += 256;
                        objects[i][4] = (objects[i][4] & ~4095) + 2048;
                        objects[i][18] = 0;
                    }
                    if (objects[i][2] == 0 && (objects[i][9] & 32) != prevFlip) {
                        setFrame(i, 13);
                    }
                }
                break;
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
                    if ((objects[i][9] & 1048576) == 0) {
                        objects[i][28] = 1;
                    }
                }
                break;
            case 4:
                if (i == playerIndex) {
                    int o = objects[i][16];
                    applyHorizontalInput(i, fr, true);

                    if ((controlFlags & 128) == 0) {
                        actionTimer = 10;
                        boolean w = (MainScreen.keysChanged & 131616) != 0;
                        if (w) {
                            setState(i, 5, 7);
                            setFrame(o, 7);
                            setFlagForObject(i, 32);
                        }
                    }
                    boolean w = (MainScreen.keysChanged & (8 | 1048576)) != 0;
                    if (w) {
                        detachSprite(i);
                        objects[i][2] = 17;
                    }
                }
                break;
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
                    applyHorizontalInput(i, fr, true);
                    objects[i][9] = objects[i][9] & ~32 | flip;

                    if ((controlFlags & 256) == 0) {
                        displayObject = 11;
                        boolean w = (MainScreen.keysChanged & 1024) != 0;
                        if (w) {
                            setState(i, 4, 10);
                            setFrame(o, 10);
                            MainScreen.keysChanged &= ~1024;
                        }
                    }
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
                    if ((controlFlags & 64) == 0) {
                        actionTimer = 12;
                        boolean w = (MainScreen.keysChanged & 131616) != 0;
                        if (w) {
                            recordHistory();
                            messageTimer = 50;
                            spawnLabel(i, 164 + (randomTable[randomIndex++ & 0xFF] & 1));
                            objects[i][10] = 0;
                            objects[i][16] = -1;
                            objects[i][17] = 0;
                            objects[o][16] = -1;

                            setState(i, 0, 6);
                            setState(o, 6, 11);

                            copySpriteState(i, o);

                            objects[o][14] = i;
                            objects[o][20] = objects[i][20];

                            objects[o][9] |= 8388608;
                            setFlagForObject(o, 16384);

                            if ((objects[o][9] & 512) != 0) {
                                setFlagForObject(i, 4096);
                            }
                        }
                    }
                }
                break;
            case 6:
                if (moveSprite(i, false)) {
                    setState(i, 0, 0);
                    break;
                }
                if (i == playerIndex) {
                    applyHorizontalInput(i, fr, false);
                }
                break;
            case 16:
                objects[i][2] = 2;
                break;
            case 17:
                if ((fr & 1048584) == 0) {
                    objects[i][2] = 0;
                }
                break;
            case 18:
                playerIndex = i;
                activeCount = 0;
                setState(i, 0, 4);
                break;
            case 30:
                if ((objects[i][29] & 16) != 0) {
                    objects[i][18] = 0;
                    objects[i][19] = -2048;
                    objects[i][2] = 31;
                    if (i == playerIndex && (gameFlags & (1 << 19)) != 0) {
                        findNextTarget();
                    }
                }
                break;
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

        objects[i][20] = findZoneIndex(i);
        countRegionUse(i);
        if (objects[i][2] == 4 || objects[i][2] == 5) {
            int o = objects[i][16];
            if ((objects[o][9] & 512) != 0) {
                countRegionUse(i);
            }
        }
        enterZone(i);

        if (i == playerIndex) {
            int st = objects[i][2];
            if (st == 2) {
                setState(i, 0, 4);
            }
            if (st == 0 || st == 4 || st == 6) {
                activeCount = (objects[i][9] & 32) != 0 ? -1 : 1;
            }
        } else {
            if (objects[i][2] == 0) {
                setState(i, 2, 3);
            }
            if (objects[i][2] == 15) {
                setFrame(i, 3);
            }
        }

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

    private static void updateEnemies(int i) {
        if (objects[i][2] == 6 || objects[i][2] == 7) {
            lastPosX = objects[i][4];
            frameCounter = objects[i][5];

            pickNearestTarget(i);

            if (!stepAirborne(i)) {
                if (objects[i][2] != 30) {
                    setState(i, 0, 12);
                }
                pushOutOfWalls(i);
            } else if (objects[i][10] < cheerText.length() && (animFrame & 1) == 0) {
                spawnMarker(i, objects[i][10]++);
            }
        }
        switch (objects[i][2]) {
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
                if ((objects[i][9] & 32768) != 0) { // Rebound
                    objects[i][9] &= ~32768;
                    objects[i][9] ^= 32;
                }
                int bx;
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
                if (getAnimIndex(i) == 0) {
                    setFrame(i, 12);
                }
                break;
            }
            case 3:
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
            case 13: {
                lastPosX = objects[i][4];
                frameCounter = objects[i][5];
                if (objects[i][22] == 0) {
                    setFlagForObject(i, 64);
                    objects[i][9] |= 1; // To remove
                    controlFlags &= ~32;
                    livesLeft--;
                    if (livesLeft == 0) {
                        alertEnemies(3, true);
                        break;
                    }
                    if ((gameFlags & (1 << 17)) == 0) {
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

    private static void setState(int i, int s, int anim) {
        objects[i][2] = s;
        if (s == 6 || s == 7) {
            objects[i][11] = objects[i][5];
            objects[i][10] = 0;
        }
        if (s == 30) {
            objects[i][9] |= 1024;
            if (objects[i][0] == 10 || objects[i][0] == 13) {
                detachSprite(i);
                objects[i][2] = s;
            }
        }
        if ((objects[i][9] & 256) != 0) {
            anim += LevelData.typeInfo[objects[i][0]][5];
            setAnimation(i, anim);
        }
    }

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

    private static void setFrame(int i, int frame) {
        setAnimation(i, LevelData.typeInfo[objects[i][0]][5] + frame);
    }

    private static int getAnimIndex(int i) {
        return objects[i][22] - LevelData.typeInfo[objects[i][0]][5];
    }

    /**
     * Left / right movement controls with acceleration and deceleration.
     */
    private static boolean applyHorizontalInput(int i, int fr, boolean checkHoles) {
        objects[i][9] &= ~1048576;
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

    private static boolean moveHorizontal(int i, boolean checkHoles, int dx) {
        if ((objects[i][29] & 4) != 0) {
            return false;
        }
        objects[i][4] += dx;
        int tolerance = 1024;
        int checkX1 = objects[i][4] - tolerance;
        int checkX2 = objects[i][4] + tolerance;
        if (checkX1 < 0 || checkX2 >= hitPoints) {
            snapToTile(i, dx, tolerance);
            objects[i][9] |= 32768;
            return false;
        }
        if (((getTileFlags(checkX1, objects[i][5]) | getTileFlags(checkX2, objects[i][5])) & 1) != 0) {
            snapToTile(i, dx, tolerance);
            objects[i][9] |= 32768; // Bouncing off the wall
            return false;
        }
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

    private static void snapToTile(int i, int dx, int off) {
        int p = objects[i][4] - dx;
        if (dx > 0) {
            objects[i][4] = (p & ~0xFFF | 0xFFF) - off;
        } else {
            objects[i][4] = (p & ~0xFFF) + off;
        }
    }
}
