/*
 * Runs a pop-up check dialog on a MIDP canvas and exchanges length-prefixed packets with a server
 * over a socket before handing control back to the board. A timer thread calls tick, which starts
 * the dialog on its third pass and then drives keepalives, timeouts and repaints. setState starts
 * each connection through connectServer, and a new ReceiveThread opens the socket, sends a login
 * packet and reads the reply. It then feeds framed packets to processPacket, whose commands move
 * the dialog between states. Outgoing and incoming bytes are held two per int in packed arrays.
 * The outer canvas forwards paint, key and network callbacks to the single PopupScreen only while
 * phase is 255, and the SessionState in session is shared by the timer, receive and UI threads.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that shows the membership/notice dialog and talks to the server
 * over a socket connection.
 *
 * A background thread calls tick() at the current interval. Once the dialog
 * is active (phase == 255), painting and key input are delegated to the
 * PopupScreen, and the ReceiveThread reads server packets.
 */
class ServerCanvas extends Canvas implements Runnable {

    /**
     * The one dialog object. Every outer callback below checks phase before it forwards anything
     * here.
     */
    ServerCanvas.PopupScreen screen = new ServerCanvas.PopupScreen();
    private Display display;
    public Board board;
    /**
     * Milliseconds the run loop waits after the previous tick. run sets it to -1 before each tick
     * and triggerUpdate sets it to -1, which makes the next pass tick at once because any time is
     * at least lastTickTime - 1. tick sets it back to 100 when it finishes.
     */
    public int interval;
    /**
     * Condition of the run loop. activatePending clears it, and the timer thread then stops after
     * its current pass.
     */
    boolean running;
    /**
     * openConnection sets these three fields on a ReceiveThread, and closeConnection nulls them.
     * The reader loop runs only while input is non-null, and sendBytes drops data while output is
     * null.
     */
    StreamConnection connection = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    int[] frameBuffer = new int[64];
    private int[] sendBuffer = new int[1024];
    public static final int STATE_DONE = 3;
    public static final int STATE_WAITING = 2;
    public static final int STATE_READY = 1;
    public static final int STATE_IDLE = 0;
    /**
     * A new SessionState is created each time setState enters STATE_CONNECT with no response yet.
     * closeConnection, checkTimers, processPacket and sendCommand dereference it, so that setState
     * call must come first.
     */
    ServerCanvas.SessionState session = null;

    public static final int MAX_FRAME_SIZE = 268;
    public static final int CHANNEL_ID = 94254;
    public static final String PRIMARY_HOST = "203.0.113.205";
    public static final String SECONDARY_HOST = "203.0.113.219";
    public static final int DEFAULT_PORT = 6100;
    public static final int CLIENT_VERSION = 90003;
    public static final int AUTH_CODE = 87546;

    int frameCounter = 0;
    static final int INITIAL_PHASE = 0;

    /**
     * 0 until tick starts the dialog, then 255 while the dialog is active. activatePending sets it
     * to pendingPhase, which stops all forwarding to the screen.
     */
    int phase = INITIAL_PHASE;

    public ServerCanvas(Board canvas) {
        this.board = canvas;
        this.display = Display.getDisplay(board);
        running = true;
        // The thread starts before setInterval(100), but either interval value passes the first
        // check against lastTickTime 0, so the first loop pass ticks at once.
        new Thread(this).start();
        setInterval(100);
    }

    public void quit() {
        // Ends the MIDlet through board. Only the error, notice and join dialogs call it, each
        // after disconnect.
        board.notifyDestroyed();
    }

    /**
     * Build the phone number string from device system properties.
     * Uses the carrier and MIN properties; on LG model 56 the MIN is read
     * from "MIN" and its first 3 characters (if it starts with '0') or
     * first 2 characters are dropped.
     */
    public String buildPhoneNumber() {
        String carrier = System.getProperty("m.CARRIER");
        String extraDigits = null;
        // The vendor and model properties are compared by calling equals on the returned value, so
        // both must be set. For this one vendor/model pair the digits come from the "MIN" property
        // with a leading part cut off. For example, "012345" starts with '0' and becomes "345",
        // while "912345" becomes "2345".
        if(System.getProperty("m.VENDER").equals("LG") && System.getProperty("m.MODEL").equals("56")) {
            String min = System.getProperty("MIN");
            if(min.charAt(0) == '0') {
                extraDigits = min.substring(3);
            } else {
                extraDigits = min.substring(2);
            }
        } else
            extraDigits = System.getProperty("m.MIN");

        // Determine carrier prefix
        String phoneNumber;
        // The carrier code selects a three-digit prefix that is put in front of the digits. An
        // unlisted carrier code X is used as the prefix itself, so digits "2345" give "X2345". The
        // result is sent in the HELLO, ACK and REQUEST packets and in the login packet, which has
        // an 11-byte slot for it.
        if(carrier.equals("SKT")) {
            phoneNumber = "011" + extraDigits;
        } else if(carrier.equals("STI")) {
            phoneNumber = "017" + extraDigits;
        } else if(carrier.equals("KTF")) {
            phoneNumber = "016" + extraDigits;
        } else if(carrier.equals("HSP")) {
            phoneNumber = "018" + extraDigits;
        } else if(carrier.equals("LGT")) {
            phoneNumber = "019" + extraDigits;
        } else if(carrier.equals("010")) {
            phoneNumber = "010" + extraDigits;
        } else {
            phoneNumber = carrier + extraDigits;
        }

        return phoneNumber;
    }

    /**
     * Main animation loop. Runs on a separate thread, calling tick() at interval.
     * Yields the CPU between ticks and waits 100ms between cycles.
     * Continues until running is set to false.
     */
    public void run() {
        long lastTickTime = 0L;
        long maxTickTime = 0L;
        do {
            long currentTime = System.currentTimeMillis();
            // A tick is due once interval milliseconds have passed since the last tick. With the
            // normal value of 100 that is every 100 ms, and with -1 it is the very next pass.
            if(currentTime >= lastTickTime + (long)interval) {
                lastTickTime = currentTime;
                // tick restores 100 at its end, so interval stays -1 only while tick runs.
                interval = -1;
                tick();
            }

            try {
                Thread.yield();
            }catch(Exception exception1) { }
                // Sleeps 100 ms on every pass, ticked or not, so ticks are spaced by at least this
                // pause plus the time tick itself takes.
                pause(100);
        } while(running);
    }

    public void pause(int time) {
        try {
            // A zero or negative time skips the sleep. An interrupt or other exception is
            // swallowed.
            if(time > 0)
                Thread.sleep(time);
        }
        catch(Exception e) { }
    }

    public void setInterval(int tickInterval) {
        interval = tickInterval;
    }

    public void triggerUpdate() {
        // The next run pass ticks without waiting for interval, but only after the 100 ms pause
        // already under way ends.
        interval = -1;
    }

    protected void writeShortAt(int buffer[], int offset, int value) {
        // Writes the value big-endian, high byte at offset and low byte at offset + 1. At an even
        // offset both bytes share one int: 0x1234 at offset 4 makes buffer[2] hold 0x12 in its
        // high half and 0x34 in its low half. At an odd offset the value spans two ints.
        writePackedByte(buffer, offset, value >> 8 & 0xff);
        writePackedByte(buffer, offset + 1, value & 0xff);
    }

    protected int readShortAt(int buffer[], int offset) {
        // The reverse of writeShortAt. Bytes 0x01 and 0x05 at offset and offset + 1 give 0x0105 =
        // 261.
        int value = readPackedByte(buffer, offset);
        value <<= 8;
        value |= readPackedByte(buffer, offset + 1);
        return value;
    }

    protected void setByteAt(byte buffer[], int offset, int value) {
        // Keeps only the low 8 bits of value.
        buffer[offset] = (byte)value;
    }

    /**
     * Write a byte into a packed int array at a given byte offset.
     * Packs two bytes into each int: even offsets store in high 8 bits,
     * odd offsets store in low 8 bits.
     */
    protected void writePackedByte(int buffer[], int offset, int value) {
        // Byte offset n lives in int n / 2. An even offset keeps the int's low 8 bits and replaces
        // bit 8 and above with value << 8. An odd offset keeps bit 8 and above and replaces the
        // low 8 bits. Writing 0xAB at offset 6 and 0xCD at offset 7 leaves buffer[3] as 0xABCD.
        if(offset%2 == 0)
        {
            buffer[offset / 2] = buffer[offset / 2] & 0xff | (~0xff & (value << 8));
        }
        else {
            buffer[offset / 2] = ~0xff & buffer[offset / 2] | value & 0xff;
        }
    }

