/*
 * Plays a Cast receiver inside the test process. load fetches the content URL over HTTP on its own
 * thread and keeps the media only on a 2xx reply, while play, pause and the position are held in
 * memory.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in (stubs/) for the Cast framework's RemoteMediaClient: a simulated receiver on this
 * machine. load fetches the content URL as a TV would and keeps the MediaInfo when it loads; the
 * play state and the position (from the elapsed-time clock) follow play, pause and stop.
 */
public final class RemoteMediaClient {
    public interface MediaChannelResult extends Result {}

    private enum State { IDLE, BUFFERING, PLAYING, PAUSED }

    private State state = State.IDLE;
    private MediaInfo mediaInfo;
    private long positionMs, anchor;

    public synchronized MediaInfo getMediaInfo() { return mediaInfo; }
    public synchronized boolean isPaused() { return state == State.PAUSED; }
    public synchronized boolean isBuffering() { return state == State.BUFFERING; }
    public synchronized boolean hasMediaSession() { return mediaInfo != null; }

    public synchronized long getApproximateStreamPosition() {
        if (state != State.PLAYING) return positionMs;
        long position = positionMs + SystemClock.elapsedRealtime() - anchor;
        long duration = mediaInfo.getStreamDuration();
        return duration > 0 ? Math.min(duration, position) : position;
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        Pending pending = new Pending();
        State before;
        synchronized (this) { before = state; state = State.BUFFERING; }
        String url = request.getMediaInfo().getContentId();
        new Thread(() -> {
            int code;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                code = connection.getResponseCode();
                if (code < 300) try (InputStream body = connection.getInputStream()) { while (body.read() >= 0) { } }
            } catch (Exception error) {
                code = -1;
            } finally {
                if (connection != null) connection.disconnect();
            }
            synchronized (this) {
                if (code >= 200 && code < 300) {
                    mediaInfo = request.getMediaInfo();
                    positionMs = request.getCurrentTime();
                    anchor = SystemClock.elapsedRealtime();
                    state = Boolean.FALSE.equals(request.getAutoplay()) ? State.PAUSED : State.PLAYING;
                } else {
                    state = before == State.BUFFERING ? State.IDLE : before;
                }
            }
            pending.setResult(pending.result(code >= 200 && code < 300 ? Status.RESULT_SUCCESS
                    : new Status(CastStatusCodes.MEDIA_ERROR, "Load failed: HTTP " + code)));
        }, "cast-receiver").start();
        return pending;
    }

    public PendingResult<MediaChannelResult> play() { return command(State.PLAYING); }

    public PendingResult<MediaChannelResult> pause() { return command(State.PAUSED); }

    /** Called by SessionManager.endCurrentSession(true): the receiver drops its media. */
    public synchronized void stop() {
        // Completes at once and returns nothing here, whereas the library's stop returns a
        // PendingResult.
        mediaInfo = null;
        state = State.IDLE;
        positionMs = 0;
    }

    private PendingResult<MediaChannelResult> command(State next) {
        Pending pending = new Pending();
        Status status;
        synchronized (this) {
            if (mediaInfo == null || state == State.BUFFERING) {
                status = new Status(CastStatusCodes.INVALID_REQUEST, "No media session");
            } else {
                positionMs = getApproximateStreamPosition();
                anchor = SystemClock.elapsedRealtime();
                state = next;
                status = Status.RESULT_SUCCESS;
            }
        }
        pending.setResult(pending.result(status));
        return pending;
    }

    /** Delivers its result on the main thread, as the framework does. */
    private static final class Pending extends BasePendingResult<MediaChannelResult> {
        Pending() { super(Looper.getMainLooper()); }

        MediaChannelResult result(Status status) { return () -> status; }

        @Override protected MediaChannelResult createFailedResult(Status status) { return result(status); }
    }
}
