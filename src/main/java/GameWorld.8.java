import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
    static MainScreen mainScreen;
    static Graphics graphics;
    static byte[] workBuffer = new byte[256];
    static int viewHeight;
    static int viewWidth;
    static int screenCenterX;
    static int screenHeight;
    static byte[][] tileLayer;
    static byte[][] tiles;
    static byte[][] blockMap;
    static short[][] tileFlags;
    static int[][] blocks;
    static int blockCount;
    static int layerCount;
    static int mapWidth;
    static int mapHeight;
    static int mapScrollHeight;
    static int mapPixelWidth;
    static int mapPixelHeight;
    static int worldWidth;
    static int worldHeight;
    static int scrollX;
    static int scrollY;
    static int maxScrollX;
    static int maxScrollY;
    static int minScrollX;
    static int minScrollY;
    static int targetScrollX;
    static int targetScrollY;
    static int shakeTimer;
    static int frameCounter;
    static int levelNumber;
    static int gameState;
    static int stateTimer;
    static int score;
    static short timeLimit;
    static int[][] actors;
    static int firstActor;
    static int freeActor;
    static int lastActor;
    static int currentActor;
    static short[][] animations;
    static byte[][] dataSlots;
    static int messageTimer;
    static Vector messageLines;
    static byte[][] rleBuffers = new byte[3][];
    static int[] rlePositions = new int[3];
    static int[] rleRunCounts = new int[3];
    static int[] rleRunValues = new int[3];
    static InputStream rleInput = null;
    static DataInputStream rleData = null;

    private static void computeScrollLimits() {
        worldWidth = mapWidth << 12;
        worldHeight = mapHeight << 12;
        mapPixelWidth = mapWidth << 4;
        mapPixelHeight = mapScrollHeight << 4;
        int marginX;
        if ((marginX = (mapPixelWidth - viewWidth) / 2) < 0) {
            marginX = 0;
        }

        if (marginX > 24) {
            marginX = 24;
        }

        minScrollX = marginX;
        maxScrollX = mapPixelWidth - viewWidth - marginX;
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

    private static void countActorOnBlock(int actor) {
        byte block;
        if (((block = blockAt(actors[actor][4], actors[actor][5] + 256)) & 128) == 0) {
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
        if ((tileFlagsAt(x, y) & 64) == 0) {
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
                        blockMap[left + dx][top + dy] = (byte)(tiles[left + dx][top + dy] | 128);
                        tiles[left + dx][top + dy] = 0;
                        tileFlags[left + dx][top + dy] = 0;
                    }
                } else if ((tileFlags[left + dx][top + dy] & 2153) == 0) {
                    tiles[left + dx][top + dy] = (byte)(blockMap[left + dx][top + dy] & 127);
                    tileFlags[left + dx][top + dy] = rowType;
                    blockMap[left + dx][top + dy] = (byte)block;
                }
            }
        }

        if (removed) {
            dropUnsupportedActors();
        }

        actors[currentActor][2] = 0;
    }

    // Makes standing actors fall once the ground below them is gone.
    private static void dropUnsupportedActors() {
        for(int actor = firstActor; actor != -1; actor = actors[actor][3]) {
            int state;
            if ((actors[actor][9] & 0x20000000) != 0 && (tileFlagsAt(actors[actor][4], actors[actor][5] + 256) & 1) == 0 && ((state = actors[actor][2]) == 0 || state == 2 || state == 4 || state == 5) && (actors[actor][0] != 17 || (actors[actor][9] & 65536) == 0)) {
                if (state == 4 || state == 5) {
                    int linked;
                    setActorState(linked = linkedActor(actor), 6, 2);
                    actors[linked][18] = 0;
                    actors[linked][19] = -256;
                }

                setActorState(actor, 6, 2);
                int[] data = actors[actor];
                actors[actor][19] = 0;
                data[18] = 0;
                if (actors[actor][0] == 16) {
                    onActorFall(actor);
                }
            }
        }

    }

    private static void setAnimation(int actor, int anim) {
        if (anim != -1) {
            if (actors[actor][22] != anim) {
                actors[actor][22] = anim;
                actors[actor][23] = 0;
                actors[actor][28] = 0;
                actors[actor][29] = 0;
                stepAnimation(actor);
            }

        }
    }

    // Negative entries in an animation script are commands, others are frames.
    private static void stepAnimation(int actor) {
        int anim;
        if ((anim = actors[actor][22]) != 0) {
            if (actors[actor][28]-- <= 0) {
                short frame;
                if ((frame = animations[anim][actors[actor][23]++]) < 0) {
                    switch(frame) {
                        case -12:
                            MainScreen.playSfxOffset(44, 7);
                            stepAnimation(actor);
                            break;
                        case -11:
                            actors[actor][29] &= ~animations[anim][actors[actor][23]++];
                            stepAnimation(actor);
                            break;
                        case -10:
                            actors[actor][29] |= animations[anim][actors[actor][23]++];
                            stepAnimation(actor);
                            break;
                        case -9:
                            MainScreen.playSfx(animations[anim][actors[actor][23]++]);
                            stepAnimation(actor);
                            break;
                        case -7:
                            actors[actor][23] -= animations[anim][actors[actor][23]] + 2;
                            stepAnimation(actor);
                            break;
                        case -6:
                            actors[actor][28] = animations[anim][actors[actor][23]++];
                            --actors[actor][25];
                            break;
                        case -5:
                            actors[actor][28] = animations[anim][actors[actor][23]++];
                            ++actors[actor][25];
                            break;
                        case -4:
                            actors[actor][22] = animations[anim][actors[actor][23]++];
                            actors[actor][23] = 0;
                            actors[actor][29] = 0;
                            stepAnimation(actor);
                            break;
                        case -3:
                            actors[actor][23] = 0;
                            stepAnimation(actor);
                            break;
                        case -2:
                            actors[actor][28] = 99;
                            --actors[actor][23];
                            break;
                        case -1:
                            actors[actor][22] = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    actors[actor][24] = frame;
                    int pos = actors[actor][23];
                    actors[actor][25] = animations[anim][pos];
                    actors[actor][26] = animations[anim][pos + 1];
                    actors[actor][27] = animations[anim][pos + 2];
                    actors[actor][28] = animations[anim][pos + 3];
                    actors[actor][23] = pos + 4;
                }
            }

            if ((actors[actor][29] & 32) != 0) {
                EffectManager.spawnTrail(actors[actor][4], actors[actor][5]);
            }

            if ((actors[actor][29] & 64) != 0) {
                actors[actor][29] &= ~64;
                EffectManager.spawnEffect(7, actors[actor][4], actors[actor][5], 0, 0);
                MainScreen.playSfx(19);
            }

        }
    }

    private static void drawAnimation(int actor, int x, int y, int flags) {
        try {
            if (actors[actor][22] == 0) {
                return;
            }

            boolean mirrored = (actors[actor][29] & 1) != 0;
            int offsetX = actors[actor][26];
            int offsetY = actors[actor][27];
            if ((actors[actor][9] & 32) == 0) {
                offsetX = -offsetX;
            }

            if (mirrored) {
                MainScreen.sprites[actors[actor][24]].drawFrame(graphics, x - offsetX, y + offsetY, actors[actor][25], flags ^ 512);
            } else {
                MainScreen.sprites[actors[actor][24]].drawFrame(graphics, x + offsetX, y + offsetY, actors[actor][25], flags);
            }

        } catch (Exception e) {
            new StringBuffer().append("Anim_Draw: ").append(e).toString();
        }
    }

    private static void showMessage(String text) {
        messageTimer = 40;
        messageLines = new Vector();
        ScrollMenu.wrapText(text, viewWidth * 7 >> 3, messageLines, 0);
    }

    private static void RenderOverlayText() {
        if (messageTimer > 0) {
            int lineHeight = MainScreen.imageBanks[0].getLineHeight();
            int y = screenHeight >> 1;

            for(int line = 0; line < messageLines.size(); ++line) {
                MainScreen.imageBanks[0].drawString(graphics, (byte[])messageLines.elementAt(line), screenCenterX, y, 17, null, 0, 0);
                y += lineHeight;
            }

            --messageTimer;
        }
    }

    private static int findFreeSlot() {
        for(int slot = 0; slot < 4; ++slot) {
            if (dataSlots[slot] == null) {
                return slot;
            }
        }

        return -1;
    }

    private static void freeSlot(int slot) {
        dataSlots[slot] = null;
    }

    private static void initSlots() {
        dataSlots = new byte[4][];
    }

    private static void releaseSlots() {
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

    private static void closeRleStream() {
        try {
            rleData.close();
        } catch (Exception e) {
        }

        rleData = null;
        rleInput = null;
    }

    private static int readRleShort(int source) {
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

    private static short flipUini(short value) {
        return (short)((value >> 8 & 255) + (value << 8 & '\uff00'));
    }
}
