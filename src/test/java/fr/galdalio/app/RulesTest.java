/*
 * Unit-tests the pure rules behind catalog grouping, the audio and subtitle menus, the
 * full-timeline player wrapper, subtitle delay and cast URLs. Inputs are hand-built media3 Format,
 * Tracks and JSON values rather than a running activity. Helpers at the end turn menu choices into
 * compact strings such as "label [x] -> language direct", so whole menus compare as lists. Another
 * helper feeds a fixed two-cue WebVTT sample through a parser and collects the cue start times.
 */
package fr.galdalio.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import androidx.media3.common.*;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.SubtitleParser.OutputOptions;

import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void catalogGroupKeysSortsAndLabelsVariants() throws Exception {
        // The key is kind|year|folded title: accents dropped, lower-cased, punctuation removed and
        // the dash collapsed, so "Amélie — Poulain!" becomes "amelie poulain".
        assertEquals("film|2001|amelie poulain", CatalogGroup.key(new CatalogItem(new JSONObject("{title:'Amélie — Poulain!',year:2001}"))));
        CatalogGroup group = new CatalogGroup();
        for (String item : new String[]{"{id:e,quality:'720p WEB-DL'}", "{id:g,quality:'1080p',sourceFormat:'WEB-DL'}",
                "{id:d,quality:'1080p',sourceFormat:'WEB-DL',cover:''}", "{id:c,quality:'2160p Remux',cover:'https://x/c.png'}",
                "{id:b,quality:'SD',cover:'https://x/b.png'}", "{id:f,quality:'Full HD'}",
                "{id:a,quality:'1080p Blu-ray',cover:'https://x/favicon.svg',backdrop:'https://x/favicon.svg'}"})
            group.variants.add(new CatalogItem(new JSONObject(item)));
        group.sort();
        StringBuilder ids = new StringBuilder();
        for (CatalogItem item : group.variants) ids.append(item.id);
        // The expected order puts the four 1080p-class variants, Full HD included, ahead of 2160p,
        // then SD, then 720p.
        assertEquals("adfgcbe", ids.toString());
        // The cover comes from c although a comes first, so a's .svg cover and d's empty string
        // are both passed over.
        assertEquals("https://x/c.png", group.cover());
        // The backdrop, by contrast, takes a's .svg.
        assertEquals("https://x/favicon.svg", group.backdrop());
        // 1080p Blu-ray becomes "1080p · BluRay", 2160p Remux becomes "4K · REMUX" and Full HD
        // becomes "1080p"; d and g share "1080p · WEB-DL", which appears once.
        assertEquals("1080p · BluRay · 1080p · WEB-DL · 1080p · 4K · REMUX · SD · 720p WEB-DL", group.qualities());
    }

    @Test public void audioMenuPairsSourcesOnlyWhenLanguagesChannelsAndCountsAgree() throws Exception {
        String[] codes = {"FR", "fra", "fre", "fra", "en", "eng", "jap", "jpn", "UND", "", "DEU", "deu", null, ""};
        // Pairs of input and expected output: codes become lower-case three-letter forms, while
        // und, an empty string and null all give an empty string.
        for (int i = 0; i < codes.length; i += 2) assertEquals(codes[i + 1], AudioTrackMenu.language(codes[i]));

        Tracks tracks = new Tracks(asList(group(fmt(MimeTypes.AUDIO_AAC, null, "fre", 2), true, true),
                group(fmt(MimeTypes.AUDIO_AAC, null, "ja", Format.NO_VALUE), false, false)));
        // With an empty source list, labels come from the player tracks; the supported, selected
        // French track is marked selected and direct.
        assertEquals(asList("Français [x] -> fr direct", "Japonais -> ja"), audio(AudioTrackMenu.choices(arr("[]"), tracks, false, 0)));

        String first = "{index:0,language:'fr',channels:2,label:'Français',codec:'aac'}";
        // Sources pair with tracks across code forms (fr/fre, jpn/ja), and the track's unknown
        // channel count does not block the Japanese match.
        assertEquals(asList("Français · aac [x] -> fr direct", "Japonais -> ja"),
                audio(AudioTrackMenu.choices(arr("[" + first + ",{index:1,language:'jpn',channels:6,label:'Japonais'}]"), tracks, false, 0)));
        // A different language (eng against ja) or channel count (6 against 2) leaves the first
        // choice unpaired.
        for (String sources : new String[]{"[" + first + ",{index:1,language:'eng'}]", "[{index:0,language:'fr',channels:6},{index:1,language:'jpn'}]"})
            assertNull(sources, AudioTrackMenu.choices(arr(sources), tracks, false, 0).get(0).group);
        // In compatible mode, the selected index 1 marks the second source, which without a label
        // is named "Audio 2".
        assertEquals(asList("Français · aac", "Audio 2 [x]"), audio(AudioTrackMenu.choices(arr("[" + first + ",{index:1,language:'jpn'}]"), tracks, true, 1)));
        // With three sources against two tracks, nothing pairs; "Audio N" uses index+1, order
        // stays as given, and the index-64 source is left out.
        assertEquals(asList("Audio 5", "Audio 1"), audio(AudioTrackMenu.choices(arr("[{index:64},{index:4,language:'jpn'},{index:0,language:'fr'}]"), tracks, false, 0)));

        JSONArray sources = arr("[{index:3,language:'jpn'},{index:5,language:'und'},{index:7,language:'fr'}]");
        // Languages match after normalising, so fre finds the fr source at 7; und matches nothing
        // and falls back to the first source, 3; an empty list gives 0.
        assertEquals(7, AudioTrackMenu.preferred(sources, "fre"));
        assertEquals(3, AudioTrackMenu.preferred(sources, "und"));
        assertEquals(0, AudioTrackMenu.preferred(arr("[]"), "fra"));
    }

    @Test public void subtitleMenuFindsPreparedFrenchAndForcedTracks() throws Exception {
        for (String id : new String[]{"source-subtitle-1", "2:source-subtitle-1"})
            assertTrue(id, SubtitleTrackMenu.preparedTrack(fmt(MimeTypes.TEXT_VTT, id, null, 0), 1));
        for (String id : new String[]{"source-subtitle-12", "2:source-subtitle-12", null})
            assertFalse(id, SubtitleTrackMenu.preparedTrack(fmt(MimeTypes.TEXT_VTT, id, null, 0), 1));

        // The forced French source at 0 is not chosen while other French entries exist; with no
        // other French it is chosen, and with no French at all the result is -1.
        assertEquals(3, SubtitleTrackMenu.preferred(arr("[{index:0,language:'fre',forced:true},{index:1,language:'eng'},{index:120,language:'fr'},{label:'French SDH'}]")));
        assertEquals(0, SubtitleTrackMenu.preferred(arr("[{index:0,language:'fre',forced:true},{index:1,language:'eng'}]")));
        assertEquals(-1, SubtitleTrackMenu.preferred(arr("[{index:1,language:'eng'}]")));
        // The forced French source at 120 and the forced English source are passed over for index
        // 7, labelled Français and titled Signes.
        assertEquals(7, SubtitleTrackMenu.preferredForced(arr(
                "[{index:120,language:'fr',forced:true},{index:1,language:'eng',forced:true},{index:2,language:'fr'},{index:7,label:'Français',title:'Signes'}]")));

        Tracks tracks = new Tracks(asList(group(fmt(MimeTypes.APPLICATION_PGS, "3", "fre", 0), true, false),
                group(fmt(MimeTypes.TEXT_VTT, "1:source-subtitle-0", null, 0), false, false), group(fmt(MimeTypes.TEXT_VTT, "4", "eng", 0), true, false)));
        // French pairs with the supported PGS track 3; the source titled Signs becomes the
        // on-screen-text choice, named by position and left unpaired.
        assertEquals(asList("0 Français — Dialogues complets -> 3", "7 Sous-titres 2 — Textes à l’écran uniquement"),
                subtitles(SubtitleTrackMenu.choices(arr("[{index:0,language:'fre'},{index:7,language:'eng',title:'Signs'}]"), tracks)));
        assertNull(SubtitleTrackMenu.choices(arr("[{index:0,language:'eng'},{index:7}]"), tracks).get(0).group);
        // Here the choices come from the player tracks, with sourceIndex -1, and the unsupported
        // language-less VTT track is left out.
        assertEquals(asList("-1 Français -> 3", "-1 en -> 4"), subtitles(SubtitleTrackMenu.choices(arr("[{index:100}]"), tracks)));
    }

    @Test public void compatibleTimelineMapsPositionsSeeksAndWindowOntoTheFullTimeline() {
        ExoPlayer exo = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        exo.setMediaItem(MediaItem.fromUri("https://media.example/hls/x/stream_0.m3u8"));
        long[] relative = {5_000}, duration = {3_600_000};
        boolean[] compatible = {true};
        List<Long> seeks = new ArrayList<>();
        // Relative positions come from the array behind the ForwardingPlayer, while the Position
        // callback supplies a 60 s offset and the duration and records seeks.
        CompatibleTimelinePlayer player = new CompatibleTimelinePlayer(new ForwardingPlayer(exo) {
            @Override public long getCurrentPosition() { return relative[0]; }
        }, new CompatibleTimelinePlayer.Position() {
            @Override public boolean compatible() { return compatible[0]; }
            @Override public long offsetMs() { return 60_000; }
            @Override public long durationMs() { return duration[0]; }
            @Override public void seek(long ms) { seeks.add(ms); }
        });
        // 5 s into a stream offset by 60 s reads 65 s.
        assertEquals(65_000, player.getCurrentPosition());
        relative[0] = C.TIME_UNSET;
        // An unset relative position counts as 0, giving the 60 s offset.
        assertEquals(60_000, player.getCurrentPosition());
        relative[0] = 4_000_000;
        // 4 000 000 + 60 000 is clamped to the 3 600 000 duration.
        assertEquals(3_600_000, player.getCurrentPosition());
        assertEquals(3_600_000, player.getDuration());
        Timeline.Window window = player.getCurrentTimeline().getWindow(0, new Timeline.Window());
        // A 1 h seekable, static window in microseconds lets the time bar span the whole film.
        assertEquals(3_600_000_000L, window.durationUs);
        assertTrue(window.isSeekable);
        assertFalse(window.isDynamic);
        assertTrue(player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));
        player.seekTo(0, 4_000_000);
        player.seekTo(C.TIME_UNSET);
        // Seeks go to the callback: 4 000 000 is clamped to the duration and an unset time becomes
        // 0, while the wrapped player is not moved.
        assertEquals(asList(3_600_000L, 0L), seeks);
        assertEquals(0, exo.getCurrentPosition());

        relative[0] = 5_000;
        duration[0] = 0;
        // A zero duration turns mapping off, and the raw relative position comes back.
        assertEquals(5_000, player.getCurrentPosition());
        duration[0] = 3_600_000;
        // In incompatible mode positions are raw, the window is dynamic and seeks go straight to
        // the wrapped player, so the recorded list stays at 2.
        compatible[0] = false;
        assertEquals(5_000, player.getCurrentPosition());
        assertTrue(player.getCurrentTimeline().getWindow(0, new Timeline.Window()).isDynamic);
        player.seekTo(7_000);
        assertEquals(7_000, exo.getCurrentPosition());
        assertEquals(2, seeks.size());
        exo.release();
    }

    @Test public void subtitleTimingClampsTheDelayAndShiftsCuesOfLaterParsers() {
        SubtitleTiming timing = new SubtitleTiming();
        Format vtt = new Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).build();
        SubtitleParser before = timing.create(vtt);
        // 5000 ms is accepted and 9000 ms refused.
        assertTrue(timing.setDelayMs(5_000));
        assertFalse(timing.setDelayMs(9_000));
        // A parser created before the change keeps the file's starts of 0 and 1 s; parsers created
        // afterwards shift them.
        assertEquals(asList(0L, 1_000_000L), starts(before, OutputOptions.allCues()));
        assertEquals(asList(2_000_000L, 3_000_000L), starts(timing.create(vtt), OutputOptions.allCues()));
        assertTrue(timing.setDelayMs(-5_000));
        assertEquals(asList(-2_000_000L, -1_000_000L), starts(timing.create(vtt), OutputOptions.allCues()));
        // With 500 ms the starts become 0.5 and 1.5 s, so only the 1.5 s cue lies after 1.2 s; the
        // other option then adds the earlier 0.5 s cue.
        timing.setDelayMs(500);
        SubtitleParser late = timing.create(vtt);
        assertEquals(asList(1_500_000L), starts(late, OutputOptions.onlyCuesAfter(1_200_000)));
        assertEquals(asList(1_500_000L, 500_000L), starts(late, OutputOptions.cuesAfterThenRemainingCuesBefore(1_200_000)));
    }

    @Test public void castStreamUrlIsValidatedAndSeeksToWholeSeconds() throws Exception {
        // The fileId is lower-cased in the URL and audio becomes the stream index.
        String id = "fileId:'ABCDEF0123456789ABCDEF01',duration:100,";
        // An offset of 90.7 is floored to whole seconds as /seek/90/.
        assertEquals("https://media.example/hls/abcdef0123456789abcdef01/seek/90/stream_1.m3u8",
                CastPlayback.streamUrl(new JSONObject("{" + id + "offset:90.7,audio:1}")));
        // An offset of 0 leaves out the seek path; audio 99 is still accepted.
        assertEquals("https://media.example/hls/abcdef0123456789abcdef01/stream_99.m3u8",
                CastPlayback.streamUrl(new JSONObject("{" + id + "offset:0,audio:99}")));
        // Each input must throw IllegalArgumentException: an id that is too short, a non-hex id, a
        // zero duration, a negative offset, an offset equal to the duration, audio 100, or missing
        // audio.
        for (String bad : new String[]{"{fileId:'abcdef0123456789abcdef0',duration:100,audio:0}",
                "{fileId:'abcdef0123456789abcdef0g',duration:100,audio:0}", "{" + id + "duration:0,audio:0}",
                "{" + id + "offset:-1,audio:0}", "{" + id + "offset:100,audio:0}", "{" + id + "audio:100}", "{" + id + "offset:1}"}) {
            try {
                CastPlayback.streamUrl(new JSONObject(bad));
                fail(bad);
            } catch (IllegalArgumentException expected) { }
        }
    }

    private static JSONArray arr(String json) throws Exception { return new JSONArray(json); }

    private static Format fmt(String mime, String id, String language, int channels) {
        return new Format.Builder().setSampleMimeType(mime).setId(id).setLanguage(language).setChannelCount(channels).build();
    }

    private static Tracks.Group group(Format format, boolean supported, boolean selected) {
        // Builds a one-track group that is either handled or of an unsupported subtype, with the
        // given selection flag.
        return new Tracks.Group(new TrackGroup(format), false,
                new int[]{supported ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_SUBTYPE}, new boolean[]{selected});
    }

    private static List<String> audio(List<AudioTrackMenu.Choice> choices) {
        List<String> out = new ArrayList<>();
        // Appends " [x]" when selected and the paired track's language plus " direct" when there
        // is a pairing.
        for (AudioTrackMenu.Choice choice : choices) out.add(choice.label + (choice.selected ? " [x]" : "")
                + (choice.group == null ? "" : " -> " + choice.group.getTrackFormat(choice.track).language + (choice.direct() ? " direct" : "")));
        return out;
    }

    private static List<String> subtitles(List<SubtitleTrackMenu.Choice> choices) {
        List<String> out = new ArrayList<>();
        // Puts sourceIndex first, then the label and the paired track's id.
        for (SubtitleTrackMenu.Choice choice : choices) out.add(choice.sourceIndex + " " + choice.label + (choice.group == null ? "" : " -> " + choice.group.getTrackFormat(choice.track).id));
        return out;
    }

    private static List<Long> starts(SubtitleParser parser, OutputOptions options) {
        // Two cues starting at 0 s and 1 s, in microseconds 0 and 1 000 000 before any delay.
        byte[] data = "WEBVTT\n\n00:00.000 --> 00:00.500\nAvant\n\n00:01.000 --> 00:02.000\nBonjour\n".getBytes(StandardCharsets.UTF_8);
        List<Long> out = new ArrayList<>();
        parser.parse(data, 0, data.length, options, cues -> out.add(cues.startTimeUs));
        return out;
    }
}