    /**
     * Pack a byte array into an int array at a given start offset.
     * Writes 'size' bytes, two bytes per int.
     */
    protected void packBytes(int buffer[], int start, byte source[], int size) {
        int index = 0;
        for(int i = 0; i < size; i++) {
            // Uses the same even/odd rule as writePackedByte, so an odd start puts the first byte
            // in a low half. Source bytes are signed, so a negative byte shifted left also sets
            // bits above 15 in an even slot. readPackedByte, unpackBytes and sendWords mask
            // everything to 8 bits, so those extra bits never reach a byte that is read back.
            if((start + i) % 2 == 0)
                buffer[(start + i) / 2] = (buffer[(start + i) / 2] & 0xff) | (~0xff & (source[i] << 8));
            else
                buffer[(start + i) / 2] = (~0xff & buffer[(start + i) / 2]) | 0xff & source[i];
        }

    }

    protected int getByteAt(byte buffer[], int offset) {
        // The byte is returned sign-extended, so stored values 0x80 to 0xff come back as -128 to
        // -1.
        return buffer[offset];
    }

    /**
     * Read a byte from a packed int array at a given byte offset.
     * Even offsets return high 8 bits, odd offsets return low 8 bits.
     */
    protected int readPackedByte(int buffer[], int offset) {
        int value = 0;
        int result;
        // An even offset returns bits 8 to 15 and an odd offset returns bits 0 to 7, each masked
        // to 0..255, whatever higher bits the int carries.
        if(offset%2 == 0) {
            result = buffer[offset / 2] >> 8 & 0xff;
        } else {
                result = buffer[offset / 2] & 0xff;
        }
        return result;
    }

    /**
     * Unpack bytes from an int array into a byte array.
     * Reads 'size' bytes starting at 'offset', handling even/odd packing,
     * and writes a terminating zero after them.
     */
    protected void unpackBytes(int buffer[], int offset, byte target[], int size) {
        byte value = 0;
        int i;
        // target needs at least size + 1 entries because of the terminator written after the loop.
        // The processPacket callers allocate size + 2 entries.
        for(i = 0; i < size; i++)
            if((offset + i) % 2 == 0)
                target[i] = (byte)(0xff & (buffer[(offset + i) / 2] >> 8 & 0xff));
            else
                target[i] = (byte)(0xff & buffer[(offset + i) / 2] & 0xff);

        // After the loop i equals size, so the zero goes right after the copied bytes. With size 0
        // it lands in target[0].
        target[i] = 0;
    }

    /**
     * Find the index of the first zero byte (null terminator) in a byte array.
     * Returns the index of the 0 byte, or the array length if none found.
     */
    protected int findTerminator(byte buffer[]) {
        int index = 0;
        int i;
        // Arrays from String.getBytes carry no zero byte, so findTerminator("51".getBytes())
        // returns 2, the full length. A fresh all-zero array returns 0.
        for(i = 0; i < buffer.length; i++) {
            if(buffer[i] == 0) {
                return i;
            }
        }
        return i;
    }

    protected void onBytesReceived(byte data[], int port) {
        // Every byte of data goes into the host string, decoded with the platform default
        // encoding, so trailing bytes become part of the host name.
        String host = new String(data);
        connectAsync(host, port);
    }

    protected void connectAsync(String host, int port) {
        // Each call starts its own ReceiveThread, which opens the socket and runs the read loop,
        // so the caller never blocks on the network. Every opened connection is stored in the same
        // three shared fields.
        ServerCanvas canvas = null;
        (new ServerCanvas.ReceiveThread(this, host, port)).start();
    }

    protected boolean openConnection(String host, int port) {
        try {

            connection = (StreamConnection)Connector.open((new StringBuffer()).append("socket://").append(host).append(":").append(Integer.toString(port)).toString(), Connector.READ_WRITE, true);
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();

        }
        catch(Exception e) {
            return false;
        }
        return true;
    }

    protected void closeConnection() {
        // Clearing connected stops checkTimers from sending keepalives, and it sends the next
        // ReceiveThread pass back to waiting for a login reply. session must already exist.
        session.connected = false;
        // Each close error is ignored and the field is nulled anyway. Nulling input ends the
        // ReceiveThread loop, whose condition is input != null, and a call with all three fields
        // already null only clears connected.
        if(input != null) {
            try {
                input.close();
            }
            catch(Exception e) { }
            input = null;
        }
        if(output != null) {
            try {
                output.close();
            }
            catch(Exception e) { }
            output = null;
        }
        if(connection != null) {
            try {
                connection.close();
            }
            catch(Exception e) { }
            connection = null;
        }
    }

    protected void disconnect() {
        closeConnection();
    }

    /**
     * Unpack the first 'size' bytes of a packed int array and send them
     * to the server.
     */
    protected void sendWords(int buffer[], int size) {
        // Turns the first size bytes of the packed array into a plain byte array in order. For
        // example, ints 0x0004 and 0xFC6F with size 4 give bytes 00 04 FC 6F. size must not exceed
        // twice buffer.length.
        byte data[] = new byte[size];
        int i;
        for(i = 0; i < size; i++) {

            if(i % 2 == 0)
                data[i] = (byte)(0xff & (buffer[i / 2] >> 8 & 0xff));
            else
                data[i] = (byte)(0xff & buffer[i / 2] & 0xff);
        }

        sendBytes(data, size);
    }

    protected void sendBytes(byte data[], int length) {
        try {
            // Data is dropped while output is null, and write errors are swallowed, so callers
            // never learn whether a packet went out. A lost connection shows up instead as a
            // failed read in ReceiveThread.
            if(null != output) {
                output.write(data, 0, length);
                output.flush();
            }
        }
        catch(Exception e) { }
    }

    // ====================================================================
    // Server event handlers
    // ====================================================================

    /**
     * Mark the screen dirty for redraw on the next paint cycle.
     */
    public void requestRedraw() {
        // The next paintScreen then draws the whole frame instead of repainting only the body.
        if(255 == phase)
            screen.markDirty();
    }

    /** Handle disconnection from server. Delegates to PopupScreen, then disconnects. */
    void onDisconnected() {
        // resetState has an empty body, so the only effect here is disconnect. Once the connection
        // is closed, the reader loop ends on its next pass.
        if(255 == phase)
            screen.resetState();
        disconnect();
    }


    /**
     * Handle the server's handshake acknowledgement.
     * Sends the request that matches the current screen state.
     */
    void onServerStatus() {

        // Called on the ReceiveThread after the 43-byte reply to the login packet passes its
        // check. The first dialog step and the join-done reconnect send HELLO, the Yes choice
        // (STATE_PROGRESS) sends ACK with the client type, and a retry from STATE_INFO sends OK.
        // Any other state sends nothing.
        if(255 == phase) {
            switch(screen.state) {
                case ServerCanvas.PopupScreen.STATE_CONNECT:
                    screen.sendCommand(ServerCanvas.PopupScreen.CMD_HELLO);
                    break;
                case ServerCanvas.PopupScreen.STATE_INFO:
                    screen.sendCommand(ServerCanvas.PopupScreen.CMD_OK);
                    break;
                case ServerCanvas.PopupScreen.STATE_PROGRESS:
                    screen.sendCommand(ServerCanvas.PopupScreen.CMD_ACK);
                    break;
                case ServerCanvas.PopupScreen.STATE_RESULT:
                    screen.sendCommand(ServerCanvas.PopupScreen.CMD_HELLO);
                    break;
            }
        }
    }

    /** Handle incoming data packet. Unpacks and dispatches to PopupScreen. */
    protected void onPacketReceived(byte data[], int length) {

        // data still starts with the 2-byte length header, which is why processPacket reads the
        // command at byte 2.
        if(255 == phase)
            screen.unpackReceived(data, length);
    }

    /** Handle connection state change. Delegates to PopupScreen. */
    protected void onConnectionStateChanged(int state) {

        // ReceiveThread sends event 1 on connect, 0 on failure and 3 when its loop ends.
        // handleTimeout acts only on 0 and 1.
        if(255 == phase)
            screen.handleTimeout(state);
    }


    protected void keyPressed(int key) {

        // Runs on the UI event thread, which also runs paint, while the timer and receive threads
        // change the same screen state.
        if(255 == phase)
            screen.handleKey(key);

    }

    // ====================================================================
    // Frame loop
    // ====================================================================

    /**
     * Main tick method. Called every interval (100ms).
     *
     * phase == 255 (ACTIVE):
     *   - Run PopupScreen timer checks (keepalive, timeout)
     *   - Repaint
     *
     * phase != 255 (INITIAL):
     *   - If frameCounter > 1: start the dialog with pending phase STATE_IDLE
     *   - Repaint
     *
     * Then increments the frame counter (wrapping after 20000).
     */
    public void tick() {
        // Until the dialog is active, tick only counts passes. frameCounter is 0 and then 1 on the
        // first two ticks, so the third tick calls startPhase, which sets phase to 255 and opens
        // the first connection.
        if(255 != phase) {
            if(1 < frameCounter)
                screen.startPhase(STATE_IDLE);
            repaint();
        } else {
            // Timer checks run before the repaint, so a state change caused by a timeout is drawn
            // in the same tick.
            screen.checkTimers();
            repaint();
        }
        frameCounter++;
        // The counter wraps to 0 after 20000. It matters only while phase is not 255.
        if(frameCounter > 20000)
            frameCounter = 0;
        setInterval(100);
    }

