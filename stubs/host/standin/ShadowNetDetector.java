package standin;

import com.netease.nrtc.NetDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the net detector of nrtc_sdk (Robolectric shadow of NetDetector): each task sends
 * PROBES UDP probes, one after another, to the "host:port" it is given, each waiting its share of
 * the task's timeout (ms) for the echo, and reports the loss and round-trip figures it measured.
 */
@Implements(value = NetDetector.class, isInAndroidSdk = false)
public class ShadowNetDetector {
    public static final int PROBES = 10;

    private static final AtomicLong handles = new AtomicLong();
    private static final ExecutorService probeThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "net_detect_standin");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private NetDetector real;

    @Implementation
    protected long create() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected int detect(long handle, long taskId, int type, int timeout, String ip, String proxyIp, int flags) {
        int colon = ip.lastIndexOf(':');
        if (handle == 0 || colon < 0) {
            return -1;
        }
        InetSocketAddress to = new InetSocketAddress(ip.substring(0, colon), Integer.parseInt(ip.substring(colon + 1)));
        probeThread.execute(() -> probe(taskId, to, Math.max(PROBES, timeout > 0 ? timeout : 1000) / PROBES));
        return 0;
    }

    private void probe(long taskId, InetSocketAddress to, int waitMs) {
        List<Long> rtts = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] echo = new byte[8];
            for (long seq = 0; seq < PROBES; seq++) {
                long sent = System.nanoTime();
                socket.send(new DatagramPacket(ByteBuffer.allocate(8).putLong(seq).array(), 8, to));
                try {
                    // An echo of an earlier probe that came late is skipped.
                    do {
                        long left = waitMs - (System.nanoTime() - sent) / 1000000;
                        socket.setSoTimeout((int) Math.max(1, left));
                        socket.receive(new DatagramPacket(echo, 8));
                    } while (ByteBuffer.wrap(echo).getLong() != seq);
                    rtts.add((System.nanoTime() - sent) / 1000000);
                } catch (SocketTimeoutException lost) {
                    // no echo in time
                }
            }
        } catch (IOException e) {
            // the probes that were not sent are lost
        }
        long max = 0;
        long min = rtts.isEmpty() ? 0 : Long.MAX_VALUE;
        long sum = 0;
        long squares = 0;
        for (long rtt : rtts) {
            max = Math.max(max, rtt);
            min = Math.min(min, rtt);
            sum += rtt;
            squares += rtt * rtt;
        }
        int n = Math.max(1, rtts.size());
        int avg = (int) (sum / n);
        int mdev = (int) Math.sqrt(Math.max(0, squares / n - (long) avg * avg));
        ReflectionHelpers.callInstanceMethod(real, "onDetectResult", ClassParameter.from(long.class, taskId),
                ClassParameter.from(int.class, 200),
                ClassParameter.from(int.class, (PROBES - rtts.size()) * 100 / PROBES),
                ClassParameter.from(int.class, (int) max), ClassParameter.from(int.class, (int) min),
                ClassParameter.from(int.class, avg), ClassParameter.from(int.class, mdev),
                ClassParameter.from(String.class, "probes " + PROBES + ", echoes " + rtts.size()));
    }
}
