/*
 * LinearLayout that turns drawing on only so that its first onDraw can read the hardware canvas's
 * maximum bitmap size into TextureSizeLimits.
 */
package com.syribex.ben.atik;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout
  extends LinearLayout
{
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // A LinearLayout with no background skips onDraw, so drawing is enabled explicitly.
    setWillNotDraw(false);
  }
  
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }
  
  // Records the hardware canvas limits on the first draw, then stops drawing.
  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // A software canvas, or an API level below 14, leaves the stored limits unchanged.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (canvas.isHardwareAccelerated())) {
      TextureSizeLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
      TextureSizeLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
    }
    setWillNotDraw(true);
  }
}
