/*
 * Hosts a transparent WebView that shows an overlay page over video playback and connects that
 * page to the hosting activity. The start URL is first checked with a HEAD request, and the page
 * loads only when that request returns 200. A 30-second timer then watches the load, and any
 * failure goes to the activity through OverlayWebViewCallback. While the page runs, its links are
 * handled in one of four ways: http(s) links load in place, overlay-scheme links become playback
 * or visibility commands, browser-prefixed links open an external viewer, and other URIs start a
 * player activity. Events go back to the page by loading the string that an
 * OverlayWebViewJSBuilder builds.
 */
package jp.co.welnono.ulizaplayer.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Must be built through newInstance, because onCreateView and callbackEventByJavascript use
 * startUrl and overlayWebViewParam, and only newInstance sets them.
 */
public class OverlayWebViewFragment extends Fragment implements OnSystemUiVisibilityChangeListener {

    private static final String TAG = OverlayWebViewFragment.class.getSimpleName();

    public static final String LOCAL_STORAGE_DB_DIR = "ulizaLocalStorage";

    private static final String OVERLAY_WEBVIEW_REQUEST_HOST_NAME = "overlaywebview";
    private static final String OVERLAY_WEBVIEW_REQUEST_SCHEME_NAME = "+player";
    private static final String PARAM_KEY_EVENT = "requestEvent";
    private static final String PARAM_KEY_SEEK_POSITION = "pos";

    // 30.0 sec
    private static final long TIMEOUT_DELAY = 30 * 1000;

    /**
     * Set in onAttach only when the host context implements the interface, and cleared in
     * onDetach. Every use checks it for null, so events received while detached are dropped.
     */
    private OverlayWebViewCallback callback = null;
    private WebView mWebView;
    private String startUrl = null;
    private OverlayWebViewParam overlayWebViewParam = null;

    // 初期表示時ページ読み込み完了を検知する
    private boolean isPageLoadedComplete = false;
    private Timer timeoutChecker = null;
    /**
     * Bound to the Looper of the thread that builds the fragment, so timeout checks and overlay
     * events posted here run on that thread rather than on WebView or Timer threads.
     */
    private Handler handler = new Handler();

    /**
     * Fragmentのインスタンス化
     */
    public static OverlayWebViewFragment newInstance(OverlayWebViewParam webViewParam, boolean isFirstPlayback) {
        // A null param or an empty URL fails at once, so startUrl is never empty after
        // construction.
        if (null == webViewParam || TextUtils.isEmpty(webViewParam.getUrl())) {
            throw new IllegalArgumentException("startUrl should not be empty");
        }
        OverlayWebViewFragment fragment = new OverlayWebViewFragment();
        fragment.overlayWebViewParam = webViewParam;
        fragment.startUrl = appendFirstPlaybackParam(webViewParam.getUrl(), isFirstPlayback);
        return fragment;
    }

    /**
     * Adds the first-action query key with the value "true" only when this is the first playback
     * and RemoteEnv gives a non-empty key; otherwise the URL is returned unchanged.
     */
    private static String appendFirstPlaybackParam(String url, boolean isFirstPlayback) {
        if (isFirstPlayback && !TextUtils.isEmpty(RemoteEnv.getFirstActionQueryKey())) {
            return UriUtils.appendQueryString(url, RemoteEnv.getFirstActionQueryKey(), Boolean.toString(true));
        } else {
            return url;
        }
    }

    /**
     * Holds the previous system UI flags, so the next change can be XORed against it to find which
     * flags flipped.
     */
    private int mLastSystemUiVis;

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Log.enter(TAG, "onSystemUiVisibilityChange", "visibility=" + visibility);
        // For example, if the old value had HIDE_NAVIGATION set and the new one does not, that bit
        // is set in diff, which means the navigation bar has just come back.
        int diff = mLastSystemUiVis ^ visibility;
        mLastSystemUiVis = visibility;

        boolean isLandscape = false;
        if (getResources() != null) {
            Configuration config = getResources().getConfiguration();
            isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }

