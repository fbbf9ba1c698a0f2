package com.netease.yunxin.nos.upload;

import android.content.Context;

/**
 * Holds what upload tasks share; NosInitializer fills it at setup.
 */
public class NosUploadEngine {

    public Context context;

    public static class Holder {
        private static final NosUploadEngine INSTANCE = new NosUploadEngine();

        public static NosUploadEngine getInstance() {
            return INSTANCE;
        }
    }
}
