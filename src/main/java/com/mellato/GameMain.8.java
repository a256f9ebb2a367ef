package com.mellato;

/**
 * Main game class. Realize main logic
 * and animation of different game objects.
 */
public class GameMain extends GameMainCommon {
    public int baseStepValue;
    public int currentStepValue;
    public int stonesToComplete;
    public int freezeCountdown;
    public int[] localStonesToComplete = new int[7 * 2];

    public int fieldLeftEdge;
    public int fieldTopEdge;
    public int fieldRightEdge;
    public int fieldBottomEdge;

    /**
     * Pairs of (x, y) per affected cell; timeOutStones holds one delay per pair.
     */
    public int[] aroundStones = new int[81 * 2];
    public int[] timeOutStones = new int[81];
    private int[] bonusesOnBoard = new int[30 * 2];
    /**
     * Triples of x, y and timeout.
     */
    private int[] lockedStones = new int[30 * 3];
    // X offset, Y offset, timeout for non even line and even lines
    private int[] nonEvenClockWise = {0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7};
    /**
     * Triples of x offset, y offset and delay for the six neighbours. Delays rise 2 to 7 clockwise
     * so the blast runs around the cell. Even rows sit one column left of odd rows.
     */
    private int[] evenClockWise = {-1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7};
    private int[] tempStorage = new int[17];
    private int[] rotateMatrix;
    public int[][] spellData = {{6, 3, 0}, {3, 3, 0},
        {2, 3, 0}, {3, 3, 0},
        {3, 3, 0}, {2, 3, 0},
        {2, 3, 0}, {2, 3, 0},
        {1, 3, 0}};

    public int stepByStepCurrentStoneIndex;
    
