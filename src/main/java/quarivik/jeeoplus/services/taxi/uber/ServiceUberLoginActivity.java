package quarivik.jeeoplus.services.taxi.uber;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;

/**
 * Uber's pages in a WebView: the sign-in page, or, when started with a surge confirmation URL,
 * that page. When Uber redirects to the app's redirect URI, the result is returned as "ubercode":
 * the authorization code after sign-in (request 10), the surge confirmation id after a surge
 * confirmation (request 12). Back cancels.
 */
public class ServiceUberLoginActivity extends JeeOPlusActivity {

    private String mRedirectUri;
    private boolean mIsSurgeConfirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        mRedirectUri = ServiceUberHelper.getMetaData(this, ServiceUberHelper.META_REDIRECT_URI);
        String surgeConfirmationUrl = getIntent().getStringExtra(JeeOPlusConstants.INTENT_UBER_SURGE_CONFIRMATION_URL);
        mIsSurgeConfirmation = (surgeConfirmationUrl != null);

        String url = mIsSurgeConfirmation ? surgeConfirmationUrl : Uri.parse(ServiceUberHelper.URL_LOGIN + "authorize").buildUpon()
                .appendQueryParameter("client_id", ServiceUberHelper.getMetaData(this, ServiceUberHelper.META_CLIENT_ID))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", "profile request")
                .appendQueryParameter("redirect_uri", mRedirectUri)
                .build().toString();

        final TextView errorTextCtl = (TextView) findViewById(R.id.network_text_id);
        errorTextCtl.setVisibility(View.GONE);

        WebView webView = (WebView) findViewById(R.id.webview_id);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.setVisibility(View.GONE);
                errorTextCtl.setVisibility(View.VISIBLE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Ends the activity with the code when the page goes to the redirect URI; other pages load in
     * the WebView.
     */
    private boolean handleRedirect(String url) {
        if (mRedirectUri == null || !url.startsWith(mRedirectUri)) {
            return false;
        }

        String code = Uri.parse(url).getQueryParameter(mIsSurgeConfirmation ? "surge_confirmation_id" : "code");
        if (code == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent();
            intent.putExtra(JeeOPlusConstants.INTENT_UBER_AUTHORIZATION_CODE, code);
            setResult(RESULT_OK, intent);
        }
        finish();
        return true;
    }
}
