/*
 * Shows the rewards screen: it loads the invite short link from preferences, wires the toolbar and
 * the copy, invite, invite-code and redeem views to one click handler, and fetches the user's
 * points on a worker thread behind a blocking progress dialog. Clicking the link either opens the
 * invite flow or copies the link to the clipboard, depending on the server connection. Lifecycle
 * callbacks report entering and leaving to the shared animation state. onDestroy dismisses the
 * dialog that the worker may still be waiting to close.
 */
package quarivik.jeeoplus.rewards;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.contacts.AddFriendsActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class RewardsActivity extends JeeOPlusActivity implements View.OnClickListener {

    /**
     * Read from the current user's region form field in setControls; if that read fails, the rest
     * of setup is skipped.
     */
    private String mRegion;
    /**
     * Set once in setControls from preferences and reused both as the invite-code text and by
     * copyInviteCode.
     */
    private String mDynamicLink;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme is applied before super.onCreate and setContentView so the inflated layout and
        // the colorPrimary lookup in setControls resolve against it.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState, null, getClass().getSimpleName(), 126, 127);
        setContentView(R.layout.activity_rewards);

        // Must follow setContentView, because setControls looks up views by id in the inflated
        // layout.
        setControls();

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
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
    public void onDestroy() {
        // The worker thread started in setControls may still be running, and a dialog left showing
        // when the activity is destroyed leaks its window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // One listener serves all the wired views; ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.action_redeem_id:
                JeeOPlusHelper.showSnackbar(this, R.id.parent_layout_id, R.string.feature_coming_soon);
                break;

            case R.id.common_toolbar_option_menu_id:
                showBottomSheetDialog();
                break;

            case R.id.copyimage_id:
                copyInviteCode();
                break;

            case R.id.invite_action_id:
                Intent intent = new Intent(RewardsActivity.this, AddFriendsActivity.class);
                // The extra tells AddFriendsActivity which service to open, here the add-friends
                // one.
                intent.putExtra(JeeOPlusConstants.INTENT_SERVICE_ID, JeeOPlusConstants.SERVICE_ID_ADD_FRIENDS);
                startActivity(intent);
                break;

            case R.id.invite_code_id:
                showInviteChooser();
                break;
        }
    }

    private void setControls() {
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mDynamicLink = JeeOPlusPreferences.getString(JeeOPlusPreferences.DYNAMIC_INVITE_SHORT_LINK);

        // Resolves the current theme's colorPrimary attribute to a color, later used for the
        // invite button's rounded background.
        int themeColor = JeeOPlusApplication.getInstance().getResources()
                .getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));

        // Color for the oval background of the toolbar icon set below.
        int finaLColorResource = JeeOPlusHelper.getServiceIconBackgroundColor(getResources(), JeeOPlusConstants.SERVICE_ID_CONNECT_POINTS);

        // Set up the action bar.
        Toolbar actionBar = findViewById(R.id.common_toolbar_id);
        actionBar.setContentInsetsAbsolute(0, 0);
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        ImageView imageCtl = actionBar.findViewById(R.id.profile_image_id);
        imageCtl.setImageResource(R.drawable.connect_points_white_36);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageCtl, finaLColorResource, finaLColorResource);
        imageCtl.setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);

        View view = actionBar.findViewById(R.id.common_toolbar_option_menu_id);
        view.setOnClickListener(this);

        TextView titleCtl = actionBar.findViewById(R.id.common_actionbar_title_id);
        titleCtl.setText(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.connect_points), true));

        final ScrollView scrollView = findViewById(R.id.scrollview_id);
        scrollView.setVerticalScrollBarEnabled(false);
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        // The listener removes itself on its first callback, so the scroll to the top happens only
        // once, after the first layout. Posting the scroll defers it until that layout pass has
        // finished.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = scrollView.getViewTreeObserver();
                JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 0);
                    }
                });
            }
        });

        // Any exception here returns early, leaving the copy, invite-code, invite and redeem views
        // without click listeners and skipping the points fetch.
        try {
            mRegion = CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.REGION).mValue;
        } catch (Exception e) {
            return;
        }

        ImageView imageCtl1 = findViewById(R.id.copyimage_id);
        imageCtl1.setOnClickListener(this);

        TextView textCtl = findViewById(R.id.invite_code_id);
        textCtl.setText(mDynamicLink);
        textCtl.setOnClickListener(this);

        TextView textCtl1 = findViewById(R.id.invite_action_id);
        CoreHelper.setRoundedCornerControl(textCtl1, themeColor, R.dimen.rewards_action_control_radius);
        textCtl1.setOnClickListener(this);

        TextView textCtl2 = findViewById(R.id.action_redeem_id);
        textCtl2.setOnClickListener(this);

        // The dialog cannot be cancelled, so the screen stays blocked until the fetch returns.
        // getPointsData never throws and falls back to "-", so the dialog is always dismissed
        // afterwards.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.status_please_wait), true));

        // The dialog is shown only when connected. Otherwise a snackbar reports no network, and
        // the points text keeps whatever the layout gave it.
        boolean isConnected = JeeOPlusConnection.isServerConnected();
        if (isConnected) {
            mProgressDialog.show();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    // The blocking request runs on this worker thread. Its result is posted back
                    // with runOnUiThread, since views may only be touched on the UI thread.
                    final String points = RewardsHelper.getPointsData();
                    RewardsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            TextView pointsCtl = findViewById(R.id.connectpoints_text_id);
                            pointsCtl.setText(points);
                            mProgressDialog.dismiss();
                        }
                    });
                }
            };
            thread.start();
        } else {
            JeeOPlusHelper.showSnackbar(this, R.id.parent_layout_id, R.string.error_no_network_connection);
        }
    }

    private void showBottomSheetDialog() {
    }

    private void copyInviteCode() {
        // If getSystemService returns null, nothing is copied and no snackbar appears.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            // Copies the invite link as plain text under the label "text".
            android.content.ClipData clip = android.content.ClipData.newPlainText("text", mDynamicLink);
            clipboard.setPrimaryClip(clip);

            JeeOPlusHelper.showSnackbar(this, R.id.parent_layout_id, R.string.invite_link_copied);
        }
    }

    private void showInviteChooser() {
        // When offline the link is copied instead, so the user can still share it by hand.
        boolean isConnected = JeeOPlusConnection.isServerConnected();
        if (isConnected) {
            JeeOPlusHelper.inviteContactToConnectApp(this);
        } else {
            copyInviteCode();
        }
    }
}
