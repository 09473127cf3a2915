/*
 * Static helpers that each log one custom analytics event through Answers, tagged with the member
 * ID read from AppSettings at the moment of the call. The only shared state is lastTimestamp,
 * which StartWatch sets and ExitWatch reads, so a watch duration is measured only when StartWatch
 * runs before ExitWatch.
 */
package com.briderex.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.briderex.android.bonnbaskets.AppSettings;
import com.briderex.android.bonnbaskets.MainActivity;

public class Stats {

    /**
     * Held statically, so it tracks only one watch session at a time; a second StartWatch
     * overwrites the first start.
     */
    private static long lastTimestamp;

    /**
     * The type attribute comes from gameType's statistic name, so all game modes share one event
     * name and differ only by that attribute.
     */
    public static void StartGameEvent(MainActivity.GameType gameType) {
        Answers.getInstance().logCustom(new CustomEvent("Game Activity")
                .putCustomAttribute("member_id", AppSettings.getMemberID())
                .putCustomAttribute("type", gameType.getStatisticName()));
    }

    public static void StartWatch(long timestamp) {
        lastTimestamp = timestamp;
        Answers.getInstance().logCustom(new CustomEvent("Watch Started")
                .putCustomAttribute("member_id", AppSettings.getMemberID()));
    }

    /**
     * The duration is timestamp minus the last start, in whatever unit callers pass: a start of
     * 1000 and an exit of 61000 give 60000. Without an earlier StartWatch the start is 0, so the
     * duration equals the exit timestamp.
     */
    public static void ExitWatch(long timestamp) {
        Answers.getInstance().logCustom(new CustomEvent("Watch Ended")
                .putCustomAttribute("member_id", AppSettings.getMemberID())
                .putCustomAttribute("duration", timestamp - lastTimestamp));
    }


    public static void StartNav() {
        Answers.getInstance().logCustom(new CustomEvent("Navigation Map")
                .putCustomAttribute("member_id", AppSettings.getMemberID()));
    }


    public static void StartNews() {
        Answers.getInstance().logCustom(new CustomEvent("News Web")
                .putCustomAttribute("member_id", AppSettings.getMemberID()));
    }

    /**
     * combo is logged unchanged as the score attribute.
     */
    public static void ShootoutResult(int combo) {
        Answers.getInstance().logCustom(new CustomEvent("Result Shootout AR")
                .putCustomAttribute("member_id", AppSettings.getMemberID())
                .putCustomAttribute("score", combo));
    }

    // Its own event name, so that cones results are told apart from shootout results.
    public static void ConesResult(int combo) {
        Answers.getInstance().logCustom(new CustomEvent("Result Cones AR")
                .putCustomAttribute("member_id", AppSettings.getMemberID())
                .putCustomAttribute("score", combo));
    }

    public static void FacebookSignIn() {
        Answers.getInstance().logCustom(new CustomEvent("Signed In Facebook")
                .putCustomAttribute("member_id", AppSettings.getMemberID()));
    }

    public static void FacebookShare() {
        Answers.getInstance().logCustom(new CustomEvent("Shared Victory Facebook")
                .putCustomAttribute("member_id", AppSettings.getMemberID()));
    }

    public static void BluetoothError() {
        Answers.getInstance().logCustom(new CustomEvent("Bluetooth Error")
                .putCustomAttribute("member_id", AppSettings.getMemberID()));
    }

}
