package standin.im;

import static com.netease.nimlib.rts.service.impl.RTSServiceImpl.*;

import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.pack.Unpack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.rts.RtsTunnelStandIn;

/**
 * Stand-in for the RTS part of the IM server (RTSServiceImpl's service and commands). It keeps
 * the sessions: one-to-one calls (caller, callee, tunnel types, extra; a callee the server has
 * no account for is refused, NOT_FOUND) and named multi-user
 * sessions; each has a channel id unique in the process, and its members are the accounts that
 * started, accepted or joined it. A session's description gives the receiver its uid, the
 * members' uids, a data tunnel token from RtsTunnelStandIn and, for audio, the RTC channel
 * server's answer (audioConfig). Answers, acks, hang-ups and control commands are pushed to the
 * other accounts of the session that are online here; a callee with no client here is reached by
 * push alone, so the caller keeps calling it until it answers. A test plays such accounts with the
 * peer actions.
 */
public class RtsStandIn implements ImServerStandIn.Service {
    public static final int NOT_FOUND = 404;
    public static final int EXISTS = 417;
    private static final AtomicLong channels = new AtomicLong(1000);

    /** The audio tunnel's config: the RTC channel server's answer, with its TURN address. */
    public String audioConfig = "{\"code\":200,\"record\":true,\"turnaddrs\":[\"127.0.0.1:3478\"]}";

    private static class Session {
        final long channelId = channels.incrementAndGet();
        final long timeTag = System.currentTimeMillis();
        String name;
        String tag;
        String caller;
        String callee;
        String extra;
        List<Integer> types = new ArrayList<>();
        final Set<String> members = new LinkedHashSet<>();
        boolean answered;
    }

    private final ImServerStandIn server;
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> named = new ConcurrentHashMap<>();

    public RtsStandIn(ImServerStandIn server) {
        this.server = server;
    }

    @Override
    public synchronized void onRequest(ImServerStandIn.Received request) {
        Unpack body = request.body();
        if (request.commandId == CMD_CREATE) {
            Session session = new Session();
            for (int count = body.popInt(); count > 0; count--) {
                session.types.add(body.popInt());
            }
            session.caller = request.account;
            session.callee = body.popString();
            if (!server.hasAccount(session.callee)) {
                request.reply(NOT_FOUND, null);
                return;
            }
            session.extra = body.popString();
            session.members.add(request.account);
            sessions.put(session.channelId, session);
            server.push(session.callee, SERVICE_ID, CMD_SESSION_NOTIFY, describe(session, session.callee, session.caller));
            request.reply(200, describe(session, request.account, null));
        } else if (request.commandId == CMD_CREATE_NAMED) {
            String name = body.popString();
            if (named.containsKey(name)) {
                request.reply(EXISTS, null);
                return;
            }
            Session session = new Session();
            session.name = name;
            session.tag = body.popString();
            session.types.add(2);
            named.put(name, session);
            sessions.put(session.channelId, session);
            request.reply(200, null);
        } else if (request.commandId == CMD_JOIN) {
            Session session = named.get(body.popString());
            if (session == null) {
                request.reply(NOT_FOUND, null);
                return;
            }
            session.members.add(request.account);
            request.reply(200, describe(session, request.account, null));
        } else if (request.commandId == CMD_KEEP_CALLING) {
            Session session = sessions.get(body.popLong());
            boolean calling = session != null && !session.answered && !server.isOnline(session.callee);
            request.reply(200, strings(calling ? List.of(session.callee) : List.of()));
        } else if (request.commandId == CMD_QUERY_ACCOUNTS) {
            body.popString();
            List<String> accounts = new ArrayList<>();
            for (int count = body.popInt(); count > 0; count--) {
                accounts.add(server.accountOf(body.popLong()));
            }
            Session session = accounts.isEmpty() ? null : sessionOf(request.account, accounts.get(0));
            if (session == null) {
                request.reply(NOT_FOUND, null);
                return;
            }
            accounts.retainAll(session.members);
            Packer mapping = new Packer().putLong(session.channelId).putInt(accounts.size());
            for (String account : accounts) {
                mapping.putString(account).putLong(server.uidOf(account));
            }
            request.reply(200, mapping);
        } else {
            Session session = sessions.get(body.popLong());
            if (session == null) {
                request.reply(NOT_FOUND, null);
            } else if (request.commandId == CMD_ACK) {
                body.popString();
                answer(session, request.account, body.popInt() == 1);
                request.reply(200, null);
            } else if (request.commandId == CMD_CLOSE) {
                hangUp(session, request.account);
                request.reply(200, null);
            } else if (request.commandId == CMD_CONTROL) {
                body.popInt();
                control(session, request.account, body.popString());
                request.reply(200, null);
            } else {
                request.reply(NOT_FOUND, null);
            }
        }
    }

