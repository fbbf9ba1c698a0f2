/*
 * Holds an encryption type and key exposed through getters marked @CalledByNative. encryptType
 * starts at zero and encryptKey at a single space, so the key getter never returns null unless a
 * setter stores null.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class LoginExtraConfig {
    private int encryptType;
    private String encryptKey;
    public LoginExtraConfig(){
        encryptKey = " ";
    }
    @CalledByNative
    @Keep
    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    @CalledByNative
    @Keep
    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
