/*
 * Acquires Widevine rights for one asset on a private handler thread and reports the outcome
 * through Callbacks.onLoadCompleted. startAcquire queues the work, and onStartAcquire rewrites the
 * asset path, fetches a ticket when needed and asks WidevineController for rights. A synchronous
 * failure or an already installed license is reported at once. A request the controller accepts
 * leaves status at STATUS_ACQUIRING until the controller's listener sees rights installed or an
 * error event. The callback runs on the loader thread, and reset stops that thread.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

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
import jp.co.welnono.ulizaplayer.mediadrm.LicenseController;
import jp.co.welnono.ulizaplayer.net.HttpException;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class WvRightsLoader {

	private static final String TAG = WvRightsLoader.class.getSimpleName();

	/**
	 * Message codes for the loader's own handler: one starts acquisition, the other delivers the
	 * current status, with an optional ErrorCode in obj, to the callback.
	 */
	private static final int WHAT_START_ACQUIRE = 1;
	private static final int WHAT_NOTIFY_LOAD_DONE = 2;

	/**
	 * Non-negative values are progress states and negative ones are failures; getStatus exposes
	 * the field and onLoadCompleted receives it.
	 */
	public static final int STATUS_NOT_START = 0;
	public static final int STATUS_ACQUIRING = 1;
	public static final int STATUS_ALREADY_ACQUIRED = 2;
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_UNAUTHORIZED = -2;
	public static final int STATUS_NOTFOUND = -3;
	public static final int STATUS_TICKET_FAILED = -4;

	private final Context context;
	private final HandlerThread handlerThread;
	private final Handler handler;
	private final WidevineController mWvCtrl;
	private final WvRightsLoader.Params mParams;
	private final WvRightsLoader.Callbacks callbacks;
	/**
	 * Volatile so that getStatus called on another thread sees the latest value written on the
	 * loader thread.
	 */
	private volatile int status;

	public WvRightsLoader(Context context, WidevineController wvCtrl, Params params, Callbacks callbacks) {
		this.context = context;
		this.handlerThread = new HandlerThread(TAG);
		this.handlerThread.start();
		// Messages, posted runnables and status changes all run on handlerThread's looper, so
		// status is written from one thread.
		this.handler = new MyHandler(this, handlerThread.getLooper());

		this.mWvCtrl = wvCtrl;
		// The listener is attached here, so rights and error events from the controller drive
		// status after a request is made; with a null controller onStartAcquire fails at once
		// instead.
		if (mWvCtrl != null) {
			mWvCtrl.setListener(mWidevineControllerListener);
		}
		this.mParams = params;
		this.callbacks = callbacks;
		this.status = STATUS_NOT_START;
	}
	
	/**
	 * Forwards messages to the loader only while the weak reference still resolves; with a cleared
	 * reference the message is dropped.
	 */
	private class MyHandler extends WeakReferenceHandler<WvRightsLoader> {
		public MyHandler(WvRightsLoader ref, Looper looper) {
			super(ref, looper);
		}

		@Override
		protected void handleMessage(Message msg, WvRightsLoader ref) {
			if (ref != null) {
				ref.handleMessage(msg);
			}
		}
	}
	
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_START_ACQUIRE:
			onStartAcquire();
			break;
		case WHAT_NOTIFY_LOAD_DONE:
			notifyToCallback(msg.obj);
			break;
		}
	}

	/**
	 * Reads status when the message is handled, not when it was sent, so the callback sees the
	 * latest value; obj is passed on only if it is an ErrorCode, otherwise null is passed.
	 */
	private void notifyToCallback(Object obj) {
		ErrorCode errorCode = null;
		if (obj != null && obj instanceof ErrorCode) {
			errorCode = (ErrorCode)obj;
		}
		if (callbacks != null) {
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
	 * True only for a non-empty path starting with http: or https:; anything else, such as a local
	 * file path, is treated as downloaded content.
	 */
	private boolean isAssetPathForStreaming() {
		return mParams != null
				&& !TextUtils.isEmpty(mParams.assetPath)
				&& (mParams.assetPath.startsWith("http:") || mParams.assetPath.startsWith("https:"));
	}
	
	public String getWidevineContentPath() {
		String assetPath = null;
		if (mParams != null && !TextUtils.isEmpty(mParams.assetPath)) {
			if (isAssetPathForStreaming()) {
				// ストリーミングの場合はスキームをwidevineに置き換える
				Uri assetPathUri = Uri.parse(mParams.assetPath);
				assetPath = assetPathUri.buildUpon()
							.scheme("widevine")
							.clearQuery() // クエリパラメータを削除
							.fragment(null) 
							.toString();
			} else {
				// ダウンロードパスの場合のみ保存先パスの書き換えを実施
				assetPath = mParams.assetPath;
				if (!TextUtils.isEmpty(AppSettings.getSavePath())
						&& !TextUtils.isEmpty(AppSettings.getCorrectSavePath())) {
					assetPath = assetPath.replace(AppSettings.getSavePath(), AppSettings.getCorrectSavePath());
				}
			}
		}
		return assetPath;
	}


	/**
	 * Only queues the request; the work runs later on the loader thread, and messages sent after
	 * reset are not delivered.
	 */
	public void startAcquire() {
		Log.enter(TAG, "startAcquire", "");
		handler.sendEmptyMessage(WHAT_START_ACQUIRE);
	}
	
	protected void onStartAcquire() {
		Log.enter(TAG, "onStartAcquire", "");
		// Drops any further queued start requests, so a burst of startAcquire calls collapses into
		// one run; the status check below turns any later run into a no-op.
		handler.removeMessages(WHAT_START_ACQUIRE);

		if (status != STATUS_NOT_START) {
			Log.d(TAG, "Loader has been started already: status=" + status);
			return;
		}
		status = STATUS_ACQUIRING;
		
		// These early exits set a failure status without posting a notification, so the caller
		// learns of them only through getStatus.
		if (mWvCtrl == null || mParams == null) {
			status = STATUS_FAILED;
			Log.d(TAG, "Parameter might be null: wvCtrl=" + mWvCtrl + ", params=" + mParams);
			return;
		}
		
		// ライセンス取得処理を行う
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
				return;
			}
			
			if (isAssetPathForStreaming()) {
				status = acquireStreamingRights(mWvCtrl, assetPath);
			} else {
				status = acquireRights(mWvCtrl, assetPath);
			}
			
			// STATUS_ACQUIRING waits for a RIGHTS_INSTALLED or error event to notify. Any other
			// status returned here (acquired, or STATUS_FAILED / STATUS_TICKET_FAILED) is notified now.
			if (status != STATUS_ACQUIRING) {
				handler.sendEmptyMessage(WHAT_NOTIFY_LOAD_DONE);
			}
			return;

		} catch (HttpUnauthorizedException e) {
			// Each exception maps to a status plus an ErrorCode of type 0 carrying its message:
			// unauthorized to STATUS_UNAUTHORIZED, other HTTP errors to STATUS_TICKET_FAILED and
			// other I/O errors to STATUS_FAILED.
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

		if (errorCode != null) {
			handler.obtainMessage(WHAT_NOTIFY_LOAD_DONE, errorCode).sendToTarget();
		}
	}
	
	/**
	 * Removes installed rights first, so every streaming start gets a fresh license and this path
	 * never returns STATUS_ALREADY_ACQUIRED. The ticket is fetched when needTicketAcquisition is
	 * set; otherwise params.ticket is used as given, even if empty. Returns STATUS_ACQUIRING when
	 * the controller accepts the request, which leaves completion to the listener.
	 */
	private int acquireStreamingRights(WidevineController wvCtrl, String assetPath) throws IOException{
		// 再生開始時はライセンス再発行
		if (wvCtrl.hasRights(assetPath)) {
			Log.d(TAG, "Rights already installed, refresh: " + assetPath);
			wvCtrl.removeRights(assetPath);
		}

		// ティケット/ライセンス取得
		String _ticket = null;
		if (mParams.needTicketAcquisition){
			_ticket = getTicket();
			if (TextUtils.isEmpty(_ticket)) {
				Log.e(TAG, "Ticket request failed");
				return STATUS_TICKET_FAILED;
			}
		} else {
			_ticket = mParams.ticket;
		}
		
		Log.d(TAG, "get ticket: " + _ticket);
		int status = STATUS_ACQUIRING;
		if (wvCtrl.acquireRights(assetPath, mParams.wvStreamId, _ticket)) {
			Log.d(TAG, "acquireRights ok: " + assetPath);
			status = STATUS_ACQUIRING;
		} else {
			Log.e(TAG, "acquireRights failed: " + assetPath);
			status = STATUS_FAILED;
		}
		return status;
	}
	
	/**
	 * Keeps installed rights for downloaded content and returns STATUS_ALREADY_ACQUIRED without a
	 * network call. Otherwise a ticket is fetched only when params.ticket is empty, so a ticket
	 * supplied by the caller skips the ticket API.
	 */
	private int acquireRights(WidevineController wvCtrl, String assetPath) throws IOException {
		
		int status = STATUS_ACQUIRING;

		if (wvCtrl.hasRights(assetPath)) {
			Log.d(TAG, "Rights allready acquired: " + assetPath);
			status = STATUS_ALREADY_ACQUIRED;
		} else {
			Log.d(TAG, "Rights not installed");
			
			// Ticketが渡されていない場合のみ取得する
			String _ticket = null;
			if (TextUtils.isEmpty(mParams.ticket)) {
				_ticket = getTicket();
				if (TextUtils.isEmpty(_ticket)) {
					Log.e(TAG, "Ticket request failed");
					status = STATUS_TICKET_FAILED;
					return status;
				}
			} else {
				_ticket = mParams.ticket;
			}
			
			Log.d(TAG, "get ticket: " + _ticket);
			if (wvCtrl.acquireRights(assetPath, mParams.wvStreamId, _ticket)) {
				Log.d(TAG, "acquireRights ok: " + assetPath);
				status = STATUS_ACQUIRING;
			} else {
				Log.e(TAG, "acquireRights failed: " + assetPath);
				status = STATUS_FAILED;
			}
		}
		return status;
	}
	
	/**
	 * Runs the ticket request synchronously on the loader thread and rethrows a stored error, so
	 * that onStartAcquire can map it to a status; the callers turn a null or empty ticket without
	 * an error into STATUS_TICKET_FAILED.
	 */
	private String getTicket() throws IOException {
    	LicenseController traffic = 
    			new LicenseController(getContext(), RemoteEnv.getTicketApi(), mParams.wvStreamId);
    	traffic.sendRequestSync();
		if (traffic.e != null) {
			throw (IOException)traffic.e;
		}
		return traffic.ticket;
	}
	
	
	private WidevineController.Listener mWidevineControllerListener = new WidevineController.Listener() {

		@Override
		public void onEvent(DrmErrorEvent event, String extra) {
			Log.enter(TAG, "onEvent", "DrmErrorEvent=" + event + " extra=" + extra);

			// For downloads, a failure to acquire DRM info is ignored and status is left as it is;
			// any other error, and any error while streaming, fails the load.
			if (!isAssetPathForStreaming()) {
				if (event.getType() == DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED) {
					return;
				}
			}
			
			final ErrorCode errorCode = new ErrorCode(event.getType(), extra);
			
			// The status change and the notification are posted to the loader thread, so they run
			// after whatever onStartAcquire is still doing there.
			handler.post(new Runnable() {
				@Override
				public void run() {
					WvRightsLoader.this.status = STATUS_FAILED;
					handler.obtainMessage(WHAT_NOTIFY_LOAD_DONE, errorCode).sendToTarget();
				}
			});
		}

		@Override
		public void onEvent(DrmEvent event) {
			Log.enter(TAG, "onEvent", "DrmEvent=" + event);
		}

		@Override
		public void onEvent(DrmInfoEvent event) {
			Log.enter(TAG, "onEvent", "DrmInfoEvent=" + event);
			if (event == null) {
				return;
			}
			
			switch (event.getType()) {
			case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only a load still waiting on its request completes here; a late or
						// repeated install event after success or failure is logged and ignored.
						if (status != STATUS_ACQUIRING) {
							Log.d(TAG, "DrmInfoEvent.TYPE_RIGHTS_INSTALLED notified,however status already has not been in acquiring");
						} else {
							status = STATUS_ALREADY_ACQUIRED;
							handler.sendEmptyMessage(WHAT_NOTIFY_LOAD_DONE);
						}
					}
				});
				break;
			}
		}

	};
	
	
	/**
	 * Clears queued messages and posted runnables and quits the loader thread; status is left as
	 * it is.
	 */
	public void reset() {
		handler.removeCallbacksAndMessages(null);
		handlerThread.quit();
	}
	
	public static class Params {
		/**
		 * An http(s) URL for streaming or a local path for downloaded content.
		 */
		public String assetPath;
		public String wvStreamId;
		public String ticket;
		/**
		 * Read only on the streaming path: when true a ticket is requested from the ticket API,
		 * otherwise ticket is used directly.
		 */
		public boolean needTicketAcquisition
;	}

	public static class ErrorCode {
		/**
		 * Either a DrmErrorEvent type from the controller or 0 for exceptions caught in
		 * onStartAcquire.
		 */
		public int type;
		public String detailMessage;

		public ErrorCode(int type, String detailMessage) {
			this.type = type;
			this.detailMessage = detailMessage;
		}
	}

	public static interface Callbacks {
		public void onLoadCompleted(
				int status, 
				ErrorCode errorCode );
	}

}
