/*
 * Shows the chat list tab as a RecyclerView over mDataList, or over mFilteredList while a
 * non-empty search filter is set, and draws each row in setItemView. Connection, file transfer,
 * message event, roster, phone contact, group subject and pubsub components receive a reference to
 * this fragment and call its public update methods. Most of those methods post a RunnableCallback
 * to the view, so adapter changes and reordering run on the UI thread. A long press opens a bottom
 * sheet, and a touch on a row image arms a swipe action; both end in onBottomSheetItemSelected.
 * Row 0 is checked for the trends entry, and chats with new activity move to index 1.
 */
package quarivik.jeeoplus.mainscreen;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.JeeOPlusMessageEventManager;
import quarivik.jeeoplus.MessagePreview;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.contacts.AddFriendsActivity;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.EmotIconTextView;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.groupchat.GroupChatHelper;
import quarivik.jeeoplus.groupchat.GroupPrivateRegistrationActivity;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.listener.JeeOPlusFileTransferListener;
import quarivik.jeeoplus.listener.JeeOPlusGroupSubjectUpdatedListener;
import quarivik.jeeoplus.listener.JeeOPlusMessageEventNotificationListener;
import quarivik.jeeoplus.listener.JeeOPlusMessageListener;
import quarivik.jeeoplus.pubsubstory.PubSubStory;
import quarivik.jeeoplus.pubsubstory.PubSubStoryActivity;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubtrends.JeeOPlusTeamActivity;
import quarivik.jeeoplus.pubsubtrends.PubSubJeeOPlusTeam;
import quarivik.jeeoplus.search.SearchFilterProvider;
import quarivik.jeeoplus.search.SearchResultListener;
import quarivik.jeeoplus.ui.ItemSwipeHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Legacy android.app.Fragment that acts as its own message preview, tab change, search and
 * scroll-reset listener, and as the click listener for the empty-list help card.
 */
public class ChatFragment extends Fragment implements MessagePreview.MessagePreviewListener, MainScreenActivity.TabChangeListener, SearchResultListener, SearchFilterProvider, MainScreenActivity.UpdateScrollListPosition, View.OnClickListener
{
    /**
     * Selects which adapter update a posted RunnableCallback performs once it runs on the UI
     * thread.
     */
    private enum eAction
    {
        UPDATE_CHAT_INFO,
        UPDATE_CONTROLS,
        UPDATE_CHAT_INFO_FOR_USER
    }

    /**
     * Index in mDataList that is checked for the trends entry; the adapter row at this index is
     * also never swipeable.
     */
    private static final int JEEOPLUS_TEAM_INDEX = 0;
    /**
     * Chats with new activity are moved to index 1 rather than 0, so the entry at index 0 stays
     * first in the list.
     */
    private static final int MOST_RECENT_MESSAGE_POSITION = 1;
    private static final String ARG_TAB_NUMBER = "tab_number";
    /**
     * Option ids shared by bottom sheet items (item.mId) and the armed swipe action;
     * OPTION_INVALID means no swipe action is pending.
     */
    private static final byte OPTION_INVALID = 0;
    private static final byte OPTION_ADD_CONTACT = 1;
    private static final byte OPTION_VIEW_PROFILE = 2;
    private static final byte OPTION_DELETE_CHAT = 3;
    private static final byte OPTION_ADD_AS_FAVORITE = 4;
    private static final byte OPTION_VIEW_GROUP_PROFILE = 5;
    /**
     * The help card is shown only while the list holds fewer than four entries; for example, 3
     * entries show it and 4 hide it.
     */
    private static final int EMPTY_CHAT_STATUS_MESSAGE_VIEW_LIMIT = 4;

    /**
     * Stays -1 when no arguments are set; showMessagePreview compares it with the activity's
     * current tab position.
     */
    private int mTabNumber = -1;
    private int mLastMessageTextColor;
    private int mDisplayNameTextColor;
    private int mUnreadTextColor;
    private int mSelectionColor;
    private String mFromUserName;
    private JeeOPlusBitmapCache mBitmapCache;
    /**
     * Chat targeted by the open bottom sheet or by an armed swipe; cleared when the sheet is
     * dismissed or after a swipe commits.
     */
    private JeeOPlusChatListStore.ChatInfo mContactInfoForMenuOption;
    private RecyclerView mDataListCtl;
    /**
     * Search result list; the adapter reads from it only when it is non-null and non-empty, so an
     * empty filter behaves like no filter for row lookups.
     */
    private ArrayList<JeeOPlusChatListStore.ChatInfo> mFilteredList;
    private MessagePreview mMessagePreview;
    /**
     * Serializes reordering of mDataList between updateChatInfoAdapter and the view-less path of
     * updateChatInfoState.
     */
    private ReentrantLock mLock;
    /**
     * Swipe state written by the adapter's onTouch and read back lazily by the ItemSwipeHelper
     * callbacks.
     */
    private boolean mIsSwipeRequired;
    private String mSwipeText;
    private String mSwipeCommitText;
    private byte mSwipeAction;
    private int mSwipeBackgroundColor;
    private int mSwipeTextColor;
    private float mSwipeTextSize;
    /**
     * Chat entries in display order, taken from the store's startup cache on first setup and then
     * reordered and trimmed in place.
     */
    private ArrayList<JeeOPlusChatListStore.ChatInfo> mDataList;
    /**
     * Message waiting to be shown as a preview; setItemView shows it when it binds the row at
     * mMessagePreviewDataPosition, then clears it.
     */
    private JeeOPlusMessageStore.MessageDataBase mMessagePreviewData;
    /**
     * Adapter position of the pending preview; -1 when the moved chat no longer matches the filter
     * and -2 after a preview was shown, so no bind position matches.
     */
    private int mMessagePreviewDataPosition;
    /**
     * Row highlighted while the bottom sheet is open; its background is restored when the sheet is
     * dismissed.
     */
    private ViewHolder mSelectedViewHolder;
    private TextView mSearchStatusTextCtl;
    /**
     * setControls runs on every onViewCreated, and this flag limits bitmap loading, listener
     * registration and taking the startup list to the first run.
     */
    private boolean mIsFirstTimeInitialization;
    /**
     * Trends auto-start request from newInstance or the public startJeeOPlusTrendsActivity; it is
     * consumed and reset when the trends activity is launched.
     */
    private boolean mJeeOPlusTrendsAutoDoAction;
    private String mJeeOPlusTrendsAutoStartDateValue;
    /**
     * Unread count of the trends entry captured when its activity was launched; it is compared
     * again when that activity returns.
     */
    private int mCountJeeOPlusTrendsUnreadMessages;
    /**
     * Three states: null means not yet decided, true means the help card is shown, and false means
     * the user closed it, which keeps it hidden for this instance.
     */
    private Boolean mShowChatInfoMessage;

    /**
     * Lock and bitmap cache are created before any view exists, because listeners and setControls
     * use them.
     */
    public ChatFragment()
    {
        mLock = new ReentrantLock();
        mIsFirstTimeInitialization = true;
        mBitmapCache = new JeeOPlusBitmapCache();
    }

    /**
     * Only the tab number travels in the arguments Bundle; the trends date value and action flag
     * are stored directly on the new instance's fields.
     */
    public static ChatFragment newInstance(int tabNumber, String datevalue, boolean action)
    {
        ChatFragment fragment = new ChatFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TAB_NUMBER, tabNumber);
        fragment.setArguments(args);
        fragment.mJeeOPlusTrendsAutoStartDateValue = datevalue;
        fragment.mJeeOPlusTrendsAutoDoAction = action;

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Records the screen name with the application's crash tracking before the framework's own
        // onCreate runs.
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        super.onCreate(savedInstanceState);

