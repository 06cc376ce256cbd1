/*
 * Presents a wrapped player as one fixed-length, seekable item whenever Position reports a
 * compatible state with a positive duration. In that mode, positions read from the wrapped player
 * are shifted by Position's offset onto the full duration. Durations, timeline windows and periods
 * are replaced with Position's values, and live or dynamic flags are cleared. Seeks within the
 * current item are sent to Position.seek instead of the wrapped player. When the mode is off,
 * every call passes straight through to the wrapped player.
 */
package fr.galdalio.app;

import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.ForwardingTimeline;

final class CompatibleTimelinePlayer extends ForwardingPlayer {
    /**
     * Position supplies the mode's whole state: whether it applies, where the wrapped player's
     * position 0 sits on the full timeline, the full duration in milliseconds, and the action that
     * replaces the wrapped player's own seeking.
     */
    interface Position {
        boolean compatible();
        long offsetMs();
        long durationMs();
        void seek(long ms);
    }

    private final Position position;

    CompatibleTimelinePlayer(Player player, Position position) {
        super(player);
        this.position = position;
    }

    /**
     * This is checked again on every call, so the player can switch modes between two calls with
     * no notification; a zero or negative duration keeps the wrapped player's values.
     */
    private boolean fullTimeline() {
        return position.compatible() && position.durationMs() > 0;
    }

    /**
     * Negative positions become 0, the offset is added and the sum is capped at the duration. With
     * offset 60000, duration 90000 and relative 45000, the result is 90000 rather than 105000.
     */
    private long absolute(long relative) {
        return fullTimeline() ? Math.min(position.durationMs(), position.offsetMs() + Math.max(0, relative)) : relative;
    }

    @Override public long getDuration() {
        return fullTimeline() ? position.durationMs() : super.getDuration();
    }

    @Override public long getContentDuration() {
        return fullTimeline() ? position.durationMs() : super.getContentDuration();
    }

    @Override public long getCurrentPosition() {
        return absolute(super.getCurrentPosition());
    }

    @Override public long getContentPosition() {
        return absolute(super.getContentPosition());
    }

    @Override public long getBufferedPosition() {
        return absolute(super.getBufferedPosition());
    }

    @Override public long getContentBufferedPosition() {
        return absolute(super.getContentBufferedPosition());
    }

    @Override public int getBufferedPercentage() {
        if (!fullTimeline()) return super.getBufferedPercentage();
        // The duration is positive in this mode, so the division is defined; buffered 45000 of
        // 90000 gives 50, and the cap keeps the result at most 100.
        return (int) Math.min(100, (getBufferedPosition() * 100.0) / getDuration());
    }

    @Override public boolean isCurrentMediaItemDynamic() {
        return !fullTimeline() && super.isCurrentMediaItemDynamic();
    }

    @Override public boolean isCurrentMediaItemLive() {
        return !fullTimeline() && super.isCurrentMediaItemLive();
    }

    @Override public boolean isCurrentMediaItemSeekable() {
        return fullTimeline() || super.isCurrentMediaItemSeekable();
    }

    @Override public long getCurrentLiveOffset() {
        return fullTimeline() ? C.TIME_UNSET : super.getCurrentLiveOffset();
    }

    /**
     * The window and period get the full duration, start at 0 and are marked seekable, static and
     * non-live, matching the getters above. An empty timeline has no window to rewrite and is
     * returned unchanged.
     */
    @Override public Timeline getCurrentTimeline() {
        Timeline original = super.getCurrentTimeline();
        if (!fullTimeline() || original.isEmpty()) return original;
        long durationUs = position.durationMs() * 1000L;
        return new ForwardingTimeline(original) {
            @Override public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
                super.getWindow(windowIndex, window, defaultPositionProjectionUs);
                window.durationUs = durationUs;
                window.defaultPositionUs = 0;
                window.positionInFirstPeriodUs = 0;
                window.isSeekable = true;
                window.isDynamic = false;
                window.liveConfiguration = null;
                return window;
            }

            @Override public Period getPeriod(int periodIndex, Period period, boolean setIds) {
                super.getPeriod(periodIndex, period, setIds);
                period.durationUs = durationUs;
                period.positionInWindowUs = 0;
                return period;
            }
        };
    }

    @Override public Commands getAvailableCommands() {
        Commands commands = super.getAvailableCommands();
        if (!fullTimeline()) return commands;
        // Expose seeking on the full timeline while keeping every other
        // command published by the wrapped player.
        return commands.buildUpon()
                .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_BACK)
                .add(Player.COMMAND_SEEK_FORWARD)
                .build();
    }

    /**
     * This answers from getAvailableCommands so that the added seek commands are reported the same
     * way in both places.
     */
    @Override public boolean isCommandAvailable(int command) {
        return getAvailableCommands().contains(command);
    }

    @Override public void seekTo(long positionMs) {
        if (fullTimeline()) {
            // An unset position means the start; any other value is clamped to 0..duration before
            // Position.seek gets it, so -5000 becomes 0.
            long target = positionMs == C.TIME_UNSET ? 0 : Math.max(0, Math.min(getDuration(), positionMs));
            position.seek(target);
            return;
        }
        super.seekTo(positionMs);
    }

    @Override public void seekTo(int mediaItemIndex, long positionMs) {
        // Only the current item lies on the full timeline; a seek to any other index goes to the
        // wrapped player.
        if (fullTimeline() && mediaItemIndex == getCurrentMediaItemIndex()) {
            seekTo(positionMs);
            return;
        }
        super.seekTo(mediaItemIndex, positionMs);
    }

    @Override public void seekBack() {
        if (fullTimeline()) {
            // Going through seekTo applies its clamp, so seeking back by 10000 from 4000 lands at
            // 0.
            seekTo(getCurrentPosition() - getSeekBackIncrement());
            return;
        }
        super.seekBack();
    }

    @Override public void seekForward() {
        if (fullTimeline()) {
            seekTo(getCurrentPosition() + getSeekForwardIncrement());
            return;
        }
        super.seekForward();
    }

    @Override public void seekToDefaultPosition() {
        if (fullTimeline()) {
            seekTo(0);
            return;
        }
        super.seekToDefaultPosition();
    }

    @Override public void seekToDefaultPosition(int mediaItemIndex) {
        if (fullTimeline() && mediaItemIndex == getCurrentMediaItemIndex()) {
            seekTo(0);
            return;
        }
        super.seekToDefaultPosition(mediaItemIndex);
    }
}
