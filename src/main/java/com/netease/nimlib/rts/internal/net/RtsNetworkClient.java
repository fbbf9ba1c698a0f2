/*
 * Wraps a Netlib instance, registers itself as that library's net_callback, and passes its events
 * on to one RtsNetworkListener. Most callbacks are posted to a Handler, which is the main looper
 * when none is given, but received data is passed on directly on the calling thread. The expected
 * order is init, then login, then logout and uninit. When a login has succeeded, uninit waits for
 * the logout-finished callback before it disposes the library. The three lifecycle flags are
 * static, so every instance shares them, and each successful init resets them.
 */
package com.netease.nimlib.rts.internal.net;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.log.NimLogger;

public class RtsNetworkClient implements net_callback {
    private Netlib netlib;
    /**
     * Static, so every instance shares these flags; init clears all three after a successful
     * create.
     */
    private static boolean uninitPending;
    private static boolean logoutFinished;
    private static boolean loggedIn;
    private RtsNetworkListener listener;
    /**
     * The thread whose looper this Handler uses runs the posted callbacks.
     */
    private Handler handler;

    public interface RtsNetworkListener {
        void onConnected();

        void onServerDisconnected();

        void onLogin(auth_result authResult);

        void onDataRecv(byte[] bytes, int length, long now_time, long real_time);

        void onError(int what);

        void onUserJoin(user_info tUserInfo);

        void onUserLeave(long uid, int leverReason);
    }

    public RtsNetworkClient(RtsNetworkListener listener, Handler handler) {
        this.listener = listener;
        netlib = new Netlib();
        this.handler = handler;
        if (handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
        }
    }

    public boolean init() {
        boolean res = false;
        if (netlib.create()) {
            // Registers this object as the callback target along with fresh user_info and
            // auth_result holders; only a return of 0 counts as success. If create fails, the
            // flags keep their old values and false is returned.
            res = netlib.set_object(this, new user_info(), new auth_result()) == 0? true : false;
            uninitPending = false;
            logoutFinished = false;
            loggedIn = false;
        }

        return res;
    }

    /**
     * 已登录时，等待登出完成后再释放
     */
    public boolean uninit() {
        // Set first, so that a later cb_logout_finish_callback knows it must dispose.
        uninitPending = true;
        // When loggedIn is true and logoutFinished is false, dispose is deferred to the
        // logout-finished callback. When the client is not logged in, it disposes at once. Either
        // way the method returns true.
        if (loggedIn) {
            if (logoutFinished) {
                uninitImpl();
            }
        } else {
            uninitImpl();
        }

        return true;
    }

    private boolean uninitImpl() {
        NimLogger.log("Rts", "uninit_impl");
        return netlib.dispose();
    }

    public boolean login(net_config config) {
        NimLogger.log("Rts", "login");
        NimLogger.log("Rts", "config->" + config.toString());
        int ret = netlib.login(config);
        NimLogger.log("Rts", "login ->" + ret);
        boolean res = ret == 0 ? true : false;
        if (res) {
            // Only a zero result from netlib.login sets this, and only init clears it.
            loggedIn = true;
        }
        return res;
    }

    public boolean relogin() {
        // Does not change loggedIn.
        boolean res = netlib.relogin() == 0 ? true : false;
        NimLogger.log("Rts", "relogin ->" + res);
        return res;
    }

    public boolean sendData(byte[] data, int length, long dest_uid) {
        return netlib.send_data_to(data, length, dest_uid) == 0 ? true : false;
    }

    public boolean logout() {
        NimLogger.log("Rts", "logout");
        // Does not clear loggedIn; completion arrives later through cb_logout_finish_callback.
        return netlib.logout() == 0 ? true : false;
    }

    @Override
    public int cb_logout_finish_callback() {

        // The flag is set and any pending dispose runs on the handler thread, not on the thread
        // that made the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                logoutFinished = true;
                if (uninitPending) {
                    uninitImpl();
                }
            }
        });

        // Returns 0 right away, before the posted runnable runs.
        return 0;
    }

    @Override
    public int cb_connected() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is checked when the runnable runs, not when it is posted.
                if (listener != null) {
                    listener.onConnected();
                }
            }
        });

        return 0;
    }

    @Override
    public int cb_user_leave(final long uid, final int reason) {

        // uid and reason are final so the posted runnable can capture them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUserLeave(uid, reason);
                }
            }
        });

        return 0;
    }

    @Override
    public int cb_server_disconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onServerDisconnected();
                }
            }
        });

        return 0;
    }

    @Override
    public int cb_login(final auth_result auth_result) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLogin(auth_result);
                }
            }
        });

        return 0;
    }

    @Override
    public int cb_data_recv(byte[] bytes, int length, long now_time, long real_time) {
        // Not posted: the listener runs synchronously on the thread that delivered the data.
        if (listener != null) {
            listener.onDataRecv(bytes, length, now_time, real_time);
        }

        return 0;
    }

    @Override
    public int cb_peer_disconnected() {
        // A peer disconnect is acknowledged but not passed to the listener.
        return 0;
    }

    @Override
    public int cb_error_callback(final int what) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(what);
                }
            }
        });

        return 0;
    }

    @Override
    public int cb_user_join(final user_info tUserInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUserJoin(tUserInfo);
                }
            }
        });

        return 0;
    }
}
