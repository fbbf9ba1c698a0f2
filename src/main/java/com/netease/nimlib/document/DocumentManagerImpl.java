/*
 * Implements the public DocumentManager API by forwarding each call to the DMService obtained from
 * NIMClient. Results typed as DocumentData are adapted to the DMData type the caller's callback
 * expects. Failures and exceptions are passed through to the caller's callback unchanged.
 */
package com.netease.nimlib.document;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.document.DocumentManager;
import com.netease.nimlib.sdk.document.model.DMData;

import java.util.ArrayList;
import java.util.List;

public class DocumentManagerImpl extends DocumentManager
{

    /**
     * INSTANCE is created once, when the JVM first initializes this holder class.
     */
    public static class SingletonHolder
    {
        public static final DocumentManagerImpl INSTANCE = new DocumentManagerImpl();
    }

    @Override
    public void queryDocumentDataList(String msgId, int queryType, final RequestCallback<List<DMData>> callback)
    {
        NIMClient.getService(DMService.class).queryDocDataList(msgId, queryType).setCallback(new RequestCallback<List<DocumentData>>()
        {
            @Override
            public void onSuccess(List<DocumentData> result)
            {
                // A fresh list is built because a List<DocumentData> cannot be passed where a
                // List<DMData> is expected, even though each element is a DMData.
                List<DMData> documentDataList = new ArrayList<>();
                for (DocumentData documentData : result)
                {
                    documentDataList.add(documentData);
                }
                callback.onSuccess(documentDataList);
            }

            @Override
            public void onFailed(int code)
            {
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception)
            {
                callback.onException(exception);
            }
        });
    }

    @Override
    public void delete(String msgId, final RequestCallback<Void> callback)
    {
        // The service's callback type matches the caller's exactly, so the caller's callback is
        // attached directly with no adapter.
        NIMClient.getService(DMService.class).delete(msgId).setCallback(callback);
    }

    @Override
    public void querySingleDocumentData(String msgId, final RequestCallback<DMData> callback)
    {
        NIMClient.getService(DMService.class).querySingleDocData(msgId).setCallback(new RequestCallback<DocumentData>()
        {
            @Override
            public void onSuccess(DocumentData result)
            {
                // DocumentData implements DMData, so the single result is handed on as is, without
                // copying.
                callback.onSuccess(result);
            }

            @Override
            public void onFailed(int code)
            {
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception)
            {
                callback.onException(exception);
            }
        });
    }
}
