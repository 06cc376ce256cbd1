/*
 * Declares the session callbacks that the stub SessionManager calls.
 */
package com.google.android.gms.cast.framework;

/** Stand-in (stubs/) for the Cast framework's session callbacks, which SessionManager calls. */
public interface SessionManagerListener<T extends CastSession> {
    void onSessionStarting(T session);
    void onSessionStarted(T session, String sessionId);
    void onSessionStartFailed(T session, int error);
    void onSessionEnding(T session);
    void onSessionEnded(T session, int error);
    void onSessionResuming(T session, String sessionId);
    void onSessionResumed(T session, boolean wasSuspended);
    void onSessionResumeFailed(T session, int error);
    void onSessionSuspended(T session, int reason);
}
