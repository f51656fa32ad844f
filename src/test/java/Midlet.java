import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

/** Runs the MIDlet once per JVM in MicroEmulator's Headless mode and sends it keys. */
public class Midlet {
    /**
     * Navigation and soft keys are negative codes; digit, '#' and '*' keys are sent as their
     * character codes, so 49 is '1', 50 '2' and 35 '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    /**
     * The flag and the lock make the emulator launch once per JVM, however many test classes call
     * this.
     */
    public static synchronized void start() {
        if (started) return;
        started = true;
        // Set before the emulator starts so the MIDlet reads them at launch; tests change m.SERVER
        // and m.MIN later.
        System.setProperty("m.CARRIER", "010");
        System.setProperty("m.VENDER", "ANY");
        System.setProperty("m.MODEL", "0");
        System.setProperty("m.MIN", "1234567");
        org.microemu.app.Headless.main(new String[] {
            "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "Board" });
        // Tests dereference the board, its canvas and the scene, so all three must exist before
        // this returns.
        waitFor(() -> Board.instance != null && Board.instance.gameView != null
                && Board.instance.gameView.scene != null, 20000);
    }

    /** Starts the MIDlet and goes to the main menu: sound on (left soft key), intro skipped. */
    public static void toMainMenu() {
        start();
        // Each key waits for the state that takes it; the long timeouts cover the intro animation.
        waitFor(() -> titleScreen() == 1 && ((GameScreen) scene()).logoPhase == 3, 25000);
        press(SOFT_LEFT);
        waitFor(() -> titleScreen() == 2 && ((GameScreen) scene()).pageStep == 21, 30000);
        press(SELECT);
        waitFor(() -> titleScreen() == 3, 30000);
    }

    /** Main menu item ('#' past the prolog of New game), game bar slot, then enter(). */
    public static void toGame(int menuItem, int slot, int promptKey, Class<?> game) {
        toMainMenu();
        // Presses down from the first item, so menuItem is a 0-based index.
        for (int i = 0; i < menuItem; i++) press(DOWN);
        press(SELECT);
        // Only item 0 shows the prolog (screen 19), which '#' skips.
        if (menuItem == 0) {
            waitFor(() -> titleScreen() == 19, 5000);
            press('#');
        }
        waitFor(() -> titleScreen() == 11, 5000);
        for (int i = 0; i < slot; i++) press(RIGHT);
        enter(promptKey, game);
    }

    /** From the game bar or the level card: select (the tutorial prompt gets promptKey) until the game runs. */
    public static void enter(int promptKey, Class<?> game) {
        // The number of selects varies (level card, roster, prompt), so the loop runs until the
        // game scene is shown.
        while (!game.isInstance(scene())) {
            press(((GameScreen) scene()).tutorialPrompt ? promptKey : SELECT);
            // Lets the scene change before the instanceof check.
            sleep(300);
        }
    }

    /** In play: the pause menu (left soft key) opens help, settings and, if asked, save, then resumes; the pause picture (right soft key) resumes. */
    public static void pauseScreens(boolean save) {
        GameScreen2 s = scene();
        press(SOFT_LEFT);
        assertEquals(100, s.screenId);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals("help", 102, s.screenId);
        press(SOFT_RIGHT);
        assertEquals(100, s.screenId);
        press(DOWN);
        press(SELECT);
        assertEquals("settings", 103, s.screenId);
        press(SOFT_RIGHT);
        assertEquals(100, s.screenId);
        if (save) {
            press(UP);
            press(UP);
            press(SELECT);
            assertEquals("saving", 111, s.screenId);
            waitFor(() -> s.screenId == 100, 5000);
        }
        // On the pause menu the right soft key resumes (101); in play it opens the pause picture
        // (108), and pressed again resumes.
        press(SOFT_RIGHT);
        assertEquals("resume", 101, s.screenId);
        press(SOFT_RIGHT);
        assertEquals("pause picture", 108, s.screenId);
        press(SOFT_RIGHT);
        assertEquals(101, s.screenId);
    }

    public static GameCanvas view() {
        return Board.instance.gameView;
    }

    public static GameScreen2 scene() {
        return view().scene;
    }

    /** The title scene's screen id, or -1 outside it. */
    public static int titleScreen() {
        GameScreen2 s = scene();
        return s instanceof GameScreen ? s.screenId : -1;
    }

    /** Waits for a painted frame (keys are taken once per frame), presses and releases, waits 300 ms. */
    public static void press(int code) {
        waitFor(() -> view().inputReady, 5000);
        view().keyPressed(code);
        view().keyReleased(code);
        sleep(300);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // A stuck wait fails the test instead of hanging it; the condition is polled every 50
            // ms.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so lambdas and callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
