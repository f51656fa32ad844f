/*
 * Runs a 5x5 piece-jumping board game and its scripted tutorial as a GameScreen2 screen.
 * boardState (0 empty, 1 or 2 by side) and piecePositions are updated together whenever a move is
 * committed, and a side wins by filling the other's six start cells. Key input, the AI or the
 * tutorial script fixes a source and target, checkPath validates the path and fills trapTargets,
 * then a tutorialStage of 10 to 13 animates the move in drawAnimations before the board changes
 * and, outside the tutorial, setTurn passes play. getResultCode advances state and applyFont
 * paints, and most methods share the cursor, selection and jump fields.
 */
import javax.microedition.lcdui.Image;

/**
 * Side 1 is the player and side 2 the opponent, which getResultCode drives through aiTurn when
 * gameMode is 0; piecePositions[0] and [1] hold their pieces, so code indexes the side with
 * turnRole - 1.
 */
public class TutorialCanvas extends GameScreen2 {

    /** 父容器游戏画布 */
    GameCanvas game;

    public static final byte STATE_IDLE = 0;

    public static final byte STATE_MOVING = 1;

    public static final byte STATE_ATTACK = 2;

    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    public static final byte DIR_UP_LEFT = 4;
    public static final byte DIR_UP_RIGHT = 5;
    public static final byte DIR_DOWN_LEFT = 6;
    public static final byte DIR_DOWN_RIGHT = 7;

    public static final byte ROLE_NONE = 8;
    public static final byte ROLE_PLAYER = 10;
    public static final byte ROLE_ENEMY = 11;

    public static final byte TILE_BLOCKED = 12;
    public static final byte TILE_FREE = 13;

    /**
     * Pixel offset from (centerX, centerY) of each cell, indexed [row][col]. A column step moves
     * about +21,-18 and a row step about +21,+18, so the board is drawn as a diamond and an
     * anti-diagonal step (row + 1, column - 1) runs straight down the screen, e.g. (0,1) at
     * (-61,-18) to (1,0) at (-61,18).
     */
    int[][][] pointOffsets = {
            {{-82, 0}, {-61, -18}, {-40, -36}, {-19, -54}, {1, -72}},
            {{-61, 18}, {-40, 0}, {-19, -18}, {1, -36}, {21, -54}},
            {{-40, 36}, {-19, 18}, {1, 0}, {21, -18}, {42, -36}},
            {{-19, 54}, {1, 36}, {21, 18}, {42, 0}, {63, -18}},
            {{1, 72}, {21, 54}, {42, 36}, {63, 18}, {84, 0}}
    };

    /**
     * Indexed [side][piece][0 = row, 1 = column], six pieces per side; side 0 holds value 1 and
     * side 1 value 2 in boardState. Each entry must name a cell whose boardState holds that side's
     * value, which every commit in drawAnimations keeps by changing both together.
     */
    int[][][] piecePositions = new int[2][6][2];
    /**
     * Cursor column; with cursorRow3 it is the destination checkPath tests, and computeHighlights,
     * the evaluators and the AI move it to probe targets, so its value after those calls is not
     * where the player left it.
     */
    int cursorCol;
    int cursorRow3;
    /**
     * Source cell of the move being tested or made, -1 when nothing is selected; checkPath reads
     * selectedCol and selectedRow as the path start.
     */
    int selectedCol;
    int selectedRow;
    int moveCol;
    int moveRow;
    /**
     * Destination picked by the AI search or a preset; startJumpAnim and startMoveAnim copy it
     * into animTargets[1], so it must be set before either is called.
     */
    int jumpCol = 0;
    int jumpRow = 0;
    /**
     * Cell owner per [row][col]: 0 empty, otherwise the turnRole value (1 or 2) of the piece
     * standing there.
     */
    int[][] boardState = new int[5][5];
    /**
     * Cells the selected piece can legally reach, filled by computeHighlights and cleared on every
     * setTurn; drawBoard draws image 27 on each true cell.
     */
    boolean[][] highlightFlags = new boolean[5][5];
    /**
     * Set by onSkillEnd; the next setTurn(2) turns into another side 1 turn and clears it, so it
     * grants one extra turn only.
     */
    boolean extraTurnPending = false;
    /**
     * Set together with extraTurnPending; while true, drawPieces draws every unselected opponent
     * piece with image 15. setTurn clears it on any switch that does not consume the extra turn.
     */
    boolean capturePending = false;
    /**
     * While true, the random stone-hint event that can follow a side 1 move in stages 10 and 11 is
     * skipped.
     */
    boolean lockedInput;

    /** 预设走法索引计数器（控制每局走到第几步）。 */
    int presetStep;

    /** 当前使用的预设走法索引。 */
    int presetIndex;

    /** 预设走法表，5种顺序各5步。 */
    int[][][] presetMoves = {
            {{3, 1, 4, 12}, {0, 0, 4, 13}, {2, 2, 3, 12}, {1, 3, 2, 12}, {5, 2, 2, 12}},
            {{3, 1, 4, 12}, {0, 0, 4, 13}, {2, 4, 1, 12}, {2, 3, 1, 12}, {1, 3, 0, 13}},
            {{5, 4, 1, 12}, {0, 4, 0, 13}, {5, 3, 1, 12}, {1, 3, 0, 13}, {2, 2, 3, 12}},
            {{5, 4, 1, 12}, {0, 4, 0, 13}, {2, 2, 3, 12}, {3, 2, 2, 12}, {1, 3, 2, 12}},
            {{2, 2, 3, 12}, {3, 2, 2, 12}, {0, 2, 4, 12}, {1, 3, 2, 12}, {1, 1, 2, 12}}
    };

    /** 当前行动方（1=己方, 2=对方）。 */
    int turnRole;

    /** checkPath 记录的路径落点（最多5格）。 */
    int[][] trapTargets = new int[5][2];

    /** 当前移动动画目标位置（[0]=过渡点, [1]=最终目标）。 */
    int[][] animTargets = {{-1, -1}, {-1, -1}};

    /** 当前移动动画使用的棋子索引（-1=无）。 */
    int selectedPiece;

    /** 当前移动动画使用的敌方棋子索引（0-5）。 */
    int animPiece;

    /** trapTargets 中已记录的格数。 */
    int pathCount = 0;

    /** 显示提示图标动画时置 1。 */
    int hintFlag;

    /** 电脑回合开始的时间戳（毫秒）。 */
    long lastMoveTime = 0;

    /** 提示图标所在列。 */
    int hintCol = -1;

    /** 提示图标所在行。 */
    int hintRow = -1;

    /** 冷却回合数（为 0 时才可走棋或出现提示）。 */
    int cooldown = 0;

    /** 播放动画或提示的帧序号。 */
    int stageFrame = 0;

    /** 进入吃子状态时记录的时间戳。 */
    long skillEndTime = 0;

    /** 界面子状态（0=空闲, 4=教程对话, 5=教程演示, 6/8=确认框, 10-13=走子动画）。 */
    int tutorialStage;

    /** 当前播放待机动画的棋子索引（0-5=己方, 6-11=对方, -1=无）。 */
    int clipPiece = -1;

    /** 待机动画帧序号。 */
    int clipFrame = 0;

    /** 教程中己方演示走法的索引。 */
    int playerDemoIndex = 0;

    /** 教程中对方演示走法的索引。 */
    int enemyDemoIndex = 0;

    /** 保存当前玩家棋子列位置。 */
    int savedCol = 0;

    /** 保存当前玩家棋子行位置。 */
    int savedRow = 0;

    /** 保存当前电脑棋子列位置。 */
    int savedAiCol = 0;

    /** 保存当前电脑棋子行位置。 */
    int savedAiRow = 0;

    /** 电脑AI等级。 */
    int aiLevel = 0;

    /** 电脑走两格跳的概率（0-100）。 */
    int aiRandomChance = 0;

    /** 电脑走四格跳的概率（0-100）。 */
    int aiAttackChance = 0;

    /** 置位后播放音效15。 */
    boolean frameReady;

    /**
     * getResultCode plays sound 15 only when frameReady is set and this count is at least 3.
     */
    int comboCount;

    long tutorialTimer;

    /** 背景图片。 */
    Image background;

    /** 教程中己方演示走法，格式：[棋子, 目标行, 目标列]。 */
    int[][] playerMoves = {
            {3, 0, 3},
            {2, 1, 2},
            {0, 0, 4},
            {4, 1, 3}
    };

    /**
     * Opponent demo moves for the tutorial, same [piece, target row, target column] layout as
     * playerMoves, taken in order through enemyDemoIndex. E.g. {1, 3, 2} moves opponent piece 1
     * from its start (3,4) to (3,2), jumping over piece 4 on (3,3).
     */
    int[][] enemyMoves = {
            {1, 3, 2},
            {2, 4, 1},
            {4, 3, 1}
    };

    /** 玩家走子后置为 false。 */
    boolean playerTurnFlag = true;

    int[][][] sideMoves = {
            {{-1, -1}, {-1, -1}},
            {{0, 3}, {2, 1}},
            {{1, 2}, {3, 0}},
            {{0, 3}, {1, 2}},
            {{1, 2}, {2, 1}},
            {{2, 1}, {3, 0}}
    };

    /** 当前显示的对话文本行索引。 */
    int dialogLine;

    /** 教程脚本进度。 */
    int lessonStep = 0;

    /** 对方接近终局时的陷阱走法模式。 */
    int[][] trapPatterns = {
            {2, 0, 0, 3, 0, 2, 2, 0},
            {0, 2, 3, 0, 2, 0, 0, 2},
            {1, 0, 0, 3, 0, 3, 1, 2},
            {0, 1, 3, 0, 3, 0, 2, 1}
    };

    /** 双方初始位置（[0]=对方, [1]=己方）。 */
    int[][][] startCells = {
            {{4, 4}, {3, 4}, {4, 3}, {2, 4}, {3, 3}, {4, 2}},
            {{0, 0}, {0, 1}, {1, 0}, {0, 2}, {1, 1}, {2, 0}}
    };

    /** 教程对话文本。 */
    public String[] dialogLines;

    /** 逐字打印动画当前已显示的字符数。 */
    int dialogCharPos;

    /** 当前对话行的总字符数。 */
    int dialogLength;

    public static final byte[] shadowOffsets = {19, 24, 17, 23, 30};

    /**
     * Only row 0 is read, by drawAnimations stage 3, one entry per two frames.
     */
    public static final byte[][] bounceOffsets = {{25, 36, 19, 33, 33}, {-37, -49, -38, -43, -43}};

    /**
     * Leaves every field at its initializer; unlike the other constructor it does not call
     * resetBoard or load dialog text.
     */
    public TutorialCanvas() {
    }

    /**
     * Starts the first round through resetBoard, then in tutorial mode loads the dialog lines and
     * primes the typewriter with the first line's length.
     */
    public TutorialCanvas(GameCanvas game) {
        super(game);
        this.game = game;

        // In tutorial mode resetBoard sets tutorialStage to 4, so the first dialog line is what
        // the player sees first.
        resetBoard();

        if (isTutorial) {
            // dialogLines must be loaded before drawDialogText or handleTutorialKey run, since
            // both index it by dialogLine.
            dialogLines = this.game.loadTextLines("jump");
            dialogLength = dialogLines[0].length();
            dialogCharPos = 0;
        }
    }

