/*
 * Starts outgoing media uploads and story posts by packing their data into an Intent and starting
 * or binding a transfer service through the application context. The public sendFile wraps one
 * recipient in a list and takes the URI, media type and transfer status from the message record.
 * The private overload then either records the status when the server is offline, or registers the
 * message as in flight and starts the service. sendFile and bindService pick the service class
 * with the same JeeOPlusHelper check, so a bound client reaches the service that got the work;
 * story calls always use FileTransferJeeODrive.
 */
package quarivik.jeeoplus.filetransfer;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.ArrayList;
import java.util.Calendar;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatFileData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatMediaData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.MessageDataBase;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class FileTransferHelper
{		
	/**
	 * Any record that is not ChatMediaData is cast to ChatFileData, so callers pass one of these
	 * two types, and its mUri must be set because toString is called on it.
	 */
	public static void sendFile(String from, String to, MessageDataBase data)
	{
		ArrayList<String> tolist = new ArrayList<String>();
		tolist.add(to);
	
		if (data instanceof ChatMediaData)
		{
			ChatMediaData chatMediaData = (ChatMediaData) data;
			sendFile(from, tolist, chatMediaData, chatMediaData.mUri.toString(), chatMediaData.mMediaType, chatMediaData.mFileTransferStatus);	
		}
		else
		{
			ChatFileData chatFileData = (ChatFileData) data;
			sendFile(from, tolist, chatFileData, chatFileData.mUri.toString(), chatFileData.mMediaType, chatFileData.mFileTransferStatus);	
		}
		
	}
	
	/**
	 * tolist must hold at least one entry, since the offline branch reads element 0.
	 */
	private static void sendFile(String from, ArrayList<String> tolist, MessageDataBase messagDatabase, String mediaSource, byte mediaType, byte fileTransferStatus)
	{
	    // if server not connected only update the transfer status
	    if (!JeeOPlusConnection.isServerConnected())
		{
	    	// While offline nothing is sent; only the first recipient's entry in the store gets
	    	// the given transfer status, and the in-flight map is left untouched.
	    	JeeOPlusMessageStore.getInstance().updateMediaFileTransferStatus(tolist.get(0), messagDatabase.mId, messagDatabase.mMessageStatus, fileTransferStatus);
	    	return;
		}
	   	
	    // The record is registered before the service starts; FileTransferUnlimitedService removes
	    // it by the same id on every exit from its sendFile.
	    JeeOPlusApplication.getInstance().addOnFlightContentTransferData(messagDatabase.mId, messagDatabase);
	    
	    Calendar.getInstance().getTime();
		String message = Long.toString(messagDatabase.mId);
		String description = null;
		ArrayList<String> descriptionlist = new ArrayList<String>();

		// The service pairs descriptionlist[i] with tolist[i], so both lists must keep the same
		// order and length.
		for (String recipient : tolist)
		{
			// For example, recipient "bob", media type 3 and message id 1024 give "bob:3:1024".
			description = recipient + ":" + mediaType + ":" + message;
			descriptionlist.add(description);
		}

	    Intent intent = null;
	    // This choice must match the one in bindService so that listeners bind to the service
	    // doing the transfer.
	    if (JeeOPlusHelper.isFileTransferServiceJeeODrive())
	    	intent =  new Intent(JeeOPlusApplication.getInstance(), FileTransferJeeODrive.class);
	    else
	    	intent =  new Intent(JeeOPlusApplication.getInstance(), FileTransferUnlimitedService.class);
	    
		intent.setAction(JeeOPlusConstants.ACTION_START_SERVICE);
		intent.putExtra("from", from);
		intent.putExtra("tolist", tolist);
		intent.putExtra("messageid", messagDatabase.mId);
		intent.putExtra("message", mediaSource);
		intent.putExtra("descriptionlist", descriptionlist);
		// With isforward false the service reports status and progress under the real recipient
		// rather than null.
		intent.putExtra("isforward", false);
		if (messagDatabase.mReplyTo != null)
		{
    		// Reply data is attached only when present, and passes through
    		// CoreHelper.encryptProtoData before it goes into the Intent.
    		intent.putExtra("replytodata", CoreHelper.encryptProtoData(messagDatabase.mReplyTo));
		}

	    JeeOPlusApplication.getInstance().startService(intent);
	}	
	
	public static boolean bindService(ServiceConnection connection)
	{
	    Intent intent = null;
	    if (JeeOPlusHelper.isFileTransferServiceJeeODrive())
	    	intent =  new Intent(JeeOPlusApplication.getInstance(), FileTransferJeeODrive.class);
	    else
	    	intent =  new Intent(JeeOPlusApplication.getInstance(), FileTransferUnlimitedService.class);
	    
	    // BIND_AUTO_CREATE creates the service if it is not running, and BIND_NOT_FOREGROUND keeps
	    // this binding from raising the service to foreground priority; the result tells whether
	    // the bind request was accepted.
	    return JeeOPlusApplication.getInstance().bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
	}
	
	/**
	 * Binds FileTransferJeeODrive whatever the setting, matching the service that sendStoryData
	 * always starts.
	 */
	public static boolean bindStoryService(ServiceConnection connection)
	{
	    Intent intent = new Intent(JeeOPlusApplication.getInstance(), FileTransferJeeODrive.class);
	    
	    return JeeOPlusApplication.getInstance().bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
	}
	
	/**
	 * The isstory extra marks the request as a story post, and the image URL travels under
	 * "message", the same key sendFile uses for the file path.
	 */
	public static void sendStoryData(String nodeOwnerUserName, String nodeName, long messageId, String title, String imageUrl, boolean isVideoUrl, int textBackgroundColor, int textSize, int textTypeface, double latitude, double longitude, String city, int imageType)
	{
	    Intent intent = new Intent(JeeOPlusApplication.getInstance(), FileTransferJeeODrive.class);
		intent.setAction(JeeOPlusConstants.ACTION_START_SERVICE);
		intent.putExtra("isstory", true);
		intent.putExtra("from", nodeOwnerUserName);
		intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, nodeName);
		intent.putExtra("messageid", messageId);
		intent.putExtra("storymessage", title);
		intent.putExtra("message", imageUrl);
		intent.putExtra("isvideourl", isVideoUrl);
		intent.putExtra("textbackgroundcolorid", textBackgroundColor);
		intent.putExtra("textsizeid", textSize);
		intent.putExtra("texttypefaceid", textTypeface);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("address", city);
		intent.putExtra("imagetype", imageType);
		
	    JeeOPlusApplication.getInstance().startService(intent);
		
	}
}
