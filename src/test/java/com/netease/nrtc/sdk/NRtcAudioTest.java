/*
 * Exercises the audio side of NRtc in one joined channel per test, with engine activity observed
 * through ShadowNEMediaEngine and ShadowVoiceEngineNative. The helpers build 16 kHz mono tones of
 * a single sample value and turn them into little-endian 16-bit bytes. Other helpers read back the
 * last samples the engine recorded as sent, or the first sample of each played frame. Because
 * every tone has one value, a mute, mix or volume change shows up as one changed number. Waits go
 * through the base class await, either for a named callback in calls or for a condition that
 * returns non-null.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.voice.codec.AudioFileDecoderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ShadowNEMediaEngine;
import standin.ShadowVoiceEngineNative;

@RunWith(RobolectricTestRunner.class)
public class NRtcAudioTest extends NRtcTestBase {
    /**
     * First sample of every frame handed to a registered play callback. Copy-on-write so callbacks
     * can add to it while awaitPlayed reads it.
     */
    private final List<Short> played = new CopyOnWriteArrayList<>();

    private NRtcEx ex() {
        // External audio, mixing and captured playback are NRtcEx methods, reached by casting the
        // rtc the base class created.
        return (NRtcEx) rtc;
    }

    /** count samples of one value, 16 kHz mono. */
    private static short[] tone(int count, int value) {
        // Example: tone(160, 100) is 160 samples of 100, which is 10 ms at 16 kHz.
        short[] samples = new short[count];
        Arrays.fill(samples, (short) value);
        return samples;
    }

    private static byte[] bytes(short[] samples) {
        // Two bytes per sample, low byte first, so tone(160, 100) becomes 320 bytes with each pair
        // 0x64 0x00.
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(samples);
        return b.array();
    }

    private static short first(AudioFrame frame) {
        // Setting the order on a duplicate leaves the frame's own buffer unchanged while sample 0
        // is read as little-endian.
        return frame.getData().duplicate().order(ByteOrder.LITTLE_ENDIAN).getShort(0);
    }

    /** The last samples the engine of uid sent into the channel. */
    private static short[] lastSent(long cid, long uid, int count) {
        byte[] sent = ShadowNEMediaEngine.audioSentBy(cid, uid);
        short[] samples = new short[count];
        // Reads from the tail of what was sent. With 3200 bytes sent and count 160, the window
        // starts at 3200 - 320 = 2880.
        ByteBuffer.wrap(sent, sent.length - count * 2, count * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private void awaitPlayed(int value) {
        // The lambda yields null until the value appears, which keeps await polling.
        await(() -> played.contains((short) value) ? true : null);
    }

    private static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Test
    public void mutesAndReadsBackLocalAndRemoteAudioMicrophoneAndSpeaker() throws Exception {
        create();
        long cid = join("audio-a", null, 11);
        ShadowNEMediaEngine.userJoins(cid, 12);
        await("onUserJoined");
        // Waits until the engine has sent some audio, so the byte count taken after muting is a
        // real baseline.
        await(() -> ShadowNEMediaEngine.audioSentBy(cid, 11).length > 0 ? true : null);

        assertEquals(0, rtc.muteLocalAudioStream(true));
        assertTrue(rtc.localAudioStreamMuted());
        int sent = ShadowNEMediaEngine.audioSentBy(cid, 11).length;
        sleep(60);
        // No bytes are added during 60 ms of real time while the local stream is muted.
        assertEquals(sent, ShadowNEMediaEngine.audioSentBy(cid, 11).length);
        assertEquals(0, rtc.muteLocalAudioStream(false));
        assertFalse(rtc.localAudioStreamMuted());

        assertEquals(0, rtc.muteRemoteAudioStream(12, true));
        assertTrue(rtc.remoteAudioStreamMuted(12));
        assertFalse(rtc.allRemoteAudioStreamMuted());
        // Muting uid 13, which never joined, fails with -1, while the joined uid 12 succeeds.
        assertEquals(-1, rtc.muteRemoteAudioStream(13, true));
        assertEquals(0, rtc.muteAllRemoteAudioStream(true));
        assertTrue(rtc.allRemoteAudioStreamMuted());
        assertEquals(0, rtc.muteAllRemoteAudioStream(false));
        // Unmuting all remote streams also clears the single mute set on uid 12.
        assertFalse(rtc.remoteAudioStreamMuted(12));

        assertEquals(0, rtc.setMicrophoneMute(true));
        assertTrue(rtc.isMicrophoneMute());
        assertEquals(0, rtc.setMicrophoneMute(false));
        assertEquals(0, rtc.setSpeaker(true));
        assertTrue(rtc.speakerEnabled());
        assertEquals(0, rtc.setSpeaker(false));
        assertFalse(rtc.speakerEnabled());
        // Pushed audio is refused while the microphone is the source.
        assertEquals(-700, ex().pushExternalAudioData(bytes(tone(160, 1)), 16000, 1, 2, 160, false));
    }

    @Test
    public void anAudienceInTheChannelSendsNoAudioUntilItSpeaksAgain() throws Exception {
        create();
        long cid = join("audio-g", null, 71);
        // The test expects profile 0 to show as voip mode 2 in the config the engine holds for uid
        // 71.
        assertEquals(0, rtc.setChannelProfile(0));
        assertEquals(2, ShadowNEMediaEngine.configOf(cid, 71).getVoipMode());
        await(() -> ShadowNEMediaEngine.audioSentBy(cid, 71).length > 0 ? true : null);
        assertEquals(0, rtc.setRole(1));
        // The 30 ms lets sending settle after the role change, so the baseline below already
        // includes anything still under way.
        sleep(30);
        int sent = ShadowNEMediaEngine.audioSentBy(cid, 71).length;
        sleep(60);
        assertEquals(sent, ShadowNEMediaEngine.audioSentBy(cid, 71).length);
        assertEquals(0, rtc.setRole(0));
        // Back in role 0, sending resumes and the count grows past the baseline.
        await(() -> ShadowNEMediaEngine.audioSentBy(cid, 71).length > sent ? true : null);
    }

    @Test
    public void selectingADeviceRoutesTheEngineAndReportsIt() throws Exception {
        create();
        join("audio-b", null, 21);
        rtc.selectAudioDevice(3);
        // In the callback's arguments, [1] is the selected device and [2] is a set holding only 3.
        // [3] is a flag that is true after selecting 3 and false after selecting 0.
        Object[] changed = await("onAudioDeviceChanged");
        assertEquals(3, changed[1]);
        assertEquals(Collections.singleton(3), changed[2]);
        assertEquals(true, changed[3]);
        // The same selection reaches the voice engine's route.
        assertEquals(3, ShadowVoiceEngineNative.route());
        rtc.selectAudioDevice(0);
        assertEquals(false, await("onAudioDeviceChanged")[3]);
    }

    @Test
    public void pushedAudioAndTheMixingStreamReachTheServerAndCapturedAudioPlaysBack() throws Exception {
        create();
        // With the external source on, pushed frames feed the channel, and the -700 refusal from
        // the microphone test does not occur.
        assertEquals(0, ex().setExternalAudioSource(true));
        long cid = join("audio-c", null, 31);
        assertEquals(0, ex().pushExternalAudioData(bytes(tone(160, 100)), 16000, 1, 2, 160, false));
        assertArrayEquals(tone(160, 100), lastSent(cid, 31, 160));

        assertEquals(0, rtc.setMicrophoneMute(true));
        byte[] pushed = bytes(tone(160, 100));
        assertEquals(0, ex().pushExternalAudioData(pushed, 16000, 1, 2, 160, false));
        // With the microphone muted, the pushed tone goes out as silence. Yet the caller's array
        // keeps its values, so muting does not zero the input in place.
        assertArrayEquals(tone(160, 0), lastSent(cid, 31, 160));
        assertArrayEquals(bytes(tone(160, 100)), pushed);
        assertEquals(0, rtc.setMicrophoneMute(false));

        assertEquals(0, ex().setExternalAudioMixingStream(true, true, false));
        assertEquals(0, ex().pushExternalAudioMixingStream(bytes(tone(160, 500)), 16000, 1, 160));
        assertEquals(0, ex().pushExternalAudioData(bytes(tone(160, 100)), 16000, 1, 2, 160, false));
        // The mixing stream's 500 is added to the pushed 100 in what is sent, giving 600.
        assertArrayEquals(tone(160, 600), lastSent(cid, 31, 160));

        assertTrue(rtc.registerPlayAudioCallBack(frame -> played.add(first(frame))));
        assertEquals(0, ex().startPlayCapturedAudio());
        assertEquals(0, ex().setPlayCapturedAudioVolume(0.5f));
        // At a captured playback volume of 0.5, the pushed 1000 is played as 500.
        assertEquals(0, ex().pushExternalAudioData(bytes(tone(160, 1000)), 16000, 1, 2, 160, false));
        awaitPlayed(500);
        assertEquals(0, ex().stopPlayCapturedAudio());
    }

    @Test
    public void playAndRemoteCallbacksGetFramesUntilUnregistered() throws Exception {
        create();
        long cid = join("audio-d", null, 41);
        ShadowNEMediaEngine.userJoins(cid, 42);
        await("onUserJoined");
        List<Short> remote = new CopyOnWriteArrayList<>();
        // Remote callbacks are registered per uid, and 42 is the joined user whose audio is sent
        // below.
        assertTrue(rtc.registerRemoteAudioCallBack(42, (uid, frame) -> remote.add(first(frame))));
        assertTrue(rtc.registerPlayAudioCallBack(frame -> played.add(first(frame))));
        // 1600 samples at 16 kHz is 100 ms of audio at the value 700.
        ShadowNEMediaEngine.userSendsAudio(cid, 42, bytes(tone(1600, 700)), 16000);
        await(() -> remote.contains((short) 700) ? true : null);
        awaitPlayed(700);

        // A muted user is still received but no longer played.
        rtc.muteRemoteAudioStream(42, true);
        // Cleared after the mute, so a 700 left over from before cannot be mistaken for the 800
        // check.
        played.clear();
        remote.clear();
        ShadowNEMediaEngine.userSendsAudio(cid, 42, bytes(tone(1600, 800)), 16000);
        await(() -> remote.contains((short) 800) ? true : null);
        assertFalse(played.contains((short) 800));

        assertTrue(rtc.registerRemoteAudioCallBack(42, null));
        assertTrue(rtc.registerPlayAudioCallBack(null));
        // The 50 ms lets frames already in flight arrive before the lists are cleared. After that,
        // only frames from the send below could break the empty checks.
        sleep(50);
        played.clear();
        remote.clear();
        ShadowNEMediaEngine.userSendsAudio(cid, 42, bytes(tone(800, 900)), 16000);
        // No frames within 100 ms shows that passing null removed both callbacks.
        sleep(100);
        assertTrue(remote.isEmpty());
        assertTrue(played.isEmpty());
    }

    /** Runs the main looper with the clock moving on, until a mixing callback of that kind arrives. */
    private Object[] awaitMixing(String name, Object first) {
        // Each poll moves the main looper 100 ms of fake time forward, which lets posted mixing
        // callbacks run. A match is removed from calls, so the next wait for the same kind needs a
        // new call.
        return await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Object[] call : calls) {
                // A null first matches any call of that name. Otherwise call[1] must equal it, as
                // with the device event kinds.
                if (call[0].equals(name) && (first == null || first.equals(call[1]))) {
                    calls.remove(call);
                    return call;
                }
            }
            return null;
        });
    }

    @Test
    public void mixesAFileWithProgressPauseSeekVolumesAndTheEndEvents() throws Exception {
        // 16000 samples of 2000 at 16 kHz make a one-second file, hence the 1000 ms total in
        // progress[2].
        File file = AudioFileDecoderTest.wav("music.wav", 16000, 1, tone(16000, 2000));
        create();
        join("audio-e", null, 51);
        assertTrue(rtc.registerPlayAudioCallBack(frame -> played.add(first(frame))));
        assertEquals(0, ex().startAudioMixing(file.getPath(), true, false, 1, 1f));
        Object[] progress = awaitMixing("onAudioMixingProgressUpdated", null);
        assertEquals(1000L, progress[2]);
        assertTrue((Long) progress[1] > 0);
        awaitPlayed(2000);

        assertEquals(0, ex().pauseAudioMixing());
        // The sleep and idle flush progress posted before the pause. After calls are cleared, 100
        // ms of real time plus 400 ms of looper time must bring no progress update.
        sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();
        sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(calls.stream().noneMatch(call -> call[0].equals("onAudioMixingProgressUpdated")));
        assertEquals(0, ex().setAudioMixingPlaybackVolume(0.5f));
        assertEquals(0, ex().setAudioMixingSendVolume(0.5f));
        assertEquals(0, ex().seekAudioMixing(800));
        assertEquals(0, ex().resumeAudioMixing());
        // Playback volume 0.5 halves the file's 2000 to 1000 in what is played.
        awaitPlayed(1000);
        // The seek to 800 ms shows in the position carried by the next progress update.
        assertTrue((Long) awaitMixing("onAudioMixingProgressUpdated", null)[1] >= 800);
        assertEquals(ShadowVoiceEngineNative.MIXING_FINISHED, awaitMixing("onDeviceEvent", ShadowVoiceEngineNative.MIXING_FINISHED)[1]);
        // Once the file has finished, seeking fails with -1.
        assertEquals(-1, ex().seekAudioMixing(0));

        assertEquals(0, ex().startAudioMixing(file.getPath(), false, false, 0, 1f));
        assertEquals(0, ex().stopAudioMixing());
        // After a stop, a second stop, a pause and a resume all fail with -1.
        assertEquals(-1, ex().stopAudioMixing());
        assertEquals(-1, ex().pauseAudioMixing());
        assertEquals(-1, ex().resumeAudioMixing());
        // startAudioMixing accepts a missing file with 0. The failure arrives later as a device
        // event carrying MIXING_ERROR.
        assertEquals(0, ex().startAudioMixing(new File(file.getParent(), "missing.wav").getPath(), false, false, 1, 1f));
        awaitMixing("onDeviceEvent", ShadowVoiceEngineNative.MIXING_ERROR);
    }

    @Test
    public void preloadsPlaysLoopsAndStopsEffects() throws Exception {
        // 1600 samples of 300 at 16 kHz make a 100 ms effect.
        File effect = AudioFileDecoderTest.wav("ding.wav", 16000, 1, tone(1600, 300));
        create();
        join("audio-f", null, 61);
        rtc.preloadAudioEffect(1, effect.getPath());
        // Preload reports the effect id and a code: 3201 for the file that exists and 3204 for the
        // missing one.
        assertArrayEquals(new Object[]{"onAudioEffectPreload", 1, 3201}, await("onAudioEffectPreload"));
        rtc.preloadAudioEffect(2, new File(effect.getParent(), "missing.wav").getPath());
        assertArrayEquals(new Object[]{"onAudioEffectPreload", 2, 3204}, await("onAudioEffectPreload"));
        // Effect 2 did not preload, so playing it fails.
        assertEquals(-1, rtc.playAudioEffect(2, 1, false, 1f));

        long start = System.nanoTime();
        assertEquals(0, rtc.playAudioEffect(1, 2, false, 1f));
        assertArrayEquals(new Object[]{"onAudioEffectPlayEvent", 1, ShadowVoiceEngineNative.EFFECT_FINISHED},
                await("onAudioEffectPlayEvent"));
        // With the 100 ms effect and 2 as the second argument, at least 150 ms of real time passes
        // before the finished event.
        assertTrue(System.nanoTime() - start >= 150000000L);

        assertEquals(0, rtc.playAudioEffect(1, 0, false, 1f));
        assertEquals(0, rtc.stopPlayAudioEffect(1));
        // The effect stops once, and a second stop of the same id fails with -1.
        assertEquals(-1, rtc.stopPlayAudioEffect(1));
    }
}
