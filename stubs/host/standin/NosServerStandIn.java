package standin;

import android.content.Context;

import com.netease.yunxin.nos.sdk.NosComponent;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the NOS token server and upload host, on HttpStandIn routes. The token route issues
 * a fresh token, naming a new object in its bucket, for an app key it serves, and answers 403 to
 * any other. The upload route takes a body put at /{bucket}/{object} under the token issued for
 * that object and keeps it; a wrong token gets 403. The SDK then builds the object's URL itself.
 */
public class NosServerStandIn {
    public static final String BUCKET = "standin-bucket";

    private final HttpStandIn http;
    private final Set<String> appKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, String> objectsByToken = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final AtomicInteger objectCount = new AtomicInteger();

    public NosServerStandIn(HttpStandIn http) {
        this.http = http;
        http.route("/nos/token", request -> {
            if (!appKeys.contains(request.param("appkey"))) {
                return new HttpStandIn.Response(403, "{\"code\":403}");
            }
            String object = request.param("accid") + "_" + objectCount.incrementAndGet();
            String token = UUID.randomUUID().toString();
            objectsByToken.put(token, object);
            return new HttpStandIn.Response(200, new JSONObject().put("token", token)
                    .put("bucket", BUCKET).put("obj", object).put("expire", 3600).toString());
        });
        http.route("/nos/upload/", request -> {
            String[] parts = request.path.split("/");
            String token = request.headers.get("x-nos-token");
            if (parts.length != 5 || !BUCKET.equals(parts[3]) || token == null
                    || !parts[4].equals(objectsByToken.get(token))) {
                return new HttpStandIn.Response(403, "{\"code\":403}");
            }
            objects.put(parts[4], request.body);
            return new HttpStandIn.Response(200, new JSONObject().put("offset", request.body.length).toString());
        });
    }

    public void serve(String appKey) {
        appKeys.add(appKey);
    }

    /** Settings that point the SDK here; an object's URL reads {@code url(object)}. */
    public NosComponent component(Context context) {
        return new NosComponent.Builder(context, "app-key").tokenURL(http.url("/nos/token"))
                .uploadDefaultLink(http.url("/nos/upload")).downloadUrlFormat(http.url("/nos/{bucket}/{object}")).build();
    }

    public String url(String object) {
        return http.url("/nos/" + BUCKET + "/" + object);
    }

    public byte[] object(String name) {
        return objects.get(name);
    }
}
