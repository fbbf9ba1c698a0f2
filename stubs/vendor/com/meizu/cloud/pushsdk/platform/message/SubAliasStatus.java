package com.meizu.cloud.pushsdk.platform.message;

/**
 * Stand-in for the Meizu push SDK's SubAliasStatus (a type the receiver callbacks name; no member is read).
 */
public class SubAliasStatus {
}
