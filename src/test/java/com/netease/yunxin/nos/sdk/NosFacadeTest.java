/*
 * Tests NosFacade.uploadSync against a local NOS server built on an HttpStandIn. The server hands
 * out tokens and stores objects for the "nrtc" key. The Outcome callback records the target and
 * URL from onSuccess and the message from onFailure, so each test checks them after the
 * synchronous call. The tests cover a single file, a list zipped into one object with the
 * temporary zip removed, and a refused token.
 */
package com.netease.yunxin.nos.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import standin.HttpStandIn;
import standin.NosServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class NosFacadeTest {
    private HttpStandIn http;
    private NosServerStandIn nos;
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty Outcome.
     */
    private final Outcome outcome = new Outcome();

    @Before
    public void setUp() throws Exception {
        http = new HttpStandIn();
        // The NOS server routes its requests through the HTTP server above, so stopping that
        // server in tearDown ends both.
        nos = new NosServerStandIn(http);
        nos.serve("nrtc");
        // The facade is wired to the NOS server's component before any upload.
        NosFacade.setupOnce(nos.component(RuntimeEnvironment.getApplication()), true);
    }

    @After
    public void tearDown() {
        http.stop();
    }

    @Test
    public void singleFileIsUploadedAndTheUrlNamesItsObject() throws Exception {
        File file = write("a.log", "line one");
        // The call is synchronous, so the outcome is already filled when it returns.
        NosFacade.uploadSync("nrtc", "1.0", file.getPath(), "target", null, outcome);
        assertEquals("target", outcome.target);
        // The first object stored for version "1.0" is named "1.0_1", and the success URL points
        // to it.
        assertEquals(nos.url("1.0_1"), outcome.url);
        assertArrayEquals("line one".getBytes(), nos.object("1.0_1"));
    }

    @Test
    public void listIsZippedIntoOneUploadAndTheZipDeleted() throws Exception {
        File a = write("a.log", "first");
        File b = write("b.log", "second");
        // Two paths are packed into one zip and uploaded as a single object.
        NosFacade.uploadSync("nrtc", "1.0", Arrays.asList(a.getPath(), b.getPath()), "list", null, outcome);
        assertEquals(nos.url("1.0_1"), outcome.url);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(nos.object("1.0_1")));
        assertEquals("a.log", zip.getNextEntry().getName());
        assertEquals("b.log", zip.getNextEntry().getName());
        // The zip entries keep the list order, and the nos_zip cache folder is empty once the
        // upload finishes.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getCacheDir(), "nos_zip").list().length);
    }

    @Test
    public void refusedTokenEndsInOnFailure() throws Exception {
        File file = write("a.log", "x");
        // "unknown" is not the served key, so no token is issued and the upload ends in onFailure
        // without a URL.
        NosFacade.uploadSync("unknown", "1.0", file.getPath(), "target", null, outcome);
        assertNull(outcome.url);
        assertEquals("token is null", outcome.failure);
        // The token request to /nos/token carries the app key as a parameter.
        assertEquals("unknown", http.received("/nos/token").get(0).param("appkey"));
    }

    private static File write(String name, String text) throws Exception {
        // Each file gets its own new temp directory, so tests that write the same file name do not
        // collide.
        File dir = Files.createTempDirectory("nos").toFile();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Progress and cancel callbacks are ignored. Only success and failure are recorded.
     */
    static class Outcome implements UploadCallback {
        Object target;
        String url;
        String failure;

        @Override
        public void onProgress(Object target, long current, long total) {
        }

        @Override
        public void onSuccess(Object target, String url) {
            this.target = target;
            this.url = url;
        }

        @Override
        public void onFailure(Object target, int code, String errorMessage) {
            failure = errorMessage;
        }

        @Override
        public void onCanceled(Object target) {
        }
    }
}
