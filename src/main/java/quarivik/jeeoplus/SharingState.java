/*
 * Methods a sharing screen implements so other code can check whether it is paused or destroyed,
 * read recipient names, set or read the group nickname, and report a cancelled subscription.
 */
package quarivik.jeeoplus;

public interface SharingState {
    boolean isPaused();

    boolean isUIDestroyed();

    void onSubscriptionCancelled();

    String getToUserName();

    String getToDisplayName();

    void setSharingGroupNickName(String mSharingGroupNickName);

    String getSharingGroupNickName();
}
