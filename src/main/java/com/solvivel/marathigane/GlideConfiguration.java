package com.solvivel.marathigane;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images at four bytes per pixel, twice the memory of RGB_565, in exchange for
        // full colour.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
