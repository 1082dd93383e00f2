/*
 * Adds a story posting callback carrying status and percentage for each node.
 */
package quarivik.jeeoplus.filetransfer;

import android.content.Intent;

public interface PostStoryServiceListener extends FileTransferServiceListener
{
	public void onPostStoryStatus(String nodeName, long messageId, Intent intent,String status, int percentage);


}
