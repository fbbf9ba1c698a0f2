package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the net detect server and the TURN server it names, on loopback. The detect server
 * (a route of an HttpStandIn) gives an app key it serves the address of the TURN stand-in, and
 * {"code":403} to any other; the TURN stand-in echoes each UDP probe to its sender, or drops it
 * while the test has cut it off.
 */
public class NetDetectServerStandIn {
    public static final String PATH = "/rtc/detect.action";

    private final HttpStandIn http;
    private final DatagramSocket turn = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final Set<String> appKeys = ConcurrentHashMap.newKeySet();
    private volatile boolean cutOff;
    private volatile int probes;

    public NetDetectServerStandIn(HttpStandIn http) throws IOException {
        this.http = http;
        http.route(PATH, request -> new HttpStandIn.Response(200, (appKeys.contains(request.param("appkey"))
                ? new JSONObject().put("code", 200).put("turnaddrs", new JSONArray().put(turnAddress()))
                .put("proxyaddrs", new JSONArray())
                : new JSONObject().put("code", 403)).toString()));
        Thread echo = new Thread(this::echo, "turn_standin");
        echo.setDaemon(true);
        echo.start();
    }

    public void serve(String appKey) {
        appKeys.add(appKey);
    }

    public String url() {
        return http.url(PATH);
    }

    public String turnAddress() {
        return "127.0.0.1:" + turn.getLocalPort();
    }

    /** While cut off, probes arrive and are counted but get no echo. */
    public void cutOff(boolean cut) {
        cutOff = cut;
    }

    /** Probes received so far. */
    public int probes() {
        return probes;
    }

    public void stop() {
        turn.close();
    }

    private void echo() {
        byte[] buffer = new byte[1500];
        while (!turn.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                turn.receive(packet);
                probes++;
                if (!cutOff) {
                    turn.send(packet);
                }
            } catch (IOException e) {
                return;
            }
        }
    }
}
