/*
 * Merges the connection statistics reported by two sources, one named ffmpeg and one vlc, into a
 * single SpectatorConnectionStats, and formats bit rates as megabit strings. All three
 * sumConnectionStats overloads combine the two sources the same way. A missing source is replaced
 * by a freshly constructed ConnectionStats, counters are added together, and the last-packet
 * timestamp takes the later of the two. The longer overloads also copy caller-supplied queue and
 * player buffer figures unchanged onto the result, and each overload stamps the result with the
 * given connection method.
 */
package com.zentebex.evo.android.playersdk.player.util;

import com.zentebex.evo.android.coresdk.ConnectionMethod;
import com.zentebex.evo.android.coresdk.ConnectionStats;
import com.zentebex.evo.android.playersdk.player.connection.stats.SpectatorConnectionStats;

import java.util.Locale;

public final class StatsUtil {

    /**
     * Combines only the two sources' counters and the connection method; queue size and buffer
     * fields are not set here.
     */
    public static SpectatorConnectionStats sumConnectionStats(ConnectionStats ffmpegStats,
                                                              ConnectionStats vlcStats,
                                                              ConnectionMethod method) {
        // Substituting a fresh object lets either or both sources be null without a null check at
        // each getter below.
        if (vlcStats == null) {
            vlcStats = new ConnectionStats();
        }
        if (ffmpegStats == null) {
            ffmpegStats = new ConnectionStats();
        }

        // Rates and counters are added, so the result covers traffic across both sources; e.g.
        // 1,500,000 and 500,000 bits per second give 2,000,000.
        long bitsPerSecond = ffmpegStats.getBitsPerSecond() + vlcStats.getBitsPerSecond();
        long bytesReceived = ffmpegStats.getBytesReceived() + vlcStats.getBytesReceived();
        long packetsReceived = ffmpegStats.getPacketsReceived() + vlcStats.getPacketsReceived();
        long packetsLost = ffmpegStats.getPacketsLost() + vlcStats.getPacketsLost();
        long connectionErrors = ffmpegStats.getConnectionErrors() + vlcStats.getConnectionErrors();
        // The later timestamp wins rather than a sum: with 1000 from ffmpeg and 1500 from vlc the
        // result is 1500, and on a tie the vlc value is taken, which is the same number.
        long lastPacketReceived = ffmpegStats.getLastPacketReceivedTimestamp() >
                vlcStats.getLastPacketReceivedTimestamp()
                    ? ffmpegStats.getLastPacketReceivedTimestamp()
                    : vlcStats.getLastPacketReceivedTimestamp();

        SpectatorConnectionStats result = new SpectatorConnectionStats();

        result.setBitsPerSecond(bitsPerSecond);
        result.setBytesReceived(bytesReceived);
        result.setPacketsReceived(packetsReceived);
        result.setPacketsLost(packetsLost);
        result.setConnectionErrors(connectionErrors);
        result.setLastPacketReceivedTimestamp(lastPacketReceived);
        result.setConnectionMethod(method);

        return result;
    }

    /**
     * Same merge as the three-argument overload, plus the caller's queue size in milliseconds,
     * which is not derived from either source.
     */
    public static SpectatorConnectionStats sumConnectionStats(ConnectionStats ffmpegStats,
                                                              ConnectionStats vlcStats,
                                                              ConnectionMethod method,
                                                              long queueSizeMs) {
        if (vlcStats == null) {
            vlcStats = new ConnectionStats();
        }
        if (ffmpegStats == null) {
            ffmpegStats = new ConnectionStats();
        }

        long bitsPerSecond = ffmpegStats.getBitsPerSecond() + vlcStats.getBitsPerSecond();
        long bytesReceived = ffmpegStats.getBytesReceived() + vlcStats.getBytesReceived();
        long packetsReceived = ffmpegStats.getPacketsReceived() + vlcStats.getPacketsReceived();
        long packetsLost = ffmpegStats.getPacketsLost() + vlcStats.getPacketsLost();
        long connectionErrors = ffmpegStats.getConnectionErrors() + vlcStats.getConnectionErrors();
        long lastPacketReceived = ffmpegStats.getLastPacketReceivedTimestamp() >
                vlcStats.getLastPacketReceivedTimestamp()
                    ? ffmpegStats.getLastPacketReceivedTimestamp()
                    : vlcStats.getLastPacketReceivedTimestamp();

        // A new result object is built on every call, so no earlier snapshot is changed.
        SpectatorConnectionStats result = new SpectatorConnectionStats();

        result.setBitsPerSecond(bitsPerSecond);
        result.setBytesReceived(bytesReceived);
        result.setPacketsReceived(packetsReceived);
        result.setPacketsLost(packetsLost);
        result.setConnectionErrors(connectionErrors);
        result.setLastPacketReceivedTimestamp(lastPacketReceived);
        result.setQueueSizeMs(queueSizeMs);
        result.setConnectionMethod(method);

        return result;
    }

