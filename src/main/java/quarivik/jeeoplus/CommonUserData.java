/*
 * Holds profile fields for a contact or group as public mutable fields, all starting as empty
 * strings, zero or null. It offers a text search over the display name, display phone number and
 * status message. It also offers a lazily computed GIF flag for the local display image, which
 * stays cached until resetCachedState clears it.
 */
package quarivik.jeeoplus;

import android.graphics.Bitmap;

import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class CommonUserData {
    public String   mRegion = "";
    public String 	mPhoneNumber = "";
    public String 	mDisplayPhoneNumber = "";
    public String 	mUserName = "";
    public String 	mDisplayName = "";
    public String 	mStatusMessage = "";
    public Bitmap   mDisplayImage = null;
    public String   mDisplayImageUrl = "";
    public String   mDisplayImageLocalPath = "";

    public Bitmap   mDisplayVideoImage = null;
    public String   mDisplayVideoUrl = "";
    public String   mDisplayVideoLocalPath = "";
    
    public boolean  mIsDownloadInProgress = false;
    public int 		mGroupMemberCount = 0;
    public long 	mGroupProfileUpdateTimeStamp = 0;
    public String 	mGroupProfileUpdateNickName = "";
    public String 	mGroupAdminName = "";
    public String 	mGroupLeaveMembers = "";

    // Cache
    private Boolean mIsDisplayGifImage = null;

    /**
     * Only the fields are lowered, so the match ignores case only when searchText is already lower
     * case; for example "Ann" never matches a display name of "Ann".
     */
    public boolean contains(String searchText){
        if(mDisplayName.toLowerCase().contains(searchText) || mDisplayPhoneNumber.toLowerCase().contains(searchText) ||
                mStatusMessage.toLowerCase().contains(searchText)) {
            return true;
        }

        return false;
    }

    /**
     * Checks the local file only on the first call; later calls return the cached result even if
     * mDisplayImageLocalPath changes, until resetCachedState is called.
     */
    public boolean isDisplayGifImage(){
        if(mIsDisplayGifImage == null){
            mIsDisplayGifImage = JeeOPlusHelper.isGifImage(mDisplayImageLocalPath);
        }
        return mIsDisplayGifImage;
    }

    public void resetCachedState(){
        mIsDisplayGifImage = null;
    }

}
