/*
 * Exercises the mixed push plugin across vendor channels. Each test prepares the device through
 * Robolectric shadows and starts the client with a MixPushConfig whose pushType picks the channel.
 * It then delivers the vendor's token or message the way that SDK would, and checks what reaches
 * the MixPushStandIn service or which activity or app component receives it. A token must produce
 * exactly one register command carrying the config's certificate name and extension, and failed or
 * empty registrations must send nothing. Static state on the push services, the play services
 * status and the app components' lists outlives a test, so setUp resets it.
 */
package com.netease.nimlib.mixpush;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.heytap.msp.push.a_2;
import com.heytap.msp.push.b.b;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.mixpush.channel.PushChannelHandler;
import com.netease.nimlib.mixpush.fcm.FCMTokenService;
import com.netease.nimlib.mixpush.fcm.GmsStatusChecker;
import com.netease.nimlib.mixpush.hw.HWPushService;
import com.netease.nimlib.mixpush.impl.MixPushServiceImpl;
import com.netease.nimlib.mixpush.model.MixPushConfig;
import com.netease.nimlib.mixpush.mz.MZPushReceiver;
import com.netease.nimlib.mixpush.oppo.OppoAppPushService;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver;
import com.netease.nimlib.sdk.mixpush.MixPushService;
import com.netease.nimlib.sdk.mixpush.OppoAppPushMessageService;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.im.ImServerStandIn;
import standin.im.MixPushStandIn;

@RunWith(RobolectricTestRunner.class)
public class MixPushTest {
    /**
     * The register the server receives must carry this name, which assertRegistered checks.
     */
    private static final String CERTIFICATE = "vendor-certificate";
    /**
     * The broadcast actions that the Xiaomi and Meizu receivers answer; broadcast uses the action
     * to choose which SDK's message extra to fill.
     */
    private static final String MI_ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    private static final String MZ_ACTION = "com.meizu.flyme.push.intent.MESSAGE";

    /** The app's own receivers and services, as it declares them. */
    public static class AppMiReceiver extends MiPushMessageReceiver {
        /**
         * Android creates the receiver instance itself, so the test sees its calls only through
         * this static list, which setUp clears.
         */
        static final List<MiPushMessage> clicks = new ArrayList<>();

        @Override
        public void onNotificationMessageClicked(Context context, MiPushMessage message) {
            clicks.add(message);
        }
    }

    public static class AppOppoService extends OppoAppPushMessageService {
        /**
         * Static for the same reason as AppMiReceiver.clicks; the list keeps the order in which
         * messages were forwarded.
         */
        static final List<String> messages = new ArrayList<>();

        @Override
        public void processMessage(Context context, b message) {
            messages.add(message.e());
        }
    }

    private ImServerStandIn server;
    private MixPushStandIn mixPush;
    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        server = new ImServerStandIn(NimTestSupport.APP_KEY);
        server.addAccount("alice", "alice-token");
        mixPush = server.service(MixPushStandIn.class);
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // These static fields persist between tests, so they are cleared so that a delegate set in
        // one test is not reused in the next.
        HWPushService.alreadySearch = false;
        HWPushService.delegate = null;
        OppoAppPushService.alreadySearch = false;
        OppoAppPushService.delegate = null;
        // The status is static; putting it back to -1 makes each test work it out from the
        // packages installed in that test, as the play services test shows after reinstalling.
        ReflectionHelpers.setStaticField(GmsStatusChecker.class, "playServicesStatus", -1);
        AppMiReceiver.clicks.clear();
        AppOppoService.messages.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static MixPushConfig config(int pushType) {
        MixPushConfig config = new MixPushConfig();
        // pushType chooses the vendor channel; in these tests 5 is Xiaomi, 6 Huawei, 7 Meizu, 8
        // FCM and 10 Oppo.
        config.pushType = pushType;
        config.certificateName = CERTIFICATE;
        config.appKey = "vendor-key";
        config.appSecret = "vendor-secret";
        config.extension = "ext";
        return config;
    }

    private MixPushConfig start(int pushType, SDKOptions options) throws InterruptedException {
        MixPushConfig config = config(pushType);
        options.mixPushConfig = config;
        // Passing options to NimTestSupport.init is what hands the config to the SDK; the returned
        // list fills with statuses as login progresses.
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token", options);
        await(() -> statuses.contains(StatusCode.LOGINED));
        return config;
    }

    private MixPushConfig start(int pushType) throws InterruptedException {
        return start(pushType, new SDKOptions());
    }

    /** Waits for the registration; the one register that arrived is of that token. */
    private void assertRegistered(String token) throws InterruptedException {
        // The register reaches the server asynchronously, so this waits for it before reading it.
        await(() -> mixPush.registrationOf("alice") != null);
        MixPushStandIn.Registration registration = mixPush.registrationOf("alice");
        assertEquals(CERTIFICATE, registration.certificateName);
        assertEquals(token, registration.token);
        assertEquals("ext", registration.extension);
        // Exactly one register is expected, so any earlier failed or empty registration in the
        // same test must not have sent one.
        assertEquals(1, server.received(MixPushStandIn.SERVICE_ID, MixPushStandIn.COMMAND_REGISTER).size());
    }