    /**
     * Besides the counter merge, copies buffer, cache, frame-rate, position, seek and drop-rate
     * figures onto the result exactly as passed, with no summing or range checks.
     */
    public static SpectatorConnectionStats sumConnectionStats(ConnectionStats ffmpegStats,
                                                              ConnectionStats vlcStats,
                                                              ConnectionMethod method,
                                                              long queueSizeMs,
                                                              long asyncStatisticBufBackwards,
                                                              long asyncStatisticBufCapacity,
                                                              long asyncStatisticBufForwards,
                                                              long audioCachedBytes,
                                                              long videoCachedPackets,
                                                              long videoCachedBytes,
                                                              long videoCachedDuration,
                                                              float videoDecodeFramesPerSecond,
                                                              float videoOutputFramesPerSecond,
                                                              long currentPosition,
                                                              long seekLoadDuration,
                                                              float dropFrameRate) {

        if (vlcStats == null) {
            vlcStats = new ConnectionStats();
        }
        if (ffmpegStats == null) {
            ffmpegStats = new ConnectionStats();
        }

        long bitsPerSecond = ffmpegStats.getBitsPerSecond() + vlcStats.getBitsPerSecond();
        long bytesReceived = ffmpegStats.getBytesReceived() + vlcStats.getBytesReceived();
        long packetsReceived = ffmpegStats.getPacketsReceived() + vlcStats.getPacketsReceived();
        long packetsLost = ffmpegStats.getPacketsLost() + vlcStats.getPacketsLost();
        long connectionErrors = ffmpegStats.getConnectionErrors() + vlcStats.getConnectionErrors();
        long lastPacketReceived = ffmpegStats.getLastPacketReceivedTimestamp() >
                vlcStats.getLastPacketReceivedTimestamp()
                    ? ffmpegStats.getLastPacketReceivedTimestamp()
                    : vlcStats.getLastPacketReceivedTimestamp();

        SpectatorConnectionStats result = new SpectatorConnectionStats();

        result.setBitsPerSecond(bitsPerSecond);
        result.setBytesReceived(bytesReceived);
        result.setPacketsReceived(packetsReceived);
        result.setPacketsLost(packetsLost);
        result.setConnectionErrors(connectionErrors);
        result.setLastPacketReceivedTimestamp(lastPacketReceived);
        // The setter order differs from the parameter order (video bytes before packets), but each
        // value still goes to its own setter.
        result.setQueueSizeMs(queueSizeMs);
        result.setAsyncStatisticBufBackwards(asyncStatisticBufBackwards);
        result.setAsyncStatisticBufCapacity(asyncStatisticBufCapacity);
        result.setAsyncStatisticBufForwards(asyncStatisticBufForwards);
        result.setAudioCachedBytes(audioCachedBytes);
        result.setVideoCachedBytes(videoCachedBytes);
        result.setVideoCachedPackets(videoCachedPackets);
        result.setVideoCachedDuration(videoCachedDuration);
        result.setVideoDecodeFramesPerSecond(videoDecodeFramesPerSecond);
        result.setVideoOutputFramesPerSecond(videoOutputFramesPerSecond);
        result.setCurrentPosition(currentPosition);
        result.setSeekLoadDuration(seekLoadDuration);
        result.setDropFrameRate(dropFrameRate);
        result.setConnectionMethod(method);

        return result;
    }

    /**
     * Converts to decimal megabits by dividing by 1,000,000 and keeps one decimal place; e.g.
     * 2,540,000 gives "2.5 Mb/s" and 49,999 gives "0.0 Mb/s".
     */
    public static String getFormattedSpeed(long bitsPerSecond) {
        // Zero and negative rates short-circuit to "0 Mb/s", without the decimal place the
        // formatted branch produces.
        if (bitsPerSecond <= 0) {
            return "0 Mb/s";
        } else {
            // Locale.US fixes the decimal separator as a dot regardless of the device language.
            return String.format(Locale.US, "%.1f Mb/s", (bitsPerSecond / 1000.0 / 1000.0));
        }
    }
}
