package com.netease.yunxin.report.util;

import com.netease.yunxin.report.sdk.event.AbsEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the unique keys seen, so an event with a key already seen is a duplicate.
 */
public class UniqueEventController {

    private final Set<String> keys = new HashSet<>();

    public synchronized boolean isDuplicate(AbsEvent event) {
        String key = event.uniqueKey();
        return key != null && !keys.add(key);
    }
}
