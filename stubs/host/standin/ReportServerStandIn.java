package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the event report server, on an HttpStandIn route. A well-formed report (POST with
 * the sdktype and sdkver headers, a JSON body with a "common" object and at least one event key)
 * from an app key it serves gets {"code":200}; one from another app key gets {"code":403}, anything
 * else {"code":400}. What arrived stays readable through reports().
 */
public class ReportServerStandIn {
    public static final String PATH = "/statics/report/common/form";

    private final HttpStandIn http;
    private final Set<String> appKeys = ConcurrentHashMap.newKeySet();

    public ReportServerStandIn(HttpStandIn http) {
        this.http = http;
        http.route(PATH, request -> new HttpStandIn.Response(200, "{\"code\":" + answer(request) + "}"));
    }

    public void serve(String appKey) {
        appKeys.add(appKey);
    }

    public String url() {
        return http.url(PATH);
    }

    /** Every report received so far, its body as JSON. */
    public List<JSONObject> reports() throws Exception {
        List<JSONObject> reports = new ArrayList<>();
        for (HttpStandIn.Request request : http.received(PATH)) {
            reports.add(new JSONObject(request.bodyText()));
        }
        return reports;
    }

    private int answer(HttpStandIn.Request request) {
        try {
            JSONObject body = new JSONObject(request.bodyText());
            if (!"POST".equals(request.method) || request.headers.get("sdktype") == null
                    || request.headers.get("sdkver") == null || body.getJSONObject("common") == null
                    || body.length() < 2) {
                return 400;
            }
        } catch (Exception e) {
            return 400;
        }
        return appKeys.contains(request.headers.get("appkey")) ? 200 : 403;
    }
}
