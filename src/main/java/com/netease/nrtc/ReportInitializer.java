/*
 * Sets up two reporting back ends, the NOS upload component and the event ReportManager. It also
 * offers static wrappers to upload files, add events, set the session id and shut down. init must
 * run before addEvent, setSessionId or release, since those use the static reportManager it
 * assigns. Events are routed to trackers by class: four classes go to immediate trackers and
 * twelve to cycle trackers. Log output from both components is routed through dispatchLog into
 * Trace.
 */
package com.netease.nrtc;

import android.content.Context;

import com.netease.nrtc.event.apm.ApmEvent;
import com.netease.nrtc.event.crash.CrashCatcher;
import com.netease.nrtc.event.crash.CrashEvent;
import com.netease.nrtc.event.deviceinfo.DeviceInfoEvent;
import com.netease.nrtc.event.disconnect.DisconnectEvent;
import com.netease.nrtc.event.feedback.FeedbackEvent;
import com.netease.nrtc.event.media.MediaEvent;
import com.netease.nrtc.event.media.MediaEventTracker;
import com.netease.nrtc.event.room.RoomEvent;
import com.netease.nrtc.event.room.RoomEventTracker;
import com.netease.nrtc.event.login.LoginEvent;
import com.netease.nrtc.event.logout.LogoutEvent;
import com.netease.nrtc.event.quality.QualityEvent;
import com.netease.nrtc.event.connection.ConnectionEvent;
import com.netease.nrtc.event.connection.ConnectionEventTracker;
import com.netease.nrtc.event.connection.ConnectionStateEvent;
import com.netease.nrtc.event.connection.ConnectionStateTracker;
import com.netease.nrtc.event.audioframe.AudioFrameEvent;
import com.netease.nrtc.event.audioframe.ChannelEventTracker;
import com.netease.nrtc.event.networkstatus.NetworkStatusEvent;
import com.netease.nrtc.event.networkstatus.NetworkStatusTracker;
import com.netease.nrtc.event.timeout.TimeoutEvent;
import com.netease.nrtc.event.audiodump.AudioDumpEvent;
import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.utility.DeviceEnvUtil;
import com.netease.nrtc.utility.PreferenceUtil;
import com.netease.nrtc.utility.SdkInfoLogger;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.NosToken;
import com.netease.yunxin.nos.sdk.UploadCallback;
import com.netease.yunxin.report.sdk.ReportComponent;
import com.netease.yunxin.report.sdk.ReportManager;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;
import com.netease.yunxin.report.sdk.tracker.CommonTracker;

import java.util.HashMap;

public class ReportInitializer {
    private static ReportManager reportManager;
    /**
     * Kept in static fields, so every init call reuses the same callback objects.
     */
    private static NosComponent.LogCallback nosLogCallback = (level, tag, message) -> dispatchLog(level, tag, message);
    private static ReportComponent.LogCallback reportLogCallback = (level, tag, message) -> dispatchLog(level, tag, message);

