/*
 * Hosts the app's main screen: four tab fragments (storyline, chat, contacts, services) in a
 * ViewPager, switched by toolbar icons, with a search bar and an options bottom sheet. onCreate
 * takes one of three paths: restore from a saved bundle; pass a launch intent (shortcut,
 * notification, profile or story) to JeeOPlusHelper.loginAndRestoreUI with a runnable that builds
 * the pager and opens the target screen; or a normal start with upgrade, rate and walk-through
 * prompts. Every tab change, whether a tap or a swipe, goes through showTab. Most callbacks
 * forward to the fragment that SectionsPagerAdapter has cached for a tab, and do nothing when that
 * fragment has not been created.
 */
package quarivik.jeeoplus.mainscreen;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.MyProfileActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.chat.MessageForwardActivity;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionCallState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.core.permissions.PermissionStorageState;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.groupchat.GroupPrivateRegistrationActivity;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.listener.JeeOPlusFileTransferListener;
import quarivik.jeeoplus.listener.JeeOPlusGroupSubjectUpdatedListener;
import quarivik.jeeoplus.listener.JeeOPlusMessageEventNotificationListener;
import quarivik.jeeoplus.listener.JeeOPlusMessageListener;
import quarivik.jeeoplus.pubsubstory.PubSubStory;
import quarivik.jeeoplus.pubsubstory.PubSubStoryActivity;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLine;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineFragment;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.pubsubtrends.PubSubJeeOPlusTeam;
import quarivik.jeeoplus.rewards.RewardsHelper;
import quarivik.jeeoplus.search.CommonSearchActionBar;
import quarivik.jeeoplus.search.SearchResultListener;
import quarivik.jeeoplus.services.shopping.ServiceShoppingActivity;
import quarivik.jeeoplus.settings.SettingsActivity;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

/**
 * Besides the lifecycle, the activity receives toolbar clicks, search events that it forwards to
 * the current tab, and permission results that it routes to the call helper or to the current
 * tab's fragment.
 */
