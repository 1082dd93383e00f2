/*
 * Builds and runs a quick-reply panel for the chat screen. The constructor fills two fixed lists,
 * one of emoticons and one of stickers, then initialize() inflates the panel and adds one
 * clickable view per entry, tagged with that entry. A click reads the tag back and hands the
 * activity either a text message or a decoded bitmap through OnChatQuickReplyListener. It then
 * hides the panel, whose visibility the show and hide animation listeners set.
 */
package quarivik.jeeoplus.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chattools.OnChatQuickReplyListener;
import quarivik.jeeoplus.core.utils.CoreHelper;

public class ChatQuickReplyControl implements View.OnClickListener {
	/**
	 * Pairs the drawable shown in the panel with the Unicode code point that onClick sends as
	 * text.
	 */
	private class EmotIconInfo {
		public int mIconId = 0;
		public int mCodePoint = 0;

		public EmotIconInfo(int iconId, int codePoint) {
			mIconId = iconId;
			mCodePoint = codePoint;
		}
	}

	/**
	 * mResourceId holds a drawable for STICKER_IMAGE and a string resource for STICKER_TEXT;
	 * mMessageText is read only for image stickers and is left empty for text ones.
	 */
	private class StickerInfo {
		public int mResourceId = 0;
		public byte mType = 0;
		public String mMessageText = "";

		public StickerInfo(int resourceId, byte type, String messageText) {
			mResourceId = resourceId;
			mType = type;
			mMessageText = messageText;
		}
	}

	private static final byte STICKER_IMAGE = 1;
	private static final byte STICKER_TEXT = 2;

	/**
	 * Cast to OnChatQuickReplyListener in onClick, so the activity passed in must implement that
	 * interface or the first click throws ClassCastException.
	 */
	private final Activity mActivity;
	private ArrayList<EmotIconInfo> mEmotIconData = new ArrayList<EmotIconInfo>();
	private FlexboxLayout mEmotIconFlexboxLayout;
	private View mParentView;
	private Animation mQuickReplyHideAnimation;
	private Animation mQuickReplyShowAnimation;
	private ArrayList<StickerInfo> mStickerData = new ArrayList<StickerInfo>();
	private FlexboxLayout mStickerFlexboxLayout;

	public ChatQuickReplyControl(Activity activity) {
		mActivity = activity;

		mEmotIconData.add(new EmotIconInfo(R.drawable.emoji_5f000, 389120));
		mEmotIconData.add(new EmotIconInfo(R.drawable.emoji_5f005, 389125));
		mEmotIconData.add(new EmotIconInfo(R.drawable.emoji_5f011, 389137));
		mEmotIconData.add(new EmotIconInfo(R.drawable.emoji_2764, 10084));
		mEmotIconData.add(new EmotIconInfo(R.drawable.emoji_5f002, 389122));
		mEmotIconData.add(new EmotIconInfo(R.drawable.emoji_1f44c, 128076));

		// Image stickers resolve their message text once, here, when the control is built.
		mStickerData.add(new StickerInfo(
				R.drawable.sticker_word_howdy,
				STICKER_IMAGE, mActivity.getResources().getString(R.string.quick_reply_howdy)));
		mStickerData.add(new StickerInfo(
				R.drawable.sticker_word_love,
				STICKER_IMAGE, mActivity.getResources().getString(R.string.quick_reply_love)));
		mStickerData.add(new StickerInfo(
				R.drawable.sticker_word_party,
				STICKER_IMAGE, mActivity.getResources().getString(R.string.quick_reply_party)));

		mStickerData.add(new StickerInfo(
				R.drawable.sticker_word_yo,
				STICKER_IMAGE, mActivity.getResources().getString(R.string.quick_reply_yo)));
		mStickerData.add(new StickerInfo(
				R.drawable.sticker_word_thanks,
				STICKER_IMAGE, mActivity.getResources().getString(R.string.quick_reply_thanks)));

		// Text stickers keep the string id itself, which is resolved both when the view is built
		// and on each click.
		mStickerData.add(new StickerInfo(R.string.quick_reply_hey, STICKER_TEXT, ""));
		mStickerData.add(new StickerInfo(R.string.quick_reply_lol, STICKER_TEXT, ""));
		mStickerData.add(new StickerInfo(R.string.quick_reply_omg, STICKER_TEXT, ""));
		mStickerData.add(new StickerInfo(R.string.quick_reply_cool, STICKER_TEXT, ""));

		// Must run after both lists are filled, since it creates one view per entry.
		initialize();
	}