    /**
     * 执行教程阶段逻辑。
     */
    public void runTutorialStep() {
        // stepping lets each while loop below move the cursor at most one cell per call; the loop
        // body clears it, so each while acts as a single guarded step.
        int stepping = 1;

        // lessonStep is advanced here or by handleTutorialKey. The grouped cases run the same
        // scripted move for each demo index, and after each move's animation drawAnimations sets
        // tutorialStage back to 5 so the next call continues the script.
        switch (lessonStep) {
            case 2:
                // Walks the cursor one column right per call, on calls where getIdleFrame(3) is 0,
                // until it reaches the column of the piece the next player demo will move. The
                // cursor must start at or left of that column, since it only moves right.
                while (cursorCol != piecePositions[0][playerMoves[playerDemoIndex][0]][1] && (stepping != 0) && getIdleFrame(3) == 0) {
                    cursorCol++;
                    stepping = 0;
                }
                if (cursorCol == piecePositions[0][playerMoves[playerDemoIndex][0]][1]) {
                    lessonStep++;
                }
                break;
            case 3:
            case 11:
            case 18:
            case 25:
                if (getIdleFrame(5) == 0) {
                    // Selects the demo piece by putting both cursor and selection on it, which is
                    // what selectPiece later reads as the move's source.
                    cursorRow3 = selectedRow = piecePositions[0][playerMoves[playerDemoIndex][0]][0];
                    cursorCol = selectedCol = piecePositions[0][playerMoves[playerDemoIndex][0]][1];
                    lessonStep++;
                }
                break;
            case 4:
            case 12:
            case 19:
            case 26:
                // Steps the cursor right toward the demo target column, one cell per gated call,
                // so the aiming is visible before the move.
                while (cursorCol != playerMoves[playerDemoIndex][2] && stepping != 0 && getIdleFrame(3) == 0) {
                    cursorCol++;
                    stepping = 0;
                }
                if (cursorCol == playerMoves[playerDemoIndex][2]) {
                    lessonStep++;
                }
                break;
            case 5:
            case 13:
            case 20:
            case 27:
                // After the pause, puts the cursor on the exact target, advances playerDemoIndex
                // and calls selectPiece, which checks the path and starts stage 10 or 11. E.g. the
                // first demo {3, 0, 3} moves piece 3 from (0,2) to (0,3), an adjacent step, so
                // stage 10 runs; the second {2, 1, 2} jumps piece 2 from (1,0) over (1,1) to
                // (1,2).
                if (getIdleFrame(10) == 0) {
                    if (lessonStep == 19) {
                        piecePositions[0][0][1] = 0;
                    }
                    cursorCol = playerMoves[playerDemoIndex][2];
                    cursorRow3 = playerMoves[playerDemoIndex][1];
                    playerDemoIndex++;
                    selectPiece();
                    lessonStep++;
                }
                break;
            case 6:
            case 14:
            case 21:
                // Opponent demo: turnRole is set to 2 directly, because setTurn would force it
                // back to 1 in tutorial mode; the opponent piece is selected and its target placed
                // in jumpRow/jumpCol for startJumpAnim, which starts stage 12.
                turnRole = 2;
                cursorRow3 = selectedRow = piecePositions[1][enemyMoves[enemyDemoIndex][0]][0];
                cursorCol = selectedCol = piecePositions[1][enemyMoves[enemyDemoIndex][0]][1];
                jumpRow = enemyMoves[enemyDemoIndex][1];
                jumpCol = enemyMoves[enemyDemoIndex][2];
                startJumpAnim(enemyMoves[enemyDemoIndex][0]);
                lessonStep++;
                break;
            case 7:
            case 15:
            case 22:
                // Moves the cursor left toward the opponent's target column; stage 12 ends with
                // the cursor already on that target, so the check passes on the first call.
                while ((cursorCol != enemyMoves[enemyDemoIndex][2]) && (stepping != 0) && (getIdleFrame(3) == 0)) {
                    cursorCol--;
                    stepping = 0;
                }
                if (cursorCol == enemyMoves[enemyDemoIndex][2]) {
                    lessonStep++;
                }
                break;
            case 8:
            case 16:
            case 23:
                // Writes the opponent target into piecePositions; stage 12 has already moved the
                // piece there and updated boardState, so the board stays the same.
                piecePositions[1][enemyMoves[enemyDemoIndex][0]][1] = enemyMoves[enemyDemoIndex][2];
                piecePositions[1][enemyMoves[enemyDemoIndex][0]][0] = enemyMoves[enemyDemoIndex][1];
                lessonStep++;
                break;
            case 9:
            case 17:
            case 24:
                // Ends the opponent demo: side 1 is back, the next opponent move is queued, and
                // the dialog (stage 4) resumes so the player presses on.
                turnRole = 1;
                enemyDemoIndex++;
                tutorialStage = 4;
                break;
            case 28:
                // Places player piece 4 on (1,3) by hand, clearing its start cell (1,1) and
                // marking the new one so boardState and piecePositions agree. lessonStep is not
                // advanced here; the end of stage 10 checks for lessonStep 28 instead.
                boardState[1][1] = 0;
                boardState[1][3] = 1;
                piecePositions[0][4][0] = 1;
                piecePositions[0][4][1] = 3;
                enemyDemoIndex++;
                break;
            default:
        }
    }

    /**
     * Advances game state on each call and always returns 100. Intro screens only run the
     * transition; a paused game waits for the pause set by the stone-hint animation to lift; the
     * opponent's turn polls aiTurn; a tutorial in stage 5 runs one script step; and now and then
     * an idle piece animation starts.
     */
    public int getResultCode() {

        if ((screenId == SCREEN_ROUND_INTRO) || (screenId == SCREEN_ROUND_START)) {
            updateTransition();
            return 100;
        }

        if (!isTutorial) {
            if (pauseActive) {
                // drawAnimations stage 1 pauses with levelIndex 100, and this resumes play once
                // shakeTicks passes 41; any other pause returns early, which also keeps aiTurn
                // from running.
                if (levelIndex == 100 && shakeTicks > 41) {
                    setPaused(false);
                } else {
                    return 100;
                }
            }
            if (turnRole == 2) {
                // The AI is polled only in gameMode 0 and only on calls where getIdleFrame(10) is
                // 0; aiTurn itself also waits 1000 ms from the start of the turn.
                if (getIdleFrame(10) == 0 && gameMode == 0) {
                    aiTurn();
                }
            } else {
                // finishTime is cleared 500 ms after it was stamped, and stamped again when
                // frameReady is set with comboCount at least 3, which plays sound 15 once and
                // clears frameReady.
                if (System.currentTimeMillis() - finishTime > 500L) {
                    finishTime = 0L;
                }
                if (frameReady && comboCount >= 3) {
                    finishTime = System.currentTimeMillis();
                    frameReady = false;
                    playSound(15);
                }

            }
        } else {
            // At lessonStep 30 the dialog stage is forced on while not paused, except while
            // stageFrame is 1.
            if (lessonStep == 30 && stageFrame != 1) {
                if (!pauseActive) {
                    tutorialStage = 4;
                }
            }
            if (tutorialStage == 5) {
                runTutorialStep();
            }
            if (pauseActive && levelIndex == 100 && shakeTicks > 41)
                setPaused(false);
        }

        // Starts an idle animation when none is playing and randomRange(0, 100) gives a value
        // below 1; an index below 6 is a player piece and 6 to 11 an opponent piece (index - 6),
        // and drawPieces ends it after two frames.
        if (clipPiece == -1 && GameCanvas.randomRange(0, 100) < 1) {
            clipFrame = 0;
            clipPiece = GameCanvas.randomRange(0, 12);

        }

        return 100;
    }

    /**
     * Paints back to front: background, board and pieces, tutorial progress, then the animation or
     * dialog for the current tutorialStage, so moving pieces and dialogs appear over the board.
     * The exit label only shows while the tutorial dialog (stage 4) is up, the stage in which
     * soft-right opens the exit confirm.
     */
    public void applyFont() {
        drawBackground();
        drawBoard();
        if (isTutorial) {
            updateProgress();
        }
        drawAnimations();
        if (isTutorial && tutorialStage == 4) {
            game.drawOutlinedString("退出教程", GameCanvas.screenWidth - GameCanvas.font.stringWidth("退出教程"), GameCanvas.screenHeight - GameCanvas.font.getHeight(), 255, 0xFFFFFF, 0);
        }
        if (screenId == SCREEN_PAUSE_PICTURE || screenId == SCREEN_MENU || screenId == SCREEN_SETTINGS || screenId == SCREEN_HELP) {
            drawSoftKeys(labelMode);
        }

        System.out.println("____________tutoTxt__________" + tutorialStage);
        drawBottomBar();
    }

