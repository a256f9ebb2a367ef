package com.mellato;

/**
 * Game logic for the hex field. Each call to proceedControls reads one frame of keys, taps and
 * swipes, moves the rotator frame at most one step and starts at most one rotation.
 */
public class GameMain extends GameMainCommon {

  /**
   * Pending automatic steps for the frame, consumed one per call toward zero. The sign gives the
   * direction. X counts half-cell steps and Y counts rows.
   */
  public static int autoMoveTargetXCounter = 0;
  public static int autoMoveTargetYCounter = 0;
  
  public int framePhase;
  /**
   * The sign flips on every accepted frame move. Two horizontal half-steps therefore make one
   * cell, and frameFieldX changes on only one of them.
   */
  public int frameEdgeDirection;
  public int frameFieldX;
  public int frameFieldY;
  public int frameX;
  public int frameY;
  
  public boolean inFall;
  public boolean justMakeMove;
  public boolean rotateComplete;
  
  /**
   * -1 means no spell is armed. Otherwise it indexes spellData and optionsData[value + 6].
   */
  public int magicLastBeatColor;
  
  public int fieldLeftEdge;
  public int fieldTopEdge;
  public int fieldRightEdge;
  public int fieldBottomEdge;
  
  /**
   * While this is nonzero, a rotation in gameType 0 costs no step.
   */
  public int freezeCountdown;
  public int currentStepValue;
  
  /**
   * Read and always zeroed whenever control handling gets past the falling check.
   */
  public int chainCounter;
  
  // touch coordinates offsets
  private int[] nonEvenClockWise = {0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1,
    1, 7};
  /**
   * Triples of (dx, dy, n), of which only dx and dy are read. They list the six neighbours of a
   * cell in clockwise order. Odd rows are drawn half a stone to the right, so their upper and
   * lower neighbours are x and x+1. For even rows they are x-1 and x.
   */
  private int[] evenClockWise = {-1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0,
    7};
  // magical capabilities
  public int[][] spellData = { { 6, 3, 0 }, { 3, 3, 0 }, { 2, 3, 0 }, { 3, 3, 0 },
    { 3, 3, 0 }, { 2, 3, 0 }, { 2, 3, 0 }, { 2, 3, 0 }, { 1, 3, 0 } };

