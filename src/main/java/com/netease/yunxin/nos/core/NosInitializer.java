package com.netease.yunxin.nos.core;

import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.upload.NosUploadEngine;

/**
 * Readies the upload engine for the component NosFacade.setupOnce has just stored.
 */
public class NosInitializer {

    private static final NosInitializer INSTANCE = new NosInitializer();

    public static NosInitializer getInstance() {
        return INSTANCE;
    }

    public void init() {
        NosUploadEngine.Holder.getInstance().context = NosFacade.getNosComponent().getContext();
    }
}