	@Override
	public void onClick(View view) {
		// Only views with this id count as emoticons; every other clicked view must carry a
		// StickerInfo tag.
		if (view.getId() == R.id.quick_reply_emot_image_id) {
			EmotIconInfo emotIconInfo = (EmotIconInfo) view.getTag();

			// Character.toChars returns two chars for code points above 65535, so 128076 becomes a
			// two-char string while 10084 becomes one char.
			String msgBody = new String(Character.toChars(emotIconInfo.mCodePoint));
			((OnChatQuickReplyListener) mActivity).onQuickReplyTextItemClick(msgBody);
		} else {
			StickerInfo stickerInfo = (StickerInfo) view.getTag();
			if (stickerInfo.mType == STICKER_TEXT) {
				String msgBody = mActivity.getResources().getString(stickerInfo.mResourceId);
				((OnChatQuickReplyListener) mActivity).onQuickReplyTextItemClick(msgBody);
			} else {
				// The bitmap is decoded again on every click and passed on with the sticker's
				// preloaded message text.
				Bitmap bitmapImage = BitmapFactory.decodeResource(mActivity.getResources(), stickerInfo.mResourceId);
				((OnChatQuickReplyListener) mActivity).onQuickReplyStickerItemClick(
						bitmapImage, stickerInfo.mMessageText);
			}
		}

		// Hide the quick reply view
		setVisibility(false, true);
	}

	public View getView() {
		return mParentView;
	}

	public void scrollToFirst() {
		HorizontalScrollView horizontalScrollView =
				(HorizontalScrollView) mParentView.findViewById(R.id.horizontal_scroll_view_id);
		horizontalScrollView.setScrollX(0);
	}

	/**
	 * With animation, the listeners set in initialize() change the visibility: the view is shown
	 * when the show animation starts and hidden only when the hide animation ends. Without
	 * animation the view becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
	 */
	public void setVisibility(boolean isVisible, boolean withAnimation) {
		if (withAnimation) {
			mParentView.startAnimation(isVisible ? mQuickReplyShowAnimation : mQuickReplyHideAnimation);
		} else {
			mParentView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Still returns true while a hide animation plays, because INVISIBLE is set only when it ends.
	 */
	public boolean isVisible() {
		return mParentView.getVisibility() == View.VISIBLE;
	}

	private void initialize() {
		LayoutInflater inflater =
				(LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mParentView = inflater.inflate(R.layout.quick_reply_view, null);

		mEmotIconFlexboxLayout = (FlexboxLayout) mParentView.findViewById(R.id.quick_reply_emoticon_flexbox_id);
		// Clears any children the layout declares, so only the list entries added below appear.
		mEmotIconFlexboxLayout.removeAllViews();

		ImageView viewCtl;
		int columnNumber = mActivity.getResources().getInteger(R.integer.quick_reply_numcolumns);
		int iconSize = mActivity.getResources().getDimensionPixelSize(R.dimen.quick_reply_emoticon_size);
		// The flexbox is exactly columnNumber icons wide, so items wrap into rows of that many;
		// for example, 3 columns of 40 px give 120 px, and the six emoticons fill two rows.
		int size = iconSize * columnNumber;

		CoreHelper.setSize(mEmotIconFlexboxLayout, size, ViewGroup.LayoutParams.WRAP_CONTENT);

		for (EmotIconInfo emotIcon : mEmotIconData) {
			viewCtl =
					(ImageView) inflater.inflate(R.layout.quick_reply_emoticon_item, null);
			// Item views are inflated without a parent, so their size is set here.
			viewCtl.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
			viewCtl.setImageResource(emotIcon.mIconId);
			viewCtl.setTag(emotIcon);
			viewCtl.setOnClickListener(this);

			mEmotIconFlexboxLayout.addView(viewCtl);
		}

		// iconSize is reused as the sticker image width; sticker heights fill the flexbox.
		iconSize = mActivity.getResources().getDimensionPixelSize(R.dimen.quick_reply_sticker_image_size);
		mStickerFlexboxLayout = (FlexboxLayout) mParentView.findViewById(R.id.quick_reply_sticker_flexbox_id);
		mStickerFlexboxLayout.removeAllViews();

		TextView textViewCtl;
		for (StickerInfo stickerInfo : mStickerData) {
			if (stickerInfo.mType == STICKER_IMAGE) {
				viewCtl =
						(ImageView) inflater.inflate(R.layout.quick_reply_sticker_item, null);
				viewCtl.setLayoutParams(new ViewGroup.LayoutParams(iconSize, ViewGroup.LayoutParams.MATCH_PARENT));
				viewCtl.setImageResource(stickerInfo.mResourceId);
				setProperties(viewCtl, stickerInfo);
				mStickerFlexboxLayout.addView(viewCtl);
			} else {
				textViewCtl =
						(TextView) inflater.inflate(R.layout.quick_reply_text_item, null);
				textViewCtl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// setText with an int treats it as a string resource id, which is why text
				// stickers store one.
				textViewCtl.setText(stickerInfo.mResourceId);
				setProperties(textViewCtl, stickerInfo);
				mStickerFlexboxLayout.addView(textViewCtl);
			}
		}

		mQuickReplyShowAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_center_out);
		mQuickReplyShowAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mParentView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible at the start so the show animation can be seen; onAnimationEnd
				// repeats the call.
				mParentView.setVisibility(View.VISIBLE);
			}
		});

		mQuickReplyHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_center_in);
		mQuickReplyHideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding waits for the end so the view stays visible while the animation plays.
				mParentView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}

	/**
	 * Stores the tag that onClick later casts to StickerInfo, and routes the view's clicks to
	 * onClick.
	 */
	private void setProperties(View viewCtl, Object tag) {
		viewCtl.setTag(tag);
		viewCtl.setOnClickListener(this);
	}
}
