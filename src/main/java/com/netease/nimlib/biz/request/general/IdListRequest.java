/*
 * A request whose service id, command id and id list are set by the sender. packRequest writes the
 * count as an int, then each id as a long, in list order.
 */
package com.netease.nimlib.biz.request.general;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.push.packet.pack.Packer;

import java.util.List;

/**
 * A list of ids for the service and command that the sender sets: their count, then each id.
 */
public class IdListRequest extends Request {
    private byte serviceId;
    private byte commandId;
    private List<Long> ids;

    public void setServiceId(byte serviceId) {
        this.serviceId = serviceId;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    @Override
    public byte getServiceId() {
        return serviceId;
    }

    @Override
    public byte getCommandId() {
        return commandId;
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        // setIds must be called first: a null list, or a null element that is unboxed in the loop,
        // throws NullPointerException. An empty list packs only a zero count.
        packer.putInt(ids.size());
        for (long id : ids) {
            packer.putLong(id);
        }
        return packer;
    }
}
