package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the RTC channel server and its rejoin server, as routes of an HttpStandIn. The
 * channel server checks the request's checksum: the token it issued for the app key, channel and
 * uid (secureType 1), or MD5("appKey.uid.curtime") (secureType 2), and answers code 417 when it
 * doesn't match. Otherwise it gives the channel's id (one per app key and name) and its TURN,
 * proxy and reproxy addresses. The rejoin server gives a fresh set of addresses for the channel.
 */
public class RtcServerStandIn {
    public static final String CHANNEL_PATH = "/nrtc/getChannelInfos.action";
    public static final String REJOIN_PATH = "/nrtc/rejoin.action";

    private final HttpStandIn http;
    private final Map<String, Long> channelIds = new ConcurrentHashMap<>();

    public RtcServerStandIn(HttpStandIn http) {
        this.http = http;
        http.route(CHANNEL_PATH, request -> new HttpStandIn.Response(200, channelInfo(request).toString()));
        http.route(REJOIN_PATH, request -> new HttpStandIn.Response(200, rejoin(request).toString()));
    }

    public String channelUrl() {
        return http.url(CHANNEL_PATH);
    }

    public String rejoinUrl() {
        return http.url(REJOIN_PATH);
    }

    /** The token an app server would hand a user for the channel. */
    public String tokenFor(String appKey, String channelName, long uid) throws Exception {
        return md5("token." + appKey + "." + channelName + "." + uid);
    }

    public long channelId(String appKey, String channelName) {
        return channelIds.computeIfAbsent(appKey + "/" + channelName, k -> (long) (1000 + channelIds.size()));
    }

    /** The TURN address the rejoin server hands out for a channel. */
    public static String rejoinTurn(long channelId) {
        return "127.0.0.1:" + (20000 + channelId % 10000);
    }

    private JSONObject channelInfo(HttpStandIn.Request request) throws Exception {
        String appKey = request.param("appkey");
        String channelName = request.param("channelName");
        long uid = Long.parseLong(request.param("uid"));
        String checksum = request.param("checksum");
        String expected = "1".equals(request.param("secureType"))
                ? tokenFor(appKey, channelName, uid)
                : md5(appKey + "." + uid + "." + request.param("curtime"));
        if (!expected.equals(checksum)) {
            return new JSONObject().put("code", 417).put("desc", "checksum mismatch");
        }
        long cid = channelId(appKey, channelName);
        return new JSONObject().put("code", 200).put("cid", cid).put("record", true)
                .put("turnaddrs", new JSONArray().put("127.0.0.1:" + (10000 + cid % 10000)))
                .put("proxyaddrs", new JSONArray().put("127.0.0.1:" + (30000 + cid % 10000)))
                .put("reproxyaddrs", new JSONArray());
    }

    private JSONObject rejoin(HttpStandIn.Request request) throws Exception {
        long cid = Long.parseLong(request.param("channelId"));
        if (request.param("appkey") == null || !channelIds.containsValue(cid)) {
            return new JSONObject().put("code", 404).put("desc", "no such channel");
        }
        return new JSONObject().put("code", 200)
                .put("turnaddrs", new JSONArray().put(rejoinTurn(cid)));
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
