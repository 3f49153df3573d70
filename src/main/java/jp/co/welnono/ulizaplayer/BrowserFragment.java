/*
 * Hosts one full-screen WebView that is built in onCreateView, given its first page in
 * onActivityCreated and torn down in onDestroy. That first page comes from the state saved in
 * mWebViewBundle during onStop, else from the ARG_URL argument, else from
 * RemoteEnv.getLoginPageUrl(). Link taps pass through MyWebViewClient, which lets http and https
 * load in place and turns the launch-player scheme, its +browser+ and +mailto: forms and other
 * schemes into activity intents. Back requests are posted to MyHandler, which reaches the WebView
 * through getWebView(). A CastStateListener is added in onCreate and removed in onDestroy to drive
 * the cast button overlay.
 */
package jp.co.welnono.ulizaplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

/**
 * フルスクリーンWebViewのFragment
 */
public class BrowserFragment extends Fragment implements BackActionInterface {
    private static final String TAG = BrowserFragment.class.getSimpleName();
    private static final boolean DDEBUG = false;

    // WebViewゴーバックを要求する
    private static final int ACTION_WEBVIEW_GO_BACK = 1;
    // WebViewを開く
    private static final int ACTION_WEBVIEW_OPEN = 2;

    /**
     * Created in onCreate; doBack posts to it, and onStop drops pending go-back messages so none
     * runs while the fragment is stopped.
     */
    private Handler mHandler;
    /**
     * Argument key for the page to open; read by onActivityCreated and by the ACTION_WEBVIEW_OPEN
     * branch of MyHandler.
     */
    protected static final String ARG_URL = "_url";

    /**
     * Default SharedPreferences key whose string is mailed when a page follows the
     * +mailto:fcmtoken link; an empty string is sent if nothing is stored.
     */
    private final String FCMTOKEN = "FcmnotificationToken";
    /**
     * Holds the WebView state saved in onStop; while it is non-null, onActivityCreated restores it
     * instead of loading a URL, and nothing in this class clears it, so each recreation restores
     * the latest save.
     */
    private Bundle mWebViewBundle = null;
    private final String FCM_SUBJECT = "ULIZA Player FCM registration token";

    /**
     * Set only when cast is available in onCreateOptionsMenu, so it is still null if the cast
     * state changes before the menu is built.
     */
    private MenuItem mediaRouteMenuItem;

    /**
     * WebView subclass whose onScrollChanged only passes through to WebView; the constructors
     * mirror WebView's own.
     */
    private static class ScrollCallbackWebView extends WebView{
        private static final boolean DDEBUG = false;
        public ScrollCallbackWebView(Context context, AttributeSet attrs,
                                     int defStyle) {
            super(context, attrs, defStyle);
        }

        public ScrollCallbackWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ScrollCallbackWebView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Runs the queued WebView actions against the fragment handed in as ref rather than touching
     * mWebView itself.
     */
    private static class MyHandler extends WeakReferenceHandler<BrowserFragment> {
        public MyHandler(BrowserFragment ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, BrowserFragment ref) {
            switch (msg.what) {
                // Goes back one entry only if history allows it; a null WebView, before
                // onCreateView or after onDestroy, is ignored.
                case ACTION_WEBVIEW_GO_BACK: {
                    Log.enter(TAG, "handleMessage", "ACTION_WEBVIEW_GO_BACK");
                    WebView wv = ref.getWebView();
                    if (wv != null) {
                        if (wv.canGoBack()) {
                            wv.goBack();
                        }
                    }
                    break;
                }
                case ACTION_WEBVIEW_OPEN: {
                    Log.enter(TAG, "handleMessage", "ACTION_WEBVIEW_OPEN");
                    WebView wv = ref.getWebView();
                    if (wv != null){
                        // Loads ARG_URL only when it differs from the page already shown, so a
                        // repeat request does not reload the page; getArguments() must be non-null
                        // here.
                        String nextPage = ref.getArguments().getString(ARG_URL);
                        if (nextPage != null && !nextPage.equals(wv.getUrl())) {
                            Log.d(TAG, "load url=" + nextPage);
                            wv.loadUrl(nextPage);
                        }
                    }
                    break;
                }
            }
        }
    }

