/*
 * Runs the in-game screen of a round-based game on a MIDP canvas. It keeps a sub-screen id (round
 * intro, start banner, play, result, pause menu, pause picture, saving, help, settings), draws
 * that sub-screen in paint and sends each key to the handler for the current screen. The
 * constructor picks a mode index from the canvas scene. updateDifficulty sets the round limit,
 * hint and level band, and updateProgress runs the countdown bar until time-up calls finishRound.
 * A win flows from finishRound through resetRound's payout maths into the result animations, whose
 * counting phase calls commitScore to store best scores and ranks in SaveManager slots. Animation
 * pacing comes from tick counters that updateTimers advances on wall-clock intervals and that the
 * get*Frame methods read modulo a frame count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen2 {
    /**
     * Negative codes are the device key codes for the direction keys, fire and the two soft keys;
     * the handlers compare incoming key codes with them directly.
     */
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    /**
     * Digit, star and pound codes equal the ASCII characters of those keys, which is how MIDP
     * reports keypad keys.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    public static final byte PAGE_SIZE = 8;
    public static final byte STATE_PLAY = 1;
    public static final byte STATE_PAUSE = 2;
    public static final byte STATE_OVER = 3;
    public static final byte STATE_WIN = 5;
    public static final byte STATE_LOSE = 7;
    public static final byte STATE_RETRY = 8;
    public static final byte STATE_CLEAR = 9;
    public static final byte STATE_MENU = 10;
    /**
     * Single-bit masks from bit 15 down to bit 2. BIT_MASKS lists them highest first, so entry i
     * holds 1 << (15 - i); for example, entry 13 is 4.
     */
    public static final int BIT_15 = 32768;
    public static final int BIT_14 = 16384;
    public static final int BIT_13 = 8192;
    public static final int BIT_12 = 4096;
    public static final int BIT_11 = 2048;
    public static final int BIT_10 = 1024;
    public static final int BIT_9 = 512;
    public static final int BIT_8 = 256;
    public static final int BIT_7 = 128;
    public static final int BIT_6 = 64;
    public static final int BIT_5 = 32;
    public static final int BIT_4 = 16;
    public static final int BIT_3 = 8;
    public static final int BIT_2 = 4;
    public static final int[] BIT_MASKS = { BIT_15, BIT_14, BIT_13, BIT_12, BIT_11, BIT_10, BIT_9, BIT_8, BIT_7, BIT_6, BIT_5, BIT_4, BIT_3, BIT_2};
    /**
     * Sub-screen ids kept in screenId. setState, paint and handleKey branch on them. Smaller codes
     * such as 1, 2 and 3 are also passed to setState by the tutorial and help paths.
     */
    public static final byte SCREEN_ROUND_INTRO = 120;
    public static final byte SCREEN_ROUND_START = 121;
    public static final byte SCREEN_RESULT = 122;
    public static final byte SCREEN_MENU = 100;
    public static final byte SCREEN_SAVING = 111;
    public static final byte SCREEN_PLAY = 101;
    public static final byte SCREEN_HELP = 102;
    public static final byte SCREEN_SETTINGS = 103;
    public static final byte SCREEN_STARTUP = 104;
    public static final byte SCREEN_WAIT_KEY = 105;
    public static final byte SCREEN_RESET = 106;
    public static final byte SCREEN_ENTER_SCORE = 107;
    public static final byte SCREEN_PAUSE_PICTURE = 108;
    /**
     * Values of gameMode, which the constructor copies from GameScreen.selectedGameMode. Versus
     * mode skips addScore and the score bar, and uses the four-row pause menu.
     */
    public static final byte GAME_MODE_NORMAL = 0;
    public static final byte GAME_MODE_VERSUS = 1;
    public static final byte OPTION_OFF = 0;
    public static final byte OPTION_ON = 1;
    /**
     * Stage number shared by every instance. It indexes the rows of stageUnlockTable and selects
     * the 10% payout changes, the 50-second limit and the extra bonus.
     */
    static int stage;
    /**
     * 1 while settings are open from the pause menu and 0 otherwise. Leaving the pause picture
     * restarts music only when it is 0.
     */
    static int settingsFlag = 0;
    /**
     * Screen metrics and the drawing target shared by all drawing methods; they must be set before
     * paint runs.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Graphics graphics;
    long startTime;
    /**
     * Animation ticks. updateTimers advances blink every 400 ms, pulse, wobble and turn every 100
     * ms, and spin and shake every 50 ms; idleTicks moves only through tickIdle. Each one wraps to
     * 0 after passing 20000.
     */
    public int idleTicks;
    public int blinkTicks;
    public int pulseTicks;
    public int spinTicks;
    public int wobbleTicks;
    public int shakeTicks;
    public int turnTicks;
    /**
     * Time of each counter's last tick. A value of 0 means not started, and updateTimers seeds it
     * with the current time on its first call.
     */
    public long blinkStamp;
    public long pulseStamp;
    public long spinStamp;
    public long wobbleStamp;
    public long shakeStamp;
    /**
     * Static count of normal-mode wins, so it carries over to new screen instances. It picks the
     * level band, the base payout, the multiplier and the stage number drawn in the intro.
     */
    public static int playCount;
    /**
     * Consecutive wins, reset by any loss. At five or more, the end of the result screen sets
     * isOverdue instead of handing off.
     */
    public int winStreak;
    public boolean active;
    public boolean locked;
    public int level;
    public int itemCount;
    public int selectedIndex;
    /**
     * When set, commitScore doubles the round payout before adding it to the score.
     */
    public boolean doubleBonus;
    public static final byte MODE_THREE = 3;
    GameCanvas canvas;
    int menuIndex;
    /**
     * Current sub-screen, written first thing by setState.
     */
    int screenId;
    /**
     * When non-zero, resuming from the pause menu or pause picture goes to this screen instead of
     * straight back to play.
     */
    int pendingScreen;
    String[] helpText;
    /**
     * Result phase. 1 to 3 are the win sequence (round end, base payout, coin count), 7 to 9 are
     * the loss sequence, and 10 is the stage-12 loss that spends bonusCount.
     */
    int resultState;
    int cachedFlag;
    /**
     * While true, key code 8 on the play screen goes to keyIgnored instead of opening the pause
     * menu. The versus time-up path clears it.
     */
    boolean confirmExit = false;
    /**
     * In tutorial mode, the intro art, the play timer and the per-mode save marker are skipped,
     * and the score bar tracks bestScores instead of scores.
     */
    public static boolean isTutorial;
    /**
     * Set once the start banner hands over to play in updateTransition.
     */
    public static boolean introDone = false;
    public static final String[] menuLabels = {"继续游戏", "游戏说明", "环境设定", "返回菜单"};
    /**
     * Rows are stages and columns are mode indexes 0 to 5. A true entry gives the round one hint
     * and one skill charge in updateDifficulty; for example, stage 2 with mode index 1 gets a
     * hint, while rows 0, 7 to 10 and 12 give none.
     */
    public static final boolean[][] stageUnlockTable = {
                  {false, false, false, false, false, false},
                  { true, false, false, false, false, false},
                  {false,  true, false, false, false, false},
                  {false, false,  true, false, false, false},
                  {false, false, false,  true, false, false},
                  {false, false, false, false,  true, false},
                  {false, false, false, false, false,  true},
                  {false, false, false, false, false, false},
                  {false, false, false, false, false, false},
                  {false, false, false, false, false, false},
                  {false, false, false, false, false, false},
                  { true,  true,  true, false,  true,  true},
                  {false, false, false, false, false, false},
                  { true,  true,  true, false,  true,  true}
    };
    /**
     * Base payout by win count. computeBaseBonus reads index playCount clamped to the last entry,
     * so from playCount 20 on it stays at 1000.
     */
    public static final int[] scoreLevels = { 100, 150, 180, 200, 220, 250, 280, 300, 320, 350, 380, 400, 420, 450, 500, 600, 650, 700, 800, 900, 1000};
    public static final short[][] speedTable = {
            { 90,  90,  85,  85,  80,  80,  75,  75,  70,  70,  90,  90,  85,  85,  80,  80,  75,  75,  70,  70},
            { 60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60,  60},
            {  6,   6,   6,   6,   5,   5,   5,   4,   4,   4,   3,   3,   3,   3,   3,   3,   3,   3,   3,   3}
    };
    public static final byte[][] costTable = {
            {10,  7,  6,  5, 4},
            { 5,  4,  3,  2, 1},
            {10,  7,  6,  5, 4},
            {10,  8,  7,  6, 5},
            { 5,  4,  3,  2, 1},
            { 3,  3,  2,  2, 1},
            { 8,  6,  5,  4, 3},
            {10,  8,  6,  5, 4},
            { 6,  5,  4,  4, 2},
            {10,  6,  5,  4, 3},
            { 8,  5,  3,  2, 1},
            { 5,  4,  3,  2, 1}
    };
    /**
     * Multiplier on the seconds left, indexed by playCount and clamped to the last entry. For
     * example, playCount 10 with 12 seconds left gives a winPayout of 12 * 12 = 144 before the
     * stage change.
     */
    public static final byte[] multiplierTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 14, 16, 18, 20, 22, 25, 30, 40, 60, 80};
    /**
     * Highlighted pause-menu row: 0 to 4 in normal mode and 0 to 3 in versus mode.
     */
    int cursorRow;
    /**
     * 1 when the round has a hint. toggleSkill spends it.
     */
    int hasHint;
    int rankLevel;
    /**
     * Outcome stored by finishRound. 0 takes the win path and any other value takes the loss path;
     * drawVersusResult draws 3 with a single image.
     */
    int roundResult;
    /**
     * Versus image index drawn first on the result screen. The race comparison sets it to 0 on a
     * win and 1 on a loss.
     */
    int loseIndex;
    int winPayout;
    int basePayout;
    /**
     * Running score for the session. commitScore adds payouts to it, and the loss retry resets it
     * to 0.
     */
    private int score;
    int gameMode;
    /**
     * Persistent store. Slot 15 + 3 * modeIndex holds the best score, 16 + 3 * modeIndex the best
     * rank, 33 the sum of the six best scores, 8 + modeIndex a per-mode marker and 39 flag bits.
     */
    SaveManager saveStore;
    /**
     * Chosen from canvas.sceneId by the constructor. It offsets the save slots and picks the
     * stageUnlockTable column.
     */
    int modeIndex;
    boolean newRecord;
    int retryCount;
    /**
     * Time the result screen opened in normal mode. For the first 1000 ms after it, the right soft
     * key is ignored so a held key cannot skip the result.
     */
    long lastTapTime;
    public static final long PRESS_TIME_MS = 1000L;
    long inputTime;
    /**
     * Percent of the score added on each commitScore in normal mode.
     */
    int bonusRate;
    /**
     * Frame counter of the result animations. setResultState resets it to 0 each phase.
     */
    int animFrame;
    long pauseAccum;
    /**
     * Effective start of the play timer. Pauses, hint freezes and addTime move it forward, so
     * playElapsed leaves those spans out.
     */
    long playTime;
    /**
     * Freeze added when the pause overlay ends on level index 100. While it is non-zero,
     * updateProgress stops advancing playElapsed until it has elapsed since pauseTime.
     */
    public long hintTime;
    public long roundLimit;
    public static long totalTime;
    boolean loading;
    SoundManager sound;
    /**
     * Set at time-up. It hides the steady clock icon until updateTransition clears it for the next
     * round.
     */
    boolean roundOver;
    int extraCount;
    /**
     * The value 100 selects the pause overlay whose resume adds the 5-second freeze and whose
     * timer head blinks with the overlay.
     */
    int levelIndex;
    public static final byte LEVEL_LIMIT = 100;
    /**
     * True while setPaused(true) holds the round. The timer stops, and paint draws drawBottomBar.
     */
    boolean pauseActive;
    static boolean debugOn;
    public static final byte LEVEL_BAND_1 = 3;
    public static final byte LEVEL_BAND_2 = 6;
    public static final byte LEVEL_BAND_3 = 14;
    public static final byte LEVEL_BAND_4 = 20;
    boolean hasWon;
    boolean hasLost;
    boolean isDone;
    boolean isCancelled;
    boolean isLocked;
    boolean isOverdue;
    public static final int BONUS_THRESHOLD = 50000;
    long lastFrameTime;
    public static final long HOUR_MS = 3600000L;
    /**
     * Set for scene ids 10 to 50. The constructor then writes the mode marker, and handleKey lets
     * the left soft key end the round as a win while showingMenu is set.
     */
    boolean gameStarted;
    /**
     * On stage 12 a round starts with one bonus. The first loss spends it and shows resultState 10
     * without resetting or committing the score.
     */
    byte bonusCount;
    /**
     * 0 to 4, set from playCount against the LEVEL_BAND limits by updateDifficulty.
     */
    int levelBand;
    boolean showingMenu = false;
    /**
     * While true, the pause menu reacts only to 1 (quit) and 2 (close the prompt).
     */
    boolean quitConfirmShown;
    /**
     * Time the pause menu, pause picture or saving screen opened. Resuming adds the span since
     * then to playTime.
     */
    long pauseStart;
    boolean hasMinLoop;
    static byte labelMode = 1;
    static byte defaultLabelMode = 2;
    int loseCount;
    int hintIndex;
    /**
     * Set when a win reaches an unlock count; result phase 3 then draws the character panel.
     */
    boolean hasCharacter;
    Image[] charImages;
    /**
     * Number in the unlocked character's image path, set by checkCharacterUnlock.
     */
    byte charIndex;
    /**
     * Whole seconds left when the round was won; computeWinBonusAmount multiplies it into the win
     * payout.
     */
    int earnedBonus;
    /**
     * Intro positions indexed by spinTicks. Column 0 offsets the sliding banner from the right
     * edge and column 1 is the y of the stage label. The last rows repeat so the art settles
     * before the hand-over at tick 12.
     */
    public static final byte[][] introOffsets = {
      {-14,16},
      {-20,58},
      {-88,82},
      {-88,82},
      {-96,82},
      {-96,82},
      {-98,84},
      {-98,84},
      {-99,85},
      {-99,85},
      {-99,85},
      {-99,85},
      {-99,85}
    };
    /**
     * Start-banner x offsets indexed by spinTicks, one column for each of the four images drawn.
     * Fifteen rows cover ticks 0 to 14, the tick at which the banner hands over to play.
     */
    public static final byte[][] startOffsets = {
      {0,0,0,-26},
      {0,0,0,-26},
      {-4,2,0,-23},
      {-4,2,0,-23},
      {2,-9,0,-29},
      {2,-9,0,-29},
      {-3,-1,0,-24},
      {4,6,0,-30},
      {-1,0,0,-27},
      {4,-7,0,-31},
      {4,-7,0,-31},
      {4,-7,0,-31},
      {4,-7,0,-31},
      {4,-7,0,-31},
      {4,-7,0,-31},
    };
    boolean isFlashing;
    char[] inputChars;
    int slotIndex;
    int stageLeft;
    int stageRight;
    int stageTop;
    /**
     * y of the versus turn banner in the intro. It grows 15 pixels per paint up to a cap, and the
     * start banner resets it to 0.
     */
    int turnY;
    /**
     * Non-zero while the turn effect plays. handleKey ignores keys until drawTurnEffect clears it.
     */
    byte turnType;
    /**
     * True while the skill effect plays. Keys are ignored, and finishRound returns without acting.
     */
    boolean isSkillActive;
    /**
     * Score shown on the bar during the result sequence. It lags score so that the payout appears
     * on the bar only when counting reaches its end.
     */
    int roundScore;
    /**
     * True while the time-up clock animation plays. It is cleared after three pulse ticks.
     */
    boolean isFinishing;
    long finishTime;
    public static final long HALF_SECOND_MS = 500L;
    /**
     * Milliseconds of play counted so far, derived from playTime in updateProgress.
     */
    long playElapsed;
    /**
     * Start of the post-pause freeze, moved forward by later pauses so the freeze keeps its
     * length.
     */
    long pauseTime;
    /**
     * Timer-bar pixel last drawn. updateProgress clamps playElapsed against it.
     */
    int timerStep;
    int lastStep;
    int idleState = 0;
    long stepTime;
    boolean lowTimeWarned;
    boolean isAnimating;
    long lastAnimTime;
    int resultIndex;
    long lastInputTime;
    /**
     * Two frames of nine sparkles each. Each entry holds the image offset from getCharImages[2]
     * and the x and y relative to the panel corner, and getPulseFrame(2) picks the frame.
     */
    public static final byte[][][] sparkleTable = {
      {
        {  4, 13,  9},
        {  0, 36,  9},
        {  0,  1, 42},
        {  0, 77,106},
        {  8,  6, 71},
        {  6, 31, 59},
        {  6, 62, 31},
        {  2, 73, 10},
        { 10, 73, 82}
      },
      {
        {  1,  1, 62},
        {  1, 42, 27},
        {  7, 11,  3},
        {  7, 29, 95},
        {  7, 67, 51},
        {  5, 17, 34},
        {  3, 77, 29},
        {  9,  4, 87},
        { 11, 70,102}
      }
    };
    /**
     * Set once a loss animation has played through. The retry art then draws, and the fire and
     * soft keys act.
     */
    boolean retryShown;
    int failStreak;
    /**
     * Lets the new-record animation play its closing sound only once per round; the round intro
     * sets it again.
     */
    boolean pendingLoseSound = false;
    /**
     * Vertical offsets cycled over 7 frames by drawLoseFrame. Only non-negative entries draw, so
     * the first frame of each cycle hides the image.
     */
    int[] shakeOffsets = {-1, 2, 4, 7, 9, 12, 16};
    /**
     * setResultState(3) scans these thresholds from the top for the largest one below the total
     * payout, then takes the coin count one place higher in moneyTable. For example, 420 passes
     * 350 at index 2 and gives moneyTable[3] = 6 coins; totals of 100 or less keep 1 coin.
     */
    int[] scoreThresholds = {100, 200, 350, 500, 700, 850, 1000, 1200, 1350, 1500, 1700, 1850, 2000, 2150, 2350, 2500, 2650, 2850, 3000, 3150, 3400, 3650, 3800, 4000};
    int[] moneyTable = {1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48};
    int cursor = 0;
    /**
     * y offsets for the first five counting frames, giving a bounce that settles at entry 4.
     */
    int[] countBounceOffsets = {16, 8, 10, 9, 10};
    /**
     * Coin positions for drawMoneyCoins indexed by coin number. Each row of six sits 12 pixels
     * above the previous one, and 48 entries cover the largest moneyTable count.
     */
    public static final byte[][] layoutTable = {
            {  0,   0},
            { 15,   0},
            { 78,   4},
            { 93,   4},
            {  7,  -8},
            { 85,  -4},
            {  0, -12},
            { 15, -12},
            { 78,  -8},
            { 93,  -8},
            {  7, -20},
            { 85, -16},
            {  0, -24},
            { 15, -24},
            { 78, -20},
            { 93, -20},
            {  7, -32},
            { 85, -28},
            {  0, -36},
            { 15, -36},
            { 78, -32},
            { 93, -32},
            {  7, -44},
            { 85, -40},
            {  0, -48},
            { 15, -48},
            { 78, -44},
            { 93, -44},
            {  7, -56},
            { 85, -52},
            {  0, -60},
            { 15, -60},
            { 78, -56},
            { 93, -56},
            {  7, -68},
            { 85, -64},
            {  0, -72},
            { 15, -72},
            { 78, -68},
            { 93, -68},
            {  7, -80},
            { 85, -76},
            {  0, -84},
            { 15, -84},
            { 78, -80},
            { 93, -80},
            {  7, -92},
            { 85, -88},
    };
    boolean isCountDone = false;
    int countIndex = 0;
    int coinsCounted = 0;
    int coinIndex = 0;
    int coinTarget = 0;
    int fxTimer = 0;
    /**
     * Per-step y offsets indexed by coinIndex 0 to 3. The plain list moves settled coins, and the
     * Alt list drops the newest coin in from above.
     */
    int[] coinOffsets = {0, 3, 0, 0};
    int[] coinOffsetsAlt = {-7, 3, 0, 0};
    int waitTicks;
    /**
     * Pause panel size. drawMenu shrinks the height to 100 in versus mode.
     */
    int panelWidth = 100;
    int panelHeight = 123;
    /**
     * drawSaving shows a suffix of 0 to 3 of these dots as the saving animation.
     */
    String saveText = "...";
    int saveTicks;
    Image[] pauseImages;
    String[] helpLines;
    int helpCount;
    int helpPage;
    int helpPages;
    int linesPerPage = 4;
    int helpTop;
    /**
     * Static volume setting. The settings keys switch it between 5 and 6, and reaching 6 stops the
     * music.
     */
    static byte volumeLevel = 5;
    static boolean soundOn = true;
    /**
     * vibrate calls the display only while this is true.
     */
    static boolean vibrateOn = true;
    int tempY = 0;
    int flashTicks = 0;
    /**
     * Frame state shared by getCycleFrame and getLoopFrame, so both advance the same flipState.
     */
    int stepValue;
    int flipState;
    int flipPeriod;
    /**
     * Static skill charges, set from the hint by updateDifficulty and drawn by drawKeyHints.
     */
    static int skillCharges;
    /**
     * When set, the settings screen swallows the next right soft key or key 2 and clears the flag.
     */
    boolean skipNext;
    boolean isHolding;
    long holdStart;
    boolean isClosing;
    int tutorialStep;
    boolean hintShown;
    /**
     * Screen showing when pauseGame switched to score entry.
     */
    int prevState;
    int pendingAnim;

    /**
     * Builds a screen with only the save and sound singletons. canvas stays unset, and the methods
     * that draw or load images read it.
     */
    public GameScreen2() {
        saveStore = SaveManager.getInstance();
        sound = SoundManager.getInstance();
    }

    public GameScreen2(GameCanvas canvas) {
        this.canvas = canvas;
        saveStore = SaveManager.getInstance();
        sound = SoundManager.getInstance();
        // The game mode is copied before the scene switch, because the save-marker check below
        // reads it.
        gameMode = GameScreen.selectedGameMode;
        canvas.centerText = false;
        // Scene ids 10 to 60 in steps of 10 each choose a mode index. All but 60 also mark the
        // game started, and any other scene leaves modeIndex at 0 and gameStarted false.
        switch (canvas.sceneId) {
            case 10:
                modeIndex = 0;
                syncLevel(saveStore.getValue(3));
                gameStarted = true;
                break;
            case 20:
                modeIndex = 1;
                syncLevel(saveStore.getValue(3));
                gameStarted = true;
                break;
            case 30:
                modeIndex = 5;
                syncLevel(saveStore.getValue(3));
                gameStarted = true;
                break;
            case 40:
                modeIndex = 2;
                syncLevel(saveStore.getValue(3));
                gameStarted = true;
                break;
            case 50:
                modeIndex = 4;
                syncLevel(saveStore.getValue(3));
                gameStarted = true;
                break;
            case 60:
                modeIndex = 3;
                syncLevel(saveStore.getValue(3));
                break;
            default:
                break;
        }
        if (gameStarted) {
            // On the first normal, non-tutorial entry into a mode, slot 8 + modeIndex is set to 2
            // and the store is snapshotted. Later entries find the 2 and skip the write.
            if (gameMode == GAME_MODE_NORMAL && !isTutorial && saveStore.getValue(8 + modeIndex) != 2) {
                saveStore.setValue(8 + modeIndex, 2);
                saveStore.snapshot();
            }
            // Stage 12 grants one bonus that absorbs the first loss; see finishRound.
            if (stage == 12) {
                bonusCount = 1;
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Reads stage, modeIndex, gameMode and playCount, so call it after those are set for the
     * round. Mode index 3 and unknown modes leave the round settings unchanged.
     */
    public void updateDifficulty() {
        switch (modeIndex) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
                hasHint = stageUnlockTable[stage][modeIndex] ? 1 : 0;
                // The hint is also the round's '#' skill charge.
                skillCharges = hasHint;
                // Versus mode uses a 24-hour limit. Stages 4 and 11 get 50 seconds and all others
                // get 60.
                if (gameMode == GAME_MODE_VERSUS) {
                    roundLimit = 86400000L;
                } else {
                    roundLimit = stage != 4 && stage != 11 ? 60000L : 50000L;
                }
                // The bands split playCount at 3, 6, 14 and 20. For example, playCount 10 is below
                // 14 but not below 6, giving band 2.
                if (playCount < LEVEL_BAND_1) {
                    levelBand = 0;
                    break;
                }
                if (playCount < LEVEL_BAND_2) {
                    levelBand = 1;
                    break;
                }
                if (playCount < LEVEL_BAND_3) {
                    levelBand = 2;
                    break;
                }
                if (playCount < LEVEL_BAND_4) {
                    levelBand = 3;
                    break;
                }
                levelBand = 4;
                break;
            default:
                break;
        }
    }

    public static void syncLevel(int value) {}

    public int getResultCode() {
        return 100;
    }

    /**
     * Stores the id first, then does the set-up for the target screen: loading art on first use,
     * stamping pauseStart for overlay screens, arming the intro, or freeing the result art on
     * reset.
     */
    public void setState(int code) {
        screenId = code;
        if (code == 2) {
            screenId = 2;
            canvas.titleImages = canvas.loadAnimImages("/img/intro");
        } else if (code == SCREEN_MENU) {
            syncLevel(2);
            pauseStart = System.currentTimeMillis();
            if (canvas.hotMenuImages == null) {
                canvas.hotMenuImages = canvas.loadAnimImages("/img/hotmenu");
            }
            selectedIndex = 0;
        } else if (code != 20 && (code != 11 || gameMode == GAME_MODE_VERSUS)) {
            if (code == SCREEN_STARTUP) {
                playSound(41);
                System.out.println("MINLOOP");
                hasMinLoop = true;
            } else if (code == SCREEN_PAUSE_PICTURE) {
                pauseStart = System.currentTimeMillis();
                if (pauseImages == null) {
                    pauseImages = canvas.loadAnimImages("/img/pause");
                }
                stopMusic();
            } else if (code == SCREEN_SAVING) {
                pauseStart = System.currentTimeMillis();
            } else if (code == SCREEN_ROUND_INTRO) {
                // A new round resets the drawn timer step and the retry flag, and arms the loss
                // sound so the next new-record animation plays it once.
                timerStep = 0;
                retryShown = false;
                if (!isTutorial) {
                    playSound(14);
                }
                spinTicks = 0;
                if (!isTutorial) {
                    canvas.loadStartImages();
                }
                pendingLoseSound = true;
            } else if (code == SCREEN_RESET) {
                // Drops the result, cancel, target and lose images before System.gc, so the next
                // round can load its own art into the freed memory.
                canvas.resultImages = null;
                canvas.cancelImages = null;
                canvas.targetImages = null;
                canvas.loseImages = null;
                canvas.targetImages = null;
                System.gc();
            }
        } else if (canvas.sceneId == 0) {
            saveStore.clearPending();
            saveStore.loadAll();
        }
    }

    /**
     * ORs the given bits into save slot 39 and snapshots, so flags build up and are never cleared
     * here.
     */
    public static void addFlag(int flag) {
        SaveManager.getInstance().setValue(39, SaveManager.getInstance().getValue(39) | flag);
        SaveManager.getInstance().snapshot();
    }

    /**
     * Character unlock state lives in the GameScreen.charUnlocked array, indexed by character
     * number.
     */
    public static boolean isCharUnlocked(int index) {
        return GameScreen.charUnlocked[index];
    }

    public static void setUnlocked(int index, boolean unlocked) {
        GameScreen.charUnlocked[index] = unlocked;
    }

    /**
     * Clears the screen, fills a fixed 240 by 320 area, then draws the loading text centred with
     * its bottom edge at mid-screen.
     */
    public void drawLoading() {
        canvas.fillScreen(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(255, 255, 255);
        graphics.drawString("加载中...", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * 1 draws soft-key image 1 in the bottom-right corner, 2 draws image 0 bottom-left, and 3
     * draws both. Every case takes its y from image 1's height.
     */
    public void drawSoftKeys(int which) {
        switch (which) {
            case 1:
                graphics.drawImage(canvas.softKeyImages[1], GameCanvas.screenWidth - canvas.softKeyImages[1].getWidth(), GameCanvas.screenHeight - canvas.softKeyImages[1].getHeight(), 0);
                break;
            case 2:
                graphics.drawImage(canvas.softKeyImages[0], 0, GameCanvas.screenHeight - canvas.softKeyImages[1].getHeight(), 0);
                break;
            case 3:
                graphics.drawImage(canvas.softKeyImages[1], GameCanvas.screenWidth - canvas.softKeyImages[1].getWidth(), GameCanvas.screenHeight - canvas.softKeyImages[1].getHeight(), 0);
                graphics.drawImage(canvas.softKeyImages[0], 0, GameCanvas.screenHeight - canvas.softKeyImages[1].getHeight(), 0);
                break;
            default:
                break;
        }
    }

    /**
     * Same layout as drawSoftKeys, except case 1 insets image 1 by 5 pixels from both edges.
     */
    public void drawSoftKeysLabelled(int softkey, String label) {
        switch (softkey) {
            case 1:
                graphics.drawImage(canvas.softKeyImages[1], GameCanvas.screenWidth - canvas.softKeyImages[1].getWidth() - 5, GameCanvas.screenHeight - canvas.softKeyImages[1].getHeight() - 5, 0);
                break;
            case 2:
                graphics.drawImage(canvas.softKeyImages[0], 0, GameCanvas.screenHeight - canvas.softKeyImages[1].getHeight(), 0);
                break;
            case 3:
                graphics.drawImage(canvas.softKeyImages[1], GameCanvas.screenWidth - canvas.softKeyImages[1].getWidth(), GameCanvas.screenHeight - canvas.softKeyImages[1].getHeight(), 0);
                graphics.drawImage(canvas.softKeyImages[0], 0, GameCanvas.screenHeight - canvas.softKeyImages[1].getHeight(), 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws both players' panels raised 70 pixels. Below them it draws either the single image 3
     * when roundResult is 3, or image loseIndex followed by image 2 placed 4 pixels past its
     * width.
     */
    public void drawVersusResult() {
        int offset = 70;
        canvas.drawImageOrigin(canvas.targetImages[2], -66, 67 - canvas.targetImages[2].getHeight() / 2 + 20 - 9 - offset);
        canvas.drawImageOrigin(canvas.commonImages[20], -80, 67 - canvas.targetImages[2].getHeight() / 2 + 20 - offset);
        canvas.drawImageOrigin(canvas.commonImages[24], -60, 67 - canvas.targetImages[2].getHeight() / 2 + 20 + 36 - offset);
        canvas.drawImageOrigin(canvas.targetImages[2], 18, 67 - canvas.targetImages[2].getHeight() / 2 + 20 - 12 - offset);
        canvas.drawImageOrigin(canvas.commonImages[19], 4, 67 - canvas.targetImages[2].getHeight() / 2 + 20 - offset);
        canvas.drawImageOrigin(canvas.commonImages[26], 18, 67 - canvas.targetImages[2].getHeight() / 2 + 20 + 36 - offset);
        if (roundResult == 3) {
            canvas.drawImageTopCenter(canvas.resultImages[3], 0, -30);
        } else {
            canvas.drawImageOrigin(canvas.resultImages[loseIndex], -60, -30);
            canvas.drawImageOrigin(canvas.resultImages[2], -60 + canvas.resultImages[loseIndex].getWidth() + 4, -30);
        }
    }

    /**
     * Moves to the result screen and sets up the win or loss sequence; it does nothing while the
     * skill effect plays. Versus mode only loads the result art, so scores, streaks and counters
     * stay as they are.
     */
    public void finishRound(int roundResult) {
        if (isSkillActive) {
            return;
        }
        this.roundResult = roundResult;
        animFrame = 0;
        setState(SCREEN_RESULT);
        if (gameMode == GAME_MODE_VERSUS) {
            playSound(6);
            canvas.resultImages = canvas.loadAnimImages("/img/result");
            canvas.targetImages = canvas.loadAnimImages("/img/blue");
            return;
        }
        // Starts the win sequence at phase 1 and clears the phase counters. The loss path below
        // then overwrites resultState.
        setResultState(1);
        if (this.roundResult == 0) {
            // a win in the current level advances the per-mode progress counter
            if (playCount == GameCanvas.counters[GameCanvas.currentGame]) {
                // The counter stops at 21. After the increment, visitedFlags marks cell [counter /
                // 5][counter % 5]; for example, counter 7 marks [1][2].
                if (GameCanvas.counters[GameCanvas.currentGame] <= 20) {
                    GameCanvas.counters[GameCanvas.currentGame]++;
                    GameCanvas.visitedFlags[GameCanvas.currentGame][GameCanvas.counters[GameCanvas.currentGame] / 5][GameCanvas.counters[GameCanvas.currentGame] % 5] = true;
                }
            }
            // A win that lands on an unlock count loads the shared get-character art once and this
            // character's art, and flags the panel for phase 3.
            if (checkCharacterUnlock()) {
                if (canvas.getCharImages == null) {
                    canvas.getCharImages = canvas.loadAnimImages("/img/getchar");
                }
                if (charImages == null) {
                    charImages = canvas.loadAnimImages("/img/char" + charIndex);
                }
                hasCharacter = true;
            }
            canvas.resultImages = canvas.loadAnimImages("/img/result");
            canvas.targetImages = canvas.loadAnimImages("/img/blue");
            loseCount = 0;
            resultState = 1;
            // Seconds left, truncated. For example, a 60000 ms limit with 47500 ms used gives 12.
            earnedBonus = (int) (roundLimit - playElapsed) / 1000;
            if (gameMode == GAME_MODE_NORMAL) {
                // resetRound runs before playCount increments, so this win's payouts use the win
                // count from before it.
                resetRound();
                playCount++;
                winStreak++;
            }
        } else {
            winStreak = 0;
            canvas.targetImages = canvas.loadAnimImages("/img/red");
            playSound(7);
            // On stage 12 the first loss spends the bonus and returns early. It skips the lose
            // art, resetRound, commitScore and the tap delay.
            if (stage == 12 && bonusCount > 0) {
                System.out.println("失败进入!!!!!!!!!!!!!!!!!!");
                bonusCount = 0;
                shakeTicks = 0;
                resultState = 10;
                canvas.cancelImages = canvas.loadAnimImages("/img/cancel");
                return;
            }
            // After a loss, resetRound leaves both payouts at 0, so commitScore adds only the
            // bonusRate share of the score before checking for a best.
            canvas.loseImages = canvas.loadAnimImages("/img/lose");
            resultState = 7;
            resetRound();
            commitScore();
            loseCount++;
            if (loseCount >= 4) {}
        }
        if (gameMode == GAME_MODE_NORMAL) {
            lastTapTime = System.currentTimeMillis();
        }
    }

    /**
     * Each game index has fixed counter values that unlock one character and set charIndex for its
     * art. For example, game 0 at counter 10 unlocks character 3 with charIndex 10. Only exact
     * matches count, so each unlock fires on the win that reaches its value.
     */
    public boolean checkCharacterUnlock() {
        switch (GameCanvas.currentGame) {
            case 0:
                if (GameCanvas.counters[0] == 5) {
                    setUnlocked(13, true);
                    charIndex = 9;
                    return true;
                }
                if (GameCanvas.counters[0] == 10) {
                    setUnlocked(3, true);
                    charIndex = 10;
                    return true;
                }
                if (GameCanvas.counters[0] == 15) {
                    setUnlocked(2, true);
                    charIndex = 11;
                    return true;
                }
                break;
            case 1:
                if (GameCanvas.counters[1] == 6) {
                    setUnlocked(8, true);
                    charIndex = 4;
                    return true;
                }
                if (GameCanvas.counters[1] == 12) {
                    setUnlocked(9, true);
                    charIndex = 6;
                    return true;
                }
                if (GameCanvas.counters[1] == 18) {
                    setUnlocked(11, true);
                    charIndex = 12;
                    return true;
                }
                break;
            case 2:
                if (GameCanvas.counters[2] == 4) {
                    setUnlocked(5, true);
                    charIndex = 7;
                    return true;
                }
                if (GameCanvas.counters[2] == 8) {
                    setUnlocked(10, true);
                    charIndex = 8;
                    return true;
                }
                if (GameCanvas.counters[2] == 18) {
                    setUnlocked(4, true);
                    charIndex = 1;
                    return true;
                }
                break;
            case 3:
                if (GameCanvas.counters[3] == 10) {
                    setUnlocked(12, true);
                    charIndex = 2;
                    return true;
                }
                if (GameCanvas.counters[3] == 18) {
                    setUnlocked(0, true);
                    charIndex = 5;
                    return true;
                }
                break;
            case 4:
                if (GameCanvas.counters[4] == 8) {
                    setUnlocked(1, true);
                    charIndex = 3;
                    return true;
                }
                if (GameCanvas.counters[4] == 15) {
                    setUnlocked(7, true);
                    charIndex = 13;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Adds the round payout, doubled when doubleBonus is set, then in normal mode adds bonusRate
     * percent of the new total. For example, score 1000 with payouts totalling 300 and bonusRate
     * 10 becomes 1300 + 130 = 1430.
     */
    public void commitScore() {
        score += (basePayout + winPayout) * (doubleBonus ? 2 : 1);
        if (gameMode == GAME_MODE_NORMAL) {
            score += percentOf(score, bonusRate);
        }
        // A new best for the mode also recomputes the sum of the six per-mode bests into slot 33,
        // which this method only ever raises.
        if (score > saveStore.getValue(15 + modeIndex * 3)) {
            saveStore.setValue(15 + modeIndex * 3, score);
            newRecord = true;
            int total = 0;
            for (int i = 0; i < 6; i++) {
                total += saveStore.getValue(15 + i * 3);
            }
            if (total > saveStore.getValue(33)) {
                saveStore.setValue(33, total);
            }
        }
        // The rank is refreshed on every commit, and the snapshot then writes both the score and
        // the rank.
        updateRank();
        saveStore.snapshot();
    }

    /**
     * Stages 7 and 13 cut 10% and stage 4 adds 10%. For example, playCount 3 gives 200, 220 on
     * stage 4 and 180 on stage 7.
     */
    public void computeBaseBonus() {
        basePayout = scoreLevels[playCount > scoreLevels.length - 1 ? scoreLevels.length - 1 : playCount];
        if (stage != 7 && stage != 13) {
            if (stage == 4) {
                basePayout += percentOf(basePayout, 10);
            }
        } else {
            basePayout -= percentOf(basePayout, 10);
        }
    }

    /**
     * Seconds left times the clamped multiplier. Negative seconds, from a round that ran past its
     * limit, clamp to 0 before the same stage changes as the base payout.
     */
    public void computeWinBonusAmount() {
        winPayout = earnedBonus * multiplierTable[playCount > multiplierTable.length - 1 ? multiplierTable.length - 1 : playCount];
        if (winPayout < 0) {
            winPayout = 0;
        }
        if (stage != 7 && stage != 13) {
            if (stage == 4) {
                winPayout += percentOf(winPayout, 10);
            }
        } else {
            winPayout -= percentOf(winPayout, 10);
        }
        System.out.println(earnedBonus + "winBonus:" + winPayout);
    }

    /**
     * Maps the score to ranks 0 to 20 by upper bounds. For example, 4500 is above 4000 and at most
     * 5000, giving rank 7; anything above 100000 stays at 20.
     */
    public void updateRank() {
        if (score <= 100)
            rankLevel = 0;
        else if (score <= 200)
            rankLevel = 1;
        else if (score <= 500)
            rankLevel = 2;
        else if (score <= 1000)
            rankLevel = 3;
        else if (score <= 2000)
            rankLevel = 4;
        else if (score <= 3000)
            rankLevel = 5;
        else if (score <= 4000)
            rankLevel = 6;
        else if (score <= 5000)
            rankLevel = 7;
        else if (score <= 6500)
            rankLevel = 8;
        else if (score <= 8000)
            rankLevel = 9;
        else if (score <= 10000)
            rankLevel = 10;
        else if (score <= 15000)
            rankLevel = 11;
        else if (score <= 20000)
            rankLevel = 12;
        else if (score <= 30000)
            rankLevel = 13;
        else if (score <= 40000)
            rankLevel = 14;
        else if (score <= 50000)
            rankLevel = 15;
        else if (score <= 60000)
            rankLevel = 16;
        else if (score <= 70000)
            rankLevel = 17;
        else if (score <= 80000)
            rankLevel = 18;
        else if (score <= 90000)
            rankLevel = 19;
        else if (score <= 100000)
            rankLevel = 20;
        else
            rankLevel = 20;

        // The best rank for the mode, in slot 16 + 3 * modeIndex, only rises.
        if (rankLevel > saveStore.getValue(16 + modeIndex * 3))
            saveStore.setValue(16 + modeIndex * 3, rankLevel);
    }

    /**
     * Moves playTime forward, which lowers the elapsed time and so gives seconds back; stages 7
     * and 9 get one extra second. playTime is never pushed past now, so at most the elapsed time
     * drops to 0.
     */
    public void addTime(int seconds) {
        if (gameMode == GAME_MODE_NORMAL) {
            int extra = stage != 7 && stage != 9 ? 0 : 1000;
            if (playTime + seconds * 1000 + extra < System.currentTimeMillis()) {
                playTime += seconds * 1000 + extra;
            } else {
                playTime = System.currentTimeMillis();
            }
        }
    }

    public void addScore(int amount) {
        if (gameMode == GAME_MODE_VERSUS)
            return;
        score += amount;
    }

    /**
     * Integer percent, truncated; for example, percentOf(155, 10) is 15.
     */
    public static int percentOf(int value, int pct) {
        return value * pct / 100;
    }

    /**
     * Zeroes both payouts, computes them only for a normal-mode win, then stores the score for the
     * bar. Call it after roundResult and earnedBonus are set.
     */
    public void resetRound() {
        basePayout = 0;
        winPayout = 0;
        if (gameMode == GAME_MODE_NORMAL && roundResult == 0) {
            computeBaseBonus();
            computeWinBonusAmount();
        }
        roundScore = score;
    }

    public int getScore() {
        return score;
    }

    /**
     * Reads spinTicks, which updateTimers advances every 50 ms, to leave the two intro screens.
     * The start banner hands over to play at tick 14 or later, unless the round is already won or
     * lost.
     */
    public void updateTransition() {
        if (screenId == SCREEN_ROUND_INTRO) {
            // The round intro holds for exactly 12 spin ticks, about 600 ms. If it overshoots, the
            // count restarts rather than moving on.
            if (spinTicks == 12) {
                spinTicks = 0;
                finishTime = 0L;
                isFinishing = false;
                roundOver = false;
                setState(SCREEN_ROUND_START);
            } else if (spinTicks > 12) {
                spinTicks = 0;
            }
        } else if (screenId == SCREEN_ROUND_START && spinTicks >= 14 && !hasWon && !hasLost) {
            // The play timer starts here, so the intro does not count against the limit. The
            // banner art is released.
            playTime = System.currentTimeMillis();
            spinTicks = 0;
            timerStep = 0;
            lowTimeWarned = false;
            setState(SCREEN_PLAY);
            canvas.targetImages = null;
            System.gc();
            introDone = true;
        }
    }

    /**
     * Draws the current sub-screen, then the in-play layers: score bar with timer, pause overlay,
     * turn effect and skill effect. Help, settings and the round intro return after their own
     * drawing. If any drawing throws, the catch draws the key hints and score bar instead.
     */
    public void paint() {
        try {
            if (screenId == SCREEN_MENU) {
                applyFont();
                drawMenu();
            } else if (screenId == SCREEN_PAUSE_PICTURE) {
                applyFont();
                drawPausePicture();
            } else if (screenId == SCREEN_SAVING) {
                applyFont();
                drawMenu();
                drawSaving();
            } else {
                if (screenId == SCREEN_HELP) {
                    drawHelp();
                    drawSoftKeysLabelled(labelMode, "cyl");
                    return;
                }
                if (screenId == SCREEN_SETTINGS) {
                    drawSettingsScreen();
                    drawSoftKeysLabelled(labelMode, "cyl");
                    return;
                }
                if (screenId == SCREEN_ROUND_INTRO && !isTutorial) {
                    // Tiles start image 0 over the screen, with one extra column and row for
                    // partial tiles. For example, 240 pixels with 50-pixel tiles gives 5 columns.
                    int imgW = canvas.startImages[0].getWidth();
                    int cols = screenWidth / imgW + 1;
                    int rows = screenHeight / imgW + 1;
                    Platform.idleClock = Platform.clockBase;
                    for (int i = 0; i < cols; i++) {
                        for (int j = 0; j < rows; j++) {
                            graphics.drawImage(canvas.startImages[0], i * imgW, j * imgW, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    int offY = 0;
                    int offX = 0;
                    // After the first tick, the stage label shifts by half the gap between the
                    // centre and the last intro row. Screens taller and shorter than 240 are
                    // shifted differently, and exactly 240 is not shifted.
                    if (spinTicks > 0 && screenHeight > 240) {
                        offY = (centerY - introOffsets[12][1]) / 2 - 2;
                    } else if (spinTicks > 0 && screenHeight < 240) {
                        offY = -(centerY - introOffsets[12][1]) / 2;
                        offX = (introOffsets[12][0] + centerX) / 2 + 10;
                    }
                    if (spinTicks < introOffsets.length) {
                        graphics.drawImage(canvas.startImages[1], screenWidth + introOffsets[spinTicks][0] - canvas.startImages[1].getWidth() - offX, centerY - 15, Graphics.TOP | Graphics.LEFT);
                        if (gameMode == GAME_MODE_VERSUS) {
                            graphics.drawImage(canvas.startImages[7], (GameCanvas.screenWidth - canvas.startImages[1].getWidth() - 12) / 2, turnY, 0);
                            turnY += 15;
                            if (turnY > GameCanvas.screenHeight / 2 - canvas.startImages[7].getHeight() * 2) {
                                turnY = GameCanvas.screenHeight / 2 - canvas.startImages[7].getHeight() * 2;
                            }
                        }
                        if (gameMode == GAME_MODE_NORMAL && modeIndex != 3) {
                            GameScreen.prepareStageLabel();
                            graphics.drawImage(canvas.startImages[2], centerX - 8, introOffsets[spinTicks][1] + offY, Graphics.TOP | Graphics.HCENTER);
                            // From the 20th win on, a fixed image replaces the stage number.
                            // Otherwise playCount + 1 is drawn as the stage.
                            if (playCount > 19) {
                                graphics.drawImage(canvas.startImages[6], centerX - 18 + canvas.startImages[2].getWidth(), introOffsets[spinTicks][1] + offY, Graphics.TOP | Graphics.HCENTER);
                                return;
                            }
                            canvas.drawNumber(centerX + 31 - 8, introOffsets[spinTicks][1] + 1 + offY, playCount + 1, true, canvas.numberImages[4], 0);
                            return;
                        }
                    }
                    return;
                }
                if (screenId == SCREEN_ROUND_START) {
                    turnY = 0;
                    applyFont();
                    if (spinTicks > -1 && spinTicks < startOffsets.length && !isTutorial) {
                        System.out.println("isTutorial======" + isTutorial);
                        canvas.drawImageTopCenter(canvas.targetImages[2], startOffsets[spinTicks][0], -50);
                        canvas.drawImageTopCenter(canvas.startImages[5], startOffsets[spinTicks][1], -46);
                        canvas.drawImageTopCenter(canvas.startImages[3], startOffsets[spinTicks][2], -3);
                        canvas.drawImageTopCenter(canvas.startImages[4], startOffsets[spinTicks][3], 4);
                    }
                } else if (screenId == SCREEN_RESULT) {
                    applyFont();
                    if (gameMode == GAME_MODE_NORMAL) {
                        drawResult();
                    } else {
                        drawVersusResult();
                    }
                } else if (screenId == SCREEN_WAIT_KEY) {
                    update();
                } else {
                    applyFont();
                }
            }
            // Versus mode index 2 draws nothing more while its time-up animation plays.
            if (modeIndex == 2 && gameMode == GAME_MODE_VERSUS && isFinishing) {
                return;
            }
            // The score bar and timer appear only in normal, non-tutorial play outside scenes 0,
            // 40 and 60 and mode index 3.
            if (canvas.sceneId != 0 && canvas.sceneId != 60 && canvas.sceneId != 40 && gameMode == GAME_MODE_NORMAL && !isTutorial && canvas.sceneId != 0 && modeIndex != 3) {
                drawScoreBar();
                if (gameMode == GAME_MODE_NORMAL) {
                    updateProgress();
                }
            }
            if (pauseActive) {
                drawBottomBar();
            }
            if (screenId == SCREEN_ENTER_SCORE) {}
            if (turnType > 0) {
                drawTurnEffect();
            }
            if (isSkillActive) {
                drawSkillEffect();
            }
            if (isDone) {}
            if (isLocked) {}
        } catch (Exception e) {
            e.printStackTrace();
            if (canvas.sceneId != 0 && canvas.sceneId != 60 && canvas.sceneId != 40 && gameMode == GAME_MODE_NORMAL) {
                drawKeyHints();
            }
            if (!isTutorial && canvas.sceneId != 0 && modeIndex != 3) {
                drawScoreBar();
                if (gameMode == GAME_MODE_NORMAL || gameMode == GAME_MODE_VERSUS && modeIndex == 2) {
                    updateProgress();
                }
                System.out.println("NO>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            }
        }
    }

    /**
     * Starts the turn effect at tick 0 and loads its art. paint draws it while turnType is
     * non-zero, and keys are blocked meanwhile.
     */
    public void showTurnEffect(int type) {
        playSound(15);
        turnType = (byte) type;
        turnTicks = 0;
        canvas.turnImages = canvas.loadAnimImages("/img/turn");
        canvas.loadTargetImages(false);
    }

    /**
     * Spends the hint, flips ReversiCanvas.whiteCursor and starts the skill effect. Keys stay
     * blocked until drawSkillEffect ends it.
     */
    public void toggleSkill() {
        hasHint = 0;
        isSkillActive = true;
        turnTicks = 0;
        ReversiCanvas.whiteCursor = !ReversiCanvas.whiteCursor;
        canvas.skillImages = canvas.loadAnimImages("/img/skill");
        canvas.loadTargetImages(true);
        playSound(44);
    }

    public void onSkillEnd() {}

    /**
     * turnTicks advances every 100 ms, so the effect runs about 1.3 s: two build-up frames, a
     * panel that bobs 2 pixels on odd ticks until tick 10, a blank gap, then tick 13 frees the art
     * and calls onSkillEnd.
     */
    public void drawSkillEffect() {
        if (turnTicks < 2) {
            canvas.drawImageTopCenter(canvas.targetImages[turnTicks], 0, -canvas.targetImages[turnTicks].getHeight() / 2);
        } else if (turnTicks < 10) {
            canvas.drawImageTopCenter(canvas.targetImages[2], 0, -canvas.targetImages[2].getHeight() / 2 - 30 + turnTicks % 2 * 2);
            canvas.drawImageTopCenter(canvas.skillImages[0], 0, -43);
            canvas.drawImageTopCenter(canvas.skillImages[1], 0, 5);
        }
        if (turnTicks > 12) {
            isSkillActive = false;
            canvas.skillImages = null;
            canvas.targetImages = null;
            System.gc();
            onSkillEnd();
        }
    }

    /**
     * Three build-up frames, then the panel until tick 9. Tick 11 frees the art and clears
     * turnType, which ends the effect and unblocks keys.
     */
    public void drawTurnEffect() {
        if (turnTicks < 3) {
            canvas.drawImageTopCenter(canvas.targetImages[turnTicks], 0, -canvas.targetImages[turnTicks].getHeight() / 2);
        } else if (turnTicks < 10) {
            canvas.drawImageTopCenter(canvas.targetImages[3], 0, -canvas.targetImages[2].getHeight() / 2 - 30);
            canvas.drawImageTopCenter(canvas.turnImages[0], 0, -28);
            canvas.drawImageTopCenter(canvas.turnImages[1], -38, -48);
            canvas.drawImageTopCenter(canvas.turnImages[2], turnTicks % 2 * 2, 7);
        }
        if (turnTicks > 10) {
            canvas.turnImages = null;
            canvas.targetImages = null;
            System.gc();
            turnType = 0;
        }
    }

    /**
     * Draws the current score and the higher of score and the stored best. On the result screen,
     * except in phase 10, it draws roundScore so the payout appears only when counting commits it.
     * It also writes a new best into the static tables, and outside tutorial mode saves it at
     * once.
     */
    public void drawScoreBar() {
        if (gameMode == GAME_MODE_NORMAL) {
            graphics.drawImage(canvas.commonImages[2], 1, 1, Graphics.TOP | Graphics.LEFT);
            if (screenId == SCREEN_RESULT && resultState != 10) {
                canvas.drawNumber(34, 1, roundScore, true, canvas.numberImages[0], 0);
            } else {
                canvas.drawNumber(34, 1, getScore(), true, canvas.numberImages[0], 0);
            }
            graphics.drawImage(canvas.commonImages[23], centerX - 28, 1, Graphics.TOP | Graphics.LEFT);
            if (isTutorial) {
                if (getScore() > GameCanvas.bestScores[GameCanvas.currentGame]) {
                    canvas.drawNumber(centerX + 22, 1, getScore(), true, canvas.numberImages[0], 0);
                } else {
                    canvas.drawNumber(centerX + 22, 1, GameCanvas.bestScores[GameCanvas.currentGame], true, canvas.numberImages[0], 0);
                }
            } else if (getScore() > GameCanvas.scores[GameCanvas.currentGame]) {
                canvas.drawNumber(centerX + 22, 1, getScore(), true, canvas.numberImages[0], 0);
            } else {
                canvas.drawNumber(centerX + 22, 1, GameCanvas.scores[GameCanvas.currentGame], true, canvas.numberImages[0], 0);
            }
        }
        if (isTutorial) {
            if (getScore() > GameCanvas.bestScores[GameCanvas.currentGame]) {
                GameCanvas.bestScores[GameCanvas.currentGame] = getScore();
            }
        } else if (getScore() > GameCanvas.scores[GameCanvas.currentGame]) {
            GameCanvas.scores[GameCanvas.currentGame] = getScore();
            saveStore.progressSaved = true;
            saveStore.saveScore();
        }
    }

    /**
     * Toggles the pause overlay. The target art is loaded if absent and freed if present, so calls
     * must alternate between true and false. Resuming adds the paused span plus any hint freeze to
     * playTime.
     */
    public void setPaused(boolean paused) {
        pauseActive = paused;
        shakeTicks = 0;
        if (canvas.targetImages == null) {
            canvas.loadTargetImages(levelIndex != 100);
        } else {
            canvas.targetImages = null;
            System.gc();
        }
        if (paused) {
            pauseStart = System.currentTimeMillis();
        } else {
            // Level index 100 adds a 5000 ms freeze. playTime moves 5 s later and updateProgress
            // stops counting until 5 s have passed since pauseTime, so the bar resumes where it
            // stood.
            if (levelIndex == 100) {
                hintTime = 5000L;
                pauseTime = System.currentTimeMillis();
            }
            playTime += System.currentTimeMillis() - pauseStart + hintTime;
            pauseStart = 0L;
        }
    }

    public void updateProgress() {
        // Time advances only while unpaused on the play screen, or on screen 0 for mode index 1,
        // and not during a hint freeze.
        if (!pauseActive && (screenId == SCREEN_PLAY || modeIndex == 1 && screenId == 0)) {
            if (hintTime > 0L && System.currentTimeMillis() - pauseTime > hintTime) {
                hintTime = 0L;
                pauseTime = 0L;
            }
            if (hintTime == 0L) {
                playElapsed = System.currentTimeMillis() - playTime;
            }
        }
        if (isTutorial) {
            playElapsed = 0L;
        }
        // milliseconds represented by one pixel of the timer bar
        int stepMs = (int) (roundLimit / canvas.timeImages[1].getHeight());
        // If elapsed time jumps more than two steps past the last drawn step, it is pulled back to
        // that step and playTime is rebased to match. For example, a 60000 ms limit on a 120-pixel
        // bar gives stepMs 500, and 5600 ms against step 8 is reset to 4000.
        if ((int) (playElapsed / stepMs) > timerStep + 2) {
            playElapsed = timerStep * stepMs;
            playTime += System.currentTimeMillis() - playTime - playElapsed;
        }
        // Time-up starts the clock animation and a one-second vibration, then ends the round as a
        // loss, or as a race comparison in versus mode index 2.
        if ((screenId == SCREEN_PLAY || modeIndex == 1 && screenId == 0) && playElapsed > roundLimit) {
            pulseTicks = 0;
            resultIndex = 2;
            isFinishing = true;
            roundOver = true;
            vibrate(1000);
            // In versus mode with mode index 2, the round is decided by comparing the two race
            // times. The smaller recorded time at index 0 counts as a win. Every other case is a
            // plain loss.
            if (gameMode != GAME_MODE_NORMAL && modeIndex == 2) {
                if (modeIndex == 3 || modeIndex == 2) {
                    confirmExit = false;
                }
                Platform.endRaceTurn();
                if (Platform.raceState == 1) {
                    Platform.raceTimes[1] = System.currentTimeMillis() - Platform.raceStart;
                    if (Platform.raceTimes[0] < Platform.raceTimes[1]) {
                        resultIndex = 1;
                        loseIndex = 0;
                        finishRound(0);
                    } else {
                        resultIndex = 2;
                        loseIndex = 1;
                        finishRound(1);
                    }
                    finishTime = 0L;
                    isFinishing = false;
                    roundOver = false;
                    return;
                }
            } else {
                finishRound(1);
            }
        }
        // The time-up clock plays three 48-pixel frames, one per pulse tick, and then hides.
        if (isFinishing && pulseTicks >= 3) {
            finishTime = 0L;
            isFinishing = false;
        }
        if (isFinishing) {
            canvas.drawImageClip(canvas.timeImages[3], 0, screenHeight - 99 + 26, pulseTicks * 48, 0, 48, 44);
        } else if (finishTime == 0L) {
            // The clock flashes its low-time frames, with a one-time warning sound, only in normal
            // mode or versus mode index 2, outside the result screen, once under 10% of the limit
            // remains.
            if (gameMode != GAME_MODE_NORMAL && (gameMode != GAME_MODE_VERSUS || modeIndex != 2) || screenId == SCREEN_RESULT || !isCountdownLow()) {
                if (!roundOver) {
                    canvas.drawImageClip(canvas.timeImages[0], 0, screenHeight - 99 + 26, 0, 0, 33, 33);
                }
            } else {
                if (!lowTimeWarned) {
                    playSound(8);
                    lowTimeWarned = true;
                }
                canvas.drawImageClip(canvas.timeImages[0], 0, screenHeight - 99 + 26, getIdleFrame(3) * 33, 0, 33, 33);
            }
        }
        // timerStep, lastStep and stepTime record the bar position last drawn. The clamp above
        // compares against this value, so it has to be updated every frame while the round runs.
        if (!isFinishing && finishTime == 0L && playElapsed < roundLimit) {
            timerStep = (int) (playElapsed / stepMs);
            lastStep = timerStep;
            stepTime = playElapsed;
            // The marker and the clipped bar move down one pixel per step, cutting the top
            // timerStep rows off the bar so the filled part shrinks as time passes.
            graphics.drawImage(canvas.timeImages[4], 8, screenHeight - 105 - canvas.timeImages[1].getHeight() + timerStep + 26, Graphics.TOP | Graphics.LEFT);
            // The pulsing head hides during a hint freeze. On level 100 it blinks with the pause
            // overlay's shake ticks, showing only for ticks below 5 and 18 to 21.
            if (!pauseActive && hintTime == 0L || pauseActive && levelIndex != 100 || pauseActive && (shakeTicks >= 18 && shakeTicks <= 21 || shakeTicks < 5)) {
                canvas.drawImageClip(canvas.timeImages[2], -1, screenHeight - 117 - canvas.timeImages[1].getHeight() + timerStep + 26, getPulseFrame(2) * 26, 0, 26, 18);
            }
            canvas.drawImageClip(canvas.timeImages[1], 5, screenHeight - 99 - canvas.timeImages[1].getHeight() + timerStep + 26, 0, timerStep, 16, canvas.timeImages[1].getHeight());
        }
    }

    /**
     * Draws the two characters at opposite corners, posed by resultIndex: 1 and 2 are the outcome
     * poses and any other value idles. The shared markers from commonImages[0] are drawn
     * afterwards.
     */
    public void drawSlots(int side) {
        int topOffset = 0;
        if (modeIndex == 2 && gameMode == GAME_MODE_VERSUS) {
            topOffset = 25;
        }
        switch (resultIndex) {
            case 1:
                canvas.drawImageClip(canvas.charImages[1], 0, screenHeight - canvas.charImages[1].getHeight(), getPulseFrame(2) * canvas.charImages[1].getWidth() / 2, 0, canvas.charImages[1].getWidth() / 2, canvas.charImages[1].getHeight());
                canvas.drawImageClip(canvas.charImages2[2], GameCanvas.screenWidth - canvas.charImages2[2].getWidth(), 0, 0, 0, canvas.charImages2[2].getWidth(), canvas.charImages2[2].getHeight());
                break;
            case 2:
                if (resultState != 10) {
                    graphics.drawImage(canvas.charImages[2], 0, screenHeight - canvas.charImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                canvas.drawImageClip(canvas.charImages2[1], screenWidth - canvas.charImages2[1].getWidth() / 2, 0, getPulseFrame(2) * canvas.charImages2[1].getWidth() / 2, 0, canvas.charImages2[1].getWidth() / 2, canvas.charImages2[1].getHeight());
                break;
            default:
                if (!isFinishing && System.currentTimeMillis() - finishTime >= 500L || getPulseFrame(2) != 0) {
                    canvas.drawImageClip(canvas.charImages[0], 0, screenHeight - canvas.charImages[0].getHeight(), 0, 0, canvas.charImages[0].getWidth() / 2, canvas.charImages[0].getHeight());
                } else {
                    graphics.drawImage(canvas.charImages[2], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                // Once five seconds have passed since the last animation, each draw has about a
                // 10% chance to start the top character's animation. It ends when
                // getPulseFrame(11) reaches 10.
                if (!isAnimating && System.currentTimeMillis() - lastAnimTime > 5000L && randomRange(0, 100) < 10) {
                    pulseTicks = 0;
                    isAnimating = true;
                }
                if (isAnimating) {
                    canvas.drawImageClip(canvas.charImages2[0], screenWidth - canvas.charImages2[0].getWidth() / 2, 0, getPulseFrame(2) * canvas.charImages2[0].getWidth() / 2, 0, canvas.charImages2[0].getWidth() / 2, canvas.charImages2[0].getHeight());
                    if (getPulseFrame(11) == 10) {
                        lastAnimTime = System.currentTimeMillis();
                        isAnimating = false;
                    }
                    break;
                }
                canvas.drawImageClip(canvas.charImages2[0], screenWidth - canvas.charImages2[0].getWidth() / 2, 0, 0, 0, canvas.charImages2[0].getWidth() / 2, canvas.charImages2[0].getHeight());
                break;
        }
        // Each half of commonImages[0] marks one side. In versus mode, the marker of the given
        // side blinks with the pulse frame, except on the result screen.
        int imageW = canvas.commonImages[0].getWidth() / 2;
        int imageH = canvas.commonImages[0].getHeight();
        if (gameMode == GAME_MODE_VERSUS) {
            if (side == 0) {
                if (screenId == SCREEN_RESULT || getPulseFrame(2) == 0) {
                    canvas.drawImageClip(canvas.commonImages[0], 2 + canvas.charImages[0].getWidth() / 3, screenHeight - imageH - 3, 0, 0, imageW, imageH);
                }
                canvas.drawImageClip(canvas.commonImages[0], screenWidth - canvas.charImages2[0].getWidth() / 2 - 10, topOffset, imageW, 0, imageW, imageH);
            } else if (side == 1) {
                canvas.drawImageClip(canvas.commonImages[0], 6 + canvas.charImages[0].getWidth() / 3, screenHeight - imageH - 3, 0, 0, imageW, imageH);
                if (screenId == SCREEN_RESULT || getPulseFrame(2) == 0) {
                    canvas.drawImageClip(canvas.commonImages[0], screenWidth - canvas.charImages2[0].getWidth() / 2 - 10, topOffset, imageW, 0, imageW, imageH);
                }
            }
        } else {
            if (resultState != 10) {
                canvas.drawImageClip(canvas.commonImages[0], 6 + canvas.charImages[0].getWidth() / 4, screenHeight - imageH - 3, 0, 0, imageW, imageH);
            }
            graphics.drawImage(canvas.commonImages[1], screenWidth - 2, canvas.charImages2[0].getHeight() - 4, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Only clears the screen; paint calls it for the wait-key screen.
     */
    public void update() {
        canvas.fillScreen(0);
    }

    /**
     * Centres a 64-pixel frame holding the character's two-frame art and nine sparkles whose
     * layout swaps each pulse tick. The top badge shows on two of every four pulse ticks.
     */
    public void drawCharacterPanel() {
        int w = charImages[1].getWidth() / 2;
        canvas.drawImageClip(canvas.getCharImages[0], centerX - 32, centerY - 32, getPulseFrame(2) * 64, 0, 64, 64);
        canvas.drawImageClip(charImages[1], centerX - w / 2, centerY - 20, getPulseFrame(2) * w, 0, w, charImages[1].getHeight());
        for (int i = 0; i < 9; i++) {
            graphics.drawImage(canvas.getCharImages[2 + sparkleTable[getPulseFrame(2)][i][0]], centerX - 44 + sparkleTable[getPulseFrame(2)][i][1], centerY - 60 + sparkleTable[getPulseFrame(2)][i][2], Graphics.TOP | Graphics.LEFT);
        }
        if (getPulseFrame(4) / 2 == 0) {
            graphics.drawImage(canvas.getCharImages[1], centerX + 10, centerY - 32 - 10, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void applyFont() {
        graphics.setFont(GameCanvas.font);
    }

    /**
     * Dispatches on resultState. The win path also draws image 25 under the frame once past phase
     * 1.
     */
    public void drawResult() {
        if (roundResult == 0) {
            System.out.println("drawResult:" + resultState);
            switch (resultState) {
                case 1:
                    drawRoundEnd();
                    break;
                case 2:
                    drawCountMoney();
                    break;
                case 3:
                    drawCounting();
                    if (hasCharacter) {
                        drawCharacterPanel();
                    }
                    break;
                default:
                    System.out.println("default");
                    break;
            }
            if (resultState == 1) {
                return;
            }
            if (resultState > 1) {
                graphics.drawImage(canvas.resultImages[25], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 30, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            switch (resultState) {
                case 7:
                    drawLoseIntro();
                    break;
                case 8:
                    drawLoseAnimation();
                    break;
                case 9:
                    drawLoseFrame();
                    break;
                case 10:
                    drawLoseMessage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Driven by shakeTicks, which finishRound resets: two build-up frames, then the panel. From
     * tick 6 a button with two text lines bobs 2 pixels on two of every four shake ticks.
     */
    public void drawLoseMessage() {
        if (shakeTicks < 2) {
            graphics.drawImage(canvas.targetImages[shakeTicks], centerX, centerY - canvas.targetImages[shakeTicks].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(canvas.targetImages[2], centerX, centerY - canvas.targetImages[2].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
            canvas.drawImageTopCenter(canvas.cancelImages[5], 0, -canvas.targetImages[2].getHeight() / 2 - 42);
        }
        int offset = getShakeFrame(4) / 2 > 0 ? 2 : 0;
        switch (shakeTicks) {
            case 0:
            case 1:
                break;
            case 2:
            case 3:
                canvas.drawImageClip(canvas.charImages[1], centerX - 19, centerY - 30, 0, 0, canvas.charImages[0].getWidth() / 2, canvas.charImages[0].getHeight());
                break;
            case 4:
            case 5:
                canvas.drawImageTopCenter(canvas.cancelImages[0], 0, -42);
                break;
            default:
                canvas.drawImageTopCenter(canvas.cancelImages[1 + getShakeFrame(4) / 2], 0, -56 - offset);
                break;
        }
        if (shakeTicks > 5) {
            canvas.drawButton(centerX + 20 - offset, centerY - 64 - offset, 70, 39, 20, 0);
            graphics.setColor(0xff0000);
            canvas.drawStringTopCenter("无效!!", 54 - offset, -58 - offset);
            canvas.drawStringTopCenter("无效!!!", 54 - offset, -43 - offset);
            canvas.drawImageTopCenter(canvas.cancelImages[4], 0, 19);
        }
    }

    /**
     * Runs 23 frames. Image 5 slides left 13 pixels per frame over frames 3 and 4, holds with
     * image 2 from 5 to 19, then both sink 3 pixels per frame over 20 to 22. The score panel shows
     * from frame 3.
     */
    public void drawLoseIntro() {
        if (animFrame < 2) {
            graphics.drawImage(canvas.targetImages[animFrame], centerX, centerY - canvas.targetImages[animFrame].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(canvas.targetImages[2], centerX, centerY - canvas.targetImages[2].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
        }
        if (animFrame > 1) {
            graphics.drawImage(canvas.loseImages[11], centerX, centerY - canvas.targetImages[2].getHeight() / 2 - getIdleFrame(4) / 2 * 5 - 30, Graphics.TOP | Graphics.HCENTER);
        }
        switch (animFrame) {
            case 3:
            case 4:
                graphics.drawImage(canvas.loseImages[5], centerX - 49 + 55 - 13 * (animFrame - 3), centerY - canvas.targetImages[2].getHeight() / 2 + 43 - 30, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                graphics.drawImage(canvas.loseImages[5], centerX - 49 + 40, centerY - canvas.targetImages[2].getHeight() / 2 + 44 - 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(canvas.loseImages[2], centerX - 49 + 18 + getIdleFrame(4) / 2 * 5, centerY - canvas.targetImages[2].getHeight() / 2 + 46 - 30, Graphics.TOP | Graphics.LEFT);
                break;
            case 20:
            case 21:
            case 22:
                graphics.drawImage(canvas.loseImages[5], centerX - 49 + 40, centerY - canvas.targetImages[2].getHeight() / 2 + 44 + 3 * (animFrame - 19) - 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(canvas.loseImages[2], centerX - 49 + 18 + getIdleFrame(4) / 2 * 5,
                        centerY - canvas.targetImages[2].getHeight() / 2 + 46 + 3 * (animFrame - 19) - 30, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        if (animFrame > 2) {
            graphics.drawImage(canvas.loseImages[13], centerX, centerY - canvas.targetImages[2].getHeight() / 2 + 76 - 30, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(canvas.commonImages[2], centerX - 52, centerY - canvas.targetImages[2].getHeight() / 2 + 81 - 28, Graphics.TOP | Graphics.LEFT);
            canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[2].getHeight() / 2 + 76 - 63 + 71 - 30, getScore(), false, canvas.numberImages[5], 3);
        }
        // The lose intro runs 23 frames. It then shows the new-record state 8 or the state 9
        // with its sound.
        if (++animFrame > 22) {
            if (newRecord) {
                setResultState(8);
            } else {
                setResultState(9);
                playSound(45);
            }
        }
    }

    /**
     * Draws the two choice panels over the loss art, the left one 66 pixels and the right one 18
     * pixels from the canvas origin offset.
     */
    public void drawRetry() {
        System.out.println("绘制retry-----------------");
        canvas.drawImageOrigin(canvas.loseImages[14], -66, 67 - canvas.targetImages[2].getHeight() / 2 + 20 - 9);
        canvas.drawImageOrigin(canvas.commonImages[20], -80, 67 - canvas.targetImages[2].getHeight() / 2 + 20);
        canvas.drawImageOrigin(canvas.commonImages[25], -66, 67 - canvas.targetImages[2].getHeight() / 2 + 20 + 36);
        canvas.drawImageOrigin(canvas.loseImages[14], 18, 67 - canvas.targetImages[2].getHeight() / 2 + 20 - 12);
        canvas.drawImageOrigin(canvas.commonImages[19], 4, 67 - canvas.targetImages[2].getHeight() / 2 + 20);
        canvas.drawImageOrigin(canvas.commonImages[26], 18, 67 - canvas.targetImages[2].getHeight() / 2 + 20 + 36);
    }

    /**
     * New-record animation. Image 6 rises 3 pixels a frame for five frames, frames 5 to 8 change
     * poses with a sound at frame 7, and frames 9 to 13 show the rank badge. It then holds at
     * frame 13, plays the lose sound once and shows the retry choices.
     */
    public void drawLoseAnimation() {
        graphics.drawImage(canvas.targetImages[2], centerX, centerY - canvas.targetImages[2].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
        if (animFrame < 5) {
            graphics.drawImage(canvas.loseImages[6], centerX, centerY - canvas.targetImages[2].getHeight() / 2 + 47 - 3 * animFrame - 30, Graphics.TOP | Graphics.HCENTER);
        }
        switch (animFrame) {
            case 5:
                graphics.drawImage(canvas.loseImages[6], centerX, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 30, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(canvas.loseImages[7], centerX - 38 + 7, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 21 - 30, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                graphics.drawImage(canvas.loseImages[6], centerX + 2, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 30, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(canvas.loseImages[7], centerX - 38 + 19, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 7 - 30, Graphics.TOP | Graphics.LEFT);
                canvas.drawImageClip(canvas.loseImages[8], centerX - 38 + 12, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 30, 0, 0, 52, 38);
                break;
            case 7:
                playSound(40);
                graphics.drawImage(canvas.loseImages[6], centerX - 1, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 30, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(canvas.loseImages[7], centerX - 38 + 16, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 7 - 30, Graphics.TOP | Graphics.LEFT);
                canvas.drawImageClip(canvas.loseImages[8], centerX - 38 + 8, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 2 - 30, 52, 0, 52, 38);
                graphics.drawImage(canvas.loseImages[9], centerX - 8, centerY - canvas.targetImages[2].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                break;
            case 8:
                graphics.drawImage(canvas.loseImages[6], centerX + 1, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 30, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(canvas.loseImages[7], centerX - 38 + 18, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 7 - 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(canvas.loseImages[3], centerX - 38 + 57, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 17 - 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(canvas.loseImages[9], centerX + 5, centerY - canvas.targetImages[2].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                graphics.drawImage(canvas.loseImages[6], centerX, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 30, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(canvas.loseImages[3], centerX - 38 + 57, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 17 - 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(canvas.loseImages[0], centerX - 38 + 17, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 - 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(canvas.loseImages[9], centerX, centerY - canvas.targetImages[2].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                // the saved rank of this mode selects the rank badge
                if (saveStore.getValue(16 + 3 * modeIndex) == 0) {
                    graphics.drawImage(canvas.loseImages[20], centerX - 38 + 17 + 6, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 + 3 - 30, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (saveStore.getValue(16 + 3 * modeIndex) == 1) {
                    graphics.drawImage(canvas.loseImages[17], centerX - 38 + 17 + 9, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 + 10 - 30, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(canvas.loseImages[19], centerX - 38 + 17 + 20, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 + 4 - 30, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // Ranks 2 to 9 clip cell 10 - rank from a strip of 14-pixel cells; for example,
                // rank 7 clips the cell at x 42. Ranks 10 to 18 use cell rank - 9, and 19 or more
                // use the first cell.
                if (saveStore.getValue(16 + 3 * modeIndex) < 10) {
                    canvas.drawImageClip(canvas.loseImages[12], centerX - 38 + 17 + 10, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 + 9 - 30,
                            14 * (10 - saveStore.getValue(16 + 3 * modeIndex)), 0, 14, 14);
                    graphics.drawImage(canvas.loseImages[19], centerX - 38 + 17 + 20, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 + 4 - 30, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (saveStore.getValue(16 + 3 * modeIndex) < 19) {
                    canvas.drawImageClip(canvas.loseImages[12], centerX - 38 + 17 + 6, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 + 11 - 30,
                            14 * (saveStore.getValue(16 + 3 * modeIndex) - 9), 0, 14, 14);
                    graphics.drawImage(canvas.loseImages[18], centerX - 38 + 17 + 14, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 + 2 - 30, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                canvas.drawImageClip(canvas.loseImages[12], centerX - 38 + 17 + 6, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 + 11 - 30, 0, 0, 14, 14);
                graphics.drawImage(canvas.loseImages[18], centerX - 38 + 17 + 14, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 3 + 2 - 30, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        graphics.drawImage(canvas.loseImages[13], centerX, centerY - canvas.targetImages[2].getHeight() / 2 + 76 - 30, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(canvas.commonImages[2], centerX - 52, centerY - canvas.targetImages[2].getHeight() / 2 + 81 - 28, Graphics.TOP | Graphics.LEFT);
        canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[2].getHeight() / 2 + 76 - 63 + 71 - 30, getScore(), false, canvas.numberImages[5], 3);
        if (retryShown) {
            drawRetry();
        }
        if (++animFrame > 13) {
            if (pendingLoseSound) {
                playSound(16);
                pendingLoseSound = false;
            }
            retryShown = true;
            animFrame = 13;
        }
    }

    /**
     * Plain loss loop. Five entry frames slide two images into place, then frames 5 to 33 cycle,
     * after which it restarts at 5 with retryShown set.
     */
    public void drawLoseFrame() {
        graphics.drawImage(canvas.targetImages[2], centerX, centerY - canvas.targetImages[2].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
        if (animFrame < 5) {
            graphics.drawImage(canvas.loseImages[1], centerX, centerY - canvas.targetImages[2].getHeight() / 2 - 25 + 5 * animFrame - 30, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(canvas.loseImages[6], centerX, centerY - canvas.targetImages[2].getHeight() / 2 + 47 - 3 * animFrame - 30, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(canvas.loseImages[1], centerX + getIdleFrame(4) / 2 * 3, centerY - canvas.targetImages[2].getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(canvas.loseImages[6], centerX, centerY - canvas.targetImages[2].getHeight() / 2 + 32 - 30, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(canvas.loseImages[4], centerX - 38 + 55, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + 8 + getIdleFrame(4) / 2 * 3 - 30, Graphics.TOP | Graphics.LEFT);
            // (animFrame - 5) % 7 steps through shakeOffsets. For example, frame 12 gives index 0,
            // whose -1 hides image 10.
            if (shakeOffsets[(animFrame - 5) % 7] >= 0) {
                graphics.drawImage(canvas.loseImages[10], centerX - 38 + 41, centerY - canvas.targetImages[2].getHeight() / 2 + 32 + shakeOffsets[(animFrame - 5) % 7] - 30, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.drawImage(canvas.loseImages[13], centerX, centerY - canvas.targetImages[2].getHeight() / 2 + 76 - 30, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(canvas.commonImages[2], centerX - 52, centerY - canvas.targetImages[2].getHeight() / 2 + 81 - 28, Graphics.TOP | Graphics.LEFT);
        canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[2].getHeight() / 2 + 76 - 63 + 71 - 30, getScore(), false, canvas.numberImages[5], 3);
        if (retryShown) {
            drawRetry();
        }
        if (++animFrame > 33) {
            retryShown = true;
            animFrame = 5;
        }
    }

    public void update2() {}

    public void drawResultFrame() {
        graphics.drawImage(canvas.targetImages[3], centerX, centerY - canvas.targetImages[3].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(canvas.resultImages[6], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 55, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Win phase 1. It plays the win sound at frame 0 and builds the frame over three frames. In
     * normal mode it cycles three cells of a 51-pixel strip, drops the fourth cell on frames 28
     * and 29, and settles the layout from 30. After frame 33 it moves to phase 2.
     */
    public void drawRoundEnd() {
        if (animFrame == 0) {
            playSound(6);
        }
        if (animFrame < 3) {
            graphics.drawImage(canvas.targetImages[animFrame], centerX, centerY - canvas.targetImages[animFrame].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(canvas.targetImages[3], centerX, centerY - canvas.targetImages[3].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(canvas.resultImages[4 + getIdleFrame(4) / 2], centerX, centerY - canvas.targetImages[3].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (gameMode == GAME_MODE_NORMAL) {
            switch (animFrame) {
                case 3:
                case 5:
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 17:
                case 19:
                case 21:
                case 23:
                case 25:
                case 27:
                    canvas.drawImageClip(canvas.resultImages[7], centerX - 25, centerY - 10, 51, 0, 51, 47);
                    // Image 11 rises to its place over frames 5 to 7 (96, 91, 89); from frame 8
                    // the shared draw below holds it at 91.
                    if (animFrame == 5) {
                        graphics.drawImage(canvas.resultImages[11], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 96, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    if (animFrame == 7) {
                        graphics.drawImage(canvas.resultImages[11], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 89, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 4:
                case 8:
                case 12:
                case 16:
                case 20:
                case 24:
                    canvas.drawImageClip(canvas.resultImages[7], centerX - 25, centerY - 10, 102, 0, 51, 47);
                    break;
                case 6:
                case 10:
                case 14:
                case 18:
                case 22:
                case 26:
                    canvas.drawImageClip(canvas.resultImages[7], centerX - 25, centerY - 10, 0, 0, 51, 47);
                    if (animFrame == 6) {
                        graphics.drawImage(canvas.resultImages[11], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 91, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 28:
                    canvas.drawImageClip(canvas.resultImages[7], centerX - 25, centerY - 10 + 10, 153, 0, 51, 47);
                    break;
                case 29:
                    canvas.drawImageClip(canvas.resultImages[7], centerX - 25, centerY - 10 + 30, 153, 0, 51, 47);
                    break;
                case 30:
                    graphics.drawImage(canvas.resultImages[6], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 75, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 31:
                case 32:
                case 33:
                    graphics.drawImage(canvas.resultImages[6], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 55, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(canvas.resultImages[9], centerX - canvas.resultImages[6].getWidth() / 2 - 35 + 25, centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 25,
                            Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(canvas.resultImages[10], centerX - canvas.resultImages[6].getWidth() / 2 + 40 + 28, centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 29,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                default:
                    break;
            }
        }
        if (animFrame > 7) {
            graphics.drawImage(canvas.resultImages[11], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 91, Graphics.TOP | Graphics.HCENTER);
        }
        if (++animFrame > 33) {
            setResultState(2);
        }
    }

    /**
     * Switches the result phase and resets every per-phase counter. Entering phase 3 plays the
     * counting sound and picks the coin count from the total payout.
     */
    public void setResultState(int state) {
        clearPending();
        resultState = state;
        animFrame = 0;
        waitTicks = 0;
        coinsCounted = 0;
        coinIndex = 0;
        isCountDone = false;
        countIndex = 0;
        if (state == 3) {
            playSound(43);
            coinTarget = 1;
            // Scanning from the top finds the largest threshold below the payout. If none is below
            // it, coinTarget stays 1.
            for (int i = 23; i >= 0; i--) {
                if (scoreThresholds[i] < winPayout + basePayout) {
                    coinTarget = moneyTable[i + 1];
                    System.out.println("countMoney1:" + coinTarget);
                    return;
                }
            }
        }
    }

    /**
     * Win phase 2. The base-payout label bounces over five frames, then the base payout number
     * shows, and phase 3 begins after frame 10.
     */
    public void drawCountMoney() {
        drawResultFrame();
        graphics.drawImage(canvas.resultImages[5], centerX, centerY - canvas.targetImages[3].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(canvas.resultImages[9], centerX - canvas.resultImages[6].getWidth() / 2 - 35 + 25, centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 25, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(canvas.resultImages[10], centerX - canvas.resultImages[6].getWidth() / 2 + 40 + 28, centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 29, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(canvas.resultImages[11], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 91, Graphics.TOP | Graphics.HCENTER);
        if (animFrame < 5) {
            graphics.drawImage(canvas.resultImages[18], centerX - 63 + 16, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + countBounceOffsets[animFrame], Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(canvas.resultImages[18], centerX - 63 + 16, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + countBounceOffsets[4], Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(canvas.resultImages[14], centerX - 63 + 16 + 28, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 5 + 3, Graphics.TOP | Graphics.LEFT);
            canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, basePayout, false, canvas.numberImages[5], 3);
        }
        if (++animFrame > 10) {
            setResultState(3);
        }
    }

    /**
     * Draws the first four coins of each row of six before the last two, so those two overlap the
     * others; the newest coin uses the drop offsets. Each coin takes four steps of coinIndex, so 6
     * coins are all out after 24 calls.
     */
    public void drawMoneyCoins() {
        for (int i = 0; i < coinsCounted; i++) {
            if (i % 6 < 4) {
                if (i == coinsCounted - 1) {
                    graphics.drawImage(canvas.resultImages[15], centerX - canvas.resultImages[6].getWidth() / 2 - 30 + 4 + layoutTable[i][0],
                            centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 25 - 11 + layoutTable[i][1] + coinOffsetsAlt[coinIndex], Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(canvas.resultImages[15], centerX - canvas.resultImages[6].getWidth() / 2 - 30 + 4 + layoutTable[i][0],
                            centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 25 - 11 + layoutTable[i][1] + coinOffsets[coinIndex], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int i = 0; i < coinsCounted; i++) {
            if (i % 6 > 3) {
                if (i == coinsCounted - 1) {
                    graphics.drawImage(canvas.resultImages[15], centerX - canvas.resultImages[6].getWidth() / 2 - 30 + 4 + layoutTable[i][0],
                            centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 25 - 11 + layoutTable[i][1] + coinOffsetsAlt[coinIndex], Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(canvas.resultImages[15], centerX - canvas.resultImages[6].getWidth() / 2 - 30 + 4 + layoutTable[i][0],
                            centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 25 - 11 + layoutTable[i][1] + coinOffsets[coinIndex], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (coinsCounted < coinTarget) {
            if (coinIndex == 3) {
                coinsCounted++;
            }
            if (++coinIndex > 3) {
                coinIndex = 0;
            }
        } else {
            // Once all coins are out, isCountDone lets drawCounting start its wait, and coinIndex
            // stays on its last step.
            isCountDone = true;
            coinIndex = 3;
        }
        graphics.drawImage(canvas.resultImages[5], centerX, centerY - canvas.targetImages[3].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Win phase 3. After seven settle frames the shown payout counts up from basePayout. Once the
     * coins are done and 10 more frames pass, the total blinks for 20 steps, floating toward the
     * score bar from step 4, and at step 20 it is added to the score.
     */
    public void drawCounting() {
        drawResultFrame();
        if (coinsCounted == 0) {
            graphics.drawImage(canvas.resultImages[9], centerX - canvas.resultImages[6].getWidth() / 2 - 35 + 25, centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 25, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(canvas.resultImages[9], centerX - canvas.resultImages[6].getWidth() / 2 - 35 + 25, centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 25 + coinOffsets[coinIndex],
                    Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawImage(canvas.resultImages[10], centerX - canvas.resultImages[6].getWidth() / 2 + 40 + 28, centerY - canvas.targetImages[3].getHeight() / 2 + 50 + 29, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(canvas.resultImages[11], centerX, centerY - canvas.targetImages[3].getHeight() / 2 + 91, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(canvas.resultImages[14], centerX - 63 + 16 + 28, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 5 + 3, Graphics.TOP | Graphics.LEFT);
        if (animFrame < 5) {
            graphics.drawImage(canvas.resultImages[18], centerX - 63 + 16, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + countBounceOffsets[animFrame] - 17, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(canvas.resultImages[17], centerX - 63 + 16, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + countBounceOffsets[animFrame], Graphics.TOP | Graphics.LEFT);
            canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, basePayout, false, canvas.numberImages[5], 3);
            animFrame++;
        } else if (animFrame < 7) {
            graphics.drawImage(canvas.resultImages[17], centerX - 63 + 16, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + countBounceOffsets[4], Graphics.TOP | Graphics.LEFT);
            canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, basePayout, false, canvas.numberImages[5], 3);
            animFrame++;
        } else {
            graphics.drawImage(canvas.resultImages[17], centerX - 63 + 16, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + countBounceOffsets[4], Graphics.TOP | Graphics.LEFT);
            sound.update();
            // The count-up adds 10 per frame. For example, a winPayout of 25 shows basePayout + 0,
            // + 10 and + 20, then the full total.
            if (animFrame - 7 < winPayout) {
                canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, basePayout + (animFrame - 7), false, canvas.numberImages[5], 3);
                canvas.fillRectColor(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, 8, 15, 0);
                canvas.drawImageClip(canvas.resultImages[20], centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, getIdleFrame(2) * 8, 0, 8, 15);
                animFrame += 10;
            } else if (waitTicks >= 10 && isCountDone) {
                if (countIndex < 20) {
                    clearPending();
                    if (countIndex < 4 && getPulseFrame(4) / 2 == 0) {
                        canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, basePayout + winPayout, false, canvas.numberImages[5], 3);
                    } else if (countIndex > 3 && getPulseFrame(2) == 0) {
                        canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, basePayout + winPayout, false, canvas.numberImages[5], 3);
                        canvas.drawNumber(48, 30 - 2 * (countIndex - 3), basePayout + winPayout, true, canvas.numberImages[0], 0);
                        graphics.drawImage(canvas.resultImages[14], 34, 30 - 2 * (countIndex - 3), Graphics.TOP | Graphics.LEFT);
                    }
                    countIndex++;
                } else {
                    clearPending();
                    // countIndex equals 20 only once and then sticks at 21, so the payout is
                    // committed once, even when a key jumps straight to 20.
                    if (countIndex == 20) {
                        roundScore += basePayout + winPayout;
                        commitScore();
                    }
                    canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, basePayout + winPayout, false, canvas.numberImages[5], 3);
                    if (++countIndex > 21) {
                        countIndex = 21;
                    }
                }
            } else {
                clearPending();
                canvas.drawNumber(centerX - 63 + 16 + 28 + 67, centerY - canvas.targetImages[3].getHeight() / 2 + 91 + 7, basePayout + winPayout, false, canvas.numberImages[5], 3);
                waitTicks++;
            }
        }
        drawMoneyCoins();
    }

    /**
     * Versus mode leaves out image row 1 and draws the other four rows 23 pixels apart, matching
     * its four cursor rows. The cursor arrow blinks with the idle tick.
     */
    public void drawMenu() {
        if (gameMode == GAME_MODE_VERSUS) {
            panelHeight = 100;
            canvas.fillRectColor(centerX - 50 - 5, centerY - 65 - 5, panelWidth + 10, panelHeight + 10, 0x920055);
            for (int i = 0; i < 5; i++) {
                if (i != 1) {
                    if (i > 1) {
                        graphics.drawImage(canvas.hotMenuImages[i], centerX, centerY - 58 + (i - 1) * 23, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawImage(canvas.hotMenuImages[i], centerX, centerY - 58 + i * 23, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            graphics.drawImage(canvas.hotMenuImages[7 + getIdleFrame(2)], centerX - canvas.hotMenuImages[7].getWidth() / 2 - 4, centerY - 60 + 23 * cursorRow, Graphics.TOP | Graphics.LEFT);
        } else {
            canvas.fillRectColor(centerX - 50 - 5, centerY - 65 - 5, panelWidth + 10, panelHeight + 10, 0x920055);
            for (int i = 0; i < 5; i++) {
                graphics.drawImage(canvas.hotMenuImages[i], centerX, centerY - 58 + i * 23, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.drawImage(canvas.hotMenuImages[7 + getIdleFrame(2)], centerX - canvas.hotMenuImages[7].getWidth() / 2 - 4, centerY - 60 + 23 * cursorRow, Graphics.TOP | Graphics.LEFT);
        }
        if (quitConfirmShown) {
            canvas.fillRectColor(centerX - 50 - 5, centerY - 22 - 5, 110, 70, 0x920055);
            graphics.setColor(0xffffff);
            canvas.drawStringTopCenter("返回主菜单", 0, -18);
            canvas.drawStringTopCenter("返回吗?", 0, 0);
            canvas.drawStringTopCenter("1.是 2.否", 0, 18);
        }
    }

    /**
     * Shows animated dots until the store reports saved, then the done text for 11 calls. After
     * that it clears the flag and returns to the pause menu.
     */
    public void drawSaving() {
        canvas.fillRectColor(centerX - 50 + (panelWidth - 80) / 2 - 5, centerY - 65 + (panelHeight - screenHeight / 6) / 2 - 5, 90, screenHeight / 6 + 10, 0x920055);
        if (!saveStore.saved) {
            canvas.drawOutlinedString("保存中" + saveText.substring(3 - getLoopFrame(3, 4)), GameCanvas.centerX,
                    centerY - 65 + (panelHeight - screenHeight / 6) / 2 + (screenHeight / 6 - GameCanvas.fontHeight) / 2, 0xffffff, 0x333333, Graphics.TOP | Graphics.HCENTER);
        } else {
            canvas.drawOutlinedString("保存成功", GameCanvas.centerX, centerY - 65 + (panelHeight - screenHeight / 6) / 2 + (screenHeight / 6 - GameCanvas.fontHeight) / 2, 0xffffff, 0x333333,
                    Graphics.TOP | Graphics.HCENTER);
            saveTicks++;
            if (saveTicks > 10) {
                saveStore.saved = false;
                saveTicks = 0;
                setState(SCREEN_MENU);
            }
        }
    }

    /**
     * Centres the first pause image; the subtraction binds before the shift, so 240 minus 200
     * halves to 20.
     */
    public void drawPausePicture() {
        int x = screenWidth - pauseImages[0].getWidth() >> 1;
        int y = screenHeight - pauseImages[0].getHeight() >> 1;
        graphics.drawImage(pauseImages[0], x, y, 0);
    }

    /**
     * Full-screen help showing two arrow halves of hotMenuImages[5], the current page and a page
     * counter.
     */
    public void drawHelp() {
        canvas.fillRectColor(0, 0, screenWidth, screenHeight, 0x920055);
        canvas.drawImageClip(canvas.hotMenuImages[5], centerX - 90 + 88 - 40 - 30, screenHeight - GameCanvas.fontHeight - 5, 0, 0, 22, 15);
        canvas.drawImageClip(canvas.hotMenuImages[5], centerX - 90 + 42 + 88 - 40 + 20, screenHeight - GameCanvas.fontHeight - 5, 22, 0, 22, 15);
        drawHelpPage(false);
        graphics.drawString("(" + (helpPage + 1) + "/" + helpPages + ")",
                centerX - 105 + 170 - GameCanvas.font.stringWidth("4/12") - 70, screenHeight - GameCanvas.fontHeight - 5, Graphics.TOP | Graphics.LEFT);
    }

    public void drawHelpLine(int index, int y) {
        graphics.drawString(helpText[index], GameCanvas.centerX, y + GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawHelpPage(boolean withTitle) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (withTitle) {
            graphics.drawImage(canvas.menuImages[26], centerX, 55, Graphics.TOP | Graphics.HCENTER);
        }
        int x = centerX - 90;
        helpTop = centerY - 95 + 20;
        graphics.setColor(0xffffff);
        for (int i = helpPage * linesPerPage; i < ((helpPage + 1) * linesPerPage > helpCount ? helpCount : (helpPage + 1) * linesPerPage); i++) {
            graphics.drawString(helpLines[i], screenWidth >> 1, helpTop + i * GameCanvas.fontHeight - helpPage * linesPerPage * GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (withTitle) {
            graphics.drawString("(" + (helpPage + 1) + "/" + helpPages + ")",
                    centerX - 105 + 170 - GameCanvas.font.stringWidth("4/12"), centerY - 105 + 160 + 40 - GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Lays out the settings rows 26 pixels apart below panelY. Row 1 has no label, and the first
     * label and the volume value sit on row 1's y. The selected row gets two arrow markers and an
     * animated illustration.
     */
    public void drawSettingsPanel(int panelY, int offsetX) {
        int x = centerX - 89 + offsetX;
        if (screenId != SCREEN_SETTINGS) {
            graphics.drawImage(canvas.menuImages[25], centerX, 55, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                graphics.drawImage(canvas.settingImages[i + 15], x + 58, panelY + 48 + 50 - 21 + 15 + 26 * i + 12, Graphics.TOP | Graphics.RIGHT);
            } else if (i != 1) {
                if (i == 0) {
                    tempY = panelY + 48 + 50 - 21 + 15 + 26 + 12;
                } else {
                    tempY = panelY + 48 + 50 - 21 + 15 + 26 * i + 12;
                }
                graphics.drawImage(canvas.settingImages[i + 15], x + 50, tempY, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // Volume 6 shows the muted image; otherwise the first 20-pixel cell shows.
        if (volumeLevel == 6) {
            graphics.drawImage(canvas.settingImages[1], x + 50 + 10, panelY + 48 + 50 - 21 + 15 + 26 + 12, Graphics.TOP | Graphics.LEFT);
        } else {
            canvas.drawImageClip(canvas.settingImages[2], x + 50 + 10, panelY + 48 + 50 - 21 + 15 + 26 + 12, 0, 0, 20, 10);
        }
        // The speed value clips cell speedIndex from a strip of 14-pixel cells, and vibration
        // picks one of two 28-pixel cells.
        canvas.drawImageClip(canvas.settingImages[3], x + 50 + 10 + 3, panelY + 48 + 50 - 21 + 15 + 52 + 12, 14 * GameCanvas.speedIndex, 0, 14, 15);
        canvas.drawImageClip(canvas.settingImages[4], x + 55 + 10, panelY + 48 + 50 - 21 + 15 + 78 + 12, 28 * (vibrateOn ? 1 : 0), 0, 28, 16);
        switch (menuIndex) {
            case 0:
            case 2:
                if (menuIndex == 0) {
                    tempY = panelY + 48 + 50 - 21 + 15 + 3 + 26 + 12;
                } else {
                    tempY = panelY + 48 + 50 - 21 + 15 + 3 + 26 * menuIndex + 12;
                }
                canvas.drawImageClip(canvas.settingImages[5], x + 50 + 10 - 5, tempY, 0, 0, 3, 5);
                canvas.drawImageClip(canvas.settingImages[5], x + 50 + 10 - 5 + 27, tempY, 5, 0, 3, 5);
                break;
            case 3:
                canvas.drawImageClip(canvas.settingImages[5], x + 50 + 15 - 5, panelY + 48 + 50 - 21 + 15 + 3 + 26 * menuIndex + 12, 0, 0, 3, 5);
                canvas.drawImageClip(canvas.settingImages[5], x + 50 + 15 - 5 + 35, panelY + 48 + 50 - 21 + 15 + 3 + 26 * menuIndex + 12, 5, 0, 3, 5);
                break;
            default:
                break;
        }
        if (screenId != SCREEN_SETTINGS) {
            int offsetY = screenHeight > 240 ? screenHeight - 240 : 0;
            canvas.drawImageClip(canvas.settingImages[14], x - 21, panelY + 48 + 50 - 21 + 5, 0, 0, 16, 21);
            canvas.drawImageClip(canvas.settingImages[14], x - 21, panelY + 48 + 50 - 21 + 120, 16, 0, 16, 21);
        }
        switch (menuIndex) {
            case 0:
                // higher volume levels fall through to add the lower levels' icons
                switch (volumeLevel) {
                    case 1:
                    case 2:
                        graphics.drawImage(canvas.settingImages[7], x + 100 - 8, panelY + 48 + 50 - 21 + 15 + 26 - 11 - getIdleFrame(2) + 12, Graphics.TOP | Graphics.LEFT);
                    case 5:
                        graphics.drawImage(canvas.settingImages[8], x + 100 - 8 - 2,
                                panelY + 48 + 50 - 21 + 15 + 26 - 11 - getIdleFrame(2) - 8 + 12, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(canvas.settingImages[9], x + 100 - 8 + 42,
                                panelY + 48 + 50 - 21 + 26 + 15 - 11 - getIdleFrame(2) - 7 + 12, Graphics.TOP | Graphics.LEFT);
                    case 4:
                        graphics.drawImage(canvas.settingImages[9], x + 100 - 8 + 49,
                                panelY + 48 + 50 - 21 + 26 + 15 - 11 - getIdleFrame(2) + 5 + 12, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(canvas.settingImages[9], x + 100 - 8 + 42,
                                panelY + 48 + 50 - 21 + 26 + 15 - 11 - getIdleFrame(2) - 7 + 12, Graphics.TOP | Graphics.LEFT);
                    case 3:
                        graphics.drawImage(canvas.settingImages[7], x + 100 - 8, panelY + 48 + 50 - 21 + 15 + 26 - 11 + 12, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(canvas.settingImages[9], x + 100 - 8 + 42,
                                panelY + 48 + 50 - 21 + 26 + 15 - 11 - getIdleFrame(2) - 7 + 12, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                if (volumeLevel < 2) {
                    graphics.drawImage(canvas.settingImages[6], x + 100, panelY + 48 + 50 - 21 + 26 + 15 + 12, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (volumeLevel == 6) {
                    graphics.drawImage(canvas.settingImages[6], x + 100, panelY + 48 + 50 - 21 + 26 + 15 + 12, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                graphics.drawImage(canvas.settingImages[6], x + 100, panelY + 48 + 50 - 21 + 26 + 15 + getIdleFrame(2) + 12, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                canvas.drawImageClip(canvas.settingImages[11], x + 100 + getIdleFrame(2) - 5, panelY + 48 + 50 - 21 + 15 + 52 - 20 + 12 + getCycleFrame(GameCanvas.speedIndex + 1),
                        46, 0, 46, 39);
                break;
            case 3:
                canvas.drawImageClip(canvas.settingImages[12 + (vibrateOn ? 0 : 1)], x + 112 - 10, panelY + 48 + 50 - 21 + 15 + 78 - 15 + 12,
                        canvas.settingImages[12 + (vibrateOn ? 0 : 1)].getWidth() / 2 * (getIdleFrame(4) / 2), 0,
                        canvas.settingImages[12 + (vibrateOn ? 0 : 1)].getWidth() / 2, canvas.settingImages[12 + (vibrateOn ? 0 : 1)].getHeight());
                break;
            default:
                break;
        }
    }

    /**
     * Toggles flipState between 0 and 1 whenever flipPeriod is a multiple of period, and returns
     * it.
     */
    int getCycleFrame(int period) {
        stepValue = period;
        if (flipPeriod % stepValue == 0) {
            flipState ^= 1;
        }
        return flipState;
    }

    /**
     * Advances flipState once every period frames of GameCanvas.frameCount, wrapping after
     * maxFrame, so it returns 0 to maxFrame. It shares flipState with getCycleFrame.
     */
    int getLoopFrame(int maxFrame, int period) {
        if (GameCanvas.frameCount % period == 0) {
            flipState++;
            if (flipState > maxFrame) {
                flipState = 0;
            }
        }
        return flipState;
    }

    public void drawSettingsScreen() {
        canvas.fillRectColor(0, 0, screenWidth, screenHeight, 0x920055);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSettingsPanel(centerY - 146, 5);
    }

    /**
     * Pause overlay animation keyed on pairs of 50 ms shake ticks. depth follows the timer bar's
     * current step, so the overlay moves with the bar. Past tick 41 nothing is drawn.
     */
    public void drawBottomBar() {
        int depth = screenHeight - 105 - canvas.timeImages[1].getHeight() + timerStep + 6 - 56;
        switch (shakeTicks) {
            case 0:
            case 1:
                graphics.drawImage(canvas.targetImages[0], 83, 39 + depth, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
            case 3:
                graphics.drawImage(canvas.targetImages[1], 54, 31 + depth, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 18:
            case 19:
            case 20:
            case 21:
                graphics.drawImage(canvas.targetImages[2], 16, 34 + depth, Graphics.TOP | Graphics.LEFT);
                canvas.drawImageClip(canvas.itemImages[0], 25, 48 + depth, 0, 0, 57, 45);
                break;
            case 10:
            case 11:
            case 22:
            case 23:
                graphics.drawImage(canvas.targetImages[2], 16, 34 + depth, Graphics.TOP | Graphics.LEFT);
                canvas.drawImageClip(canvas.itemImages[0], 34, 49 + depth, 57, 0, 57, 45);
                canvas.drawImageClip(canvas.targetImages[4], -19, 43 + depth, 42, 0, 42, 39);
                canvas.drawImageClip(canvas.itemImages[1], 7, 57 + depth, 0, 0, 32, 35);
                break;
            case 12:
            case 13:
            case 24:
            case 25:
                graphics.drawImage(canvas.targetImages[2], 19, 32 + depth, Graphics.TOP | Graphics.LEFT);
                canvas.drawImageClip(canvas.itemImages[0], 35, 49 + depth, 57, 0, 57, 45);
                canvas.drawImageClip(canvas.targetImages[4], -8, 43 + depth, 84, 0, 42, 39);
                canvas.drawImageClip(canvas.itemImages[1], 7, 56 + depth, 32, 0, 32, 35);
                break;
            case 14:
            case 15:
                graphics.drawImage(canvas.targetImages[2], 19, 34 + depth, Graphics.TOP | Graphics.LEFT);
                canvas.drawImageClip(canvas.itemImages[0], 36, 49 + depth, 57, 0, 57, 45);
                break;
            case 16:
            case 17:
                graphics.drawImage(canvas.targetImages[2], 20, 31 + depth, Graphics.TOP | Graphics.LEFT);
                canvas.drawImageClip(canvas.itemImages[0], 37, 49 + depth, 57, 0, 57, 45);
                canvas.drawImageClip(canvas.targetImages[4], -8, 43 + depth, 84, 0, 42, 39);
                break;
            case 26:
            case 27:
                graphics.drawImage(canvas.targetImages[2], 19, 34 + depth, Graphics.TOP | Graphics.LEFT);
                canvas.drawImageClip(canvas.itemImages[0], 36, 49 + depth, 57, 0, 57, 45);
                canvas.drawImageClip(canvas.targetImages[4], -8, 43 + depth, 84, 0, 42, 39);
                break;
            case 28:
            case 29:
                graphics.drawImage(canvas.targetImages[1], 26, 59 + depth, Graphics.TOP | Graphics.LEFT);
                canvas.drawImageClip(canvas.targetImages[4], -13, 43 + depth, 84, 0, 42, 39);
                break;
            case 30:
            case 31:
                graphics.drawImage(canvas.targetImages[0], 61, 70 + depth, Graphics.TOP | Graphics.LEFT);
                break;
            case 32:
            case 33:
            case 38:
            case 39:
                canvas.drawImageClip(canvas.targetImages[4], -19, 43 + depth, 42, 0, 42, 39);
                break;
            case 34:
            case 35:
            case 40:
            case 41:
                canvas.drawImageClip(canvas.targetImages[4], -8, 43 + depth, 84, 0, 42, 39);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the hint and skill icons with the charge count as a clipped digit, only outside the
     * overlay screens. Versus mode and tutorial mode never draw them.
     */
    public void drawKeyHints() {
        if (isTutorial) {
            return;
        }
        if (gameMode == GAME_MODE_VERSUS && screenId != SCREEN_PAUSE_PICTURE && screenId != SCREEN_MENU && screenId != SCREEN_SAVING && screenId != SCREEN_SETTINGS) {
            return;
        }
        if (screenId != SCREEN_PAUSE_PICTURE && screenId != SCREEN_MENU && screenId != SCREEN_SAVING && screenId != SCREEN_SETTINGS) {
            graphics.drawImage(canvas.commonImages[21], GameCanvas.screenWidth - canvas.commonImages[21].getWidth() * 4, GameCanvas.screenHeight - canvas.commonImages[21].getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(canvas.commonImages[22], GameCanvas.screenWidth - canvas.commonImages[22].getWidth() - 15, GameCanvas.screenHeight - canvas.commonImages[22].getHeight(), Graphics.TOP | Graphics.LEFT);
            drawClipped(canvas.numberImages[4], skillCharges, GameCanvas.screenWidth - 15, GameCanvas.screenHeight - canvas.numberImages[4].getHeight(), 15, 19, 0);
        }
    }

    /**
     * Draws one cell of a horizontal strip by shifting the image left by column * width inside a
     * width-by-height clip. For example, digit 3 of 15-pixel cells is shifted 45 pixels. The clip
     * is then reset to the full screen, and a null image draws nothing.
     */
    public void drawClipped(Image image, int column, int x, int y, int width, int height, int anchor) {
        if (image == null) {
            return;
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - column * width, y, anchor);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The right soft key saves the options and returns to the pause menu unless skipNext swallows
     * it. Left and right change the selected row's value, and up and down move over rows 0, 2 and
     * 3.
     */
    public int handleKeySettings(int keycode) {
        switch (keycode) {
            case KEY_SOFT_RIGHT:
                System.out.println("llllll");
                if (skipNext) {
                    skipNext = false;
                    break;
                }
                playMusic(4);
                settingsFlag = 0;
                saveStore.saveOptions();
                saveStore.saveAll();
                setState(SCREEN_MENU);
                canvas.settingImages = null;
                System.gc();
                break;
            case KEY_RIGHT:
            case KEY_6:
                playSound(2);
                switch (menuIndex) {
                    case 0:
                        // The step-then-snap makes right toggle between 5 and 6: 5 becomes 6, and
                        // 6 becomes 7 and then 5. Reaching 6 stops the music.
                        volumeLevel++;
                        if (volumeLevel != 6) {
                            volumeLevel = 5;
                        }
                        if (volumeLevel > 6) {
                            volumeLevel = 5;
                        }
                        if (volumeLevel == 6) {
                            stopMusic();
                        }
                        sound.clearState();
                        playSound(1);
                        break;
                    case 1:
                        soundOn = !soundOn;
                        if (soundOn) {
                            vibrate(100);
                        }
                        break;
                    case 2:
                        // Adding 2 mod 3 steps the speed back by one; left adds 1 to step forward.
                        GameCanvas.speedIndex = (GameCanvas.speedIndex + 2) % 3;
                        break;
                    case 3:
                        vibrateOn = !vibrateOn;
                        break;
                    default:
                        break;
                }
                saveStore.snapshot();
                break;
            case KEY_LEFT:
            case KEY_4:
                playSound(2);
                switch (menuIndex) {
                    case 0:
                        // Left also toggles: 5 becomes 4 and then 6, and 6 becomes 5.
                        volumeLevel--;
                        if (volumeLevel != 5) {
                            volumeLevel = 6;
                        }
                        if (volumeLevel < 1) {
                            volumeLevel = 6;
                        }
                        if (volumeLevel == 6) {
                            stopMusic();
                        }
                        System.out.println("m_bVolume===" + volumeLevel);
                        sound.clearState();
                        playSound(1);
                        break;
                    case 1:
                        soundOn = !soundOn;
                        if (soundOn) {
                            vibrate(100);
                        }
                        break;
                    case 2:
                        GameCanvas.speedIndex = (GameCanvas.speedIndex + 1) % 3;
                        break;
                    case 3:
                        vibrateOn = !vibrateOn;
                        break;
                    default:
                        break;
                }
                saveStore.snapshot();
                break;
            case KEY_DOWN:
            case KEY_8:
                // Down visits 0, 2, 3 and back to 0, skipping row 1; up runs the same cycle in
                // reverse.
                menuIndex = (menuIndex + 1) % 4;
                if (menuIndex == 1) {
                    menuIndex = 2;
                }
                playSound(1);
                break;
            case KEY_UP:
            case KEY_2:
                if (skipNext && keycode == KEY_2) {
                    skipNext = false;
                    break;
                }
                menuIndex = (menuIndex + 3) % 4;
                if (menuIndex == 1) {
                    menuIndex = 0;
                }
                playSound(1);
                break;
            default:
                break;
        }
        return 100;
    }

    /**
     * The right soft key leaves help: on scene 0 it goes to state 3, otherwise back to the pause
     * menu with its art loaded. Left and right turn pages with wrap-around; for example, with 3
     * pages, left from page 0 goes to page 2.
     */
    public int handleKeyHelp(int keycode) {
        switch (keycode) {
            case KEY_SOFT_RIGHT:
                if (canvas.sceneId == 0) {
                    hasMinLoop = true;
                    clearPending();
                    playSound(41);
                    setState(3);
                    break;
                }
                if (canvas.hotMenuImages == null) {
                    canvas.hotMenuImages = canvas.loadAnimImages("/img/hotmenu");
                }
                setState(SCREEN_MENU);
                helpText = null;
                break;
            case KEY_RIGHT:
            case KEY_6:
                helpPage = (helpPage + 1) % helpPages;
                playSound(1);
                break;
            case KEY_LEFT:
            case KEY_4:
                helpPage = (helpPage + helpPages - 1) % helpPages;
                playSound(1);
                break;
            default:
                break;
        }
        return 100;
    }

    /**
     * Handlers return 100 to stay on this screen; the paths that leave through exitToMenu return
     * 0.
     */
    public int keyIgnored(int keycode) {
        return 100;
    }

    /**
     * Routes a key by screen. Exceptions inside are swallowed and fall through to the
     * left-soft-key check and keyIgnored.
     */
    public int handleKey(int keycode) {
        try {
            // Keys are ignored during the intro screens, score entry, turn and skill effects, and while the
            // mode 1 opening banner is showing.
            if (screenId == SCREEN_ROUND_INTRO || screenId == SCREEN_ROUND_START || screenId == SCREEN_ENTER_SCORE) {
                return 100;
            }
            if (turnType > 0 || isSkillActive || modeIndex == 1 && ReversiCanvas.showBigFlipBanner) {
                return 100;
            }
            if (screenId == SCREEN_MENU) {
                return handleKeyMenu(keycode);
            }
            if (screenId == SCREEN_PAUSE_PICTURE) {
                return handleKeyPausePicture(keycode);
            }
            if (screenId == SCREEN_SAVING) {
                return handleKeySaving(keycode);
            }
            if (screenId == SCREEN_HELP) {
                return handleKeyHelp(keycode);
            }
            if (screenId == SCREEN_SETTINGS) {
                return handleKeySettings(keycode);
            }
            // Key code 8 on the play screen opens the pause menu unless confirmExit holds it.
            if (screenId == SCREEN_PLAY && keycode == 8 && !isTutorial) {
                if (confirmExit) {
                    return keyIgnored(KEY_FIRE);
                }
                setState(SCREEN_MENU);
                return 100;
            }
            // While a hint shows, each key sets state 1 and advances the tutorial; the second key
            // clears the hint and starts play.
            if (screenId == SCREEN_WAIT_KEY) {
                if (hintShown) {
                    lastInputTime = System.currentTimeMillis();
                    setState(1);
                    tutorialStep++;
                    if (tutorialStep == 2) {
                        tutorialStep = 0;
                        hintShown = false;
                        setState(SCREEN_PLAY);
                    }
                    return 100;
                }
                setState(SCREEN_PLAY);
                return 100;
            }
            if (screenId == SCREEN_RESULT) {
                // On the absorbed-loss screen only 5, fire or the right soft key continue, which
                // moves to the reset screen.
                if (gameMode == GAME_MODE_NORMAL && resultState == 10) {
                    if (keycode != KEY_5 && keycode != KEY_FIRE && keycode != KEY_SOFT_RIGHT) {
                        return 100;
                    }
                    resetRoundFlags();
                    setState(SCREEN_RESET);
                    return keyIgnored(KEY_FIRE);
                }
                // Keys are ignored in win phase 1 until drawRoundEnd moves on.
                if (resultState == 1) {
                    return 100;
                }
                switch (keycode) {
                    case KEY_SOFT_RIGHT:
                        GameCanvas.label = "KEY_RSOT_1";
                        if (gameMode == GAME_MODE_NORMAL) {
                            // In normal mode the right soft key quits only after a loss animation
                            // has finished and 1000 ms have passed since the result appeared;
                            // versus mode quits at once. Quitting clears all progress counters.
                            if (retryShown) {
                                if (gameMode == GAME_MODE_NORMAL && System.currentTimeMillis() - lastTapTime < 1000L) {
                                    return 100;
                                }
                                exitToMenu();
                                resetGameState();
                                GameScreen.screenPreviousState = GameScreen.STATE_GAME_BAR;
                                return 0;
                            }
                            break;
                        }
                        if (gameMode == GAME_MODE_NORMAL && System.currentTimeMillis() - lastTapTime < 1000L) {
                            return 100;
                        }
                        exitToMenu();
                        resetGameState();
                        GameScreen.screenPreviousState = GameScreen.STATE_GAME_BAR;
                        return 0;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        Platform.idleClock = 0L;
                        resultIndex = 0;
                        if (gameMode == GAME_MODE_NORMAL) {
                            // On a win, a key pressed once counting has finished clears the round,
                            // then flags five straight wins, flags a sum of bests above 50000, or
                            // hands off through keyIgnored. Any earlier key skips to the end of
                            // the count.
                            if (roundResult == 0) {
                                if (resultState == 3 && animFrame > 6 && countIndex >= 20) {
                                    resetRoundFlags();
                                    basePayout = 0;
                                    winPayout = 0;
                                    coinIndex = 3;
                                    if (winStreak >= 5) {
                                        isOverdue = true;
                                        break;
                                    }
                                    if (saveStore.getValue(33) > 50000) {
                                        isCancelled = true;
                                        break;
                                    }
                                    return keyIgnored(keycode);
                                }
                                // skip the counting animation straight to its final state
                                if (hasCharacter) {
                                    hasCharacter = false;
                                    charImages = null;
                                    charIndex = 0;
                                }
                                setResultState(3);
                                // winPayout + 7 ends the count-up, and countIndex 20 makes the
                                // next draw commit the payout.
                                animFrame = winPayout + 7;
                                waitTicks = 10;
                                isCountDone = true;
                                countIndex = 20;
                                coinsCounted = coinTarget;
                                return 100;
                            }
                            // On a loss, each key adds to failStreak but restarts only once the
                            // retry choices show. Score, rank and payouts then reset and the reset
                            // screen frees the result art.
                            failStreak++;
                            if (retryShown) {
                                newRecord = false;
                                resetRoundFlags();
                                rankLevel = 0;
                                score = 0;
                                basePayout = 0;
                                winPayout = 0;
                                setState(SCREEN_RESET);
                                retryCount++;
                                return keyIgnored(KEY_FIRE);
                            }
                            return 100;
                        }
                        break;
                    case KEY_POUND:
                        return 100;
                    default:
                        break;
                }
            }
        } catch (Exception e) {}
        // While showingMenu is set in a started game, the left soft key ends the round as a win.
        if (showingMenu && gameStarted && keycode == KEY_SOFT_LEFT) {
            finishRound(0);
            return 100;
        }
        return keyIgnored(keycode);
    }

    /**
     * Clears every visited flag except cell [0][0] of each game and zeroes every per-game counter,
     * so all unlock progress starts over.
     */
    public void resetGameState() {
        for (int i = 0; i < GameCanvas.visitedFlags.length; i++) {
            for (int j = 0; j < GameCanvas.visitedFlags[i].length; j++) {
                for (int k = 0; k < GameCanvas.visitedFlags[i][j].length; k++) {
                    if (j == 0 && k == 0) {
                        GameCanvas.visitedFlags[i][j][k] = true;
                    } else {
                        GameCanvas.visitedFlags[i][j][k] = false;
                    }
                }
            }
        }
        for (int i = 0; i < GameCanvas.counters.length; i++) {
            GameCanvas.counters[i] = 0;
        }
    }

    /**
     * Clears the per-round timing so the next round starts with no elapsed time and no tap delay.
     */
    public void resetRoundFlags() {
        loading = false;
        roundOver = false;
        lastTapTime = 0L;
        playElapsed = 0L;
    }

    public int keyNone(int keycode) {
        return 100;
    }

    /**
     * The right soft key ends the pause picture: it goes to pendingScreen if set, otherwise back
     * to play. The paused span is added to pauseAccum, playTime and any hint freeze so the timer
     * ignores it, and music restarts unless settings are open.
     */
    public int handleKeyPausePicture(int keycode) {
        if (keycode == KEY_SOFT_RIGHT) {
            if (pendingScreen != 0) {
                setState(pendingScreen);
                if (screenId == SCREEN_PLAY) {
                    pauseAccum += System.currentTimeMillis() - pauseStart;
                    playTime += System.currentTimeMillis() - pauseStart;
                    if (pauseTime > 0L) {
                        pauseTime += System.currentTimeMillis() - pauseStart;
                    }
                    pauseStart = 0L;
                    cursorRow = 0;
                    syncLevel(saveStore.getValue(3));
                    canvas.hotMenuImages = null;
                    System.gc();
                }
            } else {
                // For versus mode index 2, the race start is shifted by the paused span, keeping
                // the two compared race times fair.
                if (modeIndex == 2 && gameMode == GAME_MODE_VERSUS) {
                    Platform.raceStart += System.currentTimeMillis() - pauseStart;
                }
                cursorRow = 0;
                syncLevel(saveStore.getValue(3));
                setState(SCREEN_PLAY);
                canvas.hotMenuImages = null;
                System.gc();
                pauseAccum += System.currentTimeMillis() - pauseStart;
                playTime += System.currentTimeMillis() - pauseStart;
                if (pauseTime > 0L) {
                    pauseTime += System.currentTimeMillis() - pauseStart;
                }
                pauseStart = 0L;
            }
            if (settingsFlag == 0) {
                playMusic(4);
            }
        }
        return 100;
    }

    public int handleKeySaving(int keycode) {
        return 100;
    }

    /**
     * Pause menu. While the quit prompt shows, 1 exits and clears progress and 2 closes the
     * prompt. Otherwise the right soft key or row 0 resumes. Normal rows 1 to 4 are save, help,
     * settings and quit; versus has no save row, so its rows 1 to 3 are help, settings and quit.
     */
    public int handleKeyMenu(int keycode) {
        if (quitConfirmShown) {
            if (keycode == KEY_1) {
                exitToMenu();
                resetGameState();
                canvas.hotMenuImages = null;
                System.gc();
                ReversiCanvas.whiteCursor = false;
                Platform.idleClock = 0L;
                if (canvas == null) {
                    System.out.println("KKKFD:JF:SJF:ALFJ");
                }
                return 0;
            }
            if (keycode == KEY_2) {
                quitConfirmShown = false;
            }
            return 100;
        }
        switch (keycode) {
            case KEY_SOFT_RIGHT:
                if (pendingScreen != 0) {
                    setState(pendingScreen);
                    if (screenId == SCREEN_PLAY) {
                        pauseAccum += System.currentTimeMillis() - pauseStart;
                        playTime += System.currentTimeMillis() - pauseStart;
                        if (pauseTime > 0L) {
                            pauseTime += System.currentTimeMillis() - pauseStart;
                        }
                        pauseStart = 0L;
                        cursorRow = 0;
                        syncLevel(saveStore.getValue(3));
                        canvas.hotMenuImages = null;
                        settingsFlag = 0;
                        System.gc();
                    }
                    break;
                }
                // Versus mode index 2 shifts the race start by the paused span, keeping the two
                // compared race times fair.
                if (modeIndex == 2 && gameMode == GAME_MODE_VERSUS) {
                    Platform.raceStart += System.currentTimeMillis() - pauseStart;
                }
                cursorRow = 0;
                syncLevel(saveStore.getValue(3));
                setState(SCREEN_PLAY);
                canvas.hotMenuImages = null;
                System.gc();
                pauseAccum += System.currentTimeMillis() - pauseStart;
                playTime += System.currentTimeMillis() - pauseStart;
                if (pauseTime > 0L) {
                    pauseTime += System.currentTimeMillis() - pauseStart;
                }
                pauseStart = 0L;
                break;
            case KEY_FIRE:
            case KEY_5:
                playSound(2);
                if (cursorRow == 0) {
                    if (pendingScreen != 0) {
                        setState(pendingScreen);
                        if (screenId == SCREEN_PLAY) {
                            pauseAccum += System.currentTimeMillis() - pauseStart;
                            playTime += System.currentTimeMillis() - pauseStart;
                            if (pauseTime > 0L) {
                                pauseTime += System.currentTimeMillis() - pauseStart;
                            }
                            pauseStart = 0L;
                            cursorRow = 0;
                            syncLevel(saveStore.getValue(3));
                            canvas.hotMenuImages = null;
                            System.gc();
                        }
                        break;
                    }
                    if (modeIndex == 2 && gameMode == GAME_MODE_VERSUS) {
                        Platform.raceStart += System.currentTimeMillis() - pauseStart;
                    }
                    cursorRow = 0;
                    syncLevel(saveStore.getValue(3));
                    setState(SCREEN_PLAY);
                    canvas.hotMenuImages = null;
                    System.gc();
                    pauseAccum += System.currentTimeMillis() - pauseStart;
                    playTime += System.currentTimeMillis() - pauseStart;
                    if (pauseTime > 0L) {
                        pauseTime += System.currentTimeMillis() - pauseStart;
                    }
                    pauseStart = 0L;
                    break;
                }
                if (cursorRow == 1) {
                    if (gameMode == GAME_MODE_VERSUS) {
                        setState(SCREEN_HELP);
                        helpLines = canvas.loadTextLines("help");
                        helpPage = 0;
                        helpCount = helpLines.length;
                        // The page count rounds up; for example, 10 lines at 4 per page gives 3
                        // pages.
                        helpPages = helpCount % linesPerPage == 0 ? helpCount / linesPerPage : helpCount / linesPerPage + 1;
                        break;
                    }
                    setState(SCREEN_SAVING);
                    saveStore.progressSaved = true;
                    saveStore.saveAll();
                    break;
                }
                if (cursorRow == 2) {
                    if (gameMode == GAME_MODE_VERSUS) {
                        stopMusic();
                        settingsFlag = 1;
                        setState(SCREEN_SETTINGS);
                        canvas.settingImages = canvas.loadAnimImages("/img/setting");
                        break;
                    }
                    setState(SCREEN_HELP);
                    helpLines = canvas.loadTextLines("help");
                    helpPage = 0;
                    helpCount = helpLines.length;
                    helpPages = helpCount % linesPerPage == 0 ? helpCount / linesPerPage : helpCount / linesPerPage + 1;
                    break;
                }
                if (cursorRow == 3) {
                    if (gameMode == GAME_MODE_VERSUS) {
                        quitConfirmShown = true;
                        break;
                    }
                    stopMusic();
                    settingsFlag = 1;
                    System.out.println("333333333");
                    setState(SCREEN_SETTINGS);
                    canvas.settingImages = canvas.loadAnimImages("/img/setting");
                    break;
                }
                if (cursorRow == 4) {
                    quitConfirmShown = true;
                }
                break;
            case KEY_DOWN:
            case KEY_8:
                // The versus menu has four rows and the normal menu five. Adding size minus one
                // moves up with wrap-around.
                if (gameMode == GAME_MODE_VERSUS) {
                    cursorRow = (cursorRow + 1) % 4;
                } else {
                    cursorRow = (cursorRow + 1) % 5;
                }
                playSound(1);
                break;
            case KEY_UP:
            case KEY_2:
                if (gameMode == GAME_MODE_VERSUS) {
                    cursorRow = (cursorRow + 3) % 4;
                } else {
                    cursorRow = (cursorRow + 4) % 5;
                }
                playSound(1);
                break;
            default:
                break;
        }
        return 100;
    }

    public void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Scene 0 goes to the startup screen, and other scenes load the pause-menu art and open the
     * menu.
     */
    public int onKeyStart(int keycode) {
        if (canvas.sceneId == 0) {
            setState(SCREEN_STARTUP);
        } else {
            canvas.hotMenuImages = canvas.loadAnimImages("/img/hotmenu");
            setState(SCREEN_MENU);
        }
        return 100;
    }

    /**
     * Same routing as onKeyStart, leaving setState to load the menu art when it is missing.
     */
    public int onKeyBack(int keycode) {
        if (canvas.sceneId == 0) {
            setState(SCREEN_STARTUP);
        } else {
            setState(SCREEN_MENU);
        }
        return 100;
    }

    /**
     * Advances the counter read by getIdleFrame. Unlike updateTimers it is not time-based, so its
     * rate follows how often it is called.
     */
    public void tickIdle() {
        idleTicks++;
        if (idleTicks > 20000) {
            resetIdle();
        }
    }

    /**
     * Each counter advances at most once per call when its interval has passed, so a slow caller
     * loses ticks instead of catching up.
     */
    public void updateTimers() {
        if (blinkStamp == 0L) {
            blinkStamp = System.currentTimeMillis();
        }
        if (pulseStamp == 0L) {
            pulseStamp = System.currentTimeMillis();
        }
        if (spinStamp == 0L) {
            spinStamp = System.currentTimeMillis();
        }
        if (wobbleStamp == 0L) {
            wobbleStamp = System.currentTimeMillis();
        }
        if (shakeStamp == 0L) {
            shakeStamp = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - blinkStamp > 400L) {
            blinkStamp = System.currentTimeMillis();
            blinkTicks++;
            if (blinkTicks > 20000) {
                blinkTicks = 0;
            }
        }
        if (System.currentTimeMillis() - wobbleStamp > 100L) {
            wobbleStamp = System.currentTimeMillis();
            wobbleTicks++;
            turnTicks++;
            if (wobbleTicks > 20000) {
                wobbleTicks = 0;
            }
            if (turnTicks > 20000) {
                turnTicks = 0;
            }
        }
        if (System.currentTimeMillis() - pulseStamp > 100L) {
            pulseStamp = System.currentTimeMillis();
            pulseTicks++;
            if (pulseTicks > 20000) {
                pulseTicks = 0;
            }
        }
        if (System.currentTimeMillis() - spinStamp > 50L) {
            spinStamp = System.currentTimeMillis();
            spinTicks++;
            if (spinTicks > 20000) {
                spinTicks = 0;
            }
        }
        if (System.currentTimeMillis() - shakeStamp > 50L) {
            shakeStamp = System.currentTimeMillis();
            shakeTicks++;
            if (shakeTicks > 20000) {
                shakeTicks = 0;
            }
        }
    }

    /**
     * Each getter returns its counter modulo mod; for example, getPulseFrame(2) alternates 0 and 1
     * every 100 ms.
     */
    public int getIdleFrame(int mod) {
        return idleTicks % mod;
    }

    public int getBlinkFrame(int mod) {
        return blinkTicks % mod;
    }

    public int getPulseFrame(int mod) {
        return pulseTicks % mod;
    }

    public int getSpinFrame(int mod) {
        return spinTicks % mod;
    }

    public int getWobbleFrame(int mod) {
        return wobbleTicks % mod;
    }

    public int getShakeFrame(int mod) {
        return shakeTicks % mod;
    }

    public void resetIdle() {
        idleTicks = 0;
    }

    /**
     * Records the current screen in prevState and switches to score entry, where handleKey ignores
     * every key. It then calls canvas.setPaused with false and pendingAnim, and plays sound 16.
     */
    public boolean pauseGame(int keycode) {
        inputTime = 0L;
        prevState = screenId;
        setState(SCREEN_ENTER_SCORE);
        canvas.setPaused(false, pendingAnim);
        playSound(16);
        return true;
    }

    public int getUnusedCode(int keycode) {
        return 0;
    }

    /**
     * True when fewer than 10% of the limit's whole seconds remain. For example, with a 60000 ms
     * limit it turns true at 55000 ms elapsed, when 60 - 55 = 5 is below 6.
     */
    public boolean isCountdownLow() {
        return roundLimit / 1000L - playElapsed / 1000L < percentOf((int) roundLimit / 1000, 10);
    }

    public void playSound(int id) {
        sound.playSound(id);
    }

    public void playMusic(int id) {
        sound.play(id);
    }

    public void clearPending() {}

    public void stopMusic() {
        sound.releaseAll();
    }

    /**
     * Board.instance.display is asked to vibrate only when vibration is on in settings.
     */
    public void vibrate(int duration) {
        if (vibrateOn) Board.instance.display.vibrate(duration);
    }

    /**
     * Subclasses leave the game here; the handlers call it before resetGameState and then return
     * 0.
     */
    public abstract void exitToMenu();

    public int randomRange(int min, int max) {
        return GameCanvas.randomRange(min, max);
    }

    /**
     * Splits the text into chunks of charsPerLine characters, or the whole text if shorter, and
     * draws each chunk fontHeight - 10 pixels below the last. For example, 10 characters at 4 per
     * line give lines of 4, 4 and 2. Null or empty text prints a message instead.
     */
    public void drawWrappedText(String text, int charsPerLine, int x, int y, int color, int anchor) {
        if (text != null && text.length() != 0) {
            try {
                int length = text.length();
                int lineLength = charsPerLine > length ? length : charsPerLine;
                int lines = length % lineLength == 0 ? length / lineLength : length / lineLength + 1;
                graphics.setColor(color);
                for (int line = 0; line < lines; line++) {
                    graphics.drawString(text.substring(line * lineLength, (line + 1) * lineLength > length ? length : (line + 1) * lineLength), x,
                            y + line * (GameCanvas.fontHeight - 10), anchor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        System.out.println("strInfo is null or nNum is zero or nNum >strInfo.length()");
    }
}
