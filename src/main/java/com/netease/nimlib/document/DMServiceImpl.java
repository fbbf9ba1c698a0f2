package com.netease.nimlib.document;

import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.request.PackedRequest;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.service.AbstractService;

import java.util.List;

/**
 * Sends the document requests; DocumentResponseHandler turns the replies into DocumentData.
 */
public class DMServiceImpl extends AbstractService implements DMService {
    public static final byte SERVICE_ID = 26;
    public static final byte CMD_QUERY_LIST = 1;
    public static final byte CMD_QUERY_SINGLE = 2;
    public static final byte CMD_DELETE = 3;

    /**
     * A page of the account's documents: the id of the one before the page, then how many.
     */
    @Override
    public InvocationFuture<List<DocumentData>> queryDocDataList(String msgId, int queryType) {
        return send(CMD_QUERY_LIST, new Packer().putString(msgId).putInt(queryType));
    }

    @Override
    public InvocationFuture<Void> delete(String msgId) {
        return send(CMD_DELETE, new Packer().putString(msgId));
    }

    @Override
    public InvocationFuture<DocumentData> querySingleDocData(String msgId) {
        return send(CMD_QUERY_SINGLE, new Packer().putString(msgId));
    }

    private static <T> InvocationFuture<T> send(byte command, Packer body) {
        return RequestSender.getInstance().send(new PackedRequest(SERVICE_ID, command, body));
    }
}
