/*
 * Re-exports the generated R.styleable array for AspectRatioImageView through a holder class, so
 * callers can read its attributes by the indexes listed.
 */
package com.brametix.ringtonesmobilelegends;

/** Styleable attribute arrays of the app's custom views. */
public final class ViewAttrs {
    private ViewAttrs() {
    }

    public static final class AttrStyleables {
        /** Index 0 mode, 1 height ratio, 2 reference view id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AttrStyleables() {
        }
    }
}
