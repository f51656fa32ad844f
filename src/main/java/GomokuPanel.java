/**
 * Runs a 15-by-15 five-in-a-row game against a computer opponent or a second local player,
 * together with a scripted tutorial and the board's animations. getResultCode is the per-frame
 * state machine: it lets the AI move after a short delay, passes the turn after each stone, and
 * ends the round on a full board or a finished five. keyIgnored moves the cursor and calls
 * placeStone, which writes the board, checks isFiveInRow and isDoubleThree, and picks the next
 * state; the AI side goes through chooseMove, evaluateBoard and scoreLine. applyFont redraws
 * everything each frame from the shared fields board, lastCells, flipList, patternType and the
 * tick counters. A board snapshot saved before each human move lets the undo animation roll back
 * that move and the AI's reply.
 */
public class GomokuPanel extends GameScreen2 {
    /**
     * Screen states owned by this class; getResultCode, applyFont and keyIgnored compare screenId
     * against these and against the SCREEN_ values defined outside this class.
     */
    public static final byte STATE_MOVE_RESULT = 5;
    public static final byte STATE_WIN_SCREEN = 8;
    public static final byte STATE_FIVE_IN_ROW = 9;
    public static final byte STATE_UNDO = 11;
    public static final byte STATE_CELEBRATION = 12;
    /**
     * 15 lines in each direction; with GRID_SPACING 12 the grid spans 14 * 12 = 168 pixels, the
     * size used to center it in the constructor and to frame it in drawBoard.
     */
    public static final byte BOARD_SIZE = 15;
    public static final byte SPRITE_OFFSET = 12;
    public static final byte GRID_SPACING = 12;
    /**
     * Player ids double as the board values of their stones, so board[x][y] == PLAYER_HUMAN marks
     * a stone of side 1; every branch of initGame sets humanPlayer to 1.
     */
    public static final byte PLAYER_HUMAN = 1;
    public static final byte PLAYER_AI = 0;
    /**
     * Empty is 3 rather than 0 so it cannot clash with player 0; tests of board >= 3 therefore
     * mean no stone is on the cell.
     */
    public static final byte CELL_EMPTY = 3;
    /**
     * Line scores returned by scoreLine and summed per cell in evaluateBoard; chooseMove compares
     * the sums with FIVE_SCORE and FOUR_OPEN_SCORE to decide between attacking and blocking. A
     * single five reaches FIVE_SCORE on its own, which also stops the board scan early.
     */
    public static final int FIVE_SCORE = 1000000;
    public static final int FOUR_OPEN_SCORE = 100000;
    public static final int FOUR_SCORE = 10000;
    public static final int THREE_OPEN_SCORE = 9000;
    public static final int THREE_SCORE = 100;
    public static final int TWO_SCORE = 40;
    /**
     * Values of the inherited gameMode: 0 pits the human against the AI, 1 lets two people take
     * turns on the same keys.
     */
    public static final int MODE_TWO_PLAYER = 1;
    public static final int MODE_NORMAL = 0;
    /**
     * Indexes into selectPoint, which holds the cursor column and row at the moment a celebration
     * starts.
     */
    public static final byte SELECT_HORIZONTAL = 0;
    public static final byte SELECT_VERTICAL = 1;
    long startTime2;
    long resultStart;
    int resumeMode;
    boolean firstGame;
    boolean firstMove;
    int randPending;
    // cell values: 0/1 = stone of that player, 3 = empty, 5 = temporarily blocked during the AI search
    int[][] board = new int[15][15];
    /**
     * Snapshot taken by saveBoard before each human move; restoreBoard copies it back when the
     * STATE_UNDO animation finishes.
     */
    int[][] boardBackup = new int[15][15];
    /**
     * Stones placed this round; 225 means the board is full and getResultCode ends the round. The
     * undo state subtracts 2, one for the human stone and one for the AI reply it removes.
     */
    int moveCount;
    /**
     * Cell the human aims at, in board coordinates 0 to 14; the key handlers wrap it with modulo
     * 15. The same object can become lastMove and, on the AI's first reply, the AI's chosen move
     * as well.
     */
    Point cursor;
    /**
     * Cell of the latest stone; for cursor moves it is the cursor object itself, for AI moves the
     * point returned by chooseMove.
     */
    Point lastMove;
    /**
     * Side whose turn it is; getResultCode flips it with 1 - currentPlayer after each accepted
     * move that does not end the round.
     */
    int currentPlayer;
    int humanPlayer;
    /**
     * Shared scratch result of evaluateBoard; chooseMove copies it into a new ScoredMove before
     * the next evaluation overwrites it.
     */
    ScoredMove searchBest;
    /**
     * Pixel position of the grid's top-left line crossing; every stone, cursor and animation
     * position is derived from it as boardX - 6 + 12 * column.
     */
    int boardX;
    int boardY;
    GameCanvas owner;
    /**
     * Set after an AI move and at round start, cleared by an undo; the pound key requires it, so
     * at most one undo can start per AI reply.
     */
    boolean boardChanged;
    /**
     * Three decorations placed at random by initGame; drawDecorations reads only decorPositions.
     */
    long[] decoTimers = new long[3];
    int[] decoDir = new int[3];
    int[] decoType = new int[3];
    int[][] decorPositions = new int[3][2];
    public static final long[] HINT_COST = {150, 200, 50};
    /**
     * Time the AI's turn began, 0 while no delay is running; getResultCode waits AI_THINK_DELAY
     * milliseconds from it before calling placeStone.
     */
    public long aiDelayStart;
    public static final long AI_THINK_DELAY = 100;
    /**
     * Cells of the run being animated, each as x + y * 15, in the order sortCells returns; filled
     * for a four by onLineFormed and for a five by placeStone, and zeroed by resetSelection.
     */
    short[] flipList = new short[5];
    /**
     * Scratch cells written by isFiveInRow for the direction it is measuring, at most five even
     * when the run is longer.
     */
    short[] runCells = new short[5];
    /**
     * Latest cells as x + y * 15: placeStone's cursor path writes index 0 and its AI path index 1,
     * and the undo animation draws these two in place of the stones.
     */
    int[] lastCells;
    int[] selectPoint = new int[2];
    boolean exitPreviousFrame;
    long skillStartTime;
    public static final long SKILL_DURATION = 1500;
    /**
     * One row per patternType, each with five (dx, dy) pairs added to the matching flipList stone
     * while drawBoard plays the later frames of the five-in-a-row animation.
     */
    public static final byte[][] winTitleOffset = {{-15, 0, -7, 0, 1, 0, 9, 0, 16, 0}, {-7, 0, -5, 0, -3, 0, -1, 0, 1, 0},
            {-7, 0, -5, 0, -3, 0, -1, 0, 1, 0}, {-3, -12, -3, -4, -3, 4, -3, 12, -3, 19}};
    /**
     * Same layout as winTitleOffset, used while wobbleTicks is 0 or 1 at the start of the
     * five-in-a-row animation.
     */
    public static final byte[][] loseTitleOffset = {{-5, 0, 0, 0, 5, 0, 10, 0, 15, 0}, {-2, 0, 0, 0, 1, 0, 2, 0, 2, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -10, 0, -5, 0, 0, 0, 5, 0, 10}};
    public static final byte BLACK_BORDER = 30;
    public static final byte WHITE_BORDER = 20;
    String[] tutorialText;
    /**
     * Counts how many times wobbleTicks has passed 12 in STATE_FIVE_IN_ROW; the second pass ends
     * the round.
     */
    int resultCycles;
    long lastMoveTime;
    /**
     * Raised by isDoubleThree when a forbidden double three is tried; applyFont shows a banner for
     * about one second, timed from messageStart, and then clears it.
     */
    boolean showMessage;
    long messageStart;
    static final int TUTORIAL_TEXT = 0;
    static final int TUTORIAL_DEMO = 2;
    static final int TUTORIAL_RESTART = 3;
    /**
     * Number of text pages advanced; values 1 and 2 start the two board demos in drawTutorial.
     */
    int tutorialSub;
    /**
     * 0 types page text, 2 plays a demo, 3 asks whether to restart, matching the TUTORIAL_
     * constants.
     */
    int tutorialState = TUTORIAL_TEXT;
    int tutorialIndex;
    /**
     * Screen position of the first stone in the tutorial demos; stepSize is the gap between demo
     * stones.
     */
    int startX = 102;
    int startY = 90;
    int stepSize = GRID_SPACING;
    /**
     * Frame counter for the current demo, held in a byte; each demo resets it well before 127.
     */
    byte tutorialFrame;
    boolean tutorialShowAll = true;
    /**
     * Typewriter progress: charsShown characters of the current page are drawn, up to charsTotal,
     * the page's length.
     */
    int charsShown;
    int charsTotal;
    /**
     * True while the exit-tutorial prompt is shown; it changes what keys 1 and 2 do.
     */
    boolean exitConfirm;
    public boolean moveInProgress;
    boolean flashing;
    int flashCount;
    int randomTick;
    /**
     * Direction of the flipList run as set by sortCells: 0 horizontal, 1 rising to the right, 2
     * falling to the right, 3 vertical; it selects a row of the offset tables and a branch of
     * drawFourFlash.
     */
    int patternType;
    /**
     * Accepted moves made through the cursor path of placeStone; chooseMove treats 1 as the AI's
     * first reply, and the pound key needs at least 1.
     */
    int turnCount;
    /**
     * Set by scoreLine when a human line would exceed five stones; placeStone clears it after an
     * accepted cursor move.
     */
    boolean warned;
    boolean paused;

    public GomokuPanel() {
    }