    public void paint(Graphics g) {

        // Outside the active dialog the canvas draws nothing.
        if(255 == phase)
            screen.paintScreen(g, screen.state);
    }

    // ====================================================================
    // Inner class: ServerCanvas.PopupScreen
    // Handles the pop-up dialog states, server handshake, protocol packet
    // handling, and rendering of notice/join/error dialogs.
    // ====================================================================

    class PopupScreen {

        /**
         * startPhase writes this value into the outer phase, and the outer callbacks compare phase
         * with the literal 255.
         */
        static final int STATE_ACTIVE = 255;

        // Dialog states
        static final byte STATE_CONNECT = 0;
        static final byte STATE_MENU = 1;
        static final byte STATE_INFO = 2;
        static final byte STATE_JOIN = 3;
        static final byte STATE_PROGRESS = 4;
        static final byte STATE_RESULT = 5;
        static final byte STATE_ERROR = 6;
        static final byte STATE_NOTICE = 7;
        static final byte STATE_EXPLAIN = 8;

        /**
         * Stays -1 until startPhase calls setState. After that it holds one of the dialog
         * constants below, and the outer onServerStatus reads it from the ReceiveThread.
         */
        protected int state = -1;
        /**
         * The value activatePending hands to the outer phase. tick passes STATE_IDLE, which is 0.
         */
        protected int pendingPhase = 0;
        /**
         * In STATE_INFO, 0 selects Yes and 1 selects No. In the text states it is the first
         * visible line, which handleKey can raise without limit and paintScreen clamps. As a byte
         * it runs from -128 to 127.
         */
        protected byte cursor = 0;
        /**
         * Set when the server sends a notice (STATE_MENU) or a join result (STATE_RESULT), or when
         * handleTimeout shows the empty notice. It makes the next setState(STATE_CONNECT) call
         * activatePending instead of reconnecting.
         */
        protected boolean hasResponse = false;

        static final int CMD_HELLO = 1;
        static final int CMD_REQUEST = 2;
        static final int CMD_ACK = 101;
        static final int CMD_REJECT = 102;
        static final int CMD_OK = 111;
        static final int CMD_DATA = 112;
        static final int CMD_INFO = 200;
        static final int CMD_PING = 252;
        /**
         * When true, paintScreen draws the full frame with top and bottom images. Otherwise it
         * only repaints the body rows.
         */
        protected boolean needsRedraw = false;
        /**
         * packetBuffer holds 64 ints, room for 128 outgoing bytes, and sendCommand and
         * buildLoginPacket both build from offset 0 in it. workBuffer holds 1024 ints, room for
         * 2048 bytes of the incoming packet being parsed.
         */
        int[] packetBuffer = new int[64];
        private int[] workBuffer = new int[1024];
        /**
         * clientId is sent as a length-prefixed field, and clientType as a 2-byte big-endian field
         * at the end of the ACK packet.
         */
        String clientId = "51";
        int clientType = 57;
        /**
         * lastStatusTime marks the last 5-second keepalive check, currentTime is the time
         * checkTimers sampled last, and lastActivityTime marks the last connect attempt or
         * received packet and starts the 50-second timeout. setState(STATE_CONNECT) zeroes all
         * three.
         */
        long lastStatusTime = 0L;
        long currentTime = 0L;
        long lastActivityTime = 0L;
        /**
         * setState sets requestSent to true before each deliberate disconnect, and connectServer
         * clears it. While it is true, handleTimeout(0) ignores failures and timeouts, so the read
         * failure caused by our own disconnect does not replace the dialog being shown.
         */
        boolean requestSent = false;
        /**
         * True from connectServer until the next setState. handleKey ignores every key in that
         * window.
         */
        boolean transitioning = false;


        /**
         * loadImages fills all image fields together and releaseImages drops them. paintScreen and
         * drawDialogFrame use them without null checks, so painting needs a successful load.
         */
        Image confirmImage = null;
        Image noImage = null;
        Image noDefocusImage = null;
        Image yesImage = null;
        Image yesDefocusImage = null;

        Image bodyImage = null;
        Image bottomImage = null;
        Image topImage = null;
        Image joinDoneImage = null;
        Image joinProgressImage = null;
        Image joinRejectImage = null;
        Image joinRequestImage = null;
        Image memberCheckImage = null;
        Image netErrorImage = null;

        Image textBoxImage = null;
        Image noticeBarImage = null;

        Image errorTitleImage = null;
        Image noticeTitleImage = null;
        Image explanTitleImage = null;

        protected void setPendingPhase(int phase) {
            pendingPhase = phase;
        }

        protected void startPhase(int phase) {
            // phase is set before setState so that callbacks from the ReceiveThread that setState
            // starts are already forwarded to this screen.
            ServerCanvas.this.phase = STATE_ACTIVE;
            setPendingPhase(phase);
            setState(STATE_CONNECT);
        }

        protected void activatePending() {
            // phase leaves 255 first, so the outer paint, key and packet callbacks stop reaching
            // this screen before its images are released. Setting requestSent before disconnect
            // makes handleTimeout ignore the resulting failure, clearing running ends the timer
            // loop, and control then goes to board.gameView.returnToCanvas(true).
            ServerCanvas.this.phase = pendingPhase;
            releaseImages();
            requestSent = true;
            ServerCanvas.this.disconnect();
            ServerCanvas.this.running = false;
            ServerCanvas.this.board.gameView.returnToCanvas(true);
        }

        /**
         * Set the screen state. Handles state transitions and cleanup.
         *
         * State transitions:
         *   STATE_CONNECT:  hasResponse=false → init session, load images, connect;
         *                   hasResponse=true  → activate pending phase
         *   STATE_PROGRESS: connect
         *   STATE_MENU, STATE_ERROR, STATE_EXPLAIN, STATE_INFO:
         *                   disconnect and reset the cursor
         *   STATE_JOIN, STATE_RESULT: disconnect
         */
        protected void setState(int newState) {
            // state is stored before the switch, so when the ReceiveThread started by
            // connectServer later calls onServerStatus, it picks the command for the new state.
            this.state = newState;
            switch(state) {
                case STATE_CONNECT:
                    // A zero lastStatusTime makes the first checkTimers pass after login send a
                    // keepalive at once. lastActivityTime is set again by connectServer in the
                    // fall-through below.
                    lastStatusTime = 0L;
                    currentTime = 0L;
                    lastActivityTime = 0L;

                    // A recorded response means the dialog is finished. The early return skips the
                    // redraw and transitioning updates below, since activatePending has already
                    // left the dialog.
                    if(true == hasResponse) {
                        // Server responded — activate the pending phase
                        activatePending();
                        return;
                    }

                    // First-time connection: create session, load images, connect
                    ServerCanvas.this.session = new ServerCanvas.SessionState();
                    // getBytes adds no zero byte, so findTerminator later returns the full length
                    // of the phone string.
                    ServerCanvas.this.session.phoneBytes = buildPhoneNumber().getBytes();
                    // There is no break after loadImages, so the first connection falls into the
                    // STATE_PROGRESS case and uses the same connectServer call.
                    loadImages();

                case STATE_PROGRESS:
                    connectServer();
                    break;

                // STATE_MENU and STATE_ERROR fall through into the STATE_EXPLAIN body, so they
                // also reset the scroll cursor to 0. The second disconnect only clears connected
                // again, because the fields are already null.
                case STATE_MENU:
                case STATE_ERROR:
                    requestSent = true;
                    ServerCanvas.this.disconnect();

                case STATE_EXPLAIN:
                    requestSent = true;
                    ServerCanvas.this.disconnect();
                    cursor = 0;
                    break;

                // cursor 0 preselects Yes in the join question.
                case STATE_INFO:
                    requestSent = true;
                    ServerCanvas.this.disconnect();
                    cursor = 0;
                    break;

                // STATE_JOIN and STATE_RESULT keep the cursor, since their screens have only a
                // confirm image.
                case STATE_JOIN:
                    requestSent = true;
                    ServerCanvas.this.disconnect();
                    break;

                case STATE_RESULT:
                    requestSent = true;
                    ServerCanvas.this.disconnect();
                    break;
                }
            // A state without a case, such as STATE_NOTICE, reaches only these two lines, so its
            // connection stays open.
            needsRedraw = true;
            transitioning = false;
        }

        public void connectServer() {
            // requestSent goes false, so a failed or timed-out attempt shows up through
            // handleTimeout(0) as an empty notice. lastActivityTime restarts the 50-second window.
            transitioning = true;
            lastActivityTime = System.currentTimeMillis();
            requestSent = false;
            // Every dialog connection goes to port 6800, not DEFAULT_PORT, at SECONDARY_HOST or,
            // when the system property m.SERVER is set, at that host.
            String host = System.getProperty("m.SERVER");
            ServerCanvas.this.connectAsync(null != host ? host : SECONDARY_HOST, 6800);
        }


