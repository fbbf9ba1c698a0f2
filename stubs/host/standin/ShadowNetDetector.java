package standin;

import android.util.SparseArray;

import com.netease.nrtc.NetDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the native network detector of nrtc_sdk. A task sends PROBES UDP probes to its
 * "host:port", one after another on a detector thread, each waiting its share of the task's
 * timeout (ms; PROBE_TIMEOUT_MS each without one) for the echo, and reports the loss and round
 * trips it measured back to the NetDetector: code 200 when a probe was echoed, 408 when none was.
 */
@Implements(value = NetDetector.class, isInAndroidSdk = false)
public class ShadowNetDetector {
    public static final int PROBES = 3;
    private static final int PROBE_TIMEOUT_MS = 1000;
    private static final ExecutorService detectorThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "net_detect_standin");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private NetDetector real;

    @Implementation
    protected int detect(long handle, long task, int type, int timeout, String ip, String proxyIp, int flags) {
        detectorThread.execute(() -> report(task, ip, timeout > 0 ? Math.max(1, timeout / PROBES) : PROBE_TIMEOUT_MS));
        return 0;
    }

    private void report(long task, String address, int waitMs) {
        int colon = address.lastIndexOf(':');
        long[] rtts = new long[PROBES];
        int reached = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            InetSocketAddress to = new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1)));
            byte[] echo = new byte[8];
            for (long seq = 0; seq < PROBES; seq++) {
                long start = System.nanoTime();
                socket.send(new DatagramPacket(ByteBuffer.allocate(8).putLong(seq).array(), 8, to));
                try {
                    // An echo of an earlier probe that came late is skipped.
                    do {
                        socket.setSoTimeout((int) Math.max(1, waitMs - (System.nanoTime() - start) / 1000000));
                        socket.receive(new DatagramPacket(echo, 8));
                    } while (ByteBuffer.wrap(echo).getLong() != seq);
                    rtts[reached++] = (System.nanoTime() - start) / 1000000;
                } catch (SocketTimeoutException e) {
                    // lost
                }
            }
        } catch (Exception e) {
            // the probes not sent are lost
        }
        long min = Long.MAX_VALUE;
        long max = 0;
        long sum = 0;
        for (int i = 0; i < reached; i++) {
            min = Math.min(min, rtts[i]);
            max = Math.max(max, rtts[i]);
            sum += rtts[i];
        }
        long avg = reached == 0 ? 0 : sum / reached;
        long deviation = 0;
        for (int i = 0; i < reached; i++) {
            deviation += Math.abs(rtts[i] - avg);
        }
        awaitTask(task);
        ReflectionHelpers.callInstanceMethod(real, "onDetectResult",
                ClassParameter.from(long.class, task),
                ClassParameter.from(int.class, reached > 0 ? 200 : 408),
                ClassParameter.from(int.class, (PROBES - reached) * 100 / PROBES),
                ClassParameter.from(int.class, (int) max),
                ClassParameter.from(int.class, reached == 0 ? 0 : (int) min),
                ClassParameter.from(int.class, (int) avg),
                ClassParameter.from(int.class, reached == 0 ? 0 : (int) (deviation / reached)),
                ClassParameter.from(String.class, reached + " of " + PROBES + " udp probes to " + address));
    }

    /** The detector files the task once detect returns; the result waits for that. */
    private void awaitTask(long task) {
        SparseArray<?> tasks = ReflectionHelpers.getField(real, "tasks");
        for (int i = 0; i < 100; i++) {
            synchronized (tasks) {
                if (tasks.get((int) task) != null) {
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
