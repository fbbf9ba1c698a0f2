package standin;

import android.util.SparseArray;

import com.netease.nrtc.NetDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the native network detector of nrtc_sdk. A task probes its "host:port" with
 * PROBES TCP connects on a detector thread and reports the loss and round trips it measured
 * back to the NetDetector: code 200 when one connect got through, 408 when none did.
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
        detectorThread.execute(() -> report(task, ip));
        return 0;
    }

    private void report(long task, String address) {
        int colon = address.lastIndexOf(':');
        long[] rtts = new long[PROBES];
        int reached = 0;
        for (int i = 0; i < PROBES; i++) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), PROBE_TIMEOUT_MS);
                rtts[reached++] = (System.nanoTime() - start) / 1000000;
            } catch (Exception e) {
                // lost
            }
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
                ClassParameter.from(String.class, reached + " of " + PROBES + " tcp probes to " + address));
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
