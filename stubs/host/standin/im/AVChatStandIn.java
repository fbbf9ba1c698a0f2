package standin.im;

import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.push.packet.property.PropertyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import standin.ShadowNEMediaEngine;

/**
 * Stand-in for the IM server's AVChat service (service 9): one-to-one calls and rooms by name.
 * Each chat gets an id, which is also its media channel. It answers each request from what it
 * carries, its chats and the server's uid of each account, and pushes the notifications to the
 * other party when that one is online. An account with no client here is a peer the test plays:
 * it rings, accepts, rejects, hangs up, sends a control command, answers on another client of
 * the callee, joins a room; its media engine enters and leaves the channel on ShadowNEMediaEngine
 * as it does. A call to an account the server lacks is refused (404). A call's reply names the
 * callee as its member, whom the caller keeps calling while it rings. It keeps the net detect
 * results uploaded and the call record ids acked.
 */
public class AVChatStandIn implements ImServerStandIn.Service {
    public static final int SERVICE_ID = 9;

    /** A one-to-one call. */
    public static class Chat {
        public final long id;
        public final int type;
        public final String caller;
        public final String callee;
        /** the turn detect results the call or its answer carried */
        public volatile String turnResults;
        /** ringing, accepted, rejected or ended */
        public volatile String state = "ringing";
        public final List<Integer> controls = new CopyOnWriteArrayList<>();

        Chat(long id, int type, String caller, String callee) {
            this.id = id;
            this.type = type;
            this.caller = caller;
            this.callee = callee;
        }

        String other(String account) {
            return account.equals(caller) ? callee : caller;
        }
    }

    private static class Room {
        final long id;
        final String creator;
        final String extra;
        final Set<String> members = new CopyOnWriteArraySet<>();

        Room(long id, String creator, String extra) {
            this.id = id;
            this.creator = creator;
            this.extra = extra;
        }
    }

    private final ImServerStandIn server;
    /** Chat and record ids, never given twice in the process: the media channels outlive a server. */
    private static final AtomicLong ids = new AtomicLong(5000);
    private final Map<Long, Chat> chats = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    public final List<String> detectResults = new CopyOnWriteArrayList<>();
    public final List<Long> ackedRecords = new CopyOnWriteArrayList<>();
    /** Callees with no client here that accept every call they get. */
    private final Set<String> accepting = ConcurrentHashMap.newKeySet();

    public AVChatStandIn(ImServerStandIn server) {
        this.server = server;
    }

    /** The session config of a chat: its turn server, server recording allowed. */
    public static String sessionConfig(long chatId) {
        return "{\"turnaddrs\":[\"127.0.0.1:" + (10000 + chatId % 10000) + "\"],\"record\":true}";
    }

    /** The turn server a chat gets when its engine asks again. */
    public static String reloginTurn(long chatId) {
        return "127.0.0.1:" + (20000 + chatId % 10000);
    }

    public Chat chat(long chatId) {
        return chats.get(chatId);
    }

    @Override
    public void onRequest(ImServerStandIn.Received request) {
        Unpack body = request.body();
        switch (request.commandId) {
            case 1:
                call(request, body);
                break;
            case 3:
                Chat calling = chats.get(body.popLong());
                boolean ringing = calling != null && calling.state.equals("ringing");
                request.reply(200, ringing ? new Packer().putInt(1).putString(calling.callee) : new Packer().putInt(0));
                break;
            case 4:
                answer(request, body);
                break;
            case 6:
                request.reply(hangUp(chats.get(body.popLong()), request.account) ? 200 : 404, null);
                break;
            case 8:
                control(request, body);
                break;
            case 10:
                detectResults.add(body.popString());
                request.reply(200, null);
                break;
            case 11:
                for (int count = body.popInt(); count > 0; count--) {
                    ackedRecords.add(body.popLong());
                }
                request.reply(200, new Packer().putInt(0));
                break;
            case 13:
                createRoom(request, body);
                break;
            case 14:
                joinRoom(request, body);
                break;
            case 15:
                mapping(request, body);
                break;
            case 17:
                long chatId = body.popProperty().getLong(1);
                request.reply(chats.containsKey(chatId) || hasRoom(chatId) ? 200 : 404,
                        new Packer().putString("{\"turnaddrs\":[\"" + reloginTurn(chatId) + "\"]}"));
                break;
            default:
                request.reply(404, null);
        }
    }

