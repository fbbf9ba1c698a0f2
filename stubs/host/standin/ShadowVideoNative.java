package standin;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.render.NativeVideoRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the video codec of nrtc_sdk (Robolectric shadow of VideoNative), with the raw
 * i420 codec for every codec type: a frame "encodes" to its I420 bytes, handed back at once on
 * the encoding thread as a key frame, and "decodes" from them to a frame drawn on the renderer
 * registered through NativeVideoRenderer (shadowed by {@link Renderer}).
 */
@Implements(value = VideoNative.class, isInAndroidSdk = false)
public class ShadowVideoNative {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, NativeVideoRenderer> renderers = new ConcurrentHashMap<>();

    private FrameEncodedCallback sender;
    private long renderHandle;

    @Implementation
    protected long createNative(long handle) {
        return handles.incrementAndGet();
    }

    /** An encoder needs a size and a frame rate. */
    @Implementation
    protected int registerSendCodec(long nativeHandle, int codecType, int maxWidth, int maxHeight, float maxFps,
                                    int startBitrate, int minBitrate, int maxBitrate, boolean enable, String version,
                                    int maxPayloadSize) {
        return maxWidth > 0 && maxHeight > 0 && maxFps > 0 ? 0 : -1;
    }

    @Implementation
    protected int registerReceiveCodec(long nativeHandle, int codecType, int maxWidth, int maxHeight) {
        return 0;
    }

    @Implementation
    protected void registerSender(long nativeHandle, FrameEncodedCallback sender) {
        this.sender = sender;
    }

    @Implementation
    protected void registerRender(long nativeHandle, long renderHandle) {
        this.renderHandle = renderHandle;
    }

    @Implementation
    protected int onFrameEncode(long nativeHandle, VideoFrame.Buffer buffer, long timestampMs, int rotation, int format) {
        VideoFrame.I420Buffer i420 = buffer.toI420();
        int width = i420.getWidth();
        int height = i420.getHeight();
        ByteBuffer encoded = ByteBuffer.allocate(i420Size(width, height));
        copy(i420.getDataY(), i420.getStrideY(), width, height, encoded);
        copy(i420.getDataU(), i420.getStrideU(), (width + 1) / 2, (height + 1) / 2, encoded);
        copy(i420.getDataV(), i420.getStrideV(), (width + 1) / 2, (height + 1) / 2, encoded);
        i420.release();
        return sender == null ? -1
                : sender.onEncoded(encoded, encoded.capacity(), width, height, (byte) 1, (byte) 0, timestampMs, rotation, 0);
    }

    /**
     * The receiver passes the frame's width and height in the format and codec type slots.
     */
    @Implementation
    protected int onRemoteFrameRending(long nativeHandle, byte[] data, int len, boolean keyFrame, int width, int height,
                                       int rotation, long timestamp, boolean lastOneFragment) {
        if (len != i420Size(width, height)) {
            return -1;
        }
        NativeVideoRenderer renderer = renderers.get(renderHandle);
        if (renderer != null) {
            renderer.renderFrame(new VideoFrame(JavaI420Buffer.fromBytes(data, width, height), rotation, timestamp));
        }
        return 0;
    }

    /** A codec accepts a recorder; the recorder stand-in muxes no video. */
    @Implementation
    protected boolean registerAVRecording(long nativeHandle, long recordHandle) {
        return nativeHandle != 0;
    }

    private static int i420Size(int width, int height) {
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    private static void copy(ByteBuffer plane, int stride, int width, int height, ByteBuffer out) {
        for (int row = 0; row < height; row++) {
            for (int x = 0; x < width; x++) {
                out.put(plane.get(row * stride + x));
            }
        }
    }

    /**
     * The native renderer handles: each stands for the Java renderer it was made for.
     */
    @Implements(value = NativeVideoRenderer.class, isInAndroidSdk = false)
    public static class Renderer {
        @Implementation
        protected static long nativeCreateVideoRenderer(NativeVideoRenderer renderer) {
            long handle = handles.incrementAndGet();
            renderers.put(handle, renderer);
            return handle;
        }

        @Implementation
        protected static void nativeFreeVideoRenderer(long nativeVideoRenderer) {
            renderers.remove(nativeVideoRenderer);
        }
    }
}
