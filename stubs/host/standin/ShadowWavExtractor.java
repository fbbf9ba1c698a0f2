package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stand-in for the platform's media extractor on audio files: it reads WAV (RIFF, 16-bit PCM)
 * files from their path and hands out the PCM as "audio/raw" samples, which Robolectric's
 * MediaCodec passes through as a raw decoder does. Robolectric's own extractor reads only tracks
 * a test registers, refuses to unselect a track that is not selected and cannot seek.
 */
@Implements(MediaExtractor.class)
public class ShadowWavExtractor {
    private static final int SAMPLE_BYTES = 4096;

    private MediaFormat format;
    private byte[] pcm;
    private int frameBytes;
    private int byteRate;
    private int position;
    private int lastRead;
    private boolean selected;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // Only a local file path is read, and only a RIFF/WAVE file with a fmt and a data chunk is
        // accepted; anything else throws IOException. The platform extractor also takes an http
        // URL and the common container formats.
        byte[] file = Files.readAllBytes(Paths.get(path));
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file: " + path);
        }
        int channels = 0;
        int rate = 0;
        for (int at = 12; at + 8 <= file.length; ) {
            int id = b.getInt(at);
            int size = b.getInt(at + 4);
            int body = at + 8;
            if (id == 0x20746d66) { // "fmt "
                channels = b.getShort(body + 2);
                rate = b.getInt(body + 4);
            } else if (id == 0x61746164) { // "data"
                pcm = Arrays.copyOfRange(file, body, Math.min(file.length, body + size));
            }
            at = body + size + (size & 1);
        }
        if (pcm == null || rate <= 0 || channels <= 0) {
            throw new IOException("no PCM data in " + path);
        }
        frameBytes = 2 * channels;
        byteRate = rate * frameBytes;
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
        format.setLong(MediaFormat.KEY_DURATION, pcm.length * 1000000L / byteRate);
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // The index is ignored, and before a data source is set this gives null. The platform
        // rejects an index out of range with an exception.
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected = false;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || position >= pcm.length) {
            return -1;
        }
        lastRead = Math.min(Math.min(SAMPLE_BYTES, pcm.length - position), buffer.capacity() - offset);
        buffer.position(offset);
        buffer.put(pcm, position, lastRead);
        buffer.position(offset);
        buffer.limit(offset + lastRead);
        return lastRead;
    }

    @Implementation
    protected boolean advance() {
        position += lastRead;
        lastRead = 0;
        return position < pcm.length;
    }

    @Implementation
    protected long getSampleTime() {
        return selected && position < pcm.length ? position * 1000000L / byteRate : -1;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        long at = timeUs * byteRate / 1000000L;
        position = (int) Math.min(pcm.length, at - at % frameBytes);
        lastRead = 0;
    }
}
