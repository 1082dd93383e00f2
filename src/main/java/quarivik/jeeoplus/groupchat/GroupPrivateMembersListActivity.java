/*
 * Shows the members of a private group chat as a searchable list and offers profile, call and
 * message actions for each one. On first start the group id and member JIDs come from the
 * launching intent; after recreation they come from the saved state. setControls shows a wait
 * status and starts a worker thread that fills mDataList in a fixed order: the admin if the store
 * knows them, then the current user built from their own profile, then each other selected member
 * the store knows. The worker then attaches the adapter on the UI thread. Search results go into
 * mFilteredList, and getDataItem and getItemCount read that list in place of mDataList while it is
 * non-empty.
 */
package quarivik.jeeoplus.groupchat;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionCallState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.listener.JeeOPlusGroupSubjectUpdatedListener;
import quarivik.jeeoplus.search.CommonSearchActionBar;
import quarivik.jeeoplus.search.SearchFilterProvider;
import quarivik.jeeoplus.search.SearchResultListener;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupPrivateMembersListActivity extends JeeOPlusPermissionActivity  implements SearchResultListener, SearchFilterProvider, PermissionCallState
{
    /**
     * Bottom sheet item ids. They are passed as BottomSheetItem ids and matched in
     * onBottomSheetItemSelected, so they must stay distinct.
     */
    private static final byte OPTION_VIEW_PROFILE = 1;
    private static final byte OPTION_CALL = 2;
    private static final byte OPTION_MESSAGE = 3;

    /**
     * How many full screens of pixels the image loader cache is sized for.
     */
    private static final int MAX_SCREEN_TO_CACHE = 3;

    /**
     * Group id, read from the "username" extra or from saved state; getGroupChat and the worker
     * look up the MultiUserChat with it.
     */
    private String mGroupUserId;
    /**
     * Admin's bare JID, set by the worker thread; onBindViewHolder compares each row's mUserName
     * to it to show the admin label.
     */
    private String mAdminJid;


    /**
     * Pixel size applied to the wait spinner in setControls.
     */
    private int mStatusProgressSize;
    private RecyclerView mDataListCtl;
    private TextView mSearchStatusTextCtl;

    private View mStatusCtl;
    private ProgressBar mStatusProgressCtl;
    private TextView mStatusTextCtl;

    /**
     * Current user's presence mode, captured by the worker; it picks the placeholder image for the
     * self row when there is no profile image.
     */
    private Presence.Mode mPresenceMode;

    /**
     * Member JIDs from the caller. The list may contain the current user and the admin; the worker
     * skips both when adding the other members.
     */
    private ArrayList<String> mSelectedMembersList;
    /**
     * Rows in display order: admin, then self, then the other members. The worker thread appends
     * to it, and the UI thread reads it once the adapter is set.
     */
    private ArrayList<JeeOPlusUserData.UserData> mDataList;
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;
    /**
     * Held by updateDataListThreadHandler while it builds mDataList.
     */
    private ReentrantLock mLock = new ReentrantLock();

    private CommonSearchActionBar mCommonSearchActionBar = new CommonSearchActionBar();
    /**
     * Current search results. Null outside a search; readers use it only when non-empty and fall
     * back to mDataList otherwise.
     */
    private ArrayList<JeeOPlusUserData.UserData> mFilteredList;

    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();
    /**
     * Member the bottom sheet is open for. Set before the sheet's items are built and cleared on
     * selection or cancel.
     */
    private JeeOPlusUserData.UserData mChatInfoForMenuOption;


    public GroupPrivateMembersListActivity()
    {
        // Both lists start empty so hasData is false until the worker has loaded rows. onCreate
        // may replace mSelectedMembersList, and getStringArrayListExtra gives null if the extra is
        // absent; the worker's loop then throws and its catch shows the members error.
        mDataList = new ArrayList<>();
        mSelectedMembersList = new ArrayList<>();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        CoreHelper.logMetrics(154, 0);

        // The theme is set before super.onCreate and setContentView so it applies to the views
        // inflated below.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_group_private_members);
        
        // Image cache sized for a few full screens of 4-byte pixels
        DisplayMetrics displayMetrics = JeeOPlusHelper.getDisplayMetrics(JeeOPlusApplication.getInstance());
        // For a 1080 x 1920 display: 1080 * 1920 = 2,073,600 pixels, * 4 bytes = 8,294,400, * 3
        // screens = 24,883,200 bytes for the loader.
        int sizeToCache = (displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * MAX_SCREEN_TO_CACHE);
        mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, sizeToCache);

        // On recreation the ids come from the bundle and the controls are built by the restore
        // runnable. On a fresh start they come from the intent and the controls are built at once.
        if (savedInstanceState != null)
        {
            restoreUIState(savedInstanceState);
        }
        else
        {
            Intent intent = getIntent();
            mSelectedMembersList = intent.getStringArrayListExtra(JeeOPlusConstants.INTENT_SELECTED_MEMBERS);
            mGroupUserId = intent.getStringExtra("username");

            setControls();
        }

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed()
    {
        // While rows exist, the first back press only closes search mode. A later press clears any
        // search result before leaving.
        if (hasData() == true)
        {
            if (mCommonSearchActionBar.isInSearchMode() == true)
            {
                mCommonSearchActionBar.toggleSearch();
                return;
            }

            mCommonSearchActionBar.resetSearchResult();
        }

        // Unregisters this activity from the group subject listener that setControls registered it
        // with.
        JeeOPlusGroupSubjectUpdatedListener.getInstance().setGroupPrivateMembersListActivity(null);

        super.onBackPressed();
        
        finish();

        // The exit animation is set after finish so it applies to this transition.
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
        // The bitmap cache is released and dropped. The image calls in onBindViewHolder and
        // setControls use it, so no rows should be bound after this.
        mBitmapCache.release();
        mBitmapCache = null;

        JeeOPlusGroupSubjectUpdatedListener.getInstance().setGroupPrivateMembersListActivity(null);

        if (hasData() == true)
        {
            mCommonSearchActionBar.resetSearchResult();
        }

        super.onDestroy();
    }

    @Override
    public void onPermissionCallState(byte actionId, Object actionData)
    {
        // Reached from the permission flow that OPTION_CALL starts. actionData is the UserData
        // passed at the doActionWithPermission call, so the cast holds, and the call uses that
        // member's region and phone number.
        if (actionId == PermissionHelper.ACTION_CALL)
        {
            JeeOPlusUserData.UserData userInfo = (JeeOPlusUserData.UserData) actionData;
            JeeOPlusHelper.makeCall(this, userInfo.mRegion, userInfo.mPhoneNumber);
        }
    }

    @Override
    public void onSearchClicked()
    {
    }

    @Override
    public void searchText(String searchText)
    {
        // Delegates to the search bar and passes this activity, whose SearchFilterProvider methods
        // do the filtering.
        mCommonSearchActionBar.searchText(searchText, this);
    }

    @Override
    public void resetSearchResult()
    {
        // Shows the full list again: hides the no-results text, scrolls to the top and rebinds.
        // After resetSearchFilterData has nulled mFilteredList, the rows come from mDataList.
        if ((hasData() == true) && (hasData() == true))
        {
            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mDataListCtl.scrollToPosition(0);
            mDataListCtl.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setSearchFilterData(String searchText)
    {
        // Filtering runs on the calling thread. Each member matching isTextAvailable is copied in
        // order into a new list, so mFilteredList is never changed in place.
        if (hasData() == true)
        {
            final ArrayList<JeeOPlusUserData.UserData> filteredList = new ArrayList<>();
            JeeOPlusUserData.UserData contactInfo;
            for (int count = 0; count < mDataList.size(); count++)
            {
                contactInfo = mDataList.get(count);
                if (isTextAvailable(searchText, contactInfo) == true)
                {
                    filteredList.add(contactInfo);
                }
            }

            // Posting to the RecyclerView makes updateSearchResults run on the UI thread, where it
            // may touch views and the adapter.
            mDataListCtl.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateSearchResults(filteredList);
                }
            });
        }
    }

    @Override
    public void resetSearchFilterData()
    {
        // With the filter gone, getDataItem and getItemCount read mDataList again.
        mFilteredList = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The group id and member list are written before the base class saves its own state.
        saveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Looks the group chat up by mGroupUserId on every call; nothing is cached here.
     */
    public MultiUserChat getGroupChat()
    {
        return JeeOPlusConnection.getInstance().getGroupChat(mGroupUserId);
    }

    public void notifyGroupLeft(String group)
    {
    }

    public void notifyContactUpdated(JeeOPlusUserData.UserData userInfo)
    {
    }



    private void setControls()
    {
        // Shared UI setup, run either directly from onCreate or from the restore runnable. It ends
        // by starting the worker that loads the members.
        JeeOPlusHelper.addProfileImage(this, mBitmapCache);

        mCommonSearchActionBar.create(this, R.id.common_toolbar_id, R.string.group_members, false);

        mStatusProgressSize = getResources().getDimensionPixelSize(R.dimen.service_status_progress_size);

        mSearchStatusTextCtl = (TextView) findViewById(R.id.search_status_id);

        mDataListCtl = (RecyclerView) findViewById(R.id.listview_id);
        // The send action and its divider in this layout are hidden for this screen.
        final View viewCtl = findViewById(R.id.send_action_id);
        viewCtl.setVisibility(View.GONE);

        final View dividerViewCtl = findViewById(R.id.action_divider_id);
        dividerViewCtl.setVisibility(View.GONE);

        // From here the group subject listener refers to this activity. onBackPressed and
        // onDestroy clear it.
        JeeOPlusGroupSubjectUpdatedListener.getInstance().setGroupPrivateMembersListActivity(this);

        // The spinner is tinted with the theme's primary colour by multiplying it onto the
        // indeterminate drawable.
        int color = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));
        mStatusCtl = findViewById(R.id.service_statuslayout_id);
        mStatusProgressCtl = (ProgressBar) findViewById(R.id.service_statusprogress_id);
        mStatusProgressCtl.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mStatusTextCtl = (TextView) findViewById(R.id.service_statustext_id);
        
        // Dark themes use the colorDarker attribute for the status text.
        if (JeeOPlusPreferences.isDarkTheme() == true)
        {
            color = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorDarker));
            mStatusTextCtl.setTextColor(color);
        }
        
        // The list stays hidden and the wait status shows until the worker attaches the adapter or
        // reports an error.
        mDataListCtl.setVisibility(View.GONE);
        mStatusCtl.setVisibility(View.VISIBLE);
        CoreHelper.setSize(mStatusProgressCtl, mStatusProgressSize, mStatusProgressSize);
        mStatusTextCtl.setText(getString(R.string.status_please_wait));

        // Member lookup runs off the UI thread. The thread reference is not kept after start.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                updateDataListThreadHandler();
            }
        };

        thread.start();
        
        return;
    }
    
    /**
     * Runs on the worker thread. It builds mDataList and then hands every view change to the UI
     * thread through runOnUiThread or showErrorStatus. The lock is released in finally on every
     * path, including the early return and the catch.
     */
    private void updateDataListThreadHandler()
    {
        try
        {
            mLock.lock();

            MultiUserChat multiUserChat = JeeOPlusConnection.getInstance().getGroupChat(mGroupUserId);

            // The room's cached data gives the admin name. Without it the screen shows the room
            // info error and loads no members.
            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(multiUserChat.getRoom());
            if (userData == null)
            {
                showErrorStatus(getString(R.string.group_error_failed_to_get_room_info));
                return;
            }
            else
            {
                JeeOPlusConnection.getInstance();
                // The admin's bare JID is built from the admin name and the fixed DOMAIN. The same
                // form is used for self, so both compare equal to bare JIDs in
                // mSelectedMembersList.
                mAdminJid = JeeOPlusConnection.getBareJID(userData.mGroupAdminName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
            }

            // The admin is added first, so they are row 0 when the store knows them. If not, the
            // list starts with self.
            if (JeeOPlusUserData.getInstance().getUserData(mAdminJid, false) != null)
            {
                mDataList.add(JeeOPlusUserData.getInstance().getUserData(mAdminJid, false));
            }

            // The self row is built from the current user's profile and not from the user store,
            // so it is always present.
            UserDataForm selfDetails = CurrentUserData.getInstance().getUserData();
            String selfJid = JeeOPlusConnection.getBareJID(selfDetails.getUsername(), quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
            JeeOPlusUserData.UserData selfUserData = new JeeOPlusUserData.UserData();

            selfUserData.mUserName = selfJid;
            selfUserData.mDisplayName = selfDetails.getDisplayName();

            selfUserData.mStatusMessage = selfDetails.getStatusMessage();
            // Example: an empty status message falls back to the display phone number, so the self
            // row's second line shows that number.
            if ((selfUserData.mStatusMessage == null) || (selfUserData.mStatusMessage.isEmpty() == true))
            {
                selfUserData.mStatusMessage = selfDetails.getDisplayPhoneNumber();
            }

            selfUserData.mDisplayImage = selfDetails.getProfileImage();

            mDataList.add(selfUserData);

            mPresenceMode = selfDetails.getPresenceMode();

            JeeOPlusUserData.UserData userInfo;
            // Each JID equal to self or the admin is skipped because those rows were added above.
            // Members the store does not know are dropped, so the list can have fewer rows than
            // mSelectedMembersList.
            for (String jid : mSelectedMembersList)
            {
                // Self and the admin are skipped here because they were handled above. Members
                // unknown to the store are dropped.
                if ((jid.equals(selfJid) == false) && (jid.equals(mAdminJid) == false))
                {
                    userInfo = JeeOPlusUserData.getInstance().getUserData(jid, false);
                    if (userInfo != null)
                    {
                        mDataList.add(userInfo);
                    }
                }
            }

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The self row is always added before this runnable is posted, so on this path
                    // mDataList holds at least one row.
                    if (mDataList.isEmpty())
                    {
                        showErrorStatus(getString(R.string.group_error_failed_to_get_members));
                    }
                    else
                    {
                        mDataListCtl.setVisibility(View.VISIBLE);
                        mStatusCtl.setVisibility(View.GONE);

                        // The adapter is attached only here, so mDataListCtl.getAdapter() is null
                        // until this runs.
                        mDataListCtl.setLayoutManager(new LinearLayoutManager(GroupPrivateMembersListActivity.this, LinearLayoutManager.VERTICAL, false));
                        mDataListCtl.setAdapter(new DataAdapter());

                        mDataListCtl.getAdapter().notifyDataSetChanged();
                    }

                    // Set after the list or error is shown. The restore runnable also sets it
                    // after setControls returns, which is before this worker finishes.
                    mIsUIInitialized = true;
                }
            });
        }
        catch (Exception e)
        {
            // Any failure, such as a null group chat at the room lookup, ends in the generic
            // members error. Rows already appended stay in mDataList but are not shown.
            showErrorStatus(getString(R.string.group_error_failed_to_get_members));
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Callable from the worker thread because it hands the view changes to the UI thread. The
     * spinner's size is reset and the wait text is replaced by the message.
     */
    private void showErrorStatus(final String text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CoreHelper.resetSize(mStatusProgressCtl);
                mStatusTextCtl.setText(text);
            }
        });
    }

    private boolean isTextAvailable(String searchText, JeeOPlusUserData.UserData userInfo)
    {
        // A null member never matches. Otherwise the match rule is UserData.contains.
        return ((userInfo != null) ? userInfo.contains(searchText) : false);
    }

    /**
     * The call title reads the phone number from mChatInfoForMenuOption and not from chatInfo, so
     * that field must be set before this runs, as showBottomSheetDialog does.
     */
    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems(JeeOPlusUserData.UserData chatInfo)
    {
        ArrayList<BottomSheetAdapter.BottomSheetItem> bottomSheetItemList = new ArrayList<>();
        BottomSheetAdapter.BottomSheetItem bottomSheetItem;

        int drawableId = R.drawable.settings_account_white_24;
        String title = getString(R.string.viewcontactprofile);
        bottomSheetItem = new BottomSheetAdapter.BottomSheetItem(drawableId, title, OPTION_VIEW_PROFILE, false, BottomSheetAdapter.STATE_DEFAULT);
        bottomSheetItemList.add(bottomSheetItem);

        drawableId = R.drawable.phone_white;
        title = getString(R.string.makecall) + " " + mChatInfoForMenuOption.mDisplayPhoneNumber;
        bottomSheetItem = new BottomSheetAdapter.BottomSheetItem(drawableId, title, OPTION_CALL, false, BottomSheetAdapter.STATE_DEFAULT);
        bottomSheetItemList.add(bottomSheetItem);

        drawableId = R.drawable.chat_white;
        title = getString(R.string.action_message);
        bottomSheetItem = new BottomSheetAdapter.BottomSheetItem(drawableId, title, OPTION_MESSAGE, false, BottomSheetAdapter.STATE_DEFAULT);
        bottomSheetItemList.add(bottomSheetItem);

        return bottomSheetItemList;
    }

    private void showBottomSheetDialog(JeeOPlusUserData.UserData chatInfo)
    {
        // Assigned before create so that createBottomSheetItems and the click callback both see
        // this member.
        mChatInfoForMenuOption = chatInfo;
        JeeOPlusBottomSheetDialog bottomSheetDialog = new JeeOPlusBottomSheetDialog(this);
        bottomSheetDialog.create(this, createBottomSheetItems(chatInfo), new JeeOPlusBottomSheetDialog.OnClickListener()
        {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem bottomSheetItem)
            {
                // The member is read before the field is cleared, so the handler still gets it.
                onBottomSheetItemSelected(bottomSheetItem.mId, mChatInfoForMenuOption);
                mChatInfoForMenuOption = null;
            }

            @Override
            public void onBottomSheetCancel()
            {
                mChatInfoForMenuOption = null;
            }
        });
    }

    private void onBottomSheetItemSelected(byte id, JeeOPlusUserData.UserData chatInfo)
    {
        // Both indexes are computed for every option, though only the profile option uses them.
        int infoIndex = JeeOPlusHelper.getRosterInfoIndex(chatInfo.mUserName);
        int phoneInfoIndex = JeeOPlusHelper.getPhoneContactInfoIndex(chatInfo.mUserName);

        switch (id)
        {
            case OPTION_VIEW_PROFILE:
                JeeOPlusHelper.showProfile(this, chatInfo.mUserName, infoIndex, phoneInfoIndex);
                break;

            case OPTION_CALL:
                // The call waits for the permission result, and onPermissionCallState dials with
                // this member.
                super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_CALL, PermissionHelper.ACTION_CALL, chatInfo);
                break;

            case OPTION_MESSAGE:
                // Any open chat screen's message database is closed before the new chat is
                // started.
                ChatActivity chatActivity = JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatActivity();
                if (chatActivity != null)
                {
                    chatActivity.closeMessageDatabase();
                }

                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra(JeeOPlusConstants.PARAM_TO, chatInfo.mUserName);
                intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, chatInfo.mDisplayName);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing ChatActivity in the task has the
                // activities above it closed and receives the new intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    private void updateSearchResults(final ArrayList<JeeOPlusUserData.UserData> filteredList)
    {
        // Runs on the UI thread via the post in setSearchFilterData. An empty result leaves
        // hasFilteredData false, so the adapter would fall back to the full list; that list is
        // hidden and the no-results text is shown.
        mFilteredList = filteredList;
        if (hasFilteredData() == true)
        {
            mDataListCtl.getAdapter().notifyDataSetChanged();

            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mDataListCtl.scrollToPosition(0);
        }
        else
        {
            mSearchStatusTextCtl.setVisibility(View.VISIBLE);
            mDataListCtl.setVisibility(View.GONE);
        }
    }

    private boolean hasData()
    {
        return((mDataList != null) && (mDataList.isEmpty() == false));
    }

    private boolean hasFilteredData()
    {
        return((mFilteredList != null) && (mFilteredList.isEmpty() == false));
    }

    /**
     * Positions refer to mFilteredList while it is non-empty and to mDataList otherwise.
     * getItemCount follows the same rule, so positions and counts always come from the same list.
     */
    private JeeOPlusUserData.UserData getDataItem(int index)
    {
        return (hasFilteredData() ? mFilteredList.get(index) : mDataList.get(index));
    }

    /**
     * Binds member rows. The same instance handles clicks and long presses for every row, and
     * finds the row through the ViewHolder stored in the view's tag.
     */
    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnLongClickListener, View.OnClickListener
    {
        public DataAdapter()
        {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemLayoutView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.group_members_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            JeeOPlusUserData.UserData userInfo = getDataItem(position);

            // Only the row's parent layout gets the listeners. The child views are made
            // non-clickable so touches on them reach the parent, and each view is tagged with its
            // holder.
            setProperties(viewHolder.mParentLayoutCtl, viewHolder, true);
            setProperties(viewHolder.mNetworkImageCtl, viewHolder, false);
            setProperties(viewHolder.mDisplayNameCtl, viewHolder, false);
            setProperties(viewHolder.mStatusMessageCtl, viewHolder, false);
            setProperties(viewHolder.mItemIndicatorCtl, viewHolder, false);

            viewHolder.mDisplayNameCtl.setText(userInfo.mDisplayName);
            viewHolder.mStatusMessageCtl.setText(userInfo.mStatusMessage);

            // The self row is matched to the connection's bare JID without regard to case. Its
            // image comes from the local bitmap or a placeholder, never from a URL.
            if (userInfo.mUserName.equalsIgnoreCase(JeeOPlusConnection.getInstance().getBareJID()) == true)
            {
                viewHolder.mItemIndicatorCtl.setText(getString(R.string.self_user));

                viewHolder.mImageCtl.setVisibility(View.VISIBLE);
                viewHolder.mNetworkImageCtl.setVisibility(View.INVISIBLE);
                
                if (userInfo.mDisplayImage != null)
                {
                    // Animated GIF profiles are used only on Lollipop and later. Older versions
                    // show the rounded still image.
                    if ((userInfo.isDisplayGifImage() == true) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
                    {
                        CoreHelper.setProfileImageControlGifBackground(viewHolder.mImageCtl, userInfo.mDisplayImage);
                    }
                    else
                    {
                        viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(GroupPrivateMembersListActivity.this, userInfo.mDisplayImage));
                        JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
                    }
                }
                else
                {
                    // Outline clipping is turned off before the placeholder is set, since a
                    // recycled view may still have it enabled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        viewHolder.mImageCtl.setClipToOutline(false);
                    }
                    
                    JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, mPresenceMode);
                    CoreHelper.setProfileImageControlBackground(userInfo.mDisplayName, viewHolder.mImageCtl);
                }
            }
            else
            {
                // Passing null clears the label, so a recycled row that showed "admin" does not
                // keep the text.
                viewHolder.mItemIndicatorCtl.setText((userInfo.mUserName.equals(mAdminJid) == true) ? getString(R.string.admin_user) : null);
                
                // Image source order for other members: local bitmap, then the network URL, then a
                // placeholder. Each branch sets both image views' visibility because rows are
                // recycled.
                if (userInfo.mDisplayImage != null)
                {
                    viewHolder.mNetworkImageCtl.setVisibility(View.INVISIBLE);
                    viewHolder.mImageCtl.setVisibility(View.VISIBLE);

                    // Here a GIF is detected from the local file path, while the self row uses
                    // isDisplayGifImage.
                    if ((JeeOPlusHelper.isGifImage(userInfo.mDisplayImageLocalPath) == true) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
                    {
                        CoreHelper.setProfileImageControlGifBackground(viewHolder.mImageCtl, userInfo.mDisplayImage);
                    }
                    else
                    {
                        viewHolder.mImageCtl.setImageBitmap(userInfo.mDisplayImage);
                        CoreHelper.setProfileImageControlBackground(userInfo.mDisplayName, viewHolder.mImageCtl);
                    }
                    
                }
                else if ((userInfo.mDisplayImageUrl != null) && (userInfo.mDisplayImageUrl.isEmpty() == false))
                {
                    viewHolder.mNetworkImageCtl.setVisibility(View.VISIBLE);
                    viewHolder.mImageCtl.setVisibility(View.INVISIBLE);

                    // A grey default image shows until the URL loads through the shared image
                    // loader.
                    viewHolder.mNetworkImageCtl.setBackgroundDrawable(null);
                    viewHolder.mNetworkImageCtl.setDefaultImageResId(R.drawable.shopping_item_photo_grey);
                    viewHolder.mNetworkImageCtl.setImageUrl(userInfo.mDisplayImageUrl, mJeeOPlusImageLoaderDelegate.getImageLoader());
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        viewHolder.mImageCtl.setClipToOutline(false);
                    }

                    viewHolder.mNetworkImageCtl.setVisibility(View.INVISIBLE);
                    viewHolder.mImageCtl.setVisibility(View.VISIBLE);
                    // Placeholders default to available. Only favorites that have roster info take
                    // their roster presence mode.
                    Presence.Mode mode = Presence.Mode.available;
                    if (userInfo.mIsFavorite == true) 
                    {
                        RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(userInfo.mUserName);
                        if (rosterInfo != null)
                        {
                            mode = rosterInfo.mPresenceMode;
                        }
                        
                    }
                    JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, mode);
                    CoreHelper.setProfileImageControlBackground(userInfo.mDisplayName, viewHolder.mImageCtl);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // Example: a search matching 2 of 5 members gives 2 rows; an empty match or no search
            // gives 5.
            return ((hasFilteredData() == true) ? mFilteredList.size() : mDataList.size());
        }

        @Override
        public boolean onLongClick(View view)
        {
            boolean handled = false;
            // The tag is the ViewHolder stored by setProperties.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // A row being rebound has no position; the press is ignored.
            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return handled;
            }

            JeeOPlusUserData.UserData userInfo = getDataItem(viewHolder.getAdapterPosition());
            // The self row opens no sheet, and its long press returns false so it is not consumed.
            if (userInfo.mUserName.equalsIgnoreCase(JeeOPlusConnection.getInstance().getBareJID()) == false)
            {
                showBottomSheetDialog(userInfo);
                handled = true;
            }

            return handled;
        }

        @Override
        public void onClick(View view)
        {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // A row with no adapter position is ignored.
            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return;
            }

            JeeOPlusUserData.UserData userInfo = getDataItem(viewHolder.getAdapterPosition());
            // A tap on any row other than self opens the same sheet as a long press.
            if (userInfo.mUserName.equalsIgnoreCase(JeeOPlusConnection.getInstance().getBareJID()) == false)
            {
                showBottomSheetDialog(userInfo);
            }
        }

        /**
         * Rows whose enableListener is true get both listeners. Others are made non-clickable.
         * Every view gets the holder as its tag.
         */
        private void setProperties(View viewCtl, ViewHolder viewHolder, boolean enableListener)
        {
            if (enableListener == true)
            {
                viewCtl.setOnLongClickListener(this);
                viewCtl.setOnClickListener(this);
            }
            else
            {
                viewCtl.setClickable(false);
            }

            viewCtl.setTag(viewHolder);
        }

        private void resetProperties(View viewCtl)
        {
            viewCtl.setOnLongClickListener(null);
            viewCtl.setOnClickListener(null);
            viewCtl.setTag(null);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Row subviews, looked up once per inflated row from group_members_item.
         */
        private View mParentLayoutCtl;
        private NetworkImageView mNetworkImageCtl;
        private ImageView mImageCtl;
        private TextView mDisplayNameCtl;
        private TextView mStatusMessageCtl;
        private TextView mItemIndicatorCtl;
        private ImageView mItemSelectedCtl;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);

            mParentLayoutCtl = itemLayoutView.findViewById(R.id.contacts_panel_id);
            mNetworkImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.networklistimage_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mStatusMessageCtl = (TextView) itemLayoutView.findViewById(R.id.phonenumber_id);
            mItemIndicatorCtl = (TextView) itemLayoutView.findViewById(R.id.admin_text_id);
            mItemSelectedCtl = (ImageView) itemLayoutView.findViewById(R.id.item_selected_id);

            // Start state for a new row: selection mark hidden, label visible, network image
            // shown. onBindViewHolder sets the image visibility again for each row.
            mItemSelectedCtl.setVisibility(View.GONE);
            mItemIndicatorCtl.setVisibility(View.VISIBLE);
            
            mImageCtl.setVisibility(View.INVISIBLE);            
            mNetworkImageCtl.setVisibility(View.VISIBLE);
        }
    }

    private void saveInstanceState(Bundle outState)
    {
        // The keys must match the ones restoreUIState reads.
        outState.putStringArrayList("groupmembers", mSelectedMembersList);
        outState.putString("username", mGroupUserId);
    }

    private void restoreUIState(Bundle savedInstanceState)
    {
        // The member list and group id come back from the bundle before any controls exist.
        mSelectedMembersList = savedInstanceState.getStringArrayList("groupmembers");
        mGroupUserId = savedInstanceState.getString("username");

        Runnable restoreRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                setControls();
                mIsUIInitialized = true;
            }
        };

        // The restore runnable, which builds the controls, is handed to loginAndRestoreUI rather
        // than run here.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, true, restoreRunnable);
    }
}
