import javax.microedition.lcdui.Graphics;

 public final class GameWorld {
    static MainScreen game;
    static Graphics g;
     static byte[] randomTable = new byte[256]; // RANDOM TABLE
    static  int randomIndex;


    static int viewHeight;

    static int levelIndex;

    static  byte[][] frameData;
    static  byte[][] levelMaps;
    static   byte[][] pieceTables;
    static  short[] frameSequence = new short[208];
    static  int[][] entries;


    static  int stageFlag;
    static   int cursorX2;
    static   int background;
    static  int baseDelay;
    static   int cameraX2;
    static  int cameraY;

    static  int playerIndex;



    static  int lastPosX;
    static  int frameCounter;
    static  int focusX;
    static  int focusY;

    static  int[][] objects;

    static  int activeHead;

    static  int cursorX;


    static    short controlFlags;
    static       int freezeTimer;



      private static void updateEntities() {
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

         if ((controlFlags & 0x4) != 0) return;

         for (int i = activeHead; i != -1; i = objects[i][3]) {
             // Process only certain objects based on control flags
             if ((controlFlags & 0x20) == 0 || objects[i][2] == 13 || (objects[i][9] & 0x2000) != 0) {
                 // Apply animation
                 if ((ObjectTypes.properties[objects[i][0]][6] & 0x100) != 0) stepAnimation(i);
                 objects[i][9] &= 0xFDFFFFFF;

                 if (objects[i][2] == 8) {
                     attachToParent(i);
                 } else {

                 // Clear the link flag once the object is far from the linked one
                 if ((objects[i][9] & 0x800000) != 0) {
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

                             if (objects[i][2] == 5) {
                                 objects[i][10] += 2;
                                 if (objects[i][10] > cursorX) objects[i][10] = cursorX;
                             }
                         }
                         break;

                     case 3: case 4: case 5: case 6: {
                         int baseState = 0;
                         if ((objects[i][9] & 0x10000) != 0) baseState = 10;
                         objects[i][9] &= ~0x10000;

                         if (objects[i][2] != baseState) {
                             objects[i][2] = baseState;
                             int parent = objects[i][14];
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

                     case 7: case 8: case 9: {
                         int baseState = 0;
                         if ((objects[i][9] & 0x10000) != 0) baseState = 10;
                         if (objects[i][2] != baseState) {
                             if (baseState == 10) {
                                 objects[i][2] = baseState;
                                 setFrame(i, 1);
                                 setTileFlags(i, 0);
                                 processPendingSprites();
                             } else if ((objects[i][9] & 0x1000000) != 0 || freezeTimer != 0) {
                                 setFrame(i, 4);
                             } else {
                                 objects[i][2] = baseState;
                                 setFrame(i, 3);
                                 setTileFlags(i, 4097);
                             }
                         }
                         objects[i][9] &= 0xFEFFFFFF;
                         break;
                     }

                     case 10:
                         updateSprite(i);
                         break;

                     case 11: case 12: case 13:
                         updateEnemy(i);
                         break;

                     case 14:
                         switch (objects[i][2]) {
                             case 0: {
                                 if (getAnimIndex(i) == 0) setFrame(i, 3);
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
                                     if (dy > 0x4F00) {
                                         setState(i, 30, 1);
                                     } else {
                                         setState(i, 0, 8);
                                     }
                                 }
                                 break;

                             case 9:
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

                             case 31:
                                 objects[i][5] += objects[i][19];
                                 objects[i][19] += 0x100;
                                 if ((objects[i][5] >> 8) - cameraY > (viewHeight * 3) / 2)
                                     objects[i][9] |= 0x1;
                                 break;
                         }

                         enterZone(i);
                         countRegionUse(i);
                         break;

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
                                 if (objects[i][0] == 17 && objects[i][2] != 7) startBomb(i);
                                 else pushOutOfWalls(i);
                                 int nextMode = ((objects[i][9] & 0x10000) != 0) ? 12 : 0;
                                 setState(i, 0, nextMode);
                             }
                         }
                         if (objects[i][2] == 30) objects[i][9] |= 0x1;
                         break;

                     case 20:
                         if (objects[i][2] == 6 || objects[i][2] == 7) {
                             lastPosX = objects[i][4];
                             frameCounter = objects[i][5];
                             if (!moveSprite(i)) setState(i, 11, 0);
                         } else if (objects[i][2] == 11) {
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
                         if (objects[i][2] == 30 && objects[i][22] == 0)
                             objects[i][9] |= 0x1;
                         break;

                     case 25:
                         if (objects[i][2] == 10 && objects[i][22] == 0) {
                             objects[i][2] = 32;
                             setFlagForObject(i, 1);
                         }
                         break;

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
                                 Effects.burst(objects[i][4] + 0x400, objects[i][5] - 0x400);
                                 Effects.burst(objects[i][4] - 0x400, objects[i][5] - 0x800);
                                 Effects.burst(objects[i][4] + 0x400, objects[i][5] - 0xC00);
                                 Effects.burst(objects[i][4] - 0x400, objects[i][5] - 0x1000);
                             }
                         } else if (objects[i][2] == 20) {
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
                                 Effects.burst(objects[i][4] + 0x400, objects[i][5] - 0x400);
                                 Effects.burst(objects[i][4] - 0x400, objects[i][5] - 0x800);
                                 Effects.burst(objects[i][4] + 0x400, objects[i][5] - 0xC00);
                                 Effects.burst(objects[i][4] - 0x400, objects[i][5] - 0x1000);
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
                         if (objects[i][2] == 13 && (controlFlags & 0x20) == 0 && getAnimIndex(i) == 0)
                             objects[i][2] = 0;
                         break;

                     case 29:
                         if ((objects[i][9] & 0x40) == 0) {
                             objects[i][9] |= 0x40;
                             objects[i][4] = 0;
                             objects[i][5] = baseDelay + 0x1400;
                         }
                         if (objects[i][5] > objects[i][6] << 8) objects[i][5] -= 0x200;
                         else objects[i][5] -= objects[i][7];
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

                     case 33:
                         objects[i][5] -= 0x100;
                         if (++objects[i][10] >= 8) objects[i][9] |= 0x1;
                         break;

                     case 34:
                         objects[i][5] -= 0x100;
                         if (++objects[i][10] >= 8) objects[i][9] |= 0x1;
                         break;

                     case 35:
                         if ((objects[i][9] & 0x40) == 0) {
                             objects[i][9] |= 0x40;
                             setFrame(i, objects[i][1]);
                         }
                         break;

                     case 36:
                         if ((objects[i][9] & 0x40) == 0) {
                             objects[i][9] |= 0x41;
                             switch (objects[i][1]) {
                                 case 1: Effects.burst(objects[i][4], objects[i][5]); break;
                                 case 2:
                                     Effects.burst(objects[i][4] + 0x400, objects[i][5] + 0x400);
                                     Effects.burst(objects[i][4] + 0x400, objects[i][5] - 0x400);
                                     Effects.burst(objects[i][4] - 0x400, objects[i][5] + 0x400);
                                     Effects.burst(objects[i][4] - 0x400, objects[i][5] - 0x400);
                                     break;
                                 case 3: Effects.spawn(7, objects[i][4], objects[i][5], 0, 0); break;
                                 default: Effects.spawnAt(objects[i][4], objects[i][5]); break;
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
}
