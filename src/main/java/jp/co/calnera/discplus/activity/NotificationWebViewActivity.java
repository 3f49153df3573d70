/*
 * A WebViewActivity that ignores fragment interactions and leaves the header setup to the parent's
 * setHeadrNav unchanged.
 */
package jp.co.calnera.discplus.activity;

import android.net.Uri;

public class NotificationWebViewActivity extends WebViewActivity {

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void setHeadrNav(String title_str, int page_type) {
        super.setHeadrNav(title_str, page_type);
    }

}
