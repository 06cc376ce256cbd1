package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in (stubs/) for the Cast framework's SessionManager. startSession, suspendSession and
 * resumeSession take the place of the route dialog and of the network: a test or the start
 * command calls them, and the registered listeners get the framework's callbacks.
 */
public final class SessionManager {
    private final Context context;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;

    SessionManager(Context context) { this.context = context; }

    public CastSession getCurrentCastSession() { return current; }

    @SuppressWarnings("unchecked")
    public <T extends CastSession> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends CastSession> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    /** The user picked the TV named deviceName: a connected session to the simulated receiver. */
    public CastSession startSession(String deviceName) {
        if (current != null) endCurrentSession(true);
        CastSession session = new CastSession(context, deviceName);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
        current = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarted(session, session.id);
        return session;
    }

    /** The connection to the TV dropped (the receiver keeps playing). */
    public void suspendSession(int reason) {
        if (current == null) return;
        current.state = CastSession.SUSPENDED;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionSuspended(current, reason);
    }

    /** The connection to the TV came back. */
    public void resumeSession() {
        if (current == null || current.state != CastSession.SUSPENDED) return;
        current.state = CastSession.RESUMING;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionResuming(current, current.id);
        current.state = CastSession.CONNECTED;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionResumed(current, true);
    }

    /** Ends the session; with stopCasting the receiver also stops its media. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnding(session);
        if (stopCasting) session.getRemoteMediaClient().stop();
        session.state = CastSession.ENDED;
        current = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
    }

    static String newId() { return UUID.randomUUID().toString(); }
}
