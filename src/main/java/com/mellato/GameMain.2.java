package com.mellato;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.mellato.core.Sprite;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

public class GameMain extends GameMainCommon
{    
	@Override
	public boolean doAction(int actionNumber,int actionParam,int actionParam2,boolean playSound)
	{
		int actionDirection = (actionParam & 0xffff0000) >> 16;
		int actionTypeOrWindowNumber = actionParam & 0xffff;
		coreRef.keyCode = 0;
		coreRef.holdKeyStore = 0;
		coreRef.holdKeyCode = 0;
		coreRef.holdKeyCounter  = 10;	
		coreRef.tempKeyStore = 0;
		coreRef.pressedKey = 0;  	
		
		switch(actionNumber)
		{
			case 24: //playGame(int type)
				gameType = actionTypeOrWindowNumber;
				soundRef.stopSound(false);
				winRef.isActive = false;
				continueMode = true;
				hiddenLineData[0] = 1;
				difficultyLevel = 2 - optionsData[15][0];
				currentLevel = startLevel[gameType];
				setInitialGameData();
				modePrepare(3);
			break;
			case 25: //playGame(int type)
				if(actionTypeOrWindowNumber == 0)
				{
					showAdAfterAction = 25;
					showAdAfterActionParam = 4;
					showAdAfterActionParam2 = actionParam2;
					
					doAction(36, 0, 0, false);
        			return true;
				}
				actionTypeOrWindowNumber = showAdAfterActionParam;
				actionParam2 = showAdAfterActionParam2;
				
				winRef.isActive = false;
				initGame();
				continueMode = true;	
				modePrepare(4);
				break;
			case 2:
				winRef.isActive = false;
				if(loopMode == 4)
				{
					coreRef.delayRepeatMode = true;
					currentTouchButtonSet = 0;
					resetTouchVars();
				}				
			break;
			case 13:
				soundRef.stopSound(true);
				isPaused = true;
				winRef.initWindow(12);
			break;			
			case 14: //resumeGame()
				isPaused = false;
				winRef.isActive = false;
				if(loopMode == 4)
				{
					coreRef.delayRepeatMode = true;
					coreRef.keyCode = 0;
				}
				soundRef.resumeSound(1);
				currentTouchButtonSet = 0;
				resetTouchVars();
			break;
			case 17: //changeSoundState()
				if(optionsData[0][0] == 0)
				{
					soundRef.stopSound(true);
					soundRef.isActive = false;
				}
				else
				{
					soundRef.isActive = true;
					if(loopMode == 2) soundRef.playSound(0,-1);
				}
			break;
			
			case 5:
				startLevel[gameType] = 0;
				for(int languageIndex = 0;languageIndex < 6; languageIndex++)
	    		{
					coreRef.convertNumberToString(languageItems[languageIndex][20+gameType], startLevel[gameType]+1,0,0,false);
	    		}
				if(IncaJewels.getInstance().useGooglePlayScore)
				{
					Games.Leaderboards.submitScore(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType], score);
					if(score > highScores[gameType])
					{
						highScores[gameType] = score;
						IncaJewels.getInstance().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType]),1);	
					}
					if(funcRef.checkAchievementUnlock()) 
					{
						IncaJewels.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(IncaJewels.getInstance().mHelper.getApiClient()),1);
					}
					winRef.initWindow(2);
				}
				else
				{				
					gotNewHighScore = false;
					if(score > highScores[gameType])
					{
						highScores[gameType] = score;
						gotNewHighScore = true;				
						for(int languageIndex = 0;languageIndex < 6; languageIndex++)
			    		{
							languageItems[languageIndex][104] = new StringBuffer(languageItems[languageIndex][18].toString());
							coreRef.convertNumberToString(languageItems[languageIndex][104],score,0,0,false);
			    		}
						if(optionsData[17][0] == 1) 
						{
			    			uploadDoneFlag = (uploadDoneFlag & 7) | (1 << gameType);
			    			
			    			hiddenLineData[8] = (uploadDoneFlag != 0) ? 1 : 0;			    			

			    			winRef.initWindow(15);
			    			break;
			    		}		
						else doAction(20, 0, 0, false);
					}
					else doAction(20, 0, 0, false);
				}
			break;
			case 18:
				continueMode = false;
				hiddenLineData[0] = 0;
			case 11:
				if(continueMode) winRef.initWindow(11);
				else
				{
					loadGameState = false;
					winRef.initWindow(0);
				}				
			break;
			case 32:
				doAction(1, (uploadDoneFlag != 0) ? 24 : 15, 0, false);
			break;
			case 33:
			    try
			    {
			    	String loginBaseURL = "http://m.studio.example/en/login/";	    			
			    	loginBaseURL+=onlineScoreRef.userLogin+"/"+onlineScoreRef.userPassword+"/";
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(loginBaseURL));
					IncaJewels.getInstance().startActivity(browserIntent);
					return true;
			    }
			    catch(Exception e){}
			break;
			case 34:
				if(actionTypeOrWindowNumber == 0)
		    	{
			    	try
				    {	    			
				    	String baseURL = "http://m.studio.example/en/hall_of_fame/incajewels/";
				    	if(actionParam2 == 2) baseURL+=Integer.toString(gameType)+"/0/"+Integer.toString(highScoresLastRecordId[gameType])+"/";
				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(baseURL));
						IncaJewels.getInstance().startActivity(browserIntent);
							
				    }
				    catch(Exception e){}
		    	}	    		
	    		if(actionParam2 == 1)
	    		{
	    			winRef.initWindow(21);
	    			modePrepare(2);
	    		}
	    		else if(actionParam2 == 2)
	    		{
	    			if(lives == 0) winRef.initWindow(14);
	    			else doAction(20, 0, 0, false);
	    		}
	    		else if(actionParam2 == 3)
		    	{
		    		doAction(15, 0, 0, false);
		    	}
			break;
			case 15:
				if(actionTypeOrWindowNumber == 0)
	    		{
					showAdAfterAction = 15;
					showAdAfterActionParam = 4;
					showAdAfterActionParam2 = actionParam2;
	    			
	    			doAction(36, 0, 0, false);
	    			return true;
	    		}
	    		
	    		actionTypeOrWindowNumber = showAdAfterActionParam;
	    		actionParam2 = showAdAfterActionParam2;
	    		
				clearScreen = true;
				stillWorkFlag = false;
			break;
			case 31: 
				String requestString;
				if(actionTypeOrWindowNumber == 0)
				{				
					requestString = "&gid=8&score="+gameType+":"+score;
				}
	    		else if(actionTypeOrWindowNumber == 1)
	    		{
	    			doAction(35, doActionAfterRequestErrorOption, 0, false);
	    			break;
	    		}
	    		else
	    		{
	    			requestString = "&gid=8&score=";
					for(int gameTypeScore = 0;gameTypeScore<3;gameTypeScore++)
					{
						if((uploadDoneFlag & (1 << gameTypeScore)) != 0) requestString+=gameTypeScore+":"+highScores[gameTypeScore]+"#";
					}
	    		}
				
				doActionAfterRequest = 35;
				doActionAfterRequestOption = actionTypeOrWindowNumber;
				doActionAfterRequestError = 35;
				
				if(actionTypeOrWindowNumber == 0) doActionAfterRequestErrorOption = 1;
				else if(actionTypeOrWindowNumber == 3)
				{
					doActionAfterRequestErrorOption = 4;
	    			hiddenLineData[9] = 0;
				}
	    		else if(actionTypeOrWindowNumber == 5)
				{
					doActionAfterRequestErrorOption = 6;
	    			hiddenLineData[9] = 1;
				}
	    		
	    		hiddenLineData[7] = 1;

				if(onlineScoreRef.isPreAutorized || onlineScoreRef.isAutorized)
				{
					hiddenLineData[7] = 0;
					modePrepare(7);
					onlineScoreRef.doHTTPAction(3, actionTypeOrWindowNumber, requestString);
					break;
				}
				
				requestActionAfterAuth = 3;
				requestOptionAfterAuth = actionTypeOrWindowNumber;
				requestStringAfterAuth = requestString;
				winRef.initWindow(20);
			break;
			case 36:
				if(adFreeCounter > 0)
	    		{
	    			adFreeCounter--;
					doAction(showAdAfterAction, 999, 0, false);
					return true;
	    		}
				
				if(actionTypeOrWindowNumber == 0) //preload
				{
					doActionAfterRequest = 36;
					doActionAfterRequestOption = 1;
					modePrepare(7);
					onlineScoreRef.doHTTPREquest(adMan.getRequestURL());
					break;
				}
				else if(actionTypeOrWindowNumber == 1) //parse and load image
	    		{
					modePrepare(7);
					doActionAfterRequest = 36;
					doActionAfterRequestOption = 2;
					if(onlineScoreRef.responseString.equals("")) doAction(doActionAfterRequest, doActionAfterRequestOption, 0, false);
					else onlineScoreRef.getHTTPImage(adMan.getBannerImageURL(onlineScoreRef.responseString));
					break;
	    		}
				else if(actionTypeOrWindowNumber == 2)
	    		{
	    			if(connErrorCounter == 0)
					{
	    				if(onlineScoreRef.imageHTTP != null)
						{
	    					try
	    					{
	    						mainSprites[99] = new Sprite(onlineScoreRef.imageHTTP);
	    						clickURL = adMan.getClickURL();
	    						savingEnabled = true;
	    					}
	    					catch(Exception e)
	    					{
	    						connErrorCounter++;
	    					}
						}
	    				else connErrorCounter++;
					}
					if(connErrorCounter != 0 || onlineScoreRef.imageHTTP == null)
					{
						try
						{
							mainSprites[99] = new Sprite(TrantorImage.createImage("/tgl.png"));
							Thread.yield();
						}
						catch(Exception e)
						{
							mainSprites[99] = mainSprites[89];
						}
						
						clickURL = "http://m.studio.example/fromgame/8/";
						savingEnabled = false;
						funcRef.saveConfig(onlineScoreRef.userLogin, false);
					}
					
					StringBuffer gapLine = new StringBuffer();
					if(mainSprites[99] != null)
					{
						int addLine = (mainSprites[99].frameHeight/mainSprites[87].frameHeight + 2)/2 + 1;
						for(int xx=0;xx<addLine;xx++) gapLine.append("\n");			
					}						
					
					if(connErrorCounter == 0 && onlineScoreRef.imageHTTP != null) textItems[136] = new StringBuffer("We are able to provide you with a full free version of Inca Jewels thanks to our sponsors. Please support us by clicking on the banner."+gapLine+"#P0990400V00"+gapLine);			
					else textItems[136] = new StringBuffer("Visit www.studio.example"+gapLine+"#P0990400V00"+gapLine);		
					
					winRef.initWindow(27);
					modePrepare(2);
					demoTimeCounter = System.currentTimeMillis();
					winRef.setIconState(1,0);
	    		}
	    		else if(actionTypeOrWindowNumber == 3) //click
				{
					try
					{
						if(connErrorCounter == 0) adFreeCounter = 0;
						if(showAdAfterAction == 22) currentLevel++;		
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(clickURL));
						IncaJewels.getInstance().startActivity(browserIntent);					
					}
					catch(Exception e){}   
					doAction(showAdAfterAction, 999, 0, false);
	    			break;
	    		}
	    		else if(actionTypeOrWindowNumber == 4) 
				{
	    			doAction(showAdAfterAction, 999, 0, false);
	    			break;
				}
			break;
			case 21:
				if(gotNewHighScore)
				{
					modePrepare(2);				
					doAction(20, 0, 0, false);
				}
				else
	    		{
	    			doAction(19, 0, 0, false);
	    		}
			break;
			case 95:
				if(actionTypeOrWindowNumber == 0)
	    		{	
	    			optionsData[17][0] = 0;    			
	    			hiddenLineData[12] = 0;
	    		}
	    		else if(actionTypeOrWindowNumber == 1) 
	    		{
	    			optionsData[17][0] = 1;
	    			hiddenLineData[12] = 1;
	    		}
	    		
	    		if(firstLaunch)
	    		{
	    			softKeyIconsPropSet[32][0] = 2;
	    			softKeyIconsPropSet[32][1] = 1;
	    			softKeyIconsPropSet[32][2] = 5;
	    			windowPropSet[28][6] = 1;
					windowPropSet[28][7] = 5;
					
					winRef.initWindow(25);
	    		}
				else winRef.initWindow(3);
			break;
			case 96:
				currentLanguage = actionTypeOrWindowNumber;
				textItems = languageItems[currentLanguage];
				if(firstLaunch)
				{
					windowPropSet[25][6] = 1;
					windowPropSet[25][7] = 3;
					if(soundRef != null) winRef.initWindow(1);
					else
					{
						winRef.initWindow(2);
						currentTouchButtonSet = 1;
					}
					firstLaunch = false;
				}
				else winRef.initWindow(3);
			break;
			case 26:
				IncaJewels.getInstance().cb.showInterstitial();
				lives--;
				soundRef.stopSound(false);
				
				if(lives == 0)
				{
					hiddenLineData[0] = 0;
					continueMode = false;
					modePrepare(2);
					
					gameFieldFieldBackGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
					try
					{
						splashRef = TrantorImage.createImage(assetsSizeFolder+"/d.png");
						gameFieldFieldBackGraphics.drawImage(splashRef,(gameFieldBackGround.getWidth() - splashRef.getWidth())/2,(gameFieldBackGround.getHeight() - splashRef.getHeight())/2,TrantorGraphics.TOP|TrantorGraphics.LEFT);
						splashRef = null;
					    System.gc();
					    Thread.yield();
					}
					catch(Exception e) 
					{
						gameFieldFieldBackGraphics.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight); //if image is not found - then clear whole field with the color
						splashRef = null;
					}
					
					gotNewHighScore = false;
					if(IncaJewels.getInstance().useGooglePlayScore)
					{
						Games.Leaderboards.submitScore(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType], score);
						if(score > highScores[gameType])
						{
							highScores[gameType] = score;
							IncaJewels.getInstance().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType]),1);	
						}
						if(funcRef.checkAchievementUnlock()) 
						{
							IncaJewels.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(IncaJewels.getInstance().mHelper.getApiClient()),1);
						}
						winRef.initWindow(14);
						return true;
					}
					
					if(score > highScores[gameType])
					{
						highScores[gameType] = score;
						for(int languageIndex = 0;languageIndex < 6; languageIndex++)
			    		{
							languageItems[languageIndex][104] = new StringBuffer(languageItems[languageIndex][18].toString());
							coreRef.convertNumberToString(languageItems[languageIndex][104],score,0,0,false);
			    		}
						gotNewHighScore = true;
						if(optionsData[17][0] == 1) 
			    		{
			    			uploadDoneFlag = (uploadDoneFlag & 7) | (1 << gameType);
			    			hiddenLineData[8] = (uploadDoneFlag != 0) ? 1 : 0;			    			

			    			winRef.initWindow(15);
			    			return true;
			    		}	
					}
					winRef.initWindow(14);
					return true;
				}
				else
				{
					modePrepare(3);
				}
			break;
			case 9:
				winRef.initWindow(-1);
			break;	
			case 28: 
				doAction(22, 0, 0, false);
			break;
			case 22:
				if(IncaJewels.getInstance().useGooglePlayScore && funcRef.checkAchievementUnlock()) 
				{
					IncaJewels.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(IncaJewels.getInstance().mHelper.getApiClient()),1);
				}				
				currentLevel++;
				if(currentLevel == 50)
				{	
					soundRef.stopSound(false);
					currentLevel = 0;			
					hiddenLineData[0] = 0;
					continueMode = false;
					
					gameFieldFieldBackGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
					try
					{
						splashRef = TrantorImage.createImage(assetsSizeFolder+"/w.png");
						gameFieldFieldBackGraphics.drawImage(splashRef,(gameFieldBackGround.getWidth() - splashRef.getWidth())/2,(gameFieldBackGround.getHeight() - splashRef.getHeight())/2,TrantorGraphics.TOP|TrantorGraphics.LEFT);
						splashRef = null;
					    System.gc();
					    Thread.yield();
					}
					catch(Exception e) 
					{
						gameFieldFieldBackGraphics.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight); //if image is not found - then clear whole field with the color
						splashRef = null;
					}
					
					winRef.initWindow(17);
					modePrepare(2);	
					break;
				}
				
				startLevel[gameType] = currentLevel;	
				for(int languageIndex = 0;languageIndex < 6; languageIndex++)
	    		{
					coreRef.convertNumberToString(languageItems[languageIndex][20+gameType], startLevel[gameType]+1,0,0,false);
	    		}
				
				if(currentLevel > topUnlockedLevel[gameType]) 
				{
					topUnlockedLevel[gameType] = currentLevel;
				}				
				
				modePrepare(3);	
			break;
			case 29:
				
				windowPropSet[10][0] = actionTypeOrWindowNumber+75;
				winRef.initWindow(10);
			break;
			case 16:
				try
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(MORE_GAMES_LINK));
					IncaJewels.getInstance().startActivity(browserIntent);
					return true;
			    }
			    catch(Exception e)
			    {
			    	actionTypeOrWindowNumber = 2;
			    }
				doAction(16, actionTypeOrWindowNumber, 0, false);
			break;
			case 8: //changeSoundState()	
				if(soundRef != null)
				{
					if(actionTypeOrWindowNumber == 99)
					{
						soundRef.isActive = true;
						soundRef.playSound(0,-1);
						optionsData[0][0] = 1;
					}
					else
					{
						soundRef.isActive = false;
						optionsData[0][0] = 0;
					}
				}
				winRef.initWindow(2);
				currentTouchButtonSet = 1;
				break;    		
			
			case 1:
				if(actionTypeOrWindowNumber == 2 && soundRef != null) soundRef.playSound(0,-1);
				winRef.initWindow(actionTypeOrWindowNumber);
				modePrepare(2);
				if(actionTypeOrWindowNumber == 2) currentTouchButtonSet = 1;
				else currentTouchButtonSet = -1;
				resetTouchVars();    			
			break;
			case 3:
    			if(actionTypeOrWindowNumber == 0) //exit
    			{
    				clearScreen = true;  
    				stillWorkFlag = false;
    			}
			break;
			case 19:
				if(actionTypeOrWindowNumber == 0)
	    		{
					showAdAfterAction = 19;
					showAdAfterActionParam = 4;
					showAdAfterActionParam2 = actionParam2;
	    			
	    			doAction(36, 0, 0, false);
	    			return true;
	    		}
	    		
	    		actionTypeOrWindowNumber = showAdAfterActionParam;
	    		actionParam2 = showAdAfterActionParam2;

				IncaJewels.getInstance().cb.showInterstitial();

				winRef.initWindow(2);
				modePrepare(2);
				soundRef.playSound(0,-1);
				currentTouchButtonSet = 1;
			break;
			
			case 20:
				
				if(IncaJewels.getInstance().useGooglePlayScore)
				{					
					IncaJewels.getInstance().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType]),1);	
					break;
				}				
				
				StringBuffer highScoresStr = new StringBuffer();
				highScoresStr.append(textItems[15]);
				for(int hc=0;hc<(highScores.length-1);hc++)
				{
					textItems[104] = new StringBuffer();
					coreRef.convertNumberToString(textItems[104],highScores[hc],0,0,false);
					highScoresStr.append("\n\n"+textItems[30 + hc]+"\n"+textItems[104]);
				}
				textItems[windowPropSet[7][0]] = highScoresStr;
				winRef.initWindow(7);
				break;
			case 30:
	    		if(actionTypeOrWindowNumber == 0)
		    	{
	    			if(onlineScoreRef.isPreAutorized || onlineScoreRef.isAutorized)
	    			{
	    				winRef.initWindow(21);
	    			}
	    			else
	    			{
	    				funcRef.saveConfig(onlineScoreRef.userLogin, false);
				    	winRef.initWindow(20);
	    			}
		    	}
	    		else if(actionTypeOrWindowNumber == 1 || actionTypeOrWindowNumber == 2)
	    		{
	    			for(int languageIndex = 0;languageIndex < 6; languageIndex++)
		    		{
						onlineScoreRef.userLogin = languageItems[languageIndex][114].toString();
						onlineScoreRef.userPassword = languageItems[languageIndex][115].toString();
		    		}
	    			
	    			modeAfterWaitComplete = 2;
	    			modePrepare(7);

	    			if(requestActionAfterAuth != -1)
					{
	    				requestStringAfterAuth+="&aa="+((actionTypeOrWindowNumber == 1) ? 0 : 1);
						onlineScoreRef.doHTTPAction(requestActionAfterAuth, requestOptionAfterAuth, requestStringAfterAuth);
						break;
					}
	    			
					doActionAfterRequest = actionNumber;
					doActionAfterRequestOption = 0;
					doActionAfterRequestError = actionNumber;
					doActionAfterRequestErrorOption = 0;
					onlineScoreRef.doHTTPAction((actionTypeOrWindowNumber == 1) ? 0 : 1, 0, "");
	    		}
	    		else if(actionTypeOrWindowNumber == 3) 
	    		{
	    			funcRef.saveConfig(onlineScoreRef.userLogin, false);  
	    			onlineScoreRef.isPreAutorized = false;
	    			onlineScoreRef.isAutorized = false;
	    			
	    			onlineScoreRef.userLogin = "DEFAULTUSER";
	    			onlineScoreRef.userPassword = "DEFAULTUSER_PASSWORD";
			    	hiddenLineData[6] = 1;
					for(int languageIndex = 0;languageIndex < 6; languageIndex++)
		    		{
						languageItems[languageIndex][114] = new StringBuffer("DEFAULTUSER");
						languageItems[languageIndex][115] = new StringBuffer("DEFAULTUSER");
						languageItems[languageIndex][116] = new StringBuffer("*******");		    			
		    		}
			    	
			    	setInitialGameData();
					funcRef.loadConfig(onlineScoreRef.userLogin);
			    	if(soundRef.isActive) soundRef.playSound(0,-1);
					else soundRef.stopSound(true);
						    	
			    	doAction(30, 0, 1, false);
	    		}
	    		else if(actionTypeOrWindowNumber == 4)
	    		{
	    			if(hiddenLineData[7] == 1) 
	    			{
	    				doAction(31, 1, 0, false);
						return true;
	    			}
	    			else
	    			{
	    				onlineScoreRef.userLogin = "DEFAULTUSER";
		    			onlineScoreRef.userPassword = "DEFAULTUSER_PASSWORD";
	    				winRef.initWindow(3);
	    			}
	    		}
			break;
			case 12:
				soundRef.stopSound(false);
				winRef.isActive = false;
				if(!continueAfterLoadConfig && actionTypeOrWindowNumber != 1)
				{
					modePrepare(4);				
					doAction(14, 0, 0, false);
					soundRef.resumeSound(1);
					break;
				}
				
				if(actionTypeOrWindowNumber == 1)
				{
					setInitialGameData();
				}
				
				continueAfterLoadConfig = false;
				continueMode = true;
				hiddenLineData[0] = 1;
				modePrepare(3);
			break;
			
			case 23:
				if(actionDirection == 2)
				{
					startLevel[actionTypeOrWindowNumber]--;
					if(startLevel[actionTypeOrWindowNumber] < 0) startLevel[actionTypeOrWindowNumber] = topUnlockedLevel[actionTypeOrWindowNumber];
				}
				else 
				{
					startLevel[actionTypeOrWindowNumber]++;
					if(startLevel[actionTypeOrWindowNumber] > 49 || startLevel[actionTypeOrWindowNumber] > topUnlockedLevel[actionTypeOrWindowNumber]) startLevel[actionTypeOrWindowNumber] = 0;
				}
				
				for(int languageIndex = 0;languageIndex < 6; languageIndex++)
	    		{
					coreRef.convertNumberToString(languageItems[languageIndex][20+actionTypeOrWindowNumber], startLevel[actionTypeOrWindowNumber]+1,0,0,false);
	    		}
			break;
			
			case 97:
				targetTextItemSlot = actionTypeOrWindowNumber;    			
				maxInputTextLength = actionParam2;
				modePrepare(6);
				if(targetTextItemSlot == 0 && textItems[114].length() < 11)
				{	
					for(int languageIndex = 0;languageIndex < 6; languageIndex++)
		    		{
						languageItems[languageIndex][117].append(textItems[114]);
		    		}
				}
			break;
			
			case 98:
				if(actionTypeOrWindowNumber != 99)
	    		{
					if(targetTextItemSlot == 0)
		    		{
		    			StringBuffer lgn = new StringBuffer(textItems[117].toString());
		    			for(int languageIndex = 0;languageIndex < 6; languageIndex++)
		    			{
		    				languageItems[languageIndex][114] = lgn;
		    			}
		    		}
		    		else if(targetTextItemSlot == 1)
		    		{
		    			textItems[115] = new StringBuffer(textItems[117].toString());
		    			textItems[116].setLength(0);
			    		for(int i=0;i<textItems[117].length();i++) textItems[116].append("*");
			    		for(int languageIndex = 0;languageIndex < 6; languageIndex++)
		    			{
		    				languageItems[languageIndex][115] = textItems[115];
		    			}
		    		}
	    		}	    		
	    		winRef.initWindow(20);
	    		modePrepare(2);
			break;
			case 35:
	    		hiddenLineData[7] = 0;
				if(actionTypeOrWindowNumber == 0) showNotificationWindow(130, 99, 0, false);
				else if(actionTypeOrWindowNumber == 4) doAction(15, 0, 0, false);
				else if(actionTypeOrWindowNumber == 3) showNotificationWindow(134, 99, 0, false);
				else if(actionTypeOrWindowNumber == 1)
				{
					if(lives == 0) winRef.initWindow(14);
					else doAction(20, 0, 0, false);
				}
				else if(actionTypeOrWindowNumber == 5) showNotificationWindow(134, 99, 0, false);
				else if(actionTypeOrWindowNumber == 6)
	    		{
					winRef.initWindow(21);
	    			modePrepare(2);
	    		}
	    	break;    	
			default:
			break;
		}
		if(playSound) soundRef.playSound(2,1);
		clearScreen = true;
		return true;
	}
}