    /** Peer action: caller, with no client here, calls callee with the tunnels' type values (RTSTunnelType); returns the channel. */
    public synchronized long peerStart(String caller, String callee, String extra, Integer... types) {
        Session session = new Session();
        session.caller = caller;
        session.callee = callee;
        session.extra = extra;
        session.types.addAll(List.of(types));
        session.members.add(caller);
        sessions.put(session.channelId, session);
        RtsTunnelStandIn.get().peerJoin(session.channelId, server.uidOf(caller));
        server.push(callee, SERVICE_ID, CMD_SESSION_NOTIFY, describe(session, callee, caller));
        return session.channelId;
    }

    /**
     * Peer action: the callee answers on a client that is not here; the caller hears of it, and
     * so does the callee's client here, if any.
     */
    public synchronized void peerAnswer(long channelId, String callee, boolean agree) {
        Session session = sessions.get(channelId);
        if (agree && !server.isOnline(callee)) {
            RtsTunnelStandIn.get().peerJoin(channelId, server.uidOf(callee));
        }
        answer(session, callee, agree);
        server.push(callee, SERVICE_ID, CMD_ACK_NOTIFY, ackNotify(session, callee, agree));
    }

    /** Peer action: a member with no client here joins the named session's data tunnel. */
    public synchronized long peerJoin(String name, String account) {
        Session session = named.get(name);
        session.members.add(account);
        RtsTunnelStandIn.get().peerJoin(session.channelId, server.uidOf(account));
        return session.channelId;
    }

    public synchronized void peerHangUp(long channelId, String account) {
        hangUp(sessions.get(channelId), account);
        RtsTunnelStandIn.get().peerLeave(channelId, server.uidOf(account));
    }

    public synchronized void peerControl(long channelId, String account, String command) {
        control(sessions.get(channelId), account, command);
    }

    public void peerSend(long channelId, String account, byte[] data) {
        RtsTunnelStandIn.get().peerSend(channelId, server.uidOf(account), data);
    }

    /** The data a peer received on the channel's data tunnel. */
    public List<byte[]> peerReceived(long channelId, String account) {
        return RtsTunnelStandIn.get().peerReceived(channelId, server.uidOf(account));
    }

    private void answer(Session session, String callee, boolean agree) {
        session.answered = true;
        if (agree) {
            session.members.add(callee);
        }
        server.push(session.caller, SERVICE_ID, CMD_ACK_NOTIFY, ackNotify(session, callee, agree));
    }

    private void hangUp(Session session, String account) {
        for (String other : others(session, account)) {
            server.push(other, SERVICE_ID, CMD_CLOSE_NOTIFY, new Packer().putLong(session.channelId).putString(account));
        }
        sessions.remove(session.channelId);
    }

    private void control(Session session, String account, String command) {
        for (String other : others(session, account)) {
            server.push(other, SERVICE_ID, CMD_CONTROL_NOTIFY,
                    new Packer().putLong(session.channelId).putString(account).putString(command));
        }
    }

    private Set<String> others(Session session, String account) {
        Set<String> others = new LinkedHashSet<>(session.members);
        if (session.callee != null) {
            others.add(session.callee);
        }
        others.remove(account);
        return others;
    }

    /** The session in which both accounts are members. */
    private Session sessionOf(String account, String other) {
        for (Session session : sessions.values()) {
            if (session.members.contains(account) && session.members.contains(other)) {
                return session;
            }
        }
        return null;
    }

    private static Packer ackNotify(Session session, String callee, boolean agree) {
        return new Packer().putLong(session.channelId).putString(callee).putInt(agree ? 1 : 0).putInt(1);
    }

    /** The session as CreateSessionResponse reads it, for the account to; peer is the caller of an incoming one. */
    private Packer describe(Session session, String to, String peer) {
        Packer packer = new Packer().putLong(session.channelId).putString(peer).putInt(session.types.size());
        for (int type : session.types) {
            packer.putInt(type);
        }
        long uid = server.uidOf(to);
        Set<String> members = new LinkedHashSet<>(session.members);
        members.add(to);
        if (session.callee != null) {
            members.add(session.callee);
        }
        packer.putLong(uid).putInt(members.size());
        for (String member : members) {
            packer.putString(member).putLong(server.uidOf(member));
        }
        packer.putInt(session.types.size());
        for (int type : session.types) {
            packer.putInt(type);
            if (type == 2) {
                RtsTunnelStandIn tunnel = RtsTunnelStandIn.get();
                packer.putInt(1).putString(tunnel.address()).putString(tunnel.issueToken(session.channelId, uid)).putString(null);
            } else {
                packer.putInt(0).putString(null).putString(audioConfig);
            }
        }
        boolean keepCalling = session.callee != null && !session.callee.equals(to) && !server.isOnline(session.callee);
        return strings(packer, keepCalling ? List.of(session.callee) : List.of())
                .putString(session.tag).putString(session.extra).putLong(session.timeTag);
    }

    private static Packer strings(List<String> strings) {
        return strings(new Packer(), strings);
    }

    private static Packer strings(Packer packer, List<String> strings) {
        packer.putInt(strings.size());
        for (String string : strings) {
            packer.putString(string);
        }
        return packer;
    }
}