        /**
         * Paint the dialog screen based on state.
         * Draws the dialog frame and the content for each state:
         *   STATE_CONNECT:  member check text
         *   STATE_MENU:     notice text box with title
         *   STATE_INFO:     join request with Yes/No buttons
         *   STATE_JOIN:     join rejected text
         *   STATE_PROGRESS: join in progress text
         *   STATE_RESULT:   join done text
         *   STATE_ERROR:    error text box with title
         *   STATE_NOTICE:   service failure text box
         *   STATE_EXPLAIN:  explanation text box with title
         */
        protected void paintScreen(Graphics g, int activeState) {

            Font font = g.getFont();
            int contentHeight = 0;
            int contentWidth = 0;
            byte i = 0;
            int visibleLines = 0;
            int textX = 0;
            int textY = 0;
            int charHeight = 0;
            int totalLines = 0;
            String displayText = "";
            String formattedText = "";


            // Frame height follows the canvas width: 80 below 176 pixels, 100 from 176 to 239, and
            // 107 at 240 or more. A 200-pixel-wide canvas therefore gets a 100-pixel body. The
            // horizontal placement comes from topImage's width.
            int frameHeight = 0;
            int frameWidth = 0;
            // Calculate frame dimensions based on screen width
            if(ServerCanvas.this.getWidth() < 176) {
                frameHeight = 80;
                frameWidth = 80;
            } else if(ServerCanvas.this.getWidth() < 240) {
                frameHeight = 100;
                frameWidth = 120;
            } else {
                frameHeight = 107;
                frameWidth = 164;
            }

            // The centre point is the anchor for every image and text box below, and anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            int midX = ServerCanvas.this.getWidth() / 2;
            int midY = ServerCanvas.this.getHeight() / 2;

            // Draw the whole dialog frame when marked dirty
            if(true == needsRedraw) {
                // A full redraw draws the top, the body rows and the bottom, then clears the flag
                // so later paints take the cheaper path.
                drawDialogFrame(g, frameHeight);
                needsRedraw = false;
            } else {
                // Clear content area on update
                int left = ServerCanvas.this.getWidth() / 2 - topImage.getWidth() / 2;
                // Only the body rows are painted over the old content, which keeps the top and
                // bottom images from the last full redraw. left uses topImage's width so the rows
                // line up with drawDialogFrame.
                int top = ServerCanvas.this.getHeight() / 2 - frameHeight / 2;
                for(int y = 0; y < frameHeight; y++)
                    g.drawImage(bodyImage, left, top++, 20);

            }
            // Prepare text content based on state
            switch(activeState) {

            case STATE_MENU:
                    // The server text is decoded from session.resultBytes, which must be set. The
                    // empty notice from handleTimeout, [0, 0], decodes to "" and so shows the
                    // fixed fallback text.
                    displayText = decodeText(session.resultBytes);
                    if(0 == displayText.length())
                        displayText = "\u6ca1\u6709\u901a\u544a\u4e8b\u9879";
                    break;

                case STATE_ERROR:
                    formattedText = decodeText(session.resultBytes);
                    // The error text is the server text followed by a fixed suffix.
                    displayText = (new StringBuffer()).append(formattedText).append("\u6309[\u786e\u8ba4]\u540e\u6e38\u620f\u505c\u6b62").toString();
                    break;

                case STATE_EXPLAIN:
                    displayText = decodeText(session.resultBytes);
                    if(0 == displayText.length())
                        displayText = "\u65e0\u4ecb\u7ecd\u6587";
                    break;

                case STATE_NOTICE:
                    // The notice text is fixed and does not come from the server.
                    displayText = "\u670d\u52a1\u969c\u788d.\u54a8\u8be2\u7535\u8bdd1234-5678";
                    break;
            }
            // Count wrapped text lines and clamp the scroll cursor
            switch(activeState) {

                case STATE_MENU:
                case STATE_ERROR:
                case STATE_EXPLAIN:
                case STATE_NOTICE:
                    // This counting loop must break lines exactly as drawWrappedText does, or the
                    // scroll range will not match what is drawn. contentWidth is the box width in
                    // widths of the reference character. With a 10-character width a 25-character
                    // line splits into 9, 9 and 7 characters, so 3 lines, while a line of exactly
                    // 10 stays whole.
                    int charWidth = font.stringWidth("\u554a");
                    contentWidth = textBoxImage.getWidth() / charWidth;
                    visibleLines = textBoxImage.getHeight() / font.getHeight();
                    int start = 0;
                    while(start < displayText.length()) {
                        int lineEnd = displayText.indexOf('\n', start);
                        if(-1 == lineEnd)
                            lineEnd = displayText.length();
                        String lineText;
                        if(contentWidth < lineEnd - start) {
                            lineText = displayText.substring(start, (start + contentWidth) - 1);
                            start = start + contentWidth - 1;
                        } else {
                            lineText = displayText.substring(start, lineEnd);
                            start = lineEnd + 1;
                        }
                        totalLines++;
                    }
                    // Clamps the scroll so the last page fills the box. With 12 lines, 5 visible
                    // and a cursor of 9, the cursor becomes 7. When the text is shorter than the
                    // box it resets to 0.
                    if(totalLines - visibleLines < cursor)
                        cursor = (byte)(totalLines - visibleLines);
                    if(totalLines - visibleLines < 0)
                        cursor = 0;
                    break;
            }

            // Paint state-specific content in the dialog body
            switch(activeState) {

                case STATE_PROGRESS:
                    g.drawImage(joinProgressImage, midX - joinProgressImage.getWidth() / 2, midY - joinProgressImage.getHeight() / 2, 20);
                    break;

                case STATE_JOIN:
                    g.drawImage(joinRejectImage, midX - joinRejectImage.getWidth() / 2, midY - frameHeight / 2, 20);
                    g.drawImage(confirmImage, midX - confirmImage.getWidth() / 2, (midY + frameHeight / 2) - confirmImage.getHeight(), 20);
                    break;

                case STATE_MENU:
                case STATE_ERROR:
                case STATE_EXPLAIN:
                case STATE_NOTICE:
                    g.drawImage(textBoxImage, midX - textBoxImage.getWidth() / 2, midY - textBoxImage.getHeight() / 2, 20);
                    drawWrappedText(g, displayText, midX - textBoxImage.getWidth() / 2, midY - textBoxImage.getHeight() / 2, textBoxImage.getWidth(), textBoxImage.getHeight(), cursor);
                    int scrollY;
                    // The bar moves in proportion to cursor over the scroll range. With a 60-pixel
                    // box, a 10-pixel bar, a cursor of 7 and a range of 7, scrollY is 50 and the
                    // bar sits at the bottom. A zero range is tested separately so the division
                    // never runs with a zero divisor.
                    if(totalLines - visibleLines == 0)
                        scrollY = 0;
                    else
                        scrollY = (cursor * (textBoxImage.getHeight() - noticeBarImage.getHeight())) / (totalLines - visibleLines);
                    if(0 <= scrollY)
                        g.drawImage(noticeBarImage, (midX + textBoxImage.getWidth() / 2) - noticeBarImage.getWidth() - 1, (midY - textBoxImage.getHeight() / 2) + scrollY, 20);
                    break;

                case STATE_INFO:
                    g.drawImage(joinRequestImage, midX - joinRequestImage.getWidth() / 2, midY - joinRequestImage.getHeight() / 2, 20);
                    // Both buttons are first drawn unfocused, 5 pixels either side of the centre,
                    // and then the focused image is drawn over whichever one cursor selects.
                    g.drawImage(yesDefocusImage, (midX - yesDefocusImage.getWidth()) - 5, midY, 20);
                    g.drawImage(noDefocusImage, midX + 5, midY, 20);
                    if(0 == cursor)
                        g.drawImage(yesImage, (midX - yesDefocusImage.getWidth()) - 5, midY, 20);
                    else
                        g.drawImage(noImage, midX + 5, midY, 20);
                    break;

                case STATE_CONNECT:
                    g.drawImage(memberCheckImage, midX - memberCheckImage.getWidth() / 2, midY - memberCheckImage.getHeight() / 2, 20);
                    break;

                case STATE_RESULT:
                    g.drawImage(joinDoneImage, midX - joinDoneImage.getWidth() / 2, midY - frameHeight / 2, 20);
                    g.drawImage(confirmImage, midX - confirmImage.getWidth() / 2, (midY + frameHeight / 2) - confirmImage.getHeight(), 20);
                    break;
            }

            switch(activeState) {
                case STATE_MENU:
                    // Titles sit 3 pixels above the body and the confirm button overlaps 2 pixels
                    // below it. STATE_NOTICE has no title and its button sits flush with the body.
                    g.drawImage(noticeTitleImage, midX - noticeTitleImage.getWidth() / 2, (midY - frameHeight / 2) - 3, 20);
                    g.drawImage(confirmImage, midX - confirmImage.getWidth() / 2, ((midY + frameHeight / 2) - confirmImage.getHeight()) + 2, 20);
                    break;

                case STATE_ERROR:
                    g.drawImage(errorTitleImage, midX - errorTitleImage.getWidth() / 2, (midY - frameHeight / 2) - 3, 20);
                    g.drawImage(confirmImage, midX - confirmImage.getWidth() / 2, ((midY + frameHeight / 2) - confirmImage.getHeight()) + 2, 20);
                    break;

                case STATE_NOTICE:
                    g.drawImage(confirmImage, midX - confirmImage.getWidth() / 2, (midY + frameHeight / 2) - confirmImage.getHeight(), 20);
                    break;

                case STATE_EXPLAIN:
                    g.drawImage(explanTitleImage, midX - explanTitleImage.getWidth() / 2, (midY - frameHeight / 2) - 3, 20);
                    g.drawImage(confirmImage, midX - confirmImage.getWidth() / 2, ((midY + frameHeight / 2) - confirmImage.getHeight()) + 2, 20);
                    break;
            }
        }

