package com.netease.nimlib.util;

import java.util.UUID;

public class IdGenerator {
    /** a new random id: 32 hex digits */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
