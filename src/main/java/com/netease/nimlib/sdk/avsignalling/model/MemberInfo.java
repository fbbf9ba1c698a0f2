/*
 * Describes one channel member parsed from a JSON object keyed "1" to "4", and toString renders it
 * back as JSON with named keys.
 */
package com.netease.nimlib.sdk.avsignalling.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo implements Serializable {
    private String accountId;
    private long uid;
    private long joinTime;
    private long expireTime;

    /**
     * Each key is required: getString or getLong throws JSONException if it is missing or cannot
     * be converted, so a partial object fails construction.
     */
    public MemberInfo(JSONObject jsonObject) throws JSONException {
        accountId = jsonObject.getString("1");
        uid = jsonObject.getLong("2");
        joinTime = jsonObject.getLong("3");
        expireTime = jsonObject.getLong("4");

    }

    public String getAccountId() {
        return accountId;
    }

    public long getUid() {
        return uid;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("accountId", accountId);
            json.put("uid", uid);
            json.put("joinTime", joinTime);
            json.put("expireTime", expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put fails, the JSON built so far is still returned.
        return json.toString();
    }
}
