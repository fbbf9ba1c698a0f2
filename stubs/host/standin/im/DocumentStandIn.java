package standin.im;

import com.netease.nimlib.document.DMServiceImpl;
import com.netease.nimlib.document.protocol.response.DocumentResponse;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.push.packet.property.PropertyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IM server's document service: the documents its transcoder made, per account,
 * in the order they were put, each a property under DocumentResponse's tags. It answers a page
 * query (the documents after an id, at most a count), a single query and a delete of the logged-in
 * account's documents; an unknown id gets 404.
 */
public class DocumentStandIn implements ImServerStandIn.Service {
    public static final int NOT_FOUND = 404;

    private final Map<String, Map<String, PropertyMap>> documents = new HashMap<>();

    /** The transcoder's part: the account now has this document. */
    public synchronized void put(String account, PropertyMap document) {
        of(account).put(document.getString(DocumentResponse.DOC_ID), document);
    }

    @Override
    public synchronized void onRequest(ImServerStandIn.Received request) {
        Map<String, PropertyMap> own = of(request.account);
        Unpack body = request.body();
        String id = body.popString();
        List<PropertyMap> found = new ArrayList<>();
        if (request.commandId == DMServiceImpl.CMD_QUERY_LIST) {
            int count = body.popInt();
            boolean after = id == null;
            for (Map.Entry<String, PropertyMap> entry : own.entrySet()) {
                if (after && found.size() < count) {
                    found.add(entry.getValue());
                }
                after |= entry.getKey().equals(id);
            }
        } else if (!own.containsKey(id)) {
            request.reply(NOT_FOUND, null);
            return;
        } else if (request.commandId == DMServiceImpl.CMD_DELETE) {
            own.remove(id);
            request.reply(200, null);
            return;
        } else {
            found.add(own.get(id));
        }
        Packer packer = new Packer().putInt(found.size());
        for (PropertyMap document : found) {
            packer.putProperty(document);
        }
        request.reply(200, packer);
    }

    private Map<String, PropertyMap> of(String account) {
        return documents.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }
}
