package com.mellato;
import com.mellato.core.Wrappers.TrantorGraphics;

public class GameMain extends GameMainCommon {

	public int fieldLeftEdge;					//отсечка по левому краю
	public int fieldRightEdge;					//отсечка по правому краю
	public int fieldTopEdge;					//отсечка по верхнему краю
	public int fieldBottomEdge;					//отсечка по нижнему краю

	public int scoreTop;		//отступ сверху под панель счета
	public int panelHUDHeight;		//Высота HUD панели (индикация героя, жизней и пр. игровой мелочи вокруг поля).

	public int stonesToComplete;				//количество кристраликов для ликвидации уровня
	public int levelStonesToComplete;			//оригинальное значение stonesToComplete
	/**
	 * Two copies of the seven per-colour quotas, at i and i + 7.
	 */
	public int[] localStonesToComplete = new int[14];	//количество шариков каждого цвета для ликвидации
	public int[] localStonesBlinkingPhases = new int[7];	//массив для анимации "мигалок"
	public int stepByStepCurrentStoneIndex;		//текущий кирпичик в режиме StepByStep (игровая переменная).
	public int baseStepValue;					//базовое значение степа
	public int currentStepValue;					//текущее значение степа

	/**
	 * Holds 81 coordinate pairs, one per cell of the 9x9 field. timeOutStones has one entry per
	 * pair.
	 */
	public int[] aroundStones = new int[162];	//массив для адреса соседних шаров (координаты [x,y])
	public int[] timeOutStones = new int[81];	//номер шага по линии для каждого найденного шара

