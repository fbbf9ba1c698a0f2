/*
 * Robolectric runs these methods in place of Netlib's, so set_object must come before login,
 * relogin or logout, since connecting and logging out call the callback it stores. Callers and the
 * reader thread share socket and out under this object's lock. Relogin reuses the config the last
 * login kept, and gives -1 when there is none. A reader whose link was closed or replaced here
 * ends without reporting a disconnect, because isCurrent then fails.
 */
package standin.rts;

import com.netease.nimlib.rts.internal.net.Netlib;
import com.netease.nimlib.rts.internal.net.auth_result;
import com.netease.nimlib.rts.internal.net.net_callback;
import com.netease.nimlib.rts.internal.net.net_config;
import com.netease.nimlib.rts.internal.net.user_info;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Stand-in for the RTS data tunnel's native library (Netlib): a login connects to the first
 * server of the config (RtsTunnelStandIn's framing) and logs in with the token, channel and uid;
 * a reader thread hands the server's answer, the members joining and leaving and the data they
 * send (the sender's uid, then the bytes) to the net_callback. Relogin logs in again on a new
 * link; logout closes the link and reports it finished.
 */
@Implements(value = Netlib.class, isInAndroidSdk = false)
public class ShadowNetlib {
    private net_callback callback;
    private net_config config;
    private Socket socket;
    private DataOutputStream out;

    @Implementation
    protected boolean create() {
        return true;
    }

    @Implementation
    protected int set_object(net_callback callback, user_info userInfo, auth_result authResult) {
        this.callback = callback;
        return 0;
    }

    @Implementation
    protected boolean dispose() {
        close();
        return true;
    }

    @Implementation
    protected int login(net_config config) {
        this.config = config;
        return connect();
    }

    @Implementation
    protected int relogin() {
        close();
        return config == null ? -1 : connect();
    }

    @Implementation
    protected synchronized int send_data_to(byte[] data, int length, long uid) {
        if (out == null) {
            return -1;
        }
        try {
            out.writeInt(RtsTunnelStandIn.DATA);
            out.writeLong(uid);
            out.writeInt(length);
            out.write(data, 0, length);
            out.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int logout() {
        close();
        callback.cb_logout_finish_callback();
        return 0;
    }

    private synchronized int connect() {
        String[] address = config.server_addrs.split(",")[0].split(":");
        try {
            Socket link = new Socket(address[0], Integer.parseInt(address[1]));
            socket = link;
            out = new DataOutputStream(link.getOutputStream());
            out.writeInt(RtsTunnelStandIn.LOGIN);
            out.writeUTF(config.token);
            out.writeLong(config.channel_id);
            out.writeLong(config.user_id);
            out.flush();
            Thread reader = new Thread(() -> read(link), "rts-netlib-standin");
            reader.setDaemon(true);
            reader.start();
            callback.cb_connected();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
            socket = null;
            out = null;
        }
    }

    private synchronized boolean isCurrent(Socket link) {
        return link == socket;
    }

    private void read(Socket link) {
        try {
            DataInputStream in = new DataInputStream(link.getInputStream());
            while (true) {
                int op = in.readInt();
                if (op == RtsTunnelStandIn.AUTH) {
                    auth_result result = new auth_result();
                    result.code = in.readInt();
                    result.desc = result.code == 200 ? "ok" : "token refused";
                    callback.cb_login(result);
                } else if (op == RtsTunnelStandIn.JOIN) {
                    user_info info = new user_info();
                    info.uid = in.readLong();
                    callback.cb_user_join(info);
                } else if (op == RtsTunnelStandIn.LEAVE) {
                    callback.cb_user_leave(in.readLong(), in.readInt());
                } else {
                    long sender = in.readLong();
                    byte[] packet = new byte[Long.BYTES + in.readInt()];
                    in.readFully(packet, Long.BYTES, packet.length - Long.BYTES);
                    ByteBuffer.wrap(packet).putLong(sender);
                    long now = System.currentTimeMillis();
                    callback.cb_data_recv(packet, packet.length, now, now);
                }
            }
        } catch (IOException e) {
            if (isCurrent(link)) {
                close();
                callback.cb_server_disconnected();
            }
        }
    }
}
