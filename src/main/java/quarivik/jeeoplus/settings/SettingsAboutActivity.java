/*
 * Shows the about screen: a version label, the app name in the app's own typeface, and a terms
 * label that opens a link taken from resources when tapped. The screen registers its slide-in
 * animation on create, its slide-out on back, and hands pause and resume to the shared animation
 * state.
 */
package quarivik.jeeoplus.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class SettingsAboutActivity extends JeeOPlusActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The theme is applied before super.onCreate so that the layout inflated afterwards uses
        // it.
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_about);

        // The resource text and a fixed version number are wrapped in brackets; if app_version
        // were "Version", the label would read "(Version 2.4.3)".
        String appVersion = "(" + getString(R.string.app_version) + " 2.4.3)";
        TextView versionCtl = (TextView)findViewById(R.id.app_version_id);
        versionCtl.setText(appVersion);

        TextView textCtl = (TextView)findViewById(R.id.appname_id);
        textCtl.setTypeface(JeeOPlusApplication.getInstance().getAppTypeface());
        // textCtl is reused for the terms label, which, unlike the name label, gets a click
        // handler.
        textCtl = (TextView)findViewById(R.id.terms_label_id);
        textCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JeeOPlusHelper.launchUrl(SettingsAboutActivity.this, getString(R.string.connectapp_terms_link));
            }
        });

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_left);
    }

    @Override
    public void onPause() {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }
}
