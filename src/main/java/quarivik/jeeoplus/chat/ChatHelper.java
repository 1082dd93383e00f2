/*
 * Static helpers for the chat screen that act on one message (forward, copy, share, open the
 * sender's profile) or style chat controls. The message actions branch on the concrete subclass of
 * the message data. For file-backed messages they first check that the local file still exists,
 * and report problems in a snackbar anchored on the chat layout. The styling helpers share one
 * rule: whether a chat background file is stored in preferences decides between white and grey
 * drawables and the toolbar's transparency. Every method is static and the class holds no fields,
 * so all shared state lives in preferences and the singletons it calls.
 */
package quarivik.jeeoplus.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.EmotIconTextView;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusTextView;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.groupchat.GroupPrivateProfileActivity;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.pubsubstory.JeeOPlusStoryMessage;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.JeeOPlusStoryLineMessage;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineDB;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public abstract class ChatHelper {
	
	/**
	 * Reads the keyboard height, which is stored as a string preference, and returns 0 when
	 * nothing is stored. A stored string that is not a decimal integer makes Integer.parseInt
	 * throw NumberFormatException, and this method does not catch it.
	 */
	public static int getToolsLayoutHeight() {
		String heightStr = JeeOPlusPreferences.getString(JeeOPlusPreferences.KEYBOARD_HEIGHT);
		int height = 0;
		if (heightStr != null) { 
			height = Integer.parseInt(heightStr);
		}
		return height;
	}
	
	/**
	 * The Uri's string form is used directly as a file path. This only matches a real file when
	 * the Uri holds a bare path such as "/sdcard/a.jpg". If the File built from it does not exist,
	 * the File overload reports it as within the limit.
	 */
	public static boolean doesChatMediaExceedsJeeODriveFilesizeLimit(Uri uri) {
		File file = new File(uri.toString());
		return doesChatMediaExceedsJeeODriveFilesizeLimit(file);
	}
	
	public static boolean doesChatMediaExceedsJeeODriveFilesizeLimit(File file) {
		// JEEODRIVE_MAX_FILE_SIZE is an int, compared as long. A missing file counts as within the
		// limit, so callers that need the file must check that it exists.
		return (file.exists() && (file.length() > JeeOPlusConstants.JEEODRIVE_MAX_FILE_SIZE));
	}
	
	/**
	 * Every "#" in the localized error text is replaced with the readable size limit before the
	 * text is shown on the chat layout.
	 */
	public static void showJeeODriveExceedFilesizeInfo(final ChatActivity activity) {
		String limitError = activity.getString(R.string.error_forward_jeeodrive_maxfilesize_exceeded);
    	limitError = limitError.replace("#", JeeOPlusConstants.JEEODRIVE_MAX_FILE_SIZE_STR);
    	JeeOPlusHelper.showSnackbar(activity, R.id.chat_layout_id, limitError); 
	}
	
	/**
	 * Runs the file checks first, so a forward with a missing or oversized file stops with a
	 * snackbar and never opens the forward screen. The intent carries the message's list position
	 * and the source group id, not the message data itself.
	 */
	static public void forwardMessage(final ChatActivity activity, int pos, JeeOPlusMessageStore.MessageDataBase messageData, String fromGroupId) {
    	// Only mixed content, media and file messages set this flag. Text, location, contact,
    	// story and shopping messages skip the existence and size checks entirely.
    	boolean checkFilePath = false;
    	Uri uri = null;
	    if (messageData instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData) {
    		JeeOPlusMessageStore.JeeOPlusMixedContentData mixedContentData = (JeeOPlusMessageStore.JeeOPlusMixedContentData)messageData;
    		uri = mixedContentData.mUri;
    		checkFilePath = true;
    	}
    	else if (messageData instanceof JeeOPlusMessageStore.ChatMediaData) {
    		JeeOPlusMessageStore.ChatMediaData mediaChatData = (JeeOPlusMessageStore.ChatMediaData)messageData;
    		uri = mediaChatData.mUri;
    		checkFilePath = true;
    	}
    	else if (messageData instanceof JeeOPlusMessageStore.ChatFileData) {
    		JeeOPlusMessageStore.ChatFileData fileChatData = (JeeOPlusMessageStore.ChatFileData)messageData;
    		uri = fileChatData.mUri;
    		checkFilePath = true;
    	}
    	if (checkFilePath) {
    		// A file-backed message whose Uri is null is reported with the same "content not
    		// found" error as a file that has disappeared.
    		if (uri == null) { 
    			JeeOPlusHelper.showSnackbar(activity, R.id.chat_layout_id, R.string.error_content_not_found);
    			return;
	    	}
			// As in the size check, the Uri string is taken as a plain filesystem path.
			File file = new File(uri.toString());
			if (file.exists() == false) {
				JeeOPlusHelper.showSnackbar(activity, R.id.chat_layout_id, R.string.error_content_not_found);
				return;
			}
			// The size limit is enforced only while the drive service is the active file transfer
			// service. With any other service, files of any size pass this step.
			if (JeeOPlusHelper.isFileTransferServiceJeeODrive() &&
				doesChatMediaExceedsJeeODriveFilesizeLimit(file)) { 
				showJeeODriveExceedFilesizeInfo(activity);
				return;
	    	}
	    }
		
		Intent intent = new Intent(activity, MessageForwardActivity.class);
		// Location, contact, file and both shopping message types set the ignore-storyline and
		// ignore-story extras to true. Every other type leaves these extras unset.
		if ((messageData instanceof JeeOPlusMessageStore.ChatLocationData) ||
			(messageData instanceof JeeOPlusMessageStore.ChatContactData) ||
			(messageData instanceof JeeOPlusMessageStore.ChatFileData) ||
			(messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) ||
			(messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData)) {
	    	intent.putExtra(JeeOPlusConstants.INTENT_IGNORE_STORYLINE, true);
	    	intent.putExtra(JeeOPlusConstants.INTENT_IGNORE_STORY, true);
	    }
		intent.putExtra(JeeOPlusConstants.INTENT_MESSAGE_POS, pos);
    	intent.putExtra(JeeOPlusConstants.INTENT_IGNORE_USERNAME, fromGroupId);
		activity.startActivity(intent);
	}
	
	/**
	 * Chooses the text by message type: plain chat text, the story's detail text before its short
	 * text, the story line text, or the mixed-content caption. For any other type the text stays
	 * null, so nothing is copied and no snackbar is shown.
	 */
	static public void copyMessageText(final ChatActivity activity, JeeOPlusMessageStore.MessageDataBase chatMsg) {
		String text = null;
		if (chatMsg instanceof JeeOPlusMessageStore.ChatMessageData) {
			JeeOPlusMessageStore.ChatMessageData ChatData = (JeeOPlusMessageStore.ChatMessageData)chatMsg;
    		text = ChatData.mMessage;
    	}
    	else if (chatMsg instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData) {
    		JeeOPlusMessageStore.JeeOPlusStoryMessageData jeeOPlusStoryMessageData = (JeeOPlusMessageStore.JeeOPlusStoryMessageData)chatMsg;
    		JeeOPlusStoryMessage.HeadlineData storyMessage = jeeOPlusStoryMessageData.mMessageProto;
    		// When a story message has both texts, the detail text is copied and the short text is
    		// ignored.
    		if (storyMessage.hasDetailMessageText()) {
    			text = storyMessage.getDetailMessageText();
    		}
    		else if (storyMessage.hasMessageText()) {
    			text = storyMessage.getMessageText();
    		}
    	}
    	else if (chatMsg instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) {
    		JeeOPlusMessageStore.JeeOPlusStoryLineMessageData jeeOPlusStoryLineMessageData = (JeeOPlusMessageStore.JeeOPlusStoryLineMessageData)chatMsg;
    		JeeOPlusStoryLineMessage.HeadlineData storyMessage = jeeOPlusStoryLineMessageData.mMessageProto;
    		if (storyMessage.hasMessageText()) {
    			text = storyMessage.getMessageText();
    		}
    	}
    	else if (chatMsg instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData) {
    		JeeOPlusMessageStore.JeeOPlusMixedContentData mixedContentData = (JeeOPlusMessageStore.JeeOPlusMixedContentData)chatMsg;
    		text = mixedContentData.mMessage;
    	}
    	
    	if (text != null) {
    		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
    		// If the clipboard service cannot be obtained, the copy is silently skipped and no
    		// confirmation appears.
    		if (clipboard != null) {
    			ClipData clip = ClipData.newPlainText("text", text);
    			clipboard.setPrimaryClip(clip);
    			JeeOPlusHelper.showSnackbar(activity, R.id.chat_layout_id, R.string.status_copied);
    		}
    	}
	}
	
	/**
	 * Lookup order: a group JID opens the group profile and expects a result. Otherwise the roster
	 * is tried first, then phone contacts, then cached user data, and the first match wins. A JID
	 * found in none of them does nothing.
	 */
	static public void showContactProfile(final ChatActivity activity, String jid) {
    	if (JeeOPlusConnection.isGroupJID(jid)) {
    		Intent intent = new Intent(activity, GroupPrivateProfileActivity.class);
    		intent.putExtra("username", jid);
    		activity.startActivityForResult(intent, JeeOPlusConstants.RESULT_GROUP_PROFILE_ACTIVITY);
    	}
    	else {   		
    		int index = JeeOPlusHelper.getRosterInfoIndex(jid);
    		if (index >= 0) {
    			JeeOPlusHelper.showRosterContactProfile(activity, index, true);
    		}
    		else {
	    		index = JeeOPlusHelper.getPhoneContactInfoIndex(jid);
	    		if (index >= 0) {
	    			JeeOPlusHelper.showPhoneContactProfile(activity, index, true);
	    		}
	    		else {
		    		// The cached user data only serves as an existence check; the profile itself
		    		// is opened by JID.
		    		JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(jid);
			   		if (userData != null) {
			   			JeeOPlusHelper.showUserProfile(activity, jid, true);
		    		}
	    		}
	    	}
	    }
	}
	
	/**
	 * The toolbar colour comes from the theme's primary colour with its alpha replaced. Example:
	 * primary 0xFF3F51B5 is masked to 0x003F51B5. It becomes 0x803F51B5, about half transparent,
	 * over a custom image, or 0xFF3F51B5, fully opaque, over the default colour.
	 */
	static public void setChatBackground(ChatActivity activity, Toolbar toolbar) {
		View chatLayout = activity.findViewById(R.id.chat_layout_id);
    	String chatBgUri = JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE); 
    	// The mask clears the alpha byte so the branch below can OR in its own alpha without
    	// mixing with the theme's.
    	int chatLayoutColor = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary)) & 0x00FFFFFF;
    	if (chatBgUri != null) {  
    		// BitmapFactory.decodeFile returns null when the stored path cannot be decoded, for
    		// example after the file was deleted. It also decodes the image at full size with no
    		// sampling.
    		Bitmap bitmap = BitmapFactory.decodeFile(chatBgUri);
    		JeeOPlusBackCompat.setBackground(chatLayout, new BitmapDrawable(activity.getResources(), bitmap));
    		chatLayoutColor |= 0x80000000;
    	}
    	else {
    		chatLayout.setBackgroundColor(activity.getResources().getColor(R.color.color_chatbackground));
    		chatLayoutColor |= 0xFF000000;
    	}
    	toolbar.setBackgroundColor(chatLayoutColor);
	}
	
	/**
	 * Uses the white forward background when a custom chat background is stored and the grey one
	 * otherwise. ImageView.setColorFilter tints the view's image content, not the background
	 * drawable set just before it, and MULTIPLY darkens that content by the given colour.
	 */
	static public void setForwardControlBackground(ImageView imageViewCtl, JeeOPlusBitmapCache bitmapCache, int color) {
		String chatBgUri = JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE);
		Drawable drawable;
    	if (chatBgUri != null) { 
    		drawable = bitmapCache.get(JeeOPlusConstants.IMAGE_FORWARD_BACKGROUND_WHITE);
    	}
    	else {
    		drawable = bitmapCache.get(JeeOPlusConstants.IMAGE_FORWARD_BACKGROUND_GREY);
    	}
    	JeeOPlusBackCompat.setBackground(imageViewCtl, drawable);
    	imageViewCtl.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}
	
	/**
	 * Same white/grey choice as the forward control, keyed on the same preference, but with no
	 * tint applied.
	 */
	static public void setUnreadControlBackground(View ctlView, JeeOPlusBitmapCache bitmapCache) {
		String chatBgUri = JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE);
		Drawable drawable;
    	if (chatBgUri != null) { 
    		drawable = bitmapCache.get(JeeOPlusConstants.IMAGE_UNREAD_BACKGROUND_WHITE);
    	}
    	else {
    		drawable = bitmapCache.get(JeeOPlusConstants.IMAGE_UNREAD_BACKGROUND_GREY);
    	}
    	JeeOPlusBackCompat.setBackground(ctlView, drawable);
	}
	
	/**
	 * Chat info is stored only when user data for the JID is already cached, because the display
	 * name comes from that cache. Without it, nothing is stored and the chat list is not notified.
	 */
	static public void storeChatInfo(String jid, JeeOPlusMessageStore.MessageDataBase chatData) {
		JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(jid);
  		if (userData != null) {
  			JeeOPlusChatListStore.getInstance().storeChatInfo(jid, userData.mDisplayName, chatData, false);
  			
			// The chat list fragment may not exist at this moment. When it does, it is told to
			// refresh the row for this JID after the store is updated.
			ChatFragment chatFragment = JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatFragment();
			if (chatFragment != null) {
				chatFragment.updateChatInfoState(jid, null);
			}
  		}
	}
	
	/**
	 * There are three routes. Story line and story messages are copied into their database data
	 * classes and handed to their own share helpers. All other types build a single ACTION_SEND
	 * intent and show a chooser. Any exception on any route is only reported to exception
	 * tracking, so a failed share shows nothing to the user.
	 */
	static public void shareContent(final Activity activity, JeeOPlusMessageStore.MessageDataBase chatMsg) {
    	try {
    		if (chatMsg instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) {
    			JeeOPlusMessageStore.JeeOPlusStoryLineMessageData jeeOPlusStoryLineMessageData = (JeeOPlusMessageStore.JeeOPlusStoryLineMessageData)chatMsg;
    			JeeOPlusStoryLineMessage.HeadlineData storyMessage = jeeOPlusStoryLineMessageData.mMessageProto;
    			// When both paths are set, only the image file is checked for existence, because
    			// the image path takes precedence here.
    			if (storyMessage.hasLocalImagePath() || storyMessage.hasLocalVideoPath()) { 
		    		File file;
		    		if (storyMessage.hasLocalImagePath()) {
		    			file = new File(storyMessage.getLocalImagePath());
		    		}
		    		else {
		    			file = new File(storyMessage.getLocalVideoPath());
		    		}
		    		if (file.exists() == false) {
		    			JeeOPlusHelper.showSnackbar(activity, R.id.chat_layout_id, R.string.error_content_not_found);
		    			return;
		    		}
		    	}
    			// Each field is copied only when the proto has it, so absent fields keep the data
    			// class's defaults.
    			PubSubStoryLineDB.StoryLineData storyLineData = new PubSubStoryLineDB.StoryLineData();
    			if (storyMessage.hasMessageText()) { 
    				storyLineData.mMessageText = storyMessage.getMessageText();
    			}
    			if (storyMessage.hasLocalVideoPath()) { 
    				storyLineData.mVideoLocalPath = storyMessage.getLocalVideoPath();
    			}
    			if (storyMessage.hasVideoUrl()) {   
    				storyLineData.mVideoUrl = storyMessage.getVideoUrl();
    			}
    			if (storyMessage.hasLocalImagePath()) { 
    				storyLineData.mImageLocalPath = storyMessage.getLocalImagePath();
    			}
    			if (storyMessage.hasImageUrl()) {  
    				storyLineData.mImageUrl = storyMessage.getImageUrl();
    			}
    			PubSubStoryLineHelper.shareInterAppContent(activity, storyLineData);
    		}
    		else if (chatMsg instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData) {
    			JeeOPlusMessageStore.JeeOPlusStoryMessageData jeeOPlusStoryMessageData = (JeeOPlusMessageStore.JeeOPlusStoryMessageData)chatMsg;
    			JeeOPlusStoryMessage.HeadlineData storyMessage = jeeOPlusStoryMessageData.mMessageProto;
    			if (storyMessage.hasLocalImagePath() || storyMessage.hasLocalVideoPath()) { 
		    		File file;
		    		if (storyMessage.hasLocalImagePath()) {
		    			file = new File(storyMessage.getLocalImagePath());
		    		}
		    		else {
		    			file = new File(storyMessage.getLocalVideoPath());
		    		}
		    		if (file.exists() == false) {
		    			JeeOPlusHelper.showSnackbar(activity, R.id.chat_layout_id, R.string.error_content_not_found);
		    			return;
		    		}
		    	}
    			PubSubStoryDB.StoryData storyData = new PubSubStoryDB.StoryData();
    			if (storyMessage.hasTitle()) { 
    				storyData.mTitle = storyMessage.getTitle();
    			}
    			if (storyMessage.hasMessageText()) { 
    				storyData.mMessageText = storyMessage.getMessageText();
    			}
    			if (storyMessage.hasDetailMessageText()) { 
    				storyData.mUrlOrDetailData = storyMessage.getDetailMessageText();
    			}
    			if (storyMessage.hasLocalVideoPath()) { 
    				storyData.mVideoLocalPath = storyMessage.getLocalVideoPath();
    			}
    			if (storyMessage.hasVideoUrl()) {   
    				storyData.mVideoUrl = storyMessage.getVideoUrl();
    			}
    			if (storyMessage.hasLocalImagePath()) { 
    				storyData.mImageLocalPath = storyMessage.getLocalImagePath();
    			}
    			if (storyMessage.hasImageUrl()) {  
    				storyData.mImageUrl = storyMessage.getImageUrl();
    			}
    			String descrMessage;
    			// The share description prefers non-empty detail text and otherwise falls back to
    			// the message text, which may itself be unset.
    			if ((storyData.mUrlOrDetailData != null) && (storyData.mUrlOrDetailData.isEmpty() == false)) {
    				descrMessage = storyData.mUrlOrDetailData;
    			}
    			else {
    				descrMessage = storyData.mMessageText;
    			}
    			PubSubStoryHelper.shareInterAppContent(activity, storyData, descrMessage);
    		}
    		else {
		        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		        emailIntent.setData(Uri.parse("mailto:"));
				if (chatMsg instanceof JeeOPlusMessageStore.ChatMessageData) {
					JeeOPlusMessageStore.ChatMessageData ChatData = (JeeOPlusMessageStore.ChatMessageData)chatMsg;
		    		String message = ChatData.mMessage;
		    		emailIntent.setType("text/plain");
		    		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		    	}
		    	else if (chatMsg instanceof JeeOPlusMessageStore.ChatLocationData) {
		    		JeeOPlusMessageStore.ChatLocationData locationChatData = (JeeOPlusMessageStore.ChatLocationData)chatMsg;
		    		// Builds the address line, a blank line, then a map query link. For example,
		    		// latitude 48.1 and longitude 11.5 end the text with "maps?q=48.1,11.5".
		    		String message = JeeOPlusApplication.getInstance().getString(R.string.address) + " " + locationChatData.mAddress + 
		    			             "\n\nhttp://maps.google.com/maps?q=" + locationChatData.mLatitude + "," + locationChatData.mLongitude;
		    		emailIntent.setType("text/plain");
		    		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		    	}
		    	else if (chatMsg instanceof JeeOPlusMessageStore.ChatContactData) {
		    		JeeOPlusMessageStore.ChatContactData contactChatData = (JeeOPlusMessageStore.ChatContactData)chatMsg;
		    		// The phone line uses a callable number built from the contact's region and
		    		// raw phone number, not the raw number alone.
		    		String message = JeeOPlusApplication.getInstance().getString(R.string.name) + " " + contactChatData.mDisplayName + "\n" + 
		    						 JeeOPlusApplication.getInstance().getString(R.string.phone_no) + " " + 
		    						 JeeOPlusHelper.createCallablePhoneNumber(contactChatData.mRegion, contactChatData.mPhoneNumber);
		    		emailIntent.setType("text/plain");
		    		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		    	}
		    	else if (chatMsg instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData) {
		    		JeeOPlusMessageStore.JeeOPlusMixedContentData mixedContentData = (JeeOPlusMessageStore.JeeOPlusMixedContentData)chatMsg;
		    		// Mixed content is shared with its caption as text and the local file as the
		    		// stream. The image type is used only for the mixed-image media type; every
		    		// other media type is sent as video.
		    		File file = new File(mixedContentData.mUri.toString());
		    		if (file.exists() == false) {
		    			JeeOPlusHelper.showSnackbar(activity, R.id.chat_layout_id, R.string.error_content_not_found);
		    			return;
		    		}
		    		if (mixedContentData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_IMAGE_CONTENT) { 
	    				emailIntent.setType("image/*");
		    		}
		    		else {
		    			emailIntent.setType("video/*");
		    		}
		    		emailIntent.putExtra(Intent.EXTRA_TEXT, mixedContentData.mMessage);
		    		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		    	}
		    	else if (chatMsg instanceof JeeOPlusMessageStore.ChatMediaData) {
		    		JeeOPlusMessageStore.ChatMediaData mediaChatData = (JeeOPlusMessageStore.ChatMediaData)chatMsg;
		    		File file = new File(mediaChatData.mUri.toString());
		    		if (file.exists() == false) {
		    			JeeOPlusHelper.showSnackbar(activity, R.id.chat_layout_id, R.string.error_content_not_found);
		    			return;
		    		}
		    		// Only MESSAGE_TYPE_VIDEO is shared as video; any other media type falls back
		    		// to the image type.
		    		if (mediaChatData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO) { 
	    				emailIntent.setType("video/*");
		    		}
		    		else {
		    			emailIntent.setType("image/*");
		    		}
		    		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		    	}
		    	else if (chatMsg instanceof JeeOPlusMessageStore.ChatFileData) {
		    		JeeOPlusMessageStore.ChatFileData fileChatData = (JeeOPlusMessageStore.ChatFileData)chatMsg;
		    		File file = new File(fileChatData.mUri.toString());
		    		if (file.exists() == false) {
		    			JeeOPlusHelper.showSnackbar(activity, R.id.chat_layout_id, R.string.error_content_not_found);
		    			return;
		    		}
    				// Generic files get the wildcard type, so any receiving app can be offered in
    				// the chooser.
    				emailIntent.setType("*/*");
		    		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		    	}
		    	else if ((chatMsg instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) ||
    					 (chatMsg instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData)) {
    				ServiceShoppingGridData fwdData;
    				if (chatMsg instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) {
    					JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData jeeOPlusServiceShoppingProductMessageData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData)chatMsg;
    					fwdData = jeeOPlusServiceShoppingProductMessageData.mData;
    				}
    				else {
    					JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData jeeOPlusServiceShoppingBookMessageData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData)chatMsg;
    					fwdData = jeeOPlusServiceShoppingBookMessageData.mData;
    				}
    				// The text is made of blocks separated by blank lines: label (if present),
    				// selling price, shipping charges or the "free shipping" labels, then product
    				// URL. Example: no label, price "9.99", empty charges gives "\n\n9.99\n\n"
    				// plus the two shipping labels, then "\n\n" and the URL.
    				String message = ""; 
    				if (fwdData.hasLabel()) {
    					message = fwdData.getLabel();
    				}
    				message += "\n\n" + fwdData.getSellingPrice();
    				String charges = fwdData.getShippingCharges();
    				if ((charges != null) && !charges.isEmpty()) {
    					message += "\n\n" + charges;
    				}
    				else {
    					message += "\n\n" + JeeOPlusApplication.getInstance().getString(R.string.label_shipping_charges) +
   								   JeeOPlusApplication.getInstance().getString(R.string.label_shipping_free);
    				}
    				message += "\n\n" + fwdData.getProductUrl();
    				emailIntent.setType("text/plain");
    				emailIntent.putExtra(Intent.EXTRA_TEXT, message);
    			}
		    	// The subject is the preview title followed by the current user's display name,
		    	// and it is added for every message type on this route.
		    	String subject = JeeOPlusApplication.getInstance().getString(R.string.message_preview_title) + " " + CurrentUserData.getInstance().getUserData().getDisplayName();
		        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.title_activity_simpledatareceive)));
    		}
    	}
    	catch (Exception e) { 
    		CoreApplication.trackException(e);
		}
	}
	
	/**
	 * Inflates the info bar with no parent, so the caller must attach the returned view itself. A
	 * zero colour means "keep the layout's colour", which is why fully transparent black cannot be
	 * requested. The close icon is made visible and wired only when a close callback is given.
	 */
	static public View getChatInfobarView(Activity activity, CharSequence displayName, CharSequence description, Bitmap bitmap, int textColor, int backgroundColor, final Runnable closeRunnable) {
		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.chat_infobar_view, null);
		
		EmotIconTextView chatInfoBarDispNameCtl = (EmotIconTextView)view.findViewById(R.id.chat_infobar_displayname_id);
		ImageView chatInfoBarImageCtl = (ImageView)view.findViewById(R.id.chat_infobar_image_id);
    	JeeOPlusTextView chatInfoBarDescrCtl = (JeeOPlusTextView)view.findViewById(R.id.chat_infobar_description_id);
    	ImageView chatInfoBarCloseCtl = (ImageView)view.findViewById(R.id.chat_infobar_close_id);
    	
    	if (closeRunnable != null) { 
    		chatInfoBarCloseCtl.setVisibility(View.VISIBLE);
    		chatInfoBarCloseCtl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRunnable.run();
				}    		
    		});
    	}
    	// A backgroundColor of 0 leaves the layout's own background untouched instead of making it
    	// transparent.
    	if (backgroundColor != 0) {
    		view.setBackgroundColor(backgroundColor);
    	}
    	// Name and description share one text colour; when it is 0, both keep the colours from the
    	// layout.
    	if (textColor != 0) {
    		chatInfoBarDispNameCtl.setTextColor(textColor);
    		chatInfoBarDescrCtl.setTextColor(textColor);
    	}
    	chatInfoBarDispNameCtl.setText(displayName);
    	chatInfoBarDescrCtl.setText(description);
    	// Without a bitmap no image is set; the image control is passed to CoreHelper.resetSize
    	// instead.
    	if (bitmap != null) {
    		chatInfoBarImageCtl.setImageBitmap(bitmap);
    	}
    	else {
    		CoreHelper.resetSize(chatInfoBarImageCtl);
    	}
    	return view;
	}
}
