/*
 * Previews a video whose file URI comes in the intent, and on send returns RESULT_OK with the same
 * intent. onCreate parses the URI and setControls wires a VideoView with a hidden MediaController.
 * The send button first plays an exit animation, whose runnable calls onVideoSendClick to set the
 * result and finish. An instance recreated from saved state finishes immediately.
 */
package quarivik.jeeoplus.chat;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.ui.AnimationHelper;

public class VideoSendActivity extends JeeOPlusActivity {
    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // Recreated instances finish instead of rebuilding; super.onCreate is still required by
        // Android.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
        } else {
            setTheme(JeeOPlusPreferences.getDefaultTheme());
            super.onCreate(savedInstanceState, null, ChatActivity.class.getSimpleName(), 0, 0);
            setContentView(R.layout.activity_video_send);

            String fileName = getIntent().getStringExtra(JeeOPlusConstants.INTENT_TAG_FILE);
            // Uri.parse throws on null, so the caller must supply the file extra.
            mUri = Uri.parse(fileName);

            setControls();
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

    // Button Event
    // ..........................................//

    private void onVideoSendClick(View v) {
        // The launch intent goes back unchanged, so the caller gets its own file extra back as the
        // result.
        setResult(RESULT_OK, getIntent());
        finish();

        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    // Setup
    // .....................................................//

    private void setControls() {
        VideoView videoView = (VideoView) findViewById(R.id.video_send_id);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        mediaController.hide();
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(mUri);
        videoView.requestFocus();
        // Seeking to 1 ms shows a frame near the start without starting playback.
        videoView.seekTo(1);

        final ImageView imageCtl = (ImageView) findViewById(R.id.send_video_id);
        imageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        onVideoSendClick(imageCtl);
                    }
                };
                // The send action runs only after the button's exit animation completes.
                AnimationHelper.startCenterAnimation(imageCtl, VideoSendActivity.this, false, runnable);
            }
        });
        AnimationHelper.startCenterAnimation(imageCtl, this, true, null);
    }

}
