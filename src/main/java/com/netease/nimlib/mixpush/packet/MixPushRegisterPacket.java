/*
 * Builds the request that registers a vendor push token. It writes the certificate name, the
 * token, a 0 int and an extension property holding config.getExtension() under key 1, and it is
 * sent with service id 3 and command id 1.
 */
package com.netease.nimlib.mixpush.packet;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.mixpush.model.MixPushConfig;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.property.Property;

/**
 * 厂商Token注册
 */
public class MixPushRegisterPacket extends Request {
    private MixPushConfig config;

    public MixPushRegisterPacket(MixPushConfig config) {
        this.config = config;
    }

    @Override
    public Packer packRequest() {
        Packer packet = new Packer();
        // With no config, empty strings and a 0 fill the four fields; the fourth is written as an
        // empty string rather than a property.
        if (config == null) {
            packet.putString("");
            packet.putString("");
            packet.putInt(0);
            packet.putString("");
        } else {
            packet.putString(config.getCertificateName());
            packet.putString(config.getToken());
            packet.putInt(0);

            Property extension = new Property();
            extension.put(1, config.getExtension());
            packet.putProperty(extension);
        }
        return packet;
    }

    @Override
    public byte getServiceId() {
        return 3;
    }

    @Override
    public byte getCommandId() {
        return 1;
    }
}
