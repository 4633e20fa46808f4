package com.torsazo.companion;

import android.content.Context;

import com.bumptech.glide.load.DecodeFormat;

import companion.misc.ConfigModule;
import companion.misc.ImageLoader2;
import companion.misc.OptionsBuilder;

public class GlideConfiguration implements ConfigModule {

    @Override
    public void applyOptions(Context context, OptionsBuilder optionsBuilder) {
        // Asks for 32-bit ARGB decoding, which costs more memory per pixel than RGB_565.
        optionsBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override public void registerComponents(Context context, ImageLoader2 imageLoader2) {

    }
}