    private void call(ImServerStandIn.Received request, Unpack body) {
        int type = body.popInt();
        List<String> callees = popStrings(body);
        if (!server.hasAccount(callees.get(0))) {
            request.reply(404, null);
            return;
        }
        String extension = body.popString();
        String pushSound = body.popString();
        int keepCalling = body.popInt();
        Chat chat = new Chat(ids.incrementAndGet(), type, request.account, callees.get(0));
        chat.turnResults = body.popString();
        chats.put(chat.id, chat);
        request.reply(200, putUids(new Packer().putLong(chat.id).putLong(System.currentTimeMillis())
                .putLong(server.uidOf(chat.caller)).putString(chat.callee).putString(null)
                .putString(sessionConfig(chat.id)).putInt(1).putString(chat.callee), chat.caller, chat.callee));
        pushCall(chat, extension, pushSound, keepCalling);
        if (accepting.contains(chat.callee)) {
            accept(chat.id);
        }
    }

    private void pushCall(Chat chat, String extension, String pushSound, int keepCalling) {
        Packer call = putUids(new Packer().putLong(chat.id).putLong(System.currentTimeMillis()).putInt(chat.type)
                .putString(chat.caller).putLong(server.uidOf(chat.callee)).putString(null)
                .putString(sessionConfig(chat.id)).putInt(1).putString(chat.callee)
                .putString(extension).putString(pushSound).putInt(keepCalling).putInt(0), chat.caller, chat.callee);
        server.push(chat.callee, SERVICE_ID, 2, call);
    }

    private void answer(ImServerStandIn.Received request, Unpack body) {
        Chat chat = chats.get(body.popLong());
        body.popInt();
        body.popString();
        boolean accept = body.popInt() == 1;
        if (chat == null || !chat.state.equals("ringing") || !request.account.equals(chat.callee)) {
            request.reply(404, null);
            return;
        }
        chat.turnResults = body.popString();
        answered(chat, accept);
        request.reply(200, null);
    }

    private void answered(Chat chat, boolean accept) {
        chat.state = accept ? "accepted" : "rejected";
        server.push(chat.caller, SERVICE_ID, 5, new Packer().putLong(chat.id).putString(chat.callee)
                .putInt(chat.type).putInt(accept ? 1 : 0));
    }

    private boolean hangUp(Chat chat, String account) {
        if (chat == null || chat.state.equals("ended")) {
            return false;
        }
        chat.state = "ended";
        String other = chat.other(account);
        if (!server.push(other, SERVICE_ID, 7, new Packer().putLong(chat.id).putString(account)
                .putLong(System.currentTimeMillis()))) {
            ShadowNEMediaEngine.userLeaves(chat.id, server.uidOf(other), 0);
        }
        return true;
    }

    private void control(ImServerStandIn.Received request, Unpack body) {
        Chat chat = chats.get(body.popLong());
        int command = body.popInt();
        if (chat == null) {
            request.reply(404, null);
            return;
        }
        chat.controls.add(command);
        request.reply(200, null);
        pushControl(chat, request.account, command);
    }

    private void pushControl(Chat chat, String from, int command) {
        server.push(chat.other(from), SERVICE_ID, 9, new Packer().putLong(chat.id).putString(from).putInt(command));
    }

    private void createRoom(ImServerStandIn.Received request, Unpack body) {
        String name = body.popString();
        body.popInt();
        String extra = body.popString();
        if (rooms.putIfAbsent(name, new Room(ids.incrementAndGet(), request.account, extra)) != null) {
            request.reply(417, null);
            return;
        }
        request.reply(200, new Packer().putLong(System.currentTimeMillis()));
    }

