/*
 * Shows the phone's contacts that are not yet registered and lets the user invite each one. On
 * creation setControls reads the mobile phone contact list sorted by name and keeps only
 * unregistered contacts in mDataList. It then shows either an empty-state message and image, or a
 * vertical RecyclerView backed by InviteUsersAdapter. Tapping a row asks the application to invite
 * that contact, and a RESULT_OK for RESULT_INVITE_CODE records the last invited contact and
 * redraws all rows, so invited rows show a tinted check instead of the invite label. A bitmap
 * cache used for profile images lives as long as the activity and is released in onDestroy.
 */
package quarivik.jeeoplus.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.JeeOPlusContactList.UserData;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class AddFriendsActivity extends JeeOPlusActivity {


    /**
     * List control; it gets a layout manager and adapter only when there are contacts to show.
     */
    private RecyclerView mDataListCtl;
    /**
     * Created with the activity and passed to the profile image helpers; onDestroy releases it and
     * sets the field to null.
     */
    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();
    /**
     * Unregistered contacts only, in name order; adapter positions index straight into this list.
     */
    private ArrayList<JeeOPlusContactList.UserData> mDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme is set before super.onCreate and setContentView so the inflated layout picks
        // it up.
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState, null, getClass().getSimpleName(), 129, 130);

        setContentView(R.layout.activity_add_friends);
        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling, and the outgoing animation is set
        // after finish.
        finish();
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
        // Cached bitmaps are released before the activity goes away; after this the field is null.
        mBitmapCache.release();
        mBitmapCache = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch (requestCode)
        {
            case JeeOPlusConstants.RESULT_INVITE_CODE:
                // Only a successful invite result changes state; any other result code, or any
                // other request code, is ignored.
                if (resultCode == Activity.RESULT_OK) {
                    // update contact list to set invited users
                    JeeOPlusApplication application = JeeOPlusApplication.getInstance();
                    application.addLastInvitedContact();
                    // Redrawing every row makes bindInviteViewHolder call hasInvitedContact again,
                    // so the newly invited contact switches from the invite label to the check
                    // mark.
                    mDataListCtl.getAdapter().notifyDataSetChanged();
                }
                break;

            default:
                break;
        }
    }
    private void setControls() {

        JeeOPlusHelper.addProfileImage(this, mBitmapCache);
        // Filters the sorted phone contacts down to unregistered ones, keeping name order; for
        // example, 5 contacts of which 2 are registered give 3 rows.
        ArrayList<JeeOPlusContactList.UserData> contactList = JeeOPlusContactList.getContactList(JeeOPlusContactList.LIST_MOBILE_PHONE_CONTACTS, JeeOPlusContactList.SORT_BY_NAME);
        mDataList = new ArrayList<>();
        for (UserData contact : contactList) {
            if (!contact.mIsRegistered) {
                mDataList.add(contact);
            }
        }

        mDataListCtl = (RecyclerView) findViewById(R.id.recyclerview_id);
        registerForContextMenu(mDataListCtl);

        // With no unregistered contacts the list is hidden and no adapter is set; the status text
        // and an oval-backed image explain the empty state instead.
        if (mDataList.isEmpty()) {
            mDataListCtl.setVisibility(View.GONE);
            TextView statusTextCtl = (TextView) findViewById(R.id.status);
            statusTextCtl.setVisibility(View.VISIBLE);
            JeeOPlusApplication application = JeeOPlusApplication.getInstance();
            statusTextCtl.setText(application.getString(R.string.no_contacts));
            ImageView imageCtl = (ImageView) findViewById(R.id.status_image_id);
            imageCtl.setVisibility(View.VISIBLE);
            imageCtl.setImageResource(R.drawable.no_contacts_36_white);
            CoreHelper.setImagesBackgroundColorAndOvalShape(this, imageCtl, R.attr.colorPrimary);
        } else {
            // Vertical, not reversed, so rows appear in the name order of mDataList.
            mDataListCtl.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mDataListCtl.setAdapter(new InviteUsersAdapter());
        }
    }


