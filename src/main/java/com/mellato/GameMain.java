package com.mellato;

public class GameMain extends GameMainCommon {
	private static GameMain gameMainRef = null;

	public boolean justMakeMove = false, rotateComplete, stoneFallComplete, inFall;
	public int fieldTopEdge, fieldRightEdge, fieldBottomEdge, fieldLeftEdge;
	public int[] aroundStones = new int[162], deadStones = new int[162], timeOutStones = new int[81];
	public int aroundStonesPointer, deadStonesPointer;
	public int chainCounter, currentStepValue, baseStepValue;
	public int levelStonesToComplete, magicLastBeatColor;

	public int currentStepValueOnLevelComplete;
	private long secTimer;

	public int freezeCountdown;

	public int addictiveTimer,addictiveCounter;
	public int stonesToComplete;

	// top HUD info
	public int panelHUDHeight, panelHUDTop,scoreTop;
	private int inGameModeCounter;

	public int stepByStepCurrentStoneIndex, stonesAppearMode;

	private long mSecTimer;
	private int[] rotateMatrix;

	private int[] bonusesOnBoard = new int[60];

	public static boolean autoMoveMode = false;
	public static int autoMoveTargetXCounter = 0, autoMoveTargetYCounter = 0;

	public int scoreForBonus, scoreForLive, levelInterMode = -1;
	public boolean needCheck;
	/**
	 * Holds two entries for each of the seven slots in localStonesBlinkingPhases.
	 */
	public int[] localStonesToComplete = new int[7 * 2];
	public int[] localStonesBlinkingPhases = new int[7];

	public int[][] spellData = { { 6, 3, 0 }, { 3, 3, 0 }, { 2, 3, 0 },
			{ 3, 3, 0 }, { 3, 3, 0 }, { 2, 3, 0 }, { 2, 3, 0 }, { 2, 3, 0 },
			{ 1, 3, 0 } };

	// rotate arrays
	private int[] rotArrayEdgeDownC = { 0, 0, 0, 1, 1, 0, 0, 0 };
	private int[] rotArrayEdgeUpC = { 0, 0, -1, 1, 0, 1, 0, 0 };
	private int[] rotArrayEdgeDownNC = { 0, 0, 1, 1, 1, 0, 0, 0 };
	private int[] rotArrayEdgeUpNC = { 0, 0, 0, 1, 1, 1, 0, 0 };

	private int[] lockedStones = new int[90];

	// neighbour offsets as {dx, dy, index} triples, for odd and even columns
	private int[] nonEvenClockWise = { 0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7 };
	private int[] evenClockWise = { -1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7 };
	/**
	 * The big tables hold 18 triples: the six triples of the matching small table first, then
	 * twelve more reaching up to two cells away.
	 */
	private int[] nonEvenClockWiseBig = { 0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7, 0, -2, 2, 1, -2, 3, 2,
			-1, 4, 2, 0, 5, 2, 1, 6, 1, 2, 7, 0, 2, 2, -1, 2, 3, -1, 1, 4, -2, 0, 5, -1, -1, 6, -1, -2, 7 };
	private int[] evenClockWiseBig = { -1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7, 1, -2, 2, 1, -1, 3, 2,
			0, 4, 1, 1, 5, 1, 2, 6, 0, 2, 7, -1, 2, 2, -2, 1, 3, -2, 0, 4, -2, -1, 5, -1, -2, 6, 0, -2, 7 };
	public int framePhase, frameFieldX, frameFieldY, frameEdgeDirection;

	public int frameAnimPhase;

	private int[] tempStorage = new int[17];

	public int frameX,frameY;

	/**
	 * Private so getInstance is the only way to create the object.
	 */
	private GameMain() {
	}

	/**
	 * Creates the instance on first call. Later calls return that same object until killInstance
	 * runs.
	 */
	public static GameMain getInstance() {
		if (gameMainRef == null) {
			gameMainRef = new GameMain();
		}
		return gameMainRef;
	}

	/**
	 * The next getInstance builds a fresh object with every instance field back at its initial
	 * value. The static autoMove fields keep their values.
	 */
	public static void killInstance() {
		gameMainRef = null;
	}

	
}