    public static void init(Context context, String appKey, RtcServerAddresses addresses, String appId) {
        NosComponent.Builder nosBuilder = new NosComponent.Builder(context, appKey);
        nosBuilder.logCallback(nosLogCallback);
        // The LBS, default upload and token links are overridden only when addresses is given.
        if (addresses != null) {
            nosBuilder.lbsLink(addresses.nosLbsServer)
                    .uploadDefaultLink(addresses.nosDefaultUploadSever)
                    .tokenURL(addresses.nosTokenServer);
        }
        NosFacade.setupOnce(nosBuilder.build(), false);

        ReportComponent.Builder builder = new ReportComponent.Builder(context, appKey, "nrtc", EngineConfig2.VERSION, DeviceUtils.getAndroidId(context));
        builder.logCallback(reportLogCallback);
        // Dev mode is on only when the app is both debuggable and an internal build.
        builder.dev(DeviceEnvUtil.isDebuggable(context) && DeviceEnvUtil.isInternalBuild(context));

        // The event server is overridden only when addresses carries a value that passes
        // isHttpUrl.
        if (addresses != null && SdkInfoLogger.isHttpUrl(addresses.eventReportServer)) {
            builder.server(addresses.eventReportServer);
            Trace.i("PluginManager", "ReportComponent server : " + addresses.eventReportServer);
        }
        // Each init call replaces reportManager with a newly created instance.
        reportManager = ReportManager.createInstance("nrtc", builder.build());
        // Keyed by event class, so an event class not listed here or in cycleTrackers has no
        // tracker registered in this method.
        HashMap<Class, AbsEventTracker> immediatelyTrackers = new HashMap<>();
        immediatelyTrackers.put(DeviceInfoEvent.class, new CommonTracker("deviceinfo"));
        immediatelyTrackers.put(DisconnectEvent.class, new CommonTracker("disconnect"));
        immediatelyTrackers.put(CrashEvent.class, new CommonTracker("crash"));
        immediatelyTrackers.put(TimeoutEvent.class, new CommonTracker("timeout"));
        reportManager.setupImmediatelyEventTrackers(immediatelyTrackers);
        HashMap<Class, AbsEventTracker> cycleTrackers = new HashMap<>();
        cycleTrackers.put(LoginEvent.class, new CommonTracker("login"));
        cycleTrackers.put(NetworkStatusEvent.class, new NetworkStatusTracker());
        cycleTrackers.put(ConnectionEvent.class, new ConnectionEventTracker());
        cycleTrackers.put(ConnectionStateEvent.class, new ConnectionStateTracker());
        cycleTrackers.put(MediaEvent.class, new MediaEventTracker());
        cycleTrackers.put(RoomEvent.class, new RoomEventTracker());
        cycleTrackers.put(AudioFrameEvent.class, new ChannelEventTracker());
        cycleTrackers.put(QualityEvent.class, new CommonTracker("quality"));
        cycleTrackers.put(LogoutEvent.class, new CommonTracker("logout"));
        cycleTrackers.put(ApmEvent.class, new CommonTracker("apm"));
        cycleTrackers.put(AudioDumpEvent.class, new CommonTracker("audioDump"));
        cycleTrackers.put(FeedbackEvent.class, new CommonTracker("feedback"));
        reportManager.setupCycleEventTrackers(cycleTrackers);

        // Crash catching follows a stored preference, not an argument. When enabled, it starts
        // with the application context and the given appId.
        boolean enableCrashCatch = PreferenceUtil.isCrashCatchEnabled(context);
        if (enableCrashCatch) {
            CrashCatcher.start(context.getApplicationContext(), appId);
        }
        Trace.i("PluginManager", "enableCrashCatch from share: " + enableCrashCatch);
    }

    public static void uploadFile(String path, Object object, NosToken token, UploadCallback callback) {
        // Goes through NosFacade as configured by init, tagging the upload with the nrtc name and
        // the engine version.
        NosFacade.uploadSync("nrtc", EngineConfig2.VERSION, path, object, token, callback);
    }

    public static void addEvent(AbsEvent event) {
        // Throws NullPointerException if init has not yet assigned reportManager.
        reportManager.addEvent(event);
    }

    public static void setSessionId(String sessionId) {
        reportManager.setSessionId(sessionId);
    }

    public static void release() {
        // CrashCatcher.stop runs even when the preference left crash catching off.
        CrashCatcher.stop();
        reportManager.release();
    }

    // 4 = info, 5 = warn, 6 = error, anything else is logged as debug
    private static void dispatchLog(int level, String tag, String message) {
        switch (level) {
            case 4:
                Trace.i(tag, message);
                break;
            case 5:
                Trace.w(tag, message);
                break;
            case 6:
                Trace.e(tag, message);
                break;
            default:
                Trace.d(tag, message);
        }
    }
}