        // Without arguments mTabNumber keeps -1.
        if (getArguments() != null)
            mTabNumber = getArguments().getInt(ARG_TAB_NUMBER);
    }

    /**
     * Any tab switch closes an open preview; returning to the chat tab re-evaluates the help card,
     * and switching to any other tab restores the unfiltered list view.
     */
    @Override
    public void onTabChanged(int oldPositon, int newPosition)
    {
        dismissMessagePreview();

        if (newPosition == MainScreenActivity.TAB_CHAT)
            setEmptyChatStatusMessage();
        else
            resetSearchResult();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A restored instance gets no view, so getView() stays null and the posting methods below
        // skip their work for it.
        if (savedInstanceState != null)
            return null;

        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        // Must run first: it resolves mDataListCtl and the data list before the registrations
        // below let listeners call back into this fragment.
        setControls();

        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();

        // Each connection listener keeps this fragment so that incoming messages, transfers and
        // delivery events can call its update methods.
        JeeOPlusMessageListener messageListener = conn.getJeeOPlusMessageListener();
        messageListener.setChatFragment(this);

        JeeOPlusFileTransferListener fileTransferListener = conn.getJeeOPlusFileTransferListener();
        fileTransferListener.setChatFragment(this);

        JeeOPlusMessageEventNotificationListener messageEventNotificationListener = conn.getJeeOPlusMessageEventNotificationListener();
        messageEventNotificationListener.setChatFragment(this);

        PubSubJeeOPlusTeam.getInstance().setChatFragment(this);

        PubSubStory.setChatFragment(this);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        // The preview popup is tied to the activity, so it is closed before the fragment leaves
        // it.
        dismissMessagePreview();
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        dismissMessagePreview();
        // The cache is released and set to null; setItemView reads it, so no row may be bound
        // after onDestroy.
        mBitmapCache.release();
        mBitmapCache = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Request codes come from activities launched with this fragment's startActivityForResult.
        switch (requestCode)
        {
            case JeeOPlusConstants.RESULT_CHAT_ACTIVITY:
                // Chat activity result: if the returned intent names a user, only that row is
                // redrawn; otherwise the whole list refreshes only when preferences changed. For
                // example, PARAM_TO set to a name redraws that row even when preferences also
                // changed, while no name and no preference change does nothing.
                boolean isUpdated = false;
                String userName = null;

                if (returnedIntent != null)
                {
                    userName = returnedIntent.getStringExtra(JeeOPlusConstants.PARAM_TO);
                    if (userName != null && !userName.isEmpty())
                        isUpdated = true;
                }

                if (JeeOPlusPreferences.isChanged())
                {
                    // The changed flag is cleared here so the next return does not refresh the
                    // list again.
                    JeeOPlusPreferences.setChanged(false);
                    isUpdated = true;
                }

                if (isUpdated)
                {
                    if (userName != null)
                        updateChatInfoAdapterForUser(userName);
                    else
                        invalidateView();
                }

                break;

            case JeeOPlusConstants.RESULT_JEEOPLUSTRENDS_ACTIVITY:
                // Trends result: the unread count is zeroed only if it still equals the count
                // captured at launch. For example, launched with 3 and still 3 gives 0, but if new
                // trends raised it to 5 the 5 is kept; the row is redrawn in both cases.
                if (hasData())
                {
                    JeeOPlusChatListStore.ChatInfo chatInfo = mDataList.get(JEEOPLUS_TEAM_INDEX);
                    if (JeeOPlusHelper.isJeeOPlusTrendsUser(chatInfo))
                    {
                        if (mCountJeeOPlusTrendsUnreadMessages == chatInfo.mCountUnreadMessages)
                            mCountJeeOPlusTrendsUnreadMessages = chatInfo.mCountUnreadMessages = 0;

                        invalidateView();
                    }
                }

                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.close_id:
            {
                // Hides the help card and records the choice so setEmptyChatStatusMessage keeps it
                // hidden.
                getView().findViewById(R.id.cardview_chatfragment_id).setVisibility(View.GONE);
                mShowChatInfoMessage = false;

                break;
            }

            case R.id.status_contact_image_id:
            case R.id.status_contact_text_id:
            {
                // With roster data the contacts tab is shown; without it there is no break, so
                // control falls through into the next case.
                if (IQRosterResult.getInstance().getRosterContacts().hasRosterData())
                {
                    MainScreenActivity.getInstance().showTab(MainScreenActivity.TAB_CONTACTS);
                    return;
                }
            }

            case R.id.status_new_group_image_id:
            case R.id.status_new_group_text_id:
            {
                // The shared block checks the id again: contact ids that reach it had no roster
                // data and open AddFriendsActivity through the main activity, so the result goes
                // there, while group ids open group registration.
                if (view.getId() == R.id.status_contact_image_id || view.getId() == R.id.status_contact_text_id)
                {
                    Intent intent = new Intent(MainScreenActivity.getInstance(), AddFriendsActivity.class);
                    intent.putExtra(JeeOPlusConstants.INTENT_SERVICE_ID, JeeOPlusConstants.SERVICE_ID_ADD_FRIENDS);
                    MainScreenActivity.getInstance().startActivityForResult(intent, JeeOPlusConstants.RESULT_ADDFRIENDS_ACTIVITY);

                }
                else
                {
                    Intent intent = new Intent(MainScreenActivity.getInstance(), GroupPrivateRegistrationActivity.class);
                    startActivity(intent);
                }

                break;
            }
        }
    }

    @Override
    public void onSearchClicked()
    {
        // A search click closes any open preview before the search bar takes over.
        dismissMessagePreview();
    }

    @Override
    public void onAnchored(MessagePreview messagePreview)
    {
    }

    @Override
    public boolean onDismissed(MessagePreview messagePreview)
    {
        // Only our own preview reference is cleared, so an older popup dismissing late cannot drop
        // a newer one; false is returned either way.
        if (mMessagePreview == messagePreview)
            mMessagePreview = null;

        return false;
    }

    @Override
    public void searchText(String searchText)
    {
        // Passes this fragment as the SearchFilterProvider, so filtering runs through
        // setSearchFilterData and resetSearchFilterData.
        MainScreenActivity.getInstance().getCommonSearchActionBar().searchText(searchText, this);
    }

    @Override
    public void resetSearchResult()
    {
        // Shows the full list again and scrolls it to the top; mFilteredList itself is cleared
        // separately by resetSearchFilterData.
        if (hasData())
        {
            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mDataListCtl.scrollToPosition(0);
            updateControls();
        }
    }

    @Override
    public void setSearchFilterData(String searchText)
    {
        // Builds the filter on the calling thread in mDataList order, then posts both the preview
        // dismissal and the list swap so they run on the UI thread. With no data nothing is posted
        // and the previous results stay.
        if (hasData())
        {
            postDismissMessagePreview();

            final ArrayList<JeeOPlusChatListStore.ChatInfo> filteredList = new ArrayList<>();
            for (JeeOPlusChatListStore.ChatInfo chatInfo : mDataList)
            {
                if (isTextAvailable(searchText, chatInfo))
                    filteredList.add(chatInfo);
            }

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
        // Only drops the reference; the adapter is not notified here, and the next refresh reads
        // mDataList again.
        mFilteredList = null;
    }

    @Override
    public void resetScrollPosition()
    {
        mDataListCtl.smoothScrollToPosition(0);
    }

    /**
     * Posts a single-row redraw for the user; does nothing while the fragment has no view.
     */
    public void setPresenceStatus(String userName)
    {
        View view = getView();
        if (view != null)
            view.post(new RunnableCallback(eAction.UPDATE_CHAT_INFO_FOR_USER, userName));
    }

    /**
     * Same single-row redraw as setPresenceStatus, posted to the view.
     */
    public void refreshChatInfoState(String userName)
    {
        View view = getView();
        if (view != null)
            view.post(new RunnableCallback(eAction.UPDATE_CHAT_INFO_FOR_USER, userName));
    }

    /**
     * With a view, the full update including the message preview is posted to the UI thread.
     * Without one, the list is reordered directly under the lock so it is correct when a view is
     * next created. For example, [trends, A, B, C] with a message from C becomes [trends, C, A,
     * B]. Names match case-insensitively, and an unknown user is inserted at index 1 only if the
     * store has an entry for it.
     */
    public void updateChatInfoState(String userName, JeeOPlusMessageStore.MessageDataBase messageData)
    {
        View view = getView();
        if (view != null)
        {
            view.post(new RunnableCallback(eAction.UPDATE_CHAT_INFO, userName, messageData));
        }
        else
        {
            try
            {
                mLock.lock();

                if (!hasData())
                    return;

                for (int pos = 0; pos < mDataList.size(); pos++)
                {
                    JeeOPlusChatListStore.ChatInfo chatInfo = mDataList.get(pos);
                    if (userName.equalsIgnoreCase(chatInfo.mUserName))
                    {
                        if (pos != MOST_RECENT_MESSAGE_POSITION)
                        {
                            mDataList.remove(chatInfo);
                            mDataList.add(MOST_RECENT_MESSAGE_POSITION, chatInfo);
                        }

                        return;
                    }
                }

                JeeOPlusChatListStore.ChatInfo chatInfo = JeeOPlusChatListStore.getInstance().getChatInfo(userName);
                if (chatInfo != null)
                    mDataList.add(MOST_RECENT_MESSAGE_POSITION, chatInfo);
            }
            finally
            {
                mLock.unlock();
            }
        }
    }

    /**
     * Posts a redraw of the user's row so its unread count and colors reflect the reset.
     */
    public void resetUnreadChatInfoMessages(String userName)
    {
        View view = getView();
        if (view != null)
            view.post(new RunnableCallback(eAction.UPDATE_CHAT_INFO_FOR_USER, userName));
    }

    /**
     * Posts a full adapter refresh and help card check; does nothing while there is no view.
     */
    public void invalidateView()
    {
        View view = getView();
        if (view != null)
            view.post(new RunnableCallback(eAction.UPDATE_CONTROLS));
    }

    public void notifyGroupLeft()
    {
        invalidateView();
    }

    /**
     * During a search only the filtered list is patched, so the shown results persist; otherwise
     * the whole list is redrawn.
     */
    public void notifyContactUpdated(JeeOPlusUserData.UserData userInfo)
    {
        if (MainScreenActivity.getInstance().getCommonSearchActionBar().isInSearchMode())
            editFilteredList(userInfo);
        else
            invalidateView();
    }

    public void pubsubJeeOPlusTeam(JeeOPlusChatListStore.ChatInfo pubsubChatInfo)
    {
        // Copies the unread count and last message into the row 0 entry only when that entry is
        // the trends user; an empty or null message falls back to the trends label.
        if (hasData())
        {
            JeeOPlusChatListStore.ChatInfo chatInfo = mDataList.get(JEEOPLUS_TEAM_INDEX);
            if (JeeOPlusHelper.isJeeOPlusTrendsUser(chatInfo))
            {
                chatInfo.mCountUnreadMessages = pubsubChatInfo.mCountUnreadMessages;
                chatInfo.mLastMessage = pubsubChatInfo.mLastMessage;
                if (chatInfo.mLastMessage == null || chatInfo.mLastMessage.isEmpty())
                    chatInfo.mLastMessage = getString(R.string.pubsub_jeeoplustrends);

                invalidateView();
            }
        }
    }

    public void pubsubUpdateStory(String userName)
    {
        // Passing null message data reorders the story to index 1 without a preview, because
        // setItemView shows one only when mMessagePreviewData is non-null.
        if (hasData())
            updateChatInfoState(userName, null);
    }

    public void startJeeOPlusTrendsActivity(String datevalue, boolean action)
    {
        // Stores the auto-start values and launches only if row 0 is the trends user; otherwise
        // the call is ignored and the stored values are left as they were.
        if (hasData())
        {
            JeeOPlusChatListStore.ChatInfo chatInfo = mDataList.get(JEEOPLUS_TEAM_INDEX);
            if (JeeOPlusHelper.isJeeOPlusTrendsUser(chatInfo))
            {
                mJeeOPlusTrendsAutoStartDateValue = datevalue;
                mJeeOPlusTrendsAutoDoAction = action;
                startJeeOPlusTrendsActivity(chatInfo);
            }
        }
    }

    private void setControls()
    {
        // Row colors are resolved once from theme attributes; on Lollipop and newer the selection
        // color also comes from the theme, and on older versions from a fixed color resource.
        mUnreadTextColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(MainScreenActivity.getInstance(), R.attr.colorUnreadMessageText));
        mDisplayNameTextColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(MainScreenActivity.getInstance(), R.attr.colorDisplayNameText));
        mLastMessageTextColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(MainScreenActivity.getInstance(), R.attr.colorDarker));
        mSelectionColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(MainScreenActivity.getInstance(), R.attr.colorThemeStart)) : getResources().getColor(R.color.chat_selection_color);
        mSearchStatusTextCtl = (TextView) getView().findViewById(R.id.search_status_id);

        mDataListCtl = (RecyclerView) getView().findViewById(R.id.listview_id);
        mDataListCtl.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Any scroll that leaves the idle state closes the preview, since the preview is
                // anchored to a row view that would move.
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    dismissMessagePreview();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
            }
        });
        // Registered with the context menu system, although long presses are handled by the
        // adapter's bottom sheet.
        registerForContextMenu(mDataListCtl);

        if (mIsFirstTimeInitialization)
        {
            mIsFirstTimeInitialization = false;

            // Preloads the profile, notification, trends and group icons into the cache;
            // setItemView later reads them by key.
            JeeOPlusHelper.addProfileImage(MainScreenActivity.getInstance(), mBitmapCache);
            JeeOPlusHelper.addNotificationIcons(MainScreenActivity.getInstance(), mBitmapCache);
            mBitmapCache.putVectorDrawable(getResources(), JeeOPlusConstants.IMAGE_JEEOPLUSTRENDS, R.drawable.jeeoplustrends_36);
            mBitmapCache.putVectorDrawable(getResources(), JeeOPlusConstants.IMAGE_GROUP_ITEM, R.drawable.contacts_grey);

            // Roster, phone contact and group subject sources keep this fragment for callbacks,
            // registered only once per instance.
            IQRosterResult.getInstance().getRosterContacts().setChatFragment(this);
            PhoneContactsController.getInstance().setChatFragment(this);
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setChatFragment(this);

            mDataList = JeeOPlusChatListStore.getInstance().getStartupChatInfoCache();

            // Start the jeeoplus trends activity if an auto start was requested.
            if (mJeeOPlusTrendsAutoStartDateValue != null)
            {
                // Auto-start needs more than one entry with the trends user at index 0; otherwise
                // the request stays stored until the next trends launch uses and resets it.
                if (mDataList.size() > 1)
                {
                    JeeOPlusChatListStore.ChatInfo chatInfo = mDataList.get(JEEOPLUS_TEAM_INDEX);
                    if (JeeOPlusHelper.isJeeOPlusTrendsUser(chatInfo))
                        startJeeOPlusTrendsActivity(chatInfo);
                }
            }
        }

        // A fresh layout manager and adapter are attached on every call because the RecyclerView
        // is new each time the view is created.
        mDataListCtl.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mDataListCtl.setAdapter(new DataAdapter());
        mDataListCtl.getAdapter().notifyDataSetChanged();

        setEmptyChatStatusMessage();

        setSwipeListener();

        // These defaults can be read after the listener is created, because the swipe callbacks
        // read the fields only when a swipe happens.
        mSwipeTextColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_TEXT_COLOR);
        mSwipeTextSize = getResources().getDimension(ItemSwipeHelper.DEFAULT_SWIPE_TEXT_SIZE);
        mSwipeCommitText = getResources().getString(ItemSwipeHelper.DEFAULT_COMMIT_TEXT);
    }

    private void setSwipeListener()
    {
        ItemSwipeHelper itemSwipeHelper = new ItemSwipeHelper();
        itemSwipeHelper.create(MainScreenActivity.getInstance(), mDataListCtl, ItemSwipeHelper.LEFT_TO_RIGHT_SWIPE, new ItemSwipeHelper.OnSwipeListener()
        {
            @Override
            public void onItemSwiped(int position)
            {
                // Commits the action armed by onTouch against mContactInfoForMenuOption, not
                // against the swiped position; OPTION_INVALID means nothing happens.
                if (mSwipeAction != OPTION_INVALID)
                {
                    onBottomSheetItemSelected(mSwipeAction, mContactInfoForMenuOption);
                    mContactInfoForMenuOption = null;
                }
            }

            @Override
            public boolean isSwipeRequired(int position)
            {
                // The row at index 0 is never swipeable; other rows only after onTouch armed an
                // action for them.
                return position != JEEOPLUS_TEAM_INDEX && ChatFragment.this.mIsSwipeRequired;
            }

            @Override
            public String getSwipeText()
            {
                return mSwipeText;
            }

            @Override
            public String getCommitText()
            {
                return mSwipeCommitText;
            }

            @Override
            public int getSwipeBackgroundColor()
            {
                return mSwipeBackgroundColor;
            }

            @Override
            public int getSwipeTextColor()
            {
                return mSwipeTextColor;
            }

            @Override
            public float getSwipeTextSize()
            {
                return mSwipeTextSize;
            }
        });
    }

    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems()
    {
        // Builds the bottom sheet for mContactInfoForMenuOption. Profile, add and favorite options
        // appear only when cached user data exists and the chat is not the connect app user. Add
        // contact needs the user unblocked and in neither roster nor phone contacts; favorite
        // needs the user unblocked and not in the roster. Delete is always last. For example, an
        // unblocked user known from phone contacts but not the roster gets profile, favorite and
        // delete.
        List<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
        boolean isGroup = JeeOPlusConnection.isGroupJID(mContactInfoForMenuOption.mUserName);
        boolean isStory = PubSubStoryHelper.isPubSubStoryUser(mContactInfoForMenuOption.mUserName);
        // Groups skip roster and phone lookups and use -1, the same value as "not found".
        int rosterIndex = isGroup ? -1 : JeeOPlusHelper.getRosterInfoIndex(mContactInfoForMenuOption.mUserName);
        int phoneIndex = isGroup ? -1 : JeeOPlusHelper.getPhoneContactInfoIndex(mContactInfoForMenuOption.mUserName);
        JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(mContactInfoForMenuOption.mUserName);
        boolean isConnectAppUser = isGroup ? false : JeeOPlusHelper.isConnectAppUser(mContactInfoForMenuOption.mUserName);

        boolean isBlocked = JeeOPlusContactList.isUserBlocked(mContactInfoForMenuOption.mUserName);
        if (userData != null && !isConnectAppUser)
        {
            if (isGroup)
            {
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.emptygroupprofileimage_24_white, getString(R.string.view_group_profile), OPTION_VIEW_GROUP_PROFILE, false, BottomSheetAdapter.STATE_DEFAULT));
            }
            else
            {
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.settings_account_white_24, getString(R.string.viewcontactprofile), OPTION_VIEW_PROFILE, false, BottomSheetAdapter.STATE_DEFAULT));
                if (!isBlocked && rosterIndex == -1 && phoneIndex == -1)
                    items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.add_contact_24, getString(R.string.add_contact), OPTION_ADD_CONTACT, false, BottomSheetAdapter.STATE_RECOMMENDED));

                if (!isBlocked && rosterIndex == -1)
                    items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.favorites_grey, getString(R.string.addcontacttofavorites), OPTION_ADD_AS_FAVORITE, false, BottomSheetAdapter.STATE_RECOMMENDED));
            }
        }

        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.delete_white_24, isStory ? getString(R.string.deletestory) : getString(R.string.deletechat), OPTION_DELETE_CHAT, false, BottomSheetAdapter.STATE_UNRECOMMENDED));
        return items;
    }

    private void showBottomSheetDialog(JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        // The trends entry gets no sheet. The chat is also attached to the dialog with setInfo,
        // and item clicks read it from there rather than from the shared field.
        if (!JeeOPlusHelper.isJeeOPlusTrendsUser(chatInfo))
        {
            mContactInfoForMenuOption = chatInfo;
            // Highlights the pressed row with the selection color until the dismiss listener
            // restores the normal background.
            if (mSelectedViewHolder != null)
                mSelectedViewHolder.mParentLayoutCtl.setBackgroundColor(mSelectionColor);

            final JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(getActivity());
            dialog.setInfo(mContactInfoForMenuOption);
            dialog.create(getActivity(), createBottomSheetItems(), new JeeOPlusBottomSheetDialog.OnClickListener()
            {
                @Override
                public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item)
                {
                    onBottomSheetItemSelected(item.mId, (JeeOPlusChatListStore.ChatInfo) dialog.getInfo());
                }

                @Override
                public void onBottomSheetCancel()
                {
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (mSelectedViewHolder != null)
                        mSelectedViewHolder.mParentLayoutCtl.setBackgroundResource(R.drawable.background_item_selection_rectangle);

                    // Clearing both fields on dismiss means the next swipe or long press starts
                    // without a stale target.
                    mContactInfoForMenuOption = null;
                    mSelectedViewHolder = null;
                }
            });
        }
    }

    private void onBottomSheetItemSelected(byte id, final JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        // Lookups happen before the switch because the profile and favorite branches need the
        // roster index, phone index and cached user data.
        final int rosterIndex = JeeOPlusHelper.getRosterInfoIndex(chatInfo.mUserName);
        final int phoneIndex = JeeOPlusHelper.getPhoneContactInfoIndex(chatInfo.mUserName);
        final JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(chatInfo.mUserName);

        // Disarms any swipe first, so an action chosen here cannot be triggered again by a later
        // swipe.
        mIsSwipeRequired = false;
        mSwipeAction = OPTION_INVALID;
        mSwipeText = null;
        switch (id)
        {
            case OPTION_ADD_CONTACT:
                // userData is non-null here on both paths that offer this option: the sheet lists
                // it only with cached data, and onTouch arms it only with cached data.
                addContactDataAsync(userData);
                break;

            case OPTION_VIEW_GROUP_PROFILE:
            case OPTION_VIEW_PROFILE:
                JeeOPlusHelper.showProfile(MainScreenActivity.getInstance(), chatInfo.mUserName, rosterIndex, phoneIndex);
                break;

            case OPTION_DELETE_CHAT:
            {
                String message = getString(R.string.delete_chat_confirmation);
                // The localized confirmation text uses '#' as the placeholder for the chat's
                // display name.
                message = message.replace("#", chatInfo.mDisplayName);

                JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(MainScreenActivity.getInstance());
                alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);

                DisplayImageInfo displayImageInfo = getDisplayImage(chatInfo);
                if (displayImageInfo.mDrawable != null)
                {
                    int iconPadding = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
                    // Uses the same avatar or tinted placeholder that getDisplayImage picks for
                    // the row.
                    alertDialog.setIcon(displayImageInfo.mDrawable, displayImageInfo.mColorFilter, iconPadding, ImageView.ScaleType.FIT_CENTER);
                }

                final boolean isStory = PubSubStoryHelper.isPubSubStoryUser(chatInfo.mUserName);
                // Story chats with a language set get the message localized for that language; all
                // others use the default locale.
                if (isStory && chatInfo.mLanguage != null)
                    alertDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(chatInfo.mLanguage, message, true));
                else
                    alertDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(message, true));

                alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(getString(isStory ? R.string.deletestory : R.string.delete), true), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();

                        // The chat row and stored entry are removed first, then story data or
                        // group data is removed locally depending on the kind of chat.
                        deleteChat(chatInfo);
                        if (isStory)
                            PubSubStoryHelper.removeStoryLocally(chatInfo.mUserName);
                        else if (JeeOPlusConnection.isGroupJID(chatInfo.mUserName))
                            deleteGroupLocallyIfRequired(chatInfo.mUserName);
                    }
                });

                alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.cancel), true), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                        // Cancelling rebinds every row.
                        mDataListCtl.getAdapter().notifyDataSetChanged();
                    }
                });

                alertDialog.show();
                break;
            }

            case OPTION_ADD_AS_FAVORITE:
                if (userData != null)
                {
                    // Adding a favorite needs cached user data and a live server connection. The
                    // network call runs on a new thread, and a failure snackbar is posted back
                    // only if the view still exists; when offline the snackbar is shown at once.
                    if (JeeOPlusConnection.isServerConnected())
                    {
                        Thread thread = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                boolean status = JeeOPlusHelper.addContactToFavorites(userData.mRegion, userData.mPhoneNumber, userData.mUserName);
                                if (!status)
                                {
                                    View view = getView();
                                    if (view != null)
                                    {
                                        view.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.fragment_layout_id, R.string.error_no_network_connection);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        thread.start();
                    }
                    else
                    {
                        JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.fragment_layout_id, R.string.error_no_network_connection);
                    }
                }

                break;
        }
    }

    private void deleteGroupLocallyIfRequired(String userName)
    {
        MultiUserChat groupChat = JeeOPlusConnection.getInstance().getGroupChat(userName);
        // Passes the room of the joined group chat, or null when the connection has no such group.
        GroupChatHelper.removeGroupLocally(groupChat != null ? groupChat.getRoom() : null);
    }

    private void updateChatInfoAdapter(String userName, JeeOPlusMessageStore.MessageDataBase messageData)
    {
        // Runs on the UI thread through RunnableCallback and under the lock. Preview data is
        // dropped while the activity is paused. Info messages only scroll to the chat's row
        // without reordering. An existing chat moves to index 1. An unknown chat is fetched from
        // the store and inserted at index 1.
        try
        {
            mLock.lock();

            if (!hasData())
                return;

            dismissMessagePreview();

            mFromUserName = userName;
            mMessagePreviewData = MainScreenActivity.getInstance().isPaused() ? null : messageData;

            // Index in mDataList regardless of any filter; filtered positions are derived from it
            // below.
            int position = getItemPosition(userName);
            if (mMessagePreviewData instanceof JeeOPlusMessageStore.JeeOPlusInfoMessageData)
            {
                // Maps the row into the filtered list. For example, with filter [B, D] and D at
                // mDataList index 4, the preview position becomes 1. If the chat is outside the
                // filter, nothing changes.
                if (hasFilteredData())
                {
                    if (position == -1)
                        return;

                    JeeOPlusChatListStore.ChatInfo chatInfo = mDataList.get(position);
                    position = mFilteredList.indexOf(chatInfo);
                    if (position == -1)
                        return;
                }

                mMessagePreviewDataPosition = position;
                mDataListCtl.getAdapter().notifyDataSetChanged();
                mDataListCtl.scrollToPosition(position);
                return;
            }
            else if (position != -1)
            {
                JeeOPlusChatListStore.ChatInfo chatInfo = mDataList.get(position);

                mDataList.remove(chatInfo);
                mDataList.add(MOST_RECENT_MESSAGE_POSITION, chatInfo);

                // While filtering, the chat is re-added at the top only if it still matches the
                // search text; its preview position becomes 0, or -1 so no row shows the preview.
                if (hasFilteredData())
                {
                    if (mFilteredList.contains(chatInfo))
                        mFilteredList.remove(chatInfo);

                    String searchText = MainScreenActivity.getInstance().getCommonSearchActionBar().getSearchText();
                    if (searchText != null && chatInfo.contains(searchText))
                    {
                        mFilteredList.add(0, chatInfo);
                        mMessagePreviewDataPosition = 0;
                    }
                    else
                    {
                        mMessagePreviewDataPosition = -1;
                    }
                }
                else
                {
                    mMessagePreviewDataPosition = MOST_RECENT_MESSAGE_POSITION;
                }

                mDataListCtl.getAdapter().notifyDataSetChanged();
                // Scrolls to the top so the moved chat and its preview are visible.
                mDataListCtl.scrollToPosition(0);
            }
            else
            {
                JeeOPlusChatListStore.ChatInfo chatInfo = JeeOPlusChatListStore.getInstance().getChatInfo(userName);
                if (chatInfo != null)
                {
                    mDataList.add(MOST_RECENT_MESSAGE_POSITION, chatInfo);
                    if (hasFilteredData())
                    {
                        String searchText = MainScreenActivity.getInstance().getCommonSearchActionBar().getSearchText();
                        if (searchText != null && chatInfo.contains(searchText))
                        {
                            mFilteredList.add(0, chatInfo);
                            mMessagePreviewDataPosition = 0;
                        }
                    }
                    else
                    {
                        mMessagePreviewDataPosition = MOST_RECENT_MESSAGE_POSITION;
                    }

                    mDataListCtl.getAdapter().notifyDataSetChanged();
                    mDataListCtl.scrollToPosition(0);
                }
            }

            // The entry count may have changed, so the help card is checked again.
            setEmptyChatStatusMessage();
        }
        finally
        {
            mLock.unlock();
        }
    }

    private void updateChatInfoAdapterForUser(String userName)
    {
        // Rebinds only the user's row if it is currently laid out, without notifying the adapter;
        // rows off screen get the new data when they are next bound.
        if (hasData())
        {
            int position = getItemPosition(userName);
            if (position != -1)
            {
                JeeOPlusChatListStore.ChatInfo chatInfo = mDataList.get(position);

                ViewHolder viewHolder = getItemViewHolder(position, chatInfo);
                if (viewHolder != null)
                {
                    if (hasFilteredData())
                        position = mFilteredList.indexOf(chatInfo);

                    setItemView(viewHolder, chatInfo, position);
                }
            }
        }
    }

    private int getItemPosition(String userName)
    {
        // Linear, case-insensitive search over mDataList; returns the unfiltered index or -1.
        int pos;
        for (pos = 0; pos < mDataList.size(); pos++)
        {
            if (mDataList.get(pos).mUserName.equalsIgnoreCase(userName))
                return pos;
        }

        return -1;
    }

    private ViewHolder getItemViewHolder(int position, JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        // While filtering, the mDataList position is replaced by the chat's index in the filtered
        // list, because that is the adapter position.
        if (hasFilteredData())
        {
            position = mFilteredList.indexOf(chatInfo);
            if (position == -1)
                return null;
        }

        // Returns null when the row is not laid out, for example when it is scrolled off screen.
        return (ViewHolder) mDataListCtl.findViewHolderForAdapterPosition(position);
    }

    /**
     * Avatar for the delete confirmation dialog; mColorFilter is set only together with a
     * placeholder icon and stays 0 for real images.
     */
    private static class DisplayImageInfo
    {
        public Drawable mDrawable;
        public int mColorFilter;
    }

    private DisplayImageInfo getDisplayImage(JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        // Groups use their cached image or a tinted group placeholder. Stories use their metadata
        // image or the story icon with no tint. Contacts use the roster image when the roster
        // entry is complete, then the phone contact image, then cached user data when no phone
        // contact exists, and finally a tinted empty profile icon.
        DisplayImageInfo info = new DisplayImageInfo();
        boolean isPubSubStoryUser = PubSubStoryHelper.isPubSubStoryUser(chatInfo.mUserName);
        boolean isGroupUser = JeeOPlusConnection.isGroupJID(chatInfo.mUserName);

        if (isGroupUser)
        {
            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(chatInfo.mUserName);
            if (userData != null && userData.mDisplayImage != null)
            {
                info.mDrawable = CoreHelper.getProfileImageControlRounded(getActivity(), userData.mDisplayImage, true);
            }
            else
            {
                info.mColorFilter = CoreHelper.getProfileImageColor(chatInfo.mUserName);
                info.mDrawable = JeeOPlusBackCompat.getVectorDrawable(getResources(), R.drawable.emptygroupprofileimage_36_white);
            }
        }
        else if (isPubSubStoryUser)
        {
            PubSubStoryDB.PubSubStoryMetadata storyMetadata = PubSubStoryHelper.getStoryMetadata(chatInfo.mUserName);
            if (storyMetadata != null && storyMetadata.mImage != null)
                info.mDrawable = CoreHelper.getProfileImageControlRounded(getActivity(), storyMetadata.mImage, true);
            else
                info.mDrawable = JeeOPlusBackCompat.getVectorDrawable(getResources(), R.drawable.service_story_white_36);
        }
        else
        {
            RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(chatInfo.mUserName);
            // A partial roster entry is treated like a missing one, so the lookup continues in
            // phone contacts.
            if (rosterInfo != null && !rosterInfo.mIsPartial)
            {
                Bitmap displayImage = rosterInfo.mDisplayImage;
                if (displayImage == null)
                {
                    PhoneContacts.ContactInfo contactInfo = JeeOPlusHelper.getPhoneContactInfo(chatInfo.mUserName);
                    if (contactInfo != null)
                        displayImage = contactInfo.getDisplayImage();
                }

                if (displayImage != null)
                {
                    info.mDrawable = CoreHelper.getProfileImageControlRounded(getActivity(), displayImage, true);
                    return info;
                }
            }
            else
            {
                PhoneContacts.ContactInfo contactInfo = JeeOPlusHelper.getPhoneContactInfo(chatInfo.mUserName);
                if (contactInfo != null)
                {
                    Bitmap displayImage = contactInfo.getDisplayImage();
                    if (displayImage != null)
                    {
                        info.mDrawable = CoreHelper.getProfileImageControlRounded(getActivity(), displayImage, true);
                        return info;
                    }
                }
                else
                {
                    JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(chatInfo.mUserName);
                    if (userData != null && userData.mDisplayImage != null)
                    {
                        info.mDrawable = CoreHelper.getProfileImageControlRounded(getActivity(), userData.mDisplayImage, true);
                        return info;
                    }
                }
            }

            info.mColorFilter = CoreHelper.getProfileImageColor(chatInfo.mUserName);
            info.mDrawable = JeeOPlusBackCompat.getVectorDrawable(getResources(), R.drawable.emptyprofileimage_36_white);
        }

        return info;
    }

    private void setItemView(ViewHolder viewHolder, JeeOPlusChatListStore.ChatInfo chatInfo, int position)
    {
        // Returns early when the fragment is detached, because getString and getResources below
        // require an attached fragment.
        if (!isAdded())
            return;

        Bitmap displayImage = null;
        Bitmap displayVideoImage = null;
        Presence.Type presenceType = null;
        Presence.Mode presenceMode = null;
        // When true, the name, last message, time, unread count and presence icon are drawn at 30%
        // alpha; it becomes true for a chat without cached data while connected, and for any
        // blocked user.
        boolean userExist = false;
        boolean isJeeOPlusTrendsUser = JeeOPlusHelper.isJeeOPlusTrendsUser(chatInfo);
        boolean isConnectAppUser = JeeOPlusHelper.isConnectAppUser(chatInfo.mUserName);
        boolean isPubSubStoryUser = PubSubStoryHelper.isPubSubStoryUser(chatInfo.mUserName);
        boolean isConnected = JeeOPlusConnection.isServerConnected();
        boolean isGroupUser = JeeOPlusConnection.isGroupJID(chatInfo.mUserName);
        boolean hasUnreadMessage = chatInfo.mCountUnreadMessages > 0;
        String displayName;
        boolean isGifImage = false;

        boolean isBlocked = JeeOPlusContactList.isUserBlocked(chatInfo.mUserName);
        // Branch order decides the kind of chat: connect app user first, then group, trends and
        // story, and everything else is treated as a contact.
        if (isConnectAppUser)
        {
            displayName = getString(R.string.jeeoplus_team_displayname);

            userExist = false;
        }
        else if (isGroupUser)
        {
            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(chatInfo.mUserName);
            if (userData != null)
            {
                displayName = userData.mDisplayName;
                displayImage = userData.mDisplayImage;
                displayVideoImage = userData.mDisplayVideoImage;
                isGifImage = userData.isDisplayGifImage();
            }
            else
            {
                displayName = chatInfo.mDisplayName;
                userExist = isConnected;
            }
        }
        else if (isJeeOPlusTrendsUser)
        {
            displayName = getString(R.string.pubsub_jeeoplustrends);
        }
        else if (isPubSubStoryUser)
        {
            displayName = chatInfo.mDisplayName;
            PubSubStoryDB.PubSubStoryMetadata storyMetadata = PubSubStoryHelper.getStoryMetadata(chatInfo.mUserName);
            if (storyMetadata != null)
            {
                displayImage = storyMetadata.mImage;
                isGifImage = JeeOPlusHelper.isGifImage(storyMetadata.mImageLocalPath);
            }
        }
        else
        {
            // Contact name source in order: a complete roster entry, then the phone contact, then
            // the cached phone number display, and finally the chat's stored name.
            RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(chatInfo.mUserName);
            if (rosterInfo != null && !rosterInfo.mIsPartial)
            {
                displayName = rosterInfo.mDisplayName;
                displayImage = rosterInfo.mDisplayImage;
                displayVideoImage = rosterInfo.mDisplayVideoImage;
                presenceType = rosterInfo.mPresenceType;
                presenceMode = rosterInfo.mPresenceMode;
                if (displayImage == null)
                {
                    PhoneContacts.ContactInfo contactInfo = JeeOPlusHelper.getPhoneContactInfo(chatInfo.mUserName);
                    if (contactInfo != null)
                        displayImage = contactInfo.getDisplayImage();
                }

                isGifImage = rosterInfo.isDisplayGifImage();
            }
            else
            {
                PhoneContacts.ContactInfo contactInfo = JeeOPlusHelper.getPhoneContactInfo(chatInfo.mUserName);
                if (contactInfo != null)
                {
                    displayName = contactInfo.mDisplayName;
                    displayImage = contactInfo.getDisplayImage();
                    isGifImage = contactInfo.isDisplayGifImage();
                }
                else
                {
                    JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(chatInfo.mUserName);
                    if (userData != null)
                    {
                        displayName = userData.mDisplayPhoneNumber;
                        isGifImage = userData.isDisplayGifImage();
                    }
                    else
                    {
                        displayName = chatInfo.mDisplayName;
                        userExist = isConnected;
                    }
                }
            }
        }
        if (isBlocked)
            userExist = true;

        // The video badge appears for profiles with a video image or an animated GIF, and is
        // dimmed for blocked users.
        viewHolder.mVideoIndicator.setVisibility((displayVideoImage != null || isGifImage) ? View.VISIBLE : View.GONE);
        viewHolder.mVideoIndicator.setAlpha(isBlocked ? .3f : 1.0f);
        // GIFs fill the circle; other images are scaled to fit inside it.
        viewHolder.mImageCtl.setScaleType(isGifImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);

        if (isConnectAppUser)
        {
            viewHolder.mImageCtl.setPadding(0, 0, 0, 0);
            viewHolder.mImageCtl.setImageResource(R.drawable.jeeoplus);
            viewHolder.mImageCtl.setBackgroundResource(R.drawable.jeeoplus_background);
        }
        else if (isJeeOPlusTrendsUser)
        {
            viewHolder.mImageCtl.setPadding(0, 0, 0, 0);
            viewHolder.mImageCtl.setImageDrawable(mBitmapCache.get(JeeOPlusConstants.IMAGE_JEEOPLUSTRENDS));
            viewHolder.mImageCtl.setBackgroundResource(R.drawable.jeeoplustrends_background);
        }
        else if (isPubSubStoryUser)
        {
            if (displayImage != null)
            {
                viewHolder.mImageCtl.setPadding(0, 0, 0, 0);
                viewHolder.mImageCtl.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(getActivity(), displayImage, true));
                viewHolder.mImageCtl.setBackgroundDrawable(null);
            }
            else
            {
                // A story without an image gets padding and a colored oval chosen from its display
                // name behind the story icon.
                int size = MainScreenActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.medium_padding_size);
                viewHolder.mImageCtl.setPadding(size, size, size, size);

                int color = CoreHelper.getProfileImageColor(displayName);
                CoreHelper.setImagesBackgroundColorAndOvalShape(viewHolder.mImageCtl, color, color);
                viewHolder.mImageCtl.setImageResource(R.drawable.service_story_white_36);
            }
        }
        else
        {
            viewHolder.mImageCtl.setPadding(0, 0, 0, 0);
            if (displayImage != null)
            {
                // On Lollipop and newer, GIF avatars are set as the view background; otherwise a
                // rounded still image is set and the background is cleared.
                if (isGifImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    CoreHelper.setProfileImageControlGifBackground(viewHolder.mImageCtl, displayImage);
                else
                {
                    viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(getActivity(), displayImage));
                    JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
                }
            }
            else
            {
                // Placeholders turn off outline clipping, which a previous GIF avatar on this
                // recycled view may have turned on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    viewHolder.mImageCtl.setClipToOutline(false);

                if (isGroupUser)
                    viewHolder.mImageCtl.setImageDrawable(mBitmapCache.get(JeeOPlusConstants.IMAGE_GROUP_EMPTY_PROFILE));
                else
                    JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, presenceMode);

                CoreHelper.setProfileImageControlBackground(chatInfo.mUserName, viewHolder.mImageCtl);
            }
        }

        viewHolder.mImageCtl.setAlpha(isBlocked ? .3f : 1.0f);

        // Groups always show the group marker; contacts show a presence icon only when connected,
        // available and with a known mode; all others collapse the view with resetSize.
        if (isGroupUser)
        {
            int size = getResources().getDimensionPixelSize(R.dimen.group_item_size);
            CoreHelper.setSize(viewHolder.mPresenceCtl, size, size);

            viewHolder.mPresenceCtl.setImageDrawable(mBitmapCache.get(JeeOPlusConstants.IMAGE_GROUP_ITEM));
            viewHolder.mPresenceCtl.setAlpha(userExist ? .3f : 1.0f);
        }
        else if (!isJeeOPlusTrendsUser && !isPubSubStoryUser && isConnected && presenceType == Presence.Type.available && presenceMode != null)
        {
            JeeOPlusHelper.setPresenceState(viewHolder.mPresenceCtl, presenceMode);
            int size = getResources().getDimensionPixelSize(R.dimen.presence_status_size);
            CoreHelper.setSize(viewHolder.mPresenceCtl, size, size);
            viewHolder.mPresenceCtl.setAlpha(userExist ? .3f : 1.0f);
        }
        else
        {
            CoreHelper.resetSize(viewHolder.mPresenceCtl);
        }

        if (displayName != null)
        {
            if (isPubSubStoryUser)
            {
                PubSubStoryDB.PubSubStoryMetadata storyMetadata = PubSubStoryHelper.getStoryMetadata(chatInfo.mUserName);
                // Story titles are localized with the language from the story metadata when that
                // metadata exists.
                if (storyMetadata != null)
                    viewHolder.mDisplayNameCtl.setText(JeeOPlusLocaleHelper.getLocaleString(storyMetadata.mLanguage, chatInfo.mDisplayName, true));
                else
                    viewHolder.mDisplayNameCtl.setText(displayName);
            }
            else
            {
                viewHolder.mDisplayNameCtl.setText(displayName);
            }

            viewHolder.mDisplayNameCtl.setAlpha(userExist ? .3f : 1.0f);
            viewHolder.mDisplayNameCtl.setTextColor(hasUnreadMessage ? mUnreadTextColor : mDisplayNameTextColor);
        }

        // The delivery icon is hidden for trends and for stories whose last message status is 0.
        if (isJeeOPlusTrendsUser || (isPubSubStoryUser && chatInfo.mLastMessageStatus == 0))
        {
            CoreHelper.resetSize(viewHolder.mMessageDeliveryCtl);
        }
        else
        {
            int size = getResources().getDimensionPixelSize(R.dimen.delivery_notification_size);
            CoreHelper.setSize(viewHolder.mMessageDeliveryCtl, size, size);
            JeeOPlusHelper.setMessageNotificationImage(viewHolder.mMessageDeliveryCtl, mBitmapCache, chatInfo.mLastMessageStatus);
        }

        if (chatInfo.mLastMessage != null)
        {
            String lastMessage = isJeeOPlusTrendsUser ? getString(R.string.pubsub_jeeoplustrends) : chatInfo.mLastMessage;
            // Group messages get a bold, colored sender prefix. For example, sender "Ann" and
            // message "hi" give "Ann: hi", with the spans covering 0 to 4, which is "Ann:".
            if (isGroupUser && chatInfo.mGroupUserDisplayName != null && !chatInfo.mGroupUserDisplayName.isEmpty())
            {
                int color = JeeOPlusHelper.getGroupPrefixTextColor(chatInfo.mGroupUserDisplayName);

                lastMessage = chatInfo.mGroupUserDisplayName + ": " + lastMessage;
                SpannableString spannableString = new SpannableString(lastMessage);
                spannableString.setSpan(new ForegroundColorSpan(color), 0, chatInfo.mGroupUserDisplayName.length() + 1, 0);
                spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, chatInfo.mGroupUserDisplayName.length() + 1, 0);
                viewHolder.mLastMessageCtl.setText(spannableString);
            }
            else if (chatInfo.mLanguage != null)
            {
                viewHolder.mLastMessageCtl.setText(JeeOPlusLocaleHelper.getLocaleString(chatInfo.mLanguage, lastMessage, true));
            }
            else
            {
                viewHolder.mLastMessageCtl.setText(lastMessage);
            }

            viewHolder.mLastMessageCtl.setAlpha(userExist ? .3f : 1.0f);
            viewHolder.mLastMessageCtl.setTextColor(hasUnreadMessage ? mUnreadTextColor : mLastMessageTextColor);

            // Unread story updates may wrap to two lines; every other case is forced back to a
            // single line, because rows are recycled.
            if (isPubSubStoryUser && hasUnreadMessage)
            {
                viewHolder.mLastMessageCtl.setSingleLine(false);
                viewHolder.mLastMessageCtl.setMaxLines(2);
            }
            else
            {
                viewHolder.mLastMessageCtl.setSingleLine(true);
            }
        }

        if (hasUnreadMessage)
        {
            // Formatted with the app's locale so the digits match the chosen language.
            viewHolder.mCountUnreadMessagesCtl.setText(String.format(JeeOPlusLocaleHelper.getLocale(), "%d", chatInfo.mCountUnreadMessages));
            viewHolder.mCountUnreadMessagesCtl.setAlpha(userExist ? .3f : 1.0f);
            CoreHelper.setSize(viewHolder.mCountUnreadMessagesCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else
        {
            CoreHelper.resetSize(viewHolder.mCountUnreadMessagesCtl);
        }

        if (isJeeOPlusTrendsUser)
        {
            viewHolder.mMessageTimeCtl.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Stories show a relative time difference, and other chats show the formatted clock
            // time of the last message.
            if (PubSubStoryHelper.isPubSubStoryUser(chatInfo.mUserName))
            {
                viewHolder.mMessageTimeCtl.setText(JeeOPlusHelper.getDifferenceDate(chatInfo.mLastMessageTime));
            }
            else
            {
                Date date = new Date(chatInfo.mLastMessageTime);
                viewHolder.mMessageTimeCtl.setText(JeeOPlusHelper.getFormattedTime(date, JeeOPlusLocaleHelper.getLocale()));
            }

            viewHolder.mMessageTimeCtl.setAlpha(userExist ? .3f : 1.0f);
            viewHolder.mMessageTimeCtl.setVisibility(View.VISIBLE);
            viewHolder.mMessageTimeCtl.setTextColor(hasUnreadMessage ? mUnreadTextColor : mLastMessageTextColor);
        }

        // The pending preview appears when the row at its position is bound. It is then cleared
        // and the position set to -2, so later binds never match.
        if (mMessagePreviewData != null && position == mMessagePreviewDataPosition)
        {
            showMessagePreview(viewHolder.mParentLayoutCtl, mMessagePreviewDataPosition, mFromUserName, mMessagePreviewData);
            mFromUserName = null;
            mMessagePreviewData = null;
            mMessagePreviewDataPosition = -2;
        }
    }

    private void doGetMessageStatusThreadRun()
    {
        // For every stored chat whose last message status is below 3, a message event status
        // request is sent for that chat's last message id.
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        conn.getJeeOPlusMessageEventManager();
        ArrayList<JeeOPlusChatListStore.ChatInfo> chatInfos = JeeOPlusChatListStore.getInstance().getChatInfos();
        for (JeeOPlusChatListStore.ChatInfo item : chatInfos)
        {
            if (item.mLastMessageStatus < 3)
                JeeOPlusMessageEventManager.sendRequestForMessageEventStatus(item.mUserName, Long.toString(item.mLastMessageId), false, true, true, false);
        }
    }

    private void doDeleteChatThreadRun(JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        // Store deletion, run on a background thread by deleteChat.
        JeeOPlusChatListStore.getInstance().deleteChatInfo(chatInfo);
    }

    private void updateControls()
    {
        // Does nothing when there are no entries, so the help card is not re-evaluated either.
        if (hasData())
        {
            mDataListCtl.getAdapter().notifyDataSetChanged();
            setEmptyChatStatusMessage();
        }
    }

    private void addContactDataAsync(final JeeOPlusUserData.UserData userData)
    {
        // Runs on a background thread: it writes the contact, reloads phone contacts
        // synchronously, and then refreshes the list on the UI thread while the fragment is not
        // detached, so the row shows the new contact's name and image.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                ChatFragment.this.addContactData(userData);

                // Fetch phone contacts again.
                PhoneContactsController.getInstance().fetchPhoneContactsSync(PhoneContacts.CONTACTS_TYPE_DISPLAY_NAME, JeeOPlusConnection.isServerConnected());
                MainScreenActivity.getInstance().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!ChatFragment.this.isDetached())
                        {
                            MainScreenActivity.getInstance().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mDataListCtl.getAdapter().notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
            }
        };

        thread.start();
    }

    private void addContactData(JeeOPlusUserData.UserData userData)
    {
        // One batch against the platform contacts provider. The first operation inserts a raw
        // contact with no account, and each later row links to it through back reference 0. The
        // name and a mobile number are always added, and the photo only when an image exists.
        ArrayList<ContentProviderOperation> operation = new ArrayList<>();
        operation.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

        operation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, userData.mDisplayName).build());

        // Builds a dialable number from the user's region and stored phone number.
        String mobileNumber = JeeOPlusHelper.createCallablePhoneNumber(userData.mRegion, userData.mPhoneNumber);
        operation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

        if (userData.mDisplayImage != null)
        {
            byte[] photo = CoreHelper.getBytes(userData.mDisplayImage, false);
            operation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo).build());
        }

        try
        {
            // Success and failure are both reported by snackbar on the UI thread; failures are
            // also sent to exception tracking.
            MainScreenActivity.getInstance().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operation);
            MainScreenActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.fragment_layout_id, R.string.message_contact_added);
                }
            });
        }
        catch (Exception e)
        {
            if (MainScreenActivity.getInstance() != null)
            {
                MainScreenActivity.getInstance().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.fragment_layout_id, R.string.error_message_contact_not_added);
                    }
                });
            }

            CoreApplication.trackException(e);
        }
    }

    private void showMessagePreview(View view, int position, String userName, final JeeOPlusMessageStore.MessageDataBase messageData)
    {
        // Shows nothing unless this fragment's tab is the current one and message previews are
        // enabled in preferences.
        if (mTabNumber != MainScreenActivity.getInstance().getCurrentTabPosition())
            return;

        if (JeeOPlusPreferences.isMessagePreviewEnabled() && mDataList != null)
        {
            final View finalView = view;
            final int finalPosition = position;
            final String finalUserName = userName;

            ViewTreeObserver vto = mDataListCtl.getViewTreeObserver();
            // Waits for the next global layout so the list has applied the preceding notify and
            // scroll, then removes itself so it runs once. The chat is read by position at that
            // moment to get its display name.
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    ViewTreeObserver vto = mDataListCtl.getViewTreeObserver();
                    JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);

                    JeeOPlusChatListStore.ChatInfo chatInfo = getDataItem(finalPosition);
                    mMessagePreview = new MessagePreview(getActivity(), messageData, ChatFragment.this, finalUserName, chatInfo.mDisplayName, false, finalView, true);
                    mMessagePreview.show(false);
                }
            };

            vto.addOnGlobalLayoutListener(listener);
        }
    }

    private void setEmptyChatStatusMessage()
    {
        // The help card shows only with one to three entries, no active filter, and not closed by
        // the user. For example, 2 entries show it, while 0 entries or 5 entries hide it.
        if (getView() != null && isAdded())
        {
            View cardView = getView().findViewById(R.id.cardview_chatfragment_id);
            if (!hasData() || mDataList.size() >= EMPTY_CHAT_STATUS_MESSAGE_VIEW_LIMIT || hasFilteredData())
            {
                cardView.setVisibility(View.GONE);
                return;
            }

            if (mShowChatInfoMessage == null)
                mShowChatInfoMessage = true;
            else if (!mShowChatInfoMessage)
            {
                cardView.setVisibility(View.GONE);
                return;
            }

            // Click listeners are set on every call, and the contact hint switches between
            // favorites and contacts wording depending on roster data.
            ImageView imageCtl = (ImageView) getView().findViewById(R.id.close_id);
            imageCtl.setOnClickListener(this);

            ImageView imageCtl1 = (ImageView) getView().findViewById(R.id.status_contact_image_id);
            imageCtl1.setOnClickListener(this);
            TextView statusCtl = (TextView) getView().findViewById(R.id.status_contact_text_id);
            statusCtl.setOnClickListener(this);
            boolean gotoFavorites = IQRosterResult.getInstance().getRosterContacts().hasRosterData();
            statusCtl.setText(getString(gotoFavorites ? R.string.chat_fragment_goto_favorites_message : R.string.chat_fragment_goto_contacts_message));

            ImageView imageCtl2 = (ImageView) getView().findViewById(R.id.status_new_group_image_id);
            imageCtl2.setOnClickListener(this);
            TextView statusCtl1 = (TextView) getView().findViewById(R.id.status_new_group_text_id);
            statusCtl1.setOnClickListener(this);
            statusCtl1.setText(getString(R.string.chat_fragment_create_new_group));
        }
    }

    private void startJeeOPlusTrendsActivity(JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        // Clears the pending trends notification and records the unread count that
        // onActivityResult compares against.
        JeeOPlusHelper.cancelNotification(MainScreenActivity.getInstance(), "pubsub_jeeoplusteam@" + quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
        mCountJeeOPlusTrendsUnreadMessages = chatInfo.mCountUnreadMessages;

        Intent intent = new Intent(MainScreenActivity.getInstance(), JeeOPlusTeamActivity.class);

        // Auto-start extras are attached only for a requested start, then reset so a later manual
        // tap opens the activity plainly.
        if (mJeeOPlusTrendsAutoStartDateValue != null)
        {
            intent.putExtra(JeeOPlusConstants.PARAM_DATE_VALUE, mJeeOPlusTrendsAutoStartDateValue);
            intent.putExtra(JeeOPlusConstants.PARAM_DO_ACTION, mJeeOPlusTrendsAutoDoAction);
        }

        mJeeOPlusTrendsAutoStartDateValue = null;
        mJeeOPlusTrendsAutoDoAction = false;
        startActivityForResult(intent, JeeOPlusConstants.RESULT_JEEOPLUSTRENDS_ACTIVITY);
    }

    private void startStoryActivity(String nodeId, String displayName)
    {
        // Opens the story viewer by node name; it is started without a result.
        Intent intent = new Intent(MainScreenActivity.getInstance(), PubSubStoryActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, nodeId);
        intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, displayName);
        startActivity(intent);
    }

    private void dismissMessagePreview()
    {
        // Null-safe; the reference is dropped so onDismissed and later calls see no preview.
        if (mMessagePreview != null)
        {
            mMessagePreview.dismiss();
            mMessagePreview = null;
        }
    }

    private void postDismissMessagePreview()
    {
        // Defers the dismissal to the view's message queue; nothing happens when there is no view.
        if (getView() != null)
        {
            getView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    dismissMessagePreview();
                }
            });
        }
    }

    private void editFilteredList(JeeOPlusUserData.UserData userInfo)
    {
        // Patches the current search results for one updated contact. A clone is edited so
        // mFilteredList is not changed before the posted swap. The chat is inserted if it now
        // matches the search text and removed otherwise; chats without a store entry are ignored.
        JeeOPlusChatListStore.ChatInfo chatInfo = JeeOPlusChatListStore.getInstance().getChatInfo(userInfo.mUserName);
        if (chatInfo == null)
            return;

        ArrayList<JeeOPlusChatListStore.ChatInfo> filteredList;
        if (mFilteredList != null)
            filteredList = (ArrayList<JeeOPlusChatListStore.ChatInfo>) mFilteredList.clone();
        else
            filteredList = new ArrayList<>();

        String searchText = MainScreenActivity.getInstance().getCommonSearchActionBar().getSearchText();
        boolean isTextFound = searchText != null ? chatInfo.contains(searchText) : false;
        if (isTextFound)
            insertItemToFilteredList(filteredList, chatInfo);
        else
            filteredList.remove(chatInfo);

        if (getView() != null)
        {
            final ArrayList<JeeOPlusChatListStore.ChatInfo> list = filteredList;
            mDataListCtl.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateSearchResults(list);
                }
            });
        }
    }

    private void insertItemToFilteredList(ArrayList<JeeOPlusChatListStore.ChatInfo> filteredList, JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        // Keeps the filtered list ordered by descending mLastMessageId and skips chats that are
        // already present. For example, ids [9, 5, 2] with 6 inserted give [9, 6, 5, 2]; an equal
        // id goes after the existing one.
        if (!filteredList.contains(chatInfo))
        {
            for (int pos = 0; pos < filteredList.size(); pos++)
            {
                if (chatInfo.mLastMessageId > filteredList.get(pos).mLastMessageId)
                {
                    filteredList.add(pos, chatInfo);
                    return;
                }
            }

            filteredList.add(chatInfo);
        }
    }

    private boolean isTextAvailable(String searchText, JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        // A null chat counts as no match.
        return (chatInfo != null) ? chatInfo.contains(searchText) : false;
    }

    private void updateSearchResults(ArrayList<JeeOPlusChatListStore.ChatInfo> filteredList)
    {
        // An empty result hides the list and shows the search status text; otherwise the list is
        // refreshed and scrolled to the top.
        mFilteredList = filteredList;

        if (hasFilteredData())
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
        // True only for a non-null, non-empty list; the update paths test this before touching the
        // adapter.
        return mDataList != null && !mDataList.isEmpty();
    }

    private boolean hasFilteredData()
    {
        return mFilteredList != null && !mFilteredList.isEmpty();
    }

    private JeeOPlusChatListStore.ChatInfo getDataItem(int position)
    {
        // Uses the same rule as hasFilteredData; callers must pass a position valid for the list
        // chosen.
        return (mFilteredList != null && !mFilteredList.isEmpty()) ? mFilteredList.get(position) : mDataList.get(position);
    }

    private boolean itemExists(int position)
    {
        // Range check against whichever list the adapter is currently reading.
        boolean exists = true;
        if (mFilteredList != null && !mFilteredList.isEmpty())
        {
            if (position < 0 || position >= mFilteredList.size())
                exists = false;
        }
        else if (position < 0 || position >= mDataList.size())
            exists = false;

        return exists;
    }

    private void openChatActivity(JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        Intent intent = new Intent(MainScreenActivity.getInstance(), ChatActivity.class);
        intent.putExtra(JeeOPlusConstants.PARAM_TO, chatInfo.mUserName);
        intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, chatInfo.mDisplayName);
        // Started for result so onActivityResult can redraw the row for the returned PARAM_TO.
        startActivityForResult(intent, JeeOPlusConstants.RESULT_CHAT_ACTIVITY);
    }

    private void deleteChat(final JeeOPlusChatListStore.ChatInfo chatInfo)
    {
        // Removes the chat from both lists and refreshes the UI at once; the stored entry is
        // deleted on a background thread.
        if (chatInfo != null)
        {
            if (hasFilteredData())
                mFilteredList.remove(chatInfo);

            mDataList.remove(chatInfo);
            mDataListCtl.getAdapter().notifyDataSetChanged();
            setEmptyChatStatusMessage();

            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    doDeleteChatThreadRun(chatInfo);
                }
            };

            thread.start();
        }
    }

    /**
     * Caches the row's child views for setItemView and the adapter's touch handlers.
     */
    private class ViewHolder extends RecyclerView.ViewHolder
    {
        private View mParentLayoutCtl;
        private TextView mDisplayNameCtl;
        private ImageView mImageCtl;
        private ImageView mVideoIndicator;
        private EmotIconTextView mLastMessageCtl;
        private ImageView mMessageDeliveryCtl;
        private TextView mMessageTimeCtl;
        private TextView mCountUnreadMessagesCtl;
        private ImageView mPresenceCtl;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);
            mParentLayoutCtl = itemLayoutView.findViewById(R.id.chat_panel_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mVideoIndicator = (ImageView) itemLayoutView.findViewById(R.id.video_indicator_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mLastMessageCtl = (EmotIconTextView) itemLayoutView.findViewById(R.id.lastmessage_id);
            mCountUnreadMessagesCtl = (TextView) itemLayoutView.findViewById(R.id.countunreadmessages_id);
            mMessageDeliveryCtl = (ImageView) itemLayoutView.findViewById(R.id.chat_message_notification_id);
            mPresenceCtl = (ImageView) itemLayoutView.findViewById(R.id.presence_chat_id);
            mMessageTimeCtl = (TextView) itemLayoutView.findViewById(R.id.chat_message_time_id);
        }
    }

    /**
     * The adapter reads rows through getDataItem and handles clicks, long presses and touches for
     * each row.
     */
    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
    {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = inflater.inflate(R.layout.fragment_chat_item, parent, false);
            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            JeeOPlusChatListStore.ChatInfo chatInfo = getDataItem(position);

            // The row panel, image and video badge get this adapter as listener; the other views
            // are made non-clickable. Every view is tagged with its holder so the handlers can
            // find the row.
            setProperties(viewHolder.mParentLayoutCtl, viewHolder, true);
            setProperties(viewHolder.mImageCtl, viewHolder, true);
            setProperties(viewHolder.mVideoIndicator, viewHolder, true);
            setProperties(viewHolder.mDisplayNameCtl, viewHolder, false);
            setProperties(viewHolder.mLastMessageCtl, viewHolder, false);
            setProperties(viewHolder.mCountUnreadMessagesCtl, viewHolder, false);
            setProperties(viewHolder.mMessageDeliveryCtl, viewHolder, false);
            setProperties(viewHolder.mPresenceCtl, viewHolder, false);
            setProperties(viewHolder.mMessageTimeCtl, viewHolder, false);

            ChatFragment.this.setItemView(viewHolder, chatInfo, position);
        }

        @Override
        public int getItemCount()
        {
            // Counts the filtered list only when it is non-empty, matching getDataItem.
            return hasFilteredData() ? mFilteredList.size() : mDataList.size();
        }

        @Override
        public void onClick(View view)
        {
            // Tap routing: the trends entry opens its activity, a story opens its viewer, and an
            // image tap may open profile media. Everything else opens the chat.
            dismissMessagePreview();
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
            {
                JeeOPlusChatListStore.ChatInfo chatInfo = getDataItem(viewHolder.getAdapterPosition());
                if (chatInfo != null)
                {
                    if (JeeOPlusHelper.isJeeOPlusTrendsUser(chatInfo))
                    {
                        startJeeOPlusTrendsActivity(chatInfo);
                        return;
                    }

                    if (PubSubStoryHelper.isPubSubStoryUser(chatInfo.mUserName))
                    {
                        startStoryActivity(chatInfo.mUserName, chatInfo.mDisplayName);
                        return;
                    }

                    if (view.getId() == R.id.listimage_id)
                    {
                        if (JeeOPlusConnection.isGroupJID(chatInfo.mUserName))
                        {
                            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(chatInfo.mUserName);
                            // A group avatar tap opens the profile media viewer only when the
                            // group has a cached image or video.
                            if (userData != null && (userData.mDisplayImage != null || userData.mDisplayVideoImage != null))
                            {
                                Runnable profileRunnable = JeeOPlusHelper.getContactProfileRunnable(MainScreenActivity.getInstance(), chatInfo.mUserName, -1, -1);
                                CommonUserData commonUserData = new CommonUserData();
                                commonUserData.mUserName = userData.mUserName;
                                commonUserData.mDisplayName = userData.mDisplayName;
                                commonUserData.mDisplayImage = userData.mDisplayImage;
                                commonUserData.mDisplayImageLocalPath = userData.mDisplayImageLocalPath;
                                commonUserData.mDisplayVideoImage = userData.mDisplayVideoImage;
                                commonUserData.mDisplayVideoLocalPath = userData.mDisplayVideoLocalPath;

                                MainScreenActivity.getInstance().setProfileMediaControlState(commonUserData, profileRunnable);
                                return;
                            }
                        }
                        else
                        {
                            int rosterIndex = JeeOPlusHelper.getRosterInfoIndex(chatInfo.mUserName);
                            RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(chatInfo.mUserName);
                            if (rosterInfo != null)
                            {
                                if (rosterInfo.mDisplayImage != null || rosterInfo.mDisplayVideoImage != null)
                                {
                                    Runnable profileRunnable = JeeOPlusHelper.getContactProfileRunnable(MainScreenActivity.getInstance(), chatInfo.mUserName, rosterIndex, -1);
                                    MainScreenActivity.getInstance().setProfileMediaControlState(rosterInfo, profileRunnable);
                                    return;
                                }
                                else
                                {
                                    Runnable profileRunnable = JeeOPlusHelper.getContactProfileRunnable(MainScreenActivity.getInstance(), chatInfo.mUserName, rosterIndex, -1);
                                    // Without media, the main activity decides whether to show the
                                    // contact's profile image; if it does not, the tap falls
                                    // through to opening the chat.
                                    if (MainScreenActivity.getInstance().showContactProfileImage(chatInfo.mUserName, profileRunnable))
                                        return;
                                }
                            }
                            else
                            {
                                int phoneIndex = JeeOPlusHelper.getPhoneContactInfoIndex(chatInfo.mUserName);
                                Runnable profileRunnable = JeeOPlusHelper.getContactProfileRunnable(MainScreenActivity.getInstance(), chatInfo.mUserName, -1, phoneIndex);
                                if (MainScreenActivity.getInstance().showContactProfileImage(chatInfo.mUserName, profileRunnable))
                                    return;
                            }
                        }
                    }

                    openChatActivity(chatInfo);
                }

                // Reached after opening a chat or when no chat was found; the early returns above
                // keep the search bar open.
                if (hasFilteredData())
                {
                    MainScreenActivity.getInstance().getCommonSearchActionBar().toggleSearch();
                    MainScreenActivity.getInstance().clearSearchText();
                }
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Arms the swipe action on ACTION_DOWN over the row image. A group without cached data
            // gets delete, and a story gets delete story. A contact without cached data, or a
            // blocked one, gets delete. A contact in neither roster nor phone contacts gets add
            // contact, and one only in phone contacts gets favorite. Roster contacts and groups
            // with data get none.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
                return false;

            if (view == viewHolder.mImageCtl)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN && itemExists(viewHolder.getAdapterPosition()))
                {
                    JeeOPlusChatListStore.ChatInfo chatInfo = getDataItem(viewHolder.getAdapterPosition());
                    // Pressing the connect app user's image consumes the event.
                    if (JeeOPlusHelper.isConnectAppUser(chatInfo.mUserName))
                        return true;

                    JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(chatInfo.mUserName);
                    if (JeeOPlusConnection.isGroupJID(chatInfo.mUserName))
                    {
                        if (userData == null)
                        {
                            mSwipeAction = OPTION_DELETE_CHAT;
                            mSwipeText = getString(R.string.deletechat);
                            mIsSwipeRequired = true;
                            mContactInfoForMenuOption = chatInfo;
                            mSwipeBackgroundColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_UNRECOMMENDED_BACKGROUND_COLOR);
                        }
                        else
                        {
                            mSwipeAction = OPTION_INVALID;
                            mIsSwipeRequired = false;
                        }
                    }
                    else if (PubSubStoryHelper.isPubSubStoryUser(chatInfo.mUserName))
                    {
                        mSwipeAction = OPTION_DELETE_CHAT;
                        mSwipeText = getString(R.string.deletestory);
                        mIsSwipeRequired = true;
                        mContactInfoForMenuOption = chatInfo;
                        mSwipeBackgroundColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_UNRECOMMENDED_BACKGROUND_COLOR);
                    }
                    else
                    {
                        mSwipeAction = OPTION_INVALID;
                        mIsSwipeRequired = false;

                        int rosterIndex = JeeOPlusHelper.getRosterInfoIndex(chatInfo.mUserName);
                        int phoneIndex = JeeOPlusHelper.getPhoneContactInfoIndex(chatInfo.mUserName);

                        if (userData == null || JeeOPlusContactList.isUserBlocked(chatInfo.mUserName))
                        {
                            mSwipeAction = OPTION_DELETE_CHAT;
                            mSwipeText = getString(R.string.deletechat);
                            mIsSwipeRequired = true;
                            mContactInfoForMenuOption = chatInfo;
                            mSwipeBackgroundColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_UNRECOMMENDED_BACKGROUND_COLOR);
                        }
                        else if (rosterIndex == -1 && phoneIndex == -1 && userData != null)
                        {
                            mSwipeAction = OPTION_ADD_CONTACT;
                            mSwipeText = getString(R.string.add_contact);
                            mIsSwipeRequired = true;
                            mContactInfoForMenuOption = chatInfo;
                            mSwipeBackgroundColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_RECOMMENDED_BACKGROUND_COLOR);
                        }
                        else if (rosterIndex == -1 && userData != null)
                        {
                            mSwipeAction = OPTION_ADD_AS_FAVORITE;
                            mSwipeText = getString(R.string.addcontacttofavorites);
                            mIsSwipeRequired = true;
                            mContactInfoForMenuOption = chatInfo;
                            mSwipeBackgroundColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_RECOMMENDED_BACKGROUND_COLOR);
                        }
                        else
                        {
                            mSwipeAction = OPTION_INVALID;
                            mIsSwipeRequired = false;
                        }
                    }
                }
            }
            else
            {
                // A touch on any other view disarms the swipe.
                mSwipeAction = OPTION_INVALID;
                mIsSwipeRequired = false;
            }

            // Only the connect app user's image consumes the touch; otherwise it is passed up to the parent.
            return false;
        }

        @Override
        public boolean onLongClick(View view)
        {
            // Disarms swiping, remembers the holder for the highlight, and opens the sheet, which
            // ignores the trends entry.
            dismissMessagePreview();
            mIsSwipeRequired = false;

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
            {
                JeeOPlusChatListStore.ChatInfo chatInfo = getDataItem(viewHolder.getAdapterPosition());
                mSelectedViewHolder = viewHolder;
                showBottomSheetDialog(chatInfo);
                return true;
            }

            return false;
        }

        private void setProperties(View viewCtl, ViewHolder viewHolder, boolean enableListener)
        {
            if (enableListener)
            {
                viewCtl.setOnTouchListener(this);
                viewCtl.setOnClickListener(this);
                viewCtl.setOnLongClickListener(this);
            }
            else
            {
                viewCtl.setClickable(false);
            }

            viewCtl.setTag(viewHolder);
        }

        private void resetProperties(View viewCtl)
        {
            // Clears every listener and the holder tag set by setProperties.
            viewCtl.setOnTouchListener(null);
            viewCtl.setOnClickListener(null);
            viewCtl.setOnLongClickListener(null);
            viewCtl.setTag(null);
        }
    }

    /**
     * Carries an action and its arguments from the posting methods to the UI thread.
     */
    private class RunnableCallback implements Runnable
    {
        private eAction mAction;
        private String mUserName;
        private JeeOPlusMessageStore.MessageDataBase mMessageData;

        public RunnableCallback(eAction action)
        {
            mAction = action;
        }

        public RunnableCallback(eAction action, String userName)
        {
            mAction = action;
            mUserName = userName;
            mMessageData = null;
        }

        public RunnableCallback(eAction action, String userName, JeeOPlusMessageStore.MessageDataBase messageData)
        {
            mAction = action;
            mUserName = userName;
            mMessageData = messageData;
        }

        @Override
        public void run()
        {
            // Each action calls its adapter update only when the posted runnable runs, so the data
            // it reads is the state at that moment.
            switch (mAction)
            {
                case UPDATE_CHAT_INFO:
                    updateChatInfoAdapter(mUserName, mMessageData);
                    break;

                case UPDATE_CONTROLS:
                    updateControls();
                    break;

                case UPDATE_CHAT_INFO_FOR_USER:
                    updateChatInfoAdapterForUser(mUserName);
                    break;
            }
        }
    }

}
