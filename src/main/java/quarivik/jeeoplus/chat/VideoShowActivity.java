/*
 * Plays a video full screen from a file URI, given in the intent or restored from saved state
 * under the key "file". onCreate hides the action bar and setControls starts playback at once with
 * a MediaController attached. The controller subclass consumes every key event and closes the
 * activity on a back key release. The incoming animation runs only on a fresh start, not after
 * recreation.
 */
package quarivik.jeeoplus.chat;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;

public class VideoShowActivity extends JeeOPlusActivity {
    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState, null, ChatActivity.class.getSimpleName(), 0, 0);
        setContentView(R.layout.activity_video_show);

        // A saved state means recreation, so the URI comes from the saved key instead of the
        // intent.
        boolean isInRestoreMode = savedInstanceState != null;

        String fileName;
        if (isInRestoreMode) {
            fileName = savedInstanceState.getString("file");
        } else {
            fileName = getIntent().getStringExtra(JeeOPlusConstants.INTENT_TAG_FILE);
        }
        mUri = Uri.parse(fileName);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setControls();
        if (!isInRestoreMode) {
            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_none);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onCreate, or a recreated instance passes null to
        // Uri.parse.
        outState.putString("file", mUri.toString());

        super.onSaveInstanceState(outState);
    }

    // Setup
    // .....................................................//

    private void setControls() {
        MediaController mediaController = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Returning true for every key means the back release handled here is what closes
                // the activity while the controller has focus.
                super.dispatchKeyEvent(event);

                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    VideoShowActivity.this.finish();
                    JeeOPlusAnimationState.getInstance().setOutgoing(VideoShowActivity.this, R.anim.anim_slide_in_top);
                }

                return true;
            }
        };

        VideoView videoView = (VideoView) findViewById(R.id.video_show_id);

        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        mediaController.hide();

        videoView.setVideoURI(mUri);
        videoView.requestFocus();
        // Playback starts as soon as the view is set up, unlike the send preview, which stays
        // paused.
        videoView.start();
    }
}
