package com.netease.yunxin.nos.sdk;

/**
 * Outcome of an upload; target is the object handed to NosFacade.uploadSync.
 */
public interface UploadCallback {

    void onProgress(Object target, long current, long total);

    void onSuccess(Object target, String url);

    void onFailure(Object target, int code, String errorMessage);

    void onCanceled(Object target);
}
