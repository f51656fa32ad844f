/**
 * Shanghai (scene 40): a mahjong-solitaire layout of tile pairs. A free tile (nothing on it and
 * its left or right side open) is picked with select; a second free tile of the same kind removes
 * both. Clearing the board wins; the timer running out loses (GameScreen2.updateProgress).
 */
public class Platform extends GameScreen2 {
	/** Intro clock that GameScreen2 resets; clockBase is its start value. */
	static long idleClock;
	static final long clockBase = 0L;
	/**
	 * Two-player race: 0 while player 1 clears the board, 2 once player 1's time is in
	 * raceTimes[0] (getResultCode then deals player 2's board), 1 while player 2 plays against
	 * that time. On player 2's time-out GameScreen2 stores raceTimes[1] and compares.
	 */
	static int raceState;
	static long[] raceTimes = new long[2];
	static long raceStart;
	/** Player 1's time limit in the two-player race; player 2's limit is player 1's time. */
	static final long RACE_LIMIT = 120000L;

	static final int LAYERS = 3;
	static final int ROWS = 4;
	static final int COLS = 6;
	static final int TILE_W = 18;
	static final int TILE_H = 22;
	/** Each layer is drawn this many pixels up and left of the one below. */
	static final int LIFT = 3;

	/** Tile kind (index into blockImages) at (layer * ROWS + row) * COLS + col, or -1 for none. */
	int[] tiles = new int[LAYERS * ROWS * COLS];
	/** Cursor cell row * COLS + col; it points at the top tile of that cell. */
	int cursorCell;
	int selected = -1;
	int hintA = -1;
	int hintB = -1;
	int boardX;
	int boardY;
	String[] tutorialText;
	int tutorialIndex;
	/** 0 = tutorial text, 3 = restart prompt. */
	int tutorialState;
	boolean exitConfirm;

	public Platform(GameCanvas game) {
		super(game);
		// The timer bar takes the left edge, so the board sits a little right of centre.
		boardX = (screenWidth - COLS * TILE_W) / 2 + 8;
		boardY = (screenHeight - ROWS * TILE_H) / 2;
		// raceState is static, so without this reset a new scene would start at the previous
		// scene's race step.
		raceState = 0;
		if (isTutorial) {
			tutorialText = canvas.loadTextLines("sanghi");
		}
		// findHint needs the dealt board, so it can only run after initGame.
		initGame();
		if (isTutorial) {
			// The tutorial marks a pair to show what matches.
			findHint();
		}
	}

	/** A 6x4 floor, a 4x2 layer on its middle and a 2x2 layer on top: 36 tiles. */
	static boolean inLayout(int t) {
		// Worked: t = 31 is layer 1, row 1, col 1, which is inside the middle layer. t = 30 is col
		// 0 of that row, which is outside it. The 24 + 8 + 4 = 36 tiles are an even count, which
		// deal takes in pairs.
		int layer = t / (ROWS * COLS);
		int row = t / COLS % ROWS;
		int col = t % COLS;
		return layer == 0 || row >= 1 && row <= 2 && col >= layer && col < COLS - layer;
	}

	/** Nothing lies on the tile and its left or right side is open. */
	boolean isFree(int t) {
		// The bounds test skips the look upward on the top layer. Only the cell straight above
		// counts as covering.
		if (tiles[t] < 0 || t + ROWS * COLS < tiles.length && tiles[t + ROWS * COLS] >= 0) {
			return false;
		}
		int col = t % COLS;
		// Each col test must come before its neighbour read. At col 0, t - 1 is the previous row's
		// last cell (or -1), and at the last col, t + 1 is the next row's first cell.
		return col == 0 || tiles[t - 1] < 0 || col == COLS - 1 || tiles[t + 1] < 0;
	}

	/** Two different free tiles of the same kind. */
	boolean canMatch(int a, int b) {
		// Without tiles[a] >= 0, two empty cells, both -1, would compare equal.
		return a != b && tiles[a] >= 0 && tiles[a] == tiles[b] && isFree(a) && isFree(b);
	}

	/** The top tile of a cell, or -1 when the cell is empty. */
	int topTile(int cell) {
		for (int t = cell + (LAYERS - 1) * ROWS * COLS; t >= 0; t -= ROWS * COLS) {
			if (tiles[t] >= 0) {
				return t;
			}
		}
		return -1;
	}

