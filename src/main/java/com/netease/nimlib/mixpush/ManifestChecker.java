package com.netease.nimlib.mixpush;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Checks the app's manifest for the declarations a vendor push needs.
 */
public class ManifestChecker {
    /** The intent must resolve to the service of that class. */
    public static void checkService(PackageManager packageManager, Intent intent, String className) throws ManifestConfigException {
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
        if (services != null) {
            for (ResolveInfo service : services) {
                if (service.serviceInfo != null && className.equals(service.serviceInfo.name)) {
                    return;
                }
            }
        }
        throw new ManifestConfigException("no service " + className + " for " + intent.getAction());
    }
}
