import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * One omok round, played from the launch prompt (sound on), through the pause picture, the
 * vibration switch and the volume switch. The test JVM has no audio device, so the tests look at
 * what SoundManager is asked for (currentSoundId) and at the player it creates and starts: every
 * midi id gets a started player, the wav players fail to open here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /**
     * Collects the argument of each vibrate call made through the proxy device in c_.
     */
    static final Vector vibrations = new Vector();

    static Player player() {
        return SoundManager.getInstance().player;
    }

    /** Asserts that sound id is the last one asked for and that a player for it is running. */
    static void playing(int id, int loops) throws Exception {
        assertEquals(id, SoundManager.currentSoundId);
        Player p = player();
        assertNotNull("player for " + id, p);
        assertEquals(Player.STARTED, p.getState());
        // iLoopCount is read from the emulator's player class itself, and -1 means the sound loops
        // until stopped.
        Field f = p.getClass().getDeclaredField("iLoopCount");
        f.setAccessible(true);
        assertEquals("loop count of " + id, loops, f.getInt(p));
    }

    static GomokuPanel omok() {
        return (GomokuPanel) Midlet.scene();
    }

    /** Waits for the human's turn in play, then places a stone on the cursor cell. */
    static void place() {
        Midlet.waitFor(() -> omok().screenId == 101 && omok().currentPlayer == omok().humanPlayer, 20000);
        Midlet.press(Midlet.SELECT);
    }

    /** A forbidden double-three (two open threes through the cursor) is refused: vibration 100 and sound 8. */
    static void refuse() {
        Midlet.waitFor(() -> omok().screenId == 101 && omok().currentPlayer == omok().humanPlayer, 20000);
        GomokuPanel g = omok();
        // Row 2 and column 2, cells 1 to 5, are set to 3, then two human stones go on each line,
        // so a stone at (2, 2) would make two threes.
        for (int i = 1; i <= 5; i++) g.board[i][2] = g.board[2][i] = 3;
        g.board[3][2] = g.board[4][2] = g.board[2][3] = g.board[2][4] = g.humanPlayer;
        g.cursor.x = 2;
        g.cursor.y = 2;
        Midlet.press(Midlet.SELECT);
        // The cell still holds 3, so no stone was placed.
        assertEquals(3, g.board[2][2]);
    }

    /** In-game pause menu row 3 = settings; moves the settings cursor to row. */
    static void settings(int row) {
        Midlet.press(Midlet.SOFT_LEFT);
        assertEquals(100, Midlet.scene().screenId);
        for (int i = 0; i < 3; i++) Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.SELECT);
        assertEquals(103, Midlet.scene().screenId);
        while (Midlet.scene().menuIndex != row) Midlet.press(Midlet.DOWN);
    }

    /** Leaves the settings and the pause menu back to play. */
    static void leaveSettings() {
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(100, Midlet.scene().screenId);
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(101, Midlet.scene().screenId);
    }

    @Test
    public void a_roundAsksForEffectsAndMusic() throws Exception {
        Midlet.toMainMenu(); // sound on
        Midlet.waitFor(() -> SoundManager.currentSoundId == 41, 5000);
        playing(41, -1); // menu music
        Midlet.press(Midlet.SELECT); // new game: prolog music
        playing(4, -1);
        // 35 and 50 are the key codes of '#' and '2'.
        Midlet.press(35); // skip the prolog to the game bar
        Midlet.press(Midlet.RIGHT);
        playing(1, 1); // cursor
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.SELECT); // omok: tutorial prompt
        playing(2, 1); // confirm
        Midlet.press(50); // no tutorial: the card
        Midlet.waitFor(() -> Midlet.titleScreen() == 20, 5000);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> Midlet.titleScreen() == 10, 5000);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> Midlet.scene() instanceof GomokuPanel, 10000);
        playing(14, 1); // round start
        place();
        // Only the id is checked, because wav players fail to open here.
        assertEquals(9, SoundManager.currentSoundId); // stone (wav)
        refuse();
        playing(8, 1);
    }

    /**
     * The tests run in name order, and each one continues the previous one's round.
     */
    @Test
    public void b_pausePictureStopsMusicAndResumesIt() throws Exception {
        Player effect = player();
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(108, Midlet.scene().screenId);
        assertNull(player());
        // Opening the pause picture closes and drops the running player.
        assertEquals(Player.CLOSED, effect.getState());
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(101, Midlet.scene().screenId);
        playing(4, -1);
        Player music = player();
        refuse(); // an effect on top of the music
        playing(8, 1);
        Midlet.press(Midlet.SOFT_RIGHT);
        assertNull(player());
        assertEquals(Player.CLOSED, music.getState());
        Midlet.press(Midlet.SOFT_RIGHT);
        // Leaving the picture restarts music 4, even when an effect was the last sound.
        playing(4, -1);
    }

    @Test
    public void c_vibratesOnlyWithVibrationOn() {
        final Device device = DeviceFactory.getDevice();
        // The proxy records vibrate arguments and passes every call on to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) vibrations.addElement(args[0]);
                    return method.invoke(device, args);
                }));
        assertFalse(GameScreen2.vibrateOn); // a new user's setting
        refuse();
        assertEquals(8, SoundManager.currentSoundId);
        assertTrue(vibrations.isEmpty());
        settings(3);
        Midlet.press(Midlet.RIGHT);
        assertTrue(GameScreen2.vibrateOn);
        leaveSettings();
        refuse();
        assertEquals(1, vibrations.size());
        assertEquals(100, vibrations.elementAt(0));
    }

    @Test
    public void d_volumeSixAndSoundOffAreSilent() throws Exception {
        settings(0);
        Midlet.press(Midlet.RIGHT);
        // One RIGHT raises the volume to 6, which plays nothing.
        assertEquals(6, GameScreen2.volumeLevel);
        assertNull(player());
        leaveSettings();
        assertNull(player());
        refuse();
        assertEquals(8, SoundManager.currentSoundId);
        assertNull(player());
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(101, Midlet.scene().screenId);
        assertNull(player());

        // Volume 5 plays when sound is on, and soundOn false silences it as well.
        GameScreen2.volumeLevel = 5;
        GameScreen2.soundOn = false;
        refuse();
        assertNull(player());
        GameScreen2.soundOn = true;
        refuse();
        playing(8, 1);
    }
}
