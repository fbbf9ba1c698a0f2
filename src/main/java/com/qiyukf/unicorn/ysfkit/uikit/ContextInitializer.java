package com.qiyukf.unicorn.ysfkit.uikit;

import android.content.Context;

import com.netease.nimlib.app.AppForegroundWatcherCompat;

/**
 * Context set-up that {@link UiKit#init} runs: the foreground watcher behind the kit's listeners
 * counts the app's activities from here on, so one started before the first listener is counted.
 */
final class ContextInitializer {

    static void init(Context context) {
        AppForegroundWatcherCompat.init(context);
    }
}
