/*
 * Manages the signed-in user's story line: a publish-subscribe node named from the user name, the
 * items published to it and the local database rows that mirror them. On login the node is
 * restored or created, the user subscribes to every roster contact's node, and each contact gets a
 * chat message asking them to subscribe back. Outgoing content flows from message-store objects
 * into stored HeadlineData rows, then into encrypted items published under one of five rotating
 * item ids. Incoming items are Base64-decoded, their media downloaded and thumbnailed into a local
 * message form. The remaining helpers pick a view type, summary text or share intent for a stored
 * row.
 */
package quarivik.jeeoplus.pubsubstoryline;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.pubsubstory.JeeOPlusStory;
import quarivik.jeeoplus.ui.sticker.AnimationFileHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds only static helpers and keeps no state of its own; shared state lives in the
 * PubSubStoryLine singleton and node map, the roster singleton and the preferences store.
 */
public abstract class PubSubStoryLineHelper {
	/**
	 * Size of the rotation used by getStoryLineItemId: items are published under ids suffixed 1 to
	 * 5, so the node keeps at most five distinct items and the sixth publish reuses id 1.
	 */
	final public static int MAX_PUBLISHED_ITEMS = 5;
	/**
	 * Image used for the welcome item when the request to CREATE_NODE_WELCOME_IMAGE_URL_RANDOM
	 * does not return HTTP 200.
	 */
	private static final String CREATE_NODE_WELCOME_IMAGE_URL = "https://files.example/drive/uploads/moments/mymoments.caix.jpg";
	/**
	 * Endpoint that createStoryLineNode POSTs the user name to; the body of a 200 response, with
	 * carriage returns removed, becomes the welcome image URL.
	 */
	private static final String CREATE_NODE_WELCOME_IMAGE_URL_RANDOM = "https://files.example/drive/moments/mymoments.php";

	public PubSubStoryLineHelper() {
		super();
	}

	/**
	 * This function will create story line node when user logs in to server.
	 */
	public static void createStoryLineNodeAsync() {
		// Node restore or creation, subscriptions and the welcome request all do network I/O, so
		// they run on a new thread instead of the caller's; the boolean result of
		// createStoryLineNode is dropped.
		Thread t = new Thread() {
			@Override
			public void run() {
				createStoryLineNode(true);
			}
		};
		t.start();
    }

