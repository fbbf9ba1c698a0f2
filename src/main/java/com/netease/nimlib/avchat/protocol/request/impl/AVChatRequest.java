package com.netease.nimlib.avchat.protocol.request.impl;

import com.netease.nimlib.biz.request.PackedRequest;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.Collection;

/**
 * A request of the AVChat service (service 9): its command and the body its sender packed.
 * Strings lists go as their count and each string; a notify option as its extension, its push
 * sound and its keep-calling flag.
 */
public class AVChatRequest extends PackedRequest {
    public static final byte SERVICE_ID = 9;

    public AVChatRequest(int commandId, Packer body) {
        super(SERVICE_ID, (byte) commandId, body);
    }

    public static Packer putStrings(Packer packer, Collection<String> strings) {
        packer.putInt(strings.size());
        for (String string : strings) {
            packer.putString(string);
        }
        return packer;
    }

    static Packer putNotifyOption(Packer packer, AVChatNotifyOption option) {
        return option == null ? packer.putString(null).putString(null).putInt(0)
                : packer.putString(option.extendMessage).putString(option.pushSound).putInt(option.forceKeepCalling ? 1 : 0);
    }
}
