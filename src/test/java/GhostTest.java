import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ghost (scene 30): tutorial, then normal mode reached from the main menu, and the move/capture/exit/end rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GhostTest {
    // cell values: side * 2 + kind (kind 0 good, 1 bad); side 1 is the player (bottom), side 0 the computer
    static final int C_GOOD = 0, C_BAD = 1, P_GOOD = 2, P_BAD = 3, EMPTY = 5;

    static PuzzleCanvas pc() {
        return (PuzzleCanvas) Midlet.scene();
    }

    /** Main menu item, '#' past the prolog, game bar slot 3, then SELECT (or the tutorial prompt key) into the game. */
    static void toGhost(int menuItem, int promptKey) {
        Midlet.start();
        Midlet.waitFor(() -> Midlet.titleScreen() == 1 && ((GameScreen) Midlet.scene()).logoPhase == 3, 25000);
        Midlet.press(Midlet.SOFT_LEFT);
        Midlet.waitFor(() -> Midlet.titleScreen() == 2 && ((GameScreen) Midlet.scene()).pageStep == 21, 30000);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> Midlet.titleScreen() == 3, 30000);
        for (int i = 0; i < menuItem; i++) Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.SELECT);
        if (menuItem == 0) {
            Midlet.waitFor(() -> Midlet.titleScreen() == 19, 5000);
            Midlet.press(35);
        }
        Midlet.waitFor(() -> Midlet.titleScreen() == 11, 5000);
        for (int i = 0; i < 3; i++) Midlet.press(Midlet.RIGHT);
        enter(promptKey);
    }

    static void enter(int promptKey) {
        while (!(Midlet.scene() instanceof PuzzleCanvas)) {
            Midlet.press(((GameScreen) Midlet.scene()).tutorialPrompt ? promptKey : Midlet.SELECT);
            Midlet.sleep(300);
        }
    }

    /** Waits until the given side may move on the play screen. */
    static void ready(int turn) {
        Midlet.waitFor(() -> pc().screenId == 101 && pc().turn == turn && pc().resultAnim == 0
                && !pc().isSkillActive && !pc().pauseActive, 20000);
    }

    static void cursorTo(int col, int row) {
        while (pc().cursorY != row) Midlet.press(pc().cursorY < row ? Midlet.DOWN : Midlet.UP);
        while (pc().cursorX != col) Midlet.press(pc().cursorX < col ? Midlet.RIGHT : Midlet.LEFT);
    }

    /** Selects the piece at (c0,r0) and moves it one step with the arrow key, then confirms. */
    static void move(int c0, int r0, int arrow) {
        cursorTo(c0, r0);
        Midlet.press(Midlet.SELECT);
        Midlet.press(arrow);
        Midlet.press(Midlet.SELECT);
    }

    /** Empties the inner board, then puts the pieces given as {col, row, value}; no script, no captures yet. */
    static void setBoard(PuzzleCanvas p, int[][] pieces) {
        p.clearBoard();
        p.scriptStep = -1;
        for (int[] c : pieces) p.place[c[1]][c[0]] = c[2];
    }

    static int count(PuzzleCanvas p, int value) {
        int n = 0;
        for (int[] row : p.place) for (int v : row) if (v == value) n++;
        return n;
    }

    /** Presses select on the result screen (count-up, then retry or next round) for up to 30 s. */
    static void leaveResult() {
        long end = System.currentTimeMillis() + 30000;
        while (pc().screenId == 122 && System.currentTimeMillis() < end) Midlet.press(Midlet.SELECT);
    }

    /** '#' places the rest of the hand at random; returns when the player may move. */
    static void placeAll() {
        Midlet.waitFor(() -> pc().screenId == 1, 20000);
        Midlet.press(35);
        ready(1);
    }

    @Test
    public void a_tutorialLinesAndScriptedMoves() {
        toGhost(0, 49);
        PuzzleCanvas p = pc();
        assertTrue(GameScreen2.isTutorial);
        boolean[] shown = new boolean[14];
        while (p.screenId != 16) {
            Midlet.waitFor(() -> p.screenId == 14 && p.typedLength == p.lineLength || p.screenId == 16, 20000);
            shown[p.guideTab] = true;
            if (p.screenId == 14) Midlet.press(Midlet.SELECT);
        }
        for (int i = 0; i < 14; i++) assertTrue("line " + i, shown[i]);
        // the scripted moves: captures on both sides, then the player's good piece walks out of the top-right exit
        assertEquals(2, p.outAngel[0]);
        assertEquals(1, p.outDevil[0]);
        assertEquals(P_GOOD, p.place[0][6]);
        assertEquals(EMPTY, p.place[0][5]);

        Midlet.press(49); // restart the tutorial
        assertEquals(14, p.screenId);
        assertEquals(0, p.tutorialStep);
        Midlet.press(Midlet.SOFT_RIGHT); // "exit the tutorial?" 1 = yes
        assertEquals(15, p.screenId);
        Midlet.press(49);
        Midlet.waitFor(() -> Midlet.titleScreen() == 20, 10000); // back on the level card
    }
}
