/*
 * Tests AudioFileDecoder on WAV files written into the app's cache directory. The wav helper
 * builds a 16-bit PCM file, ramp supplies known samples, and decodeAll pulls every decoded frame
 * into one short array. The main test checks the reported format, the duration, an exact PCM round
 * trip, end of stream, and a rewind plus seek halfway. A second test checks that init fails on a
 * missing file and on a file that is not audio.
 */
package com.netease.nrtc.voice.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioFileDecoderTest {

    /** Writes a 16-bit PCM WAV file of the samples (interleaved) into the app's cache dir. */
    public static File wav(String name, int rate, int channels, short[] samples) throws IOException {
        // The 44 bytes are the fixed header that comes before the sample data.
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The header stores the file size less 8, a 16-byte format block, PCM format 1, the
        // channel count, the rate, the byte rate rate*channels*2, the frame size channels*2 and 16
        // bits per sample, then the data length.
        b.putInt(0x46464952).putInt(36 + samples.length * 2).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .putInt(0x61746164).putInt(samples.length * 2);
        for (short s : samples) {
            b.putShort(s);
        }
        // Writing under the Robolectric application's cache directory keeps each test file in that
        // directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    /**
     * Each sample differs from its neighbor by 7, so a dropped, repeated or shifted sample changes
     * the array.
     */
    private static short[] ramp(int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (i * 7 - 20000);
        }
        return samples;
    }

    /**
     * Decodes until decodeFrame returns false. Output is copied only when the decoder marks it
     * ready, so calls that produce nothing are skipped.
     */
    private static short[] decodeAll(AudioFileDecoder decoder) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        boolean more = true;
        while (more) {
            more = decoder.decodeFrame();
            if (decoder.isOutputReady()) {
                ByteBuffer out = decoder.getOutputBuffer();
                // Reading by absolute index up to the limit copies the whole output without moving
                // its position.
                for (int i = 0; i < out.limit(); i++) {
                    pcm.write(out.get(i));
                }
            }
        }
        // The copied bytes are read back as little-endian shorts, the byte order the WAV data was
        // written in.
        ByteBuffer bytes = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void decodesAWavFileIntoItsPcm() throws Exception {
        // 48000 / 10 gives 4800 frames of 100 ms, and two interleaved channels make 9600 samples.
        short[] samples = ramp(48000 / 10 * 2);
        AudioFileDecoder decoder = new AudioFileDecoder();
        assertTrue(decoder.initBlock(wav("stereo.wav", 48000, 2, samples)));
        assertEquals(48000, decoder.getSampleRate());
        assertEquals(2, decoder.getChannelCount());
        // 4800 frames at 48000 Hz last 100000 microseconds.
        assertEquals(100000, decoder.getDurationUs());
        assertArrayEquals(samples, decodeAll(decoder));
        assertTrue(decoder.isOutputEOF());

        decoder.rewind();
        // After a rewind, seeking to 50000 microseconds lands on frame 2400.
        assertTrue(decoder.seekTo(50000));
        short[] rest = decodeAll(decoder);
        // Half of the 9600 samples remain, and the first of them is samples[4800], the left
        // channel of frame 2400.
        assertEquals(samples.length / 2, rest.length);
        assertEquals(samples[samples.length / 2], rest[0]);
        decoder.release();
    }

    @Test
    public void refusesAMissingFileAndOneItCannotRead() throws Exception {
        assertFalse(new AudioFileDecoder().initBlock(new File("/no/such/file.wav")));
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.wav");
        Files.write(text.toPath(), "not audio".getBytes());
        AudioFileDecoder decoder = new AudioFileDecoder();
        // A file that exists but holds text is refused just like a missing one.
        assertFalse(decoder.initBlock(text));
        // After a failed init, decoding produces nothing and reports no more data.
        assertFalse(decoder.decodeFrame());
    }
}
