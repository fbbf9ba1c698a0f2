package standin.im;

import com.netease.nimlib.document.DMServiceImpl;
import com.netease.nimlib.push.net.LinkClient;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;
import com.netease.nimlib.ysf.service.YsfServiceImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the IM server, on loopback, speaking the SDK's link framing (LinkClient). It keeps
 * the accounts and tokens a test gives it, the online accounts with their links and a uid for
 * each account. Login (service 2) checks the app key and the token; a second login of an account
 * kicks its first link. Every other service is one Service under its id, in its own file,
 * registered with one line in the constructor; it answers each request from its content and
 * this state, pushes to the accounts concerned, and offers the test the actions of a peer: an
 * account with no client here. Every request is kept so a test can read what arrived.
 * The login reply lists the turn servers a test set.
 */
public class ImServerStandIn {
    public static final int SERVICE_AUTH = 2;

    /** One service: answers the requests of its service id. */
    public interface Service {
        void onRequest(Received request) throws Exception;
    }

    /** A request as it arrived on a link. */
    public static class Received {
        /** the account logged in on the link; null before login */
        public final String account;
        public final int serviceId;
        public final int commandId;
        private final LinkClient link;
        private final int serial;
        private final byte[] data;

        Received(String account, LinkClient link, int serviceId, int commandId, int serial, byte[] data) {
            this.account = account;
            this.link = link;
            this.serviceId = serviceId;
            this.commandId = commandId;
            this.serial = serial;
            this.data = data;
        }

        /** The body, read from its start. */
        public Unpack body() {
            return new Unpack(data);
        }

        /** Answers on the request's link; body may be null. */
        public void reply(int code, Packer body) {
            send(link, serviceId, commandId, serial, code, body);
        }
    }

    private final String appKey;
    private final ServerSocket server;
    private final Map<Integer, Service> services = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, LinkClient> online = new ConcurrentHashMap<>();
    private final Map<LinkClient, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Long> uids = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10000);
    private final List<Received> received = new ArrayList<>();
    private volatile String[] turnAddresses = {};

    public ImServerStandIn(String appKey) throws IOException {
        this.appKey = appKey;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        register(SERVICE_AUTH, this::auth);
        register(RTSServiceImpl.SERVICE_ID, new RtsStandIn(this));
        register(YsfServiceImpl.SERVICE_ID, new YsfStandIn(this));
        register(DMServiceImpl.SERVICE_ID, new DocumentStandIn());
        register(MixPushStandIn.SERVICE_ID, new MixPushStandIn());
        register(AVChatStandIn.SERVICE_ID, new AVChatStandIn(this));
        Thread acceptor = new Thread(this::accept, "im-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The link address for SDKOptions.linkAddress. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** An account of the server; a peer the test plays is declared the same way. */
    public void addAccount(String account, String token) {
        tokens.put(account, token);
    }

    public boolean hasAccount(String account) {
        return tokens.containsKey(account);
    }

    /** The turn servers ("host:port") each login reply lists from now on. */
    public void setTurnAddresses(String... addresses) {
        turnAddresses = addresses;
    }

    public void register(int serviceId, Service service) {
        services.put(serviceId, service);
    }

    /** The registered service of that class, for a test to call its peer actions. */
    public <T extends Service> T service(Class<T> type) {
        for (Service service : services.values()) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public boolean isOnline(String account) {
        return online.containsKey(account);
    }

    /** The account's uid, given on first use. */
    public long uidOf(String account) {
        return uids.computeIfAbsent(account, a -> nextUid.incrementAndGet());
    }

    public String accountOf(long uid) {
        for (Map.Entry<String, Long> entry : uids.entrySet()) {
            if (entry.getValue() == uid) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Pushes a notification to the account's link; false when it is not online. */
    public boolean push(String account, int serviceId, int commandId, Packer body) {
        LinkClient link = online.get(account);
        if (link == null) {
            return false;
        }
        send(link, serviceId, commandId, 0, 200, body);
        return true;
    }

    /** Peer action: the account logs in on another client, which kicks its link here. */
    public void peerLogin(String account) {
        LinkClient link = online.remove(account);
        if (link != null) {
            accounts.remove(link);
            send(link, SERVICE_AUTH, 5, 0, 200, new Packer().putInt(1));
        }
    }

    /** The requests that arrived with these ids, in order. */
    public List<Received> received(int serviceId, int commandId) {
        List<Received> list = new ArrayList<>();
        synchronized (received) {
            for (Received request : received) {
                if (request.serviceId == serviceId && request.commandId == commandId) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    public void stop() throws IOException {
        server.close();
        for (LinkClient link : new ArrayList<>(accounts.keySet())) {
            link.close();
        }
    }

    private void auth(Received request) {
        Unpack body = request.body();
        String key = body.popString();
        String account = body.popString();
        String token = body.popString();
        if (!appKey.equals(key)) {
            request.reply(403, null);
        } else if (token == null || !token.equals(tokens.get(account))) {
            request.reply(302, null);
        } else {
            peerLogin(account);
            online.put(account, request.link);
            accounts.put(request.link, account);
            Packer reply = new Packer().putInt(turnAddresses.length);
            for (String address : turnAddresses) {
                reply.putString(address);
            }
            request.reply(200, reply);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                new LinkClient(socket, new LinkClient.Callback() {
                    @Override
                    public void onPacket(LinkClient link, byte serviceId, byte commandId, int serial, short code, byte[] body) {
                        onRequest(new Received(accounts.get(link), link, serviceId, commandId, serial, body));
                    }

                    @Override
                    public void onClosed(LinkClient link) {
                        String account = accounts.remove(link);
                        if (account != null) {
                            online.remove(account, link);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void onRequest(Received request) {
        synchronized (received) {
            received.add(request);
        }
        Service service = services.get(request.serviceId);
        try {
            if (service == null) {
                request.reply(404, null);
            } else {
                service.onRequest(request);
            }
        } catch (Exception e) {
            request.reply(500, null);
        }
    }

    private static void send(LinkClient link, int serviceId, int commandId, int serial, int code, Packer body) {
        link.send((byte) serviceId, (byte) commandId, serial, (short) code, body == null ? new byte[0] : body.toByteArray());
    }
}
