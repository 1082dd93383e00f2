/*
 * Shows one contact's profile screen: a square photo or video area, name, phone number, status, a
 * last-seen line, and either mute and block controls or an invite button. onCreate fills a
 * ProfileInfo from one of three sources chosen by intent extras: the favourites roster list by
 * index, the phone contacts list by index, or cached user data by username. setControls then binds
 * every view and registers the activity with the roster contacts so later presence and contact
 * changes can reach it. Those updates come in through setPresenceStatus and notifyContactUpdated,
 * which change ProfileInfo under mLock and post the UI refresh to the main thread. For contacts
 * that look offline or away, a background thread asks the server for last activity through Smack
 * and posts the formatted text back to the last-activity card.
 */
package quarivik.jeeoplus.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionCallState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.media.JeeOPlusProfileMediaContainer;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.LastActivityManager;
import org.jivesoftware.smackx.packet.LastActivity;

public class ContactProfileActivity extends JeeOPlusPermissionActivity implements View.OnClickListener, PermissionCallState
{
	/**
	 * The contact being shown. setProfileInfo fills it, and cross-thread callbacks and the
	 * last-activity thread change it later, so those writes happen while mLock is held.
	 */
	private ProfileInfo mProfileInfo;
	/**
	 * Keeps presence updates, contact updates and last-activity lookups from interleaving their
	 * reads and writes of mProfileInfo.
	 */
	private ReentrantLock mLock = new ReentrantLock();
	private int mUnblockedColor;
	/**
	 * Created on the first setControls call and reused on later rebinds. onPause pauses it and
	 * back navigation releases it.
	 */
	private JeeOPlusProfileMediaContainer mJeeOPlusProfileMediaContainer;

