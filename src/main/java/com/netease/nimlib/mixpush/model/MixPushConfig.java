package com.netease.nimlib.mixpush.model;

/**
 * The app's vendor push settings (SDKOptions.mixPushConfig), and the token that vendor issued,
 * as MixPushRegisterPacket sends them to the IM server.
 */
public class MixPushConfig {
    /** the vendor push this device uses: 5 Xiaomi, 6 Huawei, 7 Meizu, 8 FCM, 10 OPPO */
    public int pushType;

    /** name of the certificate the IM server pushes through that vendor with */
    public String certificateName;

    /** the app's key and secret at the vendor, for a push that registers with them (OPPO) */
    public String appKey;

    public String appSecret;

    /** sent with the token */
    public String extension;

    private String token;

    public String getCertificateName() {
        return certificateName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExtension() {
        return extension;
    }
}
