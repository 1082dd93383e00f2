/*
 * Shows the registered user's contacts in a RecyclerView, split into a favorites section and an
 * all-contacts section. Each section is led by a synthetic header entry inserted into the same
 * list as the contacts. mDataList is shared by the UI thread and worker threads (initial load,
 * roster merges, favorite changes), and the methods here that rebuild or reorder it do so under
 * mLock, always in the order: remove headers, sort, re-add headers. Searching keeps a separate
 * list of indices into mDataList, and the adapter maps its positions through that list when one is
 * set. A long press opens a bottom-sheet menu and a touch on a row's image arms a swipe action;
 * both end in onBottomSheetItemSelected.
 */
package quarivik.jeeoplus.mainscreen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.contacts.ContactProfileActivity;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.search.SearchFilterProvider;
import quarivik.jeeoplus.search.SearchResultListener;
import quarivik.jeeoplus.ui.ItemSwipeHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;

public class ContactsFragment extends Fragment implements SearchResultListener, SearchFilterProvider, MainScreenActivity.TabChangeListener, MainScreenActivity.UpdateScrollListPosition {
    /**
     * Bundle key under which newInstance stores the tab number and onCreate reads it back.
     */
    private static final String ARG_TAB_NUMBER = "tab_number";
    // Menu options
    private static final byte OPTION_INVALID = 0x00;
    /**
     * These ids serve as the BottomSheetItem ids and as the armed swipe action. OPTION_INVALID (0)
     * means no swipe action is armed.
     */
    private static final byte OPTION_VIEW_PROFILE = 0x01;
    private static final byte OPTION_REMOVE_FAVORITE = 0x02;
    private static final byte OPTION_CALL = 0x03;
    private static final byte OPTION_ADD_AS_FAVORITE = 0x04;
    private static final byte OPTION_INVITE_FRIEND = 0x05;

    // Request codes for activity
    private static final byte REQUEST_FAVORITE_CONTACTS = 0x00;
    /**
     * Selects which third item createBottomSheetItems offers. REQUEST_PHONE_CONTACTS is also the
     * code passed to PhoneContactsController.updatePhoneContacts by refreshPhoneContacts.
     */
    private static final byte REQUEST_CONNECT_CONTACTS = 0x01;
    private static final byte REQUEST_PHONE_CONTACTS = 0x02;

    // Alpha applied to the controls of a blocked user
    private static final float ALPHA_BLOCKED_USER = 0.3f;

    /**
     * Stays -1 when the fragment was created without arguments.
     */
    private int mTabNumber = -1;

    /**
     * The controls below are found in setControls, which runs only for registered users; in the
     * guest layout they stay null.
     */
    private SwipeRefreshLayout mSwipeRefreshCtl;
    private RecyclerView mDataListCtl;
    private TextView mSearchStatusTextCtl;
    private TextView mStatusTextCtl;
    private ImageView mStatusImageCtl;
    private TextView mTryAgainCtl;
    /**
     * Guards mDataList and the two header positions against concurrent change by the UI thread and
     * the worker threads started in this class.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Set when a phone-contacts refresh starts and cleared only in the runnable that
     * updatePhoneContacts posts. While it is set, row taps, long presses and swipe arming are
     * ignored, and further refresh requests return at once.
     */
    private boolean mIsPhoneContactsUpdateInProgress;

    /**
     * View-type ids returned by getItemViewType; onCreateViewHolder inflates the header layout for
     * either header type.
     */
    private static int TYPE_HEADER_FAVORITES = 0;
    private static int TYPE_HEADER_ALLCONTACTS = 1;
    private static int TYPE_DATA_ITEM = 2;
    /**
     * Contacts sorted favorites first, plus up to two header entries placed at
     * mHeaderFavoritesPosition and mHeaderAllContactsPosition.
     */
    private ArrayList<JeeOPlusContactList.UserData> mDataList;
    /**
     * Row whose background is set to mSelectionColor while its bottom sheet is open. The dismiss
     * listener restores the background and clears this field.
     */
    private ViewHolder mSelectedViewHolder;
    /**
     * Contact targeted by the open bottom sheet or by the armed swipe. It is cleared on dialog
     * dismiss and after a swipe runs.
     */
    private JeeOPlusContactList.UserData mContactInfoForMenuOption;
    /**
     * Being an instance field, it keeps setControls from registering this fragment with the
     * controller and roster again when the same instance recreates its view.
     */
    private boolean mIsFirstTimeInitialization = true;
    /**
     * Positions in mDataList to show while searching, header positions included. When it is null
     * or empty, the adapter shows mDataList directly.
     */
    private ArrayList<Integer> mFilteredList;

    /**
     * Index of each header inside mDataList, counted after insertion; -2 means that header is
     * absent.
     */
    private int mHeaderFavoritesPosition = -2;
    private int mHeaderAllContactsPosition = -2;

    /**
     * Swipe state armed by DataAdapter.onTouch and read back through the ItemSwipeHelper callbacks
     * set up in setSwipeListener.
     */
    private boolean mIsSwipeRequired;
    private byte mSwipeAction;
    private String mSwipeText;
    private String mSwipeCommitText;
    private float mSwipeTextSize;
    private int mSwipeBackgroundColor;
    private int mSwipeTextColor;
    /**
     * Theme primary color, used to tint header icons and the chat icon when the dark theme is off.
     */
    private int mColorFilter;
    /**
     * Background applied to a long-pressed row while its menu is shown.
     */
    private int mSelectionColor;

    /**
     * Cache handed to the default-profile-image helpers; it is released and dropped in onDestroy.
     */
    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();

