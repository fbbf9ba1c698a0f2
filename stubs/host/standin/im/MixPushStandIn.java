package standin.im;

import com.netease.nimlib.push.packet.pack.Unpack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IM server's mix push service (service 3): register (command 1) keeps, for the
 * logged-in account, the vendor certificate name and token it pushes to that account through,
 * with the extension; the last register wins. Before login a register is refused.
 */
public class MixPushStandIn implements ImServerStandIn.Service {
    public static final int SERVICE_ID = 3;
    public static final int COMMAND_REGISTER = 1;

    /** What an account registered. */
    public static class Registration {
        public final String certificateName;
        public final String token;
        public final String extension;

        Registration(String certificateName, String token, String extension) {
            this.certificateName = certificateName;
            this.token = token;
            this.extension = extension;
        }
    }

    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    public Registration registrationOf(String account) {
        return registrations.get(account);
    }

    @Override
    public void onRequest(ImServerStandIn.Received request) {
        if (request.commandId != COMMAND_REGISTER) {
            request.reply(404, null);
            return;
        }
        if (request.account == null) {
            request.reply(403, null);
            return;
        }
        Unpack body = request.body();
        String certificateName = body.popString();
        String token = body.popString();
        body.popInt();
        registrations.put(request.account, new Registration(certificateName, token, body.popProperty().getString(1)));
        request.reply(200, null);
    }
}
