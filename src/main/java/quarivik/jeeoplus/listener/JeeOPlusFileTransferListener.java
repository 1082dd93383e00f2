/*
 * Receives media messages, either as Smack file transfers or as files downloaded from JeeODrive,
 * and turns each completed file into a stored chat message. Each transfer request runs on its own
 * FileTransferThread, which accepts it, parses the sender's description into recipient, media type
 * and packet id, saves the file and, on success, calls processFileTransfer.
 * handleFileTransferToJeeODrive parses the same description format and calls the same method after
 * its download succeeds. processFileTransfer builds the message by media type, stores it, updates
 * the chat list and sends receipts, previews or notifications, reading the UI-registered chat
 * activity and fragment under one shared lock.
 */
package quarivik.jeeoplus.listener;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.JeeOPlusMessageEventManager;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.ui.sticker.AnimationFileHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public class JeeOPlusFileTransferListener implements FileTransferListener
{
	/**
	 * Guards mChatActivity and mChatFragment; processFileTransfer holds it for its whole run, so
	 * the UI cannot swap or clear either reference while a message is being delivered to it.
	 */
	private ReentrantLock mLock;
	/**
	 * Registered chat screen, or null; a message counts as arriving in an open chat only when its
	 * getToUserName() matches the sender, ignoring case.
	 */
	private ChatActivity mChatActivity;
	/**
	 * Chat list screen told about each processed message; null when none is registered.
	 */
	private ChatFragment mChatFragment;

	@Override
	public void fileTransferRequest(FileTransferRequest request)
	{
		// Each request gets its own thread, so the blocking accept, receive and polling never hold
		// up the caller.
		FileTransferThread fileTransferThread = new FileTransferThread(request);

		fileTransferThread.start();
	}

	public JeeOPlusFileTransferListener()
	{
		mLock = new ReentrantLock();
	}

	/**
	 * Waits for any message currently being processed to finish, since processFileTransfer holds
	 * the same lock.
	 */
	public void setChatActivity(ChatActivity activity)
	{
		try
		{
			mLock.lock();

			mChatActivity = activity;
		}
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * After this, incoming files are treated as background messages and announced with a system
	 * notification.
	 */
	public void resetChatActivity()
	{
		try
		{
			mLock.lock();

			mChatActivity = null;
		}
		finally
		{
			mLock.unlock();
		}
	}

	public void setChatFragment(ChatFragment fragment)
	{
		try
		{
			mLock.lock();

			mChatFragment = fragment;
		}
		finally
		{
			mLock.unlock();
		}
	}

	public void resetChatFragment()
	{
		try
		{
			mLock.lock();

			mChatFragment = null;
		}
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * Parses the description the same way as setFileTransferInfo, downloads the file and stores it
	 * through processFileTransfer. A missing separator or a URL without '/' makes it return
	 * silently, while a non-numeric media type or time stamp throws NumberFormatException to the
	 * caller. fromResource is passed on as the group nick name, and its presence switches the
	 * participant count to the cached group member count.
	 */
	public void handleFileTransferToJeeODrive(String from, String fromResource, String fileTransferDescription, String multipartMessage, String jeeoPlusToJeeODriveFileURL, Integer mediaCount, String fileName, byte[] replyTo)
	{
		String toUser = null;
		byte mediaType = 0;
		long timeStamp = 0;
		String fromUser = from;
		String fileURL = jeeoPlusToJeeODriveFileURL;
		String descrData = fileTransferDescription;
		// description format: "<toUser>:<mediaType>:<packetId>"
		int startIndex = 0;
		int endIndex = descrData.indexOf(JeeOPlusConstants.PACKETID_FILETRANSFER_ENCODING, startIndex);

		if(endIndex != -1)
		{
			toUser = descrData.substring(startIndex, endIndex);
			// Skipping one position assumes a one-character separator; e.g. with '|' as separator,
			// "bob|2|1234" yields toUser "bob", mediaType 2 and timeStamp 1234, which also serves
			// as the message's packet id.
			startIndex = endIndex + 1;
			endIndex = descrData.indexOf(JeeOPlusConstants.PACKETID_FILETRANSFER_ENCODING, startIndex);

			if(endIndex != -1)
			{
				mediaType = Byte.parseByte(descrData.substring(startIndex, endIndex));
				startIndex = endIndex + 1;
				timeStamp = Long.parseLong(descrData.substring(startIndex));

				// Only the decoded copy is used to pick the file name; the download below still
				// uses the original, encoded URL.
				fileURL = Uri.decode(fileURL);
				endIndex = fileURL.lastIndexOf("/");

				if(endIndex != -1)
				{
					// The decoded last URL segment, e.g. "photo%201.jpg" becoming "photo 1.jpg",
					// is the remote name; the caller's fileName is cut to its base name first so
					// no directory part passes through.
					fileName = JeeOPlusHelper.getReceivedFileName(mediaType, fromUser, fileURL.substring(endIndex + 1), getBaseFileName(fileName));

					// mediaCount counts only when positive; a non-null fromResource overrides it
					// with the cached member count, or 0 when the sender has no cached data.
					int participantsCnt = 0;
					if(mediaCount != null && mediaCount > 0)
						participantsCnt = mediaCount;
					if(fromResource != null)
					{
						JeeOPlusUserData userData = JeeOPlusUserData.getInstance();
						JeeOPlusUserData.UserData cachedData = userData.getCachedUserData(fromUser);

						if(cachedData != null)
							participantsCnt = cachedData.mGroupMemberCount;
						else
							participantsCnt = 0;
					}
						
					// Nothing is stored when the download reports failure.
					if(FileTransferJeeODrive.downloadFile(jeeoPlusToJeeODriveFileURL, fileName, participantsCnt))
					{
						processFileTransfer(from, toUser, fromResource, timeStamp, fileName, multipartMessage, mediaType, replyTo);
					}
				}
			}
		}
	}
	
	/**
	 * Keeps only the last path component, e.g. "a/b/c.jpg" gives "c.jpg"; null stays null.
	 */
	private static String getBaseFileName(String name)
	{
		if(name == null)
			return(null);
		return(new File(name).getName());
	}

	/**
	 * Returns without storing anything for an unknown media type, an unreadable contact card or
	 * any exception while building the message; the finally block still releases the lock.
	 * timeStamp serves both as the message date and, as a decimal string, as the id in delivered
	 * and displayed receipts.
	 */
	private void processFileTransfer(String from, String toUser, String groupNickName, long timeStamp, String fileName, String multipartMessage, byte mediaType, byte[] replyTo)
	{
		try
		{
			mLock.lock();

			Date msgDate = new Date(timeStamp);
			JeeOPlusMessageStore.MessageDataBase msgObject;
			boolean isUnread = true;
			byte msgStatus = JeeOPlusMessageStore.IS_DISPLAYED;
			boolean chatWindowOpen = false;
			boolean isMixedContent = false;
			JeeOPlusConnection jeeOPlusConnection = JeeOPlusConnection.getInstance();
			JeeOPlusMessageEventManager jeoHiTECHMessageEventManager = jeeOPlusConnection.getJeeOPlusMessageEventManager();

			// This match decides read versus delivered status and, later, whether storeMessage or
			// storeBackgroundMessage is used and whether a system notification is sent.
			if((mChatActivity != null) && (from.equalsIgnoreCase(mChatActivity.getToUserName())))
				chatWindowOpen = true;
			if(chatWindowOpen)
			{
				isUnread = false;
				msgStatus = JeeOPlusMessageStore.IS_DISPLAYED;
			}
			else
			{
				isUnread = true;
				msgStatus = JeeOPlusMessageStore.IS_DELIVERED;
			}
			if((multipartMessage != null) && (multipartMessage.isEmpty() == false))
				isMixedContent = true;
			boolean isMessageUnread = isUnread;
			// A visible, unpaused chat screen with previews enabled and not anchored marks the
			// message read and sends the displayed receipt now; isUnread stays true, so the
			// delivered receipt and preview below still happen.
			if(isUnread && (mChatActivity != null) && (mChatActivity.isPaused() == false) && (JeeOPlusPreferences.isMessagePreviewEnabled() == true) && (mChatActivity.isMessagePreviewAnchored() == false))
			{
				isMessageUnread = false;
				msgStatus = JeeOPlusMessageStore.IS_DISPLAYED;

				jeoHiTECHMessageEventManager.sendDisplayedNotification(from, Long.toString(timeStamp));
			}
			JeeOPlusMessageStore jeoHiTECHMessageStore = JeeOPlusMessageStore.getInstance();
			try
			{
				// Each branch makes a thumbnail suited to the type and builds the matching message
				// object; all but location and contact also ask the media scanner to index the new
				// file.
				if((mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE) || (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_GIF))
				{
					if(mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE)
					{
						// The location is read before the display transform and written back
						// afterwards, and only when exactly latitude and longitude were found.
						float[] geolocation = JeeOPlusHelper.getLocationFromImage(fileName);

						JeeOPlusHelper.transformImageToCurrentDisplay(fileName, JeeOPlusHelper.isLossyFileExtension(fileName));
						if((geolocation != null) && (geolocation.length == 2))
							JeeOPlusHelper.addLocationToImage(fileName, geolocation[0], geolocation[1]);
					}
					Bitmap image = JeeOPlusHelper.getImageThumbnailSquare(fileName);

					msgObject = jeoHiTECHMessageStore.getChatMediaInstance(timeStamp, false, mediaType, image, Uri.parse(fileName), msgDate, msgStatus, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE, groupNickName);
					JeeOPlusMediaHelper.scanMediaForNewFiles(new File(fileName));
				}
				else if((mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_INPUT_IMAGE) || (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_INPUT_GIF))
				{
					Bitmap image = JeeOPlusHelper.getImageThumbnailForChat(fileName, JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.thumbnail_view_size));

					msgObject = jeoHiTECHMessageStore.getChatMediaInstance(timeStamp, false, mediaType, image, Uri.parse(fileName), msgDate, msgStatus, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE, groupNickName);
					JeeOPlusMediaHelper.scanMediaForNewFiles(new File(fileName));
				}
				else if(mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_IMAGE_CONTENT)
				{
					Bitmap image = JeeOPlusHelper.getImageThumbnailForChat(fileName, JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.thumbnail_view_size));

					msgObject = jeoHiTECHMessageStore.getJeeOPlusMixedContentData(timeStamp, false, mediaType, image, Uri.parse(fileName), multipartMessage, msgDate, msgStatus, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE, groupNickName);
					JeeOPlusMediaHelper.scanMediaForNewFiles(new File(fileName));
				}
				else if((mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO) || (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE) || (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION))
				{
					if((mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE) || (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION))
					{
						AnimationFileHelper.transformAnimatedImageToCurrentDisplay(fileName);

						Bitmap image = JeeOPlusHelper.getAnimatedImageThumbnailSquare(fileName);

						msgObject = jeoHiTECHMessageStore.getChatMediaInstance(timeStamp, false, mediaType, image, Uri.parse(fileName), msgDate, msgStatus, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE, groupNickName);
					}
					else
					{
						Bitmap image = JeeOPlusHelper.getVideoThumbnailSquare(fileName);

						msgObject = jeoHiTECHMessageStore.getChatMediaInstance(timeStamp, false, mediaType, image, Uri.parse(fileName), msgDate, msgStatus, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE, groupNickName);
					}
					JeeOPlusMediaHelper.scanMediaForNewFiles(new File(fileName));
				}
				else if(mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_VIDEO_CONTENT)
				{
					Bitmap image = JeeOPlusHelper.getVideoThumbnailSquare(fileName);

					msgObject = jeoHiTECHMessageStore.getJeeOPlusMixedContentData(timeStamp, false, mediaType, image, Uri.parse(fileName), multipartMessage, msgDate, msgStatus, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE, groupNickName);
					JeeOPlusMediaHelper.scanMediaForNewFiles(new File(fileName));
				}
				else if(mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_LOCATION)
				{
					JeeOPlusAddressData addressData = new JeeOPlusAddressData();
					Bitmap mapSnapShot = JeeOPlusHelper.readAddressData(fileName, addressData, true);

					msgObject = jeoHiTECHMessageStore.getChatLocationInstance(timeStamp, false, mediaType, mapSnapShot, addressData.mLatitude, addressData.mLongitude, addressData.mAddress, Uri.parse(fileName), msgDate, msgStatus, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE, groupNickName);
				}
				else if(mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_CONTACT)
				{
					PhoneContacts.ContactInfo contactInfo = PhoneContacts.readContactData(fileName);
					// An unreadable contact file aborts processing: no message, receipt or
					// notification.
					if(contactInfo == null)
						return;

					msgObject = jeoHiTECHMessageStore.getChatContactInstance(timeStamp, false, mediaType, contactInfo.getDisplayImage(), contactInfo.mRegion, contactInfo.mPhoneNumber, contactInfo.mDisplayName, contactInfo.mType, contactInfo.mTypeCustomLabel, Uri.parse(fileName), msgDate, msgStatus, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE, groupNickName);
				}
				else if(mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_FILE)
				{
					msgObject = jeoHiTECHMessageStore.getChatFileInstance(timeStamp, false, mediaType, Uri.parse(fileName), msgDate, msgStatus, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE, groupNickName);
					JeeOPlusMediaHelper.scanMediaForNewFiles(new File(fileName));
				}
				else
					return;
			}
			catch(Exception e)
			{
				CoreApplication.trackException(e);
				return;
			}

			String displayName = JeeOPlusHelper.getDisplayName(JeeOPlusApplication.getInstance(), from);

			// replyTo may be null; the file transfer thread always passes null.
			msgObject.setReplyTo(replyTo);
			if(chatWindowOpen)
				jeoHiTECHMessageStore.storeMessage(from, toUser, msgObject, isMessageUnread, false);
			else
				jeoHiTECHMessageStore.storeBackgroundMessage(from, toUser, msgObject, isMessageUnread);
			JeeOPlusChatListStore jeoHiTECHChatList = JeeOPlusChatListStore.getInstance();
			jeoHiTECHChatList.storeChatInfo(from, displayName, msgObject, true);
			
			boolean appOpen = NotificationHelper.isAppForeground();
			boolean screenOn = JeeOPlusHelper.isScreenOn();
			
			if(isUnread)
			{
				// Unread messages are acknowledged as delivered, and previewed only while the app
				// is in the foreground with a chat screen registered.
				jeoHiTECHMessageEventManager.sendDeliveredNotification(from, Long.toString(timeStamp));
				
				if((mChatActivity != null) && (appOpen == true))
					mChatActivity.showMessagePreview(from, msgObject, displayName);
			}
			else
			{
				boolean chatWindowVisible = false;
				// The open chat counts as visible only when the app is foreground, the screen is
				// on and the activity is not paused.
				if(chatWindowOpen && appOpen && screenOn && (mChatActivity != null) && (mChatActivity.isPaused() == false))
					chatWindowVisible = true;

				// isUnread is false only when chatWindowOpen, which needs a non-null
				// mChatActivity; with the lock held it cannot have been reset in between.
				mChatActivity.processMessage(msgObject, chatWindowVisible);

				jeoHiTECHMessageEventManager.sendDisplayedNotification(from, Long.toString(timeStamp));
			}
			if(chatWindowOpen)
			{
				// An open chat gets no system notification, only feedback when the app is
				// foreground with the screen off or the chat screen is paused.
				if((appOpen && (screenOn == false)) || ((mChatActivity != null) && (mChatActivity.isPaused() == true)))
					NotificationHelper.playNotificationFeedback(false, true);
			}
			else
			{
				// Files are announced as media description plus display name, with the file type
				// in parentheses when known; mixed content uses the attached text and other types
				// only the media description.
				if(msgObject instanceof JeeOPlusMessageStore.ChatFileData)
				{
					JeeOPlusMessageStore.ChatFileData fileData = (JeeOPlusMessageStore.ChatFileData)msgObject;
					String content = JeeOPlusHelper.getMediaDescription(JeeOPlusApplication.getInstance(), mediaType) + " " + fileData.mDisplayName;

					if(fileData.mFileType != null && !fileData.mFileType.isEmpty())
						content = content + " (" + fileData.mFileType + ")";
					NotificationHelper.sendChatNotification(from, content, msgDate, msgObject.mGroupNickName);
				}
				else
					NotificationHelper.sendChatNotification(from, (isMixedContent == false) ? JeeOPlusHelper.getMediaDescription(JeeOPlusApplication.getInstance(), mediaType) : multipartMessage, msgDate, msgObject.mGroupNickName);
			}
			if(mChatFragment != null)
			{
				// The fragment gets the message only when no chat screen is registered and the app
				// is in the foreground; otherwise it is passed null for that sender.
				if((mChatActivity == null) && (appOpen == true) && (msgObject != null))
					mChatFragment.updateChatInfoState(from, msgObject);
				else
					mChatFragment.updateChatInfoState(from, null);
			}
		}
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * Worker for one Smack file transfer request; setFileTransferInfo fills the fields below,
	 * which run reads afterwards.
	 */
	private class FileTransferThread extends Thread
	{
		private FileTransferRequest	mFileTransferRequest;
		private String mToUserName;
		private String mFromUserName;
		private byte mMediaType;
		/**
		 * Sender's time stamp from the description, used as message date and receipt id.
		 */
		private long mPacketId;
		private String mFileName;

		public FileTransferThread(FileTransferRequest request)
		{
			mFileTransferRequest = request;
		}

		@Override
		public void run()
		{
			// The request is accepted before its description is checked, so a malformed one is
			// cancelled rather than rejected.
			IncomingFileTransfer fileTransfer = mFileTransferRequest.accept();
			boolean infoSet = false;

			try
			{
				// Parse failures, such as a non-numeric media type, are caught here and leave
				// infoSet false.
				infoSet = setFileTransferInfo(fileTransfer);
			}
			catch(Exception e)
			{
				CoreApplication.trackException(e);
			}
			if(infoSet == false)
				fileTransfer.cancel();
			else
			{
				try
				{
					File file = new File(mFileName);

					fileTransfer.recieveFile(file);

					// Polls every 500 ms until Smack reports done or a terminal status; an
					// interrupt during sleep ends the wait through the catch below.
					while(fileTransfer.isDone() == false)
					{
						Thread.sleep(500);

						if((fileTransfer.getStatus() == FileTransfer.Status.complete) || (fileTransfer.getStatus() == FileTransfer.Status.cancelled) || (fileTransfer.getStatus() == FileTransfer.Status.error))
							break;
					}
					if(fileTransfer.getStatus() == FileTransfer.Status.complete)
					{
						// Only a complete transfer with every byte written and no error is stored;
						// group nick, multipart text and replyTo are null on this path.
						if((fileTransfer.getAmountWritten() == fileTransfer.getFileSize()) && ((fileTransfer.getError() == null) || (fileTransfer.getError() == FileTransfer.Error.none)))
							processFileTransfer(mFromUserName, mToUserName, null, mPacketId, mFileName, null, mMediaType, null);
					}
				}
				catch(Exception e)
				{
					CoreApplication.trackException(e);
				}
			}
		}

		private boolean setFileTransferInfo(IncomingFileTransfer fileTransfer)
		{
			String description = mFileTransferRequest.getDescription();
			int startIndex = 0;
			// A missing separator returns false, which makes run cancel the transfer.
			int endIndex = description.indexOf(JeeOPlusConstants.PACKETID_FILETRANSFER_ENCODING, startIndex);

			if(endIndex != -1)
			{
				mToUserName = description.substring(startIndex, endIndex);
				startIndex = endIndex + 1;
				endIndex = description.indexOf(JeeOPlusConstants.PACKETID_FILETRANSFER_ENCODING, startIndex);

				if(endIndex != -1)
				{
					mMediaType = Byte.parseByte(description.substring(startIndex, endIndex));
					startIndex = endIndex + 1;
					mPacketId = Long.parseLong(description.substring(startIndex));
					// The sender comes from the requestor's address with its resource removed, not
					// from the description.
					mFromUserName = StringUtils.parseBareAddress(mFileTransferRequest.getRequestor());

					// The base name drops any directory part the sender put in the file name; it
					// is passed as both the received and the base name.
					String remoteFileName = getBaseFileName(fileTransfer.getFileName());

					mFileName = JeeOPlusHelper.getReceivedFileName(mMediaType, mFromUserName, remoteFileName, remoteFileName);

					return(true);
				}
			}
			return(false);
		}
	}
}
