package com.mellato;

public class GameMain extends GameMainCommon{

	public boolean needCheck = false;
	public int stonesAppearMode = 0;
	public int currentStepValue;	
	public int currentStepValueOnLevelComplete;
	
	public int baseStepValue;

	public int scoreForLive;
	public int scoreForBonus;
	
	public int[] aroundStones = new int[9*9*2]; 
	public int[] deadStones = new int[9*9*2]; 
	
	public int deadStonesPointer;
	public int fieldLeftEdge;
	public int fieldRightEdge;
	public int fieldTopEdge;
	public int fieldBottomEdge;
	
	public int freezeCountdown;

	public int levelInterMode = -1;
	private long mSecTimer, secTimer;	
	private int inGameModeCounter;
	
	private void prepareInterMode(int n){
		
		levelInterMode = n;
		tripleTouchStage = 0;
    	
		switch (n) {

		case 1:

			// Mode 1 is never kept. It becomes 0, so proceedInterLevel returns false and play
			// resumes with fresh timers.
			levelInterMode = 0;
			
			secTimer = System.currentTimeMillis();
			mSecTimer = System.currentTimeMillis();

			break;
			
			
		case 2:
			
			inGameModeCounter = 30;
						
			funcRef.addParticle(1, 33, deviceScreenWidth >> 1, deviceScreenHeight >> 1, 0, 0, 1, (lives == 1) ? 9 : 38, inGameModeCounter * 2, 0);
						
			break;	
			
		case 3:

			if(currentLevel < 49){
				funcRef.addParticle(1, 33, deviceScreenWidth >> 1, deviceScreenHeight >> 1, 0, 0, 1, 39, 30*12, 0);
			}
			
			inGameModeCounter = 10;
			
			currentStepValueOnLevelComplete = currentStepValue;	
			
			if(currentStepValueOnLevelComplete < 12)currentStepValueOnLevelComplete = 12;

			break;
			
		case 4:
			stonesAppearMode = coreRef.randomizator(699+800)/500;			
			// A shift of 4 by 3 or more is masked away by 0x1f, which leaves no horizontal bit.
			stonesAppearMode |= ((4<<(coreRef.randomizator(999+1000)/500)) & 0x1f);
			
			// With no direction chosen, fall back to vertical bit 1 plus bit 16, which slides odd
			// and even rows in opposite directions.
			if(stonesAppearMode == 0)stonesAppearMode = 17;
			
			for(int i = fieldTopEdge; i < fieldBottomEdge; ++i)
				for(int j = fieldLeftEdge; j < fieldRightEdge; ++j){
					if((stonesAppearMode & 3) != 0)GameField[i][j][7] = -STONE_HEIGHT;
					if((stonesAppearMode & 28) != 0)GameField[i][j][6] = -STONE_WIDTH;
				}
				
			inGameModeCounter = 0;
			
			break;

		default:
			break;
		}
	}
	
