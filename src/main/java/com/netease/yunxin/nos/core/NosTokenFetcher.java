package com.netease.yunxin.nos.core;

import android.text.TextUtils;

import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.http.URIUtils;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.NosToken;
import com.netease.yunxin.nos.util.NosLogger;

/**
 * Asks the token server of the NosComponent for an upload token.
 */
public class NosTokenFetcher {

    private static final String TAG = "NosTokenFetcher";

    private static final int TIMEOUT = 10 * 1000;

    /**
     * Posts appkey and accid as the query; null when the server refuses or answers no token.
     */
    public static NosToken fetchToken(String appKey, String accid) {
        HttpStack.HttpStackResponse response = null;
        try {
            String query = URIUtils.encodeQuery("appkey=" + appKey + "&accid=" + accid, "UTF-8");
            response = HttpStack.doPost(NosFacade.getNosComponent().getTokenURL() + "?" + query, TIMEOUT);
        } catch (Exception e) {
            NosLogger.log(TAG, "fetch token failed : " + e);
        }
        NosToken token = response == null ? null : NosToken.parseTokenFromString(response.result);
        if (token == null || TextUtils.isEmpty(token.getToken())) {
            NosLogger.log(TAG, "no token , response : " + response);
            return null;
        }
        return token;
    }
}
