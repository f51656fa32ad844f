import java.util.function.BooleanSupplier;

/** Runs the MIDlet once per JVM in MicroEmulator's Headless mode and sends it keys. */
public class Midlet {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        started = true;
        System.setProperty("m.CARRIER", "010");
        System.setProperty("m.VENDER", "ANY");
        System.setProperty("m.MODEL", "0");
        System.setProperty("m.MIN", "1234567");
        org.microemu.app.Headless.main(new String[] {
            "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "Board" });
        waitFor(() -> Board.instance != null && Board.instance.gameView != null
                && Board.instance.gameView.scene != null, 20000);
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
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
