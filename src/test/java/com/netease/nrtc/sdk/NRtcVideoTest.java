/*
 * Tests video capture, sending, rendering, filtering, muting and publishing by feeding known YUV
 * pictures in and finding them again in sent packets and in renderer output. Pusher is a capturer
 * the test drives by hand, and Collector is a renderer that keeps the I420 bytes of each frame it
 * gets; the camera, camera2, file and screen capturers from VideoCapturerFactory are driven
 * through Robolectric shadows. Packets the engine sends are read from
 * ShadowNEMediaEngine.sentVideo, and a packet can be fed back as another user's video to check the
 * receiving path. The engine is created before each test, and the base class's callback proxy
 * sends every callback through onCallback, which plays the app's frame filters whenever a
 * replacement picture is set.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.sdk.video.ExternalVideoCapturer;
import com.netease.nrtc.sdk.video.ExternalVideoRender;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.TextureViewRender;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.bitrate.BitrateTable;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.SurfaceViewRenderer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ShadowNEMediaEngine;
import standin.ShadowScreenImage;

@RunWith(RobolectricTestRunner.class)
public class NRtcVideoTest extends NRtcTestBase {
    /** The picture the capturers deliver, and the capture size of the default video quality. */
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;
    private static final int CAPTURE_WIDTH = 640;
    private static final int CAPTURE_HEIGHT = 480;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the app's frame filters put in place of the frame they see, and the last they saw. */
    private volatile byte[] replacement;
    private volatile byte[] seen;

    /** A capturer the app feeds: each pushed picture is one captured I420 frame. */
    private static class Pusher extends ExternalVideoCapturer {
        @Override
        public void startCapture(int width, int height, int frameRate) {
            // Reports a successful start at once and ignores the requested size, so startVideo's
            // wait for onVideoCapturerStarted(true) ends right away.
            getVideoCapturerObserver().onCapturerStarted(true);
        }

        @Override
        public void stopCapture() {
            getVideoCapturerObserver().onCapturerStopped();
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
        }

        @Override
        public void dispose() {
        }

        /**
         * Stamped on every frame pushed after it is set; the send test sets it to 90 so the engine
         * has to turn the frame upright.
         */
        volatile int rotation;

        void push(byte[] picture) {
            // The picture must hold WIDTH*HEIGHT*3/2 bytes in I420 plane order, 4608 bytes for
            // 64x48.
            VideoFrame frame = new VideoFrame(JavaI420Buffer.fromBytes(picture, WIDTH, HEIGHT), rotation, System.currentTimeMillis());
            getVideoCapturerObserver().onFrameCaptured(frame, 15, false);
            // The pushed frame is released here as soon as the observer call returns.
            frame.release();
        }
    }

    /** An app renderer keeping the I420 bytes of the frames it is given. */
    private static class Collector extends ExternalVideoRender {
        /**
         * Copy-on-write, so tests can read the list while further frames are added.
         */
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        volatile byte[] last;

        @Override
        public boolean initialize() {
            return true;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // Each delivered frame is converted to I420 bytes at once, so the stored bytes do not
            // depend on the frame's buffer afterwards.
            last = i420(frame);
            frames.add(last);
        }
    }

    @Before
    public void createEngine() throws Exception {
        // Every test starts with an engine already created, so it only has to join.
        create();
    }

    /** The app's frame filters: each puts the replacement picture in place of the frame. */
    @Override
    void onCallback(Object[] args) throws IllegalAccessException {
        // With no replacement picture set, filter callbacks pass through untouched and nothing is
        // recorded in seen.
        if (replacement == null) {
            return;
        }
        // The newer filter passes the captured frame plus a one-slot array; whatever frame the
        // callback puts in slot 0 is what continues down the pipeline.
        if (args[0] instanceof VideoFrame && args[1] instanceof VideoFrame[]) {
            seen = i420((VideoFrame) args[0]);
            ((VideoFrame[]) args[1])[0] = new VideoFrame(JavaI420Buffer.fromBytes(replacement, WIDTH, HEIGHT), 0, 0);
        } else if (args[0] instanceof com.netease.nrtc.sdk.common.VideoFrame) {
            com.netease.nrtc.sdk.common.VideoFrame frame = (com.netease.nrtc.sdk.common.VideoFrame) args[0];
            // The replacement is built as I420 and converted to the frame's own format, so the
            // byte layout matches what the filter was handed.
            VideoFrame.Buffer nv21 = JavaI420Buffer.fromBytes(replacement, WIDTH, HEIGHT).toFormat(frame.format);
            nv21.toBytes(frame.data);
            nv21.release();
        }
    }

    private void startVideo(IVideoCapturer capturer) {
        // The capturer has to be set up before video is enabled and the preview started; the start
        // is only confirmed once onVideoCapturerStarted(true) arrives.
        assertEquals(0, rtc.setupVideoCapturer(capturer));
        assertEquals(0, rtc.enableVideo());
        assertEquals(0, rtc.startVideoPreview());
        assertEquals(true, await("onVideoCapturerStarted")[1]);
    }

    /** Pushes the picture until a packet holding it is sent, and returns that packet. */
    private static byte[] send(Pusher camera, byte[] picture, List<byte[]> sent) {
        return send(camera, picture, picture, sent);
    }

    /**
     * The picture is pushed again on every poll and each sent packet's payload is compared with
     * expected; expected differs from picture when the engine turns or replaces the frame before
     * sending it.
     */
    private static byte[] send(Pusher camera, byte[] picture, byte[] expected, List<byte[]> sent) {
        return await(() -> {
            camera.push(picture);
            for (byte[] packet : sent) {
                if (Arrays.equals(expected, payload(packet))) {
                    return packet;
                }
            }
            return null;
        });
    }

    /** The frame in a sent packet: the raw I420 of the stand-in codec after the 24-byte header. */
    private static byte[] payload(byte[] packet) {
        return Arrays.copyOfRange(packet, 24, packet.length);
    }

    /** Another user joins and publishes; its video is subscribed to and drawn on the renderer. */
    private void remoteUser(long cid, long uid, IVideoRender renderer, int scalingType) {
        // Waits for onUserJoined before setting the renderer, since a renderer is set up for a
        // user who is already known.
        ShadowNEMediaEngine.userJoins(cid, uid);
        await("onUserJoined");
        assertEquals(0, rtc.setupRemoteVideoRenderer(renderer, uid, scalingType, false));
        // No subscribeVideo call is made here; with the default settings the subscription result
        // for the uid follows the user publishing.
        ShadowNEMediaEngine.userPublishesVideo(cid, uid, 0);
        assertEquals(uid, await("onSubscribeVideoResult")[1]);
    }

    private static byte[] i420(VideoFrame frame) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        // For a 64x48 frame this is 64*48*3/2 = 4608 bytes: a full-size Y plane followed by two
        // quarter-size chroma planes.
        byte[] bytes = new byte[i420.getWidth() * i420.getHeight() * 3 / 2];
        i420.toBytes(bytes);
        i420.release();
        return bytes;
    }

    /** A picture whose pixels differ from their neighbours. */
    private static byte[] picture(int width, int height, int seed) {
        byte[] picture = new byte[width * height * 3 / 2];
        for (int i = 0; i < picture.length; i++) {
            // Neighbouring bytes in a row differ by 7, each new row of width bytes adds another 1,
            // and the seed shifts every byte, so pictures with different seeds never match.
            picture[i] = (byte) (i * 7 + i / width + seed);
        }
        return picture;
    }

    @Test
    public void sendsCapturedFramesAndDrawsWhatAUserSends() {
        long cid = join("video-a", null, 11);
        Collector local = new Collector();
        // The local renderer is in place before capture starts, so it receives the very first
        // frames.
        assertEquals(0, rtc.setupLocalVideoRenderer(local, 0, false));
        Pusher camera = new Pusher();
        camera.rotation = 90;
        startVideo(camera);
        // The engine is joined and video is enabled, so publishing follows on its own and must
        // report result 0.
        assertEquals(0, await("onPublishVideoResult")[1]);
        byte[] picture = picture(WIDTH, HEIGHT, 0);
        // turned a quarter clockwise: what was the left column is the top row
        byte[] upright = new byte[picture.length];
        // Each entry is {offset, width, height} of one I420 plane: Y at 0 with 64x48, U at 3072
        // with 32x24, V at 3840 with 32x24.
        int[][] planes = {{0, WIDTH, HEIGHT}, {WIDTH * HEIGHT, WIDTH / 2, HEIGHT / 2}, {WIDTH * HEIGHT * 5 / 4, WIDTH / 2, HEIGHT / 2}};
        for (int[] plane : planes) {
            for (int row = 0; row < plane[1]; row++) {
                for (int x = 0; x < plane[2]; x++) {
                    // Row r of the turned plane is source column r read from bottom to top; for
                    // example upright[0] = picture[(48 - 1) * 64 + 0] = picture[3008], the
                    // bottom-left Y pixel.
                    upright[plane[0] + row * plane[2] + x] = picture[plane[0] + (plane[2] - 1 - x) * plane[1] + row];
                }
            }
        }
        // The sent packet holds the upright frame, while the next assertion shows the local
        // preview still gets the picture as pushed, rotation unapplied.
        byte[] packet = send(camera, picture, upright, ShadowNEMediaEngine.sentVideo(cid, 11));
        assertArrayEquals(picture, local.last);

        Collector remote = new Collector();
        remoteUser(cid, 12, remote, 0);
        // Feeding the same packet back as user 12's video must give that user's renderer the
        // upright picture.
        ShadowNEMediaEngine.userSendsVideo(cid, 12, packet);
        assertArrayEquals(upright, await(() -> remote.last));
    }

    @Test
    public void viewsReportFramesScaleAndTakeSnapshots() {
        long cid = join("video-b", null, 21);
        SurfaceViewRenderer local = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
        // The local view uses scaling type 1 and the remote view below uses 0; the measuring below
        // shows how the two differ.
        assertEquals(0, rtc.setupLocalVideoRenderer(local, 1, true));
        // Each surfaceCreated callback registered on the view's fake holder is called by hand so
        // the view has a surface to draw on.
        for (SurfaceHolder.Callback callback : shadowOf(local).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(local.getHolder());
        }
        Pusher camera = new Pusher();
        startVideo(camera);
        byte[] picture = picture(WIDTH, HEIGHT, 0);
        byte[] packet = send(camera, picture, ShadowNEMediaEngine.sentVideo(cid, 21));
        assertEquals(21L, await("onFirstVideoFrameRendered")[1]);
        // The arguments are uid, width, height and a trailing 0, here 21, 64, 48, 0.
        assertArrayEquals(new Object[]{"onVideoFrameResolutionChanged", 21L, WIDTH, HEIGHT, 0},
                await("onVideoFrameResolutionChanged"));

        TextureViewRender remote = new TextureViewRender(RuntimeEnvironment.getApplication());
        remoteUser(cid, 22, remote, 0);
        // Hands the texture view a 300x300 surface before the remote packet arrives, so it has
        // somewhere to draw the frame.
        remote.onSurfaceTextureAvailable(new SurfaceTexture(0), 300, 300);
        ShadowNEMediaEngine.userSendsVideo(cid, 22, packet);
        assertEquals(22L, await("onFirstVideoFrameRendered")[1]);
        assertArrayEquals(new Object[]{"onVideoFrameResolutionChanged", 22L, WIDTH, HEIGHT, 0},
                await("onVideoFrameResolutionChanged"));

        // fill crops the 4:3 frame to the square view, fit shows it whole
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        local.measure(spec, spec);
        remote.measure(spec, spec);
        assertEquals(300, local.getMeasuredHeight());
        // Fit keeps the 64:48 aspect inside 300 wide: 300 * 48 / 64 = 225.
        assertEquals(225, remote.getMeasuredHeight());

        for (long uid : new long[]{21, 22}) {
            assertEquals(0, ((NRtcEx) rtc).takeSnapshot(uid));
            // Every poll pushes a local frame and feeds user 22's packet, so both renderers keep
            // getting new frames while the snapshot request is pending.
            Object[] snapshot = await(() -> {
                camera.push(picture);
                ShadowNEMediaEngine.userSendsVideo(cid, 22, packet);
                return take("onTakeSnapshotResult");
            });
            assertEquals(uid, snapshot[1]);
            assertEquals(true, snapshot[2]);
            // The fourth argument is the path of the saved image, which must decode to the 64x48
            // frame size.
            Bitmap saved = BitmapFactory.decodeFile((String) snapshot[3]);
            assertEquals(WIDTH, saved.getWidth());
            assertEquals(HEIGHT, saved.getHeight());
        }
        // Uid 23 has no renderer, so there is nothing to snapshot and the call returns -1.
        assertEquals(-1, ((NRtcEx) rtc).takeSnapshot(23));
    }

    @Test
    public void factoryCamerasStartStopAndMirrorTheFrontPreview() {
        // Registers one back-facing and one front-facing camera so both factory capturers find a
        // camera to open.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        join("video-c", null, 31);
        Collector local = new Collector();
        assertEquals(0, rtc.setupLocalVideoRenderer(local, 0, false));
        // The camera delivers frames at the default capture size, 640x480, not the 64x48 used with
        // Pusher.
        byte[] picture = picture(CAPTURE_WIDTH, CAPTURE_HEIGHT, 0);
        int size = CAPTURE_WIDTH * CAPTURE_HEIGHT;
        byte[] nv21 = Arrays.copyOf(picture, picture.length);
        byte[] mirrored = new byte[picture.length];
        // Turns the I420 picture into NV21 by interleaving its chroma planes V first, then U; the
        // Y plane stays as it is.
        for (int i = 0; i < size / 4; i++) {
            nv21[size + 2 * i] = picture[size + size / 4 + i];
            nv21[size + 2 * i + 1] = picture[size + i];
        }
        for (int i = 0; i < picture.length; i++) {
            int width = i < size ? CAPTURE_WIDTH : CAPTURE_WIDTH / 2;
            int x = (i < size ? i : i - size) % width;
            // Keeps the row and reads column width-1-x, so each plane is flipped left to right;
            // for example mirrored[0] = picture[639].
            mirrored[i] = picture[i - x + width - 1 - x];
        }

        for (boolean front : new boolean[]{true, false}) {
            // The front camera goes first, then the back one; each is stopped at the end of its
            // round before the next is set up.
            CameraVideoCapturer capturer = VideoCapturerFactory.createCameraCapturer(front);
            startVideo(capturer);
            // While one capturer is running, setting up another one is refused with -1.
            assertEquals(-1, rtc.setupVideoCapturer(new Pusher()));
            // Reads the capturer's private session field, then that session's camera, both through
            // reflection; null means the camera is not open yet.
            Camera camera = await(() -> {
                Object session = ReflectionHelpers.getField(capturer, "session");
                return session == null ? null : ReflectionHelpers.<Camera>getField(session, "camera");
            });
            // Clears the last frame so the await below can only succeed on a frame from this
            // preview callback.
            local.last = null;
            shadowOf(camera).invokePreviewCallback(nv21);
            // The NV21 bytes come back as the original I420 picture, mirrored for the front camera
            // and unchanged for the back one.
            assertArrayEquals(front ? mirrored : picture, await(() -> local.last));
            if (front) {
                // Turning the local preview mirror off makes the front camera preview arrive
                // unmirrored.
                setParameter("key_video_local_preview_mirror", false);
                local.last = null;
                shadowOf(camera).invokePreviewCallback(nv21);
                assertArrayEquals(picture, await(() -> local.last));
            }
            assertEquals(0, rtc.stopVideoPreview());
            await("onVideoCapturerStopped");
        }
    }

    @Test
    public void camera2CapturerOpensTheCameraOfItsFacingOrFails() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Only a back-facing camera, id 0, is registered.
        shadowOf(manager).addCamera("0", back);
        join("video-j", null, 101);
        startVideo(VideoCapturerFactory.createCamera2Capturer(false, false));
        assertEquals(0, rtc.stopVideoPreview());
        await("onVideoCapturerStopped");
        // no front camera
        assertEquals(0, rtc.setupVideoCapturer(VideoCapturerFactory.createCamera2Capturer(true, false)));
        assertEquals(0, rtc.startVideoPreview());
        assertEquals(false, await("onVideoCapturerStarted")[1]);
    }

    @Test
    public void fileCapturerPlaysTheFramesOfItsFile() throws Exception {
        byte[] picture = picture(WIDTH, HEIGHT, 0);
        File file = folder.newFile("picture.y4m");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A one-frame YUV4MPEG2 file: the header gives 64x48 at 15 fps with 4:2:0 chroma, and
            // the raw I420 picture follows the FRAME line.
            out.write(("YUV4MPEG2 W" + WIDTH + " H" + HEIGHT + " F15:1 C420jpeg\nFRAME\n").getBytes(StandardCharsets.US_ASCII));
            out.write(picture);
        }
        join("video-d", null, 41);
        Collector local = new Collector();
        assertEquals(0, rtc.setupLocalVideoRenderer(local, 0, false));
        startVideo(VideoCapturerFactory.createFileVideoCapturer(file.getPath()));
        // The renderer must receive the file's frame byte for byte.
        assertArrayEquals(picture, await(() -> local.last));
        assertEquals(0, rtc.stopVideoPreview());
        await("onVideoCapturerStopped");
    }

    @Test
    public void screenCapturerSendsWhatTheScreenShows() {
        // the permission result the system gives an app: a projection token in the intent
        Binder token = new Binder();
        // Calls to asBinder return the token, boolean methods answer true, int methods 0 and all
        // others null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        // Attaching the proxy to the token makes the token's queryLocalInterface return the proxy
        // itself.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The projection token is put in the intent under the extra key the system uses, as a
        // permission result would carry it.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        android.content.Intent data = new android.content.Intent().putExtras(extras);

        // One 640x480 RGBA frame in which each pixel has red and alpha at 255 and green and blue
        // at 0.
        byte[] red = new byte[CAPTURE_WIDTH * CAPTURE_HEIGHT * 4];
        for (int i = 0; i < red.length; i += 4) {
            red[i] = (byte) 255;
            red[i + 3] = (byte) 255;
        }
        ShadowScreenImage.screen = red;
        join("video-e", null, 51);
        Collector local = new Collector();
        assertEquals(0, rtc.setupLocalVideoRenderer(local, 0, false));
        IVideoCapturer capturer = VideoCapturerFactory.createScreenVideoCapturer(data, new MediaProjection.Callback() {
        });
        startVideo(capturer);
        byte[] frame = await(() -> {
            // Each poll posts a canvas on the surface of the capturer's private imageReader,
            // reached by reflection, so the reader gets a new image; the wait ends once a frame
            // reaches the local renderer.
            Surface surface = ReflectionHelpers.<ImageReader>getField(capturer, "imageReader").getSurface();
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            return local.last;
        });
        int size = CAPTURE_WIDTH * CAPTURE_HEIGHT;
        // BT.601 red
        assertEquals(82, frame[0] & 0xff);
        assertEquals(82, frame[size - 1] & 0xff);
        assertEquals(90, frame[size] & 0xff);
        assertEquals(240, frame[size + size / 4] & 0xff);
        assertEquals(0, rtc.stopVideoPreview());
        await("onVideoCapturerStopped");
    }

    @Test
    public void frameFiltersSeeTheCapturedFrameAndReplaceWhatIsSent() {
        long cid = join("video-f", null, 61);
        Collector local = new Collector();
        assertEquals(0, rtc.setupLocalVideoRenderer(local, 0, false));
        Pusher camera = new Pusher();
        startVideo(camera);
        List<byte[]> sent = ShadowNEMediaEngine.sentVideo(cid, 61);
        byte[] picture = picture(WIDTH, HEIGHT, 0);
        // A seed of 1 makes the replacement differ from the pushed picture at every byte.
        replacement = picture(WIDTH, HEIGHT, 1);

        setParameter("key_video_frame_filter_new", true);
        // Under the newer filter, the sent packet carries the replacement, the filter saw the
        // original, and the local preview shows the replacement too.
        send(camera, picture, replacement, sent);
        assertArrayEquals(picture, seen);
        assertArrayEquals(replacement, local.last);

        setParameter("key_video_frame_filter_new", false);
        // The newer filter is switched off first, then the older one is switched on and told to
        // use format 13.
        setParameter("key_video_frame_filter", true);
        setParameter("key_video_frame_filter_format", 13);
        sent.clear();
        // Both lists are emptied so that send and take only see results produced after the switch.
        calls.clear();
        send(camera, picture, replacement, sent);
        com.netease.nrtc.sdk.common.VideoFrame bytes = (com.netease.nrtc.sdk.common.VideoFrame) take("onVideoFrameFilter")[1];
        assertEquals(13, bytes.format);
        // Under the older filter the local preview still shows the captured picture, although the
        // sent packet carries the replacement.
        assertArrayEquals(picture, local.last);
    }

    private void setParameter(String key, Object value) {
        RtcParameters raw = new RtcParameters();
        // Wraps a single raw engine key in NRtcParameters; an unknown key makes setParameters
        // throw, as NRtcTest checks.
        raw.setObject(key, value);
        NRtcParameters parameters = new NRtcParameters();
        parameters.setRawParameters(raw);
        rtc.setParameters(parameters);
    }

    @Test
    public void mutedVideoIsNeitherSentNorDrawn() {
        long cid = join("video-g", null, 71);
        Pusher camera = new Pusher();
        startVideo(camera);
        List<byte[]> sent = ShadowNEMediaEngine.sentVideo(cid, 71);
        byte[] first = picture(WIDTH, HEIGHT, 0);
        byte[] muted = picture(WIDTH, HEIGHT, 1);
        byte[] last = picture(WIDTH, HEIGHT, 2);
        // This packet is sent before muting and is kept so it can later be fed in as the remote
        // user's video.
        byte[] packet = send(camera, first, sent);
        Collector local = new Collector();
        // The local renderer is added only after the first send, so everything it receives comes
        // from this point on.
        assertEquals(0, rtc.setupLocalVideoRenderer(local, 0, false));
        assertEquals(0, rtc.muteLocalVideoStream(true));
        assertTrue(rtc.localVideoStreamMuted());
        // While muted, the local preview still shows every pushed picture; the muted picture is
        // drawn first, then the first one.
        for (byte[] picture : new byte[][]{muted, first}) {
            await(() -> {
                camera.push(picture);
                return Arrays.equals(picture, local.last) ? true : null;
            });
        }
        assertEquals(0, rtc.muteLocalVideoStream(false));
        // After unmuting, the last picture has to appear in a sent packet again.
        byte[] unmuted = send(camera, last, sent);

        Collector remote = new Collector();
        remoteUser(cid, 72, remote, 0);
        // Muting user 72 before any of its video arrives means the first packet must not be drawn.
        assertEquals(0, rtc.muteRemoteVideoStream(72, true));
        assertTrue(rtc.remoteVideoStreamMuted(72));
        ShadowNEMediaEngine.userSendsVideo(cid, 72, packet);
        // The engine still reports that a first frame is available for the muted user.
        assertEquals(72L, await("onFirstVideoFrameAvailable")[1]);
        assertEquals(0, rtc.muteRemoteVideoStream(72, false));
        ShadowNEMediaEngine.userSendsVideo(cid, 72, unmuted);
        assertArrayEquals(last, await(() -> remote.last));
        // Exactly one frame was drawn: the one that arrived after the unmute, so the muted packet
        // never reached the renderer.
        assertEquals(1, remote.frames.size());
        for (byte[] each : sent) {
            // No packet sent during the run carries the picture pushed while the local stream was
            // muted.
            assertFalse(Arrays.equals(muted, payload(each)));
        }
        // Uid 73 is not in the channel, so muting it is refused with -1.
        assertEquals(-1, rtc.muteRemoteVideoStream(73, true));
    }

    @Test
    public void publishesAndSubscribesAsAskedOrAutomatically() {
        // These settings are made before starting video and before joining; with auto publish and
        // auto subscribe both off, nothing is published until publishVideo is called.
        assertEquals(0, rtc.setPublishFallbackOption(2));
        assertEquals(0, rtc.setAutoPublish(false, false));
        assertEquals(0, rtc.setLocalVideoSimulcastModel(1));
        setParameter("key_video_quality", 4);
        startVideo(new Pusher());
        long cid = join("video-h", null, 81);
        // The fallback option set before joining is passed on to the engine config for this uid.
        assertEquals(2, ShadowNEMediaEngine.configOf(cid, 81).getPublishFallbackOption());
        assertEquals(0, rtc.publishVideo());
        assertEquals(0, await("onPublishVideoResult")[1]);
        Map<Integer, PublishVideoProfile> published = ShadowNEMediaEngine.publishedVideo(cid, 81);
        assertEquals(2, published.size());
        // With simulcast model 1 and video quality 4, two profiles are published: type 0 at
        // 1280x720 and type 2 at 320x180, both at 15 fps.
        for (int[] expected : new int[][]{{0, 1280, 720, 15}, {2, 320, 180, 15}}) {
            PublishVideoProfile profile = published.get(expected[0]);
            assertArrayEquals(expected, new int[]{profile.getType(), profile.getWidth(), profile.getHeight(), profile.getFrameRate()});
        }
        assertEquals(0, rtc.unpublishVideo());
        assertEquals(0, await("onUnpublishVideoResult")[1]);
        // Unpublishing removes every published profile for this uid.
        assertTrue(ShadowNEMediaEngine.publishedVideo(cid, 81).isEmpty());

        assertEquals(0, rtc.setAutoPublish(true, false));
        assertTrue(rtc.isAutoPublishVideo());
        assertFalse(rtc.isAutoSubscribeVideo());
        // With auto publish on, enabling video publishes by itself and disabling it unpublishes,
        // each with result 0.
        assertEquals(0, rtc.enableVideo());
        assertEquals(0, await("onPublishVideoResult")[1]);
        assertEquals(0, rtc.disableVideo());
        assertEquals(0, await("onUnpublishVideoResult")[1]);

        ShadowNEMediaEngine.userJoins(cid, 82);
        ShadowNEMediaEngine.userPublishesVideo(cid, 82, 0);
        // Auto subscribe is off, so the remote user's publish is only reported, not subscribed to.
        assertEquals(82L, await("onRemotePublishVideo")[1]);
        assertEquals(0, rtc.subscribeVideo(82, 0));
        assertArrayEquals(new Object[]{"onSubscribeVideoResult", 82L, 0, 0}, await("onSubscribeVideoResult"));
        // A manual subscribe yields exactly one result; a second one would be left in the list
        // here.
        assertNull(take("onSubscribeVideoResult"));
        assertEquals(0, rtc.unsubscribeVideo(82));
        assertArrayEquals(new Object[]{"onUnsubscribeVideoResult", 82L, 0, 0}, await("onUnsubscribeVideoResult"));
        // Uid 83 is not in the channel, so subscribing to it is refused with -1.
        assertEquals(-1, rtc.subscribeVideo(83, 0));
    }

    @Test
    public void tellsTheMediaEngineTheBitrateItEncodesAt() throws Exception {
        long cid = join("video-i", null, 91);
        Pusher camera = new Pusher();
        startVideo(camera);
        // A frame has to go out first, so that the engine has been told a video bitrate.
        send(camera, picture(WIDTH, HEIGHT, 0), ShadowNEMediaEngine.sentVideo(cid, 91));
        long bitrate = BitrateTable.getInstance().getBitrate(0);
        assertTrue(bitrate > 0);
        // The bitrate the engine is told must equal entry 0 of BitrateTable.
        assertEquals(bitrate, ShadowNEMediaEngine.videoBitrate(cid, 91));
        ShadowNEMediaEngine.requestVideoBitrate(cid, 91, 0, 100000);
        // After a bitrate request of 100000 for stream 0, the engine is still told the same table
        // bitrate.
        assertEquals(bitrate, ShadowNEMediaEngine.videoBitrate(cid, 91));
    }
}
