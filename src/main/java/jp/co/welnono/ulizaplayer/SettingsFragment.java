/*
 * Shows the settings screen from the preferences XML and adds a log send button below the list.
 * When downloads are allowed, any content row not in download status 3 disables the whole screen
 * and shows a notice dialog. The dialog callbacks are keyed by tag, and only a positive answer on
 * the restore dialog acts. That answer clears all preferences except the HLS key and IV, reapplies
 * the XML defaults and rebuilds the screen. The mHandler field is set by the log send listener
 * when it starts an upload.
 */
package jp.co.welnono.ulizaplayer;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import jp.co.welnono.ulizaplayer.android.support.v4.preference.PreferenceFragment;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * 設定画面フラグメント
 */
public class SettingsFragment extends PreferenceFragment implements AlertDialogFragment.Listener {
    /**
     * Log tag shared with the log send listener and the re-enable runnable.
     */
    static final String TAG = SettingsFragment.class.getSimpleName();

    private static final String SETTING_CONFIRM_RESTORE = "_settings_confirm_restore";
    private static final String SETTING_ALERT_DONWLOADING = "_setting_alert_downloading";

    /**
     * Content provider selection that matches every row whose download_status is anything other
     * than 3; a single match counts as a download in progress.
     */
    private static final String SELECTION_OF_STATUS_DOWNLOADING = "( NOT download_status=3)";

    /**
     * Result handler for the latest log upload, replaced on each tap of the log send button.
     */
    Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
        // Preferences are loaded here, before any view exists, so findPreference in init can find
        // its items.
        init();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.enter(TAG, "onViewCreated", "");
        super.onViewCreated(view, savedInstanceState);
        // The footer needs the inflated ListView, so it is added here rather than in onCreate.
        setupSubmitButton((ViewGroup) view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "");
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The download check applies only when downloads are possible; in streaming-only mode the
        // screen is left enabled.
        if (!RemoteEnv.isStreamingOnly()) {
            // 端末にダウンロード中のコンテンツが存在するかチェック
            Cursor c = null;
            try {
                c = getActivity().getContentResolver().query(
                        PlayerContract.getContentUri(getContext()), null, SELECTION_OF_STATUS_DOWNLOADING, null, null);
                // moveToFirst is true only when at least one row matches, so an empty or null
                // cursor keeps the screen enabled.
                if (c != null && c.moveToFirst()) {// ダウンロードと更新中のコンテンツがあり
                    Log.v(TAG, "AlartDownloading: count=" + c.getCount());
                    // The screen stays disabled after the dialog is dismissed, because the
                    // positive and negative callbacks do nothing for this tag.
                    getPreferenceScreen().setEnabled(false);

                    String message = getString(R.string.dlg_settings_alert_downloading);
                    String positiveText = getString(android.R.string.ok);
                    AlertDialogFragment.show(
                            getChildFragmentManager(),
                            SETTING_ALERT_DONWLOADING,
                            "",
                            message,
                            positiveText,
                            null,
                            null);
                } else {
                    getPreferenceScreen().setEnabled(true);
                }
            } finally {
                // The finally block closes the cursor even when the query or the dialog throws.
                if (c != null) c.close();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.enter(TAG, "onCreateOptionsMenu", "");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.enter(TAG, "onPrepareOptionsMenu", "");
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();
    }

    /**
     * デフォルト設定復元ボタンタップ時のコールバック
     */
    private boolean onPreferenceClickRestoreDefaultSettings(Preference preference) {
        String message = getString(R.string.dlg_settings_confirm_restore);
        String positiveText = getString(android.R.string.ok);
        String negativeText = getString(android.R.string.cancel);
        AlertDialogFragment.show(
                this.getChildFragmentManager(),
                SETTING_CONFIRM_RESTORE,
                "",
                message,
                positiveText,
                negativeText,
                null);
        return true;
    }

    /**
     * 設定をデフォルト値復元処理
     */
    private void restoreDefaultSettings() {
        // The key and IV are read before clearing, because clear removes every entry in the
        // default preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefEncryptionKey = getString(R.string.pref_key_hls_Key_Encryption_Key);
        String EncryptionKey = sp.getString(prefEncryptionKey, null);
        String prefEncryptionIv = getString(R.string.pref_key_hls_Key_Encryption_IV);
        String EncryptionIv = sp.getString(prefEncryptionIv, null);

        SharedPreferences.Editor editor = sp.edit();
        // The clear and the later puts are written together by one apply, so the store never holds
        // a state with the key present but the IV missing.
        editor.clear();

        // Key/IV は復元
        if (EncryptionKey != null && EncryptionIv != null) {
            // The key and IV are restored only as a pair; if either was missing, both are dropped.
            editor.putString(prefEncryptionKey, EncryptionKey);
            editor.putString(prefEncryptionIv, EncryptionIv);
        }

        // apply writes asynchronously, but the in-memory preferences are updated at once, so
        // setDefaultValues below sees the cleared store and fills every key from the XML.
        editor.apply();

        // 設定のデフォルト値をセットする
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);

        // Without a rebuild, the visible preferences would keep showing their pre-restore values.
        reloadPref(); // 画面再設定

        Log.v(TAG, "Restored default-settings");
    }