    /**
     * Builds the fragment with its tab number in the arguments, so the value survives the
     * framework re-creating the fragment.
     */
    public static ContactsFragment newInstance(int sectionNumber) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so arguments must go
     * through setArguments rather than constructor parameters.
     */
    public ContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the class name as a breadcrumb before the framework's own creation work runs.
        CoreApplication.trackBreadcrumb(this.getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTabNumber = getArguments().getInt(ARG_TAB_NUMBER);
        }
    }

    /**
     * When restoring from saved state this returns no view at all. Otherwise registered users get
     * the contacts list layout and guests get the guest layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return null;
        }
        int viewId = (JeeOPlusDB.getInstance().isUserRegistered()) ? R.layout.listview_contacts : R.layout.guest_phone_contacts;
        return inflater.inflate(viewId, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        // Only the registered layout has the list controls, so guests get no wiring, no data
        // loading and no swipe handling.
        boolean isRegistered = JeeOPlusDB.getInstance().isUserRegistered();
        if (isRegistered) {
            setControls(view);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Frees the cached bitmaps before the fragment goes away; the field is set to null afterwards.
     */
    @Override
    public void onDestroy() {
        mBitmapCache.release();
        mBitmapCache = null;
        super.onDestroy();
    }

    /**
     * Handles the result of the chat screen opened from a row tap with RESULT_CHAT_ACTIVITY. The
     * list is redrawn when the chat returned a non-empty recipient or when the preferences were
     * marked changed. In the second case the changed flag is cleared first, so the same change
     * does not trigger another redraw later.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch (requestCode) {
            case JeeOPlusConstants.RESULT_CHAT_ACTIVITY:
                boolean channelChanged = false;
                if (returnedIntent != null) {
                    String to = returnedIntent.getStringExtra(JeeOPlusConstants.PARAM_TO);
                    channelChanged = (to != null && !to.isEmpty());
                }
                boolean changed = JeeOPlusPreferences.isChanged();
                if (changed) {
                    JeeOPlusPreferences.setChanged(false);
                    channelChanged = true;
                }
                if (channelChanged) {
                    invalidateView();
                }
                break;
        }
    }

    @Override
    public void onSearchClicked() {
    }

    /**
     * Hands the text to the shared search action bar, with this fragment as the filter provider.
     */
    @Override
    public void searchText(String text) {
        MainScreenActivity.getInstance().getCommonSearchActionBar().searchText(text, this);
    }

    /**
     * Shows the whole list again, scrolled to the top, and hides the no-results text. It does
     * nothing for an empty list. The filter list itself is cleared separately by
     * resetSearchFilterData.
     */
    @Override
    public void resetSearchResult() {
        if (!mDataList.isEmpty()) {
            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mDataListCtl.scrollToPosition(0);
            if (mDataListCtl.getAdapter() != null) {
                mDataListCtl.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Scans every mDataList position on the calling thread, keeps the positions whose contact
     * matches, then adds header indices in front of each section. Applying the result is posted to
     * the RecyclerView so that mFilteredList is assigned and the adapter notified on the UI
     * thread. An empty data list leaves the current results unchanged.
     */
    @Override
    public void setSearchFilterData(String searchText) {
        if (!mDataList.isEmpty()) {
            final ArrayList<Integer> filteredList = new ArrayList<>();
            for (int pos = 0; pos < mDataList.size(); ++pos) {
                if (isTextAvailable(pos, searchText)) {
                    filteredList.add(pos);
                }
            }
            // Add headers
            addHeadersToFilteredList(filteredList);
            mDataListCtl.post(new Runnable() {
                @Override
                public void run() {
                    updateSearchResults(filteredList);
                }
            });
        }
    }

    /**
     * Setting the filter to null makes the adapter count and map positions against the full
     * mDataList again.
     */
    @Override
    public void resetSearchFilterData() {
        mFilteredList = null;
    }

    /**
     * Leaving the contacts tab restores the unfiltered view so the list is not left showing stale
     * results.
     */
    @Override
    public void onTabChanged(int oldPosition, int newPosition) {
        if (newPosition != MainScreenActivity.TAB_CONTACTS) {
            resetSearchResult();
        }
    }

    /**
     * Animated scroll back to the first row, which is a header whenever the list has contacts.
     */
    @Override
    public void resetScrollPosition() {
        mDataListCtl.smoothScrollToPosition(0);
    }

    /**
     * Reloads the phone contacts on a worker thread and shows the refresh spinner. While the
     * RecyclerView is computing a layout, the call re-posts itself to run later instead of
     * changing state mid-layout.
     */
    public void refreshPhoneContacts() {
        try {
            mLock.lock();
            if (mIsPhoneContactsUpdateInProgress) {
                return;
            }
            // RecyclerView must not be modified during a layout pass; posting defers the whole
            // check, including the in-progress test, to a later run.
            if (mDataListCtl.isComputingLayout()) {
                mDataListCtl.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshPhoneContacts();
                    }
                });
            } else {
                // The flag is raised under the lock before the thread starts, so a second request
                // made meanwhile returns early. The flag is cleared only by the runnable posted
                // from updatePhoneContacts.
                mIsPhoneContactsUpdateInProgress = true;
                mSwipeRefreshCtl.setRefreshing(true);
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        PhoneContactsController controller = PhoneContactsController.getInstance();
                        // The controller is told whether the server is connected at the moment the
                        // thread runs.
                        controller.updatePhoneContacts(REQUEST_PHONE_CONTACTS, JeeOPlusConnection.isServerConnected());
                    }
                };
                t.start();
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Stores a presence update on the first contact whose user name matches, ignoring case, then
     * redraws on the UI thread. Contacts without a user name are skipped. An unknown user name
     * changes nothing but still triggers a redraw.
     */
    public void setPresenceStatus(String userName, Presence.Type presenceType, Presence.Mode presenceMode) {
        try {
            mLock.lock();
            for (JeeOPlusContactList.UserData contactInfo : mDataList) {
                if (contactInfo.mUserName != null && contactInfo.mUserName.equalsIgnoreCase(userName)) {
                    contactInfo.mPresenceType = presenceType;
                    contactInfo.mPresenceMode = presenceMode;
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }
        // Update UI
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    updateDataListControl();
                }
            });
        }
    }

    /**
     * Merges a roster snapshot into mDataList: matching contacts are updated, unknown roster
     * entries are appended, favorites missing from the snapshot are demoted, and then the list is
     * re-sorted and its headers rebuilt. Entries are matched on both region and phone number.
     */
    public void updateRosterEntries(ArrayList<RosterContacts.RosterInfo> rosterList) {
        try {
            mLock.lock();
            // Add the roster entries if not already available
            for (RosterContacts.RosterInfo info : rosterList) {
                boolean isFound = false;
                for (JeeOPlusContactList.UserData contactInfo : mDataList) {
                    if (info.mRegion.equals(contactInfo.mRegion)
                            && info.mPhoneNumber.equals(contactInfo.mPhoneNumber)) {
                        // A pending add-to-favorites is completed only by a complete (non-partial)
                        // roster entry. At that point the pending flag is cleared and the
                        // contact's presence is requested.
                        if (contactInfo.mIsRegistered
                                && contactInfo.mIsAddToFavoritesInProgress
                                && !info.mIsPartial) {
                            // Request the presence of the newly added favorite
                            contactInfo.mIsAddToFavoritesInProgress = false;
                            JeeOPlusHelper.sendPresenceRequest(info.mUserName);
                        }
                        contactInfo.setData(info);
                        // If the profile image is not there, fetch from the phone contacts
                        if (contactInfo.mDisplayImage == null) {
                            PhoneContacts.ContactInfo cInfo = JeeOPlusHelper.getPhoneContactInfo(contactInfo.mUserName);
                            if (cInfo != null) {
                                contactInfo.mDisplayImage = cInfo.getDisplayImage();
                            }
                        }
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    // Roster information not found in the list. So add it to the list.
                    JeeOPlusContactList.UserData contactInfo = new JeeOPlusContactList.UserData(info);
                    // New entries go at the end of the list, after both headers, so the header
                    // indices remain valid for removeHeadersFromDataList below.
                    mDataList.add(contactInfo);
                }
            }
            // Clear the favorite flag of the entries no longer in the roster
            for (JeeOPlusContactList.UserData contactInfo : mDataList) {
                if (contactInfo.mIsRegistered
                        && contactInfo.mIsFavorite) {
                    boolean isFavorite = false;
                    for (RosterContacts.RosterInfo info : rosterList) {
                        if (info.mRegion.equals(contactInfo.mRegion)
                                && info.mPhoneNumber.equals(contactInfo.mPhoneNumber)) {
                            isFavorite = true;
                            break;
                        }
                    }
                    contactInfo.mIsFavorite = isFavorite;
                    // A demoted favorite loses any roster picture: it shows its phonebook photo,
                    // or no picture when none is found.
                    if (!contactInfo.mIsFavorite) {
                        PhoneContacts.ContactInfo cInfo = JeeOPlusHelper.getPhoneContactInfo(contactInfo.mUserName);
                        contactInfo.mDisplayImage = (cInfo != null) ? cInfo.getDisplayImage() : null;
                    }
                }
            }
            // Remove the headers
            removeHeadersFromDataList();
            // Sort the favorites first
            JeeOPlusContactList.sortByFavorite(mDataList);
            // Add the headers
            addHeadersToDataList();
            // Check if search is ongoing
            boolean isInSearchMode = MainScreenActivity.getInstance().getCommonSearchActionBar().isInSearchMode();
            // While a search is active, the filter is rebuilt from the current query and that path
            // posts its own UI update, so the plain redraw below is skipped. The finally block
            // still releases the lock on that early return.
            if (isInSearchMode) {
                String searchText = MainScreenActivity.getInstance().getCommonSearchActionBar().getSearchText();
                if (searchText != null) {
                    setSearchFilterData(searchText);
                }
                // Quit as the search results update the list
                return;
            }
        } finally {
            mLock.unlock();
        }
        // Update UI
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    updateDataListControl();
                }
            });
        }
    }

    /**
     * Applies fresh server data to the contact with the same region and phone number, keeping the
     * contact's current presence type and mode, then refreshes either the search results or the
     * full list.
     */
    public void notifyContactUpdated(JeeOPlusUserData.UserData userData) {
        try {
            mLock.lock();
            for (JeeOPlusContactList.UserData contactInfo : mDataList) {
                if (userData.mRegion.equals(contactInfo.mRegion)
                        && userData.mPhoneNumber.equals(contactInfo.mPhoneNumber)) {
                    // Update the contact info
                    contactInfo.resetCachedState();
                    // The cached state is reset before the new data is applied, so nothing derived
                    // from the old data remains on the contact.
                    contactInfo.setData(userData, true, contactInfo.mPresenceType, contactInfo.mPresenceMode);
                    // If the profile image is not there, fetch from the phone contacts
                    if (contactInfo.mDisplayImage == null) {
                        PhoneContacts.ContactInfo cInfo = JeeOPlusHelper.getPhoneContactInfo(contactInfo.mUserName);
                        if (cInfo != null) {
                            contactInfo.mDisplayImage = cInfo.getDisplayImage();
                        }
                    }
                    break;
                }
            }
            // Check if search is ongoing
            boolean isInSearchMode = MainScreenActivity.getInstance().getCommonSearchActionBar().isInSearchMode();
            if (isInSearchMode) {
                String searchText = MainScreenActivity.getInstance().getCommonSearchActionBar().getSearchText();
                if (searchText != null) {
                    setSearchFilterData(searchText);
                }
                // Quit as the search results update the list
                return;
            }
        } finally {
            mLock.unlock();
        }
        // Update UI
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    updateDataListControl();
                }
            });
        }
    }

    /**
     * Runs on a worker thread: the list is reloaded there and updateView is then posted to the UI
     * thread. Only after the view is rebuilt are the spinner stopped and the in-progress flag
     * cleared, so taps stay blocked until the new adapter is in place.
     */
    public void updatePhoneContacts() {
        fetchDataList();
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    updateView();
                    mIsPhoneContactsUpdateInProgress = false;
                    mSwipeRefreshCtl.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Filtering goes through the same refresh path, so it obeys the same in-progress and layout
     * checks.
     */
    public void filterPhoneContacts() {
        refreshPhoneContacts();
    }

    /**
     * Redraws the current rows on the UI thread without reloading any data.
     */
    public void invalidateView() {
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    updateDataListControl();
                }
            });
        }
    }

    /**
     * Wires the registered layout's controls, registers this fragment for contact and roster
     * updates once, and starts the first data load on a worker thread.
     */
    private void setControls(View view) {
        mColorFilter = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(view.getContext(), JeeOPlusPreferences.getMainScreenTheme(), R.attr.colorPrimary));
        // On Lollipop and later the row highlight comes from the main screen's theme; older
        // versions use a fixed selection color.
        mSelectionColor = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ?
                getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(MainScreenActivity.getInstance(), R.attr.colorThemeStart))
                :
                getResources().getColor(R.color.chat_selection_color);

        // Profile image
        JeeOPlusHelper.addProfileImage(MainScreenActivity.getInstance(), mBitmapCache);

        // Swipe to refresh control
        mSwipeRefreshCtl = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh_id);
        // With the dark theme, the spinner's background takes the theme start color; its arrow
        // colors are always the primary color and red.
        if (JeeOPlusPreferences.isDarkTheme()) {
            int color = JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorThemeStart);
            mSwipeRefreshCtl.setProgressBackgroundColorSchemeResource(color);
        }
        int color = JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorPrimary);
        mSwipeRefreshCtl.setColorSchemeResources(color, R.color.color_red_800);
        // A pull-to-refresh gesture goes through refreshPhoneContacts and its in-progress guard.
        mSwipeRefreshCtl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPhoneContacts();
            }
        });

        // The list is registered for a context menu, while the row menu itself is shown through
        // the bottom sheet from onLongClick.
        mDataListCtl = (RecyclerView) view.findViewById(R.id.listview_id);
        registerForContextMenu(mDataListCtl);
        mSearchStatusTextCtl = (TextView) view.findViewById(R.id.search_status_id);
        // Status text
        mStatusTextCtl = (TextView) view.findViewById(R.id.status);
        mStatusImageCtl = (ImageView) view.findViewById(R.id.status_image_id);

        // The retry link is shown only in the empty state set by updateView; it asks the main
        // screen to refresh contacts.
        mTryAgainCtl = (TextView) view.findViewById(R.id.try_again_id);
        mTryAgainCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainScreenActivity.getInstance().refreshContacts();
            }
        });
        // Setup paint for underlining text
        mTryAgainCtl.setPaintFlags(mTryAgainCtl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // PhoneContactsController and the roster contacts receive this fragment only on the first
        // call for this instance.
        if (mIsFirstTimeInitialization) {
            mIsFirstTimeInitialization = false;
            // Assign the contacts fragment instance to receive status updates
            PhoneContactsController controller = PhoneContactsController.getInstance();
            controller.setContactsFragment(this);
            IQRosterResult resultIQ = IQRosterResult.getInstance();
            RosterContacts rosterContacts = resultIQ.getRosterContacts();
            rosterContacts.setContactsFragment(this);
        }
        // Loading the contact list is kept off the UI thread; the view is updated when
        // updatePhoneContacts posts back.
        Thread t = new Thread() {
            @Override
            public void run() {
                updatePhoneContacts();
            }
        };
        t.start();

        // The swipe callbacks read the fields below only when a swipe happens, so the default text
        // color, size and commit text can be set after the listener is attached.
        setSwipeListener();
        // Set default value for swipe background text color
        mSwipeTextColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_TEXT_COLOR);
        // Set default value for swipe background text size
        mSwipeTextSize = getResources().getDimension(ItemSwipeHelper.DEFAULT_SWIPE_TEXT_SIZE);
        mSwipeCommitText = getResources().getString(ItemSwipeHelper.DEFAULT_COMMIT_TEXT);
    }

    /**
     * Registered contacts that are favorites or pending favorites get the remove-favorite menu,
     * other registered contacts the add-favorite menu, and phone-only contacts the invite menu.
     * The contact is kept in mContactInfoForMenuOption for the dialog.
     */
    private void showPopupMenu(JeeOPlusContactList.UserData contactInfo) {
        mContactInfoForMenuOption = contactInfo;
        if (contactInfo.mIsRegistered) {
            if (contactInfo.mIsFavorite || contactInfo.mIsAddToFavoritesInProgress) {
                showBottomSheetDialog(REQUEST_FAVORITE_CONTACTS);
            } else {
                showBottomSheetDialog(REQUEST_CONNECT_CONTACTS);
            }
        } else {
            showBottomSheetDialog(REQUEST_PHONE_CONTACTS);
        }
    }

    /**
     * Favorites open the profile by roster index. Non-favorites open it by user name when the
     * server has cached data for them; otherwise they open it by their index among the phone
     * contacts.
     */
    private void showProfile(JeeOPlusContactList.UserData contactInfo) {
        if (contactInfo.mIsFavorite) {
            int index = JeeOPlusHelper.getRosterInfoIndex(contactInfo.mUserName);
            JeeOPlusHelper.showProfile(MainScreenActivity.getInstance(), contactInfo.mUserName, index, -1);
        } else {
            // It is a server contact
            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(contactInfo.mUserName);
            if (userData != null) {
                // The name is in JeeO Plus Server
                JeeOPlusHelper.showProfile(MainScreenActivity.getInstance(), contactInfo.mUserName, -1, -1);
            } else {
                // The name not available in server but available in phonebook
                PhoneContactsController controller = PhoneContactsController.getInstance();
                int index = controller.getPhoneContactIndex(contactInfo.mRegion, contactInfo.mPhoneNumber);
                JeeOPlusHelper.showProfile(MainScreenActivity.getInstance(), contactInfo.mUserName, -1, index);
            }
        }
    }

    /**
     * Adds the contact to the roster on a worker thread. On failure a network-error snackbar is
     * posted to the UI thread and the list is left unchanged.
     */
    private void handleMenuAddContactToFavorites(final JeeOPlusContactList.UserData contactInfo) {
        Thread t = new Thread() {
            @Override
            public void run() {
                boolean status = JeeOPlusHelper.addContactToFavorites(contactInfo.mRegion, contactInfo.mPhoneNumber, contactInfo.mUserName);
                if (!status) {
                    View viewCtl = getView();
                    if (viewCtl != null) {
                        viewCtl.post(new Runnable() {
                            @Override
                            public void run() {
                                JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.contacts_panel_id, R.string.error_no_network_connection);
                            }
                        });
                    }
                    return;
                }
                // Get the roster info for his user name
                RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(contactInfo.mUserName);
                // Use a lock so that a roster update doesn't run at the same time
                // Remove headers, sort and then add headers
                try {
                    mLock.lock();
                    // The contact is shown as a favorite right away, with the pending flag set
                    // until a complete roster entry arrives in updateRosterEntries.
                    contactInfo.mIsAddToFavoritesInProgress = true;
                    contactInfo.mIsFavorite = true;
                    // The roster picture is used only when the roster already has one; otherwise
                    // the current picture stays.
                    if (rosterInfo != null && rosterInfo.mDisplayImage != null) {
                        contactInfo.mDisplayImage = rosterInfo.mDisplayImage;
                    }
                    removeHeadersFromDataList();
                    JeeOPlusContactList.sortByFavorite(mDataList);
                    addHeadersToDataList();
                } finally {
                    mLock.unlock();
                }
                // Check if search is ongoing
                boolean isInSearchMode = MainScreenActivity.getInstance().getCommonSearchActionBar().isInSearchMode();
                // In search mode setSearchFilterData posts its own refresh; it runs here after the
                // lock has been released.
                if (isInSearchMode) {
                    String searchText = MainScreenActivity.getInstance().getCommonSearchActionBar().getSearchText();
                    if (searchText != null) {
                        setSearchFilterData(searchText);
                    }
                } else {
                    View viewCtl = getView();
                    if (viewCtl != null) {
                        viewCtl.post(new Runnable() {
                            @Override
                            public void run() {
                                updateDataListControl();
                            }
                        });
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Removes the contact from the roster on a worker thread. A contact with no roster entry is
     * left untouched and no message is shown; a failed removal shows the network-error snackbar.
     */
    private void handleMenuRemoveContactFromFavorites(final JeeOPlusContactList.UserData contactInfo) {
        Thread t = new Thread() {
            @Override
            public void run() {
                RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(contactInfo.mUserName);
                if (rosterInfo == null) {
                    return;
                }
                // The phonebook lookup for the fallback picture is done before the lock is taken,
                // which keeps the time spent holding the lock short.
                boolean status = JeeOPlusHelper.removeRosterContact(rosterInfo, true);
                if (!status) {
                    View viewCtl = getView();
                    if (viewCtl != null) {
                        viewCtl.post(new Runnable() {
                            @Override
                            public void run() {
                                JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.contacts_panel_id, R.string.error_no_network_connection);
                            }
                        });
                    }
                    return;
                }
                // Check the profile image from the phonebook
                PhoneContacts.ContactInfo cInfo = JeeOPlusHelper.getPhoneContactInfo(contactInfo.mUserName);
                // Use a lock so that a roster update doesn't run at the same time
                // Remove headers, sort and then add headers
                try {
                    mLock.lock();
                    contactInfo.mIsFavorite = false;
                    // Like a demoted favorite in updateRosterEntries, the contact falls back to
                    // its phonebook photo or to no picture.
                    contactInfo.mDisplayImage = (cInfo != null) ? cInfo.getDisplayImage() : null;
                    removeHeadersFromDataList();
                    JeeOPlusContactList.sortByFavorite(mDataList);
                    addHeadersToDataList();
                } finally {
                    mLock.unlock();
                }
                // Check if search is ongoing
                boolean isInSearchMode = MainScreenActivity.getInstance().getCommonSearchActionBar().isInSearchMode();
                if (isInSearchMode) {
                    String searchText = MainScreenActivity.getInstance().getCommonSearchActionBar().getSearchText();
                    if (searchText != null) {
                        setSearchFilterData(searchText);
                    }
                } else {
                    View viewCtl = getView();
                    if (viewCtl != null) {
                        viewCtl.post(new Runnable() {
                            @Override
                            public void run() {
                                updateDataListControl();
                            }
                        });
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Attaches a left-to-right swipe helper to the list. Whether a row may swipe, and what it
     * shows and does, comes from the state that onTouch arms on ACTION_DOWN over the row's image.
     */
    private void setSwipeListener() {
        // Set up the swipe listener
        ItemSwipeHelper itemSwipeHelper = new ItemSwipeHelper();
        itemSwipeHelper.create(MainScreenActivity.getInstance(), mDataListCtl, ItemSwipeHelper.LEFT_TO_RIGHT_SWIPE, new ItemSwipeHelper.OnSwipeListener() {
            @Override
            public void onItemSwiped(int position) {
                // Swipe happened. Do the operation
                if (mSwipeAction != OPTION_INVALID) {
                    // onBottomSheetItemSelected disarms the swipe state first, and the target is
                    // cleared here, so one swipe runs its action only once.
                    onBottomSheetItemSelected(mSwipeAction, mContactInfoForMenuOption);
                    mContactInfoForMenuOption = null;
                }
            }

            @Override
            public boolean isSwipeRequired(int position) {
                // Header rows can never be swiped; any other row can swipe only while onTouch has
                // armed an action.
                if (position == mHeaderFavoritesPosition
                        || position == mHeaderAllContactsPosition) {
                    return false;
                }
                return mIsSwipeRequired;
            }

            @Override
            public String getSwipeText() {
                return mSwipeText;
            }

            @Override
            public String getCommitText() {
                return mSwipeCommitText;
            }

            @Override
            public int getSwipeBackgroundColor() {
                return mSwipeBackgroundColor;
            }

            @Override
            public int getSwipeTextColor() {
                return mSwipeTextColor;
            }

            @Override
            public float getSwipeTextSize() {
                return mSwipeTextSize;
            }
        });
    }

    /**
     * The menu always offers view profile and a call item titled with the contact's display phone
     * number. A blocked contact gets no third item; otherwise the request code picks remove
     * favorite, add favorite or invite.
     */
    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems(byte requestCode) {
        List<BottomSheetAdapter.BottomSheetItem> bottomSheetItems = new ArrayList<>();
        String title = JeeOPlusApplication.getInstance().getString(R.string.makecall) + " " + mContactInfoForMenuOption.mDisplayPhoneNumber;
        boolean isBlocked = JeeOPlusContactList.isUserBlocked(mContactInfoForMenuOption.mUserName);
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.settings_account_white_24, getString(R.string.viewcontactprofile), OPTION_VIEW_PROFILE, false, BottomSheetAdapter.STATE_DEFAULT));
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.phone_white, title, OPTION_CALL, false, BottomSheetAdapter.STATE_DEFAULT));
        if (!isBlocked) {
            if (requestCode == REQUEST_FAVORITE_CONTACTS) {
                bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.remove_favorite_24, getString(R.string.removefavorite), OPTION_REMOVE_FAVORITE, false, BottomSheetAdapter.STATE_UNRECOMMENDED));
            } else if (requestCode == REQUEST_CONNECT_CONTACTS) {
                bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.favorites_grey, getString(R.string.addcontacttofavorites), OPTION_ADD_AS_FAVORITE, false, BottomSheetAdapter.STATE_RECOMMENDED));
            } else if (requestCode == REQUEST_PHONE_CONTACTS) {
                bottomSheetItems.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.add_contact_24, getString(R.string.invitecontact), OPTION_INVITE_FRIEND, false, BottomSheetAdapter.STATE_RECOMMENDED));
            }
        }
        return bottomSheetItems;
    }

    /**
     * Highlights the long-pressed row, then builds and shows the bottom sheet for
     * mContactInfoForMenuOption.
     */
    private void showBottomSheetDialog(final byte requestCode) {
        if (mSelectedViewHolder != null) {
            mSelectedViewHolder.mParentLayoutCtl.setBackgroundColor(mSelectionColor);
        }
        final JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(getActivity());
        // The contact is stored on the dialog itself, so the click handler reads it from the
        // dialog rather than from the fragment field that the dismiss listener clears.
        dialog.setInfo(mContactInfoForMenuOption);
        dialog.create(getActivity(), createBottomSheetItems(requestCode), new JeeOPlusBottomSheetDialog.OnClickListener() {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                onBottomSheetItemSelected(item.mId, (JeeOPlusContactList.UserData) dialog.getInfo());
            }

            @Override
            public void onBottomSheetCancel() {
                // Do nothing
            }
        });
        // On dismiss, the row gets its normal selection drawable back and both the menu target and
        // the selected row are cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mSelectedViewHolder != null) {
                    mSelectedViewHolder.mParentLayoutCtl.setBackgroundResource(R.drawable.background_item_selection_rectangle);
                }
                mContactInfoForMenuOption = null;
                mSelectedViewHolder = null;
            }
        });
    }

    /**
     * Runs a menu or swipe choice for the given contact. The swipe state is disarmed first, so no
     * later swipe repeats a menu action. Ids with no case, such as OPTION_INVALID, do nothing.
     */
    private void onBottomSheetItemSelected(byte id, JeeOPlusContactList.UserData chatInfo) {
        mIsSwipeRequired = false;
        mSwipeAction = OPTION_INVALID;
        mSwipeText = null;
        switch (id) {
            case OPTION_VIEW_PROFILE:
                showProfile(chatInfo);
                break;

            case OPTION_REMOVE_FAVORITE:
                handleMenuRemoveContactFromFavorites(chatInfo);
                break;
            case OPTION_CALL:
                // Calling goes through the main screen's permission flow, with the contact passed
                // along for the call once permission is granted.
                MainScreenActivity.getInstance().doActionWithPermission(PermissionHelper.PERMISSION_RESULT_CALL, PermissionHelper.ACTION_CALL, chatInfo);
                break;
            case OPTION_ADD_AS_FAVORITE:
                handleMenuAddContactToFavorites(chatInfo);
                break;
            case OPTION_INVITE_FRIEND:
                // Inviting needs the hosting activity as a JeeOPlusActivity; a false result is
                // reported as a network error.
                boolean status = JeeOPlusApplication.getInstance().inviteContactToConnectApp((JeeOPlusActivity) getActivity(), chatInfo.mRegion, chatInfo.mPhoneNumber);
                if (!status) {
                    JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.contacts_panel_id, R.string.error_no_network_connection);
                }
                break;
        }
    }

    /**
     * Replaces mDataList with a freshly sorted list that has no headers, so both header positions
     * are reset to -2 together with it.
     */
    private void fetchDataList() {
        try {
            mLock.lock();
            // Check whether JeeO Plus contacts or phone contacts are shown
            short itemsMask;
            // The preference picks between registered phone contacts and all mobile phone
            // contacts; roster contacts are included either way.
            boolean isJeeOPlusContact = JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.SHOW_JEEOPLUS_CONTACTS);
            if (isJeeOPlusContact) {
                itemsMask = JeeOPlusContactList.LIST_REGISTERED_PHONE_CONTACTS | JeeOPlusContactList.LIST_ROSTER_CONTACTS;
            } else {
                itemsMask = JeeOPlusContactList.LIST_MOBILE_PHONE_CONTACTS | JeeOPlusContactList.LIST_ROSTER_CONTACTS;
            }
            mDataList = JeeOPlusContactList.getContactList(itemsMask, JeeOPlusContactList.SORT_BY_FAVORITE);
            mHeaderFavoritesPosition = -2;
            mHeaderAllContactsPosition = -2;
            // Removes the entries the application treats as invite contacts from the new list
            // before it is shown.
            JeeOPlusApplication.getInstance().removeInviteContacts(mDataList);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Runs on the UI thread after a reload. An empty list shows the no-contacts message, picture
     * and retry link instead of the list. Otherwise headers are inserted and a new layout manager
     * and adapter are attached.
     */
    private void updateView() {
        if (mDataList.isEmpty()) {
            mSwipeRefreshCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.GONE);
            mStatusTextCtl.setVisibility(View.VISIBLE);
            mStatusTextCtl.setText(JeeOPlusApplication.getInstance().getString(R.string.no_contacts));
            mStatusImageCtl.setVisibility(View.VISIBLE);
            mStatusImageCtl.setImageResource(R.drawable.no_contacts_36_white);
            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), mStatusImageCtl, R.attr.colorPrimary);
            mTryAgainCtl.setVisibility(View.VISIBLE);
        } else {
            // Add headers
            try {
                mLock.lock();
                // The header positions are -2 after fetchDataList, so the removal is skipped in
                // that case; calling it first keeps headers from being added twice if headers are
                // already present.
                removeHeadersFromDataList();
                addHeadersToDataList();
            } finally {
                mLock.unlock();
            }
            mSwipeRefreshCtl.setVisibility(View.VISIBLE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mStatusTextCtl.setVisibility(View.GONE);
            mStatusImageCtl.setVisibility(View.GONE);
            mTryAgainCtl.setVisibility(View.GONE);

            mDataListCtl.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            mDataListCtl.setAdapter(new DataAdapter());

            updateDataListControl();
        }
    }

    /**
     * Redraws every row; it does nothing before updateView has set an adapter.
     */
    void updateDataListControl() {
        if (mDataListCtl.getAdapter() != null) {
            mDataListCtl.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Header positions never match a search; any other position matches when its contact contains
     * the text.
     */
    private boolean isTextAvailable(int position, String text) {
        if (position == mHeaderFavoritesPosition
                || position == mHeaderAllContactsPosition) {
            // Not part of search structure
            return false;
        }
        JeeOPlusContactList.UserData userData = mDataList.get(position);
        if (userData != null) {
            return userData.contains(text);
        }
        return false;
    }

    /**
     * Runs on the UI thread. An empty match list leaves hasFilteredData false, so the no-results
     * text is shown and the list is hidden; otherwise the list is redrawn and scrolled to the top.
     */
    private void updateSearchResults(final ArrayList<Integer> filteredList) {
        mFilteredList = filteredList;
        DataAdapter dataAdapter = (DataAdapter) mDataListCtl.getAdapter();
        if (dataAdapter == null || !dataAdapter.hasFilteredData()) {
            // Show no search results
            mSearchStatusTextCtl.setVisibility(View.VISIBLE);
            mDataListCtl.setVisibility(View.GONE);
        } else {
            dataAdapter.notifyDataSetChanged();
            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mDataListCtl.scrollToPosition(0);
        }
    }

    /**
     * Expects a header-free list sorted favorites first. Example: favorites at 0 and 1 and other
     * contacts from 2 give a favorites header at 0; the first other contact, found at 2, has moved
     * to 3 after that insert, so the all-contacts header goes at 2 + 1 = 3. A list of only
     * favorites gets no all-contacts header, and a list with no favorites gets only the
     * all-contacts header at 0.
     */
    private void addHeadersToDataList() {
        mHeaderFavoritesPosition = -2;
        mHeaderAllContactsPosition = -2;
        // Check whether we have any favorites
        if (!mDataList.isEmpty()) {
            JeeOPlusContactList.UserData firstItem = mDataList.get(0);
            // Find the position for adding the header for favorites and all contacts
            if (firstItem.mIsFavorite) {
                mHeaderFavoritesPosition = 0;
                for (int pos = 1; pos < mDataList.size(); ++pos) {
                    JeeOPlusContactList.UserData secondItem = mDataList.get(pos);
                    if (!secondItem.mIsFavorite) {
                        mHeaderAllContactsPosition = pos + 1;
                        break;
                    }
                }
            } else {
                mHeaderAllContactsPosition = 0;
            }
            if (mHeaderFavoritesPosition != -2) {
                String displayName = JeeOPlusApplication.getInstance().getString(R.string.favorites);
                JeeOPlusContactList.UserData headerItem = new JeeOPlusContactList.UserData(displayName, null, true);
                mDataList.add(mHeaderFavoritesPosition, headerItem);
            }
            if (mHeaderAllContactsPosition != -2) {
                String displayName = JeeOPlusApplication.getInstance().getString(R.string.all_contacts);
                JeeOPlusContactList.UserData headerItem = new JeeOPlusContactList.UserData(displayName, null, false);
                mDataList.add(mHeaderAllContactsPosition, headerItem);
            }
        }
    }

    /**
     * The size checks keep a stale position from reaching past the end of the list, for example
     * after mDataList was replaced by a shorter list.
     */
    private void removeHeadersFromDataList() {
        // Remove the later header first so that the earlier position stays valid
        if (mHeaderAllContactsPosition != -2
                && mHeaderAllContactsPosition < mDataList.size()) {
            mDataList.remove(mHeaderAllContactsPosition);
            mHeaderAllContactsPosition = -2;
        }
        if (mHeaderFavoritesPosition != -2
                && mHeaderFavoritesPosition < mDataList.size()) {
            mDataList.remove(mHeaderFavoritesPosition);
            mHeaderFavoritesPosition = -2;
        }
    }

    /**
     * Works on a list holding only contact indices in mDataList order. Example: matches [1, 4],
     * where 1 is a favorite and 4 is not, with headers at 0 and 3. Inserting the favorites header
     * gives [0, 1, 4]; the first non-favorite then sits at slot 2, so the all-contacts header is
     * inserted there, giving [0, 1, 3, 4]. No +1 is needed, because the shift is already in the
     * list being scanned.
     */
    private void addHeadersToFilteredList(ArrayList<Integer> filteredList) {
        if (!filteredList.isEmpty()) {
            JeeOPlusContactList.UserData firstItem = mDataList.get(filteredList.get(0));
            // Find the position for adding the header for favorites and all contacts
            if (firstItem.mIsFavorite) {
                filteredList.add(0, mHeaderFavoritesPosition);
                for (int pos = 1; pos < filteredList.size(); ++pos) {
                    JeeOPlusContactList.UserData secondItem = mDataList.get(filteredList.get(pos));
                    if (!secondItem.mIsFavorite) {
                        filteredList.add(pos, mHeaderAllContactsPosition);
                        return;
                    }
                }
            } else {
                filteredList.add(0, mHeaderAllContactsPosition);
            }
        }
    }

    /**
     * Views of one contact row; each clickable view is tagged with this holder so the adapter's
     * listeners can find their row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private View mParentLayoutCtl;
        private ImageView mImageCtl;
        private ImageView mVideoIndicator;
        private TextView mDisplayNameCtl;
        private TextView mPhoneNumberCtl;
        private ImageView mJeeOPlusImageCtl;
        private TextView mInviteCtl;
        private ImageView mPresenceCtl;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mParentLayoutCtl = itemLayoutView.findViewById(R.id.contacts_panel_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mVideoIndicator = (ImageView) itemLayoutView.findViewById(R.id.video_indicator_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mPhoneNumberCtl = (TextView) itemLayoutView.findViewById(R.id.phonenumber_id);
            mJeeOPlusImageCtl = (ImageView) itemLayoutView.findViewById(R.id.jeeoplusimage_id);
            mInviteCtl = (TextView) itemLayoutView.findViewById(R.id.invite_contact_id);
            mPresenceCtl = (ImageView) itemLayoutView.findViewById(R.id.presence_chat_id);
        }
    }

    /**
     * Views of a section header row: its icon, its title and the count of contacts in the section.
     */
    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        private View mParentLayoutCtl;
        private ImageView mImageCtl;
        private TextView mDisplayNameCtl;
        private TextView mItemCountCtl;

        public ViewHolderHeader(View itemLayoutView) {
            super(itemLayoutView);
            mParentLayoutCtl = itemLayoutView.findViewById(R.id.contacts_panel_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mItemCountCtl = (TextView) itemLayoutView.findViewById(R.id.itemcount_id);
        }
    }

    /**
     * Binds header and contact rows and is itself the touch, click and long-click listener of
     * every clickable row view.
     */
    private class DataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RecyclerView.ViewHolder viewHolder;
            // Both header types share one layout; the icon is chosen at bind time.
            if (viewType == TYPE_HEADER_FAVORITES
                    || viewType == TYPE_HEADER_ALLCONTACTS) {
                // Get the header item layout: "fragment_contacts_header_item.xml".
                View itemLayoutView = inflater.inflate(R.layout.fragment_contacts_header_item, viewGroup, false);
                viewHolder = new ViewHolderHeader(itemLayoutView);
            } else {
                // Get data layout: "fragment_contacts.xml".
                View itemLayoutView = inflater.inflate(R.layout.fragment_contacts, viewGroup, false);
                viewHolder = new ViewHolder(itemLayoutView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Set the properties.
            if (isAdded()) {
                if (viewHolder instanceof ViewHolderHeader) {
                    bindViewHolderHeader((ViewHolderHeader) viewHolder, position);
                } else {
                    bindViewHolderItem((ViewHolder) viewHolder, position);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts the filtered indices while a filter is active, otherwise the whole list
            // including headers.
            return (hasFilteredData()) ? mFilteredList.size() : mDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The adapter position is mapped to an mDataList index first, because the header
            // positions are indices in mDataList.
            position = getItemPosition(position);
            if (isPositionFavoritesHeader(position)) {
                return TYPE_HEADER_FAVORITES;
            }
            if (isPositionAllContactsHeader(position)) {
                return TYPE_HEADER_ALLCONTACTS;
            }
            return TYPE_DATA_ITEM;
        }

        /**
         * Row taps are ignored while the list is reloading. Tapping the image of a registered
         * contact first tries to show the profile picture, and every other tap on a registered
         * contact opens the chat. For a phone-only contact, a tap shows the picture, sends an
         * invite or opens the profile, depending on which view was tapped.
         */
        @Override
        public void onClick(View view) {
            if (mIsPhoneContactsUpdateInProgress) {
                return;
            }
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
            if (viewHolder instanceof ViewHolder) {
                ViewHolder vh = (ViewHolder) viewHolder;
                // A row being rebound has no position; the tap is ignored.
                if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // The adapter position is translated through the filter so the right contact is
                // used while searching.
                int position = getItemPosition(vh.getAdapterPosition());
                JeeOPlusContactList.UserData contactInfo = mDataList.get(position);
                if (contactInfo.mIsRegistered) {
                    // A roster entry with a picture or video goes to the media control. Otherwise
                    // showContactProfileImage is tried; if it returns false, the tap falls through
                    // to opening the chat.
                    if (view == vh.mImageCtl) {
                        int index = JeeOPlusHelper.getRosterInfoIndex(contactInfo.mUserName);
                        RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(contactInfo.mUserName);
                        if (rosterInfo != null) {
                            Runnable runnable = JeeOPlusHelper.getContactProfileRunnable(MainScreenActivity.getInstance(), contactInfo.mUserName, index, -1);
                            if (rosterInfo.mDisplayImage != null
                                    || rosterInfo.mDisplayVideoImage != null) {
                                MainScreenActivity.getInstance().setProfileMediaControlState(rosterInfo, runnable);
                                return;
                            } else if (MainScreenActivity.getInstance().showContactProfileImage(contactInfo.mUserName, runnable)) {
                                return;
                            }
                        } else {
                            Runnable runnable = JeeOPlusHelper.getContactProfileRunnable(MainScreenActivity.getInstance(), contactInfo.mUserName, -1, -1);
                            if (MainScreenActivity.getInstance().showContactProfileImage(contactInfo.mUserName, runnable)) {
                                return;
                            }
                        }
                    }
                    // Started from this fragment with RESULT_CHAT_ACTIVITY, so onActivityResult
                    // here receives the result.
                    Intent intent = new Intent(MainScreenActivity.getInstance(), ChatActivity.class);
                    intent.putExtra(JeeOPlusConstants.PARAM_TO, contactInfo.mUserName);
                    intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, contactInfo.mDisplayName);
                    startActivityForResult(intent, JeeOPlusConstants.RESULT_CHAT_ACTIVITY);
                } else {
                    PhoneContactsController controller = PhoneContactsController.getInstance();
                    int index = controller.getPhoneContactIndex(contactInfo.mRegion, contactInfo.mPhoneNumber);
                    // An image tap shows the picture only when one exists. Without a picture, the
                    // tap falls through to the profile branch below whenever the phone-contact
                    // index is 0 or more.
                    if (view == vh.mImageCtl
                            && contactInfo.mDisplayImage != null) {
                        Runnable runnable = JeeOPlusHelper.getContactProfileRunnable(MainScreenActivity.getInstance(), contactInfo.mUserName, -1, index);
                        MainScreenActivity.getInstance().showContactProfileImage(contactInfo.mDisplayName, contactInfo.mDisplayImage, runnable);
                    } else if (view == vh.mInviteCtl) {
                        boolean status = JeeOPlusApplication.getInstance().inviteContactToConnectApp((JeeOPlusActivity) getActivity(), contactInfo.mRegion, contactInfo.mPhoneNumber);
                        if (!status) {
                            JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.contacts_panel_id, R.string.error_no_network_connection);
                        }
                    } else if (index >= 0) {
                        // The phone-contact profile is started through the main screen, so its
                        // result goes to that activity rather than to this fragment.
                        Intent intent = new Intent(MainScreenActivity.getInstance(), ContactProfileActivity.class);
                        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_ISFAVORITE, false);
                        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_DATAINDEX, index);
                        intent.putExtra(JeeOPlusConstants.INTENT_FROM_CHATACTIVITY, false);
                        MainScreenActivity.getInstance().startActivityForResult(intent, JeeOPlusConstants.RESULT_INVITE_CONTACT_PROFILEACTIVITY);
                    }
                }
            }
        }

        /**
         * A long press on a contact row disarms any swipe, records the row for highlighting and
         * opens its menu. Returning true consumes the press, so no click follows; header rows and
         * rows being rebound return false.
         */
        @Override
        public boolean onLongClick(View view) {
            if (mIsPhoneContactsUpdateInProgress) {
                return false;
            }
            boolean isConsumed = false;
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
            if (viewHolder instanceof ViewHolder
                    && ((ViewHolder) viewHolder).getAdapterPosition() != RecyclerView.NO_POSITION) {
                mIsSwipeRequired = false;
                mSelectedViewHolder = (ViewHolder) viewHolder;
                int position = getItemPosition(mSelectedViewHolder.getAdapterPosition());
                JeeOPlusContactList.UserData contactInfo = mDataList.get(position);
                showPopupMenu(contactInfo);
                isConsumed = true;
            }
            return isConsumed;
        }

        /**
         * Arms a swipe only on ACTION_DOWN over a row's image; a touch on any other clickable view
         * of a row disarms it. It always returns false, so clicks and long presses are still
         * delivered.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
            if (viewHolder instanceof ViewHolder) {
                ViewHolder vh = (ViewHolder) viewHolder;
                if (view == vh.mImageCtl) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            && !mIsPhoneContactsUpdateInProgress) {
                        // A row being rebound has no position; no swipe is armed for it.
                        if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            mSwipeAction = OPTION_INVALID;
                            mIsSwipeRequired = false;
                            return false;
                        }
                        int position = getItemPosition(vh.getAdapterPosition());
                        JeeOPlusContactList.UserData contactInfo = mDataList.get(position);
                        // Blocked contacts cannot be swiped, which matches the missing third menu
                        // item for them.
                        if (JeeOPlusContactList.isUserBlocked(contactInfo.mUserName)) {
                            mSwipeAction = OPTION_INVALID;
                            mIsSwipeRequired = false;
                        } else {
                            if (contactInfo.mIsRegistered) {
                                // The armed action mirrors the third menu item: remove favorite
                                // (unrecommended color) for favorites and pending favorites, add
                                // favorite for other registered contacts, and invite for
                                // phone-only contacts.
                                if (contactInfo.mIsFavorite
                                        || contactInfo.mIsAddToFavoritesInProgress) {
                                    mSwipeAction = OPTION_REMOVE_FAVORITE;
                                    mSwipeText = getString(R.string.removefavorite);
                                    mIsSwipeRequired = true;
                                    mContactInfoForMenuOption = contactInfo;
                                    mSwipeBackgroundColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_UNRECOMMENDED_BACKGROUND_COLOR);
                                } else {
                                    mSwipeAction = OPTION_ADD_AS_FAVORITE;
                                    mSwipeText = getString(R.string.addcontacttofavorites);
                                    mIsSwipeRequired = true;
                                    mContactInfoForMenuOption = contactInfo;
                                    mSwipeBackgroundColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_RECOMMENDED_BACKGROUND_COLOR);
                                }
                            } else {
                                mSwipeAction = OPTION_INVITE_FRIEND;
                                mSwipeText = getString(R.string.invitecontact);
                                mIsSwipeRequired = true;
                                mContactInfoForMenuOption = contactInfo;
                                mSwipeBackgroundColor = getResources().getColor(ItemSwipeHelper.DEFAULT_SWIPE_RECOMMENDED_BACKGROUND_COLOR);
                            }
                        }
                    }
                } else {
                    // Touching any other clickable view of a contact row disarms the swipe.
                    mSwipeAction = OPTION_INVALID;
                    mIsSwipeRequired = false;
                }
            }
            return false;
        }

        /**
         * Size of mDataList with its headers included, whatever filter is active.
         */
        public int getDataCount() {
            return mDataList.size();
        }

        /**
         * Maps an adapter position to an mDataList index; without an active filter the two are the
         * same.
         */
        public int getItemPosition(int pos) {
            return (hasFilteredData()) ? mFilteredList.get(pos) : pos;
        }

        /**
         * An empty filter counts as no filter here; updateSearchResults handles that case
         * separately by hiding the list.
         */
        public boolean hasFilteredData() {
            return (mFilteredList != null && !mFilteredList.isEmpty());
        }

        /**
         * Shows the section icon, tinted with the primary color unless the dark theme is on, the
         * header title and the number of contacts under it.
         */
        private void bindViewHolderHeader(ViewHolderHeader viewHolder, int pos) {
            pos = getItemPosition(pos);
            JeeOPlusContactList.UserData contactInfo = mDataList.get(pos);
            if (isPositionFavoritesHeader(pos)) {
                viewHolder.mImageCtl.setImageResource(R.drawable.favorites_grey);
            } else if (isPositionAllContactsHeader(pos)) {
                viewHolder.mImageCtl.setImageResource(R.drawable.contacts_grey);
            }
            if (!JeeOPlusPreferences.isDarkTheme()) {
                viewHolder.mImageCtl.setColorFilter(mColorFilter);
            }
            viewHolder.mDisplayNameCtl.setText(contactInfo.mDisplayName);
            int count;
            if (isPositionFavoritesHeader(pos)) {
                // Example: [favorites header, F, F, all-contacts header, N, N]. The favorites
                // count is 3 (the all-contacts header position) minus 1, giving 2. Without an
                // all-contacts header the whole size is used, and the minus 1 removes the
                // favorites header itself.
                count = (mHeaderAllContactsPosition != -2) ? mHeaderAllContactsPosition : getDataCount();
            } else {
                // Same example: 6 entries minus position 3 gives 3, minus 1 for the header gives
                // 2. With no favorites, the header is at 0, so the count is the size minus 1.
                count = getDataCount() - mHeaderAllContactsPosition;
            }
            viewHolder.mItemCountCtl.setText(Integer.toString(count - 1));
        }

        /**
         * Fills one contact row. Blocked contacts have every control drawn at ALPHA_BLOCKED_USER,
         * and all others at full alpha.
         */
        private void bindViewHolderItem(ViewHolder viewHolder, int pos) {
            pos = getItemPosition(pos);
            JeeOPlusContactList.UserData contactInfo = mDataList.get(pos);
            boolean isAlphaRequired = JeeOPlusContactList.isUserBlocked(contactInfo.mUserName);

            // Rebinding a reused holder re-tags each view with it, so the listeners always see the
            // holder of the row now shown.
            setProperties(viewHolder.mParentLayoutCtl, viewHolder, true);
            setProperties(viewHolder.mImageCtl, viewHolder, true);
            setProperties(viewHolder.mVideoIndicator, viewHolder, true);
            setProperties(viewHolder.mDisplayNameCtl, viewHolder, false);
            setProperties(viewHolder.mPhoneNumberCtl, viewHolder, false);
            setProperties(viewHolder.mJeeOPlusImageCtl, viewHolder, false);
            setProperties(viewHolder.mInviteCtl, viewHolder, true);
            setProperties(viewHolder.mPresenceCtl, viewHolder, false);
            // A GIF picture is center-cropped and the indicator is shown for it; other pictures
            // are scaled to fit inside.
            boolean isGifImage = contactInfo.isDisplayGifImage();
            viewHolder.mImageCtl.setScaleType((isGifImage) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
            Bitmap profileImage = contactInfo.mDisplayImage;
            if (profileImage != null) {
                // On Lollipop and later a GIF goes into the background; elsewhere the picture is
                // drawn rounded and any old background is cleared.
                if (isGifImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CoreHelper.setProfileImageControlGifBackground(viewHolder.mImageCtl, profileImage);
                } else {
                    viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(getActivity(), profileImage));
                    // Remove the earlier selected or profile background
                    JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
                }
            } else {
                // Without a picture, outline clipping is turned off and a default image chosen by
                // presence mode is shown. Its background is keyed by user name for registered
                // contacts and by display name for the others.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.mImageCtl.setClipToOutline(false);
                }
                // Show the default image
                JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, contactInfo.mPresenceMode);
                CoreHelper.setProfileImageControlBackground((contactInfo.mIsRegistered) ? contactInfo.mUserName : contactInfo.mDisplayName, viewHolder.mImageCtl);
            }
            viewHolder.mImageCtl.setAlpha((isAlphaRequired) ? ALPHA_BLOCKED_USER : 1.0f);

            // The indicator shows for a favorite that has a video picture, or for any GIF picture.
            boolean isVideoFile = (contactInfo.mIsFavorite
                    && contactInfo.mDisplayVideoImage != null);
            viewHolder.mVideoIndicator.setVisibility((isVideoFile || isGifImage) ? View.VISIBLE : View.GONE);
            viewHolder.mVideoIndicator.setAlpha((isAlphaRequired) ? ALPHA_BLOCKED_USER : 1.0f);

            // Registered contacts show the chat icon, tinted only in the light theme. Invited
            // phone contacts show a check mark in the invited color, and the rest show the invite
            // button.
            if (contactInfo.mIsRegistered) {
                viewHolder.mInviteCtl.setVisibility(View.INVISIBLE);
                viewHolder.mJeeOPlusImageCtl.setVisibility(View.VISIBLE);
                viewHolder.mJeeOPlusImageCtl.setImageResource(R.drawable.chat_grey);
                if (JeeOPlusPreferences.isDarkTheme()) {
                    viewHolder.mJeeOPlusImageCtl.clearColorFilter();
                } else {
                    viewHolder.mJeeOPlusImageCtl.setColorFilter(mColorFilter);
                }
                viewHolder.mJeeOPlusImageCtl.setAlpha((isAlphaRequired) ? ALPHA_BLOCKED_USER : 1.0f);
            } else {
                if (JeeOPlusApplication.getInstance().hasInvitedContact(contactInfo.mRegion, contactInfo.mPhoneNumber)) {
                    viewHolder.mInviteCtl.setVisibility(View.INVISIBLE);
                    viewHolder.mJeeOPlusImageCtl.setVisibility(View.VISIBLE);
                    viewHolder.mJeeOPlusImageCtl.setImageResource(R.drawable.check_white);
                    viewHolder.mJeeOPlusImageCtl.setColorFilter(getResources().getColor(R.color.invited_contact_color));
                    viewHolder.mJeeOPlusImageCtl.setAlpha((isAlphaRequired) ? ALPHA_BLOCKED_USER : 1.0f);
                } else {
                    viewHolder.mInviteCtl.setVisibility(View.VISIBLE);
                    viewHolder.mInviteCtl.setAlpha((isAlphaRequired) ? ALPHA_BLOCKED_USER : 1.0f);
                    viewHolder.mJeeOPlusImageCtl.setVisibility(View.INVISIBLE);
                    CoreHelper.setRoundedCornerControl(getActivity(), viewHolder.mInviteCtl, R.attr.colorPrimary);
                }
            }

            viewHolder.mDisplayNameCtl.setText(contactInfo.mDisplayName);
            viewHolder.mDisplayNameCtl.setAlpha((isAlphaRequired) ? ALPHA_BLOCKED_USER : 1.0f);
            // The second line shows the status message, or the display phone number when the
            // message is null or empty.
            String text = (contactInfo.mStatusMessage == null || contactInfo.mStatusMessage.isEmpty())
                            ? contactInfo.mDisplayPhoneNumber : contactInfo.mStatusMessage;
            viewHolder.mPhoneNumberCtl.setText(text);
            viewHolder.mPhoneNumberCtl.setAlpha((isAlphaRequired) ? ALPHA_BLOCKED_USER : 1.0f);
            // The presence dot is sized and shown only for an available favorite with a known
            // mode; in every other case its size is reset.
            if (contactInfo.mIsFavorite
                    && contactInfo.mPresenceType == Presence.Type.available
                    && contactInfo.mPresenceMode != null) {
                JeeOPlusHelper.setPresenceState(viewHolder.mPresenceCtl, contactInfo.mPresenceMode);
                int presenceStatusSize = getResources().getDimensionPixelSize(R.dimen.presence_status_size);
                CoreHelper.setSize(viewHolder.mPresenceCtl, presenceStatusSize, presenceStatusSize);
            } else {
                CoreHelper.resetSize(viewHolder.mPresenceCtl);
            }
            viewHolder.mPresenceCtl.setAlpha((isAlphaRequired) ? ALPHA_BLOCKED_USER : 1.0f);
        }

        private boolean isPositionFavoritesHeader(int pos) {
            return (pos == mHeaderFavoritesPosition);
        }

        private boolean isPositionAllContactsHeader(int pos) {
            return (pos == mHeaderAllContactsPosition);
        }

        /**
         * Clickable views get this adapter as their touch, click and long-click listener. Other
         * views are only marked not clickable. Each view is tagged with its holder.
         */
        private void setProperties(View viewCtl, ViewHolder viewHolder, boolean isClickable) {
            if (isClickable) {
                viewCtl.setOnTouchListener(this);
                viewCtl.setOnClickListener(this);
                viewCtl.setOnLongClickListener(this);
            } else {
                viewCtl.setClickable(isClickable);
            }
            viewCtl.setTag(viewHolder);
        }

        /**
         * Undoes setProperties on one view by removing its three listeners and its holder tag.
         */
        private void resetProperties(View viewCtl) {
            viewCtl.setOnTouchListener(null);
            viewCtl.setOnClickListener(null);
            viewCtl.setOnLongClickListener(null);
            viewCtl.setTag(null);
        }
    }
}
