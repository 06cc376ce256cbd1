/*
 * Stand-in test server for the app's media hosts (streaming.example, media.example): the MP4
 * stream, HLS playlists built from the fMP4 segment files, track lists and SubRip-to-WebVTT
 * conversion, from stubs/data/media (how those files were made: stubs/data/README.md).
 */
package fr.galdalio.stub;

import static fr.galdalio.stub.StubServer.error;
import static fr.galdalio.stub.StubServer.json;

import com.sun.net.httpserver.*;
import java.io.*;
import java.nio.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.json.*;

final class Media {
  /** A track's preparation takes this long, so its first answer is always 202. */
  static final long PREPARATION_DELAY_MS = 1000;
  private static final Pattern CUE_TIME = Pattern.compile(
    "(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})");
  private final StubServer server;
  private final Map<String, CompletableFuture<Void>> preparations = new ConcurrentHashMap<>();

  Media(StubServer server) { this.server = server; }

  /** The folder of a fileId (media/files.json maps fileIds to folders), or null. */
  private File folder(String fileId) throws Exception {
    String name = server.readJson("media/files.json").optString(fileId.toLowerCase(Locale.ROOT));
    return fileId.matches("[a-fA-F0-9]{24}") && name.matches("[a-zA-Z0-9_-]+") ? new File(server.data, "media/" + name) : null;
  }

  /** video.mp4 or an HLS file of the fileId's folder. */
  void file(HttpExchange ex, String fileId, String name) throws Exception {
    File dir = folder(fileId);
    if (dir == null) json(ex, 404, error("Média introuvable"));
    else StubServer.file(ex, new File(dir, name), "video/mp4");
  }

  void tracks(HttpExchange ex, Map<String, String> q) throws Exception {
    File dir = folder(q.getOrDefault("id", ""));
    if (dir == null) { json(ex, 404, error("Média introuvable")); return; }
    JSONObject tracks = server.readJson("media/" + dir.getName() + "/tracks.json");
    tracks.remove("_about");
    json(ex, 200, tracks.put("duration", duration(dir)));
  }

