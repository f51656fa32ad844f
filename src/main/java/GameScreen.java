/*
 * Runs the front-end screens of a MIDP lcdui game: the timed logo and sound question, an animated
 * intro, the main menu, help and credit pages, text entry, the mode select, the game bar with its
 * previews, the level card and the character roster. screenId selects the mode. getResultCode
 * advances the timed logo phases, applyFont draws the current mode on each call, and keyIgnored
 * routes each key to a handler for that mode. The handlers change state, load image sets onto
 * gameCanvas or set them to null, and play sounds. Several transitions slide over a few calls by
 * stepping promptIndex through a table, so every entry into one sets promptIndex to 0 first.
 * Static fields such as introShown, screenPreviousState, selectedGameBar and selectedCharacter
 * outlive an instance, and the constructor uses them to resume where play left off.
 * handleRosterKey returns a code per game type when a game starts, and handleGameKey and
 * keyIgnored pass it up; the other key handlers defined here return 100.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Relies on members that are not declared in this class, such as screenId, setState, graphics,
 * saveStore, sound, stage, selectedIndex and the help paging counters, which are inherited. Most
 * image arrays live on gameCanvas, and the handlers here load them or set them to null as modes
 * change.
 */
public class GameScreen extends GameScreen2 {
	
	// 应用状态/模式常量
	public static final byte STATE_LOGO_BASE = 0;
	public static final byte STATE_LOGO_ONE = 1;
	public static final byte STATE_LOGO_TWO = 2;
	public static final byte STATE_LOGO_THREE = 3;
	public static final byte STATE_LOGO_FOUR = 4;
	public static final byte STATE_LOGO_FIVE = 5;
	public static final byte STATE_LOGO_SIX = 6;
	public static final byte GAME_MODE_SINGLE = 0;
	public static final byte GAME_MODE_VERSUS = 1;
	public static final byte GAME_MODE_TWO = 2;
	public static final byte GAME_MODE_THREE = 3;
	public static final byte GAME_MODE_FOUR = 4;
	public static final byte GAME_MODE_FIVE = 5;
	public static final byte GAME_MODE_SIX = 6;
	public static final byte GAME_MODE_SEVEN = 7;
	public static final byte GAME_MODE_EIGHT = 8;
	public static final byte GAME_MODE_NINE = 9;
	public static final byte STATE_NO_RECORD = 31;
	public static final byte STATE_CLOSING = 29;
	public static final byte STATE_CHAR_ROSTER = 10;
	public static final byte STATE_GAME_BAR = 11;
	public static final byte STATE_WARN_ONE = 12;
	public static final byte STATE_WARN_TWO = 13;
	public static final byte STATE_MENU_A = 14;
	public static final byte STATE_MENU_B = 15;
	public static final byte STATE_MENU_C = 16;
	public static final byte STATE_LEAVE_MENU = 17;
	public static final byte STATE_RETURN_TO_MENU = 18;
	public static final byte STATE_PROLOG = 19;
	public static final byte STATE_LEVEL_CARD = 20;
	public static final byte STATE_LOADING_ROSTER = 21;
	public static final byte STATE_LOADING_LEVEL_CARD = 22;
	public static final byte STATE_CREDITS = 24;
	
	/**
	 * Maps a game-bar slot to the type that picks both the preview animation in drawGameBar and
	 * the code handleRosterKey returns. Slot 0 maps to type 2, for example, so it shows the
	 * cornerPattern preview and starts with code 40. handleGameKey cycles selectedGameBar over 5
	 * slots, so only the first five entries are reached from there.
	 */
	public static final byte[] GAME_TYPE_MAP = new byte[]{2, 1, 0, 5, 4, 3, 6};
	
	/**
	 * One row per 10 pixels of screen width, each holding four ints that drawLogoScreen refills
	 * with random values on every call.
	 */
	int[][] bubbleRows = new int[GameScreen.screenWidth / 10][4];
	
	/**
	 * Static, so it survives the instance: the first constructor run starts at the logo, and every
	 * later run resumes at screenPreviousState instead.
	 */
	public static boolean introShown = false;
	GameCanvas gameCanvas;
	public static int screenWidth2;
	public static int selectedGameMode;
	int selectedMenuItem;
	/**
	 * Either 0 or 1. handleSelectKey flips it with 1 - menuMode, and entering the game bar copies
	 * it into selectedGameMode.
	 */
	int menuMode;
	static int selectedCharacter;
	/**
	 * Static game-bar slot, kept across instances so the constructor can come back to the same
	 * game.
	 */
	static int selectedGameBar;
	/**
	 * Frame counter of the game-bar preview. Each preview type wraps it at its own limit, and a
	 * slot change resets it to 0.
	 */
	int previewFrame;
	/**
	 * Shared step counter. The multi-call transitions index their position tables with it, and the
	 * prolog uses it as the paragraph number.
	 */
	int promptIndex;
	int logoTimer2;
	int pageStep = 0;
	int blinkFlag = 0;
	Image[] charFrames;
	/**
	 * Static mode that the next constructor resumes in. The constructor reads it once and puts it
	 * back to 3, the main menu.
	 */
	public static int screenPreviousState = 3;
	/** Soft-key mask for drawSoftKeys: 1 = right (back), 2 = left (OK). */
	public static final int softKeyBack = 1;
	public static final int softKeyOk = 2;
	/** Set by updateCharLevel from the roster position and the chosen game. */
	static int charBonus;
	public static final String[] menuStrings = 
	{ 		
		"登陆排行榜", 
		"要负担通话费.", 
		"要继续联接吗?", 
		" ", 
		"1.是  2不是",
	};

	public static final String[] emptyStrings = new String[0];

	/**
	 * Each entry is a different single bit, from 4 up to 32768.
	 */
	public int[] soundOffsets = {1024, 4096, 16, 32, 16384, 256, 32768, 4,
			2048, 512, 128, 8, 8192, 64};

	/**
	 * One flag per roster slot, 14 in all; only slot 6 starts set.
	 */
	public static boolean[] charUnlocked =
	{ false, false, false, false, false, false, true, false, false, false,
			false, false, false, false };
	
	public static final byte[] charIndexMap =
	{ 5, 3, 11, 10, 1, 7, 0, 13, 4, 6, 8, 12, 2, 9 };

	/**
	 * Identity order, so charIndexMap[charOrder[i]] equals charIndexMap[i].
	 */
	public static final byte[] charOrder =
	{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };

	/**
	 * 28 pairs of drawImageOrigin offsets. Entries 0 to 13 place the portraits, and entries 14 to
	 * 27 place the halo, read as selectedCharacter + 14.
	 */
	public static final byte[][] charPositions = { { -99, -99 }, { -56, -102 },
			{ 14, -91 }, { 62, -97 }, { -100, -64 }, { -57, -36 }, { -38, -65 },
			{ 21, -51 }, { 46, -51 }, { -101, -13 }, { -50, 3 }, { -20, 0 },
			{ 5, -21 }, { 59, -6 }, { -98, -102 }, { -56, -102 }, { 21, -101 },
			{ 59, -78 }, { -100, -55 }, { -56, -46 }, { -19, -72 }, { 32, -62 },
			{ 70, -58 }, { -85, 0 }, { -50, -5 }, { -22, -9 }, { 35, 9 },
			{ 65, 10 } };

	/**
	 * Twelve-step vertical sway that rises to +3 and falls to -3. It is added to the halo's y
	 * through getPulseFrame(12).
	 */
	public static final byte[] swayOffsets =
	{ 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1, 0 };

	/**
	 * Offsets of the highlight sprite drawn over an unlocked selected portrait, one pair per
	 * roster slot.
	 */
	public static final byte[][] charSpritePos = { { -86, -84 }, { -43, -87 },
			{ 17, -88 }, { 66, -90 }, { -90, -40 }, { -52, -35 }, { -23, -56 },
			{ 27, -48 }, { 60, -45 }, { -73, 17 }, { -42, 14 }, { -18, -2 },
			{ 21, -17 }, { 76, -2 } };

	int selectionCursor;
	
	public TextField inputField;
	boolean inputActive;
	/**
	 * Set when the tutorial is started from the game bar. The next constructor that resumes at the
	 * game bar clears it and opens the level card instead.
	 */
	static boolean returnFromGame;
	long logoStartTime;
	/**
	 * Logo step from 0 to 3. getResultCode advances it on a timer, and phase 3 waits for the sound
	 * choice in keyIgnored.
	 */
	int logoPhase = 0;
	static boolean pausedFlag;
	long logoTimeOffset;
	/**
	 * Level index for the level card. drawLevelCard treats 0 to 19 as grid cells and 20 as the
	 * final level, and handleGameKey caps it at 20 when the card opens.
	 */
	public int selectedLevel;
	/**
	 * x of the walker in drawScene; any value below -50 means no one is walking.
	 */
	int scrollX = -100;
	
	/**
	 * Number of the next /img/char set to load for the walker, cycling from 0 to 13.
	 */
	int charFrameIndex = 0;

	/**
	 * Rows of bottom offsets for intro steps 1 to 4, indexed by pageStep - 1; -100 means the image
	 * is left out. drawIntro reads only rows 0 and 2.
	 */
	public static final byte[][] titleBarPos =
	{
		{ -100, 50, 56, 56 },
		{ -100, -100, 24, 38 },
		{ -100, -100, 62, 81 } };

	/**
	 * One row per intro step 5 to 7. Columns 0 and 1 place image 7, columns 2 and 3 place image 8,
	 * and column 4 names a third image placed by columns 5 and 6. A -100 in column 2 or 4 skips
	 * that image.
	 */
	public static final byte[][] promptLayout =
	{
	{ 29,  55, -2, -35, -100, -100, -100 },
	{ 46,  73, 12,   7,    5,   50,   34 },
	{ 51, 105, -100, -100, 6,   54,   28 } };

	/**
	 * For intro steps 8 to 12, up to four {image, x, y} entries each. An image of -100 is skipped,
	 * so step 11 (row 3) draws none.
	 */
	public static final short[][][] introSpriteLayout =
	{ 
		{ { 12, -26, -6 }, { 12, 55, 27 }, { 12, 79, -4 }, { 12, 117, 21 } },
		{ { 14, 17, -22 }, { 15, 22, 4 }, { 15, 111, -9 }, { -100, -100, -100 } },
		{ { 14, -16, 23}, { 16, 15, -21 }, { 15, 72, 20 }, { 15, 133, 16 } },
		{ { -100, -100, -100 }, { -100, -100, -100 },{ -100, -100, -100 }, { -100, -100, -100 } },
		{ { 16, 50, -28 },{ 16, 114, 6 }, { -100, -100, -100 }, { -100, -100, -100 } }};

	/**
	 * Position of image 17 for each of intro steps 0x16 to 0x1B, six steps in all.
	 */
	public static final short[][] bannerPos =
	{
			{ 27, -78 }, { 44, -74 }, { 71, -79 }, { 110, -73 }, { 160, -79 },
			{ 170, -73 } };

	/**
	 * Position of image 16 for steps 0x16 to 0x18 only. drawIntro stops reading it from 0x19 on,
	 * which keeps the index within these three rows.
	 */
	public static final byte[][] bannerOffsets =
	{
		{ 82, -77 }, { 112, -27 }, { 113, 6 } };

	public static final byte[][] directionDeltas =
	{
		{ 0, 0 }, { -1, 1 }, { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 2 } };

	public static final short[][] frameOffsets =
	{ 
		{ 0, 0 }, { 31, 8 }, { 53, 22 }, { 93, 21 }, { 119, 16 }, { 161, 1 } };

	/**
	 * State of advanceWalk: 0 and 1 are idle, and 2 to 7 are short moves that fall back to an idle
	 * state.
	 */
	int walkState;
	int walkCounter;
	int loopCount;
	int animCounter = 0;
	public String[] prologLines;
	int scrollOffset = 0;

	/**
	 * Characters of the current prolog paragraph shown so far; prologLength is the full length
	 * where it stops.
	 */
	int prologCharIndex;
	int prologLength;
	
	/**
	 * True while the clear-record question is showing. It blocks menu movement, and keys 1 or 2
	 * answer it.
	 */
	boolean confirmPending;
	
	/**
	 * Offset of the menu flag for each wobbleTicks value in drawFlag, added to a base point near
	 * the right edge. Entries 24 to 27 hold a y of -100, matching the ticks that draw nothing.
	 */
	public static final short[][] rowOffsets = { 
		{ -16, -17 }, { -32, -20 }, { -35, -21 }, { -38, -20 }, { -45, -13 },
		{ -48, -8 }, { -51, 2 }, { -52, 8 }, { -52, 13 }, { -52, 18 }, { -52, 23 }, 
		{ -52, 28 }, { -52, 33 }, { -52, 38 }, { -52, 43 }, { -52, 48 }, { -52, 53 },
		{ -52, 58 }, { -50, 65 },
		{ -52, 85 }, { -50, 106 },
		{ -52, 128 }, { -50, 145 }, { -52, 170 }, { 0, -100 }, { 0, -100 }, { 0, -100 }, 
		{ 0, -100 }, { -44, 170 }, { -44, 162 }, { -44, 161 }, { -44, 167 }, { -37, 157 },
		{ -35, 167 }, { -32, 157 }, { -27, 167 }, { -22, 157 }, { -15, 167 }, { -13, 157 }, 
		{ -10, 167 }, { -11, 160 }, { -15, 157 }, { -11, 149 }, { -15, 144 },
		{ -11, 135 }, { -15, 132 }, { -11, 124 }, { -15, 121 }, { -11, 113 }, { -11, 113 },
		{ -11, 113 }, { -11, 113 }, { -11, 113 },  
		{ -11, 114 }, { -11, 116 }, { -11, 120 }, { -11, 126 },
		{ -11, 136 }, { -11, 152 }, { -15, 148 }, { -11, 141 },
		{ -15, 139 }, { -11, 130 }, { -15, 129 }, { -11, 121 }, 
		{ -11, 124 },{ -11, 129 },  { -11, 139 }, { -11, 152 },
		{ -11, 163 }, { -11, 167 }, { -11, 170 }, { -11, 180 } };

	/**
	 * Offset of the bar image from the flag. Entry 0 is for ticks 2 to 4, entry 1 for ticks 5 to
	 * 16, and entries 2 to 6 for ticks 17 to 21, read as 2 + (wobbleTicks - 17).
	 */
	public static final byte[][] barOffsets =
	{
		{ -2, -15 }, { -11, -14 }, { -10, -7 }, { -14, -10 }, { -19, -10 },
		{ -29, -10 }, { -36, -10 } };

	/**
	 * Offset of menu image 4 for ticks 13 to 16, read as wobbleTicks - 13.
	 */
	public static final byte[][] pieceOffsets =
	{
		{ -31, -51 }, { -23, -41 }, { -16, -28 }, { -11, -23 } };

	/**
	 * 45 menu image numbers, one for each tick from 28 to 72, read as wobbleTicks - 28. That
	 * matches the bound of 73 in drawFlag's default branch.
	 */
	public static final byte[] itemFrameIndex =
	{
		15, 15, 15, 15, 16, 15, 16, 15, 16, 15, 16, 15,
		35, 34, 35, 34, 35, 34, 35, 34,
		35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 34, 35, 34, 35, 34, 35, 35, 35, 35, 35, 35, 35, 35, 35 };

	int unusedCounter;
	
	/**
	 * Three spots that the animated panel visits in turn. They are tied to the screen size when
	 * the instance is built.
	 */
	int[][] panelOffsets = { 
			{  21,  GameScreen.screenHeight - 153 }, 
			{  GameScreen.centerX - 53, GameScreen.screenHeight - 82 }, 
			{ GameScreen.screenWidth - 67, GameScreen.screenHeight - 108 } };

	byte panelIndex = 0;

	/**
	 * Five {image, dx, dy} frames played at each panel spot before the panel moves on to the next.
	 */
	byte[][] panelFrames =
	{
		{ 36, 0, 0 }, { 37, 9, 3 }, { 38, 15, 3 }, { 39, 14, 3 }, { 36, 18, 1 } };

	byte panelFrameIndex = 0;

