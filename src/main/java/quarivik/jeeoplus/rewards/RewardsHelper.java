/*
 * Static helpers for the rewards server: one posts invite attribution data and, on success, sends
 * the referrer a chat message, and another fetches the user's points. Both build a Basic
 * Authorization header and POST form parameters through JeeOPlusHttpRequestService, reading user
 * data from CurrentUserData. The request call returns the response intent directly, so
 * updateInviteDataAsync runs on its own thread, and getPointsData is called off the UI thread, as
 * RewardsActivity does.
 */
package quarivik.jeeoplus.rewards;

import android.content.Intent;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.JeeOPlusMessageEventManager;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.chat.ChatHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;

import org.jivesoftware.smack.packet.Message;

public abstract class RewardsHelper {

    private final static String GET_POINTS_DATA_URL = "https://appserver.example/drive/rewards/getpointsdata.php";
    private final static String UPDATE_INVITE_DATA_URL = "https://appserver.example/drive/rewards/updateinvitedata.php";

    /**
     * Posts the region, phone number, IMEI and the referral JID taken from the dynamic invite link
     * data, then clears that link data; only an HTTP 200 triggers the message to the referrer. Any
     * exception ends the thread silently. If it happens before the clearing step, the link data
     * stays set.
     */
    public static void updateInviteDataAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String referralJID = JeeOPlusApplication.getInstance().getDynamicInviteLinkData();
                    ArrayList<ParcelableNameValuePair> headers = new ArrayList<>();
                    String usernamePassword = "YOUR_USERNAME:YOUR_PASSWORD";
                    // NO_WRAP keeps the encoded credentials on one line, since a line break inside
                    // the header value would corrupt the Authorization header.
                    String encodedUsernamePassword = Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP);
                    headers.add(new ParcelableNameValuePair("Authorization", "Basic " + encodedUsernamePassword));
                    ArrayList<ParcelableNameValuePair> params = new ArrayList<>();
                    params.add(new ParcelableNameValuePair("region", CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.REGION).mValue));
                    params.add(new ParcelableNameValuePair("phoneno", CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue));
                    params.add(new ParcelableNameValuePair("imei", CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.IMEI_NUMBER).mValue));
                    params.add(new ParcelableNameValuePair("referraljid", referralJID));
                    Intent responseIntent = JeeOPlusHttpRequestService.processHttpRequest(UPDATE_INVITE_DATA_URL, JeeOPlusHttpRequestService.METHOD_VALUE_POST, -2, headers, params);

                    // Cleared once a response intent comes back, whatever its status code.
                    JeeOPlusApplication.getInstance().setDynamicInviteLinkData(null);
                    // A missing response code falls back to -1, so it never counts as success.
                    if (responseIntent.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -1) == HttpURLConnection.HTTP_OK) {
                        sendReferredCodeMessage(referralJID);
                    }
                } catch (Exception ex) {
                }
            }
        };
        thread.start();
    }

    /**
     * Posts the IMEI and the user's JID and returns the result string of a 200 response. Any other
     * status, or any exception, falls through to the placeholder.
     */
    public static String getPointsData() {
        try {
            ArrayList<ParcelableNameValuePair> headers = new ArrayList<>();
            String usernamePassword = "YOUR_USERNAME:YOUR_PASSWORD";
            String encodedUsernamePassword = Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP);
            headers.add(new ParcelableNameValuePair("Authorization", "Basic " + encodedUsernamePassword));
            ArrayList<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("imei", CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.IMEI_NUMBER).mValue));
            params.add(new ParcelableNameValuePair("jid", CurrentUserData.getInstance().getUserName()));
            Intent responseIntent = JeeOPlusHttpRequestService.processHttpRequest(GET_POINTS_DATA_URL, JeeOPlusHttpRequestService.METHOD_VALUE_POST, -2, headers, params);

            if (responseIntent.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -2) == HttpURLConnection.HTTP_OK) {
                // getStringExtra returns null when the response intent has no result extra, so
                // callers can receive null here.
                return responseIntent.getStringExtra(JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME);
            }
        } catch (Exception ex) {
        }
        return "-";
    }

    /**
     * Stores the referral message locally, then builds it with an encrypted body and sends it over
     * the XMPP connection. If building or sending throws, the stored message is marked as pending
     * send.
     */
    private static void sendReferredCodeMessage(String toUserName) {
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
        Date currentAdjustedTime = Calendar.getInstance().getTime();
        long localTime = currentAdjustedTime.getTime();
        // The same millisecond value is passed to getChatMessageInstance and, as a string, becomes
        // the packet id that markMessageAsPendingSend receives on failure; e.g. 1234567 ms gives
        // packet id "1234567".
        String packetId = Long.toString(localTime);

        String currentUserName = CurrentUserData.getInstance().getUserName();
        String msgBody = JeeOPlusApplication.getInstance().getResources().getString(R.string.referred_code_message);

        JeeOPlusMessageStore.ChatMessageData messageData = messageStore.getChatMessageInstance(localTime, true, msgBody, currentAdjustedTime, (byte) 0, null);
        // Stored before sending, so the message exists locally even if the send throws.
        messageStore.storeBackgroundSendMessage(currentUserName, toUserName, messageData, false);
        try {
            Message message = new Message(toUserName, Message.Type.chat);
            message.setPacketID(packetId);
            // Only the transmitted body is encrypted; the stored message data was created with the
            // plain text.
            message.setBody(JeeOPlusCrypto.getInstance().encrypt(msgBody));
            JeeOPlusMessageEventManager.addNotificationsRequests(message, false, true, true, false);
            conn.sendPacket(message);
        } catch (Exception ex) {
            messageStore.markMessageAsPendingSend(currentUserName, packetId);
        }

        // Runs whether or not the send succeeded.
        ChatHelper.storeChatInfo(toUserName, messageData);
    }
}
