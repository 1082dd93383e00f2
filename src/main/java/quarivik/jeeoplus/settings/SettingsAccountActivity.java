/*
 * Shows the signed-in user's profile summary (photo or animated GIF, name, phone, status, email)
 * and offers log out and delete account from a bottom sheet. Either action sets the busy flag on
 * the UI thread, then runs its whole teardown on a new background thread that holds mLock for the
 * entire run. onBackPressed checks that lock so the user cannot leave mid-operation. Deletion
 * first goes through a storage permission request; the permission callback opens a confirmation
 * dialog whose feedback text and clear-profile choice land in fields the worker thread reads
 * later. Each worker ends by finishing this activity and starting a new task: login after logout,
 * phone verification after deletion.
 */
package quarivik.jeeoplus.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.LoginActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionStorageState;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.datastore.JeeOPlusMediaReferenceStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.groupchat.GroupChatHelper;
import quarivik.jeeoplus.iq.IQMetricsDeleteAccountFeedback;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.listener.JeeOPlusGroupSubjectUpdatedListener;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.pubsubstory.PubSubStory;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLine;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.pubsubtrends.PubSubJeeOPlusTeam;
import quarivik.jeeoplus.registration.RegistrationVerifyMobile1Activity;
import quarivik.jeeoplus.services.JeeOPlusServicesStore;
import quarivik.jeeoplus.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements PermissionStorageState so the permission base class can call onPermissionStorageState
 * after the storage request that the delete option makes.
 */
