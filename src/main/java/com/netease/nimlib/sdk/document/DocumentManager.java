package com.netease.nimlib.sdk.document;

import com.netease.nimlib.document.DocumentManagerImpl;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.document.model.DMData;

import java.util.List;

/**
 * Queries and deletes the account's documents that the server transcoded into page images.
 */
public abstract class DocumentManager {
    public static DocumentManager getInstance() {
        return DocumentManagerImpl.SingletonHolder.INSTANCE;
    }

    /**
     * The account's documents, a page at a time.
     *
     * @param msgId     id of the last document of the page before; null for the first page
     * @param queryType how many documents the page holds at most
     */
    public abstract void queryDocumentDataList(String msgId, int queryType, RequestCallback<List<DMData>> callback);

    /**
     * Deletes the document with that id.
     */
    public abstract void delete(String msgId, RequestCallback<Void> callback);

    /**
     * The document with that id.
     */
    public abstract void querySingleDocumentData(String msgId, RequestCallback<DMData> callback);
}
