package com.meldetec.suaraburungkakatuaoffline;

/**
 * Hands on the app's styleable attribute arrays.
 */
public final class StyleableResources {
    private StyleableResources() {
    }

    public static final class Styleable {
        /** adjust (flags), ancestorId (reference), widthRatio (float), heightRatio (float). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
