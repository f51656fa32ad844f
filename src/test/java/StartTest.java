/*
 * Drives the midlet from launch to the main menu, polling the title state and GameScreen fields
 * with timeouts before each key press so keys reach a screen that is ready for them, then checks
 * the menu and soft key images loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Logo, sound prompt (left soft key = sound on), intro (select skips), main menu. */
public class StartTest {
    @Test
    public void reachesMainMenu() {
        Midlet.start();
        Midlet.waitFor(() -> Midlet.titleScreen() == 1, 10000);
        assertNotNull("logo pack", Midlet.view().logoImages);
        Midlet.waitFor(() -> ((GameScreen) Midlet.scene()).logoPhase == 3, 15000);
        Midlet.press(Midlet.SOFT_LEFT);
        Midlet.waitFor(() -> Midlet.titleScreen() == 2, 5000);
        Midlet.waitFor(() -> ((GameScreen) Midlet.scene()).pageStep == 21, 30000);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> Midlet.titleScreen() == 3, 30000);
        assertNotNull("menu pack", Midlet.view().menuImages);
        assertNotNull("soft key pack", Midlet.view().softKeyImages);
    }
}
