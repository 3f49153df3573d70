/*
 * Fades the children of an expandable list group in when it opens and out when it closes. An
 * expand opens the group at once and then animates. A collapse animates first and closes the group
 * only when the animation ends. The view and its AnimatedExpandableListAdapter share two values,
 * animatingGroup and alpha: the view writes them through setAnimation on every animation step, and
 * getChildView reads them to set each child's alpha. The group's callback gets startAnimation with
 * ANIMATION, then intervalAnimation on each frame, then stopAnimation with OPEN or CLOSE. When the
 * adapter is not an AnimatedExpandableListAdapter, the WithAnimation methods fall back to a plain
 * expand or collapse.
 */
package com.quarerix.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups open and close with an animation: the group's children fade in
 * after an expand and fade out before a collapse. The adapter's callbacks hear the start
 * (ANIMATION), each step and the end (OPEN or CLOSE) of each animation.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Default length of one fade, in milliseconds, because ValueAnimator.setDuration takes
     * milliseconds.
     */
    private static final int DEFAULT_ANIMATION_DURATION = 300;

    /**
     * Read when each animation starts, so changing it affects only animations started later.
     */
    private int animationDuration = DEFAULT_ANIMATION_DURATION;
    /**
     * Null unless the adapter passed to setAdapter is an AnimatedExpandableListAdapter; the
     * WithAnimation methods check it before animating.
     */
    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter is kept as its animated type so that animate can call setAnimation and fetch
        // the group callbacks.
        this.adapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    /**
     * The group is expanded before the animation so its children exist to fade in. The method
     * returns whatever expandGroup returned, whether or not an animation follows.
     */
    public boolean expandGroupWithAnimation(int groupPos) {
        boolean expanded = expandGroup(groupPos);
        if (adapter != null) {
            animate(groupPos, true, adapter.getExpandableListExpandCallback(groupPos));
        }
        return expanded;
    }

    /**
     * The real collapse waits for the end of the fade so the children stay on screen while their
     * alpha falls. When animating, this returns true at once, before the group has closed.
     */
    public boolean collapseGroupWithAnimation(int groupPos) {
        if (adapter == null) {
            return collapseGroup(groupPos);
        }
        animate(groupPos, false, adapter.getExpandableListCollapseCallback(groupPos));
        return true;
    }

    /**
     * Only one group is tracked in the adapter, so a second animation started meanwhile overwrites
     * animatingGroup. Example with 300 ms: halfway through, the fraction is 0.5, giving alpha 0.5
     * either way; a quarter through, an expand gives 0.25 and a collapse gives 0.75.
     */
    private void animate(final int groupPos, final boolean expand, final ExpandableListCallback callback) {
        // The starting alpha is set before the start callback and the first frame, so children are
        // drawn transparent at the start of an expand and opaque at the start of a collapse.
        adapter.setAnimation(groupPos, expand ? 0f : 1f);
        callback.startAnimation(ExpandableListCallback.ExpandableState.ANIMATION, groupPos);
        // The animator always runs from 0 to 1; the direction is applied when the fraction is
        // turned into an alpha below.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                adapter.setAnimation(groupPos, expand ? fraction : 1f - fraction);
                callback.intervalAnimation(fraction, AnimatedExpandableListView.this, groupPos);
                // Rebinds the visible rows so getChildView applies the new alpha.
                invalidateViews();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // -1 matches no group position, so after this every child is drawn fully opaque
                // again.
                adapter.setAnimation(-1, 1f);
                if (!expand) {
                    // Closing only now means the children have already faded to alpha 0 when they
                    // disappear.
                    collapseGroup(groupPos);
                }
                callback.stopAnimation(expand ? ExpandableListCallback.ExpandableState.OPEN
                        : ExpandableListCallback.ExpandableState.CLOSE, groupPos);
                invalidateViews();
            }
        });
        animator.start();
    }

    /**
     * Adapter of an AnimatedExpandableListView: subclasses give the real children, and the
     * callbacks for each group, which they keep in expandCallbackList and collapseCallbackList.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        protected SparseArray<ExpandableListCallback> expandCallbackList = new SparseArray<>();
        protected SparseArray<ExpandableListCallback> collapseCallbackList = new SparseArray<>();

        /**
         * Per-group state set by subclasses; groups never set read back as CLOSE.
         */
        private final SparseArray<ExpandableListCallback.ExpandableState> states = new SparseArray<>();
        /**
         * -1 while no animation runs, since group positions start at 0.
         */
        private int animatingGroup = -1;
        /**
         * Applied only to the children of animatingGroup; the children of every other group get 1.
         */
        private float alpha = 1f;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        protected abstract ExpandableListCallback getExpandableListExpandCallback(int groupPosition);

        protected abstract ExpandableListCallback getExpandableListCollapseCallback(int groupPosition);

        public void setExpandableState(int groupPosition, ExpandableListCallback.ExpandableState state) {
            states.put(groupPosition, state);
        }

        /**
         * CLOSE for a group that has not been opened.
         */
        public ExpandableListCallback.ExpandableState getExpandableState(int groupPosition) {
            return states.get(groupPosition, ExpandableListCallback.ExpandableState.CLOSE);
        }

        /**
         * Package-private, so only the list view drives the fade.
         */
        void setAnimation(int groupPosition, float alpha) {
            animatingGroup = groupPosition;
            this.alpha = alpha;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // setAlpha is called on the result, so getRealChildView must not return null.
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // Alpha is written on every bind, including 1 for other groups, because a recycled
            // convertView can still carry a faded alpha from an earlier animation.
            view.setAlpha(groupPosition == animatingGroup ? alpha : 1f);
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Final, so that subclasses supply counts only through getRealChildrenCount.
            return getRealChildrenCount(groupPosition);
        }
    }
}
