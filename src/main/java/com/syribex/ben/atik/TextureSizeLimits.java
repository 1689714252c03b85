/*
 * Keeps the limits as static fields that any code in the process can read; the private constructor
 * blocks instances.
 */
package com.syribex.ben.atik;

/**
 * The largest bitmap a hardware canvas draws, recorded by MaxTextureSizeLinearLayout; 0 until a
 * hardware canvas has been seen.
 */
public final class TextureSizeLimits {

    public static int maxBitmapWidth;
    public static int maxBitmapHeight;

    private TextureSizeLimits() {
    }
}
