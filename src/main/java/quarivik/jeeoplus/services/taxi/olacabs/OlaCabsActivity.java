/*
 * Shows a ride-booking web page in a WebView, centred on coordinates from the launching Intent.
 * onCreate applies the theme, then setControls configures the WebView without caching or saved
 * form data, builds the page address with getUrl and starts loading it behind a modal progress
 * dialog. OlaWebViewClient closes that dialog when the page shows or finishes, or swaps the
 * WebView for an error text when loading fails. The back key steps through the WebView's history
 * before it leaves the screen.
 */
package quarivik.jeeoplus.services.taxi.olacabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;

/**
 * Wrapper for Ola cab service
 */

public class OlaCabsActivity extends JeeOPlusActivity {
    private WebView mWebView;
    private TextView mErrorTextCtl;
    /**
     * Built at the end of setControls and not cancellable, so only an OlaWebViewClient callback
     * closes it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // SET current theme color on actionbar
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        super.onCreate(savedInstanceState);
        // set content view
        setContentView(R.layout.activity_service_olacabs_webview);
        // inflate and set controls
        setControls();
    }

    @Override
    public void onBackPressed() {
        // Ends the whole app process rather than only finishing this screen.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onBackPressed();
    }


    /****
     * destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /****
     * pause activity
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /****
     * resume activity
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch(keyCode)
            {
                // Only the press is handled; the back key first walks back through pages opened in
                // the WebView, and returning true keeps the system from also handling it.
                case KeyEvent.KEYCODE_BACK:
                    if(mWebView.canGoBack() == true){
                        mWebView.goBack();
                    }else{
                        onBackPressed();
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setControls() {
        // inflate child views
        mWebView = (WebView) findViewById(R.id.service_taxi_ola_webview_id);
        mErrorTextCtl = (TextView) findViewById(R.id.network_text_id);

        // process web settings
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Caching, saved form data and saved passwords are off, and clearCache below wipes what an
        // earlier visit left, so each launch fetches the page fresh.
        webSettings.setAppCacheEnabled(false);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);

        // clear cache.
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();

        // set web view client
        mWebView.setWebViewClient(new OlaWebViewClient());

        String urlStr;
        urlStr = getUrl();
        // A null address means the key lookup in getUrl failed, so the error text replaces the
        // WebView and no progress dialog is shown.
        if(urlStr != null ) {
            mErrorTextCtl.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(urlStr);
        } else {
            mWebView.setVisibility(View.GONE);
            mErrorTextCtl.setVisibility(View.VISIBLE);
            mErrorTextCtl.setText(getString(R.string.error_no_network_connection));
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.status_please_wait), true));
        if(urlStr != null) {
            mProgressDialog.show();
        }
    }

    /****
     * construct url string
     * @return
     */
    private String getUrl() {
        String olaCabAuthKey = null;
        try {
            // Any exception here, for example when the application has no meta-data bundle, makes
            // getUrl return null.
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            olaCabAuthKey = (String) ai.metaData.get("OLACABS_API_Key");
        } catch (Exception e) {
            return null;
        }
        Intent intent = getIntent();
        // Missing extras default to 0, giving lat=0.0&lng=0.0; latitude 12.97 and longitude 77.59
        // give lat=12.97&lng=77.59, followed by the key and fixed landing-page parameters.
        double latitude = intent.getDoubleExtra("latitude", 0);
        double longitude = intent.getDoubleExtra("longitude", 0);
        return "https://book.olacabs.com/?lat=" + latitude +
                        "&lng=" + longitude +
                        "&utm_source=" + olaCabAuthKey +
                        "&landing_page=bk&bk_act=rn&dsw=yes";
    }

    private class OlaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load every link itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error shows the no-network message, whatever the error code.
            mProgressDialog.dismiss();
            mWebView.setVisibility(View.GONE);
            mErrorTextCtl.setVisibility(View.VISIBLE);
            mErrorTextCtl.setText(getString(R.string.error_no_network_connection));
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Can fire before onPageFinished, so the dialog closes as soon as content is visible.
            mProgressDialog.dismiss();
            mErrorTextCtl.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished also runs after a failed load; the isShowing check keeps it from
            // bringing the WebView back once onReceivedError has dismissed the dialog and shown
            // the error.
            if(mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mErrorTextCtl.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
        }
    }
}