    private AlertDialogControlInterface mAlertDialogController;

    /**
     * Every cast state other than NO_DEVICES_AVAILABLE asks CastManager to show the introductory
     * overlay on the route menu item.
     */
    private CastStateListener mCastStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int newState) {
            Log.enter(TAG, "onCastStateChanged newState=" + CastState.toString(newState));
            if (newState != CastState.NO_DEVICES_AVAILABLE) {
                CastManager.showIntroductoryOverlay(BrowserFragment.this.getActivity(), mediaRouteMenuItem);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(activity);
        // Activities that do not implement AlertDialogControlInterface leave the controller null.
        if( activity instanceof AlertDialogControlInterface ){
            mAlertDialogController = (AlertDialogControlInterface)activity;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        // Dropped here so the fragment holds no reference to the activity it has left.
        mAlertDialogController = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "" + savedInstanceState);
        super.onCreate(savedInstanceState);
        // The handler must exist before doBack or onStop can run, so it is built here, ahead of
        // the view.
        mHandler =  new MyHandler(this);

        // Cast setup is skipped when cast is unavailable; onDestroy runs the same check before
        // removing the listener.
        if (CastManager.isCastAvailable(getContext())) {
            CastManager.getInstance().initialize(getActivity(), RemoteEnv.getCastAppId());

            CastContext context = CastManager.getCastContext(getContext());
            if (context != null ){
                context.addCastStateListener(mCastStateListener);
            }
        }
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "" + savedInstanceState);
        // A new WebView is built on every view creation; earlier page state returns only through
        // mWebViewBundle in onActivityCreated.
        ScrollCallbackWebView webView = new ScrollCallbackWebView(getActivity());
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyChromeClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        // Below KitKat the database path is set explicitly to the app database location named
        // ulizaLocalStorage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File appCacheDir = getContext().getDatabasePath("ulizaLocalStorage");
            webSettings.setDatabasePath(appCacheDir.getPath());
        }
        if(RemoteEnv.isCustomUserAgentEnabled()){
            // The WebView's default agent string goes into HttpTraffic.makeUserAgent, and its
            // result replaces it.
            final String userAgent = HttpTraffic.makeUserAgent(webSettings.getUserAgentString());
            webSettings.setUserAgentString(userAgent);
        }
        // In streaming-only mode long presses are consumed and long-click is turned off, so the
        // WebView's own long-press handling does not start.
        if (RemoteEnv.isStreamingOnly()){
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            webView.setLongClickable(false);
        }
        // getWebView() and every later lifecycle step read this field.
        this.mWebView = webView;
        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        if (mWebViewBundle != null) {
            // onStop で保存した WebView の状態を、onCreateView で生成した WebView に戻します。
            getWebView().restoreState(mWebViewBundle);
        } else {
            // URL precedence: a non-empty ARG_URL first, then a non-empty login page URL from
            // RemoteEnv; with neither, nothing is loaded.
            String url = null;
            if (getArguments() != null) {
                url = getArguments().getString(ARG_URL);
            }
            if (!TextUtils.isEmpty(url)) {
                getWebView().loadUrl(url);
            } else if (!TextUtils.isEmpty(RemoteEnv.getLoginPageUrl())) {
                final WebView webView = getWebView();
                webView.loadUrl(RemoteEnv.getLoginPageUrl());
            } else {
                Log.w(TAG, "NO specific URL could be obatained. Show blank page...");
                // WebView はデフォルトの about:blank ページを表示
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.enter(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.browser, menu);

        MenuItem reloadItem = menu.findItem(R.id.action_reload);
        // Tinted with the app text colour; a missing reload item is skipped.
        applyApplicationColorForIcon(reloadItem);

        if (CastManager.isCastAvailable(getContext())) {
            this.mediaRouteMenuItem = CastManager.getInstance().setUpCastButton(menu, R.id.media_route_menu_item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.enter(TAG, "onOptionsItemSelected", "");
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.action_reload) {
            getWebView().reload();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.enter(TAG, "onResume", "");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
        // Only go-back messages are removed; a queued ACTION_WEBVIEW_OPEN still runs.
        mHandler.removeMessages(ACTION_WEBVIEW_GO_BACK);
        // WebView の内部状態を Bundle に保存し、復帰時 (onActivityCreated) に使う。
        WebView webView = getWebView();
        if (webView != null) {
            // A fresh Bundle each time, so only the most recent state is kept.
            mWebViewBundle= new Bundle();
            webView.saveState(mWebViewBundle);
        }
    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        WebView webView = getWebView();
        if (webView != null) {
            // Loading stops and the client is detached before destroy, so MyWebViewClient gets no
            // more callbacks; the field is then nulled so later getWebView() calls return null.
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.destroy();
            mWebView = null;
        }

        if (CastManager.isCastAvailable(getContext())) {

            CastContext context = CastManager.getCastContext(getContext());
            if (context != null ){
                context.removeCastStateListener(mCastStateListener);
            }
        }
        super.onDestroy();
    }

    // ULIZAPlayer 起動リンク (intent 形式かも)
    private boolean startSchemeAction(final Uri playerUri) {
        // Returns false only when no activity is attached; a failed start is logged but still
        // reported as handled, so the WebView does not try to load the custom-scheme URL.
        boolean handled = false;
        if (getActivity() != null) {
            Intent intent = new Intent();
            PlayerStartParam param = new PlayerStartParam(playerUri);
            // DOWNLOAD mode targets MainActivity2 inside the app with the URI as data; every other
            // mode sends an implicit ACTION_VIEW for the same URI.
            if(param.getMode() == PlayerStartParam.Mode.DOWNLOAD){
                intent.setClass(getActivity().getApplicationContext(), MainActivity2.class);
                intent.setData(playerUri);
            }else{
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(playerUri);
            }
            try {
                startActivity(intent);
                handled = true;
            } catch (Exception e) {
                Log.e(TAG, "Could not start player activity", e);
                handled = true;
            }
        }
        return handled;
    }
    /************** Public methods **************/
    public void loadpage(final String webPageUrl) {
        // Does nothing before onCreateView or after onDestroy.
        if (mWebView != null) {
            mWebView.loadUrl(webPageUrl);
        }
    }

    @Override
    public boolean canBack() {
        // False when there is no WebView or it has no history, so the back press is not claimed.
        boolean can = false;
        WebView wv = getWebView();
        if (wv != null && wv.canGoBack()) {
            can = true;
        }
        return can;
    }

    @Override
    public void doBack() {
        Log.enter(TAG, "doBack", "");
        // Posted rather than run at once; the handler checks canGoBack again when the message
        // runs.
        mHandler.sendEmptyMessage(ACTION_WEBVIEW_GO_BACK);
    }

    /************* Internal *************/

    //　サブクラスで差し替えたい場合のフックとして
    protected WebView getWebView() {
        return mWebView;
    }

    // メニューアイコンをアプリのテキストカラーで着色する
    private void applyApplicationColorForIcon(MenuItem item) {
        // Tinting a mutated drawable keeps the colour filter from reaching other users of the same
        // icon; the item must have an icon.
        if (item != null) {
            int applicationTextColor = ColorUtil.getApplicationTextThemeColor(getActivity());
            Drawable icon = item.getIcon();
            icon.mutate().setColorFilter(applicationTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set in onCreateView and nulled in onDestroy; read through getWebView().
     */
    private WebView mWebView;

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.enter(TAG, "shouldOverrideUrlLoading", "url=" + url);
            // Scheme checks use the lowercased copy, but each remainder is cut from the original
            // url at the same prefix length, so its case is preserved; returning false hands the
            // URL back to the WebView.
            boolean handled = true;
            {
                String lowercasedUrl = url.toLowerCase(Locale.getDefault());
                if (lowercasedUrl.startsWith("http:") == true
                        || lowercasedUrl.startsWith("https:") == true) {
                    handled = false; // そのまま WebView
                    // に描画を行わせる
                } else if (lowercasedUrl.startsWith(AppSettings.getLaunchPlayerScheme() + ":")) {
                    // Launch-scheme links go to startSchemeAction, which reports them handled
                    // whenever an activity is attached.
                    handled = startSchemeAction(Uri.parse(url)); // ULIZAEngine
                    // のインテントを生成して起動
                } else if (lowercasedUrl.startsWith(AppSettings.getLaunchPlayerScheme() + "+browser+")) {
                    // A link of the form <scheme>+browser+X opens X with ACTION_VIEW in another
                    // app, and it counts as handled even when no app can open it.
                    Uri newUri = Uri.parse(url.substring((AppSettings.getLaunchPlayerScheme() + "+browser+").length()));
                    Intent browseIntent = new Intent(Intent.ACTION_VIEW, newUri);
                    try {
                        startActivity(browseIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "Could not find activity ", e);
                    }
                    handled = true;
                } else if (lowercasedUrl.startsWith(AppSettings.getLaunchPlayerScheme() + "+mailto:")) {
                    // Only the exact remainder fcmtoken is acted on.
                    Uri newUri = Uri.parse(url.substring((AppSettings.getLaunchPlayerScheme() + "+mailto:").length()));
                    if (newUri != null && !newUri.toString().isEmpty()) {
                        // The stored token becomes the body of a message/rfc822 send intent titled
                        // FCM_SUBJECT; any other remainder, an empty one or a failed start returns
                        // false.
                        if (newUri.toString().equals("fcmtoken")) {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            final String fcmToken = sharedPreferences.getString(FCMTOKEN, "");

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("message/rfc822");
                            intent.putExtra(Intent.EXTRA_SUBJECT, FCM_SUBJECT);
                            intent.putExtra(Intent.EXTRA_TEXT, fcmToken);
                            try {
                                startActivity(intent);
                                handled = true;
                            } catch (Exception xx) {
                                Log.e(TAG, "", xx);
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                }else {
                    // ActivityManager に委ねる
                    Log.d(TAG, "Dispatch URL to ActivityManager: " + url);
                    try {
                        // Other schemes, intent: URIs included, are parsed as intent URIs. Adding
                        // BROWSABLE and clearing the component and selector restrict the target to
                        // activities that accept browser links, not one named inside the URL. A
                        // missing target counts as handled, while an unparsable URL returns false.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        handled = true;
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "Could not find activity ", e);
                        handled = true;
                    } catch (URISyntaxException e) {
                        handled = false;
                        Log.d(TAG, "Could not handle URL starting with \"intent:\"", e);
                    }
                }
            }
            // true の場合、WebView での読み込みは行われない。
            return handled;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.enter(TAG, "onReceivedError", "errorCode=" + errorCode + ", url=" + failingUrl);
            // do nothing (already error drawn)
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.enter(TAG, "onPageStarted", "url=" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.enter(TAG, "onPageFinished", "");
            super.onPageFinished(view, url);
            final Context context = getContext();

            if (context != null
                    && UiManagerHelper.getUiMode(context) == UiManagerHelper.UiMode.TELEVISION) {
                // Taking focus after each load lets remote key presses reach the page.
                if (!view.hasFocus()) {
                    // TV ではページ読み込み後に WebView へフォーカスを与える
                    view.requestFocus();
                }
            }
        }
    }

    private class MyChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) { // console.log で入る
            // Page console output goes to the app log as source:line[level] message; returning
            // true marks it handled so the WebView's default console logging is skipped.
            Log.d(TAG, consoleMessage.sourceId() + ":"+ consoleMessage.lineNumber() + "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message());
            return true;
        }
    }

    ////////////////////////////////////////

    public interface WebViewScrollListener {
        public void onScrollUp();
        public void onScrollDown();
    }

}
