package com.netease.nimlib.sdk;

/**
 * The login status that AuthServiceObserver.observeOnlineStatus reports.
 */
public enum StatusCode {
    /** not logged in, or the server refused the login for another reason */
    UNLOGIN,
    /** the link to the IM server broke */
    NET_BROKEN,
    LOGINING,
    LOGINED,
    /** the same account logged in on another client */
    KICKOUT,
    /** another client of the account kicked this one */
    KICK_BY_OTHER_CLIENT,
    /** the server refused the app key */
    FORBIDDEN,
    /** the server refused the account or its token */
    PWD_ERROR;

    /**
     * True after a kick-out or a refused login: the SDK stays logged out until the app logs in
     * again.
     */
    public boolean wontAutoLogin() {
        return this == KICKOUT || this == KICK_BY_OTHER_CLIENT || this == FORBIDDEN || this == PWD_ERROR;
    }
}
