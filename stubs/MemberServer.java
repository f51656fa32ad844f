import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * MemberServer: a STAND-IN for the carrier's membership server that ServerCanvas (the membership
 * dialog) talks to. It is not the real service and signs no one up: it lets the dialog be tried
 * and tested on this machine. It listens on 127.0.0.1, TCP port 6800, and speaks the server side
 * of the protocol in ../shared/PROTOCOL.md:
 * - checks the 42-byte login block ("IJ", 0x25, checksum) and answers 43 bytes, byte 4 = '0';
 * - then answers framed commands (u16 length counting itself, u8 command, payload):
 *   HELLO (01): "not a member" (02 01) for every phone, or the notice (02 00 text) for a phone
 *   that a test made a member with addMember; OK (6F, '*' on the join offer): the explanation
 *   (70 text); ACK (65, a join request): refused with an error text (C8 text); PING (FC): FC 6F.
 *
 * Start (Java 11+): java stubs/MemberServer.java
 * The client is pointed at it with -Dm.SERVER=127.0.0.1 (see README.md).
 */
public class MemberServer implements Runnable {
    public static final int PORT = 6800;

    // Texts go out in the default charset, as the client decodes them; a line ends with '\n'.
    /** Notice for a member: "Notice from the stand-in membership server: you are a member." */
    static final String NOTICE = "替代会员服务器通知:\n您已是会员.";
    /** Explanation: "A stand-in server, not the carrier's service: it cannot sign anyone up." */
    static final String EXPLANATION = "会员说明:\n这是替代服务器,不是运营商的服务,不能办理入会.";
    /** Join refusal: "The stand-in server cannot sign you up." */
    static final String REFUSAL = "替代服务器不能办理入会.\n";

    private static final Hashtable<String, String> members = new Hashtable<String, String>();
    private static ServerSocket listener;
    private final Socket socket;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("MemberServer (stand-in, not the real service) on 127.0.0.1:" + PORT);
    }

    /** Makes a phone a member. Only a test calls this (in the test's own JVM). */
    public static void addMember(String phone) {
        members.put(phone, phone);
    }

    public static synchronized void start() throws IOException {
        if (listener != null)
            return;
        final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        listener = server;
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true)
                        new Thread(new MemberServer(server.accept())).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
    }

    public static synchronized void stop() throws IOException {
        if (listener != null)
            listener.close();
        listener = null;
    }

    MemberServer(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] login = new byte[42];
            in.readFully(login);
            int sum = 0;
            for (int i = 4; i < 41; i++)
                sum += login[i] & 0xff;
            byte[] reply = new byte[43];
            reply[0] = 'I';
            reply[1] = 'J';
            boolean ok = login[0] == 'I' && login[1] == 'J' && login[2] == 0x25 && (sum & 0xff) == (login[41] & 0xff);
            reply[4] = (byte) (ok ? '0' : '1');
            out.write(reply);
            out.flush();
            while (ok) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet, 2, packet.length - 2);
                int command = packet[2] & 0xff;
                if (command == 0xFC) {
                    out.write(new byte[] { 0, 4, (byte) 0xFC, 0x6F });
                } else if (command == 0x01) {
                    String phone = new String(packet, 5, packet[4]);
                    if (members.containsKey(phone))
                        out.write(frame(0x02, 0, 1, NOTICE));
                    else
                        out.write(new byte[] { 0, 4, 0x02, 0x01 });
                } else if (command == 0x6F) {
                    out.write(frame(0x70, -1, 2, EXPLANATION));
                } else if (command == 0x65) {
                    out.write(frame(0xC8, -1, 1, REFUSAL));
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client closes the socket once it has its answer
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** len16, command, the result byte (none if -1), the text length in lenBytes bytes, text. */
    static byte[] frame(int command, int result, int lenBytes, String text) {
        byte[] data = text.getBytes();
        int head = 3 + (result < 0 ? 0 : 1) + lenBytes;
        byte[] f = new byte[head + data.length];
        f[0] = (byte) (f.length >> 8);
        f[1] = (byte) f.length;
        f[2] = (byte) command;
        if (result >= 0)
            f[3] = (byte) result;
        if (lenBytes == 2)
            f[head - 2] = (byte) (data.length >> 8);
        f[head - 1] = (byte) data.length;
        System.arraycopy(data, 0, f, head, data.length);
        return f;
    }
}
