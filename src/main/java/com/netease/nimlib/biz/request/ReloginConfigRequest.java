package com.netease.nimlib.biz.request;

import com.netease.nimlib.avchat.protocol.request.call.ChatIdParam;
import com.netease.nimlib.avchat.protocol.request.impl.AVChatRequest;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Asks for new servers of a chat whose RTC connection broke (AVChat service, command 17). Sent
 * through RequestDispatcher; the reply is a ReloginConfigResponse.
 */
public class ReloginConfigRequest extends Request {
    private final ChatIdParam param;

    public ReloginConfigRequest(ChatIdParam param) {
        this.param = param;
    }

    @Override
    public byte getServiceId() {
        return AVChatRequest.SERVICE_ID;
    }

    @Override
    public byte getCommandId() {
        return 17;
    }

    @Override
    public Packer packRequest() {
        return new Packer().putProperty(param);
    }
}
