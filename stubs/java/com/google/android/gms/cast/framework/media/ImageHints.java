/*
 * Stand-in for the Google Cast framework (a device): what an image is picked for.
 */
package com.google.android.gms.cast.framework.media;

public class ImageHints {
    private final int mType;
    private final int mWidthInPixels;
    private final int mHeightInPixels;

    public ImageHints(int type, int widthInPixels, int heightInPixels) {
        mType = type;
        mWidthInPixels = widthInPixels;
        mHeightInPixels = heightInPixels;
    }

    public int getType() {
        return mType;
    }
}
