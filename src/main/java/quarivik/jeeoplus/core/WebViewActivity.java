package quarivik.jeeoplus.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the URL from the "shoppingurl" extra in a WebView. A non-cancelable progress dialog stays
 * up until the first page is visible, and load errors swap the page for a text message.
 */
public class WebViewActivity extends JeeOPlusActivity {

    // Declar webview
    private WebView mWebView;

    // Declar progress dialog here
    private ProgressDialog mProgressDialog;

    // Declar Error Text Control
    private TextView mErrorTextCtl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call this on initial loading
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The theme has to be set before super.onCreate and setContentView so the inflated layout
        // uses it.
        setTheme(JeeOPlusPreferences.getDefaultTheme()); // app theme
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // Get stored data from intent
        final Intent intent = getIntent();
        // get activity title
        final String activityTitle = intent.getStringExtra(JeeOPlusConstants.PARAM_ACTIVITY_TITLE);
        // set activity title
        super.setActivityTitle(activityTitle);

        // get the shopping url
        final String storeURL = intent.getStringExtra(JeeOPlusConstants.PARAM_URL);

        // Set controls
        setControls(storeURL);
    }

    @Override
    public void onBackPressed() {
        // Kill the page's own process (android:process in the manifest)
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back steps through the WebView history first. Only when none is left does it fall through to
     * onBackPressed, which ends the process. Returning true keeps the default back handling from
     * also running.
     */
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // Click on back key
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        // finish application
                        onBackPressed();
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setControls(final String storeUrl) {
        // web view
        mWebView = (WebView) findViewById(R.id.webview_id);

        // error text control
        mErrorTextCtl = (TextView) findViewById(R.id.network_text_id);

        // JavaScript enabled on webview
        WebSettings settings = mWebView.getSettings();
        // No app cache, form data or passwords are kept, and the cache mode bypasses the cache, so
        // each launch fetches the page fresh.
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);

        // clean the webview history and cached files before loading web content
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();

        // Sets the webview widget to hand the web view
        mWebView.setWebViewClient(new WebViewClient());

        // disable error message
        mErrorTextCtl.setVisibility(View.GONE);
        // enable webview
        mWebView.setVisibility(View.VISIBLE);

        // Launch the URL
        mWebView.loadUrl(storeUrl);

        // load the progress dialog
        mProgressDialog = new ProgressDialog(this);
        // The user cannot cancel the dialog; only the page callbacks below dismiss it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(JeeOPlusLocaleHelper
                .getLocaleString(getString(R.string.status_please_wait), true));
        mProgressDialog.show();
    }

    /**
     * Keeps every navigation inside this WebView. Returning false lets the WebView load the link
     * itself rather than handing it to another app.
     */
    private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // let the webview load the URL
            return false;
        }

        /**
         * Every reported error, whatever its errorCode, is shown as the no-network message. The
         * dialog is left for the page callbacks to dismiss.
         */
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                                    final String failingUrl) {
            // hide webview
            mWebView.setVisibility(View.GONE);
            // show error text
            mErrorTextCtl.setVisibility(View.VISIBLE);
            // set no internet connection message
            mErrorTextCtl.setText(getString(R.string.error_no_network_connection));
        }

        /**
         * Runs when the new page is about to be drawn, before onPageFinished, so the dialog goes
         * away as soon as content is visible.
         */
        @Override
        public void onPageCommitVisible(final WebView view, final String url) {
            super.onPageCommitVisible(view, url);
            // hide progress dialog
            mProgressDialog.dismiss();
            // hide error text
            mErrorTextCtl.setVisibility(View.GONE);
            // show webview
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // Covers loads where onPageCommitVisible did not dismiss the dialog. Once it is gone,
            // later page finishes leave the visibility as it is.
            if (mProgressDialog.isShowing()) {
                // hide progress dialog
                mProgressDialog.dismiss();
                // keep the error message if the load failed
                if (mErrorTextCtl.getVisibility() != View.VISIBLE) {
                    // hide error text
                    mErrorTextCtl.setVisibility(View.GONE);
                    // show webview
                    mWebView.setVisibility(View.VISIBLE);
                }

            }
        }

    }
}
