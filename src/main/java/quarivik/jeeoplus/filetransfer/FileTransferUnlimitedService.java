/*
 * Sends files through Smack's FileTransferManager, one recipient at a time, on the IntentService
 * worker thread. handleIntent reads the lists built by FileTransferHelper and calls sendFile for
 * each recipient. sendFile starts the transfer and polls it every half second for cancellation,
 * status and progress, reporting through the base class helpers. Each return from sendFile removes
 * the message from the application's in-flight map. Clients bind through ServiceBinder to reach
 * the instance and register listeners.
 */
package quarivik.jeeoplus.filetransfer;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.JeeOPlusConstants;

import org.jivesoftware.smackx.filetransfer.FileTransfer.Status;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

public class FileTransferUnlimitedService extends FileTransferService
{
	public class ServiceBinder extends Binder
	{
	    public FileTransferUnlimitedService getService()
	    {
	    	return FileTransferUnlimitedService.this;
	    }
	}
	
	private final IBinder mBinder = new ServiceBinder();
	
	public FileTransferUnlimitedService()
	{
		super("FileTransferUnlimitedService");
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	protected void handleIntent(Intent intent)
	{
		String action = intent.getAction();

		if (JeeOPlusConstants.ACTION_START_SERVICE.equals(action))
		{
			ArrayList<String> tolist 	    = intent.getStringArrayListExtra("tolist");
			String mediaSource 	    		= intent.getStringExtra("message");
			// -2 stands in when the Intent carries no message id.
			long messageid 				    = intent.getLongExtra("messageid", -2);
			ArrayList<String> descriptionlist = intent.getStringArrayListExtra("descriptionlist");
			boolean isForwardFile = intent.getBooleanExtra("isforward", false);
			
			// Recipients are sent one after another; descriptionlist entries are taken at the same
			// index.
			for (int count = 0; count < tolist.size(); count++)
			{
				String receiver = tolist.get(count);
				sendFile(receiver, mediaSource, messageid, descriptionlist.get(count), true, isForwardFile);
			}
		}
	}
	
	/**
	 * Returns true only when the final status is complete. For forwarded files, listeners get a
	 * null recipient instead of the address.
	 */
	public boolean sendFile(String to, String mediaSource, long messageid, String message, boolean checkStatus, boolean isForwardedFile)
	{
		OutgoingFileTransfer transfer = null;
		int negotiatingCount = 0;
		try
		{
			File file = new File(mediaSource);
			
			FileTransferManager manager = JeeOPlusConnection.getInstance().getFileTransferManager();
			transfer = manager.createOutgoingFileTransfer(to);

			transfer.sendFile(file, message);
		} 
		catch (Exception e)
		{
			// transfer is still null when creating it failed, so only a started transfer is
			// cancelled.
			if (transfer != null)
				transfer.cancel();
			
			if (checkStatus)
				notifyError(isForwardedFile ? null : to, messageid, e);
			
			JeeOPlusApplication.getInstance().removeOnFlightContentTransferData(messageid);
			return false;
		}
			
		// poll the transfer until it ends, is cancelled or stays too long in stream negotiation
		while(!transfer.isDone())
		{
			try
			{
				if (checkStatus && isCancelled(isForwardedFile ? null : to, messageid))
				{
					transfer.cancel();
					break;
				}

				Thread.sleep(500);
				Status status = transfer.getStatus();
				if (status == Status.negotiating_stream)
				{
					negotiatingCount++;
					
					// At 500 ms per poll, 120 polls spend about 60 seconds in stream negotiation
					// before the exception below treats it as an error.
					if (negotiatingCount == 120)
						throw new Exception(Status.negotiating_stream.toString());
				}
				else if ((status == Status.complete) || (status == Status.cancelled) || (status == Status.error))
					break;
				
				if (checkStatus)
				{
					// Smack reports progress as a fraction, so 0.375 becomes 37 percent after the
					// int cast.
					int progress = (int) (transfer.getProgress() * 100);
					
					notifyProgress(isForwardedFile ? null : to, messageid, progress);
				}
			}
			catch(InterruptedException e)
			{
			}
			catch (Exception e)
			{
				// Any failure while polling cancels the transfer, reports the error and clears the
				// in-flight entry before returning false.
				transfer.cancel();
				
				if (checkStatus)
					notifyError(isForwardedFile ? null : to, messageid, e);
				
				JeeOPlusApplication.getInstance().removeOnFlightContentTransferData(messageid);
				return false;
			}			
		}
				
		// Read again after the loop, because a break on user cancellation leaves the status to be
		// taken from the transfer itself.
		Status finalStatus = transfer.getStatus();
		
		if (checkStatus)
		{
			if (finalStatus == Status.complete)
			{
				// Sends 100 explicitly, since the last poll may have reported a lower value before
				// completion.
				notifyProgress(isForwardedFile ? null : to, messageid, 100);
			}

			notifyStatus(isForwardedFile ? null : to, messageid, finalStatus);
		}

		JeeOPlusApplication.getInstance().removeOnFlightContentTransferData(messageid);
		return (finalStatus == Status.complete);
	}
}
