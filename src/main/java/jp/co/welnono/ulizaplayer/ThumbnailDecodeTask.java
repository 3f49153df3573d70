/*
 * Decodes an image file on a background thread into a thumbnail that fits a given width and
 * height, and puts it into an ImageView. createAndExecute first shows a loading bitmap through an
 * AsyncDrawable that holds a weak link to the task. That drawable is how a later request finds the
 * running task, so it can cancel the task or skip a duplicate path. Results go through an optional
 * BitmapCache keyed by file path. A failed decode yields the fallback bitmap, and a result is
 * applied only if the view still points at this task.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.co.welnono.ulizaplayer.utility.BitmapCache;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * 渡されたサイズに合わせてサムネイル画像を取得する非同期クラス
 */
public class ThumbnailDecodeTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = ThumbnailDecodeTask.class.getSimpleName();

    /**
     * The weak reference lets the view be collected while a decode is still running; onPostExecute
     * then finds null and does nothing.
     */
    private final WeakReference<ImageView> mImageViewReference;
    private final BitmapCache mBitmapCache;
    private final Bitmap mNothingBitmap;
    private final int mMaxWidth;
    private final int mMaxHeight;
    /**
     * Set only once doInBackground starts, so a task that is queued but not yet running has a null
     * path and is always cancelled by a new request.
     */
    private String mFilePath;

    public static ThumbnailDecodeTask createAndExecute(Context context, String filePath, ImageView imageView, int maxWidth, int maxHeight, Bitmap loadingBitmap, Bitmap nothingBitmap, BitmapCache bitmapCache) {

        ThumbnailDecodeTask task = null;
        // Returns null without starting anything when the view is already loading the same path.
        if (ThumbnailDecodeTask.cancelPotentialTask(filePath, imageView)) {
            task = new ThumbnailDecodeTask(imageView, maxWidth, maxHeight, nothingBitmap, bitmapCache);
            // The loading bitmap is shown at once, and the drawable links the view to this task so
            // later requests and onPostExecute can find it.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(filePath);
        }
        return task;
    }

    protected ThumbnailDecodeTask(ImageView imageView, int maxWidth, int maxHeight, Bitmap nothingBitmap, BitmapCache bitmapCache) {
        mImageViewReference = new WeakReference<>(imageView);
        mBitmapCache = bitmapCache;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mNothingBitmap = nothingBitmap;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Log.enter(TAG, "doInBackground", "");
        Bitmap bmp = null;

        // A task cancelled while queued returns null, and onPostExecute is then skipped because
        // the task is cancelled.
        if (isCancelled()) return bmp;

        mFilePath = params[0];
        try {
            if (mBitmapCache != null) {
                bmp = mBitmapCache.get(mFilePath);
                // A cached thumbnail is returned as is, with no new decode or scaling.
                if (bmp != null) return bmp; // キャッシュあり→サムネイル取得不要
            }

            // 画像のサイズ取得
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode reads only the image size, without allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mFilePath, opt);

            // Integer ratios of source to target size. A zero width or height limit throws here,
            // and the catch returns the fallback bitmap.
            int sw = opt.outWidth / mMaxWidth;
            int sh = opt.outHeight / mMaxHeight;
            // The larger ratio is used so both sides shrink enough. For example, 4000x3000 into
            // 200x200 gives max(20, 15) = 20; BitmapFactory rounds that down to 16, giving about
            // 250x187. Ratios below 1 act as no subsampling.
            int sampleSize = Math.max(sw, sh);

            opt.inSampleSize = sampleSize;
            opt.inJustDecodeBounds = false;

            bmp = BitmapFactory.decodeFile(mFilePath, opt);
            if (bmp == null) {
                Log.e(TAG, "bitmap loading failed: filePath=" + mFilePath);
                bmp = mNothingBitmap;
            } else {
                // 目的サイズに収まるよう画像を拡縮
                float sw2 = (float) mMaxWidth / (float) bmp.getWidth();
                float sh2 = (float) mMaxHeight / (float) bmp.getHeight();
                // The smaller factor fits the whole image inside the box. Continuing the example,
                // min(0.8, 1.07) = 0.8 turns 250x187 into about 200x150; images smaller than the
                // box are scaled up.
                float scale = Math.min(sw2, sh2);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                // The filter flag true smooths the scaled image. Only this scaled bitmap is
                // cached.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                if (bmp == null) {
                    Log.e(TAG, "bitmap loading failed: filePath=" + mFilePath);
                    bmp = mNothingBitmap;
                } else {
                    if (mBitmapCache != null) {
                        mBitmapCache.put(mFilePath, bmp);
                    }
                }
            }
        } catch (Exception e) {
            // Any bitmap decoded before the failure is recycled before the fallback replaces it.
            if (bmp != null) bmp.recycle();
            Log.e(TAG, "bitmap loading failed: filePath=" + mFilePath);
            bmp = mNothingBitmap;
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        Log.enter(TAG, "onPostExecute", "");

        // A cancelled task must not touch the view, because a newer task may own it.
        if (isCancelled() || mImageViewReference == null) {
            return;
        }

        final ImageView imageView = mImageViewReference.get();
        if (imageView != null) {
            final ThumbnailDecodeTask currentTask = getThumbnailDecodeTask(imageView);
            // The view is updated only while its drawable still points to this task; a view given
            // another task meanwhile keeps that task's state.
            if (this == currentTask) {
                // Clearing first removes the AsyncDrawable, so the view no longer points to this
                // task, even when the result is null.
                imageView.setImageDrawable(null);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * 指定したImageViewからタスクを取得する
     */
    private static ThumbnailDecodeTask getThumbnailDecodeTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof  AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
                return asyncDrawable.getThumbnailDecodeTask();
            }
        }
        return null;
    }

    /**
     * 実行するタスクのキャンセル処理
     */
    private static boolean cancelPotentialTask(String filePath, ImageView imageView) {
        final ThumbnailDecodeTask task = getThumbnailDecodeTask(imageView);

        if (task != null) {
            // For the same path, the running task is kept, and the caller learns through false not
            // to start another.
            if (filePath.equals(task.mFilePath )) {
                return false;
            } else {
                // cancel(true) may interrupt the running decode, and it also makes onPostExecute
                // skip that task's result.
                task.cancel(true);
            }
        }

        return true;
    }

    /**
     * タスクを内部で保持するdrawable
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * The link is weak, so the drawable on the view does not keep a finished or cancelled task
         * alive.
         */
        private final WeakReference<ThumbnailDecodeTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, ThumbnailDecodeTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<>(task);
        }

        public ThumbnailDecodeTask getThumbnailDecodeTask() {
            return taskReference.get();
        }
    }

}
