package com.welvevex.newalbum;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Specify in Glide config to prefer ARGB_8888 config for all images
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 stores four bytes per pixel, twice RGB_565, trading memory for colour depth.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