    private int proceedDeadStones(int aroundPointer, boolean bombMode) {
        int i, j, k, stoneIndex, scoreTotal, bonusPointer;
        int cellTimeOut;
        int lockedPointer, explDirection;
        int leftBound, rightBound, topBound, bottomBound;
        int cY, cX;
        boolean wasBonusProceed, wasLocked;

        wasBonusProceed = false;
        bonusPointer = 0;
        wasLocked = false;
        lockedPointer = 0;
        if (coreRef.randomizator(1000) > 500) {
            explDirection = 0;
        } else {
            explDirection = 1;
        }
        scoreTotal = 0;
        leftBound = deviceScreenWidth;
        rightBound = 0;
        topBound = deviceScreenHeight;
        bottomBound = 0;
        // aroundPointer counts array entries, not stones: 6 means three (x, y) pairs. The timeout
        // for pair k is timeOutStones[k >> 1].
        for (k = 0; k < aroundPointer; k += 2) {
            cX = aroundStones[k];
            cY = aroundStones[k + 1];
            if (explDirection == 0) {
                cellTimeOut = timeOutStones[k >> 1];
            } else {
                // Reversed order: with aroundPointer 6, pairs 0, 1, 2 get timeOutStones[2], [1],
                // [0], so the chain goes off from the other end.
                cellTimeOut = timeOutStones[((aroundPointer - 2) >> 1) - (k >> 1)];
            }
            if (GameField[cY][cX][5] == 256) {
                wasLocked = true;
                if (lockedPointer + 3 < lockedStones.length) {
                    lockedStones[lockedPointer++] = cX;
                    lockedStones[lockedPointer++] = cY;
                    lockedStones[lockedPointer++] = cellTimeOut;
                }
            } else {
                GameField[cY][cX][2] = GameField[cY][cX][15];
                GameField[cY][cX][3] = 0;
                // In bombMode proceedBonus writes slot 13 itself once this call returns.
                if (!bombMode) {
                    GameField[cY][cX][13] = cellTimeOut;
                }
                if (GameField[cY][cX][5] != 16) {
                    if (GameField[cY][cX][6] < leftBound) {
                        leftBound = GameField[cY][cX][6];
                    }
                    if (GameField[cY][cX][6] > rightBound) {
                        rightBound = GameField[cY][cX][6];
                    }
                    if (GameField[cY][cX][7] < topBound) {
                        topBound = GameField[cY][cX][7];
                    }
                    if (GameField[cY][cX][7] > bottomBound) {
                        bottomBound = GameField[cY][cX][7];
                    }
                    stoneIndex = 1;
                    // Flag value 2 doubles the stone to 20 points; 4 or 6 makes it 40.
                    if ((GameField[cY][cX][17] & 6) != 0) {
                        stoneIndex *= GameField[cY][cX][17] == 2 ? 2 : 4;
                    }
                    scoreTotal += stoneIndex * 10;
                    stoneIndex = GameField[cY][aroundStones[k]][15];
                    // Only indexes below 7 count toward the level goal.
                    if (localStonesToComplete[stoneIndex] > 0 && stoneIndex < 7) {
                        if (gameType == 0 || gameType == 1 ||
                                (gameType == 2 && stoneIndex == stepByStepCurrentStoneIndex)) {
                            localStonesToComplete[stoneIndex]--;
                            if (stonesToComplete > 0) {
                                stonesToComplete--;
                            }
                            // In step-by-step mode the target moves to the next index once the
                            // current one is done, stopping at 6.
                            if (gameType == 2 && localStonesToComplete[stoneIndex] == 0) {
                                if (stepByStepCurrentStoneIndex + 1 < 7) {
                                    stepByStepCurrentStoneIndex++;
                                }
                            }
                        }
                    }
                }
                // Score and goal counters above run only for cells not already at 16. A cell
                // listed twice therefore counts once.
                GameField[cY][cX][5] = 16;
                if (GameField[cY][cX][16] != 0) {
                    if (!bombMode) {
                        wasBonusProceed = true;
                        // When the list has no room, the bonus is cleared and never fires.
                        if (bonusPointer + 2 < bonusesOnBoard.length) {
                            bonusesOnBoard[bonusPointer++] = cX;
                            bonusesOnBoard[bonusPointer++] = cY;
                        } else {
                            GameField[cY][cX][16] = 0;
                        }
                        if (GameField[cY][cX][16] != 1) {
                            funcRef.addParticle(2, 68, cX, cY,
                                    1, 5,
                                    1,
                                    GameField[cY][cX][16] + 36,
                                    0, 0);
                        }
                    } else {
                        GameField[cY][aroundStones[k]][16] = 0;
                    }
                }
            }
        }
        // Bonuses are collected first and fired only after the loop, because the bomb bonuses call
        // back into this method and refill aroundStones and timeOutStones. Bonus cells are cleared
        // before that call, and bombMode never writes bonusesOnBoard, so this list is not
        // disturbed while it is walked.
        if (wasBonusProceed) {
            stoneIndex = 0;
            for (k = 0; k < bonusPointer; k += 2) {
                stoneIndex += proceedBonus(bonusesOnBoard[k], bonusesOnBoard[k + 1], scoreTotal);
            }
            scoreTotal += stoneIndex;
        }
        if (!bombMode) {
            // Centre of the box spanned by the dead stones, one stone wider than the outer edges.
            // With left 10, right 50 and STONE_WIDTH 20 this gives 40, less half the backspot
            // offset.
            i = ((rightBound + STONE_WIDTH - leftBound) >> 1) + leftBound
                    - BACKSPOT_X_OFFSET / 2;
            j = ((bottomBound + STONE_HEIGHT - topBound) >> 1) + topBound
                    - BACKSPOT_Y_OFFSET / 2;
            if (freezeCountdown != 0) {
                // Freeze quadruples the shown and returned score.
                scoreTotal = scoreTotal << 2;
            }
            k = funcRef.setValueForFreeTextSlot(new StringBuffer().append(scoreTotal));
            //Add score parcle
            funcRef.addParticle(1, 35, i, j,
                    0, 0,
                    1,
                    k | 0x5e0000, 20,
                    0);
        }
        // Locked cells are not killed. Slot 5 goes from 256 to 512, and their 50 points go
        // straight to addScore, outside the returned total.
        if (wasLocked) {
            for (i = 0; i < lockedPointer; i += 3) {
                GameField[lockedStones[i + 1]][lockedStones[i]][5] = 512;
                funcRef.addParticle(1, 80,
                        lockedStones[i], lockedStones[i + 1],
                        0, 0,
                        1, 55,
                        0, lockedStones[i + 2]);
                funcRef.addParticle(6,
                        64,
                        lockedStones[i], lockedStones[i + 1],
                        0, 0,
                        2, 8,
                        0, lockedStones[i + 2]);
                funcRef.addParticle(1,
                        96,
                        lockedStones[i], lockedStones[i + 1],
                        0, 0,
                        2, 8,
                        lockedStones[i + 2], 0);
                funcRef.addScore(50);
                k = funcRef.setValueForFreeTextSlot(new StringBuffer().append(50));
                //Add score parcle
                funcRef.addParticle(1,
                        99,
                        lockedStones[i], lockedStones[i + 1],
                        0, 0,
                        1,
                        k | 0x5e0000, 20,
                        lockedStones[i + 2]);
            }
        }
        soundRef.playSound(5, 1);
        return scoreTotal;
    }

