/**
 * Shanghai (scene 40).
 */
public class Platform extends GameScreen2 {
	/** Intro clock that GameScreen2 resets; clockBase is its start value. */
	static long idleClock;
	static final long clockBase = 0L;
	/** Two-player race: 1 once both players have a time; dialogTimes[0] / [1] per player. */
	static int dialogState;
	static long[] dialogTimes = new long[2];
	static long dialogStart;

	public Platform(GameCanvas game) {
		super(game);
	}

	static void checkDialog() {
	}

	public void exitToMenu() {
	}
}
