/*
 * Lets the user pick group members from their contacts and returns the chosen user names to the
 * calling screen. On a first launch the current selection, whether the current user appears as a
 * fixed admin row, and the member cap come from the launching intent. After recreation they come
 * from the saved bundle, and setControls runs only from the callback of a login-and-restore step.
 * setControls loads contacts on a background thread, which sorts them and hands the list to the UI
 * thread to attach the adapter. Search results go into mFilteredList, which the adapter reads
 * instead of mDataList whenever it is non-empty, and row taps toggle names in
 * mSelectedMembersList.
 */
package quarivik.jeeoplus.groupchat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.contacts.JeeOPlusContactList.UserData;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.search.CommonSearchActionBar;
import quarivik.jeeoplus.search.SearchFilterProvider;
import quarivik.jeeoplus.search.SearchResultListener;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;

public class GroupPrivateMembersAdminActivity extends JeeOPlusActivity implements SearchResultListener, SearchFilterProvider {
    /**
     * Position of the self row when mIsAddSelfRequired is set, and the scroll target after a
     * search changes the list.
     */
    private static final int TOP_INDEX = 0;
    private RecyclerView mDataListCtl;
    private View mStatusCtl;
    private TextView mMembersCountIndicatorCtl;
    private TextView mSearchStatusTextCtl;
    /**
     * User names (mUserName values) of chosen members, never including the self row; onCreate
     * replaces this list with the intent or bundle list, and the tick button returns it as the
     * result extra.
     */
    private ArrayList<String> mSelectedMembersList = new ArrayList<>();
    /**
     * Held by the loader thread for the whole contact load, from query to posting the result.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Full sorted list shown when no filter applies; it stays null until the background load posts
     * it, so hasData() guards every use that needs rows.
     */
    private ArrayList<UserData> mDataList;
    /**
     * Current search matches; null or empty means the adapter falls back to mDataList.
     */
    private ArrayList<UserData> mFilteredList;
    private CommonSearchActionBar mCommonSearchActionBar = new CommonSearchActionBar();
    private boolean mIsAddSelfRequired;
    private Presence.Mode mPresenceMode;
    private int mMaxMembersCount;
    /**
     * Released and nulled in onDestroy, so rows must not bind after the activity is destroyed.
     */
    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        CoreHelper.logMetrics(153, 0);
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_private_members);
        // With saved state, restoreUIState defers setControls until its login-and-restore
        // callback, so controls are not built here.
        if (savedInstanceState != null) {
            restoreUIState(savedInstanceState);
        } else {
            Intent intent = getIntent();
            mSelectedMembersList = intent.getStringArrayListExtra(JeeOPlusConstants.INTENT_SELECTED_MEMBERS);
            mIsAddSelfRequired = intent.getBooleanExtra(JeeOPlusConstants.INTENT_ADD_SELF_REQUEST, false);
            // Falls back to the global group cap when the caller gives no limit.
            mMaxMembersCount = intent.getIntExtra(JeeOPlusConstants.INTENT_MAX_MEMBERS_COUNT, JeeOPlusConstants.MAX_GROUP_MEMBERS_COUNT);
            setControls();
        }
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed() {
        // The first back press while searching only closes search mode; otherwise any search
        // result is reset before leaving. Before the list loads, back just leaves.
        if (hasData()) {
            if (mCommonSearchActionBar.isInSearchMode()) {
                mCommonSearchActionBar.toggleSearch();
                return;
            }
            mCommonSearchActionBar.resetSearchResult();
        }
        super.onBackPressed();
        finish();
        // Sets the slide-out animation for the screen that is closing.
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
        // The cache is freed before the search reset and super.onDestroy.
        mBitmapCache.release();
        mBitmapCache = null;
        if (hasData()) {
            mCommonSearchActionBar.resetSearchResult();
        }
        super.onDestroy();
    }

    @Override
    public void onSearchClicked() {
    }

    @Override
    public void searchText(String searchText) {
        // Passes this activity as the SearchFilterProvider, so filtering comes back through
        // setSearchFilterData.
        mCommonSearchActionBar.searchText(searchText, GroupPrivateMembersAdminActivity.this);
    }

    @Override
    public void resetSearchResult() {
        // Shows the list again, scrolls to the top and redraws; once resetSearchFilterData has
        // cleared mFilteredList, the redraw falls back to the full mDataList.
        if (hasData()) {
            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mDataListCtl.scrollToPosition(TOP_INDEX);
            mDataListCtl.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setSearchFilterData(String searchText) {
        if (hasData()) {
            // Each UserData whose contains(searchText) is true is kept in list order. The new list
            // is applied through post so that mFilteredList and the adapter change together on the
            // UI thread.
            final ArrayList<UserData> filteredList = new ArrayList<>();
            for (UserData userData : mDataList) {
                if (isTextAvailable(searchText, userData)) {
                    filteredList.add(userData);
                }
            }
            mDataListCtl.post(new Runnable() {
                @Override
                public void run() {
                    updateSearchResults(filteredList);
                }
            });
        }
    }

    @Override
    public void resetSearchFilterData() {
        // Clearing the filter makes getItemCount and getDataItem use mDataList again.
        mFilteredList = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The selection and flags are written before super so the bundle holds them when the
        // activity is recreated.
        saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    private void setControls() {
        JeeOPlusHelper.addProfileImage(this, mBitmapCache);
        // Builds the toolbar with search on the shared toolbar id and the member-selection title.
        mCommonSearchActionBar.create(this, R.id.common_toolbar_id, R.string.title_select_group_members, false);
        mSearchStatusTextCtl = (TextView) findViewById(R.id.search_status_id);
        mDataListCtl = (RecyclerView) findViewById(R.id.listview_id);
        mStatusCtl = findViewById(R.id.service_statuslayout_id);
        mStatusCtl.setVisibility(View.GONE);
        final ImageView imageCtl = (ImageView) findViewById(R.id.send_action_id);
        imageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection is refused with a snackbar; the self row never counts toward
                // it.
                if (mSelectedMembersList.size() == 0) {
                    JeeOPlusHelper.showSnackbar(GroupPrivateMembersAdminActivity.this, R.id.contacts_panel_id, getString(R.string.select_atleast_one_member));
                }
                else {
                    // The result is delivered only after the exit animation finishes, with the
                    // selected names as the extra and RESULT_OK.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra(JeeOPlusConstants.INTENT_SELECTED_MEMBERS, mSelectedMembersList);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    };
                    AnimationHelper.startCenterAnimation(imageCtl, GroupPrivateMembersAdminActivity.this, false, runnable);
                }
            }
        });
        // Plays the entrance animation of the send button with no completion action.
        AnimationHelper.startCenterAnimation(imageCtl, this, true, null);

        // Count visibility and text are set from the initial selection before the contact list
        // arrives.
        setMembersCountVisibility();
        mMembersCountIndicatorCtl = (TextView) findViewById(R.id.members_count_id);
        mMembersCountIndicatorCtl.setText(getMembersCountText());
        // Loading and sorting contacts runs off the UI thread; the results come back through
        // runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                updateDataListThreadHandler();
            }
        };
        thread.start();
    }

    private void updateDataListThreadHandler() {
        try {
            mLock.lock();
            // The contact query already sorts by name; the sort below reorders only when a
            // selection exists.
            final ArrayList<UserData> dataList = JeeOPlusContactList.getContactList((short) 28, JeeOPlusContactList.SORT_BY_NAME);
            if (mSelectedMembersList != null) {
                // Selected members first, then by display name
                Collections.sort(dataList, new Comparator<UserData>() {
                    @Override
                    public int compare(UserData lhs, UserData rhs) {
                        // Example: a selected lhs and an unselected rhs give lhsExists true and
                        // rhsExists false, so the result is -1 and lhs comes first. Ties fall to
                        // case-insensitive names, with named entries placed before null names and
                        // two null names treated as equal.
                        boolean lhsExists = existsInList(lhs.mUserName);
                        boolean rhsExists = existsInList(rhs.mUserName);
                        if (lhsExists != rhsExists) {
                            return rhsExists ? 1 : -1;
                        }
                        if (lhs.mDisplayName != null && rhs.mDisplayName != null) {
                            return lhs.mDisplayName.compareToIgnoreCase(rhs.mDisplayName);
                        }
                        if (lhs.mDisplayName == null) {
                            return rhs.mDisplayName == null ? 0 : 1;
                        }
                        return -1;
                    }
                });
            }
            if (mIsAddSelfRequired) {
                //Add self to the top
                final UserDataForm dataForm = CurrentUserData.getInstance().getUserData();
                // The self row is built from the current user's profile, with a bare JID on the
                // app domain as its user name, so it matches no selected name.
                UserData userData = new UserData(JeeOPlusConnection.getBareJID(dataForm.getUsername(), quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN), dataForm.getDisplayName(), dataForm.getProfileImage(), dataForm.getDisplayPhoneNumber(), dataForm.getProfileImagePath());
                // Inserted after sorting so the self row always sits at TOP_INDEX whatever the
                // sort order.
                dataList.add(TOP_INDEX, userData);
                // Stored for the self row's placeholder image, since the self row has no roster
                // entry.
                mPresenceMode = dataForm.getPresenceMode();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mDataList is assigned only here, on the UI thread, together with the
                    // adapter, so the adapter never sees a half-built list.
                    mDataList = dataList;
                    mDataListCtl.setLayoutManager(new LinearLayoutManager(GroupPrivateMembersAdminActivity.this, LinearLayoutManager.VERTICAL, false));
                    mDataListCtl.setAdapter(new DataAdapter());
                    mDataListCtl.getAdapter().notifyDataSetChanged();
                    mIsUIInitialized = true;
                }
            });
        } catch (Exception e) {
            // Any failure is reported and nothing is posted, so mDataList stays null and hasData()
            // stays false.
            CoreApplication.trackException(e);
        } finally {
            // The unlock sits in finally, so the lock is released even when loading throws.
            mLock.unlock();
        }
    }

    private boolean existsInList(String username) {
        return mSelectedMembersList.contains(username);
    }

    private boolean isTextAvailable(String searchText, UserData userData) {
        if (userData != null) {
            // A null entry never matches.
            return userData.contains(searchText);
        }
        return false;
    }

    private void updateSearchResults(ArrayList<UserData> filteredList) {
        mFilteredList = filteredList;
        // With no matches the list is hidden and the status text is shown; getItemCount then falls
        // back to mDataList, but the list stays hidden.
        if (hasFilteredData()) {
            mDataListCtl.getAdapter().notifyDataSetChanged();
            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);
            mDataListCtl.scrollToPosition(TOP_INDEX);
        } else {
            mSearchStatusTextCtl.setVisibility(View.VISIBLE);
            mDataListCtl.setVisibility(View.GONE);
        }
    }

    /**
     * Binds rows from the filtered or full list. Only the row's parent layout gets this click
     * listener; child views are made non-clickable, and every view carries the ViewHolder as its
     * tag so onClick can find the row.
     */
    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = layoutInflater.inflate(R.layout.group_members_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            UserData userData = getDataItem(position);
            boolean isSelf = false;
            if (mIsAddSelfRequired) {
                // When filtered, the self row is found by identity against mDataList[0], because
                // its position moves; when unfiltered it is position 0. Without
                // mIsAddSelfRequired, index 0 is an ordinary contact.
                isSelf = ((hasFilteredData() && mFilteredList.get(position) == mDataList.get(TOP_INDEX)) ||
                        ((!hasFilteredData()) && position == TOP_INDEX));
            }
            setProperties(viewHolder.mParentLayoutCtl, viewHolder, true);
            setProperties(viewHolder.mImageCtl, viewHolder, false);
            setProperties(viewHolder.mDisplayNameCtl, viewHolder, false);
            setProperties(viewHolder.mPhoneNumberCtl, viewHolder, false);
            setProperties(viewHolder.mItemSelectedCtl, viewHolder, false);
            // A GIF image is used only on Lollipop and later; otherwise a rounded drawable is set
            // and any leftover background is cleared from the recycled view.
            if (userData.mDisplayImage != null) {
                if (userData.isDisplayGifImage() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    CoreHelper.setProfileImageControlGifBackground(viewHolder.mImageCtl, userData.mDisplayImage);
                } else {
                    viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(GroupPrivateMembersAdminActivity.this, userData.mDisplayImage));
                    JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.mImageCtl.setClipToOutline(false);
                }
                // The placeholder shows presence: available by default, mPresenceMode for self,
                // and the roster presence for favourites when roster info is found.
                Presence.Mode mode = Presence.Mode.available;
                if (isSelf) {
                    mode = mPresenceMode;
                } else if (userData.mIsFavorite) {
                    RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(userData.mUserName);
                    if (rosterInfo != null) {
                        mode = rosterInfo.mPresenceMode;
                    }
                }
                JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, mode);
                //Set background for no profile image
                String value = userData.mDisplayName;
                // Registered users key the placeholder background on their user name and others on
                // their display name.
                if (userData.mIsRegistered) {
                    value = userData.mUserName;
                }
                CoreHelper.setProfileImageControlBackground(value, viewHolder.mImageCtl);
            }
            // Selection is recomputed from mSelectedMembersList on each bind, so recycled rows
            // never keep a stale tick.
            boolean isSelected = mSelectedMembersList.contains(userData.mUserName);
            viewHolder.setSelection(isSelected);
            viewHolder.mDisplayNameCtl.setText(userData.mDisplayName);
            viewHolder.mPhoneNumberCtl.setText(userData.mDisplayPhoneNumber);
            // The self row cannot be toggled, so it shows the self/admin label in place of the
            // tick icon.
            if (isSelf) {
                viewHolder.mItemSelectedCtl.setVisibility(View.GONE);
                viewHolder.mItemIndicatorCtl.setVisibility(View.VISIBLE);
                String title = JeeOPlusApplication.getInstance().getString(R.string.self_user) + ", " + JeeOPlusApplication.getInstance().getString(R.string.admin_user);
                viewHolder.mItemIndicatorCtl.setText(title);
            } else {
                viewHolder.mItemSelectedCtl.setVisibility(View.VISIBLE);
                viewHolder.mItemIndicatorCtl.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // This count must match the list that getDataItem reads, and both use the same
            // hasFilteredData() check.
            return hasFilteredData() ? mFilteredList.size() : mDataList.size();
        }

        @Override
        public void onClick(View view) {
            // The tag was set in setProperties during binding.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            int position = viewHolder.getAdapterPosition();
            // A row being rebound has no position; the tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            boolean isSelf = false;
            boolean isTop = TOP_INDEX == position;
            if (mIsAddSelfRequired) {
                isSelf = ((hasFilteredData() && mFilteredList.get(position) == mDataList.get(TOP_INDEX)) || ((!hasFilteredData()) && isTop));
            }
            // Taps on the self row are ignored, so self is never added to or removed from the
            // selection.
            if (isSelf) {
                return;
            }
            UserData data = getDataItem(position);
            boolean isSelected = mSelectedMembersList.contains(data.mUserName);
            // Only additions are capped; removals skip this check. Example: with mMaxMembersCount
            // 5 and 4 names selected, tapping an unselected row gives 4+1 >= 5, so the tap is
            // refused.
            if ((mSelectedMembersList.size() + 1) >= mMaxMembersCount && !isSelected) {
                JeeOPlusHelper.showSnackbar(GroupPrivateMembersAdminActivity.this, R.id.private_list_parent_id, R.string.group_error_exceeded_max_members_count);
                return;
            }
            if (isSelected) {
                mSelectedMembersList.remove(data.mUserName);
            } else {
                mSelectedMembersList.add(data.mUserName);
            }
            // Only this row's icon and the counter are updated; the adapter is not notified.
            viewHolder.setSelection(!isSelected);
            mMembersCountIndicatorCtl.setText(getMembersCountText());
            setMembersCountVisibility();
        }

        /**
         * A listener goes on the parent layout only; the other views are set non-clickable, and
         * all views store the holder as their tag.
         */
        private void setProperties(View viewCtl, ViewHolder viewHolder, boolean enableListener) {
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
    }

    private JeeOPlusContactList.UserData getDataItem(int position) {
        // Positions refer to the filtered list whenever it is non-empty, otherwise to the full
        // list.
        return hasFilteredData() ? mFilteredList.get(position) : mDataList.get(position);
    }

    private boolean hasData() {
        return mDataList != null && !mDataList.isEmpty();
    }

    private boolean hasFilteredData() {
        return mFilteredList != null && !mFilteredList.isEmpty();
    }

    /**
     * Keeps the NetworkImageView invisible and draws every avatar in the plain ImageView.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private View mParentLayoutCtl;
        private NetworkImageView mNetworkImageCtl;
        private ImageView mImageCtl;
        private TextView mDisplayNameCtl;
        private TextView mPhoneNumberCtl;
        private TextView mItemIndicatorCtl;
        private ImageView mItemSelectedCtl;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mParentLayoutCtl = itemLayoutView.findViewById(R.id.contacts_panel_id);
            mNetworkImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.networklistimage_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mPhoneNumberCtl = (TextView) itemLayoutView.findViewById(R.id.phonenumber_id);
            mItemIndicatorCtl = (TextView) itemLayoutView.findViewById(R.id.admin_text_id);
            mItemSelectedCtl = (ImageView) itemLayoutView.findViewById(R.id.item_selected_id);
            mItemSelectedCtl.setVisibility(View.VISIBLE);
            mItemIndicatorCtl.setVisibility(View.GONE);
            mImageCtl.setVisibility(View.VISIBLE);
            mNetworkImageCtl.setVisibility(View.INVISIBLE);
        }

        public void setSelection(boolean isSelected) {
            // Swaps the tick drawable between its checked and unchecked states.
            JeeOPlusHelper.setCheckedImageDrawable(GroupPrivateMembersAdminActivity.this, mItemSelectedCtl, isSelected);
        }
    }

    private void saveInstanceState(Bundle outState) {
        // These keys must match the ones read in restoreUIState.
        outState.putStringArrayList("groupmembers", mSelectedMembersList);
        outState.putBoolean("selfrequest", mIsAddSelfRequired);
        outState.putInt("maxmemberscount", mMaxMembersCount);
    }

    private void restoreUIState(Bundle savedInstanceState) {
        // The state is restored before setControls runs, because binding and the count text read
        // these fields.
        mSelectedMembersList = savedInstanceState.getStringArrayList("groupmembers");
        mIsAddSelfRequired = savedInstanceState.getBoolean("selfrequest");
        mMaxMembersCount = savedInstanceState.getInt("maxmemberscount");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setControls();
            }
        };
        // setControls runs only through this callback after the login-and-restore step, not
        // directly.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, true, runnable);
    }

    private String getMembersCountText() {
        //Add self count
        return getString(R.string.group_members_count) + " " + Integer.toString(mSelectedMembersList.size() + (mIsAddSelfRequired ? 1 : 0)) + " " + getString(R.string.label_of) + " " + Integer.toString(mMaxMembersCount);
    }

    private void setMembersCountVisibility() {
        //Do not show when no members found
        View viewCtl = findViewById(R.id.members_count_parent_id);
        // The counter is hidden only when nothing is selected and there is no self row; a self row
        // alone keeps it visible.
        viewCtl.setVisibility(((mSelectedMembersList.isEmpty() && !mIsAddSelfRequired)) ? View.GONE : View.VISIBLE);
    }
}
