/*
 * Shows one GIF file full screen and, unless the launching intent hides them, offers share and
 * forward actions for it. Intent extras pick the content's source: a storyline time, a pubsub node
 * name, or otherwise the message at mPosition in the open ChatActivity. The share and forward
 * icons, the menu icon, a long press on the image and preparing the options menu all lead to
 * onBottomSheetItemSelected, directly or through the bottom sheet. Immersive full-screen flags are
 * set during setup and set again each time the window regains focus.
 */
package quarivik.jeeoplus.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class GifImageShowActivity extends JeeOPlusActivity implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Index of the message in the chat or node; -1 when the intent has none.
     */
    private int mPosition;
    private boolean mIsFullScreenAvailable;
    private String mFileName;
    private String mNodeName;
    /**
     * -2L is the default when the extra is absent and marks the content as not coming from a
     * storyline.
     */
    private long mStoryLineTimeId;
    /**
     * Ids given to the bottom sheet items and returned through their mId when one is chosen.
     */
    private static final byte OPTION_SHARE = 1;
    private static final byte OPTION_FORWARD = 2;
    private boolean mShowShareOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // Restored instances are not rebuilt; the activity closes at once after the required
        // super.onCreate call.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
        } else {
            Intent intent = getIntent();
            mFileName = intent.getStringExtra(JeeOPlusConstants.INTENT_TAG_FILE);

            String sourceActivity = intent.getStringExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY);
            mPosition = intent.getIntExtra(JeeOPlusConstants.INTENT_MESSAGE_POS, -1);
            mNodeName = intent.getStringExtra(JeeOPlusConstants.INTENT_NODE_NAME);
            // Options are shown unless the intent explicitly asks to hide them.
            mShowShareOptions = !intent.getBooleanExtra(JeeOPlusConstants.INTENT_HIDE_SHARE_OPTION, false);
            mStoryLineTimeId = intent.getLongExtra(JeeOPlusConstants.INTENT_STORYLINE_TIME, -2L);

            setTheme(JeeOPlusPreferences.getMainScreenTheme());
            super.onCreate
            (
                savedInstanceState,
                sourceActivity,
                getClass().getSimpleName(),
                226,
                227
            );

            setContentView(R.layout.activity_gif_show);
            setControls();

            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();

        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Re-applies immersive mode whenever focus returns, for example after the bottom sheet
        // closes, so the system bars hide again.
        if (hasFocus) {
            makeFullScreen();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false keeps the system menu from showing; the menu request opens the bottom
        // sheet instead when options are allowed.
        super.onPrepareOptionsMenu(menu);
        if (mShowShareOptions) {
            showBottomSheetDialog();
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.forward_id:
                onBottomSheetItemSelected(GifImageShowActivity.OPTION_FORWARD);
                break;

            case R.id.menu_options_id:
                showBottomSheetDialog();
                break;

            case R.id.share_id:
                onBottomSheetItemSelected(GifImageShowActivity.OPTION_SHARE);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // The long press is reported as handled even when options are hidden, so nothing else
        // reacts to it.
        if (mShowShareOptions) {
            showBottomSheetDialog();
        }

        return true;
    }

    private void makeFullScreen()  {
        // The flags lay the content out behind the bars and hide both status and navigation bars;
        // with sticky immersive mode a swipe shows them only briefly.
        if (mIsFullScreenAvailable) {
            getWindow().getDecorView().setSystemUiVisibility (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    private void setControls()
    {
        // getRealMetrics needs API 17, so older devices never switch to full screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mIsFullScreenAvailable = false;
        } else {
            Display display = getWindowManager().getDefaultDisplay();

            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);

            int realWidth  = realMetrics.widthPixels;
            int realHeight = realMetrics.heightPixels;

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int displayHeight = metrics.heightPixels;
            int displayWidth = metrics.widthPixels;

            // Compares the physical screen with the app's usable area; either real dimension
            // reaching the usable one enables full screen. Example: real 1080x1920 against usable
            // 1080x1794 has equal widths, so it is true.
            mIsFullScreenAvailable = ((realWidth >= displayWidth) || (realHeight >= displayHeight)) ? true : false;
        }

        makeFullScreen();

        // Without share options the three icons are hidden and get no listeners.
        if (mShowShareOptions) {
            ImageView menuOptionsCtl = (ImageView) findViewById(R.id.menu_options_id);
            menuOptionsCtl.setOnClickListener(this);

            ImageView forwardCtl = (ImageView) findViewById(R.id.forward_id);
            forwardCtl.setOnClickListener(this);

            ImageView shareCtl = (ImageView) findViewById(R.id.share_id);
            shareCtl.setOnClickListener(this);
        } else {
            ImageView menuOptionsCtl = (ImageView) findViewById(R.id.menu_options_id);
            menuOptionsCtl.setVisibility(View.GONE);

            ImageView forwardCtl = (ImageView) findViewById(R.id.forward_id);
            forwardCtl.setVisibility(View.GONE);

            ImageView shareCtl = (ImageView) findViewById(R.id.share_id);
            shareCtl.setVisibility(View.GONE);
        }

        GifImageView imageCtl = (GifImageView)findViewById(R.id.gif_view_id);
        imageCtl.setOnLongClickListener(this);

        JeeOPlusHelper.playGif(imageCtl, null, mFileName);
    }

    /**
     * Two entries, share then forward, whose ids are the OPTION constants.
     */
    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems()
    {
        ArrayList<BottomSheetAdapter.BottomSheetItem> bottomSheetItems = new ArrayList<>
        (
            Arrays.asList(
                new BottomSheetAdapter.BottomSheetItem(
                    R.drawable.settings_chat_sharefiles_white_24,
                    getString(R.string.title_activity_simpledatareceive),
                    OPTION_SHARE,
                    false,
                    (byte) 1),
                new BottomSheetAdapter.BottomSheetItem(
                    R.drawable.forward_24,
                    getString(R.string.message_forward),
                    OPTION_FORWARD,
                    false,
                    (byte) 1)
            )
        );

        return bottomSheetItems;
    }

    private void showBottomSheetDialog()
    {
        // A new dialog is built on each request; cancelling it does nothing.
        JeeOPlusBottomSheetDialog dlg = new JeeOPlusBottomSheetDialog(this);
        dlg.create(this, createBottomSheetItems(), new JeeOPlusBottomSheetDialog.OnClickListener()
        {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem bottomSheetItem)
            {
                onBottomSheetItemSelected(bottomSheetItem.mId);
            }

            @Override
            public void onBottomSheetCancel()
            {
            }
        });
    }

    private void onBottomSheetItemSelected(byte bottomSheetItemId)
    {
        // Looked up before the switch; when no chat screen is open it is null and the chat
        // fallbacks below are skipped.
        ChatActivity chatActivity = JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatActivity();
        switch (bottomSheetItemId) {
            // Sources are tried in order: storyline time, then node name, then the chat message.
            // Example: an intent with both a storyline time and a node name forwards as a
            // storyline item.
            case OPTION_FORWARD:
                if (mStoryLineTimeId != -2L) {
                    Intent intent = new Intent(this, MessageForwardActivity.class);
                    intent.putExtra(JeeOPlusConstants.INTENT_STORYLINE_TIME, mStoryLineTimeId);
                    startActivity(intent);
                } else if ((mNodeName != null) && !mNodeName.isEmpty()) {
                    PubSubStoryHelper.forwardContent(this, mNodeName, mPosition);
                } else if (chatActivity != null) {
                    ChatHelper.forwardMessage(chatActivity, mPosition, chatActivity.getChatMessageData(mPosition), chatActivity.getToUserName());
                }
                break;

            case OPTION_SHARE:
                // Storyline and node content is shared as the file itself; chat messages are
                // passed to ChatHelper instead.
                if ((mStoryLineTimeId != -2L) || ((mNodeName != null) && !mNodeName.isEmpty())) {
                    shareInterAppData();
                } else if (chatActivity != null) {
                    ChatHelper.shareContent(this, chatActivity.getChatMessageData(mPosition));
                }
                break;
        }
    }

    private void shareInterAppData()
    {
        // A null, empty or missing file name makes sharing do nothing.
        if ((mFileName != null) && !mFileName.isEmpty()) {
            File file = new File(mFileName);
            if (file.exists()) {
                // Sends the file as an image stream through a chooser titled with the share
                // string; the request code returns in onActivityResult.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("image/*");

                Uri newUri = Uri.fromFile(file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, newUri);

                startActivityForResult
                        (
                        Intent.createChooser
		                (
                            emailIntent,
                            JeeOPlusApplication.getInstance().getResources().getString(R.string.title_activity_simpledatareceive)
                        ),
                        JeeOPlusConstants.RESULT_INTERAPP_ACTION
                        );
            }
        }
    }
}
