/*
 * Plays Reversi on a 10 by 10 int grid whose outer ring holds CELL_WALL, so rows and columns 1 to
 * 8 are the playing cells. getResultCode is the per-tick state machine keyed on screenId. A move
 * from handleKeyPlay, or from the white AI in chooseAiMove, goes through tryMove, which marks the
 * discs to turn as CELL_FLIP_MARK and enters STATE_PLACE_PIECE. finishTurn then commits the marks
 * and passes the turn, and STATE_FLIP_ANIM waits out the banners before the next side plays or
 * endRound starts the score reveal. applyFont draws the same states from the shared tick counters
 * and flags, so a frame threshold changed on one side must be matched on the other. The AI tries
 * placement heuristics in an order that grows with playCount, and a tutorial mode replays scripted
 * moves between typed-out text pages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//黑白棋
public class ReversiCanvas extends GameScreen2
{
    /**
     * screenId values this class switches on; the SCREEN_ and KEY_ names used below come from the
     * base class. STATE_FLIP_WAIT and STATE_FLIP_ANIM both equal 21, so a switch can list only one
     * of them, and the logic switch uses STATE_FLIP_ANIM.
     */
    public final static byte STATE_PLACE_PIECE = 4;
    public static final byte STATE_FLIP_WAIT = 21;
    public static final byte STATE_CORNER_CAPTURE = 22;
    public final static byte STATE_ANIMATE = 20;
    public final static byte STATE_SHOW_HINT = 24;
    public final static byte STATE_SCORE_WAIT = 25;
    public final static byte STATE_TUTORIAL = 26;
    public final static byte STATE_TUTORIAL_TEXT = 27;
    public final static byte STATE_QUIT_DIALOG = 28;
    public final static byte STATE_RESTART_DIALOG = 29;
    public final static byte STATE_PAUSE2 = 7;
    public static final byte STATE_FLIP_ANIM = 21;
    public final static byte STATE_BOARD_SETUP = 18;

    /**
     * Cell codes stored in board. The two sides are 0 and 5, so drawPieces can pick a flip strip
     * with 16 - currentSide / 5 (16 for black, 15 for white), and every code from 10 up is not a
     * disc.
     */
    public static final byte PIECE_BLACK = 0;
    public static final byte PIECE_WHITE = 5;
    public static final byte CELL_EMPTY = 10;
    public static final byte CELL_WALL = 11;
    /**
     * Written by tryMove on each disc a move will turn over; finishTurn later rewrites every mark
     * to currentSide, and isFlippableLine can set them back to the opponent's colour.
     */
    public static final byte CELL_FLIP_MARK = 12;
    /**
     * isPlayable accepts this code like an empty cell while screenId is 0, and drawPieces draws it
     * with a sideways bob on black's turn in states 4 and 21.
     */
    public static final byte CELL_HINT_MARK = 13;

    public final static byte[] BOB_OFFSETS = new byte[]
    {
        3, 3, -2, -2, 1, 1
    };

    GameCanvas view;
    /**
     * Top-left pixel of the 168 by 168 board (8 cells of 21 pixels), centred by the constructor;
     * cell positions below are boardX + boardInset + 21 * (col - 1) for 1-based columns.
     */
    int boardX;
    int boardY;
    /**
     * Side to move, PIECE_BLACK or PIECE_WHITE. In single-player black is the human: keyIgnored
     * drops keys while it is not black, and state 5 lets the AI play white.
     */
    int currentSide;
    /**
     * Indexed board[row][col]. Rows and columns 0 and 9 are CELL_WALL from resetBoard, so walks
     * that read one step past the playing area stay inside the array.
     */
    int[][] board;
    /**
     * Copy made by saveBoard in resetBoard and at the start of each applied black move in tryMove;
     * restoreBoard copies it back when STATE_SHOW_HINT ends.
     */
    int[][] boardSnapshot;
    int flipsPending;
    int passCount;
    /**
     * Cursor column and row run 0 to 7, one less than the board index they select; handleKeyPlay
     * wraps them with % 8.
     */
    int cursorCol;
    int boardCursorRow;
    /**
     * 1-based board cell of the corner just taken, set in tryMove for the corner animation and
     * reset to 0 when STATE_CORNER_CAPTURE hands back to STATE_PLACE_PIECE.
     */
    int selectCol;
    int selectRow;
    int boardInset;
    boolean blackWonRound;
    int nullSlot;
    /**
     * Pixel offsets for the corner capture: drawPieces indexes rows by idleTicks and 3 +
     * idleTicks, drawCornerCapture by 3 + spinTicks. With spinTicks 3 or 4 that last read picks
     * rows 6 and 7; the array has eight rows, so those counters must stay small there.
     */
    public final static byte[][] HINT_OFFSETS =
    {
        {
            -18, -27
        }, {
            -10, -18
        }, {
            -1, -8
        }, {
            -6, -11
        }, {
            -6, -11
        }, {
            -1, -11
        }, {
            0, 0
        }, {
            -4, 0
        }
    };
    /**
     * Gate for the skill key in handleKeyPlay: set after each AI turn in state 5, cleared by
     * resetBoard and onSkillEnd.
     */
    boolean waitingForInput;
    Graphics boardGraphics;
    /**
     * Off-screen background built once by drawBoard and blitted on later frames; exitToMenu drops
     * it, so the next drawBoard rebuilds it.
     */
    Image boardImage;
    /**
     * Cell encoded as col + row * 10, recorded by tryMove at the middle of a flipped run during a
     * black move; applyFont draws the stone icon there while bonusEffectActive. Example: 45 is row
     * 4, column 5.
     */
    int lastMoveCell;
    /**
     * Set by rollExtraTurn. While true, finishTurn holds the handover in awaitingRetry until
     * spinTicks passes 10, and the place-piece sound switches from 20 to 13.
     */
    boolean bonusEffectActive;
    int savedLevelIndex;
    boolean waitTimerStarted;
    long waitStartTime;
    public final static long ANIM_DELAY_MS = 1500L;
    /**
     * Successful placements through handleKeyPlay since resetBoard; while it is 0 the place-piece
     * case recomputes black's hint cells.
     */
    int moveCount;
    //每个格子是否为可落子位置，下标为 列 + 行 * 10
    boolean[] validCells = new boolean[100];

	/**
	 * Work flags of tryThirdRowHighLevel: moveVetoed holds the isFlippableLine result for the
	 * current edge cell, vetoSeen notes that a veto happened in the pass, and diagonalChecked
	 * marks which of the eight edge and diagonal pairs was tested.
	 */
	boolean moveVetoed = false;
	boolean vetoSeen = false;
	boolean[] diagonalChecked = new boolean[8];

    Image smallImage;
    Graphics smallGraphics;
    Image backImage;
    /**
     * Time of the last scripted tutorial step; STATE_TUTORIAL acts once 500 ms have passed since
     * it and then stamps it again.
     */
    long stepStartTime;
    /**
     * Progress through the tutorial script. handleKeyTutorial advances it as text pages close and
     * STATE_TUTORIAL advances it on timed moves; from 13 on drawTutorialText switches to the
     * restart dialog.
     */
    int tutorialStage;
    /**
     * Index into tutorialLines; handleKeyTutorial clamps it at 5.
     */
    int tutorialTextIndex;
    /**
     * How long a non-zero resultIndex stays set before getResultCode clears it, except in state
     * 25.
     */
    public final static long TIMEOUT_MS = 1000L;
    char[] charBuffer;
    /**
     * Side that just moved, taken before finishTurn flips currentSide, so STATE_FLIP_ANIM can
     * detect a handover from black.
     */
    int previousSide;
    /**
     * Start of the HOLD_MS wait in STATE_FLIP_ANIM; 0 means the wait has not started, and it is
     * zeroed again when the wait ends or a deferred handover completes.
     */
    long dwellStartTime;
    public final static long HOLD_MS = 200L;
    /**
     * Keeps the placement sound to one play per STATE_PLACE_PIECE visit; reset after finishTurn
     * hands over.
     */
    boolean placeSoundPlayed;
    /**
     * Highest blinkTicks already announced in STATE_SCORE_WAIT, so sound 25 plays once per newly
     * revealed column.
     */
    int maxPieceShown;
    /**
     * True after a placement until the turn passes; while true the left soft key in handleKeyPlay
     * does nothing.
     */
    boolean changedThisTurn;
    boolean pendingEnd;
    /**
     * Typewriter state for drawTutorialText: textCharPos characters of the current line are shown,
     * growing by one per draw up to textLength.
     */
    int textCharPos;
    int textLength;
    public String[] tutorialLines;
    /**
     * Flip-count popup for a single-player black move of 4 or 5 flips; drawn by
     * drawPlacementAnimation and cleared in STATE_FLIP_ANIM once shakeTicks passes 4.
     */
    boolean showFlipArrow;
    /**
     * Set when a move flips 6 or more. It is static, so every instance shares it; while set,
     * applyFont draws only the board, pieces and banner, and STATE_FLIP_ANIM waits until
     * shakeTicks reaches 29.
     */
    static boolean showBigFlipBanner;
    /**
     * Frame numbers 0 to 2 for the last banner phase. drawBigFlipBanner indexes it with
     * (getShakeFrame(10) + shakeTicks / 20 * 10) / 2, and frame 2 adds niceImages[1] above the
     * panel.
     */
    public final static byte[] BANNER_FRAMES =
    {
        1,2,0,1,2,0,1,2,2,2
    };
    /**
     * First half of the corner capture: true from tryMove's corner branch until spinTicks reaches
     * 30, while drawCornerCapture plays the celebration; false for the second animation on the
     * captured cell.
     */
    boolean selectModeActive;
    /**
     * Horizontal spread of the two banner halves for ticks 0-1, 2-3 and 4-5 (index = ticks / 2);
     * index 2 is the widest spread, held in the later phases.
     */
    public final static byte[] PIECE_OFFSET_X =
    {
        5, 12, 25
    };
    /**
     * Offsets of cornerImages[3] around the captured corner for select-phase spinTicks 22-23, 24,
     * 25 and 26-30, one row each.
     */
    public final static byte[][] CORNER_OFFSETS =
    {
        {
            2, -3
        }, {
            -2, 3
        }, {
            -2, -3
        }, {
            3, 2
        }
    };
    /**
     * Runs the 4-frame wobble over a disc under the cursor. Cursor keys set it; on black's turn
     * getResultCode restarts it each time wobbleTicks passes 3, so the wobble loops.
     */
    boolean cursorPressed;
    /**
     * Clip frame for wobbleTicks 0 to 3; drawCursorHighlight only reads it while wobbleTicks < 4,
     * which keeps the index in range.
     */
    public final static byte[] FRAME_INDEX =
    {
        0, 1, 1, 0
    };
    /**
     * Cursor outline colour in two-player mode; flipped on every successful key placement and
     * reset to false by resetBoard.
     */
    static boolean whiteCursor;
    /**
     * Each row is four (row, col) pairs: resetBoard gives the first two cells to currentSide and
     * the last two to its opponent. Row 0, the diagonal start, is used unless playCount exceeds 14
     * outside the tutorial, when randomRange(0, 4) picks the row.
     */
    public final static byte[][] OPENING_SETUPS =
    {
        {
            4, 4, 5, 5, 4, 5, 5, 4
        }, {
            5, 5, 5, 4, 4, 4, 4, 5
        }, {
            5, 4, 4, 5, 5, 5, 4, 4
        }, {
            4, 4, 4, 5, 5, 5, 5, 4
        }
    };
    /**
     * Set by finishTurn when bonusEffectActive defers the handover; while true the place-piece
     * case only re-calls finishTurn.
     */
    boolean awaitingRetry;
    /**
     * Empty playing cells counted by the last full finishTurn pass.
     */
    int emptyCount;
    //本次落子翻转的棋子数
    int flipCount;
    /**
     * Disc totals counted by endRound; STATE_SCORE_WAIT uses them to end the reveal early when one
     * side has none.
     */
    int blackCount;
    int whiteCount;
	int callCount;
	/**
	 * State to return to when the tutorial quit dialog is answered with 2.
	 */
	int savedState;

    /**
     * Leaves every field at its default, so board and boardSnapshot stay null until the other
     * constructor runs.
     */
    public ReversiCanvas()
    {
    }

	public ReversiCanvas(GameCanvas view)
    {
		super(view);
 		this.view = view;
        // Centres the 8-cell, 21-pixel board: a 240-pixel-wide screen gives boardX = (240 - 168) /
        // 2 = 36.
        boardX = (screenWidth - 168) / 2;
        boardY = (screenHeight - 168) / 2;
        boardInset = 1;

        board = new int[10][10];
        boardSnapshot = new int[10][10];
        if (isTutorial)
        {
            // The tutorial pages come from loadTextLines; textLength starts from page 0 to match
            // tutorialTextIndex 0.
            tutorialLines = this.view.loadTextLines("othello");
            textLength = tutorialLines[0].length();
        }

        // resetBoard writes into board and boardSnapshot, so it runs only after both are
        // allocated.
        resetBoard();
        smallImage = Image.createImage(40, 40);
        smallGraphics = smallImage.getGraphics();
    }

	/**
	 * One logic tick: dispatches on screenId and returns 100 on every path. Intro and result
	 * screens return before the resultIndex timeout and the switch run.
	 */
	public int getResultCode()
    {
		if (screenId == SCREEN_ROUND_INTRO || screenId == SCREEN_ROUND_START)
        {
            updateTransition();
            return 100;
        }

		if (screenId == SCREEN_RESULT)return 100;

		// Clears a non-zero resultIndex TIMEOUT_MS (1000 ms) after the first tick that saw it,
		// except in the score reveal state 25, where it stays as endRound set it.
		if (resultIndex > 0)
        {
            if (lastAnimTime == 0)lastAnimTime = System.currentTimeMillis();
            if (screenId != 25 && System.currentTimeMillis() - lastAnimTime > TIMEOUT_MS)
            {
                resultIndex = 0;
                lastAnimTime = 0;
            }
        }
		switch (screenId)
        {
            // Keeps the cursor wobble looping on black's turn: once wobbleTicks passes 3 the press
            // flag drops, and the next tick sets it again with wobbleTicks back to 0.
            case 0:
            case SCREEN_PLAY:
                if (cursorPressed && wobbleTicks > 3)
                {
                    cursorPressed = false;
                    wobbleTicks = 0;
                }
                else if (currentSide == 0 && !cursorPressed)
                {
                    cursorPressed = true;
                    wobbleTicks = 0;
                }
                nullSlot = 1;
                // Set by endRound when black wins. Outside stage 10 the next logic tick
                // hands control to the AI state.
                if (blackWonRound)
                {
                    if (stage != 10)
                    {
                        setState(5);
                        currentSide = 5;
                    }
                    blackWonRound = false;
                }
                break;
            // The flip strip animates on turnTicks until it passes 2; only then does finishTurn
            // commit the marks, and turnTicks restarts at 0 so a deferred finishTurn is retried
            // every few ticks.
            case STATE_PLACE_PIECE://4
                if (turnTicks > 2)
                {
                    turnTicks = 0;
                    // Captured before finishTurn switches currentSide, for the handover test in
                    // STATE_FLIP_ANIM.
                    previousSide = currentSide;
                    finishTurn();
                    // While a deferred handover is pending nothing below runs. Scoring and banners
                    // happen on the call that completes it, still using the flipCount from the
                    // earlier commit.
                    if (awaitingRetry)break;
                    placeSoundPlayed = false;
                    if (gameMode == 1)changedThisTurn = false;
                    // currentSide is already the next player here, so 5 means black just moved.
                    // Black earns 4 points for 4 to 6 flips and flipCount itself for 7 or more: 9
                    // flips add 9.
                    if (currentSide == 5)
                    {
                        if (flipCount >= 4 && flipCount < 7)addScore(4);
                        else if (flipCount >= 7)addScore(flipCount);
                    }
                    // Refreshes black's hint cells while no key placement has happened yet and
                    // hints are enabled (playCount < 14).
                    if (moveCount == 0 && currentSide == 0 && playCount < 14)computeValidMoves();
                    // Six or more flips raise the big banner, adding time when black made them; 4
                    // or 5 flips by black in single-player raise the smaller count popup.
                    // shakeTicks restarts so either animation begins at its first frame.
                    if (flipCount >= 6)
                    {
                        showBigFlipBanner = true;
                        if (currentSide == 5)addTime(costTable[2][levelBand]);
                        shakeTicks = 0;
                    }
                    else if (gameMode == 0 && currentSide == 5 && flipCount > 3)
                    {
                        showFlipArrow = true;
                        shakeTicks = 0;
                    }
                }
                else if (turnTicks == 1 && !placeSoundPlayed)
                {
                    placeSoundPlayed = true;
                    if (bonusEffectActive)playSound(13);
                    else playSound(20);
                }
                break;
            // AI turn. The turn banner must finish first, and two-player mode never lets the AI
            // move.
            case 5:
                if (turnType > 0 || gameMode == 1)break;
                // When neither side can move, the round ends through endRound before any
                // move is tried.
                if (isBoardLocked())
                {
                    endRound();
                    break;
                }
                // chooseAiMove places a white disc through tryMove, which calls
                // setState(STATE_PLACE_PIECE) or the corner capture state; when it finds nothing,
                // switchSide hands the turn back to black.
                if (!chooseAiMove())switchSide();
                spinTicks = 0;
                // Re-enables the skill key for the human's next turn.
                waitingForInput = true;
                changedThisTurn = false;
                break;
            // Each early break holds the state until its animation has run: the big banner until
            // shakeTicks reaches 29, the popup until it passes 4, and a pause from finishTurn's
            // deferred handover until levelIndex is 100 and shakeTicks passes 41 (1 + 2 * 20).
            case STATE_FLIP_ANIM:
                if (showBigFlipBanner)
                {
                    if (shakeTicks < 3 * 9 + 2)break;
                    showBigFlipBanner = false;
                }
                if (showFlipArrow)
                {
                    if (shakeTicks <= 4)break;
                    showFlipArrow = false;
                }
                if (pauseActive)
                {
                    if (levelIndex != 100 || shakeTicks <= 1 + 2 * (2 * 10))break;
                    setPaused(false);
                }

                // After the animations comes a further HOLD_MS (200 ms) wait; dwellStartTime is
                // zeroed when it ends so the next visit starts a fresh wait.
                if (dwellStartTime == 0)dwellStartTime = System.currentTimeMillis();
                if (System.currentTimeMillis() - dwellStartTime > HOLD_MS)
                {
                    dwellStartTime = 0;
                    // A locked board ends the round before the pass check; otherwise switchSide
                    // would hand the turn to a side that cannot move either.
                    if (isBoardLocked())
                    {
                        endRound();
                        break;
                    }
                    // A side with no legal move passes. The state then follows the resulting
                    // currentSide: white goes to the AI state 5, black gets fresh hint cells and
                    // state 0.
                    if (hasNoMoves(currentSide))switchSide();
                    if (currentSide == 5)setState(5);
                    else
                    {
                        computeValidMoves();
                        setState(0);
                    }
                    // Runs only when the turn just moved from black (0) to white and levelIndex is
                    // non-zero; it stashes levelIndex into savedLevelIndex.
                    if (levelIndex != 0 && previousSide == 0 && previousSide != currentSide)pauseScore();
                    // Tutorial routing: stages 4 and 13 open the next text page, and 13 also calls
                    // computeValidMoves, which in tutorial mode only clears validCells (when
                    // playCount < 14). Stages up to 3 and stage 6 return to the scripted-move
                    // state; other stages keep the state set above.
                    if (isTutorial)
                    {
                        if (tutorialStage > 3 && tutorialStage != 6)
                        {
                            if (tutorialStage == 4 || tutorialStage == 2 * 3 + 7)
                            {
                                setState(STATE_TUTORIAL_TEXT);
                                if (tutorialStage == 2 * 3 + 7)computeValidMoves();
                            }
                        }
                        else setState(STATE_TUTORIAL);
                    }
                }
                break;
            // Two phases. While selectModeActive the celebration runs until spinTicks reaches 30,
            // then the counters reset. In the second phase spinTicks is held at 2 until idleTicks
            // reaches 3, sound 21 and a 1000 ms vibration fire while spinTicks is 6, and past 9
            // the state returns to STATE_PLACE_PIECE so finishTurn commits the flips.
            case STATE_CORNER_CAPTURE:
                if (!selectModeActive)
                {
                    if (idleTicks < 3)
                    {
                        spinTicks = 2;
                        break;
                    }
                    if (spinTicks == 6)
                    {
                        playSound(21);
                        vibrate(1000);
                        break;
                    }
                    if (spinTicks > 9)
                    {
                        backImage = null;
                        System.gc();
                        idleTicks = 0;
                        turnTicks = 0;
                        selectCol = 0;
                        selectRow = 0;
                        setState(STATE_PLACE_PIECE);
                        // With a bonus pending spinTicks restarts at 0, because finishTurn's
                        // deferred handover waits for spinTicks to exceed 10.
                        if (bonusEffectActive)spinTicks = 0;
                    }
                }
                else if (spinTicks >= 3 * 10)
                {
                    spinTicks = 0;
                    idleTicks = 0;
                    selectModeActive = false;
                }
	            break;

            // drawPieces shows board columns 1 to blinkTicks. The round finishes at 9 columns, or
            // earlier when one side has no discs: endRound packed the other side eight per column
            // from column 1, so blackCount / 8 + 1 columns cover them; 20 black discs need 20 / 2
            // / 4 + 1 = 3.
            case STATE_SCORE_WAIT://25
                if (maxPieceShown < blinkTicks)
                {
                    maxPieceShown = blinkTicks;
                    playSound(25);
                }
                if (blinkTicks >= 3 * 3)
                {
                    //finish round
                    finishRound(roundResult);
                    break;
                }
                if (whiteCount == 0)
                {
                    int need = blackCount / 2 / 4 + 1;
                    if (blinkTicks >= need)finishRound(roundResult);
                    break;
                }
                if (blackCount == 0)
                {
                    int need = whiteCount / 2 / 4 + 1;
                    if (blinkTicks >= need)finishRound(roundResult);
                }
                break;
            // Scripted tutorial moves, one step per 500 ms. Stages 2 and 3 press fire on board
            // cells (row 5, col 3) and (row 4, col 3); stage 6 lays out a fixed position, marks
            // the four corners as hint cells and clears the four centre cells; stages 7 to 9 only
            // wait; stage 10 returns to the text.
            case STATE_TUTORIAL:
                if (System.currentTimeMillis() - stepStartTime > 500L)
                {
                    if (tutorialStage == 2)
                    {
                        cursorCol = 2;
                        boardCursorRow = 2 * 2;
                        handleKeyPlay(KEY_FIRE);
                        tutorialStage++;
                    }
                    else if (tutorialStage == 2 + 1)
                    {
                        cursorCol = 2;
                        boardCursorRow = 2 + 1;
                        handleKeyPlay(KEY_FIRE);
                        tutorialStage++;
                    }
                    else if (tutorialStage == 6)
                    {
                        validCells[1 + 10 * 1] = true;
                        validCells[8 + 10 * 1] = true;
                        validCells[1 + 10 * 8] = true;
                        validCells[8 + 10 * 8] = true;
                        validCells[4 + 10 * 4] = false;
                        validCells[5 + 10 * 4] = false;
                        validCells[4 + 10 * 5] = false;
                        validCells[5 + 10 * 5] = false;
                        board[1][2] = PIECE_WHITE;
                        board[1][2 + 1] = PIECE_BLACK;
                        board[1][2 + 2] = PIECE_BLACK;
                        board[1][2 + 3] = PIECE_BLACK;
                        board[1][2 * 3] = PIECE_BLACK;
                        board[2][2 + 1] = PIECE_BLACK;
                        board[2][2 * 2] = PIECE_WHITE;
                        board[2][2 + 3] = PIECE_WHITE;
                        board[2 + 1][1] = PIECE_WHITE;
                        board[2 + 1][2] = PIECE_WHITE;
                        board[2 + 1][2 + 1] = PIECE_WHITE;
                        board[2 + 1][2 * 2] = PIECE_BLACK;
                        board[2 + 1][2 + 3] = PIECE_WHITE;
                        board[2 + 1][2 * 3] = PIECE_WHITE;
                        board[2 + 1][2 * 3 + 1] = PIECE_WHITE;
                        board[2 + 1][2 * 3 + 2] = PIECE_WHITE;
                        board[2 * 2][2 + 1] = PIECE_WHITE;
                        board[2 * 2][2 * 2] = PIECE_BLACK;
                        board[2 * 2][2 + 3] = PIECE_WHITE;
                        board[2 + 3][2 + 1] = PIECE_WHITE;
                        board[2 + 3][2 * 2] = PIECE_WHITE;
                        board[2 + 3][2 + 3] = PIECE_WHITE;
                        tutorialStage++;
                    }
                    else if (tutorialStage >= 6 + 1 && tutorialStage <= 6 + 3)tutorialStage++;
                    else if (tutorialStage == 6 + 4)setState(STATE_TUTORIAL_TEXT);
                    stepStartTime = System.currentTimeMillis();
                }
                break;
            // Entered from onSkillEnd. spinTicks 0 to 3 play the intro drawn in applyFont; at
            // spinTicks 3 pulseTicks is rewound so the pulse frames 0 to 7 start there. After them
            // the last snapshot is restored and play resumes with fresh hint cells.
            case STATE_SHOW_HINT://24
                if (spinTicks == 3)pulseTicks = 0;
                if (spinTicks > 3 && pulseTicks > 7)
                {
                    restoreBoard();
                    computeValidMoves();
                    setState(SCREEN_PLAY);
                }
                break;
            default:
                break;
        }
        return 100;
    }

	/**
	 * Per-frame drawing for the states above, reading the same tick counters as getResultCode. The
	 * corner capture state draws its own board and returns. Otherwise board and pieces come first,
	 * and a running banner or popup replaces every later overlay for that frame, drawBottomBar
	 * included.
	 */
	public void applyFont()
    {
        System.out.println("REALLYGOOD");
		if (screenId == 22)
        {
            drawCornerCapture();
            drawBottomBar();
            return;
        }
        System.out.println("gameState:"+screenId);
		drawBoard();
		drawPieces();

        if (showBigFlipBanner)
        {
			drawBigFlipBanner();
            return;
        }

		if (showFlipArrow)
        {
            drawPlacementAnimation();
            return;
        }
        System.out.println("gameState:"+screenId);
        switch (screenId)
        {
            case 0:
            case 5:
            case SCREEN_PLAY:
                // In single-player the cursor is hidden only during the AI state 5.
                if (gameMode != 0 || screenId != 5)drawCursorHighlight();
                break;


            case STATE_SHOW_HINT:
                // spinTicks 0 to 3: the intro image shifts by getSpinFrame(2) * 3 pixels and a
                // 34-pixel frame of commonImages[9] is clipped at frame spinTicks - 1, rising one
                // pixel per tick. Sound 22 is requested on every frame drawn while spinTicks is 0.
                switch (spinTicks)
                {
                    case 0:
                        playSound(22);
                        graphics.drawImage(view.othelloImages[22], boardX + 63 - 5, boardY + 63, 20);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        graphics.drawImage(view.othelloImages[22], boardX + 63 - 5 + getSpinFrame(2) * 3, boardY + 63, 20);
                        view.drawImageClip(view.commonImages[9], boardX + 63 + 3, boardY + 63 - spinTicks, (spinTicks - 1) * 34, 0, 34, 28);
                        break;
                    default:
                        break;
                }
                // Pulse frames: pulseTicks 0-1 and 6-7 show the first 16-pixel frame, 2-3 the
                // second, 4-5 the third; getResultCode ends the state once pulseTicks passes 7.
                if (spinTicks > 3)
                {
                    switch (pulseTicks)
                    {
                        case 0:
                        case 1:
                        case 6:
                        case 7:
                            graphics.drawImage(view.othelloImages[22], boardX + 63 - 5, boardY + 63, 20);
                            view.drawImageClip(view.othelloImages[23], boardX + 63 + 8, boardY + 63 + 14, 0, 0, 16, 24);
                            break;
                        case 2:
                        case 3:
                            graphics.drawImage(view.othelloImages[22], boardX + 63 - 5, boardY + 63, 20);
                            view.drawImageClip(view.othelloImages[23], boardX + 63 + 5, boardY + 63 + 14, 16, 0, 16, 24);
                            break;
                        case 4:
                        case 5:
                            graphics.drawImage(view.othelloImages[22], boardX + 63 - 5, boardY + 63, 20);
                            view.drawImageClip(view.othelloImages[23], boardX + 63 + 7, boardY + 63 + 14, 32, 0, 16, 24);
                            break;
                        default:
                            break;
                    }
                }
                break;


            case STATE_TUTORIAL_TEXT:
                drawTutorialText();
                break;

            case STATE_QUIT_DIALOG:
                drawQuitDialog();
                break;

            case STATE_RESTART_DIALOG:
                drawRestartDialog();
                break;
            default:
                break;
        }

        // lastMoveCell is col + row * 10, so % 10 and / 10 recover the 1-based column and row; 45
        // puts the icon over column 5, row 4.
        if (bonusEffectActive && screenId != 22)view.drawStoneIcon(boardX + boardInset + 21 * (lastMoveCell % 10 - 1) - 3, boardY + boardInset + 21 * (lastMoveCell / 10 - 1), spinTicks);
		// The exit label (退出教程, exit tutorial) is drawn bottom-right only on tutorial text pages,
		// where the right soft key opens the quit dialog.
		if (isTutorial && screenId == 27)
        {
            view.drawOutlinedString("退出教程", GameCanvas.screenWidth - GameCanvas.font.stringWidth("退出教程"), GameCanvas.screenHeight - GameCanvas.font.getHeight(), 255, 0xFFFFFF, 0);
        }
		if (screenId == SCREEN_PAUSE_PICTURE || screenId == SCREEN_MENU || screenId == SCREEN_SETTINGS || screenId == SCREEN_HELP)
        {
            drawSoftKeys(labelMode);
        }
        drawBottomBar();
    }

	/**
	 * Draws the current tutorial line as a typewriter: each call shows one more character until
	 * textLength, and handleKeyTutorial treats textCharPos == textLength as fully shown. Once
	 * tutorialStage reaches 13 it sets screenId straight to the restart dialog (29) and draws
	 * nothing.
	 */
	public void drawTutorialText()
    {
        if (tutorialStage >= 6 + 7)
        {
            screenId = 29;
            return;
        }
        view.drawButton(10, screenHeight - view.charImages[0].getHeight() - 68, screenWidth - 30, 70, 20, 0);
        // Left padding around a 17-character line width: a 240-pixel screen with 12-pixel
        // characters gives (240 - 30 - 204) / 4 = 1, and a negative result clamps to 0.
        int spacing = (screenWidth - 30 - 17 * GameCanvas.fontCharWidth) / 4;
        if (spacing < 0)spacing = 0;
        view.drawWrappedString(graphics, tutorialLines[tutorialTextIndex].substring(0, textCharPos), 10, 17, spacing + 17, screenHeight - view.charImages[0].getHeight() - 60, 0, 0);
        textCharPos++;
        if (textCharPos >= textLength)textCharPos = textLength;
    }

	/**
	 * Asks whether to leave the tutorial; handleKeyTutorial answers KEY_1 (是, yes) by exiting and
	 * KEY_2 (否, no) by returning to savedState.
	 */
	public void drawQuitDialog()
    {
        view.drawButton(10, screenHeight - view.charImages[0].getHeight() - 58, 150, 56, 20, 0);
        graphics.setColor(0);
        graphics.drawString("退出教程吗?", 25, screenHeight - view.charImages[0].getHeight() - 29 - 11 - 8, 20);
        graphics.drawString("1.是 2.否", 25, screenHeight - view.charImages[0].getHeight() - 12 - 11, 20);
    }

	/**
	 * Asks whether to restart the tutorial; handleKeyTutorial answers KEY_1 by restarting from
	 * stage 0 and KEY_2 by exiting to the menu.
	 */
	public void drawRestartDialog()
    {
        view.drawButton(10, screenHeight - view.charImages[0].getHeight() - 58, 150, 56, 20, 0);
        graphics.setColor(0);
        graphics.drawString("重新开始教程吗?", 23, screenHeight - view.charImages[0].getHeight() - 29 - 8 - 8, 20);
        graphics.drawString("1.是 2.否", 25, screenHeight - view.charImages[0].getHeight() - 12 - 11, 20);
    }

	/**
	 * Floats the flip-count popup upward 2 pixels per shakeTicks, positioned from the 0-based
	 * cursor cell, with flipCount drawn beside the image.
	 */
	public void drawPlacementAnimation()
    {
        graphics.drawImage(view.othelloImages[26], boardX + boardInset + 21 * (cursorCol - 1) + 8, boardY + boardInset + 21 * boardCursorRow - 15 - shakeTicks * 2, 20);
        view.drawNumber(boardX + boardInset + 21 * (cursorCol - 1) + 27, boardY + boardInset + 21 * boardCursorRow - 19 - shakeTicks * 2, flipCount, true, view.numberImages[4], 0);
    }

	/**
	 * Three phases on shakeTicks: 0 to 5 the two halves of othelloImages[27] spread by
	 * PIECE_OFFSET_X[shakeTicks / 2]; 6 to 9 they hold at the widest spread over a panel with
	 * niceImages[0] frame 0; 10 to 29 the panel cycles BANNER_FRAMES. Past 29 nothing is drawn,
	 * matching where STATE_FLIP_ANIM clears the flag.
	 */
	public void drawBigFlipBanner()
    {
        if (shakeTicks <= 5)
        {
            graphics.drawImage(view.othelloImages[27], boardX + boardInset + 84 - 1 - PIECE_OFFSET_X[shakeTicks / 2], boardY + boardInset + 63 - 1, 20);
            graphics.drawImage(view.othelloImages[27], boardX + boardInset + 84 - 1 + view.othelloImages[27].getWidth() + PIECE_OFFSET_X[shakeTicks / 2], boardY + boardInset + 63 - 1, 20);
        }
        else if (shakeTicks <= 9)
        {
            graphics.drawImage(view.othelloImages[28], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 6, 20);
            view.drawImageClip(view.niceImages[0], boardX + boardInset + 63, boardY + boardInset + 63 - 1 + 2, 0, 0, 54, 46);
            graphics.drawImage(view.othelloImages[27], boardX + boardInset + 84 - 1 - PIECE_OFFSET_X[2], boardY + boardInset + 63 - 1, 20);
            graphics.drawImage(view.othelloImages[27], boardX + boardInset + 84 - 1 + view.othelloImages[27].getWidth() + PIECE_OFFSET_X[2], boardY + boardInset + 63 - 1, 20);
        }
        else if (shakeTicks <= 3 * 9 + 2)
        {
			// shakeTicks / 20 * 10 is 0 below 20 and 10 from 20 to 29, so after halving it moves
			// the lookup 5 entries further into BANNER_FRAMES.
			byte frame = BANNER_FRAMES[(getShakeFrame(10) + shakeTicks / 20 * 10) / 2];
            graphics.drawImage(view.othelloImages[28], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 6, 20);
            view.drawImageClip(view.niceImages[0], boardX + boardInset + 63, boardY + boardInset + 63 - 1 + 2, frame * 54, 0, 54, 46);
            if (frame == 2)graphics.drawImage(view.niceImages[1], boardX + boardInset + 59, boardY + boardInset + 63 - 1 - 44, 20);
        }
    }

	/**
	 * Draws the corner capture over a fresh board and pieces. With selectModeActive it runs a
	 * sequence over spinTicks 0 to 30: banner halves opening, alternating cornerImages[0] frames,
	 * then cornerImages[1] moving right while cornerImages[3] steps around the corner through
	 * CORNER_OFFSETS. Without it, spinTicks 3-4, 5-7 and 8 up show three stages on the captured
	 * cell.
	 */
	public void drawCornerCapture()
    {
        drawBoard();
        drawPieces();
        if (!selectModeActive)
		{
            if (spinTicks > 2)
            {
                if (spinTicks < 5)
                {
                    view.drawImageClip(view.othelloImages[17], boardX + boardInset + 21 * (selectCol - 1) - 1, boardY + boardInset + 21 * (selectRow - 1) - 1, 0, 0, 22, 22);
                    // At spinTicks 3 and 4 this reads HINT_OFFSETS rows 6 and 7, and spinTicks / 4
                    // picks clip frame 0, then frame 1.
                    view.drawImageClip(view.othelloImages[19], boardX + boardInset + 21 * (selectCol - 1) - 8 + HINT_OFFSETS[3 + spinTicks][0], boardY + boardInset + 21 * (selectRow - 1) - 6,
                        spinTicks / 4 * 40, 0, 40, 26);
                }
                else if (spinTicks < 8)
                {
                    view.drawImageClip(view.othelloImages[17], boardX + boardInset + 21 * (selectCol - 1) - 1, boardY + boardInset + 21 * (selectRow - 1) - 1, 0, 0, 22, 22);
                    view.drawImageClip(view.commonImages[9], boardX + boardInset + 21 * (selectCol - 1) - 8, boardY + boardInset + 21 * (selectRow - 1) - 6, getSpinFrame(5) * 34, 0, 34, 28);
                }
                else view.drawImageClip(view.othelloImages[17], boardX + boardInset + 21 * (selectCol - 1) - 1, boardY + boardInset + 21 * (selectRow - 1) - 1, getSpinFrame(7) * 22, 0, 22, 22);
            }
        }
        else
		{
            graphics.drawImage(view.othelloImages[20], boardX + boardInset + 21 * (selectCol - 1) + 1, boardY + boardInset + 21 * (selectRow - 1) + 12, 20);
            switch (spinTicks)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    graphics.drawImage(view.othelloImages[27], boardX + boardInset + 84 - 1 - PIECE_OFFSET_X[spinTicks / 2], boardY + boardInset + 63 - 1, 20);
                    graphics.drawImage(view.othelloImages[27], boardX + boardInset + 84 - 1 + view.othelloImages[27].getWidth() + PIECE_OFFSET_X[spinTicks / 2], boardY + boardInset + 63 - 1, 20);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    graphics.drawImage(view.othelloImages[28], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 6, 20);
                    view.drawImageClip(view.cornerImages[0], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 8, 0, 0, 53, 42);
                    graphics.drawImage(view.othelloImages[27], boardX + boardInset + 84 - 1 - PIECE_OFFSET_X[2], boardY + boardInset + 63 - 1, 20);
                    graphics.drawImage(view.othelloImages[27], boardX + boardInset + 84 - 1 + view.othelloImages[27].getWidth() + PIECE_OFFSET_X[2], boardY + boardInset + 63 - 1, 20);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    graphics.drawImage(view.othelloImages[28], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 6, 20);
                    // getSpinFrame(10) / 2 % 2 alternates between the two 53-pixel frames every
                    // two steps of that frame counter.
                    view.drawImageClip(view.cornerImages[0], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 8, getSpinFrame(10) / 2 % 2 * 53, 0, 53, 42);
                    break;
                case 18:
                case 19:
                case 20:
                case 21:
                    graphics.drawImage(view.othelloImages[28], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 6, 20);
                    graphics.drawImage(view.cornerImages[1], boardX + boardInset + 44, boardY + boardInset + 63 - 1 + 2, 20);
                    break;
                case 22:
                case 23:
                    graphics.drawImage(view.othelloImages[28], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 6, 20);
                    graphics.drawImage(view.cornerImages[1], boardX + boardInset + 50, boardY + boardInset + 63 - 1 + 2, 20);
                    view.drawImageClip(view.cornerImages[2], boardX + boardInset + 22, boardY + boardInset + 63 - 1 + 2, 0, 0, 42, 39);
                    graphics.drawImage(view.cornerImages[3], boardX + boardInset + 21 * (selectCol - 1) - 4 + CORNER_OFFSETS[0][0], boardY + boardInset + 21 * (selectRow - 1) - 4 + CORNER_OFFSETS[0][1], 20);
                    break;
                case 24:
                    graphics.drawImage(view.othelloImages[28], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 6, 20);
                    view.drawImageClip(view.cornerImages[2], boardX + boardInset + 38, boardY + boardInset + 63 - 5, 42, 0, 42, 39);
                    graphics.drawImage(view.cornerImages[1], boardX + boardInset + 64, boardY + boardInset + 63 - 1 + 2, 20);
                    graphics.drawImage(view.cornerImages[3], boardX + boardInset + 21 * (selectCol - 1) - 4 + CORNER_OFFSETS[1][0], boardY + boardInset + 21 * (selectRow - 1) - 4 + CORNER_OFFSETS[1][1], 20);
                    break;
                case 25:
                    graphics.drawImage(view.othelloImages[28], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 6, 20);
                    view.drawImageClip(view.cornerImages[2], boardX + boardInset + 47, boardY + boardInset + 63 - 5, 84, 0, 42, 39);
                    graphics.drawImage(view.cornerImages[1], boardX + boardInset + 69, boardY + boardInset + 63 - 1 + 2, 20);
                    graphics.drawImage(view.cornerImages[3], boardX + boardInset + 21 * (selectCol - 1) - 4 + CORNER_OFFSETS[2][0], boardY + boardInset + 21 * (selectRow - 1) - 4 + CORNER_OFFSETS[2][1], 20);
                    break;
                case 26:
				case 27:
				case 28:
				case 29:
				case 30:
                    graphics.drawImage(view.othelloImages[28], boardX + boardInset + 62, boardY + boardInset + 63 - 1 + 6, 20);
                    graphics.drawImage(view.cornerImages[1], boardX + boardInset + 72, boardY + boardInset + 63 - 1 + 2, 20);
                    graphics.drawImage(view.cornerImages[3], boardX + boardInset + 21 * (selectCol - 1) - 4 + CORNER_OFFSETS[3][0], boardY + boardInset + 21 * (selectRow - 1) - 4 + CORNER_OFFSETS[3][1], 20);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The first call paints the background (random floor tiles, edge strips, corner pieces and
     * grid lines) into boardImage and releases its Graphics; later calls only blit it, so the
     * building call copies nothing of it to the screen. Anchor 20 is TOP|LEFT, 24 TOP|RIGHT, 36
     * BOTTOM|LEFT and 40 BOTTOM|RIGHT.
     */
    public void drawBoard()
    {
        try
        {
            if (boardImage == null)
            {
                boardImage = Image.createImage(screenWidth, screenHeight);
                boardGraphics = boardImage.getGraphics();

                // One extra tile per axis covers a size that is not a multiple of 16: a 240-pixel
                // width gives 240 / 16 + 1 = 16 columns.
                int tileCols = (screenWidth / 16) + 1;
                int tileRows = (screenHeight / 16) + 1;

                for (int i = 0; i < tileRows; i++)for (int u = 0; u < tileCols; u++)
                {
					boardGraphics.drawImage(view.othelloImages[randomRange(0, 4)], u * 16, i * 16, 20);
				}
				// The edge strips repeat every 54 pixels as two images, the second drawn 36 pixels
				// after the first.
				int wallWidth = 54;
				int stripCols = (screenWidth / wallWidth) + 1;
				int stripRows = (screenHeight / wallWidth) + 1;

				for (int o = 0; o < stripCols; o++)
				{
					boardGraphics.drawImage(view.othelloImages[7], o * wallWidth, 0, 20);
					boardGraphics.drawImage(view.othelloImages[8], 36 + o * wallWidth, 0, 20);
					boardGraphics.drawImage(view.othelloImages[7], o * wallWidth, screenHeight, 36);
                    boardGraphics.drawImage(view.othelloImages[8], 36 + o * wallWidth, screenHeight, 36);
                }

                for (int j = 0; j < stripRows; j++)
                {
                    boardGraphics.drawImage(view.othelloImages[5 ], 0, j * wallWidth, 20);
                    boardGraphics.drawImage(view.othelloImages[6 ], 0, 36 + j * wallWidth, 20);
                    boardGraphics.drawImage(view.othelloImages[5 ], screenWidth, j * wallWidth, 24);
                    boardGraphics.drawImage(view.othelloImages[6 ], screenWidth, 36 + j * wallWidth, 24);
				}

                boardGraphics.drawImage(view.othelloImages[4], 0, screenHeight, 36);
                boardGraphics.drawImage(view.othelloImages[4], screenWidth, screenHeight, 40);
                boardGraphics.drawImage(view.othelloImages[9], screenWidth, 0, 24);

                //draw grid lines
                for (int row = 0; row < 9; row++)
                {
                    boardGraphics.drawImage(view.othelloImages[11 ],
                                            boardX,
                                            boardY + row * 21, 20);
                    boardGraphics.drawImage(view.othelloImages[10  ],
                                            boardX + row * 21,
                                            boardY, 20);

                }
                boardGraphics = null;
            }
            else
            {
                graphics.drawImage(boardImage, 0, 0, 20);
            }


			// Hint cells are shaded on alternate blink frames (getBlinkFrame(2) == 0) in tutorial
			// states 26 and 27 and on black's turn in play. Index i maps to column i % 10 and row
			// i / 10, so 34 shades column 4, row 3; 0x600000FF is blue with alpha 0x60.
			if ((isTutorial && (screenId == 26 || screenId == 27) || ((screenId == SCREEN_PLAY || screenId == 0) && currentSide == 0)) && getBlinkFrame(2) == 0)
            {
                System.out.println("我是黑社会的");
				for (int i = 0; i < 10 * 10; i++)
                {
					if (validCells[i])
                    {
                        //先画个遮罩
                        fillRect(boardX + 21 * (i % 10) - 21 + 1, boardY + 21 * (i / 10) - 21 + 1, 20, 20, 0x600000FF);
                    }
                }
			}

			if (isTutorial)updateProgress();
			// drawSlots gets 0 on black's turn and 1 otherwise.
			drawSlots(currentSide == 0 ? 0 : 1);
        }
		catch (Exception e){}

    }
    /**
     * Fills a translucent rectangle by building a width * height ARGB array and drawing it with
     * drawRGB and processAlpha true, because Graphics.setColor takes no alpha; a 20 by 20 cell
     * allocates 400 ints per call.
     */
    public void fillRect( int x, int y, int width, int height, int color ) {
        int rect[] = new int[( width ) * ( height )];
        int imageRect_len = rect.length;

        for( int i = 0; i < imageRect_len; i++ ) {
            rect[i] = color;
        }
        graphics.drawRGB( rect, 0, width, x, y, width, height, true );
    }
    /**
     * Draws the discs and markers on rows and columns 1 to 8. During the score reveal (25) only
     * the revealed columns are drawn. Elsewhere, during the corner capture the captured cell is
     * left to the capture animation, and CELL_FLIP_MARK cells show the flip strip at frame
     * turnTicks, or in state 22 the colour the disc had before the move.
     */
    public void drawPieces()
    {
        for (int i = 1; i < 9; i++)
        {
			if (screenId == 25)
            {
                // blinkTicks is bumped from 0 to 1 so the first column shows at once; the inner
                // loop draws columns before blinkTicks and the next line column blinkTicks itself,
                // so each row shows columns 1 to blinkTicks.
                if (blinkTicks == 0)blinkTicks++;
                for (int j = 1; j < blinkTicks; j++)
                {
                    if (board[i][j] == PIECE_BLACK)graphics.drawImage(view.othelloImages[12  ], boardX + boardInset + 21 * (j - 1) + 1, boardY + boardInset + 21 * (i - 1) + 1, 20);
					else if (board[i][j] == PIECE_WHITE)graphics.drawImage(view.othelloImages[13  ], boardX + boardInset + 21 * (j - 1) + 1, boardY + boardInset + 21 * (i - 1) + 1, 20);
                }
                if (board[i][blinkTicks] == PIECE_BLACK)graphics.drawImage(view.othelloImages[12], boardX + boardInset + 21 * (blinkTicks - 1) + 1, boardY + boardInset + 21 * (i - 1) + 1, 20);
				else if (board[i][blinkTicks] == PIECE_WHITE)graphics.drawImage(view.othelloImages[13], boardX + boardInset + 21 * (blinkTicks - 1) + 1, boardY + boardInset + 21 * (i - 1) + 1, 20);
			}
			else
			for (int j = 1; j < 9; j++)
			{
				// In the second corner phase the captured cell shows images 18 and 20 offset by
				// HINT_OFFSETS while idleTicks is non-zero and spinTicks < 3; in the first phase
				// the branch below is skipped for it and drawCornerCapture draws image 20 there.
				if (!selectModeActive && screenId == 22 && j == selectCol && i == selectRow)
                {
                    if (idleTicks != 0 && spinTicks < 3)
                    {
                        graphics.drawImage(view.othelloImages[18], HINT_OFFSETS[idleTicks][0] - 5 + boardX + boardInset + 21 * (j - 1) + 1, HINT_OFFSETS[idleTicks][1] - 6 + boardY + boardInset + 21 * (i - 1) + 1, 20);
                        graphics.drawImage(view.othelloImages[20], HINT_OFFSETS[3 + idleTicks][0] + boardX + boardInset + 21 * (j - 1) + 1, HINT_OFFSETS[3 + idleTicks][1] + boardY + boardInset + 21 * i + 1, 20);
                    }
                }
				else if (!selectModeActive || screenId != 22 || j != selectCol || i != selectRow)
			    {
                    if (board[i][j] == PIECE_BLACK)graphics.drawImage(view.othelloImages[12 ], boardX + boardInset + 21 * (j - 1) + 1, boardY + boardInset + 21 * (i - 1) + 1, 20);
					else if (board[i][j] == PIECE_WHITE)graphics.drawImage(view.othelloImages[13 ], boardX + boardInset + 21 * (j - 1) + 1, boardY + boardInset + 21 * (i - 1) + 1, 20);
                    else 
                    if (board[i][j] == CELL_HINT_MARK)
                    {
						int offset = 0;
						// The hint marker shifts sideways by getSpinFrame(2) * 2 pixels on black's
						// turn in states 21 and 4.
						if ((screenId == 21 || screenId == 4) && currentSide == 0)offset = getSpinFrame(2) * 2;
						graphics.drawImage(view.othelloImages[21], offset + boardX + boardInset + 21 * (j - 1) - 1, boardY + boardInset + 21 * (i - 1), 20);
					} 
					else
                    if (board[i][j] == CELL_FLIP_MARK)
                    {
                        if (screenId == 22 && currentSide == PIECE_BLACK)graphics.drawImage(view.othelloImages[13], boardX + boardInset + 21 * (j - 1) + 1, boardY + boardInset + 21 * (i - 1) + 1, 20);
						else if (screenId == 22 && currentSide == PIECE_WHITE)graphics.drawImage(view.othelloImages[12], boardX + boardInset + 21 * (j - 1) + 1, boardY + boardInset + 21 * (i - 1) + 1, 20);
                        else view.drawImageClip(view.othelloImages[16 - currentSide / 5], boardX + boardInset + 21 * (j - 1) + 2, boardY + boardInset + 21 * (i - 1) - 5, turnTicks * 16, 0, 16, 23);
                    }
                }
            }
        }
    }

    /**
     * cursorCol and boardCursorRow are 0-based (0..7), unlike the 1-based board, hence 21 * cursorCol
     * here and +1 when reading the board.
     */
    public void drawCursorHighlight()
    {
		if (gameMode == 1)
        {
            // In two-player mode the outline colour follows whiteCursor, which flips after every
            // placed piece.
            graphics.setColor(whiteCursor ? 0xFFFFFF : 0);
            graphics.drawRect(boardX + boardInset + 21 * cursorCol, boardY + boardInset + 21 * boardCursorRow, 19, 19);
            graphics.drawRect(boardX + boardInset + 21 * cursorCol - 1, boardY + boardInset + 21 * boardCursorRow - 1, 21, 21);
        }
        else
        {
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(boardX + boardInset + 21 * cursorCol, boardY + boardInset + 21 * boardCursorRow, 19, 19);
            graphics.drawRect(boardX + boardInset + 21 * cursorCol - 1, boardY + boardInset + 21 * boardCursorRow - 1, 21, 21);
        }

        // The wobble frames play only over a disc under the cursor, using strip 25 for black and
        // 24 for white; FRAME_INDEX gives frames 0, 1, 1, 0 over wobbleTicks 0 to 3.
        if (cursorPressed && wobbleTicks < 4)
        {
            if (board[boardCursorRow + 1][cursorCol + 1] == PIECE_BLACK)view.drawImageClip(view.othelloImages[25], boardX + boardInset + 21 * cursorCol, boardY + boardInset + 21 * boardCursorRow, FRAME_INDEX[wobbleTicks] * 20, 0, 20, 21);
            else if (board[boardCursorRow + 1][cursorCol + 1] == PIECE_WHITE)view.drawImageClip(view.othelloImages[24], boardX + boardInset + 21 * cursorCol, boardY + boardInset + 21 * boardCursorRow, FRAME_INDEX[wobbleTicks] * 20, 0, 20, 21);
        }
    }

	/**
	 * Starts a round: rebuilds the wall ring and empty interior, lays an OPENING_SETUPS row
	 * relative to currentSide, gives black corner handicaps early in single-player, clears hints
	 * and turn flags, snapshots the board and enters SCREEN_ROUND_INTRO, or the tutorial text. In
	 * stage 10 currentSide is reset to black first.
	 */
	void resetBoard()
    {
        if (stage == 10)currentSide = PIECE_BLACK;
		for (int i = 0; i < 10; i++)
        {
			board[i][0] = CELL_WALL;
			board[i][9] = CELL_WALL;
			board[0][i] = CELL_WALL;
			board[9][i] = CELL_WALL;
		}
		whiteCursor = false;
		for (int i = 1; i < 9; i++)
        {
			for (int j = 1; j < 9; j++)
            {
				board[i][j] = CELL_EMPTY;
			}
		}
		// The layout follows currentSide, so with white to move the centre colours swap relative
		// to a black start.
		int setup = 0;

		if (!isTutorial && playCount > 14)setup = randomRange(0, 4);
		int k = 0;
		while (k < 4)
        {
			// Example with setup 0 and black to move: (4,4) and (5,5) become black, (4,5) and
			// (5,4) white.
			board[OPENING_SETUPS[setup][0]][OPENING_SETUPS[setup][1]] = currentSide;
			board[OPENING_SETUPS[setup][2]][OPENING_SETUPS[setup][3]] = currentSide;
			board[OPENING_SETUPS[setup][4]][OPENING_SETUPS[setup][5]] = opponentOf(currentSide);
			board[OPENING_SETUPS[setup][6]][OPENING_SETUPS[setup][7]] = opponentOf(currentSide);
            k++;
        }

        // Single-player handicap: before playCount 3 black owns all four corners, before 6 the
        // (1,1) and (8,8) corners.
        if (gameMode == 0 && !isTutorial && playCount < 3)
        {
            board[1][1] = PIECE_BLACK;
            board[1][8] = PIECE_BLACK;
            board[8][1] = PIECE_BLACK;
            board[8][8] = PIECE_BLACK;
        }
        else if (gameMode == 0 && !isTutorial && playCount < 6)
        {
            board[1][1] = PIECE_BLACK;
            board[8][8] = PIECE_BLACK;
        }
        k = 0;
        while (k < 100)
        {
            validCells[k] = false;
            k++;
        }

        waitingForInput = false;
        changedThisTurn = false;
        // The fresh layout becomes the snapshot, so STATE_SHOW_HINT before black's first move
        // restores this opening.
        saveBoard();
        setState(SCREEN_ROUND_INTRO);
        playTime = 0;
        lastMoveCell = 0;
        bonusEffectActive = false;
        showBigFlipBanner = false;
        cursorCol = 4;
        boardCursorRow = 4;
        moveCount = maxPieceShown = 0;
        // Hints are computed only in the tutorial or when black opens with playCount under 14; in
        // the tutorial computeValidMoves leaves every cell false.
        if (isTutorial || currentSide == 0 && playCount < 14)computeValidMoves();
        if (isTutorial)setState(STATE_TUTORIAL_TEXT);
        resultIndex = 0;
        lastAnimTime = 0;
        loseIndex = 0;
        updateDifficulty();
    }


	/**
	 * Marks each cell where black has a legal move, at col + row * 10, by probing tryMove without
	 * applying. It returns at once when playCount is 14 or more, leaving validCells as it was, and
	 * in the tutorial it stops after clearing; STATE_TUTORIAL sets its own cells. Probes on the
	 * wall ring fail in isPlayable, so those cells stay false.
	 */
	public void computeValidMoves()
    {
        if (playCount >= 14)return;
        for (int i = 0; i < 100; i++)
        {
            validCells[i] = false;
        }
        if (isTutorial)return;
		for (int x = 0; x < 10; x++)
        {
			for (int y = 0; y < 10; y++)
            {
				if (tryMove(y, x, PIECE_BLACK, false))
                {
					validCells[x + y * 10] = true;
                }
            }
        }
    }
	/**
	 * Copies all ten rows, wall ring included, into boardSnapshot.
	 */
	public void saveBoard()
    {
		for (int i = 0; i < 10; i++)
        {
			System.arraycopy(board[i], 0, boardSnapshot[i], 0, 10);
		}
	}

	/**
	 * Copies boardSnapshot back over board; the snapshot is left as is, so a second restore yields
	 * the same position.
	 */
	public void restoreBoard()
    {
		for (int i = 0; i < 10; i++)
        {
			System.arraycopy(boardSnapshot[i], 0, board[i], 0, 10);
		}
	}

	/**
	 * Any value other than PIECE_BLACK maps to PIECE_BLACK, so a cell code such as CELL_EMPTY also
	 * returns black.
	 */
	int opponentOf(int side)
    {
		if (side == PIECE_BLACK)return PIECE_WHITE;
		else return PIECE_BLACK;
	}

	/**
	 * Returns player + 1 while white is to move and player - 1 otherwise.
	 */
	int stepForSide(int player)
    {
		if (currentSide == PIECE_WHITE)return player + 1;
		else return player - 1;
    }

    /**
     * Commits the marked flips, counts pieces and hands the turn over. If bonusEffectActive was set by
     * rollExtraTurn, the handover waits in awaitingRetry. It completes on a later call once
     * spinTicks exceeds 10, and then pauses and switches side.
     */
    void finishTurn()
    {
        if (awaitingRetry)
        {
            if (bonusEffectActive && spinTicks > 10)
            {
                dwellStartTime = 0;
                awaitingRetry = false;
                bonusEffectActive = false;
                // The deferred handover also pauses play; STATE_FLIP_ANIM lifts the pause once
                // levelIndex is 100 and shakeTicks passes 41.
                setPaused(true);
                lastMoveCell = 0;
                currentSide = opponentOf(currentSide);
                setState(STATE_FLIP_ANIM);
            }
            return;
        }

		int turnOver = 1;
		int firstFound = 0;
        flipCount = 0;
        int blackPieces = 0;
        int whitePieces = 0;
		emptyCount = 0;

		// One pass commits every flip mark to currentSide and counts the board. flipCount ends as
		// the number of discs turned; the placed disc was written by the caller, not marked, so it
		// is not counted.
		for (int y = 1; y < 9; y++)
        {
			for (int x = 1; x < 9; x++)
            {
				if (firstFound == 0 && board[y][x] == CELL_FLIP_MARK)
                {
					board[y][x] = currentSide;
					flipCount++;
				}
				if (board[y][x] == PIECE_BLACK) blackPieces++;
				else if (board[y][x] == PIECE_WHITE) whitePieces++;
				if (board[y][x] == CELL_EMPTY)emptyCount++;
			}
		}

		// More than 7 flips sets resultIndex (1 for black, 2 for white), which getResultCode
		// clears again after TIMEOUT_MS.
		if (flipCount > 7)
        {
			if (currentSide == 0) resultIndex = 1;
			else resultIndex = 2;
			playSound(23);
		}
        if (turnOver != 0)
        {
            // With a bonus pending the side does not change yet; later calls complete the handover
            // through the awaitingRetry branch.
            if (bonusEffectActive)
            {
                awaitingRetry = true;
                return;
            }
            currentSide = opponentOf(currentSide);
            setState(STATE_FLIP_ANIM);
        }
    }

    /**
     * Probes every playing cell with tryMove and apply false, which marks nothing; true means the
     * player has no legal placement.
     */
    boolean hasNoMoves(int player)
    {
        for (int row = 1; row < 9; row++)
		{
            for (int col = 1; col < 9; col++)
			{
                if (tryMove(row, col, player, false))return false;
			}
		}
        return true;
	}

    /**
     * A cell can take a disc when it is CELL_EMPTY, or CELL_HINT_MARK while screenId is 0; discs
     * and the wall ring are rejected, which keeps probes on rows or columns 0 and 9 false.
     */
    public boolean isPlayable(int row, int col)
    {
        if (screenId == 0 && board[row][col] == CELL_HINT_MARK)return true;
        return board[row][col] == CELL_EMPTY;
    }

    /**
     * Checks a placement for player at (row, col) by walking all eight directions; the 0,0 pair
     * ends at once because the start cell is not an opponent disc. A direction counts when
     * opponent discs are followed by a player disc inside rows and columns 1 to 8. With apply,
     * bracketed discs become CELL_FLIP_MARK and the state moves to STATE_PLACE_PIECE; callers
     * write board[row][col] themselves after a true result.
     */
    boolean tryMove(int row, int col, int player, boolean apply)
    {
        int flips = 0;
        boolean found = false;
        int opp = opponentOf(player);
        if (!isPlayable(row, col))return false;
        for (int dc = -1; dc < 2; dc++)
        {
            for (int dr = -1; dr < 2; dr++)
            {
                int dist = 0;
                int nextCol;
                int nextRow;
                do
                {
                    dist++;
                    nextCol = col + dist * dc;
                    nextRow = row + dist * dr;
                }
                while (nextCol > 0 && nextCol < 9 && nextRow > 0 && nextRow < 9 && board[nextRow][nextCol] == opp);
                // Example: row 4, col 3, dc 1, dr 0 with white at (4,4) and black at (4,5): the
                // walk stops at dist 2 on the player's disc, so for black the single disc at (4,4)
                // is bracketed.
                if (nextCol > 0 && nextCol < 9 && nextRow > 0 && nextRow < 9 && dist > 1 && board[nextRow][nextCol] == player)
                {
                    if (apply)
                    {
                        // For a black move the snapshot is taken before the first direction marks
                        // anything, so restoreBoard returns to the position before this move.
                        if (currentSide == 0 && !found)
                        {
                            saveBoard();
                            savedLevelIndex = 0;
                        }
                        for (int step = 1; step < dist; step++)
                        {
                            // lastMoveCell takes the disc at step dist / 2 of a black run: with
                            // dist 4 (three discs) that is step 2, the middle one. A later
                            // bracketing direction overwrites it.
                            if (currentSide == 0 && dist / 2 == step)lastMoveCell = col + dc * step + ((row + dr * step) * 10);
                            board[row + dr * step][col + dc * step] = CELL_FLIP_MARK;
                            flips++;
                        }
                        setState(STATE_PLACE_PIECE);
                        turnTicks = 0;
                    }
                    found = true;
                }
            }
        }
        // rollExtraTurn runs on every call meeting this mode, state and side condition, whether
        // apply is set or not, with the flips marked by this call (0 when apply is false).
        if (gameMode == 0 && screenId == 4 && currentSide == 0)
        {
            rollExtraTurn(flips);
        }
        // Runs only when this call placed a move (apply set STATE_PLACE_PIECE) on one of the four
        // corners. A corner capture switches to the corner celebration in STATE_CORNER_CAPTURE.
        if (apply && found && screenId == STATE_PLACE_PIECE && (col == 1 && row == 1 || col == 1 && row == 8 || col == 8 && row == 1 || col == 8 && row == 8))
        {
            spinTicks = 0;
            idleTicks = 0;
            selectCol = col;
            selectRow = row;
            setState(STATE_CORNER_CAPTURE);
            selectModeActive = true;
            if (currentSide == PIECE_BLACK)
            {
                resultIndex = 1;
            }
            else
            {
                resultIndex = 2;
            }
            // Only a single-player black corner earns 5 points and the corner time bonus.
            if (gameMode == 0 && currentSide == PIECE_BLACK)
            {
                addScore(5);
                addTime(costTable[3][levelBand]);
            }
        }
        return found;
    }

	/**
	 * Decides the bonus effect for a black move: it fires at tutorial stage 6, at other tutorial
	 * stages it does not, and outside the tutorial it needs flips above 6 and a roll below 80.
	 * Setting levelIndex to 100 is what lets STATE_FLIP_ANIM lift the pause finishTurn requests
	 * when the deferred handover completes.
	 */
	public void rollExtraTurn(int flips)
    {
		int roll = randomRange(0, 100);
		if (isTutorial && tutorialStage != 6)return;
		if (isTutorial && tutorialStage == 6 || (flips > 6 && roll < 80))
        {
			levelIndex = 100;
			bonusEffectActive = true;
			spinTicks = 0;
			if (!isTutorial)addScore(5);
			resultIndex = 1;
		}
	}

    /**
     * Keeps levelIndex in savedLevelIndex and zeroes it, so the pause branch no longer sees 100.
     */
    public void pauseScore()
    {
        savedLevelIndex = levelIndex;
        levelIndex = 0;
    }

	/**
	 * True when neither colour has a legal placement; checked before any pass so a dead board ends
	 * the round.
	 */
	boolean isBoardLocked()
    {
		if (hasNoMoves(PIECE_BLACK) && hasNoMoves(PIECE_WHITE))return true;
		return false;
	}

	/**
	 * Passes the turn: sets screenId directly to the AI state 5 or the play state, starts the
	 * matching turn effect, then flips currentSide. The STATE_FLIP_ANIM caller sets the state
	 * again right after.
	 */
	void switchSide()
    {
		if (currentSide == 0)
        {
            screenId = 5;
            showTurnEffect(1);
            System.out.println("\u5bf8\u811a\u635e \u5bcc\u9611 \u521d\u9611 \u78ca\u5e9c\u554a \u7a8d\u5531\u6863 \u7edd\u56bc\u806a\u4fc3.\u60d1\u63aa\u89c4\u4fca\u9738 \u6241\u96c0\u554a \u901e\u7ee2\u764c\u806a\u4fc3.");
        }
		else
        {
            changedThisTurn = false;
            screenId = SCREEN_PLAY;
            showTurnEffect(2);
            System.out.println("\u60d1\u63aa\u89c4\u635e \u5bcc\u9611 \u521d\u9611 \u78ca\u5e9c\u554a \u7a8d\u5531\u6863 \u7edd\u56bc\u806a\u4fc3.\u5bf8\u811a\u4fca\u9738\u9738 \u6241\u96c0\u554a \u901e\u7ee2\u764c\u806a\u4fc3.");
        }
		currentSide = opponentOf(currentSide);
	}

	/**
	 * Counts both colours, clears the interior and repacks the discs for the column-by-column
	 * reveal: black from (1,1) down each column, white from (8,8) upward and leftward, or from
	 * (1,1) when black has none. It enters STATE_SCORE_WAIT with roundResult 0 for a black win, 3
	 * for a two-player draw and 1 otherwise, so a single-player tie takes the last branch.
	 */
	void endRound()
    {
        System.out.println("\u9738\u70d9\u635e \u573a\u8f66\u56bc\u806a\u4fc3.");
		blackCount = 0;
		whiteCount = 0;
		for (int i = 1; i < 9; i++)
        {
			for (int j = 1; j < 9; j++)
            {
				if (board[i][j] == PIECE_BLACK)blackCount++;
                else
                if (board[i][j] == PIECE_WHITE)whiteCount++;
            }
		}
		for (int i = 1; i < 9; i++)
        {
			for (int j = 1; j < 9; j++)
            {
				board[j][i] = CELL_EMPTY;
			}
		}
		// Example: 30 black discs fill columns 1 to 3 and rows 1 to 6 of column 4; 20 white discs
		// then fill columns 8 and 7 and rows 8 up to 5 of column 6.
		int k = 0;
		for (int x = 1; x < 9; x++)
        {
			for (int y = 1; y < 9; y++)
            {
				if (k < blackCount)
                {
					board[y][x] = PIECE_BLACK;
					k++;
				}
			}
		}
		k = 0;
		if (blackCount == 0)
        {
			for (int x = 1; x < 9; x++)
            {
				for (int y = 1; y < 9; y++)
                {
                    if (k < whiteCount)
                    {
                        board[y][x] = PIECE_WHITE;
                        k++;
                    }
                }
            }
        }
        else
        {
            for (int x = 8; x >= 1; x--)
            {
                for (int y = 8; y >= 1; y--)
                {
                    if (k < whiteCount)
                    {
                        board[y][x] = PIECE_WHITE;
                        k++;
                    }
                }
            }
        }

		if (blackCount > whiteCount)
        {
			blackWonRound = true;
			setState(STATE_SCORE_WAIT);
			blinkTicks = 0;
			roundResult = 0;
			resultIndex = 1;
			loseIndex = 0;
            System.out.println("\u7ef5\u7a8d\u94a6\u806a\u4fc3. \u5bf8\u811a\u635e \u635e\u677f\u56bc\u806a\u4fc3.");
        }
        else
        if (gameMode == 1 && blackCount == whiteCount)
        {
			setState(STATE_SCORE_WAIT);
			blinkTicks = 0;
			roundResult = 3;
			resultIndex = 0;
			loseIndex = 0;
            System.out.println("\u539a\u677f\u56bc\u806a\u4fc3.");
        }
        else
        {
            setState(STATE_SCORE_WAIT);
            roundResult = 1;
            blinkTicks = 0;
            resultIndex = 2;
            loseIndex = 1;
        }
    }

	/**
	 * Places a white disc at (row, col) when tryMove accepts it, after the checkDirectionLine
	 * filter unless force is set; pos and dir only feed that filter. On true the flips are marked,
	 * tryMove has called setState, and the disc is written here.
	 */
	boolean tryPlacePiece(int pos, int dir, int row, int col, boolean force)
    {
        if (force || checkDirectionLine(pos, dir, row, col))if (tryMove(row, col, PIECE_WHITE, true))
		{
			board[row][col] = PIECE_WHITE;
			return true;
		}
		return false;
	}
    /**
     * Tries the corners in the order (1,1), (8,8), (1,8), (8,1) and stops at the first legal one.
     */
    public boolean tryCornerMove()
    {
        boolean placed = tryPlacePiece(0, 0, 1, 1, true);
        if (!placed) placed = tryPlacePiece(0, 0, 8, 8, true);
        if (!placed) placed = tryPlacePiece(0, 0, 1, 8, true);
        if (!placed) placed = tryPlacePiece(0, 0, 8, 1, true);
        if (placed)
        {
            System.out.println("nicePosCornor");
            return true;
        }
        return false;
    }
    /**
     * Runs scanDirection along the four edges (top row from column 2, bottom row from column 2,
     * left column from row 2, right column from row 2) and stops at the first scan that places a
     * disc, which returns 1.
     */
    public boolean tryWallMove()
    {
    	int done = 0;
        System.out.println("\u5bd2\u5feb\u6025 \u76f2\u5feb\u6241");
    	if( scanDirection(1, 2, 2) == 1 || scanDirection(8, 2, 3) == 1 || scanDirection(2, 1, 4) == 1 || scanDirection(2, 8, 5) == 1 )
        {
    		done = 1;
    	}
    	if( done != 0 ) {
            System.out.println( "nicePosWall" );
    		return true;
    	}
    	return false;
    }
    /**
     * From playCount 7 on, walks edge positions 2 to 7; for each position only one edge is tried,
     * the first of top, bottom, left, right whose cell there is empty, filtered by
     * checkDirectionLine with dir 0 to 3 for those edges.
     */
    public boolean tryIntoMove()
    {
		boolean placed = false;
        if (playCount > 6)
        {
            System.out.println("\u5c1d\u51b5 \u6301\u6241");
            for (int i = 2; !placed && i < 8; i++)
			{
                if (board[1][i] == CELL_EMPTY)placed = tryPlacePiece(i, 0, 1, i, false);
				else if (board[8][i] == CELL_EMPTY)placed = tryPlacePiece(i, 1, 8, i, false);
				else if (board[i][1] == CELL_EMPTY)placed = tryPlacePiece(i, 2, i, 1, false);
				else if (board[i][8] == CELL_EMPTY)placed = tryPlacePiece(i, 3, i, 8, false);
			}
			if (placed)
            {
				System.out.println("nicePosInto");
				return true;
			}
		}
		return false;
	}
    /**
     * Tries edge positions start to 6 on the top, bottom, left and right edges in that order
     * without the line filter; chooseAiMove passes 3, covering positions 3 to 6.
     */
    public boolean try3rdLine(int start)
    {
		boolean placed = false;
		for (int i = start; !placed && i < 7; i++)
		{
			placed = tryPlacePiece(0, 0, 1, i, true);
			if (!placed) placed = tryPlacePiece(0, 0, 8, i, true);
			if (!placed) placed = tryPlacePiece(0, 0, i, 1, true);
			if (!placed) placed = tryPlacePiece(0, 0, i, 8, true);
		}
		if (placed)
        {
			System.out.println("nicePos3rd");
			return true;
		}
		return false;
	}
	/**
	 * Tries edge positions 3 to 6 whose two neighbours along the edge are empty. At positions 3
	 * and 6 the move is vetoed when isFlippableLine finds the flip would turn the diagonal cell
	 * beside the corner while a black disc lies further along that diagonal; the veto reverts the
	 * marks and the loop moves on.
	 */
	public boolean tryThirdRowHighLevel()
    {
		int placed = 0;
		moveVetoed = false;
		vetoSeen = false;
		for (int i = 0; i < 8; i++)
        {
			diagonalChecked[i] = false;
		}
		for (int i = 3; placed == 0 && i < 7; i++)
        {
			// tryMove marks flips before the veto test, so a vetoed move relies on isFlippableLine
			// turning those marks back. For position 3 on the top edge the tested diagonal starts
			// at (2,2) with corner (1,1) behind it.
			if (board[1][i - 1] == CELL_EMPTY && board[1][i + 1] == CELL_EMPTY && tryMove(1, i, 5, true))
			{
				if (i == 3)
                {
					moveVetoed = isFlippableLine(2, 2, 1, 1);
					diagonalChecked[0] = true;
				}
				else if (i == 6)
                {
					moveVetoed = isFlippableLine(2, 7, 1, -1);
					diagonalChecked[1] = true;
				}
				if (!moveVetoed)
                {
					board[1][i] = PIECE_WHITE;
					placed = 1;
				}
			}
			if (board[8][i - 1] == CELL_EMPTY && board[8][i + 1] == CELL_EMPTY && placed == 0 && tryMove(8, i, 5, true))
			{
				if (i == 3)
                {
					moveVetoed = isFlippableLine(7, 2, -1, 1);
					diagonalChecked[2] = true;
				}
				else if (i == 6)
                {
					moveVetoed = isFlippableLine(7, 7, -1, -1);
					diagonalChecked[3] = true;
				}
				if (!moveVetoed)
                {
					board[8][i] = PIECE_WHITE;
					placed = 1;
				}
			}
			if (board[i - 1][1] == CELL_EMPTY && board[i + 1][1] == CELL_EMPTY && placed == 0 && tryMove(i, 1, 5, true))
			{
				if (i == 3)
                {
					moveVetoed = isFlippableLine(2, 2, 1, 1);
					diagonalChecked[4] = true;
				}
				else if (i == 6)
                {
					moveVetoed = isFlippableLine(7, 2, -1, 1);
					diagonalChecked[5] = true;
				}
				if (!moveVetoed)
                {
					board[i][1] = PIECE_WHITE;
					placed = 1;
				}
			}
			if (board[i - 1][8] == CELL_EMPTY && board[i + 1][8] == CELL_EMPTY && placed == 0 && tryMove(i, 8, 5, true))
			{
				if (i == 3)
                {
					moveVetoed = isFlippableLine(2, 7, 1, -1);
					diagonalChecked[6] = true;
				}
				else if (i == 6)
                {
					moveVetoed = isFlippableLine(7, 7, -1, -1);
					diagonalChecked[7] = true;
				}
				if (!moveVetoed)
                {
					board[i][8] = PIECE_WHITE;
					placed = 1;
				}
			}
			// vetoSeen keeps any veto from this position after moveVetoed is cleared for the next
			// one.
			if (moveVetoed)
            {
				vetoSeen = true;
			}
			moveVetoed = false;
		}
		if (placed != 0)
        {
			System.out.println("nicePos3rdHighLevel");
			return true;
		}
		return false;
	}
	/**
	 * Tries edge positions 2 to 7 where hasCapturableLine finds the black run beside the cell
	 * along the edge closed by white, then lets tryMove decide legality.
	 */
	public boolean try2ndLine()
    {
		int placed = 0;
		for (int i = 2; placed == 0 && i < 8; i++)
        {
			if (hasCapturableLine(1, i, 0) && tryMove(1, i, 5, true))
			{
				board[1][i] = PIECE_WHITE;
				placed = 1;
			}
			if (placed == 0 && hasCapturableLine(8, i, 0) && tryMove(8, i, 5, true))
			{
				board[8][i] = PIECE_WHITE;
				placed = 1;
			}
			if (placed == 0 && hasCapturableLine(i, 1, 1) && tryMove(i, 1, 5, true))
			{
				board[i][1] = PIECE_WHITE;
				placed = 1;
			}
			if (placed == 0 && hasCapturableLine(i, 8, 1) && tryMove(i, 8, 5, true))
			{
				board[i][8] = PIECE_WHITE;
				placed = 1;
			}
		}
		if (placed != 0)
        {
			System.out.println("nicePos2nd");
			return true;
		}
		return false;
	}
	/**
	 * Tries the 16 centre cells (rows and columns 3 to 6) column by column and takes the first
	 * legal one.
	 */
	public boolean tryCenterMove()
    {
		boolean placed = false;
		for (int j = 3; !placed && j < 7; j++)
        {
			for (int k = 3; !placed && k < 7; k++)
            {
				placed = tryPlacePiece(0, 0, k, j, true);
			}
		}
		if (placed)
        {
			System.out.println("nicePosCenter");
			return true;
		}
		return false;
	}
	/**
	 * Tries positions 3 to 6 on rows 2 and 7 and columns 2 and 7, the ring just inside the edges.
	 */
	public boolean tryCenterWideMove()
    {
		boolean placed = false;
		for (int i = 3; !placed && i < 7; i++)
        {
			placed = tryPlacePiece(0, 0, 2, i, true);
			if (!placed) placed = tryPlacePiece(0, 0, 7, i, true);
			if (!placed) placed = tryPlacePiece(0, 0, i, 2, true);
			if (!placed) placed = tryPlacePiece(0, 0, i, 7, true);
		}
		if (placed)
        {
			System.out.println("nicePosCenterWide");
			return true;
		}
		return false;
	}
	/**
	 * Scans the main diagonal from (2,2), then the anti-diagonal from (7,2), with scanDirection,
	 * stopping when one places a disc.
	 */
	public boolean tryCrossMove()
    {
		int placed = 0;
		int start = 2;
		System.out.println("\u63aa\u963f\u6025 \u8721\u5e9c \u8304\u9551");
        if (placed == 0 && (scanDirection(start, 2, 0) == 1 || scanDirection(7, 2, 1) == 1))
        {
            placed = 1;
        }

		if (placed != 0)
        {
			System.out.println("nicePosCross");
			return true;
		}
		return false;
	}
	/**
	 * Fallback over every playing cell in column order from (1,1); false means white has no legal
	 * move at all.
	 */
	public boolean tryAnyMove()
    {
		boolean placed = false;
		for (int j = 1; !placed && j < 9; j++)
        {
			for (int k = 1; !placed && k < 9; k++)
            {
				placed = tryPlacePiece(0, 0, k, j, true);
			}
		}
		if (placed)
        {
			System.out.println("nicePosEtc");
			return true;
		}
		return false;
	}

	/**
	 * Picks white's move by trying heuristics in an order that grows with playCount: below 3 any
	 * legal cell; below 6 corners first; below 14 corners then centre; below 20 corners, edge
	 * scans, filtered edges, edge positions 3 to 6, centre and inner ring; from 20 on also the
	 * vetoed edge, edge-capture and diagonal scans. Each tier ends with tryAnyMove, so false means
	 * no legal white move.
	 */
	boolean chooseAiMove()
    {
        if (playCount < 3)
        {
        	if(tryAnyMove()) return true;
        }
        else
        if( playCount < 6) {
            if (tryCornerMove()) return true;
        	if(tryAnyMove()) return true;
        }
        else
        if( playCount < 6 + 8){
            if (tryCornerMove()) return true;
            if (tryCenterMove()) return true;
        	if(tryAnyMove()) return true;
        }
        else
        if( playCount < 6 + 8 + 6)
        {
            if (tryCornerMove()) return true;
            if (tryWallMove()) return true;
            if (tryIntoMove()) return true;
            if (try3rdLine(3)) return true;
            if (tryCenterMove()) return true;
            if (tryCenterWideMove()) return true;
            if (tryAnyMove()) return true;
        }
        else {
            if (tryCornerMove()) return true;
            if (tryWallMove()) return true;
            if (tryIntoMove()) return true;
            if (tryThirdRowHighLevel()) return true;
            if (try2ndLine()) return true;
            if (tryCenterMove()) return true;
            if (tryCenterWideMove()) return true;
            if (tryCrossMove()) return true;
            if (tryAnyMove()) return true;
        }
        return false;
    }

	/**
	 * Looks for a white placement along one line: dir 0 the main diagonal, 1 the anti-diagonal
	 * (column rising, row falling), 2 and 3 a row, 4 and 5 a column. For each empty cell it walks
	 * back toward the start, or forward when the cell behind is also empty, over black discs; a
	 * run closed by white qualifies. A qualifying cell is played with tryMove and 1 returned; 0
	 * and 2 + dir mean nothing was placed.
	 */
	public int scanDirection(int row, int col, int dir)
    {
		System.out.println("dir ====> " + dir);
		callCount++;
		int dc = 0, dr = 0;
		boolean reversed = false;
		boolean loopContinue = false;
		// loopContinue is taken before each advance, so the scan ends after the cell at index 9, a
		// wall that is never empty; dir 1 from (7,2) visits (6,3) through (1,8) and then (0,9).
		if (dir != 0 && dir != 2 && dir != 3)
        {
			if (dir == 1)loopContinue = col < 9;
			else if (dir == 4 || dir == 5)loopContinue = row < 9;
		}
		else
        {
			loopContinue = col < 9;
		}

		while (loopContinue)
        {
            reversed = false;
            boolean matched = false;
            boolean gapSeen = false;

			if (dir == 0)
            {
 	        	dc = -1;
				dr = -1;
			}
			else if (dir == 1)
            {
	        	dc = -1;
        		dr = 1;
        	}
            else if (dir == 2 || dir == 3)
            {
				dc = -1;
        	}
            else if (dir == 4 || dir == 5)
            {
        		dr = -1;
        	}
			int nextCol = 0;
			int nextRow = 0;
			if (board[row][col] == CELL_EMPTY)
            {
            	// reversed starts false for each cell; when the neighbour behind is empty the walk
            	// turns to the forward direction instead.
            	if (!reversed && !matched && board[row + dr][col + dc] == CELL_EMPTY)reversed = true;

	        	//the cell behind is empty, so look the other way
	        	if (reversed)
                {
                	if (dir == 0)
                    {
                    	dc = 1;
                    	dr = 1;
                    }
                    else if (dir == 1)
                    {
	                	dc = 1;
    	            	dr = -1;
        	        }
					else if (dir == 2 || dir == 3)
                    {
    	            	dc = 1;
                    }
					else if (dir == 4 || dir == 5)
                    {
                    	dr = 1;
                    }
                    matched = false;
                }
				int stepCount = 0;
				int endCol;
				int endRow;
				do
                {
					stepCount++;
					endCol = col + stepCount * dc;
					endRow = row + stepCount * dr;
				}
				while (endCol > 0 && endCol < 9 && endRow > 0 && endRow < 9 && board[endRow][endCol] == PIECE_BLACK);

				// Example, dir 2 on row 1: (1,3) empty, (1,2) black, (1,1) white. The walk back
				// stops at stepCount 2 on white at column 1, on the outer ring, so (1,3) qualifies
				// and is played.
				if ((endCol > 0 && endCol < 9 && endRow > 0 && endRow < 9) && stepCount > 1 && board[endRow][endCol] == PIECE_WHITE)
                {
					// A closing white disc inside the ring (rows and columns 2 to 7): the scan
					// continues past it over non-empty cells and stops entirely with 2 + dir if a
					// black disc turns up before an empty cell.
					if (endCol > 1 && endCol < 8 && endRow > 1 && endRow < 8)
                    {
						if (dir == 0)
                        {
    						nextCol = reversed ? endCol + 1 : endCol - 1;
	    					nextRow = reversed ? endRow + 1 : endRow - 1;
	    				}
    					else if (dir == 1)
                        {
	    					nextCol = reversed ? endCol + 1 : endCol - 1;
	    					nextRow = reversed ? endRow - 1 : endRow + 1;
	    				}
		    			else if (dir == 2 || dir == 3)
                        {
	    					nextCol = reversed ? endCol + 1 : endCol - 1;
    					}
						else if (dir == 4 || dir == 5)
                        {
							nextRow = reversed ? endRow + 1 : endRow - 1;
						}
						boolean inRange = false;
						if (dir != 0 && dir != 2 && dir != 3)
                        {
							if (dir == 1)inRange = reversed ? nextCol < 9 : nextCol > 0;
							else if (dir == 4 || dir == 5)inRange = reversed ? nextRow < 9 : nextRow > 0;
						}
						else inRange = reversed ? nextCol < 9 : nextCol > 0;
						while (inRange && nextCol >= 0 && (nextCol <= 8 || nextRow >= 0 || nextRow <= 8) && board[nextRow][nextCol] != CELL_EMPTY)
                        {
							if (board[nextRow][nextCol] == PIECE_BLACK)return 2 + dir;
							if (reversed)
                            {
								if (dir == 0)
                                {
									nextCol++;
									nextRow++;
								}
								else if (dir == 1)
                                {
									nextCol++;
									nextRow--;
								}
								else if (dir == 2 || dir == 3)nextCol++;
								else if (dir == 4 || dir == 5)nextRow++;
							}
							else if (dir == 0)
                            {
								nextCol--;
								nextRow--;
							}
							else if (dir == 1)
                            {
								nextCol--;
								nextRow++;
							}
							else if (dir == 2 || dir == 3)nextCol--;
							else if (dir == 4 || dir == 5)nextRow--;
							if (dir != 0 && dir != 2 && dir != 3)
                            {
								if (dir == 1)inRange = reversed ? nextCol < 9 : nextCol > 0;
								else if (dir == 4 || dir == 5)inRange = reversed ? nextRow < 9 : nextRow > 0;
							}
							else inRange = reversed ? nextCol < 9 : nextCol > 0;
						}
                        matched = true;
                        reversed = true;
                    }
                    else
                    {
                        matched = true;
                        reversed = true;
                    }
                }
                else if (endCol > 1 && endCol < 8 && endRow > 1 && endRow < 8 && reversed && !matched && gapSeen && board[endRow][endCol] == CELL_EMPTY)
                {
                	matched = true;
                }
                if (matched)
                {
					if (reversed && tryMove(row, col, PIECE_WHITE, true))
                    {
						System.out.println("\u63aa\u963f\u6025 :" + row + "," + col);
						board[row][col] = PIECE_WHITE;
						return 1;
					}
					continue;
                }
            }
			if (dir == 0)
            {
                loopContinue = col < 9;
				col++;
				row++;
			}
			else if (dir == 1)
            {
                loopContinue = col < 9;
				col++;
				row--;
			}
			else if (dir == 2 || dir == 3)
            {
                loopContinue = col < 9;
				col++;
			}
			else if (dir == 4 || dir == 5)
            {
				loopContinue = row < 9;
				row++;
			}
        }
        if (reversed)
        {
			return 2 + dir;
		}
		return 0;
	}

	/**
	 * Line filter for tryIntoMove: dir 0 and 1 test the top and bottom rows, 2 and 3 the left and
	 * right columns, and pos is the candidate's index on that line. The line must hold a black
	 * disc; then it classifies the cells from pos toward index 1 and checks those from pos toward
	 * 8. On the top row with pos 4, empty (1,3) and (1,5) give true, as does a black run from
	 * (1,3) to white at (1,1).
	 */
	public boolean checkDirectionLine(int pos, int dir, int row, int col)
    {
		int rowBase = 0, rowDelta = 0, colDelta = 0, colBase = 0;
		boolean hasBlack = false;
		if (dir == 0)
        {
			rowBase = 1;
			rowDelta = 0;
			colDelta = 1;
			colBase = 0;
			for (int i = 1; i < 9; i++)
			{
				if (board[row][i] == PIECE_BLACK)
				{
					hasBlack = true;
					break;
				}
			}
		}
		else if (dir == 1)
		{
			rowBase = 8;
			rowDelta = 0;
			colDelta = 1;
			colBase = 0;
			for (int i = 1; i < 9; i++)
			{
				if (board[row][i] == PIECE_BLACK)
				{
					hasBlack = true;
					break;
				}
			}
		}
		else if (dir == 2)
		{
			rowBase = 0;
			rowDelta = 1;
			colDelta = 0;
			colBase = 1;
			for (int i = 1; i < 9; i++)
			{
				if (board[i][col] == PIECE_BLACK)
				{
					hasBlack = true;
					break;
				}
			}
		}
		else if (dir == 3)
		{
			rowBase = 0;
			rowDelta = 1;
			colDelta = 0;
			colBase = 8;
			for (int i = 1; i < 9; i++)
			{
				if (board[i][col] == PIECE_BLACK)
				{
					hasBlack = true;
					break;
				}
			}
		}
		if (!hasBlack) return false;

		// emptyAfter records what lies before the candidate: 1 an empty neighbour not next to the
		// corner, 2 an empty cell right after a black disc, 3 a black disc on the end cell. A
		// white end cell returns true at once, and the forward loop only runs when a case was set.
		int emptyAfter = 0;
		for (int i = 1; pos - i > 0; i++)
		{
			if (board[rowBase + rowDelta * (pos - i)][colBase + colDelta * (pos - i)] == CELL_EMPTY)
            {
				if (i == 1 && pos - i > 1)
                {
					emptyAfter = 1;
					break;
				}
                else
                if (i > 1 && board[rowBase + rowDelta * (pos - i) + rowDelta][colBase + colDelta * (pos - i) + colDelta] == PIECE_BLACK)
                {
					emptyAfter = 2;
					break;
				}
			}
            else
			if (pos - i == 1 && board[rowBase + rowDelta * (pos - i)][colBase + colDelta * (pos - i)] != CELL_EMPTY)
            {
				if (board[rowBase + rowDelta * (pos - i)][colBase + colDelta * (pos - i)] == PIECE_BLACK)
                {
					emptyAfter = 3;
					break;
				}
                else if (board[rowBase + rowDelta * (pos - i)][colBase + colDelta * (pos - i)] == PIECE_WHITE)
                {
					return true;
				}
                else
				{
					break;
				}
			}
		}
		// Forward rules: case 1 accepts an empty next cell short of index 8 or an empty cell right
		// after white; cases 2 and 3 accept an empty cell right after black, or white on end cell
		// 8.
		for (int i = 1; emptyAfter > 0 && pos + i < 9; i++)
		{
			if (emptyAfter == 1 && (board[rowBase + rowDelta * (pos + i)][colBase + colDelta * (pos + i)]) == CELL_EMPTY)
            {
				if (i == 1 && pos + i < 8)
                {
					return true;
				}
                else
                if (i > 1 && board[rowBase + rowDelta * (pos + i) - rowDelta][colBase + colDelta * (pos + i) - colDelta] == PIECE_WHITE)
                {
					return true;
				}
			}
            else
			if ((emptyAfter == 2 || emptyAfter == 3) && board[rowBase + rowDelta * (pos + i)][colBase + colDelta * (pos + i)] == CELL_EMPTY)
            {
				if (i > 1 && board[rowBase + rowDelta * (pos + i) - rowDelta][colBase + colDelta * (pos + i) - colDelta] == PIECE_BLACK)
                {
					return true;
				}
			}
            else
			if ((emptyAfter == 2 || emptyAfter == 3) && pos + i == 8 && board[rowBase + rowDelta * (pos + i)][colBase + colDelta * (pos + i)] == PIECE_WHITE)
            {
				return true;
			}
		}
		return false;
	}

	/**
	 * For an edge cell, checks the black runs on each side along the edge (horizontal 0 uses the
	 * row, otherwise the column): each side that starts with a black neighbour must reach white
	 * before an empty cell or the board end, and at least one such side must exist. On row 1 at
	 * column 4, black at (1,3) and (1,2), white at (1,1) and empty (1,5) give true.
	 */
	public boolean hasCapturableLine(int row, int col, int horizontal)
    {
		int step = 1;
		boolean found = false;
		if (horizontal == 0)
        {
			if (board[row][col - 1] == PIECE_BLACK)
            {
				step = 1;
				while (true)
                {
					if (col - step > 0)
                    {
						if (board[row][col - step] == PIECE_WHITE)
                        {
							found = true;
							break;
						}
                        else if (board[row][col - step] == CELL_EMPTY)
                        {
							break;
                        }
                    }
                    else
                    {
						break;
					}
					step++;
				}
				if (found == false) return false;
			}
			step = 1;
			if (board[row][col + 1] == PIECE_BLACK)
            {
				found = false;
				while (true)
                {
					if (col + step < 9)
                    {
						if (board[row][col + step] == PIECE_WHITE)
                        {
							found = true;
						    break;
						}
                        else
						if (board[row][col + step] == CELL_EMPTY)
                        {
							break;
						}
					}
                    else
                    {
						break;
					}
					step++;
				}
				if (found == false) return false;
			}
			if (found == false) return false;
		}
        else
        {
			if (board[row - 1][col] == PIECE_BLACK)
            {
				step = 1;
				while (true)
                {
					if (row - step > 0)
                    {
						if (board[row - step][col] == PIECE_WHITE)
                        {
							found = true;
							break;
						}
                        else
						if (board[row - step][col] == CELL_EMPTY)
                        {
							break;
						}
					}
                    else
                    {
						break;
					}
					step++;
				}
				if (found == false) return false;
			}
			step = 1;
			if (board[row + 1][col] == PIECE_BLACK)
            {
				found = false;
				while (true)
                {
					if (row + step < 9)
                    {
						if (board[row + step][col] == PIECE_WHITE)
                        {
							found = true;
							break;
						}
                        else
						if (board[row + step][col] == CELL_EMPTY)
                        {
							break;
						}
					}
                    else
                    {
						break;
					}
					step++;
				}
				if (found == false)return false;
			}
			if (found == false)return false;
		}
		return true;
	}

	/**
	 * Veto test used by tryThirdRowHighLevel after tryMove has marked flips. It acts only when
	 * (row, col), the diagonal cell beside a corner, is marked; the corner is (row - dr, col -
	 * dc). If the corner does not hold currentSide and a black disc appears within the next seven
	 * cells along (dr, dc), every mark becomes opponentOf(currentSide), black when white is to
	 * move, and true is returned; a corner holding currentSide gives false.
	 */
	public boolean isFlippableLine(int row, int col, int dr, int dc)
    {
		int step = 0;
		boolean ownBehind = false;
		if (board[row][col] == CELL_FLIP_MARK)
        {
			if (board[row - dr][col - dc] == currentSide) ownBehind = true;
			for (step = 1; step < 8; step++)
            {
				if (board[row + dr * step][col + dc * step] != PIECE_BLACK)
				{
					if (ownBehind != false)
                    {
						if (Math.abs(row - dr - (row + dr * step)) < 7 || Math.abs(row + dr * step - (col + dc * step)) < 7)
						{
							return false;
						}
					}
				}
				else if (ownBehind == false)
				{
					//revert the pending flips to the opponent's colour
					for (int markRow = 1; markRow < 9; markRow++)
					{
						for (int markCol = 1; markCol < 9; markCol++)
                        {
							if (board[markRow][markCol] == CELL_FLIP_MARK)
                            {
								board[markRow][markCol] = opponentOf(currentSide);
							}
						}
					}
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Starts STATE_SHOW_HINT, whose end restores boardSnapshot; it uses up one hasHint and closes
     * the skill key until the next AI turn sets waitingForInput again.
     */
    public void onSkillEnd()
    {
        waitTimerStarted = true;
        waitStartTime = System.currentTimeMillis();
        setState(STATE_SHOW_HINT);

        spinTicks = 0;
        hasHint--;
        waitingForInput = false;
    }

    /**
     * Routes a key press. The score reveal ignores keys; on the reset and result screens 5, fire
     * or the left soft key start a new round, with black first after a reset; tutorial keys go to
     * handleKeyTutorial; in single-player keys are dropped while white is to move.
     */
    public int keyIgnored(int key)
    {
		if (screenId == 25)return 100;
        if ((screenId == SCREEN_RESET  || screenId == SCREEN_RESULT) &&
                (key == KEY_5  || key == KEY_FIRE  || key == KEY_SOFT_LEFT ))
        {
			if (screenId == SCREEN_RESET)
            {
                currentSide = 0;
            }
			resetBoard();
            return 100;
        }
		if (isTutorial)return handleKeyTutorial(key)	;
        if( ( gameMode == 0 && currentSide != PIECE_BLACK) ) return 100;
        handleKeyPlay(key);
        return 100;
    }

    public void handleKeyPlay (int key)
    {
        switch (key)
        {
            case KEY_SOFT_RIGHT  :
                if (screenId != SCREEN_RESULT) setState(SCREEN_PAUSE_PICTURE);
                break;
            case KEY_SOFT_LEFT  :
                if (!showBigFlipBanner && !changedThisTurn && screenId != SCREEN_RESULT)
                {
                    computeValidMoves();
                    setState(SCREEN_MENU);
                }
                break;
            case KEY_DOWN  : //down
            case KEY_8  :
                // Cursor moves wrap around the 8 cells: (row + 7) % 8 steps up, so row 0 goes to
                // 7.
                boardCursorRow = (boardCursorRow+1)%8;
                cursorPressed = true;
                wobbleTicks = 0;
                break;
            case KEY_UP  : //up
            case KEY_2  :
                boardCursorRow = (boardCursorRow+7)%8;
                cursorPressed = true;
                wobbleTicks = 0;
                break;
            case KEY_LEFT  : //left
            case KEY_4  :
                cursorCol = (cursorCol+7)%8;
                cursorPressed = true;
                wobbleTicks = 0;
                break;
            case KEY_RIGHT  : //right
            case KEY_6  :
                cursorCol = (cursorCol+1)%8;
                cursorPressed = true;
                wobbleTicks = 0;
                break;
            case KEY_5  : //center
            case KEY_FIRE  :
                // Placement is refused while a move is still being committed (states 4 and 22).
                // Otherwise tryMove marks the flips for currentSide at the board cell one past the
                // 0-based cursor, and the disc is written only when it succeeds.
                boolean okay = screenId != STATE_PLACE_PIECE && screenId != STATE_CORNER_CAPTURE && tryMove(boardCursorRow+1,cursorCol+1,currentSide,true);
                if (okay)
                {
                	whiteCursor = !whiteCursor;
                    changedThisTurn = true;
                    playSound(9);
                    moveCount++;


                    waitTimerStarted = false;
                    board[boardCursorRow+1][cursorCol+1] = currentSide;
                    addTime(costTable[4][levelBand]);
                }
				else
                {
                    vibrate(100);
                    playSound(8);

                }
                break;
            case KEY_STAR  :
                // Calls finishRound with 0, the roundResult endRound uses for a black win.
                finishRound(0);
                break;
            case KEY_POUND  :
				if (isTutorial)return;
				if (gameMode == 1)
                {
					return;
				}
				// The skill runs only outside the tutorial and two-player mode, with a charge left
				// and waitingForInput set; the charge count is clamped at 0 afterwards.
				if (skillCharges > 0 && waitingForInput)
                {
					toggleSkill();
					skillCharges--;
				}
				if (skillCharges < 0)skillCharges = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Tutorial keys: the right soft key on a text page opens the quit dialog and remembers the
     * page state; there KEY_1 exits and KEY_2 goes back. In the restart dialog, or once
     * tutorialStage is 14 or more, KEY_1 restarts from stage 0 and KEY_2 exits. Exits call
     * exitToMenu, set screenPreviousState to 11 and return 0; other paths return 100.
     */
    public int handleKeyTutorial(int key)
    {
        switch ( key )
        {
            case KEY_SOFT_RIGHT :
                if( screenId == 27 )
                {
                    savedState = screenId;
                    setState( 28 );
                }
                break;

            case KEY_2 :
            	if( isTutorial && screenId == 28 )
                {
            		setState( savedState );
            		break;
            	}

        		if( screenId == 29 )
                {
        			exitToMenu();
        			GameScreen.screenPreviousState = 11;
        			return 0;
        		}
        		if( tutorialStage >= 14 )
                {
        			exitToMenu();
                    GameScreen.screenPreviousState = 11;
                    return 0;//退出黑白棋
        		}
    			break;

            case KEY_1 :
            	if( isTutorial && screenId == 28 )
                {
            		exitToMenu();
                    GameScreen.screenPreviousState = 11;
                    return 0;//退出黑白棋
            	}

            	if( screenId == 29 )
                {
                    stepStartTime = 0;
                    currentSide = PIECE_BLACK;
                    tutorialStage = 0;
                    tutorialTextIndex = 0;
        			resetBoard();
        			finishTime = 0;
        			isFinishing = false;
        			hintTime = 0;
        			roundOver = false;
        		}

        		if( tutorialStage >= 14 )
                {
                    stepStartTime = 0;
                    currentSide = PIECE_BLACK;
                    tutorialStage = 0;
                    tutorialTextIndex = 0;
        			resetBoard();
        			finishTime = 0;
        			isFinishing = false;
        			hintTime = 0;
        			roundOver = false;
        		}

    			break;

            case KEY_FIRE  : //center
            case KEY_5  :
            	if( screenId != STATE_TUTORIAL_TEXT )
                {
            		break;
            	}

            	// Fire completes a partly shown line at once; once it is fully shown it advances
            	// instead. Stage and text index step together, an index past 5 is clamped to 5 and
            	// jumps the stage to 13, and stages 2, 4, 6 and 13 start their scripted action; 6
            	// and 13 press a key through handleKeyPlay at cursor (2,2) and (0,0).
            	if( textCharPos == textLength )
                {
                    textCharPos = 0;
                    if( tutorialStage >= 6 + 8 )
                    {
                        break;
                    }
                    tutorialStage++;
                    tutorialTextIndex++;
        			System.out.println("tutoFrame ==============> " +  tutorialStage + "tutoTxt::" + tutorialTextIndex);
        			if( tutorialTextIndex > 5 )
                    {
        				tutorialTextIndex = 5;
        				tutorialStage = 6 + 7;
        			}


        			if( tutorialStage == 2 || tutorialStage == 4 )
                    {
        				setState( STATE_TUTORIAL );
        			}
	        		else if( tutorialStage == 6 )
                    {
	        			cursorCol = 2;
	        			boardCursorRow = 2;
	        			handleKeyPlay( -5 );
    	    		}
                    else
                    if( tutorialStage == 6 + 7 )
                    {
                        currentSide = PIECE_BLACK;
    					cursorCol = 0;
    					boardCursorRow = 0;
    					handleKeyPlay( -5 );
    				}
        			// textLength follows the new line, so the typewriter in drawTutorialText stops
        			// at its end.
        			textLength = tutorialLines[tutorialTextIndex].length();
    		}
            else
            {
            	textCharPos = textLength;
        	}
        	break;
            default:
                break;
        }
		return 100;
	}
	/**
	 * Drops the references to the cached background, the small graphics context, backImage and the
	 * tutorial text when leaving the tutorial.
	 */
	public void exitToMenu()
    {
        boardImage = null;
        smallGraphics = null;
        backImage = null;
        tutorialLines = null;
    }
    
}
