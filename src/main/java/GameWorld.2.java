import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------
// Game world state: the scrolling tile level (tiles, flags, drawing),
// the HUD, the object pool (active, deferred and free lists) and the
// camera.
// ---------------------------------------------------------------
public final class GameWorld {
	
	static MainScreen game;
	static javax.microedition.lcdui.Graphics graphics;
	static byte[] randomTable = new byte[256];
	static int viewHeight, screenWidth, centerX, centerY;
	static byte[][] frameData, tileData, levelArt3;
	static short[][] tileFlags;
	static short[] frameSequence = new short[208];
	static int[][] entries;
	static int entryCount;
	static byte[] bucketHeads = new byte[24];
	static int frameCounter2, barHalfWidth, cursorX2, background;
	static int mapWidth, mapHeight2, cameraX, bonus, cameraX2, cameraY, clipLeft, clipTop;
	static int clipLeftOffset, clipTopOffset, playerIndex, lastPosX, frameCounter;
	static int focusY, activeCount, animCount, cameraDeltaY;
	static short clipOriginX, clipOriginY;
	static int[][] objects;
	static int activeHead, deferredHead, animTimer, firstSpare, activeRegionIndex;
	static int animFrame, arrowMask;
	static short hitCount;
	static boolean frozen;
	static int animPeriod;
	static int scoreValue;
	static int saveSlot;
	static int secondTicks;
	static byte[] bannerImage;
	static int gameFlags;
	static int difficulty;
	static byte[] iconImage;
	static int blinkTimer;
	static byte[][] bitmaps;


	// Sorts the active objects into per-layer lists: bucketHeads holds each
	// layer's first object, field 12 links to the next one.
	private static void buildLayerLists() {
		for (int i = 0; i < 24; i++) bucketHeads[i] = -1;
		for (int i = activeHead; i != -1; i = objects[i][3]) {
			int bucket;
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
			objects[i][12] = bucketHeads[bucket];
			bucketHeads[bucket] = (byte) i;
		}
	}

	// Clears the view and draws the visible 16x16 tiles of both map layers.
	private static void drawTiles() {
		graphics.setColor(LevelData.palette[background]);
		graphics.fillRect(0, 0, screenWidth, viewHeight);

		int startX = -(cameraX2 & 0xF) + clipOriginX;
		int startY = -(cameraY & 0xF) + clipOriginY;

		int xTile = cameraX2 >> 4;
		int yTile = cameraY >> 4;

		for (int py = startY, yt = yTile; py < viewHeight; py += 0x10, yt++) {
			for (int px = startX, xt = xTile; px < screenWidth; px += 0x10, xt++) {
				byte frame = 0, tile = 0;
				boolean overlay = false;
				if (xt >= 0 && xt < mapWidth && yt >= 0 && yt < mapHeight2) {
					frame = frameData[xt][yt];
					tile = tileData[xt][yt];
					overlay = (tileFlags[xt][yt] & 0x8000) != 0;
				}
				if (frame != 0 && !overlay)
					drawGlyph(graphics, frame, px, py, 0);
				if (tile != 0)
					drawGlyph(graphics, tile, px, py, 0);
			}
		}
	}

	private static void drawGlyph(javax.microedition.lcdui.Graphics g, int cell, int x, int y, int anchor) {
		if (cell == 0) return;
		if (cell == 31) return;

		int fontId;
		if (cell <= 20) { fontId = 11; cell--; }
		else if (cell <= 25) { fontId = 12; cell -= 22; }
		else if (cell <= 28) { fontId = 13; cell -= 26; }
		else if (cell <= 127) { fontId = 10; cell -= 32; }
		else return;

		if (cell < 0) cell += 256;
		MainScreen.animations[fontId].drawCell(g, x, y, cell, anchor);
	}

