/*
 * Registers an empty app Glide module, leaving Glide's default configuration unchanged.
 */
package com.briderex.android;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class BonnGlideModule extends AppGlideModule {
}
