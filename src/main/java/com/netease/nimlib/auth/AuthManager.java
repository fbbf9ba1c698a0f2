package com.netease.nimlib.auth;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.biz.RequestDispatcher;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.plugin.PluginManager;
import com.netease.nimlib.sdk.LoginInfo;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.service.ObserverList;

/**
 * The login over the link: LOGINING, then LOGINED or the status of the server's refusal; a
 * kick-out or a broken link later. Each change goes to the online status observers.
 */
public class AuthManager {
    private static final String TAG = "AuthManager";
    static final byte SERVICE_ID = 2;
    static final ObserverList<StatusCode> STATUS_OBSERVERS = new ObserverList<>();

    private static StatusCode status = StatusCode.UNLOGIN;
    /** Counts the logins; the result of one that a later init replaced is dropped. */
    private static volatile int logins;

    public static void login(LoginInfo info) {
        final int login = ++logins;
        setStatus(StatusCode.LOGINING);
        RequestDispatcher.getInstance().connect(NimClient.getOptions().linkAddress, new Runnable() {
            @Override
            public void run() {
                onLinkClosed();
            }
        });
        LoginRequest request = new LoginRequest(NimClient.getAppKey(), info.getAccount(), info.getToken());
        RequestSender.getInstance().<Void>send(request).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (login == logins) {
                    setStatus(StatusCode.LOGINED);
                }
            }

            @Override
            public void onFailed(int code) {
                NimLogger.error(TAG, "login failed, code=" + code);
                if (login == logins) {
                    end(refusal(code));
                }
            }

            @Override
            public void onException(Throwable exception) {
                if (login == logins) {
                    end(StatusCode.UNLOGIN);
                }
            }
        });
    }

    private static StatusCode refusal(int code) {
        switch (code) {
            case 302:
                return StatusCode.PWD_ERROR;
            case 403:
                return StatusCode.FORBIDDEN;
            case RequestDispatcher.CODE_LINK_CLOSED:
                return StatusCode.NET_BROKEN;
            default:
                return StatusCode.UNLOGIN;
        }
    }

    /**
     * Closes the link of an earlier login, if any, without a status change.
     */
    public static void reset() {
        logins++;
        RequestDispatcher.getInstance().disconnect();
        status = StatusCode.UNLOGIN;
    }

    /**
     * The login ends: the link closes and the plugins stop.
     */
    static void end(StatusCode reason) {
        if (setStatus(reason)) {
            RequestDispatcher.getInstance().disconnect();
            PluginManager.stop(NimClient.getContext());
        }
    }

    private static synchronized void onLinkClosed() {
        if (!status.wontAutoLogin()) {
            setStatus(StatusCode.NET_BROKEN);
        }
    }

    private static synchronized boolean setStatus(StatusCode code) {
        if (code == status) {
            return false;
        }
        NimLogger.info(TAG, "status " + status + " -> " + code);
        status = code;
        STATUS_OBSERVERS.notifyObservers(code);
        return true;
    }
}