        /**
         * Unpack received bytes from socket into work buffer and process.
         * Converts byte array to int array (two bytes per int) for uniform
         * handling, then calls processPacket() to interpret the protocol.
         */
        private void unpackReceived(byte data[], int length) {
            // length is clamped to both the received array and the 2048 bytes workBuffer can hold.
            if(length > data.length)
                length = data.length;
            if(length > workBuffer.length * 2)
                length = workBuffer.length * 2;
            // An even index replaces the whole int with the byte shifted up, sign bits included.
            // An odd index keeps only bits 8 to 15 through the 0xff00 mask and adds the low byte.
            // Bytes 00 06 02 00 thus become 0x0006 and 0x0200, and an odd-length packet leaves its
            // last low half at 0.
            for(int i = 0; i < length; i++)
                if(i % 2 == 0)
                    workBuffer[i / 2] = data[i] << 8;
                else
                    workBuffer[i / 2] = workBuffer[i / 2] & 0xff00 | data[i] & 0xff;

            processPacket();
        }

        /** Limit a field length to the bytes left in the work buffer after the current offset. */
        private int fitToWorkBuffer(int length) {
            // Keeps offset + length at most 2047, so every byte unpackBytes reads lies inside the
            // 2048 packed bytes. At offset 5 the limit is 2042, so a 1-byte length of up to 255 is
            // never cut, while a 2-byte length can be.
            int available = workBuffer.length * 2 - session.writeOffset - 1;
            if(available < 0)
                available = 0;
            return length > available ? available : length;
        }

        /** Copy int array into work buffer and process it as a packet. */
        private void loadWords(int words[], int length) {
            // Copies the lower of the two array lengths, from the highest index down to 0. For
            // size 3 it writes indices 2, 1 and 0, then stops once the pre-decrement value reaches
            // 0.
            int size = workBuffer.length > words.length ? words.length : workBuffer.length;
            do
            {
                int i = size;
                size = i - 1;
                if(0 >= i)
                    break;
                workBuffer[size] = words[size];
            } while(true);
            processPacket();
        }

        /**
         * Parse received protocol packet and update state.
         * Byte 2 holds the command ID, followed by its data fields.
         * Commands:
         *   2 (CMD_REQUEST): result 0 → store text, STATE_MENU; else STATE_INFO
         *   102 (CMD_REJECT): result 0 → STATE_RESULT
         *   112 (CMD_DATA):  text with 2-byte length → STATE_EXPLAIN
         *   200 (CMD_INFO):  text with 1-byte length → STATE_ERROR
         *   252 (CMD_PING):  reply other than 111 → STATE_NOTICE
         */
        private void processPacket() {
            int result = 0;
            int byteValue = 0;
            // Any packet, even one with an unknown command, restarts the 50-second timeout.
            lastActivityTime = System.currentTimeMillis();
            // writeOffset is also the write position sendCommand uses. Starting at 2 skips the
            // length header, so the command is byte 2 and its fields begin at byte 3. A command
            // without a case changes nothing but the timestamp.
            session.writeOffset = 2;
            byteValue = readPackedByte(workBuffer, session.writeOffset);
            session.writeOffset++;
            switch(byteValue) {

                case CMD_REQUEST:
                        // Layout: length (2 bytes), 2, result, text length, text. For example 00
                        // 08 02 00 03 'a' 'b' 'c' has result 0 and length 3, and resultBytes
                        // becomes 'a' 'b' 'c' 0 0, read from offset 5.
                        result = readPackedByte(workBuffer, session.writeOffset);
                        session.writeOffset++;
                        if(0 == result) {
                            int dataLength = readPackedByte(workBuffer, session.writeOffset);
                            session.writeOffset++;
                            dataLength = fitToWorkBuffer(dataLength);
                            // Two spare bytes are added. unpackBytes writes its terminator at
                            // index dataLength, and decodeText can step 1 byte past a lead byte.
                            session.resultBytes = new byte[dataLength + 2];
                            for(int j = 0; j < dataLength + 2; j++)
                                session.resultBytes[j] = 0;
                            unpackBytes(workBuffer, session.writeOffset, session.resultBytes, dataLength);
                            session.writeOffset += 1 + readPackedByte(workBuffer, session.writeOffset);
                            hasResponse = true;
                            // hasResponse does not change this setState call, but it makes a later
                            // setState(STATE_CONNECT) finish the dialog. In STATE_MENU, FIRE calls
                            // activatePending directly.
                            setState(STATE_MENU);
                        } else {
                            // A non-zero result opens the Yes/No join question.
                            setState(STATE_INFO);
                        }
                        break;

                case CMD_REJECT:
                        // Result 0 records a response and shows the join-done screen. Any other
                        // result leaves the state as it is.
                        result = readPackedByte(workBuffer, session.writeOffset);
                        session.writeOffset++;
                        if(0 == result) {
                            hasResponse = true;
                            setState(STATE_RESULT);
                        }
                        break;

                    case CMD_DATA:
                        // Layout: length (2 bytes), 112, a 2-byte big-endian text length at bytes
                        // 3 and 4, then the text from byte 5. Bytes 01 05 there give 261.
                        int responseLength = readShortAt(workBuffer, session.writeOffset);
                        session.writeOffset += 2;
                        responseLength = fitToWorkBuffer(responseLength);
                        session.resultBytes = new byte[responseLength + 2];
                        for(int j = 0; j < responseLength + 2; j++)
                            session.resultBytes[j] = 0;

                        unpackBytes(workBuffer, session.writeOffset, session.resultBytes, responseLength);
                        session.writeOffset += 1 + readPackedByte(workBuffer, session.writeOffset);
                        setState(STATE_EXPLAIN);
                        break;

                    case CMD_INFO:
                        // Layout: length (2 bytes), 200, a 1-byte text length at byte 3, then the
                        // text from byte 4, shown as the error dialog.
                        int infoLength = readPackedByte(workBuffer, session.writeOffset);
                        session.writeOffset++;
                        infoLength = fitToWorkBuffer(infoLength);
                        session.resultBytes = new byte[infoLength + 2];
                        for(int j = 0; j < infoLength + 2; j++)
                            session.resultBytes[j] = 0;

                        unpackBytes(workBuffer, session.writeOffset, session.resultBytes, infoLength);
                        session.writeOffset += 1 + readPackedByte(workBuffer, session.writeOffset);
                        setState(STATE_ERROR);
                        break;

                    case CMD_PING:
                        // Byte 3 is compared with 111 (CMD_OK). A reply carrying 111, like the
                        // keepalive this client sends, leaves the state alone, and any other value
                        // switches to the fixed service notice.
                        result = readPackedByte(workBuffer, session.writeOffset);
                        if(111 != result)
                            setState(STATE_NOTICE);
                        break;
                }
        }