    private int proceedBonus(int x, int y, int deadScore) {
        int i, k, bonusScore, nextX, nextY, bombPointer;
        int checkArray[];
        int maxTimeOut = 0;
        int bonus;

        bonusScore = 0;
        bonus = GameField[y][x][16];
        // Cleared before acting, so a bonus fires only once.
        GameField[y][x][16] = 0;
        switch (bonus) {
            case 2:
                if (gameType == 1 || gameType == 2) {
                    // For example, difficulty 1 in game type 1 adds baseStepValue / 4. The result
                    // is capped at baseStepValue.
                    currentStepValue += baseStepValue / (1 - difficultyLevel + 4);
                } else {
                    currentStepValue += baseStepValue / (1 - difficultyLevel + 5);
                }
                if (currentStepValue > baseStepValue) {
                    currentStepValue = baseStepValue;
                }
                break;
            case 4:
            case 5:
                if (bonus == 4) {
                    soundRef.playSoundWithStop(9, 1);
                } else {
                    if (bonus == 5) {
                        soundRef.playSoundWithStop(8, 1);
                    } else {
                        soundRef.playSoundWithStop(8, 1);
                        soundRef.playSoundWithStop(9, 1);
                    }
                }
                bombPointer = 0;
                if ((y & 1) == 1) { //non-even line
                    if (bonus == 4) {
                        checkArray = nonEvenClockWise;
                    } else {
                        checkArray = nonEvenClockWiseBig;
                    }
                } else { //even
                    if (bonus == 4) {
                        checkArray = evenClockWise;
                    } else {
                        checkArray = evenClockWiseBig;
                    }
                }
                for (i = 0; i < checkArray.length; i += 3) {
                    nextX = x + checkArray[i];
                    nextY = y + checkArray[i + 1];
                    if (nextX >= fieldLeftEdge && nextX < fieldRightEdge
                            && nextY >= fieldTopEdge && nextY < fieldBottomEdge) {
                        // 0x112 is 256 + 16 + 2, so cells whose slot 5 holds any of those values
                        // are caught.
                        if ((GameField[nextY][nextX][5] & 0x112) != 0) {
                            // The timeout is stored before the pointer moves, keeping
                            // timeOutStones[n] paired with the n-th (x, y).
                            timeOutStones[bombPointer >> 1] = checkArray[i + 2];
                            aroundStones[bombPointer++] = nextX;
                            aroundStones[bombPointer++] = nextY;
                        }
                    }
                }
                bonusScore = proceedDeadStones(bombPointer, true);
                GameField[aroundStones[y]][aroundStones[x]][13] = 1;
                for (i = 0; i < bombPointer; i += 2) {
                    k = timeOutStones[i >> 1];
                    if (k > maxTimeOut) {
                        maxTimeOut = k;
                    }
                    GameField[aroundStones[i + 1]][aroundStones[i]][13] = k;
                }
                //Add score parcle
                k = funcRef.setValueForFreeTextSlot(new StringBuffer().append(bonusScore));
                funcRef.addParticle(2,
                        99,
                        x, y,
                        1, 8,
                        1,
                        k | 0x5e0000,
                        30,
                        maxTimeOut);
                break;
            case 6:
                soundRef.playSoundWithStop(8, 1);
                soundRef.playSoundWithStop(9, 1);
                bombPointer = checkAround(x, y, 3);
                bonusScore = proceedDeadStones(bombPointer, true);
                for (i = 0; i < bombPointer; i += 2) {
                    k = timeOutStones[i >> 1];
                    if (k > maxTimeOut) {
                        maxTimeOut = k;
                    }
                    GameField[aroundStones[i + 1]][aroundStones[i]][13] = k;
                }
                //Add score parcle
                k = funcRef.setValueForFreeTextSlot(new StringBuffer().append(bonusScore));
                funcRef.addParticle(2,
                        67,
                        x, y,
                        1, 8,
                        1,
                        k | 0x5e0000,
                        30,
                        maxTimeOut);
                break;
            case 7:
                // This is added on top of the stones' own score: 30 becomes 30 + 120 = 150. Case 8
                // makes it 30 + 270 = 300.
                bonusScore = deadScore * 4;
                break;
            case 8:
                bonusScore = deadScore * 9;
                break;
        }
        soundRef.playSoundWithStop(7, 1);
        return bonusScore;
    }
    private boolean proceedMagic(int spellType) {
        boolean wasReturned;
        int stonesCounter;
        int i, j, k;
        int x, y, oldIndex;

        stonesCounter = -1;
        switch (spellType) {
            case 0:
                stonesToComplete = 0;
                stonesCounter = searchStones(5, 831, 1, 0, true);
                freezeCountdown = mainSprites[59].getLastFrameIndex() + 10000 - 2;
                break;
            case 1:
                // For example, level 30 gives 10 attempts, each trying up to three random cells.
                k = 12 - currentLevel / 15;
                for (i = 0; i < k; i++) {
                    timeOutStones[0] = coreRef.randomizator(3);
                    for (j = 0; j < 3; j++) {
                        x = coreRef.randomizator(9);
                        y = coreRef.randomizator(9);
                        if (GameField[y][x][5] == 2 &&
                                GameField[y][x][16] == 0) {
                            aroundStones[0] = x;
                            aroundStones[1] = y;
                            //Add animation particle
                            funcRef.addParticle(1,
                                    80,
                                    x, y,
                                    0, 0, 1, 59, 0, 0);
                            // A single pair is passed, using the timeout just set in
                            // timeOutStones[0].
                            funcRef.addScore(proceedDeadStones(2, false));
                            break;
                        }
                    }
                }
                break;
            case 2:
                stonesCounter = searchStones(15, 7, 0, -1, true);
                break;
            case 3:
                stonesCounter = searchStones(16, 0, 2, -1, true);
                break;
            case 4:
                stonesCounter = searchStones(5, 256, 1, 0, true);
                break;
            case 5:
                k = 12 - currentLevel / 15;
                for (i = 0; i < k; i++) {
                    for (j = 0; j < 10; j++) {
                        x = fieldLeftEdge + coreRef.randomizator(fieldRightEdge - fieldLeftEdge);
                        y = fieldTopEdge + coreRef.randomizator(fieldBottomEdge - fieldTopEdge);
                        if (GameField[y][x][5] == 2 &&
                                GameField[y][x][16] == 0 &&
                                GameField[y][x][2] == GameField[y][x][15]) {
                            oldIndex = GameField[y][x][15];
                            // The change is kept only when addCell returns a different index and
                            // checkAround reports exactly one pair. Otherwise addCell(x, y,
                            // oldIndex + 1) is called.
                            if (addCell(x, y, 9) != oldIndex && checkAround(x, y, 1) == 2) {
                                //Add animation particle
                                funcRef.addParticle(1,
                                        80,
                                        x, y,
                                        0, 0, 1, 59, 0, 0);
                                GameField[y][x][2] = oldIndex;
                                break;
                            } else {
                                addCell(x, y, oldIndex + 1);
                            }
                        }
                    }
                }
                break;
            case 6:
                // For example, difficulty 2 at level 10 gives 310.
                freezeCountdown = difficultyLevel * 50 + 200 + currentLevel;
                break;
            case 7:
                currentStepValue += baseStepValue / (1 - difficultyLevel + (gameType == 1 ? 4 : 5));
                if (currentStepValue > baseStepValue) {
                    currentStepValue = baseStepValue;
                }
                break;
            case 8:
                spellData[8][2]--;
                freezeCountdown += 200;
                if (gameType == 1) {
                }
                break;
        }
        // Only a search that finds nothing returns false. Spells that do no search leave -1 and
        // always succeed with the sound.
        if (stonesCounter == 0) {
            wasReturned = false;
        } else {
            if (stonesCounter > 0) {
                funcRef.addScore(proceedDeadStones(stonesCounter, false));
            }
            soundRef.playSound(10, 1);
            wasReturned = true;
        }
        return wasReturned;
    }

