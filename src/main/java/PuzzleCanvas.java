/*
 * Runs a board game on a grid of 6 rows and 7 columns. Each side places three angels and three
 * devils, then moves one piece by one cell per turn, capturing by stepping onto an opposing piece
 * or leaving through a corner exit. getResultCode is the per-tick state machine, keyed on
 * screenId: it advances the move, capture and result animations and hands the turn over.
 * keyIgnored and handleTutorialKey turn key codes into selections, placements and tutorial steps,
 * and applyFont draws each frame from the same fields. In MODE_VS_COMPUTER, isAiDone measures
 * threats with collectThreats and lets aiMove choose a move, while advanceSequence plays a
 * scripted opening until a human piece comes near its goal. Every move writes place before the
 * move animation (state 4) starts, because drawBoard reads the moved piece back from its
 * destination cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a whole game session in fields. The tick, input and drawing methods read and write these
 * fields directly instead of passing values between them.
 */
public class PuzzleCanvas extends GameScreen2 {
	public static final byte TILE_1 = 1;
	public static final byte TILE_2 = 2;
	public static final byte TILE_3 = 3;
	public static final byte TILE_4 = 4;
	public static final byte TILE_5 = 5;
	public static final byte TILE_6 = 6;
	public static final byte TILE_8 = 8;
	public static final byte TILE_11 = 11;
	public static final byte TILE_12 = 12;
	public static final byte TILE_13 = 13;
	public static final byte TILE_14 = 14;
	public static final byte TILE_15 = 15;
	public static final byte TILE_16 = 16;
	public static final byte TILE_27 = 27;
	public static final byte TILE_22 = 22;
	public static final byte TILE_7 = 7;
	public static final byte TILE_6B = 6;
	public static final byte FRAME_0 = 0;
	public static final byte FRAME_1 = 1;
	public static final byte FRAME_5 = 5;
	public static final byte FRAME_10 = 10;
	public static final byte FRAME_11B = 11;
	public static final byte STEP_0 = 0;
	public static final byte STEP_1 = 1;
	public static final byte STEP_2 = 2;
	public static final byte STEP_3 = 3;
	public static final byte MODE_VS_COMPUTER = 0;
	public static final byte MODE_TWO_PLAYER = 1;

	/**
	 * Supplies the image arrays, text loading and drawing helpers that every draw method here goes
	 * through.
	 */
	GameCanvas game;
	/**
	 * boardX and boardY are the top-left pixel of the 189-pixel board, which is 7 cells of 27
	 * pixels. Cell (col, row) is drawn near boardX + 6 + col * 27 and boardY + 6 + row * 27, with
	 * small per-sprite offsets.
	 */
	int boardX;
	int boardY;
	int cursorX; // 光标位置x
	int cursorY; // 光标位置y
	/**
	 * After a successful human move, keyIgnored stores the cursor here. prepareMove puts it back
	 * once the computer's move has played, so the human's cursor is not left on the computer's
	 * piece.
	 */
	int savedCursorX; // 上一次位置x
	int savedCursorY; // 上一次位置y
	/**
	 * Pixel offset of the piece being animated in state 4. applyDrag grows it by 9 per tick, and
	 * the animation ends once either magnitude reaches 27, which is one cell.
	 */
	int dragX;
	int dragY;
	/**
	 * Packed destination cells (col + row * 7) for the selected piece, in the order left, right,
	 * up and down. -1 marks a direction with no legal move, and tryMovePiece accepts only a
	 * destination listed here, except in the tutorial.
	 */
	int[] hints = new int[4];
	int spareState;
	// 1 = human's turn, 0 = computer's turn
	int turn;
	/** Two-player: the player holding the phone; the winner's index once the game ends. */
	int activePlayer;
	/** Two-player placement rounds done. */
	int arrangeRounds;
	/**
	 * When true, resetGame sends KEY_POUND as soon as placement starts, so the human's hand is
	 * placed at random.
	 */
	boolean autoSkill;
	/**
	 * onSkillEnd takes one life away, and keyIgnored sets it back to 3 from SCREEN_RESET.
	 */
	int livesLeft;
	/** Moves played this round. */
	int turnCount;
	long waitStart;
	/**
	 * True while a piece is selected and at least one hint exists. It decides whether FIRE selects
	 * a piece or tries a move.
	 */
	boolean isControlling;
	/**
	 * Source cell of the move being made. Together with cursorX and cursorY it gives the direction
	 * that applyDrag animates.
	 */
	int selectedX;
	int selectedY;
	// cell value: side * 2 + kind (even = angel, odd = devil); 5 = empty, 10 = wall, 11 = exit
	int[][] place = new int[6][7];
	/**
	 * Current packed cells of the six scripted computer pieces. advanceSequence updates one entry
	 * per call as that piece moves.
	 */
	int[] scriptCells = new int[6];
	int humanThreats;
	int computerThreats;
	int humanBlocks;
	int computerBlocks;
	/**
	 * Indexed by side (cell value / 2). These count that side's angels and devils that have been
	 * captured, and endTurnIfDone ends the round when either count for the side to move reaches 3.
	 */
	byte[] outAngel = new byte[2];
	byte[] outDevil = new byte[2];
	// distances to goal; values above 7 mark pieces on the right half (distance + 7)
	int[] humanDistances = new int[6];
	int[] computerDistances = new int[6];
	/**
	 * Scratch copy of handPieces, so a placed piece can be removed by copying the others back
	 * without it.
	 */
	int[] handBuffer = new int[6];
	/**
	 * Scratch arrays for arrangeBlocks: slotOrder lists the start slots still free, and slotBuffer
	 * collects the survivors of each pass.
	 */
	int[] slotOrder = new int[6];
	int[] slotBuffer = new int[6];
	/**
	 * Packed start cells. Entries 0 to 5 are side 0's cells in rows 0 and 1, columns 2 to 4 (for
	 * example 9 is row 1, column 2). Entries 6 to 11 are side 1's cells in rows 4 and 5 (30 is row
	 * 4, column 2).
	 */
	public static final byte[] startSlots = { 2, 3, 4, 9, 10, 11, 30, 31, 32, 37, 38, 39 };
	/**
	 * Each row is a scripted opening for the computer: six packed cells that select pieces from
	 * the starting slots in startSlots. resetGame copies one row at random into scriptCells.
	 */
	public static final byte[][] scriptStartCells = { { 10, 9, 11, 2, 3, 4 }, { 10, 2, 4, 11, 9, 3 }, { 10, 11, 9, 3, 4, 2 },
			{ 11, 9, 4, 2, 3, 10 }, { 11, 9, 4, 2, 10, 3 }, { 11, 9, 4, 2, 3, 10 } };
	/**
	 * Target cell for each scripted piece, indexed the same way as scriptStartCells. advanceSequence
	 * moves a piece one step toward its target each call.
	 */
	public static final byte[][] scriptTargetCells = { { 17, 16, 18, 9, 10, 11 }, { 17, 8, 12, 18, 16, 10 }, { 17, 12, 8, 10, 11, 9 },
			{ 18, 16, 12, 8, 3, 10 }, { 19, 15, 11, 9, 17, 3 }, { 12, 8, 18, 16, 3, 10 } };
	/**
	 * For each opening, the order in which scriptCells entries are moved. advanceSequence reads
	 * the next entry after each step, and -1 ends the script.
	 */
	public static final byte[][] scriptOrder = { { 0, 1, 2, 3, 4, 5, -1 },
			{ 0, 1, 2, 3, 4, 1, 2, 5, -1 }, { 0, 1, 2, 3, 4, 5, -1 },
			{ 0, 1, 2, 3, 2, 3, -1 }, { 0, 1, 2, 3, 4, 0, 1, -1 }, { 0, 1, 2, 3, 2, 3, -1 } };
	/**
	 * Row of the scripted tables chosen for this game. scriptStep is the index of the scripted
	 * piece to move next, or -1 once the script has stopped.
	 */
	int scriptIndex;
	int scriptStep;
	int scriptPos;
	/**
	 * findThreatCell sets these two packed cells: threatCell is the human piece judged dangerous,
	 * and targetCell is the computer piece chosen to answer it. aiDirectMove then works from both.
	 */
	int targetCell;
	int threatCell;
	/**
	 * Computer cells that findThreatCell looked at and passed over. tryFreeBlockMove and
	 * tryMoveRow treat them differently, and isAiDone zeroes the array after every computer move.
	 */
	int[] skippedCells = new int[6];
	/**
	 * Placement hand: handPieces holds the cell values still to be placed, handCount how many are
	 * left, and handIndex the piece shown in the placement bar. placingSide selects which six
	 * startSlots entries are being filled.
	 */
	int handIndex;
	int[] handPieces;
	int handCount;
	int placingSide;
	/**
	 * Cell value of the piece captured by the current move, or 5 when nothing was captured. State
	 * 4 switches to the capture state 5 only when this is not 5.
	 */
	int eatenPiece;
	/**
	 * Screen to enter once the move animation ends. prepareMove switches to it only for 11 (exit
	 * reached) and SCREEN_RESULT.
	 */
	int nextState;
	/**
	 * Start time of the HOLD_DELAY_MS pause before the computer moves. It is set back to 0 so that
	 * the next turn starts a new pause.
	 */
	long aiWaitStart;
	public static final long HOLD_DELAY_MS = 200L;
	public static final byte MAX_CAPTURES = 2;
	int spareCounter;
	/**
	 * Set by rollBonusTurn. prepareMove turns it into the state 8 spin when the turn has passed to
	 * side 0 in MODE_VS_COMPUTER.
	 */
	boolean bonusTurn;
	boolean spareFlag;
	public static final byte[][] pointArray = { { -30, -34 }, { -16, -19 }, { -5, -5 }, { 15, 12 } };
	/**
	 * Alternating kinds for the six hand pieces, giving three even (angel) and three odd (devil).
	 * A side's cell value is side * 2 + kind, so side 1 places 2 and 3.
	 */
	public static final byte[] handKinds = { 0, 1, 0, 1, 0, 1 };
	/**
	 * {col, row} of the four exits: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	 * startDevilAnim stores one of these indexes in cornerIndex for drawDevilHand.
	 */
	public static final byte[][] cornerCells = { { 0, 0 }, { 6, 0 }, { 0, 5 }, { 6, 5 } };
	public static final byte[] frameArray2 = { 0, 0, 0, 0, 0, 1, 2, 1, 2, 1, 0 };
	int cornerIndex;
	/**
	 * Indexed by kind (value % 2), this counts the angels and devils placed from the current hand.
	 * drawPlacementBar hides the selection arrows once either count reaches 3.
	 */
	byte[] placedCount = new byte[2];
	public static final long TITLE_SHOW_MS = 1500L;
	/**
	 * 40x40 scratch image that drawPieces fills with the hint colour and clips to 26x26 for each
	 * hinted cell.
	 */
	Image sceneBuffer;
	Graphics bufferGraphics;
	/**
	 * Time of the last scripted tutorial step. State 13 waits 500 ms after it before making the
	 * next scripted move.
	 */
	long stepStart;
	/**
	 * tutorialStep drives the board scripting, and guideTab indexes tutorialLines. The two go up
	 * together until guideTab reaches 12, when handleTutorialKey jumps tutorialStep to 22.
	 */
	int tutorialStep;
	int guideTab;
	public static final long PAUSE_MS = 1000L;
	public String[] tutorialLines;
	/**
	 * backgroundImage holds the pre-drawn static background. backgroundGraphics stays null until
	 * drawBackground first paints it, and that null test is what triggers the painting.
	 */
	Graphics backgroundGraphics;
	Image backgroundImage;
	/**
	 * Two-player only: set once both sides have placed their pieces. State 12 then moves the
	 * cursor to the next player's last cell.
	 */
	boolean placementDone;
	int combo;
	boolean sortPending;
	/**
	 * Start of the wait of up to 500 ms in state 12 while sortPending is set. It is set back to 0
	 * when the players swap.
	 */
	long swapWaitStart;
	public boolean isOneLeft;
	/**
	 * 0 means no result animation. endTurnIfDone uses 1 or 3 when the side to move has lost three
	 * devils (turn 0 or 1) and 2 or 4 when it has lost three angels. drawHandPieces blinks a
	 * different display for each value.
	 */
	byte resultAnim;
	/**
	 * Set with resultAnim, so getResultCode skips the screen switch until the result animation has
	 * finished the round.
	 */
	boolean resultPending;
	/**
	 * True while the capture effect in state 5 plays. drawEffect is drawn only then, and
	 * shakeTicks drives its frames.
	 */
	boolean effectPlaying;
	/**
	 * Each row is {ghostAniImages index, x offset, y offset}. drawEffect shows row shakeTicks / 2,
	 * so the ten rows cover shakeTicks 0 to 19.
	 */
	public static final byte[][] capturePoses = { { 7, 0, -6 }, { 8, -4, -14 }, { 9, -6, -29 },
			{ 10, -6, -35 }, { 9, -6, -29 }, { 10, -6, -35 }, { 9, -6, -29 },
			{ 10, -6, -35 }, { 8, -4, -14 }, { 7, 0, -6 } };
	/**
	 * Typewriter reveal: drawDialogue shows the first typedLength characters of the current line
	 * and adds one per draw until it reaches lineLength.
	 */
	int typedLength;
	int lineLength;
	/**
	 * True while the bottom exits are turned into walls (10). aiMove, tryAdvanceBlocked and
	 * aiMove's escape check do not start an exit animation while it is set.
	 */
	boolean exitsSealed;
	/**
	 * True while drawBanner plays the exits' reopening frames. drawBanner clears it on the sixth
	 * tick.
	 */
	boolean exitsReopening;
	/**
	 * drawBanner reads this at wobbleTicks + 6 while the exits reopen, so wobbleTicks must stay at 6
	 * or below for that read to stay in range.
	 */
	public static final byte[] eyeFrames = { 0, 0, 1, 2, 3, 4, 3, 3, 4, 3, 2, 1, 0 };
	/**
	 * Set when the human selects an angel in MODE_VS_COMPUTER. drawPieces then marks the top
	 * exits, and deselecting or moving clears it.
	 */
	boolean showExits;
	/**
	 * Two-player: each player's last destination, packed. The start values are 31 (row 4, column
	 * 3) and 10 (row 1, column 3).
	 */
	int[] playerCursor = new int[2];
	/**
	 * Screen that the exit prompt (state 15) goes back to when it is answered with KEY_2.
	 */
	int returnState;

	public PuzzleCanvas() {
	}

	public PuzzleCanvas(GameCanvas game) {
		super(game);
		this.game = game;
		// Centres the board horizontally and puts it 15 pixels below the vertical centre. For
		// example, screenWidth 240 gives boardX (240 - 189) / 2 = 25.
		boardX = (screenWidth - 189) / 2;
		boardY = (screenHeight - 189) / 2 + 15;
		handPieces = new int[6];
		turn = 1;
		resetGame();

		// sceneBuffer is built after resetGame has run. Only drawPieces uses it, while drawing.
		sceneBuffer = Image.createImage(40, 40);
		bufferGraphics = sceneBuffer.getGraphics();

		// Only allocated here. drawBackground paints it when first used.
		backgroundImage = Image.createImage(screenWidth, screenHeight);
	}

