package standin;

import com.netease.nrtc.muxer.MediaMuxerHelper;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.video.channel.VideoSenderRec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the local recorder of nrtc_sdk (Robolectric shadow of RecEngine), with the
 * platform muxer (MediaMuxerHelper) for its files. The voice engine stand-in registers the users
 * being recorded and hands it their 16-bit PCM: an AV recording of a user is the file
 * "[uid]-[n].mp4" in the record folder, the audio recording "audio-[n].m4a"; each starts when
 * registered and is completed when flushed. The PCM is written as the audio track's samples; no
 * video is muxed, though the video side registers (SenderRec stands in for the video sender's
 * record tap).
 */
@Implements(value = RecEngine.class, isInAndroidSdk = false)
public class ShadowRecEngine {
    /** The uid under which the audio recording is kept. */
    public static final long AUDIO = 0;

    private static final AtomicLong handles = new AtomicLong();
    private static final AtomicLong files = new AtomicLong();
    private static final Map<Long, ShadowRecEngine> recorders = new ConcurrentHashMap<>();

    @RealObject
    private RecEngine real;
    private String folder;
    private final Map<Long, Recording> recordings = new ConcurrentHashMap<>();

    private static class Recording {
        final String path;
        final MediaMuxerHelper muxer = new MediaMuxerHelper();
        boolean trackAdded;
        long samples;

        Recording(String path) {
            this.path = path;
        }
    }

    @Implementation
    protected long create(String recordPath, boolean useSystemMuxer, int audioType) {
        if (!useSystemMuxer) {
            return 0;
        }
        folder = recordPath;
        long handle = handles.incrementAndGet();
        recorders.put(handle, this);
        return handle;
    }

    @Implementation
    protected void dispose(long handle) {
        recorders.remove(handle);
    }

    /** mode 1 completes the AV recording of uid, mode 2 the audio recording. */
    @Implementation
    protected void flush(long handle, long uid, int mode) {
        Recording recording = recordings.remove(mode == 2 ? AUDIO : uid);
        if (recording == null) {
            return;
        }
        recording.muxer.release();
        if (mode == 2) {
            call("onAudioRecordingCompletion", recording.path);
        } else {
            call("onAVRecordingCompletion", uid, recording.path);
        }
    }

    // ---- the voice engine's side

    /** The recorder of handle starts a file for uid (AUDIO: the audio recording). */
    public static boolean start(long handle, long uid) {
        ShadowRecEngine recorder = recorders.get(handle);
        if (recorder == null) {
            return false;
        }
        String name = uid == AUDIO ? "audio-" + files.incrementAndGet() + ".m4a" : uid + "-" + files.incrementAndGet() + ".mp4";
        Recording recording = new Recording(new File(recorder.folder, name).getPath());
        if (!recording.muxer.init(recording.path, 2)) {
            return false;
        }
        recorder.recordings.put(uid, recording);
        if (uid == AUDIO) {
            recorder.call("onAudioRecordingStart", recording.path);
        } else {
            recorder.call("onAVRecordingStart", uid, recording.path);
        }
        return true;
    }

    /** PCM of uid (AUDIO: the audio recording) for the recorders that record it. */
    public static void write(long uid, short[] pcm, int rate, int channels) {
        for (ShadowRecEngine recorder : recorders.values()) {
            Recording recording = recorder.recordings.get(uid);
            if (recording == null) {
                continue;
            }
            synchronized (recording) {
                if (!recording.trackAdded) {
                    recording.trackAdded = recording.muxer.addAudioTrack(rate, channels, ByteBuffer.allocate(0)) >= 0;
                }
                ByteBuffer data = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                data.asShortBuffer().put(pcm);
                recording.muxer.writeAudio(data, data.capacity(), recording.samples * 1000000 / (rate * channels));
                recording.samples += pcm.length;
            }
        }
    }

    private void call(String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ClassParameter.from(args[i] instanceof Long ? long.class : String.class, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(real, method, params);
    }

    @Implements(value = VideoSenderRec.class, isInAndroidSdk = false)
    public static class SenderRec {
        @Implementation
        protected static long nativeCreate() {
            return handles.incrementAndGet();
        }
    }
}
