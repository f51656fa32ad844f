import static org.junit.Assert.*;

import org.junit.Test;

/** Yes on the join offer: the stand-in refuses the join (error text), OK ends the application. */
public class MemberJoinTest {
    @Test
    public void refusedJoinShowsErrorAndEndsApplication() throws Exception {
        MemberTest.mainMenu();
        MemberServer.start();
        ServerCanvas sc = MemberTest.openDialog();
        MemberTest.waitState(sc, 2);
        MemberTest.key(sc, Midlet.SELECT);
        MemberTest.waitState(sc, 6);
        // State 6 shows the text the server sent with its refusal.
        assertEquals(MemberServer.REFUSAL, MemberTest.text(sc));
        MemberTest.key(sc, Midlet.SELECT);
        // Passes once the emulator's current MIDlet is no longer Board.instance, that is, the
        // application has ended.
        Midlet.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Board.instance, 5000);
    }
}
