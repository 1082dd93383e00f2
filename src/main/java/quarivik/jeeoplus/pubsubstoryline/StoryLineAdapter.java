/*
 * Shows a storyline feed in a RecyclerView: adapter position 0 is a fixed info header with post
 * and mute actions, and each later position is one story row of text, image, GIF, sticker, video
 * or mixed content. Rows are not all kept in memory; getItem keeps a window of rows loaded from
 * the storyline database and reloads that window whenever a requested position falls outside it,
 * so the window bounds, mDataList and the item count must stay in step. Binding fills a shared
 * header (author, avatar, time, share info, read users) and then a per-type body, with some
 * thumbnails decoded by an AsyncTask. Clicks and long clicks go through the adapter itself, which
 * finds the row through the ViewHolder stored as each view's tag and opens viewers, chat,
 * location, forwarding or a bottom-sheet menu.
 */
package quarivik.jeeoplus.pubsubstoryline;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.LocationShowActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.chat.GifImageShowActivity;
import quarivik.jeeoplus.chat.ImageShowActivity;
import quarivik.jeeoplus.chat.MessageForwardActivity;
import quarivik.jeeoplus.chat.VideoShowActivity;
import quarivik.jeeoplus.contacts.PhoneContacts.ContactInfo;
import quarivik.jeeoplus.contacts.RosterContacts.RosterInfo;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter.BottomSheetItem;
import quarivik.jeeoplus.core.ui.EmotIconTextView;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusImageView;
import quarivik.jeeoplus.core.ui.JeeOPlusTextView;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.datastore.JeeOPlusUserData.UserData;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineDB.StoryLineData;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;

/**
 * Serves as the click, long-click and recycle listener for every view it wires through
 * setProperties, so one onClick handles all row controls by view id.
 */