    /**
     * Centers the 168-pixel board horizontally and places it a third of the way down plus 6
     * pixels; for example a 240 by 320 screen gives boardX 36 and boardY (320 - 168) / 3 + 6 = 56.
     */
    public GomokuPanel(GameCanvas game) {
        super(game);
        owner = game;
        boardX = (screenWidth - 168) / 2;
        boardY = (screenHeight - 168) / 3 + 6;
        firstGame = true;
        // initGame at the end sets SCREEN_ROUND_INTRO, so the round begins from the intro rather
        // than from SCREEN_PLAY.
        setState(SCREEN_PLAY);
        resumeMode = MODE_NORMAL;
        lastCells = new int[2];
        // Tutorial text has to be loaded before initGame, and charsTotal starts at the first
        // page's length for the typewriter effect.
        if (isTutorial) {
            System.out.println("isTutorial======++++" + isTutorial);
            tutorialText = owner.loadTextLines("omok");
            charsTotal = tutorialText[0].length();
        }
        initGame();
    }

    /**
     * Advances one frame of game logic for the current screenId and always returns 100. The two
     * intro screens only run the transition. The other states hand off to each other:
     * STATE_MOVE_RESULT passes the turn, STATE_FIVE_IN_ROW and a full board end the round, and
     * SCREEN_PLAY triggers the AI.
     */
    public int getResultCode() {
        if (isTutorial) {

        }
        if (screenId == SCREEN_ROUND_INTRO || screenId == SCREEN_ROUND_START) {
            updateTransition();
            return 100;
        }
        // A result banner index above 0 is cleared one second after it was first seen, except on
        // the five-in-row and result screens, where it must stay until the round is finished.
        if (resultIndex > 0) {
            if (resultStart == 0) {
                resultStart = System.currentTimeMillis();
            }
            if (screenId != STATE_FIVE_IN_ROW && screenId != SCREEN_RESULT && System.currentTimeMillis() - resultStart > 1000) {
                resultIndex = 0;
                resultStart = 0;
            }
        }
        switch (screenId) {
            case STATE_MOVE_RESULT:
                // While paused, the move result waits on shakeTicks: past 40 normally, or past 41
                // when levelIndex is 100, the value tryCelebrate sets. Until then the case breaks
                // out and tries again next frame.
                if (pauseActive) {
                    if (levelIndex != 100 && shakeTicks > 40) {
                        setPaused(false);
                    } else {
                        if (levelIndex != 100 || shakeTicks <= 41) {
                            break;
                        }
                        setPaused(false);
                    }
                }
                // A four is flashing: each time wobbleTicks reaches 6 it restarts, and on the
                // second time the flash stops. Only then, and only if the side to move is the
                // human, may a celebration start.
                if (flashing) {
                    if (wobbleTicks >= 6) {
                        wobbleTicks = MODE_NORMAL;
                        if (flashCount < 1) {
                            flashCount++;
                        } else {
                            flashCount = MODE_NORMAL;
                            flashing = false;
                            if (currentPlayer == humanPlayer) {
                                tryCelebrate();
                            }
                        }
                    }
                    break;
                }
                // With all 225 cells filled the round ends without a five; finishRound gets 3 in
                // two-player mode and 1 against the AI.
                if (moveCount >= 225) {
                    if (gameMode == MODE_TWO_PLAYER) {
                        finishRound(3);
                    } else {
                        finishRound(1);
                    }
                    resetSelection();
                    System.out.println("游戏结束11111111111");
                } else {
                    // After an AI stone the cursor jumps to it and an undo becomes possible again;
                    // after a human stone the cursor stays where it is.
                    if (currentPlayer != humanPlayer) {
                        boardChanged = true;
                        cursor.x = lastMove.x;
                        cursor.y = lastMove.y;
                    }
                    currentPlayer = 1 - currentPlayer;
                    setState(SCREEN_PLAY);
                }
                break;
            case STATE_UNDO:
                // Until spinTicks passes 4 drawLastMove plays the undo animation; then the
                // snapshot taken before the human's move is restored, removing that stone and the
                // AI reply, which is why moveCount drops by 2.
                if (spinTicks > 4) {
                    restoreBoard();
                    moveCount -= 2;
                    boardChanged = false;
                    setState(SCREEN_PLAY);
                } else if (spinTicks > 2) {
                    moveInProgress = false;
                }
                break;
            case STATE_CELEBRATION:
                // The celebration icon plays until spinTicks passes 10, then play pauses and
                // returns to STATE_MOVE_RESULT, which waits on shakeTicks before passing the turn.
                if (spinTicks > 10) {
                    flashing = false;
                    setPaused(true);
                    setState(STATE_MOVE_RESULT);
                }
                break;
            case STATE_FIVE_IN_ROW:
                // Each time wobbleTicks passes 12 it is set to -1, so drawBoard shows the plain
                // stones for that tick. After two passes the banner is chosen and the round ends:
                // roundResult 0 means the cursor path won, so resultIndex 1 marks a human win
                // against the AI, and in two-player mode loseIndex 0 marks side 1.
                if (wobbleTicks > 12) {
                    wobbleTicks = -1;
                    resultCycles++;
                    if (resultCycles == 2) {
                        resultCycles = MODE_NORMAL;
                        if (gameMode == MODE_NORMAL) {
                            if (roundResult == 0) {
                                resultIndex = 1;
                            } else {
                                resultIndex = 2;
                            }
                        } else if (loseIndex == 0) {
                            resultIndex = 1;
                        } else {
                            resultIndex = 2;
                        }
                        finishRound(roundResult);
                        resetSelection();
                        System.out.println("游戏结束啦");
                        moveInProgress = false;
                    }
                }
                break;
            case SCREEN_PLAY:
                // Only the AI turn in normal mode needs work here; aiDelayStart 0 means the delay
                // has not started, so the first frame records the time.
                if (gameMode == MODE_NORMAL && currentPlayer != humanPlayer) {
                    if (aiDelayStart == 0) {
                        aiDelayStart = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - aiDelayStart > AI_THINK_DELAY) {
                        exitPreviousFrame = false;
                        aiDelayStart = 0;
                        placeStone();
                    }
                }
                break;
            default:
                break;
        }
        return 100;
    }

    /**
     * Draws one frame: the board first, then an overlay chosen by screenId, the double-three
     * banner, the tutorial exit label and soft keys, and the bottom bar last so it sits on top.
     */
    public void applyFont() {
        drawBoard();
        if (screenId == STATE_UNDO) {
            drawLastMove();
        } else if (screenId == STATE_CELEBRATION) {
            // The celebration icon is drawn at the cell stored in selectPoint, using the same
            // cell-to-pixel mapping as the stones plus a small offset, with spinTicks as its
            // frame.
            owner.drawStoneIcon(-6 + boardX - 6 + GRID_SPACING * selectPoint[SELECT_HORIZONTAL],
                    -4 + boardY - 6 + GRID_SPACING * selectPoint[SELECT_VERTICAL], spinTicks);
        } else if (screenId == SCREEN_PLAY) {
            drawCursor();
            drawTutorial();
            drawExitPrompt();
        }
        // The banner stays for one second from the first frame it is drawn; messageStart 0 means
        // its timer has not started.
        if (showMessage) {
            if (messageStart == 0) {
                messageStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - messageStart > 1000) {
                showMessage = false;
                messageStart = MODE_NORMAL;
            }
            owner.drawButton(35, screenHeight - owner.charImages[0].getHeight() - 28, 90, 26, 20, MODE_NORMAL);
            graphics.setColor(MODE_NORMAL);
            graphics.drawString("33!!!", 80, screenHeight - owner.charImages[0].getHeight() - 22, 17);
        }
        if (isTutorial && tutorialState == 0) {
            owner.drawOutlinedString("退出教程", GameCanvas.screenWidth - GameCanvas.font.stringWidth("退出教程"),
                    GameCanvas.screenHeight - GameCanvas.font.getHeight(), 255, 16777215, MODE_NORMAL);
        }
        if (screenId == SCREEN_PAUSE_PICTURE || screenId == SCREEN_MENU || screenId == SCREEN_SETTINGS || screenId == SCREEN_HELP) {
            drawSoftKeys(labelMode);
        }
        drawBottomBar();
    }

    /**
     * Undo animation for the two stones in lastCells: frames 0 and 1 lift the stone, and frames 2
     * to 4 play an effect, with a sound on frame 3.
     */
    public void drawLastMove() {
        int spriteOffsetX = MODE_NORMAL;
        int spriteOffsetY = MODE_NORMAL;
        int imageIndex = MODE_NORMAL;
        // Both the human's cell and the AI's cell are animated the same way; the image follows
        // whichever side's stone is on the cell, 13 for side 1 and 14 for side 0.
        for (int n = 0; n < 2; n++) {
            int px = lastCells[n] % 15;
            int py = lastCells[n] / 15;
            // lastCells stores x + y * 15, so % 15 gives the column and / 15 gives the row used to
            // index board[x][y].
            if (board[lastCells[n] % 15][lastCells[n] / 15] == 1) {
                imageIndex = 13;
            } else if (board[lastCells[n] % 15][lastCells[n] / 15] == 0) {
                imageIndex = 14;
            }
            // The source x steps through a sprite strip: 18-pixel frames for the lift, then
            // 34-pixel frames counted from spinTicks 2, so tick 4 reads from x = 68.
            switch (spinTicks) {
                case MODE_NORMAL:
                case 1:
                    owner.drawImageClip(owner.omokImages[imageIndex],
                            -3 + boardX - 6 + GRID_SPACING * px,
                            -4 + boardY - 6 + GRID_SPACING * py,
                            spinTicks * 18, MODE_NORMAL, 18, 20);
                    break;
                case 2:
                case 3:
                case 4:
                    if (spinTicks == 3) {
                        playSound(18);
                    }
                    owner.drawImageClip(owner.commonImages[9],
                            -9 + boardX - 6 + GRID_SPACING * px,
                            -8 + boardY - 6 + GRID_SPACING * py,
                            (spinTicks - 2) * 34, MODE_NORMAL, 34, 28);
                    break;
            }
        }
    }

