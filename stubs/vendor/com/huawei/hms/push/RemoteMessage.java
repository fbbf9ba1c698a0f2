package com.huawei.hms.push;

/**
 * Stand-in for the Huawei HMS push SDK's message (a type the service callbacks name; no member is
 * read).
 */
public class RemoteMessage {
}
