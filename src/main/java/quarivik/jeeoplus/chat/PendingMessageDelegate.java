/*
 * Retries outgoing content that could not be sent earlier, using preference keys as the record of
 * what is still pending: a set of chat user names, a set of story post nodes and a boolean for the
 * storyline. Callers record pending work through the add and set methods, then
 * processPendingMessages drains the storyline, then the chats, then the story nodes. For each chat
 * peer the stored pending messages are rebuilt as encrypted XMPP messages, with media uploaded
 * first and the returned URL sent in place of the file, while story and storyline entries are
 * uploaded or published through their own helpers. A peer, a node or the storyline flag is cleared
 * only when every one of its entries succeeded, so failures stay queued for the next pass.
 */
package quarivik.jeeoplus.chat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.JeeOPlusMessageEventManager;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.filetransfer.FileTransferUnlimitedService;
import quarivik.jeeoplus.pubsubstory.JeeOPlusStory;
import quarivik.jeeoplus.pubsubstory.JeeOPlusStoryMessage;
import quarivik.jeeoplus.pubsubstory.PubSubStory;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.JeeOPlusStoryLine;
import quarivik.jeeoplus.pubsubstoryline.JeeOPlusStoryLineMessage;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLine;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineDB;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Used through the single instance from getInstance; it caches nothing itself, so pending markers
 * are read back from preferences on every call.
 */
public class PendingMessageDelegate {
    /**
     * Created on the first getInstance call and returned unchanged afterwards; null until then.
     */
    private static PendingMessageDelegate ourInstance = null;

    public static PendingMessageDelegate getInstance() {
        if (ourInstance == null) {
            ourInstance = new PendingMessageDelegate();
        }
        return ourInstance;
    }

