package standin;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Stand-in for the screen that a virtual display draws into an ImageReader (Robolectric shadow of
 * the reader's images, which Robolectric leaves without pixels): each image is the picture the
 * test puts on the screen, as one plane of R, G, B, A bytes, rows packed.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
    /** What the screen shows: R, G, B, A bytes of each pixel, row by row. */
    public static volatile byte[] screen;

    @RealObject
    private Image image;

    @Implementation
    protected Image.Plane[] getPlanes() {
        ByteBuffer pixels = ByteBuffer.wrap(screen);
        int rowStride = image.getWidth() * 4;
        return new Image.Plane[]{new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 4;
            }

            @Override
            public ByteBuffer getBuffer() {
                return pixels;
            }
        }};
    }
}
