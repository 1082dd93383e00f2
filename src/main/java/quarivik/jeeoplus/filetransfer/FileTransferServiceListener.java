/*
 * Callbacks a transfer service uses to report status, progress, errors and uploads for each
 * recipient and message id, and to ask whether a transfer is cancelled.
 */
package quarivik.jeeoplus.filetransfer;

import android.content.Intent;

import org.jivesoftware.smackx.filetransfer.FileTransfer;

public interface FileTransferServiceListener
{
	/**
	 * A true result from any registered listener makes the service cancel that transfer.
	 */
	public boolean isCancelled(String to, long messageId);

	public void onUpdateStatus(String to, long messageId, FileTransfer.Status status);
	
	public void onProgress(String to, long messageId, int progress);
	  
	public void onError(String to, long messageId, Exception e);
	
	public void onUploaded(Intent intent,String mediaUrl);
}
