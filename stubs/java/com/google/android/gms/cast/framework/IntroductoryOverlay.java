/*
 * Stand-in for the Google Cast framework (a device): the overlay that introduces the Cast button,
 * shown here as a plain dialog with the title and the button text.
 */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;

/**
 * Shows a one-button dialog unless the activity is finishing, or setSingleTime was called and the
 * preference flag is already set; each show sets that flag, and dismissing the dialog calls the
 * listener.
 */
public class IntroductoryOverlay {
    private static final String PREF_SHOWN = "googlecast-introOverlayShown";

    private final Builder mBuilder;

    private IntroductoryOverlay(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        Activity activity = mBuilder.mActivity;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        if (activity.isFinishing() || (mBuilder.mSingleTime && sp.getBoolean(PREF_SHOWN, false))) {
            return;
        }
        sp.edit().putBoolean(PREF_SHOWN, true).apply();
        new AlertDialog.Builder(activity)
                .setMessage(mBuilder.mTitleText)
                .setPositiveButton(mBuilder.mButtonText, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mBuilder.mListener != null) {
                            mBuilder.mListener.onOverlayDismissed();
                        }
                    }
                })
                .show();
    }

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    public static class Builder {
        private final Activity mActivity;
        private int mTitleText;
        private int mButtonText;
        private boolean mSingleTime;
        private OnOverlayDismissedListener mListener;

        /**
         * The menu item is ignored here, while the framework's overlay highlights that item's
         * view.
         */
        public Builder(Activity activity, MenuItem menuItem) {
            mActivity = activity;
        }

        /** The colour of the overlay, a colour resource; the plain dialog has its own. */
        public Builder setOverlayColor(int colorResId) {
            return this;
        }

        public Builder setTitleText(int stringResId) {
            mTitleText = stringResId;
            return this;
        }

        public Builder setButtonText(int stringResId) {
            mButtonText = stringResId;
            return this;
        }

        public Builder setSingleTime() {
            mSingleTime = true;
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            mListener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }
    }
}
