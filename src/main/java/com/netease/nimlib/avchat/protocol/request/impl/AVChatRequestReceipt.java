package com.netease.nimlib.avchat.protocol.request.impl;

import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Receipt of a call's chat id (command 16), for a call reply that no caller waits for.
 */
public class AVChatRequestReceipt extends AVChatRequest {
    public AVChatRequestReceipt(long chatId) {
        super(16, new Packer().putLong(chatId));
    }
}
