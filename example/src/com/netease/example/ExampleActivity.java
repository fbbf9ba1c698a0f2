/*
 * Walks a full SDK session from one activity and logs each step. onCreate inits and logs in, and
 * LOGINED triggers the video call. The callee's agree triggers the hang-up, and a successful
 * hang-up disables RTC and opens an NRtc channel. Joining and then leaving that channel ends with
 * DONE. Each step starts only from the previous step's callback, so the callbacks fix the order.
 */
package com.netease.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nimlib.sdk.LoginInfo;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatServerAddresses;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory;
import com.netease.nrtc.sdk.EngineConfig;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.util.Set;

/**
 * The SDK as an app uses it: log in to the IM server, place a video call with the local camera on
 * screen, hang up once the peer has accepted; then join and leave an RTC channel with NRtc. Each
 * step and its result is printed and shown. The servers and accounts come in the intent's extras.
 */
public class ExampleActivity extends Activity implements NRtcCallback {
    /**
     * Intent extra keys; every value is read with getStringExtra except UID, which is read as a
     * long that defaults to 0.
     */
    public static final String APP_KEY = "appKey";
    public static final String ACCOUNT = "account";
    public static final String TOKEN = "token";
    public static final String LINK = "link";
    public static final String PEER = "peer";
    public static final String STATISTICS_SERVER = "statisticsServer";
    public static final String REPORT_SERVER = "reportServer";
    public static final String CHANNEL_SERVER = "channelServer";
    public static final String CHANNEL = "channel";
    public static final String UID = "uid";
    /** The last line printed. */
    public static final String DONE = "done";

    /**
     * Appended to by print; ExampleRun reads its text to follow progress.
     */
    private TextView log;
    private AVChatSurfaceViewRenderer preview;
    private AVChatManager avChat;
    /**
     * Set when call2 succeeds; hangUp sends it with hangUp2.
     */
    private long chatId;
    private NRtc rtc;
    /**
     * Kept in a field so that the instance onCreate registers is the same one onDestroy
     * unregisters; a fresh method reference would be a different object.
     */
    private final Observer<StatusCode> statusObserver = this::onStatus;
    /**
     * Created in call, so it stays null until login succeeds; onDestroy checks for that before
     * unregistering.
     */
    private Observer<AVChatCalleeAckEvent> ackObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new AVChatSurfaceViewRenderer(this);
        // Added first with a fixed 240x320 size, so the preview is child 0 and the log is child 1.
        layout.addView(preview, new LinearLayout.LayoutParams(240, 320));
        log = new TextView(this);
        layout.addView(log);
        setContentView(layout);

