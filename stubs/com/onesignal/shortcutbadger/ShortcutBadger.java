// Stand-in for the ShortcutBadger copy bundled with OneSignal 3.x, which no registry serves.
package com.onesignal.shortcutbadger;

import android.content.Context;

/**
 * Launchers take the badge count from the app's notifications here, so clearing the badge leaves
 * nothing to do.
 */
public final class ShortcutBadger {
    public static boolean removeCount(Context context) {
        return true;
    }
}
