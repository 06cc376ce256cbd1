/*
 * Tests CastPlayback against the stubbed Cast framework. connect() starts a session on a device
 * named "Salon"; requests built by request() are then loaded and controlled through CastPlayback,
 * with Reply capturing each answer. play() advances the main looper's fake clock, so positions and
 * saved progress can be checked after known amounts of time. saved() reads the local
 * watch_progress entry for KEY, and awaitServer polls the server's progress until it matches.
 */
package fr.galdalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class CastTest extends AppTest {
    /**
     * The progress key is the request's kind and mediaId joined by a colon.
     */
    private static final String KEY = "film:phare-des-brumes-1080";
    private CastPlayback cast;
    private SessionManager sessions;

    @Test public void statusReportsTheTvAndItsItemAndSavesProgressEvery15s() throws Exception {
        signUp();
        connect();
        play(15);
        JSONObject status = cast.status();
        assertTrue(status.getBoolean("connected"));
        assertEquals("Salon", status.getString("device"));
        Reply reply = new Reply();
        cast.load(request(1), reply);
        // loading is reported between the load call and the receiver's answer.
        assertTrue(cast.status().getBoolean("loading"));
        reply.await();
        play(1);
        status = cast.status();
        assertEquals("phare-des-brumes-1080", status.getJSONObject("data").getString("mediaId"));
        // relativePosition counts from the stream start at the 2 s offset, so after 1 s it is 1.0,
        // while the saved progress is absolute: (2 + 1) s = 3000 ms.
        assertEquals(1.0, status.getDouble("relativePosition"), 0.01);
        assertFalse(status.getBoolean("paused") || status.getBoolean("buffering") || status.getBoolean("loading"));
        assertTrue(status.getBoolean("hasMedia"));
        assertEquals(3000, saved());
        // One more second brings no new save, since progress is written every 15 s.
        play(1);
        cast.status();
        assertEquals(3000, saved());
        // The stream lasts only duration 6 less offset 2 = 4 s, so 15 s more reach its end and
        // 6000 ms is saved.
        play(15);
        cast.status();
        assertEquals(6000, saved());
        // The server copy lags the local one, so it is polled until it reads 6 s.
        awaitServer(6);
        // A suspended session reports suspended and drops both connected and the device name.
        sessions.suspendSession(0);
        status = cast.status();
        assertTrue(status.getBoolean("suspended"));
        assertFalse(status.getBoolean("connected") || status.has("device"));
    }

    @Test public void loadsTheHlsStreamWithSubtitlesAndSavesTheStart() throws Exception {
        signUp();
        connect();
        assertNull(load(1).error);
        MediaInfo media = sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        // The content URL carries the fileId and a seek to the 2 s offset; the stream duration is
        // 6 − 2 = 4 s.
        assertEquals("https://media.example/hls/5f1e0a2b3c4d5e6f70819201/seek/2/stream_1.m3u8", media.getContentId());
        assertEquals(4000, media.getStreamDuration());
        assertEquals("https://media.example/api/cast_subtitles.php?id=5f1e0a2b3c4d5e6f70819201&sub=1&offset=2",
                media.getMediaTracks().get(0).getContentId());
        // The request's localArgs are kept in the cast_playback preferences.
        assertEquals("main", new JSONObject(app.getSharedPreferences("cast_playback", 0).getString("args", "")).getString("profileId"));
        // Loading saves the start position, the 2 s offset, at once.
        assertEquals(2000, saved());
        awaitServer(2);

        // A bitmap track chosen as the subtitle: the TV's data lists the text tracks only, with none active.
        JSONObject request = request(1);
        request.getJSONObject("data").put("subtitle", 2).getJSONArray("subtitleTracks")
                .put(new JSONObject("{index:2,language:'fre',codec:'hdmv_pgs_subtitle'}"));
        Reply reply = new Reply();
        cast.load(request, reply);
        assertNull(reply.await().error);
        JSONObject data = cast.status().getJSONObject("data");
        assertEquals(1, data.getJSONArray("subtitleTracks").length());
        assertEquals(-1, data.getInt("subtitle"));
    }

    @Test public void controlsPlaybackAndSavesBeforeStopOrDisconnect() throws Exception {
        connect();
        load(1);
        play(1);
        assertNull(control("{action:'pause'}").error);
        play(5);
        JSONObject status = cast.status();
        assertTrue(status.getBoolean("paused"));
        // Paused after 1 s, the position holds at 1.0 through 5 more seconds; resuming and playing
        // 1 s more gives 2.0.
        assertEquals(1.0, status.getDouble("relativePosition"), 0.01);
        control("{action:'play'}");
        play(1);
        assertEquals(2.0, cast.status().getDouble("relativePosition"), 0.01);
        // volume takes a value from 0 to 1; 1.5 is refused in the rejection test.
        control("{action:'volume',value:0.4}");
        assertEquals(0.4, sessions.getCurrentCastSession().getVolume(), 0);
        RemoteMediaClient tv = sessions.getCurrentCastSession().getRemoteMediaClient();
        assertNull(control("{action:'stop'}").error);
        // stop saves before ending: offset 2 plus 2 s played gives 4000 ms, and the TV's media is
        // cleared.
        assertEquals(4000, saved());
        assertNull(tv.getMediaInfo());
        assertFalse(cast.status().getBoolean("connected"));

        // A fresh session on the same device for the disconnect case.
        tv = sessions.startSession("Salon").getRemoteMediaClient();
        load(1);
        play(1);
        control("{action:'disconnect'}");
        // disconnect saves 2 + 1 = 3 s and ends the session but leaves the media on the TV.
        assertEquals(3000, saved());
        assertNull(sessions.getCurrentCastSession());
        assertNotNull(tv.getMediaInfo());
    }

    @Test public void rejectsBadDataFailedLoadsAndUnknownCommands() throws Exception {
        connect();
        // Each pair breaks one field: a fileId one character short (23 instead of 24), an offset
        // of 6 against a duration of 6, and an audio index with no track; each is refused at once
        // with IllegalArgumentException.
        for (Object[] bad : new Object[][]{{"fileId", "5f1e0a2b3c4d5e6f7081920"}, {"offset", 6}, {"audio", 100}}) {
            JSONObject request = request(1);
            request.getJSONObject("data").put((String) bad[0], bad[1]);
            assertThrows(IllegalArgumentException.class, () -> cast.load(request, new Reply()));
        }
        // No audio 2: the receiver's fetch gets a 404.
        String error = "La TV n’a pas pu charger le flux (2104). Réessaie ou change la piste audio.";
        // audio 2 passes validation yet fails on the TV; the error reaches both the reply and the
        // status, loading and data are cleared, and nothing is saved (-1).
        assertEquals(error, load(2).error);
        JSONObject status = cast.status();
        assertEquals(error, status.getString("error"));
        assertFalse(status.getBoolean("loading") || status.has("data"));
        assertEquals(-1, saved());
        // seek is not among the accepted actions.
        assertEquals("Commande inconnue", assertThrows(IllegalArgumentException.class, () -> control("{action:'seek'}")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> control("{action:'volume',value:1.5}"));
    }

    private void connect() {
        cast = CastPlayback.get(app);
        sessions = CastContext.getSharedInstance(app).getSessionManager();
        sessions.startSession("Salon");
    }

    private static JSONObject request(int audio) throws Exception {
        // A 6 s film starting at 2 s, with two audio tracks and one subrip subtitle selected,
        // autoplay on; only the audio index varies.
        return new JSONObject("{data:{schema:1,fileId:'5f1e0a2b3c4d5e6f70819201',mediaId:'phare-des-brumes-1080',"
                + "title:'Le Phare des Brumes',kind:'film',season:0,episode:0,duration:6,offset:2,audio:" + audio + ",subtitle:1,"
                + "audioTracks:[{index:0,language:'fre'},{index:1,language:'jpn'}],"
                + "subtitleTracks:[{index:1,language:'fre',label:'Français',codec:'subrip'}]},"
                + "localArgs:{mediaId:'phare-des-brumes-1080',profileId:'main',season:0,episode:0},autoplay:true}");
    }

    private Reply load(int audio) throws Exception {
        Reply reply = new Reply();
        cast.load(request(audio), reply);
        return reply.await();
    }

    private Reply control(String request) throws Exception {
        Reply reply = new Reply();
        cast.control(new JSONObject(request), reply);
        return reply.await();
    }

    /**
     * -1 when nothing has been saved for KEY.
     */
    private long saved() { return app.getSharedPreferences("watch_progress", 0).getLong(KEY, -1); }

    /**
     * Advances the main looper's fake clock, which runs the player's timed work.
     */
    private static void play(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    private void awaitServer(double seconds) {
        waitUntil("progression " + seconds, () -> {
            JSONObject data = call("/api/user_sync.php?action=get_data", null);
            JSONObject item = data.optJSONArray("progress") == null ? null : data.optJSONArray("progress").optJSONObject(0);
            // Only the first progress entry is checked, by key and by exact seconds.
            return item != null && KEY.equals(item.optString("key")) && item.optDouble("currentTime") == seconds;
        });
    }
}
