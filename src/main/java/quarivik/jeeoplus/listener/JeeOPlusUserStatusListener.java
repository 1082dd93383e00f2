package quarivik.jeeoplus.listener;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.groupchat.GroupChatHelper;

import org.jivesoftware.smackx.muc.DefaultUserStatusListener;

/**
 * Follows changes of the current user's own role in one group room. Being kicked, banned or
 * losing membership removes the group locally, as leaving it does. Gaining admin or ownership
 * records the user as the group's admin; losing it clears that record until the room subject
 * names the new admin.
 */
public class JeeOPlusUserStatusListener extends DefaultUserStatusListener {

    private final String mRoom;

    public JeeOPlusUserStatusListener(String room) {
        mRoom = room;
    }

    @Override
    public void kicked(String actor, String reason) {
        GroupChatHelper.removeGroupLocally(mRoom);
    }

    @Override
    public void banned(String actor, String reason) {
        GroupChatHelper.removeGroupLocally(mRoom);
    }

    @Override
    public void membershipRevoked() {
        GroupChatHelper.removeGroupLocally(mRoom);
    }

    @Override
    public void adminGranted() {
        setGroupAdmin(true);
    }

    @Override
    public void ownershipGranted() {
        setGroupAdmin(true);
    }

    @Override
    public void adminRevoked() {
        setGroupAdmin(false);
    }

    @Override
    public void ownershipRevoked() {
        setGroupAdmin(false);
    }

    /**
     * Changes only a group that is cached, under the user-data lock, and stores the change.
     */
    private void setGroupAdmin(boolean isAdmin) {
        try {
            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserDataWithLOCK(mRoom);
            if (userData == null) {
                return;
            }

            String userName = JeeOPlusConnection.getInstance().getUserName();
            if (isAdmin) {
                userData.mGroupAdminName = userName;
            } else if (userName.equals(userData.mGroupAdminName)) {
                userData.mGroupAdminName = "";
            } else {
                return;
            }
            JeeOPlusUserData.getInstance().add(userData);
        } finally {
            JeeOPlusUserData.getInstance().UNLOCK();
        }
    }
}
