package standin.rts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the RTS data tunnel server, one per process on loopback. A member logs in to a
 * channel with the token the IM server issued for its channel and uid (else the answer is 401 and
 * the link closes); each member hears of the others joining and leaving, and data sent to a uid,
 * or to every other member for uid 0, reaches them with the sender's uid. Members with no client
 * here are played by the test (peerJoin, peerSend, peerReceived).
 *
 * Framing, in DataStreams: to the server LOGIN(1, token, channel, uid) and DATA(2, to uid, length,
 * bytes); to the member AUTH(1, code), JOIN(2, uid), LEAVE(3, uid, reason) and DATA(4, from uid,
 * length, bytes).
 */
public class RtsTunnelStandIn {
    public static final int LOGIN = 1, DATA = 2, AUTH = 1, JOIN = 2, LEAVE = 3, RECEIVED = 4;

    private static RtsTunnelStandIn instance;

    /** A member of a channel: a client's link, or a peer the test plays, which keeps what it gets. */
    private static class Member {
        final DataOutputStream out;
        final List<byte[]> received = new ArrayList<>();

        Member(DataOutputStream out) {
            this.out = out;
        }

        synchronized void send(int op, long uid, Integer reason, byte[] data) {
            if (out == null) {
                if (data != null) {
                    received.add(data);
                }
                return;
            }
            try {
                out.writeInt(op);
                out.writeLong(uid);
                if (reason != null) {
                    out.writeInt(reason);
                }
                if (data != null) {
                    out.writeInt(data.length);
                    out.write(data);
                }
                out.flush();
            } catch (IOException e) {
                // the member's link is gone; its reader removes it
            }
        }
    }

    private final ServerSocket server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<Long, Map<Long, Member>> channels = new ConcurrentHashMap<>();

    public static synchronized RtsTunnelStandIn get() {
        if (instance == null) {
            try {
                instance = new RtsTunnelStandIn();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    private RtsTunnelStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "rts-tunnel-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The token a member needs to log in to the channel as uid. */
    public String issueToken(long channelId, long uid) {
        String token = UUID.randomUUID().toString();
        tokens.put(channelId + "/" + uid, token);
        return token;
    }

    /** Whether uid is in the channel. */
    public boolean isIn(long channelId, long uid) {
        return members(channelId).containsKey(uid);
    }

    /** Peer action: a member with no client here enters the channel. */
    public void peerJoin(long channelId, long uid) {
        join(channelId, uid, new Member(null));
    }

    public void peerLeave(long channelId, long uid) {
        leave(channelId, uid, members(channelId).get(uid));
    }

    /** Peer action: the peer sends data to every other member. */
    public void peerSend(long channelId, long uid, byte[] data) {
        relay(channelId, uid, 0, data);
    }

    /** What the peer received, in order. */
    public List<byte[]> peerReceived(long channelId, long uid) {
        Member member = members(channelId).get(uid);
        synchronized (member) {
            return new ArrayList<>(member.received);
        }
    }

    private Map<Long, Member> members(long channelId) {
        return channels.computeIfAbsent(channelId, id -> new ConcurrentHashMap<>());
    }

    private synchronized void join(long channelId, long uid, Member member) {
        Map<Long, Member> members = members(channelId);
        for (Map.Entry<Long, Member> other : members.entrySet()) {
            member.send(JOIN, other.getKey(), null, null);
            other.getValue().send(JOIN, uid, null, null);
        }
        members.put(uid, member);
    }

    private synchronized void leave(long channelId, long uid, Member member) {
        Map<Long, Member> members = members(channelId);
        if (member != null && members.remove(uid, member)) {
            for (Member other : members.values()) {
                other.send(LEAVE, uid, 0, null);
            }
        }
    }

    private void relay(long channelId, long from, long to, byte[] data) {
        for (Map.Entry<Long, Member> member : members(channelId).entrySet()) {
            if (member.getKey() != from && (to == 0 || member.getKey() == to)) {
                member.getValue().send(RECEIVED, from, null, data);
            }
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "rts-tunnel-member");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void serve(Socket socket) {
        long channelId = 0;
        long uid = 0;
        Member member = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int op = in.readInt();
                if (op == LOGIN) {
                    String token = in.readUTF();
                    channelId = in.readLong();
                    uid = in.readLong();
                    boolean valid = token.equals(tokens.get(channelId + "/" + uid));
                    out.writeInt(AUTH);
                    out.writeInt(valid ? 200 : 401);
                    out.flush();
                    if (!valid) {
                        return;
                    }
                    member = new Member(out);
                    join(channelId, uid, member);
                } else if (op == DATA && member != null) {
                    long to = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    relay(channelId, uid, to, data);
                } else {
                    return;
                }
            }
        } catch (IOException e) {
            // the member logged out
        } finally {
            leave(channelId, uid, member);
        }
    }
}
