package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.push.packet.property.PropertyMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Call records the server kept for this account (command 11), each a property: key 10 the
 * record's JSON, key 12 the id to ack. The server pushes them, and answers the ack with those
 * still unacked.
 */
@ResponseID(service = 9, command = {11})
public class CallRecordListPacket extends Response {
    private final List<PropertyMap> records = new ArrayList<>();

    @Override
    public void unpackBody(Unpack unpack) {
        for (int count = unpack.popInt(); count > 0; count--) {
            records.add(unpack.popProperty());
        }
    }

    public List<PropertyMap> getRecords() {
        return records;
    }
}
