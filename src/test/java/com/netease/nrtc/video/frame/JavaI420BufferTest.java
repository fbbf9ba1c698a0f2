/*
 * Tests JavaI420Buffer format conversion, crop and scale, mirroring and rotation on an 8x8 picture
 * whose three planes come from simple coordinate functions. The i420 helper turns plane functions
 * into tight I420 bytes, and the pixels helper reads any buffer back through its strides into the
 * same tight layout. Each test can therefore compare a transformed buffer with the expected plane
 * functions, or with another buffer, as plain byte arrays. Keeping values constant over 2x2 blocks
 * makes scaling by 2 give the same result under any filter.
 */
package com.netease.nrtc.video.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.netease.nrtc.sdk.video.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class JavaI420BufferTest {
    /**
     * Width and height must stay even, because the helpers halve them for the chroma planes.
     */
    private static final int W = 8;
    private static final int H = 8;

    /** Luma and chroma in 2x2 blocks, so a crop or scale by 2 keeps whole blocks. */
    private static int y(int x, int row) {
        // The largest value is 10*3 + 50*3 = 180, so every luma value fits an unsigned byte.
        return 10 * (x / 2) + 50 * (row / 2);
    }

    private static int u(int x, int row) {
        return 100 + 10 * (x / 2) + 40 * (row / 2);
    }

    private static int v(int x, int row) {
        // U spans 100..150 on the 4x4 chroma plane, so V spans 100..150 as well, and V differs
        // from U wherever U is not 125.
        return 250 - u(x, row);
    }

    /**
     * Gives one plane's value at column x and row. Chroma planes are called with chroma
     * coordinates, not luma ones.
     */
    private interface Pixel {
        int at(int x, int row);
    }

    /** Tight I420 bytes of a width x height picture from the three plane functions. */
    private static byte[] i420(int width, int height, Pixel y, Pixel u, Pixel v) {
        // The Y plane is width*height bytes, followed by U and V each at quarter size. Odd sizes
        // would lose the last chroma row or column to the shifts.
        byte[] bytes = new byte[width * height * 3 / 2];
        int at = 0;
        Pixel[] planes = {y, u, v};
        for (int plane = 0; plane < 3; plane++) {
            // A shift of 1 halves both loop bounds for the U and V planes.
            int shift = plane == 0 ? 0 : 1;
            for (int row = 0; row < height >> shift; row++) {
                for (int x = 0; x < width >> shift; x++) {
                    bytes[at++] = (byte) planes[plane].at(x, row);
                }
            }
        }
        return bytes;
    }

    private static VideoFrame.I420Buffer picture() {
        return (VideoFrame.I420Buffer) JavaI420Buffer.fromBytes(i420(W, H, JavaI420BufferTest::y,
                JavaI420BufferTest::u, JavaI420BufferTest::v), W, H);
    }

    /** The pixels of an I420 buffer, read through its strides. */
    private static byte[] pixels(VideoFrame.Buffer buffer) {
        // Converting first lets NV21 and cropped buffers be read the same way as I420.
        VideoFrame.I420Buffer i420 = buffer.toI420();
        int width = i420.getWidth();
        int height = i420.getHeight();
        ByteBuffer[] planes = {i420.getDataY(), i420.getDataU(), i420.getDataV()};
        int[] strides = {i420.getStrideY(), i420.getStrideU(), i420.getStrideV()};
        Pixel[] read = new Pixel[3];
        for (int plane = 0; plane < 3; plane++) {
            int p = plane;
            // Indexing by row*stride ignores any padding at row ends, and masking with 0xff undoes
            // Java's signed bytes.
            read[plane] = (x, row) -> planes[p].get(row * strides[p] + x) & 0xff;
        }
        byte[] bytes = i420(width, height, read[0], read[1], read[2]);
        // The converted buffer is released once its bytes have been copied out.
        i420.release();
        return bytes;
    }

    @Test
    public void convertsToNv21AndBack() {
        VideoFrame.I420Buffer picture = picture();
        // Format 13 is checked below to give a Y plane followed by interleaved chroma pairs.
        VideoFrame.Buffer nv21 = picture.toFormat(13);
        assertEquals(13, nv21.getFormat());
        byte[] bytes = new byte[W * H * 3 / 2];
        nv21.toBytes(bytes);
        // For each of the 16 chroma samples, the V byte comes first and the U byte second. Sample
        // i maps to chroma column i % 4 and row i / 4, so i = 5 is column 1, row 1.
        for (int i = 0; i < W * H / 4; i++) {
            int x = i % (W / 2);
            int row = i / (W / 2);
            assertEquals(v(x, row), bytes[W * H + 2 * i] & 0xff);
            assertEquals(u(x, row), bytes[W * H + 2 * i + 1] & 0xff);
        }
        assertArrayEquals(pixels(picture), pixels(nv21));
    }

    @Test
    public void cropsWithoutCopyingAndScalesWhatItCrops() {
        VideoFrame.I420Buffer picture = picture();
        // Cropping from (4, 2) at size 4x6 with no scaling shifts luma by (4, 2) and chroma by
        // half that, (2, 1).
        VideoFrame.Buffer crop = picture.cropAndScale(4, 2, 4, 6, 4, 6);
        assertArrayEquals(i420(4, 6, (x, row) -> y(x + 4, row + 2), (x, row) -> u(x + 2, row + 1),
                (x, row) -> v(x + 2, row + 1)), pixels(crop));
        // A 4x8 crop at x = 4 is scaled down to 2x4. Each output pixel takes the 2x2 source block
        // at twice its coordinates, and that block is uniform, so any filter gives the value
        // shown.
        VideoFrame.Buffer scaled = picture.cropAndScale(4, 0, 4, 8, 2, 4);
        assertArrayEquals(i420(2, 4, (x, row) -> y(2 * x + 4, 2 * row), (x, row) -> u(2 * x + 2, 2 * row),
                (x, row) -> v(2 * x + 2, 2 * row)), pixels(scaled));
    }

    @Test
    public void mirrorsLeftToRightAndBothWaysAsAHalfTurn() {
        VideoFrame.I420Buffer picture = picture();
        // With these arguments, each row is reversed and the rows keep their order. Chroma uses
        // its own width of 4.
        assertArrayEquals(i420(W, H, (x, row) -> y(W - 1 - x, row), (x, row) -> u(W / 2 - 1 - x, row),
                (x, row) -> v(W / 2 - 1 - x, row)), pixels(picture.mirror(false, true)));
        // Flipping both ways must equal a 180-degree turn.
        assertArrayEquals(pixels(picture.rotate(180)), pixels(picture.mirror(true, true)));
    }

    @Test
    public void rotatesClockwiseAndNegativeAnglesTheOtherWay() {
        // The top half, 8x4, is cropped so that a quarter turn visibly swaps width and height.
        VideoFrame.Buffer wide = picture().cropAndScale(0, 0, W, 4, W, 4);
        VideoFrame.Buffer quarter = wide.rotate(90);
        assertEquals(4, quarter.getWidth());
        assertEquals(W, quarter.getHeight());
        // Turning clockwise, output column x takes source row 3 - x (1 - x for the 2-row chroma
        // planes), and output row takes source column.
        assertArrayEquals(i420(4, W, (x, row) -> y(row, 3 - x), (x, row) -> u(row, 1 - x), (x, row) -> v(row, 1 - x)),
                pixels(quarter));
        // A turn of -90 must match 270, so negative angles turn counter-clockwise.
        assertArrayEquals(pixels(wide.rotate(270)), pixels(wide.rotate(-90)));
        VideoFrame.Buffer nv21 = wide.toI420().toFormat(13);
        // An NV21 buffer turned by 90 must give the same pixels as the I420 buffer it came from.
        assertArrayEquals(pixels(wide.rotate(90)), pixels(nv21.rotate(90)));
    }
}
