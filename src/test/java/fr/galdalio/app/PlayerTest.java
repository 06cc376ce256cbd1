/*
 * Exercises the player activity against a stubbed media server. film builds the launch intent from
 * a file suffix plus name/value extras. open starts a PlayerActivity and records its controller so
 * closePlayers can tear all of them down after each test. The helpers read the Player held by the
 * controller view, poll until it is ready on a matching URI, seek and wait for subtitle cues,
 * render the subtitle overlay to a bitmap and count its white pixels, and click entries of the
 * newest menu dialog. Tests cover resume sources, progress saving and sync, preferences, subtitle
 * and audio menus, HLS fallback, full-timeline seeking and the result intent set on finish.
 */
package fr.galdalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public class PlayerTest extends AppTest {
    /**
     * Progress key of the default film, used both for the local watch_progress entries and for the
     * server sync item.
     */
    private static final String FILM = "film:phare-des-brumes-1080";

    /** A film on fileId id(file) (all play the stub's 6 s clip); extras as name/value pairs. */
    private Intent film(String file, Object... extras) {
        // The URL and the four base extras are set first; a later pair with the same name replaces
        // them, as mediaId, kind and title do in the episode test.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("url", "https://streaming.example/stream/" + id(file))
                .putExtra("mediaId", "phare-des-brumes-1080").putExtra("title", "Le Phare des Brumes").putExtra("kind", "film");
        // Pairs are read two at a time, so an odd count fails on the last name with an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            // Each value is put with its own type so the activity reads booleans, doubles and ints
            // natively; anything else, such as a JSONObject or JSONArray, goes in as its toString
            // text.
            if (value instanceof Boolean) intent.putExtra((String) extras[i], (boolean) value);
            else if (value instanceof Double) intent.putExtra((String) extras[i], (double) value);
            else if (value instanceof Integer) intent.putExtra((String) extras[i], (int) value);
            else intent.putExtra((String) extras[i], value.toString());
        }
        return intent;
    }

    private static String id(String file) {
        // Two-character suffixes and longer ones take different fixed prefixes; the full id is
        // that prefix followed by the suffix unchanged.
        return (file.length() == 2 ? "5f1e0a2b3c4d5e6f708192" : "6a7b8c9d0e1f20304050") + file;
    }

    /**
     * Controllers of every player opened in the current test, emptied by closePlayers.
     */
    private final List<ActivityController<PlayerActivity>> opened = new ArrayList<>();

    private PlayerActivity open(Intent intent) {
        opened.add(Robolectric.buildActivity(PlayerActivity.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** Releases the players, whose threads would otherwise outlive the test. */
    @After public void closePlayers() {
        for (ActivityController<PlayerActivity> activity : opened) activity.pause().stop().destroy();
        // Emptied so a second call, such as the explicit call in the audio test's finally followed
        // by @After, does not tear the same controllers down twice.
        opened.clear();
    }

    /** The player as the controller's time bar sees it (the full timeline on TV). */
    private static Player player(Activity activity) {
        return ((PlayerControlView) activity.findViewById(R.id.exo_controller)).getPlayer();
    }

    private static String uri(Player player) {
        // The tests compare this URI's ending to tell the direct file, an HLS stream and a
        // seek-started HLS stream apart.
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static void waitPlaying(Activity activity, Predicate<String> uri) {
        Player player = player(activity);
        // Ready state and URI must match at the same time, so a reload to a new URI counts only
        // once that new stream is ready.
        waitUntil("lecture", 20, () -> player.getPlaybackState() == Player.STATE_READY && uri.test(uri(player)));
    }

    /** Seeks the paused player and waits for a cue with this text (the fake clock moves for the renderers). */
    private static void waitCue(Activity activity, long position, String text) {
        Player player = player(activity);
        // Waits for readiness first so the seek is not issued before the media is prepared.
        waitPlaying(activity, u -> true);
        player.seekTo(position);
        // Uses substring matching, so a cue holding several lines still matches one of them.
        waitUntil(text, 50, () -> player.getCurrentCues().cues.stream().anyMatch(cue -> cue.text.toString().contains(text)));
    }

    /** Pixels of the subtitle overlay drawn white, in its top and bottom halves, then the gap below the lowest, in % of its height. */
    private static int[] drawnSubtitles(View view) {
        // Searches depth-first and returns the counts of the first AdjustableSubtitleView found,
        // or null if there is none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                int[] found = drawnSubtitles(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        if (!(view instanceof AdjustableSubtitleView)) return null;
        // Drawing into a bitmap gives real pixels only in native graphics mode, which both callers
        // enable.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] halves = new int[3];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // A pixel counts as white when all four bytes have their high nibble set, i.e. alpha
            // and each colour channel are at least 0xF0.
            for (int x = 0; x < bitmap.getWidth(); x++) if ((bitmap.getPixel(x, y) & 0xF0F0F0F0) == 0xF0F0F0F0) {
                // y*2/height is 0 for the top half and 1 for the bottom; with a height of 100, y
                // 49 gives 0 and y 50 gives 1.
                halves[y * 2 / bitmap.getHeight()]++;
                // Rows are scanned downward, so the last white pixel sets the gap; with a height
                // of 200 and the last white pixel at y 181, (200-1-181)*100/200 = 9.
                halves[2] = (bitmap.getHeight() - 1 - y) * 100 / bitmap.getHeight();
            }
        }
        return halves;
    }

    /** Picks the entry of the open menu that contains label. */
    private static void choose(String label) {
        // Acts on the newest dialog, so call it only after the menu has opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().contains(label)) {
                shadowOf(dialog).clickOnItem(i);
                // Idling the main looper runs the item's click handler, so any follow-up dialog is
                // open before the next choose.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the label as the message when no entry contains it.
        fail(label);
    }

    private static void press(Activity activity, int button, String... labels) {
        // Opens the control's menu, then picks each label in order, each from the dialog the
        // previous pick opened, for example "Audio" and then a track.
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (String label : labels) choose(label);
    }

    /** Lets the fake clock run until the player has played to the end. */
    private static void playToEnd(Activity activity) {
        Player player = player(activity);
        // Also stops on finishing, because at the end the activity can close itself with a result,
        // as the completed check shows.
        waitUntil("fin", 500, () -> player.getPlaybackState() == Player.STATE_ENDED || activity.isFinishing());
    }

    private static Intent result(Activity activity) {
        assertTrue(activity.isFinishing());
        // The result intent is read only after confirming that the activity is finishing.
        return shadowOf(activity).getResultIntent();
    }

    @Test public void playsTheEpisodeFromItsLocalProgress() {
        // 4200 ms is stored under the series key for season 1, episode 1; the check below accepts
        // any position at or above 4000 rather than exactly 4200.
        app.getSharedPreferences("watch_progress", 0).edit().putLong("series:veilleurs-du-canal:s1:e1", 4200).commit();
        PlayerActivity activity = open(film("0101", "mediaId", "veilleurs-du-canal", "kind", "serie", "season", 1, "episode", 1,
                "title", "Les Veilleurs du Canal", "episodeTitle", "L'Écluse"));
        waitFor(activity, "L'Écluse");
        waitPlaying(activity, u -> true);
        assertTrue(player(activity).getCurrentPosition() >= 4000);
    }

    @Test public void resumesFromTheTvStoreTheServerOrStartAt() throws Exception {
        // Without a track list the player keeps the file itself (no HLS fallback).
        String tracks = "stub.answer:/api/media_tracks.php?id=" + id("0103");
        System.setProperty(tracks, "500 {}");
        try {
            // The TV store is keyed by the bare file id, while the server uses the film key.
            app.getSharedPreferences("tv-progress", 0).edit().putLong(id("0103"), 4500).commit();
            assertResumesAt(4500, film("0103", "paused", true));
            // Cleared so the server's value is the only saved position left for the next open.
            app.getSharedPreferences("tv-progress", 0).edit().clear().commit();
            signUp();
            // Sends a progress of 5.0 of 6.0 s for the film key, so the next open must resume at
            // 5000 ms.
            call("/api/user_sync.php?action=sync_progress", new JSONObject().put("profileId", "main")
                    .put("item", new JSONObject().put("key", FILM).put("currentTime", 5.0).put("duration", 6.0)));
            assertResumesAt(5000, film("0103", "paused", true));
            // An explicit startAt of 3.5 s wins over the saved 5 s.
            assertResumesAt(3500, film("0103", "paused", true, "startAt", 3.5));
        } finally {
            System.clearProperty(tracks);
        }
    }

    private void assertResumesAt(long position, Intent intent) {
        Player player = player(open(intent));
        // Equality is exact, so the player must start on the given millisecond.
        waitUntil("reprise à " + position, () -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() == position);
    }

    @Test public void savesProgressPerProfileEvery15SecondsAndSyncsIt() throws Exception {
        signUp();
        String profile = "0123456789abcdef0123456789abcdef";
        // startAt 4.0 puts /seek/4/ in the stream URL, which the next line waits for.
        PlayerActivity activity = open(film("02", "profileId", profile, "startAt", 4.0, "paused", true));
        waitPlaying(activity, u -> u.contains("/seek/4/"));
        // Advances 15 s of fake time, one save interval, so a save has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // A paused player stays at 4000 ms, and the value goes to the profile's own file rather
        // than the shared watch_progress file.
        assertEquals(4000, app.getSharedPreferences("watch_progress_" + profile, 0).getLong(FILM, 0));
        assertFalse(app.getSharedPreferences("watch_progress", 0).contains(FILM));
        String data = "/api/user_sync.php?action=get_data&profileId=" + profile;
        // The sync is asynchronous, so the server is polled until its progress array is non-empty.
        waitUntil("synchro", () -> call(data, null).optJSONArray("progress").length() > 0);
        assertEquals(4.0, call(data, null).getJSONArray("progress").getJSONObject(0).getDouble("currentTime"), 0.001);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void appliesThePreferencesOfTheIntentAndOfTheServer() throws Exception {
        // The whole preferences object arrives as one string extra, as film puts any JSONObject.
        PlayerActivity activity = open(film("0201", "paused", true, "preferences", new JSONObject().put("standardAudio", "ja")
                .put("standardSubtitles", "fr").put("playbackSpeed", 1.25).put("subtitleDelayMs", -2000)
                .put("subtitleSize", 1.5).put("subtitlePosition", "top")));
        // With standardAudio ja, the expected stream is stream_1, the one the audio test labels
        // Japanese.
        waitPlaying(activity, u -> u.endsWith("/stream_1.m3u8"));
        assertEquals(1.25f, player(activity).getPlaybackParameters().speed, 0.001f);
        // 0.5-5.0 s and 5.0-5.9 s in the file, shown 2 s earlier.
        waitCue(activity, 3000, "Elle nous guide jusqu'au port.");
        int[] drawn = drawnSubtitles(activity.getWindow().getDecorView());
        // With subtitlePosition top, white pixels appear only in the top half.
        assertTrue(drawn[0] > 0);
        assertEquals(0, drawn[1]);

        signUp();
        // The server's preferences apply to the next open, which passes no preferences extra:
        // speed 0.75 and autoplayNext off.
        call("/api/user_sync.php?action=update_preferences", new JSONObject().put("preferences",
                new JSONObject().put("autoplayNext", false).put("playbackSpeed", 0.75)));
        activity = open(film("0201", "hasNext", true));
        Player player = player(activity);
        waitUntil("vitesse du serveur", () -> player.getPlaybackParameters().speed == 0.75f);
        waitPlaying(activity, u -> u.contains("/hls/"));
        playToEnd(activity);
        // With autoplayNext off, the player stays open at the end even though a next episode
        // exists, unlike the last test, where completion finishes it.
        assertFalse(activity.isFinishing());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void subtitleMenuPreparesTheChosenTrackAndDrawsItsCues() {
        // Makes the first subtitle track fail, so the load-error notice is shown when the player
        // opens.
        String forced = "stub.answer:/api/subtitles.php?id=" + id("0102") + "&sub=0";
        System.setProperty(forced, "500 {}");
        PlayerActivity activity;
        try {
            activity = open(film("0102", "paused", true));
            waitFor(activity, "Cette piste n’a pas pu être chargée. Choisissez une autre piste ou réessayez.");
        } finally {
            System.clearProperty(forced);
        }
        // Choosing full French dialogues shows a preparing notice before the cues arrive.
        press(activity, R.id.exo_subtitle, "Français — Dialogues complets");
        assertNotNull(find(activity, "Préparation des sous-titres…"));
        waitCue(activity, 1500, "Tu entends la corne de brume ?");
        int[] drawn = drawnSubtitles(activity.getWindow().getDecorView());
        // The default position draws in the bottom half.
        assertTrue(drawn[1] > 0);
        // A bottom cue ends above the 7 % padding, not on the edge.
        assertTrue("écart " + drawn[2] + " %", drawn[2] >= 7 && drawn[2] <= 10);
        // Turning dialogues off still shows the forced track, whose sign cue appears at 1.5 s.
        press(activity, R.id.exo_subtitle, "Dialogues désactivés — FR forcés uniquement");
        waitCue(activity, 1500, "[Panneau : PHARE DES BRUMES]");

        // On a stream started at 4 s, the cue at the film's 4.3 s is the one the source times there (0.5-5 s).
        activity = open(film("0102", "startAt", 4.0, "paused", true));
        waitPlaying(activity, u -> u.contains("/seek/4/"));
        press(activity, R.id.exo_subtitle, "Français — Dialogues complets");
        waitCue(activity, 4300, "Tu entends la corne de brume ?");
    }

    @Test public void audioMenuReloadsTheCompatibleStreamOrSwitchesADecodableTrackInPlace() {
        // Without a local AAC decoder, choosing the compatible Japanese entry reloads the HLS
        // stream_1 from the same 4 s seek.
        PlayerActivity activity = open(film("0103", "startAt", 4.0));
        waitPlaying(activity, u -> u.endsWith("/seek/4/stream_0.m3u8"));
        press(activity, R.id.exo_settings, "Audio", "Japonais · aac · Lecture compatible");
        waitPlaying(activity, u -> u.endsWith("/seek/4/stream_1.m3u8"));

        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_AAC);
        // The decoder cache is cleared before registering a fake AAC codec, so MediaCodecUtil sees
        // the new decoder on the next query.
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        // The fake decoder copies input straight to output, which lets the player decode the
        // file's audio tracks.
        ShadowMediaCodec.addDecoder("aac", new ShadowMediaCodec.CodecConfig(99_999, 99_999, (in, out) -> out.put(in)));
        try {
            activity = open(film("0103"));
            Player player = player(activity);
            waitUntil("pistes", () -> player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
            press(activity, R.id.exo_settings, "Audio");
            ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
            // Entry 1 has no "Lecture compatible" suffix because it can be switched in place.
            assertEquals("Japonais · aac", items.getItem(1));
            choose("Japonais · aac");
            waitUntil("japonais", () -> player.getCurrentTracks().getGroups().stream()
                    .anyMatch(group -> group.isSelected() && "ja".equals(group.getTrackFormat(0).language)));
            // The URI is still the direct file: the language changed without a reload.
            assertTrue(uri(player).endsWith("/stream/" + id("0103")));
        } finally {
            closePlayers();
            // Cleared again so later tests do not reuse the cached entry for the fake decoder.
            MediaCodecUtil.clearDecoderInfoCache();
        }
    }

    @Test public void fallsBackToHlsOnceAfterAPlaybackError() throws Exception {
        String stream = "stub.answer:/stream/" + id("0202"), hls = "stub.answer:/hls/" + id("0202") + "/stream_0.m3u8";
        // A 200 with a JSON body is not playable media, so the direct stream fails and the player
        // moves to HLS.
        System.setProperty(stream, "200 {}");
        try {
            PlayerActivity activity = open(film("0202", "paused", true));
            waitPlaying(activity, u -> u.endsWith("/hls/" + id("0202") + "/stream_0.m3u8"));
            waitFor(activity, "Lecture");
            activity.finish();
            // Finishing returns a diagnostic JSON whose errorCode records the first failure.
            assertEquals("MEDIA3_3003", new JSONObject(result(activity).getStringExtra("diagnostic")).getString("errorCode"));
            // Now HLS fails too; the fallback is tried only once, so the player shows the failure
            // message instead of retrying.
            System.setProperty(hls, "200 {}");
            // Another title, so that no saved progress moves the stream's start.
            PlayerActivity other = open(film("0202", "mediaId", "phare-des-brumes-4k"));
            String failed = "Impossible de lire cette vidéo sur cet appareil. Réessayez plus tard.";
            waitUntil(failed, 20, () -> find(other, failed) != null);
        } finally {
            System.clearProperty(stream);
            System.clearProperty(hls);
        }
    }

    @Test public void seeksOnTheFullTimelineAndReloadsOutsideTheLoadedWindow() {
        PlayerActivity activity = open(film("01", "startAt", 4.0, "paused", true));
        waitPlaying(activity, u -> u.contains("/seek/4/"));
        Player player = player(activity);
        // The duration covers the whole 6 s file even though the stream starts at 4 s.
        assertEquals(6000, player.getDuration());
        assertNotNull(find(activity, "00:06"));
        player.seekTo(5000);
        waitUntil("5 s", () -> player.getCurrentPosition() == 5000);
        // 5 s lies inside the stream loaded from 4 s, so no reload happens.
        assertTrue(uri(player).contains("/seek/4/"));
        player.seekTo(1200);
        // 1.2 s lies before the loaded window, so the stream reloads from whole second 1 and the
        // position becomes 1000, not 1200.
        waitPlaying(activity, u -> u.endsWith("/seek/1/stream_0.m3u8"));
        assertEquals(1000, player.getCurrentPosition());
    }

    @Test public void menusAndButtonsSetTheResult() throws Exception {
        JSONArray versions = new JSONArray().put(new JSONObject().put("id", "phare-des-brumes-1080").put("label", "1080p · WEB-DL"))
                .put(new JSONObject().put("id", "phare-des-brumes-4k").put("label", "4K · REMUX"));
        PlayerActivity activity = open(film("01", "startAt", 4.0, "paused", true, "versions", versions));
        waitPlaying(activity, u -> u.contains("/seek/4/"));
        // The speed label uses a French decimal comma.
        press(activity, R.id.exo_settings, "Vitesse de lecture", "1,5×");
        assertEquals(1.5f, player(activity).getPlaybackParameters().speed, 0.001f);
        press(activity, R.id.exo_settings, "Qualité vidéo", "4K · REMUX");
        // Picking a quality finishes the activity, returning the version, position 4.0 s and
        // paused flag so the caller can reopen at the same point.
        Intent result = result(activity);
        assertEquals("phare-des-brumes-4k", result.getStringExtra("versionRequested"));
        assertEquals(4.0, result.getDoubleExtra("position", 0), 0.001);
        assertTrue(result.getBooleanExtra("paused", false));

        // Each button finishes the activity with exactly its own flag set.
        for (String button : new String[]{"Suivant →", "Saga"}) {
            activity = open(film("01", "hasNext", true, "hasSaga", true));
            click(activity, button);
            assertEquals(button.equals("Saga"), result(activity).getBooleanExtra("sagaRequested", false));
            assertEquals(button.startsWith("Suivant"), result(activity).getBooleanExtra("nextRequested", false));
        }
        // With hasNext and default preferences, playing to the end finishes the activity with
        // completed set.
        activity = open(film("01", "hasNext", true));
        waitPlaying(activity, u -> u.contains("/hls/"));
        playToEnd(activity);
        assertTrue(result(activity).getBooleanExtra("completed", false));
    }
}
