package com.briderex.android.ar;

/**
 * The shootout screen with the same views as ARShootoutActivity, bound by
 * ARShootoutActivityOnlyBullet_ViewBinding.
 */
public class ARShootoutActivityOnlyBullet extends ARShootoutActivity {
}
