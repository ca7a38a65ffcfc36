/*
 * Turns millisecond and second counts into clock texts, and byte counts into localized short sizes
 * or kilobyte values for progress bars.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for playback positions, durations and download progress.
 */
public class TimeFormatter {

    /**
     * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatPosition(int a_millis) {
        // Integer division drops the milliseconds: 61999 gives 61 seconds, shown as "1:01".
        return formatDuration(a_millis / 1000);
    }

    /**
     * A length in seconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(int a_seconds) {
        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 125
        // seconds gives "2:05". Without hours, the minutes are not zero-padded.
        int hours = a_seconds / 3600;
        int minutes = (a_seconds / 60) % 60;
        int seconds = a_seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Fills a_format ("… %1$s of %2$s") with the two byte counts as short sizes.
     */
    public static String formatProgress(Context a_context, long a_bytes, long a_total, String a_format) {
        return String.format(a_format, Formatter.formatShortFileSize(a_context, a_bytes),
                Formatter.formatShortFileSize(a_context, a_total));
    }

    /**
     * Fills a_format ("… %1$s") with the byte count as a short size.
     */
    public static String formatProgress(Context a_context, long a_bytes, String a_format) {
        return String.format(a_format, Formatter.formatShortFileSize(a_context, a_bytes));
    }

    /**
     * A byte count in kilobytes, so that a progress bar's int range holds any file size.
     */
    public static int scaleForProgress(long a_bytes) {
        // Truncates toward zero: 3000000 bytes give 2929, and anything under 1024 bytes gives 0.
        return (int) (a_bytes / 1024);
    }
}