        /**
         * Pack and send a protocol packet over TCP.
         * Header: [size_hi, size_lo, command, 2, phone_len, phone..., id_len, id...]
         *
         * Commands:
         *   CMD_HELLO (1):   header with command 1
         *   CMD_REQUEST (2): header with command 101
         *   CMD_ACK (101):   header with command 101 plus the 2-byte client type
         *   CMD_OK (111):    4-byte packet [0, 4, 111, 2]
         *   CMD_PING (252):  4-byte keepalive [0, 4, 252, 111]
         */
        protected void sendCommand(int command) {
            // Every packet is built from offset 0 of packetBuffer. Its leading length counts the
            // whole packet, header included, which matches how ReceiveThread frames replies.
            // Commands without a case here, such as CMD_REJECT or CMD_DATA, send nothing.
            switch(command) {
            case CMD_HELLO:
                    session.writeOffset = 0;
                    // With a 10-byte phone and the 2-byte client id this is 5 + 10 + 1 + 2 = 18.
                    // The length sits at bytes 0 and 1, command 1 at byte 2, 2 at byte 3, the
                    // phone length at byte 4, the phone at bytes 5 to 14, the id length at byte 15
                    // and the id at bytes 16 and 17. The phone and id together must fit in 122
                    // bytes.
                    session.packetLength = 5 + findTerminator(session.phoneBytes) + 1 + findTerminator(clientId.getBytes());
                    writeShortAt(packetBuffer, session.writeOffset, session.packetLength);
                    session.writeOffset += 2;
                    writePackedByte(packetBuffer, session.writeOffset, CMD_HELLO);
                    session.writeOffset++;
                    writePackedByte(packetBuffer, session.writeOffset, 2);
                    session.writeOffset++;
                    writePackedByte(packetBuffer, session.writeOffset, findTerminator(session.phoneBytes));
                    session.writeOffset++;
                    packBytes(packetBuffer, session.writeOffset, session.phoneBytes, findTerminator(session.phoneBytes));
                    session.writeOffset += findTerminator(session.phoneBytes);
                    writePackedByte(packetBuffer, session.writeOffset, findTerminator(clientId.getBytes()));
                    session.writeOffset++;
                    packBytes(packetBuffer, session.writeOffset, clientId.getBytes(), findTerminator(clientId.getBytes()));
                    session.writeOffset += findTerminator(clientId.getBytes());
                    sendWords(packetBuffer, session.packetLength);
                    break;

                case CMD_OK:
                    session.writeOffset = 0;
                    // Four bytes: 00 04 6F 02, that is 111 followed by 2.
                    session.packetLength = 4;
                    writeShortAt(packetBuffer, session.writeOffset, session.packetLength);
                    session.writeOffset += 2;
                    writePackedByte(packetBuffer, session.writeOffset, CMD_OK);
                    session.writeOffset++;
                    writePackedByte(packetBuffer, session.writeOffset, 2);
                    session.writeOffset++;
                    sendWords(packetBuffer, session.packetLength);
                    break;

                case CMD_ACK:
                    session.writeOffset = 0;
                    session.packetLength = 5 + findTerminator(session.phoneBytes) + 1 + findTerminator(clientId.getBytes());
                    // Two more bytes carry clientType at the end. With a 10-byte phone the packet
                    // is 20 bytes and ends 00 39 for the value 57, so the phone and id together
                    // must fit in 120 bytes.
                    session.packetLength += 2;
                    writeShortAt(packetBuffer, session.writeOffset, session.packetLength);
                    session.writeOffset += 2;
                    writePackedByte(packetBuffer, session.writeOffset, CMD_ACK);
                    session.writeOffset++;
                    writePackedByte(packetBuffer, session.writeOffset, 2);
                    session.writeOffset++;
                    writePackedByte(packetBuffer, session.writeOffset, findTerminator(session.phoneBytes));
                    session.writeOffset++;
                    packBytes(packetBuffer, session.writeOffset, session.phoneBytes, findTerminator(session.phoneBytes));
                    session.writeOffset += findTerminator(session.phoneBytes);
                    writePackedByte(packetBuffer, session.writeOffset, findTerminator(clientId.getBytes()));
                    session.writeOffset++;
                    packBytes(packetBuffer, session.writeOffset, clientId.getBytes(), findTerminator(clientId.getBytes()));
                    session.writeOffset += findTerminator(clientId.getBytes());
                    writeShortAt(packetBuffer, session.writeOffset, clientType);
                    session.writeOffset += 2;
                    sendWords(packetBuffer, session.packetLength);
                    break;


                case CMD_PING:
                    session.writeOffset = 0;
                    // Four bytes: 00 04 FC 6F, that is 252 followed by 111. A reply to it is
                    // checked against 111 in processPacket.
                    session.packetLength = 4;
                    writeShortAt(packetBuffer, session.writeOffset, session.packetLength);
                    session.writeOffset += 2;
                    writePackedByte(packetBuffer, session.writeOffset, CMD_PING);
                    session.writeOffset++;
                    writePackedByte(packetBuffer, session.writeOffset, CMD_OK);
                    session.writeOffset++;
                    sendWords(packetBuffer, session.packetLength);
                    break;

                case CMD_REQUEST:
                    session.writeOffset = 0;
                    // Same layout as CMD_HELLO but with command byte 101. It differs from CMD_ACK
                    // only in lacking the trailing client type.
                    session.packetLength = 5 + findTerminator(session.phoneBytes) + 1 + findTerminator(clientId.getBytes());
                    writeShortAt(packetBuffer, session.writeOffset, session.packetLength);
                    session.writeOffset += 2;
                    writePackedByte(packetBuffer, session.writeOffset, CMD_ACK);
                    session.writeOffset++;
                    writePackedByte(packetBuffer, session.writeOffset, 2);
                    session.writeOffset++;
                    writePackedByte(packetBuffer, session.writeOffset, findTerminator(session.phoneBytes));
                    session.writeOffset++;
                    packBytes(packetBuffer, session.writeOffset, session.phoneBytes, findTerminator(session.phoneBytes));
                    session.writeOffset += findTerminator(session.phoneBytes);
                    writePackedByte(packetBuffer, session.writeOffset, findTerminator(clientId.getBytes()));
                    session.writeOffset++;
                    packBytes(packetBuffer, session.writeOffset, clientId.getBytes(), findTerminator(clientId.getBytes()));
                    session.writeOffset += findTerminator(clientId.getBytes());
                    sendWords(packetBuffer, session.packetLength);
                    break;
            }
        }

        /**
         * Handle keyboard input based on current state. Ignored while connecting.
         *
         * Key actions by state (FIRE is game action 8):
         *   STATE_MENU:     -1/-2 scroll; FIRE releases images and activates the pending phase
         *   STATE_INFO:     -3/-4 select Yes/No, 42 reconnects; FIRE goes to STATE_PROGRESS or STATE_JOIN
         *   STATE_JOIN:     FIRE disconnects and quits
         *   STATE_RESULT:   FIRE reconnects
         *   STATE_ERROR:    -1/-2 scroll; FIRE disconnects and quits
         *   STATE_NOTICE:   FIRE disconnects and quits
         *   STATE_EXPLAIN:  -1/-2 scroll; -7 or FIRE goes to STATE_INFO
         */
        private void handleKey(int keyCode) {

            // Keys are ignored while a connection started by connectServer has not yet led to a
            // setState.
            if(true == transitioning)
                return;
            int gameAction = ServerCanvas.this.getGameAction(keyCode);
            // Prints the current state to standard output on every key that gets past the guard.
            System.out.println((new StringBuffer()).append("BP_Status ======> ").append(state).toString());
            // Each case looks at the raw key code for scrolling and selection, and at the game
            // action for FIRE (8). Scrolling down only increments cursor here. The next
            // paintScreen pulls it back to the last page.
            switch(state) {

                case STATE_ERROR:
                    switch(keyCode) {
                        case -2:
                            cursor++;
                            break;

                        case -1:
                            if(0 < cursor)
                                cursor--;
                            break;
                    }
                    switch(gameAction) {
                        case 8:
                            // Closes the socket before ending the MIDlet.
                            ServerCanvas.this.disconnect();
                            ServerCanvas.this.quit();
                            break;
                    }
                break;

                case STATE_NOTICE:
                    switch(gameAction) {
                        case 8:
                            ServerCanvas.this.disconnect();
                            ServerCanvas.this.quit();
                        break;
                    }
                    break;

                case STATE_MENU:
                    switch(keyCode) {

                        case -1:
                            if(0 < cursor)
                                 cursor--;
                            break;
                        case -2:
                            cursor++;
                        break;
                    }

                    switch(gameAction) {
                        case 8:
                            // Finishes the dialog and hands control back through activatePending.
                            releaseImages();
                            ServerCanvas.this.disconnect();
                            activatePending();
                            break;
                    }
                    break;

                case STATE_JOIN:
                    switch(gameAction) {
                        case 8:
                            ServerCanvas.this.disconnect();
                            ServerCanvas.this.quit();
                            break;
                    }
                    break;

                case STATE_INFO:
                    switch(keyCode) {
                        // These key codes set cursor directly, 0 for Yes and 1 for No.
                        case -3:
                            cursor = 0;
                            break;

                        case -4:
                            cursor = 1;
                            break;

                        // Reconnects without changing state, so once logged in, onServerStatus
                        // sends OK for STATE_INFO.
                        case 42:
                            connectServer();
                            break;
                    }

                    switch(gameAction) {
                        case 8:
                            // Yes enters STATE_PROGRESS, which connects again and then has
                            // onServerStatus send ACK with the client type. No enters STATE_JOIN,
                            // which disconnects and shows the reject screen, where FIRE quits.
                            if(0 == cursor)
                                setState(STATE_PROGRESS);
                            else if(1 == cursor)
                                setState(STATE_JOIN);
                        break;
                    }
                    break;

                case STATE_RESULT:
                    switch(gameAction) {
                        case 8:
                            // Reconnects while the state stays STATE_RESULT, so onServerStatus
                            // sends HELLO after login, and the reply can then lead to the notice
                            // screen.
                            connectServer();
                            break;
                    }
                    break;

                case STATE_EXPLAIN:
                    switch(keyCode) {
                        // setState(STATE_INFO) disconnects and resets the choice to Yes.
                        case -7:
                            setState(STATE_INFO);
                            break;

                        case -2:
                            cursor++;
                            break;
                        case -1:
                            if(0 < cursor)
                                cursor--;
                        break;
                    }
                    switch(gameAction) {
                        case 8:
                            setState(STATE_INFO);
                            break;
                    }
                    break;
            }
        }

