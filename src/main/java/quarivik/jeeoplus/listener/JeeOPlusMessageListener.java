/*
 * Receives incoming XMPP chat messages and chat-state changes through Smack, and turns each
 * accepted message into a stored, displayed and notified chat entry. processMessage drops errors,
 * empty IDs or bodies and group subject updates, then decrypts the body. It strips known prefixes
 * off the packet ID in a fixed order to classify the message, and finally parses what remains as
 * the send time in milliseconds. The UI registers the open chat screen, its Chat and the chat list
 * fragment through the setters, and both callbacks read them under one lock. The unread status,
 * receipts, notifications and list updates therefore follow whatever is on screen when the message
 * arrives.
 */
package quarivik.jeeoplus.listener;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.JeeOPlusMessageEventManager;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.chat.JeeOPlusChatReplyToMessage;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.pubsubstory.JeeOPlusStoryMessage;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.JeeOPlusStoryLineMessage;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLine;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;

/**
 * Each callback copies the UI references under mLock and then works on the copies without holding
 * it, so store, network and UI calls never run while the lock is held.
 */
public final class JeeOPlusMessageListener implements ChatStateListener{

	/**
	 * Maps a bare sender JID to the first Chat seen for it; filled at the end of processMessage or
	 * through putChat and read by getChat.
	 */
	private Map<String, Chat> mJIDChats = new HashMap<String, Chat>();

	/**
	 * The Chat shown by mChatActivity; it is always set and cleared together with it, so the two
	 * describe the same conversation.
	 */
	private Chat mChat;
	private ChatActivity mChatActivity; 
	private ChatFragment mChatFragment;
	/**
	 * Guards mChat, mChatActivity and mChatFragment; held only while copying or assigning those
	 * fields.
	 */
	private ReentrantLock mLock = new ReentrantLock();

	/**
	 * Compares the participants case-insensitively and returns false when either chat or either
	 * participant is null, so a null current chat never matches; "Bob@x" and "bob@X" are equal.
	 */
	private static boolean isChatEqual(Chat lhs, Chat rhs)
	{
		if(lhs != null && rhs != null && lhs.getParticipant() != null && rhs.getParticipant() != null &&
				lhs.getParticipant().equalsIgnoreCase(rhs.getParticipant()))
		{
			return true;
		}
		return false;
	}

	@Override
	public void stateChanged(Chat chat, ChatState chatState) {
		ChatActivity chatActivity;
		Chat currentChat;
		try
		{
			// Copy both fields under the lock so they form a consistent pair even if
			// setChatActivity runs at the same time.
			mLock.lock();
			chatActivity = mChatActivity;
			currentChat = mChat;
		}
		finally {
			mLock.unlock();
		}
		if(chatActivity != null)
		{
			if(isChatEqual(currentChat, chat))
			{
				//update state changed
				chatActivity.stateChanged(chatState);
			}
		}
	}

