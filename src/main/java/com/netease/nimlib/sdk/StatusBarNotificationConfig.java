package com.netease.nimlib.sdk;

/**
 * How the SDK's notifications look in the status bar.
 */
public class StatusBarNotificationConfig {
    /** drawable id of the small icon; 0 leaves the push SDK's default */
    public int notificationSmallIconId;
}
