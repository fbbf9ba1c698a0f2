/*
 * Decides whether the Huawei push channel can be used in this app through three PushChannel
 * overrides. Framework support needs Android API 17 or higher, a non-empty EMUI version with EMUI
 * API level 10 or higher, and an HMS package version of at least 30003301. The SDK check looks for
 * the Huawei client class, and the manifest check looks for the Huawei messaging action's service.
 * Each failing check logs its reason and returns false.
 */
package com.netease.nimlib.mixpush.hw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.ManifestChecker;
import com.netease.nimlib.mixpush.ManifestConfigException;
import com.netease.nimlib.mixpush.channel.PushChannel;
import com.netease.nimlib.util.SystemProperty;

/**
 * 华为推送配置提供者
 */
public class HWPushProvider extends PushChannel {

    public HWPushProvider(int channelId) {
        super(channelId);
    }

    @Override
    protected boolean isFrameWorkSupport(Context context) {
        // Checks run in order and stop at the first failure, so the EMUI properties and the HMS
        // package are read only on API 17 or higher.
        if (Build.VERSION.SDK_INT < 17) {
            NimLogger.mixPush("HW Device Android SDK Version = " + Build.VERSION.SDK_INT + " < 17");
            return false;
        }

        // 手机系统版本不支持
        if (!new EmuiChecker().isSupported()) {
            NimLogger.mixPush("HW EMUI version is not support push");
            return false;
        }

        // HMS版本不支持
        if (!checkHmsVersion(context)) {
            NimLogger.mixPush("HW HMS version is not support push");
            return false;
        }

        return true;
    }

    @Override
    protected boolean isPushSDKFinder() {
        try {
            // Only whether the class loads matters; any Throwable counts as the SDK being absent.
            Class.forName("com.huawei.hms.api.HuaweiApiClient").getName();
            NimLogger.mixPush("HW push sdk find");
            return true;
        } catch (Throwable e) {
            NimLogger.mixPush("HW push sdk not find");
            return false;
        }
    }

    @Override
    protected boolean isManifestConfig(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent("com.huawei.push.action.MESSAGING_EVENT");
            intent.setPackage(packageName);
            // Success means checkService returned without throwing; a ManifestConfigException
            // becomes false, and other exceptions are not caught here.
            ManifestChecker.checkService(packageManager, intent, "com.netease.nimlib.mixpush.hw.HWPushService");
            return true;
        } catch (ManifestConfigException e) {
            NimLogger.mixPush("HW android manifest miss push config " + e.getMessage());
            return false;
        }
    }

    private boolean checkHmsVersion(Context context) {
        try {
            // A missing com.huawei.hwid package throws, which is caught below as false; for
            // example, versionCode 30003300 fails and 30003301 passes.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.huawei.hwid", 16);
            NimLogger.mixPush("HW HMS version is " + packageInfo.versionCode);
            return packageInfo.versionCode >= 30003301;
        } catch (Throwable e) {
            return false;
        }
    }

    // EMUI 版本信息检查
    private static class EmuiChecker {

        // EMUI 版本号
        private String emuiVersion;
        // EMUI API level
        private int emuiApiLevel;

        /**
         * The version string defaults to null and the API level to "0", so a device without these
         * properties fails isSupported.
         */
        public EmuiChecker() {
            emuiVersion = SystemProperty.get("ro.build.version.emui", null);
            emuiApiLevel = Integer.parseInt(SystemProperty.get("ro.build.hw_emui_api_level", "0"));

            NimLogger.mixPush("get EMUI version is:" + emuiVersion + " api level = " + emuiApiLevel);
        }

        // 是否支持推送
        public boolean isSupported() {
            // Both conditions must hold: an EMUI version of 9 with level 9, or an empty version at
            // any level, returns false.
            if (TextUtils.isEmpty(emuiVersion)) {
                return false;
            }
            if (emuiApiLevel < 10) {
                return false;
            }
            return true;
        }
    }
}