	/**
	 * This function will create story line node when user logs in to server.
	 */
	public static boolean createStoryLineNode(boolean isFirstLogin) 
	{
		// The node name is NODE_NAME_PREFIX plus the connection's user name, the same form
		// subscribeStoryLineUser builds for contacts.
		String nodeName = getStoryLineNodeName();
		PubSubStoryLine storyline = PubSubStoryLine.getInstance();
		boolean status = false;
		// Restoring an existing node is tried first and creation only happens when restore fails;
		// success of either lets the rest of the method run.
		if (storyline.restoreNode(nodeName)) {
			status = true;
		}
		else {
			if (storyline.createNode(nodeName))
				status = true;
		}
		
        // Only once the node exists does the user subscribe to each contact's node and ask each
        // contact to subscribe back; if both restore and create fail, false is returned and no
        // messages are sent.
        if (status) {
			CoreHelper.logMetrics(225,0);
			subscribeAllStoryLine(isFirstLogin);
			notifyAllUsersToSubscribe();

			// Any exception in the welcome step, such as missing user data, turns the result to
			// false even though the node and the subscriptions already succeeded.
			try {
				String statusMessage = CurrentUserData.getInstance().getUserData().getStatusMessage();
				// The welcome item is only published when the profile status message is non-null
				// and non-empty; otherwise status stays true and nothing is published.
				if (statusMessage != null) {
					if (!statusMessage.isEmpty()) {
						String shareInfo = JeeOPlusApplication.getInstance().getString(R.string.storyline_share_favorites);

						ArrayList<ParcelableNameValuePair> headers = new ArrayList<>();
						// Authenticate with the server
						String usernamePassword = "YOUR_USERNAME:YOUR_PASSWORD";
						// NO_WRAP keeps the Base64 output on one line, so the header value carries
						// no line break.
						String encoded = Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP);
						headers.add(new ParcelableNameValuePair("Authorization", "Basic " + encoded));

						ArrayList<ParcelableNameValuePair> params = new ArrayList<>();
						params.add(new ParcelableNameValuePair("username", JeeOPlusConnection.getInstance().getUserName()));
						Intent intentres = JeeOPlusHttpRequestService.processHttpRequest(CREATE_NODE_WELCOME_IMAGE_URL_RANDOM,JeeOPlusHttpRequestService.METHOD_VALUE_POST,-2,headers,params);
						// -2 is the default when the result carries no response code; it never
						// equals HTTP_OK, so a missing code falls back to the fixed welcome image.
						int requestStatus = intentres.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -2);
						// Use the image returned by the server, or the default welcome image on failure
						String imageUrl = (requestStatus == HttpURLConnection.HTTP_OK) ? intentres.getStringExtra(JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME).replace("\r","")
								: CREATE_NODE_WELCOME_IMAGE_URL;

						// The welcome item has the FirstWelcomeMessage subtype and the status
						// message as text, stamped with the current time, which is also its key in
						// the local database.
						JeeOPlusStoryLine.HeadlineData.Builder builder = JeeOPlusStoryLine.HeadlineData.newBuilder();
						builder.setUserName(JeeOPlusConnection.getInstance().getUserName());
						builder.setTime(Calendar.getInstance().getTimeInMillis());
						builder.setType(JeeOPlusStoryLine.HeadlineData.Type.Message_VALUE);
						builder.setShareInfo(shareInfo);
						builder.setSubType(JeeOPlusStoryLine.HeadlineData.SubType.FirstWelcomeMessage_VALUE);
						builder.setMessageText(statusMessage);
						builder.setImageUrl(imageUrl);
						JeeOPlusStoryLine.HeadlineData headlineData = builder.build();
						// Published under the next rotating item id with the payload encrypted by
						// CoreHelper; the publish result is not checked, so the local row is
						// stored either way.
						PubSubStoryLine.getInstance().publish(getStoryLineItemId(), JeeOPlusPubSub.NAMESPACE_PUBSUB_STORYLINESTATE, JeeOPlusPubSub.STORYLINESTATE_ID, CoreHelper.encryptProtoData(headlineData));
						// Stored as already delivered and then marked read by the same time, so
						// the user's own welcome item does not show as unread; updateUIData
						// refreshes views for that time.
						PubSubStoryLine.getInstance().getPubSubStoryLineDB().storeData(false, headlineData, headlineData.getTime(), null, false, PubSubStoryLineDB.IS_DELIVERED);
						PubSubStoryLine.getInstance().getPubSubStoryLineDB().setReadState(headlineData.getTime());
						PubSubStoryLine.getInstance().updateUIData(headlineData.getTime());
					}
				}
			} catch (Exception e) {
				status = false;
			}
        }
		// True means the node exists and the welcome step, if it ran, threw nothing.
		return status;
    }
		
	/**
	 * This function will restore/create story line node when user logs in.
	 */
	public static boolean restoreNode()
	{
		String nodeName = getStoryLineNodeName();
		PubSubStoryLine storyline = PubSubStoryLine.getInstance();
		// If the node cannot be restored it is created with isFirstLogin false, which still
		// subscribes, notifies contacts and may publish a welcome item.
		boolean status = storyline.restoreNode(nodeName);
		if (!status) //Create the node if it could not be restored.
		{
			status = createStoryLineNode(false);
		}
		return status;
    }

	/**
	 * This function will return story line node name.
	 */
	public static String getStoryLineNodeName() 
	{
        // Uses the connection's own user name as is, while contact addresses go through
        // StringUtils.parseName first.
        String devId = JeeOPlusConnection.getInstance().getUserName();
        String nodeName = PubSubStoryLine.NODE_NAME_PREFIX + devId;
		return nodeName;
    }
	
	/*
	 * This function will tell if node info is available for a user
	 */
	public static Boolean isNodeInfoAvailable(String userName)
	{
		// parseName keeps the part before '@', so "u1@host/res" maps to NODE_NAME_PREFIX + "u1".
		String devId = StringUtils.parseName(userName);
        String nodeName = PubSubStoryLine.NODE_NAME_PREFIX + devId;
        // True only when PubSubStoryLine already has a node registered under that name.
        return PubSubStoryLine.containsNode(nodeName);
	}
	
	/**
     * Ask all roster contacts to subscribe to this user's story line
     */
	public static void notifyAllUsersToSubscribe() 
	{
		// Sends one subscribe request per roster entry with time 0, the same value
		// subscribeAllStoryLine uses.
		RosterContacts contacts = IQRosterResult.getInstance().getRosterContacts();
		for(RosterContacts.RosterInfo rosterInfo : contacts.getRosterInfos()){
			notifyUserToSubscribe(rosterInfo.mUserName,0L);
		}
	}
	
	/**
     * Ask the given user to subscribe to this user's story line
     */
	public static void notifyUserToSubscribe(String userName,long time) 
	{
		try {
			// The body is the sender's full connection address encrypted with JeeOPlusCrypto, so
			// the receiver learns whose node to subscribe to; the packet id is the subscribe
			// prefix followed by the time argument, e.g. 0 from login or an item's time from
			// publishContent.
			JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
			String connectionMessage = conn.getConnection().getUser();
			String methodName = JeeOPlusConstants.PACKETID_STORYLINE_SUBSCRIBE_PREFIX + Long.toString(time);
			// Group addresses get a groupchat message, every other address a chat message.
			final Message message = new Message(userName,
					JeeOPlusConnection.isGroupJID(userName)? Message.Type.groupchat :Message.Type.chat);
			message.setFrom(conn.getConnection().getUser());
			message.setPacketID(methodName);
			message.setBody(JeeOPlusCrypto.getInstance().encrypt(connectionMessage));
			
			// Failures such as a missing connection are swallowed, so callers get no signal that
			// the request was not sent.
			conn.sendPacket(message);
		} catch (Exception e) {
		}
	}
	
	/**
     * Ask the given user to unsubscribe from this user's story line
     */
	public static void notifyUserToUnSubscribe(String userName) 
	{
		try {
			JeeOPlusConnection conn = JeeOPlusConnection.getInstance();				
			String connectionMessage = conn.getConnection().getUser();
			Calendar c = Calendar.getInstance();
			// Unlike the subscribe request, the packet id suffix is the current time in
			// milliseconds rather than a passed-in time.
			long id = c.getTime().getTime();
			String methodName = JeeOPlusConstants.PACKETID_STORYLINE_UNSUBSCRIBE_PREFIX + Long.toString(id);
			final Message message = new Message(userName,JeeOPlusConnection.isGroupJID(userName)? Message.Type.groupchat :Message.Type.chat);
			message.setFrom(conn.getConnection().getUser());
			message.setPacketID(methodName);
			message.setBody(JeeOPlusCrypto.getInstance().encrypt(connectionMessage));
			conn.sendPacket(message);
		} catch (Exception e) {
		}
	}
	
	/**
     * Subscribe to all members that are in roster
     */
	public static void subscribeAllStoryLine(boolean isFirstLogin) 
	{
		// For each roster contact the node name is built from the contact address and subscribed;
		// isFirstLogin is passed through to PubSubStoryLine.subscribe.
		RosterContacts contacts = IQRosterResult.getInstance().getRosterContacts();
		for(RosterContacts.RosterInfo rosterInfo : contacts.getRosterInfos())
		{
			subscribeStoryLineUser(rosterInfo.mUserName,0L,isFirstLogin);
		}
	}
	
	/**
     * Unsubscribe from all known story lines
     */
	public static void unsubscribeAllStoryLine() 
	{
		// Iterates a copy of the map's values, so changes to the map while nodes are unsubscribed
		// cannot disturb the loop; the map is then cleared so no node stays registered.
		ArrayList<PubSubStoryLine> storyLines = new ArrayList<PubSubStoryLine>(PubSubStoryLine.getStoryLineList().values());
		for (PubSubStoryLine storyLine: storyLines) {
			unsubscribeStoryLine(storyLine.getNodeName());
		}
		
		PubSubStoryLine.getStoryLineList().clear();
	}
	
	/**
     * Subscribe to a user
     */
	public static void subscribeStoryLineUser(String userName,long subscribedTime,boolean isFirstLogin) 
	{
		// Same name derivation as isNodeInfoAvailable, so one contact always resolves to one node.
		String devId = StringUtils.parseName(userName);
        String nodeName = PubSubStoryLine.NODE_NAME_PREFIX + devId;
		PubSubStoryLine storylineNode = PubSubStoryLine.get(nodeName);
		storylineNode.subscribe(subscribedTime,isFirstLogin);
	}
	
	/**
     * Unsubscribe from a user
     */
	public static void unsubscribeStoryLineUser(String userName) 
	{
		String devId = StringUtils.parseName(userName);
        String nodeName = PubSubStoryLine.NODE_NAME_PREFIX + devId;
		PubSubStoryLine storylineNode = PubSubStoryLine.get(nodeName);
		storylineNode.unsubscribe();
	}

	/**
     * Unsubscribe from a node
     */
	public static void unsubscribeStoryLine(String nodeName) 
	{
		// Takes a node name as stored in the node map, not a user address.
		PubSubStoryLine storylineNode = PubSubStoryLine.get(nodeName);
		storylineNode.unsubscribe();
	}
	
	/**
     * Update Read State
     */
	public static void updateUnreadState(PubSubStoryLineDB.StoryLineData storylineData) 
	{
		try {
			// Local read state is set first, keyed by item time, so the item shows as read even if
			// sending the receipt fails.
			PubSubStoryLine.getInstance().getPubSubStoryLineDB().setReadState(storylineData.mTime);
					
			JeeOPlusConnection conn = JeeOPlusConnection.getInstance();	
			// The encrypted body is the item time, which identifies the read item to its author;
			// the packet id is the read prefix plus the current time.
			String methodId = Long.toString(storylineData.mTime);
			Calendar c = Calendar.getInstance();
			long id = c.getTime().getTime();
			String methodName = JeeOPlusConstants.PACKETID_STORYLINE_STATUS_READ_PREFIX + Long.toString(id);
			// The receipt goes to the item's author, as a groupchat message when that address is a
			// group.
			final Message message = new Message(storylineData.mUserName,
					JeeOPlusConnection.isGroupJID(storylineData.mUserName)? Message.Type.groupchat :Message.Type.chat);
			message.setFrom(conn.getConnection().getUser());
			message.setPacketID(methodName);
			message.setBody(JeeOPlusCrypto.getInstance().encrypt(methodId));
			
			conn.sendPacket(message);
		} catch (Exception e) {
		}
	}
	
	/**
     * encode Read UserData
     */
	public static String encodeReadUserData(String userName,String displayName,String msgTime)
	{
		// Joins fields with ':', e.g. ("u1", "A", "1700") gives "u1:A:1700"; the decoders split on
		// the first and last colon, so only the display name may itself contain colons.
		return userName + ":" + displayName + ":" + msgTime; 
	}
	
	/**
     * decode Read UserName
     */
	public static String decodeReadUserName(String readUserDetail) 
	{
		// Returns the text before the first colon, or null when there is none; "u1:A:1700" gives
		// "u1".
		int firstIndex = readUserDetail.indexOf(":");
		if (firstIndex == -1) {
			return null;
		}
		return readUserDetail.substring(0,firstIndex);
	}
	
	/**
     * decode Read User Display Name
     */
	public static String decodeReadUserDisplayName(String readUserDetail) 
	{
		String displayName = null;
		
		// The display name is everything between the first and last colon, so "u1:A:B:1700" gives
		// "A:B"; with no colon the result is null.
		int firstIndex = readUserDetail.indexOf(":");
		if (firstIndex != -1) {
			int lastIndex = readUserDetail.lastIndexOf(":");
			if (lastIndex != -1) {
				displayName = readUserDetail.substring(firstIndex + 1,lastIndex);
			}
		}
		
		return displayName;
	}
	
	/**
     * decode Read Time
     */
	public static String decodeReadUserTime(String readUserDetail) 
	{
		String readTime = null;
		try {
			// The text after the last colon is parsed as milliseconds and formatted for the
			// current locale; with no colon the whole string is parsed, and any parse failure
			// returns null.
			int lastIndex = readUserDetail.lastIndexOf(":");
			readTime = JeeOPlusHelper.getFormattedTime(new Date(Long.parseLong(readUserDetail.substring(lastIndex + 1))),JeeOPlusLocaleHelper.getLocale());
		} catch (Exception e) {
			
		}
		return readTime;
	}
	
	/**
     * get the PubSub Item Id. Item Id goes from 1 to 5. After the 5th, older items are simply updated instead of 
     * creating new
     */
	public static String getStoryLineItemId() 
	{
		// Reads the last used index and advances it, wrapping at MAX_PUBLISHED_ITEMS: stored 3
		// gives 4, stored 5 gives 1, and any stored value above 5 also gives 1.
		int storyLineIndex = JeeOPlusPreferences.getInt(JeeOPlusPreferences.STORYLINE_CURRENT_INDEX);
		if (storyLineIndex >= MAX_PUBLISHED_ITEMS) {
			storyLineIndex = 1;
		}
		else {
			storyLineIndex++;
		}
		
		// The id is STORYLINESTATE_ID followed by the index, e.g. suffix 4; the finally block
		// saves the new index after the string is built, so the next call continues the rotation.
		try {
			return JeeOPlusPubSub.STORYLINESTATE_ID + storyLineIndex; 
		} finally {
			JeeOPlusPreferences.setInt(JeeOPlusPreferences.STORYLINE_CURRENT_INDEX,storyLineIndex);
		}
	}
	
	/**
     * store content
     */
	public static void storeContent(JeeOPlusMessageStore.MessageDataBase messageDataBase) 
	{
		// Each branch turns one message-store type into a stored, not yet sent row; share info is
		// the fixed resource text except in the story branch.
		String shareInfo = JeeOPlusApplication.getInstance().getResources().getString(R.string.storyline_share_favorites);
		// Plain chat message: text only, with no local path, so no media URL is recorded.
		if (messageDataBase instanceof JeeOPlusMessageStore.ChatMessageData) {
			JeeOPlusMessageStore.ChatMessageData chatData = (JeeOPlusMessageStore.ChatMessageData)messageDataBase;
			storeContent(JeeOPlusStoryLine.HeadlineData.SubType.Generic_VALUE,chatData.mId,shareInfo,chatData.mMessage,null,null,false,PubSubStoryLineDB.IS_NOTSENT, 0, 0, 0,null,0.0,0.0,null,0);
		}
		else if (messageDataBase instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData) {
			// Mixed content: the URI is stored as the local media path with no remote URL yet, and
			// the video flag follows the mixed video media type.
			JeeOPlusMessageStore.JeeOPlusMixedContentData mixedContentData = (JeeOPlusMessageStore.JeeOPlusMixedContentData)messageDataBase;
			storeContent(JeeOPlusStoryLine.HeadlineData.SubType.Generic_VALUE,mixedContentData.mId,shareInfo,mixedContentData.mMessage,
					mixedContentData.mUri.toString(),null,(mixedContentData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_VIDEO_CONTENT),
					PubSubStoryLineDB.IS_NOTSENT,0,0,0,null,0.0,0.0,null,0);
		}
		else if (messageDataBase instanceof JeeOPlusMessageStore.ChatMediaData) {
			// The two animated-image media types map to story line image type values; any other
			// media type keeps 0.
			JeeOPlusMessageStore.ChatMediaData chatMediaData = (JeeOPlusMessageStore.ChatMediaData)messageDataBase;
			int imageType = 0;
			if (chatMediaData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE)
				imageType = JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE;
			else if (chatMediaData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION)
				imageType = JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE;
			// Media-only row: no text, the URI as local path, and the video flag set only for the
			// video media type.
			storeContent(JeeOPlusStoryLine.HeadlineData.SubType.Generic_VALUE,chatMediaData.mId,shareInfo,null,chatMediaData.mUri.toString(),null,(chatMediaData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO),PubSubStoryLineDB.IS_NOTSENT,0,0,0,null,0.0,0.0,null,imageType);
		}
		else if (messageDataBase instanceof JeeOPlusMessageStore.ChatStickerBitmapData) {
			// Sticker bytes go in as the media blob with a sticker subtype, which publishContent
			// and getItemViewType later check.
			JeeOPlusMessageStore.ChatStickerBitmapData chatStickerBitmapData = (JeeOPlusMessageStore.ChatStickerBitmapData)messageDataBase;
			storeContent(JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE,chatStickerBitmapData.mId,shareInfo,null,null,null,false,PubSubStoryLineDB.IS_NOTSENT,0,0,0,chatStickerBitmapData.mData,0.0,0.0,null,0);
		}
		else if (messageDataBase instanceof JeeOPlusMessageStore.ChatStickerGifData) {
			JeeOPlusMessageStore.ChatStickerGifData chatStickerGifData = (JeeOPlusMessageStore.ChatStickerGifData)messageDataBase;
			storeContent(JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE,chatStickerGifData.mId,shareInfo,null,null,null,false,PubSubStoryLineDB.IS_NOTSENT,0,0,0,chatStickerGifData.mData,0.0,0.0,null,0);
		}
		else if (messageDataBase instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData) {
			JeeOPlusMessageStore.JeeOPlusStoryMessageData story = (JeeOPlusMessageStore.JeeOPlusStoryMessageData) messageDataBase;
		    // Text is the title plus a blank line, then the detail text if present, else the short
		    // text; title "T" and text "x" give "T\n\nx".
		    String messageInfo = "";
		    if (story.mMessageProto.hasTitle()) {
		    	messageInfo = story.mMessageProto.getTitle() + "\n\n";
		    }
		    if (story.mMessageProto.hasDetailMessageText()) {
		    	messageInfo += story.mMessageProto.getDetailMessageText();
		    }
		    else if (story.mMessageProto.hasMessageText()) {
		    	messageInfo += story.mMessageProto.getMessageText();
		    }
		    // With both an image and a video URL the row keeps the image as a still beside the
		    // video via storeContentForVideoUrl, with the story's node name as share info.
		    if ((story.mMessageProto.hasImageUrl()) && (story.mMessageProto.hasVideoUrl())) {
				String videoUrl = story.mMessageProto.getVideoUrl();
				String imageUrl = story.mMessageProto.getImageUrl();
				String localImagePath = null;
				if (story.mMessageProto.hasLocalImagePath()) {
				   localImagePath = story.mMessageProto.getLocalImagePath();
			    }
			    storeContentForVideoUrl(story.mMessageProto.getNodeName(),story.mId,messageInfo,imageUrl,
			    		                videoUrl,localImagePath,PubSubStoryLineDB.IS_NOTSENT,
			    		                story.mMessageProto.hasTextBackgroundColorId()? 
							story.mMessageProto.getTextBackgroundColorId() :0,story.mMessageProto.hasTextSizeId()? story.mMessageProto.getTextSizeId():0,story.mMessageProto.hasTextTypefaceId()? story.mMessageProto.getTextTypefaceId():0,
								  story.mMessageProto.hasLatitude()? story.mMessageProto.getLatitude():0.0,story.mMessageProto.hasLongitude()? story.mMessageProto.getLongitude():0.0,story.mMessageProto.hasAddress()? story.mMessageProto.getAddress().toStringUtf8():null);
		    }
		    else {
			    // Otherwise one remote URL is chosen, video before image, with its matching local
			    // path when present.
			    String urlMedia = null;
			    String urlLocalMedia = null;
			    if (story.mMessageProto.hasVideoUrl()) {
			    	urlMedia = story.mMessageProto.getVideoUrl();
			    	if (story.mMessageProto.hasLocalVideoPath()) {
			    		urlLocalMedia = story.mMessageProto.getLocalVideoPath();
			    	}
			    	else {
			    		urlLocalMedia = null;
			    	}
			    }
			    else if (story.mMessageProto.hasImageUrl()) {
			    	urlMedia = story.mMessageProto.getImageUrl();
			    	if (story.mMessageProto.hasLocalImagePath()) {
			    		urlLocalMedia = story.mMessageProto.getLocalImagePath();
			    	}
			    	else {
			    		urlLocalMedia = null;
			    	}
			    }
			    // JeeOPlusStory image type values are translated to the JeeOPlusStoryLine values;
			    // absent or other values give 0.
			    int imageType = 0;
			    if (story.mMessageProto.hasImageType()) {
			    	if (story.mMessageProto.getImageType() == JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE)
			    		imageType = JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE;
			    	else if (story.mMessageProto.getImageType() == JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE)
			    		imageType = JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE;
			    }
			    // The remote URL only survives if a local path is also present, because the
			    // storeContent overload below records the URL only in that case.
			    storeContent(JeeOPlusStoryLine.HeadlineData.SubType.Generic_VALUE,story.mId,story.mMessageProto.getNodeName(),messageInfo,urlLocalMedia,urlMedia,story.mMessageProto.hasVideoUrl(),PubSubStoryLineDB.IS_NOTSENT,
									 story.mMessageProto.hasTextBackgroundColorId()? 
							story.mMessageProto.getTextBackgroundColorId() :0,story.mMessageProto.hasTextSizeId()? story.mMessageProto.getTextSizeId():0,story.mMessageProto.hasTextTypefaceId()? story.mMessageProto.getTextTypefaceId():0,null,
								 story.mMessageProto.hasLatitude()? story.mMessageProto.getLatitude():0.0,story.mMessageProto.hasLongitude()? story.mMessageProto.getLongitude():0.0,
										 story.mMessageProto.hasAddress()? story.mMessageProto.getAddress().toStringUtf8():null,imageType);
		    }
		}
		else if (messageDataBase instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) {
			// Same flow as the story branch, except that text is only the message text, share info
			// is the fixed resource text, and imageType is copied without translation.
			JeeOPlusMessageStore.JeeOPlusStoryLineMessageData story = (JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) messageDataBase;
		    String messageInfo = "";
		    if (story.mMessageProto.hasMessageText()) {
		    	messageInfo += story.mMessageProto.getMessageText();
		    }
		    if ((story.mMessageProto.hasImageUrl()) && (story.mMessageProto.hasVideoUrl())) {
				String videoUrl = story.mMessageProto.getVideoUrl();
				String imageUrl = story.mMessageProto.getImageUrl();
				String localImagePath = null;
				if (story.mMessageProto.hasLocalImagePath()) {
				   localImagePath = story.mMessageProto.getLocalImagePath();
			    }
			    storeContentForVideoUrl(shareInfo,story.mId,messageInfo,imageUrl,videoUrl,
			    		localImagePath,PubSubStoryLineDB.IS_NOTSENT,
			    		story.mMessageProto.hasTextBackgroundColorId()? 
							story.mMessageProto.getTextBackgroundColorId() :0,story.mMessageProto.hasTextSizeId()? story.mMessageProto.getTextSizeId():0,story.mMessageProto.hasTextTypefaceId()? story.mMessageProto.getTextTypefaceId():0,
								  story.mMessageProto.hasLatitude()? story.mMessageProto.getLatitude():0.0,story.mMessageProto.hasLongitude()? story.mMessageProto.getLongitude():0.0,story.mMessageProto.hasAddress()? story.mMessageProto.getAddress().toStringUtf8():null);
		    }
		    else {
			    String urlMedia = null;
			    String urlLocalMedia = null;
			    if (story.mMessageProto.hasVideoUrl()) {
			    	urlMedia = story.mMessageProto.getVideoUrl();
			    	if (story.mMessageProto.hasLocalVideoPath()) {
			    		urlLocalMedia = story.mMessageProto.getLocalVideoPath();
			    	}
			    	else {
			    		urlLocalMedia = null;
			    	}
			    }
			    else if (story.mMessageProto.hasImageUrl()) {
			    	urlMedia = story.mMessageProto.getImageUrl();
			    	if (story.mMessageProto.hasLocalImagePath()) {
			    		urlLocalMedia = story.mMessageProto.getLocalImagePath();
			    	}
			    	else {
			    		urlLocalMedia = null;
			    	}
			    }
			    storeContent(JeeOPlusStoryLine.HeadlineData.SubType.Generic_VALUE,story.mId,shareInfo,messageInfo,urlLocalMedia,
			    		urlMedia,story.mMessageProto.hasVideoUrl(),PubSubStoryLineDB.IS_NOTSENT,
			    		story.mMessageProto.hasTextBackgroundColorId()? 
							story.mMessageProto.getTextBackgroundColorId() :0,story.mMessageProto.hasTextSizeId()? story.mMessageProto.getTextSizeId():0,story.mMessageProto.hasTextTypefaceId()? story.mMessageProto.getTextTypefaceId():0,null,
								  story.mMessageProto.hasLatitude()? story.mMessageProto.getLatitude():0.0,story.mMessageProto.hasLongitude()? story.mMessageProto.getLongitude():0.0,story.mMessageProto.hasAddress()? story.mMessageProto.getAddress().toStringUtf8():null,story.mMessageProto.hasImageType()? story.mMessageProto.getImageType():0);
		    }
		}
	}
	
	
	/**
     * store content
     */
	public static PubSubStoryLineDB.StoryLineData storeContent(int msgSubType,long time,String shareInfo,String msgtext,String msgImagePath,
			String urlMedia,boolean isVideo,byte state,int textBackgroundColorId,int textSizeId,int textTypefaceId,
			byte[] mediaBlob,double latitude,double longitude,String address,int imageType) {
		// Builds a HeadlineData for the current user with the given time as both item time and
		// database key and stores it; if anything throws, the exception is reported and null is
		// returned.
		PubSubStoryLineDB.StoryLineData storylinedata = null;
		try {
			JeeOPlusStoryLine.HeadlineData.Builder builder = JeeOPlusStoryLine.HeadlineData.newBuilder();
			builder.setUserName(JeeOPlusConnection.getInstance().getUserName());
			builder.setTime(time);
			builder.setType(JeeOPlusStoryLine.HeadlineData.Type.Message_VALUE);
			builder.setShareInfo(shareInfo);
			builder.setSubType(msgSubType);
			builder.setImageType(imageType);
			// Empty text is left unset instead of stored as an empty field.
			if (msgtext != null) {
				if (!msgtext.isEmpty()) {
				   builder.setMessageText(msgtext);
				}
		    }
			// A remote URL is recorded only when a local path is also given, as the video URL when
			// isVideo and the image URL otherwise.
			if ((msgImagePath != null) && (!msgImagePath.isEmpty())) {
				if ((urlMedia != null) && (!urlMedia.isEmpty())) {
					if (isVideo) {
						builder.setVideoUrl(urlMedia);
					}
					else {
						builder.setImageUrl(urlMedia);
					}
				}
			}
			if (mediaBlob != null) {
				// ByteString.copyFrom copies the array, so later changes to mediaBlob do not reach
				// the built message.
				builder.setMediaBlob(ByteString.copyFrom(mediaBlob));
			}
			// Styling ids and coordinates are always set, even when 0 or 0.0.
			builder.setTextBackgroundColorId(textBackgroundColorId);
			builder.setTextSizeId(textSizeId);
			builder.setTextTypefaceId(textTypefaceId);
			builder.setLatitude(latitude);
			builder.setLongitude(longitude);
			if (address != null) {
				if (!address.isEmpty()) {
				   builder.setAddress(ByteString.copyFromUtf8(address));
				}
		    }
			JeeOPlusStoryLine.HeadlineData data = builder.build();
			// Stored with true as the first argument, where the welcome item passes false; state
			// comes from the caller and is IS_NOTSENT for every call from
			// storeContent(MessageDataBase).
			storylinedata = PubSubStoryLine.getInstance().getPubSubStoryLineDB().storeData(true, data, data.getTime(),msgImagePath,isVideo,state);
		} catch (Exception e) {
            CoreApplication.trackException(e);
        }
		return storylinedata;
	}
	
	/**
     * store content with both an image and a video url
     */
	public static PubSubStoryLineDB.StoryLineData storeContentForVideoUrl(String nodeName,long time,String msgtext,String msgImageUrl,
			String urlVideo,String urlLocalMedia,byte state,int textBackgroundColorId,int textSizeId,int textTypefaceId,
			double latitude,double longitude,String address) {
		// Unlike storeContent, both URLs are set unconditionally, the first parameter becomes
		// share info, and the row is stored with isVideo false and the local image path as its
		// media path.
		PubSubStoryLineDB.StoryLineData storylinedata = null;
		try {
			JeeOPlusStoryLine.HeadlineData.Builder builder = JeeOPlusStoryLine.HeadlineData.newBuilder();
			builder.setUserName(JeeOPlusConnection.getInstance().getUserName());
			builder.setTime(time);
			builder.setType(JeeOPlusStoryLine.HeadlineData.Type.Message_VALUE);
			builder.setShareInfo(nodeName);
			builder.setSubType(JeeOPlusStoryLine.HeadlineData.SubType.Generic_VALUE);
			if (msgtext != null) {
		    	if (!msgtext.isEmpty()) {
		    	   builder.setMessageText(msgtext);
		    	}
		    }
			builder.setImageUrl(msgImageUrl);
			builder.setVideoUrl(urlVideo);
			builder.setTextBackgroundColorId(textBackgroundColorId);
			builder.setTextSizeId(textSizeId);
			builder.setTextTypefaceId(textTypefaceId);
			builder.setLatitude(latitude);
			builder.setLongitude(longitude);
			if (address != null) {
				if (!address.isEmpty()) {
				   builder.setAddress(ByteString.copyFromUtf8(address));
				}
		    }
			JeeOPlusStoryLine.HeadlineData data = builder.build();
			storylinedata = PubSubStoryLine.getInstance().getPubSubStoryLineDB().storeData(true, data, data.getTime(),urlLocalMedia,false,state);
		} catch (Exception e) {
           CoreApplication.trackException(e);
        }
		return storylinedata;
	}

	/**
     * publish content to storyline
     */
	public static boolean publishContent(PubSubStoryLineDB.StoryLineData storylineData) 
	{
		// Rebuilds the publishable item from a stored row, so only what the row keeps is
		// published.
		boolean status = false;
		try {
				JeeOPlusStoryLine.HeadlineData.Builder builder = JeeOPlusStoryLine.HeadlineData.newBuilder();
				builder.setUserName(JeeOPlusConnection.getInstance().getUserName());
				builder.setTime(storylineData.mTime);
				builder.setType(storylineData.mType);
				builder.setShareInfo(storylineData.mShareInfo);
				builder.setSubType(storylineData.mSubType);
				// Image type follows the row's flags: not animated gives Generic, animated with
				// effects AnimatedImage, animated without effects AnimatedImageNoAnimation.
				int imagetype = JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_Generic_VALUE;
                if (storylineData.mIsAnimatedImage) {
					if (storylineData.mHasAnimationEffects) {
						imagetype = JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE;
					}
					else {
						imagetype = JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE;
					}
				}
				builder.setImageType(imagetype);
				if (storylineData.mMessageText != null) {
					if (!storylineData.mMessageText.isEmpty()) {
					   builder.setMessageText(storylineData.mMessageText);
					}
				}
				if ((storylineData.mImageUrl != null) && (!storylineData.mImageUrl.isEmpty())) {
					builder.setImageUrl(storylineData.mImageUrl);
				}
				if ((storylineData.mVideoUrl != null) && (!storylineData.mVideoUrl.isEmpty())) {
					builder.setVideoUrl(storylineData.mVideoUrl);
				}
				// Only sticker rows publish a media blob; other rows never send one.
				if ((storylineData.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE) ||
					(storylineData.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE)) {
					builder.setMediaBlob(ByteString.copyFrom(storylineData.mStickerData));
				}
				builder.setTextBackgroundColorId(storylineData.mTextBackgroundColorId);
				builder.setTextSizeId(storylineData.mTextSizeId);
				builder.setTextTypefaceId(storylineData.mTextTypefaceId);
				builder.setLatitude(storylineData.mLatitude);
				builder.setLongitude(storylineData.mLongitude);
				if (storylineData.mAddress != null) {
					if (!storylineData.mAddress.isEmpty()) {
				       builder.setAddress(ByteString.copyFromUtf8(storylineData.mAddress));
					}
				}
			    // Each publish takes the next rotating item id, so the sixth publish overwrites
			    // the first slot.
			    status = PubSubStoryLine.getInstance().publish(PubSubStoryLineHelper.getStoryLineItemId(), JeeOPlusPubSub.NAMESPACE_PUBSUB_STORYLINESTATE, JeeOPlusPubSub.STORYLINESTATE_ID, CoreHelper.encryptProtoData(builder.build()));
			    // After a successful publish every roster contact gets a subscribe request whose
			    // packet id ends in this item's time; a failed publish sends nothing, and an
			    // exception returns false.
			    if (status) {
					RosterContacts contacts = IQRosterResult.getInstance().getRosterContacts();
					for(RosterContacts.RosterInfo rosterInfo : contacts.getRosterInfos())
					{
						PubSubStoryLineHelper.notifyUserToSubscribe(rosterInfo.mUserName,storylineData.mTime);
					}
			    }
			} catch (Exception e) {
			}
		return status;
	}

	/**
     * Update Media after upload
     */
	public static void updateAndPublishMedia(long messageId,String mediaUrl,boolean isVideo) 
	{
		// The uploaded URL is written to the row first, and the row is then read back by the same
		// id, which is the item time.
		PubSubStoryLine.getInstance().getPubSubStoryLineDB().setMediaUrl(messageId, mediaUrl,isVideo);
		
		PubSubStoryLineDB.StoryLineData storylineData = PubSubStoryLine.getInstance().getPubSubStoryLineDB().getData(messageId);
		try {
			// The republished item carries only user, time, type, share info, subtype, text and
			// the new URL; styling, location, image type and blob are left out, and the publish
			// result is not returned.
			if (storylineData != null) {
				JeeOPlusStoryLine.HeadlineData.Builder builder = JeeOPlusStoryLine.HeadlineData.newBuilder();
				builder.setUserName(JeeOPlusConnection.getInstance().getUserName());
				builder.setTime(storylineData.mTime);
				builder.setType(storylineData.mType);
				builder.setShareInfo(storylineData.mShareInfo);
				builder.setSubType(storylineData.mSubType);
				if (storylineData.mMessageText != null) {
					if (!storylineData.mMessageText.isEmpty()) {
				       builder.setMessageText(storylineData.mMessageText);
					}
				}
				if ((mediaUrl != null) && (!mediaUrl.isEmpty())) {
					if (isVideo) {
						builder.setVideoUrl(mediaUrl);
					}
					else {
						builder.setImageUrl(mediaUrl);
					}
				}
				PubSubStoryLine.getInstance().publish(PubSubStoryLineHelper.getStoryLineItemId(), JeeOPlusPubSub.NAMESPACE_PUBSUB_STORYLINESTATE, JeeOPlusPubSub.STORYLINESTATE_ID, CoreHelper.encryptProtoData(builder.build()));
			}
		} catch (Exception e) {
		}	
	}

	/**
	 * English keeps the view's current typeface; Gujarati and Punjabi get their own fonts, and
	 * every other locale gets the Devanagari font.
	 */
	public static Typeface getTypefaceByLocale(TextView textCtl)
	{
		Typeface font = null;
		if (JeeOPlusLocaleHelper.isLocaleEnglish()) {
			font = textCtl.getTypeface();
		}
		else {
			if (JeeOPlusLocaleHelper.isLocaleGujarati())  {
				font = JeeOPlusApplication.getInstance().getGujaratiFont(true);
			}
			else if (JeeOPlusLocaleHelper.isLocalePunjabi())  {
				font = JeeOPlusApplication.getInstance().getPunjabiFont(true);
			}
			else
				font = JeeOPlusApplication.getInstance().getDevanagariFont(true);
		}
		
		return font;
	}
	
	/**
     * Get the view type used to display a story line item
     */
	public static int getItemViewType(PubSubStoryLineDB.StoryLineData storylineData)
	{
		// Checks run in order and the first match wins; anything unmatched stays VIEWTYPE_CONTENT,
		// for example text with a local JPEG image.
		int viewType = StoryLineAdapter.VIEWTYPE_CONTENT;
		if (storylineData == null) {
			viewType = StoryLineAdapter.VIEWTYPE_INVALID;
		}
		else if (storylineData.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE) {
			viewType = StoryLineAdapter.VIEWTYPE_STICKER_BITMAP;
		}
		else if (storylineData.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE) {
			viewType = StoryLineAdapter.VIEWTYPE_STICKER_GIF;
		}
		else if (storylineData.isExternalVideoStory()) {
			if ((storylineData.mMessageText == null) || (storylineData.mMessageText.isEmpty())) {
				viewType = StoryLineAdapter.VIEWTYPE_VIDEO;
			}
		}
		else if ((storylineData.mVideoLocalPath != null) && (!storylineData.mVideoLocalPath.isEmpty())
				&& ((storylineData.mMessageText == null) || (storylineData.mMessageText.isEmpty()))) {
			viewType = StoryLineAdapter.VIEWTYPE_VIDEO;
		}
		else if ((storylineData.mImageLocalPath != null) && (!storylineData.mImageLocalPath.isEmpty())
				&& ((storylineData.mMessageText == null) || (storylineData.mMessageText.isEmpty()))) {
			if (JeeOPlusHelper.isGifImage(storylineData.mImageLocalPath))
			    viewType = StoryLineAdapter.VIEWTYPE_GIF;
			else
				viewType = StoryLineAdapter.VIEWTYPE_IMAGE;
		}
		else if ((storylineData.mMessageText != null) && (!storylineData.mMessageText.isEmpty())
				&& ((storylineData.mVideoLocalPath == null) || (storylineData.mVideoLocalPath.isEmpty()))
				&& ((storylineData.mImageLocalPath == null) || (storylineData.mImageLocalPath.isEmpty()))) {
			viewType = StoryLineAdapter.VIEWTYPE_TEXT;
		}
		else if (JeeOPlusHelper.isGifImage(storylineData.mImageLocalPath)) {
			viewType = StoryLineAdapter.VIEWTYPE_GIF_CONTENT;
		}
		
		return viewType;
	}
	
	/**
     * Decode a received story line item and cache its media locally
     */
	public static JeeOPlusStoryLineMessage.HeadlineData getProtoMessage(String dataEncoded)
	{
		// Reverses publishing for a received item: decodes the Base64 payload, parses it,
		// downloads media and builds the local message; any failure is reported and returns null.
		JeeOPlusStoryLineMessage.HeadlineData protoMessage = null;
		try {
			String localImagePath = "";
			String localVideoPath = "";
			byte[] storylineMessage = CoreHelper.fromBase64String(dataEncoded,false);
			JeeOPlusStoryLine.HeadlineData data = JeeOPlusStoryLine.HeadlineData.parseFrom(storylineMessage);
			if (data.hasImageUrl()) {
				Resources resources = JeeOPlusApplication.getInstance().getResources();
				// Target width is the activity width less the profile image size and the dp
				// margins beside it, and the height is the full activity height, both handed to
				// getCachedImage.
				int width = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - 
						      resources.getDimensionPixelSize(R.dimen.dp_8) - 
						      resources.getDimensionPixelSize(R.dimen.chat_profile_image_size) - 
						      resources.getDimensionPixelSize(R.dimen.dp_4) -
						      resources.getDimensionPixelSize(R.dimen.dp_8);
				int height = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
				localImagePath = getCachedImage(data.getImageUrl(),true,width,height);
			}
			if (data.hasVideoUrl()) {
				// Video is downloaded only for cloud drive URLs; any other URL leaves no local
				// path.
				localVideoPath = getCachedVideo(data.getVideoUrl());
			}
			JeeOPlusStoryLineMessage.HeadlineData.Builder builder = JeeOPlusStoryLineMessage.HeadlineData.newBuilder();
			builder.setTime(data.getTime());
			builder.setType(data.getType());
			if (data.hasSubType()) {
				builder.setSubType(data.getSubType());
			}
			if (data.hasMessageText()) {
				builder.setMessageText(data.getMessageText());
			}
			if (data.hasVideoUrl()) {
				builder.setVideoUrl(data.getVideoUrl());
			}
			if (data.hasImageUrl()) {
				builder.setImageUrl(data.getImageUrl());
			}
			if ((localImagePath != null) && (!localImagePath.isEmpty())) {
				 builder.setLocalImagePath(localImagePath);
			}
			if (data.hasImageType()) {
				builder.setImageType(data.getImageType());
			}
			if ((localVideoPath != null) && (!localVideoPath.isEmpty())) {
				 builder.setLocalVideoPath(localVideoPath);
			}
			Bitmap bitmap = null;
			// The thumbnail comes from the local files: video first, then an animated image, else
			// a still image sized to the thumbnail_view_size dimension.
			if ((localVideoPath != null) && (!localVideoPath.isEmpty())) {
				//Create thumbnail locally
				bitmap = JeeOPlusHelper.getVideoThumbnailSquare(localVideoPath);
			}
			else if ((localImagePath != null) && (!localImagePath.isEmpty())) {
				if ((data.hasImageType()) && ((data.getImageType() == JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE) || (data.getImageType() == JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE))) {
					//Create thumbnail locally
					bitmap = JeeOPlusHelper.getAnimatedImageThumbnailSquare(localImagePath);
				}
				else {
					//Create thumbnail locally
					int width = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.thumbnail_view_size);
					bitmap = JeeOPlusHelper.getImageThumbnailForChat(localImagePath, width);
				}
			}
			if (bitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 100 does not change the output; the
				// encoded bytes become the media blob.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				builder.setMediaBlob(ByteString.copyFrom(byteArray));
			}
			// Sticker subtypes keep the received blob; received blobs of other subtypes are
			// discarded in favour of the local thumbnail.
			if (data.hasMediaBlob()) {
				if ((data.getSubType() == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE) || 
						(data.getSubType() == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE)) {
					builder.setMediaBlob(data.getMediaBlob());
			    }
			}
			if (data.hasTextBackgroundColorId()) {
				builder.setTextBackgroundColorId(data.getTextBackgroundColorId());
			}
			if (data.hasTextSizeId()) {
				builder.setTextSizeId(data.getTextSizeId());
			}
			if (data.hasTextTypefaceId()) {
				builder.setTextTypefaceId(data.getTextTypefaceId());
			}
			if (data.hasLatitude()) {
				builder.setLatitude(data.getLatitude());
			}
			if (data.hasLongitude()) {
				builder.setLongitude(data.getLongitude());
			}
			if (data.hasAddress()) {
				builder.setAddress(data.getAddress());
			}

			protoMessage = builder.build();
		} catch (Exception e) {
            CoreApplication.trackException(e);
        }
		return protoMessage;
	}
	
	/**
     * Build the message for a new story line post
     */
	public static JeeOPlusStoryLineMessage.HeadlineData getStoryLinePostMessage(long time,String messageText,
			String mediaLocalPath,boolean isVideo,int textBackgroundColorId,int textSizeId,int textTypefaceId,
			double latitude,double longitude,String address,int imageType)
	{
		JeeOPlusStoryLineMessage.HeadlineData protoMessage = null;
			// Builds the local message for a post being composed, before upload: only local paths
			// are set, video when isVideo and image otherwise, with no remote URLs.
			JeeOPlusStoryLineMessage.HeadlineData.Builder builder = JeeOPlusStoryLineMessage.HeadlineData.newBuilder();
			builder.setTime(time);
			builder.setType(JeeOPlusStoryLine.HeadlineData.Type.Message_VALUE);
			builder.setSubType(JeeOPlusStoryLine.HeadlineData.SubType.Generic_VALUE);
			builder.setImageType(imageType);
			if (messageText != null) {
				if (!messageText.isEmpty()) {
				   builder.setMessageText(messageText);
				}
		    }
			if ((isVideo) && (mediaLocalPath != null) && (!mediaLocalPath.isEmpty())) {
				 builder.setLocalVideoPath(mediaLocalPath);
			}
			else if ((mediaLocalPath != null) && (!mediaLocalPath.isEmpty())) {
				 builder.setLocalImagePath(mediaLocalPath);
		    }
			Bitmap bitmap = null;
			// Thumbnail choice matches getProtoMessage(String): video, then animated image by
			// imageType, then still image at thumbnail size.
			if ((isVideo) && (mediaLocalPath != null) && (!mediaLocalPath.isEmpty())) {
				 //Create thumbnail locally
				 bitmap = JeeOPlusHelper.getVideoThumbnailSquare(mediaLocalPath);
			}
			else if ((mediaLocalPath != null) && (!mediaLocalPath.isEmpty()))  {
				if ((imageType == JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE)
					|| (imageType == JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE))
					bitmap = JeeOPlusHelper.getAnimatedImageThumbnailSquare(mediaLocalPath);
				else {
					//Create thumbnail locally
					int width = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.thumbnail_view_size);
					bitmap = JeeOPlusHelper.getImageThumbnailForChat(mediaLocalPath, width);
				}
			}
			if (bitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				builder.setMediaBlob(ByteString.copyFrom(byteArray));
			}
			builder.setTextBackgroundColorId(textBackgroundColorId);
			builder.setTextSizeId(textSizeId);
			builder.setTextTypefaceId(textTypefaceId);
			builder.setLatitude(latitude);
			builder.setLongitude(longitude);
			if (address != null) {
				if (!address.isEmpty()) {
				   builder.setAddress(ByteString.copyFromUtf8(address));
				}
		    }

			protoMessage = builder.build();

		return protoMessage;
	}

	/**
     * Build the message for a stored story line item
     */
	public static JeeOPlusStoryLineMessage.HeadlineData getStoryLineMessage(PubSubStoryLineDB.StoryLineData data)
	{
		JeeOPlusStoryLineMessage.HeadlineData protoMessage = null;
			// Builds the local message from a stored row, copying URLs and local paths and making
			// a new thumbnail from the local files.
			JeeOPlusStoryLineMessage.HeadlineData.Builder builder = JeeOPlusStoryLineMessage.HeadlineData.newBuilder();
			builder.setTime(data.mTime);
			builder.setType(data.mType);
			builder.setSubType(data.mSubType);
			if (data.mMessageText != null) {
				if (!data.mMessageText.isEmpty()) {
				   builder.setMessageText(data.mMessageText);
				}
		    }
			if ((data.mVideoUrl != null) && (!data.mVideoUrl.isEmpty())) {
			   builder.setVideoUrl(data.mVideoUrl);
			}
			if ((data.mImageUrl != null) && (!data.mImageUrl.isEmpty())) {
			   builder.setImageUrl(data.mImageUrl);
			} 
			if ((data.mImageLocalPath != null) && (!data.mImageLocalPath.isEmpty())) {
				    builder.setLocalImagePath(data.mImageLocalPath);
			}
			// Image type comes from the same flags and mapping as in publishContent.
			if (data.mIsAnimatedImage) {
				builder.setImageType(data.mHasAnimationEffects ? JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE : JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE);
			}
			else {
				builder.setImageType(JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_Generic_VALUE);
			} 
			if ((data.mVideoLocalPath != null) && (!data.mVideoLocalPath.isEmpty())) {
				builder.setLocalVideoPath(data.mVideoLocalPath);
			}
			Bitmap bitmap = null;
			if ((data.mVideoLocalPath != null) && (!data.mVideoLocalPath.isEmpty())) {
				 //Create thumbnail locally
				 bitmap = JeeOPlusHelper.getVideoThumbnailSquare(data.mVideoLocalPath);
			}
			else if ((data.mImageLocalPath != null) && (!data.mImageLocalPath.isEmpty()))  {
				if (data.mIsAnimatedImage)
					bitmap = JeeOPlusHelper.getAnimatedImageThumbnailSquare(data.mImageLocalPath);
				else {
					//Create thumbnail locally
					int width = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.thumbnail_view_size);
					bitmap = JeeOPlusHelper.getImageThumbnailForChat(data.mImageLocalPath, width);
				}
			}
			if (bitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				builder.setMediaBlob(ByteString.copyFrom(byteArray));
			}
			builder.setTextBackgroundColorId(data.mTextBackgroundColorId);
			builder.setTextSizeId(data.mTextSizeId);
			builder.setTextTypefaceId(data.mTextTypefaceId);
			// Coordinates of exactly 0.0 are treated as absent and left unset.
			if (data.mLatitude != 0.0) {
				builder.setLatitude(data.mLatitude);
			}
			if (data.mLongitude != 0.0) {
				builder.setLongitude(data.mLongitude);
			}
			if (data.mAddress != null) {
				if (!data.mAddress.isEmpty()) {
				   builder.setAddress(ByteString.copyFromUtf8(data.mAddress));
				}
			}

			protoMessage = builder.build();

		return protoMessage;
	}

	/**
     * Decode the thumbnail stored in the message
     */
	public static Bitmap getThumbnail(JeeOPlusStoryLineMessage.HeadlineData data)
	{
		// Returns null when there is no blob or decoding throws; BitmapFactory.decodeByteArray
		// also returns null for bytes it cannot decode.
		try {
			if (data.hasMediaBlob()) {
				ByteString bytearray = data.getMediaBlob();
				byte[] decodedByte = bytearray.toByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte,0,decodedByte.length);
				return bitmap;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
     * Build the item to publish, using the uploaded media url if given
     */
	public static JeeOPlusStoryLine.HeadlineData getProtoMessage(JeeOPlusStoryLineMessage.HeadlineData data,String mediaInfo,boolean isVideo)
	{
		// Converts a local message back to the publishable form once media is uploaded: a non-null
		// mediaInfo replaces the video URL if isVideo, else the image URL, and the other URL comes
		// from data; isVideo true, mediaInfo "u" and image URL "i" give video "u" and image "i".
		JeeOPlusStoryLine.HeadlineData protoMessage;
		String shareInfo = JeeOPlusApplication.getInstance().getString(R.string.storyline_share_favorites);
		JeeOPlusStoryLine.HeadlineData.Builder builder = JeeOPlusStoryLine.HeadlineData.newBuilder();
		builder.setTime(data.getTime());
		builder.setType(data.getType());
		builder.setShareInfo(shareInfo);
		builder.setUserName(JeeOPlusConnection.getInstance().getUserName());
		if (data.hasSubType()) {
			builder.setSubType(data.getSubType());
		}
		if (data.hasMessageText()) {
			builder.setMessageText(data.getMessageText());
		}
		if (isVideo && mediaInfo != null) {
			builder.setVideoUrl(mediaInfo);
		}
		else if (data.hasVideoUrl()) {
			builder.setVideoUrl(data.getVideoUrl());
		}
		if (!isVideo && mediaInfo != null) {
			builder.setImageUrl(mediaInfo);
		}
		else if (data.hasImageUrl()) {
			builder.setImageUrl(data.getImageUrl());
		}
		if (data.hasImageType()) {
			builder.setImageType(data.getImageType());
		}
		// Local paths and the thumbnail are not carried over; only sticker subtypes pass their
		// blob through.
		if (data.hasMediaBlob()) {
			if ((data.getSubType() == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE) || 
					(data.getSubType() == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE)) {
				builder.setMediaBlob(data.getMediaBlob());
		    }
		}
		if (data.hasTextBackgroundColorId()) {
			builder.setTextBackgroundColorId(data.getTextBackgroundColorId());
		}
		if (data.hasTextSizeId()) {
			builder.setTextSizeId(data.getTextSizeId());
		}
		if (data.hasTextTypefaceId()) {
			builder.setTextTypefaceId(data.getTextTypefaceId());
		}
		if (data.hasLatitude()) {
			builder.setLatitude(data.getLatitude());
		}
		if (data.hasLongitude()) {
			builder.setLongitude(data.getLongitude());
		}
		if (data.hasAddress()) {
			builder.setAddress(data.getAddress());
		}

		protoMessage = builder.build();
		return protoMessage;
	}

	/**
     * Download an image and scale it to the screen size
     */
	public static String getCachedImage(String url,boolean fitToScreen)
	{
		// Fits to the full activity width and to the activity height less the story line image
		// margin.
		int width = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
		int height = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT) - 
				     JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.storyline_image_height_margin); 
		return getCachedImage(url,fitToScreen,width,height);
	}

	/**
     * Download an image and scale it to the given size
     */
	public static String getCachedImage(String url,boolean fitToScreen,int width,int height)
	{
		String newFilePath = null;
		// The file name is the current time in milliseconds plus the URL's extension, e.g.
		// "1700.jpg".
		String timeStamp =  Long.toString(Calendar.getInstance().getTimeInMillis());
		String extension = FilenameUtils.getExtension(url);
		String fileName = timeStamp + "." + extension;
		String outputMediaPath = JeeOPlusMediaHelper.getOutputMediaFolderPath(4) + File.separator + fileName;
		boolean downloadStatus = FileTransferJeeODrive.downloadFile(url,outputMediaPath,-1);
		if (downloadStatus) {
			newFilePath = outputMediaPath;
			// GIFs are kept exactly as downloaded and only registered with the media scanner.
			if (JeeOPlusHelper.isGifImage(url)) {
				JeeOPlusMediaHelper.scanMediaForNewFiles(new File(newFilePath));
			}
			else if (fitToScreen) {
				// Animated data is transformed in place for the current display; other images are
				// scaled and saved again.
				if (AnimationFileHelper.hasAnimatedData(outputMediaPath))
					AnimationFileHelper.transformAnimatedImageToCurrentDisplay(outputMediaPath);
				else {
					// The location is read from the downloaded file before re-encoding and written
					// back afterwards, so the saved image keeps its coordinates.
					float[] LatLong = JeeOPlusHelper.getLocationFromImage(outputMediaPath);
					Bitmap initialBitmap = CoreHelper.createScaledBitmap(outputMediaPath,width, height);
					if (initialBitmap != null) {
						Bitmap finalBitmap = null;
						try {
						   // Height keeps the aspect ratio at the target width: width 1000 and a
						   // 500 by 750 bitmap give 1000 / 500 * 750 = 1500.
						   int finalHeight = (int) ((float) width / initialBitmap.getWidth() * initialBitmap.getHeight());
						   finalBitmap = Bitmap.createScaledBitmap(initialBitmap, width,finalHeight, false);
							// Lossy or lossless saving is chosen from the URL's extension.
							JeeOPlusHelper.saveBitmap(finalBitmap, outputMediaPath, JeeOPlusHelper.isLossyFileExtension(url));
							if ((LatLong != null) && (LatLong.length == 2)) {
								JeeOPlusHelper.addLocationToImage(outputMediaPath, LatLong[0], LatLong[1]);
							}
						} catch (Exception e) {
							// An exception while scaling or saving returns null, and the finally
							// block still recycles both bitmaps.
							return null;
						}
						finally {
							if (finalBitmap != null)
								finalBitmap.recycle();
							initialBitmap.recycle();
						}
					}
				}
				JeeOPlusMediaHelper.scanMediaForNewFiles(new File(newFilePath));
			}
			else {
				// Without fitToScreen, a non-GIF download returns null even though the file was
				// written.
				newFilePath = null;
			}
		}
		else {
			// A failed download returns null.
			newFilePath = null;
		}
		return newFilePath;
	}

	/**
     * Download a video if it is stored on the cloud drive
     */
	public static String getCachedVideo(String url)
	{
		String newFilePath = null;
		String jeeoDriveServerAddress = "http://files.example/drive/";
		String jeeoDriveServerAddressSecure = "https://files.example/drive/";
		// Only URLs under the cloud drive address, over http or https, are downloaded; any other
		// URL returns null without a request.
		boolean isJeeoCloudUrl = false;
		if (url.startsWith(jeeoDriveServerAddress)) {
			isJeeoCloudUrl = true;
		}
		else if (url.startsWith(jeeoDriveServerAddressSecure)) {
			isJeeoCloudUrl = true;
		}

		if(isJeeoCloudUrl) {
			// The file name is the URL's last path segment, so the same URL always maps to the
			// same local file.
			String fileName = FilenameUtils.getName(url);
			String outputMediaPath = JeeOPlusMediaHelper.getOutputMediaFolderPath(4) + File.separator + fileName;
			int totalMembers = IQRosterResult.getInstance().getRosterContacts().getRosterInfos().size();
			boolean downloadStatus = FileTransferJeeODrive.downloadFile(url,outputMediaPath, totalMembers);
			if (downloadStatus)
			{
				JeeOPlusMediaHelper.scanMediaForNewFiles(new File(outputMediaPath));
				newFilePath = outputMediaPath;
			}
			else {
				newFilePath = null;
			}
		}
		return newFilePath;
	}
	
	/**
     * Get a short text describing the message
     */
	public static String getMessageInfo(JeeOPlusStoryLineMessage.HeadlineData headlineData) 
	{
		// Summary priority: message text, then the video label for a remote or local video, then
		// the image label, then the sticker label for sticker subtypes, else an empty string; it
		// never returns null, and a present but empty text is returned as is.
		String messageText = null;
		if (headlineData.hasMessageText())
			messageText = headlineData.getMessageText();
		if (messageText == null) {
			if (headlineData.hasVideoUrl()) {
		        messageText = JeeOPlusApplication.getInstance().getString(R.string.video);
			}
			else if (headlineData.hasLocalVideoPath())
				messageText = JeeOPlusApplication.getInstance().getString(R.string.video);
		}
		if (messageText == null) {
			if (headlineData.hasImageUrl()) {
		        messageText = JeeOPlusApplication.getInstance().getString(R.string.image);
			}
			else if (headlineData.hasLocalImagePath())
				messageText = JeeOPlusApplication.getInstance().getString(R.string.image);
		}
		if (messageText == null) {
			if ((headlineData.getSubType() == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE) ||
				(headlineData.getSubType() == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE)) {
				messageText = JeeOPlusApplication.getInstance().getString(R.string.sticker);
			}
		}
		if (messageText == null) {
			messageText = "";
		}
		return messageText;
	}
	
	/**
     * Get the language of the message text
     */
	public static String getMessageInfoLanguage(JeeOPlusStoryLineMessage.HeadlineData headlineData) 
	{
		String languageCode = null;
		// Needs both a typeface id and message text; otherwise the result is null.
		if (headlineData.hasTextTypefaceId() && headlineData.hasMessageText()) {
			languageCode = JeeOPlusApplication.getInstance().getLanguage(headlineData.getTextTypefaceId());
		}
		return languageCode;
	}
	
	/**
     * Share the story line item with other apps
     */
	public static void shareInterAppContent(Activity activity,PubSubStoryLineDB.StoryLineData storylineData) 
	{
		try {
			// The share layout follows the view type: media-only types send the file, while text
			// and content types send text with any existing local media attached.
			int viewType = getItemViewType(storylineData);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setData(Uri.parse("mailto:"));
			// Starts as plain text; the type switches to image or video only when a file is
			// attached.
			emailIntent.setType("text/plain");

			if (viewType != StoryLineAdapter.VIEWTYPE_TEXT && viewType != StoryLineAdapter.VIEWTYPE_CONTENT && viewType != StoryLineAdapter.VIEWTYPE_GIF_CONTENT) {
				// Image and GIF views attach the local image path directly, while video views
				// attach the file only if it exists.
				if (viewType == StoryLineAdapter.VIEWTYPE_IMAGE || viewType == StoryLineAdapter.VIEWTYPE_GIF) {
					emailIntent.setType("image/*");	
					Uri newUri = Uri.fromFile(new File(storylineData.mImageLocalPath));
					emailIntent.putExtra(Intent.EXTRA_STREAM , newUri);
				}
				else if (viewType == StoryLineAdapter.VIEWTYPE_VIDEO && (storylineData.mVideoLocalPath != null) && (!storylineData.mVideoLocalPath.isEmpty())) {
					File mediaFile = new File(storylineData.mVideoLocalPath);
					if (mediaFile.exists()) {
						emailIntent.setType("video/*");
						Uri newUri = Uri.fromFile(mediaFile);
						emailIntent.putExtra(Intent.EXTRA_STREAM , newUri);
					}
				}
			}
			else {
				String shareText = null;
				// Content views attach the local video if its file exists, otherwise the local
				// image if its file exists.
				if (viewType == StoryLineAdapter.VIEWTYPE_CONTENT || viewType == StoryLineAdapter.VIEWTYPE_GIF_CONTENT) {
					if ((storylineData.mVideoLocalPath != null) && (!storylineData.mVideoLocalPath.isEmpty())) {
						File mediaFile = new File(storylineData.mVideoLocalPath);
						if (mediaFile.exists()) {
							emailIntent.setType("video/*");
							Uri newUri = Uri.fromFile(mediaFile);
							emailIntent.putExtra(Intent.EXTRA_STREAM , newUri);
						}
					}
					else if ((storylineData.mImageLocalPath != null) && (!storylineData.mImageLocalPath.isEmpty())) {
						File mediaFile = new File(storylineData.mImageLocalPath);
						if (mediaFile.exists()) {
							emailIntent.setType("image/*");
							Uri newUri = Uri.fromFile(mediaFile);
							emailIntent.putExtra(Intent.EXTRA_STREAM , newUri);
						}
					}
				}
				shareText = storylineData.mMessageText;
				//Share the video url with the message only if it is not on the cloud drive
				if (viewType == StoryLineAdapter.VIEWTYPE_CONTENT) {
					if ((storylineData.mVideoUrl != null) && (!storylineData.mVideoUrl.isEmpty())) {
						if ((!storylineData.mVideoUrl.startsWith("http://files.example/drive/")) && (!storylineData.mVideoUrl.startsWith("https://files.example/drive/"))) {
							shareText += "\n\n" + storylineData.mVideoUrl;
						}
					}
				}
				// Every text share ends with the stored invite short link.
				shareText += "\n\nDownload link:\n" + JeeOPlusPreferences.getString(JeeOPlusPreferences.DYNAMIC_INVITE_SHORT_LINK);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			}
			// The subject is the preview title plus the user's display name.
			String messageSubject = JeeOPlusApplication.getInstance().getString(R.string.message_preview_title) + " " + CurrentUserData.getInstance().getUserData().getDisplayName();
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageSubject);

			Intent chooserIntent = Intent.createChooser(emailIntent,JeeOPlusApplication.getInstance().getResources().getString(R.string.title_activity_simpledatareceive));
			// Started through a chooser with RESULT_INTERAPP_ACTION as the request code; on any
			// exception it is reported and no chooser is shown.
			activity.startActivityForResult(chooserIntent,JeeOPlusConstants.RESULT_INTERAPP_ACTION);
		} catch (Exception e) {
            CoreApplication.trackException(e);
		}
	}
}
