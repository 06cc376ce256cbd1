/*
 * Drives playback on a Cast receiver for a Flutter host through one shared instance. load builds
 * an HLS MediaInfo with subtitle tracks and keeps the request's fields as custom data on the
 * remote item. control handles play, pause, volume and ending the session, and status reports the
 * remote state. Progress is stored locally and queued for server sync by saveProgress, which is
 * reached from status, from load's success callback and from saveRemoteProgress before an item is
 * replaced or a session ends. The shared flags loading and loadError, plus localArgs restored from
 * preferences, tie these calls together.
 */
package fr.galdalio.app;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class CastPlayback {
  /**
   * Created lazily by get and reused for the rest of the process.
   */
  private static CastPlayback instance;
  private final Context context;
  private final CastContext cast;
  /**
   * Pending sync bodies shaped as {item, profileId}; saveProgress keeps at most one per profile
   * and progress key.
   */
  private final ArrayDeque<JSONObject> progressQueue = new ArrayDeque<>();
  /**
   * True while one post is in flight, so syncNextProgress sends bodies one at a time.
   */
  private boolean progressSyncing;
  /**
   * Elapsed-realtime stamp of the last periodic save made by status; starts at 0.
   */
  private long lastSave;
  /**
   * Local player arguments (mediaId, season, episode, profileId) taken from the last successful
   * load and persisted under "args"; saveProgress records nothing for items that don't match them.
   */
  private JSONObject localArgs;
  /**
   * Set just before remote.load and cleared in its callback; it blocks a second load and stops
   * progress saves while the remote item is changing.
   */
  private boolean loading;
  /**
   * Message of the last failed load, cleared when a new load starts and reported by status.
   */
  private String loadError;

  private CastPlayback(Context context) {
    this.context = context.getApplicationContext();
    cast = CastContext.getSharedInstance(this.context);
    // Unparsable stored JSON falls back to an empty object, so later saves compare against empty
    // values.
    try { localArgs = new JSONObject(this.context.getSharedPreferences("cast_playback", Context.MODE_PRIVATE).getString("args", "{}")); }
    catch (Exception ignored) { localArgs = new JSONObject(); }
  }

  /**
   * The first caller's context is reduced to the application context before it is kept.
   */
  static CastPlayback get(Context context) {
    if (instance == null) instance = new CastPlayback(context);
    return instance;
  }

  private CastSession session() { return cast.getSessionManager().getCurrentCastSession(); }
  boolean connected() { return session() != null && session().isConnected(); }
  /**
   * A resuming session counts as suspended, so the host can tell a recovering session from no
   * session at all.
   */
  boolean suspended() {
    return session() != null && (session().isSuspended() || session().isResuming());
  }

  /**
   * Each remote command goes through here, so a missing session or media client always gives the
   * same user-facing error.
   */
  private RemoteMediaClient remote() {
    if (!connected() || session().getRemoteMediaClient() == null) {
      throw new IllegalStateException("TV déconnectée. Reconnecte Chromecast pour continuer.");
    }
    return session().getRemoteMediaClient();
  }

  /**
   * Connection flags and load state are always present. Device, data and position are added only
   * when the remote item is this app's: schema 1, with a content id equal to the URL rebuilt from
   * its own custom data.
   */
  JSONObject status() throws Exception {
    JSONObject result = new JSONObject()
      .put("connected", connected())
      .put("suspended", suspended());
    if (loadError != null) result.put("error", loadError);
    result.put("loading", loading);
    if (!connected()) return result;
    RemoteMediaClient remote = remote();
    result.put("device", session().getCastDevice() == null ? "TV" : session().getCastDevice().getFriendlyName());
    MediaInfo media = remote.getMediaInfo();
    boolean trackedItem = media != null
      && media.getCustomData() != null
      && media.getCustomData().optInt("schema") == 1;
    // streamUrl throws IllegalArgumentException on invalid custom data, and that exception leaves
    // status.
    boolean current = trackedItem
      && media.getContentId().equals(streamUrl(media.getCustomData()));
    if (!current) {
      // Only media loaded by this app, with a matching stream URL, is reported.
      return result;
    }
    JSONObject data = media.getCustomData();
    // The stream starts at the seek offset, so this position is relative to that offset, in
    // seconds.
    result.put("data", data)
      .put("relativePosition", Math.max(0L, remote.getApproximateStreamPosition()) / 1000.0)
      .put("paused", remote.isPaused())
      .put("buffering", remote.isBuffering())
      .put("hasMedia", remote.hasMediaSession());
    // Absolute time is offset plus stream position; for example, offset 600 s and a position of 90
    // 000 ms save 690 s. Saves are skipped while a load is pending.
    if (!loading && remote.hasMediaSession() && SystemClock.elapsedRealtime() - lastSave > 15000) {
      lastSave = SystemClock.elapsedRealtime();
      saveProgress(
        data,
        data.optDouble("offset") + remote.getApproximateStreamPosition() / 1000.0
      );
    }
    return result;
  }

  /**
   * The same function builds the URL for load and checks the identity of the remote item, so the
   * URL must depend only on fileId, offset and audio. The id must be 24 hex characters after
   * lowercasing, duration must be positive and greater than offset, and audio must be 0 to 99, so
   * a missing audio value (-1) is rejected.
   */
  static String streamUrl(JSONObject data) {
    String id = data.optString("fileId").toLowerCase(Locale.ROOT);
    if (!id.matches("[a-f0-9]{24}")) throw new IllegalArgumentException("Flux Chromecast invalide");
    double duration = data.optDouble("duration", 0), offset = data.optDouble("offset", 0);
    int audio = data.optInt("audio", -1);
    // Validate the values before they are put into the stream path.
    if (!Double.isFinite(duration) || duration <= 0 || !Double.isFinite(offset) || offset < 0
      || offset >= duration || audio < 0 || audio > 99) {
      throw new IllegalArgumentException("Position ou piste Chromecast invalide");
    }
    // The offset is cut to whole seconds: 125.7 gives "seek/125/", and 0 gives no seek segment.
    String seek = offset > 0 ? "seek/" + (long) offset + "/" : "";
    return "https://media.example/hls/" + id + "/" + seek + "stream_" + audio + ".m3u8";
  }

  /**
   * The URL is validated first, then the current remote item's progress is saved while it is still
   * loaded. Whitelisted keys are copied into custom data with schema forced to 1. The Flutter
   * result is answered only inside the load callback.
   */
  void load(JSONObject request, MethodChannel.Result result) throws Exception {
    if (loading) throw new IllegalStateException("Une commande Chromecast est déjà en cours.");
    RemoteMediaClient remote = remote();
    JSONObject data = request.getJSONObject("data");
    String url = streamUrl(data);
    saveRemoteProgress();
    JSONObject customData = new JSONObject();
    for (String key : new String[] { "schema", "fileId", "mediaId", "title", "cover", "kind", "season",
      "episode", "episodeTitle", "duration", "offset", "audio", "subtitle", "audioTracks",
      "subtitleTracks" }) if (data.has(key)) customData.put(key, data.get(key));
    customData.put("schema", 1);
    // Kind "serie" maps to the TV show type; anything else maps to movie.
    MediaMetadata metadata = new MediaMetadata("serie".equals(data.optString("kind"))
      ? MediaMetadata.MEDIA_TYPE_TV_SHOW : MediaMetadata.MEDIA_TYPE_MOVIE);
    metadata.putString(MediaMetadata.KEY_TITLE, data.optString("title", "StreamBox"));
    metadata.putString(MediaMetadata.KEY_SUBTITLE, data.optString("episodeTitle"));
    String cover = data.optString("cover");
    // Only https cover URLs become receiver artwork.
    if (cover.startsWith("https://")) metadata.addImage(new WebImage(Uri.parse(cover)));
    MediaInfo.Builder builder = new MediaInfo.Builder(url)
      .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
      .setContentType("application/x-mpegURL").setMetadata(metadata)
      .setHlsSegmentFormat("fmp4").setHlsVideoSegmentFormat("fmp4")
      .setStreamDuration(Math.round((data.getDouble("duration") - data.getDouble("offset")) * 1000));
    List<MediaTrack> tracks = new ArrayList<>();
    JSONArray exposedSubtitles = new JSONArray();
    boolean activeSubtitleAvailable = false;
    JSONArray subtitles = data.optJSONArray("subtitleTracks");
    if (subtitles != null) for (int i = 0; i < subtitles.length(); i++) {
      JSONObject subtitle = subtitles.optJSONObject(i);
      if (subtitle == null) continue;
      // A track id is index + 1, so subtitle index 0 becomes track 1. Indexes outside 0 to 99 are
      // skipped.
      int index = subtitle.optInt("index", -1);
      // Both codec fields are joined, so a bitmap name in either of them excludes the track.
      String codec = (subtitle.optString("codec") + " " + subtitle.optString("codec_name"))
        .toLowerCase(Locale.ROOT);
      if (index < 0 || index > 99 || codec.matches(".*(pgs|dvd|dvb|vobsub|bitmap).*")) continue;
      exposedSubtitles.put(subtitle);
      if (index == data.optInt("subtitle", -1)) activeSubtitleAvailable = true;
      // The subtitle request carries the same whole-second offset as the video seek, so cues line
      // up with the shortened stream.
      String trackUrl = "https://media.example/api/cast_subtitles.php?id=" + data.getString("fileId")
        + "&sub=" + index + "&offset=" + (long) data.getDouble("offset");
      tracks.add(new MediaTrack.Builder(index + 1, MediaTrack.TYPE_TEXT)
        .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
        .setName(subtitle.optString("label", "Sous-titres"))
        .setLanguage(subtitle.optString("language", "fr")).setContentId(trackUrl)
        .setContentType("text/vtt").build());
    }
    // Only text subtitle tracks are offered; bitmap codecs are left out.
    customData.put("subtitleTracks", exposedSubtitles);
    // If the chosen subtitle was dropped or never listed, it is reset to -1 so no active track is
    // requested.
    if (!activeSubtitleAvailable) customData.put("subtitle", -1);
    builder.setCustomData(customData);
    if (!tracks.isEmpty()) {
      TextTrackStyle style = new TextTrackStyle();
      style.setBackgroundColor(Color.TRANSPARENT);
      style.setForegroundColor(Color.WHITE);
      style.setEdgeType(TextTrackStyle.EDGE_TYPE_OUTLINE);
      style.setEdgeColor(Color.BLACK);
      builder.setMediaTracks(tracks).setTextTrackStyle(style);
    }
    JSONObject localState = request.optJSONObject("localArgs");
    boolean autoplay = request.optBoolean("autoplay", true);
    int activeSubtitle = customData.optInt("subtitle", -1);
    // Set only after every validation step, so an exception thrown above leaves loading false.
    loading = true;
    loadError = null;
    remote.load(new MediaLoadRequestData.Builder().setMediaInfo(builder.build())
      .setAutoplay(autoplay).setCurrentTime(0)
      .setActiveTrackIds(activeSubtitle >= 0 ? new long[] { activeSubtitle + 1 }
        : new long[0]).build())
      .setResultCallback(callbackResult -> {
        // The callback times out after 35 seconds. On failure, the message is kept for status and
        // also returned as a channel error.
        loading = false;
        if (!callbackResult.getStatus().isSuccess()) {
          loadError = "La TV n’a pas pu charger le flux ("
            + callbackResult.getStatus().getStatusCode() + "). Réessaie ou change la piste audio.";
          result.error("cast_load", loadError, null);
          return;
        }
        // localArgs is replaced before saveProgress runs, so the first save matches the item that
        // was just loaded.
        if (localState != null) {
          localArgs = localState;
          context.getSharedPreferences("cast_playback", Context.MODE_PRIVATE).edit()
            .putString("args", localArgs.toString()).apply();
        }
        // Records the starting point, the seek offset, as the current progress.
        saveProgress(customData, customData.optDouble("offset"));
        result.success(null);
      }, 35, TimeUnit.SECONDS);
  }

  /**
   * remote() runs first, so every action needs a connected session. Disconnect and stop save
   * progress before ending the session; stop also passes true, so the receiver stops casting.
   * Volume must be between 0 and 1. Play and pause answer in a callback with a 15-second timeout.
   */
  void control(JSONObject request, MethodChannel.Result result) throws Exception {
    RemoteMediaClient remote = remote();
    String action = request.optString("action");
    if ("disconnect".equals(action) || "stop".equals(action)) {
      saveRemoteProgress();
      cast.getSessionManager().endCurrentSession("stop".equals(action));
      result.success(null);
      return;
    }
    if ("volume".equals(action)) {
      double value = request.optDouble("value", -1);
      if (!Double.isFinite(value) || value < 0 || value > 1) throw new IllegalArgumentException("Volume invalide");
      session().setVolume(value);
      result.success(null);
      return;
    }
    if (!"pause".equals(action) && !"play".equals(action)) throw new IllegalArgumentException("Commande inconnue");
    ("pause".equals(action) ? remote.pause() : remote.play())
      .setResultCallback(commandResult -> {
        if (commandResult.getStatus().isSuccess()) result.success(null);
        else result.error("cast_control", "La TV n’a pas répondu à la commande.", null);
      }, 15, TimeUnit.SECONDS);
  }

  /**
   * Does nothing when disconnected, loading or without a media session. A streamUrl validation
   * error on bad custom data is swallowed, so nothing is saved.
   */
  private void saveRemoteProgress() {
    if (!connected() || loading) return;
    RemoteMediaClient remote = remote();
    MediaInfo media = remote.getMediaInfo();
    if (media == null || !remote.hasMediaSession() || media.getCustomData() == null) return;
    JSONObject data = media.getCustomData();
    try {
      if (data.optInt("schema") == 1 && media.getContentId().equals(streamUrl(data))) {
        saveProgress(data, data.optDouble("offset")
          + remote.getApproximateStreamPosition() / 1000.0);
      }
    } catch (IllegalArgumentException ignored) {}
  }

  /**
   * Saves only for the item described by localArgs. The time is capped at duration, so 3605 s of a
   * 3600 s film is stored as 3600 s, in milliseconds. An invalid profile id falls back to "main".
   * Keys look like "series:ID:s2:e5" or "film:ID", with a separate timestamp store. A server sync
   * is queued only when ApiClient has a session.
   */
  private void saveProgress(JSONObject data, double currentTime) {
    if (!data.optString("mediaId").equals(localArgs.optString("mediaId"))
      || data.optInt("season") != localArgs.optInt("season")
      || data.optInt("episode") != localArgs.optInt("episode")) return;
    double duration = data.optDouble("duration");
    if (!Double.isFinite(currentTime) || currentTime < 0 || duration <= 0) return;
    double saved = Math.min(currentTime, duration);
    String profileId = localArgs.optString("profileId", "main");
    if (!profileId.matches("main|[a-f0-9]{32}")) profileId = "main";
    String key = "serie".equals(data.optString("kind"))
      ? "series:" + data.optString("mediaId") + ":s" + data.optInt("season") + ":e" + data.optInt("episode")
      : "film:" + data.optString("mediaId");
    String prefix = "main".equals(profileId) ? "watch_progress" : "watch_progress_" + profileId;
    context.getSharedPreferences(prefix, Context.MODE_PRIVATE).edit()
      .putLong(key, Math.round(saved * 1000)).apply();
    context.getSharedPreferences("watch_progress_updated", Context.MODE_PRIVATE).edit()
      .putLong(key, System.currentTimeMillis()).apply();
    if (!ApiClient.get(context).hasSession()) return;
    try {
      JSONObject item = new JSONObject().put("key", key).put("catalogId", data.optString("mediaId"))
        .put("title", data.optString("title")).put("cover", data.optString("cover"))
        .put("episodeTitle", data.optString("episodeTitle")).put("type", data.optString("kind"))
        .put("season", data.optInt("season")).put("episode", data.optInt("episode"))
        .put("currentTime", saved).put("duration", duration);
      String profile = profileId;
      // Removes an older queued position for the same profile and key, so only the latest one is
      // sent.
      progressQueue.removeIf(entry -> profile.equals(entry.optString("profileId"))
        && key.equals(entry.optJSONObject("item").optString("key")));
      progressQueue.add(new JSONObject().put("item", item).put("profileId", profile));
      syncNextProgress();
    } catch (Exception ignored) {}
  }

  /**
   * The callback ignores the response and error, clears the flag and moves on to the next queued
   * body.
   */
  private void syncNextProgress() {
    if (progressSyncing || progressQueue.isEmpty()) return;
    progressSyncing = true;
    JSONObject body = progressQueue.remove();
    ApiClient.get(context).post("/api/user_sync.php?action=sync_progress", body, (response, error) -> {
      progressSyncing = false;
      syncNextProgress();
    });
  }
}
