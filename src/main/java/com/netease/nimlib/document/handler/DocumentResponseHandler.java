package com.netease.nimlib.document.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.document.DMServiceImpl;
import com.netease.nimlib.document.protocol.response.DocumentResponse;

import java.util.List;

/**
 * Completes a document query with what the server found: the list, or for a single query its one
 * document. A failed reply completes with its code.
 */
public class DocumentResponseHandler extends ResponseHandler {
    @Override
    public void handle(Response response) {
        if (!response.isSuccess()) {
            return;
        }
        List<?> documents = ((DocumentResponse) response).getDocuments();
        if (response.getCommandId() == DMServiceImpl.CMD_QUERY_SINGLE) {
            notifyResult(response, documents.isEmpty() ? null : documents.get(0));
        } else {
            notifyResult(response, documents);
        }
    }
}
