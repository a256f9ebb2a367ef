package com.mellato;

import android.graphics.Canvas;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

public class GameMain extends GameMainCommon {

	public int levelInterMode = -1;

	private int[] rotArrayEdgeDownC = { 0, 0, 0, 1, 1, 0, 0, 0 };
	private int[] rotArrayEdgeUpC = { 0, 0, -1, 1, 0, 1, 0, 0 };

	private int[] rotArrayEdgeDownNC = { 0, 0, 1, 1, 1, 0, 0, 0 };

	private int[] rotArrayEdgeUpNC = { 0, 0, 0, 1, 1, 1, 0, 0 };

	// neighbour offsets (dx, dy, direction) for odd and even rows
	private int[] nonEvenClockWise = { 0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7 };
	private int[] evenClockWise = { -1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7 };

	public int frameX;
	public int frameY;
	public int framePhase;
	public int frameAnimPhase;

	public int fieldLeftEdge;
	public int fieldRightEdge;
	public int fieldTopEdge;
	public int fieldBottomEdge;

	public int scoreTop;

	private int[] rotateMatrix;

	// checks the three fields covered by a rotator; false if one of them is not usable
	// or, in real rotation mode, if all three are inactive
	private boolean checkRotatorPlaceforEmpty(int typeRot, int x, int y, boolean realRot) {
		// Row parity and the sign of typeRot pick one of four (dx, dy) tables; only the first
		// three pairs are read. For even y with typeRot > 0, the fields checked are (x, y), (x-1,
		// y+1) and (x, y+1).
		if (y % 2 == 0) {
			rotateMatrix = (typeRot > 0) ? rotArrayEdgeUpC : rotArrayEdgeDownC;
		} else {
			rotateMatrix = (typeRot > 0) ? rotArrayEdgeUpNC : rotArrayEdgeDownNC;
		}
		int check = 0;
		// No bounds check is done here, and offsets reach y+1 and x-1 or x+1. The caller must keep
		// those fields inside GameField.
		for (int ii = 0; ii < 6; ii += 2) {
			// Real rotation accepts only flag bits 0x3 in field[5]. A trial check also accepts
			// 0x3c, so any bit of 0x3f will do.
			int eday = 3;
			if (!realRot) {
				eday |= 0x3c;
			}

			if ((GameField[rotateMatrix[ii + 1] + y][rotateMatrix[ii] + x][5] & eday) == 0) {
				return false;
			} else {
				if (realRot) {
					// This counts fields whose flag is exactly 1. Only three such fields make the
					// method return false.
					if (GameField[rotateMatrix[ii + 1] + y][rotateMatrix[ii] + x][5] == 1) {
						check++;
					}
				}
			}
		}
		if (check != 3) {
			return true;
		} else {
			return false;
		}
	}

	private void rotatorCopy(int state[], int y1, int x1) {
		// This copies indices 2..16, so state needs at least 17 entries; target indices 0 and 1
		// are kept. The three writes below must follow the copy, or it would overwrite them.
		System.arraycopy(state, 2, this.GameField[y1][x1], 2, 15);
		this.GameField[y1][x1][5] = 32;
		this.GameField[y1][x1][13] = 3;
		this.GameField[y1][x1][8] = 0;
		return;
	}

