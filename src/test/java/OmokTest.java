import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Omok (scene 10): tutorial, normal mode reached from the main menu, the in-game screens and the rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OmokTest {
    /**
     * Throws ClassCastException if another scene is shown.
     */
    static GomokuPanel gp() {
        return (GomokuPanel) Midlet.scene();
    }

    /** Main menu item, '#' past the prolog, game bar slot 2, then the given key on the tutorial prompt. */
    static void toOmok(int menuItem, int promptKey) {
        Midlet.toGame(menuItem, 2, promptKey, GomokuPanel.class);
    }

    /** Waits until the side to move may place a stone: play screen, no animation, no pause. */
    static void ready() {
        // In two-player mode (gameMode 1) both sides are human, so whose turn it is is not
        // checked.
        Midlet.waitFor(() -> gp().screenId == 101 && !gp().flashing && !gp().pauseActive && !gp().isSkillActive
                && (gp().gameMode == 1 || gp().currentPlayer == gp().humanPlayer), 20000);
    }

    /**
     * x first, then y, one cell per key press.
     */
    static void cursorTo(int x, int y) {
        while (gp().cursor.x != x) Midlet.press(gp().cursor.x < x ? Midlet.RIGHT : Midlet.LEFT);
        while (gp().cursor.y != y) Midlet.press(gp().cursor.y < y ? Midlet.DOWN : Midlet.UP);
    }

    static void place(int x, int y) {
        cursorTo(x, y);
        Midlet.press(Midlet.SELECT);
    }

    /** An empty board with stones of side 1 (black, the human) and side 0 (white) as x,y pairs. */
    static void setBoard(GomokuPanel g, int[] black, int[] white) {
        // Cell values: 3 empty, 1 black, 0 white; e_rules counts 5 as a blocked cell.
        for (int x = 0; x < 15; x++) for (int y = 0; y < 15; y++) g.board[x][y] = 3;
        for (int i = 0; i < black.length; i += 2) g.board[black[i]][black[i + 1]] = 1;
        for (int i = 0; i < white.length; i += 2) g.board[white[i]][white[i + 1]] = 0;
        // Both come from the pair counts: four black and three white stones give moveCount 7 and
        // turnCount 4.
        g.moveCount = (black.length + white.length) / 2;
        g.turnCount = black.length / 2;
    }

    /** Presses select on the result screen (count-up, then next level or retry) for up to 30 s. */
    static void leaveResult() {
        long end = System.currentTimeMillis() + 30000;
        while (gp().screenId == 122 && System.currentTimeMillis() < end) Midlet.press(Midlet.SELECT);
    }

    @Test
    public void a_tutorialPages() {
        // 0 is New game; 49 ('1') on the prompt picks the tutorial, 50 ('2') normal play.
        toOmok(0, 49);
        GomokuPanel g = gp();
        assertTrue(GameScreen2.isTutorial);
        boolean[] shown = new boolean[5];
        boolean[] demo = new boolean[3];
        // Records every page seen fully typed, and every demo (tutorialSub) entered after a
        // select; state 3 ends the tutorial.
        while (g.tutorialState != 3) {
            Midlet.waitFor(() -> g.tutorialState == 3 || g.tutorialState == 0 && g.charsShown == g.charsTotal, 20000);
            if (g.tutorialState == 3) break;
            shown[g.tutorialIndex] = true;
            Midlet.press(Midlet.SELECT);
            if (g.tutorialState == 2) demo[g.tutorialSub] = true;
        }
        for (int i = 0; i < 5; i++) assertTrue("page " + i, shown[i]);
        assertTrue("five-in-a-row demo", demo[1]);
        assertTrue("blocking demo", demo[2]);
        Midlet.press(49); // restart the tutorial
        assertEquals(0, g.tutorialState);
        assertEquals(0, g.tutorialIndex);
        // 1 in the middle (page 1, after the first demo) restarts at page 0, typed to its own length, then the first demo
        Midlet.waitFor(() -> g.charsShown == g.charsTotal, 20000);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> g.tutorialState == 0 && g.tutorialIndex == 1 && g.charsShown == g.charsTotal, 20000);
        Midlet.press(49);
        Midlet.waitFor(() -> g.charsShown == g.charsTotal, 20000);
        assertEquals(g.tutorialText[0].length(), g.charsShown);
        Midlet.press(Midlet.SELECT);
        assertEquals(1, g.tutorialSub);
        Midlet.waitFor(() -> g.tutorialState == 0, 10000);
        Midlet.press(Midlet.SOFT_RIGHT); // "exit the tutorial?" 1 = yes
        assertTrue(g.exitConfirm);
        Midlet.press(49);
        Midlet.waitFor(() -> Midlet.titleScreen() == 20, 10000); // back on the level card
    }

    @Test
    public void b_normalWinToNextLevel() {
        // Runs after a_ in name order, so from the level card enter() is enough; otherwise it
        // takes the whole route, so the test also runs alone.
        if (Midlet.titleScreen() >= 0) Midlet.enter(50, GomokuPanel.class); else toOmok(0, 50);
        assertFalse(GameScreen2.isTutorial);
        ready();
        GomokuPanel g = gp();
        int level = g.playCount;
        // Black holds x 3 to 6 on row 3, so (7,3) makes five and result 0, a win.
        setBoard(g, new int[] {3, 3, 4, 3, 5, 3, 6, 3}, new int[] {3, 4, 4, 4, 5, 4});
        int score = g.roundScore;
        place(7, 3);
        Midlet.waitFor(() -> gp().screenId == 122, 10000);
        assertEquals(0, g.roundResult);
        // Waits until the payout has been counted in before roundScore is read.
        Midlet.waitFor(() -> g.resultState == 3 && g.countIndex > 20, 20000); // the count-up runs by itself
        assertTrue("the payout is added", g.roundScore > score);
        Midlet.press(Midlet.SELECT);
        assertEquals("a win goes on to the next level", 120, g.screenId);
        // playCount is the level; it grows only on a win.
        assertEquals(level + 1, g.playCount);
        ready();
    }

    @Test
    public void c_lossRetryAndReturn() {
        ready();
        GomokuPanel g = gp();
        int level = g.playCount;
        // white has an open four; black plays elsewhere and white completes five
        setBoard(g, new int[] {3, 3, 4, 3, 5, 3}, new int[] {3, 10, 4, 10, 5, 10, 6, 10});
        place(9, 3);
        Midlet.waitFor(() -> gp().screenId == 122, 10000);
        assertEquals(1, g.roundResult);
        // Either end of white's row may be the one taken.
        assertEquals(0, g.board[7][10] == 0 || g.board[2][10] == 0 ? 0 : 1);
        Midlet.waitFor(() -> g.retryShown, 15000);
        Midlet.press(Midlet.SELECT);
        assertEquals("a lost level is retried", 120, g.screenId);
        assertEquals(level, g.playCount);
        ready();
        // the clock runs out: a loss, and the right soft key returns to the game bar
        Midlet.waitFor(() -> {
            // Set again on every 50 ms poll until screen 101 is left; playTime 100 ms past
            // roundLimit puts the clock over its limit.
            g.timerStep = 100;
            g.playTime = System.currentTimeMillis() - g.roundLimit - 100;
            Midlet.sleep(30);
            return g.screenId != 101;
        }, 5000);
        Midlet.waitFor(() -> g.screenId == 122, 10000);
        assertEquals(1, g.roundResult);
        Midlet.waitFor(() -> g.retryShown, 15000);
        Midlet.sleep(1000);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitFor(() -> Midlet.titleScreen() >= 0, 5000);
        assertEquals("the game bar", 11, Midlet.titleScreen());
    }

    @Test
    public void d_pausePicture() {
        Midlet.enter(50, GomokuPanel.class);
        ready();
        GomokuPanel g = gp();
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals("pause picture", 108, g.screenId);
        // The clock must not count paused time: after 1.5 s paused and 0.2 s in play it has grown
        // by less than 1 s.
        long elapsed = g.playElapsed;
        Midlet.sleep(1500);
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(101, g.screenId);
        Midlet.sleep(200);
        assertTrue("the pause is not charged to the clock", g.playElapsed - elapsed < 1000);
        place(7, 7);
        // Black's stone and the computer's reply on the fresh board make moveCount 2.
        Midlet.waitFor(() -> g.moveCount == 2, 5000);
    }

    /** Black plays (x,y) with keys in normal mode; waits until it is black's move again or the round ends. */
    static void humanMove(int x, int y) {
        GomokuPanel g = gp();
        int moves = g.moveCount;
        place(x, y);
        // Plus 2 is black's stone and white's answer; a finished round stops on 122 instead.
        Midlet.waitFor(() -> g.screenId == 122 || g.moveCount == moves + 2, 10000);
        ready();
    }

    static int count(GomokuPanel g, int value) {
        int n = 0;
        for (int x = 0; x < 15; x++) for (int y = 0; y < 15; y++) if (g.board[x][y] == value) n++;
        return n;
    }

    @Test
    public void e_rules() {
        ready();
        GomokuPanel g = gp();
        g.playCount = 7; // past the early levels' random lapses
        // a double three is refused with 33!!!
        setBoard(g, new int[] {5, 7, 6, 7, 7, 5, 7, 6}, new int[] {0, 14, 14, 14});
        place(7, 7);
        assertEquals(3, g.board[7][7]);
        assertTrue("33!!!", g.showMessage);
        assertEquals(101, g.screenId);
        assertEquals(1, g.currentPlayer);
        // an overline (six) is no win: play goes on
        setBoard(g, new int[] {2, 3, 3, 3, 4, 3, 6, 3, 7, 3}, new int[] {2, 4, 3, 4, 4, 4});
        humanMove(5, 3);
        assertEquals(101, g.screenId);
        assertEquals(1, g.board[5][3]);
        // the computer blocks the cell that would give black an open four ...
        setBoard(g, new int[] {4, 5, 5, 5}, new int[] {0, 14});
        humanMove(6, 5);
        assertTrue("open three blocked", g.board[3][5] == 0 || g.board[7][5] == 0);
        // ... and the fifth cell of a four
        setBoard(g, new int[] {3, 9, 4, 9, 5, 9}, new int[] {2, 9, 0, 14});
        humanMove(6, 9);
        assertEquals("four blocked", 0, g.board[7][9]);
        // next to the top-left corner the computer still answers when (1,1) is taken, and blocks on row 0
        setBoard(g, new int[] {1, 1}, new int[] {1, 2});
        // White started with one stone here, so two means it replied despite the crowded corner.
        humanMove(0, 2);
        assertEquals(2, count(g, 0));
        // Black holds (0,0) and (2,0) to (4,0); after (2,0) is played only (1,0) completes five on
        // row 0.
        setBoard(g, new int[] {0, 0, 3, 0, 4, 0}, new int[] {14, 14});
        humanMove(2, 0);
        assertEquals("row-0 four blocked", 0, g.board[1][0]);
        // the computer refuses its own double threes and frees every cell it blocked on the way
        setBoard(g, new int[] {0, 0}, new int[] {5, 7, 6, 7, 7, 5, 7, 6, 1, 11, 2, 11, 3, 9, 3, 10});
        humanMove(14, 0);
        assertEquals(3, g.board[7][7]);
        assertEquals(3, g.board[3][11]);
        assertEquals("no cell stays blocked", 0, count(g, 5));
        assertEquals("white has replied", 9, count(g, 0));

        // five in a row in every direction wins; six does not
        GomokuPanel r = new GomokuPanel();
        int[][] dirs = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] d : dirs) {
            for (int n = 4; n <= 6; n++) {
                for (int x = 0; x < 15; x++) java.util.Arrays.fill(r.board[x], 3);
                for (int k = 0; k < n; k++) r.board[5 + k * d[0]][7 + k * d[1]] = 1;
                // The check starts from the second stone, so it must count both ways to see the
                // whole run.
                assertEquals(n + " along " + d[0] + "," + d[1], n == 5, r.isFiveInRow(5 + d[0], 7 + d[1], 1, 5));
            }
        }
        // the reply to a first stone on the left edge steps next to it, never off the board
        r.cursor = r.new Point();
        // turnCount 1: black has one stone down; 100 tries so an off-board reply picked by chance
        // would show.
        r.turnCount = 1;
        for (int i = 0; i < 100; i++) {
            r.cursor.x = 0;
            r.cursor.y = 7;
            GomokuPanel.Point p = r.chooseMove(0);
            assertTrue(p.x + "," + p.y, p.x >= 0 && p.x <= 1 && Math.abs(p.y - 7) <= 1);
        }
    }

    @Test
    public void f_pauseMenu() {
        ready();
        GomokuPanel g = gp();
        Midlet.press(Midlet.SOFT_LEFT);
        assertEquals(100, g.screenId);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.SELECT);
        assertEquals("saving", 111, g.screenId);
        Midlet.waitFor(() -> g.saveStore.saved, 5000); // 保存中 until the store is written, then 保存成功
        Midlet.waitFor(() -> g.screenId == 100, 5000);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.SELECT);
        assertEquals("help", 102, g.screenId);
        Midlet.press(Midlet.RIGHT);
        // Right turns to page 1, or wraps to 0 when there is a single page.
        assertEquals(1 % g.helpPages, g.helpPage);
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(100, g.screenId);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.SELECT);
        assertEquals("settings", 103, g.screenId);
        boolean vibrate = GameScreen2.vibrateOn;
        Midlet.press(Midlet.UP);
        // Right toggles vibrateOn on the row that up selects.
        Midlet.press(Midlet.RIGHT);
        assertEquals(!vibrate, GameScreen2.vibrateOn);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(100, g.screenId);
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals("resume", 101, g.screenId);
        Midlet.press(Midlet.SOFT_LEFT);
        Midlet.press(Midlet.UP); // return to the menu: 返回吗? 1/2
        Midlet.press(Midlet.SELECT);
        assertTrue(g.quitConfirmShown);
        // 50 ('2') answers no: the dialog closes and the pause menu stays.
        Midlet.press(50);
        assertFalse(g.quitConfirmShown);
        assertEquals(100, g.screenId);
        Midlet.press(Midlet.SELECT);
        // Select reopens the dialog on the same row; 49 ('1') answers yes.
        Midlet.press(49);
        Midlet.waitFor(() -> Midlet.titleScreen() == 3, 5000); // the main menu
    }
}
