import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Progress, best score, settings and unlocks survive a restart. Each start runs the MIDlet in a
 * fresh class loader (fresh statics, a new MicroEmulator) with the file record store under a
 * temporary user.home, so the second start reads only what the first one stored.
 */
public class RestartTest {
    /**
     * This is the directory or jar the class came from, so the new loader finds the same code.
     */
    static URL loc(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    /** Runs Run.phase() as a new start of the program. */
    static void start(String phase) throws Throwable {
        // Game, test, MicroEmulator, JUnit and Hamcrest classes all load again here, because the
        // parent below does not see the class path.
        URL[] urls = {loc(Board.class), loc(RestartTest.class), loc(org.microemu.app.Headless.class),
            loc(Test.class), loc(org.hamcrest.Matcher.class)};
        // The parent is the system loader's parent, so no class-path class is shared and every
        // static starts at its initial value.
        ClassLoader l = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        try {
            // Run loads through the new loader, so Board, Midlet and the rest resolve there. The
            // phase must name a public static method with no arguments.
            l.loadClass("RestartTest$Run").getMethod(phase).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the phase's own failure, such as an AssertionError, in place of the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    @Test
    public void savedStateSurvivesARestart() throws Throwable {
        File home = Files.createTempDirectory("rms").toFile();
        // System properties are JVM-wide, not per loader, so both starts store and read records
        // under this same directory.
        System.setProperty("user.home", home.getPath());
        start("first");
        start("second");
    }

    public static class Run {
        static void boot() {
            // "--rms file" keeps the records in files, which is what lets the second start read
            // them.
            org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "file", "Board" });
            Midlet.waitFor(() -> Board.instance != null && Board.instance.gameView != null
                    && Midlet.titleScreen() == 1 && TitleTest.gs().logoPhase == 3, 25000);
            Midlet.press(Midlet.SOFT_LEFT); // sound on: saveOptions() and saveAll() run here
            Midlet.waitFor(() -> Midlet.titleScreen() == 2 && TitleTest.gs().pageStep == 21, 30000);
            Midlet.press(Midlet.SELECT);
            TitleTest.at(3);
        }

        /** Settings changed, a jump level won (unlocking a character), saved from the pause menu, exit. */
        public static void first() {
            boot();
            TitleTest.item(3);
            TitleTest.at(7);
            Midlet.press(Midlet.DOWN);
            Midlet.press(Midlet.LEFT); // slowest speed: screen 111 stays up for 11 frames of 140 ms
            Midlet.press(Midlet.DOWN);
            Midlet.press(Midlet.RIGHT);
            assertEquals(2, GameCanvas.speedIndex);
            assertTrue(GameScreen2.vibrateOn);
            Midlet.press(Midlet.SOFT_RIGHT);

            TitleTest.item(0);
            TitleTest.at(19);
            Midlet.press('#');
            TitleTest.at(11);
            GameCanvas.counters[4] = 7; // seven jump levels won and saved before
            SaveManager.getInstance().saveAll();
            Midlet.press(Midlet.LEFT);
            Midlet.press(Midlet.SELECT);
            Midlet.press('2');
            TitleTest.at(20);
            // The level card opens on the count of levels won: 7 here, and 8 in the second start
            // after this win.
            assertEquals(7, TitleTest.gs().selectedLevel);
            Midlet.press(Midlet.SELECT);
            TitleTest.at(10);
            Midlet.press(Midlet.SELECT);
            Midlet.waitFor(() -> Midlet.scene() instanceof TutorialCanvas, 10000);
            JumpTest.ready();
            JumpTest.setBoard(JumpTest.tc(), new int[][] {{4, 4}, {3, 4}, {4, 3}, {2, 4}, {3, 3}, {3, 2}},
                    new int[][] {{0, 0}, {0, 1}, {1, 0}, {0, 2}, {1, 1}, {2, 1}});
            JumpTest.move(3, 2, 4, 2);
            Midlet.waitFor(() -> Midlet.scene().screenId == 122, 10000);
            // Winning the set-up position raises the count from 7 to 8.
            assertEquals(8, GameCanvas.counters[4]);
            assertTrue("the 8th jump level unlocks roster place 1", GameScreen.charUnlocked[1]);
            JumpTest.leaveResult();
            JumpTest.ready();
            assertTrue(GameCanvas.scores[4] > 0);
            // Statics do not carry into the second start, but system properties do, and second()
            // reads this back with Integer.getInteger.
            System.setProperty("score", "" + GameCanvas.scores[4]); // for the second start

            Midlet.press(Midlet.SOFT_LEFT); // pause menu, row 1: save
            Midlet.press(Midlet.DOWN);
            Midlet.press(Midlet.SELECT);
            assertEquals("保存中", 111, Midlet.scene().screenId);
            Midlet.waitFor(() -> SaveManager.getInstance().saved, 5000); // 保存成功
            Midlet.waitFor(() -> Midlet.scene().screenId == 100, 5000);
            Midlet.press(Midlet.DOWN);
            Midlet.press(Midlet.DOWN);
            Midlet.press(Midlet.DOWN);
            Midlet.press(Midlet.SELECT);
            Midlet.press('1'); // back to the main menu
            TitleTest.item(6);
            assertTrue(GameCanvas.exitRequested);
            Midlet.sleep(1000); // the frame loop ends the MIDlet
        }

        /** Settings and progress are back; then the record is cleared and Continue finds none. */
        public static void second() {
            boot();
            assertEquals(2, GameCanvas.speedIndex);
            assertTrue(GameScreen2.vibrateOn);

            TitleTest.item(2);
            TitleTest.at(11);
            assertEquals(8, GameCanvas.counters[4]);
            assertTrue(GameCanvas.visitedFlags[4][1][3]);
            assertEquals(Integer.getInteger("score").intValue(), GameCanvas.scores[4]);
            Midlet.press(Midlet.LEFT);
            Midlet.press(Midlet.SELECT);
            Midlet.press('2');
            TitleTest.at(20);
            assertEquals(8, TitleTest.gs().selectedLevel);
            Midlet.press(Midlet.SELECT);
            TitleTest.at(10);
            for (int i = 0; i < 5; i++) Midlet.press(Midlet.LEFT);
            assertEquals(1, GameScreen.selectedCharacter);
            assertTrue(GameScreen.isCharUnlocked(1));
            assertEquals("小美", TitleTest.gs().characterNames[GameScreen.charIndexMap[1]]);
            Midlet.press(Midlet.SOFT_RIGHT);
            TitleTest.at(20);
            Midlet.press(Midlet.SOFT_RIGHT);
            TitleTest.at(11);
            Midlet.press(Midlet.SOFT_RIGHT);

            TitleTest.item(0);
            assertTrue("是否清空记录?", TitleTest.gs().confirmPending);
            Midlet.press('2');
            assertFalse(TitleTest.gs().confirmPending);
            assertEquals(3, Midlet.titleScreen());
            Midlet.press(Midlet.SELECT);
            Midlet.press('1');
            TitleTest.at(19);
            Midlet.press('#');
            TitleTest.at(11);
            assertEquals(0, GameCanvas.counters[4]);
            Midlet.press(Midlet.SOFT_RIGHT);
            TitleTest.item(2);
            assertEquals("无记录", 31, Midlet.titleScreen());
        }
    }
}