	private boolean proceedInterLevel(){
		
		int phi;
		int phiComplex;
		
		switch (levelInterMode) {

		case 2:

			if(inGameModeCounter >= 30){
				
				if(funcRef.aliveParticlesCount < 9*9){

					int cx = 0, cy = 0, itemInterMode = 0, interModeCurrentItem = 0;
					itemInterMode = coreRef.randomizator(1000)/333;
					
					for(int i = fieldLeftEdge; i < fieldRightEdge; ++i)
						for(int j = fieldTopEdge; j < fieldBottomEdge; ++j){
							switch (itemInterMode) {
							case 0:
								cx = (j&1) == 0 ? i : fieldRightEdge-1-(i-fieldLeftEdge);
								cy = j;
								interModeCurrentItem = i;
								break;

							case 1:
								cx = i;
								cy = (i&1) == 0 ? j : fieldBottomEdge-1-(j-fieldTopEdge);
								interModeCurrentItem = j;
								break;
								
							case 2:
								cx = i;
								cy = j;
								interModeCurrentItem = (j-fieldTopEdge>i-fieldLeftEdge)?j:i;
								break;

							default:
								break;
							}
							
							if((GameField[cy][cx][5] & 0x81) == 0){
								GameField[cy][cx][13] = interModeCurrentItem;
								funcRef.addParticle(1, 80, cx, cy, 0, 0, 1, (j&1)==0 ? 55 : 54, 0, interModeCurrentItem);
							}
						}

				}
				else{
					inGameModeCounter++;
				}
			}

			// Particles are launched once while the counter is at 30, or retried while 81 or more
			// are alive. Action 26 fires about 56 frames after launch.
			if(inGameModeCounter-- < -25){
				doAction(26, 0, 0, false);
			}

			// cells whose delay has run out start burning
			for(int i = fieldLeftEdge; i < fieldRightEdge; ++i)
				for(int j = fieldTopEdge; j < fieldBottomEdge; ++j)
					if((GameField[j][i][5] & 0x81) == 0 && GameField[j][i][13]-- < 0)GameField[j][i][5] = 1;

			return true;

		case 3:
		case 4:

			if(levelInterMode == 3){
				
				int scoreAdd = 0;
				// Drains one twelfth of the snapshot per frame, so the step value reaches zero in
				// about 12 frames. The floor of 12 set on entry keeps this step at 1 or more.
				currentStepValue -= currentStepValueOnLevelComplete/12;
				if(currentStepValue > 0){
					
					// The counter starts at 10 and grows by 12 per frame, so it is at most 142 for
					// exactly 12 frames. For example, a snapshot of 120 with baseStepValue 100
					// adds 1000 points per frame.
					if(inGameModeCounter <= 142)scoreAdd = (currentStepValueOnLevelComplete*10000/baseStepValue/12);
					
				}
				
				funcRef.addScore(scoreAdd);
				scoreForBonus += scoreAdd;
				scoreForLive += scoreAdd;
				
			}

			if(inGameModeCounter <= 144){
				
				// Mode 4 swings with amplitude 8, mode 3 with amplitude 10.
				phiComplex = 9 - ((levelInterMode == 4) ? 1 : -1);
				
				phi = phiComplex*STONE_HEIGHT*sin[inGameModeCounter%628]/99;
				
				int phiWidth = phiComplex*STONE_WIDTH*sin[inGameModeCounter%628]/99;

				if(levelInterMode == 3){
					
				
					if(deviceScreenWidth >= 1080){
						// Divides before multiplying, so phi is truncated to a multiple of 10
						// before scaling (e.g. 37/10*55 = 165).
						phiWidth = phiWidth/10*55;
						phi = phi/10*55;
					}else
					if(deviceScreenWidth >= 720){
						phiWidth = phiWidth/10*40;
						phi = phi/10*40;
					}else
					if(deviceScreenWidth >= 480){
						phiWidth = phiWidth/10*24;
						phi = phi/10*24;
					}else
					if(deviceScreenWidth >= 320){
						phiWidth = phiWidth/10*17;
						phi = phi/10*17;
					}else
					if(deviceScreenWidth >= 240){
						phiWidth = phiWidth/10*17;
						phi = phi/10*13;
					}
				}
				
				for(int row = fieldTopEdge; row < fieldBottomEdge; ++row)
					for(int i = fieldLeftEdge; i < 9; ++i){
						
						if((stonesAppearMode & 1) == 1)GameField[row][i][7] = (levelInterMode == 4) ? (phi-((8-row)*STONE_HEIGHT)+GAME_FIELD_TOP_EDGE_OFFSET) : (GameField[row][i][1]+phi);
							else if((stonesAppearMode & 2) == 2)GameField[row][i][7] = (levelInterMode == 4) ? (8*STONE_HEIGHT+GAME_FIELD_TOP_EDGE_OFFSET-phi+STONE_HEIGHT*row) : (GameField[row][i][1]-phi);
						if((stonesAppearMode & 4) == 4 || (((row&1)==1) && ((stonesAppearMode&16) == 16)))GameField[row][i][6] = (levelInterMode == 4) ? (8*STONE_WIDTH+GAME_FIELD_LEFT_EDGE_OFFSET-phiWidth+i*STONE_WIDTH+((((row&1)==1) ? STONE_WIDTH/2 : 0))) : (GameField[row][i][0]-phiWidth);
							else if((stonesAppearMode&8) == 8 || (((row&1)!=1) && ((stonesAppearMode&16) == 16)))GameField[row][i][6] = (levelInterMode == 4) ? (phiWidth-(8-i)*STONE_WIDTH+GAME_FIELD_LEFT_EDGE_OFFSET+((((row&1)==1) ? STONE_WIDTH/2 : 0))) : (GameField[row][i][0]-phiWidth);
					}

				inGameModeCounter += 12;
			}else{

				if(levelInterMode == 4){
					prepareInterMode(1);					
				}else if((inGameModeCounter++ > 240 || tapStatus == TAP_STATUS_TAP || currentLevel+1 == 50) && currentStepValue <= 0){
					doAction(28, 0, 0, false);
					// Sentinels far off screen keep the finishing tap from acting again.
					tapX = 0-999999;
					tapY = 0-999999;
					tapStatus = TAP_STATUS_NO_TAP;
					tapStartTime = 0-999999;
					soundRef.stopSound(false);
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	private boolean addBonus(int cnX, int cnY, int cnStoneToChange){
		boolean cellFound = false;
		int cellPlacingFoundCycles = 50;
		
		if(cnStoneToChange == -1){
			int bonusRand = coreRef.randomizator(1000);
			if(bonusRand < 500){
				cnStoneToChange = (coreRef.randomizator(1000) > 500) ? 7 : 8;
			}else if(bonusRand < 700){
				cnStoneToChange = 1;
			}else if(bonusRand < 950){
				bonusRand = coreRef.randomizator(1000);
				if(bonusRand < 500)cnStoneToChange = 4;
				else if(bonusRand < 750)cnStoneToChange = 5;
				else cnStoneToChange = 6;
			}else{
				cnStoneToChange = 2;
			}
			
			if(cnStoneToChange == 0)return false;
		}
		
		boolean randomPlacing = (cnX == -1 || cnY == -1);
		
		while (!cellFound) {

			if (randomPlacing) {
				cnX = coreRef.randomizator(9);
			}

			if (randomPlacing) {
				cnY = coreRef.randomizator(9);
			}

			// A cell qualifies if it is in state 2, its stone is not 7 and it has no bonus yet.
			if(GameField[cnY][cnX][15] != 7 && GameField[cnY][cnX][5] == 2 && GameField[cnY][cnX][16] == 0){
			
				cellFound = true;
				
				// a lightning cell must not complete a match with any stone colour
				if(cnStoneToChange == 1){
					int savedStone = GameField[cnY][cnX][15];
					for (int l = 0; l < 7; ++l){
						GameField[cnY][cnX][15] = l;
						if(checkAround(cnX, cnY, 0) > 2){
							cellFound = false;
							break;
						}	
					}
					// Restores the real stone after the colour trial.
					GameField[cnY][cnX][15] = savedStone;
				}
			}

			// Gives up after 51 tries. A fixed position retries the same cell each time.
			if (cellPlacingFoundCycles-- == 0)
				return false;
		}
		
		GameField[cnY][cnX][16] = cnStoneToChange;
		
		if(cnStoneToChange == 1){
			GameField[cnY][cnX][2] = 9;
		}
		
		GameField[cnY][cnX][3] = 0;
		
		return true;
	}
	
	private void checkExplodeStones(int lastDead, int freeDead, int checkMode){
		int prevPointer;
		do{
			prevPointer = deadStonesPointer;
			// Each pass scans only the stones added by the previous pass, and loops until a pass
			// adds none.
			for(int i = lastDead; i < freeDead; i+=2){
				int breakPointer = checkAround(deadStones[i], deadStones[i+1], checkMode);
				
				for(int m = 0; m < deadStonesPointer; m+=2)
					for(int n = 2; n < breakPointer; n+=2){

						if(deadStones[m] == aroundStones[n] && deadStones[m+1] == aroundStones[n+1]){
							aroundStones[n] = -1;							
						}
						
					}
				
				// Pairs start at index 2. Ones already dead were set to -1 above, so they are not
				// added twice.
				for(int n = 2; n < breakPointer; n+=2){

					if(aroundStones[n] != -1){
						deadStones[deadStonesPointer++] = aroundStones[n];
						deadStones[deadStonesPointer++] = aroundStones[n+1];
					}
					
				}
				
			}	
			freeDead = deadStonesPointer;
			lastDead = prevPointer;
		}while(prevPointer != deadStonesPointer);
	}

	private void fillHoles(){
		
		if(freezeCountdown != 0)return;
		
		for(int i = fieldLeftEdge; i < fieldRightEdge; ++i){
			
			int topR = -1, lx, ld;
			
			for(int j = fieldTopEdge; j < fieldBottomEdge; ++j){
				
				lx = (j&1) == 0 ? i-1 : i;
				ld = (j&1) == 0 ? i : i+1;
				
				if(lx < fieldLeftEdge)lx = fieldLeftEdge;
				if(ld == fieldRightEdge)ld = fieldRightEdge-1;
				
				if(GameField[j][i][5] == 1){
					// A state-1 cell is fillable at the top edge, or when exactly one upper
					// diagonal neighbour is 128. Otherwise the column is left unfilled.
					if(j == fieldTopEdge || ((j > fieldTopEdge) && ((GameField[j-1][lx][5] == 128 && GameField[j-1][ld][5] != 1 && lx != fieldLeftEdge)||(GameField[j-1][lx][5] != 1 && GameField[j-1][ld][5] == 128 && ld != fieldRightEdge-1))) ) {
					}
					else {
						break;
					}
				}
				else{
					continue;
				}
				
				topR = j;
				break;
			}

			if(topR < 0 || GameField[topR][i][5] != 1)continue;
			
			boolean b = false;
			
			// try ordinary stones that do not form a ready match; otherwise drop a fallback cell
			for(int l = 0; !b; ++l){
				
				// Up to 31 tries with an ordinary stone for which checkAround returns 2. After
				// that, or when the random gate fails, addCell is called with 8.
				if(l <= 30 && (currentLevel <= 10 || coreRef.randomizator(1000) <= ((difficultyLevel-1)*15 + 970 - currentLevel/10))){	
					addCell(i, topR, 9);
					int cnt = checkAround(i, topR, 1);
					if((cnt == 2)){
						GameField[topR][i][5] = 4;
						GameField[topR][i][7] -= STONE_HEIGHT;
						b = true;
					}
				}
				else{
					addCell(i, topR, 8);
					b = true;
				}

			}
			
		}
		
		needCheck = true;
		
	}
}
