/*
 * Shows the used and total space of the filesystem behind a path, as a progress bar and a text
 * summary. The capacity is read through StatFs from the path set with setStoragePath. A
 * FileObserver on that directory reposts the refresh to the thread that started watching, so
 * create, write-close, move and delete events update the view. setStoragePath keeps watching
 * across path changes, and stopWatching drops the observer. toSummury picks GB, MB or KB from the
 * total size.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * ストレージ容量表示View
 */
public class StorageCapacityView extends FrameLayout {
    private static final String TAG = StorageCapacityView.class.getSimpleName();

    private ProgressBar mProgressBar;
    private TextView mTextView;

    /**
     * This path is used both for the StatFs reading and as the watched directory. While it is null
     * or empty, the view shows placeholders.
     */
    private String mStoragePath;
    /**
     * Non-null exactly while watching; isWatching relies on this.
     */
    private UpdateFileObserver mObserver;

    public StorageCapacityView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.storage_capacity, this);
        // This constructor is used from code, where the framework does not call onFinishInflate,
        // so it is called here to bind the child views.
        onFinishInflate();
    }

    public StorageCapacityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the XML inflation constructor; onFinishInflate is not called here because the
        // framework calls it once inflation finishes.
        LayoutInflater.from(context).inflate(R.layout.storage_capacity, this);
    }

    public StorageCapacityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.storage_capacity, this);
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        Log.enter(TAG, "onFinishInflate", "");
        super.onFinishInflate();

        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
        mTextView = (TextView) findViewById(android.R.id.summary);
        updateStorageCapacity();
    }

    /**
     * 監視エリア登録
     *
     * @param path 監視フォルダパス
     */
    public void setStoragePath(String path) {
        // The watching state is saved before stopping, so watching restarts on the new path only
        // if it was active. The display is refreshed only by that restart.
        boolean watched = isWatching();
        stopWatching();

        mStoragePath = path;
        if (watched) {
            startWatching();
        }
    }

    /**
     * 現在の監視エリア取得
     *
     * @return 監視フォルダパス
     */
    public String getStoragePath() {
        return mStoragePath;
    }

    /**
     * 繋がっている事の確認用
     *
     * @return true以上対象パスを監視している/false対象パスは見ていない
     */
    public boolean isWatching() {
        return mObserver != null;
    }

    /**
     * 監視エリア登録
     *
     * @return true以上変更監視させる事ができた/false一度監視に失敗した
     */
    public boolean startWatching() {
        boolean result = true;

        // A second call while watching does nothing and still returns true.
        if (mObserver != null) {
            Log.v(TAG, "Already watching started");
        } else {
            try {
                // A null path makes the File constructor throw, and the catch below turns that
                // into false.
                File dir = new File(mStoragePath);
                if (!dir.isDirectory()) {
                    Log.w(TAG, "WatchStoragePath is not directory");
                    return false;
                }

                // The observer is created on the calling thread, so its Handler posts refreshes
                // back to that thread.
                mObserver = new UpdateFileObserver(mStoragePath);
                mObserver.startWatching();
                // The display is refreshed once right away, because the observer reports only
                // later changes.
                updateStorageCapacity();
            } catch (Exception e) {
                result = false;
                Log.e(TAG, "startWatching: " + e.toString());
            }
        }

        return result;
    }

    /**
     * 変更監視停止
     */
    public void stopWatching() {
        if (mObserver != null) {
            mObserver.stopWatching();
            mObserver = null;
        }
    }

    /**
     * ストレージ容量のUI反映
     */
    private void updateStorageCapacity() {
        // Without a path there is nothing to measure, so the summary shows placeholders and the
        // bar shows 0 of 100.
        if (TextUtils.isEmpty(mStoragePath)) {
            mTextView.setText(toSummury(-1, -1));
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
        } else {
            try {
                StatFs sf = new StatFs(mStoragePath);
                // StatFs reports the sizes as block counts, so both bar values are in blocks, not
                // bytes.
                int blockSize = sf.getBlockSize();
                int totalBlocks = sf.getBlockCount();
                int availableBlocks = sf.getAvailableBlocks();
                int usedBlocks = totalBlocks - availableBlocks;

                // The bar's maximum is the total block count. For example, 1000 blocks with 250
                // available gives a progress of 750 of 1000.
                mProgressBar.setMax(totalBlocks);
                mProgressBar.setProgress(usedBlocks);

                // The block counts are cast to long before multiplying, so sizes above 2 GiB do
                // not overflow int.
                String summury = toSummury((long)usedBlocks * blockSize, (long)totalBlocks * blockSize);
                mTextView.setText(summury);
            } catch (Exception e) {
                Log.e(TAG, "updateStorageCapacity: " + e.toString());
            }
        }
    }

    /**
     * 容量のサマリー作成(KB/MB/GB)
     *
     * @param usedByte  　使用容量
     * @param totalByte　全容量
     *
     * @return 変換済み
     */
    protected String toSummury(long usedByte, long totalByte) {
        final String summury;
        // A negative used value or a non-positive total yields the placeholder text; the
        // empty-path case passes -1 for both to get it.
        if (usedByte >= 0 && totalByte > 0) {
            String unit;
            final long dev;
            // The unit is chosen from the total, and the used value shares it. For example, total
            // 500 MiB gives 0 whole GiB but 500 MiB, so MB is chosen; used 100 MiB then gives
            // "100.00 MB / 500.00 MB".
            if (totalByte/(1024*1024*1024) > 0) {
                unit = "GB";
                dev = 1024*1024*1024;
            } else if (totalByte/(1024*1024) > 0) {
                unit = "MB";
                dev = 1024 * 1024;
            } else {
                unit = "KB";
                dev = 1024;
            }

            // The default locale decides the decimal separator in the output.
            summury = String.format(Locale.getDefault(), "%.2f %s / %.2f %s",
                    (double)usedByte / (double)dev, unit, (double)totalByte / (double)dev, unit);
        } else {
            // The placeholder is a fixed text in GB units, whatever the sizes would have been.
            summury = String.format("--:-- GB / --:-- GB");
        }
        return summury;
    }

    /**
     * ファイル監視用クラス
     */
    private class UpdateFileObserver extends FileObserver {
        /**
         * The Handler binds to the looper of the thread that builds the observer. FileObserver
         * events arrive on another thread, so view updates go through this Handler.
         */
        private final Handler mHandler = new Handler();
        private final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.enter(TAG, "run", "");
                updateStorageCapacity();
            }
        };

        public UpdateFileObserver(String path) {
            // The mask covers files finished writing, created, deleted, or moved in or out; these
            // are the events that can change free space.
            super(path, FileObserver.CLOSE_WRITE|FileObserver.CREATE|FileObserver.MOVED_TO|FileObserver.DELETE|FileObserver.MOVED_FROM);
        }

        @Override
        public void onEvent(int event, String path) {
            Log.enter(TAG, "onEvent", "event = " + event);
            // The same Runnable is posted for every event, so a burst of events queues several
            // refreshes, each reading StatFs afresh.
            mHandler.post(mRunnable);
        }
    }
}
