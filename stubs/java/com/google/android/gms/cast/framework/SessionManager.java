package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in (stubs/) for the Cast framework's SessionManager. startSession, suspendSession and
 * resumeSession take the place of the route dialog and of the network: a test or the start
 * command calls them, and the registered listeners get the framework's callbacks.
 */
public final class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;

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
        CastSession session = new CastSession(deviceName);
        tell(listener -> listener.onSessionStarting(session));
        current = session;
        tell(listener -> listener.onSessionStarted(session, session.id));
        return session;
    }

    /** The connection to the TV dropped (the receiver keeps playing). */
    public void suspendSession(int reason) {
        if (current == null) return;
        current.state = CastSession.SUSPENDED;
        tell(listener -> listener.onSessionSuspended(current, reason));
    }

    /** The connection to the TV came back. */
    public void resumeSession() {
        if (current == null || current.state != CastSession.SUSPENDED) return;
        current.state = CastSession.RESUMING;
        tell(listener -> listener.onSessionResuming(current, current.id));
        current.state = CastSession.CONNECTED;
        tell(listener -> listener.onSessionResumed(current, true));
    }

    /** Ends the session; with stopCasting the receiver also stops its media. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        tell(listener -> listener.onSessionEnding(session));
        if (stopCasting) session.getRemoteMediaClient().stop();
        session.state = CastSession.ENDED;
        current = null;
        tell(listener -> listener.onSessionEnded(session, 0));
    }

    private void tell(Consumer<SessionManagerListener<CastSession>> call) {
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) call.accept(listener);
    }
}
