/*
 * Builds a settings screen of five chat options and writes each choice straight to
 * JeeOPlusPreferences. One click handler serves both the main list and the list inside an options
 * dialog, and it tells them apart by whether the options dialog is showing. Text size and file
 * sharing open a dialog whose adapter reads the selected-position fields, so those fields are set
 * before the dialog list is drawn. The two toggle rows flip a stored int in place, and the
 * background row asks for camera permission and then hands over to the background image selector.
 * Dialog picks are saved at once, and the dialog closes after a 200 ms delay when the choice
 * changed.
 */
package quarivik.jeeoplus.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionCameraState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class SettingsChatSettingActivity extends JeeOPlusPermissionActivity implements AdapterView.OnItemClickListener, PermissionCameraState {

    /**
     * Each value is both a row index in the main list and an index into the three parallel arrays
     * built in setControls, so reordering rows means changing these values and the arrays
     * together.
     */
    private static final byte OPTION_TEXTSIZE = 0;
    private static final byte OPTION_BACKGROUND = 1;
    private static final byte OPTION_ENTERKEY_TO_SEND = 2;
    private static final byte OPTION_CHAT_MESSAGE_PREVIEW = 3;
    private static final byte OPTION_SHARE_FILES = 4;

    // Chat settings
    private ListView mListView;
    /**
     * Parallel arrays of label string, icon drawable and icon background color ids.
     * ChatSettingsAdapter reads all three at the same row position, so they must keep the same
     * length and order.
     */
    private Integer[] mSettingsLabelList;
    private Integer[] mSettingsImageList;
    private Integer[] mSettingsImageBackgroundList;

    // Chat background
    private SettingsBackgroundImageSelector mSettingsBackgroundImageSelector;

    // Option dialogs (text size, share files)
    private ListView mOptionsListView;
    /**
     * Row clicked in the main list, kept so that a later click inside the options dialog knows
     * whether it picks a text size or a file sharing mode.
     */
    private byte mCurrentOption;
    /**
     * Row index shown as checked in the open dialog; -1 means no row is checked until a dialog
     * opener loads the stored value.
     */
    private int mSelectedTextSizePosition = -1;
    private int mSelectedShareFilesPosition = -1;
    /**
     * Also routes clicks: while this dialog is showing, onItemClick treats the position as a
     * dialog choice. onDestroy sets it to null so pending delayed dismissals skip their work.
     */
    private JeeOPlusAlertDialog mOptionsAlertDialog;

    /**
     * Resolved once in onCreate from theme attributes. The share files rows tint their icons with
     * the first, and the text size rows colour their text with the second.
     */
    private int mThemeColor, mTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The theme is applied before super.onCreate so the views inflated afterwards, and the
        // attributes read below, come from it.
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview);

        // obtainStyledAttribute yields a colour resource id for the attribute, which getColor
        // turns into a colour value.
        mThemeColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));

        mTextColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorDarker));

        // Must run before any click, permission callback or activity result, since it creates the
        // list adapter and the background selector used later.
        setControls();

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling, and then the slide animation is
        // recorded for this activity.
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

    @Override
    public void onDestroy() {
        // Detaching adapters and dropping references lets the list views and the dialog be
        // released. The null dialog also makes the delayed runnables in setChatTextSize(int) and
        // setShareFiles(int) return early.
        if (mListView != null) {
            mListView.setAdapter(null);
            mListView = null;
        }

        if (mOptionsListView != null) {
            mOptionsListView.setAdapter(null);
            mOptionsListView = null;
        }

        mOptionsAlertDialog = null;

        super.onDestroy();
    }

    // Handle item in list is clicked
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Already showing selection, so make the selection
        if (mOptionsAlertDialog != null && mOptionsAlertDialog.isShowing()) {
            // Here the position is a row in the dialog list, not the main list. Any other current
            // option ignores the click while the dialog is up.
            if (mCurrentOption == OPTION_TEXTSIZE) setChatTextSize(position);
            else if (mCurrentOption == OPTION_SHARE_FILES) setShareFiles(position);
        }
        // If not showing a selection, so present the selection options
        else {
            // Save the current selection for later
            mCurrentOption = (byte) position;

            // Example: clicking the fourth row gives position 3, stored as
            // OPTION_CHAT_MESSAGE_PREVIEW, which flips the preview setting without opening a
            // dialog.
            switch (mCurrentOption) {
                case OPTION_TEXTSIZE:
                    setChatTextSize();
                    break;

                case OPTION_BACKGROUND:
                    // User switch to chat background setting, which needs the camera permission
                    doActionWithCameraPermission(PermissionHelper.ACTION_CAMERA);
                    break;

                case OPTION_ENTERKEY_TO_SEND:
                    // The clicked row view holds the check image, so the toggle can redraw only
                    // this row instead of refreshing the whole adapter.
                    ImageView imageCtl = view.findViewById(R.id.item_selected_id);
                    toggleEnterKeyToSend(imageCtl);
                    break;

                case OPTION_CHAT_MESSAGE_PREVIEW:
                    imageCtl = view.findViewById(R.id.item_selected_id);
                    toggleChatMessagePreview(imageCtl);
                    break;

                case OPTION_SHARE_FILES:
                    setShareFiles();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // After the default handling, every result is forwarded to the background selector with
        // the root layout id and false, whatever its request code.
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Let chat background to handle the activity result
        mSettingsBackgroundImageSelector.handleOnActivityResult(requestCode, resultCode, returnedIntent, R.id.listview_layout_id, false);
    }

    /**
     * Callback from the permission flow started in onItemClick. The action id is not checked, so
     * any camera-permission callback continues to the background picker.
     */
    public void onPermissionCameraState(byte actionId) {
        // Camera permission handled, let the chat background selector continue
        mSettingsBackgroundImageSelector.setChatBackground();
    }

    private void setControls() {
        // These arrays must exist before ChatSettingsAdapter is constructed, because its
        // constructor passes mSettingsLabelList as the adapter's items.
        mSettingsLabelList = new Integer[] {
                R.string.settings_textsize,
                R.string.settings_background,
                R.string.settings_chat_enterkey,
                R.string.settings_chat_message_preview,
                R.string.settings_chat_share_files
        };
        mSettingsImageList = new Integer[] {
                R.drawable.settings_chat_textsize_white_24,
                R.drawable.settings_chat_background_white_24,
                R.drawable.settings_chat_enterkey_white_24,
                R.drawable.settings_chat_messagepreview_white_24,
                R.drawable.settings_chat_sharefiles_white_24
        };
        mSettingsImageBackgroundList = new Integer[] {
                R.color.settings_chat_textsize_background_color,
                R.color.settings_chat_background_background_color,
                R.color.settings_chat_enterkey_background_color,
                R.color.settings_chat_messagepreview_background_color,
                R.color.settings_chat_sharefiles_background_color
        };


        ChatSettingsAdapter settingsAdapter = new ChatSettingsAdapter();
        mListView = findViewById(R.id.listview_id);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(settingsAdapter);
        settingsAdapter.notifyDataSetChanged();

        // Load background selector
        mSettingsBackgroundImageSelector = new SettingsBackgroundImageSelector(this, null, R.drawable.settings_chat_background_white_24, R.color.settings_chat_background_background_color);
    }

    /**
     * Opens the text size dialog. The stored CHAT_TEXTSTYLE int is used directly as the checked
     * row index, so a value outside 0 to 4 leaves no row checked.
     */
    private void setChatTextSize() {
        // Get selected position
        // Every item shows the same sample string, only its appearance differs
        mSelectedTextSizePosition = JeeOPlusPreferences.getInt(JeeOPlusPreferences.CHAT_TEXTSTYLE);

        CharSequence displayName;
        // If reading the user's display name throws, the error is reported and a localized sample
        // string is shown instead, so the dialog still opens.
        try {
            displayName = CurrentUserData.getInstance().getUserData().getDisplayName();
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
            displayName = JeeOPlusLocaleHelper.getLocaleString(getString(R.string.sample_font), true);
        }

        // Five identical rows. TextSizeAdapter gives row n the text style returned for n, so the
        // list previews each size on the same text.
        ArrayList<CharSequence> data = new ArrayList<>();
        data.add(displayName);
        data.add(displayName);
        data.add(displayName);
        data.add(displayName);
        data.add(displayName);

        TextSizeAdapter adapter = new TextSizeAdapter(data);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.listview, null);
        // The dialog list uses this activity as its click listener, which is how a choice reaches
        // onItemClick and then setChatTextSize(int). The field is replaced each time a dialog
        // opens.
        mOptionsListView = dialogView.findViewById(R.id.listview_id);
        mOptionsListView.setOnItemClickListener(this);
        mOptionsListView.setAdapter(adapter);

        int iconPadding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        mOptionsAlertDialog = new JeeOPlusAlertDialog(this);
        mOptionsAlertDialog.setIcon(R.drawable.settings_chat_textsize_white_24, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        mOptionsAlertDialog.setIconBackgroundColorAndOvalShape(getResources().getColor(R.color.settings_chat_textsize_background_color));
        mOptionsAlertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        mOptionsAlertDialog.setChildView(dialogView, 0, 0, 0, 0);
        mOptionsAlertDialog.show();

        // Refreshes the rows after the dialog is shown so the check marks match
        // mSelectedTextSizePosition.
        adapter.notifyDataSetChanged();
    }

    private void setChatTextSize(int position) {
        // Example: stored style 1, user taps row 3. The check moves to row 3, 3 is saved, the
        // change flag is raised, and the dialog closes 200 ms later. Tapping row 1 instead closes
        // the dialog at once and shows the same snackbar.
        if (position != mSelectedTextSizePosition) {
            // Save the new selection
            mSelectedTextSizePosition = position;
            ((TextSizeAdapter) mOptionsListView.getAdapter()).notifyDataSetChanged();
            JeeOPlusPreferences.setInt(JeeOPlusPreferences.CHAT_TEXTSTYLE, mSelectedTextSizePosition);
            JeeOPlusPreferences.setChanged(true);
            // Need short delay so user still can see the selection highlighted
            Handler handler = new Handler();
            // A Handler built without arguments binds to the current thread's looper, here the UI
            // thread, so the runnable can touch the dialog and views.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may have been destroyed during the delay
                    if (mOptionsAlertDialog == null) return;
                    // after 200ms delay, dismiss alert dialog
                    mOptionsAlertDialog.dismiss();
                    // Show snackbar
                    JeeOPlusHelper.showSnackbar(SettingsChatSettingActivity.this, R.id.listview_layout_id, R.string.text_size_saved);
                }
            }, 200);
        }
        else {
            // No change of selection
            mOptionsAlertDialog.dismiss();
            JeeOPlusHelper.showSnackbar(this, R.id.listview_layout_id, R.string.text_size_saved);
        }
    }

    private void toggleEnterKeyToSend(ImageView imageCtl) {
        // Read, invert, write, then read again. The image is drawn from the stored value rather
        // than the local flag, so it shows what was actually saved.
        boolean enterKeyToSend = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ENTERKEY_TO_SEND) == JeeOPlusPreferences.ENTERKEY_TO_SEND_TRUE;

        // If currently is 1, set it to 0, and vice versa
        JeeOPlusPreferences.setInt(JeeOPlusPreferences.ENTERKEY_TO_SEND, enterKeyToSend ? JeeOPlusPreferences.ENTERKEY_TO_SEND_FALSE : JeeOPlusPreferences.ENTERKEY_TO_SEND_TRUE);
        JeeOPlusPreferences.setChanged(true);

        // Show the newly stored value
        JeeOPlusHelper.setCheckedImageDrawable(this, imageCtl, JeeOPlusPreferences.getInt(JeeOPlusPreferences.ENTERKEY_TO_SEND) == JeeOPlusPreferences.ENTERKEY_TO_SEND_TRUE);
    }

    private void toggleChatMessagePreview(ImageView imageCtl) {
        // Same read, invert and redraw steps as the enter key toggle, using the show and hide
        // preview constants.
        boolean chatMessagePreview = JeeOPlusPreferences.getInt(JeeOPlusPreferences.CHAT_MESSAGE_PREVIEW) == JeeOPlusPreferences.SHOW_CHAT_MESSAGE_PREVIEW;

        // If currently is 1, set it to 0, and vice versa
        JeeOPlusPreferences.setInt(JeeOPlusPreferences.CHAT_MESSAGE_PREVIEW, chatMessagePreview ? JeeOPlusPreferences.HIDE_CHAT_MESSAGE_PREVIEW : JeeOPlusPreferences.SHOW_CHAT_MESSAGE_PREVIEW);
        JeeOPlusPreferences.setChanged(true);

        // Show the newly stored value
        JeeOPlusHelper.setCheckedImageDrawable(this, imageCtl, JeeOPlusPreferences.getInt(JeeOPlusPreferences.CHAT_MESSAGE_PREVIEW) == JeeOPlusPreferences.SHOW_CHAT_MESSAGE_PREVIEW);
    }

    /**
     * Opens the file sharing dialog. The checked row is 0 when isFileTransferServiceJeeODrive
     * returns true and 1 otherwise.
     */
    private void setShareFiles() {
        // Get selected position
        mSelectedShareFilesPosition = (JeeOPlusHelper.isFileTransferServiceJeeODrive()) ? 0 : 1;

        ArrayList<Integer> data = new ArrayList<>();
        // ShareFilesAdapter compares these item values with FILE_TRANSFER_JEEODRIVE and
        // FILE_TRANSFER_UNLIMITED to pick the icon and labels. A value matching neither keeps the
        // layout's default content.
        data.add(1); // JeeODrive
        data.add(2); // Peer to peer

        ShareFilesAdapter adapter = new ShareFilesAdapter(data);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.listview, null);
        mOptionsListView = dialogView.findViewById(R.id.listview_id);
        mOptionsListView.setOnItemClickListener(this);
        mOptionsListView.setAdapter(adapter);

        int vertPadding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int iconPadding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        mOptionsAlertDialog = new JeeOPlusAlertDialog(this);
        mOptionsAlertDialog.setIcon(R.drawable.settings_chat_sharefiles_white_24, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        mOptionsAlertDialog.setIconBackgroundColorAndOvalShape(getResources().getColor(R.color.settings_chat_sharefiles_background_color));
        mOptionsAlertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        // Passes vertPadding as the second padding argument, where the text size dialog passes 0.
        mOptionsAlertDialog.setChildView(dialogView, 0, vertPadding, 0, 0);
        mOptionsAlertDialog.show();

        adapter.notifyDataSetChanged();
    }

    private void setShareFiles(int position) {
        // Row 0 is saved as FILE_TRANSFER_JEEODRIVE and any other row as FILE_TRANSFER_UNLIMITED.
        // The closing delay and the no-change branch follow the text size path.
        if (position != mSelectedShareFilesPosition) {
            // Save the new selection
            mSelectedShareFilesPosition = position;
            ((ShareFilesAdapter) mOptionsListView.getAdapter()).notifyDataSetChanged();
            int fileTransfer = mSelectedShareFilesPosition == 0 ? JeeOPlusPreferences.FILE_TRANSFER_JEEODRIVE : JeeOPlusPreferences.FILE_TRANSFER_UNLIMITED;
            JeeOPlusPreferences.setInt(JeeOPlusPreferences.FILE_TRANSFER_SERVICE, fileTransfer);
            // Logs one of two metric ids, chosen by the saved mode.
            CoreHelper.logMetrics(fileTransfer == JeeOPlusPreferences.FILE_TRANSFER_JEEODRIVE ? 142 : 143, 0);

            // Need short delay so user still can see the selection highlighted
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may have been destroyed during the delay
                    if (mOptionsAlertDialog == null) return;
                    // after 200ms delay, dismiss alert dialog
                    mOptionsAlertDialog.dismiss();
                    // Show snackbar
                    JeeOPlusHelper.showSnackbar(SettingsChatSettingActivity.this, R.id.listview_layout_id, R.string.fileshare_saved);
                }
            }, 200);
        }
        else {
            // No change of selection
            mOptionsAlertDialog.dismiss();
            JeeOPlusHelper.showSnackbar(this, R.id.listview_layout_id, R.string.fileshare_saved);
        }
    }

    /**
     * Adapter for the main list. Its items are the label ids, and the position alone picks the
     * layout, icon, colour and checkbox state.
     */
    private class ChatSettingsAdapter extends ArrayAdapter<Integer> {
        public ChatSettingsAdapter() {
            super(SettingsChatSettingActivity.this, 0, mSettingsLabelList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // convertView is not reused, so each call inflates a fresh row. Toggle rows use a
            // layout with a check image, and the other rows use a text and image layout.
            if (position == OPTION_ENTERKEY_TO_SEND || position == OPTION_CHAT_MESSAGE_PREVIEW) {
                view = getLayoutInflater().inflate(R.layout.settings_listitem_image_checkedtext, null);
            }
            else {
                view = getLayoutInflater().inflate(R.layout.settings_textimage_list_item, null);
            }

            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(JeeOPlusLocaleHelper.getLocaleString(getString(mSettingsLabelList[position]), true));

            int color = getResources().getColor(mSettingsImageBackgroundList[position]);
            int size = getResources().getDimensionPixelSize(R.dimen.settings_image_size);
            ImageView imageCtl = view.findViewById(R.id.listimage_id);
            imageCtl.setImageDrawable(JeeOPlusBackCompat.getVectorDrawable(getResources(), mSettingsImageList[position]));
            CoreHelper.setSize(imageCtl, size, size);
            CoreHelper.setImagesBackgroundColorAndOvalShape(imageCtl, color, color);

            // Set the checkbox
            if (position == OPTION_ENTERKEY_TO_SEND) {
                // Check images are drawn from the stored preference each time a row is built, so a
                // rebuilt row shows the saved state.
                boolean isSet = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ENTERKEY_TO_SEND) == JeeOPlusPreferences.ENTERKEY_TO_SEND_TRUE;

                ImageView imageCtl1 = view.findViewById(R.id.item_selected_id);
                JeeOPlusHelper.setCheckedImageDrawable(SettingsChatSettingActivity.this, imageCtl1, isSet);
            }
            else if (position == OPTION_CHAT_MESSAGE_PREVIEW) {
                boolean isPreviewOn = JeeOPlusPreferences.getInt(JeeOPlusPreferences.CHAT_MESSAGE_PREVIEW) == JeeOPlusPreferences.SHOW_CHAT_MESSAGE_PREVIEW;

                ImageView imageCtl1 = view.findViewById(R.id.item_selected_id);
                JeeOPlusHelper.setCheckedImageDrawable(SettingsChatSettingActivity.this, imageCtl1, isPreviewOn);
            }

            return view;
        }
    }

    private class ShareFilesAdapter extends ArrayAdapter<Integer> {
        /**
         * Sizes are read when the adapter is created, which happens once each time the dialog
         * opens.
         */
        private final int mImageSize = getResources().getDimensionPixelSize(R.dimen.profile_image_size_small);
        private final int mPadding = getResources().getDimensionPixelSize(R.dimen.medium_padding_size);

        public ShareFilesAdapter(ArrayList<Integer> data) {
            super(SettingsChatSettingActivity.this, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getItem returns an Integer that is unboxed here. It selects the content, while the
            // check mark below follows the position.
            int fileSharingOption = getItem(position);

            View view = getLayoutInflater().inflate(R.layout.list_item_twolabels, null);

            ImageView imageCtl = view.findViewById(R.id.listimage_id);
            CoreHelper.setSize(imageCtl, mImageSize, mImageSize);
            imageCtl.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageCtl.setPadding(mPadding, mPadding, mPadding, mPadding);
            // Icons are tinted with the theme primary colour read in onCreate.
            imageCtl.setColorFilter(mThemeColor);

            TextView textView1 = view.findViewById(R.id.groupitem_text1_id);
            TextView textView2 = view.findViewById(R.id.groupitem_text2_id);

            ImageView imageView = view.findViewById(R.id.groupitem_image_id);

            if (fileSharingOption == JeeOPlusPreferences.FILE_TRANSFER_JEEODRIVE) {
                imageCtl.setImageResource(R.drawable.cloud_done_white_36);
                textView1.setText(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.label_share_files_jeeodrive), true));
                textView2.setText(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.sublabel_share_files_jeeodrive), true));
            }
            else if (fileSharingOption == JeeOPlusPreferences.FILE_TRANSFER_UNLIMITED) {
                imageCtl.setImageResource(R.drawable.share_peer_white_36);
                textView1.setText(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.label_share_files_p2p), true));
                textView2.setText(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.sublabel_share_files_p2p), true));
            }

            // The check follows the row position, not the item value, matching the 0 or 1 set in
            // setShareFiles.
            boolean isChecked = position == mSelectedShareFilesPosition;
            JeeOPlusHelper.setCheckedImageDrawable(SettingsChatSettingActivity.this, imageView, isChecked);

            return view;
        }

    }


    /**
     * Dialog adapter for text size. Each row's style comes from its position, so the row order
     * must match the style indices stored under CHAT_TEXTSTYLE.
     */
    private class TextSizeAdapter extends ArrayAdapter<CharSequence> {
        public TextSizeAdapter(ArrayList<CharSequence> data) {
            super(SettingsChatSettingActivity.this, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.list_item_checkedtext, null);
            CheckedTextView textView = view.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            int resid = JeeOPlusPreferences.getChatTextStyleResourceId(position);
            textView.setTextAppearance(SettingsChatSettingActivity.this, resid);
            // The colour is set after the appearance, because setTextAppearance can replace the
            // text colour.
            textView.setTextColor(mTextColor);
            // The CheckedTextView state and the separate check image both follow
            // mSelectedTextSizePosition, so notifyDataSetChanged after a pick moves both.
            boolean isSelected = position == mSelectedTextSizePosition;
            textView.setChecked(isSelected);

            ImageView imageCtl = view.findViewById(R.id.item_selected_id);
            JeeOPlusHelper.setCheckedImageDrawable(SettingsChatSettingActivity.this, imageCtl, isSelected);

            return view;
        }
    }
}
