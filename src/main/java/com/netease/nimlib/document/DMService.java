package com.netease.nimlib.document;

import com.netease.nimlib.sdk.InvocationFuture;

import java.util.List;

/**
 * The IM server's document service: the account's transcoded documents.
 */
public interface DMService {
    /**
     * At most queryType documents, those after the one with id msgId (from the first when null).
     */
    InvocationFuture<List<DocumentData>> queryDocDataList(String msgId, int queryType);

    InvocationFuture<Void> delete(String msgId);

    InvocationFuture<DocumentData> querySingleDocData(String msgId);
}