    /**
     * 初期処理
     */
    private void init() {
        // addPreferencesFromResource adds to the current screen, so callers must make sure the
        // screen is empty; reloadPref does this before calling init again.
        addPreferencesFromResource(R.xml.preferences);

        Preference prefRestore = findPreference(getString(R.string.pref_key_restore_default_settings));
        prefRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.enter(TAG, "onPreferenceClick", "");
                return onPreferenceClickRestoreDefaultSettings(preference);
            }
        });

        // バックグラウンド再生表示/非表示切り替え
        PreferenceCategory prefBackgroundPlaybackCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_allow_background_playback_Category));
        // The whole background playback category is removed, not just disabled, when RemoteEnv
        // says the switch should not be shown.
        if (!RemoteEnv.isShowBGPlaybackSwitch(getActivity())) {
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(prefBackgroundPlaybackCategory);
        }

        // バージョン
        String versionCode = ResourceUtils.getString(getActivity(), "ulizaplayer.app.VERSION_CODE");
        String versionName = ResourceUtils.getString(getActivity(), "ulizaplayer.app.VERSION_NAME");
        // If either resource value is missing or empty, both are replaced by the fixed fallback
        // pair, so the title never mixes a real name with a fallback code.
        if (TextUtils.isEmpty(versionCode) || TextUtils.isEmpty(versionName)) {
            versionCode = String.valueOf(211100);
            versionName = "2.11.1";
        }

        Preference prefVersion = findPreference(getString(R.string.pref_key_version_display));
        // The format resource takes the name first and the code second.
        prefVersion.setTitle(getString(R.string.pref_version_display, versionName, versionCode));
    }

    /**
     * Preference再読込
     */
    private void reloadPref() {
        // Removing everything first keeps init from adding a second copy of every preference.
        if (getPreferenceScreen() != null && getPreferenceScreen().getPreferenceCount() > 0) {
            getPreferenceScreen().removeAll();
        }
        init();
    }

    /**
     * 詳細設定画面用のsubmit
     */
    private void setupSubmitButton(ViewGroup view) {
        Log.enter(TAG, "setupSubmitButton", "");
        // The log send button, below the settings list.
        Button button = new Button(getActivity());
        button.setText(R.string.settings_log_send);
        // The listener gets the button so the result handler and the re-enable runnable can change
        // the same view.
        button.setOnClickListener(new LogSendClickListener(this, button));
        ((ListView) view.findViewById(android.R.id.list)).addFooterView(button);
    }

    @Override
    public void onPositiveClick(String tag, Bundle extParams) {
        Log.enter(TAG, "onPositiveClick");

        // A null tag is ignored because switch on a null String would throw.
        if (tag == null) return;

        switch (tag) {
            case SETTING_CONFIRM_RESTORE:
                restoreDefaultSettings();
                break;
            // The downloading notice only informs the user, so OK does nothing and the screen
            // stays disabled.
            case SETTING_ALERT_DONWLOADING:
            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(String tag, Bundle extParams) {
        Log.enter(TAG, "onNegativeClick");

        if (tag == null) return;

        switch (tag) {
            case SETTING_ALERT_DONWLOADING:
            case SETTING_CONFIRM_RESTORE:
            default:
                break;
        }
    }

    @Override
    public void onCancel(String tag, Bundle extParams) {
    }

}
