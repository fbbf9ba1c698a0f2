/*
 * Computes and caches a status for Google Play services by mapping the raw result of
 * c.a().a(context) to 0, 1 or 2, with -1 meaning not yet computed.
 */
package com.netease.nimlib.mixpush.fcm;

import android.content.Context;

import com.google.android.gms.common.c;
import com.netease.nimlib.NimClient;
import com.netease.nimlib.log.NimLogger;

public class GmsStatusChecker {

    // 未初始化
    private static int playServicesStatus = -1;

    /**
     * Google Play Service 可用性检查
     */
    public static int getPlayServicesStatus() {
        // Any value of 0 or more is cached, so later calls skip the check; while no context exists
        // the method returns -1 and tries again on the next call.
        if (playServicesStatus >= 0) {
            return playServicesStatus;
        }
        Context context = NimClient.getContext();
        if (context == null) {
            return playServicesStatus;
        }
        try {
            int ret = c.a().a(context);
            // Results 0, 2 and 18 store 2, results 3 and 9 store 1, and any other result or a
            // thrown Throwable stores 0; for example, 9 gives 1.
            switch (ret) {
                case 0:
                    playServicesStatus = 2;
                    break;
                case 2: // 版本过低
                    playServicesStatus = 2;
                    break;
                case 3: // 被禁用
                    playServicesStatus = 1;
                    break;
                case 9:
                    playServicesStatus = 1;
                    break;
                case 18:
                    playServicesStatus = 2;
                    break;
                default:
                    playServicesStatus = 0;
                    break;
            }
        } catch (Throwable e) {
            playServicesStatus = 0;
            NimLogger.mixPush("check Google Play Service exception = " + e);
        }
        NimLogger.mixPush("check Google Play Service status = " + playServicesStatus);
        return playServicesStatus;
    }
}
