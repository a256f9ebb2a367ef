package com.mellato;

/**
 * Game-screen logic: per-frame falling, line checks, spells, combos, bonuses and timers over
 * GameField, whose cell state is index 5 (1 empty, 2 resting, 4 falling, 8 reserved by a falling
 * stone, 16 exploding, 32 rotating).
 */
public class GameMain extends GameMainCommon {
	
	// field boundaries
	public int fieldTopEdge;
	public int fieldBottomEdge;
	public int fieldLeftEdge;
	public int fieldRightEdge;
	
	
	// stones left to clear before the level is complete
	public int stonesToComplete;

	// addictive system data
	public int addictiveTimer;
	public int addictiveCounter;
	
	// timers for level progress (milliseconds)
	private long mSecTimer;
	private long secTimer;

	// for freezing gameplay
	public int freezeCountdown;
	
	// counter of chain passes
	public int chainCounter;
	
	// some stones are still moving
	public boolean inFall;

	// set when a falling stone has landed in this frame
	public boolean stoneFallComplete;

	// rotation state and request to check the field for lines
	public boolean rotateComplete;
	public boolean needCheck;

	// set after a move made by the player
	public boolean justMakeMove;

	// color of the last beaten line, used for spell activation
	public int magicLastBeatColor;

	// step (time) values of the level
	public int baseStepValue;
	public int currentStepValue;

	// score collected towards the next bonus and the next life
	public int scoreForBonus;
	public int scoreForLive;

	// output data of checkAround()
	public int[] aroundStones = new int[81*2]; 

	// dead stones buffer (in packed format, 1 cell - 2 pointers)
	public int[] deadStones = new int[81*2]; 
	// pointer to last cell added to deadStones array
	public int deadStonesPointer;
	
	
	// spell data; index 2 holds the charges left
	public int[][] spellData = {
			{6, 3, 0},
			{3, 3, 0},
			{2, 3, 0},
			{3, 3, 0},
			{3, 3, 0},
			{2, 3, 0},
			{2, 3, 0},
			{2, 3, 0},
			{1, 3, 0}
		};
	
