import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Membership dialog (8th main-menu item, prompt, '1') against the stand-in server stubs/MemberServer
 * on 127.0.0.1 (m.SERVER). The exit path runs last: after it the MIDlet is gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemberTest {
    @BeforeClass
    public static void mainMenu() {
        // Set before the menu is reached, so the dialog connects to the local server.
        System.setProperty("m.SERVER", "127.0.0.1");
        Midlet.toMainMenu();
    }

    /** Main menu: up (wrapping) to the 8th item, select shows the prompt (state 12), '1' opens the dialog. */
    static ServerCanvas openDialog() {
        // Eight presses at most, so the loop ends even if index 7 is never reached; the assert
        // below then fails.
        for (int i = 0; i < 8 && ((GameScreen) Midlet.scene()).selectedMenuItem != 7; i++)
            Midlet.press(Midlet.UP);
        assertEquals("8th menu item", 7, ((GameScreen) Midlet.scene()).selectedMenuItem);
        Midlet.press(Midlet.SELECT);
        assertEquals("prompt", 12, Midlet.titleScreen());
        Midlet.press('1');
        Midlet.waitFor(() -> current() instanceof ServerCanvas, 5000);
        return (ServerCanvas) current();
    }

    static Object current() {
        return Display.getDisplay(Board.instance).getCurrent();
    }

    static void waitState(ServerCanvas sc, int state) {
        // States used here: 1 notice, 2 join offer, 3 declined, 6 error text, 8 explanation.
        Midlet.waitFor(() -> sc.screen.state == state, 15000);
    }

    /** A key to the dialog, after the old connection's receive thread has let go of the streams. */
    static void key(ServerCanvas sc, int code) {
        Midlet.sleep(500);
        sc.keyPressed(code);
    }

    static String text(ServerCanvas sc) {
        return sc.screen.decodeText(sc.session.resultBytes);
    }

    /** The game canvas is shown again at the main menu, paused until select. */
    static void backInGame() {
        Midlet.waitFor(() -> current() == Midlet.view() && Midlet.titleScreen() == 3, 5000);
        Midlet.view().keyPressed(Midlet.SELECT);
        Midlet.waitFor(() -> !Midlet.view().paused && Midlet.view().inputReady, 5000);
    }

    @Test
    public void t1_unreachableServerGivesEmptyNoticeAndFireReturnsToGame() throws Exception {
        // With the server stopped the connection fails, which leaves the result text empty.
        MemberServer.stop();
        // One press is enough only because this test runs first, with the menu still on item 0.
        Midlet.press(Midlet.UP);
        assertEquals("up wraps to the 8th item", 7, ((GameScreen) Midlet.scene()).selectedMenuItem);
        Midlet.press(Midlet.SELECT);
        assertEquals("prompt", 12, Midlet.titleScreen());
        Midlet.press('2');
        Midlet.waitFor(() -> Midlet.titleScreen() == 3, 5000); // '2' on the prompt: back to the menu
        ServerCanvas sc = openDialog();
        waitState(sc, 1);
        assertEquals("empty, painted as 没有通告事项", "", text(sc));
        key(sc, Midlet.SELECT);
        backInGame();
    }

    @Test
    public void t2_memberGetsNoticeAndOkReturnsToGame() throws Exception {
        MemberServer.start();
        MemberServer.addMember("0105550000");
        // Matches the member added above; the finally block restores the value Midlet.start set,
        // so later tests see a non-member.
        System.setProperty("m.MIN", "5550000");
        try {
            ServerCanvas sc = openDialog();
            waitState(sc, 1);
            assertEquals(MemberServer.NOTICE, text(sc));
            // a CR LF after two two-byte characters still ends the line
            byte[] two = {(byte) 0xC3, (byte) 0xA4, (byte) 0xC3, (byte) 0xB6, 13, 10, 'o', 'k', 0};
            // The first four bytes decode with the platform charset, CR LF becomes one '\n', and
            // the closing 0 adds nothing.
            assertEquals(new String(two, 0, 4) + "\nok", sc.screen.decodeText(two));
            key(sc, Midlet.SELECT);
            backInGame();
        } finally {
            System.setProperty("m.MIN", "1234567");
        }
    }

    @Test
    public void t3_nonMemberGetsJoinOfferAndStarExplains() throws Exception {
        MemberServer.start();
        ServerCanvas sc = openDialog();
        waitState(sc, 2);
        // '*' on the join offer opens the explanation (state 8); the right soft key goes back to
        // state 2.
        key(sc, '*');
        waitState(sc, 8);
        assertEquals(MemberServer.EXPLANATION, text(sc));
        key(sc, Midlet.SOFT_RIGHT);
        assertEquals("back to the join offer", 2, sc.screen.state);
        sc.screen.activatePending(); // leave as the notice's OK does
        backInGame();
    }

    @Test
    public void t4_noOnJoinOfferEndsApplication() throws Exception {
        MemberServer.start();
        ServerCanvas sc = openDialog();
        waitState(sc, 2);
        // Right moves the choice from yes to no before select.
        key(sc, Midlet.RIGHT);
        key(sc, Midlet.SELECT);
        assertEquals("declined", 3, sc.screen.state);
        key(sc, Midlet.SELECT);
        Midlet.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Board.instance, 5000);
    }
}
