package com.qiyukf.unicorn.ysfkit.uikit.session;

/**
 * The UI kit's session, as {@link com.qiyukf.unicorn.ysfkit.uikit.UiKit#getSession()} returns it.
 */
public class SessionManager {
}