public class SettingsAccountActivity extends JeeOPlusPermissionActivity implements PermissionStorageState
{
    /**
     * Taken from the checkbox when the delete dialog opens, then updated by its change listener
     * whenever the box is toggled.
     */
    private boolean mClearProfileOnDelete;
    /**
     * Trimmed feedback from the delete dialog, set only when OK is pressed with non-blank text and
     * then read by the delete worker on its own thread to send to the server.
     */
    private String mDeleteAccountFeedbackText;
    /**
     * Held by whichever worker thread runs logout or delete, for that worker's whole run;
     * onBackPressed tests isLocked to refuse navigation, and each worker's finally block releases
     * it even on early returns.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Set before a worker starts and cleared only when that worker fails; while true, both bottom
     * sheet options are ignored, so a second logout or delete cannot start. On success the
     * activity finishes and the flag is never cleared.
     */
    private boolean mIsBusy;
    /**
     * Byte ids stored in each bottom sheet item and matched back in onBottomSheetItemSelected, so
     * the two values must stay distinct.
     */
    private static final byte OPTION_LOG_OUT = 0;
    private static final byte OPTION_DELETE_ACCOUNT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme is set before super.onCreate so it is in effect when the layout is inflated.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_account);

        JeeOPlusPreferences.unregisterChangedListener(this);

        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed()
    {
       // isLocked is true while any worker thread holds the lock, so pressing back during logout
       // or deletion only shows a wait message and the screen stays.
       if (mLock.isLocked())
           JeeOPlusHelper.showSnackbar(this, R.id.scrollview_id, R.string.wait_for_action);
       else
       {
           super.onBackPressed();
           finish();
           JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_left);
       }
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false means the system shows no options menu; every menu request is turned
        // into the custom bottom sheet instead, built anew each time.
        super.onPrepareOptionsMenu(menu);

        showBottomSheetDialog();
        return false;
    }

    /**
     * actionId is not examined, so any storage permission callback goes straight to the delete
     * confirmation dialog; in this class it is the only path into onDeleteAccountMenuAction.
     */
    @Override
    public void onPermissionStorageState(byte actionId)
    {
        // Permission changed
        onDeleteAccountMenuAction();
    }

    private void setControls()
    {
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final ScrollView scrollView = findViewById(R.id.scrollview_id);
        scrollView.setVerticalScrollBarEnabled(false);
        // The listener removes itself on its first call, so the scroll-to-top below runs once
        // after the initial layout rather than on every later layout pass.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        ViewTreeObserver viewTreeObserver = scrollView.getViewTreeObserver();
                        JeeOPlusBackCompat.removeOnGlobalLayoutListener(viewTreeObserver, this);

                        // Posting defers the scroll until the current layout pass has finished, so
                        // the final child sizes are in place when the position is reset to the
                        // top.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, 0);
                            }
                        });
                    }
                });

        UserDataForm dataForm;
        try
        {
            // If the current user's data cannot be loaded, the exception is tracked and setup
            // stops. The remaining views keep their layout defaults and the menu icon gets no
            // click listener, though the options menu path still opens the bottom sheet.
            dataForm = CurrentUserData.getInstance().getUserData();
        }
        catch (Exception e)
        {
            CoreApplication.trackException(e);
            return;
        }

        ImageView imageCtl = findViewById(R.id.profilephoto_id);
        GifImageView gifImageView = findViewById(R.id.profile_gif_ctl_id);
        boolean isGifImageExists = false;
        // The GIF is used only when the profile is flagged as GIF and the file at its stored path
        // exists; a flagged profile whose file is missing falls back to the still image branch.
        if (dataForm.isGifImage())
        {
            File file = new File(dataForm.getFormData(UserDataForm.eElementType.PROFILE_GIF_PATH).mValue);
            if (file.exists())
                isGifImageExists = true;
        }

        if (isGifImageExists)
        {
            // Both views stay in the layout (INVISIBLE rather than GONE), so switching between
            // photo and GIF does not shift the surrounding rows.
            imageCtl.setVisibility(View.INVISIBLE);
            gifImageView.setVisibility(View.VISIBLE);
            JeeOPlusHelper.playGif(gifImageView, null, dataForm.getFormData(UserDataForm.eElementType.PROFILE_GIF_PATH).mValue);
        }
        else
        {
            imageCtl.setVisibility(View.VISIBLE);
            gifImageView.setVisibility(View.INVISIBLE);

            Bitmap bitmap = dataForm.getProfileImage();
            if (bitmap != null)
            {
                Drawable drawable = CoreHelper.getProfileImageControlRounded(this, bitmap);
                imageCtl.setImageDrawable(drawable);
            }
            else
            {
                // With no bitmap, a placeholder icon chosen from the presence mode is drawn
                // centered, with extra-large padding, on an oval tinted with the status bar theme
                // color.
                int padding = getResources().getDimensionPixelSize(R.dimen.extralarge_padding_size);
                imageCtl.setPadding(padding, padding, padding, padding);
                imageCtl.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageCtl.setImageResource(JeeOPlusHelper.getEmptyProfileLargeResId(dataForm.getPresenceMode()));
                CoreHelper.setImagesBackgroundColorAndOvalShape(this, imageCtl, R.attr.colorStatusBar);
            }
        }

        TextView textCtl = findViewById(R.id.profilename_id);
        textCtl.setText(dataForm.getDisplayName());

        // obtainStyledAttribute gives the color resource id behind the theme attribute; getColor
        // resolves it to the color used for each row's icon circle and title text.
        int colorId = JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorProfileImageThemeBackground);
        int themeColor = getResources().getColor(colorId);

        ImageView imageView = findViewById(R.id.phoneno_image_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageView, themeColor, themeColor);

        textCtl = findViewById(R.id.phoneno_title_id);
        textCtl.setTextColor(themeColor);

        // The displayed number is built from two stored form fields, the region value and the
        // phone number.
        String value = JeeOPlusHelper.createPhoneNumber(dataForm.getFormData(UserDataForm.eElementType.REGION).mValue, dataForm.getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue);
        textCtl  = findViewById(R.id.phoneno_id);
        textCtl.setText(value);


        imageView = findViewById(R.id.status_image_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageView, themeColor, themeColor);

        textCtl = findViewById(R.id.status_title_id);
        textCtl.setTextColor(themeColor);

        value = dataForm.getStatusMessage();
        textCtl  = findViewById(R.id.status_id);
        textCtl.setText(value);

        imageView = findViewById(R.id.emailaddress_image_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageView, themeColor, themeColor);

        textCtl = findViewById(R.id.emailaddress_title_id);
        textCtl.setTextColor(themeColor);

        textCtl = findViewById(R.id.emailaddress_id);
        String emailAddress = dataForm.getFormData(UserDataForm.eElementType.EMAIL).mValue;
        // Addresses ending with this suffix show a localized "(none)" placeholder instead of the
        // stored value.
        if (emailAddress.endsWith("mail.example"))
            textCtl.setText("(" + getString(R.string.none) + ")");
        else
            textCtl.setText(emailAddress);

        ImageView menuCtl = findViewById(R.id.menu_options_id);
        // The menu icon opens the same bottom sheet that onPrepareOptionsMenu opens.
        menuCtl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showBottomSheetDialog();
            }
        });
    }

    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems()
    {
        final List<BottomSheetAdapter.BottomSheetItem> bottomSheetItems = new ArrayList<>();
        // Each item carries one of the OPTION ids; the delete item is given STATE_UNRECOMMENDED,
        // the log out item STATE_DEFAULT.
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.password_white, getString(R.string.logout), OPTION_LOG_OUT, false, BottomSheetAdapter.STATE_DEFAULT));
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.delete_white_24, getString(R.string.deleteaccount), OPTION_DELETE_ACCOUNT, false, BottomSheetAdapter.STATE_UNRECOMMENDED));

        return bottomSheetItems;
    }

    private void showBottomSheetDialog()
    {
        // Selections go to onBottomSheetItemSelected; cancelling the sheet does nothing.
        final JeeOPlusBottomSheetDialog jeeOPlusBottomSheetDialog = new JeeOPlusBottomSheetDialog(this);
        jeeOPlusBottomSheetDialog.create(this, createBottomSheetItems(), new JeeOPlusBottomSheetDialog.OnClickListener()
        {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item)
            {
                onBottomSheetItemSelected(item);
            }

            @Override
            public void onBottomSheetCancel()
            {
            }
        });
    }

    private void onBottomSheetItemSelected(BottomSheetAdapter.BottomSheetItem item)
    {
        // Both options are ignored while mIsBusy is true. Delete account does not open its dialog
        // here; it requests storage permission and continues in onPermissionStorageState.
        switch (item.mId)
        {
            case OPTION_LOG_OUT:
                if (!mIsBusy)
                    onLogOutMenuAction();
                break;

            case OPTION_DELETE_ACCOUNT:
                if (!mIsBusy)
                    super.requestPermission(PermissionHelper.PERMISSION_RESULT_STORAGE);
                break;
        }
    }

    private void onLogOutMenuAction()
    {
        // mIsBusy is set on the UI thread before the worker starts, so a second tap is ignored
        // even before the worker has taken mLock.
        disableControls();

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                doLogoutThreadRun();
            }
        };
        thread.start();
    }

    private void onDeleteAccountMenuAction()
    {
        // The view is inflated anew each time the dialog opens, so the checkbox and feedback field
        // start from their layout defaults every time.
        View alertView = LayoutInflater.from(this).inflate(R.layout.view_delete_account, null);
        CheckBox clearProfileCtl = alertView.findViewById(R.id.clear_messages_id);
        mClearProfileOnDelete = clearProfileCtl.isChecked();
        clearProfileCtl.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean state)
                    {
                        mClearProfileOnDelete = state;
                    }
                });

        int horizViewPadding = getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        int iconPadding = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        int vertPadding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(this);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.emoji_1f633, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setChildView(alertView, 0,vertPadding, 0, 0);
        alertDialog.setHorizViewPadding(horizViewPadding);
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.ok), true),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        final EditText editTextCtl = alertView.findViewById(R.id.feedback_id);
                        mDeleteAccountFeedbackText = editTextCtl.getText().toString().trim();
                        // Feedback is mandatory: only text that is non-blank after trimming
                        // continues. Blank input opens a separate prompt dialog instead of
                        // starting deletion.
                        if (!mDeleteAccountFeedbackText.isEmpty())
                        {
                            // The keyboard is hidden through the edit text's window token before
                            // the dialog is dismissed.
                            final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editTextCtl.getWindowToken(), 0);

                            dialogInterface.dismiss();

                            // Deletion starts only when the server is connected at this moment;
                            // otherwise a no-network error is shown, mIsBusy stays false, and the
                            // user can try again.
                            if (JeeOPlusConnection.isServerConnected())
                            {
                                disableControls();

                                Thread thread = new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        doDeleteAccountThreadRun();
                                    }
                                };
                                thread.start();
                            }
                            else
                                JeeOPlusHelper.showErrorDialog(SettingsAccountActivity.this, getString(R.string.error_no_network_connection), getString(R.string.error_no_network_connection_submessage));
                        }
                        else
                        {
                            String errorMessage = getString(R.string.delete_account_feedback);
                            JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(SettingsAccountActivity.this);
                            alertDialog.setIcon(R.drawable.emoji_1f917, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
                            alertDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(errorMessage, true));
                            alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.ok), true),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            dialogInterface.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                });
        alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.cancel), true),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Sends the feedback as a SET IQ from the user's full JID with a fixed packet id. A send
     * failure is tracked together with the packet's child XML and is not rethrown, so account
     * deletion continues even if the feedback is lost.
     */
    private void sendDeleteAccountFeedback(String feedbackText)
    {
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        IQMetricsDeleteAccountFeedback iqPacket = new IQMetricsDeleteAccountFeedback();
        iqPacket.setFrom(conn.getFullJID());
        iqPacket.setType(IQ.Type.SET);
        iqPacket.setPacketID("quarivik:jeeoplus:iq:metrics:deleteaccount");
        iqPacket.setFeedback(feedbackText);
        try
        {
            conn.sendPacket(iqPacket);
        }
        catch (Exception e)
        {
            CoreApplication.trackException(new Exception("Failed to send delete feedback\n" + iqPacket.getChildElementXML()));
        }
    }

    /**
     * Only sets mIsBusy, which onBottomSheetItemSelected checks; no view state changes here or in
     * enableControls.
     */
    private void disableControls()
    {
        mIsBusy = true;
    }

    private void enableControls()
    {
        mIsBusy = false;
    }

    /*
     * Perform a logout and reset from the internal data store
     */
    private void doLogoutThreadRun()
    {
        try
        {
            // The lock is taken inside the try, and the finally releases it on every exit,
            // including failures partway through the teardown.
            mLock.lock();

            // Team and story line unsubscribes and the unavailable presence are sent before
            // disconnect; a presence or disconnect failure is swallowed so logout continues.
            PubSubJeeOPlusTeam pubSubJeeOPlusTeam = PubSubJeeOPlusTeam.getInstance();
            pubSubJeeOPlusTeam.unsubscribe();
            PubSubJeeOPlusTeam.reset();

            PubSubStoryLineHelper.unsubscribeAllStoryLine();
            PubSubStoryLine.reset();

            try
            {
                CurrentUserData.getInstance().setPresenceMode(Presence.Type.unavailable, Presence.Mode.away);
            }
            catch (Exception e)
            {
            }

            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            try
            {
                conn.disconnect();
            }
            catch (Exception e)
            {
            }

            JeeOPlusDB db = JeeOPlusDB.getInstance();
            // Registration state is read before LogOut and used afterwards: only an unregistered
            // (guest) user has the guest directory removed.
            boolean isUserRegistered = db.isUserRegistered();
            db.LogOut();

            // Listener links to chat screens are reset and the message, chat list, media and
            // services stores are closed before the singletons are reset further down.
            conn.getJeeOPlusMessageListener().resetChatActivity();
            conn.getJeeOPlusMessageEventNotificationListener().resetChatActivity();
            conn.getJeeOPlusFileTransferListener().resetChatActivity();

            JeeOPlusMessageStore.getInstance().closeDB();
            JeeOPlusChatListStore.getInstance().closeDB();
            JeeOPlusMediaReferenceStore.getInstance().closeDB();
            JeeOPlusChatListStore.getInstance().resetChatInfoCache();
            JeeOPlusServicesStore.getInstance().close();

            // Long-lived singletons drop their references to activities and fragments, so no
            // screen is still referenced from them once the task is cleared.
            IQRosterResult.getInstance().getRosterContacts().setChatActivity(null);
            PhoneContactsController.getInstance().setContactsFragment(null);
            PhoneContactsController.getInstance().resetPhoneContacts();
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setChatActivity(null);
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setChatFragment(null);
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setMessageForwardActivity(null);
            PubSubStory.setChatFragment(null);

            CurrentUserData.reset();
            IQRosterResult.reset();
            JeeOPlusLocationManager.reset();

            if (!isUserRegistered)
            {
                JeeOPlusDataStore dataStore = JeeOPlusDataStore.getInstance();
                dataStore.removeGuestDirectory();
            }

            // Pending notifications, the notification service and all alarms are stopped, so
            // nothing of the old session fires after logout.
            JeeOPlusHelper.cancelNotification();
            NotificationHelper.stopNotificationService();
            JeeOPlusBackCompat.cancelAllAlarms();

            JeeOPlusConnection.reset();
            MainScreenActivity.reset();

            // The clear-task and new-task flags start login in a fresh task, so back from the
            // login screen does not return to this activity; finish also ends this activity
            // directly.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            finish();
            startActivity(intent);
        }
        catch (Exception e)
        {
            // On any failure the busy flag is cleared so the options can be used again, and the
            // exception is tracked.
            enableControls();
            CoreApplication.trackException(e);
        }
        finally
        {
            mLock.unlock();
        }
    }

    /*
     * Perform a deregister of currently logged user
     */
    private void doDeleteAccountThreadRun()
    {
        try
        {
            // Runs on a worker thread; every early return below still passes through the finally,
            // which releases mLock and clears the delete-in-progress flag.
            mLock.lock();

            // The country code is captured first, before JeeOPlusLocationManager is reset further
            // down, and passed to the registration screen; if it cannot be read, it keeps its
            // initial value.
            String countryCode = "";
            try
            {
                countryCode = JeeOPlusLocationManager.getInstance().getCountryCode();
            }
            catch (Exception e)
            {
            }

            PubSubJeeOPlusTeam pubSubJeeOPlusTeam = PubSubJeeOPlusTeam.getInstance();
            pubSubJeeOPlusTeam.unsubscribe();
            PubSubJeeOPlusTeam.reset();

            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();

            // The dialog checked connectivity, but the connection may have dropped since; then the
            // worker reconnects using the stored region parsed as an integer, for example a stored
            // "44" connects with 44. A connect or parse failure re-enables the options, shows an
            // error and aborts.
            if (!JeeOPlusConnection.isServerConnected())
            {
                try
                {
                    conn.disconnect();
                }
                catch (Exception e)
                {
                }

                try
                {
                    int regionCodeId = Integer.parseInt(CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.REGION).mValue);
                    conn.connect(regionCodeId);
                }
                catch (Exception e)
                {
                    enableControls();
                    JeeOPlusHelper.showErrorDialog(SettingsAccountActivity.this, getString(R.string.error_failed_to_connect), getString(R.string.error_delete_account_submessage));
                    return;
                }

                // Login and group rejoin errors are ignored, so the flow still attempts the leave
                // and delete steps that follow.
                try
                {
                    conn.login();
                    conn.loadAndRejoinGroups(true, true);
                }
                catch (Exception e)
                {
                }
            }

            // Groups, stories and the story line are left, and the story line node deleted, while
            // still connected and before the account itself is removed.
            GroupChatHelper.leaveAllGroups();

            PubSubStoryHelper.unsubscribeAllStories();

            PubSubStoryLineHelper.unsubscribeAllStoryLine();
            PubSubStoryLine.getInstance().deleteNode();
            PubSubStoryLine.reset();

            try
            {
                CurrentUserData.getInstance().setPresenceMode(Presence.Type.unavailable, Presence.Mode.away);
            }
            catch (Exception e)
            {
            }

            try
            {
                // Feedback goes out just before the deletion request. Only a failure of
                // deleteAccount can abort here, because sendDeleteAccountFeedback swallows its own
                // errors; on that abort the local database and stores have not been touched yet.
                sendDeleteAccountFeedback(mDeleteAccountFeedbackText);

                conn.deleteAccount();
            }
            catch (Exception e)
            {
                enableControls();
                CoreApplication.trackException(e);
                JeeOPlusHelper.showErrorDialog(this, getString(R.string.error_delete_account), getString(R.string.error_delete_account_submessage));
                return;
            }

            JeeOPlusHelper.cancelNotification();

            JeeOPlusDB db = JeeOPlusDB.getInstance();
            // Local account data is removed only after deleteAccount returned without throwing.
            db.DeleteAccount();

            try
            {
                conn.disconnect();
            }
            catch (Exception e)
            {
            }

            // The same listener, store and singleton cleanup as in logout runs here; crypto state
            // is also reset.
            conn.getJeeOPlusMessageListener().resetChatActivity();
            conn.getJeeOPlusMessageEventNotificationListener().resetChatActivity();
            conn.getJeeOPlusFileTransferListener().resetChatActivity();

            JeeOPlusMessageStore.getInstance().closeDB();
            JeeOPlusChatListStore.getInstance().closeDB();
            JeeOPlusMediaReferenceStore.getInstance().closeDB();
            JeeOPlusChatListStore.getInstance().resetChatInfoCache();
            JeeOPlusServicesStore.getInstance().close();

            IQRosterResult.getInstance().getRosterContacts().setChatActivity(null);
            PhoneContactsController.getInstance().setContactsFragment(null);
            PhoneContactsController.getInstance().resetPhoneContacts();
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setChatActivity(null);
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setChatFragment(null);
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setMessageForwardActivity(null);
            PubSubStory.setChatFragment(null);

            JeeOPlusConnection.reset();
            JeeOPlusCrypto.reset();

            IQRosterResult.reset();
            JeeOPlusLocationManager.reset();

            // Only when the clear-profile checkbox was ticked is the database closed and the whole
            // data store deleted.
            if (mClearProfileOnDelete)
            {
                db.close(false);
                JeeOPlusDataStore store = JeeOPlusDataStore.getInstance();
                store.deleteStore();
            }

            // The delete-in-progress flag is raised before the application core is reset and
            // reinitialized; the finally block clears it on every exit path.
            JeeOPlusApplication.getInstance().setDeleteAccountInProgress(true);
            CoreApplication.getInstance().reset();
            CoreApplication.getInstance().initialize(false);

            // Initialize all preferences
            JeeOPlusHelper.initializeJeeOPlusPreferences();
            // Preferences and locale are set up again after the core reset, before the remote
            // folder and user data are cleared.
            JeeOPlusLocaleHelper.setLocalePhoneSettings();

            FileTransferJeeODrive transferDrive = new FileTransferJeeODrive();
            // The user name is read here because CurrentUserData is reset on the next line.
            // Smack's parseName keeps the local part of the address, for example user42@host gives
            // user42, which names the remote folder deleted.
            transferDrive.deleteAccountFolder(StringUtils.parseName(CurrentUserData.getInstance().getUserName()));

            CurrentUserData.reset();

            JeeOPlusCrypto crypto = JeeOPlusCrypto.getInstance();
            try
            {
                // If crypto fails to initialize, the error is tracked and no navigation happens;
                // the activity stays open with mIsBusy still set.
                crypto.initialize();

                NotificationHelper.stopNotificationService();
                JeeOPlusBackCompat.cancelAllAlarms();
                MainScreenActivity.reset();

                Intent intent = new Intent(this, RegistrationVerifyMobile1Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                // The country code captured at the start goes to the first registration screen,
                // which starts in a fresh task like the login screen does after logout.
                intent.putExtra(JeeOPlusConstants.PARAM_COUNTRY_CODE, countryCode);
                finish();
                startActivity(intent);
            }
            catch (Exception e)
            {
                CoreApplication.trackException(e);
            }
        }
        catch (Exception e)
        {
            // Any unexpected failure clears the busy flag and is tracked; cleanup steps that
            // already ran are not repeated.
            enableControls();
            CoreApplication.trackException(e);
        }
        finally
        {
            JeeOPlusApplication.getInstance().setDeleteAccountInProgress(false);
            mLock.unlock();
        }
    }
}
