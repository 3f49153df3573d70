/*
 * Tracks which kinds of external display are attached as bits in one int and tells a weakly held
 * listener when a kind becomes connected. Two sources feed it: a kernel switch observer on the
 * hdmi switch below API 19, and a DisplayManager listener that scans all non-default displays on
 * API 17 and up. Each source compares its new view with the stored bits and sends a
 * WHAT_CONNECTIVITY_CHANGED message. The bits change only when that message is handled, and only
 * connects are reported. startMonitoring can be called repeatedly, because each source is set up
 * at most once until it is stopped.
 */
package jp.co.welnono.ulizaplayer.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;

import com.nkahoang.kernelswitchobserver.GenericHardwareObserver;
import com.nkahoang.kernelswitchobserver.HardwareNotFoundException;
import com.nkahoang.kernelswitchobserver.UEventStateChangeHandler;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

/**
 * <h1>外部ディスプレイの存在を検知し、結果を通知するクラス。</h1>
 * <p>
 * <h2>説明</h2>
 * <p>
 * 以下の２つの方法で外部ディスプレイの存在を検知します。<br>
 * <li>KernelSwitchObserver</li>
 * <li>AndroidFrameworkのDisplayManager(API v17以降のみ)</li>
 * </p>
 * 
 * <p>
 * <h2>検知対象と通知の種類</h2>
 * 以下のタイプの外部ディスプレイの接続/切断に対応しています。
 * <li>接続不明(API v17以降のみ)</li>
 * <li>HDMI(KSO/API v17以降のみ)</li>
 * <li>WFD(API v17以降のみ)</li>
 * 
 * 以下のタイミングで通知を行います。
 * <li>外部ディスプレイが接続された時</li>
 * 切断時は通知は行いません。現在のディスプレイ状態を調べるには、{@link #isUnknownConnected()},
 * {@link #isHdmiConnected()}, {@link #isWfdConnected()}を呼び出してください。
 * </p>
 * 
 * <p>
 * <h2>利用に関して</h2>
 * <p>
 * {@link #setListener(ExternalDisplayDetectListener)}で<br>
 * 外部ディスプレイ接続時の通知をうけとります。<br>
 * <pre><code>
 * handler.setListener(new ExternalDisplayDetectListener() {
 * 	public void onExternalDisplayDetected(int kind) { }
 * });
 * </code></pre>
 * {@link #startMonitoring()}で外部ディスプレイ接続通知を開始します。<br>
 * {@link #stopMonitoring()}で外部ディスプレイ接続通知を停止します。<br>
 * {@link #isHdmiConnected()}, {@link #isWfdConnected()}で<br>
 * 現在の外部ディスプレイの接続状態を調べることができます。<br>
 *
 * 以下のタイミングでは上記メソッドを呼び出してください。
 * <li>onCreate() : 初期化時(listenerのセット、監視開始、初回の外部ディスプレイ状態取得)</li>
 * <li>onResume() : 復帰時(監視開始)</li>
 * <li>onPause() : 停止時(監視停止)</li>
 * </p>
 */
public class ExternalDisplayDetectHandler {
    /** ログ出力用変数 */
    private static final String TAG = ExternalDisplayDetectHandler.class.getSimpleName();

    /**
     * Distinct bit values, so several kinds can be set at once in mConnectivityState; each is also
     * passed alone as the kind of a message or callback.
     */
    public static final int CONNECTIVITY_UNKNOWN = 0x1;
    public static final int CONNECTIVITY_HDMI = 0x2;
    public static final int CONNECTIVITY_WFD = 0x4;

    /**
     * A change message carries the kind bit in arg1 and CONNECTED or NOT_CONNECTED in arg2.
     */
    private static final int WHAT_CONNECTIVITY_CHANGED = 1;
    private static final int NOT_CONNECTED = 0;
    private static final int CONNECTED = 1;

    private Context mContext;
    private Handler mHandler;
    private GenericHardwareObserver mKsoHwObserver;
    @SuppressLint("NewApi")
    private DisplayManager.DisplayListener mDisplayMonitorListener;

    /**
     * States sent by the kernel observer as strings; any other non-empty value is logged and
     * ignored.
     */
    private static final String KSO_EVENT_STATE_ON = "1";
    private static final String KSO_EVENT_STATE_OFF = "0";

    /**
     * Bitmask of connected kinds, starting with no bits set and written only in handleMessage.
     */
    private int mConnectivityState = NOT_CONNECTED;

