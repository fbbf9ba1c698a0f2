package com.netease.nimlib.rts.internal;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.nimlib.rts.internal.net.RtsNetworkClient;
import com.netease.nimlib.rts.internal.net.auth_result;
import com.netease.nimlib.rts.internal.net.net_config;
import com.netease.nimlib.rts.internal.net.user_info;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A session's data tunnel, on the native library through RtsNetworkClient: log in with the
 * session's config, send to one member or all, and hand what the tunnel reports to the listener.
 */
public class RtsEngine implements RtsNetworkClient.RtsNetworkListener {
    private final RtsEngineListener listener;
    private final RtsNetworkClient client;
    private final String logDir;
    private final boolean ready;

    /**
     * @param handler the thread of the listener's calls; null for the main thread
     */
    public static RtsEngine create(Context context, RtsEngineListener listener, Handler handler, String logDir) {
        return new RtsEngine(listener, handler, logDir);
    }

    private RtsEngine(RtsEngineListener listener, Handler handler, String logDir) {
        this.listener = listener;
        this.logDir = logDir;
        client = new RtsNetworkClient(this, handler);
        ready = client.init();
    }

    /**
     * Logs in to the tunnel; false when the library couldn't start or refused the config. The
     * login's result reaches onAuthResult.
     */
    public boolean start(RtsEngineConfig config) {
        if (!ready) {
            return false;
        }
        net_config netConfig = new net_config();
        netConfig.server_addrs = TextUtils.join(",", config.serverAddresses);
        netConfig.token = config.token;
        netConfig.channel_id = config.channelId;
        netConfig.user_id = Long.parseLong(config.userId);
        netConfig.encrypt_type = config.encryptType;
        netConfig.encrypt_token = config.encryptToken;
        netConfig.record = config.recordData;
        netConfig.log_dir = logDir;
        if (config.proxy != null) {
            netConfig.proxy_scheme = config.proxy.scheme;
            netConfig.proxy_user = config.proxy.userName;
            netConfig.proxy_password = config.proxy.userPassword;
            netConfig.proxy_addr = config.proxy.host + ":" + config.proxy.port;
        }
        return client.login(netConfig);
    }

    /**
     * Sends to the member of uid, or to every other member for uid 0.
     */
    public boolean sendData(byte[] data, int length, long uid) {
        return client.sendData(data, length, uid);
    }

    public void reconnect() {
        client.relogin();
    }

    public void disconnect() {
        client.logout();
    }

    /**
     * Frees the library once the logout has finished.
     */
    public void dispose() {
        client.uninit();
    }

    @Override
    public void onConnected() {
        listener.onConnected();
    }

    @Override
    public void onServerDisconnected() {
        listener.onDisconnectServer();
    }

    @Override
    public void onLogin(auth_result authResult) {
        listener.onAuthResult(authResult.code, authResult.record_id, authResult.desc);
    }

    /**
     * The packet starts with the sender's uid.
     */
    @Override
    public void onDataRecv(byte[] bytes, int length, long now_time, long real_time) {
        long sender = ByteBuffer.wrap(bytes).getLong();
        listener.onData(Arrays.copyOfRange(bytes, Long.BYTES, length), length - Long.BYTES, now_time, sender);
    }

    @Override
    public void onError(int what) {
        listener.onConnectError(what);
    }

    @Override
    public void onUserJoin(user_info userInfo) {
        listener.onUserJoin(userInfo.uid);
    }

    @Override
    public void onUserLeave(long uid, int reason) {
        listener.onUserLeave(uid, reason);
    }
}
