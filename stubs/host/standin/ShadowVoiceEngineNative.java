package standin;

import android.media.AudioManager;

import com.netease.nrtc.voice.codec.AudioFileDecoder;
import com.netease.nrtc.voice.device.RtcAudioTrack;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.nrtc.voice.internal.AudioNativeCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the voice engine of nrtc_sdk (VoiceEngineNative) and the natives of its device
 * glue (RtcAudioTrack, AudioEffectLoader). An engine works in 16-bit PCM at the rate and channel
 * count of its send codec:
 * - each captured or pushed chunk is played back when captured audio plays, gets what is mixed
 *   into the sent audio (the file, effects sent, the external mixing stream) and goes to
 *   onSendAudioFrame while sending and not muted;
 * - startPlayout opens an RtcAudioTrack on Robolectric's AudioTrack. Every 10 ms it pulls each
 *   receiving channel (onGetAudioFrame), mixes the channels that play out with the file, the
 *   effects, the external mixing stream and the captured audio, hands the mix to
 *   onPlayAudioFrame and writes it to the track;
 * - a mixed file is decoded by AudioFileDecoder as it plays: its position against its real
 *   duration goes to onAudioMixingProgress, its end to onAudioMixingEvent(MIXING_FINISHED), a file
 *   that cannot be opened to onAudioMixingEvent(MIXING_ERROR). An effect reports EFFECT_FINISHED
 *   once its loops have played.
 * Robolectric's AudioRecord and AudioTrack do not block, so the microphone (silence) and the
 * playout keep the device's pace here.
 */
@Implements(className = "com.netease.nrtc.voice.VoiceEngineNative", isInAndroidSdk = false)
public class ShadowVoiceEngineNative {
    public static final int MIXING_ERROR = 3102;
    public static final int MIXING_FINISHED = 3104;
    /** This stand-in's event code for an effect that has played all its loops. */
    public static final int EFFECT_FINISHED = 3301;

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, ShadowVoiceEngineNative> engines = new ConcurrentHashMap<>();
    private static volatile int route;

    private AudioNativeCallback callback;
    private long handle;
    private int rate = 16000;
    private int channels = 1;
    private boolean sending;
    private boolean muted;
    private boolean playCallback;
    private boolean playCaptured;
    private float capturedVolume = 1;
    private boolean mixPlayout;
    private boolean mixPublish;
    private final Set<Long> receiving = new HashSet<>();
    private final Set<Long> playing = new HashSet<>();
    private final Map<Integer, short[]> effects = new ConcurrentHashMap<>();
    private final Map<Integer, Effect> playingEffects = new LinkedHashMap<>();
    private final Pcm sendMix = new Pcm();
    private final Pcm playMix = new Pcm();
    private final Pcm capturedPlay = new Pcm();
    private Mixing mixing;
    private volatile Object track;

    /** The audio route the engine was last told of. */
    public static int route() {
        return route;
    }

