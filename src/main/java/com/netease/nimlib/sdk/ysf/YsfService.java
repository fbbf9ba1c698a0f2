package com.netease.nimlib.sdk.ysf;

/**
 * The YSF (customer service) operations (NIMYsfSDK.getYsfService).
 */
public interface YsfService {
}
