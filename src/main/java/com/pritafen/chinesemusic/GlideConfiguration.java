package com.pritafen.chinesemusic;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide image loader configuration.
 */
public class GlideConfiguration implements a {

    /**
     * PREFER_ARGB_8888 keeps full colour and alpha at four bytes per pixel.
     */
    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;// decode images in the ARGB_8888 format
    }

}