  /** A VOD playlist of the audio track's segments, from the one that contains second seek. */
  void playlist(HttpExchange ex, String fileId, long seek, String audio) throws Exception {
    File dir = folder(fileId);
    File track = dir == null ? null : new File(dir, "a" + Integer.parseInt(audio));
    if (track == null || !new File(track, "init.mp4").isFile()) { json(ex, 404, error("Piste audio introuvable")); return; }
    double total = duration(dir);
    if (seek >= total) { json(ex, 400, error("Position hors du média")); return; }
    // Each segment starts at its first fragment's decode time (tfdt), in the init's video timescale.
    byte[] init = read(new File(track, "init.mp4"));
    int mdhd = box(init, "moov", "trak", "mdia", "mdhd")[0];
    long timescale = ByteBuffer.wrap(init).getInt(mdhd + (init[mdhd] == 1 ? 20 : 12)) & 0xffffffffL;
    List<Double> starts = new ArrayList<>();
    for (File seg; (seg = new File(track, "seg_" + starts.size() + ".m4s")).isFile(); ) {
      byte[] b = read(seg);
      int at = box(b, "moof", "traf", "tfdt")[0];
      starts.add((b[at] == 1 ? ByteBuffer.wrap(b).getLong(at + 4) : ByteBuffer.wrap(b).getInt(at + 4) & 0xffffffffL) / (double) timescale);
    }
    int first = 0;
    while (first + 1 < starts.size() && starts.get(first + 1) <= seek) first++;
    StringBuilder lines = new StringBuilder();
    long target = 1;
    for (int i = first; i < starts.size(); i++) {
      double length = (i + 1 < starts.size() ? starts.get(i + 1) : total) - starts.get(i);
      target = Math.max(target, Math.round(length));
      lines.append(String.format(Locale.ROOT, "#EXTINF:%.6f,\n/hls/%s/%s/seg_%d.m4s\n", length, fileId, track.getName(), i));
    }
    String text = "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:" + target + "\n#EXT-X-MEDIA-SEQUENCE:" + first
      + "\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-INDEPENDENT-SEGMENTS\n#EXT-X-MAP:URI=\"/hls/" + fileId + "/" + track.getName()
      + "/init.mp4\"\n" + lines + "#EXT-X-ENDLIST\n";
    cors(ex);
    StubServer.send(ex, 200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * 202 while the track's SubRip source is prepared in the background, then 200 with the WebVTT
   * text, its cues moved back by offset (whole seconds); once prepared, any offset answers at once.
   */
  void subtitles(HttpExchange ex, Map<String, String> q, boolean cast) throws Exception {
    String id = q.getOrDefault("id", "").toLowerCase(Locale.ROOT), sub = q.getOrDefault("sub", "");
    File dir = folder(id);
    File source = dir != null && sub.matches("\\d{1,2}") ? new File(dir, "sub_" + Integer.parseInt(sub) + ".srt") : null;
    if (source == null || !source.isFile()) { json(ex, 404, error("Sous-titres introuvables")); return; }
    String offset = q.getOrDefault("offset", "0");
    if (!offset.matches("\\d{1,9}")) { json(ex, 400, error("Décalage invalide")); return; }
    long offsetMs = Long.parseLong(offset) * 1000;
    CompletableFuture<Void> job = preparations.computeIfAbsent((cast ? "cast:" : "") + id + ":" + sub,
      key -> CompletableFuture.runAsync(() -> {}, CompletableFuture.delayedExecutor(PREPARATION_DELAY_MS, TimeUnit.MILLISECONDS)));
    if (cast) cors(ex);
    if (!job.isDone()) { json(ex, 202, new JSONObject().put("status", "converting")); return; }
    ex.getResponseHeaders().set("X-Subtitle-Status", "ready");
    StubServer.send(ex, 200, "text/vtt; charset=utf-8", convert(source, offsetMs).getBytes(StandardCharsets.UTF_8));
  }

  /** SubRip to WebVTT; cues move back by offsetMs, and cues that end before it are dropped. */
  static String convert(File srt, long offsetMs) {
    String text;
    try { text = new String(Files.readAllBytes(srt.toPath()), StandardCharsets.UTF_8); } catch (Exception e) { throw new IllegalStateException(e); }
    StringBuilder vtt = new StringBuilder("WEBVTT\n");
    for (String block : text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n\\s*\n")) {
      String[] lines = block.trim().split("\n");
      int t = 0;
      while (t < lines.length && !CUE_TIME.matcher(lines[t]).find()) t++;
      if (t == lines.length) continue;
      Matcher m = CUE_TIME.matcher(lines[t]);
      m.find();
      long start = millis(m, 1) - offsetMs, end = millis(m, 5) - offsetMs;
      String cue = String.join("\n", Arrays.copyOfRange(lines, t + 1, lines.length)).replace("&", "&amp;")
        .replaceAll("\\{\\\\[^}]*}", "").replaceAll("</?font[^>]*>", "").trim();
      if (end <= 0 || cue.isEmpty()) continue;
      vtt.append('\n').append(time(Math.max(0, start))).append(" --> ").append(time(end)).append('\n').append(cue).append('\n');
    }
    return vtt.toString();
  }

  private static long millis(Matcher m, int group) {
    return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
      + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
  }

  private static String time(long ms) {
    return String.format("%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
  }

  /** Seconds, from the movie header (mvhd) of the folder's video.mp4. */
  private static double duration(File dir) throws Exception {
    byte[] b = read(new File(dir, "video.mp4"));
    int at = box(b, "moov", "mvhd")[0];
    ByteBuffer buffer = ByteBuffer.wrap(b);
    return b[at] == 1
      ? buffer.getLong(at + 24) / (double) (buffer.getInt(at + 20) & 0xffffffffL)
      : (buffer.getInt(at + 16) & 0xffffffffL) / (double) (buffer.getInt(at + 12) & 0xffffffffL);
  }

  /** Payload start and end of the first box along this path of ISO-BMFF box types. */
  private static int[] box(byte[] b, String... path) {
    int from = 0, to = b.length;
    ByteBuffer buffer = ByteBuffer.wrap(b);
    next:
    for (String type : path) {
      for (int at = from; at + 8 <= to; ) {
        long size = buffer.getInt(at) & 0xffffffffL;
        int header = 8;
        if (size == 1) { size = buffer.getLong(at + 8); header = 16; } else if (size == 0) size = to - at;
        if (size < header) break;
        if (new String(b, at + 4, 4, StandardCharsets.ISO_8859_1).equals(type)) {
          from = at + header;
          to = (int) Math.min(to, at + size);
          continue next;
        }
        at += size;
      }
      throw new IllegalStateException("Boîte MP4 " + type + " absente");
    }
    return new int[] {from, to};
  }

  private static byte[] read(File file) throws Exception { return Files.readAllBytes(file.toPath()); }

  private static void cors(HttpExchange ex) { ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*"); }
}