    /**
     * checkType 0 matches searchValue exactly. Type 1 needs a bit shared with searchValue and none
     * shared with excludeValue. Type 2 matches anything but both values. The return value is the
     * entry count, twice the number of cells.
     */
    private int searchStones(int searchIndex, int searchValue, int checkType, int excludeValue, boolean addMagicExploading) {
        int i, j, testValue, aroundPointer;
        aroundPointer = 0;
        for (i = fieldTopEdge; i < fieldBottomEdge; i++) {
            for (j = fieldLeftEdge; j < fieldRightEdge; j++) {
                testValue = GameField[i][j][searchIndex];
                if ((checkType == 0 && testValue == searchValue)
                        || (checkType == 2 && testValue != excludeValue && testValue != searchValue)
                        || (checkType == 1 && (testValue & searchValue) != 0 && (excludeValue & testValue) == 0)) {
                    // aroundStones holds 81 pairs, so the scanned area must not exceed 81 cells.
                    aroundStones[aroundPointer++] = j;
                    aroundStones[aroundPointer++] = i;
                    if (addMagicExploading) {
                        //Add animation particle
                        funcRef.addParticle(1,
                                80,
                                j, i,
                                0, 0, 1, 59, 0, 0);
                    }
                }
            }
        }
        return aroundPointer;
    }

