package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * Stand-in (stubs/) for the Cast framework's CastContext. The real one lives in the Google Play
 * services app and finds Chromecasts on the network; this one holds a simulated receiver on this
 * machine (see SessionManager.startSession).
 */
public final class CastContext {
    private static CastContext instance;
    private final SessionManager sessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext();
        return instance;
    }

    public SessionManager getSessionManager() { return sessionManager; }
}
