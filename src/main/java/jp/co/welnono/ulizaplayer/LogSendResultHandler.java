/*
 * Receives the log upload result on the thread that created it. For messages whose what is 1234,
 * it shows the response string as the button's text.
 */
package jp.co.welnono.ulizaplayer;

import android.os.Handler;
import android.os.Message;

class LogSendResultHandler extends Handler {
    final LogSendClickListener listener;

    LogSendResultHandler(LogSendClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1234) {
            String resData = (String) msg.obj;
            listener.button.setText(resData);
        }
    }
}
