package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RTC turn servers and the net detect server. Each turn server is a loopback UDP
 * socket that echoes a probe to its sender, or drops it while the test has cut the servers off.
 * The detect server, a route of an HttpStandIn, gives an app key the first turn server to probe
 * (code 414 without an app key).
 */
public class TurnServerStandIn {
    public static final String DETECT_PATH = "/nrtc/detect.action";

    private final HttpStandIn http;
    private final List<DatagramSocket> servers = new ArrayList<>();
    private volatile boolean cutOff;
    private volatile int probes;

    public TurnServerStandIn(HttpStandIn http, int count) throws IOException {
        this.http = http;
        for (int i = 0; i < count; i++) {
            DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            servers.add(server);
            Thread echo = new Thread(() -> {
                byte[] buffer = new byte[1500];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        server.receive(packet);
                        probes++;
                        if (!cutOff) {
                            server.send(packet);
                        }
                    }
                } catch (IOException e) {
                    // stopped
                }
            }, "turn-standin");
            echo.setDaemon(true);
            echo.start();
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

    /** While cut off, the probes arrive and are counted but get no echo. */
    public void cutOff(boolean cut) {
        cutOff = cut;
    }

    /** Probes received so far. */
    public int probes() {
        return probes;
    }

    public void stop() {
        for (DatagramSocket server : servers) {
            server.close();
        }
    }
}
