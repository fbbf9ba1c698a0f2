/*
 * Holds the figures of one network probe and turns them into JSON in two forms. Both start from
 * toSimple, which carries the address with its loss and round-trip figures; toJson adds the
 * identity, network, task and time fields on top.
 */
package com.netease.nrtc.engine.rawapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One probe of a TURN (and proxy) address.
 */
public class RtcNetDetectResult {
    public String uuid;
    public String ip;
    public String proxyIp;
    public String netType;
    public String mccmnc;
    public String osType;
    public String detailInfo;
    public int taskType;
    public int loss;
    public int rttMax;
    public int rttMin;
    public int rttAvg;
    public int rttMdev;
    public long timestamp;

    /** Every field, for the detect report upload. */
    public String toJson() {
        try {
            // org.json put with a null value removes the key, so null string fields such as
            // proxyIp are left out, not written as null.
            return toSimple().put("uuid", uuid).put("proxy_ip", proxyIp).put("net_type", netType)
                    .put("mccmnc", mccmnc).put("os_type", osType).put("detail", detailInfo)
                    .put("task_type", taskType).put("timestamp", timestamp).toString();
        } catch (JSONException e) {
            // On JSONException the caller gets null instead of a string and must handle that.
            return null;
        }
    }

    /** The address and its loss and round-trip figures. */
    public String toSimpleJson() {
        try {
            return toSimple().toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Shared base of both forms; a null ip is left out of the object.
     */
    private JSONObject toSimple() throws JSONException {
        return new JSONObject().put("ip", ip).put("loss", loss).put("rtt_max", rttMax)
                .put("rtt_min", rttMin).put("rtt_avg", rttAvg).put("rtt_mdev", rttMdev);
    }
}
