/*
 * Lets the user pick one contact from a list and hand it back to the screen that opened this one.
 * For a registered user, onCreate starts a background thread that loads contacts under mLock and
 * then installs the RecyclerView adapter on the UI thread; guests get a different layout and no
 * list at all. Search runs through CommonSearchActionBar, which calls back into
 * setSearchFilterData and resetSearchResult, and a non-empty filtered list replaces the full list
 * as the adapter's source. A tap on a row sets mSelectedUserData; the send button copies it into
 * the static mContactSendInfo, returns RESULT_OK with an empty intent, and the caller reads the
 * contact once through getContactSendInfo.
 */
package quarivik.jeeoplus.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.search.CommonSearchActionBar;
import quarivik.jeeoplus.search.SearchFilterProvider;
import quarivik.jeeoplus.search.SearchResultListener;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ContactSendActivity extends JeeOPlusActivity implements SearchResultListener, SearchFilterProvider
{
    /**
     * Static so the chosen contact outlives this activity; it is set in onImageSendClick and
     * cleared by the first getContactSendInfo call.
     */
    private static PhoneContacts.ContactInfo mContactSendInfo = null;
    private ArrayList<JeeOPlusContactList.UserData> mDataList;
    /**
     * When non-empty, the adapter counts and binds from this list instead of mDataList; null or
     * empty means the full list is shown.
     */
    private ArrayList<JeeOPlusContactList.UserData> mFilteredList;
    private RecyclerView mDataListCtl;
    /**
     * Held by the loader thread for the whole contact query and the posting of the adapter setup.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private TextView mSearchStatusTextCtl;
    private CommonSearchActionBar mCommonSearchActionBar = new CommonSearchActionBar();
    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();
    /**
     * Kept as an object rather than a row index, so the selection still holds when the visible
     * list switches between full and filtered.
     */
    private JeeOPlusContactList.UserData mSelectedUserData;

    /**
     * One-shot read: it returns the pending contact and clears the field, so a second call returns
     * null until the next send.
     */
    public static PhoneContacts.ContactInfo getContactSendInfo()
    {
        PhoneContacts.ContactInfo contactSendInfo = mContactSendInfo;

        mContactSendInfo = null;

        return contactSendInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // Restored instances are not rebuilt; the activity closes at once, but super.onCreate is
        // still called first as Android requires.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
        } else {
            setTheme(JeeOPlusPreferences.getMainScreenTheme());
            super.onCreate(savedInstanceState, null, ChatActivity.class.getSimpleName(), 0, 0);

            JeeOPlusDB db = JeeOPlusDB.getInstance();
            boolean userRegistered = db.isUserRegistered();

            // For guests setControls does nothing, so mDataList stays null and every hasData()
            // check below is false.
            setContentView(userRegistered ? R.layout.activity_send_contact : R.layout.guest_phone_contacts);

            setControls(userRegistered);

            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed()
    {
        // With a loaded list, the first back press only leaves search mode; a later press clears
        // the search result and closes. With no data the screen closes at once.
        if (hasData()) {
            if (mCommonSearchActionBar.isInSearchMode()) {
                mCommonSearchActionBar.toggleSearch();

                return;
            } else {
                mCommonSearchActionBar.resetSearchResult();
            }
        }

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
        // Releases the bitmaps cached for profile images before the field is dropped.
        mBitmapCache.release();
        mBitmapCache = null;

        if (hasData()) {
            mCommonSearchActionBar.resetSearchResult();
        }

        super.onDestroy();
    }

    @Override
    public void onSearchClicked()
    {
    }

    @Override
    public void searchText(String searchText)
    {
        // The action bar decides when to call back setSearchFilterData or resetSearchResult, with
        // this activity passed as the filter provider.
        mCommonSearchActionBar.searchText(searchText, this);
    }

    @Override
    public void resetSearchResult()
    {
        if (hasData()) {
            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);

            // Scrolls to the selected contact's index in whichever list the adapter shows, or to
            // the top when nothing is selected. Example: filtered list [A, B, C] with B selected
            // scrolls to 1.
            int scrollPosition = 0;

            if (mSelectedUserData != null) {
                if (hasFilteredData()) {
                    scrollPosition = mFilteredList.indexOf(mSelectedUserData);
                } else {
                    scrollPosition = mDataList.indexOf(mSelectedUserData);
                }
            }

            mDataListCtl.scrollToPosition(scrollPosition);

            mDataListCtl.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setSearchFilterData(String searchText)
    {
        // The filter runs on the calling thread, but the result is applied through post so the
        // adapter and view changes happen on the UI thread.
        if (hasData()) {
            final ArrayList<JeeOPlusContactList.UserData> filteredList = new ArrayList<>();

            for (JeeOPlusContactList.UserData userData : mDataList) {
                // Null entries never match; a non-null entry matches when its own contains check
                // accepts the text.
                if (isTextAvailable(searchText, userData)) {
                    filteredList.add(userData);
                }
            }

            mDataListCtl.post(new Runnable()
            {
                @Override
                public void run() {
                    updateSearchResults(filteredList);
                }
            });

        } // end of if (hasData())
    }

    @Override
    public void resetSearchFilterData()
    {
        // With the filtered list gone, the adapter falls back to mDataList the next time it is
        // refreshed.
        mFilteredList = null;
    }

    public void onImageSendClick(View view)
    {
        // Without a tapped contact the send button does nothing.
        if (mSelectedUserData != null) {
            // Copies each field of the selected row into a new ContactInfo, the form the caller
            // reads through getContactSendInfo.
            mContactSendInfo = new PhoneContacts.ContactInfo();
            mContactSendInfo.mRegion = mSelectedUserData.mRegion;
            mContactSendInfo.mPhoneNumber = mSelectedUserData.mPhoneNumber;
            mContactSendInfo.mDisplayPhoneNumber = mSelectedUserData.mDisplayPhoneNumber;
            mContactSendInfo.mUserName = mSelectedUserData.mUserName;
            mContactSendInfo.mDisplayName = mSelectedUserData.mDisplayName;
            mContactSendInfo.mStatusMessage = mSelectedUserData.mStatusMessage;
            mContactSendInfo.mDisplayImage = mSelectedUserData.mDisplayImage;
            mContactSendInfo.mType = mSelectedUserData.mType;
            mContactSendInfo.mTypeCustomLabel = mSelectedUserData.mTypeCustomLabel;

            ImageView imageCtl = (ImageView) findViewById(R.id.send_contact_id);

            // Runs when the send button's animation ends; the result intent carries no extras
            // because the contact goes through the static field.
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = new Intent();

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    JeeOPlusAnimationState.getInstance().setOutgoing(ContactSendActivity.this, R.anim.anim_slide_in_top);
                }
            };

            AnimationHelper.startCenterAnimation(imageCtl, this, false, runnable);
        }
    }

    private void setControls(boolean userRegistered)
    {
        if (userRegistered) {
            JeeOPlusHelper.addProfileImage(this, mBitmapCache);

            mCommonSearchActionBar.create(this, R.id.common_toolbar_id, R.string.title_activity_contact, false);

            mSearchStatusTextCtl = (TextView) findViewById(R.id.search_status_id);
            mDataListCtl = (RecyclerView) findViewById(R.id.listview_id);

            ImageView imageCtl = (ImageView) findViewById(R.id.send_contact_id);
            imageCtl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onImageSendClick(view);
                }
            });

            // Animates the send button as the screen opens; onImageSendClick runs the same helper
            // with false and a callback that closes the activity.
            AnimationHelper.startCenterAnimation(imageCtl, this, true, null);

            // The contact query runs off the UI thread so onCreate returns without waiting for it.
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    updateDataListThreadHandler();
                }
            };

            thread.start();
        }
    }

    private void updateDataListThreadHandler()
    {
        try {

            mLock.lock();

            mDataList = JeeOPlusContactList.getContactList((short) 25, (byte) 1);

            // Views may only be touched on the UI thread; the adapter is set only after mDataList
            // is assigned, so getItemCount never sees a null list.
            ContactSendActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    mDataListCtl.setLayoutManager(new LinearLayoutManager(ContactSendActivity.this, LinearLayoutManager.VERTICAL, false));
                    mDataListCtl.setAdapter(new DataAdapter());
                    mDataListCtl.getAdapter().notifyDataSetChanged();

                } // end of public void run()

            });  // end of ContactSendActivity.this.runOnUiThread(new Runnable()

        } catch (Exception e) {
            // Failures are reported and swallowed; the list then stays unset and hasData() stays
            // false.
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    private boolean isTextAvailable(String searchText, JeeOPlusContactList.UserData userData)
    {
        return (userData != null) ? userData.contains(searchText) : false;
    }

    private void updateSearchResults(ArrayList<JeeOPlusContactList.UserData> filteredList)
    {
        // An empty result is still stored, but hasFilteredData() is false, so the status text is
        // shown and the list hidden. Example: searching text that matches no one gives an empty
        // list, and the full list under it stays out of sight.
        mFilteredList = filteredList;

        if (hasFilteredData()) {
            mDataListCtl.getAdapter().notifyDataSetChanged();

            mSearchStatusTextCtl.setVisibility(View.GONE);
            mDataListCtl.setVisibility(View.VISIBLE);

            // A new result always starts from its first row.
            mDataListCtl.scrollToPosition(0);

        } else {
            mSearchStatusTextCtl.setVisibility(View.VISIBLE);
            mDataListCtl.setVisibility(View.GONE);
        }
    }

    private boolean hasData()
    {
        return ((mDataList != null) && !mDataList.isEmpty());
    }

    private boolean hasFilteredData()
    {
        return ((mFilteredList != null) && !mFilteredList.isEmpty());
    }

    /**
     * The position must index the same list that getItemCount counts; both pick the filtered list
     * only when it is non-empty.
     */
    private JeeOPlusContactList.UserData getDataItem(int position)
    {
        return hasFilteredData() ? mFilteredList.get(position) : mDataList.get(position);
    }

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        private View mParentLayoutCtl;
        private ImageView mImageCtl;
        private TextView mDisplayNameCtl;
        private TextView mPhoneNumberCtl;
        private ImageView mRegisteredUserCtl;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);

            mParentLayoutCtl = itemLayoutView.findViewById(R.id.contacts_panel_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mPhoneNumberCtl = (TextView) itemLayoutView.findViewById(R.id.phonenumber_id);
            mRegisteredUserCtl = (ImageView) itemLayoutView.findViewById(R.id.jeeoplusimage_id);
        }

        /**
         * Turning selection on paints the theme's colorSelectionBackground; turning it off removes
         * the row background.
         */
        public void setSelection(boolean showSelection)
        {
            if (showSelection) {
                mParentLayoutCtl.setBackgroundColor(getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(ContactSendActivity.this, R.attr.colorSelectionBackground)));

            } else {
                JeeOPlusBackCompat.setBackground(mParentLayoutCtl, null);
            }
        }
    }

    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener
    {
        /**
         * Holder last drawn as selected, so a click can clear its highlight without rebinding the
         * whole list.
         */
        private ViewHolder mSelectionViewHolder;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = inflater.inflate(R.layout.send_contact_item, parent, false);

            ViewHolder viewHolder = new ViewHolder(itemLayoutView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            JeeOPlusContactList.UserData userData = getDataItem(position);

            // Only the row container listens for clicks; the child views are made non-clickable,
            // and every view is tagged with its holder so onClick can find it.
            setProperties(viewHolder.mParentLayoutCtl, viewHolder, true);
            setProperties(viewHolder.mImageCtl, viewHolder, false);
            setProperties(viewHolder.mDisplayNameCtl, viewHolder, false);
            setProperties(viewHolder.mPhoneNumberCtl, viewHolder, false);
            setProperties(viewHolder.mRegisteredUserCtl, viewHolder, false);

            Bitmap displayImage = userData.mDisplayImage;
            if (displayImage != null) {
                // Animated profile images are used only from Lollipop on; older devices get the
                // rounded still image.
                if (userData.isDisplayGifImage() && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                    CoreHelper.setProfileImageControlGifBackground(viewHolder.mImageCtl, userData.mDisplayImage);
                } else {
                    viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(ContactSendActivity.this, displayImage));
                    JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
                }

            } else {
                // Without a picture, a placeholder based on presence mode is shown, with a
                // background keyed to the user name for registered contacts and to the display
                // name otherwise.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.mImageCtl.setClipToOutline(false);
                }

                JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, userData.mPresenceMode);
                CoreHelper.setProfileImageControlBackground(userData.mIsRegistered ? userData.mUserName : userData.mDisplayName, viewHolder.mImageCtl);
            }

            viewHolder.mRegisteredUserCtl.setVisibility(userData.mIsRegistered ? View.VISIBLE : View.INVISIBLE);
            viewHolder.mDisplayNameCtl.setText(userData.mDisplayName);
            viewHolder.mPhoneNumberCtl.setText(userData.mDisplayPhoneNumber);

            // Holders are recycled, so each bind sets the highlight on or off and re-records which
            // holder shows the selection.
            if (userData.equals(mSelectedUserData)) {
                mSelectionViewHolder = viewHolder;
                viewHolder.setSelection(true);

            } else {
                viewHolder.setSelection(false);
            }
        }

        @Override
        public int getItemCount()
        {
            return hasFilteredData() ? mFilteredList.size() : mDataList.size();
        }

        @Override
        public void onClick(View view)
        {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // NO_POSITION means the row is leaving the list or not laid out yet; the click is
            // ignored rather than reading a bad index.
            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return;
            }
            JeeOPlusContactList.UserData userData = getDataItem(viewHolder.getAdapterPosition());

            // Tapping the contact that is already selected changes nothing; there is no way to
            // deselect.
            if (!userData.equals(mSelectedUserData)) {
                if (mSelectionViewHolder != null) {
                    mSelectionViewHolder.setSelection(false);
                }

                viewHolder.setSelection(true);
                mSelectionViewHolder = viewHolder;
                mSelectedUserData = userData;
            }
        }

        /**
         * Every view gets the holder as its tag; only the view passed with true also gets this
         * adapter as its click listener.
         */
        private void setProperties(View view, ViewHolder holder, boolean enableListener)
        {
            if (enableListener) {
                view.setOnClickListener(this);

            } else {
                view.setClickable(false);
            }

            view.setTag(holder);
        }

        private void resetProperties(View view)
        {
            view.setOnClickListener(null);
            view.setTag(null);
        }
    }
}
