/*
 * Runs the game's scrolling menu screens, with an animated star backdrop and a static text
 * overlay. open prepares the background through LevelData, computes layout and calls enterState,
 * which rebuilds the item list from a byte script or a hard-coded case. update runs once per tick:
 * it reads engine key bits, moves the selection or scrolls text, and turns a fire or soft press
 * into the next enterState call. render then draws the header bar, title, rows or carousel and the
 * arrows. Most layout values, itemData and the text-wrapping buffers are static, so all instances
 * and the static helpers share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu {

	/**
	 * Shared by every static helper below; set by the constructor, so a ScrollMenu must be built
	 * before any of them run.
	 */
	static MainScreen engine;

	/**
	 * drawFrame, resetClip and drawOverlay paint into this field rather than a parameter, so it
	 * must be assigned before they are called.
	 */
	static Graphics graphics;

	static int screenHeight;

	static int screenWidth;

	static int halfWidth;

	static int halfHeight;

	static int itemHeight;

	static int arrowHeight;

	static int arrowOffset;

	static int fontHeight;

	static int fontSpacing;

	static int listTop;

	static int titleTop;

	static int bodyHeight;

	static int bodySpan;

	static int detailHeight;

	static int detailSpan;

	static int helpTop;

	static int helpBottom;

	static int helpSpan;

	static int itemsTop;

	static int itemsBottom;

	int itemWidth;

	boolean hasHeader;

	boolean hasText;

	boolean carousel;

	boolean wrapAround;

	boolean helpScreen;

	boolean textOnly;

	boolean needsScroll;

	boolean keyRepeat;

	/**
	 * Action fed to enterState when a fire key is pressed; -1 means use the selected item's id
	 * instead.
	 */
	int fireAction;

	int softAction;

	int selectCommand;

	int altCommand;

	int repeatCounter;

	byte[] titleText;

	byte[] footerText;

	/**
	 * Encoded rows (byte arrays) in display order, kept parallel to itemIds; static because
	 * wrapText appends to it through textRows.
	 */
	static Vector itemData;

	/**
	 * One Integer per itemData row: the state entered when that row is fired, or -1 for wrapped
	 * text lines.
	 */
	Vector itemIds;

	int selectedTextWidth;

	/**
	 * Remembered selectedIndex per menu id below 8; update stores it before leaving a menu and
	 * enterState restores it.
	 */
	int[] savedSelection;

	int menuId;

	int selectedIndex;

	int itemCount;

	int firstVisible;

	int visibleCount;

	int rowHeight;

	/**
	 * Direction of the current carousel slide: 1 after moving down, -1 after moving up, 0 when
	 * idle.
	 */
	int slideDir;

	int slideStep;

	/**
	 * Transition counter: 0 when idle, otherwise counts from 1 through 7, and update clears it on
	 * reaching 8.
	 */
	int animFrame;

	/**
	 * Header state of the previous menu, copied by reset so render can animate the header bar in
	 * or out.
	 */
	boolean wasHeader;

	int selectedY;

	int lastSelectedY;

	static short[] sequenceInit = new short[] {5, 6, 7, 1, 8, 41, 125, 126, 127};

	/**
	 * 24 vertical offsets applied along a wobbling row, indexed through scrollFrame.
	 */
	static final int[] wobbleTable = new int[] {
		0, 0, 0, 0, 0, 0,
		0, -1, -1, -2, -2, -1,
		0, 2, 4, 5, 4, 2,
		0, -2, -4, -5, -4, -2
	};

	/**
	 * Wobble phase: update steps it down from 23 to 0 and wraps it, and a selection change sets it
	 * to 0.
	 */
	static int scrollFrame;

	// each script: opcode, one argument if the opcode is above 8, a second one if it is above 16; opcode 2 ends it
	static byte[][] menuScripts = new byte[][] {
		new byte[] {1, 3, 19, 17, 31, 19, 19, 2, 19, 20, 4, 19, 25, 5, 22, 0, 21, 23, 26, 18, 24, 27, 16, 17, 1, -1,
			18, 2, 14, 2},

		new byte[] {9, 9, 19, 4, 40, 19, 22, 41, 19, 23, 20, 19, 20, 4, 19, 19, 3, 19, 24, 19, 17, 1, -1, 18, 4, 40,
			2},

		new byte[] {9, 19, 19, 29, 6, 19, 47, 7, 19, 49, 8, 17, 1, -1, 18, 3, 0, 2},

		new byte[] {9, 19, 19, 29, 6, 19, 47, 7, 17, 1, -1, 18, 3, 0, 2},

		new byte[] {9, 20, 19, 51, 9, 19, 52, 10, 19, 53, 11, 19, 54, 12, 24, 55, 13, 17, 1, -1, 18, 3, 0, 2},

		new byte[] {9, 25, 5, 10, 43, 10, 44, 10, 45, 18, 3, 0, 2},

		new byte[] {9, 30, 19, 7, 33, 19, 8, 32, 17, 1, -1, 18, 3, 2, 2},

		new byte[] {9, 33, 19, 7, 35, 19, 8, 34, 17, 1, -1, 18, 3, 2, 2},

		new byte[] {9, 49, 10, 36, 17, 8, 36, 18, 7, 2, 4, 2},

		new byte[] {9, 51, 10, 58, 18, 3, 4, 2},

		new byte[] {9, 52, 10, 59, 18, 3, 4, 2},

		new byte[0],

		new byte[] {9, 54, 10, 64, 18, 3, 4, 2},

		new byte[] {9, 55, 10, 65, 18, 3, 4, 2},

		new byte[] {9, 28, 10, 37, 17, 8, 37, 18, 7, 0, 4, 2},

		new byte[] {1, 10, 30, 17, 8, 44, 18, 7, 45, 4, 2},

		new byte[] {9, 27, 10, 41, 17, 6, 38, 18, 3, 0, 4, 2},

		new byte[] {9, 27, 10, 41, 17, 6, 38, 18, 2, 37, 4, 2},

		new byte[] {9, 26, 10, 40, 17, 8, 38, 18, 7, 0, 4, 2},

		new byte[] {9, 24, 10, 39, 17, 8, 43, 18, 7, 0, 4, 2},

		new byte[] {9, 23, 10, 39, 17, 8, 42, 18, 7, 0, 4, 2},
	};

	/**
	 * Resting vertical offset of the background; tickStars adds a sine bob to it each tick.
	 */
	static int bgBase;

	static int tickCounter;

	/**
	 * Star x positions in 8.8 fixed point relative to screen centre; the draw position is value >>
	 * 8 plus halfWidth.
	 */
	static int[] starOffsetX = new int[6];

	static int[] starY = new int[6];

	/**
	 * Output vector of the current wrapText call; addLine appends to it, so wrapText cannot be
	 * nested.
	 */
	static Vector textRows;

	static int textFontIndex;

	static int textLineCount;

	static int overlayY;

	static int overlayWidth;

	static int overlayHeight;

	static boolean overlayFramed;

	static Vector overlayRows;

	/** LevelData set loaded at startup for the menus. */
	static int menuDataId = 0;

	/**
	 * savedSelection has 8 slots, which matches the menuId < savedSelection.length checks in
	 * enterState and update.
	 */
	ScrollMenu(MainScreen screen) {
		engine = screen;
		savedSelection = new int[8];
	}

	private void layoutMenu() {
		screenWidth = engine.screenWidth;
		screenHeight = engine.screenHeight;
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		itemWidth = screenWidth * 7 / 8;

		// The help branch reuses listTop, fontHeight and fontSpacing, which only the other branch
		// sets, so a non-help layout must have run first.
		if (helpScreen) {
			helpTop = listTop + fontHeight;
			helpBottom = screenHeight - fontSpacing;
			helpSpan = helpBottom - helpTop;
		} else {
			itemHeight = engine.animations[1].getHeight();
			arrowHeight = engine.animations[8].getWidth();
			arrowOffset = engine.animations[8].getOffset();
			fontHeight = engine.imageBanks[3].getLineHeight();
			fontSpacing = engine.imageBanks[0].getLineHeight();

			int titleHeight = engine.animations[5].getHeight();
			int bottomHeight = engine.animations[6].getHeight();

			// The same value is pushed into LevelData.scrollOffset, which tickStars later animates
			// around it.
			bgBase = halfHeight - titleHeight / 2 + 84 + 27 - bottomHeight;
			LevelData.scrollOffset = bgBase;

			bodyHeight = screenHeight;
			listTop = itemHeight / 8;
			titleTop = screenHeight / 4;
			bodySpan = bodyHeight - titleTop;
			detailHeight = itemHeight * 5 / 4;
			detailSpan = bodyHeight - detailHeight;

			// stars

			for (int slot = 0; slot < 6; slot++) {
				starY[slot] = randomStarY(slot);
				// Shift binds looser than minus, so this is (random - screenWidth) << 8: a start x
				// relative to centre in 8.8 fixed point.
				starOffsetX[slot] = EffectManager.randomUpTo(screenWidth << 1) - screenWidth << 8;
			}
		}
	}

	// MENU

	final void open(int mode) {
		// The vectors must exist before enterState, because its first step reads itemIds and reset
		// clears both.
		itemData = new Vector();
		itemIds = new Vector();
		helpScreen = false;
		int startState;

		if (mode == 1) {
			// Menus 6 and 7 open on the entry that matches the current setting: in menu 6, index 0
			// fires 33, which stores 0, and index 1 fires 32, which stores 1. Menu 7 pairs 35 and
			// 34 with settings[2] in the same way.
			savedSelection[6] = engine.settings[0];
			savedSelection[7] = engine.settings[2];

			// A negative language means none has been chosen, so the language list (state 25) is
			// shown first.
			if (engine.language < 0) {
				startState = 25;
			} else {
				engine.setLanguage(engine.language);
				startState = 15;

				if (engine.demoAllowed) {
					footerText = engine.imageBanks[3].encode(Engine.getText(15));
				}
			}
		} else if (mode == 2) {
			helpScreen = true;
			startState = 1;
		} else {
			startState = 0;
			engine.playMusic(0, true);
		}

		engine.keysChanged = 0;

		if (!helpScreen) {
			// Mode 3 keeps the existing LevelData state and only reloads and rebuilds it.
			if (mode != 3) {
				LevelData.reset();
			}

			LevelData.load(sequenceInit, 0);
			LevelData.build();

			int count = LevelData.count();
			// The addOne calls run with batching on, and endBatch runs only after the flag is
			// cleared.
			ResourceLoader.batching = true;

			for (int idx = 0; idx < count; idx++) {
				LevelData.addOne();
			}

			ResourceLoader.batching = false;
			ResourceLoader.endBatch();
		}

		layoutMenu();
		enterState(startState);
	}

	final void close() {
		reset();
		itemData = null;
		itemIds = null;
	}

	private void enterState(int state) {
		// Read before reset empties itemIds; state 30 uses it as the language the user picked.
		int savedId = 0;

		if (selectedIndex < itemIds.size()) {
			savedId = ((Integer) itemIds.elementAt(selectedIndex)).intValue();
		}

		reset();
		menuId = state;

		switch (state) {
		case 0:

			if (helpScreen) {
				menuId = 1;
			}

			// Help mode swaps script 0 for script 1, and below script 2 for script 3, so the same
			// state number shows the help variant.
			runScript(menuScripts[menuId]);

			break;

		case 2:

			if (helpScreen) {
				menuId = 3;
			}

			runScript(menuScripts[menuId]);

			break;

		case 11:
			setTitle(53);
			addLocalized(60);

			if (engine.m_showMenu && !engine.demoAllowed) {
				addText(engine.label + Engine.getText(61));
			}

			if (engine.demoAllowed) {
				addText(engine.label + Engine.getText(62));
			}

			addLocalized(63);
			setCancelAction(3, 4);

			break;

		case 25:

			// Each enabled option adds one row whose id is its index; selectedOption is then set
			// to the first row's id.
			for (int idx = 0; idx < ResourceLoader.optionFlags.length; idx++) {
				if (ResourceLoader.optionFlags[idx]) {
					ResourceLoader.selectedOption = (byte)idx;

					addItem(0, idx);
				}
			}

			selectedIndex = 0;
			ResourceLoader.selectedOption = ((byte) ((Integer) itemIds.elementAt(selectedIndex)).intValue());
			setSelectAction(1, 30);

			break;

		case 30:
			// savedId comes from the row fired in menu 25, that is, the option index.
			engine.language = savedId;
			engine.setLanguage(engine.language);
			engine.settings[1] = savedId;
			engine.saveData();

			// footer text for screen

			if (engine.demoAllowed) {
				footerText = engine.imageBanks[3].encode(Engine.getText(15));
			}

			// jump

			enterState(15);

			// Returns here because the nested enterState(15) has already done the layout.
			return;

		case 31:
			// Nothing is built for state 31; update waits until animFrame returns to 0 and then
			// changes the phase.
			return;

		case 32:

			if (engine.settings[0] == 0) {
				engine.settings[0] = 1;
				engine.setSoundEnabled(true);
				engine.saveData();
				engine.tune_start = 0L;
			}

			addTwoItems(30, 31);

			break;

		case 33:

			if (engine.settings[0] == 1) {
				engine.settings[0] = 0;
				engine.setSoundEnabled(false);
				engine.saveData();
			}

			addTwoItems(30, 32);

			break;

		case 34:

			if (engine.settings[2] == 0) {
				engine.settings[2] = 1;
				engine.saveData();
				engine.vibrate(100);
			}

			addTwoItems(33, 34);

			break;

		case 35:

			if (engine.settings[2] == 1) {
				engine.settings[2] = 0;
				engine.saveData();
			}

			addTwoItems(33, 35);

			break;

		case 36:
			engine.clearCounters();
			engine.saveData();

			addTwoItems(49, 38);

			break;

		case 37:
			engine.changePhase(1);
			engine.stopMusic();

			return;

		case 38:
			engine.changePhase(7);
			engine.stopMusic();

			return;

		case 40:
			engine.changePhase(5);

			return;

		case 41:
			GameWorld.restartLevel();
			engine.changePhase(5);

			return;

		case 42:
			GameWorld.clearLevelArt();
			engine.changePhase(3);

			return;

		case 43:
			GameWorld.clearLevelArt();
			engine.changePhase(2);

			return;

		case 44:
			engine.settings[0] = 1;
			engine.setSoundEnabled(true);

			engine.playMusic(0, true);
			runScript(menuScripts[0]);

			break;

		case 45:
			engine.settings[0] = 0;
			engine.setSoundEnabled(false);

			runScript(menuScripts[0]);

			break;

		case 46:
			engine.m_isPaused = true;
			// Sets the flag and then shows state 0 by recursing; the early return skips the layout
			// of this pass.
			enterState(0);

			return;

		case 47:
			engine.muted = true;
			enterState(0);

			return;

		case 48:

			engine.exitRequested = true;
			engine.changePhase(3);

			return;

		// Plain menu states use their own number as an index into menuScripts.
		default:
			runScript(menuScripts[state]);
		}

		itemCount = itemData.size();
		selectedIndex = 0;

		// Only menus below 8 remember a selection; the others start at row 0.
		if (menuId < savedSelection.length) {
			selectedIndex = savedSelection[menuId];
		}

		if (selectedIndex >= 0) {
			selectedTextWidth = engine.imageBanks[3].textWidth((byte[]) itemData.elementAt(selectedIndex));
		}

		computeLayout(itemCount);

		firstVisible = 0;

		// Scrolls the window just far enough to show the restored row; for example, with
		// visibleCount 4 and selectedIndex 6, firstVisible ends at 3.
		while (selectedIndex >= firstVisible + visibleCount) {
			firstVisible++;
		}

		// discard pending key presses

		engine.keysChanged = 0;

		engine.setMenuLabels(selectCommand, altCommand);
	}

	/**
	 * Sets rowHeight, visibleCount, needsScroll and the itemsTop..itemsBottom band, centring the
	 * rows in the free span. The span starts as bodySpan from titleTop, and help or header menus
	 * pick their own span and top.
	 */
	private void computeLayout(int count) {
		int span = bodySpan;
		int top = titleTop;

		if (helpScreen) {
			span = helpSpan;
			top = helpTop;
		} else if (hasHeader) {
			span = detailSpan;
			top = detailHeight;
		}

		if (textOnly) {
			rowHeight = fontSpacing;

			int fitCount;

			// Text fits only if one spare row remains. For example, with span 200 and fontSpacing
			// 20, fitCount is 10: 9 lines fit without scrolling, but 10 lines scroll, losing
			// 2*arrowOffset of span to the arrows.
			if ((fitCount = span / rowHeight) >= count + 1) {
				visibleCount = count;
				needsScroll = false;
			} else {
				needsScroll = true;
				span -= 2 * arrowOffset;
				visibleCount = span / rowHeight;
			}
		} else if (carousel) {
			visibleCount = 1;
			rowHeight = fontHeight;
			needsScroll = count > 1;
		} else {
			rowHeight = fontHeight;
			needsScroll = count > 1;
			span -= 2 * arrowOffset;
			visibleCount = span / rowHeight;

			if (visibleCount > count) {
				visibleCount = count;
			}
		}

		int totalSpan = visibleCount * rowHeight;

		if (needsScroll) {
			// When scrolling, the rows shift down by arrowOffset so the up arrow has room above
			// them.
			itemsTop = top + (span - totalSpan) / 2 + arrowOffset;
		} else {
			itemsTop = top + (span - totalSpan) / 2;
		}

		itemsBottom = itemsTop + totalSpan;
	}

	/**
	 * Decodes per the format comment above. For example, {9, 51, 10, 58, 18, 3, 4, 2} runs
	 * setTitle(51), addLocalized(58) and setCancelAction(3, 4), then stops at 2. arg1 and arg2
	 * keep their last values between opcodes, and opcodes without a case, including 2, do nothing.
	 */
	private void runScript(byte[] script) {
		int pos = 0;
		byte arg1 = 0;
		byte arg2 = 0;
		byte op;

		do {
			if ((op = script[pos++]) > 8) {
				arg1 = script[pos++];
			}

			if (op > 16) {
				arg2 = script[pos++];
			}

			switch (op) {
			case 1:
				hasHeader = true;

				break;

			case 3:
				carousel = true;
				wrapAround = true;

				break;

			case 4:
				keyRepeat = true;

				break;

			case 5:
				addText(engine.m_clientTitle);

				if (engine.demoAllowed) {
					addText("Demo " + engine.m_clientVersion + "\n\n");
				} else {
					addText(engine.m_clientVersion + "\n\n");
				}

				break;

			case 9:
				setTitle(arg1);

				break;

			case 10:
				addLocalized(arg1);

				break;

			case 17:
				setSelectAction(arg1, arg2);

				break;

			case 18:
				setCancelAction(arg1, arg2);

				break;

			case 19:
				addItem(arg1, arg2);

				break;

			// Adds a row with the engine label and id arg2 only when the demo flag is off and
			// m_showMenu is on.
			case 23:

				if (!engine.demoAllowed && engine.m_showMenu) {
					addEntry(engine.label, arg2);
				}

				break;

			case 24:

				// In demo mode, text 27 becomes the label row when m_showMenu is set; otherwise
				// only text 55 is still added.
				if (engine.demoAllowed) {
					if (engine.m_showMenu) {
						if (arg1 == 27) {
							addEntry(engine.label, arg2);
						} else {
							addItem(arg1, arg2);
						}
					} else if (arg1 == 55) {
						addItem(arg1, arg2);
					}
				}

				break;
			}

		} while (op != 2);
	}

	private void addTwoItems(int first, int second) {
		setTitle(first);
		addLocalized(second);
		setSelectAction(4, 2);
	}

	private void reset() {
		// Keeps the outgoing header state and selected row y for render's header slide-out before
		// the fields are cleared.
		wasHeader = hasHeader;
		lastSelectedY = selectedY;

		hasHeader = false;
		hasText = false;
		textOnly = false;
		carousel = false;
		wrapAround = false;
		keyRepeat = false;
		selectCommand = -1;
		altCommand = -1;
		fireAction = -1;
		softAction = -1;
		titleText = null;

		itemData.removeAllElements();
		itemIds.removeAllElements();

		itemCount = 0;
		selectedIndex = 0;
		slideDir = 0;
		slideStep = 0;
	}

	private void setTitle(int textId) {
		hasText = true;

		String text;

		// Title ids 27 and 26 show engine.label instead of a text-table string.
		if (textId != 27 && textId != 26) {
			text = Engine.getText(textId);
		} else {
			text = engine.label;
		}

		titleText = engine.imageBanks[3].encode(text);
	}

	private void setSelectAction(int action, int arg) {
		selectCommand = action;
		fireAction = arg;
	}

	private void setCancelAction(int command, int arg) {
		altCommand = command;
		softAction = arg;
	}

	private void addItem(int id, int type) {
		// Rows of type 7 are left out while BoxALMidlet.restrictedMode is set.
		if (type == 7 && BoxALMidlet.restrictedMode) {
			return;
		}

		addEntry(Engine.getText(id), type);
	}

	private void addEntry(String text, int type) {
		itemData.addElement(engine.imageBanks[3].encode(text));
		itemIds.addElement(new Integer(type));
	}

	private void addLocalized(int id) {
		addText(Engine.getText(id));
	}

	private void addText(String text) {
		textOnly = true;

		// Wrapped lines go straight into the shared itemData, and one -1 id per line keeps itemIds
		// the same length.
		wrapText(text, itemWidth, itemData, 0);

		for (int idx = 0; idx < textLineCount; idx++) {
			itemIds.addElement(new Integer(-1));
		}
	}

	final void update() {

		if (!helpScreen) {
			tickStars();
		}

		// Once started at 1, animFrame advances every tick until it wraps to 0 on the eighth.
		if (animFrame != 0 && ++animFrame == 8) {
			animFrame = 0;
		}

		if (slideDir != 0 && ++slideStep == 8) {
			slideDir = 0;
			slideStep = 0;
		}

		if (menuId == 31) {
			if (animFrame == 0) {
				engine.changePhase(3);
				engine.stopMusic();
			}

			return;
		}

		int action = -1;
		int pressed = engine.keysChanged;

		// Bit 0x400 selects softAction, but a fire bit checked next overrides it, so fire wins
		// when both are set.
		if ((engine.keysChanged & 0x400) != 0) {
			action = softAction;
		}

		// With keyRepeat on, only bit 512 fires; otherwise any bit of 131600 fires.
		int fireMask = keyRepeat ? 512 : 131600;

		if ((engine.keysChanged & fireMask) != 0) {
			// A fired text row has id -1, so it leaves action at -1 and nothing happens.
			if ((action = fireAction) == -1) {
				action = ((Integer) itemIds.elementAt(selectedIndex)).intValue();
			}
		}

		if (action != -1) {
			engine.keysChanged = 0;

			if (menuId < savedSelection.length) {
				savedSelection[menuId] = selectedIndex;
			}

			animFrame = 1;

			enterState(action);

			return;
		}

		int moveDown;
		int moveUp;
		int prevDown;
		int prevUp;

		// Carousels use a different pair of key masks for next and previous than vertical lists
		// do.
		if (carousel) {
			moveDown = ((pressed & 0x40002) != 0) ? 1 : 0;
			moveUp = ((pressed & 0x10001) != 0) ? 1 : 0;
			prevDown = ((engine.keysPrevious & 0x40002) != 0) ? 1 : 0;
			prevUp = ((engine.keysPrevious & 0x10001) != 0) ? 1 : 0;
		} else {
			moveDown = ((pressed & 0x100008) != 0) ? 1 : 0;
			moveUp = ((pressed & 0x4004) != 0) ? 1 : 0;
			prevDown = ((engine.keysPrevious & 0x100008) != 0) ? 1 : 0;
			prevUp = ((engine.keysPrevious & 0x4004) != 0) ? 1 : 0;
		}

		// scroll items

		if (!textOnly) {
			int prevIndex = selectedIndex;

			if (moveDown != 0) {
				if (selectedIndex < itemCount - 1) {
					selectedIndex++;

					if (selectedIndex > firstVisible + visibleCount - 1) {
						firstVisible = selectedIndex - visibleCount + 1;
					}
				} else if (wrapAround) {
					selectedIndex = 0;
					firstVisible = 0;
				}
			}

			if (moveUp != 0) {
				if (selectedIndex > 0) {
					selectedIndex--;

					if (selectedIndex < firstVisible) {
						firstVisible = selectedIndex;
					}
				} else if (wrapAround) {
					// Wrapping up jumps to the last row and shows the final page; for example,
					// with 5 items and visibleCount 3, selectedIndex becomes 4 and firstVisible 2.
					selectedIndex = itemCount - 1;

					if (firstVisible < itemCount - visibleCount) {
						firstVisible = itemCount - visibleCount;
					}
				}
			}

			if (selectedIndex != prevIndex) {
				scrollFrame = 0;

				if (carousel) {
					slideDir = moveDown != 0 ? 1 : -1;
					slideStep = 1;
				}

				if (selectedIndex >= 0) {
					selectedTextWidth = engine.imageBanks[3].textWidth((byte[]) itemData.elementAt(selectedIndex));
				}

				if (menuId == 25) {
					int intValue;
					// In the language list the highlighted option is applied at once, and the
					// alternate command is hidden.
					ResourceLoader.selectedOption = ((byte) (intValue = ((Integer) itemIds.elementAt(selectedIndex)).intValue()));

					engine.setMenuLabels(selectCommand, -1);
				}
			}
		} else {
			// scroll text

			if (moveDown != 0) {
				// A new press moves once and waits 5 ticks; a held key (bit only in keysPrevious)
				// then moves every 2 ticks. Both directions share repeatCounter.
				repeatCounter = 5;
			} else if (prevDown != 0 && --repeatCounter <= 0) {
				moveDown = 1;
				repeatCounter = 2;
			}

			if (moveUp != 0) {
				repeatCounter = 5;
			} else if (prevUp != 0 && --repeatCounter <= 0) {
				moveUp = 1;
				repeatCounter = 2;
			}

			if (moveDown != 0) {
				if (firstVisible < itemCount - visibleCount) {
					firstVisible++;
				}
			}

			if (moveUp != 0) {
				if (firstVisible > 0) {
					firstVisible--;
				}
			}
		}

		// frame wobble effect

		if (--scrollFrame < 0) {
			scrollFrame = 23;
		}
	}

	final void render(Graphics graphics) {

		if (!helpScreen) {
			LevelData.update();
			drawStars(graphics);
		}

		int rowX = 0;
		int offset = screenWidth * 3 / 4;
		int shiftY = 0;

		if (helpScreen) {
			drawFrame(itemsTop - arrowOffset, (screenWidth * 7) >> 3, itemsBottom - itemsTop + (arrowOffset << 1));
		}

		int scrolling;

		// The header bar is drawn while hasHeader is set, and also during a transition away from a
		// menu that had one.
		if ((scrolling = (!hasHeader && (!wasHeader || (animFrame <= 0))) ? 0 : 1) != 0) {
			int barY = listTop;

			// header slide in/out

			if (animFrame >= 1) {
				if (hasHeader && (!wasHeader)) {
					// The bar slides from -halfHeight down to listTop when a header appears, and
					// slides back up when it goes away.
					barY = EffectManager.interpolate(-halfHeight, listTop, animFrame, 8, 3);
				} else if (!hasHeader && wasHeader) {
					barY = EffectManager.interpolate(listTop, -halfHeight, animFrame, 8, 2);
					// On slide-out, title and rows start at the old selected row's y and ease back
					// to their normal place.
					shiftY = EffectManager.interpolate(lastSelectedY - listTop, 0, animFrame, 8, 3);
				}
			}

			if (engine.animations[1] != null) {
				engine.animations[1].draw(graphics, halfWidth, barY, 0, 17);
			}

			if (engine.demoAllowed && footerText != null) {
				// Each text is drawn twice at the same spot, first with bank 5 and then with the
				// visible bank over it; drawRow and the carousel follow the same order.
				engine.imageBanks[5].drawWithOffsets(graphics, footerText, halfWidth, barY + itemHeight + 1,
						6, null, 0, 0);
				engine.imageBanks[3].drawWithOffsets(graphics, footerText, halfWidth, barY + itemHeight + 1,
						6, null, 0, 0);
			}
		}

		// title

		if (hasText) {
			drawRow(graphics, 3, titleText, listTop + shiftY, false);
		}

		int rowDrawY;

		// Rows that would reach the bottom panel, whose height is one line of bank
		// getPanelIndex(), are lifted by that height.
		if ((rowDrawY = itemsTop + shiftY) + (fontHeight >> 1) >= screenHeight
				- engine.imageBanks[engine.getPanelIndex()].getLineHeight()) {
			rowDrawY -= engine.imageBanks[engine.getPanelIndex()].getLineHeight();
		}

		if (textOnly) {
			for (int row = firstVisible; row < firstVisible + visibleCount && row < itemCount; row++) {
				drawRow(graphics, 0, (byte[]) itemData.elementAt(row), rowDrawY, false);

				rowDrawY += rowHeight;
			}
		} else if (carousel) {
			selectedY = rowDrawY;

			if (slideDir != 0) {
				// slideX runs from offset toward 0 over the 8 slide steps, so the new item moves
				// in from the side the old one leaves by.
				int slideX = EffectManager.interpolate(offset, 0, slideStep, 8, 4);
				rowX = slideDir * slideX;

				if (slideDir > 0) {
					int prevIdx;

					// Moving down, the previous item, wrapping from 0 to the last row, is drawn
					// one offset to the left of the selected item.
					if ((prevIdx = selectedIndex - 1) < 0) {
						prevIdx = itemCount - 1;
					}

					engine.imageBanks[5].drawWithOffsets(graphics, (byte[]) itemData.elementAt(prevIdx), halfWidth
							- offset + rowX, rowDrawY, 17, null, 0, 0);
					engine.imageBanks[4].drawWithOffsets(graphics, (byte[]) itemData.elementAt(prevIdx), halfWidth
							- offset + rowX, rowDrawY, 17, null, 0, 0);
				} else {
					int nextIdx;

					if ((nextIdx = selectedIndex + 1) >= itemCount) {
						nextIdx = 0;
					}

					engine.imageBanks[5].drawWithOffsets(graphics, (byte[]) itemData.elementAt(nextIdx), halfWidth
							+ offset + rowX, rowDrawY, 17, null, 0, 0);
					engine.imageBanks[4].drawWithOffsets(graphics, (byte[]) itemData.elementAt(nextIdx), halfWidth
							+ offset + rowX, rowDrawY, 17, null, 0, 0);
				}
			}

			byte[] selectedData = (byte[]) itemData.elementAt(selectedIndex);

			engine.imageBanks[5].drawWithOffsets(graphics, selectedData, halfWidth + rowX, rowDrawY,
					17, wobbleTable, scrollFrame, 24);
			engine.imageBanks[3].drawWithOffsets(graphics, selectedData, halfWidth + rowX, rowDrawY,
					17, wobbleTable, scrollFrame, 24);
		} else {
			for (int row = firstVisible; row < firstVisible + visibleCount && row < itemCount; row++) {
				int style = 4;
				boolean selected = false;

				if (row == selectedIndex) {
					style = 3;
					selected = true;
					selectedY = rowDrawY;
				}
				drawRow(graphics, style, (byte[]) itemData.elementAt(row), rowDrawY, selected);

				rowDrawY += rowHeight;
			}
		}

		if (needsScroll && animFrame == 0) {
			// List arrows hide only at an end without wrapAround; text arrows show only while
			// lines remain above or below the window.
			int upVisible = textOnly ? (firstVisible > 0 ? 1 : 0)
					: ((selectedIndex <= 0 && !wrapAround) ? 0 : 1);
			int downVisible = textOnly ? (firstVisible + visibleCount < itemCount ? 1 : 0)
					: ((selectedIndex >= itemCount - 1 && !wrapAround) ? 0 : 1);

			if (carousel) {
				if (slideDir == 0) {
					// Arrows sit just outside the selected text, clamped between a quarter width
					// and halfWidth minus half the arrow. For example, with halfWidth 88,
					// arrowHeight 8 and text width 40, arrowX is 28, raised to 44.
					int arrowX = (selectedTextWidth >> 1) + arrowHeight;
					int minX = halfWidth >> 1;
					int maxX = halfWidth - (arrowHeight >> 1);

					if (arrowX < minX) {
						arrowX = minX;
					}

					if (arrowX > maxX) {
						arrowX = maxX;
					}

					int arrowY;

					if ((arrowY = (itemsTop + itemsBottom) >> 1) >= screenHeight
							- engine.imageBanks[engine.getPanelIndex()].getLineHeight()) {
						arrowY -= engine.imageBanks[engine.getPanelIndex()].getLineHeight();
					}

					if (upVisible != 0) {
						engine.animations[8].draw(graphics, halfWidth - arrowX, arrowY, 2, 0);
					}

					if (downVisible != 0) {
						engine.animations[8].draw(graphics, halfWidth + arrowX, arrowY, 3, 0);
					}
				}
			} else {
				// centered over items

				if (upVisible != 0) {
					engine.animations[8].draw(graphics, halfWidth, itemsTop - (arrowOffset >> 1), 0, 0);
				}

				if (downVisible != 0) {
					engine.animations[8].draw(graphics, halfWidth, itemsBottom + (arrowOffset >> 1), 1, 0);
				}
			}
		}
	}

	/**
	 * Styles 3 and 4 get a bank 5 pass underneath. The selected row applies wobbleTable at phase
	 * scrollFrame across 24 entries; other rows are drawn flat.
	 */
	private static void drawRow(Graphics graphics, int style, byte[] rowData, int rowY, boolean selected) {
		if (selected) {
			// selected item wobbles

			if (style == 3 || style == 4) {
				engine.imageBanks[5].drawWithOffsets(graphics, rowData, halfWidth, rowY, 17, wobbleTable,
						scrollFrame, 24);
			}

			engine.imageBanks[style].drawWithOffsets(graphics, rowData, halfWidth, rowY, 17, wobbleTable,
					scrollFrame, 24);
		} else {
			if (style == 3 || style == 4) {
				engine.imageBanks[5].drawWithOffsets(graphics, rowData, halfWidth, rowY, 17, null, 0, 0);
			}

			engine.imageBanks[style].drawWithOffsets(graphics, rowData, halfWidth, rowY, 17, null, 0, 0);
		}
	}

	// splits text into lines no wider than maxWidth; '|' and control characters force a break
	public static void wrapText(String text, int maxWidth, Vector out, int fontIndex) {
		textRows = out;
		textFontIndex = fontIndex;
		textLineCount = 0;

		int lineStart = 0;
		int breakAt = 0;
		int pos = 0;
		int forcedBreak = 0;

		while (pos < text.length()) {
			char ch;

			// Spaces and lower control codes are break points; a space at line start is dropped,
			// while control codes and '|' also force a break.
			if ((ch = text.charAt(pos)) <= 32 || ch == '|') {
				if (ch >= 32 && ch != '|') {
					// skip leading spaces
					if (pos == lineStart) {
						pos++;
						breakAt = pos;
						lineStart = pos;
						continue;
					}
				} else {
					forcedBreak = 1;
				}

				int savedPos = pos;
				// Width from the line start to this break point; while it is over maxWidth, lines
				// are cut at the previous break point, or here if there is none.
				int width = measure(fontIndex, text, lineStart, pos);

				while (width > maxWidth) {
					if (lineStart == breakAt) {
						breakAt = pos;
					}

					addLine(text, lineStart, breakAt);
					lineStart = breakAt;

					// A line cut at a space resumes after it.
					if (text.charAt(lineStart) == 32) {
						lineStart++;
					}

					breakAt = pos;

					if (pos > lineStart) {
						width = measure(fontIndex, text, lineStart, pos);
					} else {
						width = 0;
					}

					// cater for word/line too long

					if (width == 0) {
						forcedBreak = 0;
					}
				}

				breakAt = savedPos;

				if (forcedBreak != 0) {
					// The forced break emits the rest up to the break character, and the next line
					// starts after it. For example, if measure gave one unit per character and
					// maxWidth were 4, "ab cd|ef" would become "ab", "cd", "ef".
					addLine(text, lineStart, pos);
					breakAt = pos + 1;
					lineStart = pos + 1;

					forcedBreak = 0;
				}
			}

			pos++;
		}

		// trailing word

		if (pos > lineStart) {
			int width;

			// The trailing text is split once more at the last break point if it is too wide.
			if ((width = measure(fontIndex, text, lineStart, pos)) > maxWidth && lineStart < breakAt) {
				addLine(text, lineStart, breakAt);
				lineStart = breakAt + 1;
			}

			if (lineStart < pos) {
				addLine(text, lineStart, pos);
			}
		}
	}

	private static int measure(int fontIdx, String text, int from, int to) {
		return engine.imageBanks[fontIdx].stringWidth(BitmapFont.slice(text, from, to));
	}

	private static void addLine(String text, int from, int to) {
		String line = BitmapFont.slice(text, from, to);

		// Lines are trimmed and encoded with the font chosen in wrapText, and textLineCount counts
		// them for addText.
		textRows.addElement(engine.imageBanks[textFontIndex].encode(line.trim()));

		textLineCount++;
	}

	private void tickStars() {
		tickCounter++;
		// The background bobs around bgBase with a period of 128 ticks.
		LevelData.scrollOffset = bgBase + EffectManager.scaledSine(tickCounter & 127, 128, 10);

		for (int idx = 0; idx < 6; idx++) {
			// Speed in 8.8 fixed point grows with depth below the centre; for example, with
			// halfHeight 100 and starY 160, each tick moves (60 << 8) / 100 = 153, about 0.6
			// pixels.
			starOffsetX[idx] -= (((starY[idx] - halfHeight) << 8) / (halfHeight));

			// A star that has passed a full screen width left of centre restarts at the right edge
			// with a new y.
			if ((starOffsetX[idx] >> 8) < -screenWidth) {
				starOffsetX[idx] = screenWidth << 8;
				starY[idx] = randomStarY(idx);
			}
		}
	}

	private static int randomStarY(int tierIdx) {
		int spacing;
		// Rows are screenHeight / 24 apart, and tiers 0 to 5 use multipliers 1, 2, 3, 4, 6 and 9.
		// For example, with screenHeight 240, tier 5 lands at 120 + 90 plus up to the random
		// amount.
		int rnd = EffectManager.randomUpTo(spacing = screenHeight / 24);
		int slot = tierIdx + 1;

		if (tierIdx == 4) {
			slot = 6;
		}

		if (tierIdx == 5) {
			slot = 9;
		}

		return halfHeight + slot * spacing + rnd;
	}

	private static void drawStars(Graphics graphics) {
		for (int s = 0; s < 4; s++) {
			engine.animations[125].draw(graphics, (starOffsetX[s] >> 8) + halfWidth, starY[s], s, 0);
		}

		// Stars 4 and 5 share animation 126 and switch frame every 4 ticks; only star 4 passes 512
		// as the last argument.
		engine.animations[126].draw(graphics, (starOffsetX[4] >> 8) + halfWidth, starY[4], tickCounter >> 2 & 1, 256 << 1);
		engine.animations[126].draw(graphics, (starOffsetX[5] >> 8) + halfWidth, starY[5], tickCounter >> 2 & 1,
				0);
	}

	static void resetClip() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawFrame(int top, int width, int height) {
		// Fills the box, draws 2-pixel light edges on the top and right and dark edges on the left
		// and bottom, and adds single corner pixels.
		int left = halfWidth - (width >> 1);

		graphics.setColor(255, 132, 189);
		graphics.fillRect(left, top, width, height);
		graphics.setColor(255, 198, 222);
		graphics.fillRect(left, top - 2, width, 2);
		graphics.fillRect(left + width, top, 2, height);
		graphics.fillRect(left - 1, top - 1, 1, 1);
		graphics.fillRect(left + width, top - 1, 1, 1);
		graphics.setColor(189, 57, 115);
		graphics.fillRect(left - 2, top, 2, height);
		graphics.fillRect(left, top + height, width, 2);
		graphics.fillRect(left - 1, top + height, 1, 1);
		graphics.fillRect(left + width, top + height, 1, 1);
	}

	static void showOverlay(int titleId, int flags) {
		if (titleId == -1) {
			hideOverlay();
		} else {
			overlayRows = new Vector();
			overlayWidth = (screenWidth * 7) >> 3;
			wrapText(Engine.getText(titleId), overlayWidth, overlayRows, 0);

			int lineH;

			overlayHeight = (lineH = engine.imageBanks[0].getLineHeight()) * overlayRows.size();

			// Bit 4 puts the box at the bottom, one and a half lines up; bit 2 centres it;
			// otherwise it starts one line from the top. Bit 8 adds the frame.
			if ((flags & 4) != 0) {
				overlayY = screenHeight - overlayHeight - lineH - (lineH >> 1);
			} else if ((flags & 2) != 0) {
				overlayY = halfHeight - overlayHeight / 2;
			} else {
				overlayY = lineH;
			}

			overlayFramed = (flags & 8) != 0;
		}
	}

	static void hideOverlay() {
		// drawOverlay checks for null, so clearing the rows is enough to hide the overlay.
		overlayRows = null;
	}

	static void drawOverlay() {
		if (overlayRows != null) {
			if (overlayFramed) {
				drawFrame(overlayY, overlayWidth, overlayHeight);
			}

			int lineH = engine.imageBanks[0].getLineHeight();

			for (int row = 0, rowY = overlayY; row < overlayRows.size(); row++, rowY += lineH) {
				engine.imageBanks[0].drawWithOffsets(graphics, (byte[]) overlayRows.elementAt(row), halfWidth,
						rowY, 17, null, 0, 0);
			}
		}
	}
}
