package com.meizu.cloud.pushsdk.platform.message;

/**
 * Stand-in for the Meizu push SDK's UnRegisterStatus (a type the receiver callbacks name; no member is read).
 */
public class UnRegisterStatus {
}