	@Override
	public void paint(Canvas g) {
		// The active flag stops painting from re-entering. Every path that finishes must set it
		// back to true, including the early return below.
		if (active == true) {
			active = false;

			canvasGraphics.setGraphics(g);

			if (gameCanvas.canvasStatus != 0) {
				coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
				canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
				// && binds tighter than ||, so each status needs its own icon.
				if (gameCanvas.canvasStatus == 1 && gameCanvas.wrongResolutionIcon != null
						|| gameCanvas.canvasStatus == 2 && gameCanvas.wrongOrientationIcon != null) {
					TrantorImage wr_icon = null;
					if (gameCanvas.canvasStatus == 1) {
						wr_icon = gameCanvas.wrongResolutionIcon;
					} else {
						wr_icon = gameCanvas.wrongOrientationIcon;
					}

					canvasGraphics.drawImage(wr_icon, (gameCanvas.getWidth() - wr_icon.getWidth()) / 2, (gameCanvas
							.getHeight() - wr_icon.getHeight()) / 2, TrantorGraphics.TOP | TrantorGraphics.LEFT);
					canvasGraphics.setColor(0xff0000);
					canvasGraphics.fillRect(gameCanvas.getWidth() - 15, gameCanvas.getHeight() - 15, 10, 10);
				}
				active = true;
				// While canvasStatus is nonzero, only the icon and the red marker are shown and
				// the normal screens are skipped.
				return;
			} else if (this.clearScreen == true) {
				coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
				this.clearScreen = false;
			}
			switch (loopMode) {
			case 0:
				if (splashRef != null) {
					if (currentSplahIndex < SPLASH_FILES.length) {
						coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(),
								SPLASH_BACKGROUND_COLORS[currentSplahIndex], canvasGraphics);
					}
					canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
					canvasGraphics.drawImage(splashRef, (gameCanvas.getWidth() - splashRef.getWidth()) / 2,
							(gameCanvas.getHeight() - splashRef.getHeight()) / 2, TrantorGraphics.TOP | TrantorGraphics.LEFT);
				} else {
					coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
				}
				break;
			case 1:
				canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
				if (splashRef != null) {
					canvasGraphics.drawImage(splashRef, (gameCanvas.getWidth() - splashRef.getWidth()) / 2,
							(gameCanvas.getHeight() - splashRef.getHeight()) / 2, TrantorGraphics.TOP | TrantorGraphics.LEFT);
				}
				if (resGlobalIndex != 0) {
					mainSprites[62].draw(canvasGraphics, gameCanvas.getWidth() - mainSprites[62].frameWidth,
							mainSprites[62].frameHeight >> 4, -1);

					mainSprites[62].animSprite(1);
				}
				break;
			case 2:
				winRef.drawWindow(canvasGraphics);
				if (showTitleLogo == true) {
					int yLogo = MENU_TOP_OFFSET;
					if (winRef.winYPos < MENU_TOP_OFFSET) {
						yLogo = winRef.winYPos;
					}
					yLogo -= mainSprites[89].frameHeight;
					// - binds tighter than >>, so this is (width - frameWidth) / 2. For example,
					// (480 - 200) >> 1 = 140 centers the logo.
					mainSprites[89].draw(canvasGraphics, deviceScreenWidth - mainSprites[89].frameWidth >> 1, yLogo, -1);
				}

				break;

			case 3:
			case 6:
				winRef.drawWindow(canvasGraphics);
				break;
			case 4:
				paintInGame();
				break;

			case 7:
				coreRef.drawString(canvasGraphics, mainSprites[87], gameCanvas.getWidth() >> 1, gameCanvas
						.getHeight() >> 1, WAIT_MODE_ANIMATION_HOLDER, 0, 0xffffff, 3, 0);
				break;
			default:
				break;
			}

			// This reads as (levelInterMode 0, in game, no window open) or menu mode 2.
			if (levelInterMode == 0 && loopMode == 4 && winRef.isActive == false || loopMode == 2) {
				if (hasPointerEvent == true && currentTouchButtonSet != -1) {
					canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
					for (int cnt = 0; cnt < touchButtonsDataSet[currentTouchButtonSet].length; cnt++) {
						int action = touchButtonsDataSet[currentTouchButtonSet][cnt];
						// Buttons whose column 9 is nonzero are never drawn.
						if (touchButtonsData[action][9] == 0) {
							// A button counts as pressed only when every bit of its mask in column
							// 3 is set in keyCodeCopy.
							boolean buttonStatus = (coreRef.keyCodeCopy & touchButtonsData[action][3]) == touchButtonsData[action][3];

							int xPos = touchButtonsData[action][7];
							int yPos = touchButtonsData[action][5];
							// The pressed image sits 4 slots after the normal one.
							int id = touchButtonsData[action][0] + (1 * (buttonStatus == true ? 4 : 0));
							if (touchButtonsImages[id] != null) {
								canvasGraphics.drawImage(touchButtonsImages[id], xPos, yPos, TrantorGraphics.TOP | TrantorGraphics.LEFT);
							} else {
								canvasGraphics.setColor(buttonStatus == true ? 0xff0000 : 0xcccccc);
								// no image: draw the button outline
								int rightV = touchButtonsData[action][8] - 1;
								int bottomV = touchButtonsData[action][6] - 1;
								final int point1_X = xPos;
								final int point1_Y = yPos;
								final int point2_X = rightV;
								final int point2_Y = point1_Y;
								canvasGraphics.drawLine(point1_X, point1_Y, point2_X, point2_Y);

								final int point3_X = point2_X;
								final int point3_Y = bottomV;
								canvasGraphics.drawLine(point2_X, point2_Y, point3_X, point3_Y);

								final int point4_X = point1_X;
								final int point4_Y = point3_Y;
								canvasGraphics.drawLine(point3_X, point3_Y, point4_X, point4_Y);

								canvasGraphics.drawLine(point4_X, point4_Y, point1_X, point1_Y);
							}

						}
					}
				}

			}

			active = true;
			restoreScreen = false;
		}
	}

	@Override
	protected void paintInGame() {
		this.canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
		canvasGraphics.drawImage(gameFieldBackGround, 0, 0, TrantorGraphics.TOP | TrantorGraphics.LEFT);

		drawHUD();

		if (optionsData[16][0] == 1) {
			if (tripleTouchStage > 0) {

				if (tripleTouchStage == 1) {
					int[] searchByArray = null;
					// Odd and even rows have different neighbour offsets because odd rows are
					// shifted by half a stone.
					if ((tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] & 1) == 1) {
						searchByArray = nonEvenClockWise;
					} else {
						searchByArray = evenClockWise;
					}
					int posX = 0, posY = 0;
					// The entries are triples, and the third value (direction) is not used here.
					for (int cnt = 0; cnt < searchByArray.length; cnt += 3) {
						posX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] + searchByArray[cnt];
						posY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] + searchByArray[cnt + 1];
						// Offsets can step off the field, so neighbours outside the edges are
						// skipped.
						if (posX >= fieldLeftEdge && posX < fieldRightEdge) {
							if (posY >= fieldTopEdge && posY < fieldBottomEdge) {
								if ((GameField[posY][posX][5] & 0x188) == 0) {
									// Odd rows start STONE_WIDTH / 2 further right, so column 3 on
									// row 1 is drawn 3.5 stone widths past the left offset.
									int spotX = posX * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET + (posY % 2 != 0 ? (STONE_WIDTH / 2) : 0);
									int spotY = posY * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

									mainSprites[75].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY
											- BACKSPOT_Y_OFFSET, 0, 1);
								}
							}
						}

					}
				}

				int spotX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET
						+ (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] % 2 != 0 ? (STONE_WIDTH / 2) : 0);
				int spotY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

				mainSprites[74].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY - BACKSPOT_Y_OFFSET, 0, 1);
			}

			if (tripleTouchStage >= 2) {
				int spotX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET
						+ (tripleTouchY[TRIPLE_TOUCH_STAGE_TWO] % 2 != 0 ? (STONE_WIDTH / 2) : 0);
				int spotY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO] * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

				mainSprites[74].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY - BACKSPOT_Y_OFFSET, 0, 1);

				// A negative X means that stage has no field selected.
				if (tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] >= 0) {
					spotX = tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET
							+ (tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] % 2 != 0 ? (STONE_WIDTH / 2) : 0);
					spotY = tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

					mainSprites[75].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY - BACKSPOT_Y_OFFSET, 0,
							1);
				}

				if (tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] >= 0) {
					spotX = tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET
							+ (tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] % 2 != 0 ? (STONE_WIDTH / 2) : 0);
					spotY = tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

					mainSprites[75].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY - BACKSPOT_Y_OFFSET, 0,
							1);
				}

			}

			if (tripleTouchStage == 3) {

			}
		}

		for (int y = fieldTopEdge; y < fieldBottomEdge; y++) {
			for (int x = fieldLeftEdge; x < fieldRightEdge; x++) {
				int sprite[] = GameField[y][x];
				// Fields with any bit of 0x89 set are not drawn.
				if ((sprite[5] & 0x89) == 0) {
					if (sprite[16] != 0) {
						// A value of 1 animates the stone itself with phase sprite[3]. Other
						// nonzero values draw the stone at phase 0 with bonus sprite 36 + value
						// centered on it, so 2 gives sprite 38.
						if (sprite[16] == 1) {

							mainSprites[sprite[2]].drawPhase(canvasGraphics, sprite[6], sprite[7],
									sprite[3], 1);
						} else {

							mainSprites[sprite[2]].drawPhase(canvasGraphics, sprite[6], sprite[7], 0, 1);

							final int bonus_index = (sprite[16] + 36);
							mainSprites[bonus_index].drawPhase(canvasGraphics, sprite[6]
									+ ((mainSprites[50].frameWidth - mainSprites[bonus_index].frameWidth) >> 1)
									- BACKSPOT_X_OFFSET, sprite[7]
									+ ((mainSprites[50].frameHeight - mainSprites[bonus_index].frameHeight) >> 1)
									- BACKSPOT_Y_OFFSET, sprite[3], 1);
						}
					} else if (sprite[16] == 0) {
						mainSprites[sprite[2]].drawPhase(canvasGraphics, sprite[6], sprite[7], 0, 1);
						// This needs the flag to equal 256 exactly; any other bit set alongside it
						// hides the overlay.
						if (sprite[5] == 256) {
							mainSprites[8].draw(canvasGraphics, sprite[6] - BACKSPOT_X_OFFSET
									+ ((mainSprites[50].frameWidth - mainSprites[8].frameWidth) >> 1), sprite[7]
									- BACKSPOT_Y_OFFSET
									+ ((mainSprites[50].frameHeight - mainSprites[8].frameHeight) >> 1), 1);
						}

						if (sprite[3] != 0) {
							mainSprites[49].drawPhase(canvasGraphics, sprite[6] - BACKSPOT_X_OFFSET,
									sprite[7] - BACKSPOT_Y_OFFSET, sprite[3], 1);
						}
					}
				}

			}
		}
		this.coreRef.convertNumberToString(textItems[18], score, 0, 0, false);
		coreRef.drawString(canvasGraphics, winRasterFontSet[3], deviceScreenWidth >> 1, scoreTop, textItems[18], -1,
				0xffffff, 1, 0);

		if (levelInterMode == 0) {

		}

		if (levelInterMode == 0 && optionsData[16][0] != 1) {

			if (framePhase == 0) {
				mainSprites[47].drawPhase(canvasGraphics, frameX, frameY, frameAnimPhase, 1);
			} else {
				mainSprites[48].drawPhase(canvasGraphics, frameX, frameY, frameAnimPhase, 1);
			}
			// Sprite 47's animation advances the phase for whichever frame sprite was drawn.
			frameAnimPhase = mainSprites[47].animSpriteMulti(frameAnimPhase, 1);
		}

		funcRef.drawParticles(canvasGraphics);
		if (winRef.isActive == true) {
			winRef.drawWindow(canvasGraphics);
		}

		// The overlay animation advances once per frame, after every field has drawn with the same
		// phase.
		mainSprites[8].animSprite(1);
	}

	@Override
	public void drawWindowCustomElementsBefore(Window win, TrantorGraphics g) {
		switch (win.windowIndex) {
		default:
			break;
		case 15:
		case 14:
		case 17:
		case 26:
			// These windows draw over the game field background instead of a blank screen.
			canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
			canvasGraphics.drawImage(gameFieldBackGround, 0, 0, TrantorGraphics.TOP | TrantorGraphics.LEFT);
			break;

		}
	}

}