        /** Release all image references to free memory. */
        protected void releaseImages() {
            // Nulling the fields lets the images be collected. Nothing may paint the dialog
            // afterwards, which is why activatePending moves phase off 255 before calling this.
            confirmImage = null;
            noImage = null;
            noDefocusImage = null;
            yesImage = null;
            yesDefocusImage = null;

            bodyImage = null;
            bottomImage = null;
            topImage = null;
            joinDoneImage = null;
            joinProgressImage = null;
            joinRejectImage = null;
            joinRequestImage = null;
            memberCheckImage = null;
            netErrorImage = null;

            textBoxImage = null;
            noticeBarImage = null;

            errorTitleImage = null;
            noticeTitleImage = null;
            explanTitleImage = null;
        }

        /** Load all dialog images from the /img/kr/ resource directory. */
        protected void loadImages() {
            try {
                // Images load in order. On the first failure, images already loaded stay set, the
                // rest stay as they were, and the dialog switches to STATE_ERROR (6).
                confirmImage = Image.createImage("/img/kr/BP_Button_Conform.PNG");
                noImage = Image.createImage("/img/kr/BP_Button_No.PNG");
                noDefocusImage = Image.createImage("/img/kr/BP_Button_No_defocus.PNG");
                yesImage = Image.createImage("/img/kr/BP_Button_Yes.PNG");
                yesDefocusImage = Image.createImage("/img/kr/BP_Button_Yes_defocus.PNG");

                bodyImage = Image.createImage("/img/kr/BP_Dialog_Body.PNG");
                bottomImage = Image.createImage("/img/kr/BP_Dialog_Bottom.PNG");
                topImage = Image.createImage("/img/kr/BP_Dialog_Top.PNG");
                joinDoneImage = Image.createImage("/img/kr/BP_Join_Done_Text.PNG");
                joinProgressImage = Image.createImage("/img/kr/BP_Join_Progress_Text.PNG");
                joinRejectImage = Image.createImage("/img/kr/BP_Join_Reject_Text.PNG");
                joinRequestImage = Image.createImage("/img/kr/BP_Join_Request_Text.PNG");
                memberCheckImage = Image.createImage("/img/kr/BP_Member_Check_Text.PNG");
                netErrorImage = Image.createImage("/img/kr/BP_Error_NetConnect.PNG");

                textBoxImage = Image.createImage("/img/kr/BP_Text_Box.PNG");
                noticeBarImage = Image.createImage("/img/kr/BP_Notice_Bar.PNG");

                errorTitleImage = Image.createImage("/img/kr/BP_Error_Title.PNG");
                noticeTitleImage = Image.createImage("/img/kr/BP_Notice_Title.PNG");
                explanTitleImage = Image.createImage("/img/kr/BP_Explan_Title.PNG");
            }
            catch(Exception e) {
                setState(6);
            }
        }

        /** Draw the dialog frame (top + body + bottom images). */
        protected void drawDialogFrame(Graphics g, int bodyH) {
            int midX = ServerCanvas.this.getWidth() / 2;
            int midY = ServerCanvas.this.getHeight() / 2;
            // The frame is centred on the canvas. The top image goes directly above the body, the
            // body image is drawn bodyH times one pixel lower each time, and the bottom image goes
            // directly below. On a 240-pixel-wide canvas with a 164-pixel top image, x is 38.
            int x = midX - topImage.getWidth() / 2;
            int y = midY - bodyH / 2;
            g.drawImage(topImage, x, y - topImage.getHeight(), 20);
            for(int i = 0; i < bodyH; i++)
                g.drawImage(bodyImage, x, y++, 20);

            g.drawImage(bottomImage, x, y, 20);
        }

        /**
         * Render wrapped text inside the given box, clipped to it.
         * Lines break at '\n' or at the box width, and the text is shifted up
         * by scrollAmount lines. Returns the number of lines drawn.
         */
        protected int drawWrappedText(Graphics g, String text, int x, int y, int width, int boxHeight, int scrollAmount) {
            int totalChars = 0;
            int totalLines = 0 ;
            Font f = g.getFont();
            int lineChars = 0;
            int charHeight = 0;
            // maxChars is the box width measured in widths of the reference character, with a
            // floor of 1.
            int maxChars = width / f.charWidth('\u554a');
            int linesDrawn = 0;
            if(0 == maxChars)
                maxChars = 1;
            int charIndex = 0;
            int textIndex = 0;
            g.setColor(0, 0, 0);
            // Clipping to the box cuts off lines scrolled above it and lines that run past its
            // bottom, although every line is still drawn.
            g.setClip(x, y, width, boxHeight);
            // Shifts the first line up by the scroll amount. With y = 100, a scroll of 2 and a
            // 15-pixel font, drawing starts at 71, so the first two lines fall outside the clip.
            y = (y + 1) - scrollAmount * f.getHeight();
            while(textIndex < text.length())
            {
                int newlineIndex = text.indexOf('\n', textIndex);
                if(-1 == newlineIndex)
                    newlineIndex = text.length();
                String line;
                if(maxChars < newlineIndex - textIndex)
                {
                    // A line longer than maxChars gives maxChars - 1 characters per row, the same
                    // rule paintScreen uses to count lines.
                    line = text.substring(textIndex, (textIndex + maxChars) - 1);
                    textIndex += maxChars - 1;
                } else {
                    line = text.substring(textIndex, newlineIndex);
                    textIndex = newlineIndex + 1;
                }
                g.drawString(line, x + 2, y, 20);

                y += f.getHeight();
                linesDrawn++;
            }
            // Restores the full-canvas clip so the scroll bar and titles drawn afterwards are not
            // cut to the text box.
            g.setClip(0, 0, ServerCanvas.this.getWidth(), ServerCanvas.this.getHeight());
            return linesDrawn;
        }

        /**
         * Check timer-based events: keepalive and connection timeout.
         * Sends PING every 5s if connected. If no activity for 50s, handles timeout.
         */
        protected void checkTimers() {
            currentTime = System.currentTimeMillis();
            // At most one keepalive goes out per 5 seconds, and lastStatusTime is updated even
            // when none is sent.
            if(currentTime - lastStatusTime > 5000L) {
                lastStatusTime = currentTime;
                // When not connected, this return also skips the 50-second check on that pass.
                if(false == session.connected)
                    return;
                if(0 <= state)
                    sendCommand(CMD_PING);
            }
            // After 50 seconds without a connect attempt or received packet, this reports event 0,
            // which handleTimeout ignores while requestSent is true.
            if(currentTime - lastActivityTime > 50000L)
                handleTimeout(0);
        }

        /**
         * Decode raw bytes into displayable text.
         * Bytes with the high bit set skip ahead as multi-byte characters,
         * CR/LF split lines, and a zero byte ends the text.
         */
        protected String decodeText(byte data[]) {
            // For example, bytes 'a' 'b' CR LF 'c' 'd' 0 give "ab\ncd". The CR closes "ab", the LF
            // leaves an empty segment, and the zero closes "cd".
            String accumulated = "";
            String line = "";
            int charIndex = 0;
            int lineStart = 0;
            int lineEnd = data.length;
            for(int i = 0; i < data.length; i++) {
                // A byte with the high bit set starts a two-byte character, and the index steps to
                // its second byte, which is never CR, LF or zero. A character at the very end can
                // run the index past the array; resultBytes carries two spare zero bytes for this.
                if(0 < (0x80 & data[i]))
                    i++;
                if(13 == data[i] || 10 == data[i]) {
                    // Segments of 0 or 1 bytes are dropped, so the empty piece between CR and LF
                    // adds no blank line. A one-byte line is dropped as well.
                    if(1 < i - lineStart) {
                        line = new String(data, lineStart, i - lineStart);
                        line = (new StringBuffer()).append(line).append('\n').toString();
                        accumulated = (new StringBuffer()).append(accumulated).append(line).toString();
                    }
                    lineStart = i + 1;
                } else {
                    // A zero byte ends the text, and whatever lies between the last line break and
                    // the zero is appended without a newline.
                    if(0 == data[i]) {
                        line = new String(data, lineStart, i - lineStart);
                        accumulated = (new StringBuffer()).append(accumulated).append(line).toString();
                        return accumulated;
                    }
                }
            }
            // Reached only if no zero byte is found. Then only lines closed by CR or LF are
            // returned.
            return accumulated;
        }

