/*
 * Shows one story's full details inside a list adapter. Only the row whose position matches the
 * stored position is filled with the title, body text, media, source and time; every other row
 * comes back inflated, with just the dark-theme background set. getView reloads the story from
 * PubSubStoryHelper and keeps the message, image, gif, video and progress controls in fields, so
 * setTextSize and onClick can act on them later. onClick routes taps by view id: video actions
 * when the story has a video URL, a full-screen viewer for animated images, and the source URL
 * otherwise.
 */
package quarivik.jeeoplus.pubsubstory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ImageShowActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusImageView;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.media.OnVideoPlayListener;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.apache.commons.io.FilenameUtils;

public class StoryDetailAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity mActivity;
    private JeeOPlusBitmapCache mBitmapCache;
	/**
	 * Row count reported by getCount, fixed at construction; it does not depend on how many
	 * stories the helper holds.
	 */
	private int mCount;
    private String mNodeName;
	/**
	 * Story last loaded for mPosition; getItem and onClick both read it, so a tap on any row acts
	 * on this story.
	 */
	private PubSubStoryDB.StoryData mStoryData;
	/**
	 * The only position getView binds; setData changes it.
	 */
	private int mPosition;
    /**
     * Both default typefaces are resolved once per adapter, on the first bound row, and reused
     * after that.
     */
    private Typeface mDefaultTypeface;
    private Typeface mDefaultTitleTypeface;
	/**
	 * Assigned only when the bound row is drawn; setTextSize dereferences it, so calling
	 * setTextSize before that throws NullPointerException.
	 */
	private TextView mMessageTextCtl;
	private float mTextSize;
    /**
     * Public media controls, reassigned on each bind of the selected row.
     */
    public JeeOPlusImageView mImageCtl;
    public GifImageView mGifImageCtl;
    private TextureView mVideoCtl;
    private ProgressBar mVideoProgressCtl;

	public StoryDetailAdapter(Activity activity, JeeOPlusBitmapCache bitmapCache, int count, String nodeName, int position, float textSize) {
		
		mActivity = activity;
        mBitmapCache = bitmapCache;
        mCount = count;
        mNodeName = nodeName;
		mPosition = position;
		mTextSize = textSize;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = LayoutInflater.from(mActivity);

		// Recycles convertView when one is given; a fresh inflate passes a null root, so the
		// layout is not attached to the parent here.
		View itemLayout = convertView == null ? inflater.inflate(R.layout.pubsub_story_detail_item, null) : convertView;
        
		// Applied before the position check, so unbound rows also get the dark background.
		if (JeeOPlusPreferences.isDarkTheme()) {
            int frameLayoutBackgroundColor = mActivity.getResources().getColor(R.color.color_black2);
            View frameLayout = itemLayout.findViewById(R.id.pubsub_framelayout_id);
            frameLayout.setBackgroundColor(frameLayoutBackgroundColor);

        }
		if (mPosition == position) {
			
			// Fetched again on every getView for this position, so stored changes appear on the
			// next redraw.
			mStoryData = PubSubStoryHelper.getData(mNodeName, position);
			
			if (mStoryData == null) {
				
				// A missing story is only reported; the row is returned without binding and
				// mStoryData stays null, which makes onClick ignore taps.
				CoreApplication.trackException(new Exception("story detail position is null"));

			}
			else {
                
                TextView titleTextCtl = (TextView)itemLayout.findViewById(R.id.title_id);
                
                setDefaultTitleTypeface(titleTextCtl);
                
                // An empty or null title collapses the title view through resetSize rather than
                // hiding it.
                if (mStoryData.mTitle == null || mStoryData.mTitle.isEmpty()) {

                    CoreHelper.resetSize(titleTextCtl);
                }
                else {

                    CoreHelper.setSize(titleTextCtl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // A custom style applies when either id is positive, and a typeface id of 0
                    // falls back to the default title typeface; e.g. background id 3 with typeface
                    // id 0 passes mDefaultTitleTypeface to setTitleTextStyle.
                    if (mStoryData.mTextBackgroundColorId > 0 || mStoryData.mTextTypefaceId > 0) {

                        PubSubStoryHelper.setTitleTextStyle(titleTextCtl, mStoryData.mTextBackgroundColorId, 
                            mStoryData.mTextTypefaceId == 0 ? 
                            mDefaultTitleTypeface :
                            JeeOPlusApplication.getInstance().getPostTextTypeface(mStoryData.mTextTypefaceId));
                    }
                    else {

                        titleTextCtl.setTypeface(mDefaultTitleTypeface);
                    }

                    titleTextCtl.setText(mStoryData.mTitle);
                }

                mMessageTextCtl = (TextView)itemLayout.findViewById(R.id.text_id);

                // The control is used only for the locale lookup, and only on the first bind.
                setDefaultTypeface(mMessageTextCtl);
                
                // The current size is applied even when no body text is set below.
                setTextSize(mTextSize);
                    
                if (mStoryData.mUrlOrDetailData != null && !mStoryData.mUrlOrDetailData.isEmpty()) {

                    // For values starting with the fixed drive prefix (http or https) the field
                    // holds a link, so the separate message text is shown; any other non-empty
                    // value is shown as the detail text itself.
                    if (mStoryData.mUrlOrDetailData.startsWith("http://cdn.media-host.example/drive/") ||
                        mStoryData.mUrlOrDetailData.startsWith("https://cdn.media-host.example/drive/")) {
                        
                        mMessageTextCtl.setText(mStoryData.mMessageText);
                    }
                    else {

                        mMessageTextCtl.setText(mStoryData.mUrlOrDetailData);
                    }
                
                    // The typeface is set first; setTextStyle then applies the story's own style,
                    // with the default typeface as its fallback.
                    mMessageTextCtl.setTypeface(mStoryData.mTextTypefaceId == 0 ? 
                        mDefaultTypeface :
                        JeeOPlusApplication.getInstance().getPostTextTypeface(mStoryData.mTextTypefaceId));

                    PubSubStoryHelper.setTextStyle(mMessageTextCtl, mStoryData, mDefaultTypeface);

                    // A size id of 0 means no story-specific size, so the adapter size is applied
                    // again after setTextStyle; for a non-zero id the size stays as setTextStyle
                    // left it.
                    if (mStoryData.mTextSizeId == 0) {
                        
                        setTextSize(mTextSize);
                    }
                }

                View mediaLayout = itemLayout.findViewById(R.id.media_layout_id);
                
                // Decoded from disk on every bind; a null path or an unreadable file gives null,
                // which collapses the media area below.
                Bitmap bitmap = mStoryData.mImageLocalPath == null ? null :
                    BitmapFactory.decodeFile(mStoryData.mImageLocalPath);

                mImageCtl = (JeeOPlusImageView)itemLayout.findViewById(R.id.image_id);
                // The adapter itself handles clicks for every control registered in this bind.
                mImageCtl.setOnClickListener(this);
                mImageCtl.setBitmapCache(mBitmapCache);

                mGifImageCtl = (GifImageView)itemLayout.findViewById(R.id.gif_id);
                mGifImageCtl.setOnClickListener(this);

                if (bitmap != null) {

                    CoreHelper.setSize(mediaLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    
                    // Without a video, a gif file goes to the GifImageView and the static view is
                    // hidden; otherwise the decoded bitmap goes to the static view. The launch
                    // icon is hidden either way.
                    if (mStoryData.mVideoUrl == null || mStoryData.mVideoUrl.isEmpty()) {

                        if (JeeOPlusHelper.isGifImage(mStoryData.mImageLocalPath)) {

                            mImageCtl.setVisibility(View.GONE);
                            mGifImageCtl.setVisibility(View.VISIBLE);

                            JeeOPlusHelper.playGif(mGifImageCtl, mImageCtl, mStoryData.mImageLocalPath);
                        }
                        else {

                            mImageCtl.setVisibility(View.VISIBLE);
                            mGifImageCtl.setVisibility(View.GONE);
                            mImageCtl.setBitmapData(bitmap, mStoryData.mIsAnimatedImage, false);
                        }
                            
                        ImageView launchImageCtl = (ImageView)itemLayout.findViewById(R.id.launch_image_id);
                    
                        launchImageCtl.setVisibility(View.GONE);
                        launchImageCtl.setOnClickListener(this);
                    }
                    else {

                        // With a video, the decoded image serves as its preview and the launch
                        // icon is shown so the URL can be opened externally.
                        mImageCtl.setBitmapData(bitmap, true, false);
                        
                        ImageView launchImageCtl = (ImageView)itemLayout.findViewById(R.id.launch_image_id);
                    
                        launchImageCtl.setVisibility(View.VISIBLE);
                        launchImageCtl.setOnClickListener(this);
                    }
                }
                else {

                    // No image collapses the media area; the launch icon's visibility is not
                    // changed on this path.
                    CoreHelper.resetSize(mediaLayout);

                    ImageView launchImageCtl = (ImageView)itemLayout.findViewById(R.id.launch_image_id);
                    launchImageCtl.setOnClickListener(this);
                }

                mVideoCtl = (TextureView)itemLayout.findViewById(R.id.video_id);
                mVideoCtl.setOnClickListener(this);

                mVideoProgressCtl = (ProgressBar)itemLayout.findViewById(R.id.video_progress_id);
                mVideoProgressCtl.setOnClickListener(this);

                ImageView sourceImageCtl = (ImageView)itemLayout.findViewById(R.id.source_image_id);
                sourceImageCtl.setOnClickListener(this);

				// The source icon is decoded from disk on every bind, and visibility is set both
				// ways so a recycled row does not keep an old icon.
				if (mStoryData.mSourceImageLocalPath != null) {
                	
					sourceImageCtl.setVisibility(View.VISIBLE);
                    sourceImageCtl.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeFile(mStoryData.mSourceImageLocalPath)));
				}
                else {

                	sourceImageCtl.setVisibility(View.GONE);
                }

				TextView sourceTextCtl = (TextView)itemLayout.findViewById(R.id.source_text_id);
				sourceTextCtl.setOnClickListener(this);

				if (mStoryData.mSourceName != null) {
                	
					sourceTextCtl.setVisibility(View.VISIBLE);
                    sourceTextCtl.setText(mStoryData.mSourceName);
				}
                else {

                	sourceTextCtl.setVisibility(View.GONE);
                }

				TextView timeCtl = (TextView)itemLayout.findViewById(R.id.message_time_id);
				// Time is shown relative to now, as formatted by getDifferenceDate.
				timeCtl.setText(JeeOPlusHelper.getDifferenceDate(mStoryData.mTime));
            }
        }

        return itemLayout;
    }

	@Override
    public int getCount() {
    	
        return mCount;
    }
	
	@Override
    public Object getItem(int position) {
    	
        // Returns the bound story whatever position is asked for.
        return mStoryData;
    }
    
	@Override
    public long getItemId(int position) {
    	
        // Every row reports id 0.
        return 0;
    }
    
	/**
	 * Size is in pixels and is stored, so later binds of the row use the same value.
	 */
	public void setTextSize(float textSize) {

		mTextSize = textSize;
			
		mMessageTextCtl.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    }
    
    /**
     * Only records the position; getView uses it the next time the list redraws.
     */
    public void setData(int position) {

		mPosition = position;
	}

    /**
     * Resolved from the first control passed in; later calls ignore their argument.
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

	@Override
	public void onClick(View v) {
        
		// Taps before any story is bound, or after a failed load, are ignored.
		if (mStoryData == null) {
            
            return;
        }
        
        // With a video URL, taps on the image, video, progress bar and launch icon are consumed
        // here; other ids fall through to the checks below.
        if (mStoryData.mVideoUrl != null && !mStoryData.mVideoUrl.isEmpty()) {

            if (v.getId() == R.id.image_id) {

                // An mp4 extension in any case (e.g. ".../clip.MP4") plays in place through the
                // activity, which must implement OnVideoPlayListener or the cast throws; any other
                // extension (e.g. ".../stream.m3u8") is handed to an external app.
                if ("mp4".equalsIgnoreCase(FilenameUtils.getExtension(mStoryData.mVideoUrl))) {
                
                    ((OnVideoPlayListener)mActivity).onPlayVideo(mStoryData.mVideoUrl, mImageCtl, mVideoCtl, mVideoProgressCtl);
                }
                else {

                    // Catches every Exception here, not only ActivityNotFoundException as the
                    // other launches do.
                    try {
                        
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mStoryData.mVideoUrl));
                        mActivity.startActivity(intent);

                    } catch (Exception e) {
                        // no app can open the video url
                    }
                }

                return;
            }

            switch (v.getId()) {
            
                // Tapping the video surface or its progress bar toggles playback of the same URL.
                case R.id.video_id:
                case R.id.video_progress_id:
                
                    ((OnVideoPlayListener)mActivity).onToggleVideo(mStoryData.mVideoUrl);
                return;

                case R.id.launch_image_id:

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mStoryData.mVideoUrl));
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app can open the video url
                    }
                return;
            }
        }
        
        if (v.getId() == R.id.image_id) {

            // Only animated images open the full-screen viewer; a tap on a static image continues
            // to the source check, which ignores the image id.
            if (mStoryData.mIsAnimatedImage) {
                
                Intent showImageIntent = new Intent(mActivity, ImageShowActivity.class);
                showImageIntent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, mStoryData.mImageLocalPath);
                showImageIntent.putExtra(JeeOPlusConstants.INTENT_IS_ANIMATED_FILE, mStoryData.mIsAnimatedImage);
                // Tells the viewer which screen opened it.
                showImageIntent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryActivity.class.getSimpleName());

                mActivity.startActivity(showImageIntent);
				
                return;
			} 
            
        }
    
        // The source icon and name open the source URL only when it is non-empty; if no app
        // handles it, nothing happens.
        if (mStoryData.mSourceUrl != null && !mStoryData.mSourceUrl.isEmpty()) {

            if (v.getId() == R.id.source_image_id || v.getId() == R.id.source_text_id) {

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mStoryData.mSourceUrl));
                    mActivity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no app can open the source url
                }
            }
        }

	}

}
