package com.qiyukf.unicorn.ysfkit.uikit.listener;

import android.content.Context;

import com.netease.nimlib.app.AppForegroundWatcherCompat;

/**
 * 应用前后台切换分发: hands the kit's listeners to the SDK's foreground watcher, which tells each
 * one when the app's first activity starts and when its last one stops.
 */
public class ListenerDispatcher {

    /**
     * 监听器: 切换到前台 / 切换到后台
     */
    public interface Listener extends AppForegroundWatcherCompat.Listener {
    }

    /**
     * @param context the application context
     */
    public ListenerDispatcher(Context context) {
        AppForegroundWatcherCompat.init(context);
    }

    public void addListener(Listener listener) {
        AppForegroundWatcherCompat.addListener(listener);
    }

    public void removeListener(Listener listener) {
        AppForegroundWatcherCompat.removeListener(listener);
    }
}
