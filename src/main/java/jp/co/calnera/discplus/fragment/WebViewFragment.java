/*
 * Hosts a single WebView that loads the URL given to newInstance and reports load failures to the
 * user. onCreateView builds the view and attaches a WebViewClient that does most of the work. That
 * client sends marked links to other activities and checks connectivity when a page starts. It
 * records failures in isAccessSuccess, which onPageFinished reads to show either the page or the
 * error text. It also answers HTTP Basic auth challenges, using mAuthedData to tell a first
 * challenge from a repeated one. Error codes pass to accessError, which posts an alert through the
 * shared Handler.
 */
package jp.co.calnera.discplus.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.utilities.AlertUtil;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WebViewFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

  public static final String TAG = "WebViewFragment";

  // For BASIC Authentication
  public static final String BASIC_USERNAME = "YOUR_BASIC_USERNAME";
  /**
   * Offered only when the WebView has no stored credentials for the challenge and the challenging
   * host matches the host of the loaded URL.
   */
  public static final String BASIC_PASSWORD = "YOUR_BASIC_PASSWORD";

  // the fragment initialization parameters
  private static final String ARG_URL = "url";
  /**
   * Passed as the first argument to ErrorMessageManager.getMessageErrorCode when accessError
   * builds the alert's code.
   */
  private static final String CTR_CODE = "29";

  // URL to load into webview
  private String url;

  private WebView webView;

  private ProgressBar spinner;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private SwipeRefreshLayout mSwipeTextRefreshLayout;

  private boolean isLoaded = false;
  /**
   * Set to true by onPageStarted when online and to false by the error callbacks or an offline
   * start; onPageFinished reads it to choose between the page and the error text. As a Boolean it
   * is unboxed on each read.
   */
  private Boolean isAccessSuccess = true;

  private TextView networkErrorMessageText;

  /**
   * Created when the fragment is constructed and bound to that thread's looper; every view update
   * from the WebViewClient callbacks is posted through it.
   */
  final Handler handler = new Handler();

  private OnFragmentInteractionListener mListener;

  public WebViewFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param url Content url.
   * @return A new instance of fragment WebViewFragment.
   */
  public static WebViewFragment newInstance(String url) {
    WebViewFragment fragment = new WebViewFragment();

    Bundle args = new Bundle();
    args.putString(ARG_URL, url);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      url = getArguments().getString(ARG_URL);
    }

    // The fragment instance, and with it url, survives configuration changes, while onCreateView
    // still runs again and rebuilds the WebView and reloads url.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.fragment_web_view, container, false);

    webView = (WebView) v.findViewById(R.id.defaultWebView);
    spinner = (ProgressBar) v.findViewById(R.id.progressBar);
    networkErrorMessageText = (TextView) v.findViewById(R.id.networkErrorMessage);
    // The client set further down replaces this one.
    webView.setWebViewClient(new WebViewClient());

    // enable Javascript
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.web_view_refresh);
    mSwipeRefreshLayout.setOnRefreshListener(this);

    // From here on, the only client is this anonymous one, so link routing, error display and auth
    // handling all live in it.
    webView.setWebViewClient(new WebViewClient() {

      // Credentials already offered during the current page load. onPageStarted clears it when
      // online, so each new page may answer one challenge before the repeat logic applies.
      private BasicAuth mAuthedData = null;

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The marker is matched anywhere in the URL, including path and query. After the hand-off
        // the method returns true, so the WebView does not load the URL itself.
        if (-1 != url.indexOf("external_browser=true")) {
          webView.stopLoading();
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(i);
        } else if (-1 != url.indexOf("webview_streaming=true")) {
          webView.stopLoading();
          Intent i;
          // Only URLs ending exactly in lowercase ".m4a" take this branch. The content id is the
          // whole URL lowercased with all whitespace removed, so ".../Song 1.m4a" gives
          // ".../song1.m4a". Any other streaming URL is sent with an empty id and content_type 2.
          if(url.endsWith(".m4a"))
          {
            String contentId = url.toLowerCase(Locale.US).replaceAll("\\s","");
            i = new Intent()
                    .setDataAndType(Uri.parse(url), "discplus/pv")
                    .putExtra("content_id", contentId)
                    .putExtra("content_type", 3)
                    .putExtra("provider", "");
          }
          else
          {
            i = new Intent()
                    .setDataAndType(Uri.parse(url), "discplus/pv")
                    .putExtra("content_id", "")
                    .putExtra("content_type", 2)
                    .putExtra("provider", "");
          }
          // The intent names no component, so Android resolves it only by the "discplus/pv" type
          // and the data URI. If no activity matches, startActivity throws
          // ActivityNotFoundException.
          startActivity(i);
        } else {
          return super.shouldOverrideUrlLoading(view, url);
        }
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Reads the active network before the page loads. With no active network, or one that is
        // not connected, the page is treated as failed even if the WebView would load it from
        // cache.
        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected();

        if (isConnected) {
          super.onPageStarted(view, url, favicon);
          isAccessSuccess = true;
          // Hides the error text and spinner from any earlier failure, so a reload after a failure
          // starts with a clean view.
          handler.post(new Runnable() {
            @Override
            public void run() {
              networkErrorMessageText.setVisibility(View.GONE);
              spinner.setVisibility(View.GONE);
            }
          });
          mAuthedData = null;
        } else {
          // Offline, the superclass is not called and nothing is hidden; onPageFinished then reads
          // false and shows the error text in place of the WebView.
          isAccessSuccess = false;
        }
      }

      @TargetApi(Build.VERSION_CODES.M)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of images, scripts and other subresources are ignored, so only a failed main
        // document shows the alert and the error text.
        if (!request.isForMainFrame()) {
          return;
        }
        isAccessSuccess = false;

        int errorCode = error.getErrorCode();
        accessError(errorCode);
      }

      @Override
      public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // From Android 6 the overload above handles the error, and its super call forwards here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          return;
        }
        isAccessSuccess = false;
        accessError(errorCode);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Visibility changes are posted, but the refresh indicator is stopped directly, so a
        // pull-to-refresh ends on every finished load, failed or not.
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (isAccessSuccess) {
              spinner.setVisibility(View.GONE);
              networkErrorMessageText.setVisibility(View.INVISIBLE);
              webView.setVisibility(View.VISIBLE);
            } else {
              spinner.setVisibility(View.GONE);
              networkErrorMessageText.setVisibility(View.VISIBLE);
              webView.setVisibility(View.GONE);
            }
          }
        });
          mSwipeRefreshLayout.setRefreshing(false);
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Within this method, handler is the HttpAuthHandler parameter, not the fragment's Handler
        // field. Stored credentials come from the WebView's own database for this host and realm.
        String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
        if (credentials == null) {
          // First challenge with nothing stored: only the loaded URL's host gets the built-in
          // credentials. A second challenge in the same load, or any other host, is cancelled,
          // which stops a loop of wrong credentials.
          if (mAuthedData == null && isContentHost(host)) {
            mAuthedData = new BasicAuth(host, realm, WebViewFragment.BASIC_USERNAME, WebViewFragment.BASIC_PASSWORD);
            handler.proceed(mAuthedData.username, mAuthedData.password);
          } else {
            handler.cancel();
          }
        } else {
          // Stored credentials are tried once per page load; the pair is remembered so a repeated
          // challenge is seen as a rejection.
          if (mAuthedData == null) {
            String username = credentials[0];
            String password = credentials[1];

            handler.proceed(username, password);

            mAuthedData = new BasicAuth(host, realm, username, password);
          } else {
            // The stored pair was rejected. Clearing every saved auth pair and resetting
            // mAuthedData lets the recursive call take the nothing-stored path above.
            WebViewDatabase.getInstance(getContext()).clearHttpAuthUsernamePassword();
            mAuthedData = null;
            onReceivedHttpAuthRequest(view, handler, host, realm);
          }
        }
      }
    });
    // Loads the argument URL each time the view is built; swipe refreshes and goBack reuse this
    // same WebView.
    webView.loadUrl(url);

    return v;
  }

  /*************************
   * for backward compatible
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Only API level 22 and below are checked here; onAttach(Context) below checks the host on
    // every level and throws if it lacks the listener.
    if (Build.VERSION.SDK_INT <= 22) {
      if (activity instanceof OnFragmentInteractionListener) {
        mListener = (OnFragmentInteractionListener) activity;
      } else {
        throw new RuntimeException(activity.toString()
                + " must implement OnListFragmentInteractionListener");
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
              + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Releases the host so a retained fragment holds no reference to the activity it has left.
    mListener = null;
  }

  /**
   * Called when a swipe gesture triggers a refresh.
   */
  @Override
  public void onRefresh() {
    // The indicator started by the swipe is stopped in onPageFinished once the reload ends.
    webView.reload();
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }

  public void goBack() {
    webView.goBack();
  }

  private boolean isContentHost(String host) {
    // With no URL or no host there is nothing to compare, so the challenge is treated as foreign
    // and cancelled.
    if (url == null || host == null) {
      return false;
    }
    String contentHost = Uri.parse(url).getHost();
    // The host comparison ignores case, so a loaded URL with host "Example.com" matches a
    // challenge from "example.com". Ports and paths are not compared.
    return contentHost != null && contentHost.equalsIgnoreCase(host);
  }

  /**
   * Records what was offered for one challenge; only username and password are read back in this
   * file.
   */
  private static class BasicAuth {
    final String host;
    final String realm;
    final String username;
    final String password;

    public BasicAuth (String host, String realm, String username, String password) {
      this.host = host;
      this.realm = realm;
      this.username = username;
      this.password = password;
    }
  }

  private void accessError(final int errorCode) {
    // Runs on the handler's looper so the alert is built and shown from there. getResources needs
    // the fragment to still be attached when it runs, so nothing is shown once the user has left.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }
        String errorNumber = "";
        // The first four WebView error codes map to "210" through "213"; any other code, positive
        // ones included, gives "214".
        switch (errorCode) {
          case -6:
            errorNumber = "210";
            break;
          case -2:
            errorNumber = "211";
            break;
          case -14:
            errorNumber = "212";
            break;
          case -8:
            errorNumber = "213";
            break;
          default:
            errorNumber = "214";
            break;
        }
        // define error number to show on the alert.
        String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "01", errorNumber);
        String message = ErrorMessageManager.getMessage("901", errorCode);
        AlertEntity entity = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
        // Uses the host activity; the isAdded check above means one is attached when this runs.
        AlertUtil.showAlert(getActivity(), entity);
      }
    });
  }
}
