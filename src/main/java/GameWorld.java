import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
    static MainScreen game;

    static Graphics graphics;

    Random random = new Random();

    static byte[] randomTable = new byte[256];

    static int randomIndex;

    static int screenHeight;

    static int screenWidth;

    // Horizontal screen center.
    static int centerX;

    // Vertical screen center.
    static int centerY;

    static int leftKeyLabel;

    static int rightKeyLabel;

    static byte[][] tileData;

    static byte[][] tileFlags;

    static byte[][] tileExtra;

    static short[][] tileLinks;

    static short[] tileProperties = new short[208];

    static int[][] emitters;

    static int emitterCount;

    static byte[] inventory = new byte[24];

    static int tileCount;

    static int tileColumns;

    static int tileRows;

    static int layerCount;

    // Map width in tiles.
    static int mapWidth;

    static int mapDepth;

    // Map height in tiles.
    static int mapHeight;

    static int viewColumns;

    static int viewRows;

    static int startColumn;

    static int startRow;

    static int cameraX;

    static int cameraY;

    static int cameraMaxX;

    static int cameraMaxY;

    static int cameraMinX;

    static int cameraMinY;

    static int playerActor;

    static int carriedActor;

    static int activeActors;

    static int focusActor;

    static int lastActor;

    static int triggerCount;

    static int exitX;

    static int exitY;

    static short shakeTimer;

    static short shakeOffsetX;

    static short shakeOffsetY;

    static int[][] actors;

    static int spawnX;

    static int spawnY;

    static int checkpointX;

    static int checkpointY;

    static int scrollSpeed;

    static int scrollTargetX;

    static int scrollTargetY;

    static int scrollDelay;

    static int cameraMarginX;

    static int cameraMarginY;

    static int frameCounter;

    static short hintDelay;

    static long startMillis;

    static short gameMode;

    static short savedMode;

    static short playerFlags;

    static int endReason;

    static int endCountdown;

    static int elapsedSeconds;

    static short[] pathNodes;

    static short pathLength;

    static short pathIndex;

    static short[] queueX = new short[16];

    static short[] queueY = new short[16];

    static int queueSize;

    static short[] effectX = new short[8];

    static short[] effectY = new short[8];

    static short[] effectTimer = new short[8];

    static short doorX;

    static short doorY;

    static short doorState;

    static short doorTimer;

    static short refreshFlags;

    static short hintX;

    static short hintY;

    static short currentHint;

    static short[][] routeTable;

    static short[][] pairTable;

    static short[][] blockGrid;

    static int pairCount;

    static short[] switchStates = new short[16];

    static short keyCount;

    static short coinCount;

    static short gemCount;

    static short[][] timedEvents;

    static int eventTimer;

    static int eventIndex;

    static boolean bonusActive;

    static short bonusX;

    static short bonusY;

    static int bonusTimer;

    static int markerActor;

    static int markerTimer;

    static int pauseFrames;

    static String screamText = " WOOOooo  Aaaaahhhh!";

    static Vector snapshots;

    static byte[] currentSnapshot;

    static int maxSnapshots;

    static int snapshotCount;

    static int moveCount;

    static int rewindCooldown;

    static boolean lookMode;

    static int scrollArrows;

    static boolean mapView;

    static int mapScrollX;

    static int mapScrollY;

    static int mapPixelWidth;

    static int mapPixelHeight;

    static int selectedSnapshot;

    static int mapCursor;

    static int mapFrame;

    static byte[] mapCaption;

    static int mapOpenedAt;

    static int mapTutorialPage;

    static int visibleSnapshots;

    static int snapshotIconStep;

    static int snapshotIconHeight;

    static int snapshotBarHalfWidth;

    static int snapshotBarY;

    static int snapshotIconGap;

    static int score;

    static int levelTime;

    static int timeBonus;

    static int tickCounter;

    static byte[] timeText;

    static int levelNumber;

    static int levelFlags;

    static int goldLimit;

    static int silverLimit;

    static int bronzeLimit;

    static int currentTier;

    static int nextTierTarget;

    static byte[] nextTierText;

    static int tierFlashTimer;

    static int resultPhase;

    static int resultSlide;

    static int resultTimer;

    static int resultStep;

    static int blinkIndex;

    static byte[] resultTitle;

    static byte[] resultLabel;

    static byte[] medalText;

    static byte[] resultValue;

    static byte[][] messageLines;

    static final int[] slideBounce = {-4, -6, -4, 0};

    static final int[] letterHop = {0, -5, -8, -5, 0, -1};

    static int hopLength = 6;

    static int[] letterOffsets;

    static int titleLength;

    static int titleWidth;

    static int resultOffsetY = 0;

    static int resultOffsetX = 0;

    static int hudX;

    static int hudY;

    static final int[] iconSprites = { 12, 9, 8, 14, 15, 13 };

    static final int[] iconFrames = { 4, 10, 11, 5, 6, 7 };

    static int mapSelection;

    static int mapHighlight;

    static Vector messageQueue;

    static byte[][] lineBuffers = new byte[3][];

    static int[] lineWidths = new int[3];

    static int[] lineX = new int[3];

    static int[] lineY = new int[3];

    static InputStream resourceStream = null;

    static DataInputStream resourceData = null;

    static final int[] waveHeights = {
        38, 36, 36, 34, 32, 31, 29, 26, 23, 21, 20, 17, 13, 13
    };

    static final int[] waveOffsets = {
        0, 8, 16, 24, 32, 36, 31, 26, 20, 12, 5, 5, 5, 5
    };

    GameWorld(MainScreen mainscreen)
    {
        emitters = new int[16][7];
        actors = new int[64][31];
        pairTable = new short[16][2];
        blockGrid = new short[9][12];
        timedEvents = new short[3][4];
        game = mainscreen;
        loadDisplaySize();
        for(int i = 0; i < 256; i++)
            randomTable[i] = (byte)random.nextInt();

        randomIndex = 0;
    }

    private static void loadDisplaySize()
    {
        screenHeight = MainScreen.screenHeight;
        screenWidth = MainScreen.screenWidth;
        centerX = MainScreen.centerX;
        centerY = MainScreen.centerY;
    }

    private static void clipToScreen()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // The low byte is the level number, the remaining bits are level flags.
    static void setFlags(int i)
    {
        levelNumber = i & 0xff;
        levelFlags = i & 0xffffff00;
        if((levelFlags & 0x200000) != 0)
        {
            goldLimit = 120;
            silverLimit = 300;
            bronzeLimit = 0x3b9ac9ff;
        } else
        if((levelFlags & 0x100000) != 0)
        {
            goldLimit = 1000;
            silverLimit = 500;
            bronzeLimit = 250;
        } else
        {
            goldLimit = 0;
            silverLimit = 3;
            bronzeLimit = 0x3b9ac9ff;
        }
        cameraMarginX = 80;
        cameraMarginY = 48;
    }

    private static void addTime(int i)
    {
        score += i;
        if(score >= nextTierTarget)
            updateTimeTier();
    }

    private static void updateTimeTier()
    {
        if((levelFlags & 0x100000) != 0)
        {
            int i = 2;
            if(score >= goldLimit)
                i = 5;
            else
            if(score >= silverLimit)
                i = 4;
            else
            if(score >= bronzeLimit)
                i = 3;
            if(i > currentTier)
            {
                currentTier = i;
                if(currentTier > 2)
                    tierFlashTimer = 40;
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

                case 5: // '\005'
                    nextTierTarget = 99999999;
                    tierFlashTimer = 99999999;
                    return;
                }
                String s = (new StringBuffer()).append("00000").append(nextTierTarget).toString();
                nextTierText = MainScreen.fonts[1].encode(s.substring(s.length() - 5));
            }
        }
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
                    tierFlashTimer = 40;
                switch(j)
                {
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
        return MainScreen.fonts[1].encode(s);
    }

    private static String formatTime(int i)
    {
        int m = i / 60;
        int s = i - m * 60;
        int ss = s / 10;
        s -= ss * 10;
        return (new StringBuffer()).append(m).append(":").append(ss).append(s).toString();
    }

    static void initLevel()
    {
        (new StringBuffer()).append("Init Level ").append(levelNumber).toString();
        MainScreen.resetLevelState();
        gameMode = 0;
        resultPhase = 0;
        endReason = 0;
        endCountdown = 0;
        playerFlags = 0;
        frameCounter = 0;
        elapsedSeconds = 0;
        shakeTimer = 0;
        bonusActive = false;
        bonusX = 0;
        bonusY = 0;
        bonusTimer = 0;
        markerActor = -1;
        markerTimer = 0;
        pauseFrames = 0;
        mapView = false;
        lookMode = false;
        elapsedSeconds = 0;
        snapshotCount = 0;
        moveCount = 0;
        maxSnapshots = 5;
        snapshots = new Vector(5);
        clearEffects();
        score = 0;
        levelTime = 0;
        if((levelFlags & 0x400000) != 0)
            levelTime = 60;
        timeText = encodeTime(levelTime);
        currentTier = 0;
        for(int i = 0; i < 3; i++)
            timedEvents[i][0] = -1;

        playerActor = -1;
        focusActor = -1;
        carriedActor = -1;
        triggerCount = 0;
        resetActors();
        placeActors();
        updateCamera();
        initObjects();
        updateTimeTier();
    }

    static void startLevel()
    {
        prepareTiles();
        updateVisibleTiles();
        int i = 2 + MapScreen.world - 1;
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

    static void clearLevelArt()
    {
        tileData = (byte[][])null;
        tileFlags = (byte[][])null;
        tileExtra = (byte[][])null;
        tileLinks = (short[][])null;
        releaseArt();
    }

    static void restartLevel()
    {
        loadLevelData();
        initLevel();
        startLevel();
        MainScreen.clearKeys();
        if(gameMode == 2)
            game.setMenuLabels(4, 9);
    }

    private static void setupResultScreen()
    {
        game.setMenuLabels(-1, -1);
        Loader.reset();
        Loader.add(4);
        Loader.add(41);
        Loader.start();
        while(Loader.step());
        Util.collectGarbage();
        resultPhase = 2;
        resultSlide = -screenWidth;
        resultTimer = 0;
        resultStep = 0;
        blinkIndex = -1;
        int i = 0;
        int j = 77;
        int k = 80;
        int l = 0;
        String s = (new StringBuffer()).append("").append(moveCount).toString();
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
            if((levelFlags & 0x100000) != 0)
            {
                k = 82;
                s = (new StringBuffer()).append("").append(score).toString();
                if(score >= goldLimit)
                {
                    i = 4;
                    l = 86;
                } else
                if(score >= silverLimit)
                {
                    i = 3;
                    l = 85;
                } else
                if(score >= bronzeLimit)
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
        if(i > MainScreen.bestResults[levelNumber])
        {
            MainScreen.bestResults[levelNumber] = i;
            MainScreen.saveRecords();
        } else
        {
            l = 0;
        }
        String s2 = Util.getText(j);
        titleLength = s2.length();
        letterOffsets = new int[titleLength + 1];
        for(int i3 = 0; i3 <= titleLength; i3++)
            letterOffsets[i3] = -9999;

        resultTitle = MainScreen.fonts[3].encode(s2);
        titleWidth = MainScreen.fonts[3].textWidth(resultTitle);
        resultLabel = k <= 0 ? null : MainScreen.fonts[3].encode(Util.getText(k));
        resultValue = MainScreen.fonts[3].encode(s);
        medalText = l <= 0 ? null : MainScreen.fonts[3].encode(Util.getText(l));
        updateResultPhase();
    }

    // Phases: 2 slide in, 3 bounce, 4 title letters hop in, 5 show result, 6 wait for a key.
    private static void updateResultPhase()
    {
        switch(resultPhase)
        {
        case 2: // '\002'
            resultTimer++;
            resultSlide = -(8 - resultTimer) * screenWidth / 8;
            if(resultTimer == 8)
            {
                resultTimer = 0;
                resultPhase++;
            }
            break;

        case 3: // '\003'
            resultSlide = slideBounce[resultTimer++];
            if(resultSlide == 0)
            {
                resultTimer = 0;
                resultPhase++;
            }
            break;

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

            if(resultStep < titleLength * 2)
            {
                int j3 = resultStep * titleWidth / (titleLength * 2) + centerX - titleWidth / 2;
                Particles.spawn(j3 << 8, resultOffsetY + 30 << 8);
            }
            if(resultStep > (titleLength + hopLength) * 2 && resultStep > 19)
            {
                resultPhase++;
                resultTimer = 0;
            }
            break;

        case 5: // '\005'
            resultTimer++;
            if(resultTimer <= 20 && resultLabel != null)
                break;
            resultPhase++;
            game.setMenuLabels(4, -1);
            break;

        case 6: // '\006'
            resultTimer++;
            boolean flag3 = (MainScreen.keysPressed & 0x20210) != 0;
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
        if(resultPhase >= 4)
        {
            blinkIndex++;
            if(blinkIndex >= 32)
                blinkIndex = 0;
        }
        Particles.update();
    }

    private static void drawResultScreen()
    {
        graphics.setColor(254, 133, 144);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 98, 255);
        graphics.fillRect(1, 43, screenWidth - 2, 137);
        graphics.setColor(255, 92, 242);
        graphics.fillRect(12, 54, screenWidth - 24, 115);
        graphics.setColor(255, 79, 227);
        graphics.fillRect(14, 56, screenWidth - 28, 111);
        int i = 0;
        for(int j = 0; j < 18 && j < resultStep; j++)
        {
            int j3 = 7 + (18 - j) * 9;
            i = j & 1;
            if(j == blinkIndex)
                i += 2;
            MainScreen.sprites[4].drawFrame(graphics, j3 + resultOffsetX, 49 + resultOffsetY, i, 0);
        }

        for(int k = 0; k < 18 && k < resultStep; k++)
        {
            int k3 = 7 + k * 9;
            i = k + 14 & 1;
            if(k == blinkIndex)
                i += 2;
            MainScreen.sprites[4].drawFrame(graphics, k3 + resultOffsetX, 175 + resultOffsetY, i, 0);
        }

        for(int l = 0; l < 14 && l < resultStep; l++)
        {
            int l3 = 49 + (14 - l) * 9;
            i = l + 14 + 18 & 1;
            if(l == blinkIndex - 18)
                i += 2;
            MainScreen.sprites[4].drawFrame(graphics, 169 + resultOffsetX, l3 + resultOffsetY, i, 0);
        }

        for(int i1 = 0; i1 < 14 && i1 < resultStep; i1++)
        {
            int i4 = 49 + i1 * 9;
            i = i1 & 1;
            if(i1 == blinkIndex - 18)
                i += 2;
            MainScreen.sprites[4].drawFrame(graphics, 7 + resultOffsetX, i4 + resultOffsetY, i, 0);
        }

        MainScreen.fonts[5].drawEncoded(graphics, resultTitle, centerX, 12 + resultOffsetY, 17, letterOffsets, 0, titleLength + 1);
        MainScreen.fonts[3].drawEncoded(graphics, resultTitle, centerX, 12 + resultOffsetY, 17, letterOffsets, 0, titleLength + 1);
        Particles.draw(graphics, 0, 0);
        if(resultPhase >= 5)
        {
            if(resultLabel != null)
            {
                MainScreen.fonts[5].drawEncoded(graphics, resultLabel, centerX, 70 + resultOffsetY, 17, null, 0, 0);
                MainScreen.fonts[3].drawEncoded(graphics, resultLabel, centerX, 70 + resultOffsetY, 17, null, 0, 0);
                if(resultTimer > 4)
                {
                    MainScreen.fonts[5].drawEncoded(graphics, resultValue, centerX, 100 + resultOffsetY, 17, null, 0, 0);
                    MainScreen.fonts[3].drawEncoded(graphics, resultValue, centerX, 100 + resultOffsetY, 17, null, 0, 0);
                }
            }
            if(resultPhase >= 6 && (resultTimer & 3) != 0 && medalText != null)
            {
                MainScreen.fonts[5].drawEncoded(graphics, medalText, centerX, 140 + resultOffsetY, 17, null, 0, 0);
                MainScreen.fonts[3].drawEncoded(graphics, medalText, centerX, 140 + resultOffsetY, 17, null, 0, 0);
            }
        }
    }

    static void updateGame()
    {
        if(resultPhase != 0)
        {
            updateResultPhase();
            return;
        }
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
        if(gameMode != 2 || mapView)
            frameCounter++;
        boolean flag = snapshotCount > 0 && (levelFlags & 0x800000) == 0 && ((playerFlags & 0x400) == 0 || MainScreen.unlocked);
        if(!mapView && (MainScreen.keysPressed & 0x400000) != 0)
        {
            mapView = true;
            MainScreen.keysPressed = 0;
            mapPixelWidth = mapWidth * 8;
            mapPixelHeight = mapHeight * 8;
            mapScrollX = -(screenWidth - mapPixelWidth >> 1);
            mapScrollY = -(screenHeight - mapPixelHeight >> 1);
            selectedSnapshot = 0;
            mapFrame = 0;
            mapSelection = 0;
            mapTutorialPage = 0;
            visibleSnapshots = snapshotCount;
            if(visibleSnapshots > maxSnapshots)
                visibleSnapshots = maxSnapshots;
            if(visibleSnapshots > 0)
            {
                snapshotIconGap = 2;
                snapshotIconStep = MainScreen.sprites[90].getFrameWidth() + snapshotIconGap;
                snapshotIconHeight = MainScreen.sprites[90].getFrameHeight();
                snapshotBarY = screenHeight - 12 - snapshotIconHeight;
                snapshotBarHalfWidth = snapshotIconStep * (maxSnapshots + 1) - snapshotIconGap >> 1;
            }
            if((playerFlags & 0x1000) != 0)
            {
                mapTutorialPage = 1;
                Hint.show(308, 10);
            }
            if(mapTutorialPage > 0)
                game.setMenuLabels(4, -1);
            else
            if(flag)
                game.setMenuLabels(21, 2);
            else
                game.setMenuLabels(-1, 2);
            currentSnapshot = takeSnapshot();
            mapOpenedAt = elapsedSeconds;
            String s = Util.getText(88);
            mapCaption = MainScreen.fonts[0].encode(s);
        }
        if(mapView)
        {
            boolean flag1 = false;
            boolean flag3 = false;
            boolean flag4 = false;
            if((MainScreen.keysPressed & 0x400400) != 0 && mapTutorialPage == 0)
                flag1 = true;
            if((MainScreen.keysPressed & 0x20210) != 0)
                if(mapTutorialPage > 0)
                    flag3 = true;
                else
                    flag4 = true;
            if(mapTutorialPage == 0 && flag1)
            {
                MainScreen.keysPressed = 0;
                mapView = false;
                MainScreen.clearKeys();
                if(selectedSnapshot > 0)
                {
                    applySnapshot(selectedSnapshot);
                    setActorFlag(playerActor, 2048);
                    rewindCooldown = 2;
                }
                if(gameMode == 2)
                {
                    gameMode = savedMode;
                    refreshFlags |= 8;
                }
                game.setMenuLabels(-1, 9);
                return;
            }
            if(flag3 && mapTutorialPage > 0)
            {
                mapTutorialPage++;
                if(mapTutorialPage > 4)
                {
                    mapTutorialPage = 0;
                    Hint.close();
                    playerFlags &= -4097;
                    if(flag)
                        game.setMenuLabels(21, 2);
                    else
                        game.setMenuLabels(-1, 2);
                } else
                {
                    Hint.show(308 + mapTutorialPage - 1, 10);
                }
            }
            if(flag && maxSnapshots > 0)
            {
                int i1 = selectedSnapshot;
                if(flag4)
                {
                    selectedSnapshot++;
                    if(selectedSnapshot > maxSnapshots || selectedSnapshot > snapshotCount)
                        selectedSnapshot = 0;
                }
                if(i1 != selectedSnapshot)
                {
                    previewSnapshot(selectedSnapshot);
                    refreshView();
                    String s1;
                    if(selectedSnapshot == 0)
                        s1 = Util.getText(88);
                    else
                        s1 = (new StringBuffer()).append("-").append(mapOpenedAt - elapsedSeconds).append(Util.getText(87)).toString();
                    mapCaption = MainScreen.fonts[0].encode(s1);
                }
            }
            scrollArrows = 0;
            if(mapScrollY > -4)
            {
                scrollArrows |= 4;
                if((MainScreen.keysHeld & 0x4004) != 0)
                    mapScrollY -= 2;
            }
            if(mapScrollY < mapPixelHeight - screenHeight + 4)
            {
                scrollArrows |= 8;
                if((MainScreen.keysHeld & 0x100008) != 0)
                    mapScrollY += 2;
            }
            if(mapScrollX > -4)
            {
                scrollArrows |= 1;
                if((MainScreen.keysHeld & 0x10001) != 0)
                    mapScrollX -= 2;
            }
            if(mapScrollX < mapPixelWidth - screenWidth + 4)
            {
                scrollArrows |= 2;
                if((MainScreen.keysHeld & 0x40002) != 0)
                    mapScrollX += 2;
            }
            return;
        }
        leftKeyLabel = -1;
        rightKeyLabel = 9;
        if(gameMode == 2)
        {
            boolean flag2 = false;
            if(Util.currentTime() - startMillis >= 500L && (MainScreen.keysPressed & 0x20210) != 0)
                flag2 = true;
            if(flag2)
            {
                Hint.close();
                gameMode = savedMode;
                refreshFlags |= 8;
                return;
            }
            leftKeyLabel = 4;
        }
        if(!lookMode && (MainScreen.keysPressed & 0x800000) != 0)
        {
            lookMode = true;
            MainScreen.keysPressed = 0;
        }
        if(lookMode)
            if((MainScreen.keysPressed & 0x820210) != 0)
            {
                lookMode = false;
                MainScreen.keysPressed = 0;
            } else
            {
                scrollArrows = 0;
                int k1 = MainScreen.keysHeld;
                if(cameraY > cameraMinY)
                {
                    scrollArrows |= 4;
                    if((k1 & 0x4004) != 0)
                        cameraY -= 4;
                }
                if(cameraY < cameraMaxY)
                {
                    scrollArrows |= 8;
                    if((k1 & 0x100008) != 0)
                        cameraY += 4;
                }
                if(cameraX > cameraMinX)
                {
                    scrollArrows |= 1;
                    if((k1 & 0x10001) != 0)
                        cameraX -= 4;
                }
                if(cameraX < cameraMaxX)
                {
                    scrollArrows |= 2;
                    if((k1 & 0x40002) != 0)
                        cameraX += 4;
                }
                MainScreen.keysHeld = 0;
                MainScreen.keysPressed = 0;
            }
        handleInput();
        updateCamera();
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        if(shakeTimer > 0)
        {
            shakeTimer--;
            if((shakeTimer & 1) == 0)
                shakeOffsetY = shakeTimer;
            else
                shakeOffsetX = shakeTimer;
        }
        if((playerFlags & 0x10) != 0)
        {
            if((frameCounter & 1) == 0)
                shakeOffsetY = 2;
            else
                shakeOffsetX = 2;
            MainScreen.vibrate(100);
        }
        if(gameMode == 0)
        {
            // One second passes every 20 frames.
            if((playerFlags & 0x20) == 0 && endCountdown == 0 && ++tickCounter >= 20)
            {
                tickCounter = 0;
                elapsedSeconds++;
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
            if(pauseFrames > 0)
            {
                pauseFrames--;
            } else
            {
                if((MainScreen.keysPressed & 0x1000) != 0)
                    useAction();
                if(rewindCooldown > 0)
                    rewindCooldown--;
                Particles.update();
                updatePlayer();
                updateActors();
                updateEffects();
                updateTriggers();
            }
        }
        updateVisibleTiles();
        if(lookMode)
        {
            leftKeyLabel = 4;
            rightKeyLabel = -1;
        }
        if(leftKeyLabel != MainScreen.leftKeyLabel || rightKeyLabel != MainScreen.rightKeyLabel)
            game.setMenuLabels(leftKeyLabel, rightKeyLabel);
        if((MainScreen.keysPressed & 0x400) != 0)
            game.changePhase(6);
    }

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
        refreshView();
        drawLevel();
        drawActors();
        if(lookMode)
        {
            int i = MainScreen.sprites[55].getFrameHeight();
            MainScreen.sprites[55].drawFrame(graphics, centerX, centerY, 0, 0);
            MainScreen.sprites[55].drawFrame(graphics, i, i, 1, 0);
            MainScreen.sprites[55].drawFrame(graphics, screenWidth - i, i, 2, 0);
            MainScreen.sprites[55].drawFrame(graphics, i, screenHeight - i, 3, 0);
            MainScreen.sprites[55].drawFrame(graphics, screenWidth - i, screenHeight - i, 4, 0);
            drawScrollArrows();
        }
        drawHud();
        if((playerFlags & 1) == 0)
        {
            if(markerTimer > 0)
            {
                markerTimer--;
                int j = (actors[markerActor][4] >> 8) - cameraX;
                int i1 = (actors[markerActor][5] >> 8) - cameraY + (markerTimer & 7);
                MainScreen.sprites[8].drawTransformed(graphics, j, i1, 0, 0);
            }
            if(gameMode != 2 && currentHint != -1)
                Hint.draw();
            if(gameMode == 2)
                Hint.draw();
        }
        if((levelFlags & 0x800000) != 0)
        {
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, screenWidth, 64);
            graphics.fillRect(0, screenHeight - 64, screenWidth, 64);
            int k = MainScreen.sprites[146].getWidth();
            for(int l = 0; l <= screenWidth; l += k)
            {
                MainScreen.sprites[146].drawTransformed(graphics, l, 64, 0, 32);
                MainScreen.sprites[146].drawTransformed(graphics, l, screenHeight - 64, 0, 1024);
            }

            String s2 = Util.getText(MapScreen.worldTitles[MapScreen.world - 1]);
            MainScreen.fonts[0].drawString(graphics, s2, centerX, screenHeight, 33);
        }
    }
}
