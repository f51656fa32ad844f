/*
 * Runs the game as one MIDP full-screen canvas: it owns the frame loop, scene switching, per-scene
 * image loading and the drawing helpers the scene objects share. Each turn of run advances a 0–99
 * frame counter, hands the current scene's result code to setScene, repaints the dirty rect, waits
 * for that paint and then sleeps. paint caches its Graphics in static fields on first use, then
 * lets the scene draw and update its timers, and only then re-arms inputReady, so at most one key
 * press is handled per painted frame. setScene frees the old scene's image packs, loads the new
 * scene's packs and only then builds the scene object. Screen size, font, dirty rect, random
 * source and score arrays are static and shared with the scenes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * 게임 조작
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Each anchor constant ORs one horizontal and one vertical Graphics flag, as drawImage and
	 * drawString require.
	 */
	public static final int		ANCHOR_LEFT_TOP = Graphics.LEFT | Graphics.TOP ;

	public static final int ANCHOR_HCENTER_TOP = Graphics.HCENTER | Graphics.TOP;

	public static final int ANCHOR_RIGHT_TOP = Graphics.RIGHT | Graphics.TOP;

	public static final int ANCHOR_LEFT_BOTTOM = Graphics.LEFT | Graphics.BOTTOM;

	public static final int ANCHOR_RIGHT_BOTTOM = Graphics.RIGHT | Graphics.BOTTOM;

	public static final int ANCHOR_HCENTER_BOTTOM = Graphics.HCENTER | Graphics.BOTTOM;

	/**
	 * setScene treats SCENE_NONE (100) as "stay in the current scene"; the real ids step by 10
	 * from 0, so title 0, omok 10, othello 20, ghost 30, sanghi 40, jump 50, settings 60, and
	 * SCENE_END is 50 + 30 = 80.
	 */
	public static final byte 	SCENE_NONE			= 100;
	public static final byte 	SCENE_TITLE			= 0;
	public static final byte 	SCENE_OMOK			= SCENE_TITLE+10;
	public static final byte 	SCENE_OTHELLO		= SCENE_OMOK+10;
	public static final byte 	SCENE_GHOST			= SCENE_OTHELLO+10;
	public static final byte 	SCENE_SANGHI		= SCENE_GHOST+10;
	public static final byte 	SCENE_JUMP			= SCENE_SANGHI+10;
	public static final byte 	SCENE_SETTINGS		= SCENE_JUMP+10;
	public static final byte 	SCENE_END			= SCENE_JUMP+30;

	/** 디버그 모드 활성화 여부. */
	static final boolean 				DEBUG_ENABLED			= false;

	/** 화면 가로 너비*/
	public static int	screenWidth;
	/** 화면 세로 너비*/
	public static int	screenHeight;

	/**
	 * Half the screen size, set once in the constructor; originX/originY hold the same values per
	 * instance and are the base for the draw...Origin and ...TopCenter helpers.
	 */
	public static int	centerX;
	public static int	centerY;
	public		   int	originX;
	public		   int	originY;

	/** 게임보드. 내부에있을뿐 */
	private Board board;

	/** Game display Handler */
	private Display		display;

	/** current scene id */
	int					sceneId;

	/** Current Scene Active instance  */
	GameScreen2			scene;

	/** paint 에서 받은 Graphics */
	static Graphics graphics;

	/** dirty rect. */
	static int	dirtyX;
	/**
	 * The dirty rect is the region run repaints each frame; the constructor and resetDirtyRect set
	 * it to the full screen.
	 */
	static int	dirtyY;
	static int	dirtyWidth;
	static int	dirtyHeight;

	byte 		stateCode;

	/** 프레임 카운터 (0~99) */
	static int 			frameCount;

	/** common pseudo random */
	public static Random		random;

	public static	int[] 	speedValues = {200, 50};
	int					pendingSceneId;

	/** Key events 가 처리가능한 상태인가를 나타내는 임시 변수 */
	boolean				inputReady;

	/** 공통 이미지 리스트 */
	Image[]				commonImages;

	Image[]				omokImages;

	Image[]				othelloImages;

	Image[]				ghostImages;

	Image[]				sanghiImages;

	/** Main Title 관련 Image */
	Image[]				menuImages;

	Image[]				menuBackImages;

	Image[]				menuButtonImages;

	Image[]				menuEffectImages;

	Image[]				settingImages;

	Image[]				settingImages2;

	/** 상하이게임용 블록 이미지 */
	Image[]				blockImages;

	Image[]				menuCharImages;

	Image[]				menuCharImages2;

	Image[]				timeImages;

	/** 숫자 이미지 */
	Image[]				numberImages;

	Image[]				portraitImages;

	Image[]				placeImages;

	Image[]				extraImages;

	Image[]				charImages;

	Image[]				charImages2;

	Image[]				itemBackImages;

	Image[]				arrowImages;

	/** 선택 이미지*/
	Image[]				selectImages;
	/** 텍스트 창용 박스 이미지*/
	Image[]				boxImages;

	Image[]				listImages;
	Image[]				textImages;

	Image[]				animImages;
	/** 구석 이미지 */
	Image[] 			cornerImages;
	Image[] 			niceImages;

	Image[] 			itemImages;
	Image[] 			targetImages;
	Image[] 			ghostAniImages;
	Image[] 			startImages;
	Image[] 			menuInfoImages;
	Image[] 			getCharImages;
	Image[] 			pointImages;
	Image[] 			infoImages;
	Image[] 			resultImages;
	Image[] 			hotMenuImages;
	Image[] 			cancelImages;
	Image[] 			loseImages;
	Image[] 			turnImages;
	Image[] 			skillImages;
	Image[] 			softKeyImages;
	Image[] 			gameSelectImages;
	Image[] 			modeImages;
	Image[] 			logoImages;
	Image[] 			prologImages;
	Image[] 			questionImages;
	Image[] 			titleImages;

	SaveManager	saveManager;

	/** 전체 화면 폰트 */
	static Font			font;
	static int			fontHeight;
	static int			fontCharWidth;

	Calendar 		calendar;
	/**
	 * Sized 5x5x5 in the constructor, with only each [i][0][0] entry starting true.
	 */
	public static boolean visitedFlags[][][];
	static byte 		currentGame;
	static byte[]	counters;
	static int[]		scores;
	static int[]		slotValues;
	/** Tutorial best scores, shown live and never saved. */
	static int[]		bestScores = new int[5];
	static int[]		rankCounters = new int[5];
	byte[] 			indices = new byte[] {0, 1, 2, 3, 4};
	static boolean[]	tutorialOffered;
	static int 		speedIndex;

	/**
	 * Milliseconds run sleeps after each frame, picked by speedIndex, so speedIndex must stay
	 * within 0..2; index 0 (20 ms) gives the fastest loop.
	 */
	public  long sleepIntervals[] = { 20L, 80L, 140L}; // 이 값이 클수록 느려짐

	static boolean		exitRequested;
	public boolean	pendingRedraw;
	public boolean paused = false;

	static String 	label;
	boolean 			loaded;
	/** 텍스트 정렬 관련. boxWidth 와 연계 */
	boolean			centerText;
	/** 가운데 정렬할 텍스트 상자 너비 */
	int				boxWidth;

	  /**
	   * Rows are picked by drawPlayerIcon as number - 5 for numbers 5..7, giving the x and y
	   * offsets of the commonImages[10] overlay.
	   */
	  public static final byte[][] stoneOffsets = { {19, 3}, {12, 0}, {6, 5} };

	boolean			dirty;

	/**
	 * Builds the shared state arrays first, then switches to full-screen mode before reading the
	 * canvas size, so the stored sizes are taken after that switch.
	 */
	public GameCanvas(Board board) {

		this.board = board;

		// Each [i][0][0] entry starts true and every other entry false.
		GameCanvas.visitedFlags 	= new boolean[5][5][5];
		for(byte i = 0; i < visitedFlags.length; i++)
	 	{
		 	for (byte j = 0; j < visitedFlags[i].length; j++)
		 	{
				for (byte k = 0; k < visitedFlags[i][j].length; k++)
			 	{
					if(j == 0 && k == 0 )
				    {
							visitedFlags[i][j][k] = true;
					}
					else
					{
					 	visitedFlags[i][j][k] = false;
					}
				}
			}
		}
		counters = new byte[5];
		scores = new int[5];
		slotValues = new int[5];

		for (byte i = 0; i < counters.length; i++)
		{
		 	counters[i] = 0;
		}

		tutorialOffered = new boolean[5];
		for (int i = 0; i < tutorialOffered.length; i++) {
			tutorialOffered[i] = false;
		}

		setFullScreenMode(true);
		System.gc();

		screenWidth			= getWidth();
		screenHeight		= getHeight();

		GameScreen2.screenWidth = screenWidth;
		GameScreen2.screenHeight = screenHeight;

		// A right shift by one halves the non-negative size, the same value originX gets below.
		centerX 	  = screenWidth >> 1;
		centerY 	  = screenHeight >> 1;
		originX 	  = screenWidth/2;
		originY 	  = screenHeight/2;
		// Scene classes read their own static size and center fields on GameScreen2, so these must
		// be copied here before any scene is built.
		GameScreen2.centerX 	  = GameCanvas.screenWidth/2;
		GameScreen2.centerY 	  = GameCanvas.screenHeight/2;

		random 		= new Random();

		dirtyX 		= 0;
		dirtyY 		= 0;
		dirtyWidth 	= screenWidth;
		dirtyHeight = screenHeight;

		// Saved records and options are loaded through the singleton before the first scene is
		// constructed below.
		saveManager = SaveManager.getInstance();
		saveManager.loadAll();
		saveManager.loadOptions();

		font		  = Font.getDefaultFont();
		fontHeight	  = font.getHeight();
		// The width of this one character is the layout unit for drawChars and drawMessage, which
		// advance by the whole width, half of it or a third of it.
		fontCharWidth = font.charWidth('\u5206');

		calendar 	  = Calendar.getInstance();

		// sceneId is still 0 here, so setScene first unloads the title packs (all still null),
		// then loads them and creates the title GameScreen.
		setScene(SCENE_TITLE);
	}

	/** Display 핸들러에 자신을 등록한다.
	 * */
	public void show() {

		// board is the MIDlet whose Display this canvas is made current on.
		display = Display.getDisplay( board );

		display.setCurrent( this );
	}


	/** set a dirty rect */
	public static void setDirtyRect(int x, int y, int w, int h) {

		dirtyX 		= x;
		dirtyY 		= y;
		dirtyWidth 	= w;
		dirtyHeight = h;
	}

	int getHour() {

		calendar.setTime(new Date());

		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	int getMinute() {

		calendar.setTime(new Date());

		return calendar.get(Calendar.MINUTE);
	}

	/** dirty rect 를 전체 화면으로 되돌린다.	 */
	public void resetDirtyRect() {
		// Restores the repaint region to the whole screen after a scene narrowed it.
		dirtyX 		= 0;
		dirtyY 		= 0;
		dirtyWidth 	= screenWidth;
		dirtyHeight = screenHeight;
		setDirtyRect(0, 0, screenWidth, screenHeight);
	}


	/** Main Loop */
	public void run() {

		// The loop ends only through exitRequested; while paused it skips all scene logic.
		while(true) {
			// Paused frames sleep 100 ms and repaint so paint keeps showing the pause prompt.
			if( paused )
			{
				try { Thread.sleep( 100 ); } catch( Exception e ) { }
				repaint();
				continue;
			}

			// exitRequested is static, so any code can end the loop; the MIDlet is destroyed
			// before the thread leaves.
			if(exitRequested) {
				Board.instance.notifyDestroyed();
				break;
			}else {
				// Wraps at 100: after 99 the counter returns to 0.
				frameCount = (frameCount + 1) % 100;

				// A result of SCENE_NONE keeps the current scene; any other id switches scenes
				// before this frame is painted.
				setScene(scene.getResultCode());


				repaint(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
				// serviceRepaints blocks until the pending paint has run, so this frame's drawing
				// and timer updates finish before the sleep.
				serviceRepaints();

				try{
					Thread.sleep(sleepIntervals[speedIndex]);
					Thread.yield();
				}catch(Exception e) {}
			}
		}

	}

	 public void requestRepaint()
	{
		repaint();
	}

	/**
	 * paint screen contents
	 */
	public void paint(Graphics g) {
		try {
		// On the first paint the Graphics is cached statically and shared with GameScreen2, and
		// the default font is swapped for the small system font; every drawing helper uses this
		// cached Graphics, so none can draw before the first paint.
		if(graphics == null) {
			font	  = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
			fontHeight	  = font.getHeight();
			fontCharWidth = font.charWidth('\u5206');
			graphics = g;
			GameScreen2.graphics = graphics;
		}

		if( paused )
		{
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, screenWidth, screenHeight );
			graphics.setColor( 0xffffff );
			graphics.drawString("按确认键继续", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM );
		}
		else
		{
			graphics.setFont(font);

			// Scene idle logic and timers are advanced from paint, so game time moves once per
			// painted frame.
			scene.paint();

			scene.tickIdle();
			scene.updateTimers();
			// Re-arms key handling; keyPressed clears this flag, so further presses are dropped
			// until the next paint.
			inputReady = true;
			pendingRedraw = true;
			onReady();
		}
		}catch( Exception e2 ) { }
	}

	public void onReady()
	{

	}

	public void keyPressed(int keyCode)
	{
		if(paused)
		{
			// While paused only the fire key is acted on, and it resumes play.
			switch(keyCode)
			{
			case GameScreen2.KEY_FIRE:
				resume();
				break;
			}
		}
		else
		{
			if(inputReady == false) return;
			else						inputReady = false;
			switch(keyCode)
			{
			// The right soft key reaches onBackKey before the scene also receives it through
			// handleKey.
			case GameScreen2.KEY_SOFT_RIGHT: onBackKey(); break;
			}
			// The scene returns the next scene id, or SCENE_NONE to stay.
			setScene(scene.handleKey(keyCode));
		}
	}
	 public void keyReleased(int keyCode)
	{
		if(paused)
		{
			return;
		}
		else
		{
			setScene(scene.keyNone(keyCode));
		}
	}

	 /**
	  * True makes this canvas current again and restarts at the title; false shows a new
	  * ServerCanvas instead.
	  */
	 public void returnToCanvas( boolean newGame )
	{
		if(newGame) {
			display.setCurrent(this);
			setScene(SCENE_TITLE);
		}else{
			ServerCanvas servercanvas = new ServerCanvas(board);
			display.setCurrent(servercanvas);
		}
	}

	public void setScene(int nextScene)
	{
		if (nextScene ==SCENE_NONE)	// Stay in the same scene
		{
			return;
		}

		// Unloading uses the old sceneId, so it must run before sceneId is overwritten.
		unloadSceneImages(sceneId);

		sceneId = nextScene;
		loadSceneImages(sceneId);

		// The scene object is built after its images are loaded so its constructor can use them;
		// ids without a case here switch sceneId and images but keep the previous scene object.
		switch(sceneId) {
		case SCENE_TITLE: 		 scene = new GameScreen(this); break;
		case SCENE_OMOK: 	 scene = new GomokuPanel(this); break;
		case SCENE_OTHELLO: scene = new ReversiCanvas(this); break;
		case SCENE_GHOST:		 scene = new PuzzleCanvas(this); break;
		case SCENE_SANGHI:	 scene = new Platform(this); break;
		case SCENE_JUMP:		 scene = new TutorialCanvas(this); break;
		}
	}

	/**
	 * With forGame set, mode 1 loads the two player sets char0 and char1 into charImages and
	 * charImages2, while other modes load only char<charId>; otherwise placeImages is cleared and
	 * getCharImages ends up holding the getchar set.
	 */
	public void loadCharImages(boolean forGame, int charId) {
		if(forGame)
		{
			charImages = null;
			charImages2 = null;
			System.gc();

			if(GameScreen.selectedGameMode == 1)
			{
				charImages = loadAnimImages("/img/char0");
				charImages2 = loadAnimImages("/img/char1");
			}
			else
			{
				charImages = loadAnimImages("/img/char" + charId);
			}
		}
		else{
			placeImages = null;
			getCharImages = null;
			getCharImages = loadAnimImages("/img/char" + charId);
			getCharImages = loadAnimImages("/img/getchar");

		}
	}

	/**
	 * Loads the common and item packs that every game scene loads first.
	 */
	public void loadCommonImages() {

		commonImages 	= loadAnimImages("/img/common");


		itemImages		= loadAnimImages("/img/item");
	 }

	/**
	 * Loads the start pack and sets targetImages to the red set.
	 */
	public void loadStartImages() {
		startImages 	= loadAnimImages("/img/start");
		targetImages	= loadAnimImages("/img/red");
	}



	public void loadTargetImages(boolean blue)
	{
		if(blue)
		{
			targetImages		= loadAnimImages("/img/red");
		}
		else
		{
			targetImages		= loadAnimImages("/img/blue");
		}
	}

	public void loadSelectImage() {
		selectImages 	= loadAnimImages("/img/select");
	}


	/**
	 * boxImages is loaded once and kept, since no unload case clears it; drawPanel and drawButton
	 * depend on it.
	 */
	public void loadSceneImages(int sceneId) {

		System.gc();

		if(boxImages==null)
		{
		boxImages = loadAnimImages("/img/box");
		}

		switch (sceneId)
		{
			case SCENE_TITLE:
			menuImages 		= loadAnimImages("img/menuing");
			numberImages	= loadAnimImages("/img/number");
			break;
			case SCENE_OMOK:
			loadCommonImages();
			timeImages 		= loadAnimImages("/img/time");
			// In mode 0 each game loads its own opponent set into charImages2: omok char1, othello
			// char2, ghost char6, sanghi char3, jump char5.
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= loadAnimImages("/img/char1");
			}
			omokImages 		= loadAnimImages("/img/omok");
			break;
			case SCENE_OTHELLO:
			loadCommonImages();
			timeImages 		= loadAnimImages("/img/time");
			othelloImages 	= loadAnimImages("/img/othello");
			cornerImages	= loadAnimImages("img/cornor");
			niceImages		= loadAnimImages("/img/nice");
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= loadAnimImages("/img/char2");
			}
			break;
			case SCENE_GHOST:
			loadCommonImages();
			ghostImages 	= loadAnimImages("/img/ghost");
			timeImages 		= loadAnimImages("/img/time");
			ghostAniImages	= loadAnimImages("/img/ghostani");
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= loadAnimImages("/img/char6");
			}
			// The arrow pack is loaded only once and only in mode 1; unloading sanghi or settings
			// clears it so a later scene reloads it.
			if(arrowImages == null && GameScreen.selectedGameMode == 1)
			{
				arrowImages		= loadAnimImages("/img/arrow");
			}
			break;
			case SCENE_SANGHI:
			loadCommonImages();
			sanghiImages 	= loadAnimImages("/img/sanghi");
			blockImages		= loadAnimImages("/img/block");
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= loadAnimImages("/img/char3");
			}
			timeImages 		= loadAnimImages("/img/time");
			if(arrowImages == null && GameScreen.selectedGameMode == 1)
			{
				arrowImages		= loadAnimImages("/img/arrow");
			}
			break;

			case SCENE_JUMP:
			loadCommonImages();
			// The jump scene stores its pack in sanghiImages, which is why unloading SCENE_JUMP
			// clears sanghiImages.
			sanghiImages 	= loadAnimImages("/img/jump");
			timeImages 		= loadAnimImages("/img/time");
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= loadAnimImages("/img/char5");
			}
			break;
		}

	}

	/**
	 * Mirrors loadSceneImages per scene id; charImages survives when
	 * GameScreen.screenPreviousState is STATE_GAME_BAR, and charImages2 is cleared only in mode 0,
	 * the only mode in which a scene load set it.
	 */
	public void unloadSceneImages(int sceneId)
	{
		switch (sceneId)
		{
			case SCENE_TITLE:
			menuCharImages2 	= null;
			menuCharImages 		= null;
			menuButtonImages 	= null;
			menuEffectImages 	= null;
			menuBackImages 		= null;
			menuImages		= null;
			selectImages 	= null;
			menuInfoImages 	= null;
			break;
			case SCENE_OMOK:
			omokImages 		= null;
			commonImages 	= null;
			timeImages 		= null;
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= null;
			}
			if(GameScreen.screenPreviousState != GameScreen.STATE_GAME_BAR)
			{
				charImages 		= null;
			}


			listImages 		= null;
			textImages		= null;
			startImages		= null;
			targetImages	= null;
			itemImages		= null;

			break;
			case SCENE_OTHELLO:
			othelloImages 	= null;
			commonImages 	= null;
			timeImages 		= null;
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= null;
			}
			if(GameScreen.screenPreviousState != GameScreen.STATE_GAME_BAR)
			{
				charImages 		= null;
			}

			listImages 		= null;
			textImages		= null;
			niceImages		= null;
			startImages		= null;
			targetImages	= null;
			cornerImages	= null;
			itemImages		= null;
			break;
			case SCENE_GHOST:
			commonImages 	= null;
			ghostImages 	= null;
			timeImages 		= null;
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= null;
			}
			if(GameScreen.screenPreviousState != GameScreen.STATE_GAME_BAR)
			{
				charImages 		= null;
			}

			listImages 		= null;
			textImages		= null;
			startImages		= null;
			ghostAniImages	= null;
			targetImages	= null;
			itemImages		= null;
			break;
			case SCENE_SANGHI:
			commonImages 	= null;
			sanghiImages 	= null;
			blockImages		= null;
			timeImages 		= null;
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= null;
			}
			if(GameScreen.screenPreviousState != GameScreen.STATE_GAME_BAR)
			{
				charImages 		= null;
			}

			listImages 		= null;
			textImages		= null;
			startImages		= null;
			targetImages	= null;
			itemImages		= null;
			arrowImages		= null;
			break;

			case SCENE_JUMP:
			commonImages 	= null;
			sanghiImages 	= null;
			timeImages 		= null;
			if(GameScreen.selectedGameMode == 0)
			{
				charImages2 	= null;
			}


			if(GameScreen.screenPreviousState != GameScreen.STATE_GAME_BAR)
			{
				charImages 		= null;
			}
			listImages 		= null;
			textImages		= null;
			startImages		= null;
			targetImages	= null;
			itemImages		= null;

			break;

			case SCENE_SETTINGS:
			commonImages 	= null;
			sanghiImages 	= null;
			timeImages 		= null;
			listImages 		= null;
			textImages		= null;
			startImages		= null;
			targetImages	= null;
			itemImages		= null;
			arrowImages		= null;
			extraImages 	= null;
			break;
		}

		// Collected after the references are dropped so the freed images can be reclaimed before
		// the next scene loads.
		System.gc();
	}

	/** Frees the title sub-screen packs (game bar, level card, roster, prolog); charImages stay. */
	public void releaseImages(int sceneId) {
		gameSelectImages	= null;
		modeImages		= null;
		selectImages	= null;
		prologImages	= null;
		questionImages	= null;
		System.gc();
	}

	/** Makes the scene's base image set usable again. */
	public void resetScene(int sceneId) {
		// Unloads then reloads the packs for the same id without creating a new scene object.
		unloadSceneImages(sceneId);
		loadSceneImages(sceneId);
	}

	public void setPaused(boolean pause, int anim) {
	}

	/**
	 * Returns null if the resource cannot be decoded or found.
	 */
	public Image loadImage(String resource) {

		Image img = null;

		try {

			img = Image.createImage(resource);
		} catch ( Exception e ) {
		}

		return img;
	}

	/**
	 * Reads "/txt/<filename>.AliothTXT": a short entry count, then per entry an int that is read
	 * and skipped followed by a UTF string.
	 */
	public String[] loadTextLines(String filename)
	{
		String[] ret = null;

		InputStream fis = this.getClass().getResourceAsStream("/txt/" + filename + ".AliothTXT");
		DataInputStream dis = new DataInputStream(fis);

		try
		{
			ret = new String[dis.readShort()];

			for(int i = 0; i < ret.length; i++)
			{
				dis.readInt();
				ret[i] = dis.readUTF();
			}
			dis.close();

		}
		catch(IOException e) { e.printStackTrace(); }

		// After an IOException the array may be null or only partly filled.
		return ret;
	}

	public void drawOutlinedString(String outStr, int x, int y, int colorOuter, int colorInner, int anchor)
	{
		// Four copies shifted one pixel left, right, up and down form the outline; the inner color
		// is drawn last on top.
		graphics.setColor( colorOuter );
		graphics.drawString( outStr, x + 1, y, anchor );
		graphics.drawString( outStr, x - 1, y, anchor );
		graphics.drawString( outStr, x, y - 1, anchor );
		graphics.drawString( outStr, x, y + 1, anchor );
		 graphics.setColor( colorInner );
		 graphics.drawString( outStr, x, y, anchor );
	}


	/*	지정된 이미지를 그린다 	*/
	public void drawImageClip(Image image, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		drawImageRegion(image, x, y, clipX, clipY, clipW, clipH);
	}

	  /**
	   * Clips to a w x h window at (dx, dy) and draws the whole image shifted by (-x, -y), so
	   * source region (x, y) lands at (dx, dy); for example digit 3 of an 8-pixel-wide strip uses
	   * x = 24.
	   */
	  public void drawImageRegion(Image image, int dx, int dy, int x, int y, int w, int h)
	{
	  if(image == null)
	  {
			System.out.println("图片为null");
			return;
	  }

	  graphics.setClip(dx, dy, w, h);

	  graphics.drawImage(image, dx - x, dy - y, 0 /** LEFT|TOP */);

	  // The clip is reset to the full screen so later drawing is not cut off.
	  graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/** 이미지를 (원점)기준 좌상단에 표시한다.<br>	 */
	public void drawImageOrigin(Image img, int x, int y) {
		// A null image is reported on the console and skipped.
		if(img == null)
		{
			System.out.println("image is null");
			return;
		}
		graphics.drawImage( img, originX + x, originY + y, ANCHOR_LEFT_TOP /** LEFT|TOP */);
	}

	 public void drawImageTopCenter(Image img, int x, int y)
	{
	  graphics.drawImage(img, originX + x, originY + y, ANCHOR_HCENTER_TOP);
	}

	public void drawStringOrigin(String str, int x, int y) {
		graphics.drawString( str, originX + x, originY + y, ANCHOR_LEFT_TOP /** LEFT|TOP */);
	}

	public void drawStringTopCenter(String str, int x, int y)
	{
	 	graphics.drawString( str, originX + x, originY + y, ANCHOR_HCENTER_TOP );
	}

	 public void drawStringWithColor(String str, int x, int y, int color, int anchor)
	{
		graphics.setColor(color);
		// 16 is Graphics.TOP, so callers pass only the horizontal anchor flag.
		graphics.drawString( str, x, y, 16|anchor );
	}

	public void fillRectColor(int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	public void drawRectColor(int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, w, h);
	}

	public void drawLineColor(int x, int y, int x2, int y2, int color) {
		graphics.setColor(color);
		graphics.drawLine(x, y, x2, y2);
	}

	public void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * numberImg is a strip of ten equal cells for digits 0..9; the do-while counts at least one
	 * digit, so 0 draws a single "0".
	 */
	public void drawNumber(int x, int y, int num, boolean leftAligned, Image numberImg, int interval)
	{
		int tempNum = num;
		int numDigit = 0;
		int digitWidth;
		int numHeight;
		int distance = 0;
		int multi = 1;						// 그려질 방향 (1: 오른쪽, -1: 왼쪽)

		do
		{
			numDigit++;
		}while((tempNum /= 10) > 0);		// 숫자의 길이 구함

		digitWidth = numberImg.getWidth()/10;
		numHeight = numberImg.getHeight();

		for(int i = 0; i < numDigit; i++) {
			int calNum;
			int mod = 10;

			// When leftAligned is true, digits are drawn from the most significant one rightward.
			// Otherwise the least significant digit is drawn at x and the remaining digits step
			// leftward, so x is the right edge.
			if(leftAligned == true)
			{
				multi = 1;
				if(i == numDigit-1)				// 맨 오른쪽의 숫자
				{
					calNum = num%mod;
				}
				else
				{
					// For 347 (three digits): i = 0 grows mod to 100 giving 3, i = 1 keeps mod 10
					// giving (347/10)%10 = 4, and i = 2 takes 347%10 = 7.
					for(int j = i; j < numDigit - 2; j++) {
						mod *= 10;
					}
					calNum = (num/mod)%10;		// 숫자를 각 자릿수로 나눔
				}
			}
			else
			{
				multi = -1;
				// Right alignment peels digits from the low end: 347 draws 7 at x, 4 one step
				// left, then 3.
				calNum = num % mod;
				num /= mod;
			}

			// Each step is one cell width plus interval, and the source x is the digit's cell,
			// digitWidth * calNum.
			drawImageClip(numberImg, x + (digitWidth + interval) * i * multi, y, (digitWidth*calNum), 0, digitWidth, numHeight );
		}
	}

	/**
	 * Draws glyph by glyph with its own advance widths: '/' starts a new line one fontHeight + 1
	 * lower, a space at the line start pulls the pen back a third width, and space, comma, period
	 * and colon advance a third, digits, 'A'..'z' and '?' a half, and everything else a full
	 * width.
	 */
	public void drawChars(char[] buffer, int x, int y, int color)
	{
		graphics.setColor(color);
	  	int tempX = x;
		int lineNum = 0;
		for(int i = 0; i < buffer.length; i++)
		{
			// Same leading-space rule as drawMessage.
			if(tempX == x && buffer[i] == ' ')
			{
				tempX = tempX - (fontCharWidth/3);
			}
			else if( buffer[i] == '/')
			{
				tempX = x;
				y += fontHeight + 1;
				continue;
			}

			graphics.drawChar(buffer[i], tempX, y, ANCHOR_LEFT_TOP );

			if(buffer[i] == ' ' || buffer[i] == ',' || buffer[i] == '.' || buffer[i] == ':')
			{
				tempX +=  fontCharWidth/3;
				lineNum ++;
			}
			else if((buffer[i] >= '0' && buffer[i] <= '9') ||
				(buffer[i] >= 'A' && buffer[i] <= 'z') ||
					buffer[i] == '?')
			{
				tempX +=  fontCharWidth/2;
				lineNum ++;
			}
			else
			{
				tempX += fontCharWidth;
			}
		}
	}

	/** ']' 로 구분된 메시지 중 line 번째 메시지를 그린다. '/' 는 줄바꿈이다. */
	public void drawMessage(char[] buffer, int x, int y, int line, int color) {
		graphics.setColor(color);

		int 	lineNum = 0;
		int 	strOffset = 0;
		int 	pivotX;
		int		found = 0;
		int		cStartX = 0;
		  int		sx = x, sy = y;

		pivotX = sx;

		while( found < line ) {
			if( buffer[ strOffset++ ] != ']' ) {
				continue;
			}
			found++;
		}

		// Centering assumes every char of the message is full width: with boxWidth 160, 10 chars
		// and width 12, cStartX = (160 - 120) / 2 + 4 = 24.
		if(centerText == true) {
			int numString = 0;

			for(int i = strOffset; i < buffer.length; i++) {
				if(buffer[i] == ']') {
					cStartX = (boxWidth - numString * fontCharWidth) / 2 + 4;
					break;
				}
				numString++;
			}
		}

		for(int i = strOffset; i < buffer.length; i++) {
			if(pivotX == sx && buffer[i] == ' ') {
				pivotX = pivotX - (fontCharWidth/3);
			}
			else if(buffer[i] == '/') 				// 라인 교체 위한 문자열
			{
				pivotX = sx;
				sy += fontHeight + 1;					// 새로운 줄로 이동
				continue;
			}
			else if(buffer[i] == ']')				// 종료 문자열
				break;

			graphics.drawChar(buffer[i], pivotX + cStartX, sy, ANCHOR_LEFT_TOP );

			// Advance widths differ from drawChars: parentheses also get a third, and the
			// half-width range is '0'..'z' plus '?', ':' and '!'.
			if(buffer[i] == '(' || buffer[i] == ')' || buffer[i] == ' ' || buffer[i] == ',' || buffer[i] == '.') {
				pivotX +=  fontCharWidth/3;
				lineNum ++;
			}
			else if((buffer[i] >= '0' && buffer[i] <= 'z') ||
				buffer[i] == '?' || buffer[i] == ':' || buffer[i] == '!') {
				pivotX +=  fontCharWidth/2;
				lineNum ++;
			}
			else {
				pivotX += fontCharWidth;
			}
		}
	}

	/**
	 * Splits str into chunks of maxChar chars drawn lineHeight apart; a length of 25 with maxChar
	 * 10 gives three lines, 0–10, 10–20 and 20–25.
	 */
	public void drawWrappedString(Graphics g, String str, int maxChar, int lineHeight, int x, int y, int color, int anchor) {
		// The clip is reset first so an earlier clip cannot cut the text.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);

		if(str.length() > maxChar) {

			int singleLen = 0;
				if(str.length() % maxChar == 0) {		// 정확하게 떨어지는 경우
				singleLen = str.length() / maxChar;

				for(int i = 0; i < singleLen; i++) {
					int offsetY = y + i * lineHeight;

					g.drawString(str.substring(i*maxChar, (i+1)*maxChar), x, offsetY, anchor);
			}
					}	else {									// 나머지가 존재할 경우
				singleLen = str.length() / maxChar;

				for(int i = 0; i < singleLen + 1; i++) {
					int offsetY = y + i * lineHeight;

					if(i < singleLen) {
						g.drawString(str.substring(i*maxChar, (i+1)*maxChar), x, offsetY, anchor);
					}
					else {
						g.drawString(str.substring(i*maxChar, str.length()), x, offsetY, anchor);
					}
				}
			}
		}
		else {
			g.drawString(str, x, y, anchor);
		}
	}

	// 특정 위치에 지정된 번호에 해당 아이콘 스프라이트 표시
	public void drawStoneIcon(final int x, final int y, int num) {

		// Numbers 0..2 draw the frame commonImages[13] with the matching 22-pixel stone cell from
		// commonImages[7].
		switch(num) {
			case 0:
			case 1:
			case 2:
				graphics.drawImage(commonImages[13], x, y, ANCHOR_LEFT_TOP );
				drawImageClip(commonImages[7], x+4, y+1, num*22, 0, 22, 22 );
				break;
		}

		// Numbers 3..9 draw the frame with commonImages[14], raised from y+12 to y+10 to y+8 as
		// the number grows; any other number draws nothing more.
		if(num>2 && num<5){
	    	graphics.drawImage(commonImages[13], x, y, ANCHOR_LEFT_TOP );
	    	graphics.drawImage(commonImages[14], x+16,y+12, ANCHOR_LEFT_TOP);
		}
		else if(num>4&&num<7){
	    	graphics.drawImage(commonImages[13], x, y, ANCHOR_LEFT_TOP );
	    	graphics.drawImage(commonImages[14], x+16,y+10, ANCHOR_LEFT_TOP);
		}
		else if(num>6&&num<10){
	    	graphics.drawImage(commonImages[13], x, y, ANCHOR_LEFT_TOP );
	    	graphics.drawImage(commonImages[14], x+16,y+8, ANCHOR_LEFT_TOP);
		}

	}


	/** (x, y) 는 상자 좌상단 의 좌표 */
	public void drawPanel(int x, int y, int w, int h, int backColor) {

	// wc counts full tiles between the corners (17 wide across, 18 high down) and wr, hr the
	// leftover; for w = 100, wc = 66 / 17 = 3 and wr = 66 - 51 = 15.
	int wc = (w - 34) / 17;
	int hc = (h - 36) / 18;
	int wr = w - 34 - wc*17;
	int hr = h - 36 - hc*18;

	 //뒷 배경
		graphics.setColor(backColor);
	  	// The fill is inset 5 pixels so the border images cover its edges.
	  	graphics.fillRect(x + 5, y + 5, w - 10, h - 10);

		for(int i = 0; i < wc; i++)
		{
			// boxImages[1] holds the top edge in its first 17 pixels and the bottom edge in the
			// next 17.
			drawImageClip(boxImages[1], x + 17 + 17*i, y, 0, 0, 17, 8);					//Top Side edge
			drawImageClip(boxImages[1], x + 17 + 17*i, y+ h - 8, 17, 0, 17, 8);				//Bottom Side edge
		}
		drawImageClip(boxImages[1], x + 17 + 17*wc, y, 0, 0, wr, 8);					//Top right edge
		drawImageClip(boxImages[1], x + 17 + 17*wc, y + h - 8, 17, 0, wr, 8);				//Bottom right edge

		for(int i = 0; i < hc; i++)
		{
			// boxImages[2] holds the left edge in its first 10 pixels and the right edge in the
			// next 10.
			drawImageClip(boxImages[2], x, y + 18 + 18 * i, 0, 0, 10, 18);					//left edge
		drawImageClip(boxImages[2], x + w - 10, y + 18 + 18 * i, 10, 0, 10, 18);				//right edge
		}

		drawImageClip(boxImages[2], x, y + 18 + 18 * hc, 0, 0, 10, hr);					//left rest edge
		drawImageClip(boxImages[2], x + w - 10, y + 18 + 18 * hc, 10, 0, 10, hr);				//right rest edge



		// Corners come last so they overlap the tiled edges; boxImages[0] stores four 17-wide
		// corners at 0, 17, 34 and 51.
		drawImageClip(boxImages[0], x, y, 0, 0, 17, 18);								//top left edge
		drawImageClip(boxImages[0], x + w - 17, y, 17, 0, 17, 18);						//top right edge
		drawImageClip(boxImages[0], x, y + h - 18, 34, 0, 17, 18);						//bottom left edge
		drawImageClip(boxImages[0], x + w - 17, y + h - 18, 51, 0, 17, 18);				//bottom right edge

	}

	public void drawButton(int x, int y, int width, int height, int arc, int num) {
		graphics.setColor(0xffffff);
		graphics.fillRoundRect(x, y, width, height, arc, arc);
		graphics.setColor(0);
		graphics.drawRoundRect(x+2, y+2, width-5, height-5, arc, arc);


		// boxImages[3] is split into two halves; num 0 draws the left half at x+4 and num 1 the
		// right half at x+4+width-25.
		drawImageClip(boxImages[3], x+4+num*(width-25), y + height-4, num*(boxImages[3].getWidth()/2), 0,
			boxImages[3].getWidth()/2, boxImages[3].getHeight());

	}

	public void drawPlayerIcon(int x, int y, int number) {

		// Number 0 draws nothing at all.
		if(number == 0)
		{
			return;
		}
		else
		{
			// Numbers 1..3 shift the two parts apart by number%2, 4..7 draw them aligned and 8 and
			// up draw only commonImages[6]; every nonzero number also gets commonImages[11].
			if(number < 4)
			{
				graphics.drawImage( commonImages[4], x-(number%2), y, ANCHOR_LEFT_TOP ) ;
				graphics.drawImage( commonImages[6], x+1+(number%2), y+11, ANCHOR_LEFT_TOP) ;
			}
			else if(number < 8)
			{
				graphics.drawImage( commonImages[4], x, y, ANCHOR_LEFT_TOP ) ;
				graphics.drawImage( commonImages[6], x+1, y+11, ANCHOR_LEFT_TOP) ;
			}
			else
			{
				graphics.drawImage( commonImages[6], x+1, y+11, ANCHOR_LEFT_TOP) ;
			}
				graphics.drawImage( commonImages[11], x-12, y+11, ANCHOR_LEFT_TOP ) ;
		}

		// The overlay is picked by number: 1..3 a stone cell, 5..7 commonImages[10] at
		// stoneOffsets, 8..10 commonImages[5] raised 2 pixels for odd numbers; 4 gets none.
		switch(number){
				case 1:
				case 2:
				case 3:
					drawImageClip(commonImages[7], x-8, y+13, 22*(number-1), 0, 22, 22);
				break;

				case 5:
				case 6:
				case 7:
					graphics.drawImage( commonImages[10], x+stoneOffsets[number - 5][0], y+stoneOffsets[number - 5][1], ANCHOR_LEFT_TOP );
				break;

				case 8:
				case 9:
				case 10:
					graphics.drawImage( commonImages[5], x+0, y+11-(number%2)*2, ANCHOR_LEFT_TOP );
				break;
			}
	}

	/**	The handler method of 'exit' command. */
	public void exitApp() {
		board.notifyDestroyed();
	}


	/**
	 * Returns a value in [min, max): randomRange(3, 7) gives 3 + 0..3, so 3..6; equal min and max
	 * divide by zero and throw.
	 */
	public static int	randomRange(int min, int max) {

		int 	num, range = max-min;

		num = Math.abs( random.nextInt() ) % range;

		return num + min;
	}

	public void resume()
	{
		paused = false;

		// Music 4 restarts only off the pause-picture screen and only when the current sound id is
		// one of the four listed.
		int currentScreen = scene.screenId;

		if( currentScreen != GameScreen2.SCREEN_PAUSE_PICTURE && ( SoundManager.currentSoundId == 0 || SoundManager.currentSoundId == 4
				|| SoundManager.currentSoundId == 41 || SoundManager.currentSoundId == 43 ) )
		{
			scene.playMusic( 4 );
		}

	}

	public void showNotify() {
	}

	public void hideNotify() {
		// Pausing here makes run idle and keyPressed wait for the fire key, which calls resume.
		paused = true;
		scene.stopMusic();
	}


	public void onBackKey() {
	}

	/**
	 * Loads an image set from "<name><part>.Alioth" files, starting with part = 0. The first two bytes
	 * give the image count n, big-endian. Each image is then stored as a two-byte big-endian
	 * length followed by that many bytes of encoded image data. Returns null if the first file is
	 * missing or any read fails.
	 */
	Image[] loadAnimImages(String name)
	{
		Image[] images = null;
		int length = 0;
		int part = 0;

		try
		{
			// Parts are named <name>0.Alioth, <name>1.Alioth and so on; a missing first part
			// returns null at once.
			InputStream is = this.getClass().getResourceAsStream(name + part + ".Alioth");

			if(is == null)
			{
				return images;
			}

			// The count is two bytes read big-endian.
			int n = (is.read() << 8) | is.read();
			images = new Image[n];

			for(int i = 0; i < n; i++)
			{
				int val = is.read();

				// 현재 파일이 끝나면 다음 번호의 파일에서 이어 읽는다
				if(val == -1)
				{
					is.close();
					part++;
					is = this.getClass().getResourceAsStream(name + part + ".Alioth");
					val = is.read();
				}

				length = (val << 8) | is.read();
				byte bytes[] = new byte[length];
				// A single read call may return fewer than length bytes, and its return value is
				// ignored here.
				is.read(bytes, 0, length);
				images[i] = Image.createImage(bytes, 0, bytes.length);
				bytes = null;
			}

			is.close(); is = null;	System.gc();
		}
		catch(Exception e)
		{
			// Any failure discards all images read so far and returns null.
			e.printStackTrace();
			System.out.println(" ---- " + name + "  -- Error");
			return null;
		}

		return images;
	}

}
