/*
 * Static accessors that fetch the signalling service and its observer from NIMClient.getService.
 */
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.avsignalling.SignallingService;
import com.netease.nimlib.sdk.avsignalling.SignallingServiceObserver;

/**
 * 信令SDK快速访问类
 */

public final class NIMSignallingSDK {

    /**
     * A private constructor means the class is only used through its static methods.
     */
    private NIMSignallingSDK() {
    }

    /**
     * 信令监听事件的发布及订阅
     */
    public static SignallingServiceObserver getSignallingServiceObserve() {
        return NIMClient.getService(SignallingServiceObserver.class);
    }

    /**
     * 信令相关操作
     */
    public static SignallingService getSignallingService() {
        return NIMClient.getService(SignallingService.class);
    }

    /**
     * 测试
     */
    public static void main(String[] args) {
        // Prints a greeting and nothing else; no service is looked up.
        System.out.println("Hello, NIM Android SDK!");
    }
}
