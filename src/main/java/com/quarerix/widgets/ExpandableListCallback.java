/*
 * Callback for animated list rows: start and stop report a row's position and ExpandableState, and
 * intervalAnimation reports a float progress value with the view.
 */
package com.quarerix.widgets;

import android.view.View;

public interface ExpandableListCallback {
    void startAnimation(ExpandableState state, int position);
    void intervalAnimation(float percentage, View v, int position);
    void stopAnimation(ExpandableState state, int position);

    public static enum ExpandableState {
        OPEN,
        CLOSE,
        ANIMATION;
    }
}
