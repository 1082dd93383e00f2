/*
 * Relays a shortcut launch to MainScreenActivity: it copies the from value, display name and
 * shortcut ID from its own intent into a new one, starts the main screen and finishes.
 */
package quarivik.jeeoplus;

import android.content.Intent;
import android.os.Bundle;

import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;

public final class ShortcutLauncherActivity extends JeeOPlusActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String fromJid = intent.getStringExtra(JeeOPlusConstants.PARAM_FROM);
        String displayName = intent.getStringExtra(JeeOPlusConstants.PARAM_DISPLAYNAME);
        // A missing shortcut ID becomes SHORTCUT_INVALID and is still forwarded; missing string
        // extras are forwarded as null.
        byte shortcutId = intent.getByteExtra(JeeOPlusConstants.INTENT_SHORTCUT_ID, JeeOPlusConstants.SHORTCUT_INVALID);

        Intent mainIntent = new Intent(JeeOPlusApplication.getInstance(), MainScreenActivity.class);
        mainIntent.putExtra(JeeOPlusConstants.INTENT_SHORTCUT_ID,shortcutId);
        mainIntent.putExtra(JeeOPlusConstants.PARAM_FROM, fromJid);
        mainIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, displayName);
        startActivity(mainIntent);
        // Finishing right after startActivity keeps this relay activity off the back stack.
        this.finish();
    }

}