        // The re-hide timer is scheduled only when the navigation bar reappears while the fragment
        // is visible and the device is in landscape.
        if (((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) &&
                ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) &&
                (isVisible() && isLandscape)) {
            setNavHider();
        }
    }

    /**
     * Removes any pending hider before posting a new one, so repeated calls such as touches push
     * the 4000 ms delay back rather than stacking runs.
     */
    private void setNavHider() {
        if (handler != null) {
            handler.removeCallbacks(mNavHider);
            final int delay = 4000;
            handler.postDelayed(mNavHider, delay);
        }
    }

    /**
     * Asks the host to hide the navigation bar once the delay has passed without another touch or
     * visibility reset.
     */
    Runnable mNavHider = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "setNavVisibility");
            if (callback != null) {
                callback.setNavVisibility(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "");

        // The WebView starts invisible with a transparent background, so the overlay draws nothing
        // until something else makes it visible.
        mWebView = new WebView(getActivity());
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyChromeClient());
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Registers this fragment for system UI visibility changes, so the navigation bar re-hide
        // logic above gets its events.
        mWebView.setOnSystemUiVisibilityChangeListener(this);

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // When enabled remotely, the default user agent string is passed through
        // HttpTraffic.makeUserAgent before any page is loaded.
        if (RemoteEnv.isCustomUserAgentEnabled()) {
            String userAgent = HttpTraffic.makeUserAgent(webSettings.getUserAgentString());
            webSettings.setUserAgentString(userAgent);
        }


        // Returns false, so the touch still goes on to the WebView after the hide timer has been
        // reset.
        mWebView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ナビゲーションバー まで達しない場合でもタイマーをリセットする。
                setNavHider();
                return false;
            }
        });

        // Before KitKat the storage database path must be set by hand; the directory name is read
        // from the "local_storage_db" preference and defaults to LOCAL_STORAGE_DB_DIR.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Setting the JavaScript database
            SharedPreferences pref
                    = PreferenceManager.getDefaultSharedPreferences(getContext());
            String localStorageDatabaseName =
                    pref.getString("local_storage_db", LOCAL_STORAGE_DB_DIR);

            File localStorageDatabaseDir =
                    getContext().getDatabasePath(localStorageDatabaseName);
            webSettings.setDatabasePath(localStorageDatabaseDir.getPath());
        }

        {
            // Probes startUrl with a HEAD request before the WebView loads anything; the empty
            // Accept-Encoding header is sent as given.
            HttpTraffic request = new HttpTraffic();
            request.method = "HEAD";
            request.url = startUrl;
            request.additionalHeaders.put("Accept-Encoding", "");
            request.sendRequest(new HttpClient.Listener<HttpTraffic>() {
                @Override
                public void onResponse(HttpTraffic traffic, int resultCode, Exception error) {
                    Log.enter(TAG, "onResponse");

                    // Any status other than 200 is reported as a connection error, and the page is
                    // not loaded. Only a 200 starts loadUrl and its timeout timer.
                    if (resultCode != HttpURLConnection.HTTP_OK) {
                        onErrorHttpConnection();
                    } else {
                        loadUrl();
                    }
                }
            });
        }

        return mWebView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            if (callback != null) {
                callback.hideMovieController();
            }
        }
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();

        // Destroys the WebView and sets the field to null, so later calls such as loadWebPage,
        // onBackButton and event delivery do nothing.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        // Cancels any pending load timeout, so it can't report an error after the view is gone.
        calcelTimer();
    }

    @Override
    public void onAttach(Context context) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(context);

        if (context instanceof OverlayWebViewCallback) {
            callback = (OverlayWebViewCallback) context;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        callback = null;
        super.onDetach();
    }

    /**
     * OverlayViewのイベントをWebViewに配信
     */
    public void onCallbackEvent(OverlayWebViewJSBuilder jsBuilder) {
        callbackEventByJavascript(jsBuilder);
    }

    /**
     * Synchronized so that concurrent deliveries don't interleave the setup of a shared builder.
     * The builder gets the page's registered callback name, the start URL and the current
     * visibility, and whatever string it builds is handed to WebView.loadUrl.
     */
    private synchronized void callbackEventByJavascript(OverlayWebViewJSBuilder jsBuilder) {
        if (jsBuilder != null) {
            String functionName = overlayWebViewParam.getRegisterCallback();

            jsBuilder.setFunctionName(functionName);
            jsBuilder.setWebViewParam(startUrl, isVisible());

            String url = jsBuilder.build();
            // An empty build result or a destroyed WebView makes the event a no-op.
            if (!TextUtils.isEmpty(url)) {
                if (mWebView != null) {
                    mWebView.loadUrl(url);
                }
            }
        }
    }

    public void onClickPlay() {
        Log.d(TAG, "onClickPlay");
        if (callback != null) {
            callback.playPlayback();
        }
    }

    public void onClickPause() {
        Log.d(TAG, "onClickPause");
        if (callback != null) {
            callback.pausePlayback();
        }
    }

    public void onClickSeek(Integer seekPosition) {
        Log.d(TAG, "onClickSeek");
        if (callback != null) {
            // A seekTo request without a pos parameter arrives here as null and is ignored.
            if (null != seekPosition) {
                callback.seekPlayback(seekPosition);
            }
        }
    }

    public void onClickStop() {
        Log.d(TAG, "onClickStop");
        if (callback != null) {
            callback.stopPlayback();
        }
    }

    public void setPlayerInfo() {
        Log.d(TAG, "setPlayerInfo");
        callbackEventByJavascript(getJSBuilder());
    }

    public void setVisibility(boolean visible) {
        Log.d(TAG, "setVisibility :" + visible);
        if (callback != null) {
            // Does nothing when the fragment is already in the requested state, so the host gets
            // only real show or hide changes.
            if ((visible && isVisible()) || (!visible && isHidden())) {
                return;
            }
            callback.setVisibility(visible);
        }
    }

    /**
     * Returns null when detached, and callbackEventByJavascript ignores a null builder, so
     * getPlayerInfo does nothing in that case.
     */
    private OverlayWebViewJSBuilder getJSBuilder() {
        return (callback == null) ? null : callback.getJSBuilder();
    }

    /**
     * Implemented by the host activity, which receives playback commands, visibility and
     * navigation bar requests, and error reports, and supplies the builder for page events.
     */
    public interface OverlayWebViewCallback {
        void onErrorHttpConnection();
        void playPlayback();
        void pausePlayback();
        void seekPlayback(int seekPosition);
        void stopPlayback();
        void setVisibility(boolean visible);
        OverlayWebViewJSBuilder getJSBuilder();
        void setNavVisibility(boolean visible);
        void hideMovieController();
    }

    @SuppressWarnings("deprecation")
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d(TAG, "shouldOverrideUrlLoading: url=" + url);

            // When the activity is gone or finishing, returning false leaves the navigation to the
            // WebView without starting any activity.
            if (getActivity() == null || getActivity().isFinishing()) {
                return false;
            }

            Uri uri = Uri.parse(url);

            // Each http(s) navigation resets the load flag and restarts the 30-second timeout,
            // which onPageFinished has to beat. Returning false lets the WebView load the page
            // itself.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                isPageLoadedComplete = false;
                if (mWebView != null) {
                    calcelTimer();
                    timeoutChecker = new Timer(true);
                    timeoutChecker.schedule(
                            new TimeoutCheckTask(OverlayWebViewFragment.this), TIMEOUT_DELAY);
                }
                return false;
            }

            // Overlay commands are parsed here, but they run later through the handler, so the
            // callbacks happen outside the WebView callback. Returning true stops the WebView from
            // navigating to the command URL.
            if (isOverlayUrl(url)) {
                final RequestParam p = parseRequestParam(uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        event(p);
                    }
                });
                return true;
            }

            // The launch-player scheme followed by "+browser+" is stripped off, and the rest is
            // opened with ACTION_VIEW. If no app can handle it, the failure is only printed.
            if (url.startsWith(AppSettings.getLaunchPlayerScheme() + "+browser+")) {
                String extractedUrl = url.substring((AppSettings.getLaunchPlayerScheme() + "+browser+").length());
                Uri externalUrl = Uri.parse(extractedUrl);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, externalUrl));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            final Activity context = getActivity();
            if (context == null) {
                return false;
            }

            Intent intent = new Intent();

            try {

                // A URI in download mode is sent explicitly to MainActivity2; any other mode goes
                // out as an implicit ACTION_VIEW intent with the same data.
                PlayerStartParam playerStartParam = new PlayerStartParam(uri);
                if (playerStartParam.getMode() == PlayerStartParam.Mode.DOWNLOAD) {
                    intent.setClass(getActivity().getApplicationContext(), MainActivity2.class);
                } else {
                    intent.setAction(Intent.ACTION_VIEW);
                }
                intent.setData(uri);

                context.startActivity(intent);
                return true;

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            // Reached only when starting the activity failed, so the WebView is left to handle the
            // URL.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished");
            // This flag is what the timeout task checks. Navigations and errors reset it to false.
            isPageLoadedComplete = true;
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "onReceivedError");
            isPageLoadedComplete = false;
            calcelTimer();
            onErrorHttpConnection();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.e(TAG, "onReceivedError");
            // From Lollipop on, errors from subresources such as images or scripts are ignored;
            // only main-frame failures are reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !request.isForMainFrame()) {
                return;
            }
            isPageLoadedComplete = false;
            calcelTimer();
            onErrorHttpConnection();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.e(TAG, "onReceivedHttpError");
            // HTTP error statuses are reported only for the exact start URL, so failing
            // subresources or later pages don't end the overlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.getUrl().toString().equals(startUrl)) {
                isPageLoadedComplete = false;
                calcelTimer();
                onErrorHttpConnection();
            }
        }
    }

    private class MyChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d(TAG, cm.sourceId() + ":" + cm.lineNumber() + "[" + cm.messageLevel() + "] " + cm.message());
            // Returns true, so the console message goes only to this app's log and is marked as
            // handled for the WebView.
            return true;
        }
    }

    /**
     * Matches URLs that begin with the remote launch scheme followed by "+player:overlaywebview".
     * If the scheme or the URL is empty, nothing matches.
     */
    private boolean isOverlayUrl(String url) {
        String scheme = RemoteEnv.getLaunchUriScheme();
        return (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(url)) ? url.startsWith(scheme + OVERLAY_WEBVIEW_REQUEST_SCHEME_NAME + ":"
                + OVERLAY_WEBVIEW_REQUEST_HOST_NAME) : false;
    }

    /**
     * Returns null when there is no query, when requestEvent is missing, or when the event name or
     * pos fails to parse. event() treats null as a no-op.
     */
    private RequestParam parseRequestParam(Uri uri) {
        String query = uri.getEncodedQuery();
        Map<String, String> map = getQueryMap(query);
        if (map == null) {
            return null;
        }

        RequestParam p = new RequestParam();
        String eventStr = map.get(PARAM_KEY_EVENT);
        if (eventStr == null) {
            Log.d(TAG, "Inappropriate request parameter");
            return null;
        }
        String seekPositionStr = map.get(PARAM_KEY_SEEK_POSITION);
        try {
            p.setEventName(RequestParam.Event.valueOf(eventStr));
            if (seekPositionStr != null) {
                Float position = Float.parseFloat(seekPositionStr);
                // pos is given in seconds and clamped to the range 0 to Integer.MAX_VALUE / 1000,
                // which is 2147483, so the value in milliseconds stays within int range.
                if (0 > position)
                    position = 0.0f;
                else if (position > Integer.MAX_VALUE / 1000)
                    position = Float.valueOf(Integer.MAX_VALUE / 1000);
                // Converts to milliseconds; for example, pos=12.5 becomes 12500.
                position *= 1000;
                p.setSeekPosition(position.intValue());
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Inappropriate request parameter");
            return null;
        }
        return p;
    }

    /**
     * Splits on "&" and then "=", without URL-decoding. For a duplicate key, the last value wins.
     */
    public static Map<String, String> getQueryMap(String query) {
        if (query == null) {
            return null;
        }
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            String[] p = param.split("=");
            // Only exact key=value pairs are kept; an entry with an empty value, no "=", or an
            // extra "=" is dropped. For example, "a=1&b&c=x=y" gives {a=1}.
            if (p != null && p.length == 2) {
                map.put(p[0], p[1]);
            }
        }
        return map;
    }

    /**
     * The command parsed from an overlay URL. Its constants must match the requestEvent strings
     * exactly, case included, because valueOf does the lookup.
     */
    private static class RequestParam {
        enum Event {
            getPlayerInfo,
            play,
            pause,
            stop,
            seekTo,
            showView,
            hideView
        }

        private Event eventName = null;
        private Integer seekPosition = null;

        public Event getEventName() {
            return eventName;
        }

        public void setEventName(Event eventName) {
            this.eventName = eventName;
        }

        public Integer getSeekPosition() {
            return seekPosition;
        }

        public void setSeekPosition(Integer seekPosition) {
            this.seekPosition = seekPosition;
        }
    }

    /**
     * Maps each parsed command to the matching public handler. A null request, from a failed
     * parse, does nothing.
     */
    private void event(RequestParam p) {
        if (p != null) {
            switch (p.getEventName()) {
                case play:
                    this.onClickPlay();
                    break;
                case pause:
                    this.onClickPause();
                    break;
                case seekTo:
                    this.onClickSeek(p.getSeekPosition());
                    break;
                case stop:
                    this.onClickStop();
                    break;
                case getPlayerInfo:
                    this.setPlayerInfo();
                    break;
                case showView:
                    this.setVisibility(true);
                    break;
                case hideView:
                    this.setVisibility(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true when the WebView used the back press for its own history, and false when the
     * caller should handle it.
     */
    public boolean onBackButton() {
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Reports true only after onPageFinished and before the next navigation or error.
     */
    public boolean isPageLoadedComplete() {
        return isPageLoadedComplete;
    }

    /**
     * Each task remembers the Timer that was current when it was created. Both loadUrl and
     * shouldOverrideUrlLoading assign the new Timer before creating the task, so the captured
     * timer is the one that will run it.
     */
    private class TimeoutCheckTask extends TimerTask {

        private OverlayWebViewFragment fragment = null;
        /**
         * Captured when the task is built, so a task from an earlier, replaced timer can tell that
         * it is stale.
         */
        private final Timer timer = timeoutChecker;

        public TimeoutCheckTask(OverlayWebViewFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Runs on the Timer's daemon thread and hands the check to the handler thread. If this
         * task's timer is still the current one and the page has not finished within the delay,
         * loading is stopped and an error is reported. The current timer is then cancelled.
         */
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A stale task does nothing, so an old timer can't report an error for a newer
                    // load.
                    if (timer != timeoutChecker) {
                        return;
                    }
                    if (!isPageLoadedComplete) {
                        Log.d(TAG, "WebView page load timeout");
                        if (fragment != null) {
                            fragment.cancelLoadUrl();
                            onErrorHttpConnection();
                        }
                    }
                    // The timer is cancelled whatever the outcome, so each timer runs a single
                    // check at most.
                    calcelTimer();
                }
            });
        }
    }

    /**
     * Cancels and clears the current timeout timer; calling it twice is harmless.
     */
    private void calcelTimer() {
        if (timeoutChecker != null) {
            timeoutChecker.cancel();
            timeoutChecker = null;
        }
    }

    /**
     * The timer is set up before loading starts, and TIMEOUT_DELAY is 30000 ms, so the page has 30
     * s to reach onPageFinished.
     */
    private void loadUrl() {
        if (mWebView != null && startUrl != null) {
            timeoutChecker = new Timer(true);
            timeoutChecker.schedule(
                    new TimeoutCheckTask(this), TIMEOUT_DELAY);
        }
        if (mWebView != null) {
            mWebView.loadUrl(startUrl);
        }
    }

    /**
     * Stops loading only; the load flag and the timer are handled by the caller.
     */
    private void cancelLoadUrl() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    /**
     * Clears the load flag before telling the host, so isPageLoadedComplete reports false after
     * any failure.
     */
    private void onErrorHttpConnection() {
        Log.e(TAG, "onErrorHttpConnection");
        isPageLoadedComplete = false;
        if (callback != null) {
            callback.onErrorHttpConnection();
        }
    }

    /**
     * An empty or null URL reloads the current page; otherwise the given URL is loaded without the
     * HEAD probe.
     */
    public void loadWebPage(String url) {
        if (mWebView == null) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            mWebView.reload();
        } else {
            mWebView.loadUrl(url);
        }
    }
}
