package standin.im;

import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.ysf.service.YsfServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the IM server's YSF (customer service) service: one session at a time per account
 * and the account's message history. A message opens a session when none is open and is kept;
 * sync answers the messages after the timetag asked (a timetag is a count of messages); leave
 * closes the session it names. The customer service staff is the peer: a test makes it reply in
 * the open session or end it, each pushed to the account.
 */
public class YsfStandIn implements ImServerStandIn.Service {
    private static class Account {
        long sessionId;
        final List<String> history = new ArrayList<>();
    }

    private final ImServerStandIn server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicLong nextSession = new AtomicLong();

    public YsfStandIn(ImServerStandIn server) {
        this.server = server;
    }

    @Override
    public void onRequest(ImServerStandIn.Received request) {
        Account account = accounts.computeIfAbsent(request.account, a -> new Account());
        synchronized (account) {
            switch (request.commandId) {
                case YsfServiceImpl.COMMAND_SYNC: {
                    int since = (int) Math.min(request.body().popLong(), account.history.size());
                    List<String> messages = account.history.subList(since, account.history.size());
                    Packer body = new Packer().putLong(account.history.size()).putInt(messages.size());
                    for (String message : messages) {
                        body.putString(message);
                    }
                    request.reply(200, body);
                    break;
                }
                case YsfServiceImpl.COMMAND_MSG: {
                    String message = request.body().popString();
                    if (account.sessionId == 0) {
                        account.sessionId = nextSession.incrementAndGet();
                    }
                    account.history.add(message);
                    request.reply(200, new Packer().putLong(account.sessionId).putString(message));
                    break;
                }
                case YsfServiceImpl.COMMAND_LEAVE_SESSION: {
                    long sessionId = request.body().popLong();
                    boolean open = sessionId != 0 && sessionId == account.sessionId;
                    if (open) {
                        account.sessionId = 0;
                    }
                    request.reply(open ? 200 : 404, new Packer().putLong(sessionId));
                    break;
                }
                default:
                    request.reply(404, null);
            }
        }
    }

    /** Peer action: the staff answers in the account's open session; false with none open. */
    public boolean staffReply(String account, String message) {
        Account state = accounts.get(account);
        if (state == null) {
            return false;
        }
        synchronized (state) {
            if (state.sessionId == 0) {
                return false;
            }
            state.history.add(message);
            return server.push(account, YsfServiceImpl.SERVICE_ID, YsfServiceImpl.COMMAND_MSG_REPLY_NOTIFY,
                    new Packer().putLong(state.sessionId).putString(message));
        }
    }

    /** Peer action: the staff ends the account's open session; false with none open. */
    public boolean staffEndSession(String account) {
        Account state = accounts.get(account);
        if (state == null) {
            return false;
        }
        synchronized (state) {
            long sessionId = state.sessionId;
            state.sessionId = 0;
            return sessionId != 0 && server.push(account, YsfServiceImpl.SERVICE_ID,
                    YsfServiceImpl.COMMAND_SESSION_END_NOTIFY, new Packer().putLong(sessionId));
        }
    }
}
