package com.syribex.ben.atik;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration
  implements a
{
  @Override
  public final void a(f_2 builder)
  {
    // Full 32-bit ARGB decoding keeps alpha and full colour precision.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