    private void broadcast(String action, Serializable message, String typeKey, int type) {
        // Xiaomi and Meizu read the message from different extra keys, so the key follows the
        // action; register results pass an empty typeKey with 0 because they need no type.
        app.sendBroadcast(new Intent(action).putExtra(action.equals(MI_ACTION)
                ? PushMessageReceiver.EXTRA_MESSAGE : MzPushMessageReceiver.EXTRA_MESSAGE, message).putExtra(typeKey, type));
        // Robolectric queues broadcasts on the main looper; idling it runs the receivers now, so
        // the assertions after broadcast see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String packageName, int versionCode, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The Huawei check compares this version: 30003301 passes, while 30003300 fails.
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Passing false is how the play services test produces a disabled package, which gives
        // status 1.
        info.applicationInfo.enabled = enabled;
        packages.installPackage(info);
    }

    /** The app's launch activity. */
    private ComponentName addLauncher() {
        ComponentName launcher = new ComponentName(app, "app.MainActivity");
        // The click tests expect this MAIN/LAUNCHER activity to be the one started when an SDK
        // notification is clicked.
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        return launcher;
    }

    private void huaweiDevice(String emuiApiLevel, int hmsVersion) {
        // The Huawei checks read the EMUI version string, the EMUI API level and the installed
        // com.huawei.hwid version; the failing test breaks each one in turn.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0.0");
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", emuiApiLevel);
        install("com.huawei.hwid", hmsVersion, true);
    }

    @Test
    public void pluginKeepsTheConfigAndStartsThePushAtInit() throws Exception {
        MixPushConfig config = start(7);
        // The plugin keeps the very config object that was passed in the options.
        assertSame(config, MixPushConfigManager.getConfig());
        assertTrue(PushChannelHandler.isAvailable());
        assertTrue(NIMClient.getService(MixPushService.class) instanceof MixPushServiceImpl);

        // A second init without options clears the config and leaves push unavailable.
        List<StatusCode> again = NimTestSupport.init(server, "alice", "alice-token");
        assertNull(MixPushConfigManager.getConfig());
        assertFalse(PushChannelHandler.isAvailable());
        // A login left in flight would be failed by the next test's init, and end that one's login.
        await(() -> again.contains(StatusCode.LOGINED));
    }

    @Test
    public void xiaomiRegisterResultIsSentAndAFailedOneIsNot() throws Exception {
        start(5);
        // The first register result has a nonzero code and must be dropped; only the second, with
        // code 0, reaches the server, as the single-register check confirms.
        broadcast(MI_ACTION, new MiPushCommandMessage("register", Collections.singletonList("stale"), 70000001L), "", 0);
        broadcast(MI_ACTION, new MiPushCommandMessage("register", Collections.singletonList("mi-token"), 0L), "", 0);
        assertRegistered("mi-token");
    }

    @Test
    public void aTokenThatComesBeforeTheLoginIsSentOnceLoggedIn() throws Exception {
        SDKOptions options = new SDKOptions();
        options.mixPushConfig = config(5);
        // Init without login, so the token arrives while logged out and has to be held until the
        // later login sends it.
        NIMClient.init(app, null, options);
        broadcast(MI_ACTION, new MiPushCommandMessage("register", Collections.singletonList("mi-early-1"), 0L), "", 0);
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token", options);
        await(() -> statuses.contains(StatusCode.LOGINED));
        assertRegistered("mi-early-1");
    }

    @Test
    public void meizuRegisterStatusIsSent() throws Exception {
        start(7);
        // A status without a token must send nothing.
        broadcast(MZ_ACTION, new RegisterStatus(null), "", 0);
        broadcast(MZ_ACTION, new RegisterStatus("mz-token"), "", 0);
        assertRegistered("mz-token");
    }

    @Test
    public void huaweiTokenIsSentOnADeviceThatPassesTheChecks() throws Exception {
        // API level 21 with version 30003301 passes every check, so the channel is available.
        huaweiDevice("21", 30003301);
        start(6);
        assertTrue(PushChannelHandler.isAvailable());
        // The service is built through Robolectric so that its creation runs before the token
        // callback.
        Robolectric.buildService(HWPushService.class).create().get().onNewToken("hw-token");
        assertRegistered("hw-token");
    }

    @Test
    public void huaweiPushIsNotStartedOnADeviceThatFailsACheck() throws Exception {
        // Each block breaks one check: first API level 9, then a version one below 30003301, then
        // an empty EMUI version string. start runs again each time, and the channel stays
        // unavailable.
        huaweiDevice("9", 30003301);
        start(6);
        assertFalse(PushChannelHandler.isAvailable());

        huaweiDevice("21", 30003300);
        start(6);
        assertFalse(PushChannelHandler.isAvailable());

        huaweiDevice("21", 30003301);
        ShadowSystemProperties.override("ro.build.version.emui", "");
        start(6);
        assertFalse(PushChannelHandler.isAvailable());
    }