public class MainScreenActivity extends JeeOPlusPermissionActivity implements View.OnClickListener, SearchResultListener,
                                                    PermissionCallState, PermissionStorageState, PermissionLocationState
{
    /**
     * Marks "no tab". mCurrentTabIndex starts at this value, so the first showTab sends no
     * tab-change notifications.
     */
    public static final int INVALID_TAB = -1;
    /**
     * Tab indexes 0 to 3 are also ViewPager page positions, so their order must match the
     * adapter's getItem and getTag switches, and MAX_TABS is the page count.
     */
    public static final int MAX_TABS = 4;
    public static final int TAB_STORYLINE = 0;
    public static final int TAB_CHAT = 1;
    public static final int TAB_CONTACTS = 2;
    public static final int TAB_SERVICES = 3;
    /**
     * Bundle keys. KEY_SELECTEDINDEX holds the pager position, and each tab key maps that tab to
     * the fragment manager tag its fragment had when state was saved.
     */
    private static final String KEY_SELECTEDINDEX = "selectedindex";
    private static final String KEY_STORYLINE_TAG = "tabid0";
    private static final String KEY_CHAT_TAG = "tabid1";
    private static final String KEY_CONTACTS_TAG = "tabid2";
    private static final String KEY_SERVICES_TAG = "tabid3";
    private static final String KEY_SEARCH_TEXT = "searchtext";
    /**
     * Set to the newest activity in onCreate and cleared only by reset(), so other classes reach
     * the main screen through getInstance.
     */
    private static MainScreenActivity ourInstance;
    /**
     * Ids of the option bottom-sheet entries. onBottomSheetItemSelected matches them against
     * BottomSheetItem.mId.
     */
    private static final byte OPTION_SHOW_CONNECT_CONTACTS = 0;
    private static final byte OPTION_REFRESH_CONTACTS = 1;
    private static final byte OPTION_SETTINGS = 2;
    private static final byte OPTION_PROFILE = 3;
    private static final byte OPTION_RATE_CONNECT = 4;
    private static final byte OPTION_HOW_IT_WORKS = 5;

    private Toolbar mActionBar;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private CommonSearchActionBar mCommonSearchActionBar = new CommonSearchActionBar();
    /**
     * The toolbar icon and focus marker that showTabFocus must dim and hide on the next change.
     * Both start on the chat tab.
     */
    private int mPreviousTabImageId = R.id.chat_id;
    private int mPreviousTabFocusId = R.id.focus_chat_id;
    /**
     * Theme primary color with its alpha replaced, built in setControls and applied to the icons
     * of unselected tabs.
     */
    private int mInactiveTabColorFilter;
    /**
     * Tab to open once the pager exists. It is -1 until the launch intent, the saved bundle or a
     * shortcut sets it, and setControls turns -1 into TAB_CHAT.
     */
    private int mSavedTabIndex = -1;
    /**
     * Search text kept across a pause or a saved state. A non-null value, even an empty one, means
     * search mode must be reopened.
     */
    private String mSearchText;
    /**
     * Trends launch data waiting for the chat fragment to be created. getItem passes it to
     * ChatFragment.newInstance and then clears it.
     */
    private boolean mJeeOPlusTrendsAutoDoAction;
    private String mJeeOPlusTrendsAutoStartDateValue;
    /**
     * A chat or story launch that arrived while mRestoreStateRunnable was set. The runnable from
     * createRestoreStateRunnable starts it once and clears these three fields.
     */
    private String mNotificationUserName;
    private String mNotificationDisplayName;
    private boolean mNotificationIsStory;
    private Dialog mWalkThroughDialog;
    /**
     * Maps a tab key to a fragment tag, filled by restoreState. The restore runnable removes these
     * fragments before it rebuilds the pager.
     */
    private HashMap<String, String> mRestoreFragmentTags = new HashMap<String, String>();
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;
    /**
     * The tab now shown. It stays -1 until the first showTab.
     */
    private int mCurrentTabIndex = -1;
    /**
     * Only the latest unread-count task is kept. A new request or a back press cancels the
     * previous one.
     */
    private StoryLineUnreadCountAsyncTask mStoryLineUnreadCountAsyncTask;
    /**
     * Walk-through sub-step. -2 means none has been set, so onSaveInstanceState stores nothing and
     * the restore runnable does not resume the walk-through.
     */
    private byte mWalkThroughSubStepId = -2;

    /**
     * Implemented by tab fragments that want to know when the user leaves or enters them. The old
     * and the new tab both receive the same pair of indexes.
     */
    public interface TabChangeListener
    {
        void onTabChanged(int currentTabIndex, int nextTabIndex);
    }

    /**
     * Implemented by tab fragments whose list setListScrollPosition can scroll back to the start.
     */
    public interface UpdateScrollListPosition
    {
        void resetScrollPosition();
    }

    /**
     * Returns null before the first onCreate and after reset().
     */
    public static MainScreenActivity getInstance()
    {
        return ourInstance;
    }

    public static void reset()
    {
        ourInstance = null;
    }

    /**
     * Order matters here. The theme must be set before super.onCreate and setContentView, and
     * setControls needs the inflated view before any path builds the pager. Launches that go
     * straight to another screen return early and leave pager creation to their login runnable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(this.getClass().getSimpleName());
        // Set first so that code run during setup can already reach this activity through
        // getInstance.
        ourInstance = this;
        // First set the theme.
        int theme = JeeOPlusPreferences.getMainScreenTheme();
        setTheme(theme);
        // The activity will be recreated when theme is changed.
        super.onCreate(null);

        // Set the view.
        setContentView(R.layout.activity_main_screen);
        // Initialize the image loader delegate.
        int itemImageSize = getResources().getDimensionPixelSize(R.dimen.shopping_vertical_product_image_size);
        mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, false, itemImageSize);
        JeeOPlusHelper.setNotificationBackgroundColor(this);

        // A non-null bundle means the activity is being re-created. Launch extras are then ignored
        // and state comes from the bundle.
        boolean isInRestoreMode = savedInstanceState != null;
        Intent intent = getIntent();
        // Check for launch needed from storyline.
        if (!isInRestoreMode)
        {
            boolean isStoryLine = intent.getBooleanExtra(JeeOPlusConstants.PARAM_STORYLINE, false);
            byte shortcutId = intent.getByteExtra(JeeOPlusConstants.INTENT_SHORTCUT_ID, JeeOPlusConstants.SHORTCUT_INVALID);

            // Decided before setControls, which uses mSavedTabIndex to pick the undimmed icon, so
            // the storyline icon starts highlighted.
            if (isStoryLine || shortcutId == JeeOPlusConstants.SHORTCUT_STORYLINE)
            {
                mSavedTabIndex = TAB_STORYLINE;
            }
        }

        // Initialize all the controls.
        setControls(isInRestoreMode);
        if (!isInRestoreMode)
        {
            // Check for jeeoplus trends or profile media update.
            String userName = intent.getStringExtra(JeeOPlusConstants.PARAM_FROM);
            String displayName = intent.getStringExtra(JeeOPlusConstants.PARAM_DISPLAYNAME);
            boolean isProfileMediaUpdate = intent.getBooleanExtra(JeeOPlusConstants.PARAM_PROFILE_MEDIA_UPDATE, false);
            boolean isStoryLine = intent.getBooleanExtra(JeeOPlusConstants.PARAM_STORYLINE, false);
            boolean isStoryMessage = intent.getBooleanExtra(JeeOPlusConstants.PARAM_STORYMESSAGE, false);
            byte shortcutId = intent.getByteExtra(JeeOPlusConstants.INTENT_SHORTCUT_ID, JeeOPlusConstants.SHORTCUT_INVALID);

            // Shortcut launches never reach the normal start. Without a stored invite code the
            // activity simply finishes; with one, launchShortcut logs in and opens the target.
            if (shortcutId != JeeOPlusConstants.SHORTCUT_INVALID)
            {
                // Handle launching of the shortcuts.
                String inviteCode = JeeOPlusPreferences.getString(JeeOPlusPreferences.INVITE_CODE);

                if (inviteCode != null)
                {
                    launchShortcut(shortcutId, userName, displayName);
                }
                else
                {
                    finish();
                }

                return;
            }

            // Notification-style launches need both names to be non-empty. The first matching
            // check below wins, and storyline or story-message launches from a plain user fall
            // through to the normal start.
            if (userName != null && !userName.isEmpty() && displayName != null && !displayName.isEmpty())
            {
                if (JeeOPlusHelper.isJeeOPlusTrendsUser(userName))
                {
                    initializeAndStartJeeOPlusTrendsActivity(intent);
                    return;
                }
                else if (isProfileMediaUpdate)
                {
                    initializeAndStartContactProfileActivity(userName);
                    return;
                }
                else if (PubSubStoryHelper.isPubSubStoryUser(userName))
                {
                    initializeAndStartStoryActivity(userName, displayName);
                    return;
                }
                else if (!isStoryLine && !isStoryMessage)
                {
                    initializeAndStartChatActivity(userName, displayName);
                    return;
                }
            }
        }

        if (isInRestoreMode)
        {
            // After re-creation the UI is rebuilt later by the restore runnable, which uses the
            // search text, sub-step and fragment tags that restoreState reads here.
            WalkThroughHelper.initializeWalkThroughState();
            // In case the activity was killed by the os, we need to restore the ui.
            restoreState(savedInstanceState);
            restoreUIState(savedInstanceState);
        }
        else
        {
            // Normal start: the pager is built right away and opens on mSavedTabIndex.
            initializeSectionsPagerAdapter();
            // Set presence again.
            JeeOPlusHelper.setCurrentUserPresenceModeAsync();
            // Send any pending crash reports, ignore the result.
            JeeOPlusApplication.sendPendingReports();
            // Check for cross app request.
            String type = intent.getStringExtra(JeeOPlusConstants.INTENT_INTERAPP_TYPE);
            String data = intent.getStringExtra(JeeOPlusConstants.INTENT_INTERAPP_DATA);
            String textData = intent.getStringExtra(JeeOPlusConstants.INTENT_INTERAPP_TEXT_DATA);

            // An inter-app share needs both type and data. textData may be null and is passed on
            // unchanged. A share skips the upgrade, rate and walk-through prompts.
            if (type != null && data != null)
            {
                Intent newIntent = new Intent(this, MessageForwardActivity.class);
                newIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TYPE, type);
                newIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_DATA, data);
                newIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TEXT_DATA, textData);
                startActivity(newIntent);
            }
            else
            {
                // Set walk through.
                if (hasLatestApplicationVersion())
                {
                    // If already rated, check if it's time to prompt again.
                    if (isRateJeeOPlusRequired())
                    {
                        showRateJeeOPlusDialog();
                    }
                    else
                    {
                        setWalkThrough();
                    }
                }
                else
                {
                    showLatestApplicationVersionUpgradeDialog();
                }
            }

            // Marks the UI ready. The global-layout listeners for the walk-through and for search
            // wait for this flag, and onActivityResult ignores results until it is set.
            mIsUIInitialized = true;
        }
    }

    /**
     * Handles a new launch intent while the activity is alive. setIntent makes later getIntent
     * calls return this intent. There is no shortcut handling here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        String userName = intent.getStringExtra(JeeOPlusConstants.PARAM_FROM);
        String displayName = intent.getStringExtra(JeeOPlusConstants.PARAM_DISPLAYNAME);
        boolean isProfileMediaUpdate = intent.getBooleanExtra(JeeOPlusConstants.PARAM_PROFILE_MEDIA_UPDATE, false);
        boolean isStoryLine = intent.getBooleanExtra(JeeOPlusConstants.PARAM_STORYLINE, false);
        boolean isStoryMessage = intent.getBooleanExtra(JeeOPlusConstants.PARAM_STORYMESSAGE, false);

        if (userName != null && !userName.isEmpty() && displayName != null && !displayName.isEmpty())
        {
            // Get chat activity if any.
            final ChatActivity chatActivity = JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatActivity();

            // An open chat screen closes its message database before another screen opens over it.
            if (chatActivity != null)
            {
                // Close the message database.
                chatActivity.closeMessageDatabase();
            }

            // Same order of checks as in onCreate, except that a storyline intent switches to the
            // storyline tab. Here it is checked before the story-user check.
            if (JeeOPlusHelper.isJeeOPlusTrendsUser(userName))
            {
                initializeAndStartJeeOPlusTrendsActivity(intent);
            }
            else if (isProfileMediaUpdate)
            {
                startContactProfileActivity(userName);
            }
            else if (isStoryLine)
            {
                showStoryLine();
            }
            else if (PubSubStoryHelper.isPubSubStoryUser(userName))
            {
                startStoryActivity(userName, displayName);
            }
            else if (!isStoryMessage)
            {
                startChatActivity(userName, displayName);
            }
        }
    }

    /**
     * Saves the pager position, the tag of each created tab fragment under its tab key, the
     * walk-through sub-step while that step is still required, and any search text.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the current tab index and tags.
        if (mViewPager != null)
        {
            int inx = mViewPager.getCurrentItem();
            savedInstanceState.putInt(KEY_SELECTEDINDEX, inx);

            // Get tags of the fragments present and save.
            if (mSectionsPagerAdapter != null)
            {
                // Only fragments the adapter has created are saved, so restoreState may find fewer
                // than four tags.
                for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
                {
                    Fragment fragment = mSectionsPagerAdapter.getCachedItem(i);

                    if (fragment != null)
                    {
                        savedInstanceState.putString(mSectionsPagerAdapter.getTag(i), fragment.getTag());
                    }
                }
            }
        }

        // -2 is never saved. A missing key also reads back as -2 in restoreState, so both cases
        // mean "no step".
        if (JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY) &&
                mWalkThroughSubStepId != -2)
        {
            // Save the walk through substep id.
            savedInstanceState.putByte(WalkThroughHelper.WALKTHROUGH_STEP_KEY_NAME, mWalkThroughSubStepId);
        }

        if (mSearchText != null)
        {
            savedInstanceState.putString(KEY_SEARCH_TEXT, mSearchText);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The unread task is cancelled and the image loader cleared before the walk-through check, so
     * both happen even when back is ignored. Outside the walk-through, back leaves search mode or
     * moves the task to the background instead of finishing the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (mStoryLineUnreadCountAsyncTask != null)
        {
            mStoryLineUnreadCountAsyncTask.cancel(true);
        }

        mStoryLineUnreadCountAsyncTask = null;
        // Make sure any pending fetch is completed before exiting.
        clearImageLoader();

        // While show walk through, back does not work.
        if (!JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY))
        {
            if (mCommonSearchActionBar.isInSearchMode())
            {
                // In search mode, just cancel the search mode.
                mCommonSearchActionBar.toggleSearch();
            }
            else
            {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Closing search on pause keeps its text in mSearchText so that onResume can reopen search
     * with the same text.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // In search mode, save the state and close the search control.
        if (mCommonSearchActionBar != null && mCommonSearchActionBar.isInSearchMode())
        {
            mSearchText = mCommonSearchActionBar.getSearchText();

            // An empty string, not null, is stored so that onResume still sees that search was
            // open.
            if (mSearchText == null)
            {
                mSearchText = "";
            }

            mCommonSearchActionBar.toggleSearch();
        }

        if (JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY))
        {
            JeeOPlusAnimationState.getInstance().setNoAnimation(this);
        }
        else
        {
            // Set animation state.
            JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
        }
    }

    /**
     * The animation state is set before super.onResume. During the main-screen walk-through no
     * transition animation is used.
     */
    @Override
    public void onResume()
    {
        if (JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY))
        {
            JeeOPlusAnimationState.getInstance().setNoAnimation(this);
        }
        else
        {
            // Set animation state.
            JeeOPlusAnimationState.getInstance().setAppIncoming(this);
        }

        // Search is reopened only after a real pause and only when no runnable is waiting in
        // mRestoreStateRunnable. After a re-creation, the restore runnable's layout listener
        // reopens it instead.
        if (mIsPaused && mRestoreStateRunnable == null && mCommonSearchActionBar != null && mSearchText != null)
        {
            // In search mode, toggle the search mode.
            mCommonSearchActionBar.toggleSearch();
            mCommonSearchActionBar.setSearchState(mSearchText);
        }

        super.onResume();
    }

    /**
     * Releases the image loader, drops the view references, closes the database, and clears this
     * screen's fragments and activity from the roster, phone-contact, group-subject, story and
     * connection listeners so they stop calling into this screen.
     */
    @Override
    public void onDestroy()
    {
        clearImageLoader();
        mActionBar = null;
        mViewPager = null;
        mSectionsPagerAdapter = null;
        // Cleanup any referenced objects.
        JeeOPlusDB database = JeeOPlusDB.getInstance();

        if (database != null)
        {
            database.close(true);
        }

        IQRosterResult iqRosterResult = IQRosterResult.getInstance();
        RosterContacts rosterContacts = iqRosterResult.getRosterContacts();
        rosterContacts.setContactsFragment(null);
        rosterContacts.setChatFragment(null);
        JeeOPlusGroupSubjectUpdatedListener.getInstance().setChatFragment(null);
        JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
        JeeOPlusFileTransferListener fileTransferListener = connection.getJeeOPlusFileTransferListener();

        if (fileTransferListener != null)
        {
            fileTransferListener.resetChatActivity();
            fileTransferListener.resetChatFragment();
        }

        JeeOPlusMessageListener messageListener = connection.getJeeOPlusMessageListener();

        if (messageListener != null)
        {
            messageListener.resetChatFragment();
            messageListener.resetChatActivity();
        }

        JeeOPlusMessageEventNotificationListener messageEventRequestListener = connection.getJeeOPlusMessageEventNotificationListener();

        if (messageEventRequestListener != null)
        {
            messageEventRequestListener.resetChatActivity();
            messageEventRequestListener.resetChatFragment();
        }

        PhoneContactsController phoneContactsController = PhoneContactsController.getInstance();

        if (phoneContactsController != null)
        {
            phoneContactsController.setChatFragment(null);
            phoneContactsController.setContactsFragment(null);
        }

        PubSubStory.setChatFragment(null);
        super.onDestroy();
    }

    /**
     * Maps each tab icon, its layout and the unread badge to a tab index. The fab and the group
     * button act directly. The option-menu button is handled in the second switch because its id
     * gives no tab.
     */
    @Override
    public void onClick(View v)
    {
        int tabId = INVALID_TAB;

        switch (v.getId())
        {
            case R.id.chat_id:
            case R.id.chat_layout_id:
                tabId = TAB_CHAT;
                break;

            case R.id.contacts_id:
            case R.id.contacts_layout_id:
                tabId = TAB_CONTACTS;
                break;

            case R.id.more_id:
            case R.id.more_layout_id:
                tabId = TAB_SERVICES;
                break;

            case R.id.storyline_id:
            case R.id.storyline_layout_id:
            case R.id.storyline_unread_count_id:
                tabId = TAB_STORYLINE;
                break;

            // The fab is only visible on the storyline tab (see updateTabControls). It posts only
            // when that tab's fragment exists.
            case R.id.fab_id:
                // Post the story message.
                if (mCurrentTabIndex == TAB_STORYLINE)
                {
                    Fragment fragment = mSectionsPagerAdapter.getCachedItem(mCurrentTabIndex);

                    if (fragment != null)
                    {
                        ((PubSubStoryLineFragment)fragment).postMessage();
                    }
                }

                break;

            case R.id.common_toolbar_group_id:
                // Launch group screen.
                Intent intent = new Intent(this, GroupPrivateRegistrationActivity.class);
                startActivity(intent);
                break;

            default:
                // Not a tab click.
                break;
        }

        if (tabId != INVALID_TAB)
        {
            showTab(tabId);
        }
        else
        {
            switch (v.getId())
            {
                case R.id.common_toolbar_option_menu_id:
                    showBottomSheetDialog();
                    break;

                default:
                    // Do nothing.
                    break;
            }
        }
    }

    /**
     * Called once the call permission is available. actionData must be the UserData of the contact
     * to dial; other action ids are ignored.
     */
    @Override
    public void onPermissionCallState(byte actionId, Object actionData)
    {
        switch (actionId)
        {
            case PermissionHelper.ACTION_CALL:
                JeeOPlusContactList.UserData userData = (JeeOPlusContactList.UserData)actionData;
                JeeOPlusHelper.makeCall(this, userData.mRegion, userData.mPhoneNumber);
                break;

            default:
                // Do nothing.
                break;
        }
    }

    /**
     * Storage results go only to the storyline fragment, and only while that tab is shown. The
     * cast expects that fragment to implement PermissionStorageState.
     */
    @Override
    public void onPermissionStorageState(byte actionId)
    {
        if (mCurrentTabIndex == TAB_STORYLINE)
        {
            Fragment fragment = mSectionsPagerAdapter.getCachedItem(mCurrentTabIndex);

            if (fragment != null)
            {
                ((PermissionStorageState)fragment).onPermissionStorageState(actionId);
            }
        }
    }

    /**
     * Location results go only to the services fragment while that tab is shown. The cast expects
     * it to implement PermissionLocationState.
     */
    @Override
    public void onPermissionLocationState(byte actionId)
    {
        if (mCurrentTabIndex == TAB_SERVICES)
        {
            Fragment fragment = mSectionsPagerAdapter.getCachedItem(mCurrentTabIndex);

            if (fragment != null)
            {
                ((PermissionLocationState)fragment).onPermissionLocationState(actionId);
            }
        }
    }

    /**
     * Central tab switch for taps, swipes, startup and restore. Steps in order: notify the old and
     * new fragments, refresh toolbar controls only on a real change, move the pager, then move the
     * highlight.
     */
    public void showTab(int newInx)
    {
        sendTabChangedNotifications(mCurrentTabIndex, newInx);

        if (mCurrentTabIndex != newInx)
        {
            updateTabControls(newInx);
        }

        // Assigned before setCurrentItem. The onPageSelected that setCurrentItem fires calls
        // showTab again with the same index, and that nested call then sees no change: it skips
        // notifications and control updates and only repeats the focus update.
        mCurrentTabIndex = newInx;
        // Display the new view.
        mViewPager.setCurrentItem(mCurrentTabIndex);
        showTabFocus(mCurrentTabIndex);

        // Opening the services tab ends its new-item animation, subject to the checks in
        // stopNewItemAnimation.
        if (mCurrentTabIndex == TAB_SERVICES)
        {
            // Stop the new item animation.
            stopNewItemAnimation();
        }
    }

    /**
     * Skipped when either index is -1, when both are equal, or before the adapter exists. For
     * example, the first showTab(1) at startup, with mCurrentTabIndex still -1, notifies no one.
     * Fragments not created yet are also skipped.
     */
    private void sendTabChangedNotifications(int currentTabIndex, int newTabIndex)
    {
        if (currentTabIndex != INVALID_TAB && newTabIndex != INVALID_TAB && currentTabIndex != newTabIndex &&
            mSectionsPagerAdapter != null)
        {
            Fragment fragment = mSectionsPagerAdapter.getCachedItem(currentTabIndex);

            if (fragment != null && fragment instanceof TabChangeListener)
            {
                ((TabChangeListener)fragment).onTabChanged(currentTabIndex, newTabIndex);
            }

            fragment = mSectionsPagerAdapter.getCachedItem(newTabIndex);

            if (fragment != null && fragment instanceof TabChangeListener)
            {
                ((TabChangeListener)fragment).onTabChanged(currentTabIndex, newTabIndex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the bottom sheet in place of an options menu. Returning false keeps the system menu
     * from showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        showBottomSheetDialog();
        return false;
    }

    /**
     * Results are ignored until the UI is marked initialized, because the adapter may not exist
     * yet. Each case refreshes only the cached fragments it concerns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (!mIsUIInitialized)
        {
            return;
        }

        switch (requestCode)
        {
            // Either a non-empty PARAM_TO in the result or a preference change makes both the chat
            // and contacts lists redraw.
            case JeeOPlusConstants.RESULT_CHAT_ACTIVITY:
                boolean isBlockedStateChanged = false;

                // The block status of the user has changed.
                if (data != null)
                {
                    String to = data.getStringExtra(JeeOPlusConstants.PARAM_TO);

                    if (to != null && !to.isEmpty())
                    {
                        isBlockedStateChanged = true;
                    }
                }

                // The flag is cleared here so the same change is not handled again by a later
                // result.
                if (JeeOPlusPreferences.isChanged())
                {
                    // If the preferences are changed, reset the flag.
                    JeeOPlusPreferences.setChanged(false);
                    isBlockedStateChanged = true;
                }

                if (isBlockedStateChanged)
                {
                    Fragment fragment = mSectionsPagerAdapter.getCachedItem(TAB_CHAT);

                    if (fragment != null && fragment instanceof ChatFragment)
                    {
                        ((ChatFragment) fragment).invalidateView();
                    }

                    fragment = mSectionsPagerAdapter.getCachedItem(TAB_CONTACTS);

                    if (fragment != null && fragment instanceof ContactsFragment)
                    {
                        ((ContactsFragment) fragment).invalidateView();
                    }
                }

                break;

            case JeeOPlusConstants.RESULT_INVITE_CODE:
            case JeeOPlusConstants.RESULT_INVITE_CONTACT_PROFILEACTIVITY:
                // Check if any new contacts are invited.
                if (resultCode == RESULT_OK)
                {
                    JeeOPlusApplication.getInstance().addLastInvitedContact();
                }

                // Update the screen.
                Fragment fragment = mSectionsPagerAdapter.getCachedItem(TAB_CONTACTS);

                if (fragment != null && fragment instanceof ContactsFragment)
                {
                    ((ContactsFragment) fragment).updateDataListControl();
                }

                break;

            case JeeOPlusConstants.RESULT_GROUP_PROFILE_ACTIVITY:
            case JeeOPlusConstants.RESULT_CONTACT_PROFILE_UPDATE:
                fragment = mSectionsPagerAdapter.getCachedItem(TAB_CHAT);

                if (fragment != null && fragment instanceof ChatFragment)
                {
                    ((ChatFragment) fragment).invalidateView();
                }

                fragment = mSectionsPagerAdapter.getCachedItem(TAB_CONTACTS);

                if (fragment != null && fragment instanceof ContactsFragment)
                {
                    ((ContactsFragment) fragment).invalidateView();
                }

                break;

            // The services tab is told which service to stop animating. With no result data, or
            // with SERVICE_ID_UNKNOWN, the tab is left unchanged.
            case JeeOPlusConstants.RESULT_STORY_ACTIVITY:
            case JeeOPlusConstants.RESULT_ADDFRIENDS_ACTIVITY:
                // Refresh the service tab.
                fragment = mSectionsPagerAdapter.getCachedItem(TAB_SERVICES);

                if (fragment != null && fragment instanceof ServicesFragment && data != null)
                {
                    short hideAnimationService = data.getShortExtra(JeeOPlusConstants.HIDE_ANIMATION_STATE, JeeOPlusConstants.SERVICE_ID_UNKNOWN);

                    if (hideAnimationService != JeeOPlusConstants.SERVICE_ID_UNKNOWN)
                    {
                        ((ServicesFragment) fragment).updateServiceFragment(hideAnimationService);
                    }
                }
                break;

            // Returning from settings or a service screen refreshes chat, contacts and the service
            // info only when preferences changed, and then clears the flag.
            case JeeOPlusConstants.RESULT_CODE_SETTINGS:
            case JeeOPlusConstants.RESULT_HOTELBOOKING_ACTIVITY:
            case JeeOPlusConstants.RESULT_SHOPPING_ACTIVITY:
            case JeeOPlusConstants.RESULT_OLA_ACTIVITY:
            case JeeOPlusConstants.RESULT_RESTAURANT_ACTIVITY:
                if (JeeOPlusPreferences.isChanged())
                {
                    // If the preferences are changed, reset the flag.
                    JeeOPlusPreferences.setChanged(false);

                    // Update the screen.
                    fragment = mSectionsPagerAdapter.getCachedItem(TAB_CHAT);

                    if (fragment != null && fragment instanceof ChatFragment)
                    {
                        ((ChatFragment) fragment).invalidateView();
                    }

                    fragment = mSectionsPagerAdapter.getCachedItem(TAB_CONTACTS);

                    if (fragment != null && fragment instanceof ContactsFragment)
                    {
                        ((ContactsFragment) fragment).invalidateView();
                    }

                    fragment = mSectionsPagerAdapter.getCachedItem(TAB_SERVICES);

                    if (fragment != null && fragment instanceof ServicesFragment)
                    {
                        ((ServicesFragment)fragment).updateServiceInfo();
                    }
                }

                break;

            // Lets the storyline reflect changes made in the user's own profile screen.
            case JeeOPlusConstants.RESULT_MYPROFILE_ACTIVITY:
                fragment = mSectionsPagerAdapter.getCachedItem(TAB_STORYLINE);

                if (fragment != null && fragment instanceof PubSubStoryLineFragment)
                {
                    ((PubSubStoryLineFragment) fragment).handleMyProfileChanged();
                }

                break;

            default:
                // Do nothing.
                break;
        }
    }

    /**
     * Each call flips the toolbar tab strip: it is hidden when search opens and shown on the next
     * call. The event is then forwarded to the current tab's fragment if it listens for search.
     */
    @Override
    public void onSearchClicked()
    {
        // Search mode is entered, hide the tab layout.
        View layout = mActionBar.findViewById(R.id.mainscreen_toolbar_tab_layout_id);
        boolean isVisible = layout.getVisibility() == View.VISIBLE;
        layout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        Fragment fragment = mSectionsPagerAdapter.getCachedItem(mCurrentTabIndex);

        if (fragment != null && fragment instanceof SearchResultListener)
        {
            ((SearchResultListener)fragment).onSearchClicked();
        }

    }

    /**
     * Typed search text goes only to the fragment of the tab now shown.
     */
    @Override
    public void searchText(String text)
    {
        Fragment fragment = mSectionsPagerAdapter.getCachedItem(mCurrentTabIndex);

        if (fragment != null && fragment instanceof SearchResultListener)
        {
            ((SearchResultListener)fragment).searchText(text);
        }

    }

    /**
     * Ends search. The fragment resets its results, the stored text is dropped so that onResume
     * does not reopen search, and the tab strip is shown again.
     */
    @Override
    public void resetSearchResult()
    {
        Fragment fragment = mSectionsPagerAdapter.getCachedItem(mCurrentTabIndex);

        if (fragment != null && fragment instanceof SearchResultListener)
        {
            ((SearchResultListener)fragment).resetSearchResult();
        }

        // Clear the search text.
        clearSearchText();
        // Make tab layout visible
        View layout = mActionBar.findViewById(R.id.mainscreen_toolbar_tab_layout_id);
        layout.setVisibility(View.VISIBLE);
    }

    public CommonSearchActionBar getCommonSearchActionBar()
    {
        return mCommonSearchActionBar;
    }

    /**
     * Dropping the text means neither onResume nor the restore runnable will reopen search.
     */
    public void clearSearchText()
    {
        mSearchText = null;
    }

    /**
     * Reads the pager's page rather than mCurrentTabIndex. createBottomSheetItems uses it to pick
     * the entries for the sheet.
     */
    public int getCurrentTabPosition()
    {
        return mViewPager.getCurrentItem();
    }

    public void refreshContacts()
    {
        Fragment fragment = mSectionsPagerAdapter.getCachedItem(TAB_CONTACTS);

        if (fragment != null && fragment instanceof ContactsFragment)
        {
            ((ContactsFragment) fragment).refreshPhoneContacts();
        }
    }

    public void setWalkThroughDialog(Dialog walkThroughDialog)
    {
        mWalkThroughDialog = walkThroughDialog;
    }

    public Dialog getWalkThroughDialog()
    {
        return mWalkThroughDialog;
    }

    /**
     * Returns the window x position of the middle of a tab's focus marker, or 0 for an unknown
     * index. For example, a marker at x = 300 that is 120 px wide gives 300 + 60 = 360.
     */
    public int getTabHorizontalCenter(int tabIndex)
    {
        int focusId = INVALID_TAB;

        switch (tabIndex)
        {
            case TAB_STORYLINE:
                focusId = R.id.focus_storyline_id;
                break;

            case TAB_CHAT:
                focusId = R.id.focus_chat_id;
                break;

            case TAB_CONTACTS:
                focusId = R.id.focus_contacts_id;
                break;

            case TAB_SERVICES:
                focusId = R.id.focus_more_id;
                break;

            default:
                // Ignore.
                break;
        }

        int horizCenter = 0;

        if (focusId != INVALID_TAB)
        {
            int[] location = new int[2];
            View ctl = mActionBar.findViewById(focusId);
            ctl.getLocationInWindow(location);
            horizCenter = location[0] + ctl.getWidth()/2;
        }

        return horizCenter;
    }

    public int getActionBarHeight()
    {
        return mActionBar.getHeight();
    }

    /**
     * The caller's array needs at least four slots. getLocationInWindow writes x and y into slots
     * 0 and 1, then width and height go into slots 2 and 3.
     */
    public void getUIElementLayoutParams(int ctlId, int[] layoutParams)
    {
        View ctl = findViewById(ctlId);
        ctl.getLocationInWindow(layoutParams);
        layoutParams[2] = ctl.getWidth();
        layoutParams[3] = ctl.getHeight();
    }

    /**
     * Stored so that onSaveInstanceState can keep the sub-step and the walk-through can resume
     * from it after a re-creation.
     */
    public void setWalkThroughStepId(byte subStepId)
    {
        mWalkThroughSubStepId = subStepId;
    }

    /**
     * Asks a created tab fragment that implements UpdateScrollListPosition to reset its scroll.
     * Other tabs are ignored.
     */
    public void setListScrollPosition(int tabIndex)
    {
        Fragment fragment = mSectionsPagerAdapter.getCachedItem(tabIndex);

        if (fragment != null && fragment instanceof UpdateScrollListPosition)
        {
            ((UpdateScrollListPosition)fragment).resetScrollPosition();
        }
    }

    /**
     * Opens the quick profile sheet with the user's image, image path, video path and video still,
     * so both selectors can appear.
     */
    public void setProfileMediaControlState(CommonUserData commonUserData, Runnable profileRunnable)
    {
        showQuickProfileBottomSheetDialog(commonUserData.mDisplayName, commonUserData.mDisplayImage, commonUserData.mDisplayImageLocalPath,
                                  commonUserData.mDisplayVideoLocalPath, commonUserData.mDisplayVideoImage, profileRunnable);
    }

    /**
     * Returns false without showing anything when the contact is unknown or has no display image,
     * so the caller can choose another way to show the profile.
     */
    public boolean showContactProfileImage(String userName, Runnable profileRunnable)
    {
        PhoneContacts.ContactInfo contactInfo = JeeOPlusHelper.getPhoneContactInfo(userName);

        if (contactInfo != null)
        {
            Bitmap bitmap = contactInfo.getDisplayImage(true);

            if (bitmap != null)
            {
                showQuickProfileBottomSheetDialog(contactInfo.mDisplayName, bitmap, null, null, null, profileRunnable);
                return true;
            }
        }

        return false;
    }

    public void showContactProfileImage(String displayName, Bitmap displayImage, Runnable profileRunnable)
    {
        showQuickProfileBottomSheetDialog(displayName, displayImage, null, null, null, profileRunnable);
    }

    /**
     * The previous task is cancelled with interruption allowed. A cancelled AsyncTask does not
     * deliver onPostExecute, so only the newest count reaches the badge.
     */
    public void updateStoryLineUnreadCount()
    {
        // Before updating, cancel any existing task.
        if (mStoryLineUnreadCountAsyncTask != null)
        {
            mStoryLineUnreadCountAsyncTask.cancel(true);
        }

        mStoryLineUnreadCountAsyncTask = new StoryLineUnreadCountAsyncTask();
        mStoryLineUnreadCountAsyncTask.execute();
    }

    /**
     * Shows the count on the storyline badge when it is above zero and hides the badge at zero.
     * Each view lookup is null-checked because this runs when the task ends. For example, 5 is
     * shown as "5" formatted with the app locale.
     */
    private void updateStoryLineUnreadCount(int unreadCount)
    {
        if (mActionBar != null)
        {
            View layout = mActionBar.findViewById(R.id.mainscreen_toolbar_tab_layout_id);

            if (layout != null)
            {
                TextView ctl = (TextView) mActionBar.findViewById(R.id.storyline_unread_count_id);

                if (ctl != null)
                {
                    if (unreadCount > 0)
                    {
                        ctl.setText(String.format(JeeOPlusLocaleHelper.getLocale(), "%d", unreadCount));
                        ctl.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ctl.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Only reads the bundle. Nothing is rebuilt until the restore runnable runs after login.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        // Get the previous selected tab index.
        mSavedTabIndex = savedInstanceState.getInt(KEY_SELECTEDINDEX, -1);
        // Get all the tags and keep them so, when ui is restored, remove the fragments.
        restoreFragment(savedInstanceState, KEY_STORYLINE_TAG);
        restoreFragment(savedInstanceState, KEY_CHAT_TAG);
        restoreFragment(savedInstanceState, KEY_CONTACTS_TAG);
        restoreFragment(savedInstanceState, KEY_SERVICES_TAG);
        // Get the walk through step id.
        mWalkThroughSubStepId = savedInstanceState.getByte(WalkThroughHelper.WALKTHROUGH_STEP_KEY_NAME, (byte) -2);
        // Get the search text, if any.
        mSearchText = savedInstanceState.getString(KEY_SEARCH_TEXT);
    }

    /**
     * Tabs whose fragment was never created have no saved tag and are skipped.
     */
    private void restoreFragment(Bundle savedInstanceState, String keyName)
    {
        String tag = savedInstanceState.getString(keyName, null);

        if (tag != null)
        {
            mRestoreFragmentTags.put(keyName, tag);
        }
    }

    /**
     * If mRestoreStateRunnable is already set, only mSavedTabIndex changes, so a pager built later
     * opens on the storyline. Otherwise a runnable calling showTab is created.
     */
    private void showStoryLine()
    {
        if (mRestoreStateRunnable != null)
        {
            mSavedTabIndex = TAB_STORYLINE;
        }
        else
        {
            mRestoreStateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    showTab(TAB_STORYLINE);
                }
            };

            if (!mIsPaused)
            {
                // runOnUiThread runs the runnable at once when called on the UI thread, and the
                // field is then cleared. While paused, the runnable stays in
                // mRestoreStateRunnable.
                runOnUiThread(mRestoreStateRunnable);
                mRestoreStateRunnable = null;
            }
        }
    }

    /**
     * Wires the toolbar and the pager before any fragment exists. Each tab icon is dimmed unless
     * it matches mSavedTabIndex, so the start tab is highlighted before showTab runs.
     */
    private void setControls(boolean isInRestoreMode)
    {
        boolean fromRegister = false;
        // Store dynamic link in advance.
        JeeOPlusHelper.storeDynamicInviteShortLinkAsync(this);
        mActionBar = (Toolbar) findViewById(R.id.mainscreen_toolbar_id);
        mActionBar.setContentInsetsAbsolute(0, 0);
        // Sets up the shared search toolbar with the app name as its title and the app title
        // typeface.
        mCommonSearchActionBar.create(this, R.id.mainscreen_toolbar_id, R.string.app_name, true,
                            JeeOPlusApplication.getInstance().getAppTitleTypeface());
        // Keep the soft keyboard hidden and the layout unchanged when it shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Set the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Chat is the start tab unless the launch intent already chose the storyline.
        mSavedTabIndex = (mSavedTabIndex != -1) ? mSavedTabIndex : TAB_CHAT;
        // Set image color filter.
        mInactiveTabColorFilter = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, JeeOPlusPreferences.getMainScreenTheme(),
                                                            R.attr.colorPrimary));
        // Keeps the RGB part of the theme color and, with the next step, sets alpha to 0x88 (136
        // of 255). For example, 0xFF3F51B5 becomes 0x883F51B5.
        mInactiveTabColorFilter &= 0x00FFFFFF;
        // Make the inactive tab color semi-transparent.
        mInactiveTabColorFilter |= 0x88000000;
        // Set the click handler for the tab.
        View ctl = mActionBar.findViewById(R.id.storyline_layout_id);
        // The whole tab layout takes the click, while the icon inside it is made non-clickable so
        // taps on the icon reach the layout.
        ctl.setOnClickListener(this);
        ctl = mActionBar.findViewById(R.id.storyline_id);
        ctl.setClickable(false);

        if (mSavedTabIndex == TAB_STORYLINE)
        {
            ((ImageView)ctl).clearColorFilter();
        }
        else
        {
            ((ImageView)ctl).setColorFilter(mInactiveTabColorFilter);
        }

        // The unread badge also opens the storyline tab.
        ctl = mActionBar.findViewById(R.id.storyline_unread_count_id);
        ctl.setOnClickListener(this);
        ctl = mActionBar.findViewById(R.id.chat_layout_id);
        ctl.setOnClickListener(this);
        ctl = mActionBar.findViewById(R.id.chat_id);
        ctl.setClickable(false);

        if (mSavedTabIndex == TAB_CHAT)
        {
            ((ImageView)ctl).clearColorFilter();
        }
        else
        {
            ((ImageView)ctl).setColorFilter(mInactiveTabColorFilter);
        }

        ctl = mActionBar.findViewById(R.id.contacts_layout_id);
        ctl.setOnClickListener(this);
        ctl = mActionBar.findViewById(R.id.contacts_id);
        ctl.setClickable(false);

        if (mSavedTabIndex == TAB_CONTACTS)
        {
            ((ImageView)ctl).clearColorFilter();
        }
        else
        {
            ((ImageView)ctl).setColorFilter(mInactiveTabColorFilter);
        }

        ctl = mActionBar.findViewById(R.id.more_layout_id);
        ctl.setOnClickListener(this);
        ctl = mActionBar.findViewById(R.id.more_id);
        ctl.setClickable(false);

        if (mSavedTabIndex == TAB_SERVICES)
        {
            ((ImageView)ctl).clearColorFilter();
        }
        else
        {
            ((ImageView)ctl).setColorFilter(mInactiveTabColorFilter);
        }

        ctl = mActionBar.findViewById(R.id.common_toolbar_option_menu_id);
        ctl.setOnClickListener(this);
        // In case of groups, enable the add button.
        ctl = mActionBar.findViewById(R.id.common_toolbar_group_id);
        ctl.setOnClickListener(this);
        ctl.setVisibility(View.VISIBLE);

        // Update unread count.
        updateStoryLineUnreadCount();

        // Set the page change listener.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                showTab(position);
            }
        });

        // Set the fab click handler.
        ImageView fab = (ImageView) findViewById(R.id.fab_id);
        fab.setOnClickListener(this);
        Intent intent = getIntent();

        if (intent != null)
        {
            fromRegister = intent.getBooleanExtra(JeeOPlusConstants.FIRST_LOGIN, false);
        }

        // If first time login, check and create the storyline node (if required).
        if (!isInRestoreMode && fromRegister)
        {
            RewardsHelper.updateInviteDataAsync();
            // Register application launcher shortcuts.
            JeeOPlusHelper.registerShortcutLaunchers();
            PubSubStoryLineHelper.createStoryLineNodeAsync();
            // Subscribe to jeeoplus team node.
            PubSubJeeOPlusTeam pubSubJeeOPlusTeam = PubSubJeeOPlusTeam.getInstance();
            pubSubJeeOPlusTeam.subscribeAsync();
            // Subscribe to the story nodes.
            PubSubStoryHelper.autoSubscribeNodes();
        }

        // If walk through is active, no animation is required.
        if (JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY))
        {
            JeeOPlusAnimationState.getInstance().setNoAnimation(this);
        }
        else
        {
            // Set the incoming animation of the activity.
            JeeOPlusAnimationState.getInstance().setIncoming(this, fromRegister ? R.anim.anim_slide_in_right : R.anim.anim_fade_in);
        }
    }

    /**
     * Creates a new adapter on the activity's fragment manager, so any earlier fragment cache is
     * dropped, and then opens mSavedTabIndex.
     */
    private void initializeSectionsPagerAdapter()
    {
        // Set the sections adapter.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Set showTab to maintain state.
        showTab(mSavedTabIndex);
        // Start the new item animation.
        startNewItemAnimation();
    }

    private void restoreUIState(Bundle savedInstanceState)
    {
        // Restore the elements of the ui necessary for the app to run.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, createRestoreStateRunnable());
    }

    /**
     * Runs during a re-creation, after login. Order: drop leftover fragments, build the pager,
     * launch any chat or story queued in the meantime, resume the walk-through, reopen search
     * after layout, then mark the UI ready.
     */
    private Runnable createRestoreStateRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Send any pending crash reports.
                JeeOPlusApplication.sendPendingReports();

                // Remove any dangling fragments of this activity.
                if (!mRestoreFragmentTags.isEmpty())
                {
                    // Leftover fragments are removed, and the removal is executed at once, before
                    // the adapter is built. FragmentPagerAdapter reattaches a fragment it finds by
                    // its own tag without calling getItem, and such a fragment would be missing
                    // from getCachedItem.
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    for (String tag: mRestoreFragmentTags.values())
                    {
                        Fragment fragment = fm.findFragmentByTag(tag);

                        // Remove the fragment so that it's created anew and a new instance is set.
                        if (fragment != null)
                        {
                            ft.remove(fragment);
                        }
                    }

                    ft.commit();
                    fm.executePendingTransactions();
                }

                // Initialize after removing fragments.
                initializeSectionsPagerAdapter();

                // If pending any launch to chat or story activity, handle it now.
                if (mNotificationUserName != null && mNotificationDisplayName != null)
                {
                    // Queued by startChatActivity or startStoryActivity while this runnable was
                    // pending.
                    if (mNotificationIsStory)
                    {
                        // Launch story activity.
                        Intent newIntent = new Intent(MainScreenActivity.this, PubSubStoryActivity.class);
                        newIntent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, mNotificationUserName);
                        newIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, mNotificationDisplayName);
                        startActivity(newIntent);
                    }
                    else
                    {
                        // Launch chat activity.
                        Intent newIntent = new Intent(MainScreenActivity.this, ChatActivity.class);
                        newIntent.putExtra(JeeOPlusConstants.PARAM_TO, mNotificationUserName);
                        newIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, mNotificationDisplayName);
                        startActivityForResult(newIntent, JeeOPlusConstants.RESULT_CHAT_ACTIVITY);
                    }

                    // Cleared so the pending launch happens only once.
                    mNotificationUserName = null;
                    mNotificationDisplayName = null;
                    mNotificationIsStory = false;
                }

                if (JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY)
                        && mWalkThroughSubStepId != -2)
                {
                    // Set walk through.
                    setWalkThrough();
                }

                // Search is reopened only after the toolbar has laid out with the UI flag set. The
                // listener removes itself on that pass, so it runs once.
                if (mSearchText != null)
                {
                    // In saved instance state, search mode is true, wait until screen layout is complete.
                    final ViewTreeObserver observer = mActionBar.getViewTreeObserver();
                    // Since the view is shared with the other fragments, it's necessary to remove the listener.
                    final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            if (mIsUIInitialized)
                            {
                                final ViewTreeObserver vto = mActionBar.getViewTreeObserver();
                                JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);
                                // In search mode, toggle the search mode.
                                mCommonSearchActionBar.toggleSearch();
                                mCommonSearchActionBar.setSearchState(mSearchText);
                            }
                        }
                    };

                    observer.addOnGlobalLayoutListener(listener);
                }

                mIsUIInitialized = true;
            }
        };
    }

    /**
     * Returns null for indexes outside 0 to 3.
     */
    private CharSequence getTitle(int position)
    {
        CharSequence title = null;

        switch (position)
        {
            case TAB_STORYLINE:
                title = getString(R.string.title_activity_storyline);
                break;

            case TAB_CHAT:
                title = getString(R.string.chats);
                break;

            case TAB_CONTACTS:
                title = getString(R.string.contacts);
                break;

            case TAB_SERVICES:
                title = getString(R.string.services);
                break;

            default:
                // Ignore.
                break;
        }

        return title;
    }

    /**
     * Dims the previous tab's icon and hides its marker, then highlights the new icon, shows its
     * marker and sets the toolbar title. The new ids are kept in fields, so each change touches
     * only two tabs.
     */
    private void showTabFocus(int inx)
    {
        int newImageId = -1;
        int newFocusId = -1;

        switch (inx)
        {
            case TAB_STORYLINE:
                newImageId = R.id.storyline_id;
                newFocusId = R.id.focus_storyline_id;
                break;

            case TAB_CHAT:
                newImageId = R.id.chat_id;
                newFocusId = R.id.focus_chat_id;
                break;

            case TAB_CONTACTS:
                newImageId = R.id.contacts_id;
                newFocusId = R.id.focus_contacts_id;
                break;

            case TAB_SERVICES:
                newImageId = R.id.more_id;
                newFocusId = R.id.focus_more_id;
                break;

            default:
                // Ignore.
                break;
        }

        if (mPreviousTabImageId != -1)
        {
            ImageView imageView = (ImageView) findViewById(mPreviousTabImageId);
            imageView.setColorFilter(mInactiveTabColorFilter);
        }

        if (mPreviousTabFocusId != -1)
        {
            View focus = findViewById(mPreviousTabFocusId);
            focus.setVisibility(View.INVISIBLE);
        }

        mPreviousTabImageId = newImageId;
        ImageView imageView = (ImageView) findViewById(mPreviousTabImageId);
        imageView.clearColorFilter();
        mPreviousTabFocusId = newFocusId;
        // Set the title.
        mCommonSearchActionBar.setTitle(getTitle(inx));
        View focus = findViewById(mPreviousTabFocusId);
        focus.setVisibility(View.VISIBLE);
    }

    /**
     * If mRestoreStateRunnable is set, the chat target is queued in the notification fields for
     * the restore runnable. Otherwise a launch runnable runs now, or stays in
     * mRestoreStateRunnable while paused.
     */
    private void startChatActivity(final String userName, final String displayName)
    {
        if (mRestoreStateRunnable != null)
        {
            // Set the pending chat activity launch parameters.
            mNotificationUserName = userName;
            mNotificationDisplayName = displayName;
            mNotificationIsStory = false;
        }
        else
        {
            mRestoreStateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Launch chat activity.
                    Intent newIntent = new Intent(MainScreenActivity.this, ChatActivity.class);
                    newIntent.putExtra(JeeOPlusConstants.PARAM_TO, userName);
                    newIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, displayName);
                    // Started for a result so that onActivityResult can redraw the lists when the
                    // chat changes block state or preferences.
                    startActivityForResult(newIntent, JeeOPlusConstants.RESULT_CHAT_ACTIVITY);
                }
            };

            if (!mIsPaused)
            {
                runOnUiThread(mRestoreStateRunnable);
                mRestoreStateRunnable = null;
            }
        }
    }

    /**
     * Same queuing as startChatActivity, with mNotificationIsStory set so that the restore
     * runnable opens the story screen instead.
     */
    private void startStoryActivity(final String userName, final String displayName)
    {
        if (mRestoreStateRunnable != null)
        {
            // Set the pending story activity launch parameters.
            mNotificationUserName = userName;
            mNotificationDisplayName = displayName;
            mNotificationIsStory = true;
        }
        else
        {
            mRestoreStateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Launch story activity.
                    Intent newIntent = new Intent(MainScreenActivity.this, PubSubStoryActivity.class);
                    newIntent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, userName);
                    newIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, displayName);
                    startActivity(newIntent);
                }
            };

            if (!mIsPaused)
            {
                runOnUiThread(mRestoreStateRunnable);
                mRestoreStateRunnable = null;
            }
        }
    }

    /**
     * Lets the chat fragment open the trends screen. If that fragment does not exist, the date and
     * action are stored for ChatFragment.newInstance and the pager is built. If it exists, the
     * chat tab is shown and the fragment starts the trends screen directly.
     */
    private void initializeAndStartJeeOPlusTrendsActivity(final Intent notificationIntent)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                final String dateValue = notificationIntent.getStringExtra(JeeOPlusConstants.PARAM_DATE_VALUE);
                final boolean doAction = notificationIntent.getBooleanExtra(JeeOPlusConstants.PARAM_DO_ACTION, false);
                Fragment fragment = (mSectionsPagerAdapter == null) ? null : mSectionsPagerAdapter.getCachedItem(TAB_CHAT);

                if (fragment == null)
                {
                    // Send any pending crash reports.
                    JeeOPlusApplication.sendPendingReports();
                    // Store the additional data.
                    mJeeOPlusTrendsAutoStartDateValue = dateValue;
                    mJeeOPlusTrendsAutoDoAction = doAction;
                    initializeSectionsPagerAdapter();
                }
                else
                {
                    if (fragment instanceof ChatFragment)
                    {
                        showTab(TAB_CHAT);
                        ((ChatFragment)fragment).startJeeOPlusTrendsActivity(dateValue, doAction);
                    }
                }

                mIsUIInitialized = true;
            }
        };

        // Set up the ui and run the runnable.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, runnable);
    }

    /**
     * Login first, then build the pager and open the chat on top of it. The result comes back to
     * onActivityResult as RESULT_CHAT_ACTIVITY.
     */
    private void initializeAndStartChatActivity(final String userName, final String displayName)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Send any pending crash reports.
                JeeOPlusApplication.sendPendingReports();
                initializeSectionsPagerAdapter();
                // Launch chat activity.
                Intent newIntent = new Intent(MainScreenActivity.this, ChatActivity.class);
                newIntent.putExtra(JeeOPlusConstants.PARAM_TO, userName);
                newIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, displayName);
                startActivityForResult(newIntent, JeeOPlusConstants.RESULT_CHAT_ACTIVITY);
                mIsUIInitialized = true;
            }
        };

        // Set up the ui and run the runnable.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, runnable);
    }

    /**
     * Login first, then build the pager and open the story screen. No result is expected from it.
     */
    private void initializeAndStartStoryActivity(final String userName, final String displayName)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Send any pending crash reports.
                JeeOPlusApplication.sendPendingReports();
                initializeSectionsPagerAdapter();
                // Launch story activity.
                Intent newIntent = new Intent(MainScreenActivity.this, PubSubStoryActivity.class);
                newIntent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, userName);
                newIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, displayName);
                startActivity(newIntent);
                mIsUIInitialized = true;
            }
        };

        // Set up the ui and run the runnable.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, runnable);
    }

    /**
     * Login first, then build the pager and show the contact's profile, if the contact is in the
     * roster.
     */
    private void initializeAndStartContactProfileActivity(final String userName)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Send any pending crash reports.
                JeeOPlusApplication.sendPendingReports();
                initializeSectionsPagerAdapter();
                // Launch contact profile activity.
                startContactProfileActivity(userName);
                mIsUIInitialized = true;
            }
        };

        // Set up the ui and run the runnable.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, runnable);
    }

    /**
     * Login first, then build the pager and open shopping for a result. That result is handled
     * with the settings case.
     */
    private void initializeAndStartShoppingActivity()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Send any pending crash reports.
                JeeOPlusApplication.sendPendingReports();
                initializeSectionsPagerAdapter();
                // Launch shopping activity.
                Intent newIntent = new Intent(MainScreenActivity.this, ServiceShoppingActivity.class);
                startActivityForResult(newIntent, JeeOPlusConstants.RESULT_SHOPPING_ACTIVITY);
                mIsUIInitialized = true;
            }
        };

        // Set up the ui and run the runnable.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, runnable);
    }

    /**
     * Nothing happens when the user is not in the roster, which is an index of -1.
     */
    private void startContactProfileActivity(String userName)
    {
        // Get the index of the contact.
        int inx = JeeOPlusHelper.getRosterInfoIndex(userName);

        if (inx != -1)
        {
            JeeOPlusHelper.showRosterContactProfileWithVideo(this, inx);
        }
    }

    /**
     * The prompt is due when the stored next time is -2 or the current time has reached it. For
     * example, "remind me" with a 30-day interval stores now plus 30 days, so the prompt returns
     * on the first start after that.
     */
    private boolean isRateJeeOPlusRequired()
    {
        // Get current date and compare with the time value.
        Calendar c = Calendar.getInstance();
        long nextTime = JeeOPlusPreferences.getLong(JeeOPlusPreferences.RATE_JEEOPLUS_NEXT_TIMESTAMP);
        return (nextTime == -2L) || c.getTimeInMillis() >= nextTime;
    }

    private void showRateJeeOPlusDialog()
    {
        // Get the icon of the app.
        Drawable icon = CoreHelper.getProfileImageControlRounded(this, BitmapFactory.decodeResource(getResources(), R.drawable.jeeoplus), true);
        int imageSize = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(this);
        // Set the animation type.
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        // Set the icon.
        alertDialog.setIcon(icon, 0, imageSize, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(getResources().getColor(R.color.color_white));
        // Set the title and message of the dialog.
        alertDialog.setTitle(getString(R.string.rate_jeeoplus));
        // Set the message text.
        String message = getString(R.string.jeeoplus_rate_message);
        alertDialog.setMessage(message);
        // Set yes button
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.jeeoplus_rate_ok), true), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Agreeing sets the remind interval to 90 days and the next prompt to 90 days from
                // now, then opens the app's store page and moves on to the walk-through.
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.RATE_JEEOPLUS_TIMESTAMP_INTERVAL_DAYS, 90);
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, 90);
                JeeOPlusPreferences.setLong(JeeOPlusPreferences.RATE_JEEOPLUS_NEXT_TIMESTAMP, c.getTimeInMillis());
                dialog.dismiss();
                JeeOPlusHelper.launchPlayStoreWithJeeOPlus(MainScreenActivity.this);
                // Go to the next steps.
                showRateJeeOPlusDialogNextSteps();
            }
        });
        // Set no button
        alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.jeeoplus_remindme), true), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Calendar c = Calendar.getInstance();
                // "Remind me" reuses the stored interval and does not change it.
                c.add(Calendar.DAY_OF_YEAR, JeeOPlusPreferences.getInt(JeeOPlusPreferences.RATE_JEEOPLUS_TIMESTAMP_INTERVAL_DAYS));
                JeeOPlusPreferences.setLong(JeeOPlusPreferences.RATE_JEEOPLUS_NEXT_TIMESTAMP, c.getTimeInMillis());
                dialog.dismiss();
                // Go to the next steps.
                showRateJeeOPlusDialogNextSteps();
            }
        });

        // Outside taps do not dismiss the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        // Show the dialog.
        alertDialog.show();
    }

    /**
     * Waits for a layout pass of the pager that finds the UI flag set, then shows the walk-through
     * once. The listener removes itself, so later layouts do not repeat it.
     */
    private void setWalkThrough()
    {
        // Wait until layout complete.
        final ViewTreeObserver observer = mViewPager.getViewTreeObserver();
        // Since the view is shared with the other fragments, it's necessary to remove the listener.
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (mIsUIInitialized)
                {
                    final ViewTreeObserver vto = mViewPager.getViewTreeObserver();
                    JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);
                    // Show walk through.
                    showWalkThrough();
                }
            }
        };

        observer.addOnGlobalLayoutListener(listener);
    }

    /**
     * Starts from mWalkThroughSubStepId: -2 on a fresh start, or the saved sub-step after a
     * re-creation.
     */
    private void showWalkThrough()
    {
        if (JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY))
        {
            // If walk through is not shown for this screen.
            WalkThroughHelper.startWalkThrough(this, WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY, mWalkThroughSubStepId);
        }
    }

    /**
     * A new sheet is built for each request from the current tab's entries. Cancelling it does
     * nothing.
     */
    private void showBottomSheetDialog()
    {
        JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(this);
        dialog.create(this, createBottomSheetItems(), new JeeOPlusBottomSheetDialog.OnClickListener()
        {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem bottomSheetItem)
            {
                onBottomSheetItemSelected(bottomSheetItem);
            }

            @Override
            public void onBottomSheetCancel()
            {
            }
        });
    }

    /**
     * The contacts tab gets two extra entries at the top: a toggle showing the current contacts
     * filter, and refresh. Every tab then gets settings, profile and rate. For example, contacts
     * shows five entries and chat shows three.
     */
    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems()
    {
        List<BottomSheetAdapter.BottomSheetItem> bottomSheetItems = new ArrayList<BottomSheetAdapter.BottomSheetItem>();

        switch (getCurrentTabPosition())
        {
            case TAB_CONTACTS:
                boolean showJeeOPlusContacts = JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.SHOW_JEEOPLUS_CONTACTS);
                bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.jeeoplus, getString(R.string.action_show_jeeoplus_contacts),
                        OPTION_SHOW_CONNECT_CONTACTS, showJeeOPlusContacts, BottomSheetAdapter.STATE_NONE));
                // only contacts tab show refresh menu
                bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.refresh, getString(R.string.action_refresh_contacts),
                        OPTION_REFRESH_CONTACTS, false, BottomSheetAdapter.STATE_DEFAULT));
                break;

            case TAB_CHAT:
                break;

            case TAB_SERVICES:
                break;
        }

        // all tabs show settings and my profile and rate now menu
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.setting_white_24, getString(R.string.action_settings),
                OPTION_SETTINGS, false, BottomSheetAdapter.STATE_DEFAULT));
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.settings_account_white_24, getString(R.string.action_myprofile),
                OPTION_PROFILE, false, BottomSheetAdapter.STATE_DEFAULT));
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.settings_rate_white_24, getString(R.string.rate_jeeoplus),
                OPTION_RATE_CONNECT, false, BottomSheetAdapter.STATE_RECOMMENDED));
        return bottomSheetItems;
    }

    private void onBottomSheetItemSelected(BottomSheetAdapter.BottomSheetItem bottomSheetItem)
    {
        switch (bottomSheetItem.mId)
        {
            case OPTION_SHOW_CONNECT_CONTACTS:
                // Flips the stored flag, then refilters the contacts list if that fragment exists.
                JeeOPlusPreferences.setBoolean(JeeOPlusPreferences.SHOW_JEEOPLUS_CONTACTS,
                        !JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.SHOW_JEEOPLUS_CONTACTS));
                Fragment fragment = mSectionsPagerAdapter.getCachedItem(TAB_CONTACTS);

                if (fragment != null && fragment instanceof ContactsFragment)
                {
                    ((ContactsFragment)fragment).filterPhoneContacts();
                }

                break;

            case OPTION_REFRESH_CONTACTS:
                refreshContacts();
                break;

            case OPTION_SETTINGS:
                // Launch the settings activity.
                Intent newIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(newIntent, JeeOPlusConstants.RESULT_CODE_SETTINGS);
                break;

            case OPTION_PROFILE:
                newIntent = new Intent(this, MyProfileActivity.class);
                startActivityForResult(newIntent, JeeOPlusConstants.RESULT_MYPROFILE_ACTIVITY);
                break;

            case OPTION_RATE_CONNECT:
                JeeOPlusHelper.launchPlayStoreWithJeeOPlus(this);
                break;

            // Switches to chat, requests a full walk-through covering the main screen up to the
            // chat screen, and starts it with sub-step -2.
            case OPTION_HOW_IT_WORKS:
                // Restart the walk through from the chat tab.
                showTab(MainScreenActivity.TAB_CHAT);
                JeeOPlusApplication.getInstance().setFullWalkThroughRequired(true);
                JeeOPlusApplication.getInstance().setWalkThroughStepRange(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY, WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);
                WalkThroughHelper.startWalkThrough(this, WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY, (byte) -2);
                break;
        }
    }

    /**
     * Runs only on a real tab change. It closes the search view, shows the search control only on
     * chat and contacts, shows the tab strip, and shows the fab, with its animation, only on the
     * storyline tab.
     */
    private void updateTabControls(int currentTabIndex)
    {
        // Hide the search view.
        mCommonSearchActionBar.hideSearchView();
        // Make the search control visible only in chat & contacts tab.
        mCommonSearchActionBar.setSearchControlVisibility(currentTabIndex != TAB_STORYLINE && currentTabIndex != TAB_SERVICES);
        View layout = mActionBar.findViewById(R.id.mainscreen_toolbar_tab_layout_id);
        layout.setVisibility(View.VISIBLE);
        ImageView fab = (ImageView)findViewById(R.id.fab_id);

        if (currentTabIndex == TAB_STORYLINE)
        {
            fab.setVisibility(View.VISIBLE);
            AnimationHelper.startCenterAnimation(fab, this, true, null);
        }
        else
        {
            // Hide the fab.
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * True unless the number from getVersionNumber is larger than the local 36. For example, 37
     * returns false and the upgrade dialog appears, while 36 or less returns true.
     */
    private boolean hasLatestApplicationVersion()
    {
        int currentAppVersionNumber = 36;
        int latestAppVersionNumber = JeeOPlusApplication.getInstance().getVersionNumber();
        // If the latest version number is greater than the current,
        // a new version of the app is available.
        return !(latestAppVersionNumber > currentAppVersionNumber);
    }

    private void showLatestApplicationVersionUpgradeDialog()
    {
        // Get the icon of the app.
        Drawable icon = CoreHelper.getProfileImageControlRounded(this, BitmapFactory.decodeResource(getResources(), R.drawable.jeeoplus), true);
        int imageSize = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(this);
        // Set the animation type.
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        // Set the icon.
        alertDialog.setIcon(icon, 0, imageSize, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(getResources().getColor(R.color.jeeoplus_background_color));
        int hPadding = getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        alertDialog.setHorizViewPadding(hPadding);
        alertDialog.setMessageTextGravity(Gravity.LEFT);
        // Set the title and message of the dialog.
        alertDialog.setTitle(getString(R.string.upgrade_jeeoplus));
        // Set the message text.
        String message = JeeOPlusApplication.getInstance().getVersionDescription().replaceAll("<br>", "\n");
        alertDialog.setMessage(message, 10);
        // Set yes button
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.jeeoplus_version_upgrade_ok), true), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                JeeOPlusHelper.launchPlayStoreWithJeeOPlus(MainScreenActivity.this);
                // Go to the next steps.
                showVersionUpgradeDialogNextSteps();
            }
        });
        // Set no button
        alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.jeeoplus_remindme), true), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Go to the next steps.
                showVersionUpgradeDialogNextSteps();
            }
        });

        // Neither back nor an outside tap closes the dialog, so one of its two buttons continues
        // the prompt chain.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Show the dialog.
        alertDialog.show();
    }

    private void showRateJeeOPlusDialogNextSteps()
    {
        // Move to the next steps.
        showWalkThrough();
    }

    /**
     * After the upgrade prompt, the rate prompt follows if it is due; otherwise the walk-through
     * follows.
     */
    private void showVersionUpgradeDialogNextSteps()
    {
        // Move to the next steps.
        if (isRateJeeOPlusRequired())
        {
            showRateJeeOPlusDialog();
        }
        else
        {
            showWalkThrough();
        }
    }

    /**
     * Builds a bottom sheet showing a contact's image, GIF or profile video. With both a video and
     * an image, selectors appear and the video plays at once; with only one of them, the selectors
     * are hidden. The profile area dismisses the sheet and runs the runnable. The MediaPlayer
     * lives as long as the sheet.
     */
    private void showQuickProfileBottomSheetDialog(String displayName, Bitmap bitmap, final String imagePath, final String videoPath, Bitmap videoBitmap, final Runnable runnable)
    {
        CoreHelper.logMetrics(102, 0);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        final View viewDialog = getLayoutInflater().inflate(R.layout.view_profilemedia, null);

        if (JeeOPlusPreferences.isDarkTheme())
        {
            viewDialog.setBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
        }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        final SurfaceView surfaceView = (SurfaceView) viewDialog.findViewById(R.id.surface_view_id);
        final ImageView playView = (ImageView) viewDialog.findViewById(R.id.play_image_id);
        final ImageView imageView = (ImageView) viewDialog.findViewById(R.id.image_view_play_id);
        final GifImageView gifImageView = (GifImageView)viewDialog.findViewById(R.id.gif_view_play_id);
        // Draws the video surface above the window so its frames are not covered by the sheet.
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                // The player gets its display only once the surface exists.
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {

            }
        });

        // A tap on the preview replays the video when the video selector is shown, or when there
        // is a video but no image.
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                View ctl = viewDialog.findViewById(R.id.video_indicator_selector_id);

                if (videoBitmap != null && (ctl.getVisibility() == View.VISIBLE || bitmap == null))
                {
                    playVideo(surfaceView, playView, imageView, videoPath, mediaPlayer);
                }
            }
        });

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // reset returns the player to idle, so the next playVideo must set the source and
                // prepare again. Under the same condition as a tap, the still and the play icon
                // come back.
                mediaPlayer.reset();
                View ctl = viewDialog.findViewById(R.id.video_indicator_selector_id);

                if (videoBitmap != null && (ctl.getVisibility() == View.VISIBLE || bitmap == null))
                {
                    imageView.setVisibility(View.VISIBLE);
                    gifImageView.setVisibility(View.INVISIBLE);
                    playView.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.INVISIBLE);
                }
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra)
            {
                // Video starts rendering the first frame.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                {
                    imageView.setVisibility(View.INVISIBLE);
                    gifImageView.setVisibility(View.INVISIBLE);
                    playView.setVisibility(View.INVISIBLE);
                }

                return false;
            }
        });

        TextView ctl = (TextView) viewDialog.findViewById(R.id.user_displayname_id);
        ctl.setTextColor(getResources().getColor(R.color.color_white));
        ctl.setText(displayName);

        // The video is shown first when it exists; the image is shown first only when there is no
        // video.
        if (videoBitmap != null)
        {
            toggleProfileMediaControl(viewDialog, surfaceView, playView, imageView, gifImageView, videoBitmap, null, mediaPlayer, true, imagePath);
        }
        else if (bitmap != null)
        {
            toggleProfileMediaControl(viewDialog, surfaceView, playView, imageView, gifImageView, null, bitmap, mediaPlayer, false, imagePath);
        }

        // With both media, the three indicator layouts share the width in a 0.34 / 0.32 / 0.34
        // split and the video selector is marked. Otherwise the profile area takes the whole row
        // and the image and video layouts are invisible.
        if (videoBitmap != null && bitmap != null)
        {
            // It's necessary to show all 3 options in the layout.
            setSelectorsVisibility(viewDialog, false, false, true);
            setWeight(viewDialog);
            setLayoutIndicatorState(viewDialog, true);
        }
        else
        {
            setSelectorsVisibility(viewDialog, false, false, false);
            resetWeight(viewDialog);
            setLayoutIndicatorState(viewDialog, false);
        }

        View indicatorCtl = viewDialog.findViewById(R.id.profile_indicator_layout_id);
        // The profile area closes the sheet, clears every selector and then runs the caller's
        // runnable, if one was given.
        indicatorCtl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset the controls and hide the dialog.
                dialog.dismiss();
                setSelectorsVisibility(viewDialog, false, false, false);

                if (runnable != null)
                {
                    runnable.run();
                }
            }
        });

        indicatorCtl = viewDialog.findViewById(R.id.image_indicator_layout_id);
        indicatorCtl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleProfileMediaControl(viewDialog, surfaceView, playView, imageView, gifImageView, videoBitmap, bitmap, mediaPlayer, false, imagePath);
            }
        });

        indicatorCtl = viewDialog.findViewById(R.id.video_indicator_layout_id);
        indicatorCtl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleProfileMediaControl(viewDialog, surfaceView, playView, imageView, gifImageView, videoBitmap, bitmap, mediaPlayer, true, imagePath);
            }
        });

        // The image and GIF views are squares of the stored activity width, and the peek height
        // adds the 48dp indicator row. For example, a 1080 px width with a 144 px row peeks at
        // 1224 px.
        int imageSize = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
        int indicatorHeight = getResources().getDimensionPixelSize(R.dimen.dp_48);
        CoreHelper.setSize(imageView, imageSize, imageSize);
        CoreHelper.setSize(gifImageView, imageSize, imageSize);
        // Set the content.
        dialog.setContentView(viewDialog);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(4);
        // Set the peek height of the bottom sheet dialog.
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) viewDialog.getParent());
        mBehavior.setPeekHeight(imageSize + indicatorHeight);
        // Add dismiss listener to cleanup.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Playback is reset before release. After release the player cannot be used again,
                // so this sheet plays nothing more.
                if (mediaPlayer.isPlaying())
                {
                    mediaPlayer.reset();
                }

                mediaPlayer.release();
            }
        });

        // Show the dialog.
        dialog.show();

        // Autoplay starts only after the sheet is shown.
        if (videoBitmap != null)
        {
            // Autostart and show the video.
            playVideo(surfaceView, playView, imageView, videoPath, mediaPlayer);
        }
    }

    /**
     * Shows the surface, then resets the player and prepares it synchronously from the path before
     * starting. The still and the play icon are hidden only when start has been reached.
     */
    private void playVideo(SurfaceView surfaceView, ImageView playView, ImageView imageView, String videoPath, MediaPlayer mediaPlayer)
    {
        try
        {
            surfaceView.setVisibility(View.VISIBLE);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Hide the image and play icon.
            imageView.setVisibility(View.INVISIBLE);
            playView.setVisibility(View.INVISIBLE);
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Switches the sheet between video and image. The preview shows the video still cropped or the
     * image fitted, a GIF path plays in the GIF view instead, the surface is hidden, the matching
     * selector is marked and any playback is reset.
     */
    private void toggleProfileMediaControl(View viewDialog, SurfaceView surfaceView, ImageView playView, ImageView imageView, GifImageView gifImageView,
                                           Bitmap videoBitmap, Bitmap bitmap, MediaPlayer mediaPlayer, boolean videoSelected, String imagePath)
    {
        boolean isGifImage = JeeOPlusHelper.isGifImage(imagePath);
        // Set the visibility of the controls.
        playView.setVisibility(videoSelected ? View.VISIBLE : View.INVISIBLE);
        imageView.setVisibility(videoSelected ? View.VISIBLE : isGifImage ? View.INVISIBLE : View.VISIBLE);
        surfaceView.setVisibility(View.INVISIBLE);
        gifImageView.setVisibility((!videoSelected && isGifImage) ? View.VISIBLE : View.INVISIBLE);

        if (!videoSelected && isGifImage)
        {
            JeeOPlusHelper.playGif(gifImageView, imageView, imagePath);
        }
        else
        {
            imageView.setScaleType(videoSelected ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(!videoSelected ? bitmap : videoBitmap);
        }

        setSelectorsVisibility(viewDialog, !videoSelected, false, videoSelected);

        if (mediaPlayer.isPlaying())
        {
            mediaPlayer.reset();
        }
    }

    /**
     * The selectors use GONE, so a hidden selector takes no space.
     */
    private void setSelectorsVisibility(View viewDialog, boolean showImageIndicator, boolean showProfileIndicator, boolean showVideoIndicator)
    {
        View ctl = viewDialog.findViewById(R.id.image_indicator_selector_id);
        ctl.setVisibility(showImageIndicator ? View.VISIBLE : View.GONE);
        ctl = viewDialog.findViewById(R.id.profile_indicator_selector_id);
        ctl.setVisibility(showProfileIndicator ? View.VISIBLE : View.GONE);
        ctl = viewDialog.findViewById(R.id.video_indicator_selector_id);
        ctl.setVisibility(showVideoIndicator ? View.VISIBLE : View.GONE);
    }

    /**
     * The layouts use INVISIBLE, so a hidden layout keeps its place in the row.
     */
    private void setLayoutIndicatorState(View viewDialog, boolean visible)
    {
        View ctl = viewDialog.findViewById(R.id.image_indicator_layout_id);
        ctl.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        ctl = viewDialog.findViewById(R.id.video_indicator_layout_id);
        ctl.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        ctl = viewDialog.findViewById(R.id.profile_indicator_selector_id);
        // For all cases, this should not be visible.
        ctl.setVisibility(View.GONE);
    }

    /**
     * The weights add up to 1.0, giving each of the three areas about a third of the row.
     */
    private void setWeight(View viewDialog)
    {
        CoreHelper.setWeight(viewDialog.findViewById(R.id.image_indicator_layout_id), 0.34F);
        CoreHelper.setWeight(viewDialog.findViewById(R.id.profile_indicator_layout_id), 0.32F);
        CoreHelper.setWeight(viewDialog.findViewById(R.id.video_indicator_layout_id), 0.34F);
    }

    /**
     * The profile area takes the whole row and the other two get no width.
     */
    private void resetWeight(View viewDialog)
    {
        CoreHelper.setWeight(viewDialog.findViewById(R.id.image_indicator_layout_id), 0);
        CoreHelper.setWeight(viewDialog.findViewById(R.id.profile_indicator_layout_id), 1);
        CoreHelper.setWeight(viewDialog.findViewById(R.id.video_indicator_layout_id), 0);
    }

    /**
     * The delegate is reset once, then nulled so that later calls from onBackPressed or onDestroy
     * skip it.
     */
    private void clearImageLoader()
    {
        if (mJeeOPlusImageLoaderDelegate != null)
        {
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }

    /**
     * Creates each tab fragment on first request and keeps it in a map by position. getCachedItem
     * reads the map without creating anything, so callers get null for a tab that has not been
     * built yet.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        private HashMap<Integer, Fragment> mFragmentHashMap = new HashMap<Integer, Fragment>();

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = mFragmentHashMap.get(position);

            if (fragment == null)
            {
                switch (position)
                {
                    case TAB_STORYLINE:
                        fragment = PubSubStoryLineFragment.newInstance(position);
                        break;

                    case TAB_CHAT:
                        // Trends data is used once: the first chat fragment receives it and the
                        // fields are cleared.
                        fragment = ChatFragment.newInstance(position, mJeeOPlusTrendsAutoStartDateValue, mJeeOPlusTrendsAutoDoAction);
                        // Reset automatic trends processing data.
                        mJeeOPlusTrendsAutoStartDateValue = null;
                        mJeeOPlusTrendsAutoDoAction = false;
                        break;

                    case TAB_CONTACTS:
                        fragment = ContactsFragment.newInstance(position);
                        break;

                    case TAB_SERVICES:
                        fragment = ServicesFragment.newInstance(position);
                        break;
                }

                mFragmentHashMap.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            // Show MAX_TABS total pages.
            return MAX_TABS;
        }

        // Returns the page title for the top indicator.
        @Override
        public CharSequence getPageTitle(int position)
        {
            return MainScreenActivity.this.getTitle(position);
        }

        // Get cached fragment item from position.
        public Fragment getCachedItem(int position)
        {
            return mFragmentHashMap.get(position);
        }

        /**
         * Gives the bundle key for a tab, matching the keys that restoreState reads, or null
         * outside 0 to 3.
         */
        public String getTag(int position)
        {
            String tag = null;

            switch (position)
            {
                case TAB_STORYLINE:
                    tag = KEY_STORYLINE_TAG;
                    break;

                case TAB_CHAT:
                    tag = KEY_CHAT_TAG;
                    break;

                case TAB_CONTACTS:
                    tag = KEY_CONTACTS_TAG;
                    break;

                case TAB_SERVICES:
                    tag = KEY_SERVICES_TAG;
                    break;
            }

            return tag;
        }
    }

    /**
     * A shopping shortcut opens shopping after login. A story shortcut opens the story only for a
     * valid story user and otherwise just restores the main screen. A storyline shortcut opens
     * that tab. Other ids do nothing.
     */
    private void launchShortcut(byte shortcutId, final String to, final String displayName)
    {
        switch (shortcutId)
        {
            case JeeOPlusConstants.SHORTCUT_SHOPPING:
                initializeAndStartShoppingActivity();
                break;

            case JeeOPlusConstants.SHORTCUT_STORY:
                if (to != null && !to.isEmpty() && displayName != null && !displayName.isEmpty() && PubSubStoryHelper.isPubSubStoryUser(to))
                {
                    initializeAndStartStoryActivity(to, displayName);
                }
                else
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Send any pending crash reports.
                            JeeOPlusApplication.sendPendingReports();
                            // Just restore the ui.
                            initializeSectionsPagerAdapter();
                            mIsUIInitialized = true;
                        }
                    };

                    // Set up the ui and run the runnable.
                    JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, runnable);
                }

                break;

            case JeeOPlusConstants.SHORTCUT_STORYLINE:
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Send any pending crash reports.
                        JeeOPlusApplication.sendPendingReports();
                        // Launch storyline.
                        mSavedTabIndex = TAB_STORYLINE;
                        initializeSectionsPagerAdapter();
                        mIsUIInitialized = true;
                    }
                };

                // Set up the ui and run the runnable.
                JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, runnable);
                break;

            default:
                // Ignore for now.
                break;
        }
    }

    /**
     * Starts the new-item marker for more services on the toolbar, keyed by its preference.
     */
    private void startNewItemAnimation()
    {
        // Start the new item animation.
        JeeOPlusHelper.startNewItemAnimation(findViewById(R.id.mainscreen_toolbar_layout_id), JeeOPlusPreferences.NEWITEM_ANIMATION_MORE_SERVICES);
    }

    /**
     * Does nothing during the main-screen walk-through, or while the story new-item counter is not
     * HIDE_NEWITEM_ANIMATION.
     */
    void stopNewItemAnimation()
    {
        if (!JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY))
        {
            int animationStoryCount = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NEWITEM_ANIMATION_STORY);

            // Stop only when no story animation is pending.
            if (animationStoryCount == JeeOPlusPreferences.HIDE_NEWITEM_ANIMATION)
            {
                JeeOPlusHelper.stopNewItemAnimation(findViewById(R.id.mainscreen_toolbar_layout_id), JeeOPlusPreferences.NEWITEM_ANIMATION_MORE_SERVICES);
            }
        }
    }

    /**
     * Counts unread storyline items off the UI thread and passes the count to the badge on the UI
     * thread.
     */
    private class StoryLineUnreadCountAsyncTask extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Gives 0 when no storyline instance exists, which hides the badge.
            return PubSubStoryLine.hasInstance() ? PubSubStoryLine.getInstance().getPubSubStoryLineDB().getUnreadCount() : 0;
        }

        @Override
        protected void onPostExecute(Integer unreadCount)
        {
            if (unreadCount != null)
            {
                // Skipped when the activity's UI is destroyed or the activity is finishing, since
                // the toolbar views may no longer be in use.
                if (!MainScreenActivity.this.isUIDestroyed() && !MainScreenActivity.this.isFinishing())
                {
                    updateStoryLineUnreadCount(unreadCount);
                }
            }
        }
    }
}