        Intent intent = getIntent();
        SDKOptions options = new SDKOptions();
        // AuthManager connects to linkAddress when it logs in, and NimClient.getAppKey returns
        // appKey for the login request.
        options.appKey = intent.getStringExtra(APP_KEY);
        options.linkAddress = intent.getStringExtra(LINK);
        print("NIMClient.init as " + intent.getStringExtra(ACCOUNT));
        // Passing LoginInfo makes init log in at once; AuthManager sets LOGINING synchronously,
        // and LOGINED comes later with the login reply, which statusObserver waits for.
        NIMClient.init(this, new LoginInfo(intent.getStringExtra(ACCOUNT), intent.getStringExtra(TOKEN)), options);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, true);
    }

    @Override
    protected void onDestroy() {
        // Unregisters both observers so a destroyed activity gets no more statuses or acks; the
        // ack observer exists only if call ran.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, false);
        if (avChat != null && ackObserver != null) {
            avChat.observeCalleeAckNotification(ackObserver, false);
        }
        super.onDestroy();
    }

    /**
     * Prints to stdout with an "example: " prefix and appends the bare line plus one newline to
     * the screen log, which is the form ExampleRun's DONE check matches.
     */
    private void print(String line) {
        System.out.println("example: " + line);
        log.append(line + "\n");
    }

    private void onStatus(StatusCode status) {
        print("login: " + status);
        // Only LOGINED leads on; other statuses such as LOGINING, PWD_ERROR or NET_BROKEN are only
        // printed.
        if (status == StatusCode.LOGINED) {
            call();
        }
    }

    private void call() {
        AVChatServerAddresses addresses = new AVChatServerAddresses();
        addresses.statisticsServer = getIntent().getStringExtra(STATISTICS_SERVER);
        addresses.eventReportServer = getIntent().getStringExtra(REPORT_SERVER);
        // Each setup call's return value is printed but not checked, so the call is placed even if
        // one of them reports failure.
        avChat = AVChatManager.getInstance();
        print("enableRtc: " + avChat.enableRtc(addresses));
        print("enableVideo: " + avChat.enableVideo());
        print("setupVideoCapturer: " + avChat.setupVideoCapturer(AVChatVideoCapturerFactory.createCameraCapturer(true)));
        print("setupLocalVideoRender: " + avChat.setupLocalVideoRender(preview, false, 0));
        print("startVideoPreview: " + avChat.startVideoPreview());
        // Registered before call2 so that an agree arriving quickly is not missed.
        ackObserver = ack -> {
            print("callee ack: " + ack.getEvent());
            // Any other ack event is only printed, and the flow stops there without reaching DONE.
            if (ack.getEvent() == AVChatEventType.CALLEE_ACK_AGREE) {
                hangUp();
            }
        };
        avChat.observeCalleeAckNotification(ackObserver, true);
        String peer = getIntent().getStringExtra(PEER);
        // No notify option is passed; Result prints any failure, and onSuccess records the chat id
        // that hangUp needs.
        avChat.call2(peer, AVChatType.VIDEO, null, new Result<AVChatData>("call2 " + peer) {
            @Override
            public void onSuccess(AVChatData data) {
                chatId = data.getChatId();
                print("call2 " + peer + ": chat " + chatId);
            }
        });
    }

    private void hangUp() {
        // Only a successful hang-up stops the preview, disables RTC and moves on to the channel,
        // so disableRtc always runs before NRtc.create.
        avChat.hangUp2(chatId, new Result<Void>("hangUp2") {
            @Override
            public void onSuccess(Void result) {
                print("hangUp2: done");
                avChat.stopVideoPreview();
                print("disableRtc: " + avChat.disableRtc());
                joinChannel();
            }
        });
    }

    private void joinChannel() {
        NRtcServerAddresses addresses = new NRtcServerAddresses();
        // Uses the same statistics and report servers as the call, plus the channel server that
        // only NRtc uses.
        addresses.channelServer = getIntent().getStringExtra(CHANNEL_SERVER);
        addresses.statisticsServer = getIntent().getStringExtra(STATISTICS_SERVER);
        addresses.eventReportServer = getIntent().getStringExtra(REPORT_SERVER);
        try {
            // This activity is passed as the NRtcCallback, so onJoinedChannel, onLeftChannel and
            // onError below get the channel's events; if create throws, the exception is printed
            // and the run ends without DONE.
            rtc = NRtc.create(this, getIntent().getStringExtra(APP_KEY), null,
                    new EngineConfig.Builder().serverAddresses(addresses).build(), this);
        } catch (Exception e) {
            print("NRtc.create failed: " + e);
            return;
        }
        print("NRtc.create: version " + NRtc.version().versionName);
        String channel = getIntent().getStringExtra(CHANNEL);
        // The join's return value is printed, and the next step waits for onJoinedChannel.
        print("joinChannel " + channel + ": " + rtc.joinChannel(channel, null, getIntent().getLongExtra(UID, 0)));
    }

    @Override
    public void onJoinedChannel(long channelId, String uid, String channelName, int role) {
        print("onJoinedChannel: channel id " + channelId);
        // Leaves straight after joining; onLeftChannel follows.
        print("leaveChannel: " + rtc.leaveChannel());
    }

    @Override
    public void onLeftChannel(SessionStats stats) {
        print("onLeftChannel");
        // dispose runs only after the channel is left, and DONE is printed last, so the test stops
        // only once the whole sequence has finished.
        print("dispose: " + rtc.dispose());
        print(DONE);
    }

    @Override
    public void onError(int stage, int code) {
        // Only printed; this does not advance or stop the flow.
        print("onError: stage " + stage + ", code " + code);
    }

    /** Prints a failure of the operation it is named after. */
    private abstract class Result<T> implements AVChatCallback<T> {
        /**
         * Prefixes both failure lines; for example, code 404 on a hang-up prints "hangUp2 failed:
         * 404".
         */
        private final String name;

        /**
         * An inner, non-static class so onFailed and onException can call the activity's print;
         * each subclass supplies only onSuccess.
         */
        Result(String name) {
            this.name = name;
        }

        @Override
        public void onFailed(int code) {
            print(name + " failed: " + code);
        }

        @Override
        public void onException(Throwable exception) {
            print(name + " failed: " + exception);
        }
    }

    /**
     * The remaining NRtcCallback methods do nothing, and the three frame filters return false.
     */
    @Override public void onUserJoined(long uid) { }
    @Override public void onUserLeft(long uid, RtcStats stats, int reason) { }
    @Override public void onNetworkQuality(long uid, int quality, NetStats stats) { }
    @Override public void onCallEstablished() { }
    @Override public void onDeviceEvent(int code, String desc) { }
    @Override public void onVideoFpsReported(long uid, int fps) { }
    @Override public void onFirstVideoFrameRendered(long uid) { }
    @Override public void onFirstVideoFrameAvailable(long uid) { }
    @Override public void onVideoCapturerStarted(boolean success) { }
    @Override public void onVideoCapturerStopped() { }
    @Override public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate) { }
    @Override public void onUserMuteAudio(long uid, boolean muted) { }
    @Override public void onUserMuteVideo(long uid, boolean muted) { }
    @Override public void onUserEnableVideo(long uid, boolean enabled) { }
    @Override public void onConnectionTypeChanged(int type) { }
    @Override public boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] outFrames, VideoFilterParameter parameter) { return false; }
    @Override public boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame frame, boolean captured) { return false; }
    @Override public boolean onAudioFrameFilter(AudioFrame frame) { return false; }
    @Override public void onAudioDeviceChanged(int device, Set<Integer> devices, boolean available) { }
    @Override public void onReportSpeaker(int activeCount, long[] uids, int[] energies, int mixedEnergy) { }
    @Override public void onAudioMixingProgressUpdated(long position, long duration) { }
    @Override public void onAudioEffectPreload(int effectId, int result) { }
    @Override public void onAudioEffectPlayEvent(int effectId, int event) { }
    @Override public void onSessionStats(SessionStats stats) { }
    @Override public void onLiveEvent(int event) { }
    @Override public void onPublishVideoResult(int result) { }
    @Override public void onUnpublishVideoResult(int result) { }
    @Override public void onSubscribeVideoResult(long uid, int videoType, int result) { }
    @Override public void onUnsubscribeVideoResult(long uid, int videoType, int result) { }
    @Override public void onRemotePublishVideo(long uid, int[] videoTypes) { }
    @Override public void onRemoteUnpublishVideo(long uid) { }
    @Override public void onSubscribeAudioResult(int result) { }
    @Override public void onUnsubscribeAudioResult(int result) { }
}
