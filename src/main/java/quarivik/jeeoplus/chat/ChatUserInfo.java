/*
 * Plain holder for one chat partner's profile, image and Smack presence details, with public
 * fields read and written directly and no behavior of its own.
 */
package quarivik.jeeoplus.chat;

import android.graphics.drawable.Drawable;

import org.jivesoftware.smack.packet.Presence;

final class ChatUserInfo {
    public String mUserName;
    public String mDisplayName;
    public String mPhoneNumber;
    public String mStatusMessage;
    public String mRegion;
    public String mLastActivityDateTime;
    public boolean mIsFavorite;
    public boolean mHasVideoImage;
    public Drawable mDisplayImageDrawable;
    public boolean mIsGifImage;
    public Presence.Type mPresenceType;
    public Presence.Mode mPresenceMode;
    public int mGroupMemberCount;
    public boolean mIsUnavailable;
}
