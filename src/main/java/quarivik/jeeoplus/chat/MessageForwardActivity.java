/*
 * Lets the user choose where one message is forwarded: their own storyline, stories open to
 * posting, recent chats and all contacts. onCreate passes the launching Intent to a background
 * thread that holds mLock while it builds mMessageDataBase from the Intent extras, fills the flat
 * row list and its section index, and gives every row a state in mSelectedContacts. That thread
 * then installs SectionDataAdapter on the UI thread, and each section row hosts a nested list
 * driven by SubSectionDataAdapter over its own range of rows. While the screen is registered,
 * roster and group-subject listeners push presence, group-left and contact changes into the same
 * state. Tapping send starts another thread that stores or queues the message for every selected
 * destination and closes the screen.
 */
package quarivik.jeeoplus.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.chatbot.ChatBotHelper;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.groupchat.GroupChatHelper;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.listener.JeeOPlusGroupSubjectUpdatedListener;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.pubsubstory.JeeOPlusStoryMessage;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLine;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineDB;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.search.CommonSearchActionBar;
import quarivik.jeeoplus.search.SearchFilterProvider;
import quarivik.jeeoplus.search.SearchResultListener;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;

public class MessageForwardActivity extends JeeOPlusActivity implements SearchResultListener, SearchFilterProvider {

    //region Declarations

    private static Byte STATE_UNSELECTED = 0x01, STATE_SELECTED = 0x02, STATE_TRANSFER_SUCCESS = 0x03, STATE_TRANSFER_FAILED = 0x04, STATE_USER_NOTONLINE = 0x05;

    /**
     * Section kinds are stored in SectionList.mType. getUserType reuses SECTION_TYPE_STORYLINE and
     * SECTION_TYPE_STORY to decide how a selected user name is forwarded.
     */
    private static byte SECTION_TYPE_STORYLINE = 0x00, SECTION_TYPE_STORY = 0x01, SECTION_TYPE_RECENTCHAT = 0x02, SECTION_TYPE_ALLCONTACTS = 0x03;

    /**
     * View types come from SectionDataAdapter.getItemViewType, which returns only STORYLINE_TYPE
     * for the storyline section or DATA_TYPE for any other section.
     */
    private static byte STORYLINE_TYPE = 0x00, STORY_TYPE = 0x01, DATA_TYPE = 0x02;

    private RecyclerView mDataListCtl;

    private ImageView mSelectAllCtl;

    /**
     * The message to forward is built once by updateDataListThreadHandler. If that method returns
     * early, this stays null and no adapter is ever installed.
     */
    private JeeOPlusMessageStore.MessageDataBase mMessageDataBase;

    /**
     * Sender name passed to every storeBackgroundSendMessage call.
     */
    private String mFromUserName;

    /**
     * Guards the row lists and mSelectedContacts shared by the loader thread, presence callbacks
     * and the notify methods. Because the lock is reentrant, updateDataListThreadHandler can call
     * fetchDataList, which locks again, on the same thread.
     */
    private ReentrantLock mLock;

    /**
     * Flat row list. The storyline row comes first if present; then each section contributes a
     * header row whose mUserName is null, followed by its item rows. SectionList header positions
     * index into this list.
     */
    private ArrayList<SubSectionList> mSubSectionListData;

    /**
     * Rows that match the current search, laid out like mSubSectionListData, and null outside
     * search. When it is non-empty, getDataItem and both adapters read it instead of the full
     * list.
     */
    private ArrayList<SubSectionList> mFilteredSubSectionList;

    /**
     * One SectionList per visible section, in display order. The filtered copy carries header
     * positions into mFilteredSubSectionList instead of the full list.
     */
    private ArrayList<SectionList> mSectionListData, mFilteredSectionList;

    /**
     * Per-destination state keyed by user name, with one entry per non-header row once
     * updateSelectedState has run. Forwarding sends only to entries holding STATE_SELECTED.
     */
    private Map<String, Byte> mSelectedContacts;

    private TextView mSearchStatusTextCtl;

    /**
     * mSelectedCount tracks selected rows and gates the send button. mColorFilter is the theme's
     * primary color, used to tint section icons in light themes.
     */
    private int mSelectedCount, mColorFilter;

    /**
     * Set when forwarding starts so that onBackPressed closes the screen at once instead of first
     * leaving search mode.
     */
    private boolean mIsMessagePosted;

    private CommonSearchActionBar mCommonSearchActionBar;

    /**
     * Holds placeholder profile bitmaps; onDestroy releases it and sets it to null.
     */
    private JeeOPlusBitmapCache mBitmapCache;

    //endregion

    //region Constructor

    public MessageForwardActivity() {
        mCommonSearchActionBar = new CommonSearchActionBar();
        mSectionListData = new ArrayList<>();
        mSubSectionListData = new ArrayList<>();
        mSelectedContacts = new HashMap<>();
        // true asks for a fair lock, so waiting threads acquire it in arrival order.
        mLock = new ReentrantLock(true);
        mSelectedCount = 0;
        mBitmapCache = new JeeOPlusBitmapCache();
    }

    //endregion

    //region Overridden Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A recreated instance has no way to rebuild its message, so it finishes at once.
        // super.onCreate is still called because Android requires every onCreate to call through
        // to its parent.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();

