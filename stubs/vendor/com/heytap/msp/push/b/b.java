package com.heytap.msp.push.b;

/**
 * Stand-in for the Heytap (OPPO) push SDK's data message, under its shrunk name: e() is the
 * content its sender put in.
 */
public class b {
    private final String content;

    public b(String content) {
        this.content = content;
    }

    public String e() {
        return content;
    }
}