public class StoryLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
		View.OnClickListener,
		View.OnLongClickListener,
		RecyclerView.RecyclerListener{

	/**
	 * View-type codes returned by getItemViewType. PubSubStoryLineHelper.getItemViewType maps a
	 * stored row to a code, and onCreateViewHolder and onBindViewHolder branch on the same values,
	 * so a new code needs a layout and a bind case in both places.
	 */
	public static final int VIEWTYPE_GIF_CONTENT = 7;
	public static final int VIEWTYPE_GIF = 6;
	public static final int VIEWTYPE_STICKER_BITMAP = 8;
	public static final int VIEWTYPE_STICKER_GIF = 9;
	/**
	 * Image, GIF and both sticker codes share ImageViewHolder; content and GIF content share
	 * ContentViewHolder.
	 */
	static final int VIEWTYPE_IMAGE = 3;
	/**
	 * VIEWTYPE_INVALID, and any code without its own case, falls to EmptyViewHolder, which binds
	 * nothing.
	 */
	static final int VIEWTYPE_INVALID = 0;
	static final int VIEWTYPE_INFO = 1;
	static final int VIEWTYPE_TEXT = 2;
	static final int VIEWTYPE_VIDEO = 4;
	static final int VIEWTYPE_CONTENT = 5;
	/**
	 * The read-users row shows at most this many avatars and then one extra "more" image in slot
	 * MAX_READ_USERS_COUNT.
	 */
	private static final int MAX_READ_USERS_COUNT = 10;
	/**
	 * Ids carried by the bottom-sheet items and switched on in onBottomSheetItemSelected.
	 */
	private static final byte OPTION_DELETE = 1;
	private static final byte OPTION_COPY = 2;
	private static final byte OPTION_SHARE = 3;
	private static final byte OPTION_FORWARD = 4;
	/**
	 * Profile drawables keyed by the user name's hashCode, plus a "more" image under
	 * JeeOPlusConstants.IMAGE_MORE; shared with every JeeOPlusImageView the holders create.
	 */
	private JeeOPlusBitmapCache mBitmapCache;
	/**
	 * The currently loaded window of rows; element i is list index mStoryLineDataBound.mStartId +
	 * i.
	 */
	private ArrayList<PubSubStoryLineDB.StoryLineData> mDataList = new ArrayList<>();
	/**
	 * Holds the window bounds mStartId and mEndId (both inclusive, in list indexes) and mCount,
	 * the total row count that getItemCount reports.
	 */
	private quarivik.jeeoplus.pubsubstory.data.StoryDataBound mStoryLineDataBound = new quarivik.jeeoplus.pubsubstory.data.StoryDataBound();
	private PubSubStoryLineFragment mParent;
	private Typeface mDefaultTypeface;
	private Presence.Mode mPresenceMode;
	private int mThemePrimaryColor;
	private int mForwardImageCtlLeftHorzMargin;
	private int mForwardImageCtlSize;
	private int mSmallPadding;
	/**
	 * Stays 0 unless the dark theme is on; holders only override the frame background when it is
	 * non-zero.
	 */
	private int mBackgroundColor;
	private int mInfoBackgroundColor;
	/**
	 * When set by enableNewItemAnimation, every data row bind plays a slide-in animation on the
	 * card.
	 */
	private boolean mIsNewItemAnimationEnabled;
	private int mStickerContentSize;
	/**
	 * List index of the row whose option menu is open; -2 means no row. createBottomSheetItems and
	 * onBottomSheetItemSelected both read it as an index into the current window.
	 */
	private int mMenuOptionDataId = -2;
	/**
	 * Mirrors whether the storyline node is in the mute list; toggled by the header's mute button
	 * and written back through resetMuteUserList.
	 */
	private boolean mIsMuteSelected;

	/**
	 * Reads every theme color and dimension once so binding does not repeat resource lookups; the
	 * parent fragment must already be attached because its activity is used to resolve theme
	 * attributes.
	 */
	public StoryLineAdapter(PubSubStoryLineFragment storylineParent, JeeOPlusBitmapCache bitmapCache, Presence.Mode presenceMode){

		mParent = storylineParent;
		mBitmapCache = bitmapCache;
		mPresenceMode = presenceMode;
		mThemePrimaryColor = mParent.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(mParent.getActivity(), R.attr.colorPrimary));
		mForwardImageCtlLeftHorzMargin = mParent.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		mForwardImageCtlSize = mParent.getResources().getDimensionPixelSize(R.dimen.dp_28);
		mSmallPadding = mParent.getResources().getDimensionPixelSize(R.dimen.small_padding_size);
		// Only the dark theme sets a row background; in other themes mBackgroundColor keeps 0 and
		// the layout's own background stays.
		if(JeeOPlusPreferences.isDarkTheme()){
			mBackgroundColor = mParent.getResources().getColor(R.color.color_black2);
		}
		// Light theme uses a fixed mid grey behind the header's round buttons; other themes take
		// the themed start color.
		if(JeeOPlusPreferences.isLightTheme()){
			mInfoBackgroundColor = Color.rgb(128,128,128);
		}else{
			mInfoBackgroundColor = mParent.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(mParent.getActivity(),R.attr.colorThemeStart));
		}
		mStickerContentSize = mParent.getResources().getDimensionPixelSize(R.dimen.chat_bubble_sticker_image_size);
		mIsMuteSelected = JeeOPlusHelper.isInMuteUserList(PubSubStoryLineHelper.getStoryLineNodeName());
	}

	/**
	 * Row holder for posts that combine text with an optional image, GIF or video preview; clicks
	 * on its media controls are routed by id in onClick.
	 */
	private class ContentViewHolder extends BaseViewHolder {

		public JeeOPlusImageView mImageCtl;
		public TextView mMessageCtl;
		public View mMediaLayoutCtl;
		public TextureView mVideoCtl;
		public ProgressBar mVideoProgressCtl;
		public ImageView mLaunchImageCtl;
		public GifImageView mGifImageCtl;
		private ImageShowAsyncTask mImageShowAsyncTask;

		public ContentViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			mMediaLayoutCtl = itemLayoutView.findViewById(R.id.media_layout_id);
			// Each control gets the adapter as listener and this holder as its tag, which is how
			// onClick and onLongClick find the row.
			setProperties(mMediaLayoutCtl, this, true);
			mImageCtl = (JeeOPlusImageView) itemLayoutView.findViewById(R.id.image_id);
			setProperties(mImageCtl, this, true);
			mImageCtl.setBitmapCache(mBitmapCache);
			mVideoCtl = (TextureView) itemLayoutView.findViewById(R.id.video_id);
			setProperties(mVideoCtl, this, true);
			mVideoProgressCtl = (ProgressBar) itemLayoutView.findViewById(R.id.video_progress_id);
			setProperties(mVideoProgressCtl, this, true);
			// Tints the video spinner with the theme's primary color.
			mVideoProgressCtl.getIndeterminateDrawable().setColorFilter(mThemePrimaryColor, PorterDuff.Mode.MULTIPLY);
			mLaunchImageCtl = (ImageView) itemLayoutView.findViewById(R.id.launch_image_id);
			setProperties(mLaunchImageCtl, this, true);
			mMessageCtl = (TextView) itemLayoutView.findViewById(R.id.text_id);
			setProperties(mMessageCtl, this, true);
			mGifImageCtl = (GifImageView)itemLayoutView.findViewById(R.id.gif_id);
			setProperties(mGifImageCtl, this, true);
		}

		/**
		 * Starts a background thumbnail decode for this holder; the caller cancels any previous
		 * task first through resetImageShowAsyncTask so two tasks never target the same holder.
		 */
		public void setAsyncTask(PubSubStoryLineDB.StoryLineData storyLineData){

			mImageShowAsyncTask = new ImageShowAsyncTask(storyLineData, this);
			mImageShowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/**
		 * Cancelling before a rebind means AsyncTask will not call onPostExecute for the old task,
		 * so a bitmap decoded for an earlier row cannot land on the reused holder.
		 */
		public void resetImageShowAsyncTask(){

			if(mImageShowAsyncTask != null){
				mImageShowAsyncTask.cancel(true);
				mImageShowAsyncTask = null;
			}
		}
	}

	/**
	 * Row holder for video posts: a preview image with a launch icon and a TextureView the parent
	 * fragment plays into.
	 */
	private class VideoViewHolder extends BaseViewHolder {

		public JeeOPlusImageView mImageCtl;
		public TextureView mVideoCtl;
		public ProgressBar mVideoProgressCtl;
		public ImageView mLaunchImageCtl;
		private ImageShowAsyncTask mImageShowAsyncTask;

		public VideoViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			mImageCtl = (JeeOPlusImageView) itemLayoutView.findViewById(R.id.image_id);
			setProperties(mImageCtl, this, true);
			mImageCtl.setBitmapCache(mBitmapCache);
			mVideoCtl = (TextureView) itemLayoutView.findViewById(R.id.video_id);
			setProperties(mVideoCtl, this, true);
			mVideoProgressCtl = (ProgressBar) itemLayoutView.findViewById(R.id.video_progress_id);
			setProperties(mVideoProgressCtl, this, true);
			mVideoProgressCtl.getIndeterminateDrawable().setColorFilter(mThemePrimaryColor, PorterDuff.Mode.MULTIPLY);
			mLaunchImageCtl = (ImageView) itemLayoutView.findViewById(R.id.launch_image_id);
			setProperties(mLaunchImageCtl, this, true);
		}

		/**
		 * Same rule as the content holder: callers reset the old task before starting a new one.
		 */
		public void setAsyncTask(PubSubStoryLineDB.StoryLineData storyLineData){

			mImageShowAsyncTask = new ImageShowAsyncTask(storyLineData, this);
			mImageShowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		public void resetImageShowAsyncTask(){

			if(mImageShowAsyncTask != null){
				mImageShowAsyncTask.cancel(true);
				mImageShowAsyncTask = null;
			}
		}
	}

	/**
	 * Row holder for image, GIF and sticker posts; only one of the plain image view and the GIF
	 * view is visible at a time, chosen in bindImageData.
	 */
	private class ImageViewHolder extends BaseViewHolder {

		public JeeOPlusImageView mImageCtl;
		public GifImageView mGifImageCtl;
		private ImageShowAsyncTask mImageShowAsyncTask;

		public ImageViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			mImageCtl = (JeeOPlusImageView) itemLayoutView.findViewById(R.id.image_id);
			setProperties(mImageCtl, this, true);
			mImageCtl.setBitmapCache(mBitmapCache);
			mGifImageCtl = (GifImageView)itemLayoutView.findViewById(R.id.gif_id);
			setProperties(mGifImageCtl, this, true);
		}

		public void setAsyncTask(PubSubStoryLineDB.StoryLineData storyLineData){

			mImageShowAsyncTask = new ImageShowAsyncTask(storyLineData, this);
			mImageShowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		public void resetImageShowAsyncTask(){

			if(mImageShowAsyncTask != null){
				mImageShowAsyncTask.cancel(true);
				mImageShowAsyncTask = null;
			}
		}
	}

	/**
	 * Row holder for text-only posts; style is applied by setTextStyle.
	 */
	private class TextViewHolder extends BaseViewHolder {

		public TextView mMessageCtl;

		public TextViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			mMessageCtl = (TextView) itemLayoutView.findViewById(R.id.text_id);
			setProperties(mMessageCtl, this, true);
		}
	}

	/**
	 * Common header for every data row: author avatar and name, time, option menu, forward, chat
	 * and location buttons, share info and the read-users strip. The typed holders extend it so
	 * onBindViewHolder can call setHeaderInfo on any of them.
	 */
	private class BaseViewHolder extends RecyclerView.ViewHolder {

		public View mFrameLayout;
		public View mLayout;
		public ImageView mProfileImageCtl;
		public ImageView mOptionImageCtl;
		public TextView mDisplayNameCtl;
		public TextView mMessageTimeCtl;
		public ImageView mForwardImageCtl;
		public ImageView mChatImageCtl;
		public ImageView mLocationImageCtl;
		public ImageView mShareInfoImageCtl;
		public EmotIconTextView mShareInfoCtl;
		public View mReadLayoutCtl;
		public JeeOPlusTextView mReadCountCtl;
		public LinearLayout mReadUsersLayoutCtl;
		public ImageView mPostStatusImageCtl;

		public BaseViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			mLayout = itemLayoutView.findViewById(R.id.cardview_story_id);
			setProperties(mLayout, this, true);
			mFrameLayout = itemLayoutView.findViewById(R.id.pubsub_framelayout_id);
			setProperties(mFrameLayout, this, true);
			// Matches the constructor: a background is forced only in the dark theme.
			if(mBackgroundColor != 0){
				mFrameLayout.setBackgroundColor(mBackgroundColor);
			}
			mProfileImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
			setProperties(mProfileImageCtl, this, true);
			mOptionImageCtl = (ImageView) itemLayoutView.findViewById(R.id.option_menu_id);
			setProperties(mOptionImageCtl, this, true);
			mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
			setProperties(mDisplayNameCtl, this, true);
			mMessageTimeCtl = (TextView) itemLayoutView.findViewById(R.id.message_time_id);
			setProperties(mMessageTimeCtl, this, true);
			mForwardImageCtl = (ImageView) itemLayoutView.findViewById(R.id.forward_image_id);
			setProperties(mForwardImageCtl, this, true);
			mChatImageCtl = (ImageView) itemLayoutView.findViewById(R.id.chat_id);
			setProperties(mChatImageCtl, this, true);
			mLocationImageCtl = (ImageView) itemLayoutView.findViewById(R.id.location_icon_id);
			setProperties(mLocationImageCtl, this, true);
			mShareInfoImageCtl = (ImageView)itemLayoutView.findViewById(R.id.share_info_image_id);
			setProperties(mShareInfoImageCtl, this, true);
			mShareInfoCtl = (EmotIconTextView)itemLayoutView.findViewById(R.id.share_info_id);
			setProperties(mShareInfoCtl, this, true);
			mReadLayoutCtl = itemLayoutView.findViewById(R.id.read_layout_id);
			setProperties(mReadLayoutCtl, this, true);
			mReadCountCtl = (JeeOPlusTextView)itemLayoutView.findViewById(R.id.read_count_id);
			setProperties(mReadCountCtl, this, true);
			mReadUsersLayoutCtl = (LinearLayout)itemLayoutView.findViewById(R.id.read_users_layout_id);
			setProperties(mReadUsersLayoutCtl, this, true);
			mPostStatusImageCtl = (ImageView)itemLayoutView.findViewById(R.id.post_status_image_id);
			setProperties(mPostStatusImageCtl, this, true);
		}

		/**
		 * Fills the header from one row. A row is the user's own when its user name equals the
		 * connection's bare JID; own rows use the fragment's avatar and the "me" label, others
		 * resolve a name and avatar from cached user data, then the row itself, then phone
		 * contacts. It ends by rebuilding the read-users strip, which only appears for rows with
		 * mPosition set and a positive read count.
		 */
		protected void setHeaderInfo(final PubSubStoryLineDB.StoryLineData storyLineData){

			final boolean isSelfInfo = storyLineData.mUserName.equals(JeeOPlusConnection.getInstance().getBareJID());
			Drawable drawable;
			Bitmap profileImage;
			boolean hasGifImage = false;

			// The not-sent marker appears only on the user's own rows whose status is IS_NOTSENT;
			// tapping it shows the no-network snackbar in onClick.
			mPostStatusImageCtl.setVisibility(isSelfInfo && storyLineData.mMessageStatus == PubSubStoryLineDB.IS_NOTSENT?View.VISIBLE:View.GONE);

			if(isSelfInfo){
				drawable = mParent.getProfileImageDrawable();
				hasGifImage = mParent.isProfileGifImage();
				mDisplayNameCtl.setText(mParent.getResources().getString(R.string.label_me));
			}else{
				// Display name fallback order: cached user data name, then the name stored with
				// the row, then the "unknown" string; an empty string counts as missing at each
				// step.
				UserData userInfo = JeeOPlusUserData.getInstance().getCachedUserData(storyLineData.mUserName);
				if(userInfo != null && userInfo.mDisplayName != null && !userInfo.mDisplayName.isEmpty()){
					mDisplayNameCtl.setText(userInfo.mDisplayName);
				}else if(storyLineData.mDisplayName != null && !storyLineData.mDisplayName.isEmpty()){
					mDisplayNameCtl.setText(storyLineData.mDisplayName);
				}else{
					mDisplayNameCtl.setText(R.string.unknown);
				}
				if(userInfo != null && userInfo.mDisplayImage != null) {
					hasGifImage = userInfo.isDisplayGifImage();
					// A cached drawable wins over a fresh decode; a miss decodes a rounded image
					// and stores it under the user name's hashCode so later binds and the
					// read-users dialog reuse it.
					drawable = mBitmapCache.get(storyLineData.mUserName.hashCode());
					if (drawable == null) {
						drawable = CoreHelper.getProfileImageControlRounded(mParent.getActivity(), userInfo.mDisplayImage);
						mBitmapCache.put(storyLineData.mUserName.hashCode(), drawable);
					}
				}else{
					// With no cached user image, the phone contact's picture is tried; when that
					// is also absent nothing is cached and the placeholder below is used.
					drawable = mBitmapCache.get(storyLineData.mUserName.hashCode());
					if(drawable == null){
						ContactInfo info = JeeOPlusHelper.getPhoneContactInfo(storyLineData.mUserName);
						profileImage = (info!=null)?info.getDisplayImage():null;
						if(profileImage != null){
							drawable = CoreHelper.getProfileImageControlRounded(mParent.getActivity(), profileImage);
							mBitmapCache.put(storyLineData.mUserName.hashCode(), drawable);
						}
					}
				}
			}
			// GIF avatars are cropped to fill the round control; still avatars are fitted inside
			// it.
			mProfileImageCtl.setScaleType(hasGifImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
			// Without any avatar, a vector placeholder chosen by presence mode is drawn with
			// padding on a per-user background color; own rows use the presence mode given to the
			// constructor, others the roster entry's, defaulting to available.
			if(drawable == null){
				Presence.Mode presenceMode = Presence.Mode.available;
				if(isSelfInfo){
					presenceMode = mPresenceMode;
				}else {
					RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(storyLineData.mUserName);
					if (rosterInfo != null) {
						presenceMode = rosterInfo.mPresenceMode;
					}
				}
				// Clipping to the outline is turned off for the placeholder so its background
				// shape is not cut.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mProfileImageCtl.setClipToOutline(false);
				}
				drawable = JeeOPlusBackCompat.getVectorDrawable(mParent.getResources(), JeeOPlusHelper.getEmptyProfileResId(presenceMode));
				mProfileImageCtl.setImageDrawable(drawable);
				mProfileImageCtl.setPadding(mSmallPadding, mSmallPadding, mSmallPadding, mSmallPadding);
				CoreHelper.setProfileImageControlBackground(storyLineData.mUserName, mProfileImageCtl);
			}else{
				// Real avatars fill the control, so any padding left by a placeholder on a
				// recycled holder is removed.
				mProfileImageCtl.setPadding(0, 0, 0, 0);
				if(hasGifImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CoreHelper.setProfileImageControlGifBackground(mProfileImageCtl, drawable);
				}else {
					mProfileImageCtl.setImageDrawable(drawable);
				}
			}

			// Time is formatted in the app's chosen locale from the row's epoch milliseconds.
			mMessageTimeCtl.setText(JeeOPlusHelper.getFormattedTime(new Date(storyLineData.mTime), JeeOPlusLocaleHelper.getLocale()));
			if(JeeOPlusPreferences.isDarkTheme()){
				mShareInfoImageCtl.setColorFilter(mParent.getResources().getColor(R.color.color_lightgrey));
			}
			// Own rows whose share info is not a story user show that text directly; all other
			// rows show the localized "favorites" label.
			if(isSelfInfo && !PubSubStoryHelper.isPubSubStoryUser(storyLineData.mShareInfo)){
				mShareInfoCtl.setText(storyLineData.mShareInfo);
			}else{
				String shareInfo = mParent.getResources().getString(R.string.storyline_share_favorites);
				mShareInfoCtl.setText(JeeOPlusLocaleHelper.getLocaleString(shareInfo, true));
			}
			// One color per user name is shared by the avatar placeholder and the forward, chat
			// and location buttons so a row reads as one author.
			int imageBackgroundColor = CoreHelper.getProfileImageColor(storyLineData.mUserName);

			MarginLayoutParams params = (MarginLayoutParams) mForwardImageCtl.getLayoutParams();
			// The first welcome message collapses the forward button to no margin and reset size;
			// other rows restore the margin and fixed size, which matters because holders are
			// reused across both kinds.
			if(storyLineData.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.FirstWelcomeMessage_VALUE){
				if(params != null){
					params.leftMargin = 0;
					mForwardImageCtl.setLayoutParams(params);
				}
				CoreHelper.resetSize(mForwardImageCtl);
			}else{
				if(params != null){
					params.leftMargin = mForwardImageCtlLeftHorzMargin;
					mForwardImageCtl.setLayoutParams(params);
				}
				CoreHelper.setSize(mForwardImageCtl, mForwardImageCtlSize, mForwardImageCtlSize);
				CoreHelper.setImagesBackgroundColorAndOvalShape(mForwardImageCtl, imageBackgroundColor, imageBackgroundColor);
			}
			CoreHelper.setImagesBackgroundColorAndOvalShape(mChatImageCtl, imageBackgroundColor, imageBackgroundColor);
			// The chat button is hidden for rows with mPosition set, and the read strip below is
			// shown only for those rows.
			mChatImageCtl.setVisibility(storyLineData.mPosition?View.GONE :View.VISIBLE);

			CoreHelper.setImagesBackgroundColorAndOvalShape(mLocationImageCtl, imageBackgroundColor, imageBackgroundColor);
			// Location is shown only when both coordinates are non-zero, so a point on the equator
			// or the prime meridian hides the button.
			mLocationImageCtl.setVisibility(storyLineData.mLatitude != 0.0 && storyLineData.mLongitude != 0.0?View.VISIBLE:View.GONE);
			// The strip is rebuilt on every bind because the holder may have shown another row's
			// readers.
			mReadUsersLayoutCtl.removeAllViews();
			// Early return leaves the read layout hidden and the strip empty.
			if(!storyLineData.mPosition || storyLineData.mReadCount <= 0){
				mReadLayoutCtl.setVisibility(View.GONE);
				return;
			}
			mReadLayoutCtl.setVisibility(View.VISIBLE);
			// The count is printed with the app locale so digits follow that locale; a count of 12
			// shows as "12" in a Latin-digit locale.
			String value = String.format(JeeOPlusLocaleHelper.getLocale(),"%d", storyLineData.mReadCount);
			mReadCountCtl.setText(value);
			int count = 0;
			final int readUserImageSize = mParent.getResources().getDimensionPixelSize(R.dimen.storyline_readusers_image_size);
			final int horzMargin = mParent.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
			// Builds one image per reader in list order. Example with 13 readers: counts 0 to 9
			// add ten avatars, then at count 10 the "more" image is added and the loop breaks,
			// giving 11 views; with exactly 10 readers no "more" image appears.
			for(String readUserName:storyLineData.mReadUserNames){
				boolean readUserHasGifImage = false;
				int padding = 0;
				UserData userData;
				ImageView imageCtl = new ImageView(mParent.getActivity());
				imageCtl.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(readUserImageSize, readUserImageSize);
				layoutParams.setMargins(horzMargin, 0, horzMargin, 0);
				imageCtl.setLayoutParams(layoutParams);
				// Each stored entry is an encoded reader record; decodeReadUserName extracts the
				// user name, and a null result leaves the slot without a placeholder.
				String userName = PubSubStoryLineHelper.decodeReadUserName(readUserName);
				drawable = null;
				// the slot after the last shown user is a greyed image that ends the row
				if(count >= MAX_READ_USERS_COUNT){
					drawable = mBitmapCache.get(JeeOPlusConstants.IMAGE_MORE);
					imageCtl.setColorFilter(Color.rgb(128,128,128), PorterDuff.Mode.MULTIPLY);
				}else if(userName != null){
					userData = JeeOPlusUserData.getInstance().getCachedUserData(userName);
					if(userData != null && userData.mDisplayImage != null){
						readUserHasGifImage = userData.isDisplayGifImage();
						drawable = CoreHelper.getProfileImageControlRounded(mParent.getActivity(), userData.mDisplayImage);
						imageCtl.setScaleType(readUserHasGifImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
					}
				}

				// A reader with no cached image gets the presence placeholder, padding and
				// per-user background, as the author avatar does.
				if(drawable == null && userName != null){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						imageCtl.setClipToOutline(false);
					}
					padding = mSmallPadding;
					RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(userName);
					Presence.Mode presenceMode = Presence.Mode.available;
					if(rosterInfo != null){
						presenceMode = rosterInfo.mPresenceMode;
					}
					drawable = JeeOPlusBackCompat.getVectorDrawable(mParent.getResources(), JeeOPlusHelper.getEmptyProfileResId(presenceMode));
					CoreHelper.setProfileImageControlBackground(userName, imageCtl);
				}
				// GIF avatars are drawn through the background helper on Lollipop and later;
				// otherwise the drawable is set directly.
				if(readUserHasGifImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CoreHelper.setProfileImageControlGifBackground(imageCtl, drawable);
				}else {
					imageCtl.setImageDrawable(drawable);
				}
				imageCtl.setPadding(padding, padding, padding, padding);
				// Every avatar in the strip opens the same full read-users dialog for this row.
				imageCtl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showReadUsers(storyLineData);
					}
				});
				mReadUsersLayoutCtl.addView(imageCtl);
				// The break follows addView so the "more" image is the last view in the strip.
				if(count >= MAX_READ_USERS_COUNT){
					break;
				}
				++count;
			}
		}
	}

	/**
	 * Holder for the header at position 0; it is not a BaseViewHolder, so onBindViewHolder skips
	 * it and everything is set up once here.
	 */
	private class InfoViewHolder extends RecyclerView.ViewHolder {

		public TextView mMessageCtl;
		public ImageView mImageCtl;
		public ImageView mMuteImageCtl;
		public View mFrameLayout;
		public View mLayout;



		public InfoViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			mLayout = itemLayoutView.findViewById(R.id.cardview_story_id);
			setProperties(mLayout, this, true);
			mFrameLayout = itemLayoutView.findViewById(R.id.storyline_info_layout_id);
			// The frame and text are made non-clickable yet still tagged; the card, camera image
			// and mute button route through onClick.
			setProperties(mFrameLayout, this, false);
			if(mBackgroundColor != 0){
				mFrameLayout.setBackgroundColor(mBackgroundColor);
			}
			mMessageCtl = (TextView) itemLayoutView.findViewById(R.id.storyline_info_text_id);
			setProperties(mMessageCtl, this, false);
			mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.storyline_info_image_id);
			setProperties(mImageCtl, this, true);
			// Both round buttons use the info background color chosen in the constructor.
			CoreHelper.setImagesBackgroundColorAndOvalShape(mImageCtl, mInfoBackgroundColor, mInfoBackgroundColor);
			mMuteImageCtl = (ImageView) itemLayoutView.findViewById(R.id.storyline_mute_action_id);
			setProperties(mMuteImageCtl, this, true);
			CoreHelper.setImagesBackgroundColorAndOvalShape(mMuteImageCtl, mInfoBackgroundColor, mInfoBackgroundColor);
			// Shows the mute state as it was when the holder was created; later toggles update the
			// icon in onClick.
			setMuteSelection(mMuteImageCtl);
		}
	}

	/**
	 * Placeholder holder for invalid or unknown view types; nothing is bound into it.
	 */
	private class EmptyViewHolder extends RecyclerView.ViewHolder {


		EmptyViewHolder(View itemLayoutView) {
			super(itemLayoutView);
		}

	}

	/**
	 * Picks a layout by view type; image-like codes share one layout and content codes share
	 * another, so the casts in onBindViewHolder depend on this grouping.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(viewType == VIEWTYPE_INFO){
			View itemLayoutView = inflater.inflate(R.layout.pubsub_storyline_info_item, null);
			viewHolder = new InfoViewHolder(itemLayoutView);
		}else if(viewType == VIEWTYPE_TEXT){
			View itemLayoutView = inflater.inflate(R.layout.pubsub_storyline_text_item, null);
			viewHolder = new TextViewHolder(itemLayoutView);
		}else if(viewType == VIEWTYPE_IMAGE || viewType == VIEWTYPE_GIF||viewType == VIEWTYPE_STICKER_BITMAP||viewType == VIEWTYPE_STICKER_GIF){
			View itemLayoutView = inflater.inflate(R.layout.pubsub_storyline_image_item, null);
			viewHolder = new ImageViewHolder(itemLayoutView);
		}else if(viewType == VIEWTYPE_VIDEO){
			View itemLayoutView = inflater.inflate(R.layout.pubsub_storyline_video_item, null);
			viewHolder = new VideoViewHolder(itemLayoutView);
		}else if(viewType == VIEWTYPE_CONTENT || viewType == VIEWTYPE_GIF_CONTENT){
			View itemLayoutView = inflater.inflate(R.layout.pubsub_storyline_content_item, null);
			viewHolder = new ContentViewHolder(itemLayoutView);
		}else{
			View itemLayoutView = inflater.inflate(R.layout.text_list_item_small, parent, false);
			viewHolder = new EmptyViewHolder(itemLayoutView);
		}
		return viewHolder;
	}

	/**
	 * Binds data rows only: the header and empty holders are not BaseViewHolders and fall through.
	 * After the header, the row body is filled by the bind method matching the view type.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int listPosition) {

		if(viewHolder instanceof BaseViewHolder){
			int viewType = getItemViewType(listPosition);
			// A BaseViewHolder can be reused at a position whose current type is info or invalid;
			// such binds are skipped.
			if (viewType == VIEWTYPE_INVALID || viewType == VIEWTYPE_INFO){
				return;
			}

			// getItem can reload the data window from the database when this position lies outside
			// it; null means the row could not be loaded.
			final StoryLineData storyLineData = (StoryLineData) getItem(listPosition);
			if (storyLineData == null) {
				return;
			}

			final BaseViewHolder dataViewHolder = (BaseViewHolder) viewHolder;
			dataViewHolder.setHeaderInfo(storyLineData);

			// Rows with mPosition unset are marked read as soon as they are bound while the tab is
			// visible; the flag is cleared in memory before the database update so repeated binds
			// do not count the row twice.
			if(storyLineData.mIsUnread && !storyLineData.mPosition && mParent.isTabVisible()){
				storyLineData.mIsUnread = false;
				PubSubStoryLineHelper.updateUnreadState(storyLineData);
				mParent.updateStoryLineUnreadCount();
			}

			// The cast in each case relies on onCreateViewHolder having built the holder type for
			// the same view-type group.
			switch (viewType) {
				case VIEWTYPE_TEXT:
					bindTextData((TextViewHolder) viewHolder, storyLineData);
					break;
				case VIEWTYPE_IMAGE:
				case VIEWTYPE_GIF:
				case VIEWTYPE_STICKER_BITMAP:
				case VIEWTYPE_STICKER_GIF:
					bindImageData((ImageViewHolder) viewHolder, storyLineData, listPosition, viewType);
					break;
				case VIEWTYPE_VIDEO:
					bindVideoData((VideoViewHolder) viewHolder, storyLineData, listPosition);
					break;
				case VIEWTYPE_CONTENT:
				case VIEWTYPE_GIF_CONTENT:
					bindContentData((ContentViewHolder) viewHolder, storyLineData, listPosition, viewType);
					break;
			}
			if(mIsNewItemAnimationEnabled){
				AnimationHelper.startAnimation(dataViewHolder.mLayout, mParent.getActivity(), true, AnimationHelper.SLOW_DURATION, R.anim.anim_slide_in_bottom_30pct, null);
			}
		}
	}

	/**
	 * One extra slot for the info header; the data count comes from mStoryLineDataBound, not from
	 * the size of the loaded window.
	 */
	@Override
	public int getItemCount() {
		return mStoryLineDataBound.mCount + 1;
	}

	/**
	 * Position 0 is always the header; other positions load their row through getItem, so asking
	 * for a type can also move the window.
	 */
	@Override
	public int getItemViewType(int position) {

		return position == 0 ? VIEWTYPE_INFO :  PubSubStoryLineHelper.getItemViewType((StoryLineData) getItem(position));
	}

	/**
	 * Every wired control carries its holder as tag, so the row is found from the holder's current
	 * adapter position. The first switch handles actions that need no permission; the default
	 * branch requires the fragment's permission check and then dispatches by id, with media taps
	 * resolved in order: stickers ignored, external video link, local video, then image or GIF
	 * viewer.
	 */
	@Override
	public void onClick(View view) {

		// Views wired without a holder tag are ignored.
		if(view.getTag() == null){
			return;
		}
		RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder)view.getTag();
		int adapterPosition = viewHolder.getAdapterPosition();
		final StoryLineData storyLineData = (StoryLineData) getItem(adapterPosition);
		// The header at position 0 has no row, so a null row only ends the click for data
		// positions.
		if (adapterPosition != 0 && storyLineData == null) {
			return;
		}
		int id = view.getId();
		int viewType = VIEWTYPE_INVALID;
		// The card and header text both open the post screen for a text post; the camera image
		// opens it for an image post with the camera started.
		switch(id){
			case R.id.cardview_story_id:
			case R.id.storyline_info_text_id:
				Intent intent = new Intent(mParent.getActivity(), PubSubStoryLinePostActivity.class);
				intent.putExtra(JeeOPlusConstants.INTENT_POST_TYPE, JeeOPlusConstants.POST_TYPE_MESSAGE);
				mParent.startActivityForResult(intent, JeeOPlusConstants.RESULT_STORYLINE_POST);
				break;
			case R.id.storyline_info_image_id:
				intent = new Intent(mParent.getActivity(), PubSubStoryLinePostActivity.class);
				intent.putExtra(JeeOPlusConstants.INTENT_POST_TYPE, JeeOPlusConstants.POST_TYPE_IMAGE);
				intent.putExtra(JeeOPlusConstants.INTENT_IS_START_CAMERA, true);
				mParent.startActivityForResult(intent, JeeOPlusConstants.RESULT_STORYLINE_POST);
				break;
			// Flips the mute flag, stores it for the storyline node and updates the icon; only the
			// header holder carries this button.
			case R.id.storyline_mute_action_id:
				if(viewHolder instanceof StoryLineAdapter.InfoViewHolder) {
					InfoViewHolder infoViewHolder = (InfoViewHolder) viewHolder;
					mIsMuteSelected = !mIsMuteSelected;
					JeeOPlusHelper.resetMuteUserList(PubSubStoryLineHelper.getStoryLineNodeName(), mIsMuteSelected);
					setMuteSelection(infoViewHolder.mMuteImageCtl);
				}
				break;
			case R.id.location_icon_id:
				showLocationInfo(storyLineData);
				break;
			// Image and GIF rows forward only when their local file exists; validateMediaFile
			// shows a snackbar otherwise. Other types forward without a file check, identified to
			// MessageForwardActivity by the row's time.
			case R.id.forward_image_id:
				viewType = PubSubStoryLineHelper.getItemViewType(storyLineData);
				if(viewType != VIEWTYPE_IMAGE && viewType != VIEWTYPE_GIF || validateMediaFile(storyLineData.mImageLocalPath, true)) {
					intent = new Intent(mParent.getActivity(), MessageForwardActivity.class);
					intent.putExtra(JeeOPlusConstants.INTENT_STORYLINE_TIME, storyLineData.mTime);
					mParent.startActivity(intent);
				}
				break;
			case R.id.chat_id:
				intent = new Intent(mParent.getActivity(), ChatActivity.class);
				intent.putExtra(JeeOPlusConstants.PARAM_TO, storyLineData.mUserName);
				intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, storyLineData.mDisplayName);
				mParent.startActivity(intent);
				break;
			default:
				// Without the permission, every click handled in this branch does nothing.
				if(mParent.isPermissionGranted()){
					switch (id){
						case R.id.displayname_id:
						case R.id.listimage_id:
							// Tapping one's own name or avatar opens nothing; other users open a
							// profile only when they are in the roster.
							if(storyLineData.mUserName.equals(CurrentUserData.getInstance().getUserName())){
								break;
							}
							int infoIndex = JeeOPlusHelper.getRosterInfoIndex(storyLineData.mUserName);
							if(infoIndex != -1) {
								JeeOPlusHelper.showRosterContactProfile(mParent.getActivity(), infoIndex);
							}
							break;
						case R.id.option_menu_id:
							// Stores the list index, not the adapter position: adapter position 5
							// is list index 4 because position 0 is the header.
							mMenuOptionDataId = adapterPosition-1;
							showBottomSheetDialog();
							break;
						case R.id.read_layout_id:
						case R.id.read_users_layout_id:
						case R.id.read_count_id:
							showReadUsers(storyLineData);
							break;
						case R.id.post_status_image_id:
							JeeOPlusHelper.showSnackbar(mParent.getActivity(), R.id.coordinator, R.string.error_no_network_connection);
							break;
						default:
							// Sticker rows open no viewer.
							if(storyLineData.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE || storyLineData.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE){
								break;
							}
							// External video rows hand the stored URL to any app that can view it,
							// whichever media control was tapped.
							if(storyLineData.isExternalVideoStory()) {
								switch (id) {
									case R.id.image_id:
									case R.id.video_id:
									case R.id.launch_image_id:
										try {
											intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storyLineData.mVideoUrl));
											mParent.startActivity(intent);
										} catch (Exception ex) {
											// the link is dropped when no app can open it
										}
										return;
								}
							}
							// Local video: tapping the video or spinner toggles playback, the
							// launch icon opens the full-screen player, and the preview image
							// starts inline playback in this holder's TextureView; each ends the
							// click.
							if (storyLineData.mVideoLocalPath != null && !storyLineData.mVideoLocalPath.isEmpty()) {
								if (viewHolder instanceof ContentViewHolder) {
									ContentViewHolder contentViewHolder = (ContentViewHolder) viewHolder;
									switch (id) {
										case R.id.video_id:
										case R.id.video_progress_id:
											mParent.onToggleVideo(storyLineData.mVideoLocalPath);
											return;
										case R.id.launch_image_id:
											if (validateMediaFile(storyLineData.mVideoLocalPath, true)) {
												intent = new Intent(view.getContext(), VideoShowActivity.class);
												intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyLineData.mVideoLocalPath);
												mParent.startActivity(intent);
											}
											return;
										case R.id.image_id:
											if (validateMediaFile(storyLineData.mVideoLocalPath, true)) {
												mParent.onPlayVideo(storyLineData.mVideoLocalPath, contentViewHolder.mImageCtl, contentViewHolder.mVideoCtl, contentViewHolder.mVideoProgressCtl);
											}
											return;
									}
								} else if (viewHolder instanceof VideoViewHolder) {
									VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
									switch (id) {
										case R.id.video_id:
										case R.id.video_progress_id:
											mParent.onToggleVideo(storyLineData.mVideoLocalPath);
											return;
										case R.id.launch_image_id:
											if (validateMediaFile(storyLineData.mVideoLocalPath, true)) {
												intent = new Intent(view.getContext(), VideoShowActivity.class);
												intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyLineData.mVideoLocalPath);
												mParent.startActivity(intent);
											}
											return;
										case R.id.image_id:
											if (validateMediaFile(storyLineData.mVideoLocalPath, true)) {
												mParent.onPlayVideo(storyLineData.mVideoLocalPath, videoViewHolder.mImageCtl, videoViewHolder.mVideoCtl, videoViewHolder.mVideoProgressCtl);
											}
											return;
									}
								}
							}
							// Still and GIF images open their viewers only if the local file
							// exists, passing the source fragment name and the row time.
							switch (id){
								case R.id.image_id:
									if(validateMediaFile(storyLineData.mImageLocalPath, true)) {
										intent = new Intent(mParent.getActivity(), ImageShowActivity.class);
										intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyLineData.mImageLocalPath);
										intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryLineFragment.class.getSimpleName());
										intent.putExtra(JeeOPlusConstants.INTENT_STORYLINE_TIME, storyLineData.mTime);
										mParent.startActivity(intent);
									}
									break;
								case R.id.gif_id:
									if(validateMediaFile(storyLineData.mImageLocalPath, true)) {
										intent = new Intent(mParent.getActivity(), GifImageShowActivity.class);
										intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyLineData.mImageLocalPath);
										intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryLineFragment.class.getSimpleName());
										intent.putExtra(JeeOPlusConstants.INTENT_STORYLINE_TIME, storyLineData.mTime);
										mParent.startActivity(intent);
									}
									break;
							}
							break;
					}
				}
		}
	}

	/**
	 * Long press on any data row opens the option menu; the header at position 0 is excluded, and
	 * the event is always consumed so no plain click follows.
	 */
	@Override
	public boolean onLongClick(View view) {

		RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder)view.getTag();
		int adapterPosition = viewHolder.getAdapterPosition();
		if(adapterPosition > 0) {
			StoryLineData storyLineData = (StoryLineData) getItem(adapterPosition);
			if (storyLineData != null) {
				mMenuOptionDataId = adapterPosition-1;
				showBottomSheetDialog();
			}
		}
		return true;
	}

	/**
	 * Drops image drawables from recycled image and content rows so recycled holders do not keep
	 * bitmaps; for video rows the fragment is also told, so it can release playback.
	 */
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {

		// A holder with no adapter position (for example, one already removed) is skipped.
		if(viewHolder.getAdapterPosition() >= 0){
			if (viewHolder instanceof ImageViewHolder || viewHolder instanceof ContentViewHolder) {
				releaseImage(viewHolder.itemView, R.id.image_id);
				releaseImage(viewHolder.itemView, R.id.gif_id);
			}else if(viewHolder instanceof VideoViewHolder){
				releaseImage(viewHolder.itemView, R.id.image_id);
				mParent.onViewRecycled();
			}
		}
	}

	/**
	 * Every control gets the holder as tag, which onClick and onLongClick need; with listeners
	 * disabled the view is only made non-clickable.
	 */
	private void setProperties(View viewCtl, RecyclerView.ViewHolder viewHolder, boolean enableListener) {

		if(enableListener) {
			viewCtl.setOnClickListener(this);
			viewCtl.setOnLongClickListener(this);
		}else{
			viewCtl.setClickable(false);
		}
		viewCtl.setTag(viewHolder);
	}

	/**
	 * Replaces the whole window: the list and bounds are cleared, new bounds are computed around
	 * listPosition, and the database fills mDataList for those inclusive ids.
	 */
	private void fetchMessageData(int listPosition){

		mDataList.clear();
		mStoryLineDataBound.clear();
		mStoryLineDataBound.setDataBoundToFetchData(listPosition);
		PubSubStoryLine.getInstance().getPubSubStoryLineDB().getData(mDataList, mStoryLineDataBound.mStartId, mStoryLineDataBound.mEndId);
	}

	void enableNewItemAnimation(boolean enable){

		mIsNewItemAnimationEnabled = enable;
	}

	/**
	 * Reloads the total count first so getItemCount is correct, then loads the window starting at
	 * the first row before redrawing.
	 */
	void refresh(){

		setDataCount(PubSubStoryLine.getInstance().getPubSubStoryLineDB().getMessageCount());
		fetchMessageData(0);
		notifyDataSetChanged();
	}

	/**
	 * Reloads the window from the first row; it does not notify the RecyclerView.
	 */
	void add(StoryLineData data){

		fetchMessageData(0);
	}

	/**
	 * The argument is compared with the window bounds, so it is a list index like
	 * mMenuOptionDataId.
	 */
	private void remove(int listIndex){

		// Out-of-window indexes do nothing, since the row is not loaded. Example: window 20..39
		// and list index 24 gives offset 4 into mDataList.
		if(mDataList.isEmpty() || listIndex < mStoryLineDataBound.mStartId || listIndex > mStoryLineDataBound.mEndId){
			return;
		}
		// The row is deleted from the database and from the window, then the count and upper bound
		// are lowered by one so the next rows shift up without a reload.
		int listPosition = listIndex - mStoryLineDataBound.mStartId;
		PubSubStoryLine.getInstance().getPubSubStoryLineDB().delete(mDataList.get(listPosition));
		mDataList.remove(listPosition);
		--mStoryLineDataBound.mCount;
		--mStoryLineDataBound.mEndId;
		notifyDataSetChanged();
	}

	/**
	 * Empties the window; the next getItem will reload it.
	 */
	void clear(){

		mDataList.clear();
		mStoryLineDataBound.clear();
	}

	/**
	 * Converts an adapter position to a row, loading a new window from the database when the list
	 * index is outside the current one. Example: window 20..39 and adapter position 25 gives list
	 * index 24, offset 4. Returns null when the index still is not covered after loading.
	 */
	Object getItem(int adapterPosition){

		Object item = null;
		// position 0 is the info header, so data starts at adapter position 1
		int listPosition = adapterPosition - 1;
		if(mDataList.isEmpty() || listPosition < mStoryLineDataBound.mStartId || listPosition > mStoryLineDataBound.mEndId){
			fetchMessageData(listPosition);
		}
		// The size check covers a window whose bounds extend past the rows the database returned.
		if(!mDataList.isEmpty() && listPosition >= mStoryLineDataBound.mStartId && listPosition <= mStoryLineDataBound.mEndId){
			listPosition -= mStoryLineDataBound.mStartId;
			if(listPosition < mDataList.size()){
				item = mDataList.get(listPosition);
			}
		}
		return item;
	}

	/**
	 * Sets the total row count that getItemCount reports.
	 */
	void setDataCount(int dataCount){
		mStoryLineDataBound.setCount(dataCount);
	}

	int getStartId(){

		return mStoryLineDataBound.mStartId;
	}

	int getEndId(){

		return mStoryLineDataBound.mEndId;
	}

	/**
	 * Finds the loaded row with the given time and reloads the window around its list index, which
	 * is returned. If no loaded row matches, the window is reloaded from index 0 and 0 is
	 * returned.
	 */
	int updateUIData(long storyLineTime){

		int adapterPosition = 0;
		for(int i = 0; i < mDataList.size(); ++i){
			StoryLineData storylineData = mDataList.get(i);
			if(storylineData.mTime == storyLineTime){
				adapterPosition = mStoryLineDataBound.mStartId + i;
				break;
			}
		}
		fetchMessageData(adapterPosition);
		return adapterPosition;
	}

	/**
	 * Replaces the cached avatar for a user who appears in the loaded window, storing null when
	 * the user has no image so the next bind rebuilds it, and redraws. One match is enough because
	 * the cache key depends only on the user name.
	 */
	void updateProfileData(UserData userInfo) {

		for(StoryLineData data :mDataList){
			if(userInfo.mUserName.equals(data.mUserName)){
				Drawable drawable = userInfo.mDisplayImage == null?null:CoreHelper.getProfileImageControlRounded(mParent.getActivity(), userInfo.mDisplayImage);
				mBitmapCache.put(data.mUserName.hashCode(), drawable);
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Clears the drawable of one child image view, if the layout has it.
	 */
	private void releaseImage(View itemView, int id) {

		ImageView imageView = (ImageView) itemView.findViewById(id);
		if(imageView!= null){
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * The typeface is taken from the first text control styled and reused for every later row.
	 */
	private void setDefaultTypeface(TextView textCtl) {

		if(mDefaultTypeface == null){
			mDefaultTypeface = PubSubStoryLineHelper.getTypefaceByLocale(textCtl);
		}
	}

	/**
	 * Applies the post's stored style ids: background color, text size in pixels and typeface.
	 * Text is black only on the default background (id 0) outside the dark theme and white
	 * otherwise; typeface id 0 means the locale default.
	 */
	private void setTextStyle(TextView textCtl, StoryLineData storyLineData){

		setDefaultTypeface(textCtl);
		textCtl.setBackgroundColor(JeeOPlusApplication.getInstance().getPostTextBackgroundColor(storyLineData.mTextBackgroundColorId));
		if(storyLineData.mTextBackgroundColorId == 0 && !JeeOPlusPreferences.isDarkTheme()) {
			textCtl.setTextColor(Color.BLACK);
		}else{
			textCtl.setTextColor(Color.WHITE);
		}
		textCtl.setTextSize(TypedValue.COMPLEX_UNIT_PX, JeeOPlusApplication.getInstance().getPostTextSize(storyLineData.mTextSizeId));
		textCtl.setTypeface(storyLineData.mTextTypefaceId == 0?mDefaultTypeface:JeeOPlusApplication.getInstance().getPostTextTypeface(storyLineData.mTextTypefaceId));
	}

	/**
	 * Text rows need only the message and its style; the header is already bound.
	 */
	private void bindTextData(TextViewHolder dataViewHolder, StoryLineData storyLineData) {
		dataViewHolder.mMessageCtl.setText(storyLineData.mMessageText);
		setTextStyle(dataViewHolder.mMessageCtl, storyLineData);
	}

	/**
	 * Chooses the body by view type. Stickers use the fixed sticker width; GIFs play from the
	 * local file; still images without a stored thumbnail are decoded in the background; otherwise
	 * a scaled thumbnail is made on the calling thread.
	 */
	private void bindImageData(ImageViewHolder dataViewHolder,final StoryLineData storyLineData, final int listPosition, int viewType) {

		// Cancels a decode still running for this reused holder before anything else is set.
		dataViewHolder.resetImageShowAsyncTask();
		if(viewType == VIEWTYPE_STICKER_GIF){
			dataViewHolder.mImageCtl.setVisibility(View.GONE);
			dataViewHolder.mGifImageCtl.setVisibility(View.VISIBLE);
			CoreHelper.setSize(dataViewHolder.mGifImageCtl, mStickerContentSize, ViewGroup.LayoutParams.WRAP_CONTENT);
			dataViewHolder.mGifImageCtl.setImageDrawable(storyLineData.getStickerGifDrawable());
		}else if(viewType == VIEWTYPE_STICKER_BITMAP){
			CoreHelper.setSize(dataViewHolder.mImageCtl, mStickerContentSize, ViewGroup.LayoutParams.WRAP_CONTENT);
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
			dataViewHolder.mImageCtl.setBitmapData(storyLineData.getStickerBitmap(), false, false);
			dataViewHolder.mImageCtl.invalidate();
		}else if(viewType == VIEWTYPE_GIF){
			dataViewHolder.mImageCtl.setVisibility(View.GONE);
			dataViewHolder.mGifImageCtl.setVisibility(View.VISIBLE);
			CoreHelper.setSize(dataViewHolder.mGifImageCtl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			JeeOPlusHelper.playGif(dataViewHolder.mGifImageCtl, dataViewHolder.mImageCtl, storyLineData.mImageLocalPath);
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storyLineData.mMediaThumbnail == null && listPosition != 0) {
			CoreHelper.setSize(dataViewHolder.mImageCtl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			if(validateMediaFile(storyLineData.mImageLocalPath, false)) {
				BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(storyLineData.mImageLocalPath);
				// A missing file instead shows a warning icon at its own size, with no snackbar
				// because this is a bind, not a tap.
				CoreHelper.setSize(dataViewHolder.mImageCtl, options.outWidth, options.outHeight);
				dataViewHolder.setAsyncTask(storyLineData);
			}else{
				dataViewHolder.mImageCtl.setImageResource(R.drawable.warning_yellow);
				CoreHelper.setSize(dataViewHolder.mImageCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}
		}else{
			// Here a stored thumbnail is scaled, or the local file is decoded, synchronously; if
			// that gives null, the image view keeps whatever visibility it had.
			CoreHelper.setSize(dataViewHolder.mImageCtl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			Bitmap bitmap = storyLineData.mMediaThumbnail != null
					? JeeOPlusHelper.getScaledThumbnail(storyLineData.mMediaThumbnail)
					: JeeOPlusHelper.getScaledThumbnail(storyLineData.mImageLocalPath, storyLineData.mIsAnimatedImage);
			if (bitmap != null) {
				dataViewHolder.mImageCtl.setBitmapData(bitmap, storyLineData.mHasAnimationEffects, false);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}
		}
	}

	/**
	 * Same two paths as still images, but the preview is drawn with the video flags and the launch
	 * icon is shown once a bitmap exists.
	 */
	private void bindVideoData(VideoViewHolder dataViewHolder, final StoryLineData storyLineData, final int listPosition) {

		dataViewHolder.resetImageShowAsyncTask();

		// Video rows also size their preview from the local image file's dimensions, so
		// mImageLocalPath is expected to name the preview image.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storyLineData.mMediaThumbnail == null && listPosition != 0) {
			if(validateMediaFile(storyLineData.mImageLocalPath, false)) {
				BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(storyLineData.mImageLocalPath);
				CoreHelper.setSize(dataViewHolder.mImageCtl, options.outWidth, options.outHeight);
				dataViewHolder.setAsyncTask(storyLineData);
			}else{
				dataViewHolder.mImageCtl.setImageResource(R.drawable.warning_yellow);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}
		}else{
			Bitmap bitmap = storyLineData.mMediaThumbnail != null
					? JeeOPlusHelper.getScaledThumbnail(storyLineData.mMediaThumbnail)
					: JeeOPlusHelper.getScaledThumbnail(storyLineData.mImageLocalPath, storyLineData.mIsAnimatedImage);
			if (bitmap != null) {
				dataViewHolder.mImageCtl.setBitmapData(bitmap, true, true);
				dataViewHolder.mLaunchImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}
		}
	}

	/**
	 * Fills a mixed post: the media area first, then the text and style, which are set in every
	 * branch.
	 */
	private void bindContentData(ContentViewHolder dataViewHolder, StoryLineData storyLineData, final int listPosition, int viewType) {
		dataViewHolder.resetImageShowAsyncTask();
		// GIF content plays inline and hides both the still image and the launch icon.
		if(viewType == VIEWTYPE_GIF_CONTENT){
			dataViewHolder.mImageCtl.setVisibility(View.GONE);
			dataViewHolder.mGifImageCtl.setVisibility(View.VISIBLE);
			dataViewHolder.mLaunchImageCtl.setVisibility(View.GONE);
			JeeOPlusHelper.playGif(dataViewHolder.mGifImageCtl, dataViewHolder.mImageCtl, storyLineData.mImageLocalPath);
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storyLineData.mMediaThumbnail == null && listPosition != 0) {
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			if(validateMediaFile(storyLineData.mImageLocalPath, false)) {
				BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(storyLineData.mImageLocalPath);
				CoreHelper.setSize(dataViewHolder.mImageCtl, options.outWidth, options.outHeight);
				dataViewHolder.setAsyncTask(storyLineData);
			}else{
				dataViewHolder.mImageCtl.setImageResource(R.drawable.warning_yellow);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}
		}else{
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			Bitmap bitmap = storyLineData.mMediaThumbnail != null
					? JeeOPlusHelper.getScaledThumbnail(storyLineData.mMediaThumbnail)
					: JeeOPlusHelper.getScaledThumbnail(storyLineData.mImageLocalPath, storyLineData.mIsAnimatedImage);
			// Precedence for the media area: external video link, then local video, then local
			// image; with no bitmap or no media the whole media area is hidden.
			if (bitmap != null && storyLineData.isExternalVideoStory()) {
				dataViewHolder.mMediaLayoutCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mLaunchImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.setBitmapData(bitmap, true, true);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}else if (bitmap != null && storyLineData.mVideoLocalPath != null && !storyLineData.mVideoLocalPath.isEmpty()) {
				dataViewHolder.mMediaLayoutCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mLaunchImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.setBitmapData(bitmap, true, true);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			} else if (bitmap != null && storyLineData.mImageLocalPath != null && !storyLineData.mImageLocalPath.isEmpty()) {
				dataViewHolder.mMediaLayoutCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mLaunchImageCtl.setVisibility(View.GONE);
				dataViewHolder.mImageCtl.setBitmapData(bitmap, storyLineData.mHasAnimationEffects, false);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}else{
				dataViewHolder.mMediaLayoutCtl.setVisibility(View.GONE);
			}
		}
		dataViewHolder.mMessageCtl.setText(storyLineData.mMessageText);
		setTextStyle(dataViewHolder.mMessageCtl, storyLineData);
	}

	/**
	 * True only when a path is given and the file exists; with showAlert a missing file also shows
	 * the "content not found" snackbar, which tap handlers use and binds do not.
	 */
	private boolean validateMediaFile(String mediaFile, boolean showAlert) {

		boolean isValid = false;
		if (mediaFile != null){
			File file = new File(mediaFile);
			if (file.exists()) {
				isValid = true;
			}
		}
		if(!isValid && showAlert){
			JeeOPlusHelper.showSnackbar(mParent.getActivity(), R.id.coordinator, R.string.error_content_not_found);
		}
		return isValid;
	}

	/**
	 * Decodes a row's thumbnail off the main thread and applies it to the holder that started it;
	 * the same holder-type branches as the bind methods decide which controls become visible.
	 */
	private class ImageShowAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private  StoryLineData mStoryLineData;
		private BaseViewHolder mViewHolder;
		private Bitmap mBitmap;

		public ImageShowAsyncTask(StoryLineData storyLineData, BaseViewHolder viewHolder){

			mStoryLineData = storyLineData;
			mViewHolder = viewHolder;
		}

		@Override
		protected void onPreExecute() {}

		/**
		 * Runs on the thread pool; any exception yields false so onPostExecute leaves the holder
		 * unchanged.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			boolean result;
			try {
				mBitmap = mStoryLineData.mMediaThumbnail != null
						? JeeOPlusHelper.getScaledThumbnail(mStoryLineData.mMediaThumbnail)
						: JeeOPlusHelper.getScaledThumbnail(mStoryLineData.mImageLocalPath, mStoryLineData.mIsAnimatedImage);
				result = true;
			} catch (Exception ex) {
				result = false;
			}
			return result;
		}

		/**
		 * Ignores failures and the case where the fragment is detached or its activity is gone or
		 * finishing, since the views may no longer be shown.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			if (result == null || !result || mParent.isDetached() || mParent.getActivity() == null || mParent.getActivity().isFinishing()) {
				return;
			}
			// Each branch first clears the holder's task reference, then shows the bitmap with a
			// short fade-in or hides the image when the decode returned null.
			if (mViewHolder instanceof ImageViewHolder){
				((ImageViewHolder)mViewHolder).resetImageShowAsyncTask();
				if(mBitmap != null) {
					((ImageViewHolder) mViewHolder).mImageCtl.setBitmapData(mBitmap, mStoryLineData.mHasAnimationEffects, false);
					((ImageViewHolder) mViewHolder).mImageCtl.setVisibility(View.VISIBLE);
					((ImageViewHolder) mViewHolder).mImageCtl.invalidate();
					AnimationHelper.startAnimation(((ImageViewHolder) mViewHolder).mImageCtl, mParent.getActivity(), true, AnimationHelper.FAST_DURATION, R.anim.anim_fade_in, null);
				}else{
					((ImageViewHolder) mViewHolder).mImageCtl.setVisibility(View.GONE);
				}
			}else if (mViewHolder instanceof VideoViewHolder){
				((VideoViewHolder)mViewHolder).resetImageShowAsyncTask();
				if(mBitmap != null) {
					((VideoViewHolder) mViewHolder).mImageCtl.setBitmapData(mBitmap, true, true);
					((VideoViewHolder) mViewHolder).mLaunchImageCtl.setVisibility(View.VISIBLE);
					((VideoViewHolder) mViewHolder).mImageCtl.setVisibility(View.VISIBLE);
					((VideoViewHolder) mViewHolder).mImageCtl.invalidate();
					AnimationHelper.startAnimation(((VideoViewHolder) mViewHolder).mImageCtl, mParent.getActivity(), true, AnimationHelper.FAST_DURATION, R.anim.anim_fade_in, null);
				}else{
					((VideoViewHolder) mViewHolder).mLaunchImageCtl.setVisibility(View.GONE);
					((VideoViewHolder) mViewHolder).mImageCtl.setVisibility(View.GONE);
				}

			}else if (mViewHolder instanceof ContentViewHolder){
				((ContentViewHolder)mViewHolder).resetImageShowAsyncTask();
				if(mBitmap != null) {
					// Same precedence as bindContentData: external video, local video, then local
					// image.
					if(mStoryLineData.isExternalVideoStory()) {
						((ContentViewHolder) mViewHolder).mMediaLayoutCtl.setVisibility(View.VISIBLE);
						((ContentViewHolder) mViewHolder).mLaunchImageCtl.setVisibility(View.VISIBLE);
						((ContentViewHolder) mViewHolder).mImageCtl.setBitmapData(mBitmap, true, true);
						((ContentViewHolder) mViewHolder).mImageCtl.setVisibility(View.VISIBLE);
						((ContentViewHolder) mViewHolder).mImageCtl.invalidate();
					}else if (mStoryLineData.mVideoLocalPath != null && !mStoryLineData.mVideoLocalPath.isEmpty()) {
						((ContentViewHolder) mViewHolder).mMediaLayoutCtl.setVisibility(View.VISIBLE);
						((ContentViewHolder) mViewHolder).mLaunchImageCtl.setVisibility(View.VISIBLE);
						((ContentViewHolder) mViewHolder).mImageCtl.setBitmapData(mBitmap, true, true);
						((ContentViewHolder) mViewHolder).mImageCtl.setVisibility(View.VISIBLE);
						((ContentViewHolder) mViewHolder).mImageCtl.invalidate();
					} else if (mStoryLineData.mImageLocalPath != null && !mStoryLineData.mImageLocalPath.isEmpty()) {
						((ContentViewHolder) mViewHolder).mMediaLayoutCtl.setVisibility(View.VISIBLE);
						((ContentViewHolder) mViewHolder).mLaunchImageCtl.setVisibility(View.GONE);
						((ContentViewHolder) mViewHolder).mImageCtl.setBitmapData(mBitmap, mStoryLineData.mHasAnimationEffects, false);
						((ContentViewHolder) mViewHolder).mImageCtl.setVisibility(View.VISIBLE);
						((ContentViewHolder) mViewHolder).mImageCtl.invalidate();
					}
					AnimationHelper.startAnimation(((ContentViewHolder) mViewHolder).mImageCtl, mParent.getActivity(), true, AnimationHelper.FAST_DURATION, R.anim.anim_fade_in, null);
				}else{
					((ContentViewHolder) mViewHolder).mMediaLayoutCtl.setVisibility(View.GONE);
					((ContentViewHolder) mViewHolder).mLaunchImageCtl.setVisibility(View.GONE);
				}

			}
		}
	}

	/**
	 * Shows every reader of a row in a dialog list; more than four readers get a fixed-height list
	 * so the dialog does not grow without limit. The dialog icon is the current user's profile
	 * image, or a white placeholder tinted with the row author's color.
	 */
	private void showReadUsers(StoryLineData storyLineData) {

		View view = mParent.getActivity().getLayoutInflater().inflate(R.layout.pubsub_storyline_readusers, null);
		ReadUsersAdapter adapter = new ReadUsersAdapter(storyLineData.mReadUserNames);
		ListView listView = (ListView)view.findViewById(R.id.listview_id);
		listView.setAdapter(adapter);
		if(storyLineData.mReadUserNames.size() > 4){
			int listViewHeight = mParent.getResources().getDimensionPixelSize(R.dimen.storyline_readusers_listview_height);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, listViewHeight);
			listView.setLayoutParams(params);
		}
		JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(mParent.getActivity());
		alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
		Drawable drawable = null;
		int imageBackgoundColor = 0;
		int smallPadding = mParent.getResources().getDimensionPixelSize(R.dimen.small_padding_size);
		int verticalMargin = mParent.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
		try {
			// Reading the current user's image may fail; the exception is reported and the
			// placeholder is used.
			if (CurrentUserData.getInstance().isInitialized()) {
				Bitmap bitmap = CurrentUserData.getInstance().getUserData().getProfileImage();
				if (bitmap != null) {
					drawable = CoreHelper.getProfileImageControlRounded(mParent.getActivity(), bitmap, true);
				}
			}
		}catch (Exception ex) {
			CoreApplication.trackException(ex);
		}
		if(drawable == null){
			drawable = JeeOPlusBackCompat.getVectorDrawable(mParent.getResources(), R.drawable.emptyprofileimage_36_white);
			imageBackgoundColor = CoreHelper.getProfileImageColor(storyLineData.mUserName);
		}
		alertDialog.setIcon(drawable, imageBackgoundColor, smallPadding, ImageView.ScaleType.FIT_CENTER);
		alertDialog.setChildView(view, 0, verticalMargin, 0, 0);
		alertDialog.show();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Lists encoded reader entries; each one is decoded into a user name, read time and fallback
	 * display name.
	 */
	private class ReadUsersAdapter extends ArrayAdapter<String> {

		public ReadUsersAdapter(ArrayList<String> data) {
			super(mParent.getActivity(), 0, data);
		}

		/**
		 * Reuses convertView when given. Avatars follow the header's order: cached drawable, user
		 * data image, phone contact picture, then the presence placeholder with padding.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView =  convertView;
			if(convertView == null){
				itemView = mParent.getActivity().getLayoutInflater().inflate(R.layout.pubsub_storyline_readusers_item, null);
			}
			TextView displayNameCtl = (TextView)itemView.findViewById(R.id.displayname_id);
			ImageView imageCtl = (ImageView)itemView.findViewById(R.id.listimage_id);
			TextView messageTimeCtl = (TextView)itemView.findViewById(R.id.message_time_id);
			UserData userData;
			Drawable drawable = null;
			int padding = 0;
			Bitmap profileImage;
			final int readUserImageSize = mParent.getResources().getDimensionPixelSize(R.dimen.profile_image_size_small);

			String readUser = getItem(position);
			String userName = PubSubStoryLineHelper.decodeReadUserName(readUser);
			String messageTime = PubSubStoryLineHelper.decodeReadUserTime(readUser);

			userData = JeeOPlusUserData.getInstance().getCachedUserData(userName);

			String displayName = null;
			if(userData != null && userData.mDisplayName != null && !userData.mDisplayName.isEmpty()){
				displayName = userData.mDisplayName;
			}else{
				displayName = PubSubStoryLineHelper.decodeReadUserDisplayName(readUser);
			}
			// A cache hit keeps padding 0, which also clears placeholder padding left on a reused
			// item view.
			drawable = mBitmapCache.get(userName.hashCode());
			if(drawable == null){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					imageCtl.setClipToOutline(false);
				}
				if(userData != null && userData.mDisplayImage != null){
					drawable = CoreHelper.getProfileImageControlRounded(mParent.getActivity(), userData.mDisplayImage);
					mBitmapCache.put(userName.hashCode(), drawable);
				}else{
					ContactInfo info = JeeOPlusHelper.getPhoneContactInfo(userName);
					profileImage = (info!=null)?info.getDisplayImage():null;
					if(profileImage != null){
						drawable = CoreHelper.getProfileImageControlRounded(mParent.getActivity(), profileImage);
						mBitmapCache.put(userName.hashCode(), drawable);
					}else {
						padding = mSmallPadding;
						RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(userName);
						Presence.Mode presenceMode = Presence.Mode.available;
						if(rosterInfo != null){
							presenceMode = rosterInfo.mPresenceMode;
						}
						drawable = JeeOPlusBackCompat.getVectorDrawable(mParent.getResources(), JeeOPlusHelper.getEmptyProfileResId(presenceMode));
						CoreHelper.setProfileImageControlBackground(userName, imageCtl);
					}
				}
			}
			displayNameCtl.setText(displayName);
			CoreHelper.setSize(imageCtl, readUserImageSize, readUserImageSize);
			messageTimeCtl.setText(messageTime);
			// GIF avatars go through the background helper on Lollipop and later and skip the
			// padding step.
			boolean hasGifImage = userData != null && userData.isDisplayGifImage();
			imageCtl.setScaleType(hasGifImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
			if(hasGifImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CoreHelper.setProfileImageControlGifBackground(imageCtl, drawable);
			}else{
				imageCtl.setImageDrawable(drawable);
				imageCtl.setPadding(padding, padding, padding, padding);
			}
			return itemView;
		}
	}

	/**
	 * Opens the option menu for the row in mMenuOptionDataId; cancelling the sheet leaves that
	 * index as it is.
	 */
	private void showBottomSheetDialog(){

		JeeOPlusBottomSheetDialog bottomSheet = new JeeOPlusBottomSheetDialog(mParent.getActivity());
		bottomSheet.create(mParent.getActivity(), createBottomSheetItems(), new JeeOPlusBottomSheetDialog.OnClickListener() {

			@Override
			public void onBottomSheetItemClick(BottomSheetItem item) {
				onBottomSheetItemSelected(item);
			}

			@Override
			public void onBottomSheetCancel() {
			}
		});
	}

	/**
	 * Builds the menu for the selected row, which must still be inside the loaded window. Example:
	 * mMenuOptionDataId 24 with window start 20 reads mDataList index 4. Copy needs text; share is
	 * hidden for welcome and sticker rows; forward is hidden for welcome rows; delete is always
	 * last and marked unrecommended.
	 */
	private List<BottomSheetItem> createBottomSheetItems() {

		List<BottomSheetItem> items = new ArrayList<>();
		int listPosition = mMenuOptionDataId - mStoryLineDataBound.mStartId;
		StoryLineData storyLineData = mDataList.get(listPosition);
		String textMessage = storyLineData.mMessageText;
		if(textMessage != null && !textMessage.isEmpty()) {
			items.add(new BottomSheetItem(R.drawable.content_copy_grey_24, mParent.getResources().getString(R.string.message_copy), OPTION_COPY, false, BottomSheetAdapter.STATE_DEFAULT));
		}
		if(storyLineData.mSubType != JeeOPlusStoryLine.HeadlineData.SubType.FirstWelcomeMessage_VALUE && storyLineData.mSubType != JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE && storyLineData.mSubType != JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE) {
			items.add(new BottomSheetItem(R.drawable.settings_chat_sharefiles_white_24, mParent.getResources().getString(R.string.title_activity_simpledatareceive), OPTION_SHARE, false, BottomSheetAdapter.STATE_DEFAULT));
		}
		if(storyLineData.mSubType != JeeOPlusStoryLine.HeadlineData.SubType.FirstWelcomeMessage_VALUE) {
			items.add(new BottomSheetItem(R.drawable.forward_24, mParent.getResources().getString(R.string.message_forward), OPTION_FORWARD, false, BottomSheetAdapter.STATE_DEFAULT));
		}
		items.add(new BottomSheetItem(R.drawable.delete_white_24, mParent.getResources().getString(R.string.delete), OPTION_DELETE, false, BottomSheetAdapter.STATE_UNRECOMMENDED));
		return items;
	}

	/**
	 * Runs the chosen option on the selected row. Delete, share and forward need the fragment's
	 * permission; copy does not. Image and GIF rows share or forward only if the local file
	 * exists.
	 */
	private void onBottomSheetItemSelected(BottomSheetItem item) {

		int listPosition = mMenuOptionDataId - mStoryLineDataBound.mStartId;
		StoryLineData storyLineData = mDataList.get(listPosition);
		int viewType = PubSubStoryLineHelper.getItemViewType(storyLineData);
		switch (item.mId){
			case OPTION_DELETE:
				// remove takes the list index itself, not the window offset computed above.
				if(mParent.isPermissionGranted()) {
					remove(mMenuOptionDataId);
				}
				break;
			case OPTION_COPY:
				ClipboardManager clipboard = (ClipboardManager) mParent.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				if(clipboard!=null) {
					ClipData clip = ClipData.newPlainText("text", mDataList.get(listPosition).mMessageText);
					clipboard.setPrimaryClip(clip);
					JeeOPlusHelper.showSnackbar(mParent.getActivity(), R.id.coordinator, R.string.status_copied);
				}
				break;
			case OPTION_SHARE:
				if(mParent.isPermissionGranted()) {
					// A missing file returns here, before the selection is reset below.
					if (viewType != VIEWTYPE_IMAGE && viewType != VIEWTYPE_GIF || validateMediaFile(storyLineData.mImageLocalPath, true)) {
						PubSubStoryLineHelper.shareInterAppContent(mParent.getActivity(), mDataList.get(listPosition));
					}else{
						return;
					}
				}
				break;
			case OPTION_FORWARD:
				if(mParent.isPermissionGranted()) {
					if(viewType != VIEWTYPE_IMAGE && viewType != VIEWTYPE_GIF || validateMediaFile(storyLineData.mImageLocalPath, true)) {
						Intent intent = new Intent(mParent.getActivity(), MessageForwardActivity.class);
						intent.putExtra(JeeOPlusConstants.INTENT_STORYLINE_TIME, mDataList.get(listPosition).mTime);
						mParent.startActivity(intent);
					}else{
						return;
					}
				}
				break;
		}
		// Marks that no row's menu is open.
		mMenuOptionDataId = -2;
	}

	/**
	 * With Google Play services available, the location opens in the in-app map screen with
	 * coordinates and address; otherwise a maps web query of "latitude,longitude" is opened by any
	 * viewer app. If no activity can start, a snackbar reports it.
	 */
	private void showLocationInfo(StoryLineData storyLineData) {

		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mParent.getActivity());
		Intent intent;
		if(statusCode == ConnectionResult.SUCCESS) {
			JeeOPlusAddressData addressData = new JeeOPlusAddressData(storyLineData.mLatitude, storyLineData.mLongitude, storyLineData.mAddress);
			Bundle bundle = new Bundle();
			bundle.putParcelable(JeeOPlusConstants.INTENT_ADDRESS_DATA, addressData);
			intent = new Intent(JeeOPlusApplication.getInstance(), LocationShowActivity.class);
			intent.putExtras(bundle);
		} else {
			String uri = "http://maps.google.com/maps?q=" + storyLineData.mLatitude + "," + storyLineData.mLongitude;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		}
		try {
			mParent.getActivity().startActivity(intent);
		} catch (Exception ex) {
			JeeOPlusHelper.showSnackbar(mParent.getActivity(), R.id.coordinator, R.string.error_startactivity);
		}
	}

	/**
	 * The icon reflects mIsMuteSelected: the mute icon when muted, the mute-off icon otherwise.
	 */
	private void setMuteSelection(ImageView imageViewCtl) {

		imageViewCtl.setImageResource(mIsMuteSelected ? R.drawable.mute_white_24 : R.drawable.muteoff_white_24);
	}
}
