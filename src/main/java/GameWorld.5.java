import javax.microedition.lcdui.Graphics;

public final class GameWorld {

    static MainScreen game;
    static Graphics graphics;
    static byte[] randomTable = new byte[256];

    static byte[][] frameData;
    static byte[][] levelArt2;
    static byte[][] levelArt3;
    static short[][] tileFlags;

    static short[] frameSequence = new short[208];

    static int[][] entries;

    static int barHalfWidth;
    static int cursorX2;
    static int cursorY2;
    static int mapWidth;
    static int mapHeight;
    static int mapLayerCount;
    static int hitPoints;
    static int baseDelay;
    static int playerIndex;
    static int lastPosX;
    static int frameCounter;
    static int activeCount;
    static int[][] objects;
    static int activeHead;
    static int deferredHead;
    static int activeRegionIndex;
    static int moveLimit;
    static int animFrame;

    static short controlFlags;

    static short[] spriteTypeCounts = new short[16];

    static short[][] doorStates;

    static boolean blocked;

    static int messageTimer;

    // Applies gravity to one object and resolves its landing; positions are fixed-point with 4096 units per tile.
    private static boolean moveSprite(int element, boolean dropOnly) {
        int saveX = objects[element][4];
        int saveY = objects[element][5];
        boolean wasOnStair = (objects[element][9] & 0x80) != 0 && objects[element][2] != 7;

        int cType = objects[element][9];
        if (objects[element][0] == 1)
            cType = ObjectTypes.typeTable[objects[element][17]][6];

        objects[element][5] += objects[element][19];
        objects[element][19] += 128;
        if (objects[element][19] > 3840) objects[element][19] = 3840;

        int newY = objects[element][5];
        if (objects[element][5] < objects[element][11])
            objects[element][11] = objects[element][5];

        if (objects[element][5] < 0) objects[element][5] = 0;
        else if (objects[element][5] >= baseDelay)
        {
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
        if (((tile = getTileFlags(saveX, objects[element][5])) & 1) != 0
                && !(objects[element][0] == 1 && (tile & 0x40) != 0))
        {
            if (wasOnStair && tryActivateRegion(saveX, checkY))
            {
                if (objects[element][0] == 18) { startBomb(element); return true; }
                if (objects[element][0] == 1 && objects[element][17] == 18) { moveLimit = 5; return true; }
                return false;
            }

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

            if (wasOnStair && tryActivateRegion(saveX, checkY))
            {
                if (objects[element][0] == 18) { startBomb(element); return true; }
                if (objects[element][0] == 1 && objects[element][17] == 18) { moveLimit = 5; return true; }
                return false;
            }

            if (objects[element][0] != 1) dropToGround(element);
            else riseToSurface(element);

            if ((tile & 0x500) != 0)
            {
                if ((tile & 0x100) != 0) dropOnly = objects[element][19] >= 1280;
                if ((tile & 0x400) != 0) dropOnly = true;
                byte regionId;
                if (objects[element][0] != 1 && ((regionId = getTileId(saveX, newY)) & 0x80) != 0)
                    setFrame(regionId & 0x7f, 1);
            }

            if (dropOnly)
            {
                objects[element][9] |= 0x2000000;
                if ((cType & 0x200) != 0)
                {
                    int fallDistance;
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

                if (objects[element][19] > -256)
                {
                    objects[element][19] = 0;
                    moveLimit = 1;
                    if (objects[element][0] == 18 && objects[element][2] != 7 && (tile & 0x500) == 0)
                        startBomb(element);
                    return true;
                }
                if ((tile & 0x500) == 0)
                {
                    if (objects[element][0] == 18 && objects[element][2] != 7) { startBomb(element); return true; }
                    if (objects[element][0] == 1 && objects[element][17] == 18) { moveLimit = 6; return true; }
                }
                return false;
            }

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

    private static boolean canSeeSprite(int observer, int target)
    {
        if (objects[target][2] == 30) return false;

        int tileY = objects[observer][5] >> 12;
        if (tileY != objects[target][5] >> 12) return false;

        int observerTileX = objects[observer][4] >> 12;
        int targetTileX   = objects[target][4] >> 12;
        int fromX;
        int toX;

        if ((objects[observer][9] & 0x20) != 0) { fromX = targetTileX; toX = observerTileX; }
        else { fromX = observerTileX; toX = targetTileX; }

        if (fromX > toX) return false;
        if (fromX < 0) fromX = 0;
        if (toX > mapWidth) toX = mapWidth - 1;

        for (int tx = fromX; tx <= toX; tx++)
            if ((tileFlags[tx][tileY] & 1) != 0) return false;

        return true;
    }

    private static void startBomb(int element)
    {
        int[] elem;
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

    private static void detonate(int element)
    {
        int[] elem = objects[element];
        if (objects[element][0] != 14) objects[element][9] |= 0x01;

        int expX = elem[4], expY = elem[5];
        lastPosX = expX; frameCounter = expY;
        EffectManager.spawnEffect(7, expX, expY - 2048, 0, 0);
        MainScreen.playSfx(19);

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
                int mask = tileFlags[x][y] & 0x860;
                if (mask == 0) continue;
                byte botId = levelArt3[x][y];
                if ((botId & 128) != 0) continue;
                spawnRegionEffects(botId, expX, expY, mask);
                setRegionTiles(botId, true);
                entries[botId][0] &= ~1;
            }
        }

        for (int i = activeHead; i != -1; i = objects[i][3])
        {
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
                case 18: objects[i][9] |= 0x10000; objects[i][6] = 0; break;
                default: releaseSprite(i); break;
            }
        }
    }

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

    private static void pushOutOfWalls(int elem)
    {
        final int WALL_MARGIN = 1024;

        if (objects[elem][4] < WALL_MARGIN) objects[elem][4] = WALL_MARGIN;
        else if (objects[elem][4] >= hitPoints - WALL_MARGIN) objects[elem][4] = hitPoints - WALL_MARGIN - 256;

        while ((getTileFlags(objects[elem][4] - WALL_MARGIN, objects[elem][5]) & 1) != 0)
            objects[elem][4] += 256;

        while ((getTileFlags(objects[elem][4] + WALL_MARGIN, objects[elem][5]) & 1) != 0)
            objects[elem][4] -= 256;
    }

    private static short getTileFlags(int x, int y)
    {
        int tx = x >> 12, ty = y >> 12;
        if (tx < 0) tx = 0; if (tx >= mapWidth) tx = mapWidth - 1;
        if (ty < 0) ty = 0; if (ty >= mapHeight) ty = mapHeight - 1;
        return tileFlags[tx][ty];
    }

    private static byte getTileId(int x, int y)
    {
        int tx = x >> 12, ty = y >> 12;
        if (tx < 0 || tx >= mapWidth) return -1;
        if (ty < 0 || ty >= mapHeight) return -1;
        return levelArt3[tx][ty];
    }

    // Writes the flags into the object's tile and its neighbour: left for types 8 and 9, above otherwise.
    private static void setTileFlags(int element, int flags)
    {
        int tx = objects[element][4] >> 12;
        int ty = objects[element][5] >> 12;
        int type = objects[element][0];
        boolean dir = type == 8 || type == 9;

        tileFlags[tx][ty] = (short)flags;
        if (dir) tileFlags[tx - 1][ty] = (short)flags;
        else tileFlags[tx][ty - 1] = (short)flags;
    }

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

    private static void updateZoneIndices()
    {
        int i = activeHead;
        while (i != -1) { objects[i][20] = findZoneIndex(i); i = objects[i][3]; }
    }

    private static void countSpriteTypes()
    {
        int i;
        for (i = 0; i < 16; i++) spriteTypeCounts[i] = 0;
        i = activeHead; while (i != -1) { spriteTypeCounts[objects[i][13]]++; i = objects[i][3]; }
        i = deferredHead; while (i != -1) { spriteTypeCounts[objects[i][13]]++; i = objects[i][3]; }
    }

    private static void resolveCollisions()
    {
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
                int d1 = (ObjectTypes.typeTable[objects[i][0]][0] + ObjectTypes.typeTable[objects[j][0]][0]) << 8;
                int d2 = ObjectTypes.typeTable[objects[i][0]][1] << 8;
                int d3 = ObjectTypes.typeTable[objects[j][0]][1] << 8;
                // a carried object collides at its carrier's position
                if (objects[i][2] == 8) { int holder = objects[i][16]; x1 = objects[holder][4]; y1 = objects[holder][5]; d1 += 1280; }
                if (objects[j][2] == 8) { int holder = objects[j][16]; x2 = objects[holder][4]; y2 = objects[holder][5]; d1 += 1280; }

                int d4;
                if ((d4 = x1 - x2) > -d1 && d4 < d1 && y1 > y2 - d3 && y2 > y1 - d2)
                {
                    int o1, o2;
                    if (objects[i][0] < objects[j][0]) { o1 = i; o2 = j; }
                    else { o1 = j; o2 = i; }

                    switch (objects[o1][0])
                    {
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
                            if ((objects[o2][9] & 0x800) != 0)
                            {
                                if (o1 == playerIndex) blocked = true;

                                if (objects[o1][2] == 0 || objects[o1][2] == 2)
                                {
                                    if (objects[o2][2] == 6 && objects[o2][5] < objects[o1][5])
                                    {
                                        boolean canGrab = true;
                                        if (objects[o2][14] == o1 && (objects[o2][9] & 0x800000) != 0) canGrab = false;
                                        if (canGrab)
                                        {
                                            if ((MainScreen.keysPrevious & 0x15400f) == 0) { playerIndex = o1; activeCount = 0; }
                                            linkSprites(o1, o2);
                                            if ((objects[o2][9] & 0x200) != 0) spawnLabel(i, 166);
                                        }
                                    }
                                    else if (o1 == playerIndex && (MainScreen.keysChanged & 0x4004) != 0)
                                    {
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

                            if (objects[o2][0] == 26 && (objects[o1][2] == 0 || objects[o1][2] == 4) && o1 == playerIndex
                                    && (MainScreen.keysChanged & 0x4004) != 0 && objects[o2][14] != -1)
                            {
                                MainScreen.keysChanged &= ~0x4004;
                                objects[o1][29] |= 4;
                                setState(o2, 19, 1);
                                objects[o2][16] = o1;
                            }

                            int otherState;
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
                                            if (objects[o1][5] > objects[o2][5]) { objects[o1][6] = 128; objects[o1][5] += 512; }
                                            else { objects[o1][6] = 0; objects[o1][5] -= 512; }
                                        }
                                        else if (objects[o1][2] == 6)
                                        {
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
                                objects[activeRegionIndex][2] = 0;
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
                        objects[message][1] = messageTimer;
                        addTime(messageTimer);
                        messageTimer += 10;
                    }
                }

                j = objects[j][3];
            }

            i = objects[i][3];
        }
    }
}
