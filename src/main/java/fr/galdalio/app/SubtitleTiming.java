/*
 * Wraps media3's default subtitle parser factory so each parser it creates moves cue start times
 * by a user delay, and mediaSources plugs it into a DefaultMediaSourceFactory. The delay is copied
 * into each parser when it is created, so a new delay only reaches parsers created after the
 * change.
 */
package fr.galdalio.app;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;

final class SubtitleTiming implements SubtitleParser.Factory {
    private final DefaultSubtitleParserFactory original = new DefaultSubtitleParserFactory();
    private volatile long delayUs;

    boolean setDelayMs(long value) {
        // The delay is clamped to ±2000 ms and stored in microseconds, so 5000 becomes 2_000_000;
        // the method returns true only when the stored value actually changed.
        long delay = Math.max(-2_000, Math.min(2_000, value)) * 1_000L;
        boolean changed = delayUs != delay;
        delayUs = delay;
        return changed;
    }

    DefaultMediaSourceFactory mediaSources(Context context) {
        return new DefaultMediaSourceFactory(context).setSubtitleParserFactory(this);
    }

    @Override public boolean supportsFormat(Format format) { return original.supportsFormat(format); }
    @Override public int getCueReplacementBehavior(Format format) { return original.getCueReplacementBehavior(format); }
    @Override public SubtitleParser create(Format format) { return new ShiftedParser(original.create(format), delayUs); }

    // Shifts cue times by the delay captured when the parser was created.
    static final class ShiftedParser implements SubtitleParser {
        private final SubtitleParser source;
        private final long delayUs;

        ShiftedParser(SubtitleParser source, long delayUs) {
            this.source = source;
            this.delayUs = delayUs;
        }

        @Override public int getCueReplacementBehavior() { return source.getCueReplacementBehavior(); }
        @Override public void reset() { source.reset(); }

        @Override
        public void parse(byte[] data, int offset, int length, OutputOptions outputOptions, Consumer<CuesWithTiming> output) {
            OutputOptions options = outputOptions;
            // When parsing from a start position, the requested start is moved back by the delay
            // so cues that land after it once shifted are still emitted; with a 500 ms delay and a
            // start of 10 s, parsing begins at 9.5 s.
            if (outputOptions.startTimeUs != C.TIME_UNSET) {
                options = outputOptions.outputAllCues
                        ? OutputOptions.cuesAfterThenRemainingCuesBefore(outputOptions.startTimeUs - delayUs)
                        : OutputOptions.onlyCuesAfter(outputOptions.startTimeUs - delayUs);
            }
            source.parse(data, offset, length, options, cues -> {
                if (delayUs == 0) {
                    output.accept(cues);
                    return;
                }
                // Cues with no start time are placed at the delay itself, and the duration is kept
                // unchanged.
                long start = cues.startTimeUs == C.TIME_UNSET ? delayUs : cues.startTimeUs + delayUs;
                output.accept(new CuesWithTiming(cues.cues, start, cues.durationUs));
            });
        }
    }
}