	/**
	 * {image, x} pairs drawn along the bottom edge when drawSkyline is asked for sparks.
	 */
	int[][] sparkPositions =
	{
		{ 40, 0 }, { 41, 32 }, { 42, 68 }, { 43, 104 }, { 44, 166 }, { 41, 192 },
		{ 42, 226 }, { 40, 254 }, { 41, 286 }, { 42, 322 } };

	long lastTickTime;
	
	/**
	 * Text of the paged screen that drawHelp draws. Its length sets helpCount when menu item 5 is
	 * chosen.
	 */
	String[] creditLines =
	{ "发行商：", "示例发行", "有限公司", "", "开发商:", "示例开发", "工作室", "",
			"【示例软", "件工作室】", "", "", "客服邮箱：", "service@studio.example ", "网址：",
			"www.studio.example ", "客服电话：", "000-000", "0000-000" };
	
	int flashCounter;
	String ellipsisText = "...";

	String[] characterNames;
	String[] characterNamesAlt;

	/**
	 * Preview for game type 3: 8 frames of a 3x3 grid, where a non-zero cell draws a marker. It is
	 * read as previewFrame / 2.
	 */
	public static final byte[][] stripePattern =
	{
		{ 0, 0, 0, 0, 0, 1, 1, 0, 0 },
		{ 0, 0, 0, 0, 0, 1, 1, 0, 1 },
		{ 0, 0, 0, 0, 1, 1, 1, 0, 1 },
		{ 1, 0, 0, 0, 1, 1, 1, 0, 1 },
		{ 1, 0, 0, 0, 1, 1, 1, 0, 1 },
		{ 1, 0, 0, 0, 1, 1, 1, 0, 1 },
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Preview for type 1: 8 frames of a 4x3 grid, whose values 1 to 3 pick image 0x14 + value.
	 */
	public static final byte[][] gridPattern =
	{
		{ 0, 2, 1, 0, 0, 1, 2, 0, 1, 0, 2, 0 },
		{ 0, 2, 1, 0, 0, 1, 2, 1, 1, 0, 2, 0 },
		{ 0, 2, 1, 0, 0, 1, 3, 1, 1, 0, 2, 0 },
		{ 0, 2, 1, 0, 0, 1, 1, 1, 1, 0, 2, 0 },
		{ 0, 2, 1, 0, 0, 1, 1, 1, 1, 0, 2, 0 },
		{ 0, 2, 1, 0, 0, 1, 1, 1, 1, 0, 2, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Preview for type 0: four frames of a 9x6 grid. Values 1 and 2 pick image 0x12 + value % 3,
	 * and value 5 blinks in the held frame.
	 */
	public static final byte[][] dotPattern =
	{
		{ 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 1, 0, 2, 0, 0, 0,
				0, 1, 0, 2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 1, 0, 2, 0, 0, 0,
				0, 1, 0, 2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0, 0, 0, 5, 1, 0, 2, 0, 0, 0,
				0, 1, 0, 5, 0, 0, 1, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 5, 0, 0, 1, 1, 0, 0, 0, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0, 0, 0, 5, 1, 0, 2, 0, 0, 0,
				0, 1, 0, 5, 0, 0, 1, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
	};

	/**
	 * Preview for type 5: 6 frames of a 3x3 grid, each cell drawing image 0x23 + value.
	 */
	public static final byte[][] rowPattern =
	{
		{ 2, 2, 2, 0, 1, 0, 0, 1, 1 }, { 2, 0, 2, 0, 2, 0, 0, 1, 1 },
		{ 2, 2, 0, 0, 1, 0, 0, 0, 1 }, { 2, 1, 0, 0, 0, 0, 0, 0, 1 },
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Preview for type 2: 11 frames of a 5x3 grid, drawing image 0x18 + value, with values 1 and 2
	 * given their own nudges.
	 */
	public static final byte[][] cornerPattern =
	{
	{ 0, 4, 5, 0, 0, 6, 3, 4, 0,  0, 3, 0,  6, 5, 0 }, 
	{ 0, 4, 5, 0, 0, 6, 3, 4, 0,  0, 3, 1,  6, 5, 0 }, 
	{ 0, 4, 5, 0, 0, 6, 0, 4, 0,  0, 0, 0,  6, 5, 0 }, 
	{ 0, 4, 5, 0, 0, 6, 3, 4, 0,  0, 3, 1,  6, 5, 0 }, 
	{ 0, 4, 5, 0, 0, 6, 0, 4, 0,  0, 0, 0,  6, 5, 0 }, 
	{ 0, 4, 5, 0, 0, 6, 0, 4, 0,  0, 2, 0,  6, 5, 0 }, 
	{ 0, 4, 5, 0, 0, 0, 0, 4, 0,  0, 0, 0,  0, 5, 0 }, 
	{ 0, 4, 5, 0, 0, 6, 0, 4, 0,  0, 2, 0,  6, 5, 0 }, 
	{ 0, 4, 5, 0, 0, 0, 0, 4, 0,  0, 0, 0,  0, 5, 0 },
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0,  0, 0, 0,  0, 0, 0 }, 
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0,  0, 0, 0,  0, 0, 0 } };

	/**
	 * Type 4 preview: seven {dx, dy} steps for each of two moving pieces. Row 0 is for image 0x22
	 * and row 1 for image 0x23.
	 */
	public static final byte[][][] gameOffsets =
	{
	{ { 12, 12 }, { 12, 12 }, { 12, 12 }, { 12, 12 }, { 12, 8 }, { 20, 16 }, { 19, 21 } },
	{ { 24, 7 }, { 24, 2 }, { 15, 11 }, { 15, 15 }, { 15, 15 }, { 15, 15 }, { 15, 15 } } };

	/**
	 * 22 names indexed directly by a game's counter in drawGameBar, so every counter from 0 to 21
	 * has a name.
	 */
	public static final String[] levelNames =
	{ "笨蛋", "初级", "9级", "8级", "7级", "6级", "5级", "4级", "3级", "2级", "1级",
			"1段", "2段", "3段", "4段", "5段", "6段", "7段", "8段", "9段", "高手", "专家" };

	public static final byte[] levelRanks =
	{ 0, 0, 9, 8, 7, 6, 5, 4, 3, 2, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	
	public static String[] exerciseLines;
	int selectedExercise = 0;
	/**
	 * Versus-mode flag. The first confirm at the game bar sets it, and it blocks left and right
	 * moves until the third confirm starts the game or back resets it.
	 */
	boolean exerciseStarted;
	int exerciseTicks;
	
	int exerciseRetries;
	
	/**
	 * Static, so only the first new game of a run goes through the prolog.
	 */
	static boolean firstPlay = true;
	
	int menuCursor = 0;
	static int lastPlayedChar;
	
	/**
	 * Shows the tutorial question over the game bar. While it is set, handleGameKey acts only on
	 * keys 1 and 2.
	 */
	boolean tutorialPrompt;
	
	String nameText;
	String passwordText;
	String inputText;
	
	/**
	 * Text-entry flags. textInputMode routes keys to the entry branch of handleTextKey, and
	 * textInputBusy blocks re-entry while one key is handled. textInputRejected marks a key that
	 * handleKeyReleased clears later, and textInputLocked together with the star key drops that
	 * key.
	 */
	boolean textInputMode;
	boolean textInputBusy;
	int textInputCount;
	/**
	 * False until the first key release after entry starts. handleKeyReleased sets it, and leaving
	 * entry with OK clears it.
	 */
	boolean textInputFirst;
	boolean textInputTimeout;
	boolean textInputRejected;
	boolean textInputLocked;
	
	
	public GameScreen()
	{
	}

	/**
	 * Chooses the starting mode. The first instance of a run goes to the logo (mode 1) and loads
	 * its images. Later instances resume where screenPreviousState points, and reload the game-bar
	 * images when that is the bar.
	 */
	public GameScreen(GameCanvas canvas)
	{
		super(canvas);
		this.gameCanvas = canvas;

		screenId = SCREEN_STARTUP;
		if (introShown)
		{
			screenId = screenPreviousState;
			screenPreviousState = 3;
			if (screenId == STATE_GAME_BAR)
			{
				// A game's exit dropped the unsaved progress; the bar shows the saved one again.
				setState(STATE_GAME_BAR);
				this.gameCanvas.gameSelectImages = this.gameCanvas.loadAnimImages("/img/selgame");
				// Coming back from the tutorial lands on the level card, with its images, rather
				// than on the bar.
				if(returnFromGame)
				{
					returnFromGame = false;
					this.gameCanvas.modeImages = this.gameCanvas.loadAnimImages("/img/selmode");
					setState(STATE_LEVEL_CARD);
				}
				// In versus mode the menu item is set back to 1 and the exercise text is reloaded,
				// because the bar draws it.
				if(selectedGameMode==GAME_MODE_VERSUS)
				{
					selectedMenuItem=1;
					selectedExercise=GameCanvas.randomRange(0, 5)*2;
					exerciseLines=this.gameCanvas.loadTextLines("exercise");
				}
			}
			else
			{
				playSound(41);
			}
		}
		else
		{
			screenId = 1;
			this.gameCanvas.logoImages = this.gameCanvas.loadAnimImages("/img/logo");
		}
		// Set after the choice above, so the logo path runs only once per run.
		introShown = true;
		isTutorial = false;
		
		// stage comes from the saved value at 42 (3 * 14), the same value that drawLoadingRoster
		// matches against charIndexMap.
		stage=saveStore.getValue(3*14);
		setInputChars(2);
		inputText="";
	}

	/**
	 * In mode 1 this moves logoPhase from 0 to 3, one phase per 2000 ms. A logoStartTime of 0
	 * means the timer has not started, so each step clears it and the next call restarts it. The
	 * else-if chain lets at most one phase pass per call. For example, a call 2001 ms after phase
	 * 0 started gives phase 1, and the timing for phase 1 starts on the call after. Mode 24
	 * returns 80, and every other case returns 100.
	 */
	public int getResultCode()
	{
		switch(screenId)
		{
			case 1:
				System.out.println("logoCount====" + logoPhase);
				if (logoStartTime == 0L)
				{
					logoStartTime = System.currentTimeMillis();
				}
				if (logoPhase == 0
						&& System.currentTimeMillis() - logoStartTime > 2000L)
				{
					logoStartTime = 0L;
					logoPhase = 1;
				}
				else if (logoPhase == 1
						&& System.currentTimeMillis() - logoStartTime > 2000L)
				{
					logoStartTime = 0L;
					logoPhase = 2;
				}
				else if (logoPhase == 2
						&& System.currentTimeMillis() - logoStartTime > 2000L)
				{
					logoStartTime = 0L;
					logoPhase = 3;
				}
				break;
			case 24:
				return 80;
			default:
				break;
		}
		return 100;
	}

	/**
	 * Draws the current mode once per call. Any exception thrown while drawing is caught and
	 * ignored, so drawing for that call stops at the failing step and the next call tries again.
	 */
	public void applyFont()
	{
		try
		{			
			switch (screenId)
			{
				case 1:
					drawLogoScreen();
					break;

				case 2:
					if (gameCanvas.pendingRedraw)
					{
						gameCanvas.pendingRedraw = false;
					}
					drawIntro();
					break;

				case 3:
					if (gameCanvas.pendingRedraw)
					{
						gameCanvas.pendingRedraw = false;
					}
					drawMainMenu();
					break;

				case 5:
					drawCharSelect();
					break;

				case 6:
					drawTitleFrame();
					drawHelpPage(true);
					drawSoftKeys(softKeyBack);
					break;

				case 7:
					drawTitleFrame();
					drawSettingsPanel(0, 0);
					drawSoftKeys(softKeyBack);
					break;

				case 8:
					if (pausedFlag)
					{
					}
					drawEmpty();
					break;

				case 9:
					drawTitleFrame();
					drawHelp();
					drawSoftKeys(softKeyBack);
					break;

				case STATE_CHAR_ROSTER:
					drawCharRoster();
					drawSoftKeys(softKeyBack | softKeyOk);
					break;

				case STATE_GAME_BAR:
					drawGameBar();
					drawSoftKeys(softKeyBack | softKeyOk);
					break;

				// Both warning modes draw the same text; they differ only in how keyIgnored
				// answers keys.
				case STATE_WARN_ONE:
				case STATE_WARN_TWO:
					gameCanvas.drawChars(
							"连接时会负担通话费./要连接吗?/1.是 2,不是".toCharArray(), centerX - 70,
							centerY - 30, 16777215);
					break;

				case STATE_LEAVE_MENU:
					drawLeaveMenu();
					break;

				case STATE_RETURN_TO_MENU:
					drawReturnToMenu();
					break;

				case STATE_PROLOG:
					// 序幕对话
					drawProlog();
					break;

				case STATE_LEVEL_CARD:
					drawLevelCard();
					drawSoftKeys(softKeyOk | softKeyBack);
					break;

				case STATE_LOADING_ROSTER:
					drawLoadingRoster();
					break;

				case STATE_LOADING_LEVEL_CARD:
					drawLoadingLevelCard();
					break;
					
				// The no-record notice is drawn over the main menu, and drawNoRecord itself
				// returns to the menu after a few calls.
				case STATE_NO_RECORD:
					drawMainMenu();
					drawNoRecord();
					break;

				default:
					break;
			}
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Paints the logo phase that getResultCode set. Phases 0 to 2 show one image each. Phase 3
	 * asks about sound, with labels in the two bottom corners, and keyIgnored answers it with -6
	 * and -7.
	 */
	public void drawLogoScreen()
	{
		gameCanvas.fillScreen(16777215);
		if (logoPhase == 0)
		{
			graphics.drawImage(gameCanvas.logoImages[0], centerX, centerY, 3);
		}
		if (logoPhase == 1)
		{
			gameCanvas.fillScreen(16777215);
			graphics.drawImage(gameCanvas.logoImages[3],
					gameCanvas.logoImages[3].getWidth(),
					centerY - 41, 40);
			graphics.drawImage(gameCanvas.logoImages[1], centerX, centerY, 3);
			System.out.println("1111111111");
		}
		if (logoPhase == 2)
		{
			gameCanvas.fillScreen(0);
			graphics.drawImage(gameCanvas.logoImages[2], centerX, centerY, 3);
			System.out.println("2222222222");
		}

		if (logoPhase == 3)
		{
			gameCanvas.fillScreen(0);
			graphics.setColor(16777215);
			graphics.drawString("是否开启声音?", centerX, centerY, 33);
			graphics.drawString("是", 0, screenHeight, 36);
			graphics.drawString("否", screenWidth, screenHeight, 40);
			System.out.println("3333333333333");
		}

		// Refills bubbleRows on each call. The x column goes in steps of 10, y is a random point
		// within the screen, and the size and type values are random.
		for (int idx = 0; idx < screenWidth / 10; idx++)
		{
			bubbleRows[idx][0] = 48 + GameCanvas.randomRange(0, 5) % 3;
			bubbleRows[idx][1] = idx * 10;
			bubbleRows[idx][2] = GameCanvas.randomRange(0, screenHeight);
			bubbleRows[idx][3] = GameCanvas.randomRange(0, 5)
					* GameCanvas.randomRange(0, 6) + 3;
		}
	}

	/**
	 * Draws the scrolling ground strip at baseline levelY, with animated figures and a walker that
	 * crosses the screen now and then. The walker's state lives in scrollX and charFrames and
	 * moves on by itself with each call.
	 */
	public void drawScene(int levelY)
	{
		int[] m_nBaseY =
		{ 133, 135, 135, 133, 132, 132 };
		int[] m_nLegH =
		{ 115, 114, 112, 113, 115, 116 };
		int[] bobOffsets =
		{ 70, 73, 80, 82, 74, 69 };

		// The <= adds one tile more than fits, so the strip still covers the width after the
		// pulse-based shift of 10 * getPulseFrame(10) - 90 pixels.
		for (int idx = 0; idx <= screenWidth / gameCanvas.titleImages[5].getWidth(); idx++)
		{
			graphics.drawImage(gameCanvas.titleImages[5],
					idx * gameCanvas.titleImages[5].getWidth() + 10
							* getPulseFrame(10) - 90, levelY, 36);
		}

		// A walker is active from x = -50 on. It moves 10 px per call and, once past the right
		// edge, parks at -100 until a new one is picked.
		if (scrollX >= -50)
		{
			// The walker sheet holds two frames side by side, and getPulseFrame(4) / 2 selects
			// which half is copied.
			gameCanvas.drawImageRegion(
					charFrames[0],
					scrollX,
					levelY - charFrames[0].getHeight(),
					charFrames[0].getWidth() / 2 * (getPulseFrame(4) / 2),
					0,
					charFrames[0].getWidth() / 2,
					charFrames[0].getHeight());
					
			if (scrollX < screenWidth)
			{
				scrollX += 10;
			}
			else
			{
				scrollX = -100;
			}	
		}
		graphics.drawImage(gameCanvas.titleImages[6 + getPulseFrame(4) / 2], centerX,
				levelY - 115 + 50, 20);
		graphics.drawImage(gameCanvas.titleImages[1 + getPulseFrame(4) / 2], -10,
				levelY - 115 - 70 + 50, 20);
		graphics.drawImage(gameCanvas.titleImages[26 + getPulseFrame(4) / 2],
				screenWidth, levelY - 115 - 60 + 50, 24);

		graphics.drawImage(gameCanvas.titleImages[8 + getPulseFrame(2)],
				centerX - 100,
				levelY - bobOffsets[getPulseFrame(6)], 20);
		graphics.drawImage(gameCanvas.titleImages[10 + getPulseFrame(2)], centerX - 100
				+ 28, levelY - bobOffsets[getPulseFrame(6)] - 25, 20);

		// While the walker is parked, each call has a small random chance (randomRange below 5 out
		// of 200) to start a new one at -50. That new walker uses the next of the 14 character
		// sets, loaded here.
		if (scrollX < -50 && GameCanvas.randomRange(0, 200) < 5)
		{	
			// 随机加载下一个走过的角色
			scrollX = -50;
			charFrames = null;
			charFrames = gameCanvas
					.loadAnimImages(new StringBuffer().append("/img/char")
							.append(charFrameIndex).toString());
			if (++charFrameIndex > 13)
			{
				charFrameIndex = 0;
			}
		}
	}

	/**
	 * Draws image 0 at the centre and seven figures placed relative to heroX - 98, each switching
	 * between two frames by getIdleFrame(2). It also steps advanceWalk once per call and wraps
	 * animCounter after 40.
	 */
	public void drawHeroes(int heroX, int heroY)
	{
		graphics.drawImage(gameCanvas.titleImages[0], screenWidth >> 1, heroY, 3);
		System.out.println("x:::" + heroX + ",y:::" + heroY);
		int offsetY = -15;
		advanceWalk(173, 39);
		graphics.drawImage(gameCanvas.titleImages[12 + getIdleFrame(2)], heroX - 98 - 22,
				heroY - 8 + offsetY, 20);
		graphics.drawImage(gameCanvas.titleImages[35 + getIdleFrame(2)], heroX - 98 + 40,
				heroY - 44 + offsetY, 20);
		graphics.drawImage(gameCanvas.titleImages[37 + getIdleFrame(2)], heroX - 98 + 108,
				heroY - 23 + offsetY, 20);
		graphics.drawImage(gameCanvas.titleImages[39 + getIdleFrame(2)], heroX - 98 + 149,
				heroY - 40 + offsetY, 20);
		graphics.drawImage(gameCanvas.titleImages[41 + getIdleFrame(2)], heroX - 98 + 206,
				heroY - 2 + offsetY, 20);
		graphics.drawImage(gameCanvas.titleImages[45 + getIdleFrame(2)], heroX - 98 - 8,
				heroY + 54 + offsetY, 20);
		graphics.drawImage(gameCanvas.titleImages[43 + getIdleFrame(2)], heroX - 98 + 159,
				heroY + 54 + offsetY, 20);
		if (++animCounter > 40)
		{
			animCounter = 0;
		}
	}

	/**
	 * Random state machine. From idle 0 or 1, a roll below 2 adds 2, below 4 adds 4 and below 6
	 * adds 6; otherwise the state stays. States 2 and 3 switch to the other idle state after 3
	 * calls (2 to 1, 3 to 0). States 4 and 5 return to their own idle state after 3 calls, and 6
	 * and 7 after 2. For example, state 1 with roll 3 becomes 5 and is back at 1 three calls
	 * later.
	 */
	public void advanceWalk(int walkX, int walkY)
	{
		int roll = GameCanvas.randomRange(0, 100);

		// 走路状态
		switch (walkState)
		{
			case 0:
			case 1:
				if (roll < 2)
				{
					walkState += 2;
					break;
				}
				else if (roll < 4)
				{
					walkState += 4;
					break;
				}
				else if (roll < 6)
				{
					walkState += 6;
				}
				break;
			case 2:
				if (++walkCounter >= 3)
				{
					walkState = 1;
					walkCounter = 0;
				}
				break;
			case 3:
				if (++walkCounter >= 3)
				{
					walkState = 0;
					walkCounter = 0;
				}
				break;
			case 4:
			case 5:
				if (++walkCounter >= 3)
				{
					walkState -= 4;
					walkCounter = 0;
				}
				break;
			case 6:
			case 7:
				if (++walkCounter >= 2)
				{
					walkState -= 6;
					walkCounter = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Plays the intro one step per call, with pageStep as the step. Steps 1 to 4 raise the bars
	 * and steps 5 to 12 show placed sprites. Steps 16 to 20 raise the ground scene, and step 21
	 * holds until the -5 key moves it to 22. Steps 22 to 30 finish the intro before the main menu.
	 * Steps 13 and 14 draw only the background, and step 15 also reloads the title images for the
	 * later steps.
	 */
	public void drawIntro()
	{
		gameCanvas.fillScreen(7133441);
		// Background choice: image 1 for steps below 8, image 9 for steps 8 to 15, and none later.
		if (pageStep < 8)
		{
			graphics.drawImage(gameCanvas.titleImages[1], centerX, centerY, 33);
		}
		else if (pageStep < 16)
		{
			graphics.drawImage(gameCanvas.titleImages[9], centerX, centerY
					+ 20, 33);
		}
		switch (pageStep)
		{
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
				if (pageStep == 0x02)
				{
					playSound(31);
				}
				// A -100 in titleBarPos means this image is left out at that step.
				if (titleBarPos[0][pageStep - 0x01] > -100)
				{
					graphics.drawImage(gameCanvas.titleImages[2], centerX
							- 55, screenHeight
							- titleBarPos[0][pageStep - 0x01], 20);
				}
				if (titleBarPos[2][pageStep - 0x01] > -100)
				{
					graphics.drawImage(gameCanvas.titleImages[4], centerX
							- 55 - 42, screenHeight
							- titleBarPos[2][pageStep - 0x01], 20);
				}
				// 第4帧重复播放，直到循环4次
				if (pageStep == 0x04)
				{
					// Step 4 is replayed by rewinding to 3 before the final increment, so it is
					// drawn four times. At loopCount 1 to 3 the increment brings it back to step
					// 4; at 4 the step stays, and the increment moves on to 5.
					pageStep = 0x03;
					if (++loopCount == 0x04)
					{
						pageStep = 0x04;
					}
				}
				break;
			
			case 0x05:
			case 0x06:
			case 0x07:
				graphics.drawImage(
						gameCanvas.titleImages[7],
						centerX - 50
								+ promptLayout[pageStep - 0x05][0],
						(centerY - 27)
								+ promptLayout[pageStep - 0x05][1] + 20,
						20);
				if (promptLayout[pageStep - 0x05][2] > -100)
				{
					graphics.drawImage(
							gameCanvas.titleImages[8],
							centerX - 50
									+ promptLayout[pageStep - 0x05][2],
							(centerY - 27)
									+ promptLayout[pageStep - 0x05][3] + 20,
							20);
				}
				if (promptLayout[pageStep - 0x05][0x04] > -100)
				{
					graphics.drawImage(
							gameCanvas.titleImages[promptLayout[pageStep
									- 0x05][0x04]],
							centerX - 50
									+ promptLayout[pageStep - 0x05][0x05],
							(centerY - 27)
									+ promptLayout[pageStep - 0x05][0x06] + 20,
							20);
				}
				break;
				
			case 0x08:
			case 0x09:
			case 0x0A:
			case 0x0B:
			case 0x0C:
				if (pageStep == 0x08)
				{
					playSound(12);
				}
				for (int idx = 0; idx < 4; idx++)
				{
					if (introSpriteLayout[pageStep - 0x08][idx][0] > -100)
					{
						graphics.drawImage(
								gameCanvas.titleImages[introSpriteLayout[pageStep - 0x08][idx][0]],
								centerX - 94
										+ introSpriteLayout[pageStep - 0x08][idx][1],
								(centerY - 43)
										+ introSpriteLayout[pageStep - 0x08][idx][2]
										+ 20, 20);
					}
				}
				break;
				
			// Steps 16 to 20 lift the ground by screenHeight / 40 per step. With a height of 320,
			// the baseline goes from 372 at step 16 to 340 at step 20.
			case 0x10:
			case 0x11:
			case 0x12:
			case 0x13:
			case 0x14:
				if (pageStep == 0x10)
				{
					playSound(0);
				}
				drawScene(screenHeight - (pageStep - 0x10)
						* (screenHeight / 0x28)
						+ 0x04 * (screenHeight / 0x28) + 20);
				break;

			// Step 21 is the held frame. The two 4 * (screenHeight / 40) terms cancel, which puts
			// the ground baseline at screenHeight.
			case 0x15:
			{
				drawScene(screenHeight - 0x04 * (screenHeight / 0x28)
						+ 0x04 * (screenHeight / 0x28));
				graphics.drawImage(gameCanvas.titleImages[14], centerX,
						screenHeight - 3, 33);
				int tileW = gameCanvas.titleImages[47].getWidth() / 12;
				gameCanvas.titleImages[47].getHeight();
				break;
			}
				
			// Steps 22 to 27 reuse the three figures and move image 17 through bannerPos; image 16
			// follows only up to step 24.
			case 0x16:
			case 0x17:
			case 0x18:
			case 0x19:
			case 0x1A:
			case 0x1B:
				graphics.drawImage(gameCanvas.titleImages[6
						+ getPulseFrame(4) / 2], centerX,
						screenHeight - 115, 20);
				graphics.drawImage(gameCanvas.titleImages[1
						+ getPulseFrame(4) / 2], -10,
						screenHeight - 115 - 70, 20);
				graphics.drawImage(
						gameCanvas.titleImages[26
								+ getPulseFrame(4) / 2],
						screenWidth, screenHeight - 115 - 60, 24);
				graphics.drawImage(gameCanvas.titleImages[17], centerX - 120
						+ bannerPos[(pageStep - 0x16)][0], screenHeight
						+ bannerPos[(pageStep - 0x16)][1], 20);
				if (pageStep < 0x19)
				{
					graphics.drawImage(
							gameCanvas.titleImages[16],
							centerX - 120
									+ bannerOffsets[(pageStep - 0x16)][0],
							screenHeight
									+ bannerOffsets[(pageStep - 0x16)][1],
							20);
				}
				graphics.drawImage(gameCanvas.titleImages[15],
						screenWidth - 3, 3, 24);
				break;
				
			case 0x1C:
				graphics.drawImage(gameCanvas.titleImages[6
						+ getPulseFrame(4) / 2],
						centerX, screenHeight - 115, 20);
				graphics.drawImage(gameCanvas.titleImages[1
						+ getPulseFrame(4) / 2], -10,
						screenHeight - 115 - 70, 20);
				graphics.drawImage(
						gameCanvas.titleImages[26
								+ getPulseFrame(4) / 2],
						screenWidth, screenHeight - 115 - 60, 24);
				graphics.drawImage(gameCanvas.titleImages[18],
						screenWidth, screenHeight, 40);
				break;
				
			// Steps 29 and 30 slide the menu floor in from below. The offset (0x1F - pageStep) *
			// (screenHeight / 5) is two fifths of the height at step 29 and one fifth at step 30.
			case 0x1D:
			case 0x1E:
				graphics.drawImage(gameCanvas.menuImages[6], -20, -25, 20);
				graphics.drawImage(gameCanvas.menuImages[5], screenWidth + 20,
						-25, 24);
				graphics.drawImage(gameCanvas.menuImages[8], 76, -5, 20);
				for (int idx = 0; idx < (screenHeight * 7 / 8)
						/ gameCanvas.menuImages[1].getHeight(); idx++)
				{
					graphics.drawImage(gameCanvas.menuImages[1], 0,
							screenHeight
									- gameCanvas.menuImages[1].getHeight() * idx
									+ (0x1F - pageStep) * (screenHeight / 5),
							36);
					graphics.drawImage(gameCanvas.menuImages[2], screenWidth,
							screenHeight
									- gameCanvas.menuImages[1].getHeight() * idx
									+ (0x1F - pageStep) * (screenHeight / 5),
							40);
				}
				graphics.drawImage(
						gameCanvas.menuImages[3],
						screenWidth,
						screenHeight
								- gameCanvas.menuImages[1]
										.getHeight()
								* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1]
										.getHeight())
								+ (0x1F - pageStep)
								* (screenHeight / 5), 24);
				gameCanvas.drawImageRegion(
						gameCanvas.menuImages[0], screenWidth - 22,
						screenHeight
								- gameCanvas.menuImages[1]
										.getHeight()
								* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1]
										.getHeight())
								- 17
								+ (0x1F - pageStep)
								* (screenHeight / 5),
						0, 0, 16, 17);
				break;
			default:
				break;
		}
		// The title image rises with the ground in steps 16 to 20, and the heroes are drawn from
		// step 21 to step 28.
		if (pageStep > 0x0F && pageStep < 0x15)
		{
			graphics.drawImage(gameCanvas.titleImages[0], screenWidth >> 1,
					centerY - (pageStep - 0x10) * (screenHeight / 0x28) - 42,
					3);
		}
		else if (pageStep > 0x14 && pageStep < 0x1D)
		{
			drawHeroes(centerX, centerY - 4 * (screenHeight / 0x28) + 20 - 12
					- 52);
		}
		if (pageStep == 0x0F)
		{
			gameCanvas.titleImages = null;
			gameCanvas.titleImages = gameCanvas.loadAnimImages("/img/title");
		}
		// 停在第21帧等待按键，之后继续播放到结束
		if (pageStep < 0x16)
		{
			// Before step 22 the counter stops at 21 (0x15), and only the -5 key in keyIgnored
			// moves it past. From 22 on it runs by itself until it passes 30.
			if (++pageStep > 0x15)
			{
				pageStep = 0x15;
			}
		}
		else if (pageStep > 0x15)
		{
			// Past step 30 the intro ends. Sounds are released, hasMinLoop makes drawFlag restart
			// its blink, the menu becomes the mode and the title images are dropped.
			if (++pageStep > 0x1E)
			{
				sound.releaseAll();
				hasMinLoop = true;
				clearPending();
				playSound(41);
				setState(3);
				gameCanvas.titleImages = null;
			}
		}
	}

	/**
	 * Draws a framed prolog panel, shows more portraits as promptIndex grows, and types the
	 * current paragraph one character per call.
	 */
	public void drawProlog()
	{
		int yOffset = -20;
		gameCanvas.fillScreen(0);

		graphics.drawImage(gameCanvas.menuImages[17], centerX
				- 89, centerY - 80
				+ yOffset, 20);
		graphics.drawImage(gameCanvas.menuImages[19], centerX
				- 89, centerY - 80
				- 21
				+ yOffset, 20);
		graphics.drawImage(
				gameCanvas.menuImages[18],
				((centerX + 89) - 6),
				(centerY - 80)
						+ yOffset, 20);
		graphics.drawImage(gameCanvas.menuImages[20], centerX
				- 89,
				(centerY - 80) + 99 + yOffset,
				20);

		graphics.drawImage(gameCanvas.prologImages[0], ((centerX - 89) - 6 + 13),
				((centerY - 80) - 21 + 19) + yOffset, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(gameCanvas.prologImages[3], screenWidth,
				screenHeight, 40);
		graphics.drawImage(gameCanvas.prologImages[4], 0,
				screenHeight, 36);
		if (promptIndex > 0)
		{
			graphics.drawImage(gameCanvas.prologImages[1], ((centerX - 89) - 6 + 31),
					((centerY - 80) - 21 + 73) + yOffset, 20);
		}
		if (promptIndex > 1)
		{
			graphics.drawImage(gameCanvas.prologImages[2], ((centerX - 89) - 6 + 97),
					((centerY - 80) - 21 + 55) + yOffset, 20);
		}
		// 逐字显示当前段落
		drawWrappedText(prologLines[promptIndex].substring(0, prologCharIndex), 8,
				GameCanvas.centerX, GameCanvas.centerY + 55 + yOffset, 16777215, 17);
		// The count is capped at prologLength after the increment. That keeps substring within the
		// paragraph and lets keyIgnored compare against prologLength to know the text is complete.
		prologCharIndex++;

		System.out.println("m_nProlLenIndex:" + prologCharIndex);
		if (prologCharIndex >= prologLength)
		{
			prologCharIndex = prologLength;
		}
	}

	/**
	 * Draws the eight menu items over the animated background and the star beside
	 * selectedMenuItem. When confirmPending is set, it also draws the clear-record question.
	 */
	public void drawMainMenu()
	{
		// On screens shorter than 240 px the item spacing shrinks. A height of 208 gives slide 4,
		// so items sit 19 px apart instead of 23.
		int slide = (screenHeight < 240) ? (240 - screenHeight) / 7 : 0;

		drawBackground(screenHeight);
		// 画菜单选项
		for (int slot = 0; slot < 8; slot++)
		{
			int selOff = 0;
			// The selected item bobs up by 2 px on one of the two idle frames.
			if (slot == selectedMenuItem)
			{
				selOff = -2;
			}
			graphics.setColor(255);
			graphics.drawImage(gameCanvas.menuImages[22
					+ slot], centerX
					- gameCanvas.menuImages[22 + slot].getWidth() / 2,
					(centerY - 70) + (23 - slide) * slot
							+ getIdleFrame(2) * selOff, 20);

		}

		// 画选中时星指示
		gameCanvas.drawImageOrigin(
				gameCanvas.menuImages[31 + getIdleFrame(2)], -47,
				-72 + (23 - slide) * selectedMenuItem);
		
		if(confirmPending)
		{
			int panelW=140;
			int panelX=(GameCanvas.screenWidth - panelW)/2;
			int panelY=((GameCanvas.screenHeight - screenHeight/4) / 2);
			
			gameCanvas.drawPanel(panelX, panelY, panelW, screenHeight/4, 9568341);
			gameCanvas.drawOutlinedString("是否清空记录?", GameCanvas.centerX, panelY + (screenHeight/4 - GameCanvas.fontHeight)/2 - 8, 16777215, 3355443, 17);
			gameCanvas.drawOutlinedString("1.是", panelX + 8, panelY + screenHeight/4 - GameCanvas.fontHeight - 4 - 8, 16777215, 3355443, 0);
			gameCanvas.drawOutlinedString("2.否", panelX + (panelW - GameCanvas.fontCharWidth*2) + 1 - 5, panelY + screenHeight/4 - GameCanvas.fontHeight - 4 - 8, 16777215, 3355443, 0);
		}
	}

	/**
	 * Animates the flag at the lower right from blinkTicks and wobbleTicks, which this method only
	 * resets. Up to blinkTicks 3 it draws the idle flag. At blinkTicks 4 the wobble starts from
	 * tick 0, and each tick value then picks the images, offsets and frame drawn.
	 */
	public void drawFlag()
	{
		// The intro's end and the text screen's back key set hasMinLoop, so the animation starts
		// over from a blink.
		if (hasMinLoop)
		{
			blinkTicks = 0;
			hasMinLoop = false;
		}
		int extraY = 0;
		int extraX = 0;
		// Taller screens push the later frames down: a height of 320 gives an extraY of 84. extraY
		// is local, so it starts from this value again on every call.
		if (screenHeight > 240)
		{
			extraY = screenHeight - 240 + 4;
		}

		if (blinkTicks <= 3)
		{
			gameCanvas.drawImageRegion(
					gameCanvas.menuImages[0],
					screenWidth - 13 + rowOffsets[0][0],
					screenHeight
							- gameCanvas.menuImages[1].getHeight()
							* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight())
							+ rowOffsets[0][1],
					getIdleFrame(2) * (gameCanvas.menuImages[0].getWidth() / 2),
					0,
					gameCanvas.menuImages[0].getWidth() / 2,
					gameCanvas.menuImages[0].getHeight());
		}
		else
		{
			if (blinkTicks == 4)
			{
				wobbleTicks = 0;
			}
			switch (wobbleTicks)
			{
				case 0:
				case 1:
					gameCanvas.drawImageRegion(
							gameCanvas.menuImages[0],
							screenWidth - 13 + rowOffsets[wobbleTicks][0],
							screenHeight
									- gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight())
									+ rowOffsets[wobbleTicks][1],
							getIdleFrame(2) * (gameCanvas.menuImages[0].getWidth() / 2),
							0,
							gameCanvas.menuImages[0].getWidth() / 2,
							gameCanvas.menuImages[0].getHeight());
					break;

				case 2:
				case 3:
				case 4:
					gameCanvas.drawImageRegion(
							gameCanvas.menuImages[0],
							screenWidth - 13 + rowOffsets[wobbleTicks][0],
							screenHeight
									- gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight())
									+ rowOffsets[wobbleTicks][1],
							getIdleFrame(2) * (gameCanvas.menuImages[0].getWidth() / 2),
							0,
							gameCanvas.menuImages[0].getWidth() / 2,
							gameCanvas.menuImages[0].getHeight());
					graphics.drawImage(gameCanvas.menuImages[13],
							screenWidth - 13 + rowOffsets[wobbleTicks][0] + barOffsets[0][0],
							screenHeight - gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight())
									+ rowOffsets[wobbleTicks][1] + barOffsets[0][1], 20);
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					gameCanvas.drawImageRegion(gameCanvas.menuImages[0],
							screenWidth - 13 + rowOffsets[wobbleTicks][0] + extraX,
							screenHeight - gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight())
									+ rowOffsets[wobbleTicks][1] + extraY,
							getIdleFrame(2) * (gameCanvas.menuImages[0].getWidth() / 2), 0,
							gameCanvas.menuImages[0].getWidth() / 2, gameCanvas.menuImages[0].getHeight());
					graphics.drawImage(gameCanvas.menuImages[14],
							screenWidth - 13 + rowOffsets[wobbleTicks][0] + barOffsets[1][0] + extraX,
							screenHeight - gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight())
									+ rowOffsets[wobbleTicks][1] + barOffsets[1][1]
									+ extraY, 20);
					break;

				case 13:
				case 14:
				case 15:
				case 16:
					gameCanvas.drawImageRegion(gameCanvas.menuImages[0],
							screenWidth - 13 + rowOffsets[wobbleTicks][0] + extraX,
							screenHeight - gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight())
									+ rowOffsets[wobbleTicks][1] + extraY, 0, 0,
							gameCanvas.menuImages[0].getWidth() / 2, gameCanvas.menuImages[0].getHeight());
					graphics.drawImage(gameCanvas.menuImages[14],
							screenWidth - 13 + rowOffsets[wobbleTicks][0] + barOffsets[1][0] + extraX,
							screenHeight - gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight())
									+ rowOffsets[wobbleTicks][1] + barOffsets[1][1]
									+ extraY, 20);
					// This change to extraY comes after the flag and the bar are drawn, so it
					// affects only image 4. Because extraY is recomputed on each call, tick 13
					// uses 0, and ticks 14 and 15 both use half the full value (42 at height 320).
					if (wobbleTicks == 0x0D)
					{
						extraY = 0;
					}
					else if (wobbleTicks == 0x0E && extraY > 0)
					{
						extraY /= 2;
					}
					else if (wobbleTicks == 0x0F && extraY > 0)
					{
						extraY /= 2;
					}
					graphics.drawImage(gameCanvas.menuImages[4],
							screenWidth - 13 + rowOffsets[wobbleTicks][0] + pieceOffsets[wobbleTicks - 0x0D][0],
							screenHeight - gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight())
									+ rowOffsets[wobbleTicks][1] + pieceOffsets[wobbleTicks - 0x0D][1]
									+ extraY, 20);
					break;

				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
					graphics.drawImage(
							gameCanvas.menuImages[33],
							screenWidth - 13 + rowOffsets[wobbleTicks][0] + extraX,
							screenHeight - gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight()) + rowOffsets[wobbleTicks][1]
									+ extraY, 20);
					graphics.drawImage(
							gameCanvas.menuImages[13],
							screenWidth - 13 + rowOffsets[wobbleTicks][0] + barOffsets[2 + (wobbleTicks - 0x11)][0] + extraX,
							screenHeight - gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight()) + rowOffsets[wobbleTicks][1]
									+ barOffsets[2 + (wobbleTicks - 0x11)][1] + extraY,
							20);
					break;
					
				case 22:
				case 23:
					graphics.drawImage(
							gameCanvas.menuImages[33],
							screenWidth - 13 + rowOffsets[wobbleTicks][0] + extraX,
							screenHeight - gameCanvas.menuImages[1].getHeight()
									* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight()) + rowOffsets[wobbleTicks][1]
									+ extraY, 20);
					break;
				// Ticks 24 to 27 draw nothing.
				case 24:
				case 25:
				case 26:
				case 27:
					break;
				
				default:
					// Ticks 28 to 72 show the frames in itemFrameIndex. Any other value here ends
					// the animation: wobbleTicks goes to -1 and blinkTicks goes to 0.
					if (wobbleTicks > 0 && wobbleTicks < 73)
					{
						graphics.drawImage(
								gameCanvas.menuImages[itemFrameIndex[wobbleTicks - 0x1C]],
								screenWidth - 13 + rowOffsets[wobbleTicks][0] + extraX,
								screenHeight - gameCanvas.menuImages[1].getHeight()
										* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight()) + rowOffsets[wobbleTicks][1]
										+ extraY, 20);
						break;
					}
					wobbleTicks = -1;
					blinkTicks = 0;
					break;
			}
		}
	}

	
	/**
	 * Draws the main-menu backdrop: the skyline, the floor columns on both sides with their cap,
	 * the panel animation and the flag. Each call also moves the panel on by one frame.
	 */
	public void drawBackground(int startY)
	{
		drawSkyline(startY, true);
		// 画地板
		for (int idx = 0; idx < (screenHeight * 7 / 8)
				/ gameCanvas.menuImages[1].getHeight(); idx++)
		{
			graphics.drawImage(gameCanvas.menuImages[1], 0, screenHeight
					- gameCanvas.menuImages[1].getHeight() * idx, 36);
			graphics.drawImage(gameCanvas.menuImages[2], screenWidth,
					screenHeight - gameCanvas.menuImages[1].getHeight() * idx,
					40);
		}

		graphics.drawImage(gameCanvas.menuImages[3], screenWidth, screenHeight
				- gameCanvas.menuImages[1].getHeight()
				* ((screenHeight * 7 / 8) / gameCanvas.menuImages[1].getHeight()),
				24);

		graphics.drawImage(
				gameCanvas.menuImages[panelFrames[panelFrameIndex][0]],
				panelOffsets[panelIndex][0] + panelFrames[panelFrameIndex][1], panelOffsets[panelIndex][1]
						+ panelFrames[panelFrameIndex][2], 20);
		// Five frames per spot and three spots, so the panel comes back to its start every 15
		// calls.
		if (++panelFrameIndex > 4)
		{
			panelFrameIndex = 0;
			if (++panelIndex > 2)
			{
				panelIndex = 0;
			}
		}
		drawFlag();
	}

	/**
	 * Fills the sky, draws its three two-frame images, and draws a ground row whose bottom sits at
	 * startY. When startY is above the screen bottom, the area below it is painted black with
	 * scattered dots. The transitions move startY through their tables so that this edge slides.
	 */
	public void drawSkyline(int startY, boolean drawSparks)
	{
		gameCanvas.fillScreen(7133707); // 绘制背景
		graphics.drawImage(gameCanvas.menuImages[5 + getIdleFrame(2)], 0, 1, 20);
		graphics.drawImage(gameCanvas.menuImages[7 + getIdleFrame(2)], centerX,
				25, 17);
		graphics.drawImage(gameCanvas.menuImages[11 + getIdleFrame(2)], screenWidth, 1,
				24);
		if (drawSparks)
		{
			for (int idx = 0; idx < 10; idx++)
			{
				graphics.drawImage(gameCanvas.menuImages[sparkPositions[idx][0]], sparkPositions[idx][1],
						screenHeight - 4, 36);
			}
		}
		// The <= gives one extra tile, so the row reaches the right edge when the width is not a
		// multiple of the tile width.
		for (int idx = 0; idx <= screenWidth / gameCanvas.menuImages[0x0A].getWidth(); idx++)
		{
			graphics.drawImage(gameCanvas.menuImages[0x0A], idx * gameCanvas.menuImages[10].getWidth(), startY, 36);
		}

		if (startY < screenHeight)
		{
			graphics.setColor(0);
			graphics.fillRect(0, startY, screenWidth, screenHeight);
			graphics.drawImage(gameCanvas.menuImages[45], 13, startY + 13, 20);
			graphics.drawImage(gameCanvas.menuImages[46], screenWidth - 12,
					centerY + 31, 20);
			graphics.drawImage(gameCanvas.menuImages[47], screenWidth - 33,
					startY + 11, 20);
			graphics.drawImage(gameCanvas.menuImages[47], -10, centerY + 28,
					20);
			graphics.drawImage(gameCanvas.menuImages[47], centerX + 5,
					screenHeight - 15, 20);
			graphics.drawImage(gameCanvas.menuImages[47], centerX + 40,
					screenHeight - 8, 20);

			graphics.drawImage(gameCanvas.menuImages[48], 64, startY + 11,
					20);
			graphics.drawImage(gameCanvas.menuImages[48], centerX + 20,
					startY + 9, 20);
			graphics.drawImage(gameCanvas.menuImages[48], screenWidth - 19,
					startY + 26, 20);
			graphics.drawImage(gameCanvas.menuImages[48], screenWidth - 10,
					centerY - 8, 20);
			graphics.drawImage(gameCanvas.menuImages[48], 51,
					screenHeight - 9, 20);
			graphics.drawImage(gameCanvas.menuImages[48], centerX + 24,
					screenHeight - 13, 20);
			graphics.drawImage(gameCanvas.menuImages[48], screenWidth - 36,
					screenHeight - 8, 20);
		}
	}

	public void drawCharSelect()
	{
		drawBackground(screenHeight);
		// The star moves 56 px down when menuMode is 1.
		gameCanvas.drawImageOrigin(gameCanvas.menuImages[31 + getIdleFrame(2)], -54,
				-40 + 0x38 * menuMode);

		for (int idx = 0; idx < 2; idx++)
		{
			graphics.drawImage(gameCanvas.menuImages[29 + idx], centerX
					- gameCanvas.menuImages[29 + idx].getWidth() / 2,
					(centerY - 46) + 0x3C * idx, 20);
		}
	}

	/**
	 * The skyline with its ground at y 50, and the four frame images of the help and settings
	 * pages at fixed positions.
	 */
	public void drawTitleFrame()
	{
		drawSkyline(50, false);

		graphics.drawImage(gameCanvas.menuImages[17], centerX - 91, 98, 20);
		graphics.drawImage(gameCanvas.menuImages[19], centerX - 91, 77, 20);
		graphics.drawImage(gameCanvas.menuImages[18], ((centerX + 89) - 6), 98, 20);
		graphics.drawImage(gameCanvas.menuImages[20], centerX - 89, 197, 20);
	}

	/**
	 * Leaves the main menu over four calls, sliding the ground from screenHeight up to 50; with
	 * centerY 160 the y values are 320, 80, 52 and 50. On the call that draws 50 it enters the
	 * mode for selectedMenuItem: 4 is help, 3 settings, 5 credits, and 0 or 1 the game bar.
	 */
	public void drawLeaveMenu()
	{
		int[] posY = {  screenHeight,  centerY - centerY/2, 52, 50 };
		
		drawSkyline(posY[promptIndex], false);
		
		if (++promptIndex > posY.length - 1)
		{
			if(selectedMenuItem==4)
			{
				setState(6);
			}
			if(selectedMenuItem==3)
			{
				settingsFlag=1;
				setState(7);
			}
			if(selectedMenuItem==5)
			{
				setState(9);
			}
			// For both game items the bar opens at slot 0 and its preview restarts. The menu
			// choice becomes selectedGameMode, and the character images for stage load here.
			if(selectedMenuItem==0 || selectedMenuItem==1)
			{
				selectedGameBar=0;
				previewFrame=0;
				selectedGameMode = menuMode;
				setState(STATE_GAME_BAR);
				gameCanvas.loadCharImages(true, stage);	
			}
		}
		drawLoading();
	}

	/**
	 * The reverse slide, from y 50 back down to screenHeight over four calls, then the main menu
	 * with sound 41.
	 */
	public void drawReturnToMenu()
	{
		int[] posY = { 50, 52, centerY - centerY/2, screenHeight };
		
		drawSkyline(posY[promptIndex], false);
		
		if (++promptIndex > posY.length-1)
		{
			setState(3);
			playSound(41);
		}
		drawLoading();
	}

	/**
	 * Three-step slide (40, 25, 5) into the character roster. On the third call it frees the bar
	 * resources and loads the roster images and names. It then puts the cursor on the slot whose
	 * character id equals the saved value at 42; if no slot matches, selectedCharacter keeps its
	 * old value.
	 */
	public void drawLoadingRoster()
	{
		int[] top =
		{ 40, 25, 5 };
		drawSkyline(top[promptIndex], false);
		if (++promptIndex > 2)
		{
			releaseResources();
			setState(STATE_CHAR_ROSTER);
			gameCanvas.loadSelectImage();
			
			characterNames=gameCanvas.loadTextLines("name");
			
			// 选中存档中记录的角色
			for (int idx = 0; idx < 14; idx++)
			{
				if (saveStore.getValue(3*14) == charIndexMap[charOrder[idx]])
				{
					selectedCharacter = idx;
					break;
				}
			}
		}
		drawLoading();
	}

	/**
	 * The same slide the other way (5, 25, 40), ending on the level card.
	 */
	public void drawLoadingLevelCard()
	{
		int[] top =
		{ 5, 25, 40 };
		drawSkyline(top[promptIndex], false);
		if (++promptIndex > 2)
		{
			setState(STATE_LEVEL_CARD);
		}
		drawLoading();
	}

	/**
	 * The title frame moved up by 240 - screenHeight on short screens, so a 208 px screen shifts
	 * it by 32 px.
	 */
	public void drawTitleScroll()
	{
		int shift = 0;
		if (screenHeight < 240)
		{
			shift = 240 - screenHeight;
		}
		drawSkyline(50 - shift, false);

		graphics.drawImage(gameCanvas.menuImages[17], centerX - 89, 103
				- shift, 20);
		graphics.drawImage(gameCanvas.menuImages[19], centerX - 89, 72
				- shift, 20);
		graphics.drawImage(gameCanvas.menuImages[18], ((centerX + 89) - 6), 103
				- shift, 20);
		graphics.drawImage(gameCanvas.menuImages[20], centerX - 89, 212
				- shift, 20);
	}

	public void setScrollMode(int mode)
	{
		selectedIndex = mode;
	}

	public void drawEmpty()
	{
	}

	public void drawHelp()
	{
		graphics.drawImage(gameCanvas.menuImages[0x1B], centerX, 55, 17);

		int helpX = centerX - 90;
		helpTop = centerY - 95 + 20;
		
		graphics.setColor(16777215);
		//翻页
		for (int line = helpPage * linesPerPage; line < ((helpPage + 1) * linesPerPage > helpCount ? helpCount 
				: (helpPage + 1) * linesPerPage); line++)
		{
			graphics.drawString(creditLines[line], screenWidth >> 1, helpTop
					+ line * GameCanvas.fontHeight - helpPage * linesPerPage
					* GameCanvas.fontHeight, 17);
		}
		//显示页数
		graphics.drawString("(" + (helpPage + 1) + "/" + helpPages + ")",
						centerX - 105 + 170
								- GameCanvas.font.stringWidth("4/12"),
						centerY - 105 + 160 + 40
								- GameCanvas.fontHeight, 20);
	}
	
	/**
	 * Shows the no-record box and counts calls. On the 11th call flashCounter passes 10; it is
	 * then reset, and the menu returns with sound 41.
	 */
	public void drawNoRecord()
	{
		int boxW = 80;
		int boxX = (GameCanvas.screenWidth - boxW) / 2;
		int boxY = ((GameCanvas.screenHeight - screenHeight/6) / 2);
		gameCanvas.drawPanel(boxX, boxY, boxW, screenHeight/6, 9568341);
		gameCanvas.drawOutlinedString("无记录", GameCanvas.centerX, GameCanvas.centerY - GameCanvas.fontHeight/2, 16777215, 3355443, 17);
		
		flashCounter++;
		if(flashCounter>10)
		{
			flashCounter=0;
			playSound(41);
			this.setState(3);
		}
	}

	/**
	 * Draws the game bar behind, then a card with the game's count, a 4x5 grid of visited marks
	 * for selectedGameBar, and the current selection. drawGameBar skips its middle part while
	 * screenId is the level card, so only its bottom row shows behind the card.
	 */
	public void drawLevelCard()
	{
		drawGameBar();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		gameCanvas.drawPanel(centerX - 85, centerY - 55, 170, 110, 16777215);
		graphics.drawImage(gameCanvas.modeImages[0], centerX - 85 + 27,
				centerY - 55 + 9, 20);
		// 画次数
		gameCanvas.drawImageRegion(gameCanvas.modeImages[1], centerX - 85 + 90, centerY - 55 + 13, 0,
				0, 18, 18);
		gameCanvas.drawImageRegion(gameCanvas.modeImages[1], centerX - 85 + 137, centerY - 55 + 13, 18, 0,
				18, 18);

		// selectedLevel + 1 is the number shown. The x position moves left once it reaches two
		// digits (shown value 10 and up). At 20 or more, an image is drawn instead of a number.
		if (selectedLevel < 9)
		{
			gameCanvas.drawNumber(centerX - 85 + 90 + 28, centerY - 55 + 15,
					selectedLevel + 1, true, gameCanvas.numberImages[0], 1);
		}
		else if (selectedLevel < 20)
		{
			gameCanvas.drawNumber(centerX - 85 + 90 + 25, centerY - 55 + 15,
					selectedLevel + 1, true, gameCanvas.numberImages[0], 1);
		}
		else
		{
			graphics.drawImage(gameCanvas.modeImages[4], centerX - 85 + 90 + 19,
					centerY - 55 + 17, 20);
		}
		// A cell uses image 2 when visitedFlags is set for this game, row and column, and image 3
		// otherwise.
		for (int row = 0; row < 4; row++)
		{
			for (int col = 0; col < 5; col++)
			{
				if (GameCanvas.visitedFlags[selectedGameBar][row][col])
				{
					graphics.drawImage(gameCanvas.modeImages[2], centerX - 85 + 29 + 21 * col, centerY - 55 + 35 + 16 * row,
							20);
				}
				else
				{
					graphics.drawImage(gameCanvas.modeImages[3], centerX - 85 + 29 + 21 * col, centerY - 55 + 35 + 16 * row,
							20);
				}
			}
		}
		// Corner marker: image 5 below 20 and image 9 above 20. At exactly 20 the animated image
		// drawn at the end takes its place.
		if (selectedLevel < 20)
		{
			graphics.drawImage(gameCanvas.modeImages[5], centerX - 85 + 29 + 105, centerY - 55 + 81, 20);
		}
		else if (selectedLevel != 20)
		{
			graphics.drawImage(gameCanvas.modeImages[9], centerX - 85 + 29 + 105, centerY - 55 + 79, 20);
		}

		graphics.setColor(16767658);
		if (selectedLevel < 20 && getIdleFrame(2) == 0)
		{
			// The highlight cell is selectedLevel % 5 across and selectedLevel / 5 down, matching the
			// 4x5 grid above. For example, 13 gives column 3, row 2.
			graphics.fillRect(centerX - 85 + 29 + 21 * (selectedLevel % 5) + 1, centerY - 55 + 35 + 16 * (selectedLevel / 5) + 1, 9, 9);
		}
		else if (selectedLevel == 20)
		{
			graphics.drawImage(gameCanvas.modeImages[8 + getIdleFrame(3)], centerX - 85 + 29 + 105, centerY - 55 + 79, 20);
		}
	}

	/**
	 * Draws the character roster: a floor strip, a grey box framed with corner and edge pieces,
	 * the 14 portraits and a blinking highlight. It adds a swaying halo on the selected slot, then
	 * that slot's name or a locked notice.
	 */
	public void drawCharRoster()
	{
		gameCanvas.fillScreen(0);

		// Enough 54 px floor tiles to pass the right edge.
		int tiles = (screenWidth / 54) + 1;

		// Short screens move the frame down by 2 px and widen the fill by 2.
		int extraW = (screenHeight < 240 ? 2 : 0);

		for (int idx = 0; idx < tiles; idx++)
		{
			graphics.drawImage(gameCanvas.selectImages[50], idx * 54,
					screenHeight, 36);
			graphics.drawImage(gameCanvas.selectImages[49], 36 + idx * 54,
					screenHeight, 36);
		}

		graphics.setColor(11908782);

		graphics.fillRect(centerX - 83, centerY - 77, 156 + extraW, 98);

		gameCanvas.drawImageOrigin(gameCanvas.selectImages[0], -107, -99 + extraW);
		for (int idx = 1; idx < 6; idx++)
		{
			gameCanvas.drawImageOrigin(gameCanvas.selectImages[3], -105, -99
					+ idx * 22 + extraW);
			gameCanvas.drawImageOrigin(gameCanvas.selectImages[4], 76, -99 + idx
					* 22 + extraW);
		}
		gameCanvas.drawImageOrigin(gameCanvas.selectImages[5], -105, 21 + extraW);

		for (int idx = 0; idx < 8; idx++)
		{
			gameCanvas.drawImageOrigin(gameCanvas.selectImages[1], -85 + idx * 22, -99
					+ extraW);
			gameCanvas.drawImageOrigin(gameCanvas.selectImages[6], -85 + idx * 22, 21
					+ extraW);
		}
		gameCanvas.drawImageOrigin(gameCanvas.selectImages[2], 76, -99 + extraW);
		gameCanvas.drawImageOrigin(gameCanvas.selectImages[7], 76, 21 + extraW);

		for (int idx = 0; idx < 96; idx++)
		{
			gameCanvas.drawImageOrigin(gameCanvas.selectImages[53], -100 + idx * 2, -93);
			gameCanvas.drawImageOrigin(gameCanvas.selectImages[53], 91, -93);
		}

		// Portrait image by slot. Locked slots use 8 + idx. Unlocked slot 6 uses 14, slots 7 to 13
		// use 0x15 + idx (28 to 34), and slots 0 to 5 use 0x16 + idx (22 to 27). An unlocked slot
		// 3, for example, draws image 25.
		for (int idx = 0; idx < 14; idx++)
		{
			if (!isCharUnlocked(idx))
			{
				gameCanvas.drawImageOrigin(gameCanvas.selectImages[8 + idx], charPositions[idx][0], charPositions[idx][1] + extraW);
			}
			else if (idx == 6)
			{
				gameCanvas.drawImageOrigin(gameCanvas.selectImages[14], charPositions[idx][0], charPositions[idx][1] + extraW);
			}
			else if (idx > 6)
			{
				gameCanvas.drawImageOrigin(gameCanvas.selectImages[0x15 + idx], charPositions[idx][0], charPositions[idx][1] + extraW);
			}
			else
			{
				gameCanvas.drawImageOrigin(gameCanvas.selectImages[0x16 + idx], charPositions[idx][0], charPositions[idx][1] + extraW);
			}
		}
		if (isCharUnlocked(selectedCharacter) && getBlinkFrame(2) == 0)
		{
			gameCanvas.drawImageOrigin(
					gameCanvas.selectImages[35 + selectedCharacter],
					charSpritePos[selectedCharacter][0],
					charSpritePos[selectedCharacter][1] + extraW);
		}
		// 画光圈
		gameCanvas.drawImageOrigin(
				gameCanvas.selectImages[51],
				charPositions[selectedCharacter + 14][0],
				charPositions[selectedCharacter + 14][1] + swayOffsets[getPulseFrame(12)]
						+ extraW);

		if (isCharUnlocked(selectedCharacter))
		{
			graphics.setColor(16777215);
			drawWrappedText(characterNames[charIndexMap[selectedCharacter]], 11, GameCanvas.centerX, centerY + 50 + extraW, 16777215, 17);
		}
		else
		{
			graphics.setColor(16711680);
			graphics.drawString("该角色未获得!", GameCanvas.centerX, centerY + 50 + extraW, 17);
		}

		graphics.drawImage(gameCanvas.selectImages[52], centerX, 2, 17); // 标题
	}

	/**
	 * Draws the game-bar screen. The current game's title and preview sit between its two
	 * neighbours, and the player's sprite and the mode's info go at the bottom. The tutorial
	 * question is added when tutorialPrompt is set.
	 */
	public void drawGameBar()
	{
		int shift = 0;
		if (screenHeight > 240)
		{
			shift = (screenHeight - 240)/2;
		}
		// count is the wrap size used to pick the neighbour images: 5 in single mode and 6
		// otherwise.
		int count = selectedGameMode == GAME_MODE_SINGLE ? 5 : 6;

		drawSkyline(50, false);

		if (screenId != STATE_LEVEL_CARD)
		{
			graphics.drawImage(gameCanvas.gameSelectImages[7 + selectedGameBar], centerX, 73 + shift, 17); // 标题
			graphics.drawImage(gameCanvas.gameSelectImages[16], centerX, 93 + shift, 17);
			graphics.setColor(16777215);
			if (selectedGameMode == GAME_MODE_SINGLE && GAME_TYPE_MAP[selectedGameBar] != GAME_MODE_THREE
					&& GAME_TYPE_MAP[selectedGameBar] != GAME_MODE_SIX)
			{
				graphics.drawImage(gameCanvas.gameSelectImages[43], (GameCanvas.screenWidth - gameCanvas.gameSelectImages[43].getWidth()) / 2, GameCanvas.screenHeight
						- gameCanvas.gameSelectImages[43].getHeight(), 20);
			}

			// 左右两侧显示相邻的游戏
			graphics.drawImage(gameCanvas.gameSelectImages[41], centerX - gameCanvas.gameSelectImages[16].getWidth() / 2 - 25
					- 31, 99 + shift, 20);
			// (count + bar + count - 1) % count is the previous slot with wrap, so count 5 and
			// slot 0 give 4. The right neighbour uses + 1 instead, which gives 1.
			graphics.drawImage(gameCanvas.gameSelectImages[(count + selectedGameBar + (count - 1)) % count], centerX - gameCanvas.gameSelectImages[16].getWidth()
					/ 2
					- 25
					- 31
					+ 20, 105 + shift, 17);

			graphics.drawImage(gameCanvas.gameSelectImages[42], centerX + gameCanvas.gameSelectImages[16].getWidth() / 2 + 2
					+ 13, 100 + shift, 20);
			graphics.drawImage(gameCanvas.gameSelectImages[(count + selectedGameBar + 1) % count], centerX + gameCanvas.gameSelectImages[16].getWidth()
					/ 2
					+ 2
					+ 13
					+ 21, 106 + shift, 17);
			gameCanvas.drawImageRegion(gameCanvas.menuImages[0x15], centerX - gameCanvas.gameSelectImages[16].getWidth() / 2 - 25 - getPulseFrame(4) + 3, 109 + shift,
					0, 0, 22, 15);
			gameCanvas.drawImageRegion(gameCanvas.menuImages[0x15], centerX + gameCanvas.gameSelectImages[16].getWidth() / 2 + 2 + getPulseFrame(4) - 3, 109 + shift,
					22, 0, 22, 15);

			// The preview is clipped to a 42 x 31 box at the centre, and the clip goes back to the
			// full screen after the switch.
			graphics.setClip(centerX - 21, 103 + shift, 42, 31);
			graphics.setColor(255, 182, 0);
			graphics.fillRect(centerX - 21, 103 + shift, 42, 31);
			graphics.setColor(218, 108, 0);
			
			// 预览动画
			switch (GAME_TYPE_MAP[selectedGameBar])
			{
				case 0:
					for (int idx = 0; idx < 0x36; idx++)
					{
						graphics.drawRect(centerX - 21 + 5 * (idx % 9), 103
								+ 5 * (idx / 9) + shift, 5, 5);
					}
					for (int idx = 0; idx < 0x36; idx++)
					{
						// previewFrame / 3 picks a dotPattern row. Rows 0 to 3 play in order, then
						// row 3 is held with the type-5 cells blinking while previewFrame / 3 is
						// below 7. After that nothing is drawn until previewFrame wraps above 0x1A.
						if (previewFrame / 3 < 4)
						{
							if (dotPattern[previewFrame / 3][idx] > 0)
							{
								graphics.drawImage(
										gameCanvas.gameSelectImages[0x12 + dotPattern[previewFrame / 3][idx] % 3],
										centerX - 21 + 5 * (idx % 9) + 3,
										103 + 5 * (idx / 9) + 3 + shift, 20);
							}
						}
						else if (previewFrame / 3 < 7 && dotPattern[3][idx] > 0)
						{
							if (dotPattern[3][idx] == 5
									&& getPulseFrame(4) / 2 == 0)
							{
								graphics.drawImage(
										gameCanvas.gameSelectImages[0x14],
										centerX - 21 + 5 * (idx % 9) + 3,
										103 + 5 * (idx / 9) + 3 + shift, 20);
							}
							else if (dotPattern[3][idx] < 5)
							{
								graphics.drawImage(
										gameCanvas.gameSelectImages[0x12 + dotPattern[3][idx] % 3],
										centerX - 21 + 5 * (idx % 9) + 3,
										103 + 5 * (idx / 9) + 3 + shift, 20);
							}
						}
					}
					// 27 frames (0 to 26) make one cycle.
					if (++previewFrame > 0x1A)
					{
						previewFrame = 0;
					}
					break;

				case 1:
					for (int idx = 0; idx < 12; idx++)
					{
						graphics.drawRect(centerX - 21 + 3 + 9 * (idx % 4),
								105 + 9 * (idx / 4) + shift, 9, 9);
						// previewFrame runs 0 to 14, so previewFrame / 2 stays in 0..7. That is
						// exactly the 8 rows of gridPattern; raising the wrap limit would index
						// past the table. The same limit applies to stripePattern in case 3.
						if (gridPattern[previewFrame / 2][idx] > 0)
						{
							graphics.drawImage(
									gameCanvas.gameSelectImages[0x14 + gridPattern[previewFrame / 2][idx]],
									centerX - 21 + 3 + 1 + 9 * (idx % 4),
									106 + 9 * (idx / 4) + shift, 20);
						}
					}
					if (++previewFrame > 14)
					{
						previewFrame = 0;
					}
					break;

				case 2:
					for (int idx = 0; idx < 0x0F; idx++)
					{
						graphics.drawImage(
								gameCanvas.gameSelectImages[0x18],
								centerX - 21 + 9 * (idx % 5),
								103 + 11 * (idx / 5) + shift, 20);

						// Values 1 and 2 need their own pixel nudges. Every other non-zero value
						// uses the default +2/+2 offset. previewFrame runs 0 to 20, so previewFrame /
						// 2 covers cornerPattern rows 0..10.
						if (cornerPattern[previewFrame / 2][idx] > 0 && cornerPattern[previewFrame / 2][idx] == 1)
						{
							graphics.drawImage(
									gameCanvas.gameSelectImages[0x18 + cornerPattern[previewFrame / 2][idx]],
									centerX - 21 + 9 * (idx % 5) - 1,
									103 + 11 * (idx / 5) - 1 + shift, 20);
						}
						else if (cornerPattern[previewFrame / 2][idx] > 0 && cornerPattern[previewFrame / 2][idx] == 2)
						{
							graphics.drawImage(
									gameCanvas.gameSelectImages[0x18 + cornerPattern[previewFrame / 2][idx]],
									centerX - 21 + 9 * (idx % 5) + 4,
									103 + 11 * (idx / 5) - 1 + shift, 20);
						}
						else if (cornerPattern[previewFrame / 2][idx] > 0)
						{
							graphics.drawImage(
									gameCanvas.gameSelectImages[0x18 + cornerPattern[previewFrame / 2][idx]],
									centerX - 21 + 9 * (idx % 5) + 2,
									103 + 11 * (idx / 5) + 2 + shift, 20);
						}
					}

					if (++previewFrame > 20)
					{
						previewFrame = 0;
					}
					break;

				case 3:
					for (int idx = 0; idx < 9; idx++)
					{
						graphics.drawRect(centerX - 21 + 7 + 9 * (idx % 3),
								104 + 9 * (idx / 3) + shift, 9, 9);
						if (stripePattern[previewFrame / 2][idx] > 0)
						{
							graphics.drawImage(
									gameCanvas.gameSelectImages[32], centerX - 21 + 7 + 1 + 9
											* (idx % 3), 105 + 9
											* (idx / 3) + shift, 20);
						}
					}
					// Image 0x1F is drawn over the grid during frames 7 to 9.
					if (previewFrame > 6 && previewFrame < 10)
					{
						graphics.drawImage(
								gameCanvas.gameSelectImages[0x1F],
								centerX - 21 + 5,
								103 + shift, 20);
					}
					if (++previewFrame > 14)
					{
						previewFrame = 0;
					}
					break;

				case 4:
					graphics.drawImage(
							gameCanvas.gameSelectImages[0x21],
							centerX - 21 + 4,
							103 + shift, 20); 
			
					// gameOffsets has 7 columns, so sprites move only while previewFrame / 2 is
					// below 7. Frames 14 to 18 show just the static pieces.
					if (previewFrame / 2 < 7)
					{
						graphics.drawImage(
								gameCanvas.gameSelectImages[0x22],
								centerX - 21 + 4,
								110 + shift, 20);
						graphics.drawImage(
								gameCanvas.gameSelectImages[0x22],
								centerX - 21 + 4 + 19,
								115 + shift, 20);
						graphics.drawImage(
								gameCanvas.gameSelectImages[0x23],
								centerX - 21 + 4 + 16,
								102 + shift, 20);
						graphics.drawImage(
								gameCanvas.gameSelectImages[0x23],
								centerX - 21 + 4 + 28,
								114 + shift, 20);
						graphics.drawImage(gameCanvas.gameSelectImages[0x22], centerX - 21 + 4 + gameOffsets[0][previewFrame / 2][0],
								103 + gameOffsets[0][previewFrame / 2][1]
										+ shift, 20);
						graphics.drawImage(gameCanvas.gameSelectImages[0x23], centerX - 21 + 4 + gameOffsets[1][previewFrame / 2][0],
								103 + gameOffsets[1][previewFrame / 2][1] + shift, 20);
					}

					if (++previewFrame > 18)
					{
						previewFrame = 0;
					}
					break;

				case 5:
					for (int idx = 0; idx < 9; idx++)
					{
						graphics.drawRect(centerX - 21 + 7 + 9 * (idx % 3),
								104 + 9 * (idx / 3) + shift, 9, 9);
						if (rowPattern[previewFrame / 2][idx] > 0)
						{
							graphics.drawImage(
									gameCanvas.gameSelectImages[0x23 + rowPattern[previewFrame / 2][idx]],
									centerX - 21 + 7 + 1 + 9 * (idx % 3),
									105 + 9 * (idx / 3) + shift, 20);
						}
					}
					// previewFrame runs 0 to 10, so previewFrame / 2 stays in 0..5, the 6 rows of
					// rowPattern.
					if (++previewFrame > 10)
					{
						previewFrame = 0;
					}
					break;

				default:
					break;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		graphics.drawImage(gameCanvas.gameSelectImages[0x0E], centerX - 120
				+ 10, screenHeight - 52
				+ 27, 20);
				
		// The character sheet holds two frames side by side, and getIdleFrame(2) picks the half.
		gameCanvas.drawImageRegion(gameCanvas.charImages[0], centerX - 120 + 10 + 37 - gameCanvas.charImages[0].getWidth() / 4, screenHeight
				- 52 + 27 - gameCanvas.charImages[0].getHeight(), getIdleFrame(2) * (gameCanvas.charImages[0].getWidth() / 2),  0, gameCanvas.charImages[0].getWidth()/2, gameCanvas.charImages[0].getHeight());

		graphics.setColor(255, 255, 255);	
		
		// Single mode shows a badge once the counter reaches 20. For every type but 6 it draws two
		// extra bars, and for every type but 3 and 6 it adds the level name and the best score.
		if (selectedGameMode == GAME_MODE_SINGLE)
		{
			if (GameCanvas.counters[selectedGameBar] >= 20)
			{
				graphics.drawImage(gameCanvas.gameSelectImages[0x2C], centerX
						- 32 + 45, 123, 20);
			}
			if (GAME_TYPE_MAP[selectedGameBar] != GAME_MODE_SIX)
			{
				if (GAME_TYPE_MAP[selectedGameBar] != GAME_MODE_THREE)
				{
					graphics.drawImage(gameCanvas.gameSelectImages[0x0F], centerX - 127 + 8, screenHeight
							- 70 + 27 - 56 - 7, 20);
					graphics.drawString(levelNames[GameCanvas.counters[selectedGameBar]], centerX - 110, screenHeight
							- 65 + 27 - 58, 0);
					graphics.drawString("最高分:" + GameCanvas.scores[selectedGameBar], screenWidth,
							screenHeight - 52 + 9 + 15 - 12, 24);
				}
				graphics.drawImage(gameCanvas.gameSelectImages[0x0E], centerX
						+ 108 - 94, screenHeight - 52
						+ 27, 20);
				graphics.drawImage(gameCanvas.gameSelectImages[0x0E], centerX
						+ 108 - 94 + gameCanvas.gameSelectImages[0x0E].getWidth(), screenHeight - 52
						+ 27, 20);
			}
		}
		if (selectedGameMode == GAME_MODE_VERSUS)
		{
			graphics.drawImage(gameCanvas.gameSelectImages[0x0E], centerX
					+ 120 - 10, screenHeight - 52 + 27, 24);
			gameCanvas.drawImageRegion(gameCanvas.charImages2[1], centerX + 120 - 10 - 37 - 20, screenHeight - 52 + 27
					- 41, getIdleFrame(2) * 40, 0, 40, 41);
			
			gameCanvas.centerText = true;
			gameCanvas.boxWidth = 130;
			
			// 练习说明分两页交替显示
			if(exerciseStarted)
			{
				if(exerciseTicks%2 ==0)
				{
					gameCanvas.drawButton(centerX-120+50, screenHeight-52+27-44 - 40, 150, 55, 20, 0);
					gameCanvas.drawWrappedString(graphics, exerciseLines[selectedGameBar*2+1], 8, 17, (centerX-120+62) - 8, (screenHeight-52+27-44)- 35, 0, 0);
				}
				else
				{
					gameCanvas.drawButton(centerX-120+50, screenHeight-52+27-44 - 40, 150, 55, 20, 1);
					gameCanvas.drawWrappedString(graphics, exerciseLines[selectedGameBar*2], 8, 17, (centerX-120+62) - 8, (screenHeight-52+27-44)- 35, 0, 0);
				}
			}
			
			gameCanvas.drawImageRegion(gameCanvas.gameSelectImages[0x2D], centerX - 120
					+ 10, screenHeight - 52 + 27 + 5, 0, 0, 19,
					18);
			gameCanvas.drawImageRegion(gameCanvas.gameSelectImages[0x2D], centerX + 120
					- 10 - 19, screenHeight - 52 + 27 + 5, 19, 0, 19,
					18);
		}
		// Drawn last, so it sits over everything else on the bar.
		if(tutorialPrompt)
		{
			gameCanvas.drawPanel(centerX - 60 - 5, centerY - 40 - 5, 130, 75, 9568341);
			graphics.setColor(16777215);
			gameCanvas.drawStringTopCenter("开始游戏教程", 0, -36);
			gameCanvas.drawStringTopCenter("要开始吗?", 0, -18);
			gameCanvas.drawStringTopCenter("1.是  2.否", 0, 0);
		}
	}

	/**
	 * Keys on the level card. Back returns to the bar, and a confirm key starts the slide into the
	 * roster with promptIndex at 0. Every path returns 100.
	 */
	public int handleLevelCardKey(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				setState(STATE_GAME_BAR);
				break;

			case -6:
			case -5:
			case 53:
				setState(STATE_LOADING_ROSTER);
				promptIndex = 0;
				break;
			case -4:
			case 54:
				// selectedLevel cycles from 0 to counters[currentGame]. For example, with a counter of
				// 7, pressing right from 7 goes back to 0.
				selectedLevel = (selectedLevel + 1) % (GameCanvas.counters[GameCanvas.currentGame] + 1);
				break;
			case -3:
			case 52:
				// Adding counters[currentGame] under the same modulus is a step of -1 that wraps, so
				// 0 goes to counters[currentGame].
				selectedLevel = (selectedLevel + GameCanvas.counters[GameCanvas.currentGame]) % (GameCanvas.counters[GameCanvas.currentGame] + 1);
				break;
			case -2:
			case 56:
				// selectedLevel indexes a 4x5 grid, so a step of 5 is one row down. The move only
				// happens if the target stays within 20 and within the unlocked count.
				if (selectedLevel <= 14 && selectedLevel + 5 <= 20)
				{
					if (selectedLevel + 5 <= GameCanvas.counters[GameCanvas.currentGame])
					{
						selectedLevel += 5;
					}
				}
				break;
			case -1:
			case 50:
				// Up moves one row of the 4x5 grid when there is a row above.
				if (selectedLevel >= 5)
				{
					selectedLevel -= 5;
				}
				break;
			default:
				break;
		}
		return 100;
	}

	/**
	 * Routes a key by screenId. Most modes hand the key to a handler and return its result; the
	 * rest act here and return 100.
	 */
	public int keyIgnored(int keyCode)
	{
		switch(screenId)
		{
			case 1:
				// 声音开关选择
				if (logoPhase == 3)
				{
					switch (keyCode)
					{
						// -7 stores volume 6 with settingsFlag 1, and -6 stores volume 5 with flag
						// 0. Both save, drop the logo images and start the intro from step 0 with
						// the walk state reset.
						case -7:
							volumeLevel = 6;
							saveStore.saveOptions();
							saveStore.saveAll();
							settingsFlag = 1;
							setState(2);
							gameCanvas.logoImages = null;
							walkState = 0;
							walkCounter = 0;
							pageStep = 0;
							break;
						case -6:
							volumeLevel = 5;
							saveStore.saveOptions();
							saveStore.saveAll();
							setState(2);
							gameCanvas.logoImages = null;
							walkState = 0;
							walkCounter = 0;
							pageStep = 0;
							settingsFlag = 0;
							break;
						default:
							break;
					}
				}
				break;
			case 2:
				switch (keyCode)
				{
					// The soft-key images are loaded on every -5 press, but only at the held step
					// 21 does the intro move on and the music start.
					case -5:
						gameCanvas.softKeyImages = gameCanvas.loadAnimImages("/img/softKey");
						if (pageStep == 21)
						{
							charFrames = null;
							pageStep++;
							playMusic(4);
						}
						break;
					default:
						break;
				}
				break;
			case 3:
				return handleMenuKey(keyCode);
			case 5:
				return handleSelectKey(keyCode);
			// Help: -7 slides back to the menu and drops helpText, and any other key goes to
			// handleKeyHelp.
			case 6:
				if (keyCode == -7)
				{
					promptIndex = 0;
					setState(STATE_RETURN_TO_MENU);
					helpText = null;
					System.gc();
					break;
				}
				return handleKeyHelp(keyCode);
			// Settings: while isHolding is set, keys are swallowed. While skipNext is set, only 1,
			// 2 and -7 get through, and then even -7 goes to handleKeySettings instead of leaving.
			// Leaving saves the options and drops the setting images.
			case 7:
				if (isHolding)
				{
					return 100;
				}
				if (skipNext && keyCode != 49 && keyCode != 50 && keyCode != -7)
				{
					return 100;
				}
				if (keyCode == -7 && !skipNext)
				{
					playMusic(4);
					settingsFlag = 0;
					promptIndex = 0;
					saveStore.saveOptions();
					saveStore.saveAll();
					setState(STATE_RETURN_TO_MENU);
					gameCanvas.settingImages = null;
					System.gc();
					break;
				}
				return handleKeySettings(keyCode);
			case 8:
				return handleTextKey(keyCode);
			case 9:
				return handleHelpKey(keyCode);
			case STATE_CHAR_ROSTER:
				return handleRosterKey(keyCode);
			case STATE_GAME_BAR:
				return handleGameKey(keyCode);
			case STATE_WARN_ONE:
				// In state 12, key 1 opens the membership dialog; key 2 or the back soft key leaves
				// through the return to the menu. The second check repeats the back-key case.
				if (keyCode == 49)
				{
					gameCanvas.returnToCanvas(false);
				}
				if (keyCode != 49 && (keyCode == 50 || keyCode == -7))
				{
					promptIndex = 0;
					setState(STATE_RETURN_TO_MENU);
				}
				if (keyCode == -7)
				{
					promptIndex = 0;
					setState(STATE_RETURN_TO_MENU);
				}
				break;
			// The second warning reacts only to 2 or -7, and both go back to the menu; 1 and the
			// other keys do nothing.
			case STATE_WARN_TWO:
				if (keyCode == 49 || keyCode != 50 && keyCode != -7)
				{
					break;
				}
				promptIndex = 0;
				setState(STATE_RETURN_TO_MENU);
				break;
			case STATE_PROLOG:
				// A confirm key first finishes the current paragraph if it is still typing; on a
				// full paragraph it moves to the next one. When the third paragraph is done
				// (promptIndex reaches 3), the prolog images and lines are dropped and the game
				// bar opens. The # key skips the whole prolog the same way, and 1 only plays a
				// sound.
				switch (keyCode)
				{
					case -6:
					case -5:
					case 53:
						if (prologCharIndex == prologLength)
						{
							promptIndex++;
							if (promptIndex == 3)
							{
								// 序幕结束，进入游戏选择
								clearPending();
								gameCanvas.prologImages = null;
								prologLines = null;
								selectedGameBar = 0;
								previewFrame = 0;
								selectedGameMode = menuMode;
								setState(STATE_GAME_BAR);
								prologCharIndex = 0;
								promptIndex = 0;
								gameCanvas.resetScene(0);
								gameCanvas.gameSelectImages = gameCanvas.loadAnimImages("/img/selgame");
								sound.releaseAll();
								gameCanvas.loadCharImages(true, stage);
								playSound(2);
								break;
							}
							prologLength = prologLines[promptIndex].length();
							prologCharIndex = 0;
							break;
						}
						prologCharIndex = prologLength;
						break;
					case 35:
						playSound(2);
						gameCanvas.prologImages = null;
						prologLines = null;
						selectedGameBar = 0;
						previewFrame = 0;
						prologCharIndex = 0;
						promptIndex = 0;
						selectedGameMode = menuMode;
						setState(STATE_GAME_BAR);
						prologCharIndex = 0;
						gameCanvas.resetScene(0);
						gameCanvas.gameSelectImages = gameCanvas.loadAnimImages("/img/selgame");
						gameCanvas.loadCharImages(true, stage);
						sound.releaseAll();
						System.gc();
						break;
					case 49:
						playSound(41);
						break;
					default:
						break;
				}
				break;
			case STATE_LEVEL_CARD:
				return this.handleLevelCardKey(keyCode);
			case STATE_NO_RECORD:
				return handleNoop(keyCode);
			default:
				break;
		}
		return 100;
	}

	/**
	 * Paints a black screen with the loading text in the middle, on top of whatever the caller
	 * drew before.
	 */
	public void drawLoading()
	{
		gameCanvas.fillScreen(0);
		graphics.fillRect(0, 0, 240, 320);		
		graphics.setColor(255, 255, 255);	
		graphics.drawString("加载中...", screenWidth / 2, screenHeight / 2, 33);
	}

	/**
	 * Main-menu keys. Confirm acts on selectedMenuItem, 2/-1 and 8/-2 move the selection with
	 * wrap, and 1 and 2 answer the clear-record question.
	 */
	public int handleMenuKey(int keyCode)
	{
		switch (keyCode)
		{
			case -5:
			case 53:
				clearPending();
				switch (selectedMenuItem)
				{
					case 0:
					case 1:
						// A new game with a saved record asks first. The return skips the
						// promptIndex reset at the end, and key 1 finishes the choice.
						if(selectedMenuItem==0)
						{
							saveStore.loadAll();
							saveStore.hasRecordCheck();
							
							// 已有存档时先确认是否清空
							if(saveStore.hasRecord)
							{
								confirmPending=true;
								return 100;
							}
						}
					
						// Only the first new game of the run sets value 41 to 1, takes a snapshot
						// and plays the prolog from paragraph 0; later new games slide straight to
						// the game bar.
						if (firstPlay && selectedMenuItem==0)
						{
							saveStore.setValue(41,1);
							saveStore.snapshot();
							
							menuMode = selectedMenuItem;
							promptIndex = 0;
							setState(STATE_PROLOG);
							prologLines = gameCanvas.loadTextLines("prolog");
							prologCharIndex = 0;
							prologLength = prologLines[0].length();
							// 加载剧情图片
							gameCanvas.prologImages = gameCanvas.loadAnimImages("/img/prol");
	
							firstPlay = false;
							sound.releaseAll();
							playSound(4);
						}
						else
						{
							menuMode = selectedMenuItem;
							setState(STATE_LEAVE_MENU);
							promptIndex = 0;
							gameCanvas.gameSelectImages = gameCanvas.loadAnimImages("/img/selgame");
							sound.releaseAll();
							playSound(2);
						}
						// Item 1 also needs the exercise text, which drawGameBar reads in versus
						// mode.
						if(selectedMenuItem==1)
						{
							exerciseLines=gameCanvas.loadTextLines("exercise");
						}
						break;
					// Continue: with no record it shows the notice. Otherwise it clears hasRecord
					// and goes straight to the game bar in single mode, without the slide.
					case 2:
						//读取本地档
						saveStore.loadAll();
						saveStore.hasRecordCheck();
	
						if(!saveStore.hasRecord)
						{
							screenId=STATE_NO_RECORD;
							break;	
						}
						
						saveStore.hasRecord=false;
						
						gameCanvas.prologImages = null;
						prologLines = null;
						selectedGameBar = 0;
						previewFrame = 0;
						selectedMenuItem = 0;
						selectedGameMode = GAME_MODE_SINGLE;
						setState(STATE_GAME_BAR);
						sound.releaseAll();
						gameCanvas.resetScene(0);
						gameCanvas.gameSelectImages = gameCanvas.loadAnimImages("/img/selgame");
						gameCanvas.loadCharImages(true, stage);
						System.gc();
						menuMode=GAME_MODE_SINGLE;
						break;
					// Settings: the cursor goes back to row 0 and the setting images load, then
					// the leave-menu slide opens mode 7.
					case 3:
						resetSettingsCursor();
						gameCanvas.settingImages = gameCanvas.loadAnimImages("/img/setting");
						sound.releaseAll();
						playSound(1);
						setState(STATE_LEAVE_MENU);
						break;
					// Help: loads the help text and counts its pages, then slides to mode 6.
					case 4:
						selectedIndex = 0;
						helpText = gameCanvas.loadTextLines("help");
						sound.releaseAll();
						playSound(1);
						helpLines = gameCanvas.loadTextLines("help");
						helpPage=0;
						helpCount=helpLines.length;
						// Ceiling division: 19 lines at 8 per page give 3 pages, and 16 lines give
						// exactly 2.
						helpPages = (helpCount % linesPerPage == 0) ? (helpCount / linesPerPage) : (helpCount / linesPerPage) + 1;
						setState(STATE_LEAVE_MENU);
						break;
					// The credits page count comes from creditLines.
					case 5:
						gameCanvas.questionImages = gameCanvas.loadAnimImages("/img/question");
						sound.releaseAll();
						helpPage=0;
						helpCount=creditLines.length;
						helpPages = (helpCount % linesPerPage == 0) ? (helpCount / linesPerPage) : (helpCount / linesPerPage) + 1;
						playSound(1);
						setState(STATE_LEAVE_MENU);
						break;
					case 6:
						//退出
						GameCanvas.exitRequested=true;
						break;
					case 7:
						setState(STATE_WARN_ONE);
						break;
					default:
						break;
				}
				// Each item path lands here, so the next transition starts at its first step.
				promptIndex = 0;
				break;

			case -2:
			case 56:
				if(confirmPending)
				{
					return 100;
				}
				// The menu has 8 items, 0 to 7. Adding 7 under modulo 8 steps back with wrap. Both
				// moves are blocked while the clear-record prompt is showing.
				selectedMenuItem = (selectedMenuItem + 1) % 8;
				break;

			// While the question shows, 2 answers no and plays sound 41, and the -1 key is
			// ignored.
			case -1:
			case 50:
				if(confirmPending)
				{
					if(keyCode==50)
					{
						playSound(41);
						confirmPending=false;
					}
					return 100;
				}
				selectedMenuItem = (selectedMenuItem + 7) % 8;
				break;
				
			// Key 1 matters only while the question shows. It calls resetGameState, saveAll and
			// close, then starts the new game the same way as the confirm path.
			case 49:
				if(!confirmPending)
				{
					return 100;
				}
				
				saveStore.resetGameState();
				saveStore.saveAll();
				saveStore.close();
				confirmPending=false;
				
				if (firstPlay && selectedMenuItem==0)
				{					
					menuMode = selectedMenuItem;
					promptIndex = 0;
					setState(STATE_PROLOG);
					prologLines = gameCanvas.loadTextLines("prolog");
					prologCharIndex = 0;
					prologLength = prologLines[0].length();
					gameCanvas.prologImages = gameCanvas.loadAnimImages("/img/prol");

					firstPlay = false;
					sound.releaseAll();
					playSound(4);
					break;
				}
				menuMode = selectedMenuItem;
				setState(STATE_LEAVE_MENU);
				promptIndex = 0;
				gameCanvas.gameSelectImages = gameCanvas.loadAnimImages("/img/selgame");
				sound.releaseAll();
				playSound(2);
				break;
				
			default:
				break;
		}
		return 100;
	}

	/**
	 * Mode-select keys: -7 goes back to the menu, confirm slides out, and up or down toggles
	 * menuMode between 0 and 1.
	 */
	public int handleSelectKey(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				setState(3);
				playSound(41);
				break;
				
			case -5:
			case 53:
				setState(STATE_LEAVE_MENU);
				promptIndex = 0;
				gameCanvas.gameSelectImages = gameCanvas.loadAnimImages("/img/selgame");
				playSound(2);
				break;

			case -2:
			case -1:
			case 50:
			case 56:
				menuMode = 1 - menuMode;
				playSound(1);
				break;
			default:
				break;
		}

		return 100;
	}

	/**
	 * Roster keys. -7 slides back to the level card and reloads the bar and mode images. Confirm
	 * starts the game and returns a code for the slot's type. Left and right walk all 14 slots
	 * with wrap, and up and down follow the roster rows.
	 */
	public int handleRosterKey(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				setState(STATE_LOADING_LEVEL_CARD);
				promptIndex = 0;
				characterNames = null;
				characterNamesAlt = null;
				releaseResources();
				gameCanvas.resetScene(0);
				gameCanvas.gameSelectImages = gameCanvas.loadAnimImages("/img/selgame");
				gameCanvas.modeImages = gameCanvas.loadAnimImages("/img/selmode");
				break;

			case -6:
			case -5:
			case 53:
				// Only single mode outside the tutorial checks the lock and sets up the character;
				// versus mode and the tutorial go straight on.
				if(selectedGameMode == GAME_MODE_SINGLE && !isTutorial)
				{
					System.out.println("charBar::::"+charUnlocked[6]);
					
					if(!isCharUnlocked(selectedCharacter))
					{
						return 100;
					}
					
					releaseResources();
					characterNames = null;
					characterNamesAlt = null;
					
					// stage becomes the slot's character id, and lastPlayedChar keeps a copy.
					stage=charIndexMap[charOrder[selectedCharacter]];
					gameCanvas.loadCharImages(true, stage);
					
					lastPlayedChar=stage;
					
					// 刷新等级
					updateCharLevel();
					
					// The chosen step is kept in playCount before selectedLevel is reset to the
					// game's full counter.
					playCount = selectedLevel;
					selectedLevel = GameCanvas.counters[GameCanvas.currentGame];
					
					System.out.println("winContinue:" + playCount);
				}
				else
				{
					releaseResources();
				}
				playSound(2);
				releaseResources();
				// Type to code: 0 gives 10, 1 gives 20, 2 gives 40, 3 gives 60, 4 gives 50 and 5
				// gives 30.
				System.out.println("_______________________gameBar:" + selectedGameBar);

				// 按游戏类型返回对应的结果码
				if (GAME_TYPE_MAP[selectedGameBar] == 0)
				{
					return 10;
				}
				if (GAME_TYPE_MAP[selectedGameBar] == 1)
				{
					return 20;
				}
				if (GAME_TYPE_MAP[selectedGameBar] == 2)
				{
					return 40;
				}
				if (GAME_TYPE_MAP[selectedGameBar] == 3)
				{
					return 60;
				}
				if (GAME_TYPE_MAP[selectedGameBar] == 4)
				{					
					return 50;
				}
				if (GAME_TYPE_MAP[selectedGameBar] == 5)
				{
					return 30;
				}
				// Type 6 matches none of the tests and falls through to return 100.
				break;

			case -4:
			case 54:
				System.out.println("charBar===========> " + selectedCharacter);
				selectedCharacter = (selectedCharacter + 1) % 14;
				playSound(1);
				break;
			case -3:
			case 52:
				System.out.println("charBar===========> " + selectedCharacter);
				selectedCharacter = (selectedCharacter + 13) % 14;
				playSound(1);
				break;
			// Down moves between three rows. Slots 4 to 8 go to 9 to 13, slots 0 to 3 go to 4, 5,
			// 7 and 8, and the last row wraps to the first (9 to 0, 10 to 1, 12 to 2, 13 to 3).
			// Slot 11 has no match and stays.
			case -2:
			case 56:
				System.out.println("charBar===========> " + selectedCharacter);
				if (selectedCharacter > 3 && selectedCharacter < 9)
				{
					selectedCharacter += 5;
				}
				else if (selectedCharacter == 0)
				{
					selectedCharacter = 4;
				}
				else if (selectedCharacter == 1)
				{
					selectedCharacter = 5;
				}
				else if (selectedCharacter == 2)
				{
					selectedCharacter = 7;
				}
				else if (selectedCharacter == 3)
				{
					selectedCharacter = 8;
				}
				else if (selectedCharacter == 9)
				{
					selectedCharacter = 0;
				}
				else if (selectedCharacter == 10)
				{
					selectedCharacter = 1;
				}
				else if (selectedCharacter == 12)
				{
					selectedCharacter = 2;
				}
				else if (selectedCharacter == 13)
				{
					selectedCharacter = 3;
				}

				playSound(1);
				break;

			// Up reverses that. Slots above 8 go back by 5, slots 4, 5, 7 and 8 go to 0 to 3, and
			// slots 0 to 3 wrap to 9, 10, 12 and 13. Slot 6 has no match and stays.
			case -1:
			case 50:
				System.out.println("charBar===========> " + selectedCharacter);
				if (selectedCharacter > 8)
				{
					selectedCharacter -= 5;
				}
				else if (selectedCharacter < 9)
				{
					if (selectedCharacter == 4)
					{
						selectedCharacter = 0;
					}
					else if (selectedCharacter == 5)
					{
						selectedCharacter = 1;
					}
					else if (selectedCharacter == 7)
					{
						selectedCharacter = 2;
					}
					else if (selectedCharacter == 8)
					{
						selectedCharacter = 3;
					}
					else if (selectedCharacter == 0)
					{
						selectedCharacter = 9;
					}
					else if (selectedCharacter == 1)
					{
						selectedCharacter = 10;
					}
					else if (selectedCharacter == 2)
					{
						selectedCharacter = 12;
					}
					else if (selectedCharacter == 3)
					{
						selectedCharacter = 13;
					}
				}
				playSound(1);
				break;
			case 42:
				System.out.println("charBar:" + selectedCharacter);
				break;
			default:
				break;
		}
		return 100;
	}

	
	/**
	 * Sets charBonus from the roster slot and GameCanvas.currentGame. Slot 6 gets 4 in every game.
	 * Every other slot gets a value in one game only and 0 elsewhere; slot 2, for example, gets 5
	 * in game 0. A slot outside 0 to 13 leaves charBonus as it was.
	 */
	public static void updateCharLevel()
	{
		switch (selectedCharacter)
		{
			case 0:
				switch (GameCanvas.currentGame)
				{
					case 3:
						charBonus = 3;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;

			case 1:
				switch (GameCanvas.currentGame)
				{
					case 4:
						charBonus = 3;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;

			case 2:
				switch (GameCanvas.currentGame)
				{
					case 0:
						charBonus = 5;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;
			case 3:
				switch (GameCanvas.currentGame)
				{
					case 0:
						charBonus = 3;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;

			case 4:
				switch (GameCanvas.currentGame)
				{
					case 2:
						charBonus = 4;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;

			case 5:
				switch (GameCanvas.currentGame)
				{
					case 2:
						charBonus = 2;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;

			case 6:
				charBonus = 4;
				break;

			case 7:
				switch (GameCanvas.currentGame)
				{
					case 4:
						charBonus = 4;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;
			case 8:
				switch (GameCanvas.currentGame)
				{
					case 1:
						charBonus = 2;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;

			case 9:
				switch (GameCanvas.currentGame)
				{
					case 1:
						charBonus = 4;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;
			case 10:
				switch (GameCanvas.currentGame)
				{
					case 2:
						charBonus = 3;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;
			case 11:
				switch (GameCanvas.currentGame)
				{
					case 1:
						charBonus = 5;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;
			case 12:
				switch (GameCanvas.currentGame)
				{
					case 3:
						charBonus = 2;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;

			case 13:
				switch (GameCanvas.currentGame)
				{
					case 0:
						charBonus = 2;
						break;

					default:
						charBonus = 0;
						break;
				}
				break;
			default:
				break;
		}
	}	
	
		
	/**
	 * Game-bar keys. While the tutorial question shows, 1 starts the tutorial and 2 declines,
	 * after which the key is handled as a confirm; other keys are dropped.
	 */
	public int handleGameKey(int keyCode)
	{
		if(tutorialPrompt)
		{
			// returnFromGame makes the next constructor open the level card. With isTutorial set,
			// handleRosterKey skips the lock check and starts the game.
			if(keyCode == 49)
			{
				returnFromGame=true;
				isTutorial = true;
				playSound(2);
				GameCanvas.currentGame=gameCanvas.indices[selectedGameBar];
				selectedLevel = GameCanvas.counters[GameCanvas.currentGame];
	
				if (selectedLevel > 20)
				{
					selectedLevel = 20;
				}

				gameCanvas.modeImages = gameCanvas.loadAnimImages("/img/selmode");
				
				return handleRosterKey(-5);
			}
			if(keyCode != 50)
			{
				return 100;
			}
			tutorialPrompt=false;
			keyCode=-5;	
		}
		switch (keyCode)
		{
			// Back frees the character and bar images, clears the exercise state and slides to the
			// menu.
			case -7:
				System.out.println("ddddddddd");

				if (gameCanvas.charImages2 != null)
				{
					gameCanvas.charImages2 = null;
				}
				gameCanvas.charImages = null;
				gameCanvas.gameSelectImages = null;

				promptIndex = 0;
				
				gameCanvas.centerText=false;
				gameCanvas.boxWidth=0;
				exerciseStarted = false;
				exerciseRetries = 0;
				exerciseTicks = 0;

				setState(STATE_RETURN_TO_MENU);
				break;

			case -6:
			case -5:
			case 53:
				playSound(1);
				// 练习模式：确认键翻看说明，翻完后开始游戏
				if(selectedGameMode == GAME_MODE_VERSUS)
				{
					if(!exerciseStarted)
					{
						exerciseStarted=true;
					}
					if(exerciseStarted)
					{
						// Counts the presses. The first press sets exerciseStarted, and every
						// press adds to both retries and ticks. The third press (retries 3) resets
						// retries and the flag and starts the game; ticks stays at 2 until back
						// clears it.
						exerciseRetries++;
						if(exerciseRetries>2)
						{
							exerciseRetries=0;
							exerciseStarted=false;
							return handleRosterKey(-5);
						}
						exerciseTicks++;
					}
					return 100;
				}
				
				// From a new game (menu item 0), each slot offers the tutorial once and resets
				// rankCounters when it does. After that, confirm sets currentGame from indices and
				// opens the level card. Other menu items start the game at once.
				if (selectedMenuItem == 0)
				{
					playSound(2);
					
					if(!GameCanvas.tutorialOffered[selectedGameBar])
					{
						tutorialPrompt=true;
						GameCanvas.tutorialOffered[selectedGameBar]=true;
						
						for(int idx=0; idx< GameCanvas.rankCounters.length; idx++)
						{
							GameCanvas.rankCounters[idx]=0;
						}
						
						return 100;
					}

					System.out.println("!!!!!!!!!gameBar:" + selectedGameBar);
					// 将小游戏数字转成副本数字
					GameCanvas.currentGame = gameCanvas.indices[selectedGameBar];
	
					selectedLevel = GameCanvas.counters[GameCanvas.currentGame];
					// 超过副本数量显示20关
					if (selectedLevel > 20)
					{
						selectedLevel = 20;
					}
	
					gameCanvas.modeImages = gameCanvas.loadAnimImages("/img/selmode");
	
					setState(STATE_LEVEL_CARD);
					break;
				}

				return handleRosterKey(-5);

			// Left and right walk the five slots with wrap and restart the preview; they are
			// ignored while the exercise text is up.
			case -4:
			case 54:
				if(exerciseStarted){return 100;}
				previewFrame = 0;
				if (menuMode == GAME_MODE_SINGLE)
				{
					selectedGameBar = (selectedGameBar + 1) % 5;
				}
				else
				{
					selectedGameBar = (selectedGameBar + 1) % 5;
				}
				playSound(1);
				break;

			case -3:
			case 52:
				if(exerciseStarted){return 100;}
				previewFrame = 0;
				if (menuMode == GAME_MODE_SINGLE)
				{
					selectedGameBar = (selectedGameBar + 4) % 5;
				}
				else
				{
					selectedGameBar = (selectedGameBar + 4) % 5;
				}
				playSound(1);
				break;

			// The # key brings the tutorial question back, except in versus mode.
			case 35:
				if(selectedGameMode == GAME_MODE_VERSUS){return 100;}
				for(int idx=0; idx< GameCanvas.rankCounters.length; idx++)
				{
					GameCanvas.rankCounters[idx]=0;
				}
				
				tutorialPrompt=true;
				break;
				
			default:
				break;
		}
		return 100;
	}

	/**
	 * Keys for the text screen. In entry mode only digits, #, *, -4, -5 and -7 are taken, and any
	 * other key is marked rejected. Outside entry mode selectedIndex works as a page number: #
	 * leads from 0 to 1, and 1 leads to 2. From 2, key 1 goes to 4 or 5 depending on whether a
	 * name is saved, and key 1 on 5 saves the name and moves to 7.
	 */
	public int handleTextKey(int keyCode)
	{
		if (textInputMode)
		{
			if (keyCode != 35 && keyCode != 42 && keyCode != -4
					&& keyCode != -7 && keyCode != -5 && (keyCode < 48 || keyCode > 57))
			{
				textInputBusy = false;
				textInputRejected = true;
				return 100;
			}
			
			if (textInputBusy || keyCode == -3)
			{
				return 100;
			}
			textInputBusy = true;
			
			// OK stores inputText in value 36 on the password page (selectedIndex 3), or in value
			// 35 otherwise, and leaves entry. textInputMode is then false, so the same key goes on
			// into the switch below, where -5 copies the text and steps back a page.
			if (keyCode == -5)
			// ok
			{
				textInputFirst = false;
				textInputCount = 0;
				textInputMode = false;
				textInputBusy = false;
				if (selectedIndex == 3)
				{
					saveStore.setBytes(36,inputText.getBytes());
				}
				//输入名
				else
				{
					saveStore.setBytes(35,inputText.getBytes());
				}
				saveStore.snapshot();
			}

			if (textInputMode)
			{
				// Cancel reloads the saved text, so the edit is dropped, and steps back from page
				// 3 to 2 or from any other page to 5.
				if (keyCode == -7)
				// cancel
				{
					if (selectedIndex == 3)
					{
						passwordText=new String(saveStore.readBytes(36)).trim();
					}
					//输入名
					else
					{
						nameText=new String(saveStore.readBytes(35)).trim();
					}
					textInputMode = false;
					if (selectedIndex == 3)
					{
						selectedIndex = 2;
					}
					else
					{
						selectedIndex = 5;
					}
					textInputCount = 0;
					textInputBusy = false;
					
					return 100;
				}

				// -4 counts a clear in textInputCount, and * while locked is dropped; any other
				// accepted key just frees textInputBusy.
				if (keyCode != -4)
				{
					try
					{
						if (keyCode != -3 && (textInputLocked && keyCode == 42))
						{
							textInputBusy = false;
							return 100;
						}
					}
					catch (Exception e)
					{
						System.out.println(e);
					}
				}
				else
				// clear
				{
					textInputCount++;
				}
				textInputBusy = false;
				return 100;
			}
		}
		
		switch (keyCode)
		{
			// -7 goes to the main menu when gameCanvas.sceneId is 0. Otherwise it goes to
			// SCREEN_MENU, loading the hot-menu images the first time.
			case -7:
				if(gameCanvas.sceneId==0)
				{
					hasMinLoop = true;
					clearPending();
					playSound(41);
					setState(3);
					break;
				}
				if(gameCanvas.hotMenuImages==null)
				{
					gameCanvas.hotMenuImages = gameCanvas.loadAnimImages("/img/hotmenu");
				}
				setState(SCREEN_MENU);
				helpText = null;
				break;

			// On pages 3 and 6, confirm keeps inputText and goes back a page. From 110 up, it
			// drops the result images and slides to the menu.
			case -5:
			case 53:
				if (selectedIndex == 4)
				{
					selectedIndex = 5;
					nameText=emptyStrings[selectionCursor];
					saveStore.setBytes(35,nameText.getBytes());
					saveStore.snapshot();
					playSound(2);
					break;
				}
				if (selectedIndex == 3)
				{
					passwordText = inputText;
					selectedIndex = 2;
					playSound(2);
					break;
				}
				if (selectedIndex == 6)
				{
					nameText = inputText;
					selectedIndex = 5;
					playSound(2);
					break;
				}
				if (selectedIndex >= 110)
				{
					gameCanvas.resultImages = null;
					promptIndex = 0;
					setState(STATE_RETURN_TO_MENU);
				}
				break;
				
			// Pages 8 to 15 form a loop: right goes from 15 to 8, left from 8 to 15, and each move
			// clears blinkFlag.
			case -4:
			case 54:
				if (selectedIndex > 7 && selectedIndex < 100)
				{
					if (++selectedIndex > 15)
					{
						selectedIndex = 8;
					}
					blinkFlag = 0;
				}
				break;

			case -3:
			case 52:
				if (selectedIndex > 7 && selectedIndex < 100)
				{
					if (--selectedIndex < 8)
					{
						selectedIndex = 15;
					}
					blinkFlag = 0;
				}
				break;

			// On page 4, up and down move selectionCursor through four entries with wrap; on pages
			// 8 to 99 they flip blinkFlag.
			case -2:
			case 56:
				if (selectedIndex == 4)
				{
					selectionCursor = (selectionCursor + 1) % 4;
					break;
				} 
				if (selectedIndex > 7 && selectedIndex < 100)
				{
					blinkFlag ^= 1;
				}
				break;

			// Key 2 also opens entry: on page 2 for the password (page 3), and on page 5 for the
			// name (page 6).
			case -1:
			case 50:
				if (selectedIndex == 4)
				{
					selectionCursor = (selectionCursor + 3) % 4;
					break;
				} 
				if (keyCode == 50 && selectedIndex == 1)
				{
					selectedIndex = 0;
					playSound(2);
					break;
				}
				// 修改密码
				if (keyCode == 50 && selectedIndex == 2)
				{
					selectedIndex = 3;
					textInputMode = true;
					playSound(2);
					break;
				} 
				// 修改名字
				if (keyCode == 50 && selectedIndex == 5)
				{
					selectedIndex = 6;
					textInputMode = true;
					playSound(2);
					break;
				}
				if (selectedIndex > 7 && selectedIndex < 100)
				{
					blinkFlag ^= 1;
				}
				break;

			case 35:
				if (selectedIndex == 0)
				{
					selectedIndex = 1;
					playSound(2);
					break;
				}
				if (selectedIndex == 4)
				{
					// 进入输入名字界面
					selectedIndex = 6;
					textInputMode = true;
					playSound(2);
				}
				break;

			// Key 1 moves forward through the pages. On page 1 it loads the saved password, on
			// page 2 it loads the name and picks page 4 when it is empty or 5 when not, and on
			// page 5 it stores the name and goes to 7.
			case 49:
				if (selectedIndex == 1)
				{
					passwordText=new String(saveStore.readBytes(36)).trim();
					selectedIndex = 2;
					playSound(2);
					break;
				}
				if (selectedIndex == 2)
				{
					nameText=new String(saveStore.readBytes(35)).trim();
					
					if (nameText.equals(""))
					{
						selectedIndex = 4;
					} 
					else
					{
						selectedIndex = 5;
					}
					playSound(2);
					break;
				}
				if (selectedIndex == 5)
				{
					saveStore.setBytes(35,nameText.getBytes());
					saveStore.snapshot();
					selectedIndex = 7;
					playSound(2);
				}
				break;

			default:
				break;
		}
		return 100;
	}

	public int handleKeyReleased(int keyCode)
	{
		// Ignores the first release after entry starts; later releases clear the rejected-key
		// mark. Every path returns 100.
		if (textInputMode)
		{
			// 第一次释放不处理
			if (!textInputFirst)
			{
				textInputFirst = true;
			}
			else if (textInputLocked && keyCode == 42 || textInputRejected)
			{
				textInputRejected = false;
				return 100;
			}
		}
		return 100;
	}

	public int handleNoop(int keyCode)
	{
		return 100;
	}
		
	/**
	 * Credits keys: -7 returns to the menu and drops the question images, and left and right page
	 * with wrap. helpPages must be above 0 for the modulo; with 3 pages, left from page 0 gives (0
	 * + 2) % 3 = 2.
	 */
	public int handleHelpKey(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				playSound(41);
				setState(3);
				
				//清除帮助图片
				gameCanvas.questionImages=null;
				break;

			case -4:
			case 54:
				helpPage = (helpPage + 1) % helpPages;
				playSound(1);
				break;

			case -3:
			case 52:
				helpPage = (helpPage + helpPages - 1) % helpPages;
				playSound(1);
				break;

			default:
				break;
		}
		return 100;
	}
	
	
	public void exitToMenu()
	{
	}

	public static void prepareStageLabel()
	{
	}

	/**
	 * Replaces inputChars with a new zero-filled array of count chars; the constructor passes 2.
	 */
	public void setInputChars(int count)
	{
		inputChars = new char[count];
	}

	/** Puts the settings cursor back on its first row. */
	public void resetSettingsCursor()
	{
		menuIndex = 0;
	}

	/**
	 * Drops both name lists and calls gameCanvas.releaseImages(0).
	 */
	public void releaseResources()
	{
		characterNames = null;
		characterNamesAlt = null;
		gameCanvas.releaseImages(0);
	}	
	
}
