package com.mivorio.dev722938.app819171;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // This prefers full 32-bit ARGB decoding for images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
