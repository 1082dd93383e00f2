/*
 * Lists the blocked contacts with a check mark per row and lets the user unblock the ones they
 * uncheck. When nothing is blocked, setControls shows an empty-status message. Otherwise it wires
 * the action button and loads the list on a background thread, which posts the RecyclerView setup
 * back to the UI thread. Row taps only flip mIsBlocked on the in-memory UserData items, and
 * nothing is stored until the action button is pressed. That press unblocks every unchecked user,
 * sets RESULT_OK and closes the screen. One bitmap cache is shared by the profile-image helper and
 * the empty-avatar rows and is released in onDestroy.
 */
package quarivik.jeeoplus.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class SettingsPrivacyBlockedActivity extends JeeOPlusActivity {

    private RecyclerView mDataListCtl;
    /**
     * Filled by the background load and null until then; onActionClick ignores taps while it is
     * null. Each item's mIsBlocked doubles as the row's checked state.
     */
    private ArrayList<JeeOPlusContactList.UserData> mDataList;
    /**
     * Held only around the load in updateDataListThreadHandler.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Shared by addProfileImage in setControls and setEmptyProfileImage in the adapter. It is
     * released and set to null in onDestroy, so it must not be used after that.
     */
    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        setTheme(JeeOPlusPreferences.getDefaultTheme());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_privacy_blocked);
        setControls();

        // Enters from the bottom; both exit paths use the top-slide animation.
        JeeOPlusAnimationState.getInstance().setIncoming(
                SettingsPrivacyBlockedActivity.this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();

        JeeOPlusAnimationState.getInstance().setOutgoing(
                SettingsPrivacyBlockedActivity.this, R.anim.anim_slide_in_top);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(SettingsPrivacyBlockedActivity.this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(SettingsPrivacyBlockedActivity.this);
    }

    @Override
    public void onDestroy() {
        mBitmapCache.release();
        mBitmapCache = null;

        super.onDestroy();
    }

    private void setControls() {
        JeeOPlusHelper.addProfileImage(SettingsPrivacyBlockedActivity.this, mBitmapCache);

        TextView statusTextCtl = (TextView) findViewById(R.id.search_status_id);
        mDataListCtl = (RecyclerView) findViewById(R.id.listview_id);
        ImageView imageCtl = (ImageView) findViewById(R.id.action_id);

        int blockedContactCount = JeeOPlusContactList.getBlockListCount();
        // With nothing blocked, the list and action button are hidden and only the status text
        // shows. No load thread is started, so mDataList stays null.
        if (blockedContactCount == 0) {
            statusTextCtl.setVisibility(View.VISIBLE);
            mDataListCtl.setVisibility(View.GONE);
            imageCtl.setVisibility(View.GONE);
        }
        else {
            // The click listener and the entry animation are set up only when there is something
            // to unblock.
            imageCtl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onActionClick(view);
                }
            });

            AnimationHelper.startCenterAnimation(imageCtl, SettingsPrivacyBlockedActivity.this,
                    true, null);

            // The contact list is fetched off the UI thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    updateDataListThreadHandler();
                }
            };

            thread.start();
        }
    }

    private void onActionClick(View view) {
        if (mDataList != null) {
            // Without a server connection a snackbar is shown and no user is unblocked, so the
            // user's unchecked rows stay as they are for another try.
            if (!JeeOPlusConnection.isServerConnected()) {
                JeeOPlusHelper.showSnackbar(
                        SettingsPrivacyBlockedActivity.this, R.id.parent_layout_id,
                        R.string.error_no_network_connection);
            }
            else {

                // Each row the user unchecked is unblocked and the preferences are marked changed.
                // Checked rows are left alone. If none were unchecked, no unblock call is made but
                // the screen still closes.
                for (JeeOPlusContactList.UserData dataItem : mDataList) {
                    if (!dataItem.mIsBlocked) {
                        JeeOPlusPreferences.setChanged(true);
                        JeeOPlusContactList.unBlockUser(dataItem.mUserName);
                    }
                }

                ImageView imageCtl = (ImageView) findViewById(R.id.action_id);

                // Passed to the action button's animation call, which gets false here and true at
                // entry. It reports RESULT_OK to the privacy screen, closes this one and sets the
                // top slide-out.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK);
                        finish();

                        JeeOPlusAnimationState.getInstance().setOutgoing(
                                SettingsPrivacyBlockedActivity.this, R.anim.anim_slide_in_top);
                    }
                };

                AnimationHelper.startCenterAnimation(imageCtl, SettingsPrivacyBlockedActivity.this,
                        false, runnable);
            }
        }
    }

    private void updateDataListThreadHandler() {

        try {
            // The lock is released in finally as soon as the UI work is posted, not when the
            // posted runnable runs. Exceptions from the fetch are reported through trackException
            // and do not escape the thread.
            mLock.lock();

            mDataList = JeeOPlusContactList.getContactList(JeeOPlusContactList.LIST_BLOCKED_CONTACTS, JeeOPlusContactList.SORT_BY_NAME);

            // The RecyclerView must be touched on the UI thread, so the layout manager and adapter
            // are attached in a posted runnable after mDataList is assigned.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDataListCtl.setLayoutManager(
                            new LinearLayoutManager(
                                    SettingsPrivacyBlockedActivity.this,
                                    LinearLayoutManager.VERTICAL,
                                    false));

                    mDataListCtl.setAdapter(new DataAdapter());

                    mDataListCtl.getAdapter().notifyDataSetChanged();
                }
            });
        } catch (Exception exception) {
            CoreApplication.trackException(exception);
        } finally {
            mLock.unlock();
        }
    }

    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater layoutInflater = ((LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE));

            View itemLayoutView = layoutInflater.inflate(R.layout.blocked_contact_item,
                    parent, false);

            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            JeeOPlusContactList.UserData dataItem = mDataList.get(position);

            // Listener and tag are set again on every bind because RecyclerView reuses holders for
            // different positions. Only the parent layout listens for clicks; the child views are
            // made non-clickable so taps reach it. Every view carries the holder as its tag so
            // onClick can find the position.
            setProperties(viewHolder.mParentLayoutCtl, viewHolder, true);
            setProperties(viewHolder.mImageCtl, viewHolder, false);
            setProperties(viewHolder.mDisplayNameCtl, viewHolder, false);
            setProperties(viewHolder.mPhoneNumberCtl, viewHolder, false);
            setProperties(viewHolder.mBlockCtl, viewHolder, false);

            if (dataItem.mDisplayImage != null) {

                Bitmap bitmap = dataItem.mDisplayImage;

                // Animated GIF avatars are drawn through the control's background, and only on
                // Lollipop and later. Older releases fall back to a rounded still image, and that
                // path clears any background left on a reused holder.
                if (dataItem.isDisplayGifImage() && android.os.Build.VERSION.SDK_INT >=
                        android.os.Build.VERSION_CODES.LOLLIPOP) {
                    CoreHelper.setProfileImageControlGifBackground(viewHolder.mImageCtl,
                            dataItem.mDisplayImage);
                }
                else {
                    viewHolder.mImageCtl.setImageDrawable(
                            CoreHelper.getProfileImageControlRounded(
                                    SettingsPrivacyBlockedActivity.this, bitmap));

                    JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
                }
            }
            else {
                // Without a bitmap, outline clipping is turned off on Lollipop and later. A
                // placeholder chosen by presence mode is then drawn over a background derived from
                // the user name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.mImageCtl.setClipToOutline(false);
                }

                JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache,
                        dataItem.mPresenceMode);

                CoreHelper.setProfileImageControlBackground(dataItem.mUserName, viewHolder.mImageCtl);
            }

            viewHolder.mDisplayNameCtl.setText(dataItem.mDisplayName);
            viewHolder.mPhoneNumberCtl.setText(dataItem.mDisplayPhoneNumber);

            // The check mark mirrors mIsBlocked, so a row's toggled state survives scrolling and
            // rebinding.
            viewHolder.setSelection(dataItem.mIsBlocked);
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // A holder whose item was removed or not yet laid out reports NO_POSITION. In that
            // case the tap is dropped instead of indexing the list with -1.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            JeeOPlusContactList.UserData dataItem = mDataList.get(holder.getAdapterPosition());
            // Only the in-memory flag flips here; onActionClick acts on it later.
            dataItem.mIsBlocked = !dataItem.mIsBlocked;
            holder.setSelection(dataItem.mIsBlocked);
        }

        private void setProperties(View viewCtl, ViewHolder holder, boolean enableListener) {

            if (enableListener) {
                viewCtl.setOnClickListener(this);
            }
            else {
                viewCtl.setClickable(false);
            }

            viewCtl.setTag(holder);
        }

        private void resetProperties(View viewCtl) {
            viewCtl.setOnClickListener(null);
            viewCtl.setTag(null);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private View mParentLayoutCtl;
        private ImageView mImageCtl;
        private TextView mDisplayNameCtl;
        private TextView mPhoneNumberCtl;
        private ImageView mBlockCtl;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            mParentLayoutCtl = itemLayoutView.findViewById(R.id.contacts_panel_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mPhoneNumberCtl = (TextView) itemLayoutView.findViewById(R.id.phonenumber_id);
            mBlockCtl = (ImageView) itemLayoutView.findViewById(R.id.item_selected_id);
        }

        /**
         * Draws the check mark for status, where true means the user stays blocked.
         */
        public void setSelection(boolean status) {
            JeeOPlusHelper.setCheckedImageDrawable(SettingsPrivacyBlockedActivity.this,
                    mBlockCtl, status);
        }
    }
}