	// Draws the score, the blinking difficulty icon and the banner text.
	private static void drawHud() {
		if (blinkTimer > 0)
			--blinkTimer;

		if ((gameFlags & 0x100000) != 0)
		{
			String str = "00000" + scoreValue;
			str = str.substring(str.length() - 5);
			byte[] indices = MainScreen.imageBanks[1].encode(str);
			MainScreen.imageBanks[1].drawText(graphics, indices, 2, 2, 0x14, null, 0, 0);
			if ((blinkTimer & 2) == 0) {
				int coinDigit = 1;

				if (difficulty == 3)
					coinDigit = 2;
				if (difficulty >= 4)
					coinDigit = 3;

				MainScreen.animations[124].drawFrame(graphics, screenWidth - 7, 7, coinDigit, 0);

				MainScreen.imageBanks[1].drawText(graphics, iconImage, screenWidth - 14, 2, 0x18, null, 0, 0);
			}
		}

		if ((gameFlags & 0x400000) != 0) {

			if (saveSlot < 10 && secondTicks >= 10)
				; // banner stays hidden

			else {
				MainScreen.imageBanks[1].drawText(graphics, bannerImage, centerX, viewHeight, 0x21, null, 0, 0);

			}
		}
		else if ((gameFlags & 0x200000) != 0) {
			MainScreen.imageBanks[1].drawText(graphics, bannerImage, 2, 2, 0x14, null, 0, 0);

			if ((blinkTimer & 2) == 0) {
				int euroType = 1;

				if (difficulty == 3)
					euroType = 2;
				if (difficulty == 4)
					euroType = 3;

				MainScreen.animations[124].drawFrame(graphics, screenWidth - 7, 7, euroType, 0);

				if (iconImage != null) {
					MainScreen.imageBanks[1].drawText(graphics, iconImage, screenWidth - 14, 2, 0x18, null, 0, 0);
				}
			}
		}

		drawMessage();
	}

	// Bobbing arrows on the screen edges selected by arrowMask.
	private static void drawArrows() {
		final int[] ARROW_OFFSETS = {
				0, 1, 2, 1, 0, -1, -2, -1
		};
		int size = (MainScreen.animations[8].getFrameHeight() / 2);
		int iW = (screenWidth / 3);
		int iH = (viewHeight / 3);

		int offset = ARROW_OFFSETS[animFrame & 7];

		if ((arrowMask & 4) != 0) {
			MainScreen.animations[8].drawFrame(graphics, iW, size + offset, 0, 0);
			MainScreen.animations[8].drawFrame(graphics, iW << 1, size + offset, 0, 0);
		}
		if ((arrowMask & 8) != 0) {
			MainScreen.animations[8].drawFrame(graphics, iW, viewHeight - size - offset, 1, 0);
			MainScreen.animations[8].drawFrame(graphics, iW << 1, viewHeight - size - offset, 1, 0);
		}
		if ((arrowMask & 1) != 0) {
			MainScreen.animations[8].drawFrame(graphics, size + offset, iH, 2, 0);
			MainScreen.animations[8].drawFrame(graphics, size + offset, iH << 1, 2, 0);
		}
		if ((arrowMask & 2) != 0) {
			MainScreen.animations[8].drawFrame(graphics, screenWidth - size - offset, iH, 3, 0);
			MainScreen.animations[8].drawFrame(graphics, screenWidth - size - offset, iH << 1, 3, 0);
		}
	}

