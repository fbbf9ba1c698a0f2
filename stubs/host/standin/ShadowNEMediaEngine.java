package standin;

import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginExtraConfig;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.internal.SessionInfo;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.stats.RTCStats;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

import android.os.SystemClock;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native media engine of nrtc_sdk and the media server behind it. Each engine
 * gets a handle; a login enters the channel of its config and is answered on a "native" thread
 * with that channel and uid, the engines already in the channel and the server record files, then
 * the media connection is up (onConnected). A test plays the other users and the server through
 * the static methods: users join and leave, the connection drops, users send audio (and some of
 * their packets get lost: the receive and loss figures and the network quality count what arrived
 * and what did not, with the round trip a test sets). The statistics count what this engine sent
 * and received since its login. Logout leaves the channel and reports "finished". Published video is announced to the others, subscriptions
 * are answered, sent packets are kept, and the packets a test user sends reach the engines that
 * subscribed to that user.
 */
@Implements(value = NEMediaEngine.class, isInAndroidSdk = false)
public class ShadowNEMediaEngine {
    public static final int PROTOCOL_VERSION = 1;

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    /** Users in each channel, played by the test or by the engines logged in. */
    private static final Map<Long, List<Long>> channels = new ConcurrentHashMap<>();
    /** 16-bit mono PCM that users played by the test send, by "channel/uid", and its rate. */
    private static final Map<String, byte[]> voices = new ConcurrentHashMap<>();
    private static final Map<String, Integer> voiceRates = new ConcurrentHashMap<>();
    private static volatile int rtt;
    private static final ExecutorService nativeThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media_engine_standin");
        t.setDaemon(true);
        return t;
    });

    private static class Session {
        final NEMediaEngineSink sink;
        NEMediaEngineConfig config;
        long sentBytes;
        /** Audio packets and bytes sent; the bytes and time of the last statistics query. */
        long audioPackets;
        long audioBytes;
        long queriedBytes;
        long queriedTs;
        final ByteArrayOutputStream sentAudio = new ByteArrayOutputStream();
        /** The video packets sent, and the users whose video this engine takes, with the stream type. */
        final List<byte[]> sentVideo = new CopyOnWriteArrayList<>();
        final Map<Long, Integer> videoSubscriptions = new ConcurrentHashMap<>();
        final Map<Integer, PublishVideoProfile> publishedVideo = new ConcurrentHashMap<>();
        int packId;
        /** The send bitrate the engine last told. */
        volatile long videoBitrate;
        /** Audio received from each other user: packets arrived, packets lost, bytes. */
        final Map<Long, long[]> audioFrom = new ConcurrentHashMap<>();

        Session(NEMediaEngineSink sink) {
            this.sink = sink;
        }
    }

    /** Empties the channels of the users and audio a test played. */
    public static void reset() {
        channels.clear();
        sessions.clear();
        voices.clear();
        rtt = 0;
    }

    /** The library is this stand-in. */
    @Implementation
    protected static void loadLibrary() {
    }

    @Implementation
    protected static int nativeVersion() {
        return PROTOCOL_VERSION;
    }

    @Implementation
    protected long nativeCreate(NEMediaEngineSink sink) {
        long handle = handles.incrementAndGet();
        sessions.put(handle, new Session(sink));
        return handle;
    }

    @Implementation
    protected int nativeDispose(long handle) {
        return sessions.remove(handle) != null ? 0 : -1;
    }

    @Implementation
    protected int nativeLogin(long handle, NEMediaEngineConfig config, LoginExtraConfig extra) {
        Session session = sessions.get(handle);
        if (session == null || config.getChannelId() == 0 || config.getClientId() == 0) {
            return -1;
        }
        synchronized (session) {
            session.config = config;
            session.sentBytes = 0;
            session.audioPackets = 0;
            session.audioBytes = 0;
            session.queriedBytes = 0;
            session.queriedTs = SystemClock.elapsedRealtime();
            session.audioFrom.clear();
        }
        List<Long> users = members(config.getChannelId());
        List<Long> present;
        synchronized (users) {
            present = new ArrayList<>(users);
            users.add(config.getClientId());
        }
        forEachOther(session, config.getChannelId(),
                sink -> sink.onPeopleJoined(config.getClientId(), new PeopleJoinInfo(PROTOCOL_VERSION, 0, 1)));
        String base = config.getChannelId() + "-" + config.getClientId();
        LoginResInfo result = new LoginResInfo(200,
                config.isSupportAudioRecord() ? base + ".aac" : "", config.isSupportVideoRecord() ? base + ".mp4" : "");
        nativeThread.execute(() -> {
            session.sink.onLogin(result);
            for (long uid : present) {
                session.sink.onPeopleJoined(uid, new PeopleJoinInfo(PROTOCOL_VERSION, 0, 1));
            }
            session.sink.onConnected(new ConnectInfo());
        });
        return 0;
    }

    @Implementation
    protected int nativeRelogin(long handle) {
        Session session = sessions.get(handle);
        if (session == null || session.config == null) {
            return -1;
        }
        nativeThread.execute(() -> session.sink.onReLogin(new LoginResInfo(200, "", "")));
        return 0;
    }

    @Implementation
    protected void nativeSetNewConfig(long handle, NEMediaEngineConfig config) {
        Session session = sessions.get(handle);
        if (session != null) {
            session.config = config;
        }
    }

    @Implementation
    protected int nativeLogout(long handle, int penetrate, int holdTimeS, int reportDelayS) {
        Session session = sessions.get(handle);
        if (session == null) {
            return -1;
        }
        NEMediaEngineConfig config = session.config;
        if (config != null) {
            List<Long> users = members(config.getChannelId());
            synchronized (users) {
                users.remove(config.getClientId());
            }
            forEachOther(session, config.getChannelId(), sink -> sink.onPeopleLeft(config.getClientId(), 0));
        }
        session.config = null;
        nativeThread.execute(session.sink::onLogoutFinished);
        return 0;
    }

    /** The role and the mode (2 communication, 1 live) are kept in the session's config, as the login gave them. */
    @Implementation
    protected int nativeSetAudience(long handle, boolean audience) {
        Session session = sessions.get(handle);
        if (session == null || session.config == null) {
            return -1;
        }
        session.config.setAudience(audience);
        return 0;
    }

    @Implementation
    protected int nativeSetMode(long handle, int mode) {
        Session session = sessions.get(handle);
        if (session == null || session.config == null) {
            return -1;
        }
        session.config.setVoipMode(mode == 2);
        return 0;
    }

    /** The audio of an audience reaches no one. */
    @Implementation
    protected int nativeSendAudio(long handle, WrappedNativeAudioFrame frame) {
        Session session = sessions.get(handle);
        if (session == null || session.config == null || session.config.isAudience()) {
            return -1;
        }
        ByteBuffer data = frame.getData().duplicate();
        byte[] pcm = new byte[data.remaining()];
        data.get(pcm);
        synchronized (session) {
            session.sentBytes += pcm.length;
            session.audioPackets++;
            session.audioBytes += pcm.length;
        }
        session.sentAudio.write(pcm, 0, pcm.length);
        return 0;
    }

    /** The next millis of what uid sends into the channel; null when it sends nothing. */
    @Implementation
    protected WrappedNativeAudioFrame nativeGetAudio(long handle, long uid, int millis) {
        Session session = sessions.get(handle);
        NEMediaEngineConfig config = session == null ? null : session.config;
        String key = config == null ? "" : config.getChannelId() + "/" + uid;
        byte[] pcm;
        synchronized (voices) {
            byte[] queued = voices.get(key);
            if (queued == null || queued.length == 0) {
                return null;
            }
            int rate = voiceRates.get(key);
            pcm = Arrays.copyOf(queued, Math.min(queued.length, rate * millis / 1000 * 2));
            voices.put(key, Arrays.copyOfRange(queued, pcm.length, queued.length));
            WrappedNativeAudioFrame frame = WrappedNativeAudioFrame.obtain();
            frame.getData().clear();
            frame.getData().put(pcm).flip();
            frame.setSampleRateHz(rate);
            frame.setNumChannels(1);
            frame.setSamplesPerChannel(pcm.length / 2);
            received(session, uid, 1, 0, pcm.length);
            return frame;
        }
    }

    /** The engine passes the packet length, stream type, frame kind and timings in these slots. */
    @Implementation
    protected int nativeSendVideo(long handle, byte[] packet, int length, int videoType, int frameKind, int encodeCostMs,
                                  int captureIntervalMs) {
        Session session = sessions.get(handle);
        if (session == null || session.config == null) {
            return -1;
        }
        session.sentBytes += length;
        session.sentVideo.add(Arrays.copyOf(packet, length));
        return 0;
    }

    /** The server takes the streams and tells the others in the channel that this user publishes them. */
    @Implementation
    protected int nativePublishVideo(long handle, ArrayList<PublishVideoProfile> profiles) {
        Session session = sessions.get(handle);
        if (session == null || session.config == null) {
            return -1;
        }
        Map<Integer, PublishVideoProfile> published = new HashMap<>();
        ArrayList<Integer> types = new ArrayList<>();
        for (PublishVideoProfile profile : profiles) {
            published.put(profile.getType(), profile);
            types.add(profile.getType());
        }
        session.publishedVideo.clear();
        session.publishedVideo.putAll(published);
        long uid = session.config.getClientId();
        nativeThread.execute(() -> session.sink.onPublishVideoResult(published, 0));
        forEachOther(session, session.config.getChannelId(), sink -> sink.onRemotePublishVideo(uid, types));
        return 0;
    }

    @Implementation
    protected int nativeUnpublishVideo(long handle) {
        Session session = sessions.get(handle);
        if (session == null || session.config == null) {
            return -1;
        }
        session.publishedVideo.clear();
        long uid = session.config.getClientId();
        nativeThread.execute(() -> session.sink.onUnpublishVideoResult(0));
        forEachOther(session, session.config.getChannelId(), sink -> sink.onRemoteUnpublishVideo(uid));
        return 0;
    }

    @Implementation
    protected int nativeSetVideoRealInfo(long handle, long bitrate, int width, int height, int fps) {
        Session session = sessions.get(handle);
        if (session == null) {
            return -1;
        }
        session.videoBitrate = bitrate;
        return 0;
    }

    /** Only a user in the channel can be subscribed. */
    @Implementation
    protected int nativeSubscribeVideo(long handle, long uid, int videoType) {
        Session session = sessions.get(handle);
        if (session == null || session.config == null || !members(session.config.getChannelId()).contains(uid)) {
            return -1;
        }
        session.videoSubscriptions.put(uid, videoType);
        nativeThread.execute(() -> session.sink.onSubscribeVideoResult(uid, videoType, 0));
        return 0;
    }

    @Implementation
    protected int nativeUnsubscribeVideo(long handle, long uid) {
        Session session = sessions.get(handle);
        Integer videoType = session == null ? null : session.videoSubscriptions.remove(uid);
        if (videoType == null) {
            return -1;
        }
        nativeThread.execute(() -> session.sink.onUnsubscribeVideoResult(uid, videoType, 0));
        return 0;
    }

    @Implementation
    protected long nativeGetSessionTotalSendBytes(long handle) {
        Session session = sessions.get(handle);
        return session == null ? 0 : session.sentBytes;
    }

    @Implementation
    protected long nativeGetSessionTotalRecvBytes(long handle) {
        Session session = sessions.get(handle);
        long bytes = 0;
        for (long[] from : session == null ? new ArrayList<long[]>() : session.audioFrom.values()) {
            synchronized (from) {
                bytes += from[2];
            }
        }
        return bytes;
    }

    /** The packets of uid that arrived and were lost, and the lost share of them in percent. */
    @Implementation
    protected AudioRxInfo nativeGetAudioRxInfo(long handle, long uid) {
        AudioRxInfo info = AudioRxInfo.obtain();
        Session session = sessions.get(handle);
        long[] from = session == null ? null : session.audioFrom.get(uid);
        if (from != null) {
            synchronized (from) {
                info.setNormalPacketCount(from[0]);
                info.setGapPacketCount(from[1]);
                info.setFreezeSessionRate(from[1] * 100 / (from[0] + from[1]));
            }
        }
        return info;
    }

    private static void received(Session session, long uid, long arrived, long lost, long bytes) {
        long[] from = session.audioFrom.computeIfAbsent(uid, k -> new long[3]);
        synchronized (from) {
            from[0] += arrived;
            from[1] += lost;
            from[2] += bytes;
        }
    }

    /** The audio packets sent since the login, and the bitrate since the last query (bits per ms are kbps). */
    @Implementation
    protected NetStatInfo nativeGetNetStatInfo(long handle) {
        NetStatInfo info = NetStatInfo.obtain();
        Session session = sessions.get(handle);
        if (session != null) {
            synchronized (session) {
                long now = SystemClock.elapsedRealtime();
                info.setRtt(rtt);
                info.setAudioTotalPtks((int) session.audioPackets);
                info.setAudioSendBitrateKbps(now > session.queriedTs
                        ? (session.audioBytes - session.queriedBytes) * 8 / (now - session.queriedTs) : 0);
                session.queriedBytes = session.audioBytes;
                session.queriedTs = now;
            }
        }
        return info;
    }

    /** What this engine sent since the login. */
    @Implementation
    protected RTCStats nativeGetOnceNetStatInfo(long handle) {
        Session session = sessions.get(handle);
        if (session == null) {
            return null;
        }
        Map<String, Object> tx = new HashMap<>();
        synchronized (session) {
            tx.put("a_packets", session.audioPackets);
            tx.put("bytes", session.sentBytes);
        }
        return new RTCStats(tx);
    }

    /** The audio received from each other user since the login: packets arrived and lost, bytes. */
    @Implementation
    protected RTCStats nativeGetOnceUserStats(long handle) {
        Session session = sessions.get(handle);
        if (session == null) {
            return null;
        }
        Map<String, Object> rx = new HashMap<>();
        for (Map.Entry<Long, long[]> entry : session.audioFrom.entrySet()) {
            long[] from = entry.getValue();
            synchronized (from) {
                rx.put(String.valueOf(entry.getKey()),
                        new JSONObject(Map.of("a_packets", from[0], "a_lost", from[1], "bytes", from[2])));
            }
        }
        return new RTCStats(rx);
    }

    @Implementation
    protected AVSyncStat nativeGetAVSyncStat(long handle, long uid) {
        return AVSyncStat.obtain();
    }

    @Implementation
    protected SessionInfo nativeGetSessionInfo(long handle) {
        SessionInfo info = SessionInfo.obtain();
        Session session = sessions.get(handle);
        if (session != null && session.config != null) {
            info.setTurnIp(session.config.getTurnIp());
            info.setProxyIp(session.config.getProxyIp());
        }
        return info;
    }

    // ---- the test's side: other users and the server

    /** Another user enters the channel; every engine in it hears of it. */
    public static void userJoins(long channelId, long uid) {
        List<Long> users = members(channelId);
        synchronized (users) {
            users.add(uid);
        }
        forEachIn(channelId, sink -> sink.onPeopleJoined(uid, new PeopleJoinInfo(PROTOCOL_VERSION, 0, 1)));
    }

    public static void userLeaves(long channelId, long uid, int reason) {
        List<Long> users = members(channelId);
        synchronized (users) {
            users.remove(uid);
        }
        forEachIn(channelId, sink -> sink.onPeopleLeft(uid, reason));
    }

    /** uid sends 16-bit mono PCM at rate into the channel; the engines there receive it as it plays. */
    public static void userSendsAudio(long channelId, long uid, byte[] pcm, int rate) {
        String key = channelId + "/" + uid;
        synchronized (voices) {
            byte[] queued = voices.getOrDefault(key, new byte[0]);
            byte[] all = Arrays.copyOf(queued, queued.length + pcm.length);
            System.arraycopy(pcm, 0, all, queued.length, pcm.length);
            voices.put(key, all);
            voiceRates.put(key, rate);
        }
    }

    /**
     * Packets of uid's audio reach every other engine in the channel; a null packet is lost on the
     * way. Each engine then hears the user's network quality: one level worse per 10% lost.
     */
    public static void userSendsAudioPackets(long channelId, long uid, byte[]... packets) {
        long lost = 0;
        long bytes = 0;
        for (byte[] packet : packets) {
            if (packet == null) {
                lost++;
            } else {
                bytes += packet.length;
            }
        }
        for (Session session : sessions.values()) {
            NEMediaEngineConfig config = session.config;
            if (config == null || config.getChannelId() != channelId || config.getClientId() == uid) {
                continue;
            }
            received(session, uid, packets.length - lost, lost, bytes);
            NetStatInfo info = NetStatInfo.obtain();
            info.setRtt(rtt);
            info.setAudioLostRate((int) (lost * 100 / packets.length));
            int level = Math.min(3, info.getAudioLostRate() / 10);
            nativeThread.execute(() -> session.sink.onNetQualityChange(uid, level, info));
        }
    }

    /** The round trip, in ms, that the engines measure from now on. */
    public static void networkRtt(int millis) {
        rtt = millis;
    }

    /** The audio the engine of uid has sent into the channel, 16-bit PCM. */
    public static byte[] audioSentBy(long channelId, long uid) {
        for (Session session : sessions.values()) {
            NEMediaEngineConfig config = session.config;
            if (config != null && config.getChannelId() == channelId && config.getClientId() == uid) {
                return session.sentAudio.toByteArray();
            }
        }
        return new byte[0];
    }

    /** The server drops the engines of the channel; they are to fetch new servers and log in again. */
    public static void dropConnection(long channelId, int reason) {
        forEachIn(channelId, sink -> sink.onReloginCallback(reason));
    }

    /** Another user publishes video streams of these types. */
    public static void userPublishesVideo(long channelId, long uid, Integer... videoTypes) {
        forEachIn(channelId, sink -> sink.onRemotePublishVideo(uid, new ArrayList<>(Arrays.asList(videoTypes))));
    }

    /** Another user sends a video packet; the engines that subscribed to that user receive it. */
    public static void userSendsVideo(long channelId, long uid, byte[] packet) {
        for (Session session : sessions.values()) {
            NEMediaEngineConfig config = session.config;
            if (config != null && config.getChannelId() == channelId && session.videoSubscriptions.containsKey(uid)) {
                int packId = session.packId++;
                nativeThread.execute(() -> session.sink.onReceiveVideo(packet, uid, packId, packet.length, 0, true));
            }
        }
    }

    /** The video packets the engine of uid sent in the channel. */
    public static List<byte[]> sentVideo(long channelId, long uid) {
        Session session = sessionOf(channelId, uid);
        return session == null ? new ArrayList<>() : session.sentVideo;
    }

    /** The streams the engine of uid publishes, by type. */
    public static Map<Integer, PublishVideoProfile> publishedVideo(long channelId, long uid) {
        return sessionOf(channelId, uid).publishedVideo;
    }

    /** The send bitrate the engine of uid last told. */
    public static long videoBitrate(long channelId, long uid) {
        return sessionOf(channelId, uid).videoBitrate;
    }

    /** The server's congestion control asks the engine of uid to send a stream at this bitrate. */
    public static void requestVideoBitrate(long channelId, long uid, int videoType, int bitrate) throws Exception {
        Session session = sessionOf(channelId, uid);
        nativeThread.submit(() -> session.sink.onRequestChangeVideoBitrate(videoType, bitrate, 1f, 0)).get();
    }

    /** The config the engine of uid last gave for the channel (login or new config); null when out. */
    public static NEMediaEngineConfig configOf(long channelId, long uid) {
        Session session = sessionOf(channelId, uid);
        return session == null ? null : session.config;
    }

    private static Session sessionOf(long channelId, long uid) {
        for (Session session : sessions.values()) {
            NEMediaEngineConfig config = session.config;
            if (config != null && config.getChannelId() == channelId && config.getClientId() == uid) {
                return session;
            }
        }
        return null;
    }

    private static List<Long> members(long channelId) {
        return channels.computeIfAbsent(channelId, id -> new ArrayList<>());
    }

    private interface SinkCall {
        void run(NEMediaEngineSink sink);
    }

    private static void forEachIn(long channelId, SinkCall call) {
        forEachOther(null, channelId, call);
    }

    private static void forEachOther(Session self, long channelId, SinkCall call) {
        for (Session session : sessions.values()) {
            NEMediaEngineConfig config = session.config;
            if (session != self && config != null && config.getChannelId() == channelId) {
                nativeThread.execute(() -> call.run(session.sink));
            }
        }
    }
}
