package com.netease.nimlib.session;

import android.content.Context;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * The read time of a session: told to the server so the account's other clients know it, and
 * kept here.
 */
public class SessionAckHelper {
    private static final byte SERVICE_ID = 7;

    /** Session ack (service 7, command 2): the session, its type and the time read up to. */
    public static void sendAck(final String sessionId, final int sessionType, final long time) {
        RequestSender.getInstance().send(new Request() {
            @Override
            public byte getServiceId() {
                return SERVICE_ID;
            }

            @Override
            public byte getCommandId() {
                return 2;
            }

            @Override
            public Packer packRequest() {
                return new Packer().putString(sessionId).putInt(sessionType).putLong(time);
            }
        });
    }

    public static void saveAckTime(String sessionId, int sessionType, long time) {
        NimClient.getContext().getSharedPreferences("nim_session_ack_" + NimClient.getAccount(), Context.MODE_PRIVATE)
                .edit().putLong(sessionType + "/" + sessionId, time).apply();
    }
}