	private void prepareLevelMap(boolean loadGameStateMode) {
		if (loadGameStateMode == false) {
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					for (int z = 0; z < GameField[i][j].length; z++) {
						GameField[i][j][z] = 0;
					}
				}
			}
		}
		coreRef.clearScreen(gameFieldBackGround.getWidth(), gameFieldBackGround.getHeight(), 0, gameFieldFieldBackGraphics);
		gameFieldFieldBackGraphics.drawImage(mainSprites[51].spriteImages[0], (deviceScreenWidth - mainSprites[51].spriteImages[0].getWidth()) / 2, (deviceScreenHeight - mainSprites[51].spriteImages[0].getHeight()) / 2, TrantorGraphics.TOP
				| TrantorGraphics.LEFT);

		//высота HUD панели
		int tipsY = mainSprites[64].frameHeight;
		int heroY = tipsY + mainSprites[69].frameHeight;
		// A frame height of 1 or less counts as an absent sprite here and in the tips panel below.
		panelHUDHeight = heroY + (mainSprites[71].frameHeight > 1 ? mainSprites[71].frameHeight : 0);
		// Screens below 480 high get no score panel. Below 128 high, or at exactly 320x240, no HUD
		// height is reserved.
		if (deviceScreenHeight < 480) {		//для телефонов с разрешением меньше 480 не рисуем панель со счетом
			scoreTop = 0;
			if (deviceScreenHeight < 128) panelHUDHeight = 0;
			if (deviceScreenWidth == 320 && deviceScreenHeight == 240) panelHUDHeight = 0;
		} else {
			scoreTop = winRasterFontSet[3].frameHeight + winRasterFontSet[3].frameHeight / 2;
		}

		byte[] parsedArray = resArrayMapping[2];
		int levelOffset = currentLevel * 9 * 9;
		int tempX;
		int tempY;
		boolean odd = false;

		fieldLeftEdge = 9;
		fieldRightEdge = 0;
		fieldTopEdge = 9;
		fieldBottomEdge = 0;
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				tempX = j;
				tempY = i;
				int cellType = parsedArray[tempY * 9 + levelOffset + tempX];
				if (cellType >= 20) cellType %= 10;
				if (cellType != 0 && cellType != 12) {
					if(tempY < fieldTopEdge) {
						fieldTopEdge = tempY;
					}
					if (tempY > fieldBottomEdge) {
						fieldBottomEdge = tempY;
					}
					if (tempX < fieldLeftEdge) {
						fieldLeftEdge = tempX;
					}
					if (tempX >= fieldRightEdge) {
						// odd follows the row of the current rightmost column. An even row clears
						// it only when it pushes the edge further right.
						if ((tempY % 2) != 0) {	//нечетная строка
							odd = true;
						} else {				//четная строка
							if (fieldRightEdge != tempX) {
								odd = false;
							}
						}
						fieldRightEdge = tempX;
					}
				}
			}
		}
		// From here on, right and bottom are exclusive bounds for every loop.
		fieldRightEdge += 1;
		fieldBottomEdge += 1;

		int fieldColumns = (fieldRightEdge - fieldLeftEdge);
		// If the rightmost column ends on an odd row, that row is shifted half a stone right, so
		// half a stone is added to the width.
		int currentFieldWidth = (fieldColumns * STONE_WIDTH) + (odd ? STONE_WIDTH / 2 : 0);
		int currentFieldHeight = (fieldBottomEdge - fieldTopEdge) * STONE_HEIGHT;
		// The offsets must be set before any addCell call, because addCell derives screen
		// positions from them. Subtracting fieldLeftEdge * STONE_WIDTH puts the leftmost used
		// column at the centred start.
		int fieldOffsetX = (((deviceScreenWidth - currentFieldWidth) / 2) - fieldLeftEdge * STONE_WIDTH);
		GAME_FIELD_LEFT_EDGE_OFFSET = fieldOffsetX + (!odd ?  (STONE_WIDTH - BACKSPOT_X_OFFSET) / 4 : -(STONE_WIDTH - BACKSPOT_X_OFFSET) / 8);
		// The field is centred vertically between the HUD panel and the header. The header is the
		// score area plus one font line, and only screens taller than 240 have it.
		GAME_FIELD_TOP_EDGE_OFFSET = (((deviceScreenHeight > 240) ? scoreTop + winRasterFontSet[3].frameHeight : 0) + (deviceScreenHeight - panelHUDHeight - ((deviceScreenHeight > 240) ? scoreTop + winRasterFontSet[3].frameHeight : 0) - currentFieldHeight) / 2) - fieldTopEdge * STONE_HEIGHT;
		if (loadGameStateMode == false) {
			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					int cellType = parsedArray[tempY * 9 + levelOffset + tempX];
					int bonusType = 0;
					boolean isChainedStone = false;
					// Codes above 30 carry a bonus, e.g. 35 gives bonus 1 and 45 gives bonus 2.
					// Codes 21 to 29 are chained stones. The last digit is the cell type.
					if (cellType > 20) {
						if (cellType > 30) {
							bonusType = ((cellType - 30) / 10) + 1;
						} else {
							isChainedStone = true;
						}
						cellType %= 10;
					}
					if (cellType != 0 && cellType != 12) {		//рисуем тень и подложку ячейки
						int posX = STONE_WIDTH * tempX + GAME_FIELD_LEFT_EDGE_OFFSET + ((tempY % 2) != 0 ? (STONE_WIDTH / 2) : 0);
						int posY = STONE_HEIGHT * tempY + GAME_FIELD_TOP_EDGE_OFFSET;
						int shadowOffset = 0;
						// Shadow shift per background frame width. Any other width draws the
						// shadow unshifted.
						if(mainSprites[50].frameWidth == 16) {
							shadowOffset = 2;
						} else if(mainSprites[50].frameWidth == 30) {
							shadowOffset = 3;
						} else if(mainSprites[50].frameWidth == 44) {
							shadowOffset = 5;
						} else if(mainSprites[50].frameWidth == 64) {
							shadowOffset = 6;
						} else if(mainSprites[50].frameWidth == 100) {
							shadowOffset = 9;
						} else if(mainSprites[50].frameWidth == 128) {
							shadowOffset = 12;
						}
						mainSprites[73].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET + shadowOffset, posY - BACKSPOT_Y_OFFSET + shadowOffset, 0, 1);
						mainSprites[50].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET, posY - BACKSPOT_Y_OFFSET, 0, 1);
					}
					// Random-colour cells stay zero here and are filled only after every fixed
					// cell exists.
					if (cellType == 9 && cellType != 12) {		//массив заполняется просто нулями
						for (int z = 0; z < GameField[tempY][tempX].length; z++) {
							GameField[tempY][tempX][z] = 0;
						}
					} else {
						addCell(tempX, tempY, cellType);
						if (isChainedStone == true) {
							GameField[tempY][tempX][5] = 256;
						} else if (bonusType != 0) {					//бонусы
							addBonus(tempX, tempY, bonusType);
						}
					}
				}
			}

			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					int cellType = parsedArray[tempY * 9 + levelOffset + tempX];
					if (cellType == 9) {
						// Random cells were zeroed in the first pass, so they do not count as
						// neighbours here. The colour is rerolled up to 31 times until no
						// neighbour survives the difficulty trim; otherwise the last roll stays.
						boolean clearWay = false;
						//подбираем случайный цвет без готовых линий, не более 31 попытки
						for (int qcnt = 0; clearWay == false && qcnt <= 30; qcnt++) {
							addCell(tempX, tempY, 9);
							if (checkAround(tempX, tempY, 1) == 2) {
								clearWay = true;
							}
						}
					}
					if (cellType == 8 || (cellType > 20 && cellType < 30)) {				//особая подложка ячейки
						int posX = STONE_WIDTH * tempX + GAME_FIELD_LEFT_EDGE_OFFSET + ((tempY % 2) != 0 ? (STONE_WIDTH / 2) : 0);
						int posY = STONE_HEIGHT * tempY + GAME_FIELD_TOP_EDGE_OFFSET;
						// Type 8 gets background flag 2 and phase 1; chained cells get flag 4 and
						// phase 2.
						GameField[tempY][tempX][17] = cellType == 8 ? 2 : 4;
						mainSprites[50].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET, posY - BACKSPOT_Y_OFFSET, cellType == 8 ? 1 : 2, 1);
					}
				}
			}

			/// calculating how much stones need to be removed
			for (int i = 0; i < localStonesToComplete.length; i++) {
				localStonesToComplete[i] = 0;
			}
			int totalStonesCounter = 0;
			int cnt = 0;
			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					if (GameField[tempY][tempX][15] < 7) {
						localStonesToComplete[GameField[tempY][tempX][15]]++;
						++totalStonesCounter;
					} else {
						// Cells of type 7 or higher count one in three, starting with the first,
						// so five such cells add 2.
						if (cnt++ % 3 == 0) {
							++totalStonesCounter;
						}
					}
				}
			}
			int levelStonesCounter = totalStonesCounter + currentLevel / 10;

			// Example: 30 counted stones on level 25 with gameType 0 give levelStonesCounter 32
			// and 32 + 30 + 10 = 72. Other game types double the first term.
			stonesToComplete = (gameType == 0 ? 1 : 2) * (levelStonesCounter) + totalStonesCounter + (totalStonesCounter) / 3;
			levelStonesToComplete = stonesToComplete;
			// With 72 this is 48 - 4 * (2 - difficultyLevel), so 40 on difficulty 0 and 48 on
			// difficulty 2.
			baseStepValue = ((stonesToComplete / 3) * 2) - ((stonesToComplete / 3) * 2 / 10) * ((2 - difficultyLevel));

			int totalTaskStonesCounter = 0;
			for (int i = 0; i < 7; i++) {
				// Each colour gets an equal share, stored at i and i + 7. The total is rounded
				// down to a multiple of 7 (72 becomes 70), while levelStonesToComplete keeps 72.
				int stones = (stonesToComplete / 7);
				totalTaskStonesCounter += stones;
				localStonesToComplete[i] = stones;
				localStonesToComplete[i + 7] = stones;
			}
			if ((stonesToComplete - totalTaskStonesCounter) != 0) stonesToComplete = totalTaskStonesCounter;

			switch (gameType) {
			case 1:
				// Game type 1 recomputes the step budget from the rounded total. For 70 stones
				// this is (69 + 23 * difficultyLevel + 14) * 10, so 830 on difficulty 0.
				baseStepValue = (stonesToComplete / 3) * 3 + (stonesToComplete / 3) * (difficultyLevel);
				baseStepValue += stonesToComplete / 5;
				baseStepValue *= 10;
				break;
			case 2:
				stepByStepCurrentStoneIndex = 0;
				break;
			}
			currentStepValue = baseStepValue;
		} else {		//игра в режиме loadGameStateMode
			// In load mode the field arrays and stonesToComplete must already be restored. Only
			// edges, offsets and backgrounds are rebuilt.
			levelStonesToComplete = stonesToComplete;
			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					int cellType = parsedArray[tempY * 9 + levelOffset + tempX];
					if (cellType > 20) cellType %= 10;
					if (cellType != 0 && cellType != 12) {		//рисуем тень и подложку ячейки
						int posX = STONE_WIDTH * tempX + GAME_FIELD_LEFT_EDGE_OFFSET + ((tempY % 2) != 0 ? (STONE_WIDTH / 2) : 0);
						int posY = STONE_HEIGHT * tempY + GAME_FIELD_TOP_EDGE_OFFSET;
						int shadowOffset = 0;
						if(mainSprites[50].frameWidth == 16) {
							shadowOffset = 2;
						} else if(mainSprites[50].frameWidth == 30) {
							shadowOffset = 3;
						} else if(mainSprites[50].frameWidth == 44) {
							shadowOffset = 5;
						} else if(mainSprites[50].frameWidth == 64) {
							shadowOffset = 6;
						} else if(mainSprites[50].frameWidth == 100) {
							shadowOffset = 9;
						} else if(mainSprites[50].frameWidth == 128) {
							shadowOffset = 12;
						}
						mainSprites[73].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET + shadowOffset, posY - BACKSPOT_Y_OFFSET + shadowOffset, 0, 1);
						mainSprites[50].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET, posY - BACKSPOT_Y_OFFSET, 0, 1);
					}
				}
			}
			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					int cellType = parsedArray[tempY * 9 + levelOffset + tempX];
					if (cellType == 8 || (cellType > 20 && cellType < 30)) {				//особая подложка ячейки
						int posX = STONE_WIDTH * tempX + GAME_FIELD_LEFT_EDGE_OFFSET + ((tempY % 2) != 0 ? (STONE_WIDTH / 2) : 0);
						int posY = STONE_HEIGHT * tempY + GAME_FIELD_TOP_EDGE_OFFSET;
						GameField[tempY][tempX][17] = cellType == 8 ? 2 : 4;
						mainSprites[50].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET, posY - BACKSPOT_Y_OFFSET, cellType == 8 ? 1 : 2, 1);
					}
				}
			}
		}
		for (int i = 0; i < localStonesBlinkingPhases.length; i++) {
			// Distinct start phases keep the blinkers from flashing in step.
			localStonesBlinkingPhases[i] = i;
		}

		//!!! Рисуем панельку подсказок.
		if (mainSprites[64].frameHeight > 1) {
			int panelX = (deviceScreenWidth - mainSprites[64].frameWidth) / 2;
			int panelY = deviceScreenHeight - mainSprites[64].frameHeight - (mainSprites[71].frameHeight > 1 ? mainSprites[71].frameHeight : 0);
			mainSprites[64].drawPhase(gameFieldFieldBackGraphics, panelX, panelY, 0, 0);
		}
	}

	/**
	 * Fills one cell record and returns its colour. State flag [5] is 2 for a stone, 128 for
	 * granite and 1 for empty. For an empty cell, colour and image phase keep earlier values. Odd
	 * rows are shifted half a stone right.
	 */
	private int addCell(int x, int y, int cellType) {
		int[] currentStone = GameField[y][x];		//[x,y] stone
		currentStone[0] = STONE_WIDTH * x + GAME_FIELD_LEFT_EDGE_OFFSET + ((y % 2) != 0 ? (STONE_WIDTH / 2) : 0);
		currentStone[1] = STONE_HEIGHT * y + GAME_FIELD_TOP_EDGE_OFFSET;
		currentStone[3] = 0;	//img phase
		currentStone[4] = 0;	//счетчик анимации
		if (cellType != 0 && cellType <= 9) {
			currentStone[5] = 2;		///only stone
			if (cellType == 9) {		//случайный цвет
				currentStone[15] = coreRef.randomizator(699) / 100;
			} else {
				currentStone[15] = cellType - 1;
			}
			currentStone[2] = currentStone[15] + 0;
		} else if (cellType == 12) {	//granite
			currentStone[5] = 128;
			currentStone[15] = 255;		//granite stone type
			currentStone[2] = 0;		//start image phase (from sprite)
		} else if (cellType == 0) {
			currentStone[5] = 1;
		}
		currentStone[6] = currentStone[0];	//начальная координаты Х шарика для анимации
		currentStone[7] = currentStone[1];	//начальная координаты Y шарика для анимации
		currentStone[8] = 0;	//параметры для анимации падения шаров
		currentStone[9] = -1;		//координаты Х шарика куда перемещаемся
		currentStone[10] = -1;	//координаты Y шарика куда перемещаемся
		currentStone[11] = -1;	//координаты Х шарика откуда перемещаемся
		currentStone[12] = -1;	//координаты Y шарика откуда перемещаемся
		currentStone[13] = 0;
		currentStone[14] = 0;
		currentStone[16] = 0;		//marked
		return (currentStone[15]);
	}

	/**
	 * Returns how many ints were written to aroundStones, two per stone, with the centre as the
	 * first pair. So 2 means no neighbour survived. timeOutStones[k] holds the step along its line
	 * for the stone at aroundStones[2k]. Three lines through the centre are scanned, each in both
	 * directions at once: lineID 0 is horizontal, -1 and +1 are the two diagonals.
	 */
	private int checkAround(int posX, int posY, int action) {		//поиск соседних шаров по трем линиям; возвращает заполненную длину aroundStones
		int points = 0;

		// With a marked centre and any action but 2, this returns 2 at once and leaves
		// aroundStones as it was.
		if (GameField[posY][posX][16] == 1 && action != 2) {		//действие "не тыркнуть".
			points = 2;
		} else {
			if (GameField[posY][posX][15] != 7) {		//камешек типа 7 не проверяем
				boolean oddY;
				int sameStoneCounter = 0;		//for search ring or horizontal bar (_o_o_ or Ooo)
				points = 0;
				timeOutStones[points >> 1] = 1;	///первая ячейка забита 1, дальше номера шагов по линии

				this.aroundStones[points++] = posX;
				aroundStones[points++] = posY;

				for (int lineID = -1; lineID < 2; lineID++) {		//номер линии направления: -1, 0, +1 (все остальные - забиты)
					int maxPoints = points;		//текущий предел массива (для сравнения)
					int oposCounter = 2;	// condition for two equal addresses in line (direction of filling for future find) one step down
					int posCounter = 2;	// condition for two equal addresses in line (direction of filling for future find) one step up

					boolean posEnabled = true;
					boolean oposEnabled = true;
					int checkPosX = posX;		//текущие координаты ячейки в цикле (direction up)
					int checkPosY = posY;		//текущие координаты ячейки в цикле (direction up)
					int checkOposX = posX;		//текущие координаты опоссной ячейки в цикле (direction down)
					int checkOposY = posY;		//текущие координаты опоссной ячейки в цикле (direction down)

					do {
						if (lineID == 0) {
							--checkPosX;	//horizontal line
							++checkOposX;	//horizontal line
						} else {
							// Rows are offset by half a stone, so the diagonal x step depends on
							// row parity. A row with (y & 1) == 0 moves x by one going up-left,
							// and an odd row moves it going up-right. The opposite direction
							// mirrors this.
							oddY = (((checkPosY & 1) == 0) ? true : false);
							boolean oddOposY = (((checkOposY & 1) == 0) ? true : false);
							if (lineID == -1) {
								checkPosX -= oddY ? 1 : 0;
								checkOposX += !oddOposY ? 1 : 0;
							} else if (lineID == 1) {
								checkPosX += !oddY ? 1 : 0;
								checkOposX -= oddOposY ? 1 : 0;
							}
							--checkPosY;
							++checkOposY;
						}

						// Right and bottom edges are exclusive and each step is one cell, so == is
						// enough there. Granite (type 255) also stops a direction.
						if ((posEnabled == true) && (checkPosX < fieldLeftEdge || checkPosX == fieldRightEdge || checkPosY < fieldTopEdge || checkPosY == fieldBottomEdge || GameField[checkPosY][checkPosX][15] == 255)) posEnabled = false;	//либо левый, либо правый край, либо топ(1) либо гранит
						if ((oposEnabled == true) && (checkOposX < fieldLeftEdge || checkOposX == fieldRightEdge || checkOposY < fieldTopEdge || checkOposY == fieldBottomEdge || GameField[checkOposY][checkOposX][15] == 255)) oposEnabled = false;		//либо левый, либо правый край, либо топ(1) либо гранит

						// Mask 0x132 accepts state flags 2, 16, 32 and 256 (chained). Empty (1)
						// and granite (128) cells end a direction.
						if (posEnabled == true && (GameField[checkPosY][checkPosX][5] & 0x132) != 0) {
							// Marked stones match any colour unless action is 1, and action 3
							// accepts every stone. A matched marked stone is recoloured to the
							// centre's colour, so even a check changes the field.
							if (GameField[checkPosY][checkPosX][15] == GameField[posY][posX][15] || ((GameField[checkPosY][checkPosX][16] == 1) && action != 1) || action == 3) {
								timeOutStones[points >> 1] = oposCounter++;
								this.aroundStones[points++] = checkPosX;
								aroundStones[points++] = checkPosY;
								if (GameField[checkPosY][checkPosX][5] == 16)sameStoneCounter++;
								if (GameField[checkPosY][checkPosX][16] == 1)		//если промеченный шар, то меняем цвет на цвет центра
								{
									GameField[checkPosY][checkPosX][15] = GameField[posY][posX][15];
								}
							} else {
								posEnabled = false;
							}
						} else posEnabled &= false;
						if (oposEnabled == true && (GameField[checkOposY][checkOposX][5] & 0x132) != 0) {
							if (GameField[checkOposY][checkOposX][15] == GameField[posY][posX][15] || ((GameField[checkOposY][checkOposX][16] == 1) && action != 1) || action == 3) {
								timeOutStones[points >> 1] = posCounter++;
								this.aroundStones[points++] = checkOposX;
								aroundStones[points++] = checkOposY;
								if (GameField[checkOposY][checkOposX][5] == 16)sameStoneCounter++;
								if (GameField[checkOposY][checkOposX][16] == 1)		//если промеченный шар, то меняем цвет на цвет центра
								{
									GameField[checkOposY][checkOposX][15] = GameField[posY][posX][15];
									// Inside a do-while, continue jumps to the loop condition.
									// Scanning goes on while either direction is still open.
									continue;
								}
							} else {
								oposEnabled &= false;
								continue;
							}
						} else {
							oposEnabled = false;
							continue;
						}
					} while (posEnabled != false || oposEnabled != false);
					// Action 0 keeps a line only if it has at least two neighbours (four ints) and
					// fewer than two stones in state 16. For action 1 the trim depends on
					// difficulty: 0 keeps every neighbour, 1 drops short horizontal lines only, 2
					// drops every short line.
					if (action == 0 && ((points - maxPoints < 4) || sameStoneCounter >= 2)) {
						points = maxPoints;
					} else if (action == 1 && difficultyLevel != 0) {			//check for hole
						if (difficultyLevel == 1) {		//normal game
							if (lineID == 0) {
								if (points - maxPoints < 4) {
									points = maxPoints;
								}
							}
						} else if (difficultyLevel == 2) {		//hard game
							if (points - maxPoints < 4) {
								points = maxPoints;
							}
						}
					}
				}
			}
		}
		return (points);
	}

	/**
	 * Moves stone data (fields 2 to 16) to the destination; screen coordinates 0 and 1 and
	 * background flag 17 stay with each cell. The source becomes empty and unmarked. The
	 * destination gets state 4 with its fall animation parameter reset.
	 */
	private void stoneCopy(int srcX, int srcY, int destX, int destY) {
		for (int i = 2; i < 17; i++) {
			GameField[destY][destX][i] = GameField[srcY][srcX][i];
		}
		GameField[srcY][srcX][5] = 1;
		GameField[srcY][srcX][16] = 0;
		GameField[destY][destX][5] = 4;
		GameField[destY][destX][8] = 0;
	}
}
