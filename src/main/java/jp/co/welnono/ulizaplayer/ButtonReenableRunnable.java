/*
 * Re-enables the log send button held by the given listener; the listener posts it to run ten
 * seconds after a tap.
 */
package jp.co.welnono.ulizaplayer;

import jp.co.welnono.ulizaplayer.utility.Log;

class ButtonReenableRunnable implements Runnable {
    final LogSendClickListener listener;

    ButtonReenableRunnable(LogSendClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.enter(SettingsFragment.TAG, "run", "");
        listener.button.setEnabled(true);
    }
}