	@Override
	public void processMessage(Chat chat, Message message) {

		// Error stanzas, and senders whose address has no '@', are ignored entirely.
		if((message.getError() == null) && (message.getFrom().contains("@")))
		{
			String from ;
			String to;
			String mediaUrl;
			String mediaUrlInfo;
			String fileName;
			String messageText;
			String packetId;
			String nickName;
			String replyToDataStr;
			String quickReplyMessageText;
			String mixedContentText;

			boolean isBitmapMessage, isStickerBitmapMessage, isStickerGifMessage;
			boolean isMessageUnread;
			boolean isConnectAppUser,isScreenOn;
			boolean screenOn = false;
			boolean hasStoragePermission = true;
			ChatActivity chatActivity;
			ChatFragment chatFragment;
			byte[] bitmapData = null;
			JeeOPlusMessageStore messageStore;
			JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
			boolean isCurrentChat = false;
			byte msgStatus;
			Integer mediaCount;
			byte[] replyToData;
			// In a group the resource part of the sender address is taken as the nickname; the
			// group code below relies on that.
			boolean  isGroupChat = JeeOPlusConnection.isGroupJID(message.getFrom());

			messageText = null;
			if (isGroupChat)
			{
				// A group message with a non-empty subject is a subject change; it is consumed
				// here, before the packet ID or body is checked.
				if ((message.getSubject() != null)&& (!message.getSubject().isEmpty()))
				{
					//handle group subject updated
					JeeOPlusGroupSubjectUpdatedListener.getInstance().subjectUpdated(message.getSubject(), message.getFrom());
					return;
				}
			}

			// The packet ID carries the message kind and send time, so a message without one
			// cannot be classified.
			if ((message.getPacketID() == null) || message.getPacketID().isEmpty())
			{
				return;
			}

			if ((message.getBody() == null) || message.getBody().isEmpty())
			{
				return;
			}

			messageStore = JeeOPlusMessageStore.getInstance();

			Chat currentChat;
			try
			{
				// Snapshot the open screen and its Chat once; every later decision in this call
				// uses these copies.
				mLock.lock();
				chatActivity = mChatActivity;
				currentChat = mChat;
			}
			finally {
				mLock.unlock();
			}
			chatFragment = getChatFragment();
			// Bare addresses drop the resource: "room@conf/nick" gives "room@conf", while
			// parseResource gives "nick".
			from = StringUtils.parseBareAddress(message.getFrom());
			to = StringUtils.parseBareAddress(message.getTo());
			isMessageUnread = false;

			nickName = StringUtils.parseResource(message.getFrom());

			// All of these properties are optional and may be null.
			mediaUrl = (String)message.getProperty(JeeOPlusConstants.MESSAGE_PROPERTY_MEDIA_URL);
			mediaUrlInfo = (String)message.getProperty(JeeOPlusConstants.MESSAGE_PROPERTY_MEDIA_URL_INFO);
			fileName = (String)message.getProperty(JeeOPlusConstants.MESSAGE_PROPERTY_FILENAME);
			mediaCount = (Integer)message.getProperty(JeeOPlusConstants.MESSAGE_PROPERTY_FORWARD_COUNT);
			quickReplyMessageText =  (String)message.getProperty(JeeOPlusConstants.MESSAGE_PROPERTY_QUICK_REPLY);
			mixedContentText = (String)message.getProperty(JeeOPlusConstants.MESSAGE_PROPERTY_MIXED_CONTENT_TEXT);
			replyToDataStr = (String)message.getProperty(JeeOPlusConstants.MESSAGE_PROPERTY_REPLYTO);

			replyToData = null;

			// packetId is shortened as each recognised prefix is stripped, and each later
			// startsWith test runs on the text that remains.
			packetId = message.getPacketID();
			isBitmapMessage = packetId.startsWith(JeeOPlusConstants.PACKETID_RAW_BITMAP);
			isStickerBitmapMessage = packetId.startsWith(JeeOPlusConstants.PACKETID_STICKER_BITMAP);
			isStickerGifMessage = packetId.startsWith(JeeOPlusConstants.PACKETID_STICKER_GIF);

			boolean isJeeOPlusInfoMessage = packetId.startsWith(JeeOPlusConstants.PACKETID_SERVICE_SHARING_PREFIX);
			boolean isWelcomeMessage = packetId.startsWith(JeeOPlusConstants.PACKETID_WELCOME_MESSAGE_PREFIX);

			// Mixed content is detected on the full ID, but its prefix is only removed after the
			// story prefixes have been stripped.
			boolean isMixedContentData = packetId.startsWith(JeeOPlusConstants.PACKETID_MIXED_CONTENT_PREFIX);
			isConnectAppUser = JeeOPlusHelper.isConnectAppUser(from);
			try
			{
				// Bitmap and sticker bodies decrypt to raw bytes; every other body decrypts to
				// text, and only in that case is the media URL decrypted as well.
				if(isBitmapMessage)
				{
					packetId = packetId.substring(JeeOPlusConstants.PACKETID_RAW_BITMAP.length());
					bitmapData = JeeOPlusCrypto.getInstance().decryptAsBytes(message.getBody());

				}
				else if(isStickerBitmapMessage)
				{
					packetId = packetId.substring(JeeOPlusConstants.PACKETID_STICKER_BITMAP.length());
				    bitmapData = JeeOPlusCrypto.getInstance().decryptAsBytes(message.getBody());
				}
				else if(isStickerGifMessage)
				{
					packetId = packetId.substring(JeeOPlusConstants.PACKETID_STICKER_GIF.length());
					bitmapData = JeeOPlusCrypto.getInstance().decryptAsBytes(message.getBody());
				}
				else
				{
					messageText = JeeOPlusCrypto.getInstance().decrypt(message.getBody());

					// A body that decrypts to null is reported and the message is dropped.
					if(messageText == null)
					{
						CoreApplication.trackException(new Exception("message body is null"));
						return;
					}
					if(mediaUrl != null)
					{
						mediaUrl = JeeOPlusCrypto.getInstance().decrypt(mediaUrl);
					}
				}

			}
			catch(Exception e)
			{
				// Any failure while decrypting drops the message after it has been reported.
				CoreApplication.trackException(e);
				return;
			}
			
			// Reply-to data is optional, and any failure here is swallowed. If decryption worked
			// but parsing failed, replyToData keeps the decrypted bytes and the message is still
			// processed.
			if(replyToDataStr != null && !replyToDataStr.isEmpty())
			{
				try
				{
					replyToData = JeeOPlusCrypto.getInstance().decryptAsBytes(replyToDataStr);

					if(isGroupChat == true && isWelcomeMessage == false)
					{
						//refresh user data of the replied-to user
						JeeOPlusChatReplyToMessage.ChatReplyToMessageData replyToMessageData;
						String bareJID;

						// The replied-to username is turned into a bare JID on the app domain, and
						// that user's data is refreshed.
						replyToMessageData =  JeeOPlusChatReplyToMessage.ChatReplyToMessageData.parseFrom(replyToData);
						bareJID = JeeOPlusConnection.getBareJID(replyToMessageData.getUsername(), quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
						JeeOPlusUserData.getInstance().getUpdatedUserData(bareJID, false);
					}
				}
				catch(Exception e)
				{

				}


			}

			// Info and welcome IDs lose their first character. In a group, info and ordinary
			// messages are dropped when the sender nickname equals the local part of our own
			// address; welcome messages are kept.
			if(isJeeOPlusInfoMessage)
			{
				if (isGroupChat)
				{
					//ignore messages echoed back from our own nickname
					if((nickName != null )&& (nickName.equalsIgnoreCase(StringUtils.parseName(to))))
					{
						return;
					}

				} 

				packetId = packetId.substring(1);
			}
			else if(isWelcomeMessage)
			{
				packetId = packetId.substring(1);
			}
			else 
			{
				if (isGroupChat)
				{
					//ignore messages echoed back from our own nickname
					if((nickName != null )&& (nickName.equalsIgnoreCase(StringUtils.parseName(to))))
					{
						return;
					}
				}

			}

			// Storyline subscribe, unsubscribe and status-read messages are handled in these
			// branches and are never stored as chat messages.
			if(packetId.startsWith(JeeOPlusConstants.PACKETID_STORYLINE_SUBSCRIBE_PREFIX))
			{
				long timeOffset;

				try
				{
					// The text after the subscribe prefix must be a decimal long, the time offset;
					// anything else drops the message.
					timeOffset = Long.parseLong(packetId.substring(JeeOPlusConstants.PACKETID_STORYLINE_SUBSCRIBE_PREFIX.
							length()));
				}
				catch(NumberFormatException e)
				{
					return;
				}
				PubSubStoryLineHelper.subscribeStoryLineUser(from, timeOffset, false);
			}
			else if(packetId.startsWith(JeeOPlusConstants.PACKETID_STORYLINE_UNSUBSCRIBE_PREFIX))
			{
				// Unsubscribe first removes the sender from the roster contacts and then
				// unsubscribes them from the storyline.
				IQRosterResult.getInstance().getRosterContacts().removeRosterContact(from);
				PubSubStoryLineHelper.unsubscribeStoryLineUser(from);
			}
			else if(packetId.startsWith(JeeOPlusConstants.PACKETID_STORYLINE_STATUS_READ_PREFIX))
			{
				packetId = packetId.substring(JeeOPlusConstants.PACKETID_STORYLINE_STATUS_READ_PREFIX.length());
				PubSubStoryLine.getInstance().updateReadCounts(from, messageText, packetId);
			}
			else
			{
				boolean isStoryMessage;
				boolean isStoryLineMessage;
				String storyId = null;
				JeeOPlusStoryMessage.HeadlineData storyData = null;
				JeeOPlusStoryLineMessage.HeadlineData storyLineData = null;

				// After the prefix, a story ID has the form storyId:rest; for example "abc:123"
				// gives storyId "abc" and packetId "123".
				isStoryMessage = packetId.startsWith(JeeOPlusConstants.PACKETID_STORY_MESSAGE);
				if(isStoryMessage)
				{
					packetId =  packetId.substring(JeeOPlusConstants.PACKETID_STORY_MESSAGE.length());
					int storySeparator = packetId.indexOf(":");
					// Without a ':' the story ID cannot be split, so the message is dropped.
					if(storySeparator == -1)
					{
						return;
					}
					storyId = packetId.substring(0, storySeparator);
					packetId = packetId.substring(storySeparator + 1);
				}

				isStoryLineMessage = packetId.startsWith(JeeOPlusConstants.PACKETID_STORYLINE_MESSAGE);
				if(isStoryLineMessage)
				{
					// Keeps everything after the first ':'; if there is none, indexOf returns -1
					// and substring(0) keeps the whole ID.
					packetId = packetId.substring(packetId.indexOf(":") + 1);
				}

				if(isMixedContentData)
				{
					// The ID needs more characters than the prefix plus one, and that many are
					// removed; with a 2-character prefix, "ab:123" becomes "123", while "ab:" is
					// dropped.
					if(packetId.length() < JeeOPlusConstants.PACKETID_MIXED_CONTENT_PREFIX.length() + 1)
					{
						return;
					}
					packetId = packetId.substring(JeeOPlusConstants.PACKETID_MIXED_CONTENT_PREFIX.length() + 1);
				}

				// Runtime permissions exist only from Android M; on older versions
				// hasStoragePermission stays true.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(JeeOPlusApplication.getInstance(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{

						hasStoragePermission = false;
					}	
				}

				// Story and storyline messages are dropped silently without storage permission;
				// other messages continue, and file transfers are reduced to a permission alert
				// below.
				if(!(isStoryMessage || isStoryLineMessage) || hasStoragePermission)
				{
					if(isGroupChat)
					{
						// In groups the sender's user data is refreshed, keyed by nickname on the
						// app domain; welcome messages skip this.
						if((isWelcomeMessage == false))
						{
							String bareJID;

							bareJID = JeeOPlusConnection.getBareJID(nickName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
							JeeOPlusUserData.getInstance().getUpdatedUserData(bareJID, false);
						}
					}

					if (packetId.contains(JeeOPlusConstants.PACKETID_FILETRANSFER_ENCODING) )
					{
						// With storage permission, the whole message goes to the file transfer
						// listener and processing ends here.
						if(hasStoragePermission)
						{

							// handle file transfers if contains ":" in message

							connection.getJeeOPlusFileTransferListener().handleFileTransferToJeeODrive(from, isGroupChat ? nickName : null, 
									packetId, mixedContentText, messageText, mediaCount, fileName, replyToData);
							return;

						}
						else
						{
							// Without permission the ID is read as three fields: the first
							// replaces to, the second is skipped and the third becomes packetId.
							// The text becomes a permission alert. With a one-character separator
							// S, "uSvS123" gives to "u" and packetId "123", and fewer than two
							// separators drops the message.
							int pos = 0;
							int pos2 = packetId.indexOf(JeeOPlusConstants.PACKETID_FILETRANSFER_ENCODING, pos);
							if (pos2 != -1)
							{
								to = packetId.substring(pos, pos2);
								pos = pos2 + 1;
								pos2 = packetId.indexOf(JeeOPlusConstants.PACKETID_FILETRANSFER_ENCODING, pos);
								if (pos2 != -1)
								{
									pos = pos2 + 1;
									packetId = packetId.substring(pos);
									messageText = JeeOPlusApplication.getInstance().getResources().getString(R.string.permission_alert_message);
								}
								else
								{
									return;
								}
							}
							else
							{
								return;
							}

						}
					}
					boolean messagePreviewAnchored = true;

					boolean isServiceShoppingProductMessage = packetId.startsWith(JeeOPlusConstants.PACKETID_SERVICE_SHOPPING_PRODUCT);
					boolean isServiceShoppingBookMessage = packetId.startsWith(JeeOPlusConstants.PACKETID_SERVICE_SHOPPING_BOOK);
	
					// -2 means no shopping type; only the two shopping constants select their own
					// branches below.
					int messageType = -2;

					if(isServiceShoppingProductMessage)
					{
						messageType = JeeOPlusMessageStore.MESSAGE_TYPE_SERVICE_SHOPPING_PRODUCT;
						packetId = packetId.substring(JeeOPlusConstants.PACKETID_SERVICE_SHOPPING_PRODUCT.length());
					}
					else if(isServiceShoppingBookMessage)
					{
						messageType = JeeOPlusMessageStore.MESSAGE_TYPE_SERVICE_SHOPPING_BOOK;
						packetId = packetId.substring(JeeOPlusConstants.PACKETID_SERVICE_SHOPPING_BOOK.length());
					}

					String fromMessage = null;
					long hikeMessageTime;
					
					Date date;
					JeeOPlusMessageStore.MessageDataBase messageDataBase;

					try
					{
						// Once every prefix is stripped, the rest must be the numeric send time;
						// any parse failure drops the message.
						hikeMessageTime = Long.parseLong(packetId);
					}
					catch(Exception e)
					{
					    
						return;
					}

					date = new Date(hikeMessageTime);

					if(isGroupChat)
					{
						// In a group, the open screen is current when it shows a group chat on the
						// same room; one-to-one chats compare participants through isChatEqual.
						isCurrentChat = (( chatActivity!= null) && chatActivity.isGroupChat() &&
								chatActivity.getGroupChat().getRoom().equalsIgnoreCase(from));
					}
					else
					{
						isCurrentChat = isChatEqual(currentChat, chat);
					}

					// checking the message is read or unread 
					
					if(( chatActivity!= null) && isCurrentChat)
					{
						isMessageUnread = false;
					}
					else
					{
						isMessageUnread = true;
					}
					
					// Group welcome messages arriving with no chat screen open, and all messages
					// from connect-app users, are never unread.
					if (((isWelcomeMessage == true) &&( isGroupChat)
							&& (chatActivity == null)) || (isConnectAppUser == true))
					{
						isMessageUnread = false;
					}

					// isUnread keeps this first decision; the preview check below can still clear
					// isMessageUnread, which changes the stored status but not the receipt and
					// preview branch further down.
					boolean isUnread = isMessageUnread;

					// Unread messages are stored as delivered and the rest as displayed.
					msgStatus = (isMessageUnread)? JeeOPlusMessageStore.IS_DELIVERED : JeeOPlusMessageStore.IS_DISPLAYED;

					//a visible, unanchored message preview marks the message as displayed
					if ((isWelcomeMessage == false) && (isMessageUnread))
					{
						// Applies only while another chat screen is open and not paused, and only
						// when message previews are enabled in the preferences.
						if(( chatActivity!= null) && (chatActivity.isPaused() == false))
						{

							if(JeeOPlusPreferences.isMessagePreviewEnabled())
							{
								messagePreviewAnchored = chatActivity.isMessagePreviewAnchored();

								if (messagePreviewAnchored == false)
								{
									isMessageUnread = false;
									msgStatus = JeeOPlusMessageStore.IS_DISPLAYED;

									JeeOPlusMessageEventManager jeeOPlusMessageEventManager = connection.getJeeOPlusMessageEventManager();
									jeeOPlusMessageEventManager.sendDisplayedNotification(from, packetId);
								}
							}
						}
					}

					boolean isNewMessage = true;

					// The first matching flag picks the store factory, so a welcome ID is never
					// built as an info message. Group messages record the sender nickname, while
					// one-to-one messages pass null.
					if (isWelcomeMessage == true)
					{
						messageDataBase = messageStore.getChatWelcomeMessageInstance(hikeMessageTime, false, messageText, date, msgStatus, isGroupChat ? nickName : null);

					}
					else if(isJeeOPlusInfoMessage == true)
					{

						messageDataBase = messageStore.getJeeOPlusInfoMessageInstance(hikeMessageTime, false, messageText, date, msgStatus, isGroupChat ? nickName : null);

					}
					else if (isStoryMessage)
					{
						storyData = PubSubStoryHelper.getProtoMessage(messageText, storyId);

						// A story body that yields no data for storyId drops the message.
						if(storyData == null)
						{
							return;
						}

						messageDataBase = messageStore.getStoryMessageData(hikeMessageTime, false, storyData, date, msgStatus, isGroupChat ? nickName : null);
					}
					else if (isStoryLineMessage)
					{
						storyLineData = PubSubStoryLineHelper.getProtoMessage(messageText);

						if(storyLineData == null)
						{
							return;
						}

						messageDataBase = messageStore.getStoryLineMessageData(hikeMessageTime, false, storyLineData, date, msgStatus, isGroupChat ? nickName : null);
					}
					else if(messageType == JeeOPlusMessageStore.MESSAGE_TYPE_SERVICE_SHOPPING_PRODUCT)
					{
						messageDataBase = messageStore.getServiceShoppingProductMessageData(hikeMessageTime, false, messageText, date, msgStatus, isGroupChat ? nickName : null);
						
						// A shopping message whose mData is null is dropped; the same holds for
						// books below.
						if(((JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData)messageDataBase).mData == null)
						{
							return;
						}
					}
					else if(messageType == JeeOPlusMessageStore.MESSAGE_TYPE_SERVICE_SHOPPING_BOOK)
					{
						messageDataBase = messageStore.getServiceShoppingBookMessageData(hikeMessageTime, false, messageText, date, msgStatus, isGroupChat ? nickName : null);
						
						if(((JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData)messageDataBase).mData == null)
						{
							return;
						}
					}
					else if(isBitmapMessage)
					{
						Bitmap bitmap;

						// Raw bitmaps are decoded into a Bitmap here, while sticker bytes are
						// handed to the store unchanged.
						bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);

						messageDataBase = messageStore.getChatBitmapInstance(hikeMessageTime, false, quickReplyMessageText, bitmap, date, msgStatus, isGroupChat ? nickName : null);
					}
					else if(isStickerBitmapMessage)
					{
						messageDataBase = messageStore.getChatStickerBitmapInstance(hikeMessageTime, false, bitmapData, date, msgStatus, isGroupChat ? nickName : null);
					}
					else if(isStickerGifMessage)
					{
						messageDataBase = messageStore.getChatStickerGifInstance(hikeMessageTime, false, bitmapData, date, msgStatus, isGroupChat ? nickName : null);
					}
					else
					{
						messageDataBase = messageStore.getChatMessageInstance(hikeMessageTime, false, messageText, date, msgStatus, isGroupChat ? nickName : null);
					}

					// One-to-one welcome messages show the team display name; every other message
					// shows the sender's display name.
					if (isWelcomeMessage && isGroupChat == false)
					{
						fromMessage = JeeOPlusApplication.getInstance().getString(R.string.jeeoplus_team_displayname);
					}
					else
					{
						fromMessage =JeeOPlusHelper.getDisplayName(JeeOPlusApplication.getInstance(), from);
					}
					
					//store message into message store and forward to ui
					
					if(isJeeOPlusInfoMessage == true)
					{
						JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData jeeoplusInfoMsgData = (JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData)messageDataBase;

						// An info message is stored only when its status ID is the publisher-start
						// value. Other status values are not stored, but they still drive the
						// notification and list logic below.
						isNewMessage = (jeeoplusInfoMsgData.mStatusId  == JeeOPlusConstants.SHARING_PUBLISHER_START)?true :  false;
					}

					if (isNewMessage == true)
					{
						messageDataBase.setReplyTo(replyToData);

						// The current chat's message goes through storeMessage and any other
						// through storeBackgroundMessage; both get the final unread flag.
						if(isCurrentChat)
						{
							messageStore.storeMessage(from, to, messageDataBase, isMessageUnread, false);
						}
						else
						{
							messageStore.storeBackgroundMessage(from, to, messageDataBase, isMessageUnread);
						}

					}
					
					if (isJeeOPlusInfoMessage == false)
					{
						//info messages are not added to the chat list
						JeeOPlusChatListStore.getInstance().storeChatInfo(from,fromMessage, messageDataBase, true);
					}
					
					//updating notification

					boolean isAppForeground = NotificationHelper.isAppForeground();
					// The foreground and screen states are sampled once, and all the notification
					// decisions below use these values.
					isScreenOn	= JeeOPlusHelper.isScreenOn();

					JeeOPlusMessageEventManager jeeOPlusMessageEventManager = connection.getJeeOPlusMessageEventManager();
					// Uses isUnread, the value before the preview override. Unread messages get a
					// delivered receipt unless they are welcome messages, plus a preview on the
					// open screen when the app is in front.
					if (isUnread)
					{
						if (isWelcomeMessage == false)
						{
							jeeOPlusMessageEventManager.sendDeliveredNotification(from, packetId);
						}

						if(( chatActivity!= null) && isAppForeground)
						{
							chatActivity.showMessagePreview(from, messageDataBase, fromMessage);
						}
					}
					else
					{
						if(chatActivity != null)
						{

							// screenOn tells the screen whether this chat is really visible now:
							// it must be the current chat, with the app in front, the display on
							// and the screen not paused.
							screenOn = isCurrentChat && isAppForeground && isScreenOn && (chatActivity != null) && (chatActivity.isPaused() == false);
							chatActivity.processMessage(messageDataBase, screenOn);
							//mark the message as displayed
							if((isWelcomeMessage == false) && (isConnectAppUser == false))
							{
								jeeOPlusMessageEventManager.sendDisplayedNotification(from, packetId);
							}
						}
					}

					// An info message from a sender with no chat list entry gets a notification
					// while the app is in front.
					if((isJeeOPlusInfoMessage == true) && (isAppForeground == true) && (JeeOPlusChatListStore.getInstance().getChatInfo(from) == null))
					{
						messageText = ((JeeOPlusMessageStore.JeeOPlusInfoMessageData)messageDataBase).mMessage;

						NotificationHelper.sendChatNotification(from, messageText, date, messageDataBase.mGroupNickName);
					}

					// For the current chat only feedback plays, either when the app is in front
					// with the display off or when the chat screen is paused; other chats get a
					// full notification.
					if(isCurrentChat)
					{
						if ((isAppForeground && isScreenOn == false) || ((chatActivity != null) && chatActivity.isPaused()))
						{
							NotificationHelper.playNotificationFeedback(false, true);
						}
					}
					else
					{
						if(isWelcomeMessage)
						{
							messageText = ((JeeOPlusMessageStore.ChatWelcomeMessageData)messageDataBase).mMessage;

							// The group welcome key maps to the localized group welcome text; any
							// other welcome text becomes null.
							messageText = (messageText.equals(JeeOPlusConstants.WELCOME_MESSAGE_GROUP_KEY))? JeeOPlusApplication.getInstance().getResources().getString(R.string.group_welcome_message):null;
						}
						else if(isJeeOPlusInfoMessage == true)
						{
							messageText = ((JeeOPlusMessageStore.JeeOPlusInfoMessageData)messageDataBase).mMessage;
						}
						else if(messageType == JeeOPlusMessageStore.MESSAGE_TYPE_SERVICE_SHOPPING_PRODUCT)
						{
							messageText = JeeOPlusApplication.getInstance().getString(R.string.notification_service_shopping_product);
							JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData productMessageData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData)messageDataBase;
							
							// Notification text is the localized shopping phrase, a space and the
							// item label.
							messageText += " " + productMessageData.mData.getLabel();
																					
						}
						
						else if(messageType == JeeOPlusMessageStore.MESSAGE_TYPE_SERVICE_SHOPPING_BOOK)
						{
							messageText = JeeOPlusApplication.getInstance().getString(R.string.notification_service_shopping_book);
							JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData bookMessageData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData)messageDataBase;
							messageText += " " + bookMessageData.mData.getLabel();
							
						}
						else if (isStoryMessage)
						{
							messageText = PubSubStoryHelper.getMessageInfo(storyData);
						}

						else if (isStoryLineMessage)
						{
							messageText = PubSubStoryLineHelper.getMessageInfo(storyLineData);
						}
						else if(isBitmapMessage)
						{
							messageText = quickReplyMessageText;
						}
						else if(isStickerBitmapMessage)
						{
							messageText = JeeOPlusHelper.getMediaDescription(JeeOPlusApplication.getInstance(), JeeOPlusMessageStore.MESSAGE_TYPE_STICKER_BITMAP);
						}
						else if(isStickerGifMessage)
						{
							messageText = JeeOPlusHelper.getMediaDescription(JeeOPlusApplication.getInstance(), JeeOPlusMessageStore.MESSAGE_TYPE_STICKER_GIF);
						}
						else
						{
							messageText = ((JeeOPlusMessageStore.ChatMessageData)messageDataBase).mMessage;
						}

						// Welcome messages notify only in groups, using our own username as the
						// nickname. Others notify unless they come from a connect-app user or the
						// text is null, for example a bitmap without quick reply text.
						if(isWelcomeMessage)
						{
							if(isGroupChat)
							{
								NotificationHelper.sendChatNotification(from, messageText, date, JeeOPlusConnection.getInstance().getUserName());
							}
						}
						else
						{
							if ((isConnectAppUser == false) && (messageText != null))
							{
								//no chat notifications for connect app users
								NotificationHelper.sendChatNotification(from, messageText, date, messageDataBase.mGroupNickName);
							}
						}
					}

					// The fragment gets the message as a preview only when no chat screen is open
					// and the app is in front; otherwise non-info messages pass null. Info
					// messages update it only in that same case.
					if (chatFragment != null)
					{
						if(isJeeOPlusInfoMessage)
						{
							//info messages only update the chat list when no chat screen is open
							if(( chatActivity== null) && isAppForeground)
							{
								chatFragment.updateChatInfoState(from, messageDataBase);
							}
						}
						else
						{
							chatFragment.updateChatInfoState(from, (( chatActivity!= null) || (isAppForeground == false))? null: messageDataBase);
						}
					}

					//hand attached media over to the file transfer listener
					if((mediaUrl != null) && (mediaUrlInfo != null))
					{
						connection.getJeeOPlusFileTransferListener().handleFileTransferToJeeODrive(from,isGroupChat ? nickName : null,
								mediaUrlInfo, null, mediaUrl, mediaCount, fileName, replyToData);
					}

					// Only the first Chat seen for a sender is kept; later Chats for the same JID
					// do not replace it.
					if(mJIDChats.containsKey(from) == false)
					{
						putChat(from, chat);
					}
				}

			}

		}
	}

	public Chat getChat(String jabberID)
	{
		// Returns null for a JID that was never seen or put.
		return mJIDChats.get(jabberID);
	}

	/**
	 * Overwrites any existing entry, unlike the first-seen check at the end of processMessage.
	 */
	public void putChat(String jabberID, Chat chat)
	{
		mJIDChats.put(jabberID, chat);
	}

	/**
	 * Clears the screen and its Chat together, so later messages are treated as background
	 * messages.
	 */
	public  void resetChatActivity()
	{
		try
		{
			mLock.lock();
			mChatActivity = null;
			mChat = null;
		}
		finally {
			mLock.unlock();
		}

	}

	/**
	 * Both fields change under one lock so the callbacks never see a screen paired with another
	 * chat's Chat.
	 */
	public  void setChatActivity(Chat chat, ChatActivity chatActivity)
	{
		try
		{
			mLock.lock();
			mChat = chat;
			mChatActivity = chatActivity;
		}
		finally {
			mLock.unlock();
		}
	}

	public  void resetChatFragment()
	{
		try
		{
			mLock.lock();
			mChatFragment = null;
		}
		finally {
			mLock.unlock();
		}

	}

	public  void setChatFragment(ChatFragment chatFragment)
	{
		try
		{
			mLock.lock();
			mChatFragment = chatFragment;
		}
		finally {
			mLock.unlock();
		}
	}

	/**
	 * Returns a snapshot; the fragment may be reset right after the lock is released, so callers
	 * must allow for null.
	 */
	public ChatFragment getChatFragment()
	{
		ChatFragment chatFragment;

		try
		{
			mLock.lock();
			chatFragment = mChatFragment;
		}
		finally {
			mLock.unlock();
		}		
		return chatFragment;
	}

	public ChatActivity getChatActivity()
	{
		ChatActivity chatActivity;

		try
		{
			mLock.lock();
			chatActivity = mChatActivity;
		}
		finally {
			mLock.unlock();
		}		
		return chatActivity;
	}
}
