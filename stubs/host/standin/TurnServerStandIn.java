package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RTC turn servers and the net detect server. Each turn server is a loopback
 * TCP listener that a probe reaches. The detect server, a route of an HttpStandIn, gives an app
 * key the first turn server to probe (code 414 without an app key).
 */
public class TurnServerStandIn {
    public static final String DETECT_PATH = "/nrtc/detect.action";

    private final HttpStandIn http;
    private final List<ServerSocket> servers = new ArrayList<>();

    public TurnServerStandIn(HttpStandIn http, int count) throws IOException {
        this.http = http;
        for (int i = 0; i < count; i++) {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            servers.add(server);
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        socket.close();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }, "turn-standin");
            acceptor.setDaemon(true);
            acceptor.start();
        }
        http.route(DETECT_PATH, request -> new HttpStandIn.Response(200, (request.param("appkey") == null
                ? new JSONObject().put("code", 414)
                : new JSONObject().put("code", 200).put("turnaddrs", new JSONArray().put(address(0)))).toString()));
    }

    /** "host:port" of turn server i. */
    public String address(int i) {
        return "127.0.0.1:" + servers.get(i).getLocalPort();
    }

    public String detectUrl() {
        return http.url(DETECT_PATH);
    }

    public void stop() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }
}