	/**
	 * Returns the board and round to a fresh start. The tutorial branch lays out both sides at
	 * fixed cells and opens the first dialogue line, then returns. Otherwise it picks a random
	 * script, refills side 1's hand and enters placement state 1.
	 */
	public void resetGame() {
		// When stage is 10, side 1 (the human) is set to move first.
		if (stage == 10)
			turn = 1;
		clearBoard();
		resetRound();
		initLevel();
		// With isTutorial set, arrangeBlocks uses slot index 0 on every pass, so both sides get
		// the same layout every time. The first line's length starts the typewriter.
		if (isTutorial) {
			arrangeBlocks(1);
			arrangeBlocks(0);
			setState(14);
			this.tutorialLines = game.loadTextLines("ghost");
			this.lineLength = this.tutorialLines[0].length();
			return;
		}

		clearHints();
		scriptStep = 0;
		// Picks which scripted opening the computer plays. The value must stay below 6, the number
		// of rows in scriptStartCells.
		scriptIndex = randomRange(0, 6);
		scriptPos = 0;
		for (int i = 0; i < 6; i++) {
			scriptCells[i] = scriptStartCells[scriptIndex][i];
		}
		this.cursorX = 2;
		this.cursorY = 4;
		// The saved cursor starts at (3, 4), so after the computer's first move prepareMove puts
		// the human cursor there.
		if (gameMode == MODE_VS_COMPUTER) {
			this.savedCursorX = 3;
			this.savedCursorY = 4;
		}
		if (gameMode == MODE_TWO_PLAYER) {
			turn = 1;
			playerCursor[0] = 31;
			playerCursor[1] = 10;
		}
		activePlayer = 0;
		eatenPiece = 5;
		// Gives side 1 the values 2, 3, 2, 3, 2, 3: three angels and three devils.
		for (int i = 0; i < 6; i++) {
			handPieces[i] = 2 + handKinds[i];
		}

		handCount = 6;
		placingSide = 1;
		nextState = 0;
		aiWaitStart = 0L;
		cornerIndex = 0;
		setState(1);
		// hintShown is set just before it is tested, so each two-player reset adds to
		// arrangeRounds. The first reset of a pair stays in placement state 1, and the second sets
		// the counter back to 0 and enters SCREEN_PLAY.
		if (gameMode == MODE_TWO_PLAYER) {
			hintShown = true;
			if (hintShown) {
				lastInputTime = System.currentTimeMillis();
				setState(1);
				arrangeRounds++;
				if (arrangeRounds == 2) {
					arrangeRounds = 0;
					hintShown = false;
					setState(SCREEN_PLAY);
				}
			} else {
				setState(SCREEN_PLAY);
			}
		}
		resultIndex = 0;
		lastAnimTime = 0L;
		waitStart = 0L;
		turnCount = 0;
		placementDone = false;
		exitsSealed = false;
		isControlling = false;
		showExits = false;
		// In state 1, keyIgnored treats KEY_POUND as placing the whole hand at random, so this
		// skips manual placement.
		if (gameMode == MODE_VS_COMPUTER && autoSkill) {
			handleKey(KEY_POUND);
		}
	}

	/**
	 * Gives every row the values [10, 5, 5, 5, 5, 5, 10], then overwrites the four corners with
	 * 11. For example, place[0][0] becomes 11, place[2][0] becomes 10 and place[3][3] becomes 5.
	 */
	public void clearBoard() {
		for (int i = 0; i < 6; i++) {
			for (int j2 = 0; j2 < 7; j2++) {
				if (j2 != 0 && j2 != 6) {
					place[i][j2] = 5;
				} else {
					place[i][j2] = 10;
				}
				if ((i == 0 && j2 == 0) || (i == 0 && j2 == 6) || (i == 5 && j2 == 0) || (i == 5 && j2 == 6)) {
					place[i][j2] = 11;
				}
			}
		}
		// Capture tallies and placement counts belong to a board, so they are cleared together
		// with it.
		for (int i = 0; i < 2; i++) {
			outAngel[i] = 0;
			outDevil[i] = 0;
			placedCount[i] = 0;
		}
	}

	/**
	 * Called once per tick. It always returns 100. The order is: transitions, the notification
	 * timer, the result animation, the pending-result guard, and then a switch on screenId.
	 */
	public int getResultCode() {
		// During the round intro and start screens only the transition advances. No game logic
		// runs.
		if (screenId == SCREEN_ROUND_INTRO || screenId == SCREEN_ROUND_START) {
			updateTransition();
			return 100;
		}
		// A notification shows for about a second. While a result animation plays, resultIndex is
		// kept so the result banner stays up.
		if (resultIndex > 0) {
			// Stamps the time when the notification first appears. Setting it back to 0 below
			// re-arms the stamp.
			if (lastAnimTime == 0L) {
				lastAnimTime = System.currentTimeMillis();
			}
			// The notification stays up on screen 11 and on the result screen. Elsewhere it clears
			// after 1000 ms, but only when no result animation is running.
			if (screenId != 11 && screenId != SCREEN_RESULT && System.currentTimeMillis() - lastAnimTime > 1000L) {
				if (resultAnim < 1) {
					resultIndex = 0;
				}
				lastAnimTime = 0L;
			}
		}

		// The result animation plays for 9 blink ticks before the round is finished. Values 1 and
		// 3 (three devils lost) also flip turn; both paths go to SCREEN_RESULT.
		if (resultAnim > 0) {
			if (blinkTicks > 8) {
				if (resultAnim != 1 && resultAnim != 3) {
					finishRound(roundResult);
					nextState = SCREEN_RESULT;
				} else {
					finishRound(roundResult);
					nextState = SCREEN_RESULT;
					turn = 1 - turn;
				}
				resultPending = false;
				resultAnim = 0;
				return 100;
			}
			return 100;
		}

		// Holds every screen while a result is waiting on its animation.
		if (resultPending) {
			return 100;
		}
		switch (screenId) {
		// A short pause of two blink ticks after two-player placement, then state 3 shows the
		// start prompt.
		case 2:
			if (blinkTicks >= 2) {
				setState(3);
			}
			break;
		// Move animation. Each tick the drag grows, and once it covers a cell the move is settled.
		case 4:
			applyDrag();
			// Example: with the cursor one column right of the selection, dragX goes 9, 18, 27, so
			// the animation ends on the third tick.
			if (Math.abs(this.dragX) < 27 && Math.abs(this.dragY) < 27) {
				break;
			}
			// A capture goes to state 5 instead of finishing the move. pulseTicks restarts so the
			// capture marker animates from its first frame.
			if (eatenPiece != 5) {
				setState(5);
				playSound(35);
				pulseTicks = 0;
				break;
			}
			// After the computer's move lands, the bottom exits that onSkillEnd had walled are
			// reopened.
			if (gameMode == MODE_VS_COMPUTER && turn == 1 && exitsSealed) {
				// place[5][0] and place[5][6] become exits again, matching the reset done by
				// clearBoard.
				exitsSealed = false;
				exitsReopening = true;
				wobbleTicks = 0;
				place[5][0] = 11;
				place[5][6] = 11;
			}
			// Settles the move: counts the turn, clears eatenPiece and picks the next screen.
			prepareMove();
			// Some tutorial steps chain into another scripted move (13), and others return to the
			// dialogue (14).
			if (isTutorial) {
				if (tutorialStep == 9 || tutorialStep == 15 || tutorialStep == 16 || tutorialStep == 17 || tutorialStep == 18
						|| tutorialStep == 19) {
					setState(13);
				} else if (tutorialStep == 5 || tutorialStep == 13 || tutorialStep == 20) {
					setState(14);
				}
			}
			break;
		// Capture: waits 4 pulse ticks, then starts the effect by setting shakeTicks back to 0.
		// The effect lasts until shakeTicks passes 29 for side 0's pieces and in two-player, or
		// reaches 19 for the human's piece in MODE_VS_COMPUTER.
		case 5:
			if (pulseTicks >= 4) {
				// On the first pass the effect starts, and the move is settled on a later tick.
				if (!effectPlaying) {
					effectPlaying = true;
					shakeTicks = 0;
					break;
				}
				// 19 ticks covers the ten rows of capturePoses (shakeTicks / 2 from 0 to 9) drawn
				// by drawEffect for a human piece.
				if (gameMode == MODE_VS_COMPUTER && eatenPiece / 2 == 0 && shakeTicks > 29) {
					effectPlaying = false;
					eatenPiece = 5;
				} else if (gameMode == MODE_VS_COMPUTER && eatenPiece / 2 == 1 && shakeTicks >= 19) {
					effectPlaying = false;
					eatenPiece = 5;
				} else {
					if (gameMode != MODE_TWO_PLAYER || shakeTicks <= 29) {
						break;
					}
					effectPlaying = false;
					eatenPiece = 5;
				}
				// After the effect, the move is settled. On side 0's turn, the loss check runs
				// straight away.
				effectPlaying = false;
				prepareMove();
				if (isTutorial && (tutorialStep == 7 || tutorialStep == 10)) {
					setState(14);
				}
				if (turn == 0) {
					endTurnIfDone();
				}
			}
			break;
		// Sealing animation. On its sixth wobble tick the bottom exits become walls, which the
		// reopening in state 4 reverses.
		case 6:
			if (wobbleTicks == 6) {
				exitsSealed = true;
				setState(SCREEN_PLAY);
				place[5][0] = 10;
				place[5][6] = 10;
			}
			break;
		// Spin shown for a bonus turn. After 10 ticks play resumes paused with turn 0, and
		// bonusTurn is cleared.
		case 8:
			if (spinTicks > 9) {
				setPaused(true);
				setState(SCREEN_PLAY);
				turn = 0;
				if (bonusTurn) {
					bonusTurn = false;
					spinTicks = 0;
				}
			}
			break;
		// Devil hand at an exit. The sound plays on pulse tick 1. After 6 ticks the round is
		// finished, with resultIndex 1 when roundResult is 0 and 2 otherwise. The tutorial returns
		// to the dialogue after 3 ticks.
		case 11:
			if (pulseTicks > 3) {
				if (isTutorial) {
					setState(14);
					break;
				}
				if (pulseTicks > 6) {
					finishRound(roundResult);
					if (roundResult == 0) {
						resultIndex = 1;
						break;
					}
					resultIndex = 2;
				}
				break;
			}
			if (pulseTicks == 1) {
				playSound(36);
			}
			break;
		// Two-player handover, run when blinkTicks is 1: loss check, cursor moved to the next
		// player's last cell, then activePlayer swaps.
		case 12:
			if (blinkTicks == 1) {
				endTurnIfDone();
				if (gameMode == MODE_TWO_PLAYER && placementDone) {
					this.cursorX = playerCursor[1 - activePlayer] % 7;
					this.cursorY = playerCursor[1 - activePlayer] / 7;
					System.out.println(activePlayer + "\u6280\u6cfc\u77aa X : " + this.cursorX + ", Y:" + this.cursorY);
				}
				// With a result pending, the players are not swapped, so the result screen shows
				// the current player.
				if (nextState != SCREEN_RESULT) {
					if (swapWaitStart == 0L) {
						swapWaitStart = System.currentTimeMillis();
					}
					blinkTicks = 0;
					// Setting blinkTicks to 0 above lets this block run again when it next reads
					// 1. With sortPending set, the swap waits until 500 ms have passed.
					if (sortPending && System.currentTimeMillis() - swapWaitStart <= 500L) {
						break;
					}
					swapWaitStart = 0L;
					activePlayer = 1 - activePlayer;
					if (hintShown) {
						lastInputTime = System.currentTimeMillis();
						setState(1);
						arrangeRounds++;
						if (arrangeRounds == 2) {
							arrangeRounds = 0;
							hintShown = false;
							setState(SCREEN_PLAY);
						}
						break;
					}
					setState(SCREEN_PLAY);
				}
			}
			break;
		// Scripted tutorial move: 500 ms after the last step, the preset source and destination
		// for this tutorialStep are loaded. tryMovePiece accepts them because the tutorial skips
		// the hint check. The move then animates, and the step advances.
		case 13:
			if (System.currentTimeMillis() - stepStart > 500L) {
				if (tutorialStep == 8) {
					turn = 0;
					this.selectedX = 2;
					this.selectedY = 1;
					this.cursorX = 3;
					this.cursorY = 1;
				} else if (tutorialStep == 9) {
					this.selectedX = 3;
					this.selectedY = 2;
					this.cursorX = 3;
					this.cursorY = 1;
				} else if (tutorialStep == 12) {
					turn = 0;
					this.selectedX = 4;
					this.selectedY = 0;
					this.cursorX = 4;
					this.cursorY = 1;
				} else if (tutorialStep == 14) {
					turn = 0;
					this.selectedX = 2;
					this.selectedY = 0;
					this.cursorX = 2;
					this.cursorY = 1;
				} else if (tutorialStep == 15) {
					turn = 1;
					this.selectedX = 4;
					this.selectedY = 2;
					this.cursorX = 5;
					this.cursorY = 2;
				} else if (tutorialStep == 16) {
					turn = 0;
					this.selectedX = 4;
					this.selectedY = 1;
					this.cursorX = 4;
					this.cursorY = 2;
				} else if (tutorialStep == 17) {
					turn = 1;
					this.selectedX = 5;
					this.selectedY = 2;
					this.cursorX = 5;
					this.cursorY = 1;
				} else if (tutorialStep == 18) {
					turn = 0;
					this.selectedX = 4;
					this.selectedY = 2;
					this.cursorX = 4;
					this.cursorY = 3;
				} else if (tutorialStep == 19) {
					turn = 1;
					this.selectedX = 5;
					this.selectedY = 1;
					this.cursorX = 5;
					this.cursorY = 0;
				} else if (tutorialStep == 22) {
					turn = 1;
					this.selectedX = 5;
					this.selectedY = 0;
					this.cursorX = 6;
					this.cursorY = 0;
				}
				// Steps not listed above reuse the cells left by the previous step.
				tryMovePiece(this.selectedX, this.selectedY, this.cursorX, this.cursorY);
				setState(4);
				tutorialStep++;
				stepStart = System.currentTimeMillis();
			}
			break;
		// Normal play. A pause runs until shakeTicks passes 41. After that, the tutorial resumes
		// its script.
		case SCREEN_PLAY:
			if (pauseActive) {
				if (shakeTicks <= 41) {
					break;
				}
				setPaused(false);
				if (isTutorial) {
					setState(13);
					break;
				}
			}
			// Two-player: after side 1 has placed its pieces, sortPending sends play back to
			// placement state 1 for side 0.
			if (gameMode == MODE_TWO_PLAYER && sortPending) {
				setState(1);
				System.out.println("notSort =======> " + sortPending);
				sortPending = false;
				break;
			}
			// Computer turn. It waits HOLD_DELAY_MS (200 ms), measured from the first tick of the
			// turn, before choosing a move.
			if (turn == 0) {
				if (aiWaitStart == 0L) {
					aiWaitStart = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - aiWaitStart < HOLD_DELAY_MS) {
					break;
				}
				aiWaitStart = 0L;
				// isAiDone runs aiMove. While no human piece is within 5 steps of its goal, aiMove
				// leaves the move to the script, and advanceSequence makes it. Otherwise aiMove
				// has already moved and set scriptStep to -1, so advanceSequence does nothing.
				if (gameMode == MODE_VS_COMPUTER) {
					if (!isAiDone()) {
						advanceSequence();
					} else {
						this.scriptStep = -1;
					}
					setState(4);
				}
				// When the game is not over, MODE_VS_COMPUTER passes the turn back to the human
				// here. It is set in the same tick as the move, so drawBoard draws the moving
				// piece hidden.
				if (endTurnIfDone() || gameMode != MODE_VS_COMPUTER) {
					break;
				}
				turn = 1;
				break;
			}
			// On the human's turn, and in two-player, each tick only checks whether the side to
			// move has lost.
			endTurnIfDone();
			break;
		default:
			break;
		}
		return 100;
	}

