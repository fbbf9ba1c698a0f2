package com.netease.nimlib.document;

import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.document.protocol.request.DocIdRequest;
import com.netease.nimlib.document.protocol.request.QueryDocListRequest;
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

    @Override
    public InvocationFuture<List<DocumentData>> queryDocDataList(String msgId, int queryType) {
        return RequestSender.getInstance().send(new QueryDocListRequest(msgId, queryType));
    }

    @Override
    public InvocationFuture<Void> delete(String msgId) {
        return RequestSender.getInstance().send(new DocIdRequest(CMD_DELETE, msgId));
    }

    @Override
    public InvocationFuture<DocumentData> querySingleDocData(String msgId) {
        return RequestSender.getInstance().send(new DocIdRequest(CMD_QUERY_SINGLE, msgId));
    }
}
