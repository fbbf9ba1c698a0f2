package com.netease.nimlib.rts.internal.net;

/**
 * What the data tunnel's native library calls back, on its own threads; each returns 0.
 */
public interface net_callback {
    int cb_logout_finish_callback();

    int cb_connected();

    int cb_user_leave(long uid, int reason);

    int cb_server_disconnected();

    int cb_login(auth_result result);

    /**
     * A packet from a member: the sender's uid (8 bytes, big-endian), then the data.
     */
    int cb_data_recv(byte[] bytes, int length, long now_time, long real_time);

    int cb_peer_disconnected();

    int cb_error_callback(int what);

    int cb_user_join(user_info info);
}
