package jp.co.calnera.discplus;

import android.content.Context;
import android.util.AttributeSet;

import com.quarerix.widgets.AnimatedExpandableListView;

/**
 * Expandable list that takes the full height of its rows instead of scrolling, so that it can sit
 * inside a ScrollView with the rest of the screen.
 */
public class NonScrollExpandableListView extends AnimatedExpandableListView {

    public NonScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest height a MeasureSpec can carry, so every row is measured and laid out.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