	/**
	 * Deals by taking pairs of free tiles off the full layout and giving each pair a random kind,
	 * so the order they were taken in clears the board. A layout left with a single free tile is
	 * dealt again.
	 */
	public void deal() {
		// While dealing, tiles is the working board: 0 for a tile still there, -1 for one taken,
		// so isFree sees only what is left. dealt keeps the layout and receives the kinds.
		int[] dealt = new int[tiles.length];
		int left = 0;
		for (int t = 0; t < tiles.length; t++) {
			tiles[t] = inLayout(t) ? 0 : -1;
			dealt[t] = tiles[t];
			if (tiles[t] == 0) {
				left++;
			}
		}
		for (; left > 0; left -= 2) {
			int a = randomFree(-1);
			int b = randomFree(a);
			// Only a single free tile remains. The recursive call rebuilds tiles from the full
			// layout and deals again.
			if (b < 0) {
				deal();
				return;
			}
			dealt[a] = dealt[b] = randomRange(0, canvas.blockImages.length);
			tiles[a] = tiles[b] = -1;
		}
		// By now every cell of tiles is -1, and dealt replaces it with the kinds.
		tiles = dealt;
	}

	int randomFree(int except) {
		// Counts the candidates, then returns the pick-th one found by the same test. except keeps
		// a pair's second tile off its first. Returns -1 when nothing is free.
		int count = 0;
		for (int t = 0; t < tiles.length; t++) {
			if (t != except && isFree(t)) {
				count++;
			}
		}
		int pick = count > 0 ? randomRange(0, count) : -1;
		for (int t = 0; t < tiles.length; t++) {
			if (t != except && isFree(t) && pick-- == 0) {
				return t;
			}
		}
		return -1;
	}

	/** Sets hintA/hintB to a free matching pair, or -1 when there is none. */
	public void findHint() {
		hintA = hintB = -1;
		for (int a = 0; a < tiles.length; a++) {
			for (int b = a + 1; b < tiles.length; b++) {
				if (canMatch(a, b)) {
					hintA = a;
					hintB = b;
					return;
				}
			}
		}
	}

	/**
	 * Moves the cursor to another non-empty cell: left and right step to the previous or next one
	 * in reading order, wrapping, so every tile can be reached; up and down go to the nearest one
	 * in the direction, the same column first, wrapping around.
	 */
	public void moveCursor(int dRow, int dCol) {
		int start = cursorCell;
		int row = start / COLS;
		int col = start % COLS;
		int best = 1000;
		for (int cell = 0; cell < ROWS * COLS; cell++) {
			if (cell == start || topTile(cell) < 0) {
				continue;
			}
			// Adding ROWS * COLS (or ROWS) keeps a backward distance positive. Worked: from cell 5
			// moving left, cell 3 is (2 + 24) % 24 = 2 away and cell 7 is (-2 + 24) % 24 = 22, so
			// wrapping comes last.
			int along = dCol != 0 ? ((cell - start) * dCol + ROWS * COLS) % (ROWS * COLS) : ((cell / COLS - row) * dRow + ROWS) % ROWS;
			int across = dCol != 0 ? 0 : Math.abs(cell % COLS - col);
			// Column distance weighs 16, more than any along value, so the same column always
			// wins. A same-row cell scores 15, behind the other rows of its column. From row 1 col
			// 2 moving down, row 3 col 2 scores 2 and row 2 col 3 scores 17.
			int score = across * 16 + (along == 0 ? 15 : along);
			if (score < best) {
				best = score;
				cursorCell = cell;
			}
		}
	}

	/** Select on the cursor: pick a free tile, or remove it with a matching picked one. */
	public void pickTile() {
		int t = topTile(cursorCell);
		if (t < 0) {
			return;
		}
		if (selected >= 0 && canMatch(selected, t)) {
			tiles[selected] = tiles[t] = -1;
			selected = hintA = hintB = -1;
			addScore(10);
			addTime(costTable[5][levelBand]);
			playSound(9);
			// The loop body is empty. t stops on the first remaining tile, or at tiles.length when
			// the board is empty.
			for (t = 0; t < tiles.length && tiles[t] < 0; t++) {
			}
			if (t == tiles.length) {
				boardCleared();
			}
		} else if (t == selected) {
			// canMatch refuses a == b, so picking the picked tile again lands here and drops the
			// pick.
			selected = -1;
		} else if (isFree(t)) {
			selected = t;
		} else {
			vibrate(100);
			playSound(8);
		}
	}