            return;
        }

        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState, null, ChatActivity.class.getSimpleName(), 0, 0);
        setContentView(R.layout.activity_message_forward);

        Intent intent = getIntent();
        if (intent != null) {
            // The sender is read on the UI thread before setControls starts the loader thread that
            // uses it.
            mFromUserName = CurrentUserData.getInstance().getUserName();
            setControls(intent);

            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed() {
        // While rows exist and nothing has been sent, a back press during search only leaves
        // search mode; outside search it clears the search results and then closes. After
        // forwarding, mIsMessagePosted bypasses this so the screen closes straight away.
        if (hasData() && !mIsMessagePosted) {
            if (mCommonSearchActionBar.isInSearchMode()) {
                mCommonSearchActionBar.toggleSearch();
                return;
            } else {
                mCommonSearchActionBar.resetSearchResult();
            }
        }

        // Unregistering stops setPresenceStatus and the notify methods from being called on a
        // screen that is closing.
        IQRosterResult resultIQ = IQRosterResult.getInstance();
        RosterContacts rosterContacts = resultIQ.getRosterContacts();
        rosterContacts.setMessageForwardActivity(null);

        JeeOPlusGroupSubjectUpdatedListener.getInstance().setMessageForwardActivity(null);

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
    public void onDestroy() {
        // Frees the cached placeholder bitmaps. The listener unregistering below repeats
        // onBackPressed because destruction can happen without a back press.
        mBitmapCache.release();
        mBitmapCache = null;

        if (hasData()) {
            mCommonSearchActionBar.resetSearchResult();
        }

        IQRosterResult.getInstance().getRosterContacts().setMessageForwardActivity(null);
        JeeOPlusGroupSubjectUpdatedListener.getInstance().setMessageForwardActivity(null);

        super.onDestroy();
    }

    @Override
    public void onSearchClicked() {
    }

    @Override
    public void searchText(String searchText) {
        // Hands the query to the search bar, which receives this activity as its
        // SearchFilterProvider.
        mCommonSearchActionBar.searchText(searchText, this);
    }

    @Override
    public void resetSearchResult() {
        // Brings the full list back after a search, scrolled to the top and fully rebound.
        if (hasData()) {
            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mDataListCtl.scrollToPosition(0);
            mDataListCtl.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setSearchFilterData(final String searchText) {
        // Both filtered lists are rebuilt from scratch for each query. The storyline section is
        // skipped, so it never appears in results, and the first matching section's header lands
        // at filtered index 0.
        if (hasData()) {
            mFilteredSectionList = new ArrayList<>();
            mFilteredSubSectionList = new ArrayList<>();

            SectionList section;

            for (int i = 0; i < mSectionListData.size(); ++i) {
                section = mSectionListData.get(i);

                if (section.mType != SECTION_TYPE_STORYLINE) {
                    addDataInFilteredList(searchText, section);
                }
            }

            // Posting to the list view makes the visibility and refresh work run on the UI thread
            // after filtering has finished.
            mDataListCtl.post(new Runnable() {
                @Override
                public void run() {
                    updateSearchResults();
                }
            });
        }
    }

    @Override
    public void resetSearchFilterData() {
        // With both lists null, hasFilteredData is false, so getDataItem and both adapters fall
        // back to the full lists.
        mFilteredSectionList = null;
        mFilteredSubSectionList = null;
    }

    public void onSelectAllClick(View view) {
        // Toggle. If every entry counts as selected this clears the selection, otherwise it
        // selects all. isAllSelected compares the count with the whole map size, which includes
        // STATE_USER_NOTONLINE entries. So while any such entry exists, every click selects again.
        boolean isAllSelected = !isAllSelected();

        // The count restarts at zero and only grows when selecting. STATE_USER_NOTONLINE rows keep
        // their state and are never counted.
        mSelectedCount = 0;

        for (Map.Entry<String, Byte> entry : mSelectedContacts.entrySet()) {
            if (entry.getValue() != STATE_USER_NOTONLINE) {
                entry.setValue(isAllSelected ? STATE_SELECTED : STATE_UNSELECTED);

                if (isAllSelected) {
                    ++mSelectedCount;
                }
            }
        }

        JeeOPlusHelper.setCheckedImageDrawable(this, mSelectAllCtl, isAllSelected());

        mDataListCtl.getAdapter().notifyDataSetChanged();
    }

    public void setPresenceStatus(String userName, Presence.Type presenceType) {
        try {
            mLock.lock();

            // Presence only matters when file transfer is unlimited and the message is media, the
            // same condition under which updateSelectedState starts rows as STATE_USER_NOTONLINE.
            boolean isFileTransferUnlimited = JeeOPlusHelper.isFileTransferServiceUnlimited();

            if (isFileTransferUnlimited && mMessageDataBase instanceof JeeOPlusMessageStore.ChatMediaData) {
                boolean isDataChanged = false;

                // User names match ignoring case, and only the first match is looked at. Becoming
                // available turns a blocked row into unselected, and any other presence blocks it.
                // A row already in the target state is left alone and no refresh is posted.
                for (Map.Entry<String, Byte> entry : mSelectedContacts.entrySet()) {
                    if (userName.equalsIgnoreCase(entry.getKey())) {
                        if (presenceType == Presence.Type.available && entry.getValue() == STATE_USER_NOTONLINE) {
                            entry.setValue(STATE_UNSELECTED);

                            isDataChanged = true;
                        } else if (presenceType != Presence.Type.available && entry.getValue() != STATE_USER_NOTONLINE) {
                            entry.setValue(STATE_USER_NOTONLINE);

                            isDataChanged = true;
                        }

                        break;
                    }
                }

                if (isDataChanged) {
                    // Recounts because a row that has just been blocked may have been selected
                    // before. The refresh is posted with runOnUiThread so the view update runs on
                    // the UI thread.
                    computeSelectedCount();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDataListCtl.getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    public void notifyGroupLeft(String groupId) {
        try {
            mLock.lock();

            // getUserData searches only the full row list, so an unknown group id changes nothing.
            // A left group becomes STATE_USER_NOTONLINE, which click handlers ignore.
            final SubSectionList userData = getUserData(groupId);
            if (userData == null) return;

            mSelectedContacts.put(userData.mUserName, STATE_USER_NOTONLINE);
        } finally {
            mLock.unlock();
        }

        // The refresh is posted after the lock is released. During a search the query runs again
        // so the filtered lists are rebuilt; otherwise a plain refresh is enough.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasFilteredData()) {
                    searchText(mCommonSearchActionBar.getSearchText());
                } else {
                    mDataListCtl.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    public void notifyContactUpdated(final JeeOPlusUserData.UserData userInfo) {
        try {
            mLock.lock();

            // Copies the new name, image and status into the cached row. For a group, the status
            // line becomes its member-count label instead.
            final SubSectionList userData = getUserData(userInfo.mUserName);
            if (userData == null) return;

            userData.mDisplayName = userInfo.mDisplayName;
            userData.mDisplayImage = userInfo.mDisplayImage;

            final boolean isGroupChat = JeeOPlusConnection.isGroupJID(userInfo.mUserName);

            if (isGroupChat) {
                userData.mStatusMessage = GroupChatHelper.makeGroupMembersLabel(userInfo.mGroupMemberCount);
            } else {
                userData.mStatusMessage = userInfo.mStatusMessage;
            }

            // The runnable is posted while the lock is held but runs later on the UI thread,
            // without the lock. A blocked group whose details arrive is set back to
            // STATE_UNSELECTED, and an active search runs again so the filtered lists show the new
            // details.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isGroupChat && mSelectedContacts.get(userData.mUserName) == STATE_USER_NOTONLINE) {
                        mSelectedContacts.put(userData.mUserName, STATE_UNSELECTED);
                    }

                    if (hasFilteredData()) {
                        searchText(mCommonSearchActionBar.getSearchText());
                    } else {
                        mDataListCtl.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        } finally {
            mLock.unlock();
        }
    }

    //endregion

    //region Private Methods

    private void onMessageForwardClick() {
        // Per-destination storage runs off the UI thread. The thread reads mSelectedContacts
        // directly while the UI thread goes on to close the screen.
        Thread thread = new Thread() {
            public void run() {
                // Pending media-forward ids are kept in preferences under
                // PENDING_MESSAGE_FORWARD_MEDIA. When none are stored yet, the set starts empty.
                Set<String> forwardMediaList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.PENDING_MESSAGE_FORWARD_MEDIA);
                byte userType;

                if (forwardMediaList == null) {
                    forwardMediaList = new HashSet<>();
                }

                for (Map.Entry<String, Byte> userData : mSelectedContacts.entrySet()) {
                    if (userData.getValue() == STATE_SELECTED) {
                        String userName = userData.getKey();

                        // getUserType picks the route: the connection's own user name means
                        // storyline, a name in the stored story node list means story, and
                        // anything else is a chat. Recent-chat users fall into the chat branch
                        // too.
                        userType = getUserType(userData.getKey());

                        if (userType == SECTION_TYPE_STORYLINE) {
                            PendingMessageDelegate.getInstance().setPendingStoryLine();
                            PubSubStoryLineHelper.storeContent(mMessageDataBase);
                        } else if (userType == SECTION_TYPE_STORY) {
                            PendingMessageDelegate.getInstance().addPendingStoryPostNode(userName);
                            PubSubStoryHelper.storeContent(mMessageDataBase, userName);
                        } else {
                            if (JeeOPlusHelper.isConnectAppUser(userName)) {
                                // Connect-app recipients get a clone with status IS_UNKNOWN, so
                                // the shared mMessageDataBase stays unchanged for the other
                                // recipients.
                                JeeOPlusMessageStore.MessageDataBase connectAppMsg = mMessageDataBase.clone();
                                connectAppMsg.mMessageStatus = JeeOPlusMessageStore.IS_UNKNOWN;

                                JeeOPlusMessageStore.getInstance().storeBackgroundSendMessage(mFromUserName, userName, connectAppMsg, false);
                                ChatHelper.storeChatInfo(userName, connectAppMsg);
                                ChatBotHelper.sendConnectAppBotMessage(false);
                            } else {
                                JeeOPlusMessageStore.getInstance().storeBackgroundSendMessage(mFromUserName, userName, mMessageDataBase, false);

                                ChatHelper.storeChatInfo(userName, mMessageDataBase);
                                PendingMessageDelegate.getInstance().addPendingUserName(userName);

                                if (mMessageDataBase instanceof JeeOPlusMessageStore.ChatMediaData) {
                                    // Id is the user name, the message id, ':' and the selected
                                    // count. For example, user u1, mId 42 and 3 selected rows give
                                    // u142:3. The count is the same for every recipient in one
                                    // forward.
                                    String messageId = userName + Long.toString(mMessageDataBase.mId) + ":" + mSelectedCount;

                                    forwardMediaList.add(messageId);
                                }
                            }
                        }
                    }
                }

                // All new ids are written back in a single call after the loop.
                JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.PENDING_MESSAGE_FORWARD_MEDIA, forwardMediaList);

                // Queued sends are processed now only while connected; otherwise they stay
                // recorded in PendingMessageDelegate and preferences.
                if (JeeOPlusConnection.isServerConnected()) {
                    PendingMessageDelegate.getInstance().processPendingMessages();
                }
            }
        };

        thread.start();

        // Set before onBackPressed so the search-mode branch is skipped and the screen closes
        // while the thread keeps running.
        mIsMessagePosted = true;

        onBackPressed();
    }

    private byte getUserType(String userName) {
        byte userType;

        // The storyline row's state is stored under the connection's user name in
        // SectionDataAdapter.onClick, so a match with that name identifies the storyline.
        if (userName.equals(JeeOPlusConnection.getInstance().getUserName())) {
            userType = SECTION_TYPE_STORYLINE;
        } else {
            Set<String> storyList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
            // With no stored story set, every other name becomes a chat destination. This method
            // never returns SECTION_TYPE_RECENTCHAT.
            userType = storyList != null && storyList.contains(userName) ? SECTION_TYPE_STORY : SECTION_TYPE_ALLCONTACTS;
        }

        return userType;
    }

    private SubSectionList getUserData(String userName) {
        // Linear scan of the full row list. equals is called on the non-null argument, so header
        // rows with a null mUserName simply do not match. Returns null when the name is absent.
        for (SubSectionList listData : mSubSectionListData) {
            if (userName.equals(listData.mUserName)) {
                return listData;
            }
        }

        return null;
    }

    private void computeSelectedCount() {
        // Counts STATE_SELECTED and STATE_TRANSFER_SUCCESS, the two states that a click turns back
        // into STATE_UNSELECTED.
        mSelectedCount = 0;

        for (Byte userStatus : mSelectedContacts.values()) {
            if (userStatus == STATE_SELECTED || userStatus == STATE_TRANSFER_SUCCESS) {
                ++mSelectedCount;
            }
        }
    }

    private boolean isAllSelected() {
        // True only when every map entry is counted. Because the size includes
        // STATE_USER_NOTONLINE entries, this is false whenever such an entry exists.
        return mSelectedCount == mSelectedContacts.size();
    }

    private void setControls(final Intent intent) {
        // Resolves the theme's colorPrimary attribute to a color resource, then to the color used
        // for tinting.
        int colorPrimary = JeeOPlusHelper.obtainStyledAttribute(this, JeeOPlusPreferences.getMainScreenTheme(), R.attr.colorPrimary);
        mColorFilter = getResources().getColor(colorPrimary);

        // A share coming from another app gets the receive title, and an in-app forward gets the
        // forward title.
        boolean interAppType = intent.hasExtra(JeeOPlusConstants.INTENT_INTERAPP_TYPE);

        JeeOPlusHelper.addProfileImage(this, mBitmapCache);

        mCommonSearchActionBar.create(this, R.id.common_toolbar_id, interAppType ? R.string.title_activity_simpledatareceive : R.string.title_activity_messageforward, false);
        mSearchStatusTextCtl = (TextView) findViewById(R.id.search_status_id);
        mDataListCtl = (RecyclerView) findViewById(R.id.listview_id);

        final int decorOffset = getResources().getDimensionPixelSize(R.dimen.medium_margin_vertical);

        // The first row gets only a bottom offset and every later row gets top and bottom offsets,
        // so neighbouring rows are separated by twice decorOffset. Both the position-based and the
        // view-based overloads are overridden so either call path gives the same spacing.
        mDataListCtl.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                super.getItemOffsets(outRect, itemPosition, parent);

                if (itemPosition == 0) {
                    outRect.set(0, 0, 0, decorOffset);
                } else {
                    outRect.set(0, decorOffset, 0, decorOffset);
                }
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int itemPosition = parent.getChildAdapterPosition(view);

                if (itemPosition == 0) {
                    outRect.set(0, 0, 0, decorOffset);
                } else {
                    outRect.set(0, decorOffset, 0, decorOffset);
                }
            }
        });

        mSelectAllCtl = (ImageView) findViewById(R.id.selectall_id);

        final ImageView imageCtl = (ImageView) findViewById(R.id.send_id);
        imageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send does nothing while no row is selected. Otherwise the button's animation
                // plays first and its completion runnable starts forwarding.
                if (mSelectedCount != 0) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            onMessageForwardClick();
                        }
                    };

                    AnimationHelper.startCenterAnimation(imageCtl, MessageForwardActivity.this, false, runnable);
                }
            }
        });

        // Initial animation of the send button; null means nothing runs when it ends.
        AnimationHelper.startCenterAnimation(imageCtl, this, true, null);

        IQRosterResult resultIQ = IQRosterResult.getInstance();
        RosterContacts rosterContacts = resultIQ.getRosterContacts();
        // Registering lets roster and group-subject changes reach setPresenceStatus,
        // notifyGroupLeft and notifyContactUpdated. onBackPressed and onDestroy undo both
        // registrations.
        rosterContacts.setMessageForwardActivity(this);

        JeeOPlusGroupSubjectUpdatedListener.getInstance().setMessageForwardActivity(this);

        // Building the message may download a file and read several stores, so it runs on its own
        // thread. The adapter is installed only once that work finishes.
        Thread thread = new Thread() {
            public void run() {
                updateDataListThreadHandler(intent);
            }
        };

        thread.start();
    }

    private void updateDataListThreadHandler(Intent intent) {
        Bitmap mediaImage;
        byte mediaType;
        String targetedFile;

        // The message source is chosen in priority order. First an inter-app share (type and data
        // both present), then a storyline entry (time id passed), then a story item (position
        // passed), and otherwise the chat message at INTENT_MESSAGE_POS in the open ChatActivity.
        // Every early return skips fetchDataList, so the list stays empty.
        try {
            mLock.lock();

            JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
            Calendar today = Calendar.getInstance();
            Date date = today.getTime();
            // The current time in milliseconds becomes the new message id, and the same Date
            // becomes its timestamp.
            long id = date.getTime();
            boolean ignoreStoryLine = false, ignoreStoryUser = false;

            String interAppType = intent.getStringExtra(JeeOPlusConstants.INTENT_INTERAPP_TYPE);
            String interAppData = intent.getStringExtra(JeeOPlusConstants.INTENT_INTERAPP_DATA);
            String interAppTextData = intent.getStringExtra(JeeOPlusConstants.INTENT_INTERAPP_TEXT_DATA);
            // -2 marks an extra that was not passed
            int storyItemPosition = intent.getIntExtra(JeeOPlusConstants.INTENT_POSITION, -2);
            long storyLineTimeId = intent.getLongExtra(JeeOPlusConstants.INTENT_STORYLINE_TIME, -2);
            String ignoreUserName = intent.getStringExtra(JeeOPlusConstants.INTENT_IGNORE_USERNAME);

            // The caller may exclude storyline or story destinations, and the chosen source below
            // can add more exclusions.
            ignoreStoryLine = intent.getBooleanExtra(JeeOPlusConstants.INTENT_IGNORE_STORYLINE, false);
            ignoreStoryUser = intent.getBooleanExtra(JeeOPlusConstants.INTENT_IGNORE_STORY, false);

            if (interAppType != null && interAppData != null) {
                // text/plain becomes a chat text message; other types become media, mixed content
                // or a file.
                if (interAppType.equals("text/plain")) {
                    mMessageDataBase = messageStore.getChatMessageInstance(id, true, interAppData, date, JeeOPlusMessageStore.IS_NOTSENT, null);
                } else if (interAppType.startsWith("image/")) {
                    mediaType = interAppType.equals("image/gif") ? JeeOPlusMessageStore.MESSAGE_TYPE_GIF : JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE;

                    // A remote image is downloaded to a temporary file, and its folder and
                    // extension follow the subtype; a local image path is used as it is. An image
                    // subtype other than gif, jpg, jpeg or png is tracked and stops loading, and
                    // so does a failed download.
                    if (interAppData.toLowerCase().startsWith("http")) {
                        if (interAppType.equals("image/gif")) {
                            targetedFile = JeeOPlusMediaHelper.getOutputMediaFolderPath(6) + File.separator + JeeOPlusHelper.getTemporaryFileName("gif");
                        } else if (interAppType.equals("image/jpg") || interAppType.equals("image/jpeg")) {
                            targetedFile = JeeOPlusMediaHelper.getOutputMediaFolderPath(1) + File.separator + JeeOPlusHelper.getTemporaryFileName("jpg");
                        } else if (interAppType.equals("image/png")) {
                            targetedFile = JeeOPlusMediaHelper.getOutputMediaFolderPath(1) + File.separator + JeeOPlusHelper.getTemporaryFileName("png");
                        } else {
                            CoreApplication.trackException(new Exception("Unknown interapptype: " + interAppType));

                            return;
                        }

                        if (!JeeOPlusHttpRequestService.downloadFile(interAppData, targetedFile, null)) {
                            return;
                        } else {
                            File sourceFile = new File(targetedFile);
                            JeeOPlusMediaHelper.scanMediaForNewFiles(sourceFile);
                        }
                    } else {
                        targetedFile = interAppData;
                    }

                    mediaImage = JeeOPlusHelper.getImageThumbnailSquare(targetedFile);
                    mMessageDataBase = messageStore.getChatMediaInstance(id, true, mediaType, mediaImage, Uri.parse(targetedFile), date, JeeOPlusMessageStore.IS_NOTSENT, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS, null);
                } else if (interAppType.startsWith("video/")) {
                    mediaImage = JeeOPlusHelper.getVideoThumbnailSquare(interAppData);
                    mMessageDataBase = messageStore.getChatMediaInstance(id, true, JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO, mediaImage, Uri.parse(interAppData), date, JeeOPlusMessageStore.IS_NOTSENT, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS, null);
                } else if (interAppType.startsWith("imagecontent/") || interAppType.startsWith("videocontent/")) {
                    // Mixed content pairs media with the shared text from interAppTextData. Images
                    // use the chat thumbnail and videos a square video thumbnail.
                    mediaType = interAppType.startsWith("imagecontent/") ? JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_IMAGE_CONTENT : JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_VIDEO_CONTENT;
                    mediaImage = mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_IMAGE_CONTENT ? JeeOPlusHelper.getImageThumbnailForChat(interAppData) : JeeOPlusHelper.getVideoThumbnailSquare(interAppData);

                    mMessageDataBase = messageStore.getJeeOPlusMixedContentData(id, true, mediaType, mediaImage, Uri.parse(interAppData), interAppTextData, date, JeeOPlusMessageStore.IS_NOTSENT, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS, null);
                } else {
                    // Any other type is sent as a plain file, which is never offered to the
                    // storyline or to stories.
                    mMessageDataBase = messageStore.getChatFileInstance(id, true, JeeOPlusMessageStore.MESSAGE_TYPE_FILE, Uri.parse(interAppData), date, JeeOPlusMessageStore.IS_NOTSENT, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS, null);

                    ignoreStoryLine = true;
                    ignoreStoryUser = true;
                }
            } else if (storyLineTimeId != -2) {
                // Forwarding a storyline entry removes the storyline itself as a destination. Sub
                // types 3 and 4 are rebuilt from their sticker data as bitmap and gif stickers.
                ignoreStoryLine = true;

                PubSubStoryLine pubSubStoryLine = PubSubStoryLine.getInstance();
                PubSubStoryLineDB storyLineDB = pubSubStoryLine.getPubSubStoryLineDB();
                PubSubStoryLineDB.StoryLineData storyData = storyLineDB.getData(storyLineTimeId);

                if (storyData.mSubType == 3) {
                    mMessageDataBase = JeeOPlusMessageStore.getInstance().getChatStickerBitmapInstance(id, true, storyData.mStickerData, date, JeeOPlusMessageStore.IS_NOTSENT, null);
                } else if (storyData.mSubType == 4) {
                    mMessageDataBase = JeeOPlusMessageStore.getInstance().getChatStickerGifInstance(id, true, storyData.mStickerData, date, JeeOPlusMessageStore.IS_NOTSENT, null);
                } else if (storyData.isExternalVideoStory()) {
                    JeeOPlusStoryMessage.HeadlineData request = PubSubStoryHelper.getProtoMessage(storyData);
                    mMessageDataBase = JeeOPlusMessageStore.getInstance().getStoryMessageData(id, true, request, date, JeeOPlusMessageStore.IS_NOTSENT, null);
                } else {
                    mMessageDataBase = JeeOPlusMessageStore.getInstance().getStoryLineMessageData(id, true, PubSubStoryLineHelper.getStoryLineMessage(storyData), date, JeeOPlusMessageStore.IS_NOTSENT, null);
                }
            } else if (storyItemPosition != -2) {
                // Forwarding a story item removes stories as destinations. If no item exists at
                // that node and position, loading stops.
                ignoreStoryUser = true;

                String nodeName = intent.getStringExtra(JeeOPlusConstants.INTENT_NODE_NAME);
                PubSubStoryDB.StoryData storyData = PubSubStoryHelper.getData(nodeName, storyItemPosition);

                if (storyData == null) {
                    return;
                } else if (storyData.mSubType == 2) {
                    mMessageDataBase = JeeOPlusMessageStore.getInstance().getChatStickerBitmapInstance(id, true, storyData.mStickerData, date, JeeOPlusMessageStore.IS_NOTSENT, null);
                } else if (storyData.mSubType == 3) {
                    mMessageDataBase = JeeOPlusMessageStore.getInstance().getChatStickerGifInstance(id, true, storyData.mStickerData, date, JeeOPlusMessageStore.IS_NOTSENT, null);
                } else {
                    mMessageDataBase = JeeOPlusMessageStore.getInstance().getStoryMessageData(id, true, PubSubStoryHelper.getStoryMessage(storyData, nodeName), date, JeeOPlusMessageStore.IS_NOTSENT, null);
                }
            } else {
                // A chat forward reads from the currently open ChatActivity. Without it, or
                // without a message position (default -1), nothing loads.
                ChatActivity chatActivity = JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatActivity();
                if (chatActivity == null) return;

                int position = intent.getIntExtra(JeeOPlusConstants.INTENT_MESSAGE_POS, -1);
                if (position == -1) return;

                mMessageDataBase = chatActivity.getChatMessageData(position);

                // An unread-message wrapper is unwrapped so that the inner message is forwarded.
                if (mMessageDataBase instanceof JeeOPlusMessageStore.UnreadMessageData) {
                    mMessageDataBase = ((JeeOPlusMessageStore.UnreadMessageData) mMessageDataBase).mMessageDataBase;
                }

                // Cloning keeps the chat's own copy untouched. The copy gets a fresh id and date,
                // mPosition true like every factory-built message above, and status not sent.
                mMessageDataBase = mMessageDataBase.clone();
                mMessageDataBase.mId = id;
                mMessageDataBase.mDate = date;
                mMessageDataBase.mPosition = true;
                mMessageDataBase.mMessageStatus = JeeOPlusMessageStore.IS_NOTSENT;

                // Media and file copies restart their transfer status as in progress, the same as
                // messages built from shares.
                if (mMessageDataBase instanceof JeeOPlusMessageStore.ChatMediaData) {
                    ((JeeOPlusMessageStore.ChatMediaData) mMessageDataBase).mFileTransferStatus = JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS;
                } else if (mMessageDataBase instanceof JeeOPlusMessageStore.ChatFileData) {
                    ((JeeOPlusMessageStore.ChatFileData) mMessageDataBase).mFileTransferStatus = JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS;
                }
            }

            // Rows are built and given states before the adapter exists, so the first bind finds
            // every item row in mSelectedContacts.
            fetchDataList(ignoreUserName, ignoreStoryLine, ignoreStoryUser);
            updateSelectedState();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Layout manager and adapter are attached on the UI thread, and only after the
                    // data is complete.
                    mDataListCtl.setLayoutManager(new LinearLayoutManager(MessageForwardActivity.this, LinearLayoutManager.VERTICAL, false));

                    mDataListCtl.setAdapter(new SectionDataAdapter());
                    mDataListCtl.getAdapter().notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // Any failure is tracked, and the finally block still releases the lock.
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    private void updateSelectedState() {
        Byte userStatus;
        // Initial state per row: with unlimited file transfer and a media message, groups and
        // favorites that are not available start as STATE_USER_NOTONLINE, and everything else
        // starts unselected. Header rows have a null user name and get no entry.
        boolean isFileTransferUnlimited = JeeOPlusHelper.isFileTransferServiceUnlimited();

        for (SubSectionList userData : mSubSectionListData) {
            if (userData.mUserName != null) {
                userStatus = (isFileTransferUnlimited &&
                        mMessageDataBase instanceof JeeOPlusMessageStore.ChatMediaData &&
                        (JeeOPlusConnection.isGroupJID(userData.mUserName) ||
                                (userData.mIsFavorite && userData.mPresenceType != Presence.Type.available))
                ) ? STATE_USER_NOTONLINE : STATE_UNSELECTED;

                mSelectedContacts.put(userData.mUserName, userStatus);
            }
        }
    }

    private void fetchDataList(String ignoreUserName, boolean ignoreStoryLine, boolean ignoreStory) {
        try {
            // Sections are appended in a fixed order: storyline, stories, recent chats, all
            // contacts. position tracks the next header index in mSubSectionListData. For example,
            // a storyline, two stories and three recent chats give row 0 storyline, row 1 story
            // header, rows 2-3 stories, row 4 recent header and rows 5-7 chats, with sections
            // (0,0), (1,2) and (4,3).
            mLock.lock();

            ArrayList<JeeOPlusContactList.UserData> listData;
            boolean hasData;
            int position = 0;

            if (!ignoreStoryLine) {
                UserDataForm dataForm = CurrentUserData.getInstance().getUserData();
                // The storyline is a single row with no header, and its SectionList records zero
                // items, so it takes up one position.
                mSubSectionListData.add(new SubSectionList(dataForm.getUsername(), JeeOPlusApplication.getInstance().getString(R.string.title_storyline), dataForm.getProfileImage(), null, false, null, null, null, dataForm.isGifImage()));
                mSectionListData.add(new SectionList(position, 0, JeeOPlusApplication.getInstance().getString(R.string.title_storyline), SECTION_TYPE_STORYLINE, -2));

                ++position;
            }

            if (!ignoreStory) {
                Set<String> storyList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
                hasData = storyList != null && !storyList.isEmpty();

                if (hasData) {
                    int itemCount = 0;

                    for (String nodeName : storyList) {
                        PubSubStoryDB.PubSubStoryMetadata subModel = PubSubStoryHelper.getStoryMetadata(nodeName);

                        // Only story nodes that are subscribed and open to posting are listed. The
                        // header row is added just before the first qualifying node, so a set with
                        // none adds no section.
                        if (subModel != null && subModel.mIsSubscribed && subModel.mIsOpenToPost) {
                            if (itemCount == 0) {
                                mSubSectionListData.add(new SubSectionList(null, JeeOPlusApplication.getInstance().getString(R.string.title_story), null, null, false, null, null, null, false));
                            }

                            mSubSectionListData.add(new SubSectionList(subModel.mNodeName, subModel.mDisplayName, subModel.mImage, "", false, null, null, subModel.mLanguage, JeeOPlusHelper.isGifImage(subModel.mImageLocalPath)));
                            ++itemCount;
                        }
                    }

                    if (itemCount > 0) {
                        mSectionListData.add(new SectionList(position, itemCount, JeeOPlusApplication.getInstance().getString(R.string.title_story), SECTION_TYPE_STORY, R.drawable.story_white_36));
                        position += itemCount + 1;
                    }
                }
            }

            ArrayList<JeeOPlusContactList.UserData> recentDataList = JeeOPlusContactList.getContactList((short) 64, (byte) 0);

            if (ignoreUserName != null && !ignoreUserName.isEmpty()) {
                for (JeeOPlusContactList.UserData dataInfo : recentDataList) {
                    // The removal inside the for-each is followed at once by break, so the
                    // iterator is never advanced after the list changes and no
                    // ConcurrentModificationException occurs.
                    if (ignoreUserName.equals(dataInfo.mUserName)) {
                        recentDataList.remove(dataInfo);
                        break;
                    }
                }
            }

            hasData = recentDataList != null && !recentDataList.isEmpty();

            if (hasData) {
                int itemCount = 0;

                for (JeeOPlusContactList.UserData data : recentDataList) {
                    if (itemCount == 0) {
                        mSubSectionListData.add(new SubSectionList(null, JeeOPlusApplication.getInstance().getString(R.string.title_recentchat), null, null, false, null, null, null, false));
                    }

                    // The status line falls back to the display phone number when the status
                    // message is null or empty.
                    String statusMessage = (data.mStatusMessage != null && !data.mStatusMessage.isEmpty()) ? data.mStatusMessage : data.mDisplayPhoneNumber;
                    mSubSectionListData.add(new SubSectionList(data.mUserName, data.mDisplayName, data.mDisplayImage, statusMessage, data.mIsFavorite, data.mPresenceType, data.mPresenceMode, null, data.isDisplayGifImage()));
                    ++itemCount;
                }

                if (itemCount > 0) {
                    mSectionListData.add(new SectionList(position, itemCount, JeeOPlusApplication.getInstance().getString(R.string.title_recentchat), SECTION_TYPE_RECENTCHAT, R.drawable.recent_chat_white_24));
                    // position moves past the header and its items; for example, from 4 with three
                    // chats it becomes 8.
                    position += itemCount + 1;
                }
            }

            // Full contact list, with the excluded user removed the same way as above.
            listData = JeeOPlusContactList.getContactList((short) 60, (byte) 1);

            if (ignoreUserName != null && !ignoreUserName.isEmpty()) {
                for (JeeOPlusContactList.UserData dataInfo : listData) {
                    if (ignoreUserName.equals(dataInfo.mUserName)) {
                        listData.remove(dataInfo);
                        break;
                    }
                }
            }

            hasData = listData != null && !listData.isEmpty();

            if (hasData) {
                int itemCount = 0;

                for (JeeOPlusContactList.UserData data : listData) {
                    // Contacts already listed under recent chats are skipped
                    if (isValueNotExist(data.mUserName, recentDataList)) {
                        if (itemCount == 0) {
                            mSubSectionListData.add(new SubSectionList(null, JeeOPlusApplication.getInstance().getString(R.string.all_contacts), null, null, false, null, null, null, false));
                        }

                        String statusMessage = (data.mStatusMessage != null && !data.mStatusMessage.isEmpty()) ? data.mStatusMessage : data.mDisplayPhoneNumber;
                        mSubSectionListData.add(new SubSectionList(data.mUserName, data.mDisplayName, data.mDisplayImage, statusMessage, data.mIsFavorite, data.mPresenceType, data.mPresenceMode, null, data.isDisplayGifImage()));
                        ++itemCount;
                    }
                }

                // If every contact is already a recent chat, itemCount stays zero and no
                // all-contacts section is added.
                if (itemCount > 0) {
                    mSectionListData.add(new SectionList(position, itemCount, JeeOPlusApplication.getInstance().getString(R.string.all_contacts), SECTION_TYPE_ALLCONTACTS, R.drawable.contacts_white));
                    position += itemCount + 1;
                }
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Linear scan calling equals on each entry's mUserName, so every entry needs a non-null user
     * name.
     */
    private boolean isValueNotExist(String userName, ArrayList<JeeOPlusContactList.UserData> listData) {
        for (JeeOPlusContactList.UserData data : listData) {
            if (data.mUserName.equals(userName)) {
                return false;
            }
        }

        return true;
    }

    private void addDataInFilteredList(String searchText, SectionList section) {
        SubSectionList subSection;
        // position is where this section's header will land, which is the filtered list's current
        // size.
        int count = 0, position = mFilteredSubSectionList.size() > 0 ? mFilteredSubSectionList.size() : 0;

        // A section's items follow its header row in mSubSectionListData
        for (int i = section.mHeaderPosition; i < (section.mHeaderPosition + section.mItemCount); ++i) {
            // Items start one row past the header, hence i + 1.
            subSection = mSubSectionListData.get(i + 1);

            // Matches the query as a case-insensitive substring of the display name or status
            // line. The header row is copied only before the first match, so a section without
            // matches leaves nothing behind. Example: the filtered list holds 3 rows and a
            // section's items 2 and 4 match; the header goes to index 3, the matches to 4 and 5,
            // and the new SectionList is (3, 2).
            if ((subSection.mDisplayName != null && subSection.mDisplayName.toLowerCase().contains(searchText.toLowerCase())) || (subSection.mStatusMessage != null && subSection.mStatusMessage.toLowerCase().contains(searchText.toLowerCase()))) {
                if (count == 0) {
                    mFilteredSubSectionList.add(mSubSectionListData.get(i));
                }

                ++count;
                mFilteredSubSectionList.add(subSection);
            }
        }

        if (count > 0) {
            mFilteredSectionList.add(new SectionList(position, count, section.mDisplayName, section.mType, section.mDisplayImageId));
        }
    }

    private void updateSearchResults() {
        // With no matches, the status text shows and the list is hidden. Otherwise the list
        // refreshes and scrolls to the top.
        if (hasFilteredData()) {
            mDataListCtl.getAdapter().notifyDataSetChanged();
            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mDataListCtl.scrollToPosition(0);
        } else {
            mSearchStatusTextCtl.setVisibility(View.VISIBLE);
            mDataListCtl.setVisibility(View.GONE);
        }
    }

    private boolean hasData() {
        return mSubSectionListData != null && !mSubSectionListData.isEmpty();
    }

    private boolean hasFilteredData() {
        // A search with no matches leaves an empty, non-null filtered list, which counts as no
        // filter here. The adapters then read the full lists while the list view stays hidden.
        return mFilteredSubSectionList != null && !mFilteredSubSectionList.isEmpty();
    }

    private SubSectionList getDataItem(int position) {
        // Resolves a row index against the filtered list during a search, and against the full
        // list otherwise. Callers pass header position + 1 + item offset.
        return hasFilteredData() ? mFilteredSubSectionList.get(position) : mSubSectionListData.get(position);
    }

    //endregion

    //region Private classes

    private class SectionList {
        private String mDisplayName;

        private int mHeaderPosition, mItemCount, mDisplayImageId;

        private byte mType;

        public SectionList(int position, int itemCount, String displayName, byte type, int displayImage) {
            mHeaderPosition = position;
            mItemCount = itemCount;
            mDisplayName = displayName;
            mType = type;
            mDisplayImageId = displayImage;
        }
    }

    /**
     * One row: a destination (user, group, story node or the storyline) or a section header whose
     * mUserName is null. mLanguage is set only for story nodes and selects a localized display
     * name.
     */
    private class SubSectionList {
        private String mUserName, mDisplayName, mStatusMessage, mLanguage;
        private Bitmap mDisplayImage;
        private boolean mIsFavorite, mIsGifImage;
        private Presence.Type mPresenceType;
        private Presence.Mode mPresenceMode;

        public SubSectionList(String userName, String displayName, Bitmap displayImage, String status, boolean isFavorite, Presence.Type presentType, Presence.Mode mode, String language, boolean isGifImage) {
            mUserName = userName;
            mDisplayName = displayName;
            mDisplayImage = displayImage;
            mStatusMessage = status;
            mIsFavorite = isFavorite;
            mPresenceType = presentType;
            mPresenceMode = mode;
            mLanguage = language;
            mIsGifImage = isGifImage;
        }
    }

    private class CommonViewHolder extends RecyclerView.ViewHolder {
        private View mParentLayoutCtl, mDividerCtl, mStoryLineCtl;
        private ImageView mImageCtl, mItemSelectedCtl, mIndicatorImageCtl;
        private TextView mDisplayNameCtl;

        /**
         * isDataItem tells which layout the holder wraps: item rows have a divider, and the
         * storyline layout has its own clickable container.
         */
        public CommonViewHolder(View itemLayoutView, boolean isDataItem) {
            super(itemLayoutView);

            mParentLayoutCtl = itemLayoutView.findViewById(R.id.parent_layout_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mIndicatorImageCtl = (ImageView) itemLayoutView.findViewById(R.id.indicator_image_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mItemSelectedCtl = (ImageView) itemLayoutView.findViewById(R.id.item_selected_id);

            if (isDataItem) {
                mDividerCtl = itemLayoutView.findViewById(R.id.divider_id);
            } else {
                mStoryLineCtl = itemLayoutView.findViewById(R.id.storyline_parent_layout_id);
            }
        }

        /**
         * Unselected and selected show the shared checkbox drawable. Success, failure and
         * not-online show fixed icons with the background cleared, and any other value, null
         * included, clears the image.
         */
        public void setSelection(Byte userStatus) {
            if (userStatus == STATE_UNSELECTED || userStatus == STATE_SELECTED) {
                JeeOPlusHelper.setCheckedImageDrawable(MessageForwardActivity.this, mItemSelectedCtl, userStatus == STATE_SELECTED);
            } else {
                int imageId = -1;

                if (userStatus == STATE_TRANSFER_SUCCESS) {
                    imageId = R.drawable.check_grey;
                } else if (userStatus == STATE_TRANSFER_FAILED) {
                    imageId = R.drawable.error;
                } else if (userStatus == STATE_USER_NOTONLINE) {
                    imageId = R.drawable.circle_outline_grey;
                }

                if (imageId != -1) {
                    mItemSelectedCtl.setImageResource(imageId);
                } else {
                    mItemSelectedCtl.setImageBitmap(null);
                }

                JeeOPlusBackCompat.setBackground(mItemSelectedCtl, null);
            }
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageCtl;

        private TextView mDisplayNameCtl, mItemCountCtl;

        private RecyclerView mStoryRecycleViewCtl;

        public SectionViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mItemCountCtl = (TextView) itemLayoutView.findViewById(R.id.itemcount_id);
            mStoryRecycleViewCtl = (RecyclerView) itemLayoutView.findViewById(R.id.story_listview_id);
        }
    }

    private class SectionDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The storyline section inflates its own layout into a CommonViewHolder. Every other
            // section gets a SectionViewHolder that hosts a nested list.
            if (viewType == STORYLINE_TYPE) {
                View itemLayoutView = inflater.inflate(R.layout.forward_message_storyline_item, parent, false);
                holder = new CommonViewHolder(itemLayoutView, false);
            } else {
                View itemLayoutView = inflater.inflate(R.layout.forward_message_section_item, parent, false);
                holder = new SectionViewHolder(itemLayoutView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof CommonViewHolder) {
                bindStoryLineViewHolder((CommonViewHolder) viewHolder, position);
            } else {
                bindViewHolderSubSection((SectionViewHolder) viewHolder, position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            SectionList sectionList = getSectionListData(position);

            // Byte view types widen to int. Only the storyline section maps to STORYLINE_TYPE.
            return sectionList.mType == SECTION_TYPE_STORYLINE ? STORYLINE_TYPE : DATA_TYPE;
        }

        @Override
        public int getItemCount() {
            // Counts sections, not rows; each section row shows its items through its own nested
            // adapter.
            return hasFilteredData() ? mFilteredSectionList.size() : mSectionListData.size();
        }

        @Override
        public void onClick(View view) {
            // Only the storyline container registers this listener, with its holder as tag. A
            // holder being removed reports NO_POSITION and is ignored.
            CommonViewHolder viewHolder = (CommonViewHolder) view.getTag();

            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // Without a search the adapter position is used as it is. During a search it is looked
            // up through the filtered section list.
            int position = getItemPosition(viewHolder.getAdapterPosition());

            // Only position 0 reacts, which is the storyline row when one was added.
            if (position == 0) {
                SubSectionList userData = mSubSectionListData.get(position);
                Byte userStatus = mSelectedContacts.get(userData.mUserName);

                // Blocked rows ignore taps. Unselected or failed becomes selected, and selected or
                // succeeded becomes unselected; mSelectedCount moves by one either way.
                if (userStatus != STATE_USER_NOTONLINE) {
                    if (userStatus == STATE_UNSELECTED || userStatus == STATE_TRANSFER_FAILED) {
                        ++mSelectedCount;
                        userStatus = STATE_SELECTED;
                    } else if (userStatus == STATE_SELECTED || userStatus == STATE_TRANSFER_SUCCESS) {
                        --mSelectedCount;
                        userStatus = STATE_UNSELECTED;
                    }

                    // Stored under the connection's user name, which getUserType recognizes as the
                    // storyline destination.
                    mSelectedContacts.put(JeeOPlusConnection.getInstance().getUserName(), userStatus);

                    viewHolder.setSelection(userStatus);
                    JeeOPlusHelper.setCheckedImageDrawable(MessageForwardActivity.this, mSelectAllCtl, isAllSelected());
                }
            }
        }

        private SectionList getSectionListData(int position) {
            return hasFilteredData() ? mFilteredSectionList.get(position) : mSectionListData.get(position);
        }

        /**
         * Only the view that should react gets this adapter as its listener, and the others are
         * made non-clickable. Every view carries the holder as its tag so onClick can find the
         * holder.
         */
        private void setProperties(View viewCtl, CommonViewHolder viewHolder, boolean enableListener) {
            if (enableListener) {
                viewCtl.setOnClickListener(this);
            } else {
                viewCtl.setClickable(false);
            }

            viewCtl.setTag(viewHolder);
        }

        private void resetProperties(View viewCtl) {
            viewCtl.setOnClickListener(null);
            viewCtl.setTag(null);
        }

        private int getItemPosition(int position) {
            return hasFilteredData() ? mFilteredSectionList.indexOf(mSectionListData.get(position)) : position;
        }

        private void bindStoryLineViewHolder(CommonViewHolder viewHolder, int position) {
            Byte userStatus;
            // position is the adapter position of the storyline section, which is 0 and also its
            // row index.
            SubSectionList userData = getDataItem(position);

            setProperties(viewHolder.mStoryLineCtl, viewHolder, true);
            setProperties(viewHolder.mParentLayoutCtl, viewHolder, false);
            setProperties(viewHolder.mImageCtl, viewHolder, false);
            setProperties(viewHolder.mDisplayNameCtl, viewHolder, false);
            setProperties(viewHolder.mItemSelectedCtl, viewHolder, false);

            // Gif avatars are cropped to fill the view, and still images are fitted inside it.
            viewHolder.mImageCtl.setScaleType(userData.mIsGifImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);

            // Without an image, outline clipping is turned off (setClipToOutline exists from
            // Lollipop on) and a placeholder with a per-user background is shown. Gif images use
            // the gif background helper from Lollipop on, and others get a rounded drawable with
            // the background cleared.
            if (userData.mDisplayImage == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.mImageCtl.setClipToOutline(false);
                }

                JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, null);
                CoreHelper.setProfileImageControlBackground(userData.mUserName, viewHolder.mImageCtl);
            } else if (userData.mIsGifImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CoreHelper.setProfileImageControlGifBackground(viewHolder.mImageCtl, userData.mDisplayImage);
            } else {
                viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(MessageForwardActivity.this, userData.mDisplayImage));
                JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
            }

            CoreHelper.resetSize(viewHolder.mIndicatorImageCtl);

            viewHolder.mDisplayNameCtl.setText(userData.mDisplayName);

            userStatus = mSelectedContacts.get(userData.mUserName);
            viewHolder.setSelection(userStatus);
        }

        private void bindViewHolderSubSection(SectionViewHolder viewHolder, int position) {
            // Fills the section row's icon, title and item count, then builds a fresh nested
            // adapter over the rows from header + 1 for mItemCount rows.
            SectionList sectionList = getSectionListData(position);

            viewHolder.mImageCtl.setImageResource(sectionList.mDisplayImageId);
            viewHolder.mDisplayNameCtl.setText(sectionList.mDisplayName);
            viewHolder.mItemCountCtl.setText(Integer.toString(sectionList.mItemCount));

            // Icons are tinted with the primary color only in light themes.
            if (!JeeOPlusPreferences.isDarkTheme()) {
                viewHolder.mImageCtl.setColorFilter(mColorFilter);
            }

            viewHolder.mStoryRecycleViewCtl.setLayoutManager(new LinearLayoutManager(MessageForwardActivity.this, LinearLayoutManager.VERTICAL, false));
            viewHolder.mStoryRecycleViewCtl.setAdapter(new SubSectionDataAdapter(sectionList.mHeaderPosition + 1, sectionList.mItemCount, sectionList.mType));
            viewHolder.mStoryRecycleViewCtl.getAdapter().notifyDataSetChanged();
        }
    }

    private class SubSectionDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        /**
         * mItemPosition is the row index of the section's first item, mDataCount its number of
         * items, and mHeaderType its section kind.
         */
        private int mItemPosition, mDataCount;
        private byte mHeaderType;

        private SubSectionDataAdapter(int position, int dataCount, byte headerType) {
            mItemPosition = position;
            mDataCount = dataCount;
            mHeaderType = headerType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = inflater.inflate(R.layout.forward_message_subsection_item, parent, false);

            return new CommonViewHolder(itemLayoutView, true);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindViewHolder((CommonViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return mDataCount;
        }

        @Override
        public void onClick(View view) {
            CommonViewHolder viewHolder = (CommonViewHolder) view.getTag();

            // Row index is first item + adapter position. During a search getDataItem reads the
            // filtered list, whose header positions were built for it.
            SubSectionList data = getDataItem(mItemPosition + viewHolder.getAdapterPosition());

            Byte userStatus = mSelectedContacts.get(data.mUserName);

            // Same toggle rules as the storyline row, but the state is stored under the row's own
            // user name.
            if (userStatus != STATE_USER_NOTONLINE) {
                if (userStatus == STATE_UNSELECTED || userStatus == STATE_TRANSFER_FAILED) {
                    ++mSelectedCount;
                    userStatus = STATE_SELECTED;
                } else if (userStatus == STATE_SELECTED || userStatus == STATE_TRANSFER_SUCCESS) {
                    --mSelectedCount;
                    userStatus = STATE_UNSELECTED;
                }

                mSelectedContacts.put(data.mUserName, userStatus);

                viewHolder.setSelection(userStatus);
                JeeOPlusHelper.setCheckedImageDrawable(MessageForwardActivity.this, mSelectAllCtl, isAllSelected());
            }
        }

        private void setProperties(View viewCtl, CommonViewHolder viewHolder, boolean enableListener) {
            if (enableListener) {
                viewCtl.setOnClickListener(this);
            } else {
                viewCtl.setClickable(false);
            }

            viewCtl.setTag(viewHolder);
        }

        private void resetProperties(View viewCtl) {
            viewCtl.setOnClickListener(null);
            viewCtl.setTag(null);
        }

        private void bindViewHolder(CommonViewHolder viewHolder, int position) {
            Byte userStatus;
            SubSectionList userData = getDataItem(mItemPosition + position);

            // A null user name means the offset reached a header row. This is reported, and the
            // holder is left unbound.
            if (userData.mUserName == null) {
                CoreApplication.trackException(new Exception("message forward item on header"));
            } else {
                boolean isGroupChat = JeeOPlusConnection.isGroupJID(userData.mUserName);
                boolean isStoryUser = PubSubStoryHelper.isPubSubStoryUser(userData.mUserName);
                // Blocked rows are dimmed to 30% alpha, for both the name and the group indicator.
                boolean userNotAvailable = mSelectedContacts.get(userData.mUserName) == STATE_USER_NOTONLINE;

                setProperties(viewHolder.mParentLayoutCtl, viewHolder, true);
                setProperties(viewHolder.mImageCtl, viewHolder, false);
                setProperties(viewHolder.mDisplayNameCtl, viewHolder, false);
                setProperties(viewHolder.mItemSelectedCtl, viewHolder, false);

                viewHolder.mImageCtl.setScaleType(userData.mIsGifImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);

                if (userData.mDisplayImage == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        viewHolder.mImageCtl.setClipToOutline(false);
                    }

                    // Placeholders: the group image for groups, a padded story icon on an oval
                    // colored from the display name for story nodes, and otherwise an empty
                    // profile image that reflects the presence mode.
                    if (isGroupChat) {
                        viewHolder.mImageCtl.setImageDrawable(mBitmapCache.get(JeeOPlusConstants.IMAGE_GROUP_EMPTY_PROFILE));
                        CoreHelper.setProfileImageControlBackground(userData.mUserName, viewHolder.mImageCtl);
                    } else if (isStoryUser) {
                        int size = getResources().getDimensionPixelSize(R.dimen.large_padding_size);
                        viewHolder.mImageCtl.setPadding(size, size, size, size);

                        int color = CoreHelper.getProfileImageColor(userData.mDisplayName);

                        viewHolder.mImageCtl.setImageResource(R.drawable.service_story_white_36);
                        CoreHelper.setImagesBackgroundColorAndOvalShape(viewHolder.mImageCtl, color, color);
                    } else {
                        JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, userData.mPresenceMode);
                        CoreHelper.setProfileImageControlBackground(userData.mUserName, viewHolder.mImageCtl);
                    }
                } else if (userData.mIsGifImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CoreHelper.setProfileImageControlGifBackground(viewHolder.mImageCtl, userData.mDisplayImage);
                } else {
                    // The third argument is true only in the story section, so story images get a
                    // different rounded variant from other rows.
                    viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(MessageForwardActivity.this, userData.mDisplayImage, mHeaderType == SECTION_TYPE_STORY));

                    JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
                }

                // Group rows size the indicator to group_item_size, and other rows reset its size.
                if (isGroupChat) {
                    int size = getResources().getDimensionPixelSize(R.dimen.group_item_size);
                    CoreHelper.setSize(viewHolder.mIndicatorImageCtl, size, size);

                    viewHolder.mIndicatorImageCtl.setAlpha(userNotAvailable ? 0.3f : 1.0f);
                } else {
                    CoreHelper.resetSize(viewHolder.mIndicatorImageCtl);
                }

                // Story nodes that carry a language show the localized display name.
                viewHolder.mDisplayNameCtl.setText((userData.mLanguage != null) ? JeeOPlusLocaleHelper.getLocaleString(userData.mLanguage, userData.mDisplayName, true) : userData.mDisplayName);
                viewHolder.mDisplayNameCtl.setAlpha(userNotAvailable ? 0.3f : 1.0f);

                userStatus = mSelectedContacts.get(userData.mUserName);
                viewHolder.setSelection(userStatus);

                // The divider shows under every item except the last. With 3 items, rows 0 and 1
                // show it and row 2 hides it, and a single item never shows it. A hidden divider
                // also has its top margin set to zero.
                if (getItemCount() > 1 && position < (getItemCount() - 1)) {
                    viewHolder.mDividerCtl.setVisibility(View.VISIBLE);
                } else {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.mDividerCtl.getLayoutParams();

                    if (params != null) {
                        params.topMargin = 0;
                        viewHolder.mDividerCtl.setLayoutParams(params);
                    }

                    viewHolder.mDividerCtl.setVisibility(View.GONE);
                }
            }
        }
    }

    //endregion
}
