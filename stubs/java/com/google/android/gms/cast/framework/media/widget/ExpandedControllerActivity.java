/*
 * Stand-in for the Google Cast framework (a device): the expanded controller screen of the remote
 * player. Its layout is res/layout/cast_expanded_controller_activity.xml (the framework's own
 * ids: background image, start/end time, seek bar, four button slots).
 */
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

public class ExpandedControllerActivity extends AppCompatActivity {
    private UIMediaController mUIMediaController;
    private final ImageView[] mButtons = new ImageView[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("cast_expanded_controller_activity", "layout", getPackageName()));
        for (int i = 0; i < mButtons.length; i++) {
            mButtons[i] = (ImageView) findViewById(getResources().getIdentifier("cast_button_" + i, "id", getPackageName()));
        }
        mUIMediaController = new UIMediaController(this);
    }

    public UIMediaController getUIMediaController() {
        return mUIMediaController;
    }

    public final ImageView getButtonImageViewAt(int slotIndex) {
        return mButtons[slotIndex];
    }

    @Override
    protected void onDestroy() {
        mUIMediaController.dispose();
        super.onDestroy();
    }
}
