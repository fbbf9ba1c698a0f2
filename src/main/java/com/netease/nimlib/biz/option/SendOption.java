package com.netease.nimlib.biz.option;

/**
 * How long a request waits for its reply before it fails with code 408.
 */
public class SendOption {
    public static final SendOption DEFAULT = new SendOption(30000);

    public final long timeoutMillis;

    private SendOption(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
