/*
 * Runs in the background to tell a remote API that videos were deleted. Callers use the static
 * notifyDelete helpers, which pack one id or a list of ids into an intent and start the service.
 * onHandleIntent runs on the IntentService worker thread, turns either form into a list, and sends
 * one blocking GET per id that carries the WebView session cookie, logging each result. A 401 on
 * any id stops the rest of that intent and launches an activity that tries to renew the session.
 * Any other action is logged and ignored.
 */
package jp.co.welnono.ulizaplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

public class WebNotifyService extends IntentService {

    public static final String ACTION_NOTIFY_TIMELINE = "ACTION_NOTIFY_TIMELINE";
    public static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_EVENT = "EXTRA_EVENT";

    public static final String ACTION_NOTIFY_DELETE = "ACTION_NOTIFY_DELETE";
    public static final String EXTRA_VIDEO_ID_LIST = "EXTRA_VIDEO_ID_LIST";

    public static final String ACTION_HTTP_UNAUTHORIZED = "ACTION_HTTP_UNAUTHORIZED";

    private static final String TAG = WebNotifyService.class.getSimpleName();

    /**
     * Queues a notice for a single id under EXTRA_VIDEO_ID; onHandleIntent reads this extra only
     * when no list extra is present.
     */
    public static void notifyDelete(final Context context, final String videoId) {
        final Intent intent = new Intent(context, WebNotifyService.class);
        intent.setAction(ACTION_NOTIFY_DELETE);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        context.startService(intent);
    }

    /**
     * The handler prefers EXTRA_VIDEO_ID_LIST; if this list is null, the handler falls back to
     * EXTRA_VIDEO_ID, which this intent lacks, so no request is sent.
     */
    public static void notifyDelete(final Context context, final ArrayList<String> videoIdList) {
        final Intent intent = new Intent(context, WebNotifyService.class);
        intent.setAction(ACTION_NOTIFY_DELETE);
        intent.putStringArrayListExtra(EXTRA_VIDEO_ID_LIST, videoIdList);
        context.startService(intent);
    }

    /**
     * Android creates services through a public no-argument constructor; the name passed up labels
     * the worker thread.
     */
    public WebNotifyService() {
        super(WebNotifyService.class.getSimpleName());
    }

    public WebNotifyService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.enter(TAG, "onHandleIntent", "");
        // A null intent does nothing.
        if (intent != null) {
            try {
                final String action = intent.getAction();
                if (ACTION_NOTIFY_DELETE.equals(action)) {
                    ArrayList<String> videoIdList = intent.getStringArrayListExtra(EXTRA_VIDEO_ID_LIST);
                    if (videoIdList == null) {
                        // Single id sent by notifyDelete(Context, String)
                        videoIdList = new ArrayList<String>();
                        final String videoId = intent.getStringExtra(EXTRA_VIDEO_ID);
                        if (videoId != null) {
                            videoIdList.add(videoId);
                        }
                    }
                    // Ids are sent in list order, each request blocking the worker thread; a false
                    // result is only logged and the loop goes on.
                    for (final String videoid : videoIdList) {
                        if (notifyDelete(videoid)) {
                            Log.d(TAG, "onNotifyDelete: videoid = " + videoid);
                        } else {
                            Log.w(TAG, "faild notifyDelete: videoid = " + videoid);
                        }
                    }
                } else {
                    Log.w(TAG, "Unknown Intent: action = " + action);
                }
            } catch(HttpUnauthorizedException e) {
                renewSession();
            } catch(Exception e) {
                Log.w(TAG, "Exception = " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the delete notify for one video, as MovieListFragment does: GET DeleteNotifyURL with
     * videoid and the WebView's session id.
     */
    private boolean notifyDelete(String videoid) throws HttpUnauthorizedException {
        // The session cookie is added as a query parameter named by RemoteEnv.getSessionName only
        // when it is non-empty; without it the request still goes out and may come back 401.
        HttpTraffic request = new HttpTraffic();
        request.url = RemoteEnv.getDeleteApi();
        request.queryParameters.put("videoid", videoid);
        String sid = WebApiHelper.getCookiesFromWebkit(this);
        if (!TextUtils.isEmpty(sid)) {
            request.queryParameters.put(RemoteEnv.getSessionName(), sid);
        }
        request.sendRequestSync(this);
        // A 401 is thrown rather than returned as false so the caller can tell an expired session
        // from other failures; any status other than 200, such as 204 or 500, yields false.
        if (request.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new HttpUnauthorizedException();
        }
        return request.statusCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * The activity action is looked up by name in app resources; an empty value disables renewal.
     * FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no task to start an activity
     * in.
     */
    private void renewSession() {
        final String intentAction = ResourceUtils.getString(getApplicationContext(),
            "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
        if(!TextUtils.isEmpty(intentAction)) {

            final Intent intent = new Intent(getApplicationContext(), MainActivity2.class);
            intent.setAction(intentAction);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