	/**
	 * True when the last-activity card has text worth keeping visible. updateLastActivityStatus
	 * and updateLastActivityControls set it, and updatePresenceStatus clears it when the mode
	 * turns to chat.
	 */
	private boolean mLastActivityStatus;
	private boolean mIsMuteSelected;
	private boolean mFromChatActivity;
	/**
	 * Set when the contact chosen by index has the signed-in user's own username. It blocks the
	 * call action on the phone number.
	 */
	private boolean mIsSelfProfile;
	private boolean mIsBlocked;
	private int mBlockedColor;
	private int mProfileColor;
	/**
	 * Comes from an intent extra. When true, updateProfileMedia always selects the video tab and
	 * ignores the change flags.
	 */
	private boolean mShowVideoTab;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		CoreApplication.trackBreadcrumb(getClass().getSimpleName());
		// A saved state means the system is recreating the activity. It is not restored;
		// super.onCreate still has to run, and then the activity finishes, so a profile is only
		// built on a fresh launch.
		if (savedInstanceState != null) {
			super.onCreate(null);
			finish();
		}
		else {
			// The theme has to be set before super.onCreate and setContentView to affect the
			// inflated layout.
			setTheme(JeeOPlusPreferences.getDefaultTheme());
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_contact_profile);

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}

			// Views are bound only when a data source succeeded. If it fails, the layout stays
			// unbound and setProfileInfo has already reported the case.
			if (setProfileInfo()) {
				setControls();
			}
			JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The container can be null when setProfileInfo failed and setControls never ran.
		if (mJeeOPlusProfileMediaContainer != null) {
			mJeeOPlusProfileMediaContainer.release();
		}
		super.onBackPressed();
		finish();
		JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
	}

	@Override
	public void onDestroy()
	{
		// Undoes the registration made at the end of setControls, so roster callbacks stop
		// reaching an activity that is being destroyed.
		IQRosterResult resultIQ = IQRosterResult.getInstance();
		RosterContacts rosterContacts = resultIQ.getRosterContacts();
		rosterContacts.setContactProfileActivity(null);

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mJeeOPlusProfileMediaContainer != null) {
			mJeeOPlusProfileMediaContainer.handleOnPause();
		}
		JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		JeeOPlusAnimationState.getInstance().setAppIncoming(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {
			// On a successful invite, the invite is recorded, the button turns into a disabled
			// check mark and the text is hidden, so it cannot be sent again. A cancelled result or
			// any other request code changes nothing.
			case JeeOPlusConstants.RESULT_INVITE_CODE:
				if (resultCode == Activity.RESULT_OK) {
					JeeOPlusApplication.getInstance().addLastInvitedContact();
					ImageView imageCtl = findViewById(R.id.invite_to_jeeoplus_image_id);

					imageCtl.setImageResource(R.drawable.check_white);
					imageCtl.setColorFilter(getResources().getColor(R.color.invited_contact_color));

					imageCtl.setEnabled(false);
					findViewById(R.id.invite_to_jeeoplus_text_id).setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.cardview_privacy_id:
				toggleBlock();
				break;
			case R.id.mute_parent_id:
				// The local flag flips first, is then saved to the mute list for this username,
				// and the icon is redrawn from the new value.
				mIsMuteSelected = !mIsMuteSelected;
				JeeOPlusHelper.resetMuteUserList(mProfileInfo.mUserName, mIsMuteSelected);
				setMuteSelection();
				break;
			case R.id.phoneno_image_id:
			case R.id.phoneno_id:
				// Calling goes through the permission flow, and onPermissionCallState dials once
				// ACTION_CALL is granted. Tapping your own number does nothing.
				if (!mIsSelfProfile) {
					super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_CALL, PermissionHelper.ACTION_CALL);
				}
				break;
			case R.id.invite_to_jeeoplus_layout_id:
			case R.id.invite_to_jeeoplus_image_id:
			case R.id.invite_to_jeeoplus_text_id:
				// inviteContactToConnectApp returns false when it cannot start, and that case is
				// shown as a no-network snackbar.
				if (!JeeOPlusApplication.getInstance().inviteContactToConnectApp(this, mProfileInfo.mRegion, mProfileInfo.mPhoneNumber)) {
					JeeOPlusHelper.showSnackbar(this, R.id.scrollview_id, R.string.error_no_network_connection);
				}
				break;
		}
	}

	@Override
	public void onPermissionCallState(byte actionId, Object actionData)
	{
		// ACTION_CALL is the only action handled. It dials the region and number held in
		// mProfileInfo.
		if (actionId == PermissionHelper.ACTION_CALL) {
			JeeOPlusHelper.makeCall(this, mProfileInfo.mRegion, mProfileInfo.mPhoneNumber);
		}
	}

	/**
	 * Takes mLock and posts the redraw with runOnUiThread, so it can be called from a thread other
	 * than the main one. Updates for unregistered contacts or other users are ignored. The match
	 * ignores case, so "Bob@host" matches "bob@host".
	 */
	public void setPresenceStatus(String userName, final Presence.Type presenceType, final Presence.Mode presenceMode)
	{
		try {
			mLock.lock();

			if (mProfileInfo.mIsRegistered) {
				if (mProfileInfo.mUserName != null && mProfileInfo.mUserName.equalsIgnoreCase(userName)) {
					mProfileInfo.mPresenceType = presenceType;
					mProfileInfo.mPresenceMode = presenceMode;

					runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							updatePresenceStatus();
						}
					});
				}
			}
		}
		finally {
			mLock.unlock();
		}
	}

	public void notifyContactUpdated(JeeOPlusUserData.UserData userInfo)
	{
		if (mProfileInfo != null) {
			try {
				mLock.lock();
				// parseBareAddress drops any resource part, turning "bob@host/phone" into
				// "bob@host", so it can be compared with the stored bare username.
				String userName = StringUtils.parseBareAddress(userInfo.mUserName);

				if (mProfileInfo.mIsRegistered) {
					if (mProfileInfo.mUserName != null && mProfileInfo.mUserName.equalsIgnoreCase(userName)) {

						// Only the identity, media and status fields are copied; presence stays as
						// it was. setControls then rebinds the whole screen on the UI thread but
						// keeps the existing media container.
						mProfileInfo.mRegion = userInfo.mRegion;
						mProfileInfo.mPhoneNumber = userInfo.mPhoneNumber;
						mProfileInfo.mDisplayName = userInfo.mDisplayName;
						mProfileInfo.mDisplayImage = userInfo.mDisplayImage;
						mProfileInfo.mDisplayImageLocalPath = userInfo.mDisplayImageLocalPath;
						mProfileInfo.mDisplayVideoImage = userInfo.mDisplayVideoImage;
						mProfileInfo.mDisplayVideoLocalPath = userInfo.mDisplayVideoLocalPath;
						mProfileInfo.mStatusMessage = userInfo.mStatusMessage;

						runOnUiThread(new Runnable()
						{
							@Override public void run()
							{
								setControls();
							}
						});
					}
				}
			}
			finally {
				mLock.unlock();
			}
		}
	}

	/**
	 * The source is chosen in this order: isFavorite uses the roster list at index; otherwise an
	 * index other than -1 uses the phone contacts list; otherwise a non-empty username uses cached
	 * user data. Returns true once filled. On failure it reports errorType, which is 1, 2 or 3 for
	 * the branch that failed and 0 when no branch applied, and returns false.
	 */
	private boolean setProfileInfo()
	{
		byte errorType = 0;
		mProfileInfo = new ProfileInfo();

		Intent intent = getIntent();
		boolean isFavorite = intent.getBooleanExtra(JeeOPlusConstants.INTENT_CONTACT_ISFAVORITE, false);
		int index = intent.getIntExtra(JeeOPlusConstants.INTENT_CONTACT_DATAINDEX, -1);
		String username = intent.getStringExtra(JeeOPlusConstants.INTENT_CONTACT_USERNAME);
		mFromChatActivity = intent.getBooleanExtra(JeeOPlusConstants.INTENT_FROM_CHATACTIVITY, false);
		mShowVideoTab = intent.getBooleanExtra(JeeOPlusConstants.INTENT_CONTACT_MEDIA_TAB, false);

		if (isFavorite) {
			IQRosterResult resultIQ = IQRosterResult.getInstance();
			RosterContacts rosterContacts = resultIQ.getRosterContacts();
			ArrayList<RosterContacts.RosterInfo> contacts = rosterContacts.getRosterInfos();
			// The index must be below the list size; a null list or an out-of-range index falls
			// through to errorType 1.
			if (contacts != null && index < contacts.size()) {
				RosterContacts.RosterInfo contact = contacts.get(index);

				mProfileInfo.mIsFavorite = true;
				mProfileInfo.mIsRegistered = true;
				mProfileInfo.mRegion = contact.mRegion;
				mProfileInfo.mPhoneNumber = contact.mPhoneNumber;
				mProfileInfo.mUserName = contact.mUserName;
				mProfileInfo.mDisplayName = contact.mDisplayName;
				mProfileInfo.mDisplayImage = contact.mDisplayImage;
				mProfileInfo.mDisplayImageLocalPath = contact.mDisplayImageLocalPath;
				mProfileInfo.mDisplayVideoImage = contact.mDisplayVideoImage;
				mProfileInfo.mDisplayVideoLocalPath = contact.mDisplayVideoLocalPath;
				mProfileInfo.mStatusMessage = contact.mStatusMessage;
				mProfileInfo.mPresenceType = contact.mPresenceType;
				mProfileInfo.mPresenceMode = contact.mPresenceMode;

				// When the roster entry has no bitmap, the phone-book entry for the same region
				// and number provides one, if it exists.
				if (mProfileInfo.mDisplayImage == null) {
					PhoneContactsController contactsController = PhoneContactsController.getInstance();
					PhoneContacts.ContactInfo phoneContactInfo = contactsController.getPhoneContact(2,
							mProfileInfo.mRegion, mProfileInfo.mPhoneNumber);
					if (phoneContactInfo != null) {
						mProfileInfo.mDisplayImage = phoneContactInfo.getDisplayImage();
					}
				}

				setProfileImage(username);
				return true;
			}
			else {
				errorType = 1;
			}
		}
		else if (index != -1) {
			PhoneContactsController contactsController = PhoneContactsController.getInstance();
			ArrayList<PhoneContacts.ContactInfo> contacts = contactsController.getContactInfos();
			if (contacts != null && index < contacts.size()) {
				PhoneContacts.ContactInfo contact = contacts.get(index);

				mProfileInfo.mIsFavorite = false;
				mProfileInfo.mIsRegistered = contact.mIsRegistered;
				mProfileInfo.mRegion = contact.mRegion;
				mProfileInfo.mPhoneNumber = contact.mPhoneNumber;
				mProfileInfo.mDisplayName = contact.mDisplayName;

				// Compares the signed-in username with the contact's username, ignoring case. For
				// your own profile the image and status come from the current user's data; if that
				// lookup throws, it is tracked and those fields stay unset.
				if (CurrentUserData.getInstance().getUserName().equalsIgnoreCase(contact.mUserName)) {
					mIsSelfProfile = true;
					try {
						mProfileInfo.mDisplayImage = CurrentUserData.getInstance().getUserData().getProfileImage();
						mProfileInfo.mStatusMessage = CurrentUserData.getInstance().getUserData().getStatusMessage();
					}
					catch (Exception e) {
						CoreApplication.trackException(e);
					}
				}
				else {
					mProfileInfo.mDisplayImage = contact.getDisplayImage();
				}

				// Only registered contacts with a non-empty username get mUserName, so
				// unregistered ones keep a null username. getKeyName and the colour logic work
				// around this by using the display name instead.
				if (contact.mIsRegistered && contact.mUserName != null && !contact.mUserName.isEmpty()) {
					mProfileInfo.mUserName = contact.mUserName;

					// A cached status message, when present, replaces the one set by the
					// self-profile branch.
					JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(contact.mUserName);
					if (userData != null) {
						mProfileInfo.mStatusMessage = userData.mStatusMessage;
					}
				}

				setProfileImage(username);
				return true;
			}
			else {
				errorType = 2;
			}
		}
		else if (username != null && !username.isEmpty()) {
			JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(username);
			if (userData != null) {
				mProfileInfo.mIsFavorite = false;
				mProfileInfo.mIsRegistered = true;
				mProfileInfo.mRegion = userData.mRegion;
				mProfileInfo.mPhoneNumber = userData.mPhoneNumber;
				mProfileInfo.mUserName = userData.mUserName;
				mProfileInfo.mDisplayName = userData.mDisplayName;
				// This path leaves both bitmaps null and sets the local paths and status to empty
				// strings. setProfileImage may then find a photo in the phone book.
				mProfileInfo.mDisplayImageLocalPath = "";
				mProfileInfo.mDisplayVideoLocalPath = "";
				mProfileInfo.mStatusMessage = "";

				setProfileImage(username);
				return true;
			}
			else {
				errorType = 3;
			}
		}

		// Reached only when the selected branch found no data or no branch applied.
		CoreApplication.trackException(new Exception("ContactProfileActivity Unhandled Case," + errorType));
		return false;
	}

	private void setProfileImage(String username)
	{
		// Acts only when the intent carried a username and no bitmap has been found yet. It then
		// takes the image from the phone contact matched to that username, if there is one.
		if (username != null) {
			if (mProfileInfo.mDisplayImage == null) {

				PhoneContacts.ContactInfo phoneContactInfo = JeeOPlusHelper.getPhoneContactInfo(username);

				if (phoneContactInfo != null) {
					mProfileInfo.mDisplayImage = phoneContactInfo.getDisplayImage();
				}
			}
		}
	}

	private String getKeyName()
	{
		// Key for the per-contact colour. Registered contacts use the username and others the
		// display name, so every control on this screen gets the same colour.
		return mProfileInfo.mIsRegistered ? mProfileInfo.mUserName : mProfileInfo.mDisplayName;
	}

	/**
	 * Called from onCreate and again from notifyContactUpdated, so it has to tolerate running more
	 * than once. The media container is created only once, and click listeners and texts are
	 * simply set again.
	 */
	private void setControls()
	{
		boolean isJeeOPlusTeamUser = JeeOPlusHelper.isConnectAppUser(mProfileInfo.mUserName);
		DisplayMetrics dm = JeeOPlusHelper.getDisplayMetrics(this);

		//This is required since without this scrollview starts giving a scroll from bottom to top
		final ScrollView scrollView = findViewById(R.id.scrollview_id);
		// The listener removes itself on the first layout pass and then posts the scroll reset, so
		// it runs once, after layout is done.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override public void onGlobalLayout()
			{
				JeeOPlusBackCompat.removeOnGlobalLayoutListener(scrollView.getViewTreeObserver(), this);
				scrollView.post(new Runnable()
				{
					@Override public void run()
					{
						scrollView.scrollTo(0, 0);
					}
				});
			}
		});

		// The block state is read again on every bind, so a rebind picks up changes made
		// elsewhere.
		mIsBlocked = JeeOPlusContactList.isUserBlocked(mProfileInfo.mUserName);

		mBlockedColor = getResources().getColor(R.color.block_color);
		mUnblockedColor = getResources().getColor(R.color.unblock_color);

		View photoLayout = findViewById(R.id.profile_photo_layout_id);
		// Using the screen width for both minimums makes the photo area a square as wide as the
		// display.
		photoLayout.setMinimumWidth(dm.widthPixels);
		photoLayout.setMinimumHeight(dm.widthPixels);

		String keyName = getKeyName();
		mProfileColor = CoreHelper.getProfileImageColor(keyName);

		if (mJeeOPlusProfileMediaContainer == null) {
			mJeeOPlusProfileMediaContainer = new JeeOPlusProfileMediaContainer();
			// The group flag is only worked out when a username exists; otherwise false is passed.
			mJeeOPlusProfileMediaContainer.setControls(this, null, dm, false,
					(mProfileInfo.mUserName != null) ? JeeOPlusConnection.isGroupJID(mProfileInfo.mUserName) : false, mProfileColor);
		}

		// For favourites, the presence path also refreshes the media. Other contacts get their
		// last-activity and status cards hidden and the media refreshed directly. The status text
		// is set again further down, but the card stays hidden.
		if (mProfileInfo.mIsFavorite) {
			updatePresenceStatus();
		}
		else {
			hidePresenceControl();

			View layoutCtl = findViewById(R.id.cardview_status_id);
			TextView textviewCtl = findViewById(R.id.status_id);
			textviewCtl.setText(null);
			layoutCtl.setVisibility(View.GONE);

			updateProfileMedia();
		}

		TextView textviewCtl = findViewById(R.id.profilename_id);
		textviewCtl.setText(mProfileInfo.mDisplayName);

		ImageView imageCtl = findViewById(R.id.phoneno_image_id);
		CoreHelper.setImagesBackgroundColorAndOvalShape(keyName, imageCtl);
		imageCtl.setOnClickListener(this);

		// Accounts that isConnectAppUser recognises have no phone number card. All others show the
		// number formatted from region and number, and tapping it starts a call.
		if (isJeeOPlusTeamUser) {
			findViewById(R.id.cardview_phonenumber_id).setVisibility(View.GONE);
		}
		else {
			TextView textviewCtl1 = findViewById(R.id.phoneno_title_id);
			textviewCtl1.setTextColor(mProfileColor);

			TextView textviewCtl2 = findViewById(R.id.phoneno_id);
			String phoneNumber = JeeOPlusHelper.createPhoneNumber(mProfileInfo.mRegion, mProfileInfo.mPhoneNumber);

			textviewCtl2.setText(phoneNumber);
			textviewCtl2.setOnClickListener(this);
		}

		TextView textviewCtl1 = findViewById(R.id.status_title_id);
		textviewCtl1.setTextColor(mProfileColor);

		ImageView imageCtl1 = findViewById(R.id.status_image_id);
		CoreHelper.setImagesBackgroundColorAndOvalShape(keyName, imageCtl1);

		TextView textviewCtl2 = findViewById(R.id.status_id);
		textviewCtl2.setText(mProfileInfo.mStatusMessage);

		View layoutCtl = findViewById(R.id.invite_to_jeeoplus_layout_id);
		// Registered contacts get the mute and block controls and no invite button. Unregistered
		// contacts get the reverse.
		if (mProfileInfo.mIsRegistered) {

			layoutCtl.setVisibility(View.GONE);

			TextView textviewCtl3 = findViewById(R.id.mute_title_id);
			textviewCtl3.setTextColor(mProfileColor);

			View viewCtl = findViewById(R.id.mute_parent_id);
			viewCtl.setOnClickListener(this);

			mIsMuteSelected = JeeOPlusHelper.isInMuteUserList(mProfileInfo.mUserName);
			setMuteSelection();

			TextView textviewCtl4 = findViewById(R.id.privacy_title_id);
			textviewCtl4.setTextColor(mProfileColor);
			textviewCtl4.setText(mIsBlocked ? R.string.blocked : R.string.block);
			findViewById(R.id.cardview_privacy_id).setOnClickListener(this);

			ImageView imageCtl2 = findViewById(R.id.privacy_selected_id);
			imageCtl2.setColorFilter(mIsBlocked ? mBlockedColor : mUnblockedColor);
		}
		else {
			layoutCtl.setVisibility(View.VISIBLE);
			layoutCtl.setOnClickListener(this);

			CoreHelper.setRoundedCornerControl(this, layoutCtl, R.attr.colorPrimary);

			ImageView imageCtl2 = findViewById(R.id.invite_to_jeeoplus_image_id);
			imageCtl2.setOnClickListener(this);

			TextView textviewCtl3 = findViewById(R.id.invite_to_jeeoplus_text_id);
			textviewCtl3.setOnClickListener(this);

			View viewCtl = findViewById(R.id.mute_parent_id);
			viewCtl.setVisibility(View.GONE);

			viewCtl = findViewById(R.id.cardview_privacy_id);
			viewCtl.setVisibility(View.GONE);
		}

		// Registration happens last, so roster callbacks only arrive after every view has been
		// bound.
		IQRosterResult resultIQ = IQRosterResult.getInstance();
		RosterContacts rosterContacts = resultIQ.getRosterContacts();
		rosterContacts.setContactProfileActivity(this);
	}

	private void updateProfileMedia()
	{
		// Skipped only for a non-favourite registered contact that has no bitmap. For example, an
		// unregistered contact with no photo still goes through, with a null image and a
		// placeholder picked from the presence mode.
		if (mProfileInfo.mIsFavorite || !mProfileInfo.mIsRegistered || mProfileInfo.mDisplayImage != null) {
			// Both change flags are read before either setter runs. When mShowVideoTab is set, it
			// overrides them and selects the video tab.
			boolean isImageChanged = mJeeOPlusProfileMediaContainer.isProfileImageChanged(mProfileInfo.mDisplayImageLocalPath);
			boolean isVideoChanged = mJeeOPlusProfileMediaContainer.isProfileVideoChanged(mProfileInfo.mDisplayVideoLocalPath);

			mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(mProfileInfo.mDisplayVideoImage, mProfileInfo.mDisplayVideoLocalPath);

			mJeeOPlusProfileMediaContainer.setProfileImage(mProfileInfo.mDisplayImage, mProfileInfo.mDisplayImageLocalPath,
					JeeOPlusHelper.getEmptyProfileResId(mProfileInfo.mPresenceMode));

			if (mShowVideoTab) {
				mJeeOPlusProfileMediaContainer.setCurrentProfileMedia(false, true);
			}
			else {
				mJeeOPlusProfileMediaContainer.setCurrentProfileMedia(isImageChanged, isVideoChanged);
			}
		}
	}

	/**
	 * Runs on the UI thread after a lookup. With text present it fills and shows the card, using
	 * the same key-based colour as the rest of the screen; otherwise it hides the card.
	 */
	private void updateLastActivityControls()
	{
		String keyName = getKeyName();
		int color = CoreHelper.getProfileImageColor(keyName);

		View layoutCtl = findViewById(R.id.cardview_lastactivity_id);
		if (mProfileInfo.mLastActivityDateTime != null) {
			mLastActivityStatus = true;

			TextView textviewCtl = findViewById(R.id.lastactivity_title_id);
			textviewCtl.setTextColor(color);

			TextView textviewCtl1 = findViewById(R.id.lastactivity_id);
			textviewCtl1.setText(mProfileInfo.mLastActivityDateTime);

			layoutCtl.setVisibility(View.VISIBLE);

			ImageView imageCtl = findViewById(R.id.lastactivity_image_id);
			CoreHelper.setImagesBackgroundColorAndOvalShape(keyName, imageCtl);

		}
		else {
			hidePresenceControl();
		}
	}

	private void updatePresenceStatus()
	{
		updateProfileMedia();
		View lastActivityLayout = findViewById(R.id.cardview_lastactivity_id);
		ImageView imageCtl = findViewById(R.id.presence_chat_id);
		// Online here means: the server is connected, the type is set and not unavailable, and a
		// mode is set. Otherwise the presence icon is hidden.
		if (JeeOPlusConnection.isServerConnected() && mProfileInfo.mPresenceType != null &&
				mProfileInfo.mPresenceType != Presence.Type.unavailable &&
				mProfileInfo.mPresenceMode != null) {

			// The icon's background is cleared and it is resized before setPresenceState draws the
			// mode.
			JeeOPlusBackCompat.setBackground(imageCtl, null);

			int size = getResources().getDimensionPixelSize(R.dimen.presence_status_size);
			CoreHelper.setSize(imageCtl, size, size);

			JeeOPlusHelper.setPresenceState(imageCtl, mProfileInfo.mPresenceMode);

			int padding = getResources().getDimensionPixelSize(R.dimen.dp_3);
			imageCtl.setPadding(padding, padding, padding, padding);

			// Available keeps the last-activity card only if mLastActivityStatus is set. Chat
			// clears the flag and hides the card. Any other mode, such as away, hides the card if
			// there is no text yet and starts a lookup.
			if (mProfileInfo.mPresenceMode == Presence.Mode.available || mProfileInfo.mPresenceMode == Presence.Mode.chat) {
				if (mLastActivityStatus) {
					if (mProfileInfo.mPresenceMode == Presence.Mode.chat) {
						mLastActivityStatus = false;
						lastActivityLayout.setVisibility(View.GONE);
					}
					else {
						lastActivityLayout.setVisibility(View.VISIBLE);
					}
				}
				else {
					lastActivityLayout.setVisibility(View.GONE);
				}
			}
			else {
				if (mProfileInfo.mLastActivityDateTime == null) {
					lastActivityLayout.setVisibility(View.GONE);
				}
				fetchLastActivityStatus();
			}
		}
		else {
			// Offline registered contacts still get a last-seen lookup. Unregistered contacts have
			// no server presence, so their last-activity and status cards are hidden as well.
			if (mProfileInfo.mIsRegistered) {
				imageCtl.setVisibility(View.INVISIBLE);
				if (mProfileInfo.mLastActivityDateTime == null) {
					lastActivityLayout.setVisibility(View.GONE);
				}
				fetchLastActivityStatus();
			}
			else {
				imageCtl.setVisibility(View.INVISIBLE);
				lastActivityLayout.setVisibility(View.GONE);
				View statusLayout = findViewById(R.id.cardview_status_id);
				statusLayout.setVisibility(View.GONE);
			}
		}
	}

	private void fetchLastActivityStatus()
	{
		// Each call starts a new thread because the lookup is a blocking network request, and
		// Android does not allow those on the main thread. Overlapping lookups queue on mLock.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				updateLastActivityStatus();
			}
		};
		thread.start();
	}

	private void updateLastActivityStatus()
	{
		try {
			mLock.lock();

			JeeOPlusConnection conn = JeeOPlusConnection.getInstance();

			// When the type is not available, the bare username is queried. When it is available,
			// the "/default" resource is used, for example "bob@host/default".
			LastActivity lastActivityIQ = LastActivityManager.getLastActivity(conn.getConnection(),
					(mProfileInfo.mPresenceType != Presence.Type.available) ? mProfileInfo.mUserName : mProfileInfo.mUserName + "/default");
			if (lastActivityIQ != null) {
				// Idle time arrives in seconds and is subtracted from now. For example, an idle
				// time of 120 becomes 120000 ms, so the contact was last active two minutes ago.
				long idleTimeInMSec = lastActivityIQ.getIdleTime() * 1000L;
				Calendar calendar = Calendar.getInstance();
				long lastActiveTimeInMSec = calendar.getTime().getTime() - idleTimeInMSec;
				Date date = new Date(lastActiveTimeInMSec);
				String formattedTime = JeeOPlusHelper.getFormattedTime(date, JeeOPlusLocaleHelper.getLocale());

				// Set, then cleared when either the type or the mode is available, so the card is
				// only kept for offline or away contacts.
				mLastActivityStatus = true;

				if (mProfileInfo.mPresenceType == Presence.Type.available || mProfileInfo.mPresenceMode == Presence.Mode.available) {
					mLastActivityStatus = false;
				}

				// Offline contacts get the last-seen label plus the time. Available contacts get
				// an away, extended-away or do-not-disturb label in parentheses, with the time
				// added when idle is above zero. Chat or available mode with zero idle leaves the
				// previous text unchanged.
				if (mProfileInfo.mPresenceType != Presence.Type.available) {
					mProfileInfo.mLastActivityDateTime = getString(R.string.lastseen) + " " + formattedTime;
				}
				else {
					if (mProfileInfo.mPresenceMode == Presence.Mode.away) {
						mProfileInfo.mLastActivityDateTime = '(' + getString(R.string.presence_away) + ')';
					}
					else if (mProfileInfo.mPresenceMode == Presence.Mode.xa) {
						mProfileInfo.mLastActivityDateTime = '(' + getString(R.string.presence_extendedaway) + ')';
					}
					else if (mProfileInfo.mPresenceMode == Presence.Mode.dnd) {
						mProfileInfo.mLastActivityDateTime = '(' + getString(R.string.presence_dnd) + ')';
					}

					if (idleTimeInMSec > 0) {
						mProfileInfo.mLastActivityDateTime = (mProfileInfo.mLastActivityDateTime != null)
								? mProfileInfo.mLastActivityDateTime + ' ' + formattedTime : formattedTime;
					}
				}

				runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						updateLastActivityControls();
					}
				});
			}
		}
		catch (Exception exp) {
			// last activity is optional; failures are ignored
		}
		finally {
			// Released in finally, so a failed lookup cannot leave callbacks blocked.
			mLock.unlock();
		}
	}

	private void hidePresenceControl()
	{
		// Only clears the last-activity text and hides its card; the presence icon is left as it
		// is.
		View layoutCtl = findViewById(R.id.cardview_lastactivity_id);
		TextView textviewCtl = findViewById(R.id.lastactivity_id);
		textviewCtl.setText(null);
		layoutCtl.setVisibility(View.GONE);
	}

	private void setMuteSelection()
	{
		// Tinted with mProfileColor, which setControls sets before the first call.
		ImageView imageViewCtl = findViewById(R.id.mute_selected_id);
		imageViewCtl.setImageResource(mIsMuteSelected ? R.drawable.mute_white_24 : R.drawable.muteoff_white_24);
		imageViewCtl.setColorFilter(mProfileColor);
	}

	private void toggleBlock()
	{
		// When offline, it only shows a snackbar and the block state stays as it was. Otherwise it
		// flips the flag, redraws the label and tint, and sends the block or unblock for this
		// username.
		if (!JeeOPlusConnection.isServerConnected()) {
			JeeOPlusHelper.showSnackbar(this, R.id.scrollview_id, R.string.error_no_network_connection);
		}
		else {
			mIsBlocked = !mIsBlocked;
			TextView textviewCtl = findViewById(R.id.privacy_title_id);
			textviewCtl.setTextColor(mProfileColor);
			textviewCtl.setText(mIsBlocked ? R.string.blocked : R.string.block);

			ImageView imageCtl = findViewById(R.id.privacy_selected_id);
			imageCtl.setColorFilter(mIsBlocked ? mBlockedColor : mUnblockedColor);

			if (mIsBlocked) {
				JeeOPlusContactList.blockUser(mProfileInfo.mUserName);
			}
			else {
				JeeOPlusContactList.unBlockUser(mProfileInfo.mUserName);
			}
		}
	}

	/**
	 * A mutable holder filled from whichever source setProfileInfo used. The presence fields come
	 * only from the favourites path or setPresenceStatus, and mLastActivityDateTime comes only
	 * from the last-activity lookup.
	 */
	private class ProfileInfo
	{
		public String mUserName;
		public boolean mIsRegistered;
		public String mRegion;
		public String mPhoneNumber;
		public String mDisplayImageLocalPath;
		public String mDisplayName;
		public String mStatusMessage;
		public String mLastActivityDateTime;
		public String mDisplayVideoLocalPath;
		public Bitmap mDisplayImage;
		public Bitmap mDisplayVideoImage;
		public boolean mIsFavorite;
		public Presence.Type mPresenceType;
		public Presence.Mode mPresenceMode;
	}
}
