package com.netease.nimlib.ysf.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.ysf.service.YsfServiceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The YSF messages after the timetag the sync asked from: the new timetag (long), then their
 * count (int) and each message (string).
 */
@ResponseID(service = YsfServiceImpl.SERVICE_ID, command = {YsfServiceImpl.COMMAND_SYNC})
public class YsfSyncResponse extends Response {
    private long timetag;
    private final List<String> messages = new ArrayList<>();

    @Override
    public void unpackBody(Unpack unpack) {
        timetag = unpack.popLong();
        for (int count = unpack.popInt(); count > 0; count--) {
            messages.add(unpack.popString());
        }
    }

    public long getTimetag() {
        return timetag;
    }

    public List<String> getMessages() {
        return messages;
    }
}
