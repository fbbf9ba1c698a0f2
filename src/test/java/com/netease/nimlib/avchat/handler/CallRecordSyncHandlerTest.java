package com.netease.nimlib.avchat.handler;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.avchat.AVChatRecordAttachment;
import com.netease.nimlib.avchat.AVChatRecordDao;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.session.MessageImpl;
import com.netease.nimlib.session.SessionCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.im.AVChatStandIn;
import standin.im.ImServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CallRecordSyncHandlerTest {
    private ImServerStandIn server;

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void pushedRecordsAreStoredAndTheParsedOnesAcked() throws Exception {
        server = new ImServerStandIn(NimTestSupport.APP_KEY);
        server.addAccount("alice", "alice-token");
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        await(() -> statuses.contains(StatusCode.LOGINED));
        AVChatRecordAttachment missed = new AVChatRecordAttachment();
        missed.setChannel(880001);
        missed.setType(AVChatType.VIDEO);
        missed.setState(AVChatRecordState.Missed);
        missed.setIds(Arrays.asList("bob", "alice"));
        missed.setTime(1000);
        AVChatStandIn avchat = server.service(AVChatStandIn.class);

        // One of the two pushed entries is not a record, so exactly one is acked.
        avchat.pushCallRecords("alice", "not a record", missed.toJson(true));
        await(() -> avchat.ackedRecords.size() == 1);
        AVChatRecordAttachment stored = AVChatRecordDao.queryRecordByChannel(880001);
        assertEquals(AVChatRecordState.Missed, stored.getState());
        assertEquals(AVChatType.VIDEO, stored.getType());
        MessageImpl message = SessionCache.findMessageById("880001");
        // The message's session is bob, the party of the record other than the logged-in alice,
        // and its time is the record's 1000.
        assertEquals("bob", message.getSessionId());
        assertEquals(1000, message.getTime());
    }
}
