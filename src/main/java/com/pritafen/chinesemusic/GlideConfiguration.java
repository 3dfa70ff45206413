package com.pritafen.chinesemusic;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide image loader configuration.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * PREFER_ARGB_8888 keeps full colour and alpha at four bytes per pixel.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);// decode images in the ARGB_8888 format
    }

    /**
     * The app has no components of its own to register.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
