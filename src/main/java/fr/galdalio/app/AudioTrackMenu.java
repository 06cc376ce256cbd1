/*
 * Builds the entries of an audio track menu from two inputs: the Media3 audio tracks the player
 * exposes and a JSON array describing the source's audio tracks. Player tracks are listed first;
 * when source descriptions exist they become the entries instead, and each is tied to a player
 * track only if both lists line up position by position. preferred picks a source index for a
 * language and language normalizes codes so that both sides compare.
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

/** Matches source audio track metadata (index, language, channels) against Media3 track groups. */
final class AudioTrackMenu {
    private AudioTrackMenu() { }

    /**
     * sourceIndex is -1 for entries built from player tracks only; a null group means the entry
     * has no player track behind it.
     */
    static final class Choice {
        final int sourceIndex;
        final String label;
        final Tracks.Group group;
        final int track;
        final boolean selected;

        Choice(int sourceIndex, String label, Tracks.Group group, int track, boolean selected) {
            this.sourceIndex = sourceIndex;
            this.label = label;
            this.group = group;
            this.track = track;
            this.selected = selected;
        }

        /**
         * True only when a player track is linked and the device reports it as supported.
         */
        boolean direct() {
            return group != null && group.isTrackSupported(track);
        }
    }

    static List<Choice> choices(JSONArray sources, Tracks tracks, boolean direct, int current) {
        List<Choice> playerChoices = new ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                String iso = language(format.language);
                // Fallback order: the format's own label, then a name for fra, eng or jpn, then
                // "Audio n" numbered by position when the language is unknown, else the raw code.
                String label = format.label != null && !format.label.isEmpty()
                        ? format.label : "fra".equals(iso) ? "Français" : "eng".equals(iso) ? "Anglais"
                        : "jpn".equals(iso) ? "Japonais" : iso.isEmpty() ? "Audio " + (playerChoices.size() + 1) : iso;
                playerChoices.add(new Choice(-1, label, group, i, group.isTrackSelected(i)));
            }
        }
        if (sources.length() == 0) return playerChoices;
        // Pairing needs non-direct mode, equal counts and, at each position, equal language and
        // channels; for example sources [fr 6ch, en 2ch] against player tracks [fra 6, eng 2] pair
        // up, but one mismatch leaves every entry unlinked. The channel test passes when the
        // player reports no count or the source omits one.
        boolean exact = !direct && sources.length() == playerChoices.size();
        for (int index = 0; exact && index < sources.length(); index++) {
            JSONObject source = sources.optJSONObject(index);
            Format format = playerChoices.get(index).group.getTrackFormat(playerChoices.get(index).track);
            exact = source != null
                    && language(source.optString("language")).equals(language(format.language))
                    && (format.channelCount <= 0 || source.optInt("channels", format.channelCount) == format.channelCount);
        }
        List<Choice> sourceChoices = new ArrayList<>();
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.optJSONObject(index);
            if (source == null) continue;
            int sourceIndex = source.optInt("index", index);
            // Indexes outside 0..63 are skipped, so the result can be shorter than the source
            // array.
            if (sourceIndex < 0 || sourceIndex > 63) continue;
            Choice matched = exact ? playerChoices.get(index) : null;
            String label = source.optString("label", "Audio " + (sourceIndex + 1));
            String codec = source.optString("codec");
            if (!codec.isEmpty()) label += " · " + codec;
            sourceChoices.add(new Choice(sourceIndex, label,
                    matched == null ? null : matched.group,
                    matched == null ? 0 : matched.track,
                    direct ? sourceIndex == current : matched != null && matched.selected));
        }
        return sourceChoices;
    }

    /**
     * Returns the first source whose normalized language equals the preferred one, else the first
     * source's index (default 0), or 0 for an empty array; an empty or undetermined preference
     * never matches.
     */
    static int preferred(JSONArray sources, String preferredLanguage) {
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.optJSONObject(index);
            if (source != null && !language(preferredLanguage).isEmpty()
                    && language(preferredLanguage).equals(language(source.optString("language")))) {
                return source.optInt("index", index);
            }
        }
        return sources.length() > 0 && sources.optJSONObject(0) != null ? sources.optJSONObject(0).optInt("index", 0) : 0;
    }

    /**
     * Lowercases and maps two-letter and alternate codes to one form, with null and "und" becoming
     * empty; for example "FR" gives "fra" and "de" stays "de".
     */
    static String language(String value) {
        if (value == null) return "";
        String code = value.toLowerCase(Locale.ROOT);
        switch (code) {
            case "fr":
            case "fre":
            case "fra":
                return "fra";
            case "en":
            case "eng":
                return "eng";
            case "ja":
            case "jpn":
            case "jap":
                return "jpn";
            case "und":
                return "";
            default:
                return code;
        }
    }
}
