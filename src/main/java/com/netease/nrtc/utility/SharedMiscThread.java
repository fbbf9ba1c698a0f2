package com.netease.nrtc.utility;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Background threads the SDK shares: "room" for channel server requests, "misc" for device
 * sampling, "upload" for statistics uploads. Each starts on first use and lives with the process.
 */
public class SharedMiscThread {
    private static SharedMiscThread room;
    private static SharedMiscThread misc;
    private static SharedMiscThread upload;

    private final Handler handler;

    private SharedMiscThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized SharedMiscThread getRoomThread() {
        if (room == null) {
            room = new SharedMiscThread("nrtc_room");
        }
        return room;
    }

    public static synchronized SharedMiscThread getMiscThread() {
        if (misc == null) {
            misc = new SharedMiscThread("nrtc_misc");
        }
        return misc;
    }

    public static synchronized SharedMiscThread getUploadThread() {
        if (upload == null) {
            upload = new SharedMiscThread("nrtc_upload");
        }
        return upload;
    }

    public Handler getHandler() {
        return handler;
    }
}
