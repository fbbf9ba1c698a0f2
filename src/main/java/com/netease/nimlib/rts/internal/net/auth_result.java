package com.netease.nimlib.rts.internal.net;

/**
 * The answer to a login, as the native library fills it: 200 or the error, the server record's
 * id and a description.
 */
public class auth_result {
    public int code;
    public String record_id;
    public String desc;
}
