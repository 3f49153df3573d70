/*
 * Shows an app information screen: a three-row list of the app version, the space the app's data
 * uses, and the free space, each as a title/value pair. The list is built once in onCreate. A
 * custom ArrayAdapter inflates and styles each row from resource values. The rest of the class
 * repeats the account screen's footer handling: hidden mini player and download bars, started and
 * bound services, and broadcast handlers that toggle the bars. The services are unbound in
 * onPause.
 */
package jp.co.calnera.discplus.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.AppBaseActivity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

/**
 * Toolbar and list setup run in onCreate; the footer bars follow the base activity's service and
 * broadcast callbacks.
 */
public class AppInfoActivity extends AppBaseActivity {
    public static final String TAG = "AppInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigns the inherited screen code directly; no local constant hides it here.
        ACTIVITY_CODE = "02";
        setContentView(R.layout.activity_setting_app_info);

        if (!DeviceUtil.isSw600dp(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setHeadrNav();
        // The list values are captured once at creation. The capacity figures do not refresh while
        // the activity stays alive.
        setListView();

        miniPlayer = getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        initializeMiniPlayer(miniPlayer, this);
        // Both bars are inflated with no parent and then attached to the footer.
        miniDownload = getLayoutInflater().inflate(R.layout.mini_window_download_bar, null);

        LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
        footer.addView(miniPlayer);
        footer.addView(miniDownload);

        miniPlayer.setVisibility(View.GONE);
        miniDownload.setVisibility(View.GONE);

        startService(new Intent(AppInfoActivity.this, AudioPlayerService.class));
        startService(new Intent(AppInfoActivity.this, DownloadFileService.class));
        // Services are started before binding, so they stay running after onPause unbinds.
        doBindService();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Rechecked on each start because onPause always hides the download bar.
        if (isVisibleDownloading()) {
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }

    }

    @Override
    protected void receivedMusicPlayer(Context c, Intent intent) {
        updateMiniPlayerView(miniPlayer);

        // A missing extra counts as false and hides the player bar.
        boolean isVisible = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        if (isVisible) {
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadProgress(Context c, Intent intent) {
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // The bar is updated and shown only when both the broadcast flag and
        // isVisibleDownloading() are true.
        if (isVisible && isVisibleDownloading()) {
            updateMiniDownloadView(intent, miniDownload, AppInfoActivity.this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadComplete(Context c, Intent intent) {
        completeNotification(intent);
        miniDownload.setVisibility(View.GONE);
        setNotSleepDuringDownload();
    }

    @Override
    public void receivedDownloadReload(Context context, Intent intent) {
        // get value
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        if (isVisible && isVisibleDownloading()) {
            // A reload re-initializes the bar rather than applying progress from the intent.
            initializeMiniDownload(miniDownload, AppInfoActivity.this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadAlert(Context c, Intent intent) {
        receivedAlert(this, intent);
    }

    @Override
    public void receivedNotificationAlert(Context c, Intent intent) {
        showNotificationAlert(this, intent);
    }

    @Override
    protected void _polling2Service() {

    }

    public void setHeadrNav() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.base_tool_bar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);

        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // Set toolbar title
        mTitle.setText(getTextString(R.string.settings_app_info_detail_title_label));
        // Set title custom styles
        mTitle.setTextSize(Float.valueOf(getTextString(R.string.app_info_detail_title_size)).floatValue());
        mTitle.setTextColor(Color.parseColor(getTextString(R.color.app_info_detail_title_color)));

        mTitle.setTypeface(Typeface.create(getTextString(R.string.app_info_detail_title_family), Typeface.BOLD));

        // home button
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The back arrow just finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

    }

    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();

        doUnbindService();
        stopTimer();

        miniDownload.setVisibility(View.GONE);

    }

    @Override
    protected void _onServiceConnected() {
        // Once bound, the player bar is shown and refreshed only if the service reports a
        // playlist.
        boolean isVisible = mAudioPlayerService.isPlaylistAvailable();
        if (isVisible) {
            updateMiniPlayerView(miniPlayer);
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void _onDownloadServiceConnected() {
        // The download bar is set up only for a logged-in user with the display setting on. It
        // stays hidden until a broadcast shows it.
        if (CurrentUserHelper.getInstance().isLogin()) {
            UserService service = new UserService();
            if (service.isDisplayDownloadBar()) {
                initializeMiniDownload(miniDownload, AppInfoActivity.this);
                miniDownload.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds the three rows in a fixed order of version, data usage and free space. DeviceUtil
     * supplies each value as a string, and free space is queried without a context.
     */
    private void setListView() {
        ListView listView = (ListView) findViewById(R.id.settingAppInfoListView);
        List<AppInfoItem> viewList = new ArrayList<AppInfoItem>();
        viewList.add(new AppInfoItem(getTextString(R.string.app_info_version_label), DeviceUtil.getVersionName(this)));
        viewList.add(new AppInfoItem(getTextString(R.string.app_info_data_capacity_label),
                DeviceUtil.getUsingSpace(this)));
        viewList.add(new AppInfoItem(getTextString(R.string.app_info_free_capacity_label),
                DeviceUtil.getAvailableSpace()));
        // The resource id is 0 because getView is overridden and inflates its own row layout, so
        // ArrayAdapter's default view creation is never used.
        AppInfoItemAdapter adapter = new AppInfoItemAdapter(this, 0, viewList);
        listView.setAdapter(adapter);
    }

    /**
     * A title/value pair for one row, set only in the constructor. As a non-static inner class,
     * each instance holds a reference to the activity.
     */
    class AppInfoItem {
        private String title;
        private String value;

        public AppInfoItem(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }
    }

    public class AppInfoItemAdapter extends ArrayAdapter<AppInfoItem> {

        private LayoutInflater layoutInflater;
        private int TITLE_CHAR_LENGTH = 20;

        public AppInfoItemAdapter(Context c, int id, List<AppInfoItem> items) {
            super(c, id, items);
            // The inflater comes from the context passed in; here that is the activity itself.
            this.layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            // A recycled row view is reused when offered; otherwise a row is inflated into the
            // parent without being attached, as ListView requires.
            if (convertView != null) {
                view = convertView;
            } else {
                view = layoutInflater.inflate(R.layout.setting_app_info_list_item, parent, false);
            }
            // The item at this position supplies the title and value. Both must be non-null, or
            // getTitle and getValue fail.
            AppInfoItem item = getItem(position);

            TextView textView = (TextView) view.findViewById(R.id.setting_app_list_text);
            textView.setText(item.getTitle());
            // Styling is reapplied on every call, so recycled rows never keep stale appearance.
            // The size must parse as a float and the color as a parseColor string, or these calls
            // throw.
            textView.setTextSize(Float.valueOf(getTextString(R.string.app_text_size)).floatValue());
            textView.setTextColor(Color.parseColor(getTextString(R.color.app_text_color)));

            textView.setTypeface(Typeface.create(getTextString(R.string.app_text_family), Typeface.BOLD));

            TextView valueView = (TextView) view.findViewById(R.id.setting_app_list_value);
            // The value view uses the normal typeface while the title is bold, and it has its own
            // size and color resources.
            valueView.setText(item.getValue());
            valueView.setTextSize(Float.valueOf(getTextString(R.string.app_value_size)).floatValue());
            valueView.setTextColor(Color.parseColor(getTextString(R.color.app_value_color)));

            valueView.setTypeface(Typeface.create(getTextString(R.string.app_value_family), Typeface.NORMAL));

            return view;

        }

    }

}