	// Eases the camera toward its target, at most 32 pixels per step.
	private static void updateCamera() {
		int oldX = cameraX2, oldY = cameraY;
		int wCenterX = (cameraX >> 1), wCenterY = (bonus >> 1);

		if (playerIndex != -1) {
			if (lastPosX == -1) {
				wCenterX = (objects[playerIndex][4] >> 8) + (activeCount * (screenWidth >> 3));
				wCenterY = (objects[playerIndex][5] >> 8) - 15;
			} else {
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

		int moveX = (wCenterX - centerX) - cameraX2;
		int moveY = (wCenterY - centerY) - cameraY;

		if (!frozen) {
			final int SLOW_VAL = 4;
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

			cameraX2 += moveX;
			cameraY += moveY;
			animCount = moveX;
			cameraDeltaY = moveY;
		}

		if (cameraX2 < clipLeftOffset) cameraX2 = clipLeftOffset;
		if (cameraX2 > clipLeft) cameraX2 = clipLeft;

		if (cameraY < clipTopOffset) cameraY = clipTopOffset;
		if (cameraY > clipTop) cameraY = clipTop;

		if (oldX == cameraX2 && oldY == cameraY)
			hitCount |= 0x40;
		else hitCount &= ~0x40;
	}

	private static void resetCamera() {
		if (playerIndex != -1) {
			if ((objects[playerIndex][9] & 0x20) != 0) activeCount = -1;
			else activeCount = 1;
			int wCenterX = (objects[playerIndex][4] >> 8) + (activeCount * (screenWidth >> 3));
			int wCenterY = (objects[playerIndex][5] >> 8) - 16;
			cameraX2 = wCenterX - centerX;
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

		for (int i = 0; i < 64; ++i) {
			objects[i][3] = i + 1;
			objects[i][0] = 0;
		}

		objects[63][3] = -1;
		activeRegionIndex = addObject(1, 0, 0);
		objects[activeRegionIndex][2] = 0;
	}

	private static void spawnLabel(int object, int text) {
		int m = findFreeMessageSlot();
		if (m >= 0) {
			bitmaps[m] = MainScreen.imageBanks[0].encode(Engine.bitmapName(text));

			short newObject = addObject(0x20, objects[object][4] - 1 * 0x400, objects[object][5] - 5 * 0x400);
			objects[newObject][8] = m;
		}
	}

	private static void spawnMarker(int object, int message) {
		short newObject = addObject(0x21, objects[object][4], objects[object][5] - 2560);
		objects[newObject][8] = message;
	}

	private static short addObject(int objClass, int xPos, int zPos) {
		int result = -1;

		new StringBuffer().append("AddObject( ").append(objClass).append(" )").toString();

		if (animTimer == -1) {
			for (int i = activeHead; i != -1; i = objects[i][3]) {
				if ((objects[i][9] & 0x20000) != 0) {
					result = i;
					break;
				}
			}
			if (result == -1) result = 1;
		} else {
			result = animTimer;
			animTimer = objects[result][3];
			objects[result][3] = activeHead;
			activeHead = result;
		}

		/*		Initialize object fields and store them in the list */
		int next = objects[result][3];

		for (int i = 0; i < 31; i++)
			objects[result][i] = 0;

		objects[result][3] = next;
		objects[result][0] = objClass;
		objects[result][4] = xPos;
		objects[result][5] = zPos;
		objects[result][11] = zPos;
		objects[result][9] = LevelData.objectTypes[objClass][6]; // flags
		objects[result][14] = -1; // linked object

		if ((LevelData.objectTypes[objClass][6] & 0x100) != 0) // start the type's default animation
			setAnimation(result, LevelData.objectTypes[objClass][5]);

		if (objClass == 10) {
			if (playerIndex == -1) // the first such object becomes the player
				playerIndex = result;
		}

		return (short) result;
	}

	private static void removeObject(int objIndex) {
		objects[objIndex][2] = 0x20;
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
		int objScope = objects[objIndex][13];

		objects[objIndex][3] = firstSpare;
		firstSpare = objIndex;
		setFlagForObject(objIndex, 0x1);

		int i;
		for (i = activeHead; i != -1; i = objects[i][3])
			if (objects[i][13] == objScope) return;

		for (i = deferredHead; i != -1; i = objects[i][3])
			if (objects[i][13] == objScope) return;

		purgeRemoved(objScope);
	}

	// Returns all parked objects of the given scope to the free list.
	private static void purgeRemoved(int objScope) {
		int next;
		for (int i = firstSpare; i != -1; i = next) {
			next = objects[i][3];
			if (objects[i][13] == objScope) {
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

	private static void processDeferred() {
		int next;
		for (int i = deferredHead; i != -1; i = next) {
			next = objects[i][3];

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
		int linkCounter = 0;

		for (int i = activeHead; i != -1; i = objects[i][3]) {
			int obClass = objects[i][0];
			LevelData.prepareType(obClass);
			switch (obClass) {
				case 7: // shutters
				case 8:
				case 9:
				{
					int myID = objects[i][1];
					int target;
					boolean targetFound = false;

					new StringBuffer().append("Searching for Shutter ID: ").append(myID).toString();

					for (target = activeHead; target != -1; target = objects[target][3]) {
						int targetID = objects[target][1];

						if (i == target) continue;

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
						objects[i][4] = (objects[i][4] & 0xFFF0FF) + (6 * 0x100); // 6 pixels into its tile
						objects[i][5] = (objects[i][5]) - 2 * 0x100; // move up 2 pixels
						dropToGround(i);
					}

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

					int myGridX = ((objects[i][4] - 2048) >> 12);
					int myGridY = (objects[i][5] >> 12) + 1;
					int myFlag = (objects[i][0] == 23 ? 1024 : 256);

					tileFlags[myGridX][myGridY] |= myFlag;
					tileFlags[myGridX + 1][myGridY] |= myFlag;

					levelArt3[myGridX][myGridY] = (byte) (i | 0x80);
					levelArt3[myGridX + 1][myGridY] = (byte) (i | 0x80);
				}
				break;
			}
		}

		for (int i = activeHead; i != -1; i = objects[i][3])
			if ((objects[i][9] & 0x4000) != 0)
				dropToGround(i);
	}
}
