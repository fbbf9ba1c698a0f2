/*
 * Runs on whatever thread executes it: it reads the whole file into memory, posts it with the
 * token in the x-nos-token header, then reports through the callback. The token field must be set
 * before run, because the constructor leaves it null. Progress is reported only once, at the end,
 * as full length over full length.
 */
package com.netease.yunxin.nos.upload;

import android.content.Context;

import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.NosToken;
import com.netease.yunxin.nos.sdk.UploadCallback;
import com.netease.yunxin.nos.util.NosLogger;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads one file in a single piece to the component's upload host, as the object the token
 * names, and hands back the object's download URL.
 */
public class NosUploadTask implements Runnable {

    private static final String TAG = "NosUploadTask";

    private static final String HEADER_TOKEN = "x-nos-token";

    private static final int TIMEOUT = 30 * 1000;

    private final String path;
    private final Object target;
    private final UploadCallback callback;

    public NosToken token;

    public NosUploadTask(Context context, String path, Object target, UploadCallback callback) {
        this.path = path;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpStack.HttpStackResponse response = null;
        long length = 0;
        try {
            // Any failure in this block, such as a missing file, a null token or a network error,
            // is logged and leaves response null, which is reported below as code -1.
            byte[] body = Files.readAllBytes(new File(path).toPath());
            length = body.length;
            String url = NosFacade.getNosComponent().getUploadDefaultLink() + "/" + token.getBucket()
                    + "/" + URLEncoder.encode(token.getObjectName(), "UTF-8")
                    + "?offset=0&complete=true&version=1.0";
            Map<String, String> headers = new HashMap<>();
            headers.put(HEADER_TOKEN, token.getToken());
            headers.put("Content-Type", "application/octet-stream");
            response = HttpStack.doPost(url, headers, body, TIMEOUT);
        } catch (Exception e) {
            NosLogger.log(TAG, "upload failed : " + e);
        }
        if (callback == null) {
            return;
        }
        // A non-200 answer such as 403 gives onFailure(target, 403, ...) and no progress call;
        // with no answer at all the code is -1.
        if (response == null || response.code != 200) {
            callback.onFailure(target, response == null ? -1 : response.code, "upload failed : " + response);
            return;
        }
        // For a 5000-byte file this sends onProgress(target, 5000, 5000) just before onSuccess.
        callback.onProgress(target, length, length);
        callback.onSuccess(target, NosFacade.buildFormatUrl(token));
    }
}
