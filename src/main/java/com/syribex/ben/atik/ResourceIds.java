package com.syribex.ben.atik;

/**
 * Resource ids the views read, gathered so library-style code names them in one place.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /**
         * Indices 0..3: fit flags, parent id, width ratio, height ratio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
