/*
 * Carries the credentials for one upload (bucket, token string, object name, expire, scene and
 * file expiry) and converts them to and from JSON. load and save handle a JSON array of tokens
 * stored as one string, while saveTokenToString and parseTokenFromString handle a single object.
 * All four go through tokenToJson and jsonToToken, so the key constants below fix the stored
 * format for both writing and reading.
 */
package com.netease.yunxin.nos.sdk;

import android.text.TextUtils;

import com.netease.yunxin.nos.util.NosJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NosToken {

    /**
     * Renaming any key makes strings written with the old key unreadable by jsonToToken.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_BUCKET = "bucket";
    private static final String KEY_OBJ_NAME = "obj";
    private static final String KEY_EXPIRE = "expire";
    private static final String KEY_SCENE = "scene";
    private static final String KEY_FILE_EXPIRE = "file_expire";

    private String bucket;
    private String token;
    private String objectName;
    private int expire;
    private String scene;
    private long fileExpire;

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public long getFileExpire() {
        return fileExpire;
    }

    public void setFileExpire(long fileExpire) {
        this.fileExpire = fileExpire;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }


    /**
     * A null or empty string gives an empty list. Parse errors are swallowed, and because the
     * catch sits outside the loop, tokens parsed before the failing element are kept and the rest
     * are dropped.
     */
    public static ArrayList<NosToken> load(String json) {
        ArrayList<NosToken> list = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = NosJsonUtils.toJsonArray(json);
            for (int i = 0; i < array.length(); i++) {
                NosToken token = jsonToToken(array.getJSONObject(i));
                if (token != null) {
                    list.add(token);
                }
            }
        } catch (Exception e) {
            // do Nothing
        }
        return list;
    }

    /**
     * Null entries are skipped, so the array can be shorter than tokens; an empty list gives "[]".
     */
    public static String save(List<NosToken> tokens) {
        JSONArray array = new JSONArray();
        for (NosToken token : tokens) {
            JSONObject jsonObject = tokenToJson(token);
            if (jsonObject != null) {
                array.put(jsonObject);
            }
        }
        return array.toString();
    }

    /**
     * A null token makes tokenToJson return null, so this call throws NullPointerException.
     */
    public static String saveTokenToString(NosToken token) {
        return tokenToJson(token).toString();
    }

    public static NosToken parseTokenFromString(String tokenStr) {
        return jsonToToken(NosJsonUtils.toJsonObject(tokenStr));
    }

    private static JSONObject tokenToJson(NosToken token) {
        if (token == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        NosJsonUtils.putString(object, KEY_BUCKET, token.bucket);
        NosJsonUtils.putString(object, KEY_TOKEN, token.token);
        NosJsonUtils.putString(object, KEY_OBJ_NAME, token.objectName);
        // expire is written as an int and fileExpire as a long, matching getInt and getLong in
        // jsonToToken. The checked JSONException from put is ignored.
        int expire = token.expire;
        try {
            object.put(KEY_EXPIRE, expire);
        } catch (JSONException e) {
        }
        NosJsonUtils.putString(object, KEY_SCENE, token.scene);
        long fileExpire = token.fileExpire;
        try {
            object.put(KEY_FILE_EXPIRE, fileExpire);
        } catch (JSONException e) {
        }
        return object;
    }

    private static NosToken jsonToToken(JSONObject object) {
        // Returns null only for a null object; otherwise every field is read through NosJsonUtils,
        // which decides what a missing key yields.
        if (object == null) {
            return null;
        }
        NosToken token = new NosToken();
        token.bucket = NosJsonUtils.getString(object, KEY_BUCKET);
        token.token = NosJsonUtils.getString(object, KEY_TOKEN);
        token.objectName = NosJsonUtils.getString(object, KEY_OBJ_NAME);
        token.expire = NosJsonUtils.getInt(object, KEY_EXPIRE);
        token.scene = NosJsonUtils.getString(object, KEY_SCENE);
        token.fileExpire = NosJsonUtils.getLong(object, KEY_FILE_EXPIRE);
        return token;
    }
}
