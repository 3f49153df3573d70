/*
 * Obtains Widevine DRM rights for one asset on a dedicated HandlerThread and reports the outcome
 * through Callbacks.onLoadCompleted. startAcquire queues work on that thread, where onStartAcquire
 * picks a streaming or local path, fetches a ticket from the web API when needed and asks the
 * WidevineController for rights. Completion is either sent at once or waits for the controller
 * listener, whose events are reposted to the same handler. Because of this, the shared status
 * field is written on the loader thread. reset drops pending work and stops the thread.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.net.HttpException;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class WvRightsLoader {

    /**
     * Negative codes are failures and 0 to 2 track progress; all share the single status field
     * that the callback reports.
     */
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_UNAUTHORIZED = -2;
    public static final int STATUS_NOTFOUND = -3;
    public static final int STATUS_TICKET_FAILED = -4;

    private static final String TAG = WvRightsLoader.class.getSimpleName();

    public static final int STATUS_NOT_START = 0;
    public static final int STATUS_ACQUIRING = 1;
    public static final int STATUS_ALREADY_ACQUIRED = 2;

    private static final int WHAT_START_ACQUIRE = 1;
    private static final int WHAT_NOTIFY_LOAD_DONE = 2;

    /**
     * type is 0 for exceptions caught while acquiring, and the DRM error event type for errors
     * from the listener.
     */
    public static class ErrorCode {
        public int type;
        public String detailMessage;

        public ErrorCode(int type, String detailMessage) {
            this.type = type;
            this.detailMessage = detailMessage;
        }
    }

    public static class Params {
        public String wvStreamId = null;
        public String ticket = null;
        public String assetPath = null;
        /**
         * Read differently per path: streaming requests a ticket only when this is true, while
         * local content requests one whenever ticket is empty.
         */
        public boolean needTicketAcquisition = false;
    }

    public interface Callbacks {
        void onLoadCompleted(int status, ErrorCode errorCode);
    }

    private final Context context;
    private final HandlerThread handlerThread;
    private final Handler handler;
    private final Callbacks callbacks;

    /**
     * Volatile so getStatus on another thread sees writes made on the loader thread.
     */
    private volatile int status;
    private final WidevineController mWvCtrl;
    private final Params mParams;

    public WvRightsLoader(
            Context context, WidevineController wvCtrl,
            Params params, Callbacks callbacks) {
        this.context = context;

        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // Every message and posted Runnable runs on this thread, not on the thread that called
        // startAcquire.
        handler = new MyHandler(this, handlerThread.getLooper());

        mWvCtrl = wvCtrl;
        if(mWvCtrl != null) {
            // Registered in the constructor, so DRM events from this controller reach this loader
            // from the moment it exists.
            mWvCtrl.setListener(mWidevineControllerListener);
        }

        mParams = params;
        this.callbacks = callbacks;

        status = STATUS_NOT_START;
    }

    private class MyHandler extends WeakReferenceHandler<WvRightsLoader> {

        public MyHandler(WvRightsLoader ref, Looper looper) {
            super(ref, looper);
        }

        @Override
        protected void handleMessage(Message msg, WvRightsLoader ref) {
            // Messages are dropped once the reference is null.
            if(ref != null) {
                ref.handleMessage(msg);
            }
        }

    }

    private void handleMessage(Message msg) {
        switch(msg.what) {
            case WHAT_START_ACQUIRE:
                onStartAcquire();
                break;
            case WHAT_NOTIFY_LOAD_DONE:
                notifyToCallback(msg.obj);
                break;
        }
    }

    private void notifyToCallback(Object obj) {
        ErrorCode errorCode = null;
        if(obj != null && obj instanceof ErrorCode) {
            errorCode = (ErrorCode)obj;
        }
        if(callbacks != null) {
            // Reports status as it is when this message is handled. It runs on the loader thread,
            // so a callback that touches UI must switch threads itself.
            callbacks.onLoadCompleted(status, errorCode);
        }
    }

    public final Context getContext() {
        return context;
    }

    public final int getStatus() {
        return status;
    }

    /**
     * Only http: and https: paths count as streaming; anything else is treated as a local file
     * path.
     */
    private boolean isAssetPathForStreaming() {
        return mParams != null && !TextUtils.isEmpty(mParams.assetPath)
                && (mParams.assetPath.startsWith("http:") || mParams.assetPath.startsWith("https:"));
    }

    public String getWidevineContentPath() {
        String assetPath = null;
        if(mParams != null && !TextUtils.isEmpty(mParams.assetPath)) {
            if(isAssetPathForStreaming()) {
                Uri assetPathUri = Uri.parse(mParams.assetPath);
                // Swaps the scheme to widevine and drops the query and fragment, keeping host and
                // path as given.
                assetPath = assetPathUri.buildUpon()
                        .scheme("widevine")
                        .clearQuery()
                        .fragment(null)
                        .toString();
            } else {
                assetPath = mParams.assetPath;
                if (!TextUtils.isEmpty(AppSettings.getSavePath())
                        && !TextUtils.isEmpty(AppSettings.getCorrectSavePath())) {
                    // Rewrites every occurrence of the stored save path; for example, with save
                    // path /a and correct path /b, /a/x.wvm becomes /b/x.wvm.
                    assetPath = assetPath.replace(
                            AppSettings.getSavePath(), AppSettings.getCorrectSavePath());
                }
            }
        }
        return assetPath;
    }

    public void startAcquire() {
        Log.enter(TAG, "startAcquire", "");
        // Only queues the work; repeated calls collapse through the removeMessages call and the
        // status check in onStartAcquire.
        handler.sendEmptyMessage(WHAT_START_ACQUIRE);
    }

    protected void onStartAcquire() {
        Log.enter(TAG, "onStartAcquire", "");
        // Removing pending starts plus the NOT_START check make acquisition run at most once per
        // loader.
        handler.removeMessages(WHAT_START_ACQUIRE);
        if(status != STATUS_NOT_START) {
            Log.d(TAG, "Loader has been started already: status=" + status);
            return ;
        }

        // Status leaves NOT_START before validation, so a second start is refused even when the
        // checks below fail.
        status = STATUS_ACQUIRING;
        if(mWvCtrl == null || mParams == null) {
            status = STATUS_FAILED;
            Log.d(TAG, "Parameter might be null: wvCtrl=" + mWvCtrl
                    + ", params=" + mParams);
            return ;
        }
        if (TextUtils.isEmpty(mParams.assetPath)) {
            status = STATUS_NOTFOUND;
            Log.d(TAG, "Asset path is empty: params=" + mParams);
            return;
        }

        ErrorCode errorCode = null;
        try {
            String assetPath = getWidevineContentPath();
            if (TextUtils.isEmpty(assetPath)) {
                status = STATUS_NOTFOUND;
                Log.d(TAG, "Asset path is empty: params=" + mParams);
                return ;
            }
            // Uses the same http/https test as getWidevineContentPath, so a streaming URL takes
            // the refresh path and a file path takes the check-first path.
            if(isAssetPathForStreaming()) {
                status = acquireStreamingRights(mWvCtrl, assetPath);
            } else {
                status = acquireRights(mWvCtrl, assetPath);
            }

            // STATUS_ACQUIRING waits for a listener event to notify. Failure codes returned by the
            // acquire methods are notified from here as well.
            if (status != WvRightsLoader.STATUS_ACQUIRING) {
                // rights already acquired or acquisition failed, notify immediately
                handler.sendEmptyMessage(WHAT_NOTIFY_LOAD_DONE);
            }
        } catch (HttpUnauthorizedException e) {
            // Each exception path builds an ErrorCode with type 0 and the exception message; it is
            // sent after the catch blocks.
            Log.d(TAG, "Exception caught due to auth error", e);
            status = STATUS_UNAUTHORIZED;
            errorCode = new ErrorCode(0, e.getMessage());
        } catch (HttpException e) {
            Log.d(TAG, "Exception caught due to http error", e);
            status = STATUS_TICKET_FAILED;
            errorCode = new ErrorCode(0, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Exception caught due to io error", e);
            status = STATUS_FAILED;
            errorCode = new ErrorCode(0, e.getMessage());
        }

        // Only the exception paths reach here with an ErrorCode. Normal results were already
        // queued above without one.
        if(errorCode != null) {
            handler.obtainMessage(WHAT_NOTIFY_LOAD_DONE, errorCode).sendToTarget();
        }
    }

    private int acquireStreamingRights(
            WidevineController wvCtrl, String assetPath)
            throws HttpUnauthorizedException, IOException {
        int result;
        // ライセンスが取得できてる場合は再取得する
        if(wvCtrl.hasRights(assetPath)) {
            Log.d(TAG, "Rights already installed, refresh: " + assetPath);
            wvCtrl.removeRights(assetPath);
        }
        String ticket;
        // For streaming, the ticket is fetched only when needTicketAcquisition is set; otherwise
        // params.ticket is passed on as is, even if empty.
        if (mParams.needTicketAcquisition) {
            ticket = WebApiHelper.requestTicket(getContext(), RemoteEnv.getTicketApi(), mParams.wvStreamId);
            if (TextUtils.isEmpty(ticket)) {
                Log.e(TAG, "Ticket request failed");
                return STATUS_TICKET_FAILED;
            }
        } else {
            ticket = mParams.ticket;
        }
        Log.d(TAG, "get ticket");
        if (wvCtrl.acquireRights(assetPath, mParams.wvStreamId, ticket)) {
            Log.d(TAG, "acquireRights ok: " + assetPath);
            // STATUS_ACQUIRING means only that the request was accepted; success is reported
            // later, when the listener sees TYPE_RIGHTS_INSTALLED.
            result = STATUS_ACQUIRING;
        } else {
            Log.e(TAG, "acquireRights failed: " + assetPath);
            result = STATUS_FAILED;
        }
        return result;
    }

    private int acquireRights(
            WidevineController wvCtrl, String assetPath)
            throws HttpUnauthorizedException, IOException {
        int result;
        // Local content that already holds rights skips the ticket and the request, and finishes
        // at once as STATUS_ALREADY_ACQUIRED.
        if (wvCtrl.hasRights(assetPath)) {
            Log.d(TAG, "Rights allready acquired: " + assetPath);
            result = STATUS_ALREADY_ACQUIRED;
        } else {
            Log.d(TAG, "Rights not installed");
            // need to get license
            String ticket;
            // Here a ticket is fetched whenever none was supplied, regardless of
            // needTicketAcquisition.
            if(TextUtils.isEmpty(mParams.ticket)) {
                ticket = WebApiHelper.requestTicket(getContext(), RemoteEnv.getTicketApi(), mParams.wvStreamId);
                if(TextUtils.isEmpty(ticket)) {
                    Log.e(TAG, "Ticket request failed");
                    return STATUS_TICKET_FAILED;
                }
            } else {
                ticket = mParams.ticket;
            }
            Log.d(TAG, "get ticket");
            if (wvCtrl.acquireRights(assetPath, mParams.wvStreamId, ticket)) {
                Log.d(TAG, "acquireRights ok: " + assetPath);
                result = STATUS_ACQUIRING;
            } else {
                Log.e(TAG, "acquireRights failed: " + assetPath);
                result = STATUS_FAILED;
            }
        }
        return result;
    }

    private WidevineController.Listener mWidevineControllerListener = new WidevineController.Listener() {
        @Override
        public void onEvent(DrmErrorEvent event, String extra) {
            Log.enter(TAG, "onEvent", "DrmErrorEvent=" + event + " extra=" + extra);
            // error type 2008 is ignored for local content
            if(isAssetPathForStreaming() || event.getType() != 2008) {
                final ErrorCode errorCode = new ErrorCode(event.getType(), extra);
                // Posted so the status write and the notification run on the loader thread in
                // order. FAILED is set whatever the current status is.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        status = STATUS_FAILED;
                        handler.obtainMessage(WHAT_NOTIFY_LOAD_DONE, errorCode).sendToTarget();
                    }
                });
            }
        }

        @Override
        public void onEvent(DrmEvent event) {
            // Plain DRM events are only logged.
            Log.enter(TAG, "onEvent", "DrmEvent=" + event);

        }

        @Override
        public void onEvent(DrmInfoEvent event) {
            Log.enter(TAG, "onEvent", "DrmInfoEvent=" + event);
            if(event == null) {
                return ;
            }
            switch(event.getType()) {
                case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An install event is ignored unless a request is pending, so after a
                            // failure or an earlier install it does not report success.
                            if(status != STATUS_ACQUIRING) {
                                Log.d(TAG, "DrmInfoEvent.TYPE_RIGHTS_INSTALLED notified," +
                                        "however status already has not been in acquiring");
                                return ;
                            }
                            status = STATUS_ALREADY_ACQUIRED;
                            handler.sendEmptyMessage(WHAT_NOTIFY_LOAD_DONE);
                        }
                    });
                    break;
            }
        }
    };

    public void reset() {
        // Drops queued starts, notifications and posted listener work, and stops the loader
        // thread. Status is not changed.
        handler.removeCallbacksAndMessages(null);
        // After quit, later startAcquire messages are not processed, so a reset loader cannot be
        // started again.
        handlerThread.quit();
    }

}
