/*
 * Holds the controls of one story card in a RecyclerView and fills them from a story record. The
 * constructor looks up each card control, registers one shared object as click and long-click
 * listener on each, and tags each with this holder so a handler can get the holder back from the
 * clicked view via getTag. setHeaderInfo fills the author row, taking the avatar from the current
 * user, the story, the bitmap cache or phone contacts. setFooterInfo fills source or delivery
 * status, like and share counts, time, the details hint and the location icon. Constructor colours
 * are applied once, so a reused holder keeps them across binds.
 */
package quarivik.jeeoplus.pubsubstory.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.pubsubstory.JeeOPlusStory;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public View mCardViewLayout;
    public View mProfileImageLayoutCtl;
    public ImageView mProfileImageCtl;
    public TextView mDisplayNameCtl;
    public View mLayout;
    public View mFrameLayout;
    public View mHeaderLayout;
    public TextView mDetailsTextCtl;
    public TextView mSourceTextCtl;
    public ImageView mSourceImageCtl;
    public ImageView mForwardImageCtl;
    public ImageView mShareImageCtl;
    public TextView mShareTextCtl;
    public TextView mMessageTimeCtl;
    public ImageView mPostStatusImageCtl;
    public ImageView mLikeImageCtl;
    public TextView mLikeTextCtl;
    public ImageView mLocationCtl;

    /**
     * The object must implement both View.OnClickListener and View.OnLongClickListener, or the
     * first setProperties call throws ClassCastException. A colour argument of 0 means "keep the
     * layout's colour".
     */
    public BaseViewHolder(Object object, View itemLayoutView, int backgroundColor, 
    int actionControlColorFilter, int actionControlColorFilterDisabled, boolean isShareDisabled) {
        
        super(itemLayoutView);

        mCardViewLayout = itemLayoutView.findViewById(R.id.cardview_story_id);
        // Each control goes through setProperties right after lookup; an id missing from the
        // layout gives null and a NullPointerException there.
        setProperties(object, mCardViewLayout, this);

        mProfileImageLayoutCtl = itemLayoutView.findViewById(R.id.cardview_userimage_id);
        setProperties(object, mProfileImageLayoutCtl, this);
        
        mProfileImageCtl = (ImageView)itemLayoutView.findViewById(R.id.listimage_id);
        setProperties(object, mProfileImageCtl, this);

        mDisplayNameCtl = (TextView)itemLayoutView.findViewById(R.id.displayname_id);
        setProperties(object, mDisplayNameCtl, this);

        mLayout = itemLayoutView.findViewById(R.id.layout_story_id);
        setProperties(object, mLayout, this);

        mFrameLayout = itemLayoutView.findViewById(R.id.pubsub_framelayout_id);
        setProperties(object, mFrameLayout, this);

        mHeaderLayout = itemLayoutView.findViewById(R.id.story_header_layout_id);
        setProperties(object, mHeaderLayout, this);
        
        mDetailsTextCtl = (TextView)itemLayoutView.findViewById(R.id.details_text_id);
        setProperties(object, mDetailsTextCtl, this);

        mSourceImageCtl = (ImageView)itemLayoutView.findViewById(R.id.source_image_id);
        setProperties(object, mSourceImageCtl, this);

        mSourceTextCtl = (TextView)itemLayoutView.findViewById(R.id.source_text_id);
        setProperties(object, mSourceTextCtl, this);

        mForwardImageCtl = (ImageView)itemLayoutView.findViewById(R.id.forward_image_id);
        setProperties(object, mForwardImageCtl, this);

        mShareImageCtl = (ImageView)itemLayoutView.findViewById(R.id.share_image_id);
        setProperties(object, mShareImageCtl, this);

        mShareTextCtl = (TextView)itemLayoutView.findViewById(R.id.share_count_text_id);
        setProperties(object, mShareTextCtl, this);

        mMessageTimeCtl = (TextView)itemLayoutView.findViewById(R.id.message_time_id);
        setProperties(object, mMessageTimeCtl, this);

        mPostStatusImageCtl = (ImageView)itemLayoutView.findViewById(R.id.post_status_image_id);
        setProperties(object, mPostStatusImageCtl, this);

        mLikeImageCtl = (ImageView)itemLayoutView.findViewById(R.id.like_image_id);
        setProperties(object, mLikeImageCtl, this);

        mLikeTextCtl = (TextView)itemLayoutView.findViewById(R.id.like_count_text_id);
        setProperties(object, mLikeTextCtl, this);

        mLocationCtl = (ImageView)itemLayoutView.findViewById(R.id.location_icon_id);
        setProperties(object, mLocationCtl, this);

        // 0 keeps the layout background.
        if (backgroundColor != 0) {

            mFrameLayout.setBackgroundColor(backgroundColor);
        }

        // The share icon gets the disabled filter when sharing is disabled and that colour is
        // non-zero; otherwise it gets the normal filter if non-zero. E.g. isShareDisabled true
        // with a disabled colour of 0 falls back to the normal filter.
        if (isShareDisabled && actionControlColorFilterDisabled != 0) {
            
            mShareImageCtl.setColorFilter(actionControlColorFilterDisabled, PorterDuff.Mode.MULTIPLY);
        }
        else if (actionControlColorFilter != 0) {

            mShareImageCtl.setColorFilter(actionControlColorFilter, PorterDuff.Mode.MULTIPLY);
        }

        // The forward icon always uses the normal filter, whatever the share state.
        if (actionControlColorFilter != 0) {

            mForwardImageCtl.setColorFilter(actionControlColorFilter, PorterDuff.Mode.MULTIPLY);
        }
        
    }

    public void setHeaderInfo(PubSubStoryDB.StoryData storyData, JeeOPlusBitmapCache bitmapCache, Activity activity) {

        // The card's layout params may not be margin params in the null case; each branch checks
        // for null before changing the margin.
        ViewGroup.MarginLayoutParams cardViewMarginParams = 
            (ViewGroup.MarginLayoutParams)mCardViewLayout.getLayoutParams();

        // A story with no user name has no author row: the card gets no top margin, and the avatar
        // and header are hidden.
        if (storyData.mUserName == null) {
                
            if (cardViewMarginParams != null) {
                
                cardViewMarginParams.topMargin = 0;
                mCardViewLayout.setLayoutParams(cardViewMarginParams);
            }

            mProfileImageLayoutCtl.setVisibility(View.GONE);
            mHeaderLayout.setVisibility(View.GONE);
        }
        else {

            if (cardViewMarginParams != null) {
                
                // The top margin is half the small profile image size, e.g. 48 px gives 24 px.
                cardViewMarginParams.topMargin = mCardViewLayout.getResources().getDimensionPixelSize(
                    R.dimen.profile_image_size_small) / 2;

                mCardViewLayout.setLayoutParams(cardViewMarginParams);
            }

            mProfileImageLayoutCtl.setVisibility(View.VISIBLE);
            mHeaderLayout.setVisibility(View.VISIBLE);

            boolean isGifImage = false;

            Drawable drawable = null;

            // The user's own posts are found by comparing the user name with the connection's bare
            // JID; they are labelled "me" and use the current user's image.
            if (storyData.mUserName.equals(JeeOPlusConnection.getInstance().getBareJID())) {

                // Any exception from the user data leaves drawable null, so the placeholder avatar
                // is used.
                try {
                    
                    if (CurrentUserData.getInstance().isInitialized()) {
                        
                        Bitmap profileBitmap = CurrentUserData.getInstance().getUserData().getProfileImage();

                        if (profileBitmap != null) {
                            // The user's own avatar is built on each bind and never stored in
                            // bitmapCache.
                            drawable = CoreHelper.getProfileImageControlRounded(activity, profileBitmap, true);
                            
                            isGifImage = CurrentUserData.getInstance().getUserData().isGifImage();
                        }
                    }

                } catch (Exception e) {
                    // fall back to the default profile image
                }
                
                mDisplayNameCtl.setText(activity.getString(R.string.label_me));
            }
            else {

                // A null or empty display name shows the "unknown" string.
                if (storyData.mDisplayName == null || storyData.mDisplayName.isEmpty()) {
                    
                    mDisplayNameCtl.setText(R.string.unknown);
                }
                else {

                    mDisplayNameCtl.setText(storyData.mDisplayName);
                }

                if (storyData.mProfileImage != null) {
                    
                    isGifImage = JeeOPlusHelper.isGifImage(storyData.mImageLocalPath);

                    // The cache is keyed by the user name's hashCode, so a drawable stored under
                    // one hash is reused for any name with that hash.
                    drawable = bitmapCache.get(storyData.mUserName.hashCode());
                
                    if (drawable == null) {

                        drawable = CoreHelper.getProfileImageControlRounded(activity, storyData.mProfileImage, true);
                    
                        bitmapCache.put(storyData.mUserName.hashCode(), drawable);
                    }
                }
                else {

                    // With no image in the story, the cache is tried first and then the phone
                    // contact photo; nothing is cached when the contact has no photo, so that
                    // lookup repeats on each bind.
                    drawable = bitmapCache.get(storyData.mUserName.hashCode());

                    if (drawable == null) {

                        Bitmap imageBitmap = null;

                        PhoneContacts.ContactInfo userInfo = JeeOPlusHelper.getPhoneContactInfo(storyData.mUserName);

                        if (userInfo != null) {
                            
                            imageBitmap = userInfo.getDisplayImage();
                        }

                        if (imageBitmap != null) {

                            drawable = CoreHelper.getProfileImageControlRounded(activity, imageBitmap, true);
                        
                            bitmapCache.put(storyData.mUserName.hashCode(), drawable);
                        }
                    }
                }
            }

            // Gif avatars are cropped to fill; others are fitted inside the view.
            mProfileImageCtl.setScaleType(isGifImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        
            int padding = 0;

            // Without a drawable, a placeholder icon is drawn on an oval background coloured from
            // the user name, with small padding; a real drawable gets padding 0. Padding is set on
            // every bind because holders are reused.
            if (drawable == null) {
                
                CoreHelper.setImagesBackgroundColorAndOvalShape(storyData.mUserName, mProfileImageCtl);
                
                mProfileImageCtl.setImageResource(R.drawable.emptyprofileimage_36_white);

                padding = activity.getResources().getDimensionPixelSize(R.dimen.small_padding_size);
            }
            else {

                mProfileImageCtl.setImageDrawable(drawable);
            }
            
            mProfileImageCtl.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Stories without a user name show source info; authored stories show a delivery status icon
     * instead, and their source controls are hidden.
     */
    public void setFooterInfo(PubSubStoryDB.PubSubStoryMetadata storyMetadata, PubSubStoryDB.StoryData storyData, String strTapForDetails) {

        if (storyData.mUserName == null || storyData.mUserName.isEmpty()) {

            if (storyData.mSourceImageLocalPath != null) {
                
                mSourceImageCtl.setVisibility(View.VISIBLE);
                mSourceImageCtl.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeFile(storyData.mSourceImageLocalPath)));
            }
            else {

                mSourceImageCtl.setVisibility(View.GONE);
            }

            if (storyData.mSourceName != null) {
                
                mSourceTextCtl.setVisibility(View.VISIBLE);
                mSourceTextCtl.setText(storyData.mSourceName);
            }
            else {

                mSourceTextCtl.setVisibility(View.GONE);
            }

            mPostStatusImageCtl.setVisibility(View.GONE);
        }
        else {

            // Status mapping: not sent shows a clock on orange, delivered a check on green, not
            // acceptable a clock on red; any other status hides the icon.
            if (storyData.mMessageStatus == PubSubStoryDB.IS_NOTSENT) {

                mPostStatusImageCtl.setVisibility(View.VISIBLE);
                mPostStatusImageCtl.setImageResource(R.drawable.schedule_white_36);
                mPostStatusImageCtl.setBackgroundResource(R.drawable.background_circle_light_orange);
            }
            else if (storyData.mMessageStatus == PubSubStoryDB.IS_DELIVERED) {

                mPostStatusImageCtl.setVisibility(View.VISIBLE);
                mPostStatusImageCtl.setImageResource(R.drawable.check_white);
                mPostStatusImageCtl.setBackgroundResource(R.drawable.background_circle_green);
            }
            else if (storyData.mMessageStatus == PubSubStoryDB.IS_NOT_ACCEPTABLE) {
                
                mPostStatusImageCtl.setVisibility(View.VISIBLE);
                mPostStatusImageCtl.setImageResource(R.drawable.schedule_white_36);
                mPostStatusImageCtl.setBackgroundResource(R.drawable.background_circle_light_red);
            }
            else {

                mPostStatusImageCtl.setVisibility(View.GONE);
            }

            mSourceTextCtl.setVisibility(View.GONE);
            mSourceImageCtl.setVisibility(View.GONE);
        }

        // Advertisements hide the like and share counts and the forward and share icons, and
        // updateCounts is skipped for them.
        if (storyData.mType != JeeOPlusStory.HeadlineData.Type.Advertisement_VALUE) {

            mLikeTextCtl.setVisibility(View.VISIBLE);
            mShareTextCtl.setVisibility(View.VISIBLE);

            mForwardImageCtl.setVisibility(View.VISIBLE);
            mShareImageCtl.setVisibility(View.VISIBLE);

            updateCounts(storyData);
        }
        else {

            mLikeTextCtl.setVisibility(View.GONE);
            mShareTextCtl.setVisibility(View.GONE);

            mForwardImageCtl.setVisibility(View.GONE);
            mShareImageCtl.setVisibility(View.GONE);
        }

        mMessageTimeCtl.setText(JeeOPlusHelper.getDifferenceDate(storyData.mTime));

        // The hint shows only when the metadata reports detail data and this story has non-empty
        // detail data.
        if (storyMetadata != null && storyMetadata.mHasDetailData) {
                    
            if (storyData.mUrlOrDetailData != null && !storyData.mUrlOrDetailData.isEmpty()) {

                mDetailsTextCtl.setText(strTapForDetails);
                mDetailsTextCtl.setVisibility(View.VISIBLE);
            }
            else {
                
                mDetailsTextCtl.setVisibility(View.GONE);
            }
        }
        else {

            mDetailsTextCtl.setVisibility(View.GONE);
        }

        // A latitude or longitude of exactly 0 counts as no location, e.g. latitude 0 with
        // longitude 12.5 hides the icon; INVISIBLE keeps its space in the layout.
        mLocationCtl.setVisibility((storyData.mLatitude == 0 || storyData.mLongitude == 0) ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Casts the shared object to both listener types; the tag lets a click handler get this holder
     * back from the view.
     */
    public void setProperties(Object object, View viewCtl, BaseViewHolder viewHolder) {
        
        viewCtl.setOnClickListener((View.OnClickListener)object);
        viewCtl.setOnLongClickListener((View.OnLongClickListener)object);
	    viewCtl.setTag(viewHolder);
    }

    /**
     * The like icon is filled when isLikeSet is true and outlined otherwise; counts of 0 or less
     * show as empty text, e.g. 3 gives "3" and 0 gives "".
     */
    public void updateCounts(PubSubStoryDB.StoryData storyData) {

       mLikeImageCtl.setImageResource(storyData.isLikeSet() ? 
        R.drawable.favorite_white_24 : R.drawable.favorite_outline_white_24);
        mLikeTextCtl.setText(storyData.mLikeCount > 0 ? Integer.toString(storyData.mLikeCount) : "");
        mShareTextCtl.setText(storyData.mShareCount > 0 ? Integer.toString(storyData.mShareCount) : "");
    }
}
