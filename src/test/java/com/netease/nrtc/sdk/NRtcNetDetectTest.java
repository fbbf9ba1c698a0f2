/*
 * Runs NRtcEx net detection against a TurnServerStandIn built on the base class's HTTP server. Its
 * detect URL is placed into the server addresses the base class uses. The callback stores every
 * result, and result polls until the one for a given uuid arrives. The tests check the code, the
 * round-trip figures and how many probes the TURN server counted.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HttpStandIn;
import standin.TurnServerStandIn;
import standin.ShadowNetDetector;

@RunWith(RobolectricTestRunner.class)
public class NRtcNetDetectTest extends NRtcTestBase {
    private TurnServerStandIn turns;
    private String detectUrl;
    /** Every result as {uuid, code, loss, rttMax, rttMin, rttAvg, rttMdev, detail}. */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so the callback can add results while result iterates the list.
     */
    private final NRtcNetDetectCallback callback = (uuid, code, loss, rttMax, rttMin, rttAvg, rttMdev, detail) ->
            results.add(new Object[]{uuid, code, loss, rttMax, rttMin, rttAvg, rttMdev, detail});

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        turns = new TurnServerStandIn(http, 1);
        detectUrl = turns.detectUrl();
    }

    @After
    @Override
    public void tearDown() {
        super.tearDown();
        turns.stop();
    }

    @Override
    NRtcServerAddresses addresses() {
        NRtcServerAddresses addresses = super.addresses();
        addresses.netDetectServer = detectUrl;
        return addresses;
    }

    private String start() {
        return NRtcEx.startNetDetect(RuntimeEnvironment.getApplication(), APP_KEY, 500, callback);
    }

    private Object[] result(String uuid) {
        return await(() -> {
            for (Object[] result : results) {
                if (result[0].equals(uuid)) {
                    return result;
                }
            }
            return null;
        });
    }

    @Test
    public void probesTheTurnServerThatTheDetectServerNames() throws Exception {
        create();
        Object[] result = result(start());
        assertEquals(200, result[1]);
        assertEquals(0, result[2]);
        // Indices 4, 5 and 3 are the minimum, average and maximum RTT, so this checks min ≤ avg ≤
        // max.
        assertTrue((int) result[4] <= (int) result[5] && (int) result[5] <= (int) result[3]);
        // One detection sends exactly ShadowNetDetector.PROBES probes, all of which reach the TURN
        // server.
        assertEquals(ShadowNetDetector.PROBES, turns.probes());
    }

    @Test
    public void aStoppedDetectionGivesNoResult() throws Exception {
        create();
        turns.cutOff(true);
        String stopped = start();
        // The second probe goes out a probe's wait after the detector filed the task.
        await(() -> turns.probes() >= 2 ? true : null);
        NRtcEx.stopNetDetect(stopped);
        turns.cutOff(false);
        // Probes run one after another, so the stopped one is done when the next reports.
        result(start());
        for (Object[] result : results) {
            // No result in the list may carry the uuid of the stopped detection.
            assertNotEquals(stopped, result[0]);
        }
    }

    @Test
    public void aDetectServerThatAnswersNothingGivesItsFailureCode() throws Exception {
        http.route("/silent", request -> new HttpStandIn.Response(200, ""));
        detectUrl = http.url("/silent");
        create();
        // A 200 reply with an empty body gives code -2, and no probe is sent.
        assertEquals(-2, result(start())[1]);
        assertEquals(0, turns.probes());
    }
}