    /**
     * 外部ディスプレイ接続通知用インタフェース定義。
     */
    public interface ExternalDisplayDetectListener {
        
        /**
         * 外部ディスプレイ接続時に呼び出すコールバックメソッド。
         * 
         * @param kind
         *            ディスプレイの種類({@link #CONNECTIVITY_UNKNOWN} / {@link #CONNECTIVITY_HDMI} / {@link #CONNECTIVITY_WFD})
         */
        public void onExternalDisplayDetected(int kind);
    }

    /**
     * Held weakly so this handler does not keep the listener alive; a listener that has been
     * collected simply stops receiving notifications.
     */
    private WeakReference<ExternalDisplayDetectListener> mListener;

    public ExternalDisplayDetectHandler(Context context) {
        mContext = context;
        mHandler = new MyHandler(this);
    }

    private static class MyHandler extends
            WeakReferenceHandler<ExternalDisplayDetectHandler> {
        public MyHandler(ExternalDisplayDetectHandler ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, ExternalDisplayDetectHandler ref) {
            Log.enter(TAG, "handleMessage", "");
            ref.handleMessage(msg);
        }
    }

    /**
     * Applies one change to the bitmask. For example, with HDMI and WFD set (0x6), an HDMI
     * disconnect gives 0x6 & ~0x2 = 0x4, while a connect ORs the bit in and then notifies.
     * Disconnects are never notified, and other arg2 values change nothing.
     */
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case WHAT_CONNECTIVITY_CHANGED:
            int kind = msg.arg1;
            int connected = msg.arg2;

            if (connected == NOT_CONNECTED) {
                mConnectivityState &= ~kind;
            } else if (connected == CONNECTED) {
                mConnectivityState |= kind;
                notifyDetected(kind);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Calls the listener only if one is set and still reachable, passing the single kind that
     * connected.
     */
    private void notifyDetected(int kind) {
        if (mListener != null) {
            ExternalDisplayDetectListener l = mListener.get();
            if (l != null) {
                l.onExternalDisplayDetected(kind);
            }
        }

        Log.v(TAG, "Current Connectivity State: " + "hdmi=" + isHdmiConnected()
                + ", " + "wfd=" + isWfdConnected());
    }
    
    /**
     * 外部ディスプレイの接続監視を開始するメソッド。
     * 
     * <li>HDMIの場合はKSOか{@link DisplayManager}を用いて接続/切断を監視。</li>
     * <li>WFDの場合は{@link DisplayManager}を用いて接続/切断を監視。</li>
     */
    public void startMonitoring() {
        // On API 17 and 18 both sources run, and either one can report HDMI; each checks the
        // stored bit before sending a change.
        startKsoHdmiMonitoring();
        startSecondaryDisplayMonitoring();
    }
    
    /**
     * 外部ディスプレイの接続監視を停止するメソッド。
     */
    public void stopMonitoring() {
        stopKsoHdmiMonitoring();
        stopSecondaryDisplayMonitoring();
    }

    public boolean isHdmiConnected() {
        return (mConnectivityState & CONNECTIVITY_HDMI) == CONNECTIVITY_HDMI;
    }

    public boolean isWfdConnected() {
        return (mConnectivityState & CONNECTIVITY_WFD) == CONNECTIVITY_WFD;
    }

    public boolean isUnknownConnected() {
        return (mConnectivityState & CONNECTIVITY_UNKNOWN) == CONNECTIVITY_UNKNOWN;
    }
    
    /**
     * 外部接続のコールバックのインターフェイスをセットするメソッド。
     * 
     * @param l
     *            コールバック用のインターフェイス
     */
    public void setListener(ExternalDisplayDetectListener l) {
        // Clears the old weak reference first, so passing null removes the listener.
        if (mListener != null) {
            mListener.clear();
            mListener = null;
        }
        if (l != null) {
            mListener = new WeakReference<ExternalDisplayDetectHandler.ExternalDisplayDetectListener>(
                    l);
        }
    }

    /**
     * KernelSwitchObserverモジュールの監視をスタートするメソッド。
     */
    protected void startKsoHdmiMonitoring() {
        // On API 19 and higher, HDMI is reported only by DisplayManager.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            // API v19以降ではKSOを利用しない
            Log.v(TAG, "Device SDK is " + Build.VERSION.SDK_INT
                    + "(>=19), disabled KSO");
            return;
        }

        // The null check keeps a second start from creating another observer while one is running.
        if (mKsoHwObserver == null) {
            try {
                mKsoHwObserver = new GenericHardwareObserver("hdmi");
                mKsoHwObserver.setOnUEventChangeHandler(new UEventStateChangeHandler() {
                    @Override
                    public void OnUEventStateChange(String newState) {
                        Log.enter(TAG, "OnUEventStateChange", "hardware="
                                + mKsoHwObserver.getHardwareName() + ", state="
                                + newState);

                        boolean connected = false;

                        // A null or empty state falls through with connected still false and is
                        // handled as a disconnect.
                        if (!TextUtils.isEmpty(newState)) {
                            if (newState.equals(KSO_EVENT_STATE_ON)) {
                                connected = true;
                            } else if (newState.equals(KSO_EVENT_STATE_OFF)) {
                                connected = false;
                            } else {
                                Log.v(TAG, "Unknown Event received from observer: "
                                        + "state=" + newState);
                                return;
                            }
                        }

                        Log.v(TAG, "[KSO] HDMI State: " + "current="
                                + isHdmiConnected() + ", new=" + connected);
                        // Compares with bits that update only when the message is handled. Two
                        // quick events can send the same change twice; the bit update repeats
                        // harmlessly, but a connect notifies again. A disconnect is always sent,
                        // since the bit may lag behind a connect still queued.
                        if (!connected || !isHdmiConnected()) {
                            mHandler.obtainMessage(WHAT_CONNECTIVITY_CHANGED,
                                    CONNECTIVITY_HDMI,
                                    (connected ? CONNECTED : NOT_CONNECTED))
                                    .sendToTarget();
                        }
                    };
                });

                mKsoHwObserver.start();
            } catch (HardwareNotFoundException e) {
                // With no hdmi switch the observer stays null, so HDMI state comes only from
                // DisplayManager where it is available, and a later start tries again.
                mKsoHwObserver = null;
            }
        }
    }

