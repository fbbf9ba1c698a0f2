/*
 * Collects network-detection results for the turn addresses that LbsManager supplies, once per
 * login. The shared instance registers an online-status observer, and each change to LOGINED
 * clears the previous results and starts detection. Detection callbacks append one JSON string per
 * result, and getTurnResultsJson reads the list. All access to the list goes through synchronized
 * methods, both from the observer path and from the detector callbacks.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.push.net.lbs.LbsManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class LbsTurnDetector {

    private final String tag = "LbsTurnDetector";

    private static LbsTurnDetector INSTANCE = new LbsTurnDetector();

    public static LbsTurnDetector getInstance() {
        return INSTANCE;
    }

    private List<String> turnResults = new ArrayList<>();

    private Observer<StatusCode> onlineObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode event) {
            onStatusChanged(event);
        }

        void onStatusChanged(StatusCode code) {
            if (code == StatusCode.LOGINED) {
                detectLbsTurns();
            }
        }
    };


    public void registerOnlineObserver() {
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineObserver, true);
    }

    synchronized String getTurnResultsJson() {
        // Returns null rather than an empty array when nothing has been recorded, including when
        // fewer than two addresses were available.
        if (turnResults.isEmpty()) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (String result : turnResults) {
            array.put(result);
        }
        String results = array.toString();

        return results;
    }

    private synchronized void detectLbsTurns() {
        NimLogger.info(tag, "detect lbs turns");

        turnResults.clear();

        final String[] lbsTurns = LbsManager.getInstance().getTurnAddresses();
        // A null array or a single address skips detection entirely, so the list just cleared
        // stays empty.
        if (lbsTurns == null || lbsTurns.length <= 1) {
            return;
        }

        // The HashSet collapses duplicate addresses, so each distinct address is probed once. Null
        // results are dropped whatever the errorCode.
        NetDetectHelper.startDetectWithHandler(new HashSet<>(Arrays.asList(lbsTurns)), new IRtcNetDetectHandler() {
            @Override
            public void onDetectResult(int errorCode, RtcNetDetectResult result) {
                if (result != null) {
                    addTurnResult(result.toSimpleJson());
                }
            }
        });
    }

    private synchronized void addTurnResult(String result) {
        NimLogger.info(tag, "lbs turn detect result -> " + result);

        turnResults.add(result);
    }

}
