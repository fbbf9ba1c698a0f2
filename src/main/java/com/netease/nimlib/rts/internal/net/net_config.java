package com.netease.nimlib.rts.internal.net;

/**
 * A login to the data tunnel, as the native library reads it: the servers ("host:port", comma
 * separated), the token, the channel and the user, encryption, recording, an optional proxy and
 * the log directory.
 */
public class net_config {
    public String server_addrs;
    public String token;
    public long channel_id;
    public long user_id;
    public int encrypt_type;
    public byte[] encrypt_token;
    public boolean record;
    public String proxy_scheme;
    public String proxy_user;
    public String proxy_password;
    public String proxy_addr;
    public String log_dir;

    @Override
    public String toString() {
        return "net_config{servers=" + server_addrs + ", channel=" + channel_id + ", user=" + user_id
                + ", encrypt=" + encrypt_type + ", record=" + record
                + ", proxy=" + proxy_scheme + "://" + proxy_addr + ", log=" + log_dir + "}";
    }
}
