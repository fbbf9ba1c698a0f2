/*
 * Decodes the keep-calling reply with CreateSessionResponse's shared count-then-strings reader and
 * wraps the list in an AccountList, which RtsResponseHandler passes as the result of the request's
 * future.
 */
package com.netease.nimlib.rts.biz.protocol.inbound.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.rts.AccountList;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;

/**
 * The invitees the caller is to keep calling: a count, then each account.
 */
@ResponseID(service = RTSServiceImpl.SERVICE_ID, command = {RTSServiceImpl.CMD_KEEP_CALLING})
public class KeepNotifyResponse extends Response {
    private AccountList accountList;

    @Override
    public void unpackBody(Unpack unpack) {
        // A count of zero or less yields an empty list, never null.
        accountList = new AccountList(CreateSessionResponse.popStrings(unpack));
    }

    public AccountList getAccountList() {
        return accountList;
    }
}
