/*
 * Drives a ReportManager against a local report server and object upload server and checks what
 * arrives there. Both servers share one loopback HTTP recorder, so each assertion reads the JSON
 * bodies the manager actually posted. start() wires event classes to trackers, and the tracker
 * names become the keys that reports carry. Time-driven behaviour (cycle flushes, retries,
 * frequency periods) is forced by moving Robolectric's clock instead of waiting. awaitReports
 * polls the recorder and fails unless exactly the expected number of reports has arrived.
 */
package com.netease.yunxin.report.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.event.AbsFileEvent;
import com.netease.yunxin.report.sdk.event.AbsFrequencyEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;
import com.netease.yunxin.report.sdk.report.HeartbeatReporter;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;
import com.netease.yunxin.report.sdk.tracker.CommonTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

import standin.HttpStandIn;
import standin.NosServerStandIn;
import standin.ReportServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    /**
     * One loopback server carries the report route and the upload routes; stopped after each test.
     */
    private HttpStandIn http;
    private ReportServerStandIn server;
    private NosServerStandIn nos;
    private ReportManager manager;

    @Before
    public void setUp() throws Exception {
        http = new HttpStandIn();
        server = new ReportServerStandIn(http);
        // Only "app-key" is accepted, so tests that start with "other-key" get {"code":403} in the
        // body of an HTTP 200 until they serve that key too.
        server.serve("app-key");
        nos = new NosServerStandIn(http);
        // The upload client is set up before any manager exists, pointed at the token and upload
        // routes of this test's server.
        NosFacade.setupOnce(nos.component(RuntimeEnvironment.getApplication()), true);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            // Tests that release the manager themselves set the field to null, so it is not
            // released twice.
            manager.release();
        }
        http.stop();
    }

    /**
     * The report URL and the event threshold come from the caller. Each tracker name is the key
     * its events appear under inside the report's "event" object, while the heartbeat name is a
     * top-level key of its report.
     */
    private void start(String appKey, int threshold) {
        ReportComponent component = new ReportComponent.Builder(RuntimeEnvironment.getApplication(), appKey,
                "test", "2.1", "device-1").server(server.url()).eventThresholdCount(threshold).build();
        manager = ReportManager.createInstance("test", component);
        HashMap<Class, AbsEventTracker> immediate = new HashMap<>();
        immediate.put(Event.class, new CommonTracker("instant"));
        immediate.put(LogFileEvent.class, new CommonTracker("logfile"));
        manager.setupImmediatelyEventTrackers(immediate);
        HashMap<Class, AbsEventTracker> cycle = new HashMap<>();
        cycle.put(CycleEvent.class, new CommonTracker("login"));
        manager.setupCycleEventTrackers(cycle);
        manager.setupHeartbeatEventClass(Beat.class, "beat");
    }

    @Test
    public void immediateEventIsPostedAtOnceWithSessionAndBaseInfo() throws Exception {
        start("app-key", 50);
        manager.setSessionId("session-1");
        manager.configBaseInfo(7, 9);
        // A null unique key means no duplicate check for this event.
        manager.addEvent(new Event(1, null));
        JSONObject report = awaitReports(1).get(0);
        assertEquals("session-1", report.getJSONObject("common").getString("session_id"));
        assertEquals("device-1", report.getJSONObject("common").getString("device_id"));
        JSONObject event = report.getJSONObject("event").getJSONObject("instant");
        assertEquals(1, event.getInt("value"));
        assertEquals(7, event.getLong("cid"));
        assertEquals(9, event.getLong("uid"));
        HttpStandIn.Request request = http.received(ReportServerStandIn.PATH).get(0);
        assertEquals("app-key", request.headers.get("appkey"));
        // 0x1f is the first byte of a gzip stream, so the raw body must be sent compressed; the
        // recorder un-gzips it for the JSON checks above.
        assertEquals((byte) 0x1f, request.rawBody[0]);
    }

    @Test
    public void cycleEventsGoTogetherPastTheThresholdAndOnTheCycle() throws Exception {
        // With a threshold of 2, the third event pushes the pending count past it. All three then
        // go in one report as a "login" array of length 3.
        start("app-key", 2);
        for (int i = 0; i < 3; i++) {
            manager.addEvent(new CycleEvent(i));
        }
        assertEquals(3, awaitReports(1).get(0).getJSONObject("event").getJSONArray("login").length());
        // A lone fourth event stays pending until the 60 s cycle elapses. It is then posted as a
        // single "login" object rather than an array, carrying value 3.
        manager.addEvent(new CycleEvent(3));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertEquals(3, awaitReports(2).get(1).getJSONObject("event").getJSONObject("login").getInt("value"));
    }

    @Test
    public void heartbeatIsPostedUnderItsNameAndRetriedOnServerError() throws Exception {
        start("other-key", 50);
        manager.addEvent(new Beat(5));
        JSONObject first = awaitReports(1).get(0);
        assertEquals(5, first.getJSONObject("beat").getInt("value"));
        // The first post was refused with 403. Once the key is served, the clock moves 1 s per
        // poll so the retry fires, and the resent body must match the first byte for byte.
        server.serve("other-key");
        assertEquals(first.toString(), awaitReports(2, Duration.ofSeconds(1)).get(1).toString());
    }

    @Test
    public void pendingEventsTakeBaseInfoAndReleaseFlushesThem() throws Exception {
        start("app-key", 50);
        // The event is queued before base info exists. The flush on release must still stamp it
        // with cid 7 and uid 9.
        manager.addEvent(new CycleEvent(4));
        manager.configBaseInfo(7, 9);
        manager.release();
        manager = null;
        JSONObject event = awaitReports(1).get(0).getJSONObject("event").getJSONObject("login");
        assertEquals(4, event.getInt("value"));
        assertEquals(7, event.getLong("cid"));
        assertEquals(9, event.getLong("uid"));
    }

    @Test
    public void fileEventIsZippedUploadedAndReportedUnderFilename() throws Exception {
        start("app-key", 50);
        nos.serve("test");
        manager.addEvent(new LogFileEvent(Arrays.asList(write("a.log"), write("b.log"))));
        JSONObject event = awaitReports(1).get(0).getJSONObject("event").getJSONObject("logfile");
        // The first token issued names object "<accid>_1"; the event's filename must be that
        // object's download URL. Entries in the zip keep the order of the file list.
        assertEquals(nos.url("2.1_1"), event.getString("filename"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(nos.object("2.1_1")));
        assertEquals("a.log", zip.getNextEntry().getName());
        assertEquals("b.log", zip.getNextEntry().getName());
    }

    @Test
    public void fileUploadIsRetriedAfterARefusedToken() throws Exception {
        start("app-key", 50);
        manager.addEvent(new LogFileEvent(Arrays.asList(write("c.log"))));
        // Wait up to 40 × 50 ms = 2 s for the first token request, which gets 403 because no app
        // key is served yet. Only then does the server start accepting, so the success must come
        // from a retry.
        for (int i = 0; i < 40 && http.received("/nos/token").isEmpty(); i++) {
            Thread.sleep(50);
        }
        nos.serve("test");
        JSONObject event = awaitReports(1, Duration.ofSeconds(1)).get(0).getJSONObject("event");
        assertEquals(nos.url("2.1_1"),
                event.getJSONObject("logfile").getString("filename"));
    }

    @Test
    public void duplicateUniqueEventIsDropped() throws Exception {
        start("app-key", 50);
        assertEquals(0, manager.addEvent(new Event(1, "once")));
        // The second event with key "once" is refused with -1 and never sent. The second report
        // therefore holds value 3, not 2.
        assertEquals(-1, manager.addEvent(new Event(2, "once")));
        manager.addEvent(new Event(3, null));
        assertEquals(3, awaitReports(2).get(1).getJSONObject("event").getJSONObject("instant").getInt("value"));
    }

    @Test
    public void reportIsRetriedWhenTheServerAnswersAnError() throws Exception {
        start("other-key", 50);
        manager.addEvent(new Event(6, null));
        awaitReports(1);
        server.serve("other-key");
        assertEquals(6, awaitReports(2, Duration.ofSeconds(1)).get(1).getJSONObject("event")
                .getJSONObject("instant").getInt("value"));
    }

    @Test
    public void frequencyEventsPastTheirTimesAreRefusedUntilThePeriodEnds() {
        start("app-key", 50);
        assertEquals(0, manager.addEvent(new Frequent()));
        // times() is 1, so a second Frequent inside the period is refused. The last assertion
        // relies on the period ending within the 10 s the clock is moved.
        assertTrue(manager.addEvent(new Frequent()) < 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertEquals(0, manager.addEvent(new Frequent()));
    }

    private List<JSONObject> awaitReports(int count) throws Exception {
        // A zero tick never moves the clock; this only waits for reports already due.
        return awaitReports(count, Duration.ZERO);
    }

    /** Waits up to 5 s for the count, moving the clock on by tick each 50 ms. */
    private List<JSONObject> awaitReports(int count, Duration tick) throws Exception {
        for (int i = 0; i < 100 && server.reports().size() < count; i++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(tick);
        }
        List<JSONObject> reports = server.reports();
        // The count must match exactly, so an extra report fails the test as surely as a missing
        // one.
        assertEquals(count, reports.size());
        return reports;
    }

    private static String write(String name) throws Exception {
        // Each file gets its own temporary directory, so equal names never collide. Its content is
        // its own name.
        File file = new File(Files.createTempDirectory("logs").toFile(), name);
        Files.write(file.toPath(), name.getBytes());
        return file.getPath();
    }

    /**
     * Base event for the tests: writes "value" into the event JSON, supplies the unique key, and
     * routes to the immediate reporter. Subclasses change only the reporter.
     */
    static class Event extends AbsEvent {
        final int value;
        final String key;

        Event(int value, String key) {
            this.value = value;
            this.key = key;
        }

        @Override
        public void extraJson(JSONObject extra) throws org.json.JSONException {
            extra.put("value", value);
        }

        @Override
        public String uniqueKey() {
            return key;
        }

        @Override
        public Class reportClass() {
            return ImmediatelyEventReporter.class;
        }
    }

    static class CycleEvent extends Event {
        CycleEvent(int value) {
            super(value, null);
        }

        @Override
        public Class reportClass() {
            return CycleEventReporter.class;
        }
    }

    static class Beat extends Event {
        Beat(int value) {
            super(value, null);
        }

        @Override
        public Class reportClass() {
            return HeartbeatReporter.class;
        }
    }

    /**
     * Frequency event tagged "frequent" that is allowed once per period and adds no fields.
     */
    static class Frequent extends AbsFrequencyEvent {
        @Override
        public void extraJson(JSONObject extra) {
        }

        @Override
        public String tag() {
            return "frequent";
        }

        @Override
        public int times() {
            return 1;
        }

        @Override
        public Class reportClass() {
            return ImmediatelyEventReporter.class;
        }
    }

    /**
     * File event whose files the manager zips and uploads, reporting the resulting URL under
     * "logfile".
     */
    static class LogFileEvent extends AbsFileEvent {
        final List<String> files;

        LogFileEvent(List<String> files) {
            this.files = files;
        }

        @Override
        public List<String> getOriginFiles() {
            return files;
        }

        @Override
        public void extraJson(JSONObject extra) {
        }

        @Override
        public Class reportClass() {
            return ImmediatelyEventReporter.class;
        }
    }
}
