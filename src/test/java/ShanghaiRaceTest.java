import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Shanghai two-player race: main menu item 1 -> game bar -> select three times (the two text
 * pages) -> player 1 clears a board, then player 2 races against player 1's time.
 */
public class ShanghaiRaceTest {
    static void clearLastPair(Platform p) {
        // Only two kind-11 tiles remain, at layer 0, row 2, columns 4 and 5. Cell 16 is the left
        // one, and RIGHT moves to the other.
        ShanghaiTest.board(p, 0, 2, 4, 11, 0, 2, 5, 11);
        p.cursorCell = 16;
        Midlet.press(Midlet.SELECT);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.SELECT);
    }

    static void playerTwoUp(Platform p) {
        // raceState turns 1 just before player 2's board is dealt: wait for the deal's banner.
        Midlet.waitFor(() -> Platform.raceState == 1 && p.screenId != 101, 10000);
        Midlet.waitFor(() -> p.screenId == 101, 10000);
        assertEquals("player 2's limit is player 1's time", Platform.raceTimes[0], p.roundLimit);
        assertEquals("a full board for player 2", 36, ShanghaiTest.tilesLeft(p));
    }

    @Test
    public void raceIsDecidedOnTime() {
        Midlet.toMainMenu();
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> Midlet.titleScreen() == 11, 10000);
        assertEquals(1, GameScreen.selectedGameMode);
        Midlet.press(Midlet.SELECT);
        Midlet.press(Midlet.SELECT);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> Midlet.scene() instanceof Platform && Midlet.scene().screenId == 101, 10000);
        Platform p = (Platform) Midlet.scene();
        assertEquals(0, Platform.raceState);
        assertEquals(Platform.RACE_LIMIT, p.roundLimit);

        // Player 1 clears the board in 30 s; player 2 clears it sooner and wins.
        Midlet.waitFor(() -> Platform.raceStart == p.playTime, 1000);
        Platform.raceStart -= 30000;
        clearLastPair(p);
        playerTwoUp(p);
        assertTrue(Platform.raceTimes[0] >= 30000 && Platform.raceTimes[0] < 40000);
        clearLastPair(p);
        Midlet.waitFor(() -> p.screenId == 122, 3000);
        assertEquals("player 2 won", 1, p.loseIndex);

        // A new race: player 1 runs out of time, player 2 too; GameScreen2 compares the times.
        Midlet.press(Midlet.SELECT);
        // A new race sets raceState back to 0.
        Midlet.waitFor(() -> Platform.raceState == 0 && p.screenId == 101, 10000);
        ShanghaiTest.timeOut(p);
        playerTwoUp(p);
        // Player 1 timed out, so the recorded time passes RACE_LIMIT.
        assertTrue(Platform.raceTimes[0] > Platform.RACE_LIMIT);
        ShanghaiTest.timeOut(p);
        assertEquals(122, p.screenId);
        assertEquals("player 1 won", 0, p.loseIndex);
        assertEquals(0, p.roundResult);
    }
}