	/**
	 * Normal mode wins. In the race, player 1's time is kept and player 2's board follows;
	 * player 2 clearing within player 1's time is faster, so player 2 wins.
	 */
	public void boardCleared() {
		if (gameMode == GAME_MODE_NORMAL) {
			resultIndex = 1;
			finishRound(0);
		} else if (raceState == 0) {
			endRaceTurn();
		} else {
			resultIndex = 2;
			loseIndex = 1;
			finishRound(1);
		}
	}

	/** The current race player's board ended (cleared, or timed out when GameScreen2 calls it). */
	static void endRaceTurn() {
		// Only the first end of player 1's turn is timed; later calls leave raceTimes[0] alone.
		if (raceState == 0) {
			raceTimes[0] = System.currentTimeMillis() - raceStart;
			raceState = 2;
		}
	}

	public void initGame() {
		deal();
		cursorCell = 0;
		selected = hintA = hintB = -1;
		resultIndex = 0;
		finishTime = 0;
		playElapsed = 0;
		updateDifficulty();
		if (gameMode == GAME_MODE_VERSUS) {
			roundLimit = raceState == 1 ? raceTimes[0] : RACE_LIMIT;
		}
		setState(SCREEN_ROUND_INTRO);
	}

	public int getResultCode() {
		if (raceState == 2) {
			// raceState must be 1 before initGame runs, so that roundLimit comes from
			// raceTimes[0].
			raceState = 1;
			initGame();
		}
		if (screenId == SCREEN_ROUND_INTRO || screenId == SCREEN_ROUND_START) {
			updateTransition();
			// playTime is set when 121 turns into play, so the race clock starts with it.
			raceStart = playTime;
		}
		return 100;
	}

	public void applyFont() {
		for (int x = 0; x < screenWidth; x += canvas.sanghiImages[0].getWidth()) {
			for (int y = 0; y < screenHeight; y += canvas.sanghiImages[0].getHeight()) {
				graphics.drawImage(canvas.sanghiImages[0], x, y, 20);
			}
		}
		for (int t = 0; t < tiles.length; t++) {
			if (tiles[t] >= 0) {
				graphics.drawImage(canvas.blockImages[tiles[t]], tileX(t), tileY(t), 20);
				canvas.drawRectColor(tileX(t), tileY(t), TILE_W - 1, TILE_H - 1, 0);
			}
		}
		int t = topTile(cursorCell);
		int x = t < 0 ? boardX + cursorCell % COLS * TILE_W : tileX(t);
		int y = t < 0 ? boardY + cursorCell / COLS * TILE_H : tileY(t);
		if (selected >= 0) {
			canvas.drawRectColor(tileX(selected) + 1, tileY(selected) + 1, TILE_W - 3, TILE_H - 3, 0xff0000);
			canvas.drawImageClip(canvas.sanghiImages[2], tileX(selected) + 2, tileY(selected) + 2, 0, 0, 7, 7);
		}
		if (hintA >= 0 && getBlinkFrame(2) == 0) {
			canvas.drawImageClip(canvas.sanghiImages[3], tileX(hintA) + TILE_W - 9, tileY(hintA) + 2, 0, 0, 7, 7);
			canvas.drawImageClip(canvas.sanghiImages[3], tileX(hintB) + TILE_W - 9, tileY(hintB) + 2, 0, 0, 7, 7);
		}
		if (screenId == SCREEN_PLAY && !isTutorial) {
			canvas.drawRectColor(x - 1, y - 1, TILE_W + 1, TILE_H + 1, getPulseFrame(2) == 0 ? 0xffffff : 0);
			canvas.drawImageClip(canvas.sanghiImages[1], x + TILE_W - 9, y + TILE_H - 9, 0, 0, 7, 7);
		}
		drawSlots(gameMode == GAME_MODE_VERSUS && raceState == 1 ? 1 : 0);
		// GameScreen2.paint draws neither the score bar nor the timer for this scene.
		if (!isTutorial) {
			drawScoreBar();
			updateProgress();
		} else {
			drawTutorial();
		}
		if (screenId == SCREEN_PAUSE_PICTURE || screenId == SCREEN_MENU || screenId == SCREEN_SETTINGS || screenId == SCREEN_HELP) {
			drawSoftKeys(labelMode);
		}
	}

