/*
 * Handles a tap on the settings log send button. It disables the button and relabels it as sent,
 * then starts the log upload with a new result handler. It also schedules the button to be
 * re-enabled ten seconds later.
 */
package jp.co.welnono.ulizaplayer;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

class LogSendClickListener implements View.OnClickListener {
    final SettingsFragment fragment;
    final Button button;
    LogSendClickListener(SettingsFragment fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }
    @Override
    public void onClick(View v) {
        Log.enter(SettingsFragment.TAG, "onClick", "");
        button.setEnabled(false);
        button.setText("送信済み");

        // The handler is stored on the fragment before the upload starts, so the upload result
        // reaches this handler, which writes it onto the same button.
        fragment.mHandler = new LogSendResultHandler(this);

        // ログ送信を行い、結果は mHandler経由で通知
        Log.sendLog(fragment.getActivity().getApplicationContext(), RemoteEnv.getLogUploadUrl(), fragment.mHandler);

        // 10秒後にボタンを有効化する
        new Handler().postDelayed(new ButtonReenableRunnable(this), 10000);
    }

}
