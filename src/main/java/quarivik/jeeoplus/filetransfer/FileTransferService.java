/*
 * Base for the transfer services, built on IntentService so each start Intent is handled in turn
 * on its worker thread through handleIntent. Subclasses report outcomes with the notify helpers to
 * registered listeners. Listeners are added and removed under a lock on the list, and each helper
 * works on a copy, so callbacks run without holding the lock and a listener may unregister during
 * one.
 */
package quarivik.jeeoplus.filetransfer;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

import org.jivesoftware.smackx.filetransfer.FileTransfer;

public abstract class FileTransferService extends IntentService
{
	/**
	 * Guarded by its own monitor; addListener keeps out duplicates.
	 */
	private ArrayList<FileTransferServiceListener> mListeners = new ArrayList<FileTransferServiceListener>();
	
	public FileTransferService(String name)
	{
		super(name);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Returning false means onRebind is not called when clients bind again after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) 
	{
	    return false;
	}
	
	@Override
    public void onRebind(Intent intent) 
	{
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY keeps the system from recreating the service after its process is
		// killed unless start Intents are still pending.
		return START_NOT_STICKY;
	}
	
	protected abstract void handleIntent(Intent intent);
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    // A null Intent is skipped rather than passed to subclasses.
	    if (intent != null)
	    	handleIntent(intent);
	}
	 
	public void addListener(FileTransferServiceListener listener)
	{
	    synchronized (mListeners)
	    {
	    	if (!mListeners.contains(listener))
	    		mListeners.add(listener);
	    }
	}
	 
	public void removeListener(FileTransferServiceListener listener)
	{
	    synchronized (mListeners)
	    {
	    	mListeners.remove(listener);
	    }
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<FileTransferServiceListener> copyListeners()
	{
		synchronized (mListeners)
		{
			// A shallow snapshot taken under the lock, so iterating it cannot clash with
			// concurrent add or remove.
			return (ArrayList<FileTransferServiceListener>) mListeners.clone();
		}
	}
	 
	protected void notifyError(String to, long messageId, Exception e)
	{
		ArrayList<FileTransferServiceListener> clonedListeners = copyListeners();
	    for (FileTransferServiceListener listener : clonedListeners)
	      listener.onError(to, messageId, e);
	}

	/**
	 * Returns true as soon as any listener reports the transfer cancelled; with no listeners it is
	 * never cancelled.
	 */
	protected boolean isCancelled(String to, long messageId)
	{
		ArrayList<FileTransferServiceListener> clonedListeners = copyListeners();
	    for (FileTransferServiceListener listener : clonedListeners)
	    {
	    	if (listener.isCancelled(to, messageId))
	    		return true;
	    }
	    
	    return false;
	}

	protected void notifyStatus(String to, long messageId, FileTransfer.Status status)
	{
		ArrayList<FileTransferServiceListener> clonedListeners = copyListeners();
	    for (FileTransferServiceListener listener : clonedListeners)
	      listener.onUpdateStatus(to, messageId, status);
	}
	
	protected void notifyProgress(String to, long messageId, int progress)
	{
		ArrayList<FileTransferServiceListener> clonedListeners = copyListeners();
	    for (FileTransferServiceListener listener : clonedListeners)
	      listener.onProgress(to, messageId, progress);
	}
	
	protected void notifyOnUploaded(Intent intent,String mediaUrl)
	{
		ArrayList<FileTransferServiceListener> clonedListeners = copyListeners();
	    for (FileTransferServiceListener listener : clonedListeners)
	    	listener.onUploaded(intent,mediaUrl);
	}
	
	/**
	 * Only listeners that also implement PostStoryServiceListener get story updates; others are
	 * skipped.
	 */
	protected void notifyStoryPostStatus(String nodeName, long messageId, Intent intent,String status, int percentage)
	{
		ArrayList<FileTransferServiceListener> clonedListeners = copyListeners();
	    for (FileTransferServiceListener listener : clonedListeners)
	    {
	    	if (listener instanceof PostStoryServiceListener)
	    	{
	    		((PostStoryServiceListener) listener).onPostStoryStatus(nodeName, messageId, intent, status,  percentage);
	    	}
	    }
	}
}
