/*
 * Drives DocumentManager against an ImServerStandIn server that holds three documents, two owned
 * by alice and one by bob, after logging in as alice. Each request passes a Result callback. The
 * test blocks on Result.await until onSuccess or onFailed has run, then reads value or code. The
 * tests cover listing with a paging anchor, single lookups, and deletion. They also cover how
 * DMData builds transcoded image URLs and image info from the URL prefix, page count, transcode
 * type and the PICS description.
 */
package com.netease.nimlib.document;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.document.protocol.response.DocumentResponse;
import com.netease.nimlib.push.packet.property.PropertyMap;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.document.DocumentManager;
import com.netease.nimlib.sdk.document.model.DMData;
import com.netease.nimlib.sdk.document.model.DMDocTransQuality;
import com.netease.nimlib.sdk.document.model.DocTransFileType;
import com.netease.nimlib.sdk.document.model.DocTransImageType;
import com.netease.nimlib.sdk.document.model.DocTransState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.im.DocumentStandIn;
import standin.im.ImServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {
    /**
     * Two picture entries, types 1 and 3. The tests show that type 1 is what HIGH returns and type
     * 3 is what LOW returns; with no type 2 entry, MEDIUM gives null.
     */
    private static final String PICS = "[{\"type\":1,\"width\":1920,\"height\":1080,\"size\":4096,\"duration\":0},"
            + "{\"type\":3,\"width\":640,\"height\":360,\"size\":512,\"duration\":0}]";

    private ImServerStandIn server;
    private DocumentManager manager;

    /** Keeps what a request's callback got. */
    private static class Result<T> implements RequestCallback<T> {
        /**
         * volatile because the callback can run on another thread while await polls it; value and
         * code are written before done, so once done reads true they are visible as well.
         */
        volatile boolean done;
        T value;
        /**
         * Stays 0 on success, since only onFailed writes it; the delete test reads 0 as success on
         * that basis.
         */
        int code;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailed(int code) {
            this.code = code;
            done = true;
        }

        @Override
        public void onException(Throwable exception) {
            // No request here is expected to throw, so an exception surfaces as an error instead
            // of a result, and done is left false.
            throw new AssertionError(exception);
        }

        Result<T> await() throws InterruptedException {
            NimTestSupport.await(() -> done);
            return this;
        }
    }

    /**
     * Documents differ only in id, name, URL prefix, extra and transcode image type, which lets
     * the tests tell documents and image formats apart.
     */
    private static PropertyMap document(String id, int transType) {
        PropertyMap document = new PropertyMap();
        document.put(DocumentResponse.DOC_ID, id);
        document.put(DocumentResponse.DOC_NAME, id + ".pptx");
        document.put(DocumentResponse.URL_PREFIX, "https://cdn.test/" + id);
        document.put(DocumentResponse.DOC_SIZE, 123456L);
        document.put(DocumentResponse.DOC_TYPE, DocTransFileType.PPTX.getValue());
        document.put(DocumentResponse.TRANS_STAT, DocTransState.COMPLETED.getValue());
        document.put(DocumentResponse.TRANS_TYPE, transType);
        document.put(DocumentResponse.TRANS_SIZE, 4608L);
        document.put(DocumentResponse.PAGE_NUM, 3);
        document.put(DocumentResponse.PIC_INFO, PICS);
        document.put(DocumentResponse.EXTRA, "lesson " + id);
        return document;
    }

    @Before
    public void setUp() throws Exception {
        server = new ImServerStandIn(NimTestSupport.APP_KEY);
        server.addAccount("alice", "alice-token");
        DocumentStandIn documents = server.service(DocumentStandIn.class);
        // alice owns d1 as PNG and d2 as JPG; d3 belongs to bob, so alice's queries never return
        // it.
        documents.put("alice", document("d1", DocTransImageType.PNG.getValue()));
        documents.put("alice", document("d2", DocTransImageType.JPG.getValue()));
        documents.put("bob", document("d3", DocTransImageType.PNG.getValue()));
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        // Requests are made only after login completes, which every test relies on through setUp.
        await(() -> statuses.contains(StatusCode.LOGINED));
        manager = DocumentManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private List<DMData> list() throws InterruptedException {
        Result<List<DMData>> result = new Result<>();
        // A null anchor starts from the first document, and the limit of 10 exceeds the two
        // documents alice owns, so one call returns them all.
        manager.queryDocumentDataList(null, 10, result);
        return result.await().value;
    }

    @Test
    public void queryListReturnsTheAccountsDocumentsWithTheirFields() throws Exception {
        List<DMData> documents = list();
        assertEquals(2, documents.size());
        DMData first = documents.get(0);
        assertEquals("d1", first.getDocId());
        assertEquals("d1.pptx", first.getDocName());
        assertEquals("https://cdn.test/d1", first.getUrlPrefix());
        assertEquals(123456L, first.getDocSize());
        assertEquals(DocTransFileType.PPTX, first.getDocType());
        assertEquals(DocTransState.COMPLETED, first.getTransStat());
        assertEquals(DocTransImageType.PNG, first.getTransType());
        assertEquals(4608L, first.getTransSize());
        assertEquals(3, first.getPageNum());
        assertEquals("lesson d1", first.getExtra());
        assertEquals(2, first.getPicInfoList().size());
        assertEquals(DMDocTransQuality.LOW, first.getPicInfoList().get(1).getType());
        assertEquals("d2", documents.get(1).getDocId());

        Result<List<DMData>> page = new Result<>();
        // With d1 as the anchor the result continues after it, so the first entry is d2.
        manager.queryDocumentDataList("d1", 10, page);
        assertEquals("d2", page.await().value.get(0).getDocId());
    }

    @Test
    public void querySingleReturnsTheDocumentAndAnUnknownIdFails() throws Exception {
        Result<DMData> found = new Result<>();
        manager.querySingleDocumentData("d2", found);
        assertEquals(DocTransImageType.JPG, found.await().value.getTransType());

        Result<DMData> unknown = new Result<>();
        // d3 exists but belongs to bob, so for alice the lookup fails with NOT_FOUND and onSuccess
        // never runs.
        manager.querySingleDocumentData("d3", unknown);
        assertEquals(DocumentStandIn.NOT_FOUND, unknown.await().code);
        assertNull(unknown.value);
    }

    @Test
    public void deleteRemovesTheDocumentFromLaterQueries() throws Exception {
        Result<Void> deleted = new Result<>();
        manager.delete("d1", deleted);
        // Code 0 means onSuccess ran, since Result.code changes only on failure.
        assertEquals(0, deleted.await().code);
        List<DMData> documents = list();
        assertEquals(1, documents.size());
        assertEquals("d2", documents.get(0).getDocId());

        Result<Void> again = new Result<>();
        // Deleting the same id a second time fails as not found rather than succeeding again.
        manager.delete("d1", again);
        assertEquals(DocumentStandIn.NOT_FOUND, again.await().code);
    }

    @Test
    public void transcodedUrlAndImageInfoFollowTheServersDescription() throws Exception {
        List<DMData> documents = list();
        DMData png = documents.get(0);
        DMData jpg = documents.get(1);
        assertEquals("https://cdn.test/d1_1_2.png", png.getTransCodedUrl(2, DMDocTransQuality.HIGH));
        assertEquals("https://cdn.test/d2_3_3.jpg", jpg.getTransCodedUrl(3, DMDocTransQuality.LOW));
        assertEquals(640, jpg.getTransCodedImageInfo(DMDocTransQuality.LOW).getWidth());
        assertEquals(4096, png.getTransCodedImageInfo(DMDocTransQuality.HIGH).getSize());
        assertNull(png.getTransCodedImageInfo(DMDocTransQuality.MEDIUM));
        // The page count is 3, so page 4 is out of range and throws.
        assertThrows(RuntimeException.class, () -> png.getTransCodedUrl(4, DMDocTransQuality.HIGH));
    }
}