    /**
     * Draws the tutorial overlay for tutorialState: page text typed one character per frame, or
     * one of two board demos that hand back to the text state when their frame count runs out.
     * State 3 draws nothing here; drawExitPrompt shows its question.
     */
    public void drawTutorial() {
        if (!isTutorial) {
            return;
        }
        switch (tutorialState) {
            case 0:
                if (exitConfirm) {
                    return;
                }
                owner.drawButton(10, screenHeight - owner.charImages[0].getHeight() - 68, screenWidth - 30, 70, 20, MODE_NORMAL);
                // Spare width beyond 17 characters, divided by 4 and floored at 0, is added to 17
                // in the call; for example a 176-pixel screen with 8-pixel characters gives (176 -
                // 30 - 136) / 4 = 2, so 19 is passed.
                int lineWidth = (screenWidth - 30 - 17 * GameCanvas.fontCharWidth) / 4;
                if (lineWidth < 0) {
                    lineWidth = MODE_NORMAL;
                }
                owner.drawWrappedString(graphics, tutorialText[tutorialIndex].substring(MODE_NORMAL, charsShown),
                        10, 17, lineWidth + 17, screenHeight - owner.charImages[0].getHeight() - 60, MODE_NORMAL, MODE_NORMAL);
                // charsShown is clamped to charsTotal so substring stays in range and the fire key
                // can tell the page is complete.
                charsShown++;
                if (charsShown >= charsTotal) {
                    charsShown = charsTotal;
                    break;
                }
                break;
            case 2:
                switch (tutorialSub) {
                    case 1:
                        // Twenty frames per shape: a row, a column, a diagonal falling to the
                        // right and one rising to the right, five stones each. The demo ends at
                        // frame 70, so the last shape shows for only 10 frames.
                        switch (tutorialFrame / 20) {
                            case MODE_NORMAL:
                                for (int col = 0; col < 5; col++) {
                                    drawTutorialImage(MODE_NORMAL, startX + col * stepSize, startY);
                                }
                                break;
                            case 1:
                                for (int col = 0; col < 5; col++) {
                                    drawTutorialImage(MODE_NORMAL, startX, startY + col * stepSize);
                                }
                                break;
                            case 2:
                                for (int col = 0; col < 5; col++) {
                                    drawTutorialImage(MODE_NORMAL, startX + col * stepSize, startY + col * stepSize);
                                }
                                break;
                            case 3:
                                for (int col = 0; col < 5; col++) {
                                    drawTutorialImage(MODE_NORMAL, startX + -col * stepSize, startY + col * stepSize);
                                }
                                break;
                            default:
                                break;
                        }
                        tutorialFrame++;
                        if (tutorialFrame >= 70) {
                            tutorialState = TUTORIAL_TEXT;
                            tutorialFrame = MODE_NORMAL;
                        }
                        if (tutorialFrame >= 127) {
                            tutorialFrame = MODE_NORMAL;
                            break;
                        }
                        break;
                    case 2:
                        // Second demo: an image-10 stone at the start with four image-11 stones in
                        // a row to its right; after frame 10 another image-10 stone appears past
                        // the end, closing that row from both sides.
                        for (int col = 0; col < 5; col++) {
                            if (col == 0) {
                                drawTutorialImage(MODE_NORMAL, startX + MODE_NORMAL * stepSize, startY + col * stepSize);
                            } else {
                                drawTutorialImage(1, startX + col * stepSize, startY);
                            }
                        }
                        if (tutorialFrame > 10) {
                            drawTutorialImage(MODE_NORMAL, startX + 5 * stepSize, startY);
                        }
                        tutorialFrame++;
                        if (tutorialFrame > 20) {
                            tutorialState = TUTORIAL_TEXT;
                            tutorialFrame = MODE_NORMAL;
                        }
                        if (tutorialFrame >= 127) {
                            tutorialFrame = MODE_NORMAL;
                            break;
                        }
                        break;
                }
        }
    }

    /**
     * Draws one demo stone: type 0 uses the image drawn for side 1's stones, type 1 the one for
     * side 0's. The clip is reset to the whole screen first so a clip left by an earlier clipped
     * draw does not hide it.
     */
    public void drawTutorialImage(int imageType, int x, int y) {
        graphics.setClip(MODE_NORMAL, MODE_NORMAL, screenWidth, screenHeight);
        switch (imageType) {
            case MODE_NORMAL:
                graphics.drawImage(owner.omokImages[10], x, y, MODE_NORMAL);
                break;
            case 1:
                graphics.drawImage(owner.omokImages[11], x, y, MODE_NORMAL);
                break;
        }
    }

    /**
     * Draws the restart question when tutorialState is 3 and the exit question while exitConfirm
     * is set; keys 1 and 2 in keyIgnored give the answers.
     */
    public void drawExitPrompt() {
        if (tutorialState == 3) {
            owner.drawButton(10, screenHeight - owner.charImages[0].getHeight() - 58, 150, 56, 20, MODE_NORMAL);
            graphics.setColor(MODE_NORMAL);
            graphics.drawString("重新开始教程吗?", 23, screenHeight - owner.charImages[0].getHeight() - 29 - 8 - 8, 20);
            graphics.drawString("1.是 2.不是", 25, screenHeight - owner.charImages[0].getHeight() - 12 - 11, 20);
        }
        if (exitConfirm) {
            owner.drawButton(10, screenHeight - owner.charImages[0].getHeight() - 58, 150, 56, 20, MODE_NORMAL);
            graphics.setColor(MODE_NORMAL);
            graphics.drawString("退出教程吗?", 25, screenHeight - owner.charImages[0].getHeight() - 29 - 11 - 8, 20);
            graphics.drawString("1.是 2.否", 25, screenHeight - owner.charImages[0].getHeight() - 12 - 11, 20);
        }
    }

    /**
     * Draws the play area in layers: background, decorations, 15 horizontal and 15 vertical grid
     * lines, stones, then the five-in-a-row animation, the four flash and a warning rectangle, and
     * finally frame tiles over the edges and the turn indicator. The frame tiles come last so they
     * cover anything spilling past the border.
     */
    public void drawBoard() {
        int titleIndex = MODE_NORMAL;
        int textIndex = MODE_NORMAL;
        // Side tiles start at y = -42, so 42 is added to the height before dividing to cover the
        // whole screen.
        int sideTiles = (screenHeight + 42) / owner.omokImages[3].getHeight();
        int topTiles = (screenWidth - owner.omokImages[3].getWidth()) / owner.omokImages[1].getWidth();
        int bottomCount = screenWidth / owner.omokImages[5].getWidth() + 1;
        graphics.setColor(9160959);
        graphics.fillRect(MODE_NORMAL, MODE_NORMAL, screenWidth, screenHeight);
        drawDecorations();
        for (int i = MODE_NORMAL; i < 15; i++) {
            graphics.drawImage(owner.omokImages[15], boardX - 7, boardY + i * GRID_SPACING, WHITE_BORDER);
            graphics.drawImage(owner.omokImages[16], boardX + i * GRID_SPACING, boardY - 7, WHITE_BORDER);
        }
        drawStones();
        // The five stones in flipList are skipped by drawStones and drawn here: wobbleTicks 0 and
        // 1 play 18-pixel frames with loseTitleOffset, 2 and up play 20-pixel frames with
        // winTitleOffset, and -1 draws them still. The image set follows the winner, read from
        // roundResult in normal mode and loseIndex in two-player mode.
        if (screenId == STATE_FIVE_IN_ROW) {
            int stoneType = MODE_NORMAL;
            if (wobbleTicks >= 0 && wobbleTicks < 2) {
                if (gameMode == MODE_NORMAL) {
                    stoneType = roundResult == 0 ? 13 : 14;
                } else {
                    stoneType = loseIndex == 0 ? 13 : 14;
                }
                for (int i = MODE_NORMAL; i < 5; i++) {
                    owner.drawImageClip(owner.omokImages[stoneType],
                            -3 + boardX - 6 + GRID_SPACING * (flipList[i] % 15) + loseTitleOffset[patternType][i * 2],
                            -4 + boardY - 6 + GRID_SPACING * (flipList[i] / 15) + loseTitleOffset[patternType][i * 2 + 1],
                            getWobbleFrame(2) * 18, MODE_NORMAL, 18, 20);
                }
            } else if (wobbleTicks > 0) {
                if (gameMode == MODE_NORMAL) {
                    stoneType = roundResult == 0 ? 18 : 19;
                } else {
                    stoneType = loseIndex == 0 ? 18 : 19;
                }
                for (int i = MODE_NORMAL; i < 5; i++) {
                    owner.drawImageClip(owner.omokImages[stoneType],
                            boardX - 6 + GRID_SPACING * (flipList[i] % 15) + winTitleOffset[patternType][i * 2],
                            boardY - 6 + GRID_SPACING * (flipList[i] / 15) - 4 + winTitleOffset[patternType][i * 2 + 1],
                            getWobbleFrame(6) * 20, MODE_NORMAL, 20, 21);
                }
            } else {
                if (gameMode == MODE_NORMAL) {
                    stoneType = roundResult == 0 ? 10 : 11;
                } else {
                    stoneType = loseIndex == 0 ? 10 : 11;
                }
                for (int i = MODE_NORMAL; i < 5; i++) {
                    graphics.drawImage(owner.omokImages[stoneType],
                            boardX - 6 + GRID_SPACING * (flipList[i] % 15),
                            boardY - 6 + GRID_SPACING * (flipList[i] / 15), WHITE_BORDER);
                }
            }
        }
        drawFourFlash();
        // During the human's turn against the AI, a rectangle around the 168-pixel board blinks
        // while isCountdownLow reports true.
        if (gameMode == MODE_NORMAL && screenId == SCREEN_PLAY && humanPlayer == currentPlayer
                && getBlinkFrame(2) == MODE_NORMAL && isCountdownLow()) {
            graphics.setColor(16711680);
            graphics.drawRect(boardX, boardY, 168, 168);
        }
        for (int i = MODE_NORMAL; i < bottomCount; i++) {
            // Each bottom tile advances by its width minus 4 so neighbours overlap; bottomCount
            // adds one extra tile to cover the remainder.
            graphics.drawImage(owner.omokImages[5], i * (owner.omokImages[5].getWidth() - 4), screenHeight, 36);
        }
        for (int i = MODE_NORMAL; i < sideTiles; i++) {
            graphics.drawImage(owner.omokImages[3], 0, -42 + i * owner.omokImages[3].getHeight(), WHITE_BORDER);
            graphics.drawImage(owner.omokImages[4], screenWidth, -42 + i * owner.omokImages[3].getHeight(), 24);
        }
        for (int i = MODE_NORMAL; i < topTiles; i++) {
            graphics.drawImage(owner.omokImages[1], 8 + i * owner.omokImages[1].getWidth(), MODE_NORMAL, WHITE_BORDER);
        }
        graphics.drawImage(owner.omokImages[2], screenWidth, MODE_NORMAL, 24);
        drawSlots(currentPlayer == humanPlayer ? MODE_NORMAL : 1);
    }