    @Implementation
    protected long create(AudioNativeCallback callback, long nativeRtcController, int mtu) {
        this.callback = callback;
        handle = handles.incrementAndGet();
        engines.put(handle, this);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleepNanos(size * 1000000000L / (record.getSampleRate() * record.getChannelCount() * 2));
                return size;
            }
        });
        return handle;
    }

    @Implementation
    protected void dispose(long voe) {
        stopPlayout(voe);
        synchronized (this) {
            closeMixing();
        }
        engines.remove(handle);
    }

    @Implementation
    protected int inputSampleRate(long voe) {
        return rate;
    }

    @Implementation
    protected int inputChannels(long voe) {
        return channels;
    }

    /** Called as (samples, byte count, 0, channels, sample rate, 0). */
    @Implementation
    protected synchronized int recordDataIsAvailable(long voe, ByteBuffer samples, int bytes, int unused,
                                                     int channelCount, int sampleRate, int unused2) {
        short[] pcm = convert(read(samples, bytes), sampleRate, channelCount);
        if (playCaptured) {
            capturedPlay.add(pcm, capturedVolume);
        }
        if (!sending || muted) {
            return 0;
        }
        if (mixing != null && mixing.replace) {
            Arrays.fill(pcm, (short) 0);
        }
        sendMix.mixInto(pcm);
        WrappedNativeAudioFrame frame = frame(pcm);
        int res = callback.onSendAudioFrame(0, frame);
        frame.recycle();
        return res;
    }

    @Implementation
    protected synchronized int startReceiving(long voe, long channel) {
        receiving.add(channel);
        return 0;
    }

    @Implementation
    protected synchronized int stopReceiving(long voe, long channel) {
        return receiving.remove(channel) ? 0 : -1;
    }

    @Implementation
    protected synchronized void deleteChannel(long voe, long channel) {
        receiving.remove(channel);
        playing.remove(channel);
    }

    /** Channel 0 is the local one (file, effects, captured audio), which always plays. */
    @Implementation
    protected synchronized int startPlayoutOnChannel(long voe, long channel) {
        if (channel != 0) {
            playing.add(channel);
        }
        return 0;
    }

    @Implementation
    protected synchronized int stopPlayoutOnChannel(long voe, long channel) {
        playing.remove(channel);
        return 0;
    }

    @Implementation
    protected synchronized boolean playing(long voe, long channel) {
        return playing.contains(channel);
    }

    @Implementation
    protected synchronized int startSend(long voe) {
        sending = true;
        return 0;
    }

    @Implementation
    protected synchronized int stopSend(long voe) {
        sending = false;
        return 0;
    }

    @Implementation
    protected int startPlayout(long voe) {
        if (track != null) {
            return 0;
        }
        Object opened = ReflectionHelpers.callConstructor(RtcAudioTrack.class, ClassParameter.from(long.class, handle));
        boolean started = ReflectionHelpers.<Boolean>callInstanceMethod(opened, "initPlayout",
                ClassParameter.from(int.class, AudioManager.STREAM_VOICE_CALL),
                ClassParameter.from(int.class, rate), ClassParameter.from(int.class, channels))
                && ReflectionHelpers.<Boolean>callInstanceMethod(opened, "startPlayout");
        track = started ? opened : null;
        return started ? 0 : -1;
    }

    @Implementation
    protected int stopPlayout(long voe) {
        Object opened = track;
        track = null;
        if (opened != null) {
            ReflectionHelpers.callInstanceMethod(opened, "stopPlayout");
        }
        return 0;
    }

    @Implementation
    protected synchronized void setMute(long voe, boolean enabled) {
        muted = enabled;
    }

    @Implementation
    protected synchronized boolean isMute(long voe) {
        return muted;
    }

    @Implementation
    protected synchronized void setSendCodec(long voe, short type, long sampleRate, short channelCount, short pacSize,
                                             long frameSize, boolean voiceActive, int packetLossRate, boolean redEnable,
                                             boolean nackEnable, int backgroundRate, int initRate) {
        rate = (int) sampleRate;
        channels = channelCount;
    }

    @Implementation
    protected void notifyAudioRouter(long voe, int newRoute, boolean channelsChanged) {
        route = newRoute;
    }

    @Implementation
    protected synchronized int enablePlayAudioCallback(long voe, boolean enable) {
        playCallback = enable;
        return 0;
    }

    // ---- file mixing: (path, loopback = also played here, replace = instead of the microphone, loops, volume)

    @Implementation
    protected int startAudioMixing(long voe, String path, boolean loopback, boolean replace, int loops, float volume) {
        AudioFileDecoder decoder = new AudioFileDecoder();
        if (!decoder.initUnblock(path)) {
            return -1;
        }
        synchronized (this) {
            closeMixing();
            mixing = new Mixing(decoder, loopback, replace, loops, volume);
        }
        return 0;
    }

    @Implementation
    protected synchronized int stopAudioMixing(long voe) {
        return closeMixing() ? 0 : -1;
    }

    @Implementation
    protected synchronized int pauseAudioMixing(long voe) {
        return setPaused(true);
    }

    @Implementation
    protected synchronized int resumeAudioMixing(long voe) {
        return setPaused(false);
    }

    private int setPaused(boolean paused) {
        if (mixing == null) {
            return -1;
        }
        mixing.paused = paused;
        return 0;
    }

    @Implementation
    protected synchronized int setMixingStreamPlaybackVolume(long voe, float volume) {
        if (mixing == null) {
            return -1;
        }
        mixing.playVolume = volume;
        return 0;
    }

    @Implementation
    protected synchronized int setMixingStreamSendVolume(long voe, float volume) {
        if (mixing == null) {
            return -1;
        }
        mixing.sendVolume = volume;
        return 0;
    }

    /** The position is in milliseconds, as the app gives it. */
    @Implementation
    protected synchronized int seekAudioMixing(long voe, long positionMs) {
        if (mixing == null || !mixing.decoder.seekTo(positionMs * 1000)) {
            return -1;
        }
        mixing.frames = positionMs * mixing.decoder.getSampleRate() / 1000;
        mixing.pending.clear();
        return 0;
    }

    private boolean closeMixing() {
        if (mixing == null) {
            return false;
        }
        mixing.decoder.release();
        mixing = null;
        return true;
    }

    // ---- captured audio played back, external mixing stream

    @Implementation
    protected synchronized int startPlayCapturedAudio(long voe) {
        playCaptured = true;
        return 0;
    }

    @Implementation
    protected synchronized int stopPlayCapturedAudio(long voe) {
        playCaptured = false;
        capturedPlay.clear();
        return 0;
    }

    @Implementation
    protected synchronized int setPlayCapturedAudioVolume(long voe, float volume) {
        capturedVolume = volume;
        return 0;
    }

    @Implementation
    protected synchronized int setExternalAudioMixingStream(long voe, boolean playout, boolean publish) {
        mixPlayout = playout;
        mixPublish = publish;
        playMix.clear();
        sendMix.clear();
        return 0;
    }

    /** Called as (pcm, sample rate, channels, frames). */
    @Implementation
    protected synchronized int pushExternalAudioMixingStreamData(long voe, byte[] data, int sampleRate, int channelCount,
                                                                 int frames) {
        int bytes = frames * channelCount * 2;
        if ((!mixPlayout && !mixPublish) || sampleRate <= 0 || bytes <= 0 || bytes > data.length) {
            return -1;
        }
        short[] pcm = convert(read(ByteBuffer.wrap(data), bytes), sampleRate, channelCount);
        if (mixPlayout) {
            playMix.add(pcm, 1);
        }
        if (mixPublish) {
            sendMix.add(pcm, 1);
        }
        return 0;
    }

    // ---- effects

    @Implementation
    protected int createAudioEffectPlayer(long voe, AudioEffectLoader loader) {
        ReflectionHelpers.callInstanceMethod(loader, "setNativePlayerId", ClassParameter.from(long.class, handle));
        return 0;
    }

    @Implementation
    protected synchronized int playAudioEffect(long voe, int key, int loops, boolean send, float volume) {
        short[] pcm = effects.get(key);
        if (pcm == null) {
            return -1;
        }
        playingEffects.put(key, new Effect(pcm, loops, send, volume));
        return 0;
    }

    @Implementation
    protected synchronized int stopPlayAudioEffect(long voe, int key) {
        return playingEffects.remove(key) != null ? 0 : -1;
    }

    // ---- the playout, 10 ms a call

    private synchronized short[] playout(int samples) {
        short[] out = new short[samples];
        for (long uid : receiving) {
            WrappedNativeAudioFrame frame = callback.onGetAudioFrame(uid, 10);
            if (frame != null) {
                if (playing.contains(uid)) {
                    add(out, convert(read(frame.getData(), frame.getSamplesPerChannel() * frame.getNumChannels() * 2),
                            frame.getSampleRateHz(), frame.getNumChannels()), 1);
                }
                frame.recycle();
            }
        }
        mixFile(out);
        for (Iterator<Map.Entry<Integer, Effect>> it = playingEffects.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Effect> entry = it.next();
            Effect effect = entry.getValue();
            short[] chunk = Arrays.copyOfRange(effect.pcm, effect.position, Math.min(effect.pcm.length, effect.position + samples));
            add(out, chunk, effect.volume);
            if (effect.send) {
                sendMix.add(chunk, effect.volume);
            }
            effect.position += chunk.length;
            if (effect.position >= effect.pcm.length) {
                effect.position = 0;
                if (--effect.loops == 0) {
                    it.remove();
                    callback.onAudioEffectPlayEvent(entry.getKey(), EFFECT_FINISHED);
                }
            }
        }
        capturedPlay.mixInto(out);
        playMix.mixInto(out);
        if (playCallback) {
            callback.onPlayAudioFrame(frame(out));
        }
        return out;
    }

    /** 10 ms of the file, decoded as it is needed. A loop count below 1 loops until stopped. */
    private void mixFile(short[] out) {
        Mixing m = mixing;
        if (m == null || m.paused || m.decoder.getStatus() == 1) {
            return;
        }
        AudioFileDecoder decoder = m.decoder;
        if (decoder.getStatus() != 0) {
            closeMixing();
            callback.onAudioMixingEvent(MIXING_ERROR);
            return;
        }
        int fileRate = decoder.getSampleRate();
        int fileChannels = decoder.getChannelCount();
        int wanted = fileRate / 100 * fileChannels;
        for (int tries = 0; m.pending.size() < wanted && !decoder.isOutputEOF() && tries < 100; tries++) {
            decoder.decodeFrame();
            if (decoder.isOutputReady()) {
                ByteBuffer output = decoder.getOutputBuffer();
                m.pending.add(read(output, output.limit()), 1);
            }
        }
        int taken = Math.min(wanted, m.pending.size());
        short[] chunk = new short[wanted];
        m.pending.mixInto(chunk);
        m.frames += taken / fileChannels;
        short[] pcm = convert(chunk, fileRate, fileChannels);
        if (m.loopback) {
            add(out, pcm, m.playVolume);
        }
        sendMix.add(pcm, m.sendVolume);
        callback.onAudioMixingProgress(m.frames * 1000000L / fileRate, decoder.getDurationUs());
        if (m.pending.size() == 0 && decoder.isOutputEOF()) {
            if (--m.loops != 0) {
                decoder.rewind();
                m.frames = 0;
            } else {
                closeMixing();
                callback.onAudioMixingEvent(MIXING_FINISHED);
            }
        }
    }

    // ---- PCM helpers

    private short[] convert(short[] in, int inRate, int inChannels) {
        if (inRate == rate && inChannels == channels) {
            return in;
        }
        int frames = (int) ((long) (in.length / inChannels) * rate / inRate);
        short[] out = new short[frames * channels];
        for (int f = 0; f < frames; f++) {
            int from = (int) ((long) f * inRate / rate) * inChannels;
            for (int c = 0; c < channels; c++) {
                out[f * channels + c] = in[from + Math.min(c, inChannels - 1)];
            }
        }
        return out;
    }

    private WrappedNativeAudioFrame frame(short[] pcm) {
        WrappedNativeAudioFrame frame = WrappedNativeAudioFrame.obtain();
        ByteBuffer data = frame.getData();
        data.clear();
        ByteBuffer le = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (short s : pcm) {
            le.putShort(s);
        }
        data.limit(pcm.length * 2);
        frame.setSampleRateHz(rate);
        frame.setNumChannels(channels);
        frame.setSamplesPerChannel(pcm.length / channels);
        return frame;
    }

    /** The bytes from index 0, as 16-bit little-endian samples. */
    static short[] read(ByteBuffer buffer, int bytes) {
        ByteBuffer le = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        short[] pcm = new short[bytes / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = le.getShort(i * 2);
        }
        return pcm;
    }

    private static void add(short[] out, short[] in, float gain) {
        for (int i = 0; i < Math.min(out.length, in.length); i++) {
            out[i] = clip(out[i] + in[i] * gain);
        }
    }

    private static short clip(float v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    private static void sleepNanos(long nanos) {
        try {
            Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** PCM waiting to be mixed, at most 2 s of it. */
    private static final class Pcm {
        private short[] data = new short[0];
        private int size;

        synchronized void add(short[] pcm, float gain) {
            if (size + pcm.length > data.length) {
                data = Arrays.copyOf(data, Math.min(96000, Math.max(2 * data.length, size + pcm.length)));
            }
            int drop = Math.max(0, size + pcm.length - data.length);
            System.arraycopy(data, drop, data, 0, size - drop);
            size -= drop;
            for (short s : pcm) {
                data[size++] = clip(s * gain);
            }
        }

        /** Adds the oldest samples into out and takes them away. */
        synchronized void mixInto(short[] out) {
            int n = Math.min(size, out.length);
            ShadowVoiceEngineNative.add(out, Arrays.copyOf(data, n), 1);
            System.arraycopy(data, n, data, 0, size - n);
            size -= n;
        }

        synchronized int size() {
            return size;
        }

        synchronized void clear() {
            size = 0;
        }
    }

    private static final class Mixing {
        final AudioFileDecoder decoder;
        final boolean loopback;
        final boolean replace;
        final Pcm pending = new Pcm();
        int loops;
        float playVolume;
        float sendVolume;
        boolean paused;
        long frames;

        Mixing(AudioFileDecoder decoder, boolean loopback, boolean replace, int loops, float volume) {
            this.decoder = decoder;
            this.loopback = loopback;
            this.replace = replace;
            this.loops = loops;
            this.playVolume = volume;
            this.sendVolume = volume;
        }
    }

    private static final class Effect {
        final short[] pcm;
        final boolean send;
        final float volume;
        int loops;
        int position;

        Effect(short[] pcm, int loops, boolean send, float volume) {
            this.pcm = pcm;
            this.loops = loops;
            this.send = send;
            this.volume = volume;
        }
    }

    /** The sound effect cache of the engine whose handle is the player id. */
    @Implements(value = AudioEffectLoader.class, isInAndroidSdk = false)
    public static class ShadowAudioEffectLoader {
        @Implementation
        protected int cacheAudioEffect(long playerId, int effectId, ByteBuffer buffer, int length, int sampleRate,
                                       int channelCount) {
            ShadowVoiceEngineNative engine = engines.get(playerId);
            if (engine == null || sampleRate <= 0 || channelCount <= 0) {
                return -1;
            }
            engine.effects.put(effectId, engine.convert(read(buffer, length), sampleRate, channelCount));
            return 0;
        }

        @Implementation
        protected void unloadCache(long playerId, int effectId) {
            ShadowVoiceEngineNative engine = engines.get(playerId);
            if (engine != null) {
                engine.effects.remove(effectId);
            }
        }
    }

    /** The playout device's sink: each call fills the cached buffer with the engine's next 10 ms. */
    @Implements(value = RtcAudioTrack.class, isInAndroidSdk = false)
    public static class ShadowRtcAudioTrack {
        private ByteBuffer buffer;
        private long next;

        @Implementation
        protected void nativeCacheDirectBufferAddress(ByteBuffer buffer, long sink) {
            this.buffer = buffer;
        }

        @Implementation
        protected void nativeGetPlayoutData(int bytes, long sink) {
            ShadowVoiceEngineNative engine = engines.get(sink);
            short[] pcm = engine != null ? engine.playout(bytes / 2) : new short[bytes / 2];
            ByteBuffer le = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < pcm.length; i++) {
                le.putShort(i * 2, pcm[i]);
            }
            long now = System.nanoTime();
            next = Math.max(next, now) + 10000000L;
            sleepNanos(next - now);
        }
    }
}
