/*
 * Static accessor that fetches YsfService from NIMClient.getService; the class is never
 * instantiated.
 */
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.ysf.YsfService;

/**
 * YsfService 快速访问
 */
public final class NIMYsfSDK {

    private NIMYsfSDK() {
    }

    public static YsfService getYsfService() {
        return NIMClient.getService(YsfService.class);
    }

    /**
     * 测试
     */
    public static void main(String[] args) {
        // Only prints a greeting.
        System.out.println("Hello, NIM Android SDK!");
    }
}