	/*
	 * Check single stone for fall possibility (moving straight down or diagonally)
	 * x - source X position of stone
	 * y - source Y position of stone
	 */
	private void checkFallStone(int x, int y) {
		boolean fall = false;
		boolean fallThrow = false;
		// cells passed through by the falling stone
		int coordX2 = -1;
		int coordY2 = -1;
		int coordX = -1;
		int coordY = -1;
		int side = 0;
		
		int stoneX = x;
		int stoneY = y + 1;
		
		// [0],[1] - target position, [6],[7] - drawn position, [5] - cell state
		int[] s = GameField[y][x];

		if (s[5] == 4 || s[5] == 32) {
			if (s[5] == 32) {
				// rotation in progress - move stone visually
				if (s[7] != s[1]) {
					if (deviceScreenWidth >= 1080) {
						s[7] += ( s[7] > s[1] ? -28 : 28 );
						s[6] += ( s[6] < s[0]? 13 : -13 );
					} else if (deviceScreenWidth >= 720) {
						s[7] += ( s[7] > s[1] ? -22 : 22 );
						s[6] += ( s[6] < s[0]? 11 : -11 );
					} else if (deviceScreenWidth >= 480) {
						s[7] += ( s[7] > s[1] ? -16 : 16 );
						s[6] += ( s[6] < s[0]? 8 : -8 );
					} else if (deviceScreenWidth >= 320) {
						s[7] += ( s[7] > s[1] ? -10 : 10 );
						s[6] += ( s[6] < s[0]? 5 : -5 );
					} else if (deviceScreenWidth >= 240) {
						s[7] += ( s[7] > s[1] ? -4 : 4 );
						s[6] += ( s[6] < s[0]? 2 : -2 );
					}
				} else {
					if (deviceScreenWidth >= 1080) {
						s[6] += ( s[6] > s[0]? -13 : 13 );
					} else if (deviceScreenWidth >= 720) {
						s[6] += ( s[6] > s[0]? -11 : 11 );
					} else if (deviceScreenWidth >= 480) {
						s[6] += ( s[6] > s[0]? -8 : 8 );
					} else if (deviceScreenWidth >= 320) {
						s[6] += ( s[6] > s[0]? -6 : 6 );
					} else if (deviceScreenWidth >= 240) {
						s[6] += ( s[6] > s[0]? -4 : 4 );
					}
				}
			} else {
				if (s[7] != s[1]) {
					if (deviceScreenWidth >= 1080) {
						s[7] += 28;
					} else if (deviceScreenWidth >= 720) {
						s[7] += 22;
					} else if (deviceScreenWidth >= 480) {
						s[7] += 16;
					} else if (deviceScreenWidth >= 320) {
						s[7] += 8;
					} else if (deviceScreenWidth >= 240) {
						s[7] += 6;
					}
				}
				if (s[8] == 0 && s[6] != s[0]) {
					if (deviceScreenWidth >= 1080) {
						s[6] += ( s[6] < s[0]? 13 : -13 );
					} else if (deviceScreenWidth >= 720) {
						s[6] += ( s[6] < s[0]? 11 : -11 );
					} else if (deviceScreenWidth >= 480) {
						s[6] += ( s[6] < s[0]? 7 : -7 );
					} else if (deviceScreenWidth >= 320) {
						s[6] += ( s[6] < s[0]? 5 : -5 );
					} else if (deviceScreenWidth >= 240) {
						s[6] += ( s[6] < s[0]? 3 : -3 );
					}
				}
			}

			// By precedence this is (landed && falling) || (rotating && countdown done); s[13] is
			// decremented only for rotating stones, so a rotation ends in the frame where s[13]
			// was already 0.
			if (s[7] >= s[1] && s[5] == 4 || s[5] == 32 && ( s[13]-- == 0)) {
				// movement finished
				if (s[5] == 32) {
					rotateComplete = true;
					needCheck = true;
				} else {
					// Cells reserved with state 8 while the stone passed through them are released
					// back to empty once it lands.
					if (s[9] != -1 && GameField[s[10]][s[9]][5] == 8) GameField[s[10]][s[9]][5] = 1;
					if (s[11] != -1 && GameField[s[12]][s[11]][5] == 8) GameField[s[12]][s[11]][5] = 1;
				}

				if (s[15] != 255) {
					if (s[5] == 4) {
						stoneFallComplete = true;
					}
					s[5] = 2;
				} else {
					s[5] = 128;
				}
				
				// Steps are fixed per screen width and can overshoot the target, so the drawn
				// position is snapped to the exact target here.
				s[7] = s[1];
				s[6] = s[0];
			} else {
				// stone is still moving
				inFall = true;
			}
		}

		// y stays at least two rows above the bottom so that y + 1 is inside the field; a freeze
		// stops all falling.
		if (freezeCountdown == 0 && s[5] == 2 && y <= fieldBottomEdge - 2) {
			// try to fall relative below
			if (x == fieldLeftEdge || x == fieldRightEdge - 1) {
				// check edge cell
				if ((y & 1) != 0 && x == fieldLeftEdge) {
					// left edge: the cell aside is on the right
					side = 1;
				} else if ((y & 1) == 0 && x == fieldRightEdge - 1) {
					// right edge: the cell aside is on the left
					side = -1;
				}
				
				if (GameField[stoneY][x][5] == 1 || GameField[stoneY][x][5] == 8) {
					stoneX = x;
					fall = true;
					
					if (side != 0 && GameField[stoneY][x + side][5] == 1) {
						// the cell aside below is free as well
						coordX2 = x + side;
						coordY2 = y + 1;
					}
					
				} else if ((side != 0 && GameField[stoneY][x + side][5] == 1) || (side < 0 && GameField[stoneY][x + side][5] == 8)) {
					stoneX = x + side;
					fall = true;
				}
			} else {
				// Even rows look at the lower-left neighbour, odd rows at the lower-right one.
				if ((y & 1) == 0) {
					side = -1;
				} else {
					side = 1;
				}
			
				if (GameField[stoneY][x + side][5] == 1 && GameField[stoneY][x][5] == 1) {
					stoneX = x;
					fall = true;
					
					// both cells below are free: remember the one aside
					coordX2 = x + side;
					coordY2 = stoneY;
					
				} else if (GameField[stoneY][x + side][5] == 1) {
					stoneX = x + side;
					fall = true;
					if (GameField[stoneY][x][8] != 1 && GameField[stoneY][x][5] != 8) {
						fallThrow = true;
					}
				} else if (GameField[stoneY][x][5] == 1) {
					stoneX = x;
					fall = true;
					if (GameField[stoneY][x + side][8] != 1 && GameField[stoneY][x + side][5] != 8) {
						fallThrow = true;
					}
				}
			}
			if (fall) {
				// free cell two rows below: fall through
				if (y < fieldBottomEdge - 2 && (GameField[y + 2][x][5] == 1 || GameField[y + 2][x][5] == 8)) {
					if (!fallThrow) {
						coordX = stoneX;
						coordY = stoneY;
						stoneX = x;
						stoneY++;
					}
					
					if (!fallThrow) {
						fallThrow = true;
					} else {
						fallThrow = false;
					}
				} else {
					fallThrow = false;
				}
				// move stone to its new cell
				stoneCopy(x, y, stoneX, stoneY);
				
				// Re-read the cell because stoneCopy moved the stone; later writes must go to the
				// destination.
				s = GameField[stoneY][stoneX];
				
				if (fallThrow) {
					GameField[coordY][coordX][5] = 8;
					if (coordX2 != -1) GameField[coordY2][coordX2][5] = 8;
					s[8] = 1;
				}
				s[9] = coordX;
				s[10] = coordY;
				s[11] = coordX2;
				s[12] = coordY2;

				inFall = true;
			}
		}
	}
	
