/*
 * Decodes the server's reply to a document list or single query. unpackBody reads a count and then
 * that many property maps, copying each tagged value into a new DocumentData. getDocuments then
 * hands the collected list to DocumentResponseHandler.
 */
package com.netease.nimlib.document.protocol.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.document.DMServiceImpl;
import com.netease.nimlib.document.DocumentData;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.push.packet.property.PropertyMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents a query found: their count, then each as a property under the tags below. The
 * reply to a delete carries no body and decodes as a NetResponse.
 */
@ResponseID(service = DMServiceImpl.SERVICE_ID, command = {DMServiceImpl.CMD_QUERY_LIST, DMServiceImpl.CMD_QUERY_SINGLE})
public class DocumentResponse extends Response {
    // Tags of the property map each document arrives as; unpackBody reads every field by one of
    // these.
    public static final int DOC_ID = 1;
    public static final int DOC_NAME = 2;
    public static final int URL_PREFIX = 3;
    public static final int DOC_SIZE = 4;
    public static final int DOC_TYPE = 5;
    public static final int TRANS_STAT = 6;
    public static final int TRANS_TYPE = 7;
    public static final int TRANS_SIZE = 8;
    public static final int PAGE_NUM = 9;
    /** JSON array of {duration,height,width,type,size}, one per quality */
    public static final int PIC_INFO = 10;
    public static final int EXTRA = 11;

    private final List<DocumentData> documents = new ArrayList<>();

    @Override
    public void unpackBody(Unpack unpack) {
        // A count of zero or less reads nothing and leaves the list empty, which the handler
        // completes as null for a single query.
        for (int count = unpack.popInt(); count > 0; count--) {
            PropertyMap property = unpack.popProperty();
            DocumentData data = new DocumentData();
            data.setDocId(property.getString(DOC_ID));
            data.setDocName(property.getString(DOC_NAME));
            data.setUrlPrefix(property.getString(URL_PREFIX));
            data.setDocSize(property.getLong(DOC_SIZE));
            // Numbers arrive as longs; the int fields are narrowed by a cast that keeps only the
            // low 32 bits of a larger value.
            data.setDocType((int) property.getLong(DOC_TYPE));
            data.setTransStat((int) property.getLong(TRANS_STAT));
            data.setTransType((int) property.getLong(TRANS_TYPE));
            data.setTransSize(property.getLong(TRANS_SIZE));
            data.setPageNum((int) property.getLong(PAGE_NUM));
            data.setPicInfoJson(property.getString(PIC_INFO));
            data.setExtra(property.getString(EXTRA));
            documents.add(data);
        }
    }

    // Returns the live list, not a copy; for a single query the handler takes its first element.
    public List<DocumentData> getDocuments() {
        return documents;
    }
}