    private void joinRoom(ImServerStandIn.Received request, Unpack body) {
        Room room = rooms.get(body.popString());
        if (room == null) {
            request.reply(404, null);
            return;
        }
        room.members.add(request.account);
        request.reply(200, putUids(new Packer().putLong(room.id).putLong(System.currentTimeMillis())
                .putLong(server.uidOf(request.account)).putString(room.creator).putString(room.extra)
                .putString(sessionConfig(room.id)).putInt(0), room.members.toArray(new String[0])));
    }

    /** The account of each uid asked for that is a member of the room. */
    private void mapping(ImServerStandIn.Received request, Unpack body) {
        Room room = rooms.get(body.popString());
        List<String> members = new ArrayList<>();
        for (int count = body.popInt(); count > 0; count--) {
            String account = server.accountOf(body.popLong());
            if (room != null && room.members.contains(account)) {
                members.add(account);
            }
        }
        request.reply(200, putUids(new Packer(), members.toArray(new String[0])));
    }

    private boolean hasRoom(long chatId) {
        for (Room room : rooms.values()) {
            if (room.id == chatId) {
                return true;
            }
        }
        return false;
    }

    // ---- the peers a test plays

    /** from calls to, who has a client here; from's engine enters the channel at once. */
    public long ring(String from, String to, int chatType) {
        Chat chat = new Chat(ids.incrementAndGet(), chatType, from, to);
        chats.put(chat.id, chat);
        ShadowNEMediaEngine.userJoins(chat.id, server.uidOf(from));
        pushCall(chat, null, null, 0);
        return chat.id;
    }

    /** From now on the callee accepts each call it gets. */
    public void acceptCallsTo(String callee) {
        accepting.add(callee);
    }

    /** The callee accepts; its engine enters the channel. */
    public void accept(long chatId) {
        Chat chat = chats.get(chatId);
        answered(chat, true);
        ShadowNEMediaEngine.userJoins(chatId, server.uidOf(chat.callee));
    }

    public void reject(long chatId) {
        answered(chats.get(chatId), false);
    }

    public void hangUp(long chatId, String account) {
        Chat chat = chats.get(chatId);
        hangUp(chat, account);
        ShadowNEMediaEngine.userLeaves(chatId, server.uidOf(account), 0);
    }

    public void control(long chatId, String from, int command) {
        pushControl(chats.get(chatId), from, command);
    }

    /** Another client of the callee answers; the callee's client here hears it. */
    public void answerElsewhere(long chatId, boolean accept, int clientType) {
        Chat chat = chats.get(chatId);
        chat.state = accept ? "accepted" : "rejected";
        server.push(chat.callee, SERVICE_ID, 12, new Packer().putLong(chatId).putInt(chat.type)
                .putLong(System.currentTimeMillis()).putInt(clientType).putInt(accept ? 1 : 0));
    }

    /** The account, with no client here, joins the room; its engine enters the channel. */
    public void joinRoom(String name, String account) {
        Room room = rooms.get(name);
        room.members.add(account);
        ShadowNEMediaEngine.userJoins(room.id, server.uidOf(account));
    }

    /** Pushes call records kept for the account: their JSON, each with a new id to ack. */
    public void pushCallRecords(String account, String... records) {
        Packer list = new Packer().putInt(records.length);
        for (String record : records) {
            PropertyMap property = new PropertyMap();
            property.put(10, record);
            property.put(12, ids.incrementAndGet());
            list.putProperty(property);
        }
        server.push(account, SERVICE_ID, 11, list);
    }

    private static List<String> popStrings(Unpack body) {
        List<String> strings = new ArrayList<>();
        for (int count = body.popInt(); count > 0; count--) {
            strings.add(body.popString());
        }
        return strings;
    }

    /** Each account with its uid, as the SDK reads a uid map: the count, then account and uid. */
    private Packer putUids(Packer packer, String... accounts) {
        packer.putInt(accounts.length);
        for (String account : accounts) {
            packer.putString(account).putLong(server.uidOf(account));
        }
        return packer;
    }
}
