/*
 * Drives ExampleActivity end to end in a single Robolectric test. It builds the servers and a
 * front camera and puts their addresses and the accounts into the launch intent. It then pumps the
 * main looper until the activity's log ends with the DONE line or 30 seconds pass, tears
 * everything down and asserts on that log.
 */
package com.netease.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import standin.HttpStandIn;
import standin.ReportServerStandIn;
import standin.RtcServerStandIn;
import standin.im.AVChatStandIn;
import standin.im.ImServerStandIn;

/**
 * Runs the example under Robolectric with what it needs from stubs/host: the IM server (alice logs
 * in, bob is a peer with no client here who accepts each call), the RTC channel server, the report
 * and statistics servers, and a front camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private static final String APP_KEY = "example-app-key";

    @Test
    public void run() throws Exception {
        HttpStandIn http = new HttpStandIn();
        RtcServerStandIn channels = new RtcServerStandIn(http);
        ReportServerStandIn reports = new ReportServerStandIn(http);
        // Registers APP_KEY with the report server before the activity starts; the intent below
        // carries the same key.
        reports.serve(APP_KEY);
        ImServerStandIn im = new ImServerStandIn(APP_KEY);
        im.addAccount("alice", "alice-token");
        im.addAccount("bob", "bob-token");
        // The activity moves from calling to hanging up only on CALLEE_ACK_AGREE, so bob's calls
        // must be accepted on the server side.
        im.service(AVChatStandIn.class).acceptCallsTo("bob");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The activity sets up a camera capturer, so ShadowCamera gets one front-facing camera at
        // id 0 for it to find.
        ShadowCamera.addCameraInfo(0, front);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.APP_KEY, APP_KEY)
                .putExtra(ExampleActivity.ACCOUNT, "alice")
                .putExtra(ExampleActivity.TOKEN, "alice-token")
                .putExtra(ExampleActivity.LINK, im.address())
                .putExtra(ExampleActivity.PEER, "bob")
                .putExtra(ExampleActivity.STATISTICS_SERVER, http.url("/echo"))
                .putExtra(ExampleActivity.REPORT_SERVER, reports.url())
                .putExtra(ExampleActivity.CHANNEL_SERVER, channels.channelUrl())
                .putExtra(ExampleActivity.CHANNEL, "example-room")
                .putExtra(ExampleActivity.UID, 1001L);
        // setup() runs create, start, resume and visible, so onCreate has already called
        // NIMClient.init and started the login when this returns.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 30000;
        String shown = "";
        // The check includes the preceding newline, so DONE must be the whole last line; "hangUp2:
        // done" ends in "done" but does not match.
        while (!shown.endsWith("\n" + ExampleActivity.DONE + "\n") && System.currentTimeMillis() < end) {
            // Runs the main-looper tasks queued so far, which delivers callbacks posted to the
            // main thread; the sleep leaves time for work on other threads.
            shadowOf(Looper.getMainLooper()).idle();
            shown = text(controller.get());
            Thread.sleep(10);
        }
        // Teardown runs whether or not DONE appeared, so a timeout still stops the servers before
        // the assertion fails.
        controller.pause().stop().destroy();
        im.stop();
        http.stop();
        // The message is the whole log, so a failure shows the step the run stopped at.
        assertTrue(shown, shown.endsWith("\n" + ExampleActivity.DONE + "\n"));
    }

    /** What the activity shows under its preview. */
    private static String text(ExampleActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the layout ExampleActivity builds, with the preview as child 0 and the log
        // TextView as child 1; changing that order breaks this cast.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString();
    }
}