	/**
	 * Draws the capture tallies to the right of the board: angels at x + 166 (clip x 14) and
	 * devils at x + 182 (clip x 0), 15 pixels apart. Each result animation blinks its own tally or
	 * shows a panel with the lost pieces.
	 */
	public void drawHandPieces() {
		if (resultAnim == 1) {
			if (getPulseFrame(2) == 0) {
				for (int i = 0; i < outDevil[0]; i++) {
					game.drawImageClip(game.ghostImages[18], boardX + 162 + 20, 54 + boardY + 20 + i * 15, 0, 0, 14, 14);
				}
			}
			for (int i = 0; i < outAngel[0]; i++) {
				game.drawImageClip(game.ghostImages[18], boardX + 162 + 4, 54 + boardY + 20 + i * 15, 14, 0, 14, 14);
			}
		} else if (resultAnim == 2) {
			if (getWobbleFrame(2) == 0) {
				for (int i = 0; i < outAngel[0]; i++) {
					game.drawImageClip(game.ghostImages[18], boardX + 162 + 4, 54 + boardY + 20 + i * 15, 14, 0, 14, 14);
				}
			}
			for (int i = 0; i < outDevil[0]; i++) {
				game.drawImageClip(game.ghostImages[18], boardX + 162 + 20, 54 + boardY + 20 + i * 15, 0, 0, 14, 14);
			}
		} else if (resultAnim == 3) {
			game.drawPanel(-15 + boardX + 6 + 54, boardY + 6 + 54, game.ghostImages[15].getWidth() * 4 + 12,
					game.ghostImages[15].getHeight() + 24, 0x920055);
			if (getPulseFrame(2) == 0) {
				for (int i = 0; i < outDevil[1]; i++) {
					graphics.drawImage(game.ghostImages[15], -3 + boardX + 6 + 54 + i * 27, -3 + boardY + 6 + 54 + 14, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else if (resultAnim == 4) {
			game.drawPanel(-15 + boardX + 6 + 54, boardY + 6 + 54, game.ghostImages[15].getWidth() * 4 + 12,
					game.ghostImages[15].getHeight() + 24, 0x920055);
			if (getPulseFrame(2) == 0) {
				for (int i = 0; i < outAngel[1]; i++) {
					graphics.drawImage(game.ghostImages[16], -3 + boardX + 6 + 54 + i * 27, -3 + boardY + 6 + 54 + 14, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// MODE_VS_COMPUTER shows side 0's tallies, except during animations 1 and 2, which drew
		// them above. Two-player shows the counts of the activePlayer index.
		if (gameMode == MODE_VS_COMPUTER) {
			if (resultAnim != 1 && resultAnim != 2) {
				for (int i = 0; i < outDevil[0]; i++) {
					game.drawImageClip(game.ghostImages[18], boardX + 162 + 20, 54 + boardY + 20 + i * 15, 0, 0, 14, 14);
				}
				for (int i = 0; i < outAngel[0]; i++) {
					game.drawImageClip(game.ghostImages[18], boardX + 162 + 4, 54 + boardY + 20 + i * 15, 14, 0, 14, 14);
				}
			}
		} else {
			for (int i = 0; i < outDevil[activePlayer]; i++) {
				game.drawImageClip(game.ghostImages[18], boardX + 162 + 20, 54 + boardY + 20 + i * 15, 0, 0, 14, 14);
			}
			for (int i = 0; i < outAngel[activePlayer]; i++) {
				game.drawImageClip(game.ghostImages[18], boardX + 162 + 4, 54 + boardY + 20 + i * 15, 14, 0, 14, 14);
			}
		}
	}

	/**
	 * Capture effect centred on the cursor cell. A human piece in MODE_VS_COMPUTER plays
	 * capturePoses. Every other capture repeats a five-frame cycle three times over shakeTicks 0
	 * to 29.
	 */
	public void drawEffect() {
		int poseOffset = 0;
		// In MODE_VS_COMPUTER, eatenPiece / 2 == 1 means a human piece was eaten. capturePoses is indexed by
		// shakeTicks / 2, which must stay at 9 or below; the return below enforces that.
		if (gameMode == MODE_VS_COMPUTER && eatenPiece / 2 == 1) {
			// For a captured angel, rows 2 to 7 use the image two indexes later.
			if (eatenPiece % 2 == 0 && shakeTicks / 2 > 1 && shakeTicks / 2 < 8) {
				poseOffset = 2;
			}
			if (shakeTicks / 2 > 9)
				return;
			graphics.drawImage(game.ghostAniImages[capturePoses[shakeTicks / 2][0] + poseOffset],
					-3 + boardX + 6 + this.cursorX * 27 + capturePoses[shakeTicks / 2][1],
					-5 + boardY + 6 + cursorY * 27 + capturePoses[shakeTicks / 2][2], Graphics.TOP | Graphics.LEFT);
		} else {
			// Frame for the middle of the cycle: index 2 for devils and 5 for angels, with the
			// next index following.
			int cardType;
			if (eatenPiece % 2 == 1) {
				cardType = 2;
			} else {
				cardType = 5;
			}
			// Each frame lasts 2 ticks, and the pattern repeats every 10 ticks. For example,
			// shakeTicks 14 falls in the third frame of the second cycle.
			switch (shakeTicks) {
			case 0:
			case 1:
			case 10:
			case 11:
			case 20:
			case 21:
				graphics.drawImage(game.ghostAniImages[0], -3 + boardX + 6 + this.cursorX * 27, -5 + boardY + 6 + cursorY * 27 + 4,
						Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
			case 3:
			case 12:
			case 13:
			case 22:
			case 23:
				graphics.drawImage(game.ghostAniImages[1], -3 + boardX + 6 + this.cursorX * 27 - 14, -5 + boardY + 6 + cursorY * 27 + 4,
						Graphics.TOP | Graphics.LEFT);
				break;
			case 4:
			case 5:
			case 14:
			case 15:
			case 24:
			case 25:
				graphics.drawImage(game.ghostAniImages[cardType], -3 + boardX + 6 + this.cursorX * 27 + 15 - 28,
						-5 + boardY + 6 + cursorY * 27 + 4 - 39, Graphics.TOP | Graphics.LEFT);
				break;
			case 6:
			case 7:
			case 16:
			case 17:
			case 26:
			case 27:
				graphics.drawImage(game.ghostAniImages[cardType + 1], -3 + boardX + 6 + this.cursorX * 27 - 2,
						-5 + boardY + 6 + cursorY * 27 + 4 - 37, Graphics.TOP | Graphics.LEFT);
				break;
			case 8:
			case 9:
			case 18:
			case 19:
			case 28:
			case 29:
				graphics.drawImage(game.ghostAniImages[4], -3 + boardX + 6 + this.cursorX * 27 - 2, -5 + boardY + 6 + cursorY * 27 + 4 - 8,
						Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Settles every move. It counts the turn, clears the capture, returns to SCREEN_PLAY and picks
	 * a follow-up by mode. The nextState check comes last, so an exit or result overrides the spin
	 * (8) or the handover (12).
	 */
	public void prepareMove() {
		turnCount++;
		eatenPiece = 5;
		setState(SCREEN_PLAY);
		this.dragX = 0;
		this.dragY = 0;
		// The human's turn in MODE_VS_COMPUTER begins with the cursor where the human last moved.
		if (gameMode == MODE_VS_COMPUTER && turn == 1) {
			this.cursorX = this.savedCursorX;
			this.cursorY = this.savedCursorY;
		} else if (gameMode == MODE_VS_COMPUTER && turn == 0 && bonusTurn) {
			bonusTurn = false;
			setState(8);
			playSound(13);
			spinTicks = 0;
		} else if (gameMode == MODE_TWO_PLAYER && nextState != SCREEN_RESULT) {
			blinkTicks = 0;
			setState(12);
		}
		if (nextState == 11 || nextState == SCREEN_RESULT) {
			pulseTicks = 0;
			setState(nextState);
		}
	}

	/**
	 * Adds 9 pixels per tick in the direction from the selected cell to the cursor. For example,
	 * selected (2, 3) with cursor (2, 4) gives dragY 9, 18, 27.
	 */
	public void applyDrag() {
		this.dragX += (this.cursorX - this.selectedX) * 9;
		this.dragY += (cursorY - selectedY) * 9;
	}

	/**
	 * The side to move loses when it has lost 3 devils. It wins when 3 of its angels have been
	 * taken out. In MODE_VS_COMPUTER the result plays an animation (resultAnim) first; the round is finished
	 * directly only when resultAnim is still 0.
	 */
	public boolean endTurnIfDone() {
		// Checks only the side whose turn it is, so after a move the loss of the side that has
		// just been handed the turn is what gets detected.
		if (outDevil[turn] == 3) {
			if (gameMode == MODE_TWO_PLAYER) {
				roundResult = 0;
				// In two-player, activePlayer and loseIndex take the index of the side not on
				// turn, and the round ends at once because resultAnim is not set in this branch.
				activePlayer = turn == 1 ? 0 : 1;
				loseIndex = activePlayer;
				resultIndex = activePlayer + 1;
			} else {
				// Example: turn 1 (human) has lost three devils, giving roundResult 0, resultIndex
				// 1 and resultAnim 3.
				roundResult = 1 - turn;
				resultIndex = 2 - turn;
				if (turn == 0) {
					resultAnim = 1;
				} else {
					resultAnim = 3;
				}
				blinkTicks = 0;
				resultPending = true;
			}
			if (resultAnim == 0) {
				finishRound(roundResult);
				nextState = SCREEN_RESULT;
				turn = 1 - turn;
			}
			return true;
		}
		// Losing three angels: roundResult follows turn. For example, turn 0 gives roundResult 0,
		// resultIndex 1 and resultAnim 2.
		if (outAngel[turn] == 3) {
			if (gameMode == MODE_TWO_PLAYER) {
				roundResult = 0;
				resultIndex = turn + 1;
				loseIndex = turn;
				System.out.println("turn ============> " + turn);
			} else {
				roundResult = turn;
				resultIndex = turn + 1;
				if (turn == 0) {
					resultAnim = 2;
				} else {
					resultAnim = 4;
				}
				blinkTicks = 0;
				resultPending = true;
			}
			if (resultAnim == 0) {
				finishRound(roundResult);
				nextState = SCREEN_RESULT;
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws a frame in layers: background; the start prompt on its own in state 3; placement bar;
	 * board; exit eyes; tallies; one overlay chosen by screenId; capture effect; tutorial label;
	 * soft keys; bottom bar. Later calls draw on top.
	 */
	public void applyFont() {
		drawBackground();

		System.out.println("gameState:" + screenId);
		// State 3 shows only the start prompt over the background and stops there.
		if (screenId == 3) {
			game.drawPanel(centerX - 50, centerY - 40, 100, 60, 0x920055);
			graphics.setColor(0xffffff);
			game.drawStringTopCenter("开始", 0, -25);
			game.drawStringTopCenter("按确定键", 0, -10);
			return;
		}
		if (screenId == 1 || pendingScreen == 1) {
			System.out.println("HELLODFJLF:LJDL");
			drawPlacementBar();
		}
		drawBoard();

		// Sealed exits hold the frame at eyeFrames[6], the last frame that drawBanner shows while
		// sealing.
		if (exitsSealed) {
			game.drawImageClip(game.ghostImages[27], boardX + 6 + 0 + 10, boardY + 6 + 135 - 14, eyeFrames[6] * 11, 0, 11, 40);
			game.drawImageClip(game.ghostImages[27], boardX + 6 + 135 + 22, boardY + 6 + 135 - 14, eyeFrames[6] * 11 + 55, 0, 11, 40);
		}

		if (exitsReopening) {
			drawBanner();
		}
		drawHandPieces();
		// The cursor and hints are shown during placement or on a turn the local player controls,
		// and only when no result animation is running.
		if (screenId == 1 || (resultAnim == 0 && screenId == SCREEN_PLAY && (turn == 1 || gameMode == MODE_TWO_PLAYER))) {
			drawPieces();
		} else if (screenId == 6) {
			drawBanner();
		} else if (screenId == 8 && turn == 0) {
			game.drawStoneIcon(-3 + boardX + 6 + cursorX * 27, -5 + boardY + 6 + cursorY * 27, spinTicks);
		} else if (screenId == 11) {
			drawDevilHand();
		} else if (screenId == 14) {
			drawDialogue();
		} else if (screenId == 15) {
			drawExitPrompt();
		} else if (screenId == 16) {
			drawRestartPrompt();
		}
		if (effectPlaying) {
			drawEffect();
		}
		if (isTutorial && screenId == 14) {
			game.drawOutlinedString("退出教程", GameCanvas.screenWidth - GameCanvas.font.stringWidth("退出教程"),
					GameCanvas.screenHeight - GameCanvas.font.getHeight(), 255, 0xffffff, 0);
		}
		if (screenId == SCREEN_PAUSE_PICTURE || screenId == SCREEN_MENU || screenId == SCREEN_SETTINGS || screenId == SCREEN_HELP) {
			drawSoftKeys(labelMode);
		}
		if (screenId != 1) {
			drawBottomBar();
		}
	}

	/**
	 * Animates the devil hand at exit cornerIndex. Image 32 is used for the bottom exits in
	 * MODE_VS_COMPUTER, and image 31 otherwise.
	 */
	public void drawDevilHand() {
		int imageIndex = 31;
		if (cornerIndex > 1 && gameMode == MODE_VS_COMPUTER) {
			imageIndex = 32;
		}

		// Even corner indexes are the left-hand exits, drawn 2 pixels further left than the
		// right-hand ones.
		if (cornerIndex % 2 == 0) {
			game.drawImageClip(game.ghostImages[19], -7 + boardX + 6 + 27 * cornerCells[cornerIndex][0],
					-6 + boardY + 6 + 27 * cornerCells[cornerIndex][1], 28 * getPulseFrame(3), 0, 28, 32);
		} else {
			game.drawImageClip(game.ghostImages[19], -5 + boardX + 6 + 27 * cornerCells[cornerIndex][0],
					-6 + boardY + 6 + 27 * cornerCells[cornerIndex][1], 28 * getPulseFrame(3), 0, 28, 32);
		}
		// The second sprite plays three 20-pixel frames while pulseTicks counts 0 to 2.
		if (pulseTicks < 3) {
			game.drawImageClip(game.ghostImages[imageIndex], boardX + 6 - 3 + 27 * cornerCells[cornerIndex][0],
					-1 + boardY + 6 + 27 * cornerCells[cornerIndex][1], pulseTicks * 20, 0, 20, 20);
		}
	}

	/**
	 * Draws the dialogue box and the current tutorial line, revealed one more character per call.
	 */
	public void drawDialogue() {
		game.drawButton(10, screenHeight - this.game.charImages[0].getHeight() - 68, screenWidth - 30, 70, Graphics.TOP
				| Graphics.LEFT, 0);
		// Left margin that centres 17 characters in the box, never below 0. For example,
		// screenWidth 240 with fontCharWidth 12 gives (240 - 30 - 204) / 4 = 1.
		int spaceToDraw = (screenWidth - 30 - 17 * GameCanvas.fontCharWidth) / 4;
		if (spaceToDraw < 0) {
			spaceToDraw = 0;
		}

		game.drawWrappedString(this.graphics, tutorialLines[guideTab].substring(0, this.typedLength), 10, 17, spaceToDraw + 17,
				screenHeight - this.game.charImages[0].getHeight() - 60, 0, 0);
		this.typedLength++;
		if (this.typedLength >= this.lineLength) {
			this.typedLength = this.lineLength;
		}
		// On screens shorter than 240 pixels, the piece panel is raised by the missing height.
		int s = 0;
		if (screenHeight < 240) {
			s = 240 - screenHeight;
		}
		// Tutorial steps 2 and 3 show three piece images, index 16 and then 15 (18 minus the
		// step).
		if (tutorialStep == 2 || tutorialStep == 3) {
			game.drawPanel(-15 + boardX + 6 + 54, boardY + 6 + 54 - s - 10, game.ghostImages[15].getWidth() * 4 + 12,
					game.ghostImages[15].getHeight() + 24, 0x920055);
			for (int i = 0; i < 3; i++) {
				graphics.drawImage(game.ghostImages[18 - tutorialStep], -3 + boardX + 6 + 54 + i * 27, -3 + boardY + 6 + 54 + 14 - s - 10,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * The exit-tutorial prompt. keyIgnored reads KEY_1 and KEY_2 while screenId is 15.
	 */
	public void drawExitPrompt() {
		game.drawButton(10, screenHeight - this.game.charImages[0].getHeight() - 58, 140, 56, Graphics.TOP | Graphics.LEFT, 0);

		graphics.setColor(0);
		graphics.drawString("要退出教程吗?", 25, screenHeight - this.game.charImages[0].getHeight() - 29 - 11 - 5, Graphics.TOP
				| Graphics.LEFT);
		graphics.drawString("1.是 2.否", 30, screenHeight - this.game.charImages[0].getHeight() - 12 - 11, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The restart prompt. KEY_1 restarts the tutorial, and KEY_2 leaves it once tutorialStep has
	 * reached 23.
	 */
	public void drawRestartPrompt() {
		game.drawButton(10, screenHeight - this.game.charImages[0].getHeight() - 58, 150, 56, Graphics.TOP | Graphics.LEFT, 0);

		graphics.setColor(0);
		graphics.drawString("重新开始教程吗?", 23, screenHeight - this.game.charImages[0].getHeight() - 29 - 8 - 8, Graphics.TOP
				| Graphics.LEFT);
		graphics.drawString("1.是 2.否", 23, screenHeight - this.game.charImages[0].getHeight() - 12 - 11, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Exit eye animation for both bottom exits. Sealing shows eyeFrames 1 to 6 for wobbleTicks 1
	 * to 6. Reopening adds 6 and also draws tick 0, so it shows eyeFrames 6 to 12.
	 */
	public void drawBanner() {
		// Example: reopening at wobbleTicks 3 reads eyeFrames[9] = 3, so the left eye clips at x
		// 33 and the right eye at x 88.
		int frameOffset = exitsReopening ? 6 : 0;

		switch (wobbleTicks) {
		case 0:
			if (!exitsReopening) {
				break;
			}
			// falls through while the exits reopen
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			game.drawImageClip(game.ghostImages[27], boardX + 6 + 0 + 10, boardY + 6 + 135 - 14, eyeFrames[wobbleTicks + frameOffset] * 11, 0, 11, 40);
			game.drawImageClip(game.ghostImages[27], boardX + 6 + 135 + 22, boardY + 6 + 135 - 14, eyeFrames[wobbleTicks + frameOffset] * 11 + 55, 0, 11,
					40);
			if (exitsReopening && wobbleTicks == 6) {
				exitsReopening = false;
			}
			break;
		default:
			break;
		}

		// Sparkle images 28 to 30 cycle with wobbleTicks % 3 for ticks 0 to 5. They are skipped on
		// the first reopening frame.
		if (wobbleTicks < 6) {
			if (exitsReopening && wobbleTicks == 0) {
				return;
			}
			graphics.drawImage(game.ghostImages[28 + wobbleTicks % 3], boardX + 6 + 0 + 5, boardY + 6 + 135 - 12, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(game.ghostImages[28 + wobbleTicks % 3], boardX + 6 + 135 + 5, boardY + 6 + 135 - 12, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Placement bar: blinks the selected hand piece and shows arrows while both kinds can still be
	 * chosen.
	 */
	public void drawPlacementBar() {
		game.drawPanel(centerX - 35 + 5, screenHeight - 37, 70, 36, 0x9396a5);
		if (getBlinkFrame(2) == 0) {
			// 16 - value % 2 picks image 16 for an angel (even) and 15 for a devil (odd).
			graphics.drawImage(game.ghostImages[16 - handPieces[handIndex] % 2], centerX + 5, screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (placedCount[0] != 3 && placedCount[1] != 3) {
			game.drawImageClip(game.commonImages[15], centerX - 43 + 5, screenHeight - 28, 0, 0, 18, 18);
			game.drawImageClip(game.commonImages[15], centerX + 25 + 5, screenHeight - 28, 18, 0, 18, 18);
		}
	}

	/**
	 * Blits the cached background, then draws the parts that change: the placement corner image,
	 * the empty tally slots and the placement banner.
	 */
	public void drawBackground() {
		// i is the number of bottom tiles needed to span the screen width plus one. j2 is how many
		// side tiles fit in the upper half.
		int i = screenWidth / game.ghostImages[1].getWidth() + 1;
		int j2 = centerY / game.ghostImages[7].getHeight();

		// The static background, with its random stars, is drawn once into backgroundImage. Every
		// frame, the first too, blits it, so the star layout stays fixed until exitToMenu releases it.
		if (backgroundGraphics == null) {
			backgroundGraphics = backgroundImage.getGraphics();

			backgroundGraphics.setColor(0x000000);
			backgroundGraphics.fillRect(0, 0, screenWidth, screenHeight);

			// The stars are placed at random once, while the cache is painted, so they keep their
			// places from frame to frame.
			int q = randomRange(20, 40);
			for (int j2Idx = 0; j2Idx < q; j2Idx++) {
				backgroundGraphics.drawImage(game.ghostImages[randomRange(12, 15)], randomRange(0, screenWidth),
						randomRange(0, screenHeight), Graphics.TOP | Graphics.LEFT);
			}
			backgroundGraphics.drawImage(game.ghostImages[5], 8, 0, Graphics.TOP | Graphics.LEFT);
			backgroundGraphics.drawImage(game.ghostImages[7], 0, 0, Graphics.TOP | Graphics.LEFT);
			backgroundGraphics.drawImage(game.ghostImages[8], 0, game.ghostImages[7].getHeight(), Graphics.TOP | Graphics.LEFT);

			// MIDP anchors: 24 is TOP|RIGHT, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
			backgroundGraphics.drawImage(game.ghostImages[4], screenWidth, 0, 24);
			backgroundGraphics.drawImage(game.ghostImages[5], screenWidth - game.ghostImages[4].getWidth(), 0, 24);
			backgroundGraphics.drawImage(game.ghostImages[6], screenWidth - game.ghostImages[4].getWidth() - game.ghostImages[5].getWidth(), 0, 24);

			backgroundGraphics.drawImage(game.ghostImages[3], screenWidth, game.ghostImages[4].getHeight(), 24);
			for (int count = 0; count < j2; count++) {
				backgroundGraphics.drawImage(game.ghostImages[7], 0, screenHeight - count * game.ghostImages[7].getHeight(), 36);
				backgroundGraphics.drawImage(game.ghostImages[2], screenWidth, screenHeight - count * game.ghostImages[7].getHeight()
						- count * 5, 40);
			}

			for (int count = 0; count < i; count++) {
				backgroundGraphics.drawImage(game.ghostImages[1], count * game.ghostImages[1].getWidth(), screenHeight, 36);
			}

			// Board tiles cover rows 0 to 5 and columns 1 to 5; the wall columns get no tile.
			for (int r2 = 0; r2 < 6; r2++) {
				for (int r3 = 0; r3 < 5; r3++) {
					backgroundGraphics.drawImage(game.ghostImages[9], boardX + 27 + r3 * 27, boardY + r2 * 27, Graphics.TOP | Graphics.LEFT);
				}
			}
			backgroundGraphics.drawImage(game.ghostImages[10], 1 + boardX + 27, 1 + boardY, Graphics.TOP | Graphics.LEFT);
			backgroundGraphics.drawImage(game.ghostImages[10], 1 + boardX + 27 + 108, 1 + boardY, Graphics.TOP | Graphics.LEFT);
			backgroundGraphics.drawImage(game.ghostImages[11], 1 + boardX + 27, 1 + boardY + 135, Graphics.TOP | Graphics.LEFT);
			backgroundGraphics.drawImage(game.ghostImages[11], 1 + boardX + 27 + 108, 1 + boardY + 135, Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		drawSlots(turn == 1 ? 0 : 1);
		if (screenId == 1 || pendingScreen == 1) {
			graphics.drawImage(game.ghostImages[33], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}

		// Empty tally slots, three per kind, at the same positions where drawHandPieces draws the
		// captured pieces.
		graphics.drawImage(game.ghostImages[37], boardX + 162 + 4, 54 + boardY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(game.ghostImages[36], boardX + 162 + 20, 54 + boardY, Graphics.TOP | Graphics.LEFT);
		for (int count = 0; count < 3; count++) {
			graphics.drawImage(game.ghostImages[35], boardX + 162 + 4, 54 + boardY + 20 + count * 15, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(game.ghostImages[34], boardX + 162 + 20, 54 + boardY + 20 + count * 15, Graphics.TOP | Graphics.LEFT);
		}

		updateProgress();
		// The placement banner shows for TITLE_SHOW_MS after lastInputTime, which resetGame and
		// the handover set.
		if (screenId == 1 && System.currentTimeMillis() - lastInputTime < TITLE_SHOW_MS) {
			game.drawButton(0, screenHeight - this.game.charImages[0].getHeight() - 35, 80, 36, Graphics.TOP | Graphics.LEFT, 0);
			graphics.setColor(0);
			graphics.drawString("排列位置", 40, screenHeight - this.game.charImages[0].getHeight() - 25, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Draws the pieces in columns 1 to 5. During the move and capture states, the source and
	 * destination cells are drawn by special rules instead of drawCell.
	 */
	public void drawBoard() {
		for (int row = 0; row < 6; row++) {
			for (int col = 1; col < 6; col++) {
				// The moving piece is already written at its destination, so its image comes from
				// the cursor cell. When turn is 1 in MODE_VS_COMPUTER the computer is moving, and
				// the piece is drawn hidden (17).
				if (screenId == 4 && row == selectedY && col == this.selectedX) {
					int cardType = (place[cursorY][this.cursorX] % 2 == 0 ? 16 : 15);
					if (gameMode == MODE_VS_COMPUTER && turn == 1) {
						cardType = 17;
					}
					graphics.drawImage(game.ghostImages[cardType], this.dragX - 3 + boardX + 6 + col * 27, this.dragY - 3 + boardY + 6 + row * 27,
							Graphics.TOP | Graphics.LEFT);
				} else if (screenId == 4 && row == cursorY && col == this.cursorX) {
					// While the mover slides in, the destination shows the captured piece. A piece
					// captured by the human in MODE_VS_COMPUTER (turn 0) stays hidden.
					if (eatenPiece != 5) {
						int cardType = (eatenPiece % 2 == 0 ? 16 : 15);
						if (gameMode == MODE_VS_COMPUTER && turn == 0) {
							cardType = 17;
						}
						graphics.drawImage(game.ghostImages[cardType], -3 + boardX + 6 + col * 27, -3 + boardY + 6 + row * 27,
								Graphics.TOP | Graphics.LEFT);
					}
				} else if (screenId == 5 && row == cursorY && col == this.cursorX && eatenPiece != 5) {
					// Before the effect starts, the capture marker pulses on the cell: image 24
					// for a devil, and 22 or 23 for an angel depending on who captured it.
					if (!effectPlaying) {
						if (eatenPiece % 2 == 1) {
							game.drawImageClip(game.ghostImages[24], -3 + boardX + 6 + col * 27, -5 + boardY + 6 + row * 27,
									getPulseFrame(2) * 22, 0, 22, 24);
						} else if (gameMode == MODE_VS_COMPUTER && turn == 1) {
							game.drawImageClip(game.ghostImages[22], -4 + boardX + 6 + col * 27, -4 + boardY + 6 + row * 27,
									getPulseFrame(2) * 24, 0, 24, 23);
						} else {
							game.drawImageClip(game.ghostImages[23], -3 + boardX + 6 + col * 27, -5 + boardY + 6 + row * 27,
									getPulseFrame(2) * 22, 0, 22, 24);
						}
					}
				} else if (place[row][col] < 5) {
					drawCell(row, col);
				}
			}
		}
	}

	/**
	 * Draws one piece with its face or hidden image, with a rare one-pixel jitter when randomRange
	 * returns above 98.
	 */
	public void drawCell(int row, int col) {
		int q = 0;
		if (GameCanvas.randomRange(0, 100) > 98) {
			q = 1;
		}
		// Image 15 is a devil, 16 an angel and 17 a hidden piece.
		int cardType = 15;
		if (place[row][col] % 2 == 0) {
			cardType = 16;
		}
		// In two-player mode, a piece's kind is hidden unless isRevealed says so. In MODE_VS_COMPUTER the
		// computer's pieces (side 0) are always hidden.
		if (gameMode == MODE_TWO_PLAYER) {
			if (!isRevealed(row, col)) {
				cardType = 17;
			}
		} else if (place[row][col] / 2 == 0) {
			cardType = 17;
		}
		graphics.drawImage(game.ghostImages[cardType], q - 3 + boardX + 6 + col * 27, -3 + boardY + 6 + row * 27, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Two-player: player 0 sees side 1's kinds and player 1 sees side 0's. Side 0's pieces are
	 * also shown while side 0 is placing, in states 1 and 2.
	 */
	public boolean isRevealed(int row, int col) {
		return (screenId == 2 || screenId == 1) && placingSide == 0 && this.place[row][col] / 2 == 0
				|| activePlayer == 0 && this.place[row][col] / 2 == 1
				|| activePlayer == 1 && this.place[row][col] / 2 == 0;
	}

	/**
	 * Draws the interactive layer: the top exit markers for a selected angel, the hint squares and
	 * the blinking 30x30 cursor.
	 */
	public void drawPieces() {
		if (showExits) {
			game.drawImageClip(game.ghostImages[19], -7 + boardX + 6, -6 + boardY + 6, 28 * getPulseFrame(3), 0, 28, 32);
			game.drawImageClip(game.ghostImages[19], -5 + boardX + 6 + 162, -6 + boardY + 6 + 0, 28 * getPulseFrame(3), 0, 28, 32);

			game.drawImageClip(game.ghostImages[25], -13 + boardX + 6 + 27, -18 + boardY + 6, 0, 0, 11, 11);
			game.drawImageClip(game.ghostImages[25], 18 + boardX + 6 + 135, -18 + boardY + 6, 11, 0, 11, 11);

			graphics.drawImage(game.ghostImages[26], -6 + boardX + 6 + 27, -14 + boardY + 6, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(game.ghostImages[26], -5 + boardX + 6 + 135, -14 + boardY + 6, Graphics.TOP | Graphics.LEFT);
		}
		// Each hint is unpacked as column hints[i] % 7 and row hints[i] / 7.
		for (int i = 0; i < 4; i++) {
			if (hints[i] != -1) {
				bufferGraphics.setColor(0x4901ab);
				bufferGraphics.fillRect(0, 0, 27, 27);
				game.drawImageClip(sceneBuffer, -5 + boardX + 6 + 27 * (hints[i] % 7), -5 + boardY + 6 + 27 * (hints[i] / 7), 0, 0, 26, 26);
			}
		}

		game.drawImageClip(game.ghostImages[20], -7 + boardX + 6 + 27 * this.cursorX, -7 + boardY + 6 + 27 * cursorY, getBlinkFrame(2) * 30, 0,
				30, 30);
	}

	/**
	 * Runs one computer turn. It rebuilds both sides' threat distances, lets aiMove decide and, in
	 * most branches, move, then clears skippedCells for the next turn. It returns true when
	 * scriptStep is 6.
	 */
	public boolean isAiDone() {
		humanBlocks = 0;
		computerBlocks = 0;
		humanThreats = 0;
		computerThreats = 0;
		// The human side goes first, because aiMove compares humanDistances with
		// computerDistances.
		collectThreats(1);
		collectThreats(0);
		aiMove();
		for (int i = 0; i < 6; i++) {
			skippedCells[i] = 0;
		}
		if (this.scriptStep == 6) {
			return true;
		}
		return false;
	}

	/**
	 * Records the round result and corner, and arms state 11 through nextState. prepareMove enters
	 * that state after the move animation.
	 */
	public void startDevilAnim(int corner, int roundResult) {
		this.roundResult = roundResult;
		pulseTicks = 0;
		cornerIndex = corner;
		nextState = 11;
	}

	/**
	 * Steps a computer piece in rows 0 to 2, columns 4 and 5, one cell left.
	 */
	public boolean tryFreeBlockMove() {
		// Moves only when there are fewer computer pieces than human pieces in the left half of
		// rows 0-2. The chosen piece must not be in skippedCells.
		if (countPieces(0, 3, 0, 0) < countPieces(0, 3, 1, 0)) {
			for (int row = 0; row < 3; row++) {
				for (int col = 4; col < 6; col++) {
					if (place[row][col] / 2 == 0) {
						// The loop reaches i == 5 only if skippedCells[0] to [5] all differ from
						// this cell, so the move is made only for a piece that findThreatCell did
						// not pass over.
						for (int i = 0; i < 6 && skippedCells[i] != col + row * 7; i++) {
							if (i == 5 && canStepTo(col, row, 0)) {
								movePiece(col, row, 0);
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Computer move choice for MODE_VS_COMPUTER. First comes an escape if a computer angel is one step from
	 * a bottom exit. Then the human's closest threat (humanMin) is compared with the computer's
	 * (computerMin) to choose between racing and blocking.
	 */
	public void aiMove() {
		boolean ahead = false;
		// No human piece is within 5 steps of a top exit. Once the script has stopped, a general
		// advancing move is chosen; otherwise the script makes the move.
		if (noPendingThreats()) {
			if (this.scriptStep == -1) {
				aiChooseMove(0);
			}
			return;
		}
		int humanMin = minThreatDistance(1);
		int computerMin = minThreatDistance(0);
		// A computer piece is one step from a bottom exit. prepareEscape may first swap kinds so
		// that an angel stands there. An angel at (1, 5) or (5, 5) then leaves through the exit,
		// unless the exits are sealed.
		if (computerMin == 1) {
			prepareEscape();
			if (place[5][1] % 2 == 0 && place[5][1] / 2 == 0 && !exitsSealed) {
				startDevilAnim(2, 1);
				System.out.println("\u514d\u5907 \u9738\u70d9\u5777\u6eda");
				shiftPiece(1, 5, 0);
				vibrate(1000);
				return;
			}
			if (place[5][5] % 2 == 0 && place[5][5] / 2 == 0 && !exitsSealed) {
				startDevilAnim(3, 1);
				System.out.println("\u514d\u5907 \u9738\u70d9\u5777\u6eda");
				shiftPiece(5, 5, 1);
				vibrate(1000);
				return;
			}
		}
		// The computer's nearest piece is closer to its goal than the human's, so it first tries
		// to push a piece toward the bottom exits.
		if (computerMin < humanMin) {
			this.scriptStep = -1;
			if (tryAdvanceBlocked(humanMin)) {
				System.out.println("\u964b\u9152\u8f91 \u50b2 \u508d\u62dc");
				return;
			}
			// With any computer piece still in rows 0 to 2, it answers the human's threats instead
			// of simply advancing.
			if (countPieces(0, 3, 0, 2) > 0) {
				ahead = true;
			}

			if (ahead) {
				// Takes the largest raw distance, so pieces in the right half (stored as +7) rank
				// above pieces in the left half. For example, {2, 10} gives 10, and aiDirectMove
				// receives 3.
				int farthest = humanMin;
				for (int i = 0; i < 6; i++) {
					if (humanDistances[i] > farthest) {
						farthest = humanDistances[i];
					}
				}
				// findThreatCell returns 1 or 2 with threatCell and targetCell set, -1 when a
				// threat has no computer piece to answer it, and 0 when no human piece qualifies.
				int type = findThreatCell(farthest);
				System.out.println("type ======> " + type);

				if (type == -1) {
					if (tryFreeBlockMove()) {
						return;
					}
					aiChooseMove(1);
				} else if (type == 0) {
					aiChooseMove(1);
				} else if (type == 1) {
					aiDirectMove(farthest > 7 ? farthest - 7 : farthest, type);
				} else if (type == 2) {
					aiDirectMove(farthest > 7 ? farthest - 7 : farthest, type);
				} else {
					System.out.println("\u6241\u9e25 else");
				}
			} else {
				aiChooseMove(1);
			}
		} else {
			this.scriptStep = -1;
			// The human is at least as close to winning. rowCount is the number of human pieces in
			// rows 0 to 2, and with none there the computer just advances.
			int rowCount = countPieces(0, 3, 1, 2);
			if (rowCount == 0) {
				aiChooseMove(2);
				return;
			}
			// One human piece in rows 0 to 2 and five in rows 3 to 5: the first such piece found
			// is attacked by a computer piece next to it, from above, from the left or from the
			// right. The scan stops after that first piece.
			if (rowCount == 1 && countPieces(3, 6, 1, 2) == 5) {
				boolean stop = false;
				for (int i = 0; i < 3; i++) {
					int col = 1;
					while (col < 6) {
						if (place[i][col] / 2 != 1) {
							col++;
							continue;
						}
						if (i > 0 && neighborValue(col, i, 2) / 2 == 0) {
							movePiece(col, i - 1, 3);
							return;
						}
						if (neighborValue(col, i, 0) / 2 == 0) {
							movePiece(col - 1, i, 1);
							return;
						}
						if (neighborValue(col, i, 1) / 2 == 0) {
							movePiece(col + 1, i, 0);
							return;
						}
						stop = true;
						break;
					}
					if (stop) {
						break;
					}
				}
			}
			// Goes through the human distances in order. The first entry whose findThreatCell
			// result is 1, 2 or -1 decides the move; -1 entries are skipped. When none decides,
			// the computer advances.
			if (computerMin > 0) {
				for (int i = 0; i < 6; i++) {
					int distance = humanDistances[i] > 7 ? humanDistances[i] - 7 : humanDistances[i];
					if (distance > 0) {
						int type = findThreatCell(distance);
						System.out.println("type2 =====> " + type);
						if (type == 1) {
							aiDirectMove(humanDistances[i] > 7 ? humanDistances[i] - 7 : humanDistances[i], type);
							return;
						}
						if (type == 2) {
							aiDirectMove(humanDistances[i] > 7 ? humanDistances[i] - 7 : humanDistances[i], type);
							return;
						}
						if (type == -1) {
							if (tryFreeBlockMove()) {
								return;
							}
							System.out.println("\u6241\u9e25 \u60d1\u7094");
							aiChooseMove(2);
							return;
						}
					}
				}
				aiChooseMove(2);
				return;
			}
		}
	}

	/**
	 * After 14 turns, if a computer devil stands on (1, 5) or (5, 5), it becomes an angel, and the
	 * first computer angel in row-major order becomes a devil. Kinds are swapped without moving
	 * any piece.
	 */
	public void prepareEscape() {
		int number = 0;
		if (turnCount > 14 && place[5][1] % 2 == 1 && place[5][1] / 2 == 0) {
			number = 1;
		} else if (turnCount > 14 && place[5][5] % 2 == 1 && place[5][5] / 2 == 0) {
			number = 5;
		}
		if (number > 0) {
			for (int z = 0; z < 6; z++) {
				for (int w = 1; w < 6; w++) {
					if (place[z][w] / 2 == 0 && place[z][w] % 2 == 0) {
						place[5][number] = 0;
						place[z][w] = 1;
						return;
					}
				}
			}
		}
	}

	/**
	 * General computer move. Type 0 advances without threats. Types 1 and 2 advance pieces in rows
	 * 3 to 5 that are no farther from a bottom exit than the human's nearest threat, then sweep
	 * rows, and then accept any legal step.
	 */
	public void aiChooseMove(int type) {
		System.out.println("\u508d\u62dc \u67f3\u9752 type ===> " + type);
		int index = 0;
		minThreatDistance(0);
		int found = minThreatDistance(1);
		if (type == 0) {
			int a1 = countPieces(2, 3, 0, 2);
			// At most one human piece in rows 0 to 2 and two or more computer pieces in row 2: one
			// of them is chosen at random and pushed down, or sideways toward its nearer side.
			if (countPieces(0, 3, 1, 2) <= 1 && a1 > 1) {
				int pick = GameCanvas.randomRange(0, a1);
				for (int i = 1; i < 6; i++) {
					if (place[2][i] / 2 == 0) {
						if (pick == index) {
							if (canStepTo(i, 2, 3)) {
								movePiece(i, 2, 3);
								return;
							}
							if (i < 4 && canStepTo(i, 2, 0)) {
								movePiece(i, 2, 0);
								return;
							}
							if (i > 3 && canStepTo(i, 2, 1)) {
								movePiece(i, 2, 1);
								return;
							}
						}
						index++;
					}
				}
			}
			// Scans from the bottom row up, so pieces nearest their goal move first. Each piece
			// tries down, then sideways toward its own half: left for columns below 4, right above
			// 3.
			for (int j2 = 5; j2 >= 0; j2--) {
				for (int i = 1; i < 6; i++) {
					if (place[j2][i] / 2 == 0) {
						// After turn 3, with two human devils captured and a human devil on a
						// bottom corner cell, the piece steps sideways instead of down.
						if (turnCount >= 3 && outDevil[1] == 2 && i < 4 && place[5][1] % 2 == 1 && place[5][1] / 2 == 1) {
							if (canStepTo(i, j2, 1)) {
								movePiece(i, j2, 1);
								return;
							}
						} else if (turnCount >= 3 && outDevil[1] == 2 && i > 3 && place[5][5] % 2 == 1 && place[5][5] / 2 == 1) {
							if (canStepTo(i, j2, 0)) {
								movePiece(i, j2, 0);
								return;
							}
						} else {
							if (canStepTo(i, j2, 3)) {
								movePiece(i, j2, 3);
								return;
							}
							if (i < 4 && canStepTo(i, j2, 0)) {
								movePiece(i, j2, 0);
								return;
							}
							if (i > 3 && canStepTo(i, j2, 1)) {
								movePiece(i, j2, 1);
								return;
							}
						}
					}
				}
			}
			// Last fallback for type 0, which also allows an upward step.
			for (int j2 = 5; j2 >= 0; j2--) {
				for (int i = 1; i < 6; i++) {
					if (place[j2][i] / 2 == 0) {
						if (i < 4 && canStepTo(i, j2, 0)) {
							movePiece(i, j2, 0);
							return;
						}
						if (i > 3 && canStepTo(i, j2, 1)) {
							movePiece(i, j2, 1);
							return;
						}
						if (canStepTo(i, j2, 2)) {
							movePiece(i, j2, 2);
							return;
						}
					}
				}
			}
		} else if (type == 1 || type == 2) {
			for (int j2 = 5; j2 >= 3; j2--) {
				for (int i = 1; i < 6; i++) {
					// distanceToGoal with type 3 measures steps to the nearer bottom exit. In
					// column 3 only the downward step is tried here.
					if (place[j2][i] / 2 == 0 && distanceToGoal(i, j2, 3) <= found && place[j2][i] / 2 == 0) {
						if (canStepTo(i, j2, 3)) {
							movePiece(i, j2, 3);
							return;
						}
						if (i < 3 && canStepTo(i, j2, 0)) {
							movePiece(i, j2, 0);
							return;
						}
						if (i > 3 && canStepTo(i, j2, 1)) {
							movePiece(i, j2, 1);
							return;
						}
					}
				}
			}

			System.out.println("\u6b79\u635e\u60d1 \u6846\u6d41\u8001 \u5bcc\u635e \u7edd\u7ef0 \u7248\u5feb \u9976\u787c \u809a\u7ef0 \u8c05\u5feb\u80ba \u6846\u6d41\u7262\u4fc3. ");
			// With more than one human piece in rows 0 to 2 the rows are swept top-down, otherwise
			// bottom-up.
			if (countPieces(0, 3, 1, 3) > 1) {
				for (int j2 = 0; j2 < 6; j2++) {
					if (tryMoveRow(j2)) {
						return;
					}
				}
			} else {
				for (int j2 = 5; j2 >= 0; j2--) {
					if (tryMoveRow(j2)) {
						return;
					}
				}
			}
			System.out.println("\u9152\u516c\u5df4\u6863 \u4e14 \u8350 \u7edd\u7ef0 \u7248\u5feb");
			// Last resort: any direction that canDropTo allows, with no turn-count rules.
			for (int j2 = 0; j2 < 6; j2++) {
				for (int i = 1; i < 6; i++) {
					if (place[j2][i] / 2 == 0) {
						for (int p = 0; p < 4; p++) {
							if (canDropTo(i, j2, p)) {
								movePiece(i, j2, p);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tries to move one computer piece in row m. When the computer has more pieces than the human
	 * in rows 3 to 5, only angels are allowed to move.
	 */
	public boolean tryMoveRow(int m) {
		boolean isEatTemp = false;
		int computerInBottom = countPieces(3, 6, 0, 3);
		int humanInBottom = countPieces(3, 6, 1, 3);
		for (int p = 1; p < 6; p++) {
			if (place[m][p] / 2 == 0 && (computerInBottom <= humanInBottom || place[m][p] % 2 == 0)) {
				int x = 0;
				// Looks the cell up in skippedCells. For a listed cell, a move is made only when
				// the computer has lost two angels; it then attacks a human neighbour, and
				// otherwise the piece is passed over.
				while (x < 6) {
					if (skippedCells[x] != p + m * 7) {
						x++;
						continue;
					}
					isEatTemp = true;
					System.out.println("outAngel[COMPUTER] =>" + outAngel[0]);
					if (outAngel[0] == 2) {
						for (int k = 0; k < 4; k++) {
							if (neighborValue(p, m, k) / 2 == 1) {
								movePiece(p, m, k);
								return true;
							}
						}
					}
					break;
				}

				// An unlisted piece tries down, then sideways toward its half, then up. Moving up
				// is refused from the bottom corner cells (1, 5) and (5, 5).
				if (!isEatTemp) {
					if (canStepTo(p, m, 3)) {
						movePiece(p, m, 3);
						return true;
					}
					if (p < 4 && canStepTo(p, m, 0)) {
						movePiece(p, m, 0);
					} else if (p > 3 && canStepTo(p, m, 1)) {
						movePiece(p, m, 1);
					} else {
						if (!canStepTo(p, m, 2) || m == 5 && (p == 1 || p == 5)) {
							continue;
						}
						movePiece(p, m, 2);
					}
					return true;
				}
				isEatTemp = false;
			}
		}
		return false;
	}

	/**
	 * Answers threatCell with a computer piece, by default targetCell. idx is the decoded distance
	 * of the threat. The direction toward the threat is computed first; type 1 then moves or
	 * dodges, and type 2 moves only if the step is legal.
	 */
	public void aiDirectMove(int idx, int type) {
		System.out.println(idx + "\u89c4\u7ee2 \u7a8d\u78ca =======>" + distanceToGoal(threatCell % 7, threatCell / 7, 2));
		int m3 = targetCell % 7;
		int l3 = targetCell / 7;
		boolean closerFound = false;
		// When the threat is farther from the top than idx, a computer piece in rows 0 to 2,
		// columns 2 to 4, that is no farther from the top than the threat replaces the default.
		if (idx < distanceToGoal(threatCell % 7, threatCell / 7, 2)) {
			for (int i = 0; i < 3; i++) {
				for (int p = 2; p < 5; p++) {
					if (place[i][p] / 2 == 0 && (m3 != p || l3 != i)
							&& distanceToGoal(p, i, 2) <= distanceToGoal(threatCell % 7, threatCell / 7, 2)) {
						m3 = p;
						l3 = i;
						closerFound = true;
						break;
					}
				}
				if (closerFound)
					break;
			}
		}
		boolean found2 = false;
		int comNum = distanceToGoal(m3, l3, 2);
		int threatDistance = distanceToGoal(threatCell % 7, threatCell / 7, 2);
		// A chosen piece left of column 3 facing a threat in column 3 or beyond is swapped for a
		// piece in columns 4 or 5 whose distance is one away from the threat's, when the threat is
		// within 3 steps.
		if (m3 < 3 && threatCell % 7 >= 3) {
			for (int i = 0; i < 3; i++) {
				for (int p = 4; p < 6; p++) {
					if (place[i][p] / 2 == 0 && threatDistance <= 3 && Math.abs(distanceToGoal(p, i, 2) - threatDistance) == 1) {
						m3 = p;
						l3 = i;
						found2 = true;
						break;
					}
				}
				if (found2)
					break;
			}
		}
		System.out.println("aiPoint : " + comNum + ", user : " + threatDistance);
		int dist2;
		// Direction toward the threat, with codes 0 left, 1 right, 2 up and 3 down. For example, a
		// threat in the same row at a lower column gives 0.
		if (threatCell / 7 == l3) {
			dist2 = threatCell % 7 < m3 ? 0 : 1;
		} else if (m3 == threatCell % 7 && threatCell / 7 < l3) {
			dist2 = 2;
		} else if (threatCell / 7 < l3 && distanceToGoal(m3, l3, 2) - idx == 1) {
			dist2 = 2;
		} else if (m3 == threatCell % 7 && threatCell / 7 > l3) {
			dist2 = 3;
		} else if (threatCell > 1 && threatCell % 7 < 4) {
			dist2 = 0;
		} else if (threatCell < 5 && threatCell % 7 > 3) {
			dist2 = 1;
		} else if (threatCell % 7 > 3) {
			dist2 = 1;
		} else {
			dist2 = 3;
		}

		// Type 1: a horizontal step toward the threat is played at once. Otherwise, with two human
		// devils captured and an even neighbour value, the step is played. Otherwise it tries a
		// sideways dodge that does not enter an exit, and then falls back to the step.
		if (type == 1) {
			if (dist2 == (threatCell % 7 < m3 ? 0 : 1)) {
				movePiece(m3, l3, dist2);
				System.out.println("\u635e\u7387\u680f\u80ba x : " + m3 + ", y : " + l3);
				return;
			}
			System.out.println("outDevil[HUMAN] ===>" + outDevil[1]);
			if (outDevil[1] == 2 && neighborValue(m3, l3, dist2) % 2 == 0) {
				System.out.println("\u5f27\u57c3\u5bcc \u6ef4\u4ffa \u5188\u83cc\u89c8\u818a \u9887\u9102\u5bcc \u68f1\u9152 \u5188\u7ef0\u4fc3.");
				movePiece(m3, l3, dist2);
				return;
			}
			for (int i = 0; i < 4; i++) {
				if (outAngel[1] < 2 && idx != 1 && canMoveDirection(m3, l3, i)) {
					if (i == 0 && threatCell % 7 > 3 && place[l3][m3 + 1] == 5) {
						shiftPiece(m3, l3, 1);
					} else {
						if (i == 0 && place[l3][m3 - 1] == 11 || i == 1 && place[l3][m3 + 1] == 11) {
							continue;
						}
						shiftPiece(m3, l3, i);
					}
					return;
				}
			}
			System.out.println("\u68f1\u9152 \u5188\u7ef0\u4fc3.");
			movePiece(m3, l3, dist2);
		} else if (type == 2) {
			System.out.println("\u60d1\u63aa \u5bcc\u9611 \u8776\u627c \u68f1\u9611 \u8350 \u4e50\u4fc3.");
			if (canMoveDirectionChecked(dist2, m3, l3)) {
				movePiece(m3, l3, dist2);
			} else {
				aiChooseMove(2);
			}
		}
	}

	/**
	 * Pushes a computer piece in rows 3 to 5 toward the bottom exits, returning true if it moved
	 * one.
	 */
	public boolean tryAdvanceBlocked(int cc) {
		boolean blocked = false;
		// blocked is set when any decoded computer distance is at most cc; entries left at -1 also
		// meet this.
		for (int i = 0; i < 6; i++) {
			int distance;
			if (computerDistances[i] > 7) {
				distance = computerDistances[i] - 7;
			} else {
				distance = computerDistances[i];
			}
			if (distance <= cc) {
				blocked = true;
				break;
			}
		}
		if (blocked) {
			for (int j2 = 5; j2 >= 3; j2--) {
				for (int i = 1; i < 6; i++) {
					if (place[j2][i] / 2 == 0) {
						int dist = distanceToGoal(i, j2, 3);
						// Only pieces within cc steps of a bottom exit move. Devils move only when
						// more than 2 steps away.
						if (dist <= cc && (dist > 2 || place[j2][i] % 2 != 1)) {
							int sideDir = i < 4 ? 0 : 1;
							if (canMoveDirection(i, j2, 3)) {
								shiftPiece(i, j2, 3);
								return true;
							}
							if (canMoveDirection(i, j2, sideDir)) {
								int neighbor = neighborValue(i, j2, sideDir);
								// An exit next to the piece is taken only by an angel, and with
								// the exits open it starts the devil hand at corner sideDir + 2 (2
								// or 3).
								if (neighbor != 11 || place[j2][i] % 2 != 1) {
									if (neighbor == 11 && place[j2][i] % 2 == 0 && !exitsSealed) {
										startDevilAnim(sideDir + 2, 1);
										vibrate(1000);
										System.out.println("\u514d\u5907 \u9738\u70d9\u5777\u6eda");
									}
									shiftPiece(i, j2, sideDir);
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Reads the neighbour in direction type (0 left, 1 right, 2 up, 3 down), or returns -1 off the
	 * grid. For example, neighborValue(3, 2, 3) reads place[3][3].
	 */
	public int neighborValue(int col, int j2, int type) {
		if (type == 3 && j2 < 5) {
			return place[j2 + 1][col];
		}
		if (type == 0 && col > 0) {
			return place[j2][col - 1];
		}
		if (type == 1 && col < 6) {
			return place[j2][col + 1];
		}
		if (type == 2 && j2 > 0) {
			return place[j2 - 1][col];
		}
		return -1;
	}

	/**
	 * Pairs a human threat with a computer answer. Candidates are up to six computer pieces in
	 * rows 0 to 3 within cc + 1 steps of a top exit. Each human piece in rows 0 to 2 within cc
	 * steps is then checked against them.
	 */
	public int findThreatCell(int cc) {
		int[] target = new int[6];
		int friend = 0;
		boolean pathTaken = false;
		// target is packed col + row * 7, and unused entries stay 0, which later tests skip with
		// target[p] <= 0.
		for (int i = 0; i < 4; i++) {
			for (int j2 = 1; j2 < 6; j2++) {
				if (place[i][j2] / 2 == 0 && distanceToGoal(j2, i, 2) <= cc + 1) {
					target[friend] = j2 + i * 7;
					friend++;
				}
			}
		}
		int pathX = 0;
		for (int i = 0; i < 3; i++) {
			for (int j2 = 1; j2 < 6; j2++) {
				if (place[i][j2] / 2 == 1) {
					int distance = distanceToGoal(j2, i, 2);
					// Human devils count only when more than 3 steps from their exit, while angels
					// count at any distance up to cc.
					if (distance <= cc && (distance > 3 || place[i][j2] % 2 != 1)) {
						// With two computer angels lost, the first candidate angel in the list is
						// tested for adjacency before anything else.
						if (outAngel[0] == 2) {
							for (int p = 0; p < 6; p++) {
								if (place[target[p] / 7][target[p] % 7] % 2 == 0) {
									if (Math.abs(target[p] % 7 - j2) <= 1 && Math.abs(target[p] / 7 - i) <= 1
											&& (target[p] % 7 == j2 || target[p] / 7 == i)) {
										threatCell = j2 + i * 7;
										targetCell = target[p];
										return 1;
									}
									break;
								}
							}
						}
						// The test |dx| <= 1, |dy| <= 1 with one coordinate equal means
						// orthogonally adjacent. For example, target 16 (row 2, column 2) is
						// adjacent to a human piece at row 1, column 2.
						int p = 0;
						while (p < 6) {
							int humanHalf = j2 < 4 ? 0 : 1;
							int computerHalf = target[p] % 7 < 4 ? 0 : 1;
							if (j2 == 3 && target[p] > 0 && distanceToGoal(target[p] % 7, target[p] / 7, 2) <= cc) {
								if ((outDevil[0] != 2 || place[target[p] / 7][target[p] % 7] % 2 != 1)
										&& Math.abs(target[p] % 7 - j2) <= 1 && Math.abs(target[p] / 7 - i) <= 1
										&& (target[p] % 7 == j2 || target[p] / 7 == i)) {
									threatCell = j2 + i * 7;
									targetCell = target[p];
									return 1;
								}
								pathTaken = true;
								skippedCells[pathX++] = target[p];
								target[p] = 0;
								break;
							}
							// A candidate in the other half (columns below 4 versus the rest) is
							// skipped. A same-half candidate farther than cc returns 2. A
							// candidate within reach but not adjacent is recorded in skippedCells
							// and removed from the list.
							if (target[p] % 7 != 3 && humanHalf != computerHalf || target[p] <= 0
									|| distanceToGoal(target[p] % 7, target[p] / 7, 2) > cc) {
								if (target[p] % 7 != 3 && humanHalf != computerHalf || target[p] <= 0) {
									p++;
									continue;
								}
								threatCell = j2 + i * 7;
								targetCell = target[p];
								return 2;
							}
							if ((outDevil[0] != 2 || place[target[p] / 7][target[p] % 7] % 2 != 1)
									&& Math.abs(target[p] % 7 - j2) <= 1 && Math.abs(target[p] / 7 - i) <= 1
									&& (target[p] % 7 == j2 || target[p] / 7 == i)) {
								threatCell = j2 + i * 7;
								targetCell = target[p];
								return 1;
							}
							pathTaken = true;
							skippedCells[pathX++] = target[p];
							target[p] = 0;
							break;
						}
						// No candidate could be tested for this threat, which returns -1.
						// Otherwise the scan moves to the next human piece.
						if (!pathTaken) {
							return -1;
						}
						pathTaken = false;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * typeNum 0 scans columns 1-2, typeNum 1 scans columns 3-5, and any other value scans 1-5.
	 */
	public int countPieces(int startRow, int endRow, int number, int typeNum) {
		// j2 is the first column and i is the column after the last; number is compared with the
		// cell value / 2. For example, countPieces(3, 6, 1, 2) counts side 1 pieces in rows 3 to
		// 5, columns 1 to 5.
		int k = 0;
		int i, j2;
		if (typeNum == 0) {
			j2 = 1;
			i = 3;
		} else if (typeNum == 1) {
			j2 = 3;
			i = 6;
		} else {
			j2 = 1;
			i = 6;
		}
		for (int j = startRow; j < endRow; j++) {
			for (int j2Idx = j2; j2Idx < i; j2Idx++) {
				if (place[j][j2Idx] / 2 == number) {
					k++;
				}
			}
		}
		return k;
	}

	/**
	 * True when collectThreats found no human piece within 5 steps of a top exit.
	 */
	public boolean noPendingThreats() {
		for (int i = 0; i < 6; i++) {
			if (humanDistances[i] != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Smallest decoded distance for side cc (1 human, otherwise computer), or 18 when none was
	 * recorded. For example, {3, 9} gives min(3, 9 - 7) = 2.
	 */
	public int minThreatDistance(int cc) {
		int j2 = 18;
		for (int i = 0; i < 6; i++) {
			if (cc == 1) {
				if (humanDistances[i] != -1) {
					if (humanDistances[i] < 7 && j2 > humanDistances[i]) {
						j2 = humanDistances[i];
					} else if (humanDistances[i] > 7 && j2 > humanDistances[i] - 7) {
						j2 = humanDistances[i] - 7;
					}
				}
			} else if (computerDistances[i] != -1) {
				if (computerDistances[i] < 7 && j2 > computerDistances[i]) {
					j2 = computerDistances[i];
				} else if (computerDistances[i] > 7 && j2 > computerDistances[i] - 7) {
					j2 = computerDistances[i] - 7;
				}
			}
		}
		return j2;
	}

	/**
	 * Measures each piece of side cc in its half of the board against that side's goal. The human
	 * scans rows 0 to 2 toward the top exits; the computer scans rows 3 to 5 toward the bottom
	 * exits.
	 */
	public void collectThreats(int cc) {
		int filled = 0;
		int p = cc == 1 ? 2 : 3;
		int pathY2 = cc == 1 ? 0 : 3;

		for (int i = 0; i < 6; i++) {
			if (cc == 1) {
				humanDistances[i] = -1;
			} else {
				computerDistances[i] = -1;
			}
		}

		for (int i = pathY2; i < 3 + pathY2; i++) {
			for (int j2 = 1; j2 < 6; j2++) {
				if (place[i][j2] / 2 == cc) {
					int path = distanceToGoal(j2, i, p);
					// Only distances up to 5 are kept. Pieces in columns 4 and 5 are stored plus
					// 7. For example, a human piece at row 1, column 4 is 3 steps out and is
					// stored as 10.
					if (path <= 5) {
						if (j2 < 4) {
							if (cc == 1) {
								humanDistances[filled++] = path;
							} else {
								computerDistances[filled++] = path;
							}
						} else if (cc == 1) {
							humanDistances[filled++] = path + 7;
						} else {
							computerDistances[filled++] = path + 7;
						}
					}
				}
			}
		}
	}

	public void advanceSequence() {
		if (this.scriptStep == -1) {
			return;
		}
		// Moves the current scripted piece one cell toward its target, horizontally first and then
		// vertically. A piece already on its target does not move, but the script still advances.
		int a11 = scriptCells[scriptStep] % 7;
		int b7 = scriptCells[scriptStep] / 7;
		if (a11 != scriptTargetCells[scriptIndex][scriptStep] % 7) {
			int c5 = scriptTargetCells[scriptIndex][scriptStep] % 7 - a11;
			int path6 = 0;
			if (c5 > 0) {
				c5 = 1;
				path6 = 1;
			} else if (c5 < 0) {
				c5 = -1;
				path6 = 0;
			}
			shiftPiece(a11, b7, path6);
			scriptCells[scriptStep] = a11 + c5 + b7 * 7;
		} else if (b7 != scriptTargetCells[scriptIndex][scriptStep] / 7) {
			// Example: opening 0, step 0, starts at 10 (row 1, column 3) with target 17 (row 2,
			// column 3). The columns match, so it moves down and scriptCells[0] becomes 17.
			int path5 = scriptTargetCells[scriptIndex][scriptStep] / 7 - b7;
			int path7 = 0;
			if (path5 > 0) {
				path5 = 1;
				path7 = 3;
			} else if (path5 < 0) {
				path5 = -1;
				path7 = 2;
			}
			shiftPiece(a11, b7, path7);
			scriptCells[scriptStep] = a11 + (b7 + path5) * 7;
		}
		// Advances to the next scripted piece. A -1 from scriptOrder stops the script.
		this.scriptStep = scriptOrder[scriptIndex][++scriptPos];
		turn = 1;
	}

	/**
	 * Legality check for the computer's own moves, with codes 0 left, 1 right, 2 up and 3 down.
	 * Devils move into any empty cell in range. Angels also avoid destinations next to human
	 * pieces, and vertically do so once two human angels are out.
	 */
	public boolean canMoveDirection(int col, int j2, int type) {
		if (type == 3) {
			// Down: the cell below must be empty (5). Once two human angels are out, an angel
			// refuses if a human piece touches the destination.
			if (j2 < 5 && place[j2 + 1][col] == 5 && place[j2][col] % 2 != 1) {
				if (outAngel[1] == 2 && (col < 5 && isHumanPieceAt(col + 1, j2 + 1) || j2 + 1 < 5 && isHumanPieceAt(col, j2 + 2)
						|| isHumanPieceAt(col - 1, j2 + 1))) {
					return false;
				}
				return true;
			}
			if (j2 < 5 && place[j2 + 1][col] == 5 && place[j2][col] % 2 == 1) {
				return true;
			}
		} else if (type == 2) {
			if (j2 > 0 && place[j2 - 1][col] == 5 && place[j2][col] % 2 != 1) {
				if (outAngel[1] == 2 && (col < 5 && isHumanPieceAt(col + 1, j2 - 1) || isHumanPieceAt(col - 1, j2 - 1))) {
					return false;
				}
				return true;
			}
			if (j2 > 0 && place[j2 - 1][col] == 5 && place[j2][col] % 2 == 1) {
				return true;
			}
		} else if (type == 0) {
			// Left: an angel refuses an empty cell beside a human piece. Only from (1, 5) can it
			// leave through the bottom-left exit.
			if (col - 1 > 0 && j2 < 5 && place[j2][col - 1] == 5 && place[j2][col] % 2 != 1 && !isHumanPieceAt(col - 2, j2)
					&& !isHumanPieceAt(col - 1, j2 + 1)) {
				return true;
			}
			if (col - 1 > 0 && j2 == 5 && place[j2][col - 1] == 5 && place[j2][col] % 2 != 1 && !isHumanPieceAt(col - 2, j2)) {
				return true;
			}
			if (col - 1 > 0 && place[j2][col - 1] == 5 && place[j2][col] % 2 == 1) {
				return true;
			}
			if (col == 1 && j2 == 5 && place[j2][col - 1] == 11) {
				return true;
			}
		} else if (type == 1) {
			// Right mirrors left: only from (5, 5), next to an exit cell (11), can it leave
			// through the bottom-right exit.
			if (col < 5 && j2 < 5 && place[j2][col + 1] == 5 && place[j2][col] % 2 != 1 && !isHumanPieceAt(col + 1, j2 + 1)) {
				if (col + 1 < 5 && !isHumanPieceAt(col + 2, j2)) {
					return true;
				}
				if (col + 1 == 5) {
					return true;
				}
			} else {
				if (col < 5 && j2 == 5 && place[j2][col + 1] == 5 && place[j2][col] % 2 != 1 && !isHumanPieceAt(col + 2, j2)) {
					return true;
				}
				if (col < 5 && place[j2][col + 1] == 5 && place[j2][col] % 2 == 1) {
					return true;
				}
				if (col == 5 && j2 == 5 && place[j2][col + 1] == 11) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the cell holds a side 1 piece (value 2 or 3).
	 */
	public boolean isHumanPieceAt(int x4, int y) {
		return place[y][x4] / 2 == 1;
	}

	// type 2 measures toward the top exits, any other type toward the bottom exits
	public int distanceToGoal(int x4, int y6, int type) {
		// The formulas reduce to steps to the nearer corner exit. Toward the top, that is col +
		// row for columns below 3, row + 3 in column 3, and (6 - col) + row otherwise. For
		// example, (4, 1) gives 3.
		if (type == 2) {
			if (x4 < 3) {
				return (y6 + 1) * x4 - y6 * (x4 - 1);
			}
			if (x4 == 3) {
				return (y6 + 1) * x4 - y6 * 2;
			}
			return (y6 + 1) * (6 - x4) - y6 * (5 - x4);
		}
		// Toward the bottom, the same holds with 5 - row in place of row. For example, (2, 4)
		// gives 2 + 1 = 3, and column 3 at row 5 gives 3.
		if (x4 < 3) {
			return (6 - y6) * x4 - (5 - y6) * (x4 - 1);
		}
		if (x4 == 3) {
			return (6 - y6) * x4 - (5 - y6) * 2;
		}
		return (6 - y6) * (6 - x4) - (5 - y6) * (5 - x4);
	}

	/**
	 * Decides whether a computer piece may step (0 left, 1 right, 2 up, 3 down), onto an empty
	 * cell or onto a human piece under capture rules that tighten as human devils are lost.
	 */
	public boolean canStepTo(int col, int j2, int type) {
		int x = type == 0 ? -1 : 1;
		int y = 0;
		if (type == 3) {
			x = 0;
			y = 1;
		}
		// The number of captured human devils that triggers stricter captures is 3 for the first
		// six turns and 2 after that.
		int numBottom = turnCount > 6 ? 2 : 3;
		// isNormal is true for an angel stepping into row 5 at column 1 or 5, unless the human has
		// lost the threshold number of devils without having lost two angels.
		boolean isNormal = !(outAngel[1] != 2 && outDevil[1] >= numBottom || place[j2][col] % 2 != 0 || j2 + y != 5
				|| col + x != 5 && col + x != 1);
		// Down is allowed into an empty cell or onto a human piece while captures are still open.
		// After turn 6, with two human devils captured, a human angel below may also be taken.
		if (j2 < 5 && type == 3 && ((isNormal || outDevil[1] < numBottom) && place[j2 + 1][col] / 2 == 1 || place[j2 + 1][col] == 5
				|| turnCount >= 6 && outDevil[1] == 2 && place[j2 + 1][col] / 2 == 1 && place[j2 + 1][col] % 2 == 0)) {
			return true;
		}
		// Sideways into an empty cell, or an angel out through a bottom exit from row 5, passes.
		// Human pieces pass under the same capture rules as moving down.
		if (type != 0 && type != 1 || (j2 != 5 || place[j2][col] % 2 != 0 || place[j2][col + x] != 11) && place[j2][col + x] != 5
				&& (!isNormal && outDevil[1] >= numBottom || place[j2][col + x] / 2 != 1)
				&& (turnCount < 6 || outDevil[1] != 2 || place[j2][col + x] / 2 != 1 || place[j2][col + x] % 2 != 0)) {
			// Up is allowed into an empty cell, or onto a human piece while fewer than two human
			// devils are out.
			if (j2 > 0 && type == 2 && (place[j2 - 1][col] == 5 || outDevil[1] < 2 && place[j2 - 1][col] / 2 == 1)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Same rules as canStepTo, with the threshold fixed at 2 and no turn-count conditions.
	 * aiChooseMove uses it only as its last resort.
	 */
	public boolean canDropTo(int col, int j2, int type) {
		int x = type == 0 ? -1 : 1;
		int y = 0;
		if (type == 3) {
			x = 0;
			y = 1;
		}
		boolean isNormal = !(outAngel[1] != 2 && outDevil[1] >= 2 || place[j2][col] % 2 != 0 || j2 + y != 5
				|| col + x != 5 && col + x != 1);
		if (j2 < 5 && type == 3 && ((isNormal || outDevil[1] < 2) && place[j2 + 1][col] / 2 == 1 || place[j2 + 1][col] == 5
				|| outDevil[1] == 2 && place[j2 + 1][col] / 2 == 1)) {
			return true;
		}
		if (type != 0 && type != 1 || (j2 != 5 || place[j2][col] % 2 != 0 || place[j2][col + x] != 11) && place[j2][col + x] != 5
				&& (!isNormal && outDevil[1] >= 2 || place[j2][col + x] / 2 != 1)
				&& (outDevil[1] != 2 || place[j2][col + x] / 2 != 1)) {
			if (j2 > 0 && type == 2 && (place[j2 - 1][col] == 5 || outDevil[1] < 2 && place[j2 - 1][col] / 2 == 1)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Carries out a computer move by the kind of destination: a piece (below 5) is captured, an
	 * empty cell is entered, and a sideways exit starts the devil hand at corner 2 or 3. Any other
	 * destination value leaves the board unchanged.
	 */
	public void movePiece(int col, int j2, int type) {
		if (type == 3 && place[j2 + 1][col] < 5) {
			eatPiece(col, j2 + 1, j2, col, 3, 3);
		} else if (type == 3 && place[j2 + 1][col] == 5) {
			shiftPiece(col, j2, 3);
		} else if (type == 0 && place[j2][col - 1] < 5) {
			eatPiece(col - 1, j2, j2, col, 0, 3);
		} else if (type == 0 && place[j2][col - 1] == 5) {
			shiftPiece(col, j2, 0);
		} else if (type == 0 && place[j2][col - 1] == 11) {
			System.out.println("\u514d\u5907 \u9738\u70d9\u5777\u6eda");
			startDevilAnim(2, 1);
			shiftPiece(col, j2, 0);
			vibrate(1000);
		} else if (type == 1 && place[j2][col + 1] < 5) {
			eatPiece(col + 1, j2, j2, col, 1, 3);
		} else if (type == 1 && place[j2][col + 1] == 5) {
			shiftPiece(col, j2, 1);
		} else if (type == 1 && place[j2][col + 1] == 11) {
			System.out.println("\u514d\u5907 \u9738\u70d9\u5777\u6eda");
			startDevilAnim(3, 1);
			shiftPiece(col, j2, 1);
			vibrate(1000);
		} else if (type == 2 && place[j2 - 1][col] < 5) {
			System.out.println("\u56f0\u80ba \u68f5\u627c\u5ba2\u8f91 \u68f1\u9152 \u5188\u7ee2\u627c" + col + ", " + j2);
			eatPiece(col, j2 - 1, j2, col, 2, 2);
		} else if (type == 2 && place[j2 - 1][col] == 5) {
			shiftPiece(col, j2, 2);
		}
	}

	/**
	 * The captured piece is at (col, j2), and the mover at (col2, j2Idx) moves in direction type
	 * or type2. The captured piece's side gets its angel or devil tally increased.
	 */
	public void eatPiece(int col, int j2, int j2Idx, int col2, int type, int type2) {
		// numberpp records how far the capture got, so the log in the catch shows which step
		// threw.
		int numberpp = 0;
		try {
			System.out.println(col + ", " + j2 + "\u68f1\u9152 \u5188\u6d12\u7ef0 \u5bcc \u8f86\u5e45 => " + place[j2][col]);
			if (place[j2][col] >= 5)
				return;
			// Only values below 5 are pieces, so walls, exits and empty cells return before
			// anything changes.
			eatenPiece = place[j2][col];
			System.out.println("tmpEat =========> " + eatenPiece);
			// A captured angel sets resultIndex to 2 and a devil to 1. The mover's shift
			// overwrites the captured cell.
			if (place[j2][col] % 2 == 0) {
				numberpp = 1;
				outAngel[place[j2][col] / 2]++;
				if (j2Idx == 0 && type2 == 2 || col != col2 && (type == 0 && col > 0 || type == 1 && col2 < 5)) {
					shiftPiece(col2, j2Idx, type);
				} else {
					shiftPiece(col2, j2Idx, type2);
				}
				numberpp = 2;
				resultIndex = 2;
			} else if (place[j2][col] % 2 == 1) {
				numberpp = 3;
				outDevil[place[j2][col] / 2]++;
				if (j2Idx == 0 && type2 == 2 || col != col2 && (type == 0 && col > 0 || type == 1 && col2 < 5)) {
					numberpp = 4;
					shiftPiece(col2, j2Idx, type);
					numberpp = 5;
				} else {
					numberpp = 6;
					shiftPiece(col2, j2Idx, type2);
					numberpp = 7;
				}
				numberpp = 8;
				resultIndex = 1;
			}
		} catch (Exception e) {
			System.out.println(e);
			System.out.println(numberpp + "\u4fca\u77fe =======================" + type2 + ",dir :" + type + ",j:" + col2 + ", i:" + j2Idx);
		}
	}

	/**
	 * Moves a piece one cell and empties its origin. In MODE_VS_COMPUTER, while the computer moves, the
	 * cursor and path are also set so the drag animation plays from the old cell to the new one.
	 */
	public void shiftPiece(int col, int j2, int type) {
		// Copies the piece into the next cell in direction type (0 left, 1 right, 2 up, 3 down).
		// Callers keep that cell inside the grid.
		if (type == 0) {
			place[j2][col - 1] = place[j2][col];
			if (gameMode == MODE_VS_COMPUTER && turn == 0) {
				this.cursorX = col - 1;
				this.cursorY = j2;
				this.selectedX = col;
				selectedY = j2;
			}
		} else if (type == 1) {
			place[j2][col + 1] = place[j2][col];
			if (gameMode == MODE_VS_COMPUTER && turn == 0) {
				this.cursorX = col + 1;
				this.cursorY = j2;
				this.selectedX = col;
				selectedY = j2;
			}
		} else if (type == 2) {
			place[j2 - 1][col] = place[j2][col];
			if (gameMode == MODE_VS_COMPUTER && turn == 0) {
				this.cursorX = col;
				this.cursorY = j2 - 1;
				this.selectedX = col;
				selectedY = j2;
			}
		} else if (type == 3) {
			place[j2 + 1][col] = place[j2][col];
			if (gameMode == MODE_VS_COMPUTER && turn == 0) {
				this.cursorX = col;
				this.cursorY = j2 + 1;
				this.selectedX = col;
				selectedY = j2;
			}
		}
		// The origin is emptied in every case, so a type outside 0 to 3 only removes the piece.
		place[j2][col] = 5;
	}

	/**
	 * -1 in each of the four direction slots means no destination, which drawPieces and
	 * tryMovePiece both test.
	 */
	public void clearHints() {
		for (int i = 0; i < 4; i++) {
			hints[i] = -1;
		}
	}

	/**
	 * Fills side cc's six start slots from startSlots in random order. In the tutorial c3 stays 0,
	 * so the layout is fixed. slotOrder shrinks by one each pass as slots are used.
	 */
	public void arrangeBlocks(int cc) {
		// Every slot starts available, in index order.
		for (int p = 0; p < 6; p++) {
			slotOrder[p] = p;
			slotBuffer[p] = p;
		}

		int k = 6;
		int c3 = 0;
		for (int i = 0; i < 6; i++) {
			if (!isTutorial) {
				// Picks one of the 6 - i slots still free for piece i, which gets kind
				// handKinds[i]. For example, c3 2 on the first pass fills startSlots[cc * 6 + 2].
				c3 = GameCanvas.randomRange(0, k - i);
			}
			int k2 = 0;
			for (int l = 0; l < 6; l++) {
				if (l == c3) {
					// The cell value is side * 2 + kind, giving 0 or 1 for side 0 and 2 or 3 for
					// side 1.
					place[startSlots[cc * 6 + slotOrder[c3]] / 7][startSlots[cc * 6 + slotOrder[c3]] % 7] = cc * 2
							+ handKinds[i];
				} else {
					slotBuffer[k2++] = slotOrder[l];
				}
			}
			System.arraycopy(slotBuffer, 0, slotOrder, 0, k - 1);
		}
	}

	/**
	 * Named arguments map as: fromCol and fromRow are the source column and row, toCol and toRow are
	 * the destination column and row. Moving onto an exit (11) wins the round at once. Otherwise
	 * the destination must be one of the current hints, except in the tutorial.
	 */
	public boolean tryMovePiece(int fromCol, int fromRow, int toCol, int toRow) {
		// Reaching an exit ends the round even before the hint check. roundResult is 0 here, and
		// two-player records the mover's opponent index in activePlayer and loseIndex.
		if (place[toRow][toCol] == 11) {
			if (gameMode == MODE_VS_COMPUTER) {
				addScore(10);
			}
			roundResult = 0;
			if (gameMode == MODE_TWO_PLAYER) {
				activePlayer = turn == 1 ? 0 : 1;
				loseIndex = activePlayer;
			}
			// Maps the exit to its cornerCells index: (0, 0) is 0, (0, 5) is 2, (6, 5) is 3, and
			// anything else, which is (6, 0), is 1.
			if (toCol == 0 && toRow == 0) {
				startDevilAnim(0, roundResult);
			} else if (toCol == 0 && toRow == 5) {
				startDevilAnim(2, roundResult);
			} else if (toCol == 6 && toRow == 5) {
				startDevilAnim(3, roundResult);
			} else {
				startDevilAnim(1, roundResult);
			}
			// turn is set to 0 here; the actual outcome is carried by roundResult and the devil
			// animation.
			turn = 0;
			place[toRow][toCol] = place[fromRow][fromCol];
			place[fromRow][fromCol] = 5;
			return true;
		}
		// The tutorial skips the hint check, so its scripted moves need no hints.
		boolean flag = isTutorial;
		for (int i = 0; i < 4; i++) {
			if (hints[i] == toCol + toRow * 7) {
				flag = true;
				break;
			}
		}
		if (!flag) {
			return false;
		}

		// A column change decides the direction before a row change, with codes 0 left, 1 right, 2
		// up and 3 down.
		int piece = place[fromRow][fromCol];
		int dir = 0;
		if (toCol > fromCol) {
			dir = 1;
		} else if (toCol < fromCol) {
			dir = 0;
		} else if (toRow > fromRow) {
			dir = 3;
		} else if (toRow < fromRow) {
			dir = 2;
		}
		if (Math.abs(toCol - fromCol) <= 1 && Math.abs(toRow - fromRow) <= 1 && piece != 5 && canMoveDirectionChecked(dir, fromCol, fromRow)) {
			// A devil capture adds to the captured side's devil tally, and an angel capture adds
			// to its angel tally. MODE_VS_COMPUTER adds 5 points for an angel and rolls for a
			// bonus turn on either capture.
			if (place[toRow][toCol] < 5 && place[toRow][toCol] % 2 == 1) {
				eatenPiece = place[toRow][toCol];
				outDevil[place[toRow][toCol] / 2]++;
				if (gameMode == MODE_VS_COMPUTER) {
					rollBonusTurn();
				}
				if (turn == 1) {
					resultIndex = 2;
				} else {
					resultIndex = 1;
				}
				playSound(10);
				vibrate(1000);
				System.out.println("\u5f27\u57c3\u5bcc \u68f1\u9152 \u5188\u4fc3");
			} else if (place[toRow][toCol] < 5 && place[toRow][toCol] % 2 == 0) {
				if (gameMode == MODE_VS_COMPUTER) {
					addScore(5);
				}
				eatenPiece = place[toRow][toCol];
				outAngel[place[toRow][toCol] / 2]++;
				if (gameMode == MODE_VS_COMPUTER) {
					rollBonusTurn();
				}
				if (turn == 1) {
					resultIndex = 1;
				} else {
					resultIndex = 2;
				}
				playSound(9);
				System.out.println("\u9887\u9102\u5bcc \u68f1\u9152 \u5188\u4fc3");
			}
			// The board is written before the animation starts, because drawBoard reads the moving
			// piece from its destination.
			place[fromRow][fromCol] = 5;
			place[toRow][toCol] = piece;
			clearHints();
			// rollBonusTurn may set turn to 1 before this flip. After a human capture that wins
			// the roll, turn is then 0 with bonusTurn set, which prepareMove turns into the state
			// 8 spin.
			turn = 1 - turn;
			return true;
		}
		return false;
	}

	/**
	 * Legality of a step for the side on turn. The target must be in range, not a wall, and either
	 * empty or held by the other side. Exits (11) pass because 11 / 2 differs from any side.
	 */
	public boolean canMoveDirectionChecked(int type, int m, int n) {
		// Moving left, turn 1 may not step off (1, 5), turn 0 may not step off (1, 0), and the
		// mover's own devil may not enter an exit. For example, a side 1 devil at (1, 0) is
		// refused while an angel there is allowed.
		if (type == 0 && m > 0 && place[n][m - 1] != 10 && (place[n][m - 1] == 5 || place[n][m] / 2 != place[n][m - 1] / 2)) {
			if (turn == 1 && m == 1 && n == 5 || turn == 0 && m == 1 && n == 0
					|| place[n][m] % 2 == 1 && place[n][m] / 2 == turn && place[n][m - 1] == 11) {
				return false;
			}
			return true;
		}
		if (type == 1 && m < 6 && place[n][m + 1] != 10 && (place[n][m + 1] == 5 || place[n][m] / 2 != place[n][m + 1] / 2)) {
			if (turn == 1 && m == 5 && n == 5 || turn == 0 && m == 5 && n == 0
					|| place[n][m] % 2 == 1 && place[n][m] / 2 == turn && place[n][m + 1] == 11) {
				return false;
			}
			return true;
		}
		// Vertical steps have no exit rules, because exits lie only in columns 0 and 6.
		if (type == 2 && n > 0 && (place[n - 1][m] == 5 || place[n][m] / 2 != place[n - 1][m] / 2)) {
			return true;
		}
		if (type == 3 && n < 5 && (place[n + 1][m] == 5 || place[n][m] / 2 != place[n + 1][m] / 2)) {
			return true;
		}
		return false;
	}

	/**
	 * Chance of a bonus turn after a capture: 30 for an angel, 20 for a devil, plus 10 unless less
	 * than 10% of roundLimit remains. For example, a devil captured with plenty of time left gives
	 * 30.
	 */
	public void rollBonusTurn() {
		int chance = (eatenPiece % 2 == 0 ? 30 : 20) + (roundLimit - playElapsed < percentOf((int) roundLimit, 10) ? 0 : 10);
		// The tutorial grants the bonus only at step 14, and there it is certain.
		if (isTutorial && tutorialStep != 14)
			return;

		// A bonus sets levelIndex to 100 and turn to 1, and outside the tutorial adds 5 points.
		if (isTutorial || randomRange(0, 100) < chance) {
			levelIndex = 100;
			bonusTurn = true;
			if (!isTutorial) {
				addScore(5);
			}
			turn = 1;
			resultIndex = 1;
		}
	}

	public void initLevel() {
		updateDifficulty();
	}

	/**
	 * Starts the sealing animation. State 6 turns the bottom exits into walls after 6 wobble
	 * ticks, and one life is spent.
	 */
	public void onSkillEnd() {
		setState(6);
		wobbleTicks = 0;
		livesLeft--;
	}

	/**
	 * Input handler. It returns 100 normally and 0 after leaving the tutorial for the menu. Keys
	 * are ignored during result animations.
	 */
	public int keyIgnored(int keyCode) {
		if (resultAnim > 0)
			return 100;
		// Prompt screens 15 and 16 take KEY_1 and KEY_2. Key code 8 during a tutorial move opens
		// the exit prompt, keeping the screen to go back to.
		if (screenId != 14 && screenId != 13) {
			if (screenId == 15) {
				switch (keyCode) {
				case KEY_1:
					exitToMenu();
					GameScreen.screenPreviousState = 11;
					return 0;
				case KEY_2:
					setState(returnState);
					break;
				default:
					break;
				}
			} else if (screenId == 16) {
				switch (keyCode) {
				case KEY_1:
					stepStart = 0L;
					turn = 1;
					tutorialStep = 0;
					guideTab = 0;
					nextState = 0;
					playElapsed = 0L;
					this.typedLength = 0;
					resetGame();
					break;
				case KEY_2:
					if (tutorialStep >= 23) {
						exitToMenu();
						GameScreen.screenPreviousState = 11;
						return 0;
					}
					break;
				default:
					break;
				}
			} else if (screenId == 4 && isTutorial && keyCode == 8) {
				stepStart = System.currentTimeMillis();
				returnState = screenId;
				setState(15);
			}
		} else if (keyCode == KEY_SOFT_RIGHT) {
			// In the tutorial screens 13 and 14, the right soft key opens the exit prompt, and
			// screen 14 passes other keys to handleTutorialKey.
			returnState = screenId;
			setState(15);
		} else if (screenId == 14) {
			return handleTutorialKey(keyCode);
		}

		// Play input, accepted on the human's turn, or for either player in two-player.
		if (screenId == SCREEN_PLAY && (turn == 1 || gameMode == MODE_TWO_PLAYER)) {
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(SCREEN_PAUSE_PICTURE);
				break;
			case KEY_SOFT_LEFT:
				setState(SCREEN_MENU);
				break;
			case KEY_FIRE:
			case KEY_5:
				// The first FIRE on one of the current side's pieces selects it and lists each
				// legal direction as a hint. Selection counts only if some hint exists.
				if (!isControlling && place[cursorY][this.cursorX] / 2 == turn) {
					this.selectedX = this.cursorX;
					selectedY = cursorY;
					if (canMoveDirectionChecked(0, this.selectedX, selectedY)) {
						hints[0] = selectedX - 1 + selectedY * 7;
					}
					if (canMoveDirectionChecked(1, this.selectedX, selectedY)) {
						hints[1] = selectedX + 1 + selectedY * 7;
					}
					if (canMoveDirectionChecked(2, this.selectedX, selectedY)) {
						hints[2] = (selectedY - 1) * 7 + this.selectedX;
					}
					if (canMoveDirectionChecked(3, this.selectedX, selectedY)) {
						hints[3] = (selectedY + 1) * 7 + this.selectedX;
					}
					for (int i = 0; i < 4; i++) {
						if (hints[i] != -1) {
							isControlling = true;
						}
					}
					// Selecting an angel in MODE_VS_COMPUTER shows the exit markers, since angels
					// are what leave through exits.
					if (gameMode == MODE_VS_COMPUTER && place[cursorY][this.cursorX] % 2 == 0) {
						showExits = true;
					}
					playSound(10);
					break;
				}
				// FIRE on the selected cell cancels the selection. FIRE elsewhere tries the move,
				// which fails quietly unless the cell is a hint.
				if (isControlling) {
					if (this.selectedX == this.cursorX && selectedY == cursorY) {
						vibrate(100);
						playSound(8);
						clearHints();
						isControlling = false;
						showExits = false;
						break;
					}
					if (tryMovePiece(this.selectedX, selectedY, this.cursorX, cursorY)) {
						playSound(11);
						playSound(11);
						isControlling = false;
						showExits = false;
						if (screenId == SCREEN_RESULT) {
							nextState = SCREEN_RESULT;
						}
						setState(4);
						pulseTicks = 0;
						// The destination is kept so the cursor can come back to it after the
						// computer's or the other player's turn.
						savedCursorX = this.cursorX;
						savedCursorY = cursorY;
						if (gameMode == MODE_TWO_PLAYER) {
							playerCursor[activePlayer] = this.cursorX + cursorY * 7;
						}
					}
				}
				break;
			case KEY_RIGHT:
			case KEY_6:
				// The cursor cycles through columns 1 to 5. It reaches column 6 only when the
				// selected piece stands beside an exit in the current side's goal row (row 0 for
				// turn 1, row 5 for turn 0) and the matching hint exists.
				if ((turn == 1 && cursorY == 0 || turn == 0 && cursorY == 5) && selectedX == 5 && this.cursorX == 5 && hints[1] >= 0
						&& isControlling && place[cursorY][this.cursorX + 1] == 11) {
					this.cursorX = 6;
					break;
				}
				// With the cursor at column 5 and the selection at column 1, pressing right wraps
				// to the left exit, column 0.
				if ((turn == 1 && cursorY == 0 || turn == 0 && cursorY == 5) && this.cursorX == 5 && selectedX == 1 && hints[0] >= 0
						&& isControlling && place[cursorY][selectedX - 1] == 11) {
					this.cursorX = 0;
					break;
				}
				if (this.cursorX == 5) {
					this.cursorX = 1;
					break;
				}
				// Example: cursorX 3 becomes 4. Column 5 was already wrapped to 1 above.
				this.cursorX = (this.cursorX + 1) % 6;
				break;
			case KEY_LEFT:
			case KEY_4:
				if ((turn == 1 && cursorY == 0 || turn == 0 && cursorY == 5) && selectedX == 1 && this.cursorX == 1 && hints[0] >= 0
						&& isControlling && place[cursorY][this.cursorX - 1] == 11) {
					this.cursorX = 0;
					break;
				}
				if ((turn == 1 && cursorY == 0 || turn == 0 && cursorY == 5) && this.cursorX == 1 && selectedX == 5 && hints[1] >= 0
						&& isControlling && place[cursorY][selectedX + 1] == 11) {
					this.cursorX = 6;
					break;
				}
				if (this.cursorX == 1) {
					this.cursorX = 5;
					break;
				}
				// (x + 5) % 6 steps one column left. For example, 3 becomes 2.
				this.cursorX = (this.cursorX + 5) % 6;
				break;
			case KEY_DOWN:
			case KEY_8:
				// Rows wrap from 5 to 0 and back. The cursor cannot move vertically off a wall or
				// exit cell (value 10 or more).
				if (place[cursorY][this.cursorX] < 10) {
					cursorY = (cursorY + 1) % 6;
				}
				break;
			case KEY_UP:
			case KEY_2:
				if (place[cursorY][this.cursorX] < 10) {
					cursorY = (cursorY + 5) % 6;
				}
				break;
			case KEY_POUND:
				if (isTutorial) {
					return 100;
				}
				if (gameMode == MODE_TWO_PLAYER) {
					return 100;
				}
				// The skill toggles only while charges remain, and the count is kept from going
				// below 0.
				if (skillCharges > 0) {
					toggleSkill();
					skillCharges--;
				}
				if (skillCharges < 0) {
					skillCharges = 0;
				}
				break;
			default:
				break;
			}
		} else if (screenId == 1) {
			// Placement input for the side in placingSide.
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				if (screenId != 1) {
					setState(SCREEN_PAUSE_PICTURE);
				}
				break;
			case KEY_SOFT_LEFT:
				pendingScreen = 1;
				setState(SCREEN_MENU);
				break;
			case KEY_FIRE:
			case KEY_5: {
				playSound(10);
				// The next free start slot is 6 - handCount + placingSide * 6. For example, side 1
				// with a full hand fills startSlots[6] = 30 (row 4, column 2).
				place[startSlots[6 - handCount + placingSide * 6] / 7][startSlots[6 - handCount + placingSide * 6] % 7] = handPieces[handIndex];
				placedCount[handPieces[handIndex] % 2]++;
				// Removes the placed piece by copying the rest of the hand back without it.
				System.arraycopy(handPieces, 0, handBuffer, 0, handCount);
				int p = 0;
				for (int i = 0; i < handCount; i++) {
					if (i != handIndex) {
						handPieces[p++] = handBuffer[i];
					}
				}
				handCount--;
				// Hand empty. MODE_VS_COMPUTER places side 0 at random. Two-player refills the
				// hand with side 0's values after side 1 and hands over. Otherwise the round
				// starts.
				if (handCount == 0) {
					if (gameMode == MODE_VS_COMPUTER) {
						arrangeBlocks(0);
					} else if (gameMode == MODE_TWO_PLAYER && placingSide == 1) {
						// Side 0 starts a fresh count and takes values 0 and 1 from handKinds.
						placedCount[0] = 0;
						placedCount[1] = 0;
						placingSide = 0;
						for (int i = 0; i < 6; i++) {
							handPieces[i] = handKinds[i];
						}
						handCount = 6;
						handIndex = 0;
						this.cursorX = 2;
						cursorY = 0;
						blinkTicks = 0;
						setState(12);
						sortPending = true;
						break;
					}
					blinkTicks = 0;
					if (gameMode == MODE_TWO_PLAYER) {
						setState(2);
						placementDone = true;
						pendingScreen = 101;
					} else {
						setState(SCREEN_ROUND_INTRO);
						pendingScreen = 101;
					}
					this.cursorX = 3;
					cursorY = 4;
					break;
				}
				// The cursor follows the next slot: right along the first row, then to column 2 of
				// the second row (row 5 for side 1, row 1 for side 0) after three placements.
				this.cursorX++;
				if (handCount == 3) {
					this.cursorX = 2;
					cursorY = placingSide * 4 + 1;
				}
				// Keeps handIndex in range after the removal. For example, handCount 5 and
				// handIndex 0 give 4.
				handIndex = (handIndex + handCount - 1) % handCount;
				break;
			}
			case KEY_RIGHT:
			case KEY_6:
				// Left and right cycle through the remaining hand pieces.
				handIndex = (handIndex + 1) % handCount;
				break;
			case KEY_LEFT:
			case KEY_4:
				handIndex = (handIndex + handCount - 1) % handCount;
				break;
			case KEY_POUND: {
				// KEY_POUND places every remaining piece at random into the following slots, then
				// continues like the last manual placement.
				while (handCount > 0) {
					int j = randomRange(0, handCount);
					place[startSlots[6 - handCount + placingSide * 6] / 7][startSlots[6 - handCount + placingSide * 6] % 7] = handPieces[j];
					System.arraycopy(handPieces, 0, handBuffer, 0, handCount);
					int p2 = 0;
					for (int i = 0; i < handCount; i++) {
						if (j != i) {
							handPieces[p2++] = handBuffer[i];
						}
					}
					handCount--;
				}
				if (gameMode == MODE_VS_COMPUTER) {
					arrangeBlocks(0);
				} else if (gameMode == MODE_TWO_PLAYER && placingSide == 1) {
					placingSide = 0;
					for (int i = 0; i < 6; i++) {
						handPieces[i] = handKinds[i];
					}
					handCount = 6;
					handIndex = 0;
					this.cursorX = 2;
					cursorY = 0;
					blinkTicks = 0;
					setState(12);
					sortPending = true;
					break;
				}
				blinkTicks = 0;
				if (gameMode == MODE_TWO_PLAYER) {
					setState(2);
					placementDone = true;
					pendingScreen = 101;
				} else {
					setState(SCREEN_ROUND_INTRO);
					pendingScreen = 101;
				}
				this.cursorX = 3;
				cursorY = 4;
				break;
			}
			default:
				break;
			}
		} else if (screenId == 2) {
			// In state 2 any key skips straight to the start prompt.
			setState(3);
		} else if (screenId == 3 && (keyCode == KEY_FIRE || keyCode == KEY_5)) {
			// FIRE on the start prompt begins the round, and in two-player player 0 starts.
			setState(SCREEN_ROUND_INTRO);
			if (gameMode == MODE_TWO_PLAYER) {
				activePlayer = 0;
			}
		} else if ((screenId == SCREEN_RESET || screenId == SCREEN_RESULT) && (keyCode == KEY_FIRE || keyCode == KEY_5 || keyCode == KEY_SOFT_LEFT)) {
			// A reset also restores side 1 as first to move and three lives, which the result
			// screen keeps.
			if (screenId == SCREEN_RESET) {
				turn = 1;
				livesLeft = 3;
			}
			resetGame();
		}
		return 100;
	}

	/**
	 * Tutorial dialogue input. FIRE completes a line that is still typing, or advances to the next
	 * line and runs that step's board setup. The end of the tutorial opens the restart prompt.
	 */
	public int handleTutorialKey(int keyCode) {
		switch (keyCode) {
		case KEY_FIRE:
		case KEY_5:
			// Only a fully typed line advances. Otherwise FIRE reveals the rest at once.
			if (this.typedLength == this.lineLength) {
				this.typedLength = 0;
				System.out.println("tutoFrame:" + tutorialStep);

				if (tutorialStep < 24) {
					tutorialStep++;
					guideTab++;

					this.lineLength = tutorialLines[guideTab].length();
					if (guideTab == 12) {
						tutorialStep = 22;
					}
					// Step 6 lays out a custom board. Slots 4 and 5 move one row down, slots 7 and
					// 8 one row up, and the rest use startSlots as given. For example,
					// startSlots[4] = 10 lands at row 2, column 3.
					if (tutorialStep == 6) {
						clearBoard();
						place[startSlots[0] / 7][startSlots[0] % 7] = 0;
						place[startSlots[1] / 7][startSlots[1] % 7] = 0;
						place[startSlots[2] / 7][startSlots[2] % 7] = 0;
						place[startSlots[3] / 7][startSlots[3] % 7] = 1;
						place[startSlots[4] / 7 + 1][startSlots[4] % 7] = 0;
						place[startSlots[5] / 7 + 1][startSlots[5] % 7] = 0;
						place[startSlots[6] / 7][startSlots[6] % 7] = 2;
						place[startSlots[7] / 7 - 1][startSlots[7] % 7] = 3;
						place[startSlots[8] / 7 - 1][startSlots[8] % 7] = 2;
						place[startSlots[9] / 7][startSlots[9] % 7] = 3;
						place[startSlots[10] / 7][startSlots[10] % 7] = 2;
						place[startSlots[11] / 7][startSlots[11] % 7] = 3;
					}
					// Steps 7 and 14 make a scripted human move straight away.
					if (tutorialStep == 7) {
						this.selectedX = 3;
						this.selectedY = 3;
						this.cursorX = 3;
						this.cursorY = 2;
						if (tryMovePiece(this.selectedX, this.selectedY, this.cursorX, this.cursorY)) {
							setState(4);
							pulseTicks = 0;
						}
					} else if (tutorialStep == 14) {
						this.selectedX = 4;
						this.selectedY = 3;
						this.cursorX = 4;
						this.cursorY = 2;
						if (tryMovePiece(this.selectedX, this.selectedY, this.cursorX, this.cursorY)) {
							setState(4);
							pulseTicks = 0;
						}
					}
					System.out.println("tutoFrame ===============>" + tutorialStep);
					// Steps 8, 12, 18 and 22 hand over to state 13 for the scripted computer move.
					if (tutorialStep != 8 && tutorialStep != 12 && tutorialStep != 18 && tutorialStep != 22) {
						break;
					}
					setState(13);
					break;
				}
				// Past the last step, the restart prompt opens, with the typewriter reset to the
				// first line's length.
				this.typedLength = 0;
				this.lineLength = tutorialLines[0].length();
				screenId = 16;
				break;
			}
			// Skips the typewriter to the end of the line.
			this.typedLength = this.lineLength;
			break;
		case KEY_1:
			if (screenId == 16) {
				stepStart = 0L;
				turn = 1;
				tutorialStep = 0;
				guideTab = 0;
				nextState = 0;
				playElapsed = 0L;
				this.typedLength = 0;
				resetGame();
			}
			break;
		case KEY_2:
			if (screenId == 16 && tutorialStep >= 23) {
				exitToMenu();
				GameScreen.screenPreviousState = 11;
				return 0;
			}
			break;
		default:
			break;
		}
		return 100;
	}

	/**
	 * Drops the cached background, hint buffer and tutorial text when leaving for the menu.
	 */
	public void exitToMenu() {
		backgroundImage = null;
		backgroundGraphics = null;
		sceneBuffer = null;
		tutorialLines = null;
	}

}