    /**
     * 重置棋盘到初始布局。
     */
    public void resetBoard() {
        // Restores the starting layout and per-round state: pieces go back to their start cells,
        // boardState is rebuilt from them, then the first side, tutorial or intro state, saved
        // cursor homes and AI chances are set.
        background = null;

        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < 5; k++) {
                boardState[i][k] = 0;
            }
        }

        // Side 1 takes startCells[1] (the corner around (0,0)) and side 2 takes startCells[0]
        // (around (4,4)), so each side starts on the cells the other must fill.
        for (int i = 0; i < 6; i++) {
            piecePositions[0][i][0] = startCells[1][i][0];
            piecePositions[0][i][1] = startCells[1][i][1];
            piecePositions[1][i][0] = startCells[0][i][0];
            piecePositions[1][i][1] = startCells[0][i][1];
        }
        // boardState is written from piecePositions after the clear so both agree, e.g. player
        // piece 0 at (0,0) gives boardState[0][0] = 1 and opponent piece 0 at (4,4) gives
        // boardState[4][4] = 2.
        for (int i = 0; i < 6; i++) {
            boardState[piecePositions[0][i][0]][piecePositions[0][i][1]] = 1;
            boardState[piecePositions[1][i][0]][piecePositions[1][i][1]] = 2;
        }
        for (int i = 0; i < 5; i++) {
            trapTargets[i][0] = -1;
            trapTargets[i][1] = -1;
        }
        hintCol = -1;
        hintRow = -1;
        cooldown = 0;
        extraTurnPending = false;
        capturePending = false;
        clipPiece = -1;

        startTime = System.currentTimeMillis();

        // The opponent opens when roundResult is 1 and playCount is not 0; stage 10 always gives
        // side 1 the first turn. setTurn runs before the tutorial branch below because it resets
        // tutorialStage to 0, which the branch then overrides.
        if ((roundResult == 1) && (playCount != 0)) {
            setTurn(2);
        } else {
            setTurn(1);
        }
        if (stage == 10) {
            setTurn(1);
        }

        if (isTutorial) {
            lessonStep = 0;
            dialogLine = 0;
            playerDemoIndex = 0;
            enemyDemoIndex = 0;
            tutorialTimer = 0L;
            tutorialStage = 4;
        } else {
            setState(SCREEN_ROUND_INTRO);
            tutorialStage = 0;
        }

        // Each side's cursor home is its piece 0, (0,0) for side 1 and (4,4) for side 2, so
        // setTurn restores the cursor onto a piece.
        savedCol = piecePositions[0][0][1];
        savedRow = piecePositions[0][0][0];
        savedAiCol = piecePositions[1][0][1];
        savedAiRow = piecePositions[1][0][0];

        // The cursor itself starts at (0,0), replacing whatever setTurn restored above.
        cursorRow3 = cursorCol = 0;

        updateDifficulty();
        selectedPiece = -1;

        // Difficulty by playCount: below 4 gives level 4 with a 20% four-cell and 50% two-cell
        // chance, below 8 gives level 3 with 100 and 80, and from 8 on both chances are 100. E.g.
        // playCount 5 gives 100 and 80. aiTurn sets aiLevel to 0 before its switch, so in aiTurn
        // only the two chances vary with playCount.
        if (playCount < 4) {
            aiLevel = 4;
            aiAttackChance = 20;
            aiRandomChance = 50;
        } else if (playCount < 8) {
            aiLevel = 3;
            aiAttackChance = 100;
            aiRandomChance = 80;
        } else if (playCount < 12) {
            aiLevel = 2;
            aiAttackChance = 100;
            aiRandomChance = 100;
        } else if (playCount < 16) {
            aiLevel = 1;
            aiAttackChance = 100;
            aiRandomChance = 100;
        } else {
            aiLevel = 0;
            aiAttackChance = 100;
            aiRandomChance = 100;
        }

        // Presets restart from step 0 with one of the five presetMoves sequences picked at random.
        presetStep = 0;
        presetIndex = GameCanvas.randomRange(0, 5);
    }

    /**
     * 切换回合。
     */
    public void setTurn(int role) {
        // Switches the side to move to role (1 or 2) and clears per-turn state. tutorialStage
        // returns to 0, so no animation or dialog stays active; callers that need a stage set it
        // after this call.
        tutorialStage = 0;

        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < 5; k++) {
                highlightFlags[i][k] = false;
            }
        }

        // gameMode 0 keeps only side 1's cursor: it is saved when side 1's turn ends and restored
        // when side 2's ends, since the AI moves the cursor while searching. Other modes save the
        // leaving side's cursor and restore the arriving side's.
        if (gameMode == 0) {
            if (turnRole == 2) {
                cursorRow3 = savedRow;
                cursorCol = savedCol;
                selectedPiece = -1;
            } else if (turnRole == 1) {
                savedRow = cursorRow3;
                savedCol = cursorCol;
            }
        } else if (turnRole == 2) {
            savedAiRow = cursorRow3;
            savedAiCol = cursorCol;
            cursorRow3 = savedRow;
            cursorCol = savedCol;
            selectedPiece = -1;
        } else if (turnRole == 1) {
            savedRow = cursorRow3;
            savedCol = cursorCol;
            cursorRow3 = savedAiRow;
            cursorCol = savedAiCol;
        }

        // An extra turn from onSkillEnd turns a switch to side 2 into another side 1 turn with the
        // stage 3 animation, and the flag is used once. capturePending survives that switch and is
        // cleared on the next one.
        if (extraTurnPending && role == 2) {
            role = 1;
            stageFrame = 0;
            tutorialStage = 3;
            extraTurnPending = false;
        } else {
            capturePending = false;
        }

        turnRole = role;
        selectedCol = selectedRow = -1;

        // At the start of each side 1 turn cooldown drops by one toward 0, and only at 0 can a
        // hint cell appear, with a 10% chance. rand gives column rand % 5 and row rand / 5, e.g.
        // 17 gives column 2, row 3.
        if (turnRole == 1) {
            if (cooldown > 0) {
                cooldown--;
            }
            screenId = SCREEN_PLAY;
            if (GameCanvas.randomRange(0, 100) < 10 && cooldown == 0) {
                int rand = GameCanvas.randomRange(0, 25);
                hintCol = rand % 5;
                hintRow = rand / 5;
            }
        } else {
            // Stamps the start of side 2's turn, from which aiTurn waits 1000 ms, and clears both
            // animation targets.
            lastMoveTime = System.currentTimeMillis();
            animTargets[0][0] = -1;
            animTargets[0][1] = -1;
            animTargets[1][0] = -1;
            animTargets[1][1] = -1;
        }

        // Every switch checks for a win unless the result screen is already up; checkWinner runs
        // once for the test and again for the argument.
        if ((checkWinner() >= 0) && (screenId != SCREEN_RESULT)) {
            finishRound(checkWinner());
        }
        // In the tutorial turnRole is always 1 after a switch; the script sets it to 2 itself for
        // opponent demos.
        if (isTutorial) {
            turnRole = 1;
        }
    }

    /**
     * 检测获胜方。
     */
    public int checkWinner() {
        // The player wins by filling all six enemy start cells (startCells[0]) with pieces of
        // value 1. The enemy wins by filling the six player start cells with value 2. Returns 0
        // for a player win, 1 for an enemy win, and -1 otherwise. As a side effect it sets
        // resultIndex and loseIndex.
        int winner = -1;
        int playerCount = 0;
        int enemyCount = 0;

        for (int k = 0; k < 6; k++) {
            if (boardState[startCells[0][k][0]][startCells[0][k][1]] == 1) {
                playerCount++;
            }
            if (boardState[startCells[1][k][0]][startCells[1][k][1]] == 2) {
                enemyCount++;
            }
        }

        // Side 1 is tested first; resultIndex and loseIndex keep their values when both counts are
        // below six.
        if (playerCount >= 6) {
            resultIndex = 1;
            winner = 0;
            loseIndex = 0;
        } else if (enemyCount >= 6) {
            resultIndex = 2;
            winner = 1;
            loseIndex = 1;
        }

        return winner;
    }

    /**
     * 计算可移动格子高亮标志。
     */
    public void computeHighlights() {
        // Marks every cell the piece under the cursor can reach: for each cell it moves the cursor
        // there, runs checkPath on the matching axis with the cursor's original cell as source,
        // then puts the cursor back. It must be called with the cursor on the selected piece,
        // since the selection is set from the cursor on each pass, and trapTargets is left holding
        // the last probe's result.
        int tempCol;
        int tempRow;
        boolean canMove = false;

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                highlightFlags[i][j] = false;
                selectedCol = tempCol = cursorCol;
                selectedRow = tempRow = cursorRow3;
                cursorCol = j;
                cursorRow3 = i;

                // Only empty cells sharing the column, row or anti-diagonal (equal row + column)
                // are tested, in that order of preference; every other cell stays false. canMove
                // is reset after each cell so a true never carries over.
                if (boardState[cursorRow3][cursorCol] == 0) {
                    if (cursorCol == selectedCol) {
                        canMove = checkPath(1);
                    } else if (cursorRow3 == selectedRow) {
                        canMove = checkPath(0);
                    } else if (cursorCol + cursorRow3 == selectedCol + selectedRow) {
                        canMove = checkPath(2);
                    }
                }

                if (canMove) {
                    highlightFlags[i][j] = true;
                }

                canMove = false;
                cursorCol = tempCol;
                cursorRow3 = tempRow;
            }
        }
    }

    /**
     * 评估敌方棋子跳动目标。
     */
    public int evaluateJump(int pieceIndex, boolean extended) {
        // Finds the longest legal move for opponent piece pieceIndex toward row 0 and column 0 and
        // returns its length (0 if none, -1 on side 1's turn), leaving the target in
        // jumpRow/jumpCol. Upward moves are tried first, leftward ones replace them only if
        // longer, and with extended set the anti-diagonal is tried only when neither found a move.
        // The cursor, selection and trapTargets are left as the last probe set them.
        int bestDistance = 0;
        jumpCol = 0;
        jumpRow = 0;

        // Returns -1 before changing cursor or selection when it is side 1's turn.
        if (turnRole == 1) {
            return -1;
        }

        cursorRow3 = selectedRow = piecePositions[1][pieceIndex][0];
        cursorCol = selectedCol = piecePositions[1][pieceIndex][1];

        // Right after the assignments cursorRow3 equals selectedRow, so this block always runs.
        // Rows are tried from 0 toward the piece, so the first legal one is the farthest and the
        // loop stops there; e.g. a piece at (2,3) with (1,3) occupied and (0,3) empty passes at k
        // = 0 with distance 2 and target (0,3).
        if (cursorRow3 == selectedRow) {
            for (int k = 0; k < selectedRow; k++) {
                cursorRow3 = k;
                if (checkPath(1) && (selectedRow - k > bestDistance)) {
                    bestDistance = selectedRow - cursorRow3;
                    jumpRow = cursorRow3;
                    jumpCol = cursorCol;
                    break;
                }
            }
        }

        cursorRow3 = selectedRow;
        cursorCol = selectedCol;

        // Leftward scan from column 0; a horizontal move wins only if strictly longer than the
        // upward one, so a tie keeps the upward target.
        if (cursorCol == selectedCol) {
            for (int k = 0; k < selectedCol; k++) {
                cursorCol = k;
                if (checkPath(0) && (selectedCol - k > bestDistance)) {
                    bestDistance = selectedCol - cursorCol;
                    jumpRow = cursorRow3;
                    jumpCol = cursorCol;
                    break;
                }
            }
        }

        // extended is only passed as true by the fallback loop in aiTurn.
        if (extended && bestDistance == 0) {
            cursorRow3 = selectedRow;
            cursorCol = selectedCol;

            // First diagonal scan, from the far end toward the piece with rising column and
            // falling row; the row is derived so row + column stays constant. E.g. a piece at
            // (3,1) tries (0,4), then (1,3), then (2,2).
            for (int k = Math.min(4, selectedRow + cursorCol); k > selectedCol; k--) {
                cursorCol = k;
                cursorRow3 = selectedRow + selectedCol - k;
                if (checkPath(2) && (Math.abs(selectedCol - cursorCol) > bestDistance)) {
                    bestDistance = Math.abs(selectedCol - cursorCol);
                    jumpRow = cursorRow3;
                    jumpCol = cursorCol;
                    break;
                }
            }

            cursorRow3 = selectedRow;
            cursorCol = selectedCol;

            // Second diagonal scan, from the farthest column max(0, row + column - 4) toward the
            // piece with falling column and rising row; it replaces the first only if longer. E.g.
            // a piece at (1,3) tries (4,0), (3,1), then (2,2).
            for (int k = Math.max(0, selectedRow + selectedCol - 4); k < selectedCol; k++) {
                cursorCol = k;
                cursorRow3 = selectedRow + selectedCol - k;
                if (checkPath(2) && (Math.abs(cursorCol - selectedCol) > bestDistance)) {
                    bestDistance = Math.abs(cursorCol - selectedCol);
                    jumpRow = cursorRow3;
                    jumpCol = cursorCol;
                    break;
                }
            }
        }

        return bestDistance;
    }

    /**
     * 评估己方棋子移动得分。
     */
    public int evaluateMoveScore(int pieceIndex) {
        // Side 1 counterpart of evaluateJump: finds the longest move for player piece pieceIndex
        // toward row 4 and column 4, downward first, rightward if longer, and along the
        // anti-diagonal only if neither found anything. It saves and restores the cursor and
        // selection around the search; jumpRow/jumpCol and trapTargets keep the probe results.
        int bestDistance = 0;
        int tempCol;
        int tempRow;
        int savedTempCol;
        int savedTempRow;
        jumpCol = 0;
        jumpRow = 0;

        tempCol = cursorCol;
        tempRow = cursorRow3;
        savedTempCol = selectedCol;
        savedTempRow = selectedRow;

        cursorRow3 = selectedRow = piecePositions[0][pieceIndex][0];
        cursorCol = selectedCol = piecePositions[0][pieceIndex][1];

        // Rows run from 4 toward the piece, so the first legal hit is the farthest; e.g. a piece
        // at (0,0) with (1,0) and (3,0) occupied and (2,0), (4,0) empty stops at k = 4 with
        // distance 4.
        for (int k = 4; k > selectedRow; k--) {
            cursorRow3 = k;
            if (checkPath(1) && (k - selectedRow > bestDistance)) {
                bestDistance = cursorRow3 - selectedRow;
                jumpRow = cursorRow3;
                jumpCol = cursorCol;
                break;
            }
        }

        cursorRow3 = selectedRow;
        cursorCol = selectedCol;

        for (int k = 4; k > selectedCol; k--) {
            cursorCol = k;
            if (checkPath(0) && (k - selectedCol > bestDistance)) {
                bestDistance = cursorCol - selectedCol;
                jumpRow = cursorRow3;
                jumpCol = cursorCol;
                break;
            }
        }

        if (bestDistance == 0) {
            cursorRow3 = selectedRow;
            cursorCol = selectedCol;

            // Uses d = 4 - k to walk down and left from the piece to (row + d, column - d),
            // skipping cells off the board; d = 0 is the piece's own cell, which checkPath rejects
            // as occupied.
            for (int k = 4; k > selectedCol; k--) {
                if (selectedCol - (4 - k) < 0 || selectedRow + (4 - k) > 4) {
                    continue;
                }

                cursorCol = selectedCol - (4 - k);
                cursorRow3 = selectedRow + (4 - k);

                if (checkPath(2) && (selectedCol - cursorCol > bestDistance)) {
                    bestDistance = selectedCol - cursorCol;
                    jumpRow = cursorRow3;
                    jumpCol = cursorCol;
                    break;
                }
            }

            cursorRow3 = selectedRow;
            cursorCol = selectedCol;

            for (int k = 0; k < selectedCol; k++) {
                if (selectedCol + k > 4 || selectedRow - k < 0) {
                    continue;
                }

                cursorCol = selectedCol + k;
                cursorRow3 = selectedRow - k;

                if (checkPath(2) && (selectedCol - cursorCol > bestDistance)) {
                    bestDistance = selectedCol - cursorCol;
                    jumpRow = cursorRow3;
                    jumpCol = cursorCol;
                    break;
                }
            }
        }

        // Puts the caller's cursor and selection back.
        cursorCol = tempCol;
        cursorRow3 = tempRow;
        selectedCol = savedTempCol;
        selectedRow = savedTempRow;

        return bestDistance;
    }

    /**
     * 启动敌方棋子跳动动画。
     */
    public void startJumpAnim(int pieceIndex) {
        // Starts stage 12, the one-hop animation of opponent piece pieceIndex to (jumpRow,
        // jumpCol); the cursor is put on the piece, and the board only changes when the animation
        // ends. jumpRow/jumpCol must already hold a target checkPath accepted.
        cursorCol = piecePositions[1][pieceIndex][1];
        cursorRow3 = piecePositions[1][pieceIndex][0];
        animTargets[1][0] = jumpRow;
        animTargets[1][1] = jumpCol;
        animPiece = pieceIndex;
        stageFrame = 0;
        tutorialStage = 12;
    }

    /**
     * 启动敌方棋子移动动画。
     */
    public void startMoveAnim(int pieceIndex) {
        // Starts stage 13, the two-hop animation for four-cell moves, with animTargets[0] as the
        // midpoint: column move gives row 2, row move gives column 2, otherwise (2,2). A four-cell
        // move can only run between index 0 and 4, so its midpoint is at index 2. E.g. preset {0,
        // 0, 4, 13} moves piece 0 from (4,4) to (0,4), midpoint (2,4).
        cursorCol = piecePositions[1][pieceIndex][1];
        cursorRow3 = piecePositions[1][pieceIndex][0];

        if (piecePositions[1][pieceIndex][1] == jumpCol) {
            animTargets[0][0] = 2;
            animTargets[0][1] = piecePositions[1][pieceIndex][1];
        } else if (piecePositions[1][pieceIndex][0] == jumpRow) {
            animTargets[0][0] = piecePositions[1][pieceIndex][0];
            animTargets[0][1] = 2;
        } else {
            animTargets[0][0] = 2;
            animTargets[0][1] = 2;
        }

        animTargets[1][0] = jumpRow;
        animTargets[1][1] = jumpCol;
        animPiece = pieceIndex;
        stageFrame = 0;
        tutorialStage = 13;
    }

    /**
     * 尝试执行预设走法。
     */
    public boolean tryPresetMove() {
        // Plays the next scripted move once playCount reaches 7. Each presetMoves entry is [piece,
        // target row, target column, animation], 12 choosing startJumpAnim and any other value
        // startMoveAnim. The step only advances when the move is made, so a blocked or illegal
        // step is retried on later turns, and after five steps presets stop.
        boolean canMove = false;
        jumpCol = 0;
        jumpRow = 0;

        if (presetStep > 4 || playCount < 7) {
            return false;
        }

        for (int i = 0; i < 5; i++) {
            trapTargets[i][0] = -1;
            trapTargets[i][1] = -1;
        }

        // An occupied target is rejected before the selection and cursor are touched.
        if (boardState[presetMoves[presetIndex][presetStep][1]][presetMoves[presetIndex][presetStep][2]] != 0) {
            return false;
        }

        selectedCol = piecePositions[1][presetMoves[presetIndex][presetStep][0]][1];
        selectedRow = piecePositions[1][presetMoves[presetIndex][presetStep][0]][0];
        cursorCol = presetMoves[presetIndex][presetStep][2];
        cursorRow3 = presetMoves[presetIndex][presetStep][1];

        if (boardState[cursorRow3][cursorCol] == 0) {
            if (cursorCol == selectedCol) {
                canMove = checkPath(1);
            } else if (cursorRow3 == selectedRow) {
                canMove = checkPath(0);
            } else if (cursorCol + cursorRow3 == selectedCol + selectedRow) {
                canMove = checkPath(2);
            }
        }

        // E.g. preset 0, step 0 is {3, 1, 4, 12}: opponent piece 3 starts at (2,4) and steps to
        // (1,4), animated by startJumpAnim.
        if (canMove) {
            jumpCol = presetMoves[presetIndex][presetStep][2];
            jumpRow = presetMoves[presetIndex][presetStep][1];

            if (presetMoves[presetIndex][presetStep][3] == 12) {
                startJumpAnim(presetMoves[presetIndex][presetStep][0]);
            } else {
                startMoveAnim(presetMoves[presetIndex][presetStep][0]);
            }

            presetStep++;
        }

        return canMove;
    }

    /**
     * 尝试执行陷阱走法。
     */
    public boolean tryTrapMove() {
        // From playCount 21, tries a fixed repositioning when the opponent holds exactly five of
        // side 1's start cells. Each trapPatterns row is [empty row, empty column, opponent row,
        // opponent column, from row, from column, to row, to column]. Pattern 0 needs (2,0) empty
        // and an opponent piece on (0,3); it jumps the piece on (0,2) over (1,1) to (2,0), freeing
        // (0,2) beside the piece on (0,3).
        int enemyCount = 0;
        boolean canMove = false;
        int index = 0;

        if (playCount < 21) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            enemyCount = 0;

            // The start-cell count is only taken when the pattern's two cell conditions hold, and
            // enemyCount is reset per pattern, so a count never carries over to the next one.
            if (boardState[trapPatterns[i][0]][trapPatterns[i][1]] == 0 && boardState[trapPatterns[i][2]][trapPatterns[i][3]] == 2) {
                for (int k = 0; k < 6; k++) {
                    if (boardState[startCells[1][k][0]][startCells[1][k][1]] == 2) {
                        enemyCount++;
                    }
                }
            }

            if (enemyCount == 5) {
                selectedRow = trapPatterns[i][4];
                selectedCol = trapPatterns[i][5];
                cursorRow3 = trapPatterns[i][6];
                cursorCol = trapPatterns[i][7];

                if (boardState[cursorRow3][cursorCol] == 0) {
                    if (cursorCol == selectedCol) {
                        canMove = checkPath(1);
                    } else if (cursorRow3 == selectedRow) {
                        canMove = checkPath(0);
                    } else if (cursorCol + cursorRow3 == selectedCol + selectedRow) {
                        canMove = checkPath(2);
                    }
                }

                if (canMove) {
                    jumpCol = trapPatterns[i][7];
                    jumpRow = trapPatterns[i][6];

                    // Finds which opponent piece stands on the from cell so the animation moves
                    // that piece.
                    for (int k = 0; k < 6; k++) {
                        if (piecePositions[1][k][0] == selectedRow && piecePositions[1][k][1] == selectedCol) {
                            index = k;
                        }
                    }

                    startJumpAnim(index);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * AI回合控制。
     */
    public void aiTurn() {
        // Chooses and starts one opponent move per call, in priority order: preset, trap pattern,
        // four-cell move, two-cell move, one-cell move, then any move by a piece off side 1's
        // start cells; if nothing fits, the turn passes back to side 1. Calls during an animation
        // (stage above 10), on side 1's turn, on the result screen, while turnType is positive or
        // within 1000 ms of the turn start do nothing.
        if (tutorialStage > 10) {
            return;
        }

        if (turnRole == 1 || screenId == SCREEN_RESULT || turnType > 0) {
            return;
        }

        if (System.currentTimeMillis() - lastMoveTime < 1000L) {
            return;
        }

        if (tryPresetMove()) {
            return;
        }

        if (tryTrapMove()) {
            return;
        }

        jumpCol = 0;
        jumpRow = 0;

        for (int i = 0; i < 5; i++) {
            trapTargets[i][0] = -1;
            trapTargets[i][1] = -1;
        }

        // aiLevel is set to 0 right before the switch, so it always enters at case 0 and, with no
        // break, falls through cases 1 to 3, trying four-, two- and one-cell moves in that order.
        aiLevel = 0;

        switch (aiLevel) {
            case 0:
                for (int i = 0; i < 6; i++) {
                    // A four-cell move is taken with aiAttackChance percent through
                    // startMoveAnim's two-hop animation; evaluateJump here only tries upward and
                    // leftward moves.
                    if (cooldown == 0 && evaluateJump(i, false) == 4 && GameCanvas.randomRange(0, 100) < aiAttackChance) {
                        startMoveAnim(i);
                        return;
                    }
                }
            case 1:
                for (int i = 0; i < 6; i++) {
                    // A two-cell jump is taken with aiRandomChance percent.
                    if (cooldown == 0 && evaluateJump(i, false) == 2 && GameCanvas.randomRange(0, 100) < aiRandomChance) {
                        startJumpAnim(i);
                        return;
                    }
                }
            case 2:
            case 3:
                for (int i = 0; i < 6; i++) {
                    // A one-cell step is taken whenever found. Each loop checks pieces 0 to 5 and
                    // uses the first match, and nothing is taken while cooldown is above 0.
                    if (cooldown == 0 && evaluateJump(i, false) == 1) {
                        startJumpAnim(i);
                        return;
                    }
                }
            default:
        }

        boolean outsideGoal = false;
        // Fallback scans pieces from 5 down to 0 and only tries those not on a side 1 start cell,
        // now also along the anti-diagonal.
        for (int i = 5; i >= 0; i--) {
            for (int k = 0; k < 6; k++) {
                // outsideGoal ends up true only when no home cell matches this piece. A match resets it
                // to false and stops the inner loop.
                if (startCells[1][k][0] == piecePositions[1][i][0] && startCells[1][k][1] == piecePositions[1][i][1]) {
                    outsideGoal = false;
                    break;
                }
                outsideGoal = true;
            }

            System.out.println("\u9505\u63b3 :" + i);
            if (outsideGoal && cooldown == 0) {
                System.out.println("countLoad_ai(i, true) :" + evaluateJump(i, true));
                if (evaluateJump(i, true) >= 1) {
                    startJumpAnim(i);
                    return;
                }
                outsideGoal = false;
            }
        }

        // No move found: the opponent passes and side 1 moves again.
        screenId = SCREEN_PLAY;
        showTurnEffect(2);
        setTurn(1);
    }

    /**
     * 检查路径合法性。
     */
    public boolean checkPath(int direction) {
        // Tests a move from (selectedRow, selectedCol) to the cursor along one axis: 0 same row, 1
        // same column, 2 anti-diagonal with constant row + column. A move is a step to an adjacent
        // empty cell or a chain of jumps where cells at odd distance from the source are occupied
        // (by either side) and cells at even distance are empty. Each empty landing cell goes into
        // trapTargets in travel order, counted by pathCount.
        boolean pathClear = true;

        for (int i = 0; i < 5; i++) {
            trapTargets[i][0] = -1;
            trapTargets[i][1] = -1;
        }

        pathCount = 0;

        // The destination must be empty. With the parity rule a jump must end at an even distance,
        // so legal lengths are 1, 2 and 4; a distance of 3 fails because its last cell would have
        // to be occupied.
        if (boardState[cursorRow3][cursorCol] != 0) {
            return false;
        }

        // If the cursor is not on the chosen axis, the case breaks to the final return false.
        switch (direction) {
            case 0:
                if (selectedRow == cursorRow3) {
                    if (selectedCol < cursorCol) {
                        // An adjacent empty cell is a plain step with a single landing cell.
                        if (cursorCol == selectedCol + 1 && boardState[cursorRow3][cursorCol] == 0) {
                            trapTargets[pathCount][0] = selectedRow;
                            trapTargets[pathCount++][1] = selectedCol + 1;
                        } else {
                            // E.g. source column 0 and target column 4 with pieces on columns 1
                            // and 3: i = 1 (odd, occupied) passes, i = 2 (even, empty) is
                            // recorded, i = 3 passes, i = 4 is recorded, giving landings (row,2)
                            // and (row,4) and pathCount 2. If column 1 were empty, i = 1 would
                            // return false.
                            for (int i = selectedCol + 1; i <= cursorCol; i++) {
                                // Comparing i % 2 with selectedCol % 2 tells whether the distance
                                // from the source is odd or even; both values lie in 0..4, so the
                                // remainders are never negative.
                                if (i % 2 != selectedCol % 2 && boardState[selectedRow][i] != 0 || i % 2 == selectedCol % 2 && boardState[selectedRow][i] == 0) {
                                    if (boardState[selectedRow][i] == 0) {
                                        trapTargets[pathCount][0] = selectedRow;
                                        trapTargets[pathCount++][1] = i;
                                    }
                                } else if (i % 2 != selectedCol % 2 && boardState[selectedRow][i] == 0 || i % 2 == selectedCol % 2 && boardState[selectedRow][i] != 0) {
                                    // The two conditions are complementary, so every cell either
                                    // passes above or ends the check here.
                                    pathClear = false;
                                    return false;
                                }
                            }
                        }
                    } else if (cursorCol == selectedCol - 1 && boardState[cursorRow3][cursorCol] == 0) {
                        trapTargets[pathCount][0] = selectedRow;
                        trapTargets[pathCount++][1] = selectedCol - 1;
                    } else {
                        // The leftward walk counts down from selectedCol - 1, so trapTargets still
                        // lists landings in travel order.
                        for (int i = selectedCol - 1; i >= cursorCol; i--) {
                            if (i % 2 != selectedCol % 2 && boardState[selectedRow][i] != 0 || i % 2 == selectedCol % 2 && boardState[selectedRow][i] == 0) {
                                if (boardState[selectedRow][i] == 0) {
                                    trapTargets[pathCount][0] = selectedRow;
                                    trapTargets[pathCount++][1] = i;
                                }
                            } else if (i % 2 != selectedCol % 2 && boardState[selectedRow][i] == 0 || i % 2 == selectedCol % 2 && boardState[selectedRow][i] != 0) {
                                pathClear = false;
                                return false;
                            }
                        }
                    }
                    return true;
                }
                break;

            // Column case: the same rules with the row as the moving coordinate.
            case 1:
                if (selectedCol == cursorCol) {
                    if (selectedRow < cursorRow3) {
                        if (cursorRow3 == selectedRow + 1 && boardState[cursorRow3][cursorCol] == 0) {
                            trapTargets[pathCount][0] = selectedRow + 1;
                            trapTargets[pathCount++][1] = selectedCol;
                        } else {
                            for (int i = selectedRow + 1; i <= cursorRow3; i++) {
                                if (i % 2 != selectedRow % 2 && boardState[i][selectedCol] != 0 || i % 2 == selectedRow % 2 && boardState[i][selectedCol] == 0) {
                                    if (boardState[i][selectedCol] == 0) {
                                        trapTargets[pathCount][0] = i;
                                        trapTargets[pathCount++][1] = selectedCol;
                                    }
                                } else if (i % 2 != selectedRow % 2 && boardState[i][selectedCol] == 0 || i % 2 == selectedRow % 2 && boardState[i][selectedCol] != 0) {
                                    pathClear = false;
                                    return false;
                                }
                            }
                        }
                    } else if (cursorRow3 == selectedRow - 1 && boardState[cursorRow3][cursorCol] == 0) {
                        trapTargets[pathCount][0] = selectedRow - 1;
                        trapTargets[pathCount++][1] = selectedCol;
                    } else {
                        for (int i = selectedRow - 1; i >= cursorRow3; i--) {
                            if (i % 2 != selectedRow % 2 && boardState[i][selectedCol] != 0 || i % 2 == selectedRow % 2 && boardState[i][selectedCol] == 0) {
                                if (boardState[i][selectedCol] == 0) {
                                    trapTargets[pathCount][0] = i;
                                    trapTargets[pathCount++][1] = selectedCol;
                                }
                            } else if (i % 2 != selectedRow % 2 && boardState[i][selectedCol] == 0 || i % 2 == selectedRow % 2 && boardState[i][selectedCol] != 0) {
                                pathClear = false;
                                return false;
                            }
                        }
                    }
                    return true;
                }
                break;

            case 2:
                // Anti-diagonal case: the column drives the loop and the row is derived as
                // selectedCol + selectedRow - i, so one column right is one row up.
                if (cursorCol + cursorRow3 == selectedCol + selectedRow) {
                    if (selectedCol < cursorCol) {
                        if (cursorCol == selectedCol + 1 && boardState[cursorRow3][cursorCol] == 0) {
                            // The adjacent diagonal step is (row - 1, column + 1) to the right and
                            // (row + 1, column - 1) to the left.
                            trapTargets[pathCount][0] = selectedRow - 1;
                            trapTargets[pathCount++][1] = selectedCol + 1;
                        } else {
                            for (int i = selectedCol + 1; i <= cursorCol; i++) {
                                if (i % 2 != selectedCol % 2 && boardState[selectedCol + selectedRow - i][i] != 0 || i % 2 == selectedCol % 2 && boardState[selectedCol + selectedRow - i][i] == 0) {
                                    if (boardState[selectedCol + selectedRow - i][i] == 0) {
                                        trapTargets[pathCount][0] = selectedCol + selectedRow - i;
                                        trapTargets[pathCount++][1] = i;
                                    }
                                } else if (i % 2 != selectedCol % 2 && boardState[selectedCol + selectedRow - i][i] == 0 || i % 2 == selectedCol % 2 && boardState[selectedCol + selectedRow - i][i] != 0) {
                                    pathClear = false;
                                    System.out.println("\u635e\u8721 1");
                                    return false;
                                }
                            }
                        }
                    } else if (cursorCol == selectedCol - 1 && boardState[cursorRow3][cursorCol] == 0) {
                        trapTargets[pathCount][0] = selectedRow + 1;
                        trapTargets[pathCount++][1] = selectedCol - 1;
                    } else {
                        // E.g. tryTrapMove pattern 0 moves (0,2) to (2,0): i = 1 reads (1,1),
                        // which must be occupied, and i = 0 reads (2,0), which is empty and
                        // recorded.
                        for (int i = selectedCol - 1; i >= cursorCol; i--) {
                            if (i % 2 != selectedCol % 2 && boardState[selectedCol + selectedRow - i][i] != 0 || i % 2 == selectedCol % 2 && boardState[selectedCol + selectedRow - i][i] == 0) {
                                if (boardState[selectedCol + selectedRow - i][i] == 0) {
                                    trapTargets[pathCount][0] = selectedCol + selectedRow - i;
                                    trapTargets[pathCount++][1] = i;
                                }
                            } else if (i % 2 != selectedCol % 2 && boardState[selectedCol + selectedRow - i][i] == 0 || i % 2 == selectedCol % 2 && boardState[selectedCol + selectedRow - i][i] != 0) {
                                pathClear = false;
                                System.out.println("\u635e\u8721 2");
                                return false;
                            }
                        }
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * 绘制背景（背景图/地图瓦片/装饰元素/等）。
     */
    public void drawBackground() {
        // Paints the static scene: a 22-pixel tiled floor of image 9, two sets of decorations at
        // fixed offsets from the board's top-left (centerX - 108, top of image 0), strips along
        // the four edges, the board halves and a marker under every cell. Anchor 20 is TOP|LEFT,
        // 24 TOP|RIGHT, 36 BOTTOM|LEFT and 33 BOTTOM|HCENTER in the MIDP Graphics constants.
        int[][] dec1 = {{9, -47}, {100, -51}, {75, -30}, {195, 16}, {20, 129}, {-5, 149}, {22, 151}, {37, 188}, {159, 199}};
        int[][] dec2 = {{132, -55}, {91, -31}, {27, -27}, {153, -7}, {47, -6}, {188, -5}, {15, 167}, {159, 178}, {182, 200}, {36, 212}};

        // The <= bound draws one tile past the edge so a size not divisible by 22 is still
        // covered; e.g. width 240 gives 240 / 22 = 10, so tiles 0 to 10 reach x 242.
        for (int x = 0; x <= screenWidth / 22; x++) {
            for (int y = 0; y <= screenHeight / 22; y++) {
                graphics.drawImage(game.sanghiImages[9], x * 22, y * 22, 20);
            }
        }

        for (int i = 0; i < 9; i++) {
            graphics.drawImage(game.sanghiImages[10], centerX - 108 + dec1[i][0], centerY - game.sanghiImages[0].getHeight() / 2 + dec1[i][1], 20);
        }

        for (int i = 0; i < 10; i++) {
            graphics.drawImage(game.sanghiImages[8], centerX - 108 + dec2[i][0], centerY - game.sanghiImages[0].getHeight() / 2 + dec2[i][1], 20);
        }

        for (int y = 0; y <= screenHeight / game.sanghiImages[2].getHeight(); y++) {
            graphics.drawImage(game.sanghiImages[2], 0, game.sanghiImages[2].getHeight() * y, 20);
        }

        for (int x = 0; x <= screenWidth / game.sanghiImages[3].getWidth(); x++) {
            graphics.drawImage(game.sanghiImages[3], game.sanghiImages[3].getWidth() * x, 0, 20);
        }

        for (int y = 0; y <= screenHeight / game.sanghiImages[4].getHeight(); y++) {
            graphics.drawImage(game.sanghiImages[4], screenWidth, game.sanghiImages[2].getHeight() * y, 24);
        }

        for (int x = 0; x <= screenWidth / game.sanghiImages[5].getWidth(); x++) {
            graphics.drawImage(game.sanghiImages[5], game.sanghiImages[5].getWidth() * x, screenHeight, 36);
        }

        // Image 0 is right-anchored and image 1 left-anchored at centerX, so the two halves meet
        // on the centre line.
        graphics.drawImage(game.sanghiImages[6], screenWidth, 0, 24);
        graphics.drawImage(game.sanghiImages[0], centerX, centerY - game.sanghiImages[0].getHeight() / 2, 24);
        graphics.drawImage(game.sanghiImages[1], centerX, centerY - game.sanghiImages[1].getHeight() / 2, 20);
        graphics.drawImage(game.sanghiImages[11], centerX - 108 + 17, centerY - game.sanghiImages[0].getHeight() / 2 - 4, 20);
        graphics.drawImage(game.sanghiImages[12], centerX + 62, centerY - game.sanghiImages[1].getHeight() / 2 + 146, 20);

        // One marker per cell at its pointOffsets position; drawPieces draws the goal marks at the
        // same spot for side 2's start cells.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                game.drawImageClip(game.sanghiImages[29], centerX + pointOffsets[row][col][0] - 2 - 10, centerY + pointOffsets[row][col][1] + 2 + 5 - 12, 0, 0, 20, 12);
            }
        }

    }

    /**
     * 绘制棋盘界面。
     */
    public void drawBoard() {
        // Draws side slots, highlights for reachable cells, the pieces, the selection marker and
        // finally the cursor, so the cursor ends on top.
        drawSlots(turnRole - 1);
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (highlightFlags[row][col]) {
                    graphics.drawImage(game.sanghiImages[27], centerX + pointOffsets[row][col][0] - 1, centerY + pointOffsets[row][col][1] + 5, 33);
                }
            }
        }

        drawPieces();

        // The selection marker follows the cursor while side 1 has a selection; during stage 10 it
        // disappears after frame 2, when the piece is drawn at the target.
        if (selectedCol > -1 && turnRole == 1 && (tutorialStage != 10 || stageFrame <= 2)) {
            graphics.drawImage(game.sanghiImages[30], centerX + pointOffsets[cursorRow3][cursorCol][0] - 13 + 2 - 1, centerY + pointOffsets[cursorRow3][cursorCol][1] - 6 - 51 + 48 - 20 + 5, 20);
        }

        if (turnRole == 1 && gameMode == 0 && tutorialStage != 7) {
            // getIdleFrame(4) / 2 * 2 rounds the bob offset down to an even number of pixels, e.g.
            // 3 gives 2.
            graphics.drawImage(game.sanghiImages[28], centerX + pointOffsets[cursorRow3][cursorCol][0] - 13 + 2, centerY + pointOffsets[cursorRow3][cursorCol][1] - 6 - 51 + getIdleFrame(4) / 2 * 2, 20);
        }
        // gameMode 1 draws side 2's cursor with image 36 and side 1's with image 28; in gameMode 0
        // no cursor is drawn on side 2's turn.
        if (gameMode == 1 && turnRole == 2) {
            graphics.drawImage(game.sanghiImages[36], centerX + pointOffsets[cursorRow3][cursorCol][0] - 13 + 2, centerY + pointOffsets[cursorRow3][cursorCol][1] - 6 - 51 + getIdleFrame(4) / 2 * 2, 20);
        }
        if (gameMode == 1 && turnRole == 1) {
            graphics.drawImage(game.sanghiImages[28], centerX + pointOffsets[cursorRow3][cursorCol][0] - 13 + 2, centerY + pointOffsets[cursorRow3][cursorCol][1] - 6 - 51 + getIdleFrame(4) / 2 * 2, 20);
        }

    }

    /**
     * 绘制棋子。
     */
    public void drawPieces() {
        // In gameMode 0 on side 1's turn, marks side 2's six start cells, the cells side 1 has to
        // fill.
        if (gameMode == 0 && turnRole == 1) {
            for (int i = 0; i < 6; i++) {
                game.drawImageClip(game.sanghiImages[29], centerX + pointOffsets[startCells[0][i][0]][startCells[0][i][1]][0] - 2 - 10, centerY + pointOffsets[startCells[0][i][0]][startCells[0][i][1]][1] + 2 + 5 - 12, 21, 0, 20, 12);
            }
        }

        System.out.println("movech ==========> " + selectedPiece);
        // One pass draws player piece i and opponent piece i together. A selected player piece
        // that is the moving piece (selectedPiece) is skipped because drawAnimations draws it.
        for (int i = 0; i < 6; i++) {
            if (selectedRow == piecePositions[0][i][0] && selectedCol == piecePositions[0][i][1]) {
                if (i != selectedPiece) {
                    graphics.drawImage(game.sanghiImages[22], centerX + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][0] - 2, centerY + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][1] + 2, 33);
                    if (turnRole == 1) {
                        graphics.drawImage(game.sanghiImages[32], centerX + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][0] - 2, centerY + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][1] + 4, 33);
                    }
                }
            } else if (clipPiece >= 0 && clipPiece < 6 && i == clipPiece) {
                // The idle clip shows one 18x26 frame of image 23 by shifting the image left by
                // clipFrame * 18 inside the clip rectangle.
                graphics.setClip(centerX + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][0] - 2 - 8, centerY + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][1] + 2 - game.sanghiImages[23].getHeight(), 18, 26);
                graphics.drawImage(game.sanghiImages[23], centerX + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][0] - 2 - 8 - clipFrame * 18, centerY + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][1] + 2, 36);
                // The clip is reset to the full screen at once so later drawing is not cut off.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                graphics.drawImage(game.sanghiImages[22], centerX + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][0] - 2, centerY + pointOffsets[piecePositions[0][i][0]][piecePositions[0][i][1]][1] + 2, 33);
            }

            // The opponent piece animated by stage 12 or 13 is skipped for the same reason.
            if (animPiece != i || (tutorialStage != 12 && tutorialStage != 13)) {
                if (selectedRow == piecePositions[1][i][0] && selectedCol == piecePositions[1][i][1]) {
                    // A selected opponent piece is always drawn in gameMode 0, but otherwise only
                    // in stage 0, since stages 10 and 11 draw it moving.
                    if (gameMode == 0) {
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][0] - 2, centerY + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][1] + 2, 33);
                    } else if (tutorialStage == 0) {
                        graphics.drawImage(game.sanghiImages[25], centerX + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][0] - 2, centerY + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][1] + 2, 33);
                        if (turnRole == 2) {
                            graphics.drawImage(game.sanghiImages[33], centerX + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][0] - 2, centerY + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][1] + 2, 33);
                        }
                    }
                } else if (capturePending) {
                    // capturePending (from onSkillEnd) switches every unselected opponent piece to
                    // image 15.
                    graphics.drawImage(game.sanghiImages[15], centerX + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][0] - 2, centerY + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][1] + 2, 33);
                } else if (clipPiece >= 6 && clipPiece < 12 && i == clipPiece - 6) {
                    // Opponent idle frames are 24x28, shifted by clipFrame * 24.
                    graphics.setClip(centerX + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][0] - 2 - 10, centerY + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][1] + 2 - game.sanghiImages[26].getHeight(), 24, 28);
                    graphics.drawImage(game.sanghiImages[26], centerX + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][0] - 2 - 10 - clipFrame * 24, centerY + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][1] + 2, 36);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.drawImage(game.sanghiImages[25], centerX + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][0] - 3, centerY + pointOffsets[piecePositions[1][i][0]][piecePositions[1][i][1]][1] + 4, 33);
                }
            }
        }

        // clipFrame counts draws; after frames 0 and 1 the clip ends and getResultCode may start
        // another.
        clipFrame++;
        if (clipFrame > 1) {
            clipPiece = -1;
        }

    }

    /**
     * 绘制对话框文本（逐字显示）。
     */
    public void drawDialogText() {
        // Typewriter text: each call draws dialogLines[dialogLine] up to dialogCharPos characters,
        // then reveals one more, stopping at dialogLength; handleTutorialKey completes a line or
        // moves on once it is complete.
        game.drawButton(10, screenHeight - game.boxImages[0].getHeight() - 68, screenWidth - 30, 70, 20, 0);
        // Left margin from the space left after 17 character widths, divided by 4 and clamped at
        // 0; e.g. screenWidth 240 and fontCharWidth 12 give (240 - 30 - 204) / 4 = 1, so text
        // starts at x 18.
        int textX = (screenWidth - 30 - 17 * GameCanvas.fontCharWidth) / 4;
        if (textX < 0) {
            textX = 0;
        }
        System.out.println(":::::" + dialogLines.length);
        game.drawWrappedString(graphics, dialogLines[dialogLine].substring(0, dialogCharPos), 10, 17, textX + 17, screenHeight - game.boxImages[0].getHeight() - 60, 0, 0);
        dialogCharPos++;
        // The clamp keeps substring within the line's length.
        if (dialogCharPos >= dialogLength) {
            dialogCharPos = dialogLength;
        }
    }

    /**
     * 绘制确认对话框。
     */
    public void drawConfirmDialog() {
        // Shared by stage 6 (leave the tutorial?) and stage 8 (restart the tutorial?); keyIgnored
        // reads 1 as yes and 2 as no for both.
        game.drawButton(10, screenHeight - game.boxImages[0].getHeight() - 58, 150, 56, 20, 0);
        graphics.setColor(0x000000);
        if (tutorialStage == 8) {
            graphics.drawString("重新开始教程吗?", 23, screenHeight - game.boxImages[0].getHeight() - 29 - 8 - 8, 20);
        } else {
            graphics.drawString("要退出教程吗?", 25, screenHeight - game.boxImages[0].getHeight() - 29 - 11 - 8, 20);
        }
        graphics.drawString("1.是 2.否", 25, screenHeight - game.boxImages[0].getHeight() - 12 - 11, 20);
    }

    /**
     * 渲染动画效果。
     */
    public void drawAnimations() {
        // Draws and advances the animation for tutorialStage, one frame per call, and commits
        // moves when they finish: 1 stone hint, 3 bounce, 4 dialog, 6 and 8 confirm, 10 and 11 a
        // move by the side to move with one or two landings, 12 and 13 an opponent move started by
        // startJumpAnim or startMoveAnim.
        switch (tutorialStage) {
            // Shows the stone icon at (hintRow, hintCol) for frames 0 to 10, then advances
            // lessonStep, hands the turn to side 2 and pauses with levelIndex 100, which
            // getResultCode lifts once shakeTicks passes 41.
            case 1:
                if (stageFrame < 11) {
                    game.drawStoneIcon(centerX + pointOffsets[hintRow][hintCol][0] - 5, centerY + pointOffsets[hintRow][hintCol][1] - 20, stageFrame);
                }
                stageFrame++;
                if (stageFrame > 10) {
                    lessonStep++;
                    setTurn(2);
                    levelIndex = 100;
                    setPaused(true);
                }
                break;
            case 2:
                // Stage 2 draws nothing and returns to idle at once.
                tutorialStage = 0;
                break;
            case 3:
                // stageFrame / 2 indexes a 5-entry table, and frames 0 to 8 give indices 0 to 4.
                graphics.drawImage(game.sanghiImages[20], 2 + bounceOffsets[0][stageFrame / 2], screenHeight - 1 - 23 - game.sanghiImages[20].getHeight(), 20);
                graphics.drawImage(game.sanghiImages[19], 2 + bounceOffsets[0][stageFrame / 2] + 19, screenHeight - 1 - 23 - game.sanghiImages[18].getHeight() + 22, 20);
                stageFrame++;
                if (stageFrame > 8) {
                    tutorialStage = 0;
                }
                break;
            case 4:
                drawDialogText();
                break;
            case 6:
            case 8:
                drawConfirmDialog();
                break;
            // Stage 10 frames: 0 draws sprite 21 or 24 (by turnRole) at the source with overlays,
            // 1-2 draw it 3 and 5 pixels higher, 3-4 draw it at the target moving down 5 pixels
            // per frame, 5-7 draw sprite 22 or 25 at the target with an effect on frames 5 and 6
            // and sound 11 on frame 5.
            case 10:
                switch (stageFrame) {
                    case 0:
                        graphics.drawImage(game.sanghiImages[21 + (turnRole - 1) * 3], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2 - 7, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 25, 33);
                        game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 25 + 14, 0, 0, 24, 11);
                        break;
                    case 1:
                    case 2:
                        graphics.drawImage(game.sanghiImages[21 + (turnRole - 1) * 3], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 3, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2 - 7, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 25 - 5, 33);
                        if (stageFrame == 1) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 25 + 14, 24, 0, 24, 11);
                        }
                        break;
                    case 3:
                    case 4:
                        graphics.drawImage(game.sanghiImages[21 + (turnRole - 1) * 3], centerX + pointOffsets[cursorRow3][cursorCol][0] - 2, centerY + pointOffsets[cursorRow3][cursorCol][1] + 2 - 3 + (stageFrame - 3) * 5, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[cursorRow3][cursorCol][0] - 2 - 7, centerY + pointOffsets[cursorRow3][cursorCol][1] + 2 - 25 - 5 + (stageFrame - 3) * 5, 33);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        graphics.drawImage(game.sanghiImages[22 + (turnRole - 1) * 3], centerX + pointOffsets[cursorRow3][cursorCol][0] - 2, centerY + pointOffsets[cursorRow3][cursorCol][1] + 2, 33);
                        if (stageFrame == 5) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[cursorRow3][cursorCol][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[cursorRow3][cursorCol][1] + 2 - 10, 0, 0, 24, 11);
                            playSound(11);
                        }
                        if (stageFrame == 6) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[cursorRow3][cursorCol][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[cursorRow3][cursorCol][1] + 2 - 10, 24, 0, 24, 11);
                        }
                        break;
                }

                stageFrame++;
                // After frame 7 the move commits to trapTargets[0], the only landing of a one-hop
                // move. A landing within one row and one column of the source is a step and costs
                // costTable[8], otherwise a jump costing costTable[6]; e.g. (0,2) to (0,3) differs
                // by 1, a step.
                if (stageFrame > 7) {
                    if (trapTargets[0][0] - piecePositions[turnRole - 1][selectedPiece][0] < 2 && trapTargets[0][1] - piecePositions[turnRole - 1][selectedPiece][1] < 2 && piecePositions[turnRole - 1][selectedPiece][0] - trapTargets[0][0] < 2 && piecePositions[turnRole - 1][selectedPiece][1] - trapTargets[0][1] < 2) {
                        addTime(costTable[8][levelBand]);
                    } else {
                        addTime(costTable[6][levelBand]);
                    }
                    // Source cleared and landing set to turnRole in boardState, and piecePositions
                    // moved to match.
                    boardState[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]] = 0;
                    boardState[trapTargets[0][0]][trapTargets[0][1]] = turnRole;
                    piecePositions[turnRole - 1][selectedPiece][0] = trapTargets[0][0];
                    piecePositions[turnRole - 1][selectedPiece][1] = trapTargets[0][1];

                    // Lesson 28 ends with a scripted stone hint on (1,3), where piece 4 has just
                    // landed.
                    if (lessonStep == 28 && isTutorial) {
                        lessonStep++;
                        hintRow = 1;
                        hintCol = 3;
                        hintFlag = 1;
                        resultIndex = 1;
                        tutorialStage = 1;
                        stageFrame = 0;
                        playSound(13);
                        break;
                    }

                    // Outside the tutorial, in gameMode 0 and when input is not locked, a 10%
                    // chance shows the stone hint at the landing cell instead of switching turns;
                    // stage 1 makes the switch when it ends.
                    if ((GameCanvas.randomRange(0, 100)) < 10 && !isTutorial && gameMode == 0 && !lockedInput) {
                        resultIndex = 1;
                        tutorialStage = 1;
                        hintRow = cursorRow3;
                        hintCol = cursorCol;
                        stageFrame = 0;
                        playSound(13);
                        hintFlag = 1;
                        break;
                    }
                    // Tutorial moves go back to the script (stage 5) without setTurn.
                    if (isTutorial) {
                        tutorialStage = 5;
                        break;
                    }
                    // Otherwise the turn passes to the other side.
                    if (turnRole == 1) {
                        setTurn(2);
                        break;
                    }
                    setTurn(1);
                    break;
                }
                break;
            // Stage 11 is stage 10 played twice: frames 0-7 hop to trapTargets[0] and frames 8-15
            // hop on to trapTargets[1], the two landings checkPath recorded for a four-cell jump.
            case 11:
                switch (stageFrame) {
                    case 0:
                        resultIndex = 1;
                        graphics.drawImage(game.sanghiImages[21 + (turnRole - 1) * 3], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2 - 7, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 25, 33);
                        game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 25 + 14, 0, 0, 24, 11);
                        break;
                    case 1:
                    case 2:
                        graphics.drawImage(game.sanghiImages[21 + (turnRole - 1) * 3], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 3, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2 - 7, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 25 - 5, 33);
                        if (stageFrame == 1) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]][1] + 2 - 25 + 14, 24, 0, 24, 11);
                        }
                        break;
                    case 3:
                    case 4:
                        graphics.drawImage(game.sanghiImages[21 + (turnRole - 1) * 3], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2 - 3 + (stageFrame - 3) * 5, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2 - 7, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2 - 25 - 5 + (stageFrame - 3) * 5, 33);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        graphics.drawImage(game.sanghiImages[22 + (turnRole - 1) * 3], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2, 33);
                        if (stageFrame == 5) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2 - 10, 0, 0, 24, 11);
                            playSound(11);
                        }
                        if (stageFrame == 6) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2 - 10, 24, 0, 24, 11);
                        }
                        break;
                    case 8:
                        resultIndex = 1;
                        graphics.drawImage(game.sanghiImages[21 + (turnRole - 1) * 3], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2 - 7, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2 - 25, 33);
                        game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2 - 25 + 14, 0, 0, 24, 11);
                        break;
                    case 9:
                    case 10:
                        graphics.drawImage(game.sanghiImages[21 + (turnRole - 1) * 3], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2 - 3, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2 - 7, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2 - 25 - 5, 33);
                        if (stageFrame == 9) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[trapTargets[0][0]][trapTargets[0][1]][1] + 2 - 25 + 14, 24, 0, 24, 11);
                        }
                        break;
                    case 11:
                    case 12:
                        graphics.drawImage(game.sanghiImages[21 + (turnRole - 1) * 3], centerX + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][0] - 2, centerY + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][1] + 2 - 3 + (stageFrame - 11) * 5, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][0] - 2 - 7, centerY + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][1] + 2 - 25 - 5 + (stageFrame - 11) * 5, 33);
                        break;
                    case 13:
                    case 14:
                    case 15:
                        graphics.drawImage(game.sanghiImages[22 + (turnRole - 1) * 3], centerX + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][0] - 2, centerY + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][1] + 2, 33);
                        if (stageFrame == 13) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][1] + 2 - 10, 0, 0, 24, 11);
                            playSound(11);
                        }
                        if (stageFrame == 14) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[trapTargets[1][0]][trapTargets[1][1]][1] + 2 - 10, 24, 0, 24, 11);
                        }
                        break;
                }

                stageFrame++;
                // The move commits straight to trapTargets[1] with cost costTable[7];
                // trapTargets[0] is never written to the board. The stone-hint chance here is 20%.
                if (stageFrame > 15) {
                    addTime(costTable[7][levelBand]);
                    boardState[piecePositions[turnRole - 1][selectedPiece][0]][piecePositions[turnRole - 1][selectedPiece][1]] = 0;
                    boardState[trapTargets[1][0]][trapTargets[1][1]] = turnRole;
                    piecePositions[turnRole - 1][selectedPiece][0] = trapTargets[1][0];
                    piecePositions[turnRole - 1][selectedPiece][1] = trapTargets[1][1];

                    if (GameCanvas.randomRange(0, 100) < 20 && !isTutorial && gameMode == 0 && !lockedInput) {
                        resultIndex = 1;
                        tutorialStage = 1;
                        hintRow = cursorRow3;
                        hintCol = cursorCol;
                        stageFrame = 0;
                        playSound(13);
                        hintFlag = 1;
                        break;
                    }
                    // In the tutorial the script resumes with turnRole 2.
                    if (isTutorial) {
                        turnRole = 2;
                        tutorialStage = 5;
                        break;
                    }
                    if (turnRole == 1) {
                        setTurn(2);
                        break;
                    }
                    setTurn(1);
                    break;
                }
                break;
            // Stage 12: one hop of opponent piece animPiece to animTargets[1], with the same frame
            // timing as stage 10 but sprites 24 and 25.
            case 12:
                switch (stageFrame) {
                    case 0:
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[piecePositions[turnRole - 1][animPiece][0]][piecePositions[turnRole - 1][animPiece][1]][0] - 2, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[piecePositions[turnRole - 1][animPiece][0]][piecePositions[turnRole - 1][animPiece][1]][0] - 2 - 7, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 25, 33);
                        game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[piecePositions[turnRole - 1][animPiece][0]][piecePositions[turnRole - 1][animPiece][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 25 + 14, 0, 0, 24, 11);
                        break;
                    case 1:
                    case 2:
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][0] - 2, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 3, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][0] - 2 - 7, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 25 - 5, 33);
                        if (stageFrame == 1) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 25 + 14, 24, 0, 24, 11);
                        }
                        break;
                    case 3:
                    case 4:
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2 - 3 + (stageFrame - 3) * 5, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2 - 7, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2 - 25 - 5 + (stageFrame - 3) * 5, 33);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        graphics.drawImage(game.sanghiImages[25], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2, 33);
                        if (stageFrame == 5) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2 - 10, 0, 0, 24, 11);
                        }
                        if (stageFrame == 6) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2 - 10, 24, 0, 24, 11);
                        }
                        break;
                }

                stageFrame++;
                // After frame 7 the move commits; in the tutorial the landing cell gets 2
                // directly. The cursor ends on the landing cell, which the next script step relies
                // on.
                if (stageFrame > 7) {
                    playSound(11);
                    boardState[piecePositions[turnRole - 1][animPiece][0]][piecePositions[turnRole - 1][animPiece][1]] = 0;
                    if (isTutorial) {
                        boardState[animTargets[1][0]][animTargets[1][1]] = 2;
                    } else {
                        boardState[animTargets[1][0]][animTargets[1][1]] = turnRole;
                    }

                    cursorRow3 = piecePositions[turnRole - 1][animPiece][0] = animTargets[1][0];
                    cursorCol = piecePositions[turnRole - 1][animPiece][1] = animTargets[1][1];
                    stageFrame++;

                    if (stageFrame > 1) {
                        if (isTutorial) {
                            turnRole = 1;
                            selectedCol = selectedRow = -1;
                            tutorialStage = 5;
                            break;
                        } else {
                            // Outside the tutorial the opponent's turn ends and side 1 moves.
                            screenId = SCREEN_PLAY;
                            setTurn(1);
                        }
                    }
                }
                break;
            // Stage 13: two hops for a four-cell move, first to the midpoint animTargets[0]
            // (frames 0-7), then to animTargets[1] (frames 8-15); only the final cell changes
            // boardState.
            case 13:
                switch (stageFrame) {
                    case 0:
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][0] - 2, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][0] - 2 - 7, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 25, 33);
                        game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 25 + 14, 0, 0, 24, 11);
                        break;
                    case 1:
                    case 2:
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][0] - 2, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 3, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][0] - 2 - 7, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 25 - 5, 33);
                        if (stageFrame == 1) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]][1] + 2 - 25 + 14, 24, 0, 24, 11);
                        }
                        break;
                    case 3:
                    case 4:
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2 - 3 + (stageFrame - 3) * 5, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2 - 7, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2 - 25 - 5 + (stageFrame - 3) * 5, 33);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        graphics.drawImage(game.sanghiImages[25], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2, 33);
                        if (stageFrame == 5) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2 - 10, 0, 0, 24, 11);
                            playSound(11);
                        }
                        if (stageFrame == 6) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2 - 10, 24, 0, 24, 11);
                        }
                        break;
                    case 8:
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2 - 7, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2 - 25, 33);
                        game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2 - 25 + 14, 0, 0, 24, 11);
                        break;
                    case 9:
                    case 10:
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2 - 3, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2 - 7, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2 - 25 - 5, 33);
                        if (stageFrame == 9) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[animTargets[0][0]][animTargets[0][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[animTargets[0][0]][animTargets[0][1]][1] + 2 - 25 + 14, 24, 0, 24, 11);
                        }
                        break;
                    case 11:
                    case 12:
                        graphics.drawImage(game.sanghiImages[24], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2 - 3 + (stageFrame - 11) * 5, 33);
                        graphics.drawImage(game.sanghiImages[35], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2 - 7, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2 - 25 - 5 + (stageFrame - 11) * 5, 33);
                        break;
                    case 13:
                    case 14:
                    case 15:
                        graphics.drawImage(game.sanghiImages[25], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2, 33);
                        if (stageFrame == 13) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2 - 10, 0, 0, 24, 11);
                            playSound(11);
                        }
                        if (stageFrame == 14) {
                            game.drawImageClip(game.sanghiImages[34], centerX + pointOffsets[animTargets[1][0]][animTargets[1][1]][0] - 2 - 7 - 19 + 14, centerY + pointOffsets[animTargets[1][0]][animTargets[1][1]][1] + 2 - 10, 24, 0, 24, 11);
                        }
                        break;
                }

                stageFrame++;
                // Commits from the piece's cell to animTargets[1], puts the cursor there and hands
                // the turn to side 1.
                if (stageFrame > 15) {
                    boardState[piecePositions[1][animPiece][0]][piecePositions[1][animPiece][1]] = 0;
                    boardState[animTargets[1][0]][animTargets[1][1]] = turnRole;

                    cursorRow3 = piecePositions[1][animPiece][0] = animTargets[1][0];
                    cursorCol = piecePositions[1][animPiece][1] = animTargets[1][1];
                    screenId = SCREEN_PLAY;
                    setTurn(1);
                }
                break;
        }

    }

    /**
     * 处理教程按键输入（阶段4）。
     */
    public int handleTutorialKey(int key) {
        // Handles keys while the tutorial dialog (stage 4) is up and always returns 100. Key 1
        // opens the exit confirm; fire or 5 first completes a half-typed line, and a press on a
        // complete line moves to the next line and lesson step.
        if (tutorialStage != 4) {
            return 100;
        }

        switch (key) {
            case KEY_1:
                tutorialStage = 6;
                break;
            case KEY_FIRE:
            case KEY_5:
                if (dialogCharPos == dialogLength) {

                    // Each completed line advances lessonStep by one; steps 2, 11, 18 and 25 hand
                    // control to the script (stage 5) for a player demo move.
                    dialogCharPos = 0;
                    lessonStep++;
                    dialogLine++;

                    if (dialogLine > (dialogLines.length - 1)) {
                        dialogLine = 0;
                        lessonStep = 32;
                    }

                    // dialogLength comes from the new line, and dialogCharPos was reset to 0, so
                    // typing restarts.
                    dialogLength = dialogLines[dialogLine].length();

                    switch (lessonStep) {
                        case 2:
                        case 11:
                        case 18:
                        case 25:
                            tutorialStage = 5;
                            break;
                        case 32:
                            tutorialStage = 8;
                            break;
                    }

                    return 100;
                }
                dialogCharPos = dialogLength;
                return 100;
            default:
                return 100;
        }

        return 100;
    }

    /**
     * 进入吃子状态。
     */
    public void onSkillEnd() {
        // Grants side 1 one extra turn: the next setTurn(2) becomes another side 1 turn, and
        // capturePending changes how opponent pieces are drawn until a later switch. tutorialStage
        // 0 ends whatever was shown.
        extraTurnPending = true;
        capturePending = true;
        skillEndTime = System.currentTimeMillis();
        tutorialStage = 0;
    }

    /**
     * 处理玩家按键输入。
     */
    public int keyIgnored(int key) {
        // Main key handler, returning 100 except 0 after leaving the tutorial. Checks run in a
        // fixed order: busy stages, reset and result screens, soft keys, tutorial dialog and
        // confirms, then cursor moves and selection. Outside the tutorial, keys are ignored on the
        // play screen while any stage is active, so no input lands mid-animation.
        if (tutorialStage != 0 && screenId == SCREEN_PLAY && !isTutorial) {
            return 100;
        }

        // In the tutorial only the dialog (4) and the two confirms (6, 8) take keys; demo moves
        // run without input.
        if (isTutorial && tutorialStage != 4 && tutorialStage != 6 && tutorialStage != 8) {
            return 100;
        }

        // On the reset screen, or the result screen in gameMode 1, fire, 5 or soft-left start a
        // new round with side 1 as the current role.
        if ((screenId == SCREEN_RESET) || ((screenId == SCREEN_RESULT) && (gameMode == 1))) {
            if ((key == KEY_5) || (key == KEY_FIRE) || (key == KEY_SOFT_LEFT)) {
                turnRole = 1;
                resetBoard();
            }
            return 100;
        }

        if (screenId == SCREEN_RESULT) {
            // On the result screen in gameMode 0, fire or 5 restarts only when roundResult is 0.
            if ((gameMode == 0) && (roundResult == 0) && ((key == KEY_FIRE) || (key == KEY_5))) {
                turnRole = 1;
                resetBoard();
            }
            return 100;
        }

        // On the play screen outside the tutorial, soft-left opens the menu and soft-right the
        // pause picture, in gameMode 0 only on side 1's turn.
        if ((screenId == SCREEN_PLAY) && (key == KEY_SOFT_LEFT) && !isTutorial && ((turnRole == 1 && gameMode == 0) || (gameMode == 1))) {
            setState(SCREEN_MENU);
            return 100;
        }

        if ((screenId == SCREEN_PLAY) && (key == KEY_SOFT_RIGHT) && !isTutorial && ((turnRole == 1 && gameMode == 0) || (gameMode == 1))) {
            setState(SCREEN_PAUSE_PICTURE);
            return 100;
        }

        // In the tutorial dialog soft-right opens the exit confirm, like key 1 in
        // handleTutorialKey.
        if (isTutorial && key == KEY_SOFT_RIGHT && tutorialStage == 4) {
            tutorialStage = 6;
            return 100;
        }

        if (tutorialStage == 4) {
            handleTutorialKey(key);
            return 100;
        }

        // Exit confirm: 1 leaves the tutorial and returns 0 after exitToMenu drops the dialog
        // lines; 2 goes back to the dialog.
        if (tutorialStage == 6) {
            if (key == KEY_1) {
                exitToMenu();
                dialogCharPos = 0;
                GameScreen.screenPreviousState = 11;
                return 0;
            }
            if (key == KEY_2) {
                tutorialStage = 4;
            }
            return 100;
        }

        // Restart confirm: 1 restarts through resetBoard, which reopens the dialog at step 0; 2
        // leaves.
        if (tutorialStage == 8) {
            if (key == KEY_2) {
                exitToMenu();
                dialogCharPos = 0;
                GameScreen.screenPreviousState = 11;
                return 0;
            }
            if (key == KEY_1) {
                resetBoard();
            }
            return 100;
        }

        // In gameMode 0 the board ignores keys on the AI's turn.
        if (turnRole == 2 && gameMode == 0) {
            return 100;
        }

        // Keys 3 and 7 move the column index and 9 and 1 the row index, clamped to 0..4; given
        // pointOffsets these are the four diagonal directions on screen.
        if (key == KEY_3) {
            cursorCol++;
            if (cursorCol > 4) {
                cursorCol = 4;
            }
        } else if (key == KEY_7) {
            cursorCol--;
            if (cursorCol < 0) {
                cursorCol = 0;
            }
        } else if (key == KEY_9) {
            cursorRow3++;
            if (cursorRow3 > 4) {
                cursorRow3 = 4;
            }
        } else if (key == KEY_1) {
            cursorRow3--;
            if (cursorRow3 < 0) {
                cursorRow3 = 0;
            }
        } else if (key == KEY_RIGHT || key == KEY_6) {
            // Right and left move the column and spill into the next or previous row at the edge,
            // e.g. right from (1,4) goes to (2,4).
            if (cursorCol < 4) {
                cursorCol++;
            } else if (cursorRow3 < 4) {
                cursorRow3++;
            }
        } else if (key == KEY_LEFT || key == KEY_4) {
            if (cursorCol > 0) {
                cursorCol--;
            } else if (cursorRow3 > 0) {
                cursorRow3--;
            }
        } else if (key == KEY_DOWN || key == KEY_8) {
            // Down and up move along the anti-diagonal, (row + 1, column - 1) and back, straight
            // down or up on screen and the axis checkPath case 2 handles; at an edge they do
            // nothing.
            if (cursorCol != 0 && cursorRow3 != 4) {
                cursorRow3++;
                cursorCol--;
            }
        } else if (key == KEY_UP || key == KEY_2) {
            if (cursorRow3 != 0 && cursorCol != 4) {
                cursorRow3--;
                cursorCol++;
            }
        } else if (key == KEY_POUND) {
            // # uses a skill charge in gameMode 0 outside the tutorial; the count is lowered and
            // clamped at 0 even when it was already 0.
            if (isTutorial) {
                return 100;
            }
            if (gameMode == 1) {
                return 100;
            }
            if (skillCharges > 0) {
                toggleSkill();
            }
            skillCharges--;
            if (skillCharges < 0) {
                skillCharges = 0;
            }
        } else if (key == KEY_FIRE || key == KEY_5) {
            // Fire clears selectedPiece, then buzzes on the selected cell, selects an own piece
            // when nothing is selected, and otherwise lets selectPiece try the move or reselect.
            if (selectedPiece > -1) {
                selectedPiece = -1;
            }

            if (cursorRow3 == selectedRow && cursorCol == selectedCol) {
                vibrate(100);
                playSound(8);
                return 100;
            }

            // computeHighlights needs the cursor on the piece, which holds here since the
            // selection was just copied from the cursor.
            if (boardState[cursorRow3][cursorCol] == turnRole && selectedCol == -1) {
                playSound(10);
                selectedCol = cursorCol;
                selectedRow = cursorRow3;
                computeHighlights();
                return 100;
            }

            selectPiece();
        }

        return 100;
    }

    /**
     * 选择并移动棋子。
     */
    public void selectPiece() {
        // Tries to move the selected piece to the cursor: an empty cell on the same column, row or
        // anti-diagonal is checked with checkPath, an own piece becomes the new selection, and
        // anything else buzzes. A legal move starts stage 10 (one landing) with 5 points or stage
        // 11 (two landings) with 10.
        boolean canMove = false;

        for (int i = 0; i < 5; i++) {
            trapTargets[i][0] = -1;
            trapTargets[i][1] = -1;
        }

        // With no selection (selectedRow -1) nothing is tested and the buzz plays.
        if (selectedRow != -1 && boardState[cursorRow3][cursorCol] == 0) {
            if (cursorCol == selectedCol) {
                canMove = checkPath(1);
            } else if (cursorRow3 == selectedRow) {
                canMove = checkPath(0);
            } else if (cursorCol + cursorRow3 == selectedCol + selectedRow) {
                canMove = checkPath(2);
            }
        } else if (selectedRow != -1 && boardState[cursorRow3][cursorCol] == turnRole) {
            playSound(10);
            selectedCol = cursorCol;
            selectedRow = cursorRow3;
            computeHighlights();
            return;
        }

        // The moving piece is found by matching the source cell in turnRole's piece list;
        // drawPieces hides it while drawAnimations draws it.
        if (canMove) {
            for (int i = 0; i < 6; i++) {
                if (piecePositions[turnRole - 1][i][0] == selectedRow && piecePositions[turnRole - 1][i][1] == selectedCol) {
                    playerTurnFlag = false;
                    selectedPiece = i;
                    // trapTargets[1] holds a cell only when checkPath recorded two landings, e.g.
                    // a jump from column 0 to column 4.
                    if (trapTargets[1][0] >= 0) {
                        addScore(10);
                        tutorialStage = 11;
                    } else {
                        addScore(5);
                        tutorialStage = 10;
                    }
                    stageFrame = 0;
                }
            }
        } else {
            vibrate(100);
            playSound(8);
        }
    }

    /**
     * 释放资源。
     */
    public void exitToMenu() {
        // Drops the background and dialog text when the tutorial is left; drawDialogText and
        // handleTutorialKey must not run again until dialogLines is reloaded.
        background = null;
        dialogLines = null;
    }
}
