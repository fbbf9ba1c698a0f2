package com.meizu.cloud.pushsdk.notification;

/**
 * Stand-in for the Meizu push SDK's notification builder: the status bar icon the notification is
 * shown with (0 for the SDK's default).
 */
public class PushNotificationBuilder {
    private int statusBarIcon;

    public void setStatusBarIcon(int statusBarIcon) {
        this.statusBarIcon = statusBarIcon;
    }

    public int getStatusBarIcon() {
        return statusBarIcon;
    }
}