	@Override
	protected void inGame() {
		int i, j;
		int scoreStore;

		int d;

		if ((coreRef.keyCode & 0x40000) == 0x40000 || (coreRef.keyCode & 0x8000) == 0x8000 || winRef.isBackPressed) {
			if (!winRef.isActive) {
				doAction(13, 0, 0, true);
				coreRef.keyCode = 0;
				winRef.isBackPressed = false;
				return;
			}			
		}
		
		if (winRef.isActive) {
			winRef.processWindow();
			return;
		}
		
		funcRef.proceedParticles();
		
		scoreStore = score;
		if (proceedInterLevel()) {
			return;
		}

		stoneFallComplete = false;
			

		{
			boolean switchFall = inFall;
			// mark that no stones are in suspended state
			inFall = false;
			// Step 1: go downside and check each stone for fall possibility
			for (i = fieldBottomEdge - 1; i > fieldTopEdge - 1; i--) {
				// The row scan direction is random so neither side always gets first claim on a
				// free cell below.
				if (coreRef.randomizator(1000) > 500) {
					for (j = fieldRightEdge - 1; j >= fieldLeftEdge; j--) {
						checkFallStone(j, i);
					}
				} else {
					for (j = fieldLeftEdge; j < fieldRightEdge; j++) {
						checkFallStone(j, i);
					}
				}
			}
			
			// all movement has just stopped
			if (!inFall && switchFall) {
				needCheck = true;
			}
			
			if (stoneFallComplete) {
				// stone fall complete
				soundRef.playSoundWithStop(6, 1);
			}
		}
		
		int magicForFire;
		
		if (rotateComplete && needCheck) {
			// check completed
			boolean gotLine;
			int comboCounter;
			
			gotLine = false;
			// compute linked stones of one color and remove them
			comboCounter = 0;
			magicForFire = -1;
			// justMakeMove is cleared at the first line found, so the addictive system below uses
			// this copy.
			boolean justMakeMoveCopy = justMakeMove;
			
			for (i = fieldTopEdge; i < fieldBottomEdge; i++) {
				// check field for complete line cycle
				for (j = fieldLeftEdge; j < fieldRightEdge; j++) {
					if (GameField[i][j][5] != 2) continue;
					// get the linked stones data array
					d = checkAround(j, i, 0); 
					if (d > 2) {
						gotLine = true;

						if (justMakeMove) {
							// spells system
							justMakeMove = false;
							int actualBeatColor = GameField[i][j][15];
							// Two consecutive player-made lines of the same color fire that
							// color's spell if it still has charges.
							if (magicLastBeatColor == actualBeatColor && spellData[magicLastBeatColor][2] > 0) {
								// second series of the same color activates the spell
								magicForFire = magicLastBeatColor;
								magicLastBeatColor = -1;
							} else if (magicLastBeatColor == -1 || magicLastBeatColor == actualBeatColor) {
								// need to mark first color series
								if (spellData[actualBeatColor][2] > 0) magicLastBeatColor = actualBeatColor; 
							} else {
								// need to clear last color mark
								magicLastBeatColor = -1; 
							}
						}						
						comboCounter++;

						// combo system
						System.arraycopy(aroundStones, 0, deadStones, 0, d); 
						// deadStones restarts for every group; d is the count of ints checkAround
						// filled.
						deadStonesPointer = d; 

						// explosion system
						checkExplodeStones(0, d, 0);
						// Two ints per stone, so one combo is added per two extra exploded stones:
						// d = 6 and pointer 14 gives +2.
						if (deadStonesPointer > d) comboCounter += (deadStonesPointer - d) / 4; 
						System.arraycopy(deadStones, 0, aroundStones, 0, deadStonesPointer); 

						funcRef.addScore(proceedDeadStones(deadStonesPointer, false));
						
					}
				}
			}

			if (gotLine) {
				if (comboCounter != 0) {
					//one pass of cascade
					chainCounter++; 
					// give the addictive system for game
					if (justMakeMoveCopy && gameType != 2) {
						if (addictiveTimer > 0) {
							addictiveCounter++;
							
							if (addictiveCounter == 3) {
								if (gameType == 1) {
									// With baseStepValue 600, every third chained move gives back
									// 20 steps, never above the base.
									currentStepValue += baseStepValue / 30; 
								} else if (gameType == 0) {
									currentStepValue += baseStepValue / 30; 
								}
								if (currentStepValue > baseStepValue) {
									currentStepValue = baseStepValue;
								}
								addictiveCounter = 0;
							}
							// Two seconds; addictiveTimer is counted down in the seconds counter
							// below.
							addictiveTimer = 2;
						} else {
							//2 sec for chain
							addictiveTimer = 2;
							addictiveCounter = 0;
						}
					}
				}
				
				if (comboCounter >= 2) {
					// combo system
					funcRef.addScore(comboCounter * 1000);
					comboCounter -= 2;
					if (comboCounter > 2) comboCounter = 2;

					funcRef.addParticle(3, 1, 0, 0, 0, 10, 1, 40 + comboCounter, 0, 0);
				}
				
				if (magicForFire != -1) {
					if (proceedMagic(magicForFire)) {
						// A charge is spent only if proceedMagic succeeded, and optionsData must
						// drop with it.
						spellData[magicForFire][2]--;
						// spells system
						optionsData[magicForFire + 6][0]--; 
					}
				}
			}
			needCheck = false;
			justMakeMove = false;
		}
		// animate the field cells
		// flag of empty cells to fill
		boolean hasHoles = false;
		// stone explode
		boolean hasDisappear = false;
		boolean explSpriteSwitch;
		if (coreRef.randomizator(1000) > 500) {
			explSpriteSwitch = true;
		} else {
			explSpriteSwitch = false;
		}
		for (i = fieldTopEdge; i < fieldBottomEdge; i++) {
			for (j = fieldLeftEdge; j < fieldRightEdge; j++) {
				int[] s = GameField[i][j];
				
				if (s[5] == 1 || s[5] == 32) {
					hasHoles = true;
				} else if (s[5] == 2) {
					if (s[16] != 0) {
						if (s[16] == 1) {
							s[3] = mainSprites[s[2]].animSpriteMulti(s[3], 1);
						} else {
							s[3] = mainSprites[s[16] + 36].animSpriteMulti(s[3], 1);
						}
					} else {
						if (s[4] == 0) {
							// idle animation
							s[3] = mainSprites[49].animSpriteMulti(s[3], 1);
							if (s[3] == 0) {
								s[4] = 100 + coreRef.randomizator(400);
								s[2] = s[15] + 0;
							}
						} else {
							// wait before the next idle animation
							s[4]--;
						}
					}
				} else if (s[5] == 16) {
					// stone explode animation
					s[3] = mainSprites[s[2]].animSpriteMulti(s[3], 1);
					hasDisappear = true;

					// lifetime of explode sprite
					s[13]--;
					if (s[13] <= 0) {
						// animation complete - cancel
						s[3] = 0;

						// amount of particles, reduced when many are alive
						d = 3; 

						// Fewer particles when many are alive: 41 alive gives d = 1, 57 gives -1
						// then 1, 65 gives -2, which skips the stars entirely.
						if (funcRef.aliveParticlesCount > 33) {
							d -= ((funcRef.aliveParticlesCount - 33) / 8) + 1;
							if (d <= 0 && d >= -1) d = 1;
						}

						for (int countParticles = 0; countParticles < (d <= 1 ? 1 : 2); countParticles++) {
							// splinter particle
							if (GameField[i][j][15] != 7) {
								int splinterSprite = GameField[i][j][15] * 4 + coreRef.randomizator(4);
								splinterSprite += 10;
								funcRef.addParticle(6, 64, j, i, 0, 0, 2, splinterSprite, 0, 0);
							} else {
								funcRef.addParticle(6, 64, j, i, 0, 0, 2, 7, 0, 0);
								break;
							}
						}

						// select color of stars
						int starSprite = 56;		
						starSprite += coreRef.randomizator(3);
						
						for (int countParticles = 0; countParticles < d; countParticles++) {
							// particle star
							funcRef.addParticle((coreRef.randomizator(1000) > 500 ? 0 : 1) + 4, 80, j, i, 0, 0, 2, starSprite, 0, 0);
						}
						
						// explosion
						funcRef.addParticle(1, 80, j, i, 0, 0, 1, (explSpriteSwitch ? 54 : 55), 0, 0);

						s[5] = 1;
						inFall = true;
					}					
				} else if (s[5] == 512) {
					s[5] = 2;
				}
			}
		}
		
		if (hasHoles) {
			fillHoles(); 
		}
		
		// bonus system
		if (scoreForBonus > (baseStepValue * 50 + difficultyLevel * 50 * 10) * (gameType + 1)
				|| scoreForBonus > (gameType + 1) * 1000 && coreRef.randomizator(1000) > 998) {
			// give out a bonus
			if (coreRef.randomizator(1000) > (2 - difficultyLevel) * 150) {
				if (addBonus(-1, -1, -1)) {
					scoreForBonus = 0;
				}
			} else {
				// A failed roll still resets the counter; a failed addBonus keeps it so it is
				// retried next frame.
				scoreForBonus = 0;
			}
		}

		if (stonesToComplete == 0) {
			// The post-decrement runs every frame while no stones remain, so the marking happens
			// only in the frame where the countdown is exactly 10000.
			if (freezeCountdown-- == 10000) {
				d = searchStones(5, 319, 513, -1, false); 
				for (i = 0; i < d; i += 2) {
					// aroundStones holds X, Y pairs.
					GameField[aroundStones[i + 1]][aroundStones[i]][5] = 128; 
				}
			}
			// all stones cleared and effects finished
			if (!hasDisappear && funcRef.particlesTopIndex == -1) {
				prepareInterMode(3);
			}
		} else {
			// game continue playing
			
			if (currentStepValue <= 0) {
				// When time runs out, spell 7 consumes a charge instead of ending the level; the
				// level ends only once the field is settled.
				if (spellData[7][2] > 0) {
					spellData[7][2]--;
					proceedMagic(7);
				} else if (!hasDisappear && rotateComplete && !inFall) {
					prepareInterMode(2); 
					return;
				}
			}
			
			proceedControls(hasDisappear);
				
			if (freezeCountdown != 0) {
				freezeCountdown--;
				if (freezeCountdown == 0) {
					if (spellData[8][2] > 0) {
						proceedMagic(8); 
					}
				}
			}
			
			// milliseconds counter
			long noMillis = System.currentTimeMillis();
			if (noMillis - mSecTimer >= 100) {
				mSecTimer = (( (noMillis - mSecTimer) < 200) ? (noMillis - mSecTimer) : 0) - 100 + noMillis;
				if (gameType == 1 || gameType == 2) {
					// The timer drains only in game types 1 and 2 and not while frozen.
					if (freezeCountdown == 0) currentStepValue--; 
				}
			}
				
			// seconds counter
			if (noMillis - secTimer >= 1000) {
				secTimer = (((noMillis - secTimer) < 2000) ? (noMillis - secTimer) : 0) - 1000 + noMillis;
				if (addictiveTimer > 0) addictiveTimer--; 
			}
			
			// Score gained after all stones are cleared is not counted towards bonus or life.
			if (score != scoreStore) {
				// score calculation
				scoreForBonus += (score - scoreStore);
				scoreForLive += (score - scoreStore);
			}
		}
	}

	/*
	 * Check if the point is in triangle.
	 * Return true if point is on the same side of all three edges.
	 */
	private boolean isPointInsideTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
		boolean aSide;
		boolean bSide;
		boolean cSide;
		
		// Edge points give false for that edge, so whether a point on an edge counts as inside
		// depends on the vertex order.
		aSide = ((px - x1) * (y1 - y2) + (py - y1) * (x2 - x1)) > 0;
		bSide = ((px - x2) * (y2 - y3) + (py - y2) * (x3 - x2)) > 0;
		cSide = ((px - x3) * (y3 - y1) + (py - y3) * (x1 - x3)) > 0; 
			
		return ((aSide == bSide) && (bSide == cSide));
	}
	
}
