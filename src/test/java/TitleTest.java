/*
 * Walks the title screens from the main menu by key presses and checks GameScreen fields and
 * static settings after each one. The helpers poll Midlet.titleScreen for a state number with a
 * timeout and move the menu cursor before selecting. Tests run in name order against one running
 * midlet, so state carries over: the prolog plays only in the first test, and the tutorial prompt
 * shows once per game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title flow driven by keys from the main menu: each menu item, the game bar, the tutorial
 * prompt, the level card and the roster. Each test starts and ends on the main menu (state 3),
 * except the last two, which start a game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * Re-reads the scene on every call, so lambdas passed to waitFor always see the current
     * GameScreen.
     */
    static GameScreen gs() {
        return (GameScreen) Midlet.scene();
    }

    /**
     * Waits up to 10 seconds for the title state to equal state, then pauses 300 ms before the
     * caller sends keys.
     */
    static void at(int state) {
        Midlet.waitFor(() -> Midlet.titleScreen() == state, 10000);
        Midlet.sleep(300); // the frame that switched the state may still be loading its images
    }

    /** Moves the menu cursor to the item and selects it. */
    static void item(int n) {
        at(3);
        while (gs().selectedMenuItem != n) Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.SELECT);
    }

    @BeforeClass
    public static void mainMenu() {
        Midlet.toMainMenu();
    }

    @Test
    public void a_newGamePlaysThePrologOnce() {
        item(0);
        at(19);
        assertEquals(3, gs().prologLines.length);
        for (int p = 0; p < 3; p++) {
            // promptIndex counts the paragraphs from 0 to 2, and each SELECT after a fully typed
            // paragraph advances it by one.
            assertEquals(p, gs().promptIndex);
            Midlet.waitFor(() -> gs().prologCharIndex == gs().prologLength, 5000); // typed out
            Midlet.press(Midlet.SELECT); // next paragraph
        }
        at(11);
        assertEquals(0, GameScreen.selectedGameMode);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(3);
        item(0); // no prolog the second time
        at(11);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(3);
    }

    @Test
    public void b_continueWithoutRecordShowsNoRecord() {
        item(2);
        // Checked right after the select: the no-record screen is state 31, and it returns to
        // state 3 with no key pressed.
        assertEquals(31, Midlet.titleScreen());
        assertFalse(SaveManager.getInstance().hasRecord);
        at(3);
    }

    @Test
    public void c_settingsChangeSpeedAndVibration() {
        // The starting speed and vibration are kept so the changes can be checked against them and
        // undone.
        int speed = GameCanvas.speedIndex;
        boolean vibrate = GameScreen2.vibrateOn;
        item(3);
        at(7);
        Midlet.press(Midlet.DOWN); // speed (row 1 is skipped)
        assertEquals(2, gs().menuIndex);
        Midlet.press(Midlet.RIGHT);
        // RIGHT steps the speed down by one among three values with wrap: from 0 it goes to (0 +
        // 2) % 3 = 2.
        assertEquals((speed + 2) % 3, GameCanvas.speedIndex);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.RIGHT);
        assertEquals(!vibrate, GameScreen2.vibrateOn);
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.LEFT);
        // LEFT is the inverse step, so (speed + 2 + 1) % 3 brings back the starting index.
        assertEquals(speed, GameCanvas.speedIndex);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(3);
    }

    @Test
    public void d_helpPages() {
        item(4);
        at(6);
        assertEquals(8, gs().helpLines.length);
        // The page count is the ceiling of 8 lines over linesPerPage: with 3 per page, (8 + 2) / 3
        // = 3 pages.
        assertEquals((8 + gs().linesPerPage - 1) / gs().linesPerPage, gs().helpPages);
        assertEquals(0, gs().helpPage);
        Midlet.press(Midlet.LEFT);
        assertEquals("wraps to the last page", gs().helpPages - 1, gs().helpPage);
        Midlet.press(Midlet.RIGHT);
        assertEquals(0, gs().helpPage);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(3);
    }

    @Test
    public void e_aboutPages() {
        item(5);
        at(9);
        assertTrue(gs().helpPages > 1);
        Midlet.press(Midlet.RIGHT);
        assertEquals(1, gs().helpPage);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(3);
    }

    @Test
    public void f_gameBarTutorialPromptCardAndRosterBackStepByStep() {
        item(0);
        at(11);
        assertEquals(0, GameScreen.selectedGameBar);
        Midlet.press(Midlet.LEFT);
        // The bar holds entries 0 to 4 and wraps both ways; from jump, two RIGHT presses go 4, 0,
        // 1.
        assertEquals("wraps to jump", 4, GameScreen.selectedGameBar);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.RIGHT);
        assertEquals("othello", 1, GameScreen.selectedGameBar);
        assertNotNull("mascot", Midlet.view().charImages);
        Midlet.press(Midlet.SELECT);
        assertTrue("first select offers the tutorial", gs().tutorialPrompt);
        Midlet.press(Midlet.LEFT);
        // While the prompt shows, LEFT leaves the bar unchanged; '2' declines the tutorial and
        // opens the level card.
        assertEquals("other keys wait for 1/2", 1, GameScreen.selectedGameBar);
        Midlet.press('2');
        at(20);
        assertEquals(1, GameCanvas.currentGame);
        // The level card opens on counters[1], the value kept for game 1.
        assertEquals(GameCanvas.counters[1], gs().selectedLevel);
        Midlet.press(Midlet.SELECT);
        at(10);
        assertEquals(14, gs().characterNames.length);
        assertEquals(6, GameScreen.selectedCharacter);
        // From the default character 6, LEFT moves to 5, which is locked, so SELECT must keep the
        // roster open.
        Midlet.press(Midlet.LEFT);
        assertFalse(GameScreen.isCharUnlocked(5));
        Midlet.press(Midlet.SELECT);
        assertEquals("a locked character does not start", 10, Midlet.titleScreen());
        Midlet.press(Midlet.SOFT_RIGHT);
        at(20);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(11);
        assertFalse(gs().tutorialPrompt);
        Midlet.press(Midlet.SELECT);
        assertEquals("the prompt comes once per game", 20, Midlet.titleScreen());
        Midlet.press(Midlet.SOFT_RIGHT);
        at(11);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(3);
    }

    @Test
    public void g_tutorialPromptOneStartsTheTutorial() {
        item(0);
        at(11);
        Midlet.press(Midlet.LEFT); // jump
        Midlet.press(Midlet.SELECT);
        assertTrue(gs().tutorialPrompt);
        Midlet.press('1');
        Midlet.waitFor(() -> Midlet.scene() instanceof TutorialCanvas, 10000);
        assertTrue(GameScreen2.isTutorial);
        TutorialCanvas t = (TutorialCanvas) Midlet.scene();
        Midlet.waitFor(() -> t.tutorialStage == 4, 20000);
        Midlet.press(Midlet.SOFT_RIGHT); // "exit the tutorial?" 1 = yes: back on the level card
        Midlet.press('1');
        at(20);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(11);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(3);
    }

    @Test
    public void h_levelCardChoosesAReachedLevelAndTheRosterStartsIt() {
        // Setting the count and saving makes the level card open on level 3.
        GameCanvas.counters[0] = 3; // three shanghai levels won and saved
        SaveManager.getInstance().saveAll();
        item(0);
        at(11);
        Midlet.press(Midlet.SELECT);
        // The prompt may already have been answered for this game in an earlier test, so '2' is
        // pressed only when it shows.
        if (gs().tutorialPrompt) Midlet.press('2');
        at(20);
        assertEquals(3, gs().selectedLevel);
        Midlet.press(Midlet.RIGHT);
        // Levels 0 to 3 are selectable: RIGHT from 3 wraps to 0, and two LEFT presses go 0, 3, 2.
        assertEquals("not past the reached level", 0, gs().selectedLevel);
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.LEFT);
        assertEquals(2, gs().selectedLevel);
        Midlet.press(Midlet.SELECT);
        at(10);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> Midlet.scene() instanceof Platform, 10000);
        // The chosen level 2 reaches the game as its playCount.
        assertEquals(2, Midlet.scene().playCount);
        assertFalse(GameScreen2.isTutorial);
        Platform p = (Platform) Midlet.scene();
        Midlet.waitFor(() -> p.screenId == 101, 15000);
        ShanghaiTest.timeOut(p); // a lost round; its result screen's right soft key leaves
        Midlet.waitFor(() -> p.retryShown, 15000);
        Midlet.sleep(1000);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(11);
        // A lost round leaves the saved count at 3.
        assertEquals("the game bar shows the saved levels", 3, GameCanvas.counters[0]);
        Midlet.press(Midlet.SOFT_RIGHT);
        at(3);
    }

    @Test
    public void i_twoPlayerShowsTheExercisePagesThenStarts() {
        item(1);
        at(11);
        assertEquals(1, GameScreen.selectedGameMode);
        assertEquals(10, GameScreen.exerciseLines.length);
        Midlet.press(Midlet.RIGHT); // othello
        Midlet.press(Midlet.SELECT);
        assertTrue(gs().exerciseStarted);
        // The first SELECT opens the exercise pages at tick 1, the next moves to 2, and a third
        // starts the othello game in two-player mode.
        assertEquals("page exercise[2]", 1, gs().exerciseTicks);
        Midlet.press(Midlet.RIGHT);
        assertEquals("no game change while the pages show", 1, GameScreen.selectedGameBar);
        Midlet.press(Midlet.SELECT);
        assertEquals("page exercise[3]", 2, gs().exerciseTicks);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> Midlet.scene() instanceof ReversiCanvas, 10000);
        assertEquals(1, Midlet.scene().gameMode);
    }
}
