/*
 * Starts and stops audio-video recording for the local user and a remote user, plus audio
 * recording, in one joined channel. It checks that the start and completion callbacks name the
 * same file paths and that the files fill with data. It also checks that a user outside the
 * channel is refused. Finally it checks that the low storage warning follows the block counts
 * ShadowStatFs reports for external storage.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

import standin.ShadowNEMediaEngine;

@RunWith(RobolectricTestRunner.class)
public class NRtcRecordingTest extends NRtcTestBase {
    private NRtcEx ex() {
        return (NRtcEx) rtc;
    }

    /** Waits until the file of the path has data, as the recorder writes it while audio flows. */
    private static void filled(String path) {
        await(() -> new File(path).length() > 0 ? true : null);
    }

    @Test
    public void recordsTheLocalUserAnotherUserAndTheAudioIntoFiles() throws Exception {
        create();
        long cid = join("rec-a", null, 21);
        ShadowNEMediaEngine.userJoins(cid, 22);
        await("onUserJoined");

        assertEquals(0, ex().startAVRecording(21));
        // The start callback's [2] is the file path, which the completion callback must repeat.
        String local = (String) await("onAVRecordingStart")[2];
        assertEquals(0, ex().startAVRecording(22));
        Object[] remote = await("onAVRecordingStart");
        assertEquals(22L, remote[1]);
        // 32000 bytes is one second of 16-bit audio at 16 kHz from uid 22, so the remote and audio
        // recordings have something to write.
        ShadowNEMediaEngine.userSendsAudio(cid, 22, new byte[32000], 16000);
        assertEquals(0, ex().startAudioRecording());
        String audio = (String) await("onAudioRecordingStart")[1];
        filled(local);
        filled((String) remote[2]);
        filled(audio);

        assertEquals(0, ex().stopAVRecording(21));
        // The stops come in a different order from the starts, and each completion still carries
        // its own path.
        assertEquals(local, await("onAVRecordingCompletion")[2]);
        assertEquals(0, ex().stopAudioRecording());
        assertEquals(audio, await("onAudioRecordingCompletion")[1]);
        assertEquals(0, ex().stopAVRecording(22));
        assertEquals(remote[2], await("onAVRecordingCompletion")[2]);
    }

    @Test
    public void aUserOutsideTheChannelIsNotRecorded() throws Exception {
        create();
        join("rec-b", null, 23);
        assertEquals(-1, ex().startAVRecording(24));
        // The looper is idled first, so a start callback that had been posted would be there for
        // take to find.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(take("onAVRecordingStart"));
    }

    @Test
    public void warnsWhenStorageRunsShort() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The counts are total, free and available blocks. With half of them available, no warning
        // comes within two seconds.
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
        create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(take("onLowStorageSpaceWarning"));

        ShadowStatFs.registerStats(storage, 100000, 1000, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After available blocks drop to 1000, the warning within a second reports 1000 blocks
        // times BLOCK_SIZE, in bytes.
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, await("onLowStorageSpaceWarning")[1]);
    }
}
