package standin;

import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginExtraConfig;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.SessionInfo;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native media engine of nrtc_sdk and the media server behind it. Each engine
 * gets a handle; a login enters the channel of its config and is answered on a "native" thread
 * with that channel and uid, the engines already in the channel and the server record files. A
 * test plays the other users and the server through the static methods: users join and leave,
 * the connection drops. Logout leaves the channel and reports "finished".
 */
@Implements(value = NEMediaEngine.class, isInAndroidSdk = false)
public class ShadowNEMediaEngine {
    public static final int PROTOCOL_VERSION = 1;

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    /** Users in each channel, played by the test or by the engines logged in. */
    private static final Map<Long, List<Long>> channels = new ConcurrentHashMap<>();
    private static final ExecutorService nativeThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media_engine_standin");
        t.setDaemon(true);
        return t;
    });

    private static class Session {
        final NEMediaEngineSink sink;
        NEMediaEngineConfig config;
        long sentBytes;

        Session(NEMediaEngineSink sink) {
            this.sink = sink;
        }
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
        session.config = config;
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

    @Implementation
    protected int nativeSendAudio(long handle, WrappedNativeAudioFrame frame) {
        Session session = sessions.get(handle);
        if (session == null || session.config == null) {
            return -1;
        }
        session.sentBytes += frame.getData().remaining();
        return 0;
    }

    @Implementation
    protected long nativeGetSessionTotalSendBytes(long handle) {
        Session session = sessions.get(handle);
        return session == null ? 0 : session.sentBytes;
    }

    /** Nothing reaches this engine but user events, so no media byte was received. */
    @Implementation
    protected long nativeGetSessionTotalRecvBytes(long handle) {
        return 0;
    }

    @Implementation
    protected AudioRxInfo nativeGetAudioRxInfo(long handle, long uid) {
        return AudioRxInfo.obtain();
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

    /** The call connects with uid: every engine in the channel hears it. */
    public static void connects(long channelId, long uid) {
        forEachIn(channelId, sink -> sink.onConnected(
                new ConnectInfo(uid, 0, 0, 0, 0, PROTOCOL_VERSION, PROTOCOL_VERSION, 0, 0, 0)));
    }

    /** The server drops the engines of the channel; they are to fetch new servers and log in again. */
    public static void dropConnection(long channelId, int reason) {
        forEachIn(channelId, sink -> sink.onReloginCallback(reason));
    }

    /** The config the engine of uid last gave for the channel (login or new config); null when out. */
    public static NEMediaEngineConfig configOf(long channelId, long uid) {
        for (Session session : sessions.values()) {
            NEMediaEngineConfig config = session.config;
            if (config != null && config.getChannelId() == channelId && config.getClientId() == uid) {
                return config;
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
