/*
 * Requests and releases audio focus for music playback, tracks whether focus is held, and forwards
 * focus changes and headphone-unplug broadcasts to a single LocalAudioStateChangeListener.
 * requestAudioFocus asks the AudioManager only when focus is not already held and registers the
 * becoming-noisy receiver once; releaseAudioFocus undoes both. The system calls
 * onAudioFocusChange, which updates the same state that hasAudioFocus reads. The listener is
 * optional, and each callback is skipped when it is null.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = AudioFocusHelper.class.getSimpleName();

    /**
     * Focus states stored in mAudioFocusState; the field starts at 0, the NONE state.
     */
    private static final int AUDIO_FOCUS_NONE = 0;
    private static final int AUDIO_FOCUS_OBTAINED = 1;
    private static final int AUDIO_FOCUS_LOSS = 2;

    private int mAudioFocusState;

    /**
     * Fires when audio output is about to switch to the speaker, for example when headphones are
     * unplugged; it only tells the listener.
     */
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Log.d(TAG, "Audio becoming noisy");

                if(mLocalListener != null) {
                    mLocalListener.onUnpluggedAudioHardware();
                }
            }
        }
    };

    /**
     * Tracks receiver registration and also gates releaseAudioFocus, so release does nothing
     * unless requestAudioFocus has run since the last release.
     */
    private boolean isRegistered = false;

    private Context mContext;
    private AudioManager mAudioManager;
    private LocalAudioStateChangeListener mLocalListener;

    public AudioFocusHelper(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setAudioFocusChangeListener(LocalAudioStateChangeListener localListener) {
        this.mLocalListener = localListener;
    }

    public synchronized void requestAudioFocus() {
        // Skipped while focus is already held, so repeated calls make no extra requests; a refused
        // request leaves the state at NONE.
        if(mAudioFocusState == AUDIO_FOCUS_NONE
                || mAudioFocusState == AUDIO_FOCUS_LOSS) {
            int result = mAudioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                   // could not get audio focus
                   mAudioFocusState = AUDIO_FOCUS_NONE;
            } else {
                mAudioFocusState = AUDIO_FOCUS_OBTAINED;
            }
        }

        if(!isRegistered) {
            mContext.registerReceiver(mAudioNoisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            isRegistered = true;
        }
    }

    public synchronized void releaseAudioFocus() {
        if (isRegistered) {
            // Unregistering can throw if the receiver is not registered with this context; the
            // error is logged and focus is still abandoned.
            try {
                mContext.unregisterReceiver(mAudioNoisyReceiver);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            mAudioManager.abandonAudioFocus(this);
            mAudioFocusState = AUDIO_FOCUS_NONE;
            isRegistered = false;
        }
    }

    public boolean hasAudioFocus() {
        return mAudioManager != null && mAudioFocusState == AUDIO_FOCUS_OBTAINED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.enter(TAG, "onAudioFocusChange", "focusChange=" + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocusState = AUDIO_FOCUS_OBTAINED;
                if(mLocalListener != null) {
                    mLocalListener.onObtainAudioFocus();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "Stop playback since loss audio focus");
                mAudioFocusState = AUDIO_FOCUS_LOSS;
                if(mLocalListener != null) {
                    mLocalListener.onLossAudioFocus();
                }
                break;
            // A transient loss sets the same LOSS state as a permanent one, so the next
            // requestAudioFocus asks the system again.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAudioFocusState = AUDIO_FOCUS_LOSS;
                if(mLocalListener != null) {
                    mLocalListener.onLossAudioFocusTransient();
                }
                break;
            // Ducking leaves the state unchanged, so hasAudioFocus stays true while the listener
            // lowers the volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // should lower the volume but not have to stop
                if(mLocalListener != null) {
                    mLocalListener.onLossAudioFocusTransientCanDuck();
                }
                break;
            default:
                break;
        }
    }

    public interface LocalAudioStateChangeListener {
        void onObtainAudioFocus();
        void onLossAudioFocus();
        void onLossAudioFocusTransient();
        void onLossAudioFocusTransientCanDuck();
        void onUnpluggedAudioHardware();
    }
}