  /**
   * Обработка управления: клавиши, тапы и свайпы.
   */
  private void proceedControls(boolean hasDisappear) {
    // 0 — рамка не двигалась, 1 — сдвиг по вертикали, 2 — сдвиг по горизонтали
    int moveDetect = 0;
    // Snapshot of the frame state, restored whole if the new placement is refused.
    int tmpFrameX = frameX;
    int tmpFrameFieldX = frameFieldX;
    int tmpFrameY = frameY;
    int tmpFrameFieldY = frameFieldY;
    int tmpFramePhase = framePhase;
    int tmpFrameDirection = frameEdgeDirection;
    
    // Обработка заклинания
    if (((coreRef.keyCode & 0x200) == 0x200) && (magicLastBeatColor != -1)
        && (spellData[magicLastBeatColor][2] > 0)) {
      // Charges go down only when the cast succeeds. The armed spell is cleared either way, so a
      // failed cast still uses up the chance.
      if (proceedMagic(magicLastBeatColor)) { // проводим заклинание
        spellData[magicLastBeatColor][2]--;
        optionsData[magicLastBeatColor + 6][0]--;
      }
      magicLastBeatColor = -1;
    }
    
    // просчитываем направление
    if (optionsData[16][0] == 0) {
      boolean noRotate = true;
      
      // A new tap is read only when no earlier automatic move is still running.
      if ((tapStatus != TAP_STATUS_NO_TAP) && (autoMoveTargetXCounter == 0)
          && (autoMoveTargetYCounter == 0)) {
        int tapTargetX = frameX + (mainSprites[48].frameWidth >> 1);
        int tapTargetY = frameY + (mainSprites[48].frameHeight >> 1);
        if (tapStatus == TAP_STATUS_TAP) {
          // собираем значения для будущего движения
          if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY - 1000,
              tapTargetX - 1000, tapTargetY - 1000, tapX, tapY)) {
            autoMoveTargetYCounter = -1;
          } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY + 1000,
              tapTargetX - 1000, tapTargetY + 1000, tapX, tapY)) {
            autoMoveTargetYCounter = 1;
          } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY - 1000,
              tapTargetX + 1000, tapTargetY + 1000, tapX, tapY)) {
            autoMoveTargetXCounter = 1;
          } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX - 1000, tapTargetY - 1000,
              tapTargetX - 1000, tapTargetY + 1000, tapX, tapY)) {
            autoMoveTargetXCounter = -1;
          }
        } else if ((tapStatus == TAP_STATUS_LONG_TAP) || (tapStatus == TAP_STATUS_PRESS)) {
          // Перепроверяем «длинный тап»
          if ((tapX >= GAME_FIELD_LEFT_EDGE_OFFSET) && (tapX <= RIGHT_OFFSET)
              && (tapY >= GAME_FIELD_TOP_EDGE_OFFSET) && (tapY <= BOTTOM_OFFSET)) {
            // Внутри игрового поля
            // Ищем ячейку, в которой произошёл тап
            // Осмотрим каждую ячейку
            for (int y = 0; y < 9; y++) {
              for (int x = 0; x < 9; x++) {
                int[] cell = GameField[y][x];
                int cellLeftEdge = cell[6];
                int cellTopEdge = cell[7];
                // Попали?
                if ((tapX >= cellLeftEdge) && (tapX <= (cellLeftEdge + STONE_WIDTH))
                    && (tapY >= cellTopEdge) && (tapY <= (cellTopEdge + STONE_HEIGHT))) {
                  // Смотрим, расположена ячейка на одной линии с ротатором или строкой ниже
                  if (y == frameFieldY) {
                    // Cells become half-steps. For example, frameFieldX 2 and a tap in column 5
                    // give 6 steps. With edge direction -1, two are taken off, giving 4. A
                    // one-cell move of 2 is left as is.
                    autoMoveTargetXCounter = (x - frameFieldX) << 1;
                    if ((x > frameFieldX) && (autoMoveTargetXCounter != 2)
                        && (frameEdgeDirection == -1)) {
                      autoMoveTargetXCounter -= 2;
                    }
                    noRotate = false;
                  } else if (y - 1 == frameFieldY) {
                    autoMoveTargetXCounter = (x - frameFieldX) << 1;
                    if ((x < frameFieldX) && (autoMoveTargetXCounter != 2)
                        && (frameEdgeDirection == 1)) {
                      autoMoveTargetXCounter += 2;
                    }
                    noRotate = false;
                  } else {
                    // находится ли ячейка в столбце с ротатором?
                    if ((x >= frameFieldX) && (x <= (frameFieldX + 1))) {
                      // For example, frameFieldY 3 and a tap in row 7 give 4. One is dropped
                      // because the frame already covers the row below it, giving 3.
                      autoMoveTargetYCounter = y - frameFieldY;
                      if ((y > frameFieldY) && (autoMoveTargetYCounter > 1)) {
                        autoMoveTargetYCounter--;
                      }
                      noRotate = false;
                    }
                  }
                  // Only the cell under the tap matters. If it is not in line with the frame,
                  // noRotate stays true and the frame runs to the edge instead.
                  break;
                }
              }
              if (!noRotate) break;
            }
          }
          if (noRotate) {
            // подходящая ячейка не найдена — двигаем рамку до края в сторону тапа
            if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY - 1000,
                tapTargetX - 1000, tapTargetY - 1000, tapX, tapY)) {
              // These values are at least the full field travel (9 rows, 18 half-steps), so the
              // frame keeps moving until the edge stops it. The counter still decays once per
              // call.
              autoMoveTargetYCounter = -9;
            } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY + 1000,
                tapTargetX - 1000, tapTargetY + 1000, tapX, tapY)) {
              autoMoveTargetYCounter = 9;
            } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY - 1000,
                tapTargetX + 1000, tapTargetY + 1000, tapX, tapY)) {
              autoMoveTargetXCounter = 18;
            } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX - 1000, tapTargetY - 1000,
                tapTargetX - 1000, tapTargetY + 1000, tapX, tapY)) {
              autoMoveTargetXCounter = -18;
            }
          }
        }
        // генерируем «пустое» нажатие для недопущения продолжения движений
        tapX = -999999;
        tapY = -999999;
        tapStatus = TAP_STATUS_NO_TAP;
        tapStartTime = -999999;
      }
    } else if (optionsData[16][0] == 1) {
      // режим выбора трёх ячеек касаниями
      if (tapStatus == TAP_STATUS_TAP) {
        boolean tapWorked = false;
        for (int y = fieldTopEdge; y < fieldBottomEdge; y++) {
          for (int x = fieldLeftEdge; x < fieldRightEdge; x++) {
            // смотрим, не дыра ли ему на пути
            if ((GameField[y][x][5] & 0x188) == 0) {
              // Cell box in pixels. Odd rows shift half a stone right. The box then moves left by
              // half the extra width of sprite 50 and up by PAD_Y_CORRECTION. The tests are
              // strict, so a tap exactly on a border hits no cell.
              int fieldCellX = (GAME_FIELD_LEFT_EDGE_OFFSET) + (x * STONE_WIDTH) + ((y % 2 == 0)? 0: (STONE_WIDTH / 2));
              int fieldCellY = (GAME_FIELD_TOP_EDGE_OFFSET) + (y * STONE_HEIGHT);
              fieldCellX -= ((mainSprites[50].frameWidth - STONE_WIDTH) / 2);
              fieldCellY -= PAD_Y_CORRECTION;
              if (((tapX > fieldCellX) && (tapX < (fieldCellX + STONE_WIDTH)))
                  && ((tapY > fieldCellY) && (tapY < (fieldCellY + STONE_HEIGHT)))) {
                // первый шаг
                if (tripleTouchStage == 0) {
                  tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] = x;
                  tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] = y;
                  tripleTouchStage = 1;
                  tapWorked = true;
                } else if (tripleTouchStage == 1) {
                  int[] clockWise;
                  // Row parity of the first cell decides which neighbour table applies.
                  if ((tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] & 1) == 1) {
                    clockWise = nonEvenClockWise;
                  } else {
                    clockWise = evenClockWise;
                  }
                  for (int clockIndex = 0; clockIndex < clockWise.length; clockIndex += 3) {
                    int fieldCellTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE]
                        + clockWise[clockIndex];
                    int fieldCellTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE]
                        + clockWise[clockIndex + 1];
                    if ((fieldCellTryX >= fieldLeftEdge) && (fieldCellTryX < fieldRightEdge)
                        && (fieldCellTryY >= fieldTopEdge) && (fieldCellTryY < fieldBottomEdge)) {
                      if ((GameField[y][x][5] & 0x188) == 0) {
                        if ((y == fieldCellTryY) && (x == fieldCellTryX)) {
                          tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] = fieldCellTryX;
                          tripleTouchY[TRIPLE_TOUCH_STAGE_TWO] = fieldCellTryY;
                          tripleTouchStage = 2;
                          tapWorked = true;
                          break;
                        }
                      }
                    }
                  }
                  // If the second tap is not next to the first cell, the tapped cell becomes the
                  // new first cell and the stage stays 1.
                  if (!tapWorked) {
                    tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] = x;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] = y;
                    tapWorked = true;
                    break;
                  }
                  // From here on, the flag tells whether any third cell is possible.
                  tapWorked = false;
                  // второй шаг :)
                  int beginX = 0, beginY = 0;
                  if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                    beginX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                  } else {
                    beginX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                  }
                  if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                    beginY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                  } else {
                    beginY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                  }
                  // There are always two candidates, THREE and FOUR, on opposite sides of the
                  // pair. For example, a pair at x 3 and 4 on even row 4 gives (3,3) and (3,5). On
                  // odd row 5 it gives (4,4) and (4,6).
                  if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] == tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                    // обе ячейки на одной строке: третья сверху или снизу
                    tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = beginY - 1;
                    tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = beginX;
                    if (beginY % 2 != 0) tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]++;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] = beginY + 1;
                    tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] = beginX;
                    if (beginY % 2 != 0) tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]++;
                  } else {
                    // For example, (3,4) and (3,5) give THREE (4,4) and FOUR (2,5). These are the
                    // two cells that touch both.
                    if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] == tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                      // диагональ в одном столбце
                      tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = beginY;
                      tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = beginX;
                      if (beginY % 2 == 0) {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]++;
                      } else {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]--;
                      }
                      tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] = beginY + 1;
                      tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] = beginX;
                      if (beginY % 2 == 0) {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]--;
                      } else {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]++;
                      }
                    } else {
                      // нет, всё сложнее :)
                      tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = beginY;
                      tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = beginX;
                      if (beginY % 2 != 0) {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]++;
                      }
                      tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] = beginY + 1;
                      tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] = beginX;
                      if (beginY % 2 == 0) {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]++;
                      }
                    }
                  }
                  // готово, однако нужно проверить на наличие дыр
                  if (!(((tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] < fieldLeftEdge)
                      || (tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] >= fieldRightEdge)
                      || (tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] < fieldTopEdge)
                      || (tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] >= fieldBottomEdge)
                      || ((GameField[tripleTouchY[TRIPLE_TOUCH_STAGE_THREE]][tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]][5]
                      & 0x188) != 0)))) {
                    // ок
                    tapWorked = true;
                  } else {
                    tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = -1;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = -1;
                  }
                  if (!(((tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] < fieldLeftEdge)
                      || (tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] >= fieldRightEdge)
                      || (tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] < fieldTopEdge)
                      || (tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] >= fieldBottomEdge)
                      || ((GameField[tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR]][tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]][5]
                          & 0x188) != 0)))) {
                    // ок
                    tapWorked = true;
                  } else {
                    tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] = -1;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] = -1;
                  }
                  // подходящей третьей ячейки нет — начинаем заново
                  if (!tapWorked) {
                    tripleTouchStage = 0;
                  }
                } else if (tripleTouchStage == 2) {
                  // третий шаг
                  if (((y == tripleTouchY[TRIPLE_TOUCH_STAGE_THREE])
                      && (x == tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]))
                      || ((y == tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR]) && (x == tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]))) {
                    tapWorked = true;
                    // безошибочное нажатие — применяем изменения
                    int tapTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_THREE];
                    int tapTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_THREE];
                    // The chosen third cell is always kept in THREE from here on.
                    if ((y == tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR])
                        && (x == tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR])) {
                      // нажата четвёртая ячейка: переносим её на место третьей
                      tapTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR];
                      tapTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR];
                      tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR];
                      tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR];
                    }
                    // раскрутка
                    int beginX, beginY, edgeDirection, rotate;
                    // Turns the triangle into the anchor (beginX, beginY) for stonesRotate, plus
                    // edgeDirection and rotate. The anchor is a cell of the upper row.
                    // edgeDirection is -1 when that row holds two of the cells and 1 when it holds
                    // one. The order of the first two taps picks the turn direction.
                    if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] == tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                      int sortX, sortY;
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                        sortX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        sortX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                        sortY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        sortY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (sortY < tapTryY) {
                        beginX = sortX;
                        beginY = sortY;
                        edgeDirection = -1;
                      } else {
                        beginX = tapTryX;
                        beginY = tapTryY;
                        edgeDirection = 1;
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] < tapTryY) {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                          rotate = -1;
                        } else {
                          rotate = 1;
                        }
                      } else {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                          rotate = 1;
                        } else {
                          rotate = -1;
                        }
                      }
                    } else if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] == tripleTouchY[TRIPLE_TOUCH_STAGE_THREE]) {
                      int sortX, sortY;
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tapTryX) {
                        sortX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        sortX = tapTryX;
                      }
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tapTryY) {
                        sortY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        sortY = tapTryY;
                      }
                      tapTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      tapTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      if (sortY < tapTryY) {
                        beginX = sortX;
                        beginY = sortY;
                        edgeDirection = -1;
                      } else {
                        beginX = tapTryX;
                        beginY = tapTryY;
                        edgeDirection = 1;
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] < tapTryY) {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]) {
                          rotate = 1;
                        } else {
                          rotate = -1;
                        }
                      } else {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]) {
                          rotate = -1;
                        } else {
                          rotate = 1;
                        }
                      }
                    } else if (tripleTouchY[TRIPLE_TOUCH_STAGE_TWO] == tripleTouchY[TRIPLE_TOUCH_STAGE_THREE]) {
                      int sortX, sortY;
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] <= tapTryX) {
                        sortX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      } else {
                        sortX = tapTryX;
                      }
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] <= tapTryY) {
                        sortY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      } else {
                        sortY = tapTryY;
                      }
                      tapTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      tapTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      if (sortY < tapTryY) {
                        beginX = sortX;
                        beginY = sortY;
                        edgeDirection = -1;
                      } else {
                        beginX = tapTryX;
                        beginY = tapTryY;
                        edgeDirection = 1;
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] < sortY) {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] > tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]) {
                          rotate = 1;
                        } else {
                          rotate = -1;
                        }
                      } else {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] > tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]) {
                          rotate = -1;
                        } else {
                          rotate = 1;
                        }
                      }
                    } else {
                      int lowX, lowY, highX, highY;
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                        lowX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        lowX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                        lowY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        lowY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                        highX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        highX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                        highY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        highY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (lowY != highY) {
                        // диагональ
                        tapTryX = highX;
                        tapTryY = highY;
                        if (tapTryX < lowX) {
                          tapTryY = lowY;
                          lowX = highX;
                          lowY = highY;
                        }
                      }
                      beginX = lowX;
                      if (lowY < tapTryY) {
                        beginY = lowY;
                        edgeDirection = -1;
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                          rotate = -1;
                        } else {
                          rotate = 1;
                        }
                      } else {
                        beginY = tapTryY;
                        edgeDirection = 1;
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                          rotate = 1;
                        } else {
                          rotate = -1;
                        }
                      }
                    }
                    // Only a rotation that stonesRotate accepts counts as a move and costs a step.
                    // The selection is cleared in either case.
                    if (stonesRotate(edgeDirection, rotate, beginX, beginY)) {
                      rotateComplete = false;
                      justMakeMove = true;
                      if ((gameType == 0) && (freezeCountdown == 0)) {
                        currentStepValue--;
                      }
                      soundRef.playSoundWithStop(4, 1);
                    }
                    // сбрасываем выбор
                    tripleTouchStage = 0;
                  }
                  // нажата другая ячейка — она становится первой
                  if (!tapWorked) {
                    tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] = x;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] = y;
                    tripleTouchStage = 1;
                    tapWorked = true;
                  }
                }
                break;
              }
            }
          }
        }
        // генерируем «пустое» нажатие для недопущения продолжения движений
        tapX = -999999;
        tapY = -999999;
        tapStatus = TAP_STATUS_NO_TAP;
        tapStartTime = -999999;
        // A tap that hit no usable cell clears the whole selection.
        if (!tapWorked) {
          tripleTouchStage = 0;
        }
      }
    }
    
    // At most one direction is handled per call, in the order up, down, left, right. Each can come
    // from a counter or either of two key bits.
    if ((autoMoveTargetYCounter < 0) || ((coreRef.keyCode & 0x1) == 0x1)
        || ((coreRef.keyCode & 0x40) == 0x40)) {
      // едем вверх
      if ((frameFieldY - 1) >= 0) {
        frameY -= STONE_HEIGHT;
        moveDetect = 1;
        frameFieldY--;
      }
    } else if ((autoMoveTargetYCounter > 0) || ((coreRef.keyCode & 0x2) == 0x2)
        || ((coreRef.keyCode & 0x1000) == 0x1000)) {
      // проверяем на превышение границы поля
      if ((frameFieldY + 1) <= (GameField.length - 2)) {
        // ок, едем вниз
        moveDetect = 1;
        frameY += STONE_HEIGHT;
        frameFieldY++;
      }
    } else if ((autoMoveTargetXCounter < 0) || ((coreRef.keyCode & 0x4) == 0x4)
        || ((coreRef.keyCode & 0x100) == 0x100)) {
      // проверяем на задний ход
      if (!(((frameFieldX - 1) < 0)
          && ((frameFieldX < 0) || (frameEdgeDirection >= 0) || (frameFieldY % 2 == 0)))) {
        // ок, едем левее
        moveDetect = 2;
        frameX -= STONE_WIDTH / 2;
        if (frameEdgeDirection > 0) {
          if (frameFieldX - 1 >= 0) frameFieldX--;
        }
      }
    } else if ((autoMoveTargetXCounter > 0) || ((coreRef.keyCode & 0x8) == 0x8)
        || ((coreRef.keyCode & 0x400) == 0x400)) {
      // проверяем на задний ход
      if (((frameFieldX + 1) <= (GameField[0].length - 1))
          && ((frameFieldX != (GameField[0].length - 2)) || (frameFieldY % 2 == 0) || (frameEdgeDirection >= 0))) {
        // ок, едем правее
        moveDetect = 2;
        // Only half a cell in pixels. frameFieldX changes only when the current edge direction is
        // negative, before the flip below.
        frameX += STONE_WIDTH / 2;
        if (frameEdgeDirection < 0) {
          if ((frameFieldX + 1) <= (GameField[0].length - 1)) frameFieldX++;
        }
      }
    }
    // приближаем счётчики автодвижения к нулю
    if (autoMoveTargetXCounter != 0) {
      if (autoMoveTargetXCounter > 0) {
        autoMoveTargetXCounter--;
      } else {
        autoMoveTargetXCounter++;
      }
    }
    if (autoMoveTargetYCounter != 0) {
      if (autoMoveTargetYCounter > 0) {
        autoMoveTargetYCounter--;
      } else {
        autoMoveTargetYCounter++;
      }
    }
    // Проверяем смены рядов
    if (moveDetect != 0) {
      if (moveDetect == 1) {
        // A vertical move changes row parity. frameFieldX is shifted so the frame stays under the
        // same screen column.
        if ((frameFieldY % 2 != 0) && (frameEdgeDirection > 0)) {
          frameFieldX--;
        }
        if ((frameFieldY % 2 == 0) && (frameEdgeDirection < 0)) {
          frameFieldX++;
        }
      }
      // The phase comes from the direction before the flip: 0 when it was negative.
      framePhase = (frameEdgeDirection < 0) ? 0 : 1;
      frameEdgeDirection = (frameEdgeDirection > 0) ? -Math.abs(frameEdgeDirection) : Math.abs(frameEdgeDirection);
      // A refused placement undoes the whole move and cancels any automatic run, so a blocked path
      // is not retried every frame. The sound plays only for accepted moves.
      if (!checkRotatorPlaceforEmpty(frameEdgeDirection, frameFieldX, frameFieldY, false)) {
        frameX = tmpFrameX;
        frameFieldX = tmpFrameFieldX;
        frameY = tmpFrameY;
        frameFieldY = tmpFrameFieldY;
        framePhase = tmpFramePhase;
        frameEdgeDirection = tmpFrameDirection;
        autoMoveTargetXCounter = 0;
        autoMoveTargetYCounter = 0;
      } else {
        soundRef.playSoundWithStop(3, 1);
      }
    }
    
    // пока камни падают или исчезают, не крутим
    if (inFall || hasDisappear) {
      return;
    }
    
    // бонус за цепочку
    if (chainCounter >= 2) {
      // For example, a chain of 5 gives 2500 points. The value is then clamped to 0..2 to pick
      // particle sprite 43..45, so 2 maps to 43, 3 to 44, and 4 or more to 45.
      funcRef.addScore(500 * chainCounter);
      chainCounter -= 2;
      if (chainCounter > 2) chainCounter = 2;
      funcRef.addParticle(3, 1, 0, 0, 0, 12, 1, 43 + chainCounter, 0, 0);
    }
    chainCounter = 0;
    
    // проверяем на свайп
    int rotatorHalfWidthX = frameX + (mainSprites[47].frameWidth >> 1);
    int rotatorHalfWidthY = frameY + (mainSprites[47].frameHeight >> 1);
    // A counter-clockwise drag on screen, or key bit 0x20, rotates with -1. A clockwise drag, or
    // key bit 0x80, rotates with +1. With neither, nothing is rotated and the swipe is kept.
    if (!(((optionsData[16][0] == 0)
        && (((pointerY > rotatorHalfWidthY) && (pointerDX != 0) && (pointerDX > 0) && (Math.abs(pointerDX) > (STONE_WIDTH / 2)))
            || ((pointerY < rotatorHalfWidthY) && (pointerDX != 0) && (pointerDX < 0) && (Math.abs(pointerDX) > (STONE_WIDTH / 2)))
            || ((pointerX < rotatorHalfWidthX) && (pointerDY != 0) && (pointerDY > 0) && (Math.abs(pointerDY) > (STONE_WIDTH / 2)))
            || ((pointerX > rotatorHalfWidthX) && (pointerDY != 0) && (pointerDY < 0) && (Math.abs(pointerDY) > (STONE_WIDTH / 2)))))
        || ((coreRef.keyCode & 0x20) == 0x20))) {
      if (!(((optionsData[16][0] == 0)
          && (((pointerY > rotatorHalfWidthY) && (pointerDX != 0) && (pointerDX < 0) && (Math.abs(pointerDX) > (STONE_WIDTH / 2)))
              || ((pointerY < rotatorHalfWidthY) && (pointerDX != 0) && (pointerDX > 0) && (Math.abs(pointerDX) > (STONE_WIDTH / 2)))
              || ((pointerX < rotatorHalfWidthX) && (pointerDY != 0) && (pointerDY < 0) && (Math.abs(pointerDY) > (STONE_WIDTH / 2)))
              || ((pointerX > rotatorHalfWidthX) && (pointerDY != 0) && (pointerDY > 0) && (Math.abs(pointerDY) > (STONE_WIDTH / 2)))))
          || ((coreRef.keyCode & 0x80) == 0x80))) {
        // No gesture was recognised, so the pointer state is left for the next call.
        return;
      }
      if (stonesRotate(frameEdgeDirection, 1, frameFieldX, frameFieldY)) {
        rotateComplete = false;
        justMakeMove = true;
        if ((gameType == 0) && (freezeCountdown == 0)) {
          currentStepValue--;
        }
        soundRef.playSoundWithStop(4, 1);
      }
      // сбрасываем свайп
      pointerStartDragX = -999999;
      pointerDX = 0;
      pointerStartDragY = -999999;
      pointerDY = 0;
      tapStartTime = 0;
    } else {
      if (stonesRotate(frameEdgeDirection, -1, frameFieldX, frameFieldY)) {
        rotateComplete = false;
        justMakeMove = true;
        if ((gameType == 0) && (freezeCountdown == 0)) {
          currentStepValue--;
        }
        soundRef.playSoundWithStop(4, 1);
      }
      // сбрасываем свайп
      pointerStartDragX = -999999;
      pointerDX = 0;
      pointerStartDragY = -999999;
      pointerDY = 0;
      tapStartTime = 0;
    }
  }
}