        /**
         * Handle connection events.
         *   0: timeout or failure; unless a request is pending, shows an
         *      empty notice (STATE_MENU) and marks a response
         *   1: connected; sets the login host and port and sends the login packet
         */
        protected void handleTimeout(int timeState) {
            switch(timeState) {

                // Dialog constants serve as event codes here: 0 (STATE_CONNECT) means failure or
                // timeout and 1 (STATE_MENU) means the socket opened.
                case STATE_CONNECT:

                    if(true == requestSent)
                        break;
                    // [0, 0] decodes to an empty string, so the notice screen shows its fixed
                    // fallback text. Setting hasResponse makes FIRE finish the dialog.
                    session.resultBytes = new byte[2];
                    session.resultBytes[0] = 0;
                    hasResponse = true;
                    setState(STATE_MENU);
                    break;

                case STATE_MENU:
                        // Sets the host bytes and port that buildLoginPacket writes into the login
                        // packet. Since getBytes adds no zero byte, the whole literal is packed.
                        session.hostBytes = "203.0.113.85 ".getBytes();
                        session.port = 30603;
                        // Runs on the ReceiveThread right after the socket opens, before the
                        // reader waits for the 43-byte reply.
                        buildLoginPacket();
                        break;
            }
        }


        /**
         * Build and send the 42-byte login packet, ending with a checksum
         * over bytes 4..40.
         */
        void buildLoginPacket() {
            // Clears all 128 bytes so that fields shorter than their slots are padded with zeros.
            session.loopIndex = 0;
            while(session.loopIndex < 64) {
                packetBuffer[session.loopIndex] = 0;
                session.loopIndex ++;
            }
            session.packetLength = 42;

            // Bytes 0 to 11 are a fixed header.
            writePackedByte(packetBuffer, 0, 0x49);
            writePackedByte(packetBuffer, 1, 0x4a);
            writePackedByte(packetBuffer, 2, 0x25);
            writePackedByte(packetBuffer, 3, 0);
            writePackedByte(packetBuffer, 4, 0xc);
            writePackedByte(packetBuffer, 5, 1);
            writePackedByte(packetBuffer, 6, 0);
            writePackedByte(packetBuffer, 7, 0);
            writePackedByte(packetBuffer, 8, 0x2e);
            writePackedByte(packetBuffer, 9, 0x70);
            writePackedByte(packetBuffer, 10, 1);
            writePackedByte(packetBuffer, 11, 0);

            // Clears the phone slot, bytes 12 to 22, before the phone is copied in.
            session.loopIndex = 0;
            while(session.loopIndex < 11) {
                writePackedByte(packetBuffer, 12 + session.loopIndex, 0);
                session.loopIndex ++;
            }

            // The phone goes in an 11-byte slot before the host at byte 23, and the host has 15
            // bytes before the port at byte 38. The host is written second, so it wins wherever
            // the two overlap.
            packBytes(packetBuffer, 12, session.phoneBytes, findTerminator(session.phoneBytes));
            packBytes(packetBuffer, 23, session.hostBytes, findTerminator(session.hostBytes));

            // The port is stored little-endian. A value of 0x1234 puts 0x34 at byte 38 and 0x12 at
            // byte 39.
            writePackedByte(packetBuffer, 38, 0xff & session.port);
            writePackedByte(packetBuffer, 39, session.port >> 8);
            writePackedByte(packetBuffer, 40, 0x30);

            // The checksum sums the 37 bytes from 4 through 40, and byte 41 keeps its low 8 bits,
            // so a sum of 0x1A3 stores 0xA3. The packet is 42 bytes, 0 to 41.
            session.checksum = 0;
            session.loopIndex = 4;
            while(session.loopIndex < 41) {
                session.checksum = session.checksum + readPackedByte(packetBuffer, session.loopIndex);
                session.loopIndex ++;
            }

            writePackedByte(packetBuffer, 41, 0xff & session.checksum);
            sendWords(packetBuffer, session.packetLength);
        }

        void resetState() {
        }

        public void markDirty() {
            // The next paint redraws the whole frame.
            this.needsRedraw = true;
        }
    }

    /**
     * Each connection attempt gets its own reader thread. It opens the socket, sends the login
     * packet through event 1 and waits for a 43-byte reply. After that it reads length-framed
     * packets, sleeping 200 ms per pass, until input becomes null or a read fails.
     */
    static class ReceiveThread extends Thread {
        private byte buffer[];
        /**
         * headerRead is false while the 2-byte length is read and true while the body is read.
         * remaining counts the bytes still missing and offset is where the next byte goes.
         */
        private boolean headerRead;
        private int remaining;
        private int offset;
        String host;
        int port;
        private final ServerCanvas server;

        public ReceiveThread(ServerCanvas canvas, String host, int port) {
            server = canvas;
            headerRead = false;
            remaining = 0;
            offset = 0;
            this.host = null;
            this.port = 0;
            this.host = host;
            this.port = port;
        }

        public void run() {

            int readResult = 0;
            // If the socket does not open, event 0 follows, and unless requestSent is true the
            // dialog shows the empty notice.
            if(server.openConnection(host, port)) {

                headerRead = false;
                // Event 1 makes handleTimeout send the login packet on this thread before any
                // read.
                server.onConnectionStateChanged(ServerCanvas.PopupScreen.STATE_MENU);
                try
                {
                    // closeConnection ends this loop by nulling input. A normal exit reports event
                    // 3, which handleTimeout ignores.
                    while(server.input != null)
                    {
                        if(server.session.connected)
                        {
                            // Once logged in, the thread reads frames. A fresh 2-byte buffer is
                            // allocated whenever the previous frame has been delivered.
                            if(remaining <= 0) {
                                remaining = 2;
                                offset = 0;
                                buffer = new byte[remaining];
                            }
                            // read blocks until at least one byte arrives. A partial read is
                            // continued on the next pass from offset.
                            readResult = server.input.read(buffer, offset, remaining);
                            try {
                                Thread.yield();
                            }
                            catch(Exception e) {
                            }
                            if(readResult > 0) {
                                remaining -= readResult;
                                offset += readResult;
                                if(remaining <= 0)
                                {
                                    if(headerRead)
                                    {
                                        headerRead = false;
                                        server.onPacketReceived(buffer, offset);
                                        remaining = 0;
                                    } else {
                                        headerRead = true;
                                        // The header gives the total frame size, header included.
                                        // For 00 06 the buffer becomes 6 bytes, the header is
                                        // copied back into bytes 0 and 1, and 4 more bytes are
                                        // read from offset 2. A value below 2 cannot hold the
                                        // header, so writing buffer[0] throws and the outer catch
                                        // closes the connection.
                                        remaining = buffer[0] << 8 & 0xff00 | buffer[1] & 0xff;
                                        buffer = new byte[remaining];
                                        buffer[0] = (byte)(remaining >> 8 & 0xff);
                                        buffer[1] = (byte)(remaining & 0xff);
                                        remaining -= 2;
                                        offset = 2;
                                    }
                                }
                            }
                        } else {
                            // Before login completes, the thread reads one 43-byte reply and tests
                            // byte 4 against 48. A match marks the session connected and sends the
                            // command for the current state. Anything else closes the connection.
                            buffer = new byte[43];
                            server.input.read(buffer, 0, 43);
                            try
                            {
                                Thread.yield();
                            }
                            catch(Exception e) {
                            }
                            if(server.getByteAt(buffer, 4) == 48) {
                                server.session.connected = true;
                                server.onServerStatus();
                            } else {
                                server.onDisconnected();
                            }
                        }
                        // The 200 ms pause limits how often the thread polls, even while a frame
                        // is only partly read.
                        Thread.sleep(200L);
                    }
                    server.onConnectionStateChanged(3);
                } catch(Exception e) {
                    server.closeConnection();
                    server.onConnectionStateChanged(0);
                }
            } else {
                server.closeConnection();
                server.onConnectionStateChanged(0);
            }
        }
    }

    /**
     * Per-connection data shared by the timer, receive and UI threads. A new instance is made each
     * time the dialog enters STATE_CONNECT without a response.
     */
    class SessionState {

        /**
         * buildLoginPacket uses loopIndex as its loop counter and checksum as its running sum.
         */
        int loopIndex;
        int recvCount;
        int checksum;
        /**
         * hostBytes and port feed the login packet. phoneBytes is replaced by the built phone
         * string in setState.
         */
        byte hostBytes[];
        int port;
        byte phoneBytes[];
        byte extraBytes[];
        int flags;
        /**
         * packetLength is the size of the packet sendCommand or buildLoginPacket is sending.
         * writeOffset is the byte cursor for both building outgoing packets and parsing incoming
         * ones.
         */
        int packetLength;
        int writeOffset;
        int position;
        /**
         * resultBytes holds the server text for the notice, explanation and error screens,
         * zero-terminated with one spare byte.
         */
        byte resultBytes[];
        /**
         * Set by ReceiveThread once the login reply passes its check and cleared by
         * closeConnection. It decides whether keepalives go out and whether the reader expects
         * framed packets.
         */
        boolean connected;

        SessionState() {
            // These 100-byte arrays are placeholders until setState and handleTimeout replace them
            // with getBytes results.
            hostBytes = new byte[100];
            phoneBytes = new byte[100];
            extraBytes = new byte[100];
            resultBytes = null;
            loopIndex = 0;
            recvCount = 0;
            checksum = 0;
            port = 0;
            flags = 0;
            packetLength = 0;
            writeOffset = 0;

            position = 0;
            connected = false;
        }
    }
}
