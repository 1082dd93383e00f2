/*
 * Keeps the signed-in user's profile form and bare JID in a lazily created singleton, with every
 * public method guarded by a ReentrantLock. initialize must run once, loading the form from the
 * local database, before getUserData or setPresenceMode; otherwise both throw
 * NotInitializedException. A presence change is sent to the server, saved as state in the
 * database, and then sent again directly to each JID collected through addPresenceRequest. The
 * requested JID set is static, so it is kept across reset() and reused by the next instance.
 */
package quarivik.jeeoplus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.exception.AlreadyInitializedException;
import quarivik.jeeoplus.core.exception.NotInitializedException;
import quarivik.jeeoplus.datastore.JeeOPlusDB;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 *  Current User Data
 *      
 */
public class CurrentUserData {
        
    private static CurrentUserData 			ourInstance = null;
    
    private ReentrantLock 					mLock = new ReentrantLock();
    private boolean 						mIsInitialized;
    private UserDataForm 					mDataForm;
    private String 							mUserName;
    
    private static HashSet<String> 			mPresenceRequestJids = new HashSet<String>();
    
    /**
     * Creates the instance on the first call; after reset() the next call builds a fresh,
     * uninitialized one.
     */
    public static CurrentUserData getInstance(){
	    if(ourInstance == null){
	    	ourInstance = new CurrentUserData();
	    }
	    return ourInstance;
    }

    public static void reset(){
        ourInstance = null;
    }

    public boolean isInitialized(){
        try{
            mLock.lock();
            return mIsInitialized;
            
        }finally{
            mLock.unlock();
        }
    }


    /**
     * A second call throws AlreadyInitializedException instead of reloading; the stored user name
     * is turned into a bare JID on the app's domain.
     */
    public void initialize() throws AlreadyInitializedException{
        try{
            mLock.lock();
            
            if(mIsInitialized) throw new AlreadyInitializedException("Already initialized");
            
            // Load user-data from data-store
            mDataForm = JeeOPlusDB.getInstance().getCurrentUserData();
            mUserName = JeeOPlusConnection.getBareJID(mDataForm.getUsername(), quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
    
            mIsInitialized = true;
        }finally{
            mLock.unlock();
        }
    }


    public UserDataForm getUserData() throws NotInitializedException{
        try{
            mLock.lock();
            
            if( !mIsInitialized )throw new NotInitializedException("Not Initialized");
            
            return mDataForm;
        
        }finally{
            mLock.unlock();
        }
    }
    
    
    
    /**
     * The form is updated first so that sendPresenceRequests picks up the new type and mode. A
     * failed broadcast is ignored, and the database state is still written and the directed
     * presences still sent.
     */
    public void setPresenceMode(Presence.Type presenceType, Presence.Mode presenceMode) throws NotInitializedException{
        try{
            mLock.lock();
            
            if(! mIsInitialized) throw new NotInitializedException("Not Initialized");
            
            mDataForm.setPresenceType(presenceType);
            mDataForm.setPresenceMode(presenceMode);
            
            String userName = mDataForm.getUsername();
            String statusMessage = mDataForm.getFormData(UserDataForm.eElementType.STATUS_MESSAGE).mValue;
            
            // Set presence to server
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            Presence presence = new Presence(presenceType, statusMessage, JeeOPlusConstants.DEFAULT_PRESENCE_PRIORITY, presenceMode);
            presence.setFrom(conn.getFullJID());
            
            try{
                conn.sendPacket(presence);
            }catch(Exception ex){
            }
            
            // Update state
            JeeOPlusDB.getInstance().updateState(userName, mDataForm.getState());
            
            
            sendPresenceRequests();
                        
        }finally{
            mLock.unlock();
        }
    }
    
    
    /**
     * Returns null before initialize has run, without throwing.
     */
    public String getUserName(){
        try{
            mLock.lock();
            return mUserName;
        
        }finally{
            mLock.unlock();
        }
    }
    

    /**
     * Skips the user's own address by comparing bare JIDs while ignoring case, but stores the name
     * as given, resource included. Each call re-sends the current presence to every stored JID,
     * not only the new one, and a duplicate is kept once but still triggers the resend.
     */
    public void addPresenceRequest(String userName){
        try{
            mLock.lock();
            
            String bareJid = StringUtils.parseBareAddress(userName);
        
            if( bareJid.equalsIgnoreCase(mUserName) ) return;
            
            mPresenceRequestJids.add(userName);
            
            sendPresenceRequests();
            
        }finally{
            mLock.unlock();
        }
    }
    
    
    /**
     * Removal needs the exact string that was added, since entries are stored without parsing.
     */
    public void removePresenceRequest(String userName){
        try{
            mLock.lock();
            mPresenceRequestJids.remove(userName);
        
        }finally{
            mLock.unlock();
        }
    }
    
    
    // --------------------------------- Private methods ---------------------------------
    
    
    private void sendPresenceRequests(){
        
        // Called only with mLock held. Before initialize it does nothing, so requests added
        // earlier wait until the next presence change or add.
        if(mPresenceRequestJids.isEmpty() || (! mIsInitialized) ) return;
            
        Presence.Type presenceType = mDataForm.getPresenceType();
        Presence.Mode presenceMode = mDataForm.getPresenceMode();
        String statusMessage = mDataForm.getFormData(UserDataForm.eElementType.STATUS_MESSAGE).mValue;
        
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance(); 
        
        Iterator<String> iter = mPresenceRequestJids.iterator();
        Presence presence;

        while(iter.hasNext()){
            // Each send is wrapped on its own so that one failing JID does not stop presence from
            // going to the rest.
            try{
                presence = new Presence(presenceType, statusMessage, JeeOPlusConstants.DEFAULT_PRESENCE_PRIORITY, presenceMode);
                presence.setFrom(conn.getFullJID());
                presence.setTo(iter.next());
                conn.sendPacket(presence);
                
            }catch(Exception ex){}
        }
    }
    
}
