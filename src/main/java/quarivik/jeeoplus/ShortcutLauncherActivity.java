package quarivik.jeeoplus;

import android.content.Intent;
import android.os.Bundle;

import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;

/**
 * Forwards a shortcut launch to MainScreenActivity with the same three extras and finishes itself,
 * so it does not remain in the back stack.
 */
public final class ShortcutLauncherActivity extends JeeOPlusActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String fromJid = intent.getStringExtra("from");
        String displayName = intent.getStringExtra("displayname");
        // A missing shortcutid is forwarded as 0.
        byte shortcutId = intent.getByteExtra("shortcutid", (byte) 0);

        Intent mainIntent = new Intent(JeeOPlusApplication.getInstance(), MainScreenActivity.class);
        mainIntent.putExtra("shortcutid",shortcutId);
        mainIntent.putExtra("from", fromJid);
        mainIntent.putExtra("displayname", displayName);
        startActivity(mainIntent);
        this.finish();
    }

}
