package com.netease.nimlib.app;

import android.content.Context;
import android.os.Build;

import com.netease.yunxin.base.annotation.Keep;

/**
 * 兼容版前后台监听（见{@link com.netease.nimlib.app.AppForegroundWatcher}），系统版本不支持时不做处理
 */
@Keep
public class AppForegroundWatcherCompat {

	/**
	 * 监听器
	 */
	public interface Listener {

		/**
		 * 切换到前台
		 */
		void onForeground();

		/**
		 * 切换到后台
		 */
		void onBackground();
	}

	/**
	 * 初始化
	 *
	 * @param context context
	 */
	public static void init(Context context) {
		// On API levels below 14 every method here is a no-op. AppForegroundWatcher is then never
		// initialised, and listeners are never registered.
		if (!isSupported()) {
			return;
		}
		AppForegroundWatcher.init(context);
	}

	/**
	 * 添加监听器
	 *
	 * @param listener listener
	 */
	public static void addListener(Listener listener) {
		if (!isSupported()) {
			return;
		}
		AppForegroundWatcher.addListener(listener);
	}

	/**
	 * 移除监听器
	 *
	 * @param listener listener
	 */
	public static void removeListener(Listener listener) {
		if (!isSupported()) {
			return;
		}
		AppForegroundWatcher.removeListener(listener);
	}

	/**
	 * 当前应用是否处于前台状态
	 *
	 * @return is foreground
	 */
	public static boolean isForeground() {
		// On unsupported versions, both isForeground and isBackground return false, so neither
		// state is reported.
		if (!isSupported()) {
			return false;
		}
		return AppForegroundWatcher.isForeground();
	}

	/**
	 * 当前应用是否处于后台状态
	 *
	 * @return is background
	 */
	@Keep
	public static boolean isBackground() {
		if (!isSupported()) {
			return false;
		}
		return AppForegroundWatcher.isBackground();
	}

	// 仅 API 14 及以上支持
	private static boolean isSupported() {
		return Build.VERSION.SDK_INT >= 14;
	}
}
