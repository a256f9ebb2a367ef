package com.mellato;
import com.mellato.core.Sprite;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;

/**
 * Game-specific drawing, text input by touch or keys, and the stone and turn-time HUD.
 */
public class GameMain extends GameMainCommon {
	public int baseStepValue;
	public int currentStepValue;
	/**
	 * drawHUD reads only the first seven entries, and an entry of zero hides that stone.
	 */
	public int[] localStonesToComplete = new int[14];

	@Override
	public void drawWindowCustomElementsAfter(Window window, TrantorGraphics canvasGraphics) {
		int windowIndex = window.windowIndex;
		switch (windowIndex) {
			case 22:
				StringBuffer currentSymbolData;
				if (currentInputTextCase == 0) {
					currentSymbolData = SYMBOL_DATA_LOWER_CASE;
				} else {
					currentSymbolData = SYMBOL_DATA_UPPER_CASE;
				}

				for (int y = 0; y < gridRowNumber; y++) {
					for (int x = 0; x < GRID_SYMBOLS_IN_ROW; x++) {
						int charIndex = GRID_SYMBOLS_IN_ROW * y + x;
						// The last row may be partly filled; this break ends only the current
						// row's loop.
						if (charIndex >= currentSymbolData.length()) {
							break;
						}

						int symbolDataOffset = GRID_SYMBOLS_IN_ROW * y + x;
						char curChar = currentSymbolData.charAt(symbolDataOffset);
						int currentSymbolX = symbolGridStartX + symbolGapX * x;
						int currentSymbolY = symbolGridStartY + symbolGapY * y;

						int buttonLeft =
							currentSymbolX - (mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameWidth >> 1);
						int buttonTop = currentSymbolY;
						// Each button is two frames wide: phase 0 at buttonLeft and phase 2 one
						// frame width to its right.
						mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].drawPhase(
							canvasGraphics, buttonLeft, buttonTop, 0, -1);
						mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].drawPhase(
							canvasGraphics, buttonLeft + mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].
							frameWidth, buttonTop, 2, -1);

						// The raster font's phases start at the space character
						char curChar1 = (char) (curChar - 32);
						winRasterFontSet[0].drawPhase(
							canvasGraphics,
							currentSymbolX +
							(mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameWidth -
							 winRasterFontSet[0].frameWidth >>
							 1) +
							(winRasterFontSet[0].frameWidth -
							 winRasterFontSet[0].getSpriteInfo(6, curChar1) >>
							 1),
							currentSymbolY +
							(mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameHeight -
							 winRasterFontSet[0].frameHeight >>
							 1),
							curChar1, -1);
					}
				}

				int nameStringWidth = coreRef.drawString(canvasGraphics, 
						mainSprites[86],
						deviceScreenWidth >> 1, inputStringY,
						textItems[117], // Text entered in the input grid
						0, 16777215,
						3, 0);

				// The same text is drawn on both sides of the entered name, one frame of sprite 56
				// away from its edges.
				coreRef.drawString(canvasGraphics, mainSprites[87],
						(deviceScreenWidth - nameStringWidth >> 1) - mainSprites[56].frameWidth,
						inputStringY, textItems[104],
						0, 16777215,
						3, 0);

				coreRef.drawString(canvasGraphics, mainSprites[87],
						(deviceScreenWidth + nameStringWidth >> 1) + mainSprites[56].frameWidth,
						inputStringY, textItems[104],
						0, 16777215,
						3, 0);
				break;

			case 27:
				// Sets the icon state only once five seconds have passed since demoTimeCounter.
				if (System.currentTimeMillis() - demoTimeCounter > 5000L) {
        			winRef.setIconState(1, 1);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void inInputTextControl() {
		StringBuffer currentSymbolData;
		// '#' means no symbol was chosen this call.
		char pressedChar = '#';

		if (currentInputTextCase == 0) {
			currentSymbolData = SYMBOL_DATA_LOWER_CASE;
		} else {
			currentSymbolData = SYMBOL_DATA_UPPER_CASE;
		}

		if (hasPointerEvent) {
			if (tapStatus != TAP_STATUS_NO_TAP) {
				for (int y = 0; y < gridRowNumber; y++) {
					for (int x = 0; x < GRID_SYMBOLS_IN_ROW; x++) {
						int charIndex = GRID_SYMBOLS_IN_ROW * y + x;
						if (charIndex >= currentSymbolData.length()) {
							break;
						}

						// The hit cell is symbolGap sized and centred on the button frame, and a
						// tap must fall strictly inside it.
						int buttonLeft = symbolGridStartX + symbolGapX * x -
							(symbolGapX - mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameWidth >> 1);
						int buttonTop = symbolGridStartY + symbolGapY * y -
							(symbolGapY - mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameHeight >> 1);

						if ((tapStatus == TAP_STATUS_TAP || tapStatus == TAP_STATUS_LONG_TAP) && tapX > buttonLeft &&
								tapX < symbolGapX + buttonLeft &&
								tapY > buttonTop &&
								tapY < symbolGapY + buttonTop) {
							inputTextCursorOffset = GRID_SYMBOLS_IN_ROW * y + x;
							pressedChar = currentSymbolData.charAt(inputTextCursorOffset);
							// The tap is consumed so it is not handled again on later calls.
							tapX = -999999;
							tapY = -999999;
							tapStatus = TAP_STATUS_NO_TAP;
							tapStartTime = -999999L;
						}
					}
				}
			}
		} else {
			int inputTextCursorOffsetCopy = inputTextCursorOffset;

			if ((this.coreRef.keyCode & 1) == 1 ||
					(this.coreRef.keyCode & 0x40) == 64) {
				// Up wraps to the same column in the last row, or to the row above it when the
				// last row is too short.
				inputTextCursorOffset -= GRID_SYMBOLS_IN_ROW;
				if (inputTextCursorOffset < 0) {
					inputTextCursorOffset = (gridRowNumber - 1) * GRID_SYMBOLS_IN_ROW +
						inputTextCursorOffsetCopy;
					if (inputTextCursorOffset > currentSymbolData.length()) {
						inputTextCursorOffset -= GRID_SYMBOLS_IN_ROW;
					}
				}

				// Clearing keyCode lets only one move or selection happen per key press.
				this.coreRef.keyCode = 0;
			}

			if ((this.coreRef.keyCode & 2) == 2 ||
					(this.coreRef.keyCode & 0x1000) == 4096) {
				inputTextCursorOffset += GRID_SYMBOLS_IN_ROW;
				if (inputTextCursorOffset >= currentSymbolData.length()) {
					// Down wraps to the same column in the first row, e.g. with 10 per row and 35
					// symbols, 28 goes to 38 and then to 8.
					inputTextCursorOffset %= GRID_SYMBOLS_IN_ROW;
				}

				this.coreRef.keyCode = 0;
			}

			if ((this.coreRef.keyCode & 8) == 8 ||
					(this.coreRef.keyCode & 0x400) == 1024) {
				inputTextCursorOffset++;
				// Right wraps within the row, e.g. 9 goes to 10 and then back to 0; on a short
				// last row, 34 goes to 35 and then to 30.
				if (inputTextCursorOffset % GRID_SYMBOLS_IN_ROW == 0) {
					inputTextCursorOffset -= GRID_SYMBOLS_IN_ROW;
				} else if (inputTextCursorOffset >= currentSymbolData.length()) {
					inputTextCursorOffset -=
						inputTextCursorOffset % GRID_SYMBOLS_IN_ROW;
				}

				this.coreRef.keyCode = 0;
			}

			if ((this.coreRef.keyCode & 4) == 4 ||
					(this.coreRef.keyCode & 0x100) == 256) {
				// Left from column 0 goes to the row's last symbol, clamped on a short row, e.g.
				// 30 goes to 40, then 35, then 34.
				if (inputTextCursorOffset % GRID_SYMBOLS_IN_ROW == 0) {
					inputTextCursorOffset += GRID_SYMBOLS_IN_ROW;
					if (inputTextCursorOffset > currentSymbolData.length()) {
						inputTextCursorOffset = currentSymbolData.length();
					}
				}

				inputTextCursorOffset--;
				this.coreRef.keyCode = 0;
			}

			if ((this.coreRef.keyCode & 0x10000) == 65536) {
				pressedChar = currentSymbolData.charAt(inputTextCursorOffset);
				this.coreRef.keyCode = 0;
			} else if ((this.coreRef.keyCode & 0x200) == 512) {
				pressedChar = currentSymbolData.charAt(inputTextCursorOffset);
				this.coreRef.keyCode = 0;
			}
		}

		// '[' deletes, '\\' toggles case, and ']' and '^' call doAction; every other symbol is
		// appended.
		if (pressedChar == '[') {
			int currentLength = textItems[117].length();
			textItems[117].setLength(currentLength > 0 ? currentLength - 1 : 0);
		} else if (pressedChar == '\\') {
			currentInputTextCase = (currentInputTextCase == 0) ? 1 : 0;
		} else if (pressedChar == ']') {
			doAction(98, 99, 0, true);
		} else if (pressedChar == '^') {
			doAction(98, 0, 0, true);
		} else if (pressedChar == '#') {
			// No symbol was chosen
		} else {
			if (textItems[117].length() <= maxInputTextLength) {
				textItems[117].append(pressedChar);
			}
		}
	}

	private void drawHUD() {
		try {
			// Calculates the height and vertical position for the drawing of the
			// HUD area.
			// The height of the area is dictated by the panel sprite and the
			// turn time bar sprites.
			// A sprite whose height is not greater than 1 adds no height.
			int panelHeight =
				(mainSprites[64].frameHeight > 1 ?
				 mainSprites[64].frameHeight :
				 0) +
				(mainSprites[71].frameHeight > 1 ?
				 mainSprites[69].frameHeight +
				 mainSprites[71].frameHeight :
				 0);
			// Centres the stone sprite plus its counter text vertically within the panel area.
			int panelY =
				this.deviceScreenHeight - panelHeight +
				(panelHeight -
				 (mainSprites[0].frameHeight +
				  winRasterFontSet[1].getSpriteInfo(5, 16) +
				  winRasterFontSet[1].getSpriteInfo(7, 16))) /
				2;

			// Draws each stone still required to complete the level.
			for (int i = 0; i < 7; i++) {
				if (localStonesToComplete[i] != 0) {
					// Centered horizontally in its seventh of the screen
					int stoneX = this.deviceScreenWidth / 7 / 2 +
						this.deviceScreenWidth / 7 * i -
						mainSprites[i].frameWidth / 2;

					mainSprites[i].drawPhase(canvasGraphics, stoneX, panelY, 0, 0);
					// On small screens the counter is drawn above the turn
					// time panel.
					if (this.deviceScreenHeight < 160) {
						this.funcRef.drawNumberString(
							stoneX + mainSprites[i].frameWidth / 2 +
							winRasterFontSet[1].frameWidth / 2,
							this.deviceScreenHeight - mainSprites[69].frameHeight -
							winRasterFontSet[1].getSpriteInfo(7, 16), localStonesToComplete[i],
							1, 1);
					} else {
						// Displays the stone counter under the stone sprite.
						this.funcRef.drawNumberString(
							stoneX + mainSprites[i].frameWidth / 2,
							panelY + mainSprites[i].frameHeight, localStonesToComplete[i], 1, 1);
					}
				}
			}

			if (gameType == 2) {
			}

			int panelTurnTimeX =
				(this.deviceScreenWidth - mainSprites[69].frameWidth) / 2;
			int panelTurnTimeYTop = (this.deviceScreenHeight -
									 (mainSprites[64].frameHeight > 1 ?
									  mainSprites[64].frameHeight :
									  0) -
									 mainSprites[69].frameHeight -
									 (mainSprites[71].frameHeight > 1 ?
									  mainSprites[71].frameHeight :
									  0));
			int panelTurnTimeYBottom =
				this.deviceScreenHeight - mainSprites[71].frameHeight;

			mainSprites[69].draw(canvasGraphics, panelTurnTimeX,
				panelTurnTimeYTop, 0);

			// Draws the bottom turn time bar only if it is not a simple 1 pixel
			// high sprite.
			if (mainSprites[71].frameHeight > 1) {
				mainSprites[71].draw(canvasGraphics, panelTurnTimeX,
					panelTurnTimeYBottom, 0);
			}

			int deviceScreenWidth = this.deviceScreenWidth;
			// The bar length is currentStepValue as a share of screen width, scaled by 1000 to
			// stay in integers, e.g. 30 of 60 at 240 wide gives 120. A zero baseStepValue throws,
			// and the catch below handles it.
			int fillHeight =
				(currentStepValue < 0 ? 0 : currentStepValue) * 1000 / baseStepValue *
				deviceScreenWidth / 1000;

			Sprite.initClipRegionArea(
				5, 0, panelTurnTimeYTop, fillHeight,
				mainSprites[70].frameHeight);

			mainSprites[70].draw(canvasGraphics,
				panelTurnTimeX, panelTurnTimeYTop, 5);
			// The bottom bar is clipped from the right edge, so it fills from the right while the
			// top bar fills from the left.
			Sprite.initClipRegionArea(
				5, this.deviceScreenWidth - fillHeight,
				panelTurnTimeYBottom, fillHeight,
				mainSprites[72].frameHeight);
			mainSprites[72].draw(canvasGraphics,
				panelTurnTimeX, panelTurnTimeYBottom,
				5);
		} catch (Exception e) {
			// Any failure skips the rest of the HUD for this frame.
			e.printStackTrace();
		}
	}
}
