/*
 * Builds the subtitle menu from a JSON list of source subtitle tracks and the player's current
 * Tracks, and picks a default French track. A source track's "index" defaults to its array
 * position, and values outside 0–99 are skipped. choices pairs a JSON track with the player text
 * track at the same position only when that track is a supported bitmap format in the same
 * language. When no JSON entry is usable, it falls back to the player's own supported text tracks.
 */
package fr.galdalio.app;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubtitleTrackMenu {
    /**
     * A sourceIndex of -1 marks a player-only track; a null group means the source track has no
     * paired player track, and track is then 0.
     */
    static final class Choice {
        final int sourceIndex; final String label; final Tracks.Group group; final int track;
        Choice(int sourceIndex, String label, Tracks.Group group, int track) { this.sourceIndex = sourceIndex; this.label = label; this.group = group; this.track = track; }
    }

    /**
     * Requires an exact id or an id ending in ":" plus it, so index 1 never matches
     * "source-subtitle-12".
     */
    static boolean preparedTrack(Format format, int sourceIndex) {
        String id = "source-subtitle-" + sourceIndex;
        return format.id != null && (format.id.equals(id) || format.id.endsWith(":" + id));
    }

    /**
     * A track counts as French when AudioTrackMenu.language yields "fra" or when its label
     * contains "français" or "french".
     */
    static boolean french(JSONObject track) {
        String language = AudioTrackMenu.language(track.optString("language"));
        String label = track.optString("label").toLowerCase(Locale.ROOT);
        return "fra".equals(language) || label.contains("français") || label.contains("french");
    }

    static boolean forced(JSONObject track) {
        // The label and title are searched together, and the substring "forc" matches both
        // "forced" and "forcé".
        String text = (track.optString("label") + " " + track.optString("title")).toLowerCase(Locale.ROOT);
        return track.optBoolean("forced") || text.contains("forc") || text.contains("signs") || text.contains("signes");
    }

    /**
     * Returns the first French track that is not forced, otherwise the first forced French one,
     * otherwise -1.
     */
    static int preferred(JSONArray tracks) {
        int forcedFrench = -1;
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track == null || !french(track)) continue;
            int index = track.optInt("index", i);
            if (index < 0 || index > 99) continue;
            if (!forced(track)) return index;
            if (forcedFrench < 0) forcedFrench = index;
        }
        return forcedFrench;
    }

    static int preferredForced(JSONArray tracks) {
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track == null || !french(track) || !forced(track)) continue;
            int index = track.optInt("index", i);
            if (index >= 0 && index <= 99) return index;
        }
        return -1;
    }

    static List<Choice> choices(JSONArray subtitles, Tracks tracks) {
        List<Choice> visible = new ArrayList<>();
        List<Choice> selectable = new ArrayList<>();
        // Player text tracks whose id names a source subtitle are left out, so only the player's
        // own tracks can be paired by position.
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                String id = group.getTrackFormat(i).id;
                if (id != null && (id.startsWith("source-subtitle-") || id.contains(":source-subtitle-"))) continue;
                selectable.add(new Choice(-1, "", group, i));
            }
        }

        for (int i = 0; i < subtitles.length(); i++) {
            JSONObject track = subtitles.optJSONObject(i);
            if (track == null) continue;
            int sourceIndex = track.optInt("index", i);
            if (sourceIndex < 0 || sourceIndex > 99) continue;
            String label = french(track) ? "Français" : track.optString("label", "Sous-titres " + (i + 1));
            label += forced(track) ? " — Textes à l’écran uniquement" : " — Dialogues complets";

            // Only bitmap tracks already exposed by the player, matched by position and language, are reused.
            Choice exposed = selectable.size() == subtitles.length() ? selectable.get(i) : null;
            Format format = exposed == null ? null : exposed.group.getTrackFormat(exposed.track);
            String mime = format == null || format.sampleMimeType == null ? "" : format.sampleMimeType;
            boolean bitmap = mime.contains("pgs") || mime.contains("vobsub") || mime.contains("dvbsubs");
            if (exposed == null || !bitmap || !exposed.group.isTrackSupported(exposed.track)
                    || !AudioTrackMenu.language(format.language).equals(AudioTrackMenu.language(track.optString("language")))) {
                exposed = null;
            }
            visible.add(new Choice(sourceIndex, label,
                    exposed == null ? null : exposed.group, exposed == null ? 0 : exposed.track));
        }

        // Reached only when the array is empty or every entry was null or out of range. Each
        // supported player text track is then listed under its label, "Français", its language, or
        // "Sous-titres".
        if (visible.isEmpty()) {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSupported(i)) continue;
                    Format format = group.getTrackFormat(i);
                    String label = format.label != null ? format.label : "fra".equals(AudioTrackMenu.language(format.language))
                            ? "Français" : format.language == null ? "Sous-titres" : format.language;
                    visible.add(new Choice(-1, label, group, i));
                }
            }
        }
        return visible;
    }
}
