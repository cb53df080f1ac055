// Stand-in for the game's server, for running and trying the client on this machine. It is not
// the real server: it speaks the client's packet framing (short opcode, int length, payload) on
// TCP and logs every packet it reads.
// Run: java stubs/StandInServer.java [gamePort]
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 28000;
        ServerSocket server = new ServerSocket(port);
        log("game server listening on port " + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    static void serve(Socket socket) {
        log("client connected from " + socket.getRemoteSocketAddress());
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int opcode = in.readShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                log("packet " + opcode + " (" + payload.length + " bytes)");
            }
        } catch (IOException e) {
            log("client gone: " + e);
        }
    }
}