    private boolean stonesRotate(int vertDir, int rotDir, int x, int y) {
        int i;
        boolean goodRotate = false;

        // When the rotator place check fails, nothing changes and false is returned.
        if (checkRotatorPlaceforEmpty(vertDir, x, y, true) == true) {
            // Only the first 17 slots of cell (x, y) are saved. This copy fills the last slot of
            // the cycle.
            System.arraycopy(GameField[y][x], 0, tempStorage, 0, tempStorage.length);
            if (rotDir < 0) {
                // Move each stone one slot forward along rotateMatrix, the saved stone fills the first slot
                i = 4;
                // Descending order reads each source before a later step overwrites it.
                while (i > 1) {
                    if (GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][5] != 1) {
                        rotatorCopy(GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x], rotateMatrix[i + 3] + y, rotateMatrix[i + 2] + x);
                    } else {
                        // Cells with slot 5 equal to 1 are not copied; only that marker moves on.
                        GameField[rotateMatrix[i + 3] + y][rotateMatrix[i + 2] + x][5] = 1;
                    }
                    i -= 2;
                }
                if (tempStorage[5] != 1) {
                    rotatorCopy(tempStorage, rotateMatrix[3] + y, rotateMatrix[2] + x);
                } else {
                    GameField[rotateMatrix[3] + y][rotateMatrix[2] + x][5] = 1;
                }
            } else {
                // Move each stone one slot back along rotateMatrix, the saved stone fills the last slot
                i = 2;
                // Ascending order here, for the same reason as above, read before overwrite.
                while (i < 6) {
                    if (GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][5] != 1) {
                        rotatorCopy(GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x], rotateMatrix[i - 1] + y, rotateMatrix[i - 2] + x);
                    } else {
                        GameField[rotateMatrix[i - 1] + y][rotateMatrix[i - 2] + x][5] = 1;
                    }
                    i += 2;
                }
                if (tempStorage[5] != 1) {
                    rotatorCopy(tempStorage, rotateMatrix[5] + y, rotateMatrix[4] + x);
                } else {
                    GameField[rotateMatrix[5] + y][rotateMatrix[4] + x][5] = 1;
                }
            }
            goodRotate = true;
        }
        return goodRotate;
    }
}
