/*
 * Feeds a RecyclerView of story posts from a PubSubStoryDB through a sliding window: mDataList
 * holds only the rows between mStoryDataBound's start and end ids, and getItem reloads that window
 * from the database whenever a requested adapter position falls outside it. Binding picks a holder
 * by a view type derived from each StoryData, fills header, footer and media, and starts one
 * background count request per story timestamp. That request writes its result to the database
 * and, if the row is still loaded and on screen, to its holder. Taps are resolved through the
 * clicked view's tag to a holder and its story, then routed to liking, forwarding, sharing,
 * location, video playback or image and detail screens. A share tap stores its holder so a later
 * updateShareCount() call can credit the share.
 */
package quarivik.jeeoplus.pubsubstory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.LocationShowActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.GifImageShowActivity;
import quarivik.jeeoplus.chat.ImageShowActivity;
import quarivik.jeeoplus.chat.VideoShowActivity;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB.StoryData;
import quarivik.jeeoplus.pubsubstory.data.BaseViewHolder;
import quarivik.jeeoplus.pubsubstory.data.ContentViewHolder;
import quarivik.jeeoplus.pubsubstory.data.EmptyViewHolder;
import quarivik.jeeoplus.pubsubstory.data.ImageViewHolder;
import quarivik.jeeoplus.pubsubstory.data.StoryDataBound;
import quarivik.jeeoplus.pubsubstory.data.TextViewHolder;
import quarivik.jeeoplus.pubsubstory.data.VideoViewHolder;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Holders are built with this adapter as an argument, and onClick and onLongClick expect each
 * clicked view's tag to be its RecyclerView.ViewHolder.
 */
public class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener , View.OnLongClickListener, RecyclerView.RecyclerListener{
	private PubSubStoryActivity mActivity;
	private RecyclerView mRecyclerView;
	private PubSubStoryDB mPubSubStoryDB;
	/**
	 * Loaded window of rows; index 0 corresponds to adapter position mStoryDataBound.mStartId.
	 */
	private ArrayList<PubSubStoryDB.StoryData> mDataList = new ArrayList<PubSubStoryDB.StoryData>();
	/**
	 * mCount is the total row count reported to the RecyclerView, while mStartId and mEndId bound
	 * the loaded window, both treated as inclusive by getItem.
	 */
	private StoryDataBound mStoryDataBound = new StoryDataBound();
	private JeeOPlusBitmapCache mBitmapCache;
	/**
	 * Timestamps whose counts were already requested from the server; nothing in this class
	 * removes entries, so each story is requested at most once per adapter.
	 */
	private ArrayList<Long> mPendingCountsList = new ArrayList<Long>();

	private boolean mIsNewItemAnimationEnabled;
	private String mNodeName;
	/**
	 * Holder whose share button was last tapped; updateShareCount() reads it and then resets it to
	 * null.
	 */
	private RecyclerView.ViewHolder mShareViewHolder;
	/**
	 * Both typefaces start null and are filled on first use from the node's locale, then reused
	 * for every row.
	 */
	private Typeface mDefaultTypeface;
	private Typeface mDefaultTitleTypeface;
	/**
	 * Resolved once in the constructor from the metadata language and passed to every footer.
	 */
	private String mLabelTapForDetails;
	private int mThemePrimaryColor;
	private int mBackgroundColor;
	/**
	 * Set only for the dark and light themes; under any other theme it keeps the int default of 0,
	 * as mBackgroundColor does outside the dark theme.
	 */
	private int mActionControlColorFilter;
	private int mActionControlColorFilterDisabled;
	private int mStickerContentSize;

	/**
	 * Codes returned by PubSubStoryHelper.getItemViewType; INVALID and any code not handled in
	 * onCreateViewHolder get an EmptyViewHolder and are never bound.
	 */
	public final static int VIEWTYPE_INVALID       = 0;
	public final static int VIEWTYPE_TEXT          = 1;
	public final static int VIEWTYPE_IMAGE         = 2;
	public final static int VIEWTYPE_VIDEO         = 3;
	public final static int VIEWTYPE_CONTENT       = 4;
	public final static int VIEWTYPE_GIF           = 5;
	public final static int VIEWTYPE_GIF_CONTENT   = 6;
	public final static int VIEWTYPE_STICKER_BITMAP= 7;
	public final static int VIEWTYPE_STICKER_GIF   = 8;

	/**
	 * Fetches the like and share counts of one story on a background thread, stores them in the
	 * database, then patches the matching loaded row and its visible holder on the UI thread.
	 */
	private class CountsAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private long mTime;
		/**
		 * Like state captured at bind time; it is written back alongside the fetched like count,
		 * both to the database and to the row.
		 */
		private byte mCountState;
		private int mLikeCount;
		private int mShareCount;

		public CountsAsyncTask(long time, byte countState) {
			mTime = time;
			mCountState = countState;
		}

		protected void onPreExecute() {
		}

