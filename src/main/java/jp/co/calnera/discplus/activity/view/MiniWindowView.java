/*
 * A background service that binds to AudioPlayerService on creation, asking the system to create
 * it if needed. Once connected, it keeps the player reference and logs the player's duration
 * divided by 1000. bindService's result is stored in mIsBound, and onDestroy unbinds only when
 * that flag is set. The connection callbacks set and clear the player reference, so it is null
 * before the connection is made and after a disconnect.
 */
package jp.co.calnera.discplus.activity.view;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.calnera.discpluslib.service.AudioPlayerService;

public class MiniWindowView extends Service {

    public final static String TAG = "MiniWindowView";

    /**
     * フラグ：音楽再生ボタンの表示
     */
    private boolean isShowPlayingAudio = false;
    public boolean showingPlayAudio() {return isShowPlayingAudio;}

    /**
     * フラグ：ダウンロード進行ステータスの表示
     */
    private boolean isShowDownload = false;
    public boolean showingDownload() {return isShowDownload;}

    View miniPlayerView = null;
    View miniDownloadView = null;

    private AudioPlayerService mAudioPlayerService;
    private boolean mIsBound;

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to AudioPlayerService.AudioPlayerBinder, so this works only for a
            // binder that AudioPlayerService itself returns.
            mAudioPlayerService = ((AudioPlayerService.AudioPlayerBinder) iBinder).getService();
            // The cast applies before the division, so a duration value of 215500 becomes 215 in
            // integer arithmetic.
            Log.d(TAG, ""+(int)mAudioPlayerService.getDuration()/1000);
        }

        public void onServiceDisconnected(ComponentName className) {
            mAudioPlayerService = null;
        }
    };

    public void onCreate(){
        super.onCreate();
        Log.d(TAG, "onCreate");

        LayoutInflater layoutInflater = (LayoutInflater)LayoutInflater.from(this);
        doBindService();
    }

    public void onDestroy(){
        super.onDestroy();
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the flag
        // from doBindService gates the call, and clearing it makes a repeated call skip the
        // unbind.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        miniPlayerView = null;
        miniDownloadView = null;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means a bindService call aimed at this service gets no connection.
        return null;
    }

    void doBindService() {
        Intent intent = new Intent(this, AudioPlayerService.class);

        mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
}