    /**
     * Returns true when any one of three markers is present: a non-empty pending user name set, a
     * non-empty story post node set, or the storyline flag set to true. The later markers are read
     * only when the earlier sets are null or empty; for example, one pending user name returns
     * true without reading the node set or the flag.
     */
    public boolean hasPendingMessage() {
        boolean hasPendingMessage = true;
        Set<String> pendingChatStringSet = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.PENDING_MESSAGE_USERNAME);
        if (pendingChatStringSet == null || pendingChatStringSet.isEmpty()) {
            pendingChatStringSet = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.PENDING_STORY_POST_NODES);
            if (pendingChatStringSet == null || pendingChatStringSet.isEmpty()) {
                Boolean pendingStoryLine = JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.PENDING_STORYLINE_NODE);
                if (!pendingStoryLine) {
                    hasPendingMessage = false;
                }
            }
        }
        return hasPendingMessage;
    }

    /**
     * Reads the set, adds the name and writes the whole set back; a name already present leaves
     * the set unchanged, and a null set from preferences starts a new HashSet.
     */
    public void addPendingUserName(String to) {
        Set<String> pendingChatStringSet = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.PENDING_MESSAGE_USERNAME);
        if (pendingChatStringSet == null) {
            pendingChatStringSet = new HashSet<>();
        }
        pendingChatStringSet.add(to);
        JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.PENDING_MESSAGE_USERNAME, pendingChatStringSet);
    }

    /**
     * Same read, add and write-back pattern as addPendingUserName, on the story post node set;
     * processPendingStoryPostNodes removes a node only after all its posts succeed or are
     * rejected.
     */
    public void addPendingStoryPostNode(String node) {
        Set<String> pendingStoryPostSet = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.PENDING_STORY_POST_NODES);
        if (pendingStoryPostSet == null) {
            pendingStoryPostSet = new HashSet<>();
        }
        pendingStoryPostSet.add(node);
        JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.PENDING_STORY_POST_NODES, pendingStoryPostSet);
    }

    /**
     * Only sets the flag; processPendingStoryLineMessage clears it once every pending storyline
     * entry has been handled without failure.
     */
    public void setPendingStoryLine() {
        JeeOPlusPreferences.setBoolean(JeeOPlusPreferences.PENDING_STORYLINE_NODE, true);
    }

    /**
     * Synchronized so two passes on this instance cannot drain the same sets at once. Each source
     * is re-read from preferences just before use, and the order is fixed: storyline first, then
     * chat peers, then story post nodes.
     */
    public synchronized void processPendingMessages() {
        Boolean pendingStoryLine = JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.PENDING_STORYLINE_NODE);
        if (pendingStoryLine) {
            processPendingStoryLineMessage();
        }
        Set<String> pendingChatStringSet = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.PENDING_MESSAGE_USERNAME);
        if (pendingChatStringSet != null && !pendingChatStringSet.isEmpty()) {
            processPendingChatMessages(pendingChatStringSet);
        }
        Set<String> nodeStringSet = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.PENDING_STORY_POST_NODES);
        if (nodeStringSet != null && !nodeStringSet.isEmpty()) {
            processPendingStoryPostNodes(nodeStringSet);
        }
    }

    /**
     * Sends every stored pending message from the current user to each peer in the set and
     * collects the peers whose messages all succeeded. One mediaURLMap is shared across all peers
     * in the pass, so a file already uploaded under a given key is reused instead of being
     * uploaded again.
     */
    private void processPendingChatMessages(Set<String> pendingChatStringSet) {
        String fromUserName = CurrentUserData.getInstance().getUserName();
        HashMap<Long, String> mediaURLMap = new HashMap<Long, String>();
        Set<String> removeUserList = new HashSet<>();
        for (String toUserName : pendingChatStringSet) {
            try {
                String to;
                // Group JIDs are used as they are, while a plain user name gets the /default
                // resource appended; processPendingMessage strips it with parseBareAddress, so
                // user@host becomes user@host/default and returns to user@host for store lookups.
                if (JeeOPlusConnection.isGroupJID(toUserName)) {
                    to = toUserName;
                } else {
                    to = toUserName + "/default";
                }
                boolean isSuccess = true;
                ArrayList<JeeOPlusMessageStore.MessageDataBase> pendingMessages = JeeOPlusMessageStore.getInstance().getPendingMessages(toUserName, fromUserName);
                // The loop does not stop at the first failure: later messages for the same peer
                // are still tried, and any single false keeps the peer pending.
                for (JeeOPlusMessageStore.MessageDataBase pendingMessage : pendingMessages) {
                    if (!processPendingMessage(to, pendingMessage, mediaURLMap)) {
                        isSuccess = false;
                    }
                }
                if (isSuccess) {
                    removeUserList.add(toUserName);
                }
            } catch (Exception e) {
                // An exception, such as the one thrown for an unknown message type, is tracked and
                // the peer is left out of removeUserList, so it stays pending for the next pass.
                CoreApplication.trackException(e);
            }
        }
        // The set is written back only when something was removed; peers that failed remain in it.
        if (!removeUserList.isEmpty()) {
            pendingChatStringSet.removeAll(removeUserList);
            JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.PENDING_MESSAGE_USERNAME, pendingChatStringSet);
        }
    }

    /**
     * Uploads and posts each pending story entry of every node, records delivery or rejection per
     * entry, then refreshes the node's chat store entry and story with the last pending entry.
     */
    private void processPendingStoryPostNodes(Set<String> nodeStringSet) {
        Set<String> removeNodeList = new HashSet<>();
        for (String nodeName : nodeStringSet) {
            try {
                boolean isSuccess = true;
                boolean isAnyMessageRejected = false;
                ArrayList<PubSubStoryDB.StoryData> pendingMessages = PubSubStory.get(nodeName).getPubSubStoryDB().getPendingMessages();
                for (PubSubStoryDB.StoryData data : pendingMessages) {
                    try {
                        // Reset at the start of every entry, so after the loop it reflects only
                        // the last entry that reached this point; an entry skipped for a missing
                        // file still resets it to false.
                        isAnyMessageRejected = false;
                        // A fresh uploader is registered with the application for each entry and
                        // cleared in the finally block, which also runs when continue skips an
                        // entry.
                        FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                        JeeOPlusApplication.getInstance().setFileTransferJeeODriveService(fileTransferJeeODrive);
                        FileTransferJeeODrive.StatusInfo statusInfo;
                        boolean isVideo = false;
                        String localPath = null;
                        // Sub types 2 and 3 send sticker data and location only, with no text,
                        // media path or style ids.
                        if (data.mSubType == 2 || data.mSubType == 3) {
                            statusInfo = fileTransferJeeODrive.sendPendingUserStoryPost(data.mUserName, nodeName, data.mTime, null, null, false, null, false, 0, 0, 0, data.mSubType, data.mStickerData, data.mLatitude, data.mLongitude, data.mAddress, 0);
                        } else if (data.isExternalVideoStory()) {
                            // External video stories resend the image and video URLs they already
                            // hold, with both media flags set to true, instead of a local file.
                            statusInfo = fileTransferJeeODrive.sendPendingUserStoryPost(data.mUserName, nodeName, data.mTime, data.mMessageText, data.mImageUrl, true, data.mVideoUrl, true, data.mTextBackgroundColorId, data.mTextSizeId, data.mTextTypefaceId, data.mSubType, null, data.mLatitude, data.mLongitude, data.mAddress, 0);
                        } else {
                            // A local image path takes precedence over a local video path; isVideo
                            // is set only when the video path is chosen.
                            if (data.mImageLocalPath != null && !data.mImageLocalPath.isEmpty()) {
                                localPath = data.mImageLocalPath;
                            } else if (data.mVideoLocalPath != null && !data.mVideoLocalPath.isEmpty()) {
                                localPath = data.mVideoLocalPath;
                                isVideo = true;
                            }
                            if (localPath != null && !localPath.isEmpty()) {
                                File file = new File(localPath);
                                // A local file that no longer exists skips the entry without
                                // clearing isSuccess, so the node can still be removed from the
                                // pending set.
                                if (!file.exists()) {
                                    continue;
                                }
                            }
                            // Encodes the animation state for the upload: 1 when not animated, 2
                            // when animated with animation effects, 3 when animated without them.
                            int isAnimatedImage = 1;
                            if (data.mIsAnimatedImage) {
                                if (data.mHasAnimationEffects) {
                                    isAnimatedImage = 2;
                                }else{
                                    isAnimatedImage = 3;
                                }
                            }
                            statusInfo = fileTransferJeeODrive.sendPendingUserStoryPost(data.mUserName, nodeName, data.mTime, data.mMessageText, localPath, isVideo, data.mVideoUrl, false, data.mTextBackgroundColorId, data.mTextSizeId, data.mTextTypefaceId, data.mSubType, null, data.mLatitude, data.mLongitude, data.mAddress, isAnimatedImage);
                        }
                        // On HTTP 200 the response text, when present and the story is not an
                        // external video, is stored as the media URL in both the database and the
                        // in-memory entry, so the later pubsubUpdateStory call gets the uploaded
                        // URL.
                        if (statusInfo.mCode == HttpURLConnection.HTTP_OK) {
                            if (statusInfo.mText != null && !data.isExternalVideoStory()) {
                                PubSubStory.get(nodeName).getPubSubStoryDB().setMediaUrl(data.mTime, statusInfo.mText, isVideo);
                                if (isVideo) {
                                    data.mVideoUrl = statusInfo.mText;
                                } else {
                                    data.mImageUrl = statusInfo.mText;
                                }
                            }
                            // The in-memory status is updated too, because the last entry is
                            // passed to addEntryToChatStore after the loop.
                            PubSubStory.get(nodeName).getPubSubStoryDB().setMessageStatus(data.mTime, PubSubStoryDB.IS_DELIVERED);
                            data.mMessageStatus = PubSubStoryDB.IS_DELIVERED;
                            // The metric code follows the content: text without local media logs
                            // 223, text with local media 224, and with no text a video logs 222
                            // and an image 221.
                            if (data.mMessageText != null && !data.mMessageText.isEmpty()) {
                                CoreHelper.logMetrics(localPath == null ? 223 : 224, 0);
                            } else {
                                CoreHelper.logMetrics(isVideo ? 222 : 221, 0);
                            }
                        } else if (statusInfo.mCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                            // The server rejected the post; mark it so it is not retried
                            isAnyMessageRejected = true;
                            PubSubStory.get(nodeName).getPubSubStoryDB().setMessageStatus(data.mTime, PubSubStoryDB.IS_NOT_ACCEPTABLE);
                            data.mMessageStatus = PubSubStoryDB.IS_NOT_ACCEPTABLE;
                        } else {
                            // Any other status code keeps the node pending for a later pass while
                            // the remaining entries are still tried.
                            isSuccess = false;
                        }
                    } finally {
                        JeeOPlusApplication.getInstance().setFileTransferJeeODriveService(null);
                    }
                }
                // Only the final entry of the pending list is pushed; if that entry was skipped
                // for a missing file, its status was not updated in this pass.
                if (!pendingMessages.isEmpty()) {
                    PubSubStoryDB.StoryData lastData = pendingMessages.get(pendingMessages.size() - 1);
                    // The chat store entry is added only when the rejection flag is clear, which,
                    // given the per-entry reset, depends on the final processed entry;
                    // pubsubUpdateStory runs either way.
                    if (!isAnyMessageRejected) {
                        PubSubStory.get(nodeName).addEntryToChatStore(PubSubStoryHelper.getMessageInfo(lastData), lastData.mTime, lastData.mMessageStatus, PubSubStoryHelper.getMessageInfoLanguage(lastData));
                    }
                    PubSubStory.get(nodeName).pubsubUpdateStory(lastData);
                }
                // Nodes not added here, including any whose processing threw, stay in the pending
                // set.
                if (isSuccess) {
                    removeNodeList.add(nodeName);
                }
            } catch (Exception e) {
            }
        }
        if (!removeNodeList.isEmpty()) {
            nodeStringSet.removeAll(removeNodeList);
            JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.PENDING_STORY_POST_NODES, nodeStringSet);
        }
    }

    /**
     * Uploads local media for each pending storyline entry, publishes it, and clears the storyline
     * flag only when no entry failed.
     */
    private void processPendingStoryLineMessage() {
        boolean isSuccess = true;
        ArrayList<PubSubStoryLineDB.StoryLineData> pendingMessages = PubSubStoryLine.getInstance().getPubSubStoryLineDB().getPendingMessages();
        for (PubSubStoryLineDB.StoryLineData data : pendingMessages) {
            boolean isVideo = false;
            String localPath = null;
            String url = null;
            // External video entries skip the upload and are published with the URLs they already
            // hold.
            if (!data.isExternalVideoStory()) {
                if (data.mImageLocalPath != null && !data.mImageLocalPath.isEmpty()) {
                    localPath = data.mImageLocalPath;
                } else if (data.mVideoLocalPath != null && !data.mVideoLocalPath.isEmpty()) {
                    localPath = data.mVideoLocalPath;
                    isVideo = true;
                }
                if (localPath != null && !localPath.isEmpty()) {
                    File file = new File(localPath);
                    // A missing file skips the entry without setting isSuccess to false, so the
                    // flag can still be cleared.
                    if (!file.exists()) {
                        continue;
                    }
                    FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                    // The upload is keyed by the entry time; a null URL counts as a failure and
                    // the entry is neither published nor refreshed in the UI.
                    url = fileTransferJeeODrive.sendPendingFile(CurrentUserData.getInstance().getUserName(), localPath, data.mTime);
                    if (url == null) {
                        isSuccess = false;
                        continue;
                    }
                    // The returned URL is saved in the database and in the entry before
                    // publishing, so the entry passed to publishContent carries the remote URL.
                    PubSubStoryLine.getInstance().getPubSubStoryLineDB().setMediaUrl(data.mTime, url, isVideo);
                    if (isVideo) {
                        data.mVideoUrl = url;
                    } else {
                        data.mImageUrl = url;
                    }
                }
            }
            // Set in memory before publishing, whatever publishContent returns.
            data.mMessageStatus = 2;
            if (PubSubStoryLineHelper.publishContent(data)) {
                PubSubStoryLine.getInstance().getPubSubStoryLineDB().setMessageStatus(data.mTime, true);
                // The media transfer status is written only when this pass uploaded a file; url
                // stays null for text-only and external video entries.
                if (url != null) {
                    PubSubStoryLine.getInstance().getPubSubStoryLineDB().setMediaTransferStatus(data.mTime, (byte) 2);
                }
                // Text without local media logs 218 and text with media 225; without text a video
                // logs 217 and an image 216.
                if (data.mMessageText != null && !data.mMessageText.isEmpty()) {
                    CoreHelper.logMetrics(localPath == null ? 218 : 225, 0);
                } else {
                    CoreHelper.logMetrics(isVideo ? 217 : 216, 0);
                }
            } else {
                isSuccess = false;
            }
            // Runs for every entry that reached publishing, whether or not it succeeded.
            PubSubStoryLine.getInstance().updateUIData(data.mTime);
        }
        if (isSuccess) {
            JeeOPlusPreferences.setBoolean(JeeOPlusPreferences.PENDING_STORYLINE_NODE, false);
        }
    }

    /**
     * Rebuilds one stored message as an XMPP message for jid and sends it, returning true when it
     * was sent or when its local file no longer exists, false when an upload or proto conversion
     * failed, and throwing for an unknown data type. The type of data decides the packet ID prefix
     * and the encrypted body; the tail then adds the reply property and notification requests,
     * sends, and updates the store and any open chat screen.
     */
    private boolean processPendingMessage(String jid, JeeOPlusMessageStore.MessageDataBase data, HashMap<Long, String> mediaURLMap) throws Exception {
        String toUserName = StringUtils.parseBareAddress(jid);
        Chat chat = null;
        Message newMessage;
        // A group JID sends through its MultiUserChat, any other through a one-to-one Chat created
        // with the connection's message listener.
        boolean isGroup = JeeOPlusConnection.isGroupJID(jid);
        MultiUserChat groupChat = null;
        if (isGroup) {
            groupChat = JeeOPlusConnection.getInstance().getGroupChat(jid);
        } else {
            chat = JeeOPlusConnection.getInstance().getConnection().getChatManager().createChat(jid, JeeOPlusConnection.getInstance().getJeeOPlusMessageListener());
        }
        if (isGroup) {
            newMessage = groupChat.createMessage();
        } else {
            newMessage = new Message(jid, Message.Type.chat);
        }
        // The stored id becomes the packet ID or its suffix, and msgId is also passed to
        // markBackgroundMessagesStatus and processMessageEventNotification after sending.
        String msgId = Long.toString(data.mId);
        if (data instanceof JeeOPlusMessageStore.ChatMessageData) {
            newMessage.setPacketID(msgId);
            newMessage.setBody(JeeOPlusCrypto.getInstance().encrypt(((JeeOPlusMessageStore.ChatMessageData) data).mMessage));
        } else if (data instanceof JeeOPlusMessageStore.ChatBitmapData) {
            // Bitmap messages carry the encrypted thumbnail bytes as the body and the message text
            // as the quick reply property.
            newMessage.setPacketID(JeeOPlusConstants.PACKETID_RAW_BITMAP + msgId);
            newMessage.setBody(JeeOPlusCrypto.getInstance().encryptAsBytes(CoreHelper.getBytes(((JeeOPlusMessageStore.ChatBitmapData) data).mMediaThumbnail, false)));
            newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_QUICK_REPLY, ((JeeOPlusMessageStore.ChatBitmapData) data).mMessageText);
        } else if (data instanceof JeeOPlusMessageStore.ChatStickerBitmapData) {
            newMessage.setPacketID(JeeOPlusConstants.PACKETID_STICKER_BITMAP + msgId);
            newMessage.setBody(JeeOPlusCrypto.getInstance().encryptAsBytes(((JeeOPlusMessageStore.ChatStickerBitmapData) data).mData, false));
        } else if (data instanceof JeeOPlusMessageStore.ChatStickerGifData) {
            newMessage.setPacketID(JeeOPlusConstants.PACKETID_STICKER_GIF + msgId);
            newMessage.setBody(JeeOPlusCrypto.getInstance().encryptAsBytes(((JeeOPlusMessageStore.ChatStickerGifData) data).mData, false));
        } else if (data instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData) {
            JeeOPlusMessageStore.JeeOPlusMixedContentData content = (JeeOPlusMessageStore.JeeOPlusMixedContentData) data;
            // Read before sending so it can be attached as a property, then removed from
            // preferences once the transfer succeeds.
            int forwardCount = getForwardCount(toUserName, content.mId);
            // Example: for user@host, media type 1 and id 42 the transfer ID is
            // JeeOPlusMixedContent:user@host:1:42.
            String transferId = "JeeOPlusMixedContent:" + toUserName + ":" + (int) content.mMediaType + ":" + msgId;
            String localPath = content.mUri.getPath();
            File file = new File(localPath);
            // Nothing left to send when the local file is gone
            if (!file.exists()) {
                return true;
            }
            // Registers the content as in flight while it is transferred; it is removed again
            // after success or after a failed drive upload.
            JeeOPlusApplication.getInstance().addOnFlightContentTransferData(content.mId, content);
            // With the drive service the file is uploaded once and its URL sent as the encrypted
            // body; a URL already in mediaURLMap for this id is reused without another upload.
            if (JeeOPlusHelper.isFileTransferServiceJeeODrive()) {
                String url = mediaURLMap.get(content.mId);
                if (url == null) {
                    try {
                        FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                        JeeOPlusApplication.getInstance().setFileTransferJeeODriveService(fileTransferJeeODrive);
                        String to;
                        // A group upload is addressed to the group JID and a one-to-one upload to
                        // the current user's own name.
                        if (isGroup) {
                            to = jid;
                        } else {
                            to = CurrentUserData.getInstance().getUserName();
                        }
                        url = fileTransferJeeODrive.sendPendingFile(to, localPath, content.mId);
                        if (url == null) {
                            JeeOPlusApplication.getInstance().removeOnFlightContentTransferData(content.mId);
                            // Marks the message not sent with an error transfer status and returns
                            // false, so the peer stays pending.
                            JeeOPlusMessageStore.getInstance().updateMediaFileTransferStatus(toUserName, content.mId, JeeOPlusMessageStore.IS_NOTSENT, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_ERROR);
                            return false;
                        }
                        mediaURLMap.put(content.mId, url);
                    } finally {
                        JeeOPlusApplication.getInstance().setFileTransferJeeODriveService(null);
                    }
                }
                newMessage.setPacketID(transferId);
                newMessage.setBody(JeeOPlusCrypto.getInstance().encrypt(url));
                newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_MIXED_CONTENT_TEXT, ((JeeOPlusMessageStore.JeeOPlusMixedContentData) data).mMessage);
                if (forwardCount > 0) {
                    newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_FORWARD_COUNT, forwardCount);
                }
            } else {
                // Otherwise the file is sent directly to jid under transferId by the unlimited
                // transfer service, which is registered with the application only for the duration
                // of the call.
                try {
                    FileTransferUnlimitedService fileTransferService = new FileTransferUnlimitedService();
                    JeeOPlusApplication.getInstance().setFileTransferUnlimitedService(fileTransferService);
                    if (!fileTransferService.sendFile(jid, content.mUri.getPath(), content.mId, transferId, true, false)) {
                        JeeOPlusMessageStore.getInstance().updateMediaFileTransferStatus(toUserName, data.mId, JeeOPlusMessageStore.IS_NOTSENT, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_ERROR);
                        return false;
                    }
                } finally {
                    JeeOPlusApplication.getInstance().setFileTransferUnlimitedService(null);
                }
            }
            // Reached only after a successful transfer; the forward count entry is dropped so it
            // is not attached again.
            JeeOPlusApplication.getInstance().removeOnFlightContentTransferData(content.mId);
            if (forwardCount > 0) {
                removeForwardCount(toUserName, content.mId, forwardCount);
            }
        } else if (data instanceof JeeOPlusMessageStore.ChatMediaData || data instanceof JeeOPlusMessageStore.ChatFileData) {
            // Plain media and files follow the same steps as mixed content, but the transfer ID
            // has no prefix and the file name property replaces the mixed content text.
            String localPath;
            byte mediaType;
            if (data instanceof JeeOPlusMessageStore.ChatMediaData) {
                localPath = ((JeeOPlusMessageStore.ChatMediaData) data).mUri.getPath();
                mediaType = ((JeeOPlusMessageStore.ChatMediaData) data).mMediaType;
            } else {
                localPath = ((JeeOPlusMessageStore.ChatFileData) data).mUri.getPath();
                mediaType = ((JeeOPlusMessageStore.ChatFileData) data).mMediaType;
            }
            int forwardCount = getForwardCount(toUserName, data.mId);
            // Example: user@host, media type 2 and id 7 give user@host:2:7.
            String transferId = toUserName + ":" + (int) mediaType + ":" + msgId;
            File file = new File(localPath);
            // Returns true so a deleted file does not keep the peer pending.
            if (!file.exists()) {
                return true;
            }
            JeeOPlusApplication.getInstance().addOnFlightContentTransferData(data.mId, data);
            if (JeeOPlusHelper.isFileTransferServiceJeeODrive()) {
                String url = mediaURLMap.get(data.mId);
                if (url == null) {
                    try {
                        FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                        JeeOPlusApplication.getInstance().setFileTransferJeeODriveService(fileTransferJeeODrive);
                        String to;
                        if (isGroup) {
                            to = jid;
                        } else {
                            to = CurrentUserData.getInstance().getUserName();
                        }
                        url = fileTransferJeeODrive.sendPendingFile(to, localPath, data.mId);
                        if (url == null) {
                            JeeOPlusApplication.getInstance().removeOnFlightContentTransferData(data.mId);
                            JeeOPlusMessageStore.getInstance().updateMediaFileTransferStatus(toUserName, data.mId, JeeOPlusMessageStore.IS_NOTSENT, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_ERROR);
                            return false;
                        }
                        mediaURLMap.put(data.mId, url);
                    } finally {
                        JeeOPlusApplication.getInstance().setFileTransferJeeODriveService(null);
                    }
                }
                newMessage.setPacketID(transferId);
                newMessage.setBody(JeeOPlusCrypto.getInstance().encrypt(url));
                newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_FILENAME, FilenameUtils.getName(localPath));
                if (forwardCount > 0) {
                    newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_FORWARD_COUNT, forwardCount);
                }
            } else {
                try {
                    FileTransferUnlimitedService fileTransferService = new FileTransferUnlimitedService();
                    JeeOPlusApplication.getInstance().setFileTransferUnlimitedService(fileTransferService);
                    if (!fileTransferService.sendFile(jid, localPath, data.mId, transferId, true, false)) {
                        JeeOPlusMessageStore.getInstance().updateMediaFileTransferStatus(toUserName, data.mId, JeeOPlusMessageStore.IS_NOTSENT, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_ERROR);
                        return false;
                    }
                } finally {
                    JeeOPlusApplication.getInstance().setFileTransferUnlimitedService(null);
                }
            }
            JeeOPlusApplication.getInstance().removeOnFlightContentTransferData(data.mId);
            if (forwardCount > 0) {
                removeForwardCount(toUserName, data.mId, forwardCount);
            }
        } else if (data instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) {
            newMessage.setPacketID("JeeOPlusServiceShoppingProduct" + msgId);
            newMessage.setBody(JeeOPlusCrypto.getInstance().encrypt(((JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) data).mMessage));
        } else if (data instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) {
            newMessage.setPacketID("JeeOPlusServiceShoppingBook" + msgId);
            newMessage.setBody(JeeOPlusCrypto.getInstance().encrypt(((JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) data).mMessage));
        } else if (data instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData) {
            // The stored proto is converted to the story headline form; a null result returns
            // false and keeps the peer pending.
            JeeOPlusStoryMessage.HeadlineData proto = ((JeeOPlusMessageStore.JeeOPlusStoryMessageData) data).mMessageProto;
            JeeOPlusStory.HeadlineData storyHeadlineData = PubSubStoryHelper.getProtoMessage(proto);
            if (storyHeadlineData == null) {
                return false;
            }
            ByteArrayOutputStream outputStream = null;
            String dataStr = null;
            // The headline is serialized to bytes and base64 encoded, then encrypted as the body;
            // the stream is closed in finally even if writeTo throws.
            try {
                outputStream = new ByteArrayOutputStream();
                storyHeadlineData.writeTo(outputStream);
                byte[] bytes = outputStream.toByteArray();
                dataStr = CoreHelper.toBase64String(bytes, false);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            // The node name sits between the prefix and the id, so the same id on different nodes
            // gives different packet IDs.
            newMessage.setPacketID("JeeOPlusStoryMessage" + proto.getNodeName() + ":" + msgId);
            newMessage.setBody(JeeOPlusCrypto.getInstance().encrypt(dataStr));
        } else if (data instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) {
            JeeOPlusStoryLineMessage.HeadlineData proto = ((JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) data).mMessageProto;
            JeeOPlusStoryLine.HeadlineData storyLineMessageHeadlineData;
            String localPath = null;
            boolean isVideo = false;
            String url = null;
            // Media is uploaded only when the proto has a local path but no remote URL yet, image
            // first, then video.
            if (proto.hasLocalImagePath() && !proto.hasImageUrl()) {
                localPath = proto.getLocalImagePath();
            } else if (proto.hasLocalVideoPath() && !proto.hasVideoUrl()) {
                isVideo = true;
                localPath = proto.getLocalVideoPath();
            }
            if (localPath != null && !localPath.isEmpty()) {
                // Reuse an already uploaded media URL before uploading again
                url = mediaURLMap.get(proto.getTime());
                if (url == null) {
                    // Lookup order for the URL is this pass's mediaURLMap keyed by the proto time,
                    // then the storyline database, and only then a fresh upload.
                    url = PubSubStoryLine.getInstance().getPubSubStoryLineDB().getMediaUrl(proto.getTime(), isVideo);
                    if (url == null) {
                        File file = new File(localPath);
                        if (!file.exists()) {
                            // A missing file is treated as done, the same as for chat media.
                            return true;
                        }
                        FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                        String to;
                        if (isGroup) {
                            to = jid;
                        } else {
                            to = CurrentUserData.getInstance().getUserName();
                        }
                        url = fileTransferJeeODrive.sendPendingFile(to, localPath, proto.getTime());
                        if (url == null) {
                            return false;
                        }
                        mediaURLMap.put(proto.getTime(), url);
                    }
                }
            }
            // The URL, which stays null when no upload was needed, is merged into the outgoing
            // proto by the helper; a null result returns false.
            storyLineMessageHeadlineData = PubSubStoryLineHelper.getProtoMessage(proto, url, isVideo);
            if (storyLineMessageHeadlineData == null) {
                return false;
            }
            ByteArrayOutputStream outputStream = null;
            String dataStr = null;
            try {
                outputStream = new ByteArrayOutputStream();
                storyLineMessageHeadlineData.writeTo(outputStream);
                byte[] bytes = outputStream.toByteArray();
                dataStr = CoreHelper.toBase64String(bytes, false);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            newMessage.setPacketID("JeeOPlusStoryLineMessage" + ":" + msgId);
            newMessage.setBody(JeeOPlusCrypto.getInstance().encrypt(dataStr));
        } else {
            throw new Exception("unknown pending message object");
        }
        // The reply reference is encrypted and attached for every message type.
        if (data.mReplyTo != null) {
            newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_REPLYTO, CoreHelper.encryptProtoData(data.mReplyTo));
        }
        JeeOPlusMessageEventManager.addNotificationsRequests(newMessage, false, true, true, false);
        if (isGroup) {
            groupChat.sendMessage(newMessage);
        } else {
            chat.sendMessage(newMessage);
        }
        ChatActivity chatActivity = JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatActivity();
        // Only ChatMediaData gets its transfer status set to complete and the open screen's
        // transfer state refreshed; every other type, including file and mixed content data, is
        // marked through markBackgroundMessagesStatus with msgId.
        if (data instanceof JeeOPlusMessageStore.ChatMediaData) {
            JeeOPlusMessageStore.getInstance().updateMediaFileTransferStatus(toUserName, data.mId, JeeOPlusMessageStore.IS_UNKNOWN, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE);
            // The open chat screen is updated only when it shows this peer, compared without
            // regard to case.
            if (chatActivity != null && toUserName.equalsIgnoreCase(chatActivity.getToUserName())) {
                chatActivity.setFileTransferUIState(data.mId, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_COMPLETE);
            }
        } else {
            JeeOPlusMessageStore.getInstance().markBackgroundMessagesStatus(toUserName, msgId, JeeOPlusMessageStore.IS_UNKNOWN);
        }
        if (chatActivity != null && toUserName.equalsIgnoreCase(chatActivity.getToUserName())) {
            chatActivity.fetchLastMessageData(false);
            chatActivity.processMessageEventNotification(msgId, JeeOPlusMessageStore.IS_UNKNOWN);
        }
        // Set in memory before storeChatInfo so the stored chat info carries the new status.
        data.mMessageStatus = JeeOPlusMessageStore.IS_UNKNOWN;
        ChatHelper.storeChatInfo(toUserName, data);
        return true;
    }

    /**
     * Forward counts are stored as strings of user name, id, colon and count, with no separator
     * between name and id. Example: user@host with id 42 and count 3 is user@host42:3; the prefix
     * user@host42: matches and the rest, 3, is parsed. The first matching entry wins; no set or no
     * match returns 0, and a non-numeric suffix throws NumberFormatException to the caller.
     */
    private int getForwardCount(String toUserName, long id) {
        Set<String> forwardMediaStringSet = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.PENDING_MESSAGE_FORWARD_MEDIA);
        if (forwardMediaStringSet != null) {
            String toFind = toUserName + Long.toString(id) + ":";
            for (String info : forwardMediaStringSet) {
                if (info.startsWith(toFind)) {
                    return Integer.parseInt(info.substring(toFind.length()));
                }
            }
        }
        return 0;
    }

    /**
     * Rebuilds the exact entry from the count read by getForwardCount and removes it, so an entry
     * whose count differs is left in place; the set is written back even when nothing matched.
     */
    private void removeForwardCount(String toUserName, long id, int forwardCount) {
        Set<String> forwardMediaStringSet = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.PENDING_MESSAGE_FORWARD_MEDIA);
        if (forwardMediaStringSet != null) {
            String toFind = toUserName + Long.toString(id) + ":" + Integer.toString(forwardCount);
            forwardMediaStringSet.remove(toFind);
            JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.PENDING_MESSAGE_FORWARD_MEDIA, forwardMediaStringSet);
        }
    }
}