// invite view holder
    private class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder in the constructor; binding then only changes their
         * content and visibility.
         */
        private View mParentLayoutCtl;
        private ImageView mImageCtl;
        private ImageView mVideoIndicator;
        private TextView mDisplayNameCtl;
        private TextView mPhoneNumberCtl;
        private TextView mInviteCtl;
        private ImageView mJeeOPlusImageCtl;
        private ImageView mPresenceCtl;

        ViewHolder(View itemLayoutView) {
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

// invite adapter
    private class InviteUsersAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout parameters on the item layout's root are not
            // applied from a parent.
            View itemLayoutView = inflater.inflate(R.layout.fragment_contacts, null);

            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Only the parent layout gets the click listener and the child views are made
            // non-clickable, so a tap anywhere on the row reaches onClick; every view is tagged
            // with its holder.
            setProperties(viewHolder.mParentLayoutCtl, viewHolder, true);
            setProperties(viewHolder.mImageCtl, viewHolder, false);
            setProperties(viewHolder.mVideoIndicator, viewHolder, false);
            setProperties(viewHolder.mDisplayNameCtl, viewHolder, false);
            setProperties(viewHolder.mPhoneNumberCtl, viewHolder, false);
            setProperties(viewHolder.mJeeOPlusImageCtl, viewHolder, false);
            setProperties(viewHolder.mInviteCtl, viewHolder, false);
            setProperties(viewHolder.mPresenceCtl, viewHolder, false);

            bindInviteViewHolder(viewHolder, position);
        }

        @Override
        public int getItemCount() {
            // Counts only the filtered contacts; the adapter is attached only when this is above
            // zero.
            return mDataList.size();
        }

        @Override
        public void onClick(View view) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // A holder with no adapter position, such as one being removed, is ignored instead of
            // indexing the list with -1.
            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // Uses the holder's current adapter position rather than the position at bind time, so
            // the tapped row maps to the right contact.
            UserData contact = mDataList.get(viewHolder.getAdapterPosition());

            JeeOPlusApplication application = JeeOPlusApplication.getInstance();
            // If the application reports that the invite could not be sent, a snackbar with the
            // no-network message is shown in the parent layout.
            if (!application.inviteContactToConnectApp(AddFriendsActivity.this, contact.mRegion, contact.mPhoneNumber)) {
                JeeOPlusHelper.showSnackbar(AddFriendsActivity.this, R.id.parent_layout_id, R.string.error_no_network_connection);
            }
        }


        private void bindInviteViewHolder(ViewHolder viewHolder, int position) {
            UserData contact = mDataList.get(position);

            // profile image control
            Bitmap largeBitmap = contact.mDisplayImage;
            // A contact photo is shown rounded with the background cleared; without one, an empty
            // profile image is used with a background derived from a name.
            if (largeBitmap != null) {
                viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(AddFriendsActivity.this, largeBitmap));
                JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
            } else {
                JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, contact.mPresenceMode);
                // Registered contacts use their user name and others their display name; since
                // setControls keeps only unregistered contacts, rows here take the display name.
                String profileText = contact.mIsRegistered ? contact.mUserName : contact.mDisplayName;
                CoreHelper.setProfileImageControlBackground(profileText, viewHolder.mImageCtl);
            }

            viewHolder.mDisplayNameCtl.setText(contact.mDisplayName);
            viewHolder.mPhoneNumberCtl.setText(contact.mDisplayPhoneNumber);
            // Invite rows never show the video indicator or presence icon.
            viewHolder.mVideoIndicator.setVisibility(View.GONE);
            viewHolder.mPresenceCtl.setVisibility(View.GONE);

            JeeOPlusApplication application = JeeOPlusApplication.getInstance();
            // Both branches set both visibilities because a recycled holder may still carry the
            // state of another row. INVISIBLE rather than GONE keeps the row layout the same in
            // either state.
            if (application.hasInvitedContact(contact.mRegion, contact.mPhoneNumber)) {
                viewHolder.mInviteCtl.setVisibility(View.INVISIBLE);
                viewHolder.mJeeOPlusImageCtl.setVisibility(View.VISIBLE);
                viewHolder.mJeeOPlusImageCtl.setImageResource(R.drawable.check_white);
                viewHolder.mJeeOPlusImageCtl.setColorFilter(getResources().getColor(R.color.invited_contact_color));
            } else {
                viewHolder.mInviteCtl.setVisibility(View.VISIBLE);
                viewHolder.mJeeOPlusImageCtl.setVisibility(View.INVISIBLE);
                CoreHelper.setRoundedCornerControl(AddFriendsActivity.this, viewHolder.mInviteCtl, R.attr.colorPrimary);
            }
        }

        /**
         * A view gets either the shared click listener or is made non-clickable, and in both cases
         * is tagged with its holder so onClick can find the row.
         */
        private void setProperties(View viewCtl, ViewHolder viewHolder, boolean enableListener) {
            if (enableListener) {
                viewCtl.setOnClickListener(this);
            } else {
                viewCtl.setClickable(false);
            }
            viewCtl.setTag(viewHolder);
        }

        /**
         * Clears the listener and tag that setProperties attached to a view.
         */
        private void resetProperties(View viewCtl) {
            viewCtl.setOnClickListener(null);
            viewCtl.setTag(null);
        }
    }



}