	int tileX(int t) {
		return boardX + t % COLS * TILE_W - t / (ROWS * COLS) * LIFT;
	}

	int tileY(int t) {
		return boardY + t / COLS % ROWS * TILE_H - t / (ROWS * COLS) * LIFT;
	}

	public void drawTutorial() {
		int y = screenHeight - canvas.charImages[0].getHeight() - 68;
		canvas.drawButton(10, y, screenWidth - 30, 70, 20, 0);
		graphics.setColor(0);
		if (exitConfirm) {
			graphics.drawString("退出教程吗?", 25, y + 14, 20);
			graphics.drawString("1.是 2.否", 25, y + 36, 20);
		} else if (tutorialState == 3) {
			graphics.drawString("重新开始教程吗?", 23, y + 14, 20);
			graphics.drawString("1.是 2.不是", 25, y + 36, 20);
		} else {
			canvas.drawWrappedString(graphics, tutorialText[tutorialIndex], 10, 17, 27, y + 8, 0, 0);
			canvas.drawOutlinedString("退出教程", GameCanvas.screenWidth - GameCanvas.font.stringWidth("退出教程"),
					GameCanvas.screenHeight - GameCanvas.font.getHeight(), 255, 16777215, 0);
		}
	}

	/** Shows a free matching pair. */
	public void onSkillEnd() {
		findHint();
	}

	public int keyIgnored(int keyCode) {
		if (screenId == SCREEN_RESET && (keyCode == KEY_5 || keyCode == KEY_FIRE)
				|| screenId == SCREEN_RESULT && (keyCode == KEY_5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT)) {
			raceState = 0;
			initGame();
			return 100;
		}
		if (screenId != SCREEN_PLAY) {
			return 100;
		}
		if (isTutorial) {
			return tutorialKey(keyCode);
		}
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(SCREEN_PAUSE_PICTURE);
				break;
			case KEY_SOFT_LEFT:
				setState(SCREEN_MENU);
				break;
			case KEY_FIRE:
			case KEY_5:
				pickTile();
				break;
			case KEY_RIGHT:
			case KEY_6:
				moveCursor(0, 1);
				break;
			case KEY_LEFT:
			case KEY_4:
				moveCursor(0, -1);
				break;
			case KEY_DOWN:
			case KEY_8:
				moveCursor(1, 0);
				break;
			case KEY_UP:
			case KEY_2:
				moveCursor(-1, 0);
				break;
			case KEY_POUND:
				if (skillCharges > 0) {
					toggleSkill();
					skillCharges--;
				}
				break;
		}
		return 100;
	}

	/**
	 * Select shows the next line; after the last one the restart prompt asks 1 (again) or 2
	 * (leave). -7 asks whether to leave: 1 leaves, 2 goes back.
	 */
	int tutorialKey(int keyCode) {
		if (keyCode == KEY_SOFT_RIGHT) {
			exitConfirm = true;
		} else if (keyCode == KEY_1 && (exitConfirm || tutorialState == 3)) {
			if (exitConfirm) {
				exitToMenu();
				GameScreen.screenPreviousState = 11;
				return 0;
			}
			tutorialState = tutorialIndex = 0;
		} else if (keyCode == KEY_2 && (exitConfirm || tutorialState == 3)) {
			if (!exitConfirm) {
				exitToMenu();
				GameScreen.screenPreviousState = 11;
				return 0;
			}
			exitConfirm = false;
		} else if ((keyCode == KEY_FIRE || keyCode == KEY_5) && !exitConfirm && tutorialState == 0) {
			if (++tutorialIndex == tutorialText.length) {
				tutorialIndex = 0;
				tutorialState = 3;
			}
		}
		return 100;
	}

	public void exitToMenu() {
		exitConfirm = false;
		tutorialState = tutorialIndex = 0;
		raceState = 0;
	}
}