    @Test
    public void fcmTokenIsSentWhenPlayServicesAreThere() throws Exception {
        install("com.google.android.gms", 1, true);
        start(8);
        // 2 is the status for an installed, enabled play services package; the next test shows 0
        // for a missing package and 1 for a disabled one.
        assertEquals(2, GmsStatusChecker.getPlayServicesStatus());
        Robolectric.buildService(FCMTokenService.class).create().get().onNewToken("fcm-token");
        assertRegistered("fcm-token");
    }

    @Test
    public void playServicesStatusMapsMissingAndDisabled() throws Exception {
        start(8);
        assertEquals(0, GmsStatusChecker.getPlayServicesStatus());
        assertFalse(PushChannelHandler.isAvailable());

        install("com.google.android.gms", 1, false);
        // Reset so that the status is worked out again against the newly installed disabled
        // package, instead of returning the 0 read above.
        ReflectionHelpers.setStaticField(GmsStatusChecker.class, "playServicesStatus", -1);
        assertEquals(1, GmsStatusChecker.getPlayServicesStatus());
    }

    @Test
    public void oppoRegisterCallbackIsSentAndAFailedOneIsNot() throws Exception {
        ShadowBuild.setManufacturer("OPPO");
        start(10);
        // The first answer, code 14 with no token, must send nothing; the second, code 0 with
        // oppo-token, must send that token.
        a_2.answerRegister(14, null);
        a_2.answerRegister(0, "oppo-token");
        assertRegistered("oppo-token");
    }

    @Test
    public void clicksOnTheSdksNotificationsOpenTheAppOthersGoToTheAppReceiver() throws Exception {
        ComponentName launcher = addLauncher();
        // Registering the app's own receiver lets the SDK pass it the clicks that are not for the
        // SDK's own notifications.
        packages.addReceiverIfNotPresent(new ComponentName(app, AppMiReceiver.class));
        start(5);

        // The nim key marks the SDK's own notification, so the click opens the launcher activity
        // with sessionId copied into the intent.
        broadcast(MI_ACTION, new MiPushMessage(Map.of("nim", "1", "sessionId", "bob")), PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_CLICKED);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, opened.getComponent());
        assertEquals("bob", opened.getStringExtra("sessionId"));

        broadcast(MZ_ACTION, new MzPushMessage("{\"nim\":\"1\",\"sessionId\":\"carol\"}"), MzPushMessageReceiver.EXTRA_EVENT, MzPushMessageReceiver.EVENT_CLICKED);
        assertEquals("carol", shadowOf(app).getNextStartedActivity().getStringExtra("sessionId"));

        // Without the nim key no activity starts, and the message reaches AppMiReceiver with its
        // extras intact.
        broadcast(MI_ACTION, new MiPushMessage(Map.of("sessionId", "dave")), PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_CLICKED);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("dave", AppMiReceiver.clicks.get(0).getExtra().get("sessionId"));
    }

    @Test
    public void oppoMessagesOfTheSdkOpenTheAppOthersGoToTheAppService() throws Exception {
        addLauncher();
        ComponentName appService = new ComponentName(app, AppOppoService.class);
        packages.addServiceIfNotPresent(appService);
        // The filter with this action declares the app's service for Oppo messages, and messages
        // the SDK does not handle end up there.
        packages.addIntentFilterForService(appService, new IntentFilter("com.heytap.mcs.action.RECEIVE_MCS_MESSAGE"));
        // This test never logs in; the service is driven directly.
        OppoAppPushService service = Robolectric.buildService(OppoAppPushService.class).create().get();

        service.processMessage(app, new b("{\"nim\":\"1\",\"sessionId\":\"bob\"}"));
        assertEquals("bob", shadowOf(app).getNextStartedActivity().getStringExtra("sessionId"));

        // Messages without the nim key are forwarded in arrival order, each as its original JSON
        // text.
        service.processMessage(app, new b("{\"promo\":\"a\"}"));
        service.processMessage(app, new b("{\"promo\":\"b\"}"));
        assertEquals(List.of("{\"promo\":\"a\"}", "{\"promo\":\"b\"}"), AppOppoService.messages);
    }

    @Test
    public void meizuNotificationBuilderGetsTheStatusBarIconFromTheOptions() throws Exception {
        SDKOptions options = new SDKOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        // The Meizu builder is expected to take this icon from the status bar config given at
        // init.
        options.statusBarNotificationConfig.notificationSmallIconId = android.R.drawable.stat_notify_chat;
        start(7, options);
        PushNotificationBuilder builder = new PushNotificationBuilder();
        new MZPushReceiver().onUpdateNotificationBuilder(builder);
        assertEquals(android.R.drawable.stat_notify_chat, builder.getStatusBarIcon());
    }
}
