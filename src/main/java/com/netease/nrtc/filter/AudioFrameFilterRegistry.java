package com.netease.nrtc.filter;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides when a channel's media frames are reported: once per channel and media kind
 * (0 audio, 1 video), on the first frame that passes.
 */
public class AudioFrameFilterRegistry {
    private static final AudioFrameFilterRegistry instance = new AudioFrameFilterRegistry();
    private final Set<String> reported = new HashSet<>();

    public static AudioFrameFilterRegistry getInstance() {
        return instance;
    }

    public synchronized boolean shouldReport(long id, int kind) {
        return reported.add(id + ":" + kind);
    }
}
