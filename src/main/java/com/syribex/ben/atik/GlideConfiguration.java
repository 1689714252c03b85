/*
 * Glide module that makes image decoding prefer full 32-bit ARGB_8888 bitmaps instead of a
 * lower-quality default.
 */
package com.syribex.ben.atik;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration
  implements GlideModule
{
  @Override
  public final void applyOptions(Context context, GlideBuilder builder)
  {
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public final void registerComponents(Context context, Glide glide)
  {
  }
}