		protected Boolean doInBackground(final Void ... args) {
			try {
				// Any exception from the request, the JSON parsing or Integer.parseInt lands in
				// the catch and yields false.
				String response = PubSubStoryHelper.getServerCountResponse(mNodeName, mTime);
				JSONObject jo = new JSONObject(response);
				mLikeCount = Integer.parseInt(JeeOPlusHelper.getJSONString(jo, "likecount"));
				// The like count is stored before the share count is parsed, so a bad share field
				// leaves the new like count in the database while the task still reports failure
				// and skips the UI update.
				mPubSubStoryDB.updateLikeCount(mTime, mCountState, mLikeCount);
				mShareCount = Integer.parseInt(JeeOPlusHelper.getJSONString(jo, "sharecount"));
				mPubSubStoryDB.updateShareCount(mTime, mShareCount);
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		protected void onPostExecute(final Boolean status) {
			// A failed fetch leaves the list and holder untouched.
			if (!status) {
				return;
			}

			// The activity may have been torn down while the request ran, so no view is touched
			// then.
			if (mActivity.isUIDestroyed() || mActivity.isFinishing()) {
				return;
			}

			// Only the loaded window is searched by timestamp; the adapter position is the window
			// start plus the index, e.g. start 40 and index 3 give position 43. If the window
			// moved since binding, the story is not found and only the database holds the new
			// counts.
			for (int loop = 0; loop < mDataList.size(); loop++) {
				PubSubStoryDB.StoryData storyData = mDataList.get(loop);
				if (storyData.mTime == mTime) {
					int position = mStoryDataBound.mStartId + loop;
					RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(position);
					// A null holder means the row is off screen; the in-memory row then keeps its
					// old counts until the window is reloaded.
					if (viewHolder != null) {
						storyData.mCountState = mCountState;
						storyData.mLikeCount = mLikeCount;
						storyData.mShareCount = mShareCount;
						((BaseViewHolder)viewHolder).updateCounts(storyData);
					}

					break;
				}
			}
		}
	}

	/**
	 * Reads theme colors, the sticker size and the localized footer label once;
	 * pubSubStoryDB.getMetadata() must be non-null here because its language is read.
	 */
	public StoryAdapter(PubSubStoryActivity activity, RecyclerView recyclerView, JeeOPlusBitmapCache bitmapCache,
				PubSubStoryDB pubSubStoryDB, String name) {
		mActivity = activity;
		mRecyclerView = recyclerView;
		mBitmapCache = bitmapCache;
		mPubSubStoryDB = pubSubStoryDB;
		mNodeName = name;
		// obtainStyledAttribute turns the theme's colorPrimary attribute into a color resource id
		// that getColor then resolves.
		mThemePrimaryColor = mActivity.getResources().
				getColor(JeeOPlusHelper.obtainStyledAttribute(mActivity, R.attr.colorPrimary));
		if (JeeOPlusPreferences.isDarkTheme()) {
			mBackgroundColor = mActivity.getResources().getColor(R.color.color_black2);
			mActionControlColorFilter = mActivity.getResources().getColor(R.color.color_white);
		} else if (JeeOPlusPreferences.isLightTheme()) {
			mActionControlColorFilter = mActivity.getResources().getColor(R.color.color_lightgrey);
		}

		mActionControlColorFilterDisabled = mActivity.getResources().getColor(R.color.color_lightgrey2);
		mStickerContentSize =
				mActivity.getResources().getDimensionPixelSize(R.dimen.chat_bubble_sticker_image_size);
		mLabelTapForDetails = JeeOPlusLocaleHelper.getLocaleTapForDetailsString(mPubSubStoryDB.
				getMetadata().mLanguage).toString();
	}

	/**
	 * Image and GIF rows share ImageViewHolder, stickers use the same layout and holder with the
	 * final flag set to true, and content and GIF content share ContentViewHolder.
	 */
	@Override
	public RecyclerView.ViewHolder
	onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = (LayoutInflater)parent.getContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RecyclerView.ViewHolder dataViewHolder;
		View itemLayoutView;
		if (viewType == VIEWTYPE_TEXT) {
			// Inflating with a null parent means the item root's layout params are not applied;
			// only the fallback row is inflated against the parent with attachToRoot false.
			itemLayoutView = layoutInflater.inflate(R.layout.pubsub_story_text_item, null);
			dataViewHolder = new TextViewHolder(this, itemLayoutView, mBackgroundColor,
					mActionControlColorFilter, mActionControlColorFilterDisabled, false);
		} else if (viewType == VIEWTYPE_IMAGE ||
				viewType == VIEWTYPE_GIF) {
			itemLayoutView = layoutInflater.inflate(R.layout.pubsub_story_image_item, null);
			dataViewHolder = new ImageViewHolder(this, itemLayoutView, mBackgroundColor,
					mActionControlColorFilter, mBitmapCache, mActionControlColorFilterDisabled, false);
		} else if (viewType == VIEWTYPE_STICKER_BITMAP ||
				viewType == VIEWTYPE_STICKER_GIF) {
			itemLayoutView = layoutInflater.inflate(R.layout.pubsub_story_image_item, null);
			dataViewHolder = new ImageViewHolder(this, itemLayoutView, mBackgroundColor,
					mActionControlColorFilter, mBitmapCache, mActionControlColorFilterDisabled, true);
		} else if (viewType == VIEWTYPE_VIDEO) {
			itemLayoutView = layoutInflater.inflate(R.layout.pubsub_story_video_item, null);
			dataViewHolder = new VideoViewHolder(this, itemLayoutView, mBitmapCache,
					mThemePrimaryColor, mBackgroundColor, mActionControlColorFilter,
					mActionControlColorFilterDisabled, false);

		} else if (viewType == VIEWTYPE_CONTENT ||
				viewType == VIEWTYPE_GIF_CONTENT) {
			itemLayoutView = layoutInflater.inflate(R.layout.pubsub_story_content_item, null);
			dataViewHolder = new ContentViewHolder(this, itemLayoutView, mBitmapCache,
					mThemePrimaryColor, mBackgroundColor, mActionControlColorFilter,
					mActionControlColorFilterDisabled, false);
		} else {
			// Fallback for INVALID and any unlisted type.
			itemLayoutView = layoutInflater.inflate(R.layout.text_list_item_small, parent, false);
			dataViewHolder = new EmptyViewHolder(itemLayoutView);
		}

		return dataViewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
				final int position) {
		// Holders that are not BaseViewHolder get nothing bound.
		if (!(viewHolder instanceof BaseViewHolder)) {
			return;
		}

		// getItemViewType calls getItem, which may reload the window, so the getItem call below
		// normally finds the row already loaded.
		int viewType = getItemViewType(position);
		if (viewType == VIEWTYPE_INVALID) {
			return;
		}

		// Null when the position stays outside the window after a reload or lies past the rows the
		// database returned.
		StoryData storyData = (StoryData)getItem(position);
		if (storyData == null) {
			return;
		}

		BaseViewHolder dataViewHolder = (BaseViewHolder)viewHolder;
		// Header and footer are common to every type and are filled before the type-specific
		// content.
		dataViewHolder.setHeaderInfo(storyData, mBitmapCache, mActivity);
		dataViewHolder.setFooterInfo(mPubSubStoryDB.getMetadata(), storyData, mLabelTapForDetails);
		// Each cast relies on onCreateViewHolder having built the matching holder class for that
		// view type.
		switch (viewType) {
			case VIEWTYPE_TEXT:
				bindTextData((TextViewHolder)viewHolder, storyData);
			break;

			case VIEWTYPE_CONTENT:
			case VIEWTYPE_GIF_CONTENT:
				bindContentData((ContentViewHolder)viewHolder, storyData, position, viewType);
			break;

			case VIEWTYPE_IMAGE:
			case VIEWTYPE_GIF:
			case VIEWTYPE_STICKER_BITMAP:
			case VIEWTYPE_STICKER_GIF:
				bindImageData((ImageViewHolder)viewHolder, storyData, position, viewType);
			break;

			case VIEWTYPE_VIDEO:
				bindVideoData((VideoViewHolder)viewHolder, storyData, position);
			break;
		}

		// Check if the like/unlike/share counts need to be updated with server.
		if (!mPendingCountsList.contains(storyData.mTime)) {
			// The timestamp is recorded before the task starts, so rebinding the row while the
			// request runs does not start a second one, and a failed request is not retried.
			mPendingCountsList.add(storyData.mTime);
			CountsAsyncTask countsAsyncTask =
					new CountsAsyncTask(storyData.mTime, storyData.mCountState);
			// Before KitKat execute() is used; from KitKat on, the thread pool executor lets
			// several count requests run at once instead of queuing on AsyncTask's serial default.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				countsAsyncTask.execute();
			} else {
				countsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		// While enabled, the slide-in runs on every bind, including rebinds of rows scrolled back
		// into view.
		if (mIsNewItemAnimationEnabled) {
			AnimationHelper.startAnimation(dataViewHolder.mLayout,
					mActivity, true, AnimationHelper.SLOW_DURATION,
					R.anim.anim_slide_in_bottom_30pct, null);
		}
	}

	/**
	 * Total row count, not the size of the loaded window.
	 */
	@Override
	public int getItemCount() {
		return mStoryDataBound.mCount;
	}

	/**
	 * May reload the window through getItem, and passes null to the helper when the position
	 * cannot be loaded.
	 */
	@Override
	public int getItemViewType(final int position) {
		StoryData storyData = (StoryData)getItem(position);
		return PubSubStoryHelper.getItemViewType(storyData);
	}

	/**
	 * Order of the checks matters: an advertisement row with a URL opens that URL for a tap on any
	 * of its views, including the like and share buttons.
	 */
	public void onClick(final View view) {
		if (view.getTag() == null) {
			return;
		}

		RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder)view.getTag();
		// Without a current position this is RecyclerView.NO_POSITION; the click then does nothing
		// if getItem returns null for it.
		final int position = viewHolder.getAdapterPosition();
		StoryData storyData = (StoryData)getItem(position);
		int viewType = getItemViewType(position);
		if (storyData != null) {
			if (storyData.mType == JeeOPlusStory.HeadlineData.Type.Advertisement_VALUE &&
					storyData.mUrlOrDetailData != null && !storyData.mUrlOrDetailData.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(storyData.mUrlOrDetailData));
				mActivity.startActivity(intent);
			} else if (view.getId() ==  R.id.like_image_id) {
				// Toggles the like and moves the local count by one, e.g. a liked row with 5
				// becomes unliked with 4; the new count is then stored, "likecount" or
				// "unlikecount" is sent to the server, and the holder is refreshed.
				if (storyData.isLikeSet()) {
					storyData.setLikeState(false);
					storyData.mLikeCount--;
				} else  {
					storyData.setLikeState(true);
					storyData.mLikeCount++;
				}

				// The database is reached through PubSubStory.get(mNodeName), not through
				// mPubSubStoryDB.
				PubSubStory pubSubStory = PubSubStory.get(mNodeName);
				pubSubStory.getPubSubStoryDB().
						updateLikeCount(storyData.mTime, storyData.mCountState, storyData.mLikeCount);
				PubSubStoryHelper.updateServerCount(mNodeName, storyData.mTime,
						storyData.isLikeSet()
						? "likecount" :
								"unlikecount");
				((BaseViewHolder)viewHolder).updateCounts(storyData);
			} else if (view.getId() ==  R.id.forward_image_id) {
				// Image and GIF posts need their local file before forwarding; if it is missing,
				// validateMediaFile shows a not-found snackbar.
				if ((viewType == VIEWTYPE_IMAGE || viewType == VIEWTYPE_GIF) &&
						!validateMediaFile(storyData.mImageLocalPath, true)) {
					return;
				}

				PubSubStoryHelper.forwardContent(mActivity, mNodeName, position);
			} else if (view.getId() ==  R.id.share_image_id) {
				String shareText = null;
				// Stickers are never shared, and image and GIF posts need their local file.
				if ((viewType == VIEWTYPE_IMAGE || viewType == VIEWTYPE_GIF) &&
						!validateMediaFile(storyData.mImageLocalPath, true)) {
					return;
				} else if (storyData.mSubType == JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE ||
						storyData.mSubType == JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE) {
					return;
				}

				// Kept so that a later updateShareCount() call credits the share to this row.
				mShareViewHolder = viewHolder;
				// Content and text rows share mUrlOrDetailData when present, otherwise the message
				// text; every other type passes null text to the helper.
				if (viewHolder instanceof ContentViewHolder) {
					if (storyData.mUrlOrDetailData != null && !storyData.mUrlOrDetailData.isEmpty()) {
						shareText = storyData.mUrlOrDetailData;
					} else {
						shareText = storyData.mMessageText;
					}

					PubSubStoryHelper.shareInterAppContent(mActivity, storyData, shareText);
				} else if (viewHolder instanceof TextViewHolder) {
					if (storyData.mUrlOrDetailData != null && !storyData.mUrlOrDetailData.isEmpty()) {
						shareText = storyData.mUrlOrDetailData;
					} else {
						shareText = storyData.mMessageText;
					}

					PubSubStoryHelper.shareInterAppContent(mActivity, storyData, shareText);
				} else {
					PubSubStoryHelper.shareInterAppContent(mActivity, storyData, shareText);
				}
			} else if (view.getId() ==  R.id.post_status_image_id) {
				String message;
				// Explains the status icon: a post rejected by the guidelines or not yet sent gets
				// a localized snackbar; other statuses do nothing.
				if (storyData.mMessageStatus == PubSubStoryDB.IS_NOT_ACCEPTABLE) {
					message = JeeOPlusLocaleHelper.getLocalePostGuidelinesError(mPubSubStoryDB.
							getMetadata().mLanguage).toString();
					JeeOPlusHelper.showSnackbar(mActivity, R.id.pubsub_jeeoplusteam_layout_id, message);
				} else if (storyData.mMessageStatus == PubSubStoryDB.IS_NOTSENT) {
					message = JeeOPlusLocaleHelper.getLocaleNoNetworkString(mPubSubStoryDB.
							getMetadata().mLanguage).toString();
					JeeOPlusHelper.showSnackbar(mActivity, R.id.pubsub_jeeoplusteam_layout_id, message);
				}
			} else if (view.getId() == R.id.location_icon_id) {
				showLocationInfo(storyData);
			} else if (storyData.mSubType == JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE ||
					storyData.mSubType == JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE) {
				// Shared news and score posts do not react to other clicks.
			} else {
				// A local video path is preferred over the remote URL; isLocalVideo marks which
				// one was taken so the file-existence checks apply only to local paths.
				String videoUrl = null;
				boolean isLocalVideo = false;
				if (storyData.mVideoLocalPath != null && !storyData.mVideoLocalPath.isEmpty()) {
					videoUrl = storyData.mVideoLocalPath;
					isLocalVideo = true;
				} else if (storyData.mVideoUrl != null && !storyData.mVideoUrl.isEmpty()) {
					videoUrl = storyData.mVideoUrl;
				}

				// Everything below, videos and images alike, requires the activity's permission
				// and returns silently without it.
				if (!mActivity.isPermissionGranted()) {
					return;
				}

				if (videoUrl != null) {
					// Tapping the image of a video that is not mp4 hands its URI to an external
					// viewer, e.g. "clip.webm" has extension "webm" and opens externally, while
					// "clip.MP4" matches because the comparison ignores case and plays inline.
					if (view.getId() == R.id.image_id &&
							!"mp4".equalsIgnoreCase(FilenameUtils.getExtension(videoUrl))) {
						// A startActivity failure, e.g. no app can handle the URI, is ignored.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
							mActivity.startActivity(intent);
						} catch (Exception e) {
							// ignore.
						}

						return;
					}
					if (viewHolder instanceof ContentViewHolder) {
						ContentViewHolder dataViewHolder = (ContentViewHolder)viewHolder;
						// Image tap plays inline into the holder's image, video and progress
						// views; video or progress tap toggles playback; launch opens
						// VideoShowActivity for an existing local file, otherwise an external
						// viewer. Any other id leaves the switch and falls through to the image
						// handling below.
						switch (view.getId()) {
							case R.id.image_id:
								if (isLocalVideo && !validateMediaFile(videoUrl, true)) {
									return;
								}
								mActivity.onPlayVideo(videoUrl, dataViewHolder.mImageCtl,
										dataViewHolder.mVideoCtl, dataViewHolder.mVideoProgressCtl);
							return;
							case R.id.video_id:
							case R.id.video_progress_id:
								mActivity.onToggleVideo(videoUrl);
							return;
							case R.id.launch_image_id:
								if (isLocalVideo && validateMediaFile(storyData.mVideoLocalPath, true)) {
									Intent intent = new Intent(view.getContext(), VideoShowActivity.class);
									intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyData.mVideoLocalPath);
									mActivity.startActivity(intent);
									return;
								}
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
									mActivity.startActivity(intent);
								} catch (Exception e) {
									// ignore.
								}
							return;
						}
					} else if (viewHolder instanceof VideoViewHolder) {
						VideoViewHolder videoViewHolder = (VideoViewHolder)viewHolder;
						// Same routing as for content holders, using the video holder's views.
						switch (view.getId()) {
							case R.id.image_id:
								if (isLocalVideo && !validateMediaFile(videoUrl, true)) {
									return;
								}
								mActivity.onPlayVideo(videoUrl, videoViewHolder.mImageCtl,
										videoViewHolder.mVideoCtl, videoViewHolder.mVideoProgressCtl);
							return;
							case R.id.video_id:
							case R.id.video_progress_id:
								mActivity.onToggleVideo(videoUrl);
							return;
							case R.id.launch_image_id:
								if (isLocalVideo && validateMediaFile(storyData.mVideoLocalPath, true)) {
									Intent intent = new Intent(view.getContext(), VideoShowActivity.class);
									intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyData.mVideoLocalPath);
									mActivity.startActivity(intent);
									return;
								}
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
									mActivity.startActivity(intent);
								} catch (Exception e) {
									// ignore.
								}
							return;
						}
					}
				}

				// Image tap on an image row opens the source URL in a viewer when there is one,
				// otherwise ImageShowActivity with the file, its animated flag, the source screen,
				// position and node name; it returns whether or not the file exists.
				if (viewType == VIEWTYPE_IMAGE && view.getId() == R.id.image_id) {
					if (validateMediaFile(storyData.mImageLocalPath, true)) {
						if (storyData.mSourceUrl != null &&
								!storyData.mSourceUrl.isEmpty()) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(storyData.mSourceUrl));
							mActivity.startActivity(intent);
						} else {
							Intent intent = new Intent(mActivity, ImageShowActivity.class);
							intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyData.mImageLocalPath);
							intent.putExtra(JeeOPlusConstants.INTENT_IS_ANIMATED_FILE, storyData.mIsAnimatedImage);
							intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryActivity.class.getSimpleName());
							intent.putExtra(JeeOPlusConstants.INTENT_MESSAGE_POS, position);
							intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, mNodeName);
							mActivity.startActivity(intent);
						}
					}

					return;
				} else if (viewType == VIEWTYPE_GIF) {
					// The file check runs for any tap on a GIF row that reaches here, so a missing
					// file shows the snackbar even when the tap was not on the GIF view.
					if (!validateMediaFile(storyData.mImageLocalPath, true)) {
						return;
					}
					if (view.getId() == R.id.gif_id) {
						if (storyData.mSourceUrl != null &&
								!storyData.mSourceUrl.isEmpty()) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(storyData.mSourceUrl));
							mActivity.startActivity(intent);
						} else {
							Intent intent = new Intent(mActivity, GifImageShowActivity.class);
							intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyData.mImageLocalPath);
							intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryActivity.class.getSimpleName());
							intent.putExtra(JeeOPlusConstants.INTENT_MESSAGE_POS, position);
							intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, mNodeName);
							mActivity.startActivity(intent);
						}
					}
				} else if (viewType == VIEWTYPE_CONTENT && view.getId() == R.id.image_id) {
					if (!validateMediaFile(storyData.mImageLocalPath, true)) {
						return;
					}

					Intent intent = new Intent(mActivity, ImageShowActivity.class);
					intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyData.mImageLocalPath);
					intent.putExtra(JeeOPlusConstants.INTENT_IS_ANIMATED_FILE, storyData.mIsAnimatedImage);
					intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryActivity.class.getSimpleName());
					intent.putExtra(JeeOPlusConstants.INTENT_MESSAGE_POS, position);
					intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, mNodeName);
					mActivity.startActivity(intent);
				} else if (viewType == VIEWTYPE_GIF_CONTENT) {
					if (!validateMediaFile(storyData.mImageLocalPath, true)) {
						return;
					}
					if (view.getId() == R.id.gif_id) {
						Intent intent = new Intent(mActivity, GifImageShowActivity.class);
						intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, storyData.mImageLocalPath);
						intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryActivity.class.getSimpleName());
						intent.putExtra(JeeOPlusConstants.INTENT_MESSAGE_POS, position);
						intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, mNodeName);
						mActivity.startActivity(intent);
					}
				} else if (storyData.mSourceUrl != null &&
						!storyData.mSourceUrl.isEmpty() &&
						(view.getId() == R.id.source_image_id ||
								view.getId() == R.id.source_text_id)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(storyData.mSourceUrl));
					mActivity.startActivity(intent);
				}  else if (mPubSubStoryDB.getMetadata() != null &&
						mPubSubStoryDB.getMetadata().mHasDetailData &&
						storyData.mUrlOrDetailData != null && !storyData.mUrlOrDetailData.isEmpty()) {
					Intent intent = new Intent(mActivity, PubSubStoryDetailActivity.class);
					intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, mNodeName);
					intent.putExtra(JeeOPlusConstants.INTENT_POSITION, viewHolder.getAdapterPosition());
					mActivity.startActivityForResult(intent, JeeOPlusConstants.RESULT_STORY_DETAIL_ACTIVITY);
				}
			}
		}
	}

	/**
	 * Credits one share to the row whose share button was last tapped: increments its count,
	 * refreshes the holder, stores the count and posts "sharecount" to the server. The stored
	 * holder is cleared even when it no longer has a position, so a second call without a new tap
	 * does nothing.
	 */
	void updateShareCount() {
		if (mShareViewHolder != null) {
			int position = mShareViewHolder.getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				PubSubStoryDB.StoryData storyData = (PubSubStoryDB.StoryData) getItem(position);
				if (storyData != null) {
					storyData.mShareCount++;
					((BaseViewHolder)mShareViewHolder).updateCounts(storyData);
					PubSubStory pubSubStory = PubSubStory.get(mNodeName);
					pubSubStory.getPubSubStoryDB().updateShareCount(storyData.mTime, storyData.mShareCount);
					PubSubStoryHelper.updateServerCount(mNodeName, storyData.mTime,
							"sharecount");
				}
			}

			mShareViewHolder = null;
		}
	}

	/**
	 * Overwrites share counts for loaded rows keyed by timestamp; rows outside the window are not
	 * touched, and every visible row is rebound.
	 */
	void updateShareCount(HashMap<Long, Integer> updatedShareCountList) {
		for (StoryData storyData : mDataList) {
			if (updatedShareCountList.containsKey(storyData.mTime)) {
				storyData.mShareCount = updatedShareCountList.get(storyData.mTime);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Opens the bottom sheet for the row's position and story type and consumes the long click
	 * only when the story was found.
	 */
	@Override
	public boolean onLongClick(final View view) {
		boolean status = false;
		RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder)view.getTag();
		int position = viewHolder.getAdapterPosition();
		StoryData storyData = (StoryData)getItem(position);
		if (storyData != null) {
			mActivity.showBottomSheetDialog(position, PubSubStoryActivity.REQUEST_FROM_ADAPTER,
					storyData.mType);
			status = true;
		}

		return status;
	}

	void enableNewItemAnimation(final boolean shouldSet) {
		mIsNewItemAnimationEnabled = shouldSet;
	}

	/**
	 * The count is set first so the window computed by fetchMessageData uses the new total; the
	 * window is then reloaded from position 0 and every row rebound.
	 */
	void refresh(final int dataCount) {
		setDataCount(dataCount);
		fetchMessageData(0);
		notifyDataSetChanged();
	}

	/**
	 * Reloads the window around position 0; no notify call is made here.
	 */
	void add(final StoryData storyData) {
		fetchMessageData(0);
	}

	/**
	 * Converts an adapter position to a window index, e.g. window 40..59 and position 45 give
	 * index 5; the total and window end both shrink by one. Positions outside the window are
	 * ignored, and no notify call is made.
	 */
	void remove(int position) {
		if (mDataList.isEmpty() ||
				position < mStoryDataBound.mStartId ||
				mStoryDataBound.mEndId < position) {
			return;
		}

		position = position - mStoryDataBound.mStartId;
		mDataList.remove(position);
		mStoryDataBound.mCount--;
		mStoryDataBound.mEndId--;
	}

	/**
	 * Empties the window and sets the total to 0; mPendingCountsList is kept.
	 */
	void clear() {
		mDataList.clear();
		mStoryDataBound.clear();
		mStoryDataBound.setCount(0);
	}

	/**
	 * Reloads the window around the position when it is outside, then checks again; e.g. with
	 * window 0..19, asking for 25 reloads a window holding 25 if the database has it, otherwise
	 * null is returned.
	 */
	Object getItem(int position) {
		if (mDataList.isEmpty() ||
				position < mStoryDataBound.mStartId ||
				mStoryDataBound.mEndId < position) {
			fetchMessageData(position);
		}

		if (mDataList.isEmpty() ||
				position < mStoryDataBound.mStartId ||
				mStoryDataBound.mEndId < position) {
			return null;
		}

		int dataListPos = position - mStoryDataBound.mStartId;
		// The database may return fewer rows than the bounds span, so an index inside the bounds
		// can still be past the list end.
		if (dataListPos < mDataList.size()) {
			return mDataList.get(dataListPos);
		}

		return null;
	}

	/**
	 * The list and bounds are cleared before the query, so a query that returns nothing leaves an
	 * empty window.
	 */
	private void
	fetchMessageData(final int position) {
		mDataList.clear();
		mStoryDataBound.clear();
		mStoryDataBound.setDataBoundToFetchData(position);
		mPubSubStoryDB.getData(mDataList, mStoryDataBound.mStartId,
				mStoryDataBound.mEndId);
	}

	void setDataCount(final int count) {
		mStoryDataBound.setCount(count);
	}

	/**
	 * Finds the timestamp in the loaded window and reloads the window around its adapter position;
	 * when it is not found, the window is reloaded around position 0. Returns the position used.
	 */
	int updateUIData(long timeStamp) {
		int position = 0;
		for (int loop = 0; loop < mDataList.size(); loop++) {
			StoryData storyData = mDataList.get(loop);
			if (storyData.mTime == timeStamp) {
				position = mStoryDataBound.mStartId + loop;
				break;
			}
		}

		fetchMessageData(position);
		return position;
	}

	/**
	 * Clears the holder's image drawables so their bitmaps are released, and for video rows also
	 * tells the activity; holders without an adapter position are left as they are.
	 */
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
		if (viewHolder.getAdapterPosition() >= 0) {
			if (viewHolder instanceof ImageViewHolder ||
					viewHolder instanceof ContentViewHolder) {
				releaseImage(viewHolder.itemView, R.id.image_id);
				releaseImage(viewHolder.itemView, R.id.gif_id);
			} else if (viewHolder instanceof VideoViewHolder) {
				releaseImage(viewHolder.itemView, R.id.image_id);
				mActivity.onViewRecycled();
			}
		}
	}

	private void releaseImage(final View view, final int resourceId) {
		// findViewById returns null when the layout has no view with that id, in which case
		// nothing is cleared.
		ImageView imageCtl = (ImageView)view.findViewById(resourceId);
		if (imageCtl != null) {
			imageCtl.setImageDrawable(null);
		}
	}

	/**
	 * The typeface is looked up only on the first call; later TextViews are not used for the
	 * lookup. Title and message typefaces are cached separately.
	 */
	private void setDefaultTitleTypeface(TextView textCtl) {
		if (mDefaultTitleTypeface == null) {
			mDefaultTitleTypeface = PubSubStoryHelper.getTypefaceByLocale(mNodeName, textCtl);
		}
	}

	private void setDefaultTypeface(TextView textCtl) {
		if (mDefaultTypeface == null) {
			mDefaultTypeface = PubSubStoryHelper.getTypefaceByLocale(mNodeName, textCtl);
		}
	}

	private void bindTextData(final TextViewHolder dataViewHolder,
				final PubSubStoryDB.StoryData storyData) {
		dataViewHolder.mMessageCtl.setText(storyData.mMessageText);
		setDefaultTypeface(dataViewHolder.mMessageCtl);
		PubSubStoryHelper.setTextStyle(dataViewHolder.mMessageCtl,
				storyData, mDefaultTypeface);
	}

	/**
	 * Stickers get the fixed sticker width, GIFs play from the local file, and other images either
	 * load asynchronously or decode a scaled thumbnail in place.
	 */
	private void bindImageData(final ImageViewHolder dataViewHolder,
				final PubSubStoryDB.StoryData storyData, final int position, final int viewType) {
		if (viewType == VIEWTYPE_STICKER_GIF) {
			dataViewHolder.mImageCtl.setVisibility(View.GONE);
			dataViewHolder.mGifImageCtl.setVisibility(View.VISIBLE);
			CoreHelper.setSize(dataViewHolder.mGifImageCtl, mStickerContentSize, ViewGroup.LayoutParams.WRAP_CONTENT);
			dataViewHolder.mGifImageCtl.setImageDrawable(storyData.getStickerGifDrawable());
		} else if (viewType == VIEWTYPE_STICKER_BITMAP) {
			CoreHelper.setSize(dataViewHolder.mImageCtl, mStickerContentSize, ViewGroup.LayoutParams.WRAP_CONTENT);
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
			dataViewHolder.mImageCtl.setBitmapData(storyData.getStickerBitmap(), false, false);
			dataViewHolder.mImageCtl.invalidate();
		} else if (viewType == VIEWTYPE_GIF) {
			dataViewHolder.mImageCtl.setVisibility(View.GONE);
			dataViewHolder.mGifImageCtl.setVisibility(View.VISIBLE);
			CoreHelper.setSize(dataViewHolder.mGifImageCtl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			JeeOPlusHelper.playGif(dataViewHolder.mGifImageCtl, dataViewHolder.mImageCtl,
					storyData.mImageLocalPath);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storyData.mMediaThumbnail == null && position != 0) {
			CoreHelper.setSize(dataViewHolder.mImageCtl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			dataViewHolder.resetImageShowAsyncTask();
			if (validateMediaFile(storyData.mImageLocalPath, false)) {
				BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(storyData.mImageLocalPath);
				CoreHelper.setSize(dataViewHolder.mImageCtl, options.outWidth, options.outHeight);
				dataViewHolder.setAsyncTask(mActivity, storyData);
			} else {
				// A missing file shows the warning drawable at wrap-content size.
				dataViewHolder.mImageCtl.setImageResource(R.drawable.warning_yellow);
				CoreHelper.setSize(dataViewHolder.mImageCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}
		} else {
			CoreHelper.setSize(dataViewHolder.mImageCtl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			Bitmap bitmap = null;
			if (storyData.mMediaThumbnail != null) {
				bitmap = JeeOPlusHelper.getScaledThumbnail(
						storyData.mMediaThumbnail);
			} else {
				bitmap = JeeOPlusHelper.getScaledThumbnail(
						storyData.mImageLocalPath, storyData.mIsAnimatedImage);
			}
			// When no thumbnail can be made, the image view's content and visibility are left as
			// they were.
			if (bitmap != null) {
				CoreHelper.setSize(dataViewHolder.mImageCtl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dataViewHolder.mImageCtl.setBitmapData(bitmap,
						storyData.mHasAnimationEffects, false);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}
		}
	}

	/**
	 * Follows the same async or synchronous split as images; with a remote video URL the thumbnail
	 * is drawn with both flags true, and without a thumbnail the launch button is hidden along
	 * with the image.
	 */
	private void bindVideoData(final VideoViewHolder dataViewHolder,
				final PubSubStoryDB.StoryData storyData, final int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storyData.mMediaThumbnail == null && position != 0) {
			dataViewHolder.resetImageShowAsyncTask();
			if (validateMediaFile(storyData.mImageLocalPath, false)) {
				BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(storyData.mImageLocalPath);
				CoreHelper.setSize(dataViewHolder.mImageCtl, options.outWidth, options.outHeight);
				dataViewHolder.setAsyncTask(mActivity, storyData);
			} else {
				dataViewHolder.mImageCtl.setImageResource(R.drawable.warning_yellow);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}
		}  else {
			Bitmap bitmap = null;
			if (storyData.mMediaThumbnail != null) {
				bitmap = JeeOPlusHelper.getScaledThumbnail(
						storyData.mMediaThumbnail);
			} else {
				bitmap = JeeOPlusHelper.getScaledThumbnail(
						storyData.mImageLocalPath, storyData.mIsAnimatedImage);
			}
			if (bitmap != null) {
				if (storyData.mVideoUrl != null &&
						!storyData.mVideoUrl.isEmpty()) {
					dataViewHolder.mImageCtl.setBitmapData(bitmap, true, true);
				} else {
					dataViewHolder.mImageCtl.setBitmapData(bitmap, false, false);
				}

				dataViewHolder.mLaunchImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			} else {
				dataViewHolder.mLaunchImageCtl.setVisibility(View.GONE);
				dataViewHolder.mImageCtl.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills media first, then title and message, and finally sets the launch button from the video
	 * URL alone.
	 */
	private void bindContentData(final ContentViewHolder dataViewHolder,
				final PubSubStoryDB.StoryData storyData, final int position, final int viewType) {
		if (viewType == VIEWTYPE_GIF_CONTENT) {
			dataViewHolder.mImageCtl.setVisibility(View.GONE);
			dataViewHolder.mGifImageCtl.setVisibility(View.VISIBLE);
			JeeOPlusHelper.playGif(dataViewHolder.mGifImageCtl, dataViewHolder.mImageCtl,
					storyData.mImageLocalPath);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storyData.mMediaThumbnail == null && position != 0) {
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			dataViewHolder.resetImageShowAsyncTask();
			if (validateMediaFile(storyData.mImageLocalPath, false)) {
				BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(storyData.mImageLocalPath);
				CoreHelper.setSize(dataViewHolder.mImageCtl, options.outWidth, options.outHeight);
				dataViewHolder.setAsyncTask(mActivity, storyData);
			} else {
				CoreHelper.setSize(dataViewHolder.mImageCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dataViewHolder.mImageCtl.setImageResource(R.drawable.warning_yellow);
				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			}
		} else {
			CoreHelper.setSize(dataViewHolder.mImageCtl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dataViewHolder.mGifImageCtl.setVisibility(View.GONE);
			Bitmap bitmap = null;
			if (storyData.mMediaThumbnail != null) {
				bitmap = JeeOPlusHelper.getScaledThumbnail(
						storyData.mMediaThumbnail);
			} else {
				bitmap = JeeOPlusHelper.getScaledThumbnail(
						storyData.mImageLocalPath, storyData.mIsAnimatedImage);
			}
			if (bitmap != null) {
				// The visibility set here is overridden at the end of this method, so the launch
				// button shows whenever a video URL exists, even without a thumbnail.
				dataViewHolder.mLaunchImageCtl.setVisibility(
						(storyData.mVideoUrl != null &&
								!storyData.mVideoUrl.isEmpty()) ? View.VISIBLE : View.GONE);
				if ((storyData.mVideoUrl != null &&
						!storyData.mVideoUrl.isEmpty()) ||
						storyData.mHasAnimationEffects) {
					dataViewHolder.mImageCtl.setBitmapData(bitmap, true, true);
				} else {
					dataViewHolder.mImageCtl.setBitmapData(bitmap, false, false);
				}

				dataViewHolder.mImageCtl.setVisibility(View.VISIBLE);
				dataViewHolder.mImageCtl.invalidate();
			} else {
				dataViewHolder.mLaunchImageCtl.setVisibility(View.GONE);
				dataViewHolder.mImageCtl.setVisibility(View.GONE);
			}
		}

		if (storyData.mTitle != null) {
			setDefaultTitleTypeface(dataViewHolder.mTitleCtl);
			// With both ids at or below 0 the plain default title typeface is used; otherwise the
			// helper styles the title, e.g. background 3 with typeface 0 keeps the default
			// typeface while a positive typeface id is looked up in the application.
			if (storyData.mTextBackgroundColorId <= 0 &&
					storyData.mTextTypefaceId <= 0) {
				dataViewHolder.mTitleCtl.setTypeface(mDefaultTitleTypeface);
			} else {
				PubSubStoryHelper.setTitleTextStyle(dataViewHolder.mTitleCtl,
						storyData.mTextBackgroundColorId,
						(storyData.mTextTypefaceId == 0) ? mDefaultTitleTypeface :
								JeeOPlusApplication.getInstance().getPostTextTypeface(storyData.mTextTypefaceId));
			}
			dataViewHolder.mTitleCtl.setVisibility(View.VISIBLE);
			dataViewHolder.mTitleCtl.setText(storyData.mTitle);
		} else {
			dataViewHolder.mTitleCtl.setVisibility(View.GONE);
		}

		if (storyData.mMessageText != null) {
			dataViewHolder.mMessageCtl.setVisibility(View.VISIBLE);
            dataViewHolder.mMessageCtl.setText(storyData.mMessageText);
			setDefaultTypeface(dataViewHolder.mMessageCtl);
			PubSubStoryHelper.setTextStyle(dataViewHolder.mMessageCtl,
					storyData, mDefaultTypeface);
		} else {
			dataViewHolder.mMessageCtl.setVisibility(View.GONE);
		}

 		// Final word on the launch button: visible exactly when mVideoUrl is non-null and
 		// non-empty.
 		dataViewHolder.mLaunchImageCtl.setVisibility(
				(storyData.mVideoUrl == null ||
						storyData.mVideoUrl.isEmpty()) ? View.GONE : View.VISIBLE);
	}

	/**
	 * True only for a non-null path naming an existing file; otherwise it returns false and, when
	 * asked, shows the localized not-found snackbar, which needs the node metadata to be non-null.
	 */
	private boolean validateMediaFile(final String filePath, final boolean toastAlert) {
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				return true;
			}
		}

		if (toastAlert) {
			String message = JeeOPlusLocaleHelper.getLocaleContentNotFoundString(mPubSubStoryDB.
					getMetadata().mLanguage).toString();
			JeeOPlusHelper.showSnackbar(mActivity, R.id.pubsub_jeeoplusteam_layout_id, message);
		}

		return false;
	}

	/**
	 * Without a working Play services install, opens a maps web query built from latitude and
	 * longitude; with one, passes the coordinates and address as a parcel to LocationShowActivity.
	 */
	private void showLocationInfo(final StoryData storyData) {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		Intent intent = null;
		if (errorCode != ConnectionResult.SUCCESS) {
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?q=" +
							storyData.mLatitude + "," + storyData.mLongitude));
		} else {
			JeeOPlusAddressData jeeOPlusAddressData =
					new JeeOPlusAddressData(storyData.mLatitude, storyData.mLongitude, storyData.mAddress);
			Bundle bundle = new Bundle();
			bundle.putParcelable(JeeOPlusConstants.INTENT_ADDRESS_DATA, jeeOPlusAddressData);
			intent = new Intent(JeeOPlusApplication.getInstance(), LocationShowActivity.class);
			intent.putExtras(bundle);
		}

		// Failure to start either screen, e.g. no app handles the web query, shows an error
		// snackbar instead.
		try {
			mActivity.startActivity(intent);
		} catch (Exception e) {
			JeeOPlusHelper.showSnackbar(mActivity, R.id.pubsub_jeeoplusteam_layout_id,
					R.string.error_startactivity);
		}
	}
}