    /**
     * KernelSwitchObserverモジュールの監視をストップするメソッド。
     */
    protected void stopKsoHdmiMonitoring() {
        Log.enter(TAG, "stopKsoHdmiMonitoring", "");
        // Exceptions from stopping are logged and swallowed, and the field is cleared either way,
        // so the next start builds a fresh observer.
        try {
            if (mKsoHwObserver != null) {
                mKsoHwObserver.stop();
            }
        } catch (Exception e) {
            Log.v(TAG, "Unexpected Exception from KSO", e);
        }
        mKsoHwObserver = null;
    }

    /**
     * セカンダリーディスプレイの接続状態の監視をスタートするメソッド。([メモ]DisplayManagerを用いる場合はAPI Level v17以上で使用可能)
     */
    @SuppressLint("NewApi")
    private void startSecondaryDisplayMonitoring() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // DisplayManagerが用意されていないOSバージョンではスキップ
            Log.v(TAG, "startSecondaryDisplayMonitoring: not supported on API(" + Build.VERSION.SDK_INT + ")");
            return;
        }

        // The null check prevents registering a second listener until
        // stopSecondaryDisplayMonitoring clears this one.
        if (mDisplayMonitorListener == null) {
            mDisplayMonitorListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayRemoved (int displayId) {
                    Log.enter(TAG, "onDisplayRemoved", "");
                    handleIfSecondaryDisplayDetected();
                }
                @Override
                public void onDisplayChanged (int displayId) {
                    Log.enter(TAG, "onDisplayChanged", "");
                    handleIfSecondaryDisplayDetected();
                }
                @Override
                public void onDisplayAdded (int displayId) {
                    Log.enter(TAG, "onDisplayAdded", "");
                    handleIfSecondaryDisplayDetected();
                }
            };
            DisplayManager dm = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
            // Passing mHandler makes display callbacks arrive on that handler's thread.
            dm.registerDisplayListener(mDisplayMonitorListener, mHandler);

            // Scans once right away, so displays attached before monitoring began are reported
            // too.
            handleIfSecondaryDisplayDetected();
        }
    }

    /**
     * セカンダリーディスプレイの接続状態の監視をストップするメソッド。([メモ]DisplayManagerを用いる場合はAPI Level v17以上で使用可能)
     */
    @SuppressLint("NewApi")
    private void stopSecondaryDisplayMonitoring() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API v17以上でのみ対応
            Log.v(TAG, "stopSecondaryDisplayMonitoring: not supported on API(" + Build.VERSION.SDK_INT + ")");
            return;
        }

        if (mDisplayMonitorListener != null) {
            DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            dm.unregisterDisplayListener(mDisplayMonitorListener);
            mDisplayMonitorListener = null;
        }
    }

    /**
     * セカンダリーディスプレイの接続状態を調べ、変化があれば通知するメソッド。([メモ]DisplayManagerを用いる場合はAPI Level v17以上で使用可能)
     */
    @SuppressLint("NewApi")
    private void handleIfSecondaryDisplayDetected() {
        Log.enter(TAG, "handleIfSecondaryDisplayDetected", "");
        DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);

        boolean newConnectionStateUnknown = false;
        boolean newConnectionStateHdmi = false;
        boolean newConnectionStateWfd = false;

        // Every non-default display adds to the three flags, so the result says which kinds are
        // attached anywhere, not what any single display is.
        for (Display display : dm.getDisplays()) {
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY) {
                // DisplayId=Default(value=0)は内蔵ディスプレイ
                continue;
            }

            Log.v(TAG, "Found Display: " + display.toString());

            // 現状では一つの外部表示デバイスのみ想定（HDMIとWIFIは混在しない）
            // Display{name=InstalledApp Display, displayId=2, type WIFI,
            // state UNKNOWN,
            // app 1280 x 720, real 1280 x 720}
            // Display{name=InstalledApp Display, displayId=2, type HDMI,
            // state UNKNOWN,
            // app 1280 x 720, real 1280 x 720}
            Pattern pattern = Pattern.compile("(type (\\w+))");
            // The kind is read from the display's toString text as the word after "type "; only
            // the first match is used, and a display whose text has no such word sets no flag.
            Matcher m = pattern.matcher(display.toString());
            if (m.find()) {
                // groupCount() is 2 here, so i takes 0 and 1; both groups span the same "type X"
                // text, and the same flag is set both times. The substring call drops the "type "
                // prefix.
                for (int i = 0; i < m.groupCount(); ++i) {
                    String type = m.group(i).substring("type ".length());
                    // WIFI counts as WFD and HDMI as HDMI, ignoring case; any other type word
                    // marks an unknown connection.
                    if (type.equalsIgnoreCase("WIFI")) {
                        newConnectionStateWfd = true;
                        Log.v(TAG, "Detect Secondary Display via WIFI");
                    } else if (type.equalsIgnoreCase("HDMI")) {
                        newConnectionStateHdmi = true;
                        Log.v(TAG, "Detect Secondary Display via HDMI");
                    } else {
                        newConnectionStateUnknown = true;
                        Log.v(TAG, "Detect unknown Secondary Display");
                    }
                }
            }
        }

            // Flags accumulate across displays within one scan and are compared once after it.
            Log.v(TAG, "[DisplayManager] HDMI State: " + "current="
                    + isHdmiConnected() + ", new=" + newConnectionStateHdmi);
            // XOR sends a message only when the scanned flag differs from the stored bit. For
            // example, a stored HDMI bit with no HDMI display found gives true ^ false and sends
            // NOT_CONNECTED.
            if (isHdmiConnected() ^ newConnectionStateHdmi) {
                mHandler.obtainMessage(WHAT_CONNECTIVITY_CHANGED,
                        CONNECTIVITY_HDMI,
                        (newConnectionStateHdmi ? CONNECTED : NOT_CONNECTED))
                        .sendToTarget();
            }

            Log.v(TAG, "[DisplayManager] WFD State: " + "current="
                    + isWfdConnected() + ", new=" + newConnectionStateWfd);
            if (isWfdConnected() ^ newConnectionStateWfd) {
                mHandler.obtainMessage(WHAT_CONNECTIVITY_CHANGED,
                        CONNECTIVITY_WFD,
                        (newConnectionStateWfd ? CONNECTED : NOT_CONNECTED))
                        .sendToTarget();
            }

            Log.v(TAG, "[DisplayManager] Unknown Connection State: "
                    + "current=" + isUnknownConnected() + ", new="
                    + newConnectionStateUnknown);
            // Unknown displays follow the same rule, so connecting one is notified with
            // CONNECTIVITY_UNKNOWN.
            if (isUnknownConnected() ^ newConnectionStateUnknown) {
                mHandler.obtainMessage(WHAT_CONNECTIVITY_CHANGED,
                        CONNECTIVITY_UNKNOWN,
                        (newConnectionStateUnknown ? CONNECTED : NOT_CONNECTED))
                        .sendToTarget();
            }
    }

}
