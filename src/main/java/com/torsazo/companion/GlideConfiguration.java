/*
 * Configures Glide to prefer the ARGB_8888 decode format for loaded images and registers no extra
 * components.
 */
package com.torsazo.companion;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder optionsBuilder) {
        optionsBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no components are added to the loader.
     */
    @Override public void registerComponents(Context context, Glide imageLoader2) {

    }
}