    /**
     * While flashing, draws the four stones in flipList with a highlight sprite: tick 1 uses the
     * first 21-pixel frame and ticks 2 to 5 take later frames from getWobbleFrame(2). Each
     * patternType shifts the sprites differently to follow the line's direction. The image is 17
     * on the human's turn and 20 otherwise, so it follows the side that made the four.
     */
    public void drawFourFlash() {
        if (!flashing) {
            return;
        }
        int redIdx = MODE_NORMAL;
        int redIdx2 = MODE_NORMAL;
        int redType = humanPlayer == currentPlayer ? 17 : 20;
        switch (patternType) {
            case MODE_NORMAL:
                switch (wobbleTicks) {
                    case 1:
                        for (int i = MODE_NORMAL; i < 4; i++) {
                            owner.drawImageClip(owner.omokImages[redType],
                                    boardX - 6 + GRID_SPACING * (flipList[i] % 15) - 8 + 5 * i - 3,
                                    boardY - 6 + GRID_SPACING * (flipList[i] / 15) - 4, MODE_NORMAL, MODE_NORMAL, 21, 20);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        for (int i = MODE_NORMAL; i < 4; i++) {
                            owner.drawImageClip(owner.omokImages[redType],
                                    boardX - 6 + GRID_SPACING * (flipList[i] % 15) - 8 + 5 * i - 3,
                                    boardY - 6 + GRID_SPACING * (flipList[i] / 15) - 4, 21 + getWobbleFrame(2) * 21, MODE_NORMAL, 21, 20);
                        }
                        break;
                }
                break;
            case 1:
                switch (wobbleTicks) {
                    case 1:
                        for (int i = MODE_NORMAL; i < 4; i++) {
                            owner.drawImageClip(owner.omokImages[redType],
                                    boardX - 6 + GRID_SPACING * (flipList[i] % 15) + 2 * i - 8,
                                    boardY - 6 + GRID_SPACING * (flipList[i] / 15) - 4 - 1, MODE_NORMAL, MODE_NORMAL, 21, 20);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        for (int i = MODE_NORMAL; i < 4; i++) {
                            owner.drawImageClip(owner.omokImages[redType],
                                    boardX - 6 + GRID_SPACING * (flipList[i] % 15) + 2 * i - 6,
                                    boardY - 6 + GRID_SPACING * (flipList[i] / 15) - 4 - 3, 21 + getWobbleFrame(2) * 21, MODE_NORMAL, 21, 20);
                        }
                        break;
                }
                break;
            case 2:
                switch (wobbleTicks) {
                    case 1: {
                        int hintIdx = 3;
                        int hintBase = MODE_NORMAL;
                        // hintIdx counts down from 3 while hintBase walks flipList from 0 to 3, so
                        // this draws the same four stones as the for loops.
                        while (hintIdx >= 0) {
                            owner.drawImageClip(owner.omokImages[redType],
                                    boardX - 6 + GRID_SPACING * (flipList[hintBase] % 15) - 7,
                                    boardY - 6 + GRID_SPACING * (flipList[hintBase] / 15) - 4 - 1, MODE_NORMAL, MODE_NORMAL, 21, 20);
                            hintIdx--;
                            hintBase++;
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        int hintIdx = 3;
                        int hintBase = MODE_NORMAL;
                        while (hintIdx >= 0) {
                            owner.drawImageClip(owner.omokImages[redType],
                                    boardX - 6 + GRID_SPACING * (flipList[hintBase] % 15) - 5,
                                    boardY - 6 + GRID_SPACING * (flipList[hintBase] / 15) - 4 - 3, 21 + getWobbleFrame(2) * 21, MODE_NORMAL, 21, 20);
                            hintIdx--;
                            hintBase++;
                        }
                        break;
                    }
                }
                break;
            case 3:
                switch (wobbleTicks) {
                    case 1:
                        for (int i = MODE_NORMAL; i < 4; i++) {
                            owner.drawImageClip(owner.omokImages[redType],
                                    boardX - 6 + GRID_SPACING * (flipList[i] % 15) - 5,
                                    boardY - 6 + GRID_SPACING * (flipList[i] / 15) - 4, MODE_NORMAL, MODE_NORMAL, 21, 20);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        for (int i = MODE_NORMAL; i < 4; i++) {
                            owner.drawImageClip(owner.omokImages[redType],
                                    boardX - 6 + GRID_SPACING * (flipList[i] % 15) - 3,
                                    boardY - 6 + GRID_SPACING * (flipList[i] / 15) - 15 + i * 5, 21 + getWobbleFrame(2) * 21, MODE_NORMAL, 21, 20);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Draws a fixed image beside the board and the three decorations at the positions chosen by
     * initGame.
     */
    public void drawDecorations() {
        graphics.drawImage(owner.omokImages[9], boardX - 27, boardY - 14, WHITE_BORDER);
        graphics.drawImage(owner.omokImages[6], decorPositions[MODE_NORMAL][MODE_NORMAL], decorPositions[MODE_NORMAL][1], WHITE_BORDER);
        graphics.drawImage(owner.omokImages[7], decorPositions[1][MODE_NORMAL], decorPositions[1][1], WHITE_BORDER);
        graphics.drawImage(owner.omokImages[8], decorPositions[2][MODE_NORMAL], decorPositions[2][1], WHITE_BORDER);
    }

    /**
     * Draws each stone at boardX - 6 + 12 * column and boardY - 6 + 12 * row, the same mapping the
     * other drawing code uses; nothing is drawn while moveCount is 0.
     */
    public void drawStones() {
        if (moveCount == MODE_NORMAL) {
            return;
        }
        for (int i = MODE_NORMAL; i < 15; i++) {
            for (int j = MODE_NORMAL; j < 15; j++) {
                // During the undo animation the two lastCells stones are skipped here, because
                // drawLastMove draws them.
                if (screenId != STATE_UNDO
                        || lastCells[MODE_NORMAL] % 15 != i
                        || lastCells[MODE_NORMAL] / 15 != j) {
                    if (screenId != STATE_UNDO
                            || lastCells[1] % 15 != i
                            || lastCells[1] / 15 != j) {
                        int rareFlag = MODE_NORMAL;
                        int result = GameCanvas.randomRange(MODE_NORMAL, 100);
                        if (result > 98) {
                            rareFlag = 1;
                        }
                        if (board[i][j] == 1) {
                            // While the five-in-a-row animation runs, its five cells are skipped
                            // here because drawBoard draws them animated; cells are compared as i
                            // + j * 15 against flipList.
                            if (screenId == STATE_FIVE_IN_ROW) {
                                int found = MODE_NORMAL;
                                for (int index = MODE_NORMAL; index < 5; index++) {
                                    if (i + j * 15 == flipList[index]) {
                                        found = 1;
                                        break;
                                    }
                                }
                                if (found != 0) {
                                    continue;
                                }
                            }
                            graphics.drawImage(owner.omokImages[10],
                                    boardX - 6 + GRID_SPACING * i, boardY - 6 + GRID_SPACING * j, WHITE_BORDER);
                        } else if (board[i][j] == 0) {
                            if (screenId == STATE_FIVE_IN_ROW) {
                                int found = MODE_NORMAL;
                                for (int index = MODE_NORMAL; index < 5; index++) {
                                    if (i + j * 15 == flipList[index]) {
                                        found = 1;
                                        break;
                                    }
                                }
                                if (found != 0) {
                                    continue;
                                }
                            }
                            graphics.drawImage(owner.omokImages[11],
                                    boardX - 6 + GRID_SPACING * i, boardY - 6 + GRID_SPACING * j, WHITE_BORDER);
                        }
                    }
                }
            }
        }
    }

    /**
     * The cursor is hidden during the AI's turn in normal mode and throughout the tutorial, and
     * otherwise blinks, shown on frames where getPulseFrame(2) is 0.
     */
    public void drawCursor() {
        if (gameMode == MODE_NORMAL && currentPlayer != humanPlayer) {
            return;
        }
        if (isTutorial) {
            return;
        }
        if (getPulseFrame(2) == MODE_NORMAL) {
            graphics.drawImage(owner.omokImages[12],
                    boardX - 6 + GRID_SPACING * cursor.x - 2,
                    boardY - 6 + GRID_SPACING * cursor.y - 2, WHITE_BORDER);
        }
    }

    /**
     * Resets the round: new random decorations, an empty board, the opening side, counters and
     * timers, then the difficulty and the intro screen. The first call creates cursor, and cursor,
     * lastMove and searchBest are then reused by every later round.
     */
    public void initGame() {
        System.out.println("initPan");
        for (int i = MODE_NORMAL; i < 3; i++) {
            decoType[i] = GameCanvas.randomRange(MODE_NORMAL, 3);
            decorPositions[i][MODE_NORMAL] = GameCanvas.randomRange(boardX - 14, screenWidth - 20);
            decorPositions[i][1] = GameCanvas.randomRange(boardY - 10, screenHeight - 20);
            // decoDir is 1 for a decoration in the right half of the screen and -1 in the left
            // half.
            if (decorPositions[i][MODE_NORMAL] > screenWidth / 2) {
                decoDir[i] = 1;
            } else {
                decoDir[i] = -1;
            }
        }
        loseIndex = MODE_NORMAL;
        for (int i = MODE_NORMAL; i < 15; i++) {
            for (int j = MODE_NORMAL; j < 15; j++) {
                board[i][j] = CELL_EMPTY;
            }
        }
        // At stage 10 resumeMode is forced to 0, so the human opens no matter how the last round
        // ended.
        if (stage == 10) {
            resumeMode = MODE_NORMAL;
        }
        // resumeMode 0 gives the human the first move and 1 the AI; the cursor is centred on cell
        // (7, 7) either way.
        if (!firstGame) {
            if (resumeMode == 0) {
                humanPlayer = 1;
                currentPlayer = 1;
                if (cursor != null) {
                    cursor.x = 7;
                    cursor.y = 7;
                }
            } else {
                humanPlayer = 1;
                currentPlayer = 0;
                cursor.x = 7;
                cursor.y = 7;
            }
        } else {
            humanPlayer = 1;
            currentPlayer = 1;
            cursor = new Point();
            cursor.x = 7;
            cursor.y = 7;
        }
        moveCount = MODE_NORMAL;
        boardChanged = true;
        // firstMove makes placeStone put the AI's opening stone on the centre when the AI moves
        // first.
        firstMove = true;
        firstGame = false;
        if (lastMove == null) {
            lastMove = new Point();
            lastMove.player = currentPlayer;
            searchBest = new ScoredMove();
        }
        turnCount = MODE_NORMAL;
        resultIndex = MODE_NORMAL;
        resultStart = 0;
        lastMoveTime = 0;
        finishTime = 0;
        playElapsed = 0;
        moveInProgress = false;
        updateDifficulty();
        setState(SCREEN_ROUND_INTRO);
    }

    /**
     * Copies the first cellCount run cells, sorts them along the line and sets patternType. If
     * cells 0 and 3 share a column the run is vertical, sorted by row, patternType 3. Otherwise it
     * is sorted by column and the rows of the first and last cells tell horizontal (0), rising to
     * the right (1) or falling to the right (2). Example: (3,5) through (7,9) sort by column, row
     * 5 is below row 9, so patternType is 2.
     */
    public short[] sortCells(short[] cellCoords, int cellCount) {
        short[] sorted = new short[5];
        System.arraycopy(cellCoords, MODE_NORMAL, sorted, MODE_NORMAL, cellCount);
        if (sorted[MODE_NORMAL] % 15 != sorted[3] % 15) {
            // The bound sorted.length - (5 - cellCount) equals cellCount, so for a four the unused
            // fifth slot, left at 0, is kept out of the sort.
            for (int i = MODE_NORMAL; i < sorted.length - (5 - cellCount); i++) {
                for (int j = MODE_NORMAL; j < sorted.length - i - 1 - (5 - cellCount); j++) {
                    if (sorted[j] % 15 > sorted[j + 1] % 15) {
                        short temp = sorted[j];
                        sorted[j] = sorted[j + 1];
                        sorted[j + 1] = temp;
                    }
                }
            }
            // Index 4 - (5 - cellCount) is cellCount - 1, the last real cell.
            if (sorted[MODE_NORMAL] / 15 == sorted[4 - (5 - cellCount)] / 15) {
                patternType = MODE_NORMAL;
            } else if (sorted[MODE_NORMAL] / 15 > sorted[4 - (5 - cellCount)] / 15) {
                patternType = 1;
            } else {
                patternType = 2;
            }
        } else {
            for (int i = MODE_NORMAL; i < sorted.length - (5 - cellCount); i++) {
                for (int j = MODE_NORMAL; j < sorted.length - i - 1 - (5 - cellCount); j++) {
                    if (sorted[j] / 15 > sorted[j + 1] / 15) {
                        short temp = sorted[j];
                        sorted[j] = sorted[j + 1];
                        sorted[j + 1] = temp;
                    }
                }
            }
            patternType = 3;
        }
        return sorted;
    }

    /**
     * Reacts to a run of exactly four reported by isFiveInRow. In normal mode a human four earns
     * time and 10 points, and the flash starts on the sorted runCells, except that an AI four
     * after more than 3 plays returns early with only resultIndex set. In two-player mode only
     * resultIndex is set.
     */
    public void onLineFormed(int streak, int player) {
        if (streak == 4) {
            if (gameMode == MODE_NORMAL) {
                resultIndex = player == humanPlayer ? 1 : 2;
                if (player == humanPlayer) {
                    addTime(costTable[MODE_NORMAL][levelBand]);
                    addScore(10);
                } else if (playCount > 3) {
                    return;
                }
                flashing = true;
                wobbleTicks = MODE_NORMAL;
                flipList = sortCells(runCells, 4);
            } else {
                resultIndex = player == humanPlayer ? 1 : 2;
            }
        }
    }

    /**
     * Measures the player's run through (x, y) in each of the four directions. It returns true
     * only when a run equals targetCount exactly, so a run of six does not count as five. As a
     * side effect, runCells keeps up to five cells of the last direction measured.
     */
    public boolean isFiveInRow(int x, int y, int player, int targetCount) {
        int count = MODE_NORMAL;
        int checkX = x;
        int checkY = y;
        for (int i = MODE_NORMAL; i < 5; i++) {
            runCells[i] = 0;
        }
        // The forward scan starts at (x, y) itself, which placeStone has already set, so count
        // includes the new stone; the backward scan starts one step before it. Example: stones on
        // columns 3 to 7 of a row with column 5 just placed give 3 forward plus 2 backward, count
        // 5.
        while (checkX < 15 && board[checkX][checkY] == player) {
            if (count < 5) {
                runCells[count] = (short) (checkX + checkY * 15);
            }
            count++;
            checkX++;
        }
        for (int left = x - 1; left >= 0 && board[left][checkY] == player; left--) {
            if (count < 5) {
                runCells[count] = (short) (left + checkY * 15);
            }
            count++;
        }
        // Each direction reports its count to onLineFormed before runCells is overwritten by the
        // next direction, so a four is animated with its own cells.
        onLineFormed(count, player);
        if (count == targetCount) {
            return true;
        }
        count = MODE_NORMAL;
        checkX = x;
        checkY = y;
        while (checkY < 15 && board[checkX][checkY] == player) {
            if (count < 5) {
                runCells[count] = (short) (checkX + checkY * 15);
            }
            count++;
            checkY++;
        }
        for (int up = y - 1; up >= 0 && board[checkX][up] == player; up--) {
            if (count < 5) {
                runCells[count] = (short) (checkX + up * 15);
            }
            count++;
        }
        onLineFormed(count, player);
        if (count == targetCount) {
            return true;
        }
        count = MODE_NORMAL;
        checkX = x;
        checkY = y;
        while (checkX < 15 && checkY < 15 && board[checkX][checkY] == player) {
            if (count < 5) {
                runCells[count] = (short) (checkX + checkY * 15);
            }
            count++;
            checkX++;
            checkY++;
        }
        checkX = x - 1;
        checkY = y - 1;
        while (checkX >= 0 && checkY >= 0 && board[checkX][checkY] == player) {
            if (count < 5) {
                runCells[count] = (short) (checkX + checkY * 15);
            }
            count++;
            checkX--;
            checkY--;
        }
        onLineFormed(count, player);
        if (count == targetCount) {
            return true;
        }
        count = MODE_NORMAL;
        checkX = x;
        checkY = y;
        while (checkX < 15 && checkY >= 0 && board[checkX][checkY] == player) {
            if (count < 5) {
                runCells[count] = (short) (checkX + checkY * 15);
            }
            count++;
            checkX++;
            checkY--;
        }
        checkX = x - 1;
        checkY = y + 1;
        while (checkX >= 0 && checkY < 15 && board[checkX][checkY] == player) {
            if (count < 5) {
                runCells[count] = (short) (checkX + checkY * 15);
            }
            count++;
            checkX--;
            checkY++;
        }
        onLineFormed(count, player);
        if (count == targetCount) {
            return true;
        }
        return false;
    }

    /**
     * Counts the directions in which (x, y) would complete an open three for player and reports
     * true when exactly two do, raising showMessage under the rule noted below.
     */
    boolean isDoubleThree(int x, int y, int player) {
        int threeCount = MODE_NORMAL;
        for (int dir = MODE_NORMAL; dir < 4; dir++) {
            switch (dir) {
                case MODE_NORMAL:
                    if (isOpenThreeLine(x, y, 1, MODE_NORMAL, player)) {
                        threeCount++;
                        break;
                    } else {
                        break;
                    }
                case 1:
                    if (isOpenThreeLine(x, y, MODE_NORMAL, 1, player)) {
                        threeCount++;
                        break;
                    } else {
                        break;
                    }
                case 2:
                    if (isOpenThreeLine(x, y, 1, 1, player)) {
                        threeCount++;
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (isOpenThreeLine(x, y, -1, 1, player)) {
                        threeCount++;
                        break;
                    } else {
                        break;
                    }
            }
        }
        // The warning message is raised for the human's moves in normal mode and for any move in
        // two-player mode, never for the AI in normal mode.
        if (threeCount == 2) {
            if (gameMode == MODE_NORMAL && humanPlayer == player) {
                showMessage = true;
            } else if (gameMode == MODE_TWO_PLAYER) {
                showMessage = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Walks out from (x, y) both ways along (dx, dy), counting the player's adjoining stones plus
     * the cell itself. A side is open when the first non-player cell is empty or holds a value
     * above 5; the edge, an opponent stone or the blocked marker 5 close it. It is true only for a
     * contiguous three with both sides open, so a run with a gap does not count.
     */
    boolean isOpenThreeLine(int x, int y, int dx, int dy, int player) {
        int lineLength = 1;
        int openEnds = MODE_NORMAL;
        for (int dir = MODE_NORMAL; dir < 2; dir++) {
            int checkX = x;
            int checkY = y;
            boolean scanning = true;
            while (scanning) {
                if (dir == MODE_NORMAL) {
                    checkX += dx;
                    checkY += dy;
                } else if (dir == 1) {
                    checkX -= dx;
                    checkY -= dy;
                }
                if (checkX < 0 || checkX > 14 || checkY < 0 || checkY > 14) {
                    scanning = false;
                    continue;
                } else if (lineLength > 4) {
                    break;
                }
                if (board[checkX][checkY] == player) {
                    lineLength++;
                } else if (board[checkX][checkY] == CELL_EMPTY || board[checkX][checkY] > 5) {
                    openEnds++;
                    scanning = false;
                } else {
                    scanning = false;
                }
            }
        }
        if (lineLength == 3 && openEnds == 2) {
            return true;
        }
        return false;
    }

    /**
     * Picks the AI's next cell. On the reply after the human's first stone it steps to a random
     * neighbour of the cursor. Otherwise it finds the best free cell for itself and for the
     * opponent and chooses by priority: its own five, blocking a five, its own open four, blocking
     * an open four, then the higher best sum, with ties going to its own cell. When
     * shouldPlayRandom is true it takes its own best cell outright.
     */
    Point chooseMove(int player) {
        Point result = null;
        ScoredMove aiMove = null;
        ScoredMove humanMove = null;
        if (turnCount == 1) {
            // second move: step randomly next to the cursor
            byte[] directions = {MODE_NORMAL, 1, 2, 3, 4, 5, 6, 7};
            byte[] choices = new byte[8];
            int count = MODE_NORMAL;
            // Directions that would leave the board are marked -1: 0 left, 1 right, 2 up, 3 down,
            // 4 up-left, 5 down-right, 6 up-right, 7 down-left. For the cursor at (0, 7),
            // directions 0, 4 and 7 are removed, leaving five choices.
            if (cursor.x == 0) {
                directions[MODE_NORMAL] = -1;
            }
            if (cursor.x == 14) {
                directions[1] = -1;
            }
            if (cursor.y == 0) {
                directions[2] = -1;
            }
            if (cursor.y == 14) {
                directions[3] = -1;
            }
            if (cursor.x == 0 || cursor.y == 0) {
                directions[4] = -1;
            }
            if (cursor.x == 14 || cursor.y == 14) {
                directions[5] = -1;
            }
            if (cursor.x == 14 || cursor.y == 0) {
                directions[6] = -1;
            }
            if (cursor.x == 0 || cursor.y == 14) {
                directions[7] = -1;
            }
            for (byte i = MODE_NORMAL; i < 8; i++) {
                if (directions[i] != -1) {
                    choices[count++] = directions[i];
                }
            }
            int index = choices[randomRange(MODE_NORMAL, count)];
            // target is the cursor object itself, so the cursor moves to the chosen neighbour as
            // well.
            Point target = cursor;
            if (index == 0) {
                target.x--;
            } else if (index == 1) {
                target.x++;
            } else if (index == 2) {
                target.y--;
            } else if (index == 3) {
                target.y++;
            } else if (index == 4) {
                target.x--;
                target.y--;
            } else if (index == 5) {
                target.x++;
                target.y++;
            } else if (index == 6) {
                target.x++;
                target.y--;
            } else if (index == 7) {
                target.x--;
                target.y++;
            }
            result = target;
        } else {
            evaluateBoard(player);
            // Copied because the opponent's evaluation next reuses searchBest.
            aiMove = new ScoredMove(searchBest.bestPoint, searchBest.score);
            int opponent = player == 0 ? 1 : PLAYER_AI;
            evaluateBoard(opponent);
            humanMove = new ScoredMove(searchBest.bestPoint, searchBest.score);
            if (shouldPlayRandom()) {
                result = aiMove.bestPoint;
            } else if (aiMove.score >= FIVE_SCORE) {
                result = aiMove.bestPoint;
            } else if (humanMove.score >= FIVE_SCORE) {
                result = humanMove.bestPoint;
            } else if (aiMove.score >= FOUR_OPEN_SCORE) {
                result = aiMove.bestPoint;
            } else if (humanMove.score >= FOUR_OPEN_SCORE) {
                result = humanMove.bestPoint;
            } else if (aiMove.score >= humanMove.score) {
                result = aiMove.bestPoint;
            } else {
                result = humanMove.bestPoint;
            }
        }
        return result;
    }

    /**
     * In normal mode while playCount is at most 6, returns true when a roll from randomRange(0,
     * 100) falls below 20 with playCount under 3, or below 10 from playCount 3 on.
     */
    public boolean shouldPlayRandom() {
        int roll = randomRange(MODE_NORMAL, 100);
        int blunderThreshold = playCount < 3 ? 20 : 10;
        if (gameMode == MODE_NORMAL && playCount <= 6 && roll < blunderThreshold) {
            return true;
        }
        return false;
    }

    // finds the free cell with the highest summed line score for the given player
    void evaluateBoard(int player) {
        int cellScore = MODE_NORMAL;
        searchBest.score = -1;
        int neighborCount = 4;
        for (int row = MODE_NORMAL; row < 15; row++) {
            for (int col = MODE_NORMAL; col < 15; col++) {
                // Only cells holding neither stone nor the blocked marker 5 are scored, so cells
                // rejected as double threes are skipped. The four direction scores are summed; for
                // example an open four across plus an open two down gives 100000 + 40 = 100040.
                if (board[col][row] != MODE_NORMAL && board[col][row] != 1 && board[col][row] != 5) {
                    for (int dir = MODE_NORMAL; dir < neighborCount; dir++) {
                        cellScore += scoreLine(col, row, dir, player);
                    }
                    // With >= a later cell wins ties, so among equal sums the last one in
                    // row-major order is kept.
                    if (cellScore >= searchBest.score) {
                        searchBest.bestPoint.x = col;
                        searchBest.bestPoint.y = row;
                        searchBest.score = cellScore;
                    }
                    // A cell scoring at least FIVE_SCORE is kept at once without scanning the
                    // rest; chooseMove treats every such score the same.
                    if (cellScore >= FIVE_SCORE) {
                        return;
                    }
                    cellScore = MODE_NORMAL;
                }
            }
        }
    }

    /**
     * Used by scoreLine to overvalue some AI threes: while playCount is below 6 it returns true
     * when a roll from randomRange(0, 100) falls below 30, or below 20 once playCount reaches 3.
     */
    public boolean shouldBlunder() {
        int blunderThreshold = playCount < 3 ? 30 : 20;
        boolean shouldMistake = false;
        if (playCount < 6 && randomRange(MODE_NORMAL, 100) < blunderThreshold) {
            shouldMistake = true;
        }
        return shouldMistake;
    }

    // scores the line through (x, y) in one of four directions; anything but an empty cell or the edge blocks an end
    int scoreLine(int x, int y, int dir, int player) {
        // length counts the scanned cell plus the player's adjoining stones on both sides;
        // blockCount counts closed sides, so 0 means open at both ends and 2 closed at both.
        int length = 1;
        int blockCount = MODE_NORMAL;
        int openSides = MODE_NORMAL;
        int enemyBlocked = MODE_NORMAL;
        int dx, dy;
        switch (dir) {
            case MODE_NORMAL:
                dx = 1; dy = MODE_NORMAL; break;
            case 1:
                dx = MODE_NORMAL; dy = 1; break;
            case 2:
                dx = 1; dy = 1; break;
            case 3:
                dx = -1; dy = 1; break;
            default:
                return -1;
        }
        int i = MODE_NORMAL;
        int j = MODE_NORMAL;
        int row = MODE_NORMAL;
        for (int side = MODE_NORMAL; side < 2; side++) {
            int checkX = x;
            int checkY = y;
            boolean scanning = true;
            while (scanning) {
                if (side == MODE_NORMAL) {
                    checkX += dx;
                    checkY += dy;
                } else {
                    checkX -= dx;
                    checkY -= dy;
                }
                if (checkX < 0 || checkY < 0 || checkX > 14 || checkY > 14) {
                    blockCount++;
                    scanning = false;
                } else if (board[checkX][checkY] == player) {
                    length++;
                } else if (board[checkX][checkY] != CELL_EMPTY) {
                    blockCount++;
                    scanning = false;
                } else {
                    scanning = false;
                }
            }
        }
        // A human line longer than five scores 0 and sets warned; for the AI such a line matches
        // none of the tests below and also scores 0.
        if (length > 5 && humanPlayer == player) {
            warned = true;
            System.out.println("\u814a\u683c \u80af\u5df1");
            return MODE_NORMAL;
        }
        if (length == 5) {
            return FIVE_SCORE;
        }
        if (length == 4 && blockCount == MODE_NORMAL) {
            return FOUR_OPEN_SCORE;
        }
        if (length == 4 && blockCount == 1) {
            return FOUR_SCORE;
        }
        // While playCount is below 6 the AI's twos and closed threes, and at random its diagonal
        // threes, are scored as FOUR_SCORE; a closed AI three then counts 10000 instead of 100,
        // which lets its own short lines outrank the human's threats in chooseMove.
        if (humanPlayer != player && length == 3 && dir > 1 && shouldBlunder()) {
            return FOUR_SCORE;
        } else if (length == 3 && blockCount == MODE_NORMAL) {
            return THREE_OPEN_SCORE;
        } else if (length == 3 && blockCount == 1) {
            if (humanPlayer != player && playCount < 6) {
                return FOUR_SCORE;
            }
            return THREE_SCORE;
        } else if (playCount < 6 && length == 2 && humanPlayer != player) {
            return FOUR_SCORE;
        } else if (length == 2 && blockCount == MODE_NORMAL) {
            return TWO_SCORE;
        } else if (length == 2 && blockCount == 1) {
            return 1;
        }
        return MODE_NORMAL;
    }

    /**
     * Plays one stone for the side to move. For the AI in normal mode it loops until chooseMove
     * yields a legal cell, marking double-three cells with 5 so the next search skips them. For
     * the human, or either side in two-player mode, it uses the cursor and rejects an occupied or
     * double-three cell with a vibration and sound. An accepted stone is drawn, checked for five
     * in a row, and leads to STATE_FIVE_IN_ROW or STATE_MOVE_RESULT.
     */
    void placeStone() {
        int stoneImg = 10;
        Point bestMove;
        // The snapshot is taken before every human turn, whether resumeMode is 0 or 1, so an undo
        // returns the board to how it was before this human stone.
        if (resumeMode == MODE_NORMAL && currentPlayer == humanPlayer) {
            saveBoard();
        } else if (resumeMode == 1 && currentPlayer == humanPlayer) {
            saveBoard();
        }
        if (gameMode != MODE_TWO_PLAYER && currentPlayer != humanPlayer) {
            boolean trapMove = false;
            if (currentPlayer != humanPlayer) {
                while (true) {
                    bestMove = chooseMove(currentPlayer);
                    lastMove = bestMove;
                    // When the AI opens the round, its first stone goes on the centre cell (7, 7)
                    // whatever chooseMove returned.
                    if (firstMove) {
                        System.out.println("BFIRST");
                        bestMove.x = 7;
                        bestMove.y = 7;
                        firstMove = false;
                        lastMove = bestMove;
                    }
                    // When the cursor is within two cells of a corner and the chosen cell is off
                    // the board, the AI plays one step in from that corner instead.
                    if (cursor.x <= 2 && cursor.y <= 2 && (bestMove.y < MODE_NORMAL || bestMove.x < MODE_NORMAL)) {
                        bestMove.x = 1;
                        bestMove.y = 1;
                    }
                    if (cursor.x >= 12 && cursor.y <= 2 && (bestMove.x >= 15 || bestMove.y < MODE_NORMAL)) {
                        System.out.println("F2342425");
                        bestMove.x = 13;
                        bestMove.y = 1;
                    }
                    if (cursor.x <= 2 && cursor.y >= 12 && (bestMove.x < MODE_NORMAL || bestMove.y >= 15)) {
                        System.out.println("左下角");
                        bestMove.x = 1;
                        bestMove.y = 13;
                    }
                    if (cursor.x >= 12 && cursor.y >= 12 && (bestMove.y >= 15 || bestMove.x >= 15)) {
                        System.out.println("右下角");
                        bestMove.y = 13;
                        bestMove.x = 13;
                    }
                    // An index outside 0 to 14 throws ArrayIndexOutOfBoundsException, which is
                    // caught and logged, after which the loop asks chooseMove again.
                    try {
                        if (board[bestMove.x][bestMove.y] >= 3 && !isDoubleThree(bestMove.x, bestMove.y, currentPlayer)) {
                            System.out.println(new StringBuffer().append("GOOGOGOGOGOGOGOOOGOGOGOGO").append(bestMove.x).toString());
                            moveCount++;
                            board[bestMove.x][bestMove.y] = currentPlayer;
                            lastMove.player = currentPlayer;
                            // Every cell blocked during this search is set back to empty here.
                            if (trapMove) {
                                for (int c = MODE_NORMAL; c < 225; c++) {
                                    if (board[c % 15][c / 15] == 5) {
                                        board[c % 15][c / 15] = CELL_EMPTY;
                                    }
                                }
                                trapMove = false;
                            }
                            // Stored as x + y * 15 so the undo animation can find the AI's stone.
                            lastCells[1] = bestMove.x + bestMove.y * 15;
                            if (currentPlayer == MODE_NORMAL) {
                                stoneImg = 11;
                            }
                            graphics.drawImage(owner.omokImages[stoneImg],
                                    boardX - 6 + GRID_SPACING * bestMove.x,
                                    boardY - 6 + GRID_SPACING * bestMove.y, WHITE_BORDER);
                            // An AI five sets roundResult to 1, the value getResultCode later
                            // turns into the loss banner.
                            if (isFiveInRow(bestMove.x, bestMove.y, currentPlayer, 5)) {
                                flipList = sortCells(runCells, 5);
                                wobbleTicks = MODE_NORMAL;
                                roundResult = 1;
                                setState(STATE_FIVE_IN_ROW);
                                resultIndex = MODE_NORMAL;
                                moveInProgress = false;
                                playSound(19);
                                vibrate(1000);
                                return;
                            }
                            // isFiveInRow has just called onLineFormed, which sets flashing when
                            // this stone made a four it animates, so a different sound plays for
                            // that four.
                            if (flashing) {
                                playSound(42);
                            } else {
                                playSound(9);
                            }
                            setState(STATE_MOVE_RESULT);
                            return;
                        } else if (board[bestMove.x][bestMove.y] >= 3 && isDoubleThree(bestMove.x, bestMove.y, currentPlayer)) {
                            // forbidden double-three: block the cell for the next search
                            board[bestMove.x][bestMove.y] = 5;
                            trapMove = true;
                        }
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("bestpoint:").append(bestMove.x).append("  bestpoint:").append(bestMove.y).toString());
                    }
                }
            }
            return;
        }
        // For the human, and for both sides in two-player mode, the move is the cursor cell, and
        // lastMove becomes the cursor object itself.
        lastMove = cursor;
        firstMove = false;
        if (board[lastMove.x][lastMove.y] >= 3 && !isDoubleThree(lastMove.x, lastMove.y, currentPlayer)) {
            moveCount++;
            turnCount++;
            board[lastMove.x][lastMove.y] = currentPlayer;
            lastCells[MODE_NORMAL] = lastMove.x + lastMove.y * 15;
            if (currentPlayer == MODE_NORMAL) {
                stoneImg = 11;
            }
            graphics.drawImage(owner.omokImages[stoneImg],
                    boardX - 6 + GRID_SPACING * lastMove.x,
                    boardY - 6 + GRID_SPACING * lastMove.y, WHITE_BORDER);
            lastMove.player = currentPlayer;
            // Each accepted cursor move adds costTable[1][levelBand] to the clock through addTime.
            addTime(costTable[1][levelBand]);
            if (isFiveInRow(lastMove.x, lastMove.y, currentPlayer, 5)) {
                flipList = sortCells(runCells, 5);
                // roundResult 0 marks a win by the player who just moved; loseIndex records which
                // side that was for two-player mode.
                roundResult = MODE_NORMAL;
                wobbleTicks = MODE_NORMAL;
                setState(STATE_FIVE_IN_ROW);
                resultIndex = MODE_NORMAL;
                moveInProgress = false;
                if (currentPlayer == humanPlayer) {
                    loseIndex = MODE_NORMAL;
                } else {
                    loseIndex = 1;
                }
                playSound(19);
                return;
            }
            if (flashing) {
                playSound(42);
            } else {
                playSound(9);
            }
            setState(STATE_MOVE_RESULT);
            if (warned) {
                warned = false;
                return;
            }
            return;
        }
        // Reached when the cell holds a stone or would make a double three; the turn does not
        // change.
        vibrate(100);
        playSound(8);
    }

    /**
     * Copies each of the 15 columns of board into boardBackup value by value, so later moves do
     * not touch the snapshot.
     */
    public void saveBoard() {
        for (int i = MODE_NORMAL; i < 15; i++) {
            System.arraycopy(board[i], MODE_NORMAL, boardBackup[i], MODE_NORMAL, 15);
        }
    }

    /**
     * Overwrites the whole board with the snapshot, so every stone placed since saveBoard
     * disappears.
     */
    public void restoreBoard() {
        for (int i = MODE_NORMAL; i < 15; i++) {
            System.arraycopy(boardBackup[i], MODE_NORMAL, board[i], MODE_NORMAL, 15);
        }
    }

    /**
     * After the human's four stops flashing, starts a celebration at random: a roll from
     * randomRange(0, 100) below 30 when less than percentOf(roundLimit, 10) time remains, below 40
     * otherwise. It plays a sound, records the cursor cell in selectPoint for the icon, adds 5
     * points and sets levelIndex to 100, which makes the later pause in STATE_MOVE_RESULT wait one
     * tick longer.
     */
    public void tryCelebrate() {
        int randomChance;
        if (roundLimit - playElapsed < percentOf((int) roundLimit, 10)) {
            randomChance = 30;
        } else {
            randomChance = 40;
        }
        int rand = randomRange(MODE_NORMAL, 100);
        if (rand < randomChance) {
            playSound(13);
            selectPoint[MODE_NORMAL] = cursor.x;
            selectPoint[1] = cursor.y;
            levelIndex = 100;
            addScore(5);
            // Sets STATE_CELEBRATION; after spinTicks passes 10, getResultCode pauses play and
            // goes back to STATE_MOVE_RESULT.
            setState(STATE_CELEBRATION);
            spinTicks = MODE_NORMAL;
            resultIndex = 1;
            moveInProgress = false;
        }
    }

    /**
     * Starts the undo animation: STATE_UNDO restores boardBackup after spinTicks passes 4 and
     * uses up one hint.
     */
    public void onSkillEnd() {
        exitPreviousFrame = true;
        skillStartTime = System.currentTimeMillis();
        setState(STATE_UNDO);
        spinTicks = MODE_NORMAL;
        hasHint--;
        // Cleared so the pound key in keyIgnored, which requires it, cannot start another undo
        // until an AI move sets it again.
        boardChanged = false;
    }

    /**
     * Handles a key press and returns 100, or 0 after leaving the tutorial for the menu. On the
     * reset and result screens fire restarts the round; during SCREEN_PLAY keys move the cursor
     * with wrap-around, place a stone, open menus, start an undo, or drive the tutorial pages and
     * prompts. Keys are ignored on the AI's turn in normal mode.
     */
    public int keyIgnored(int keyCode) {
        if (screenId == SCREEN_RESET && (keyCode == KEY_5 || keyCode == KEY_FIRE)) {
            resumeMode = MODE_NORMAL;
            initGame();
            return 100;
        }
        // After a result the side that made the final move waits: resumeMode 1 lets the AI open
        // when the human moved last, and 0 lets the human open otherwise.
        if (screenId == SCREEN_RESULT && (keyCode == KEY_5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT)) {
            System.out.println("really?");
            if (currentPlayer == humanPlayer) {
                resumeMode = 1;
            } else {
                resumeMode = MODE_NORMAL;
            }
            initGame();
            return 100;
        }
        if (screenId != SCREEN_PLAY) {
            return 100;
        }
        if (gameMode == MODE_NORMAL && currentPlayer == PLAYER_AI) {
            return 100;
        }
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
                if (isTutorial && tutorialState == 0) {
                    exitConfirm = true;
                    return 100;
                } else if (isTutorial) {
                    return 100;
                } else {
                    setState(SCREEN_PAUSE_PICTURE);
                }
                break;
            case KEY_SOFT_LEFT:
                if (isTutorial) {
                    return 100;
                } else {
                    setState(SCREEN_MENU);
                }
                break;
            case KEY_FIRE:
            case KEY_5:
                if (isTutorial) {
                    switch (tutorialState) {
                        case 0:
                            // Fire on a fully typed page moves to the next one and starts the
                            // demos on the first and second advances; on a page still typing it
                            // shows the whole page at once. After the page at index 4 the tutorial
                            // wraps to page 0 and asks whether to restart.
                            if (charsShown == charsTotal) {
                                charsShown = MODE_NORMAL;
                                tutorialIndex++;
                                tutorialSub++;
                                if (tutorialIndex > 4) {
                                    tutorialSub = MODE_NORMAL;
                                    tutorialIndex = MODE_NORMAL;
                                    charsTotal = tutorialText[MODE_NORMAL].length();
                                    tutorialState = 3;
                                }
                                charsTotal = tutorialText[tutorialIndex].length();
                                if (tutorialSub == 1) {
                                    System.out.println("薯中戈森罗万象辰时虹木");
                                    tutorialShowAll = false;
                                    tutorialState = 2;
                                }
                                if (tutorialSub == 2) {
                                    tutorialShowAll = false;
                                    tutorialState = 2;
                                }
                                return 100;
                            } else {
                                charsShown = charsTotal;
                                return 100;
                            }
                        default:
                            return 100;
                    }
                }
                // Only a cell holding exactly CELL_EMPTY is sent to placeStone; occupied or
                // blocked cells just log.
                if (board[cursor.x][cursor.y] == CELL_EMPTY) {
                    placeStone();
                } else {
                    System.out.println("无效果");
                }
                break;
            case KEY_RIGHT:
            case KEY_6:
                if (isTutorial) {
                    return 100;
                }
                cursor.x = (cursor.x + 1) % 15;
                break;
            case KEY_LEFT:
            case KEY_4:
                if (isTutorial) {
                    return 100;
                }
                // Adding 14 modulo 15 steps back one cell with wrap-around, so column 0 goes to
                // 14.
                cursor.x = (cursor.x + 14) % 15;
                break;
            case KEY_DOWN:
            case KEY_8:
                if (isTutorial) {
                    return 100;
                }
                cursor.y = (cursor.y + 1) % 15;
                break;
            case KEY_UP:
            case KEY_2:
                if (isTutorial) {
                    // Only key 2 acts in the tutorial. Without the exit prompt it leaves for the
                    // menu and returns 0, which answers no to the restart prompt; with the exit
                    // prompt showing it dismisses the prompt.
                    if (keyCode == KEY_2) {
                        if (!exitConfirm) {
                            tutorialIndex = MODE_NORMAL;
                            tutorialFrame = MODE_NORMAL;
                            tutorialState = 0;
                            exitConfirm = false;
                            exitToMenu();
                            GameScreen.screenPreviousState = 11;
                            return MODE_NORMAL;
                        } else {
                            exitConfirm = false;
                            tutorialState = 0;
                        }
                    }
                    return 100;
                }
                cursor.y = (cursor.y + 14) % 15;
                break;
            case KEY_POUND:
                if (isTutorial) {
                    return 100;
                }
                // An undo needs at least one accepted cursor move this round and boardChanged set;
                // in two-player mode nothing is started either way. In normal mode it also spends
                // a skill charge, and a negative count is clamped back to 0.
                boolean power = false;
                for (int xx = MODE_NORMAL; xx < 15; xx++) {
                    for (int yy = MODE_NORMAL; yy < 15; yy++) {
                        if (board[xx][yy] == 1 || board[xx][yy] == 0) {
                            power = true;
                            break;
                        }
                    }
                }
                if (gameMode == MODE_TWO_PLAYER) {
                    if (boardChanged && turnCount > MODE_NORMAL) {
                        break;
                    } else {
                        return 100;
                    }
                }
                if (skillCharges > 0 && boardChanged && turnCount > MODE_NORMAL) {
                    toggleSkill();
                    skillCharges--;
                }
                if (skillCharges < 0) {
                    skillCharges = MODE_NORMAL;
                    power = false;
                    break;
                }
                break;
            case KEY_STAR:
                if (isTutorial) {
                    return 100;
                }
                System.out.println(new StringBuffer().append("choice.x:").append(cursor.x).append("  conice.y:").append(cursor.y).toString());
                System.out.println(board[cursor.x][cursor.y]);
                break;
            case KEY_1:
                if (isTutorial) {
                    // Key 1 answers yes: without the exit prompt it restarts the tutorial from
                    // page 0, and with the exit prompt it leaves for the menu and returns 0.
                    if (!exitConfirm) {
                        tutorialIndex = MODE_NORMAL;
                        tutorialFrame = MODE_NORMAL;
                        tutorialState = 0;
                        exitConfirm = false;
                        tutorialSub = MODE_NORMAL;
                        charsShown = MODE_NORMAL;
                        charsTotal = tutorialText[MODE_NORMAL].length();
                        return 100;
                    } else {
                        tutorialIndex = MODE_NORMAL;
                        tutorialFrame = MODE_NORMAL;
                        tutorialState = 0;
                        exitConfirm = false;
                        exitToMenu();
                        GameScreen.screenPreviousState = 11;
                        return MODE_NORMAL;
                    }
                } else {
                    // Outside the tutorial key 1 moves the cursor diagonally up and left, wrapping
                    // on both axes; keys 3, 7 and 9 cover the other diagonals the same way.
                    cursor.x = (cursor.x + 14) % 15;
                    cursor.y = (cursor.y + 14) % 15;
                }
                break;
            case KEY_3:
                if (isTutorial) {
                    return 100;
                }
                cursor.x = (cursor.x + 1) % 15;
                cursor.y = (cursor.y + 14) % 15;
                break;
            case KEY_7:
                if (isTutorial) {
                    return 100;
                }
                cursor.x = (cursor.x + 14) % 15;
                cursor.y = (cursor.y + 1) % 15;
                break;
            case KEY_9:
                if (isTutorial) {
                    return 100;
                }
                cursor.x = (cursor.x + 1) % 15;
                cursor.y = (cursor.y + 1) % 15;
                break;
        }
        return 100;
    }

    /**
     * Clears the flash and the run cells once a round ends, so the next round starts with no four
     * or five animation pending.
     */
    public void resetSelection() {
        flashing = false;
        patternType = MODE_NORMAL;
        for (int i = MODE_NORMAL; i < 5; i++) {
            flipList[i] = 0;
            runCells[i] = 0;
        }
    }

    /**
     * Clears the exit prompt and the move flag before the tutorial hands over to the menu.
     */
    public void exitToMenu() {
        exitConfirm = false;
        moveInProgress = false;
    }

    /**
     * A cell and its summed score. The no-argument form starts at (-1, -1) with score -1, below
     * any real sum, and the copying form builds a fresh Point so the result no longer shares
     * searchBest's point.
     */
    class ScoredMove {
        Point bestPoint;
        int score;

        ScoredMove() {
            bestPoint = new Point();
            bestPoint.x = -1;
            bestPoint.y = -1;
            score = -1;
        }

        ScoredMove(Point pt, int score) {
            bestPoint = new Point();
            bestPoint.player = pt.player;
            bestPoint.x = pt.x;
            bestPoint.y = pt.y;
            this.score = score;
        }
    }

    /**
     * Board cell with column and row from 0 to 14, plus player, which records the side whose stone
     * it marks once placed.
     */
    class Point {
        int player;
        int x;
        int y;
    }

}
