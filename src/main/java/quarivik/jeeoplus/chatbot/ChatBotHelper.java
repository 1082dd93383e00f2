/*
 * Builds a chat message that appears to come from the team bot address to the current user, and
 * hands it straight to the connection's message listener as if it had been received. For the
 * welcome case the body is the encrypted welcome key. Otherwise it is an encrypted sticker bitmap,
 * chosen at random from a fixed list of drawables. Every failure is caught and tracked, so callers
 * never see an exception.
 */
package quarivik.jeeoplus.chatbot;

import java.util.Calendar;
import java.util.Date;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Message;

public abstract class ChatBotHelper {

    /**
     * Stickers the bot picks from at random.
     */
    private static int[] mConnectAppBotStickerIds = new int[] {
            R.drawable.sticker_general_male_1,
            R.drawable.sticker_general_female_1,
            R.drawable.sticker_general_male_2,
            R.drawable.sticker_general_female_2,
            R.drawable.sticker_general_male_4,
            R.drawable.sticker_general_female_3,
            R.drawable.sticker_general_female_4,
            R.drawable.sticker_general_male_5,
            R.drawable.sticker_general_female_5,
            R.drawable.sticker_general_female_6,
            R.drawable.sticker_general_male_7,
            R.drawable.sticker_general_female_7,
            R.drawable.sticker_general_female_8,
            R.drawable.sticker_general_male_9,
            R.drawable.sticker_general_female_9,
            R.drawable.sticker_general_male_12,
            R.drawable.sticker_general_male_15,
            R.drawable.sticker_general_male_17
    };


    /**
     * Injects a local ConnectApp Bot message into the message listener:
     * the welcome text if isWelcomeMessage is true, otherwise a random sticker.
     */
    public static void sendConnectAppBotMessage(final boolean isWelcomeMessage) {
        try {
            // Encryption needs an initialized crypto instance, so it is initialized lazily here
            // before any encrypt call below.
            final JeeOPlusCrypto crypto = JeeOPlusCrypto.getInstance();
            if (!crypto.isInitialized()) {
                crypto.initialize();
            }

            final JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            // The recipient is the current user name with the "/default" resource, and the sender
            // is the bot's "/default" resource.
            final Message message = new Message(CurrentUserData.getInstance().getUserName()
                    + "/default", Message.Type.chat);
            message.setFrom("teambot@" + quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN + "/default");

            String packetId, msgBody;

            final JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
            final Date date = Calendar.getInstance().getTime();
            // The current time in milliseconds serves as the suffix of the packet id and as the
            // sticker record id, so two calls within the same millisecond produce the same id.
            final long id = date.getTime();

            if (isWelcomeMessage) {
                packetId = quarivik.jeeoplus.core.JeeOPlusConstants.PACKETID_WELCOME_MESSAGE_PREFIX + Long.toString(id);
                // The body is the encrypted welcome key, not readable text.
                msgBody = crypto.encrypt(quarivik.jeeoplus.core.JeeOPlusConstants.WELCOME_MESSAGE_KEY);
            }
            else {
                final byte[] data = JeeOPlusHelper.getResourceAsBytes(getConnectAppBotStickerResourceId());
                packetId = quarivik.jeeoplus.core.JeeOPlusConstants.PACKETID_STICKER_BITMAP + Long.toString(id);
                // The sticker record is built from the same id and date as the packet, and its
                // mData bytes are what gets encrypted into the body.
                JeeOPlusMessageStore.ChatStickerBitmapData msgData = messageStore.getChatStickerBitmapInstance(id, true, data, date, JeeOPlusMessageStore.IS_UNKNOWN, null);
                msgBody = JeeOPlusCrypto.getInstance().encryptAsBytes(msgData.mData, false);
            }

            message.setPacketID(packetId);
            message.setBody(msgBody);
            // A welcome message is processed with a null chat, while a sticker is processed
            // against the chat looked up by the bot's bare address.
            conn.getJeeOPlusMessageListener().processMessage(isWelcomeMessage ? null : conn.getJeeOPlusMessageListener().getChat("teambot@" + quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN), message);
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    private static int getConnectAppBotStickerResourceId() {
        // Math.random() lies in [0,1), so the value ranges over 0 to 1799 for 18 stickers; for
        // example 0.123 gives 2.214*100 = 221, and 221 % 18 = 5, so index 5 is used.
        final int hashCode = (int)((Math.random() * mConnectAppBotStickerIds.length) * 100);
        final int hashIndex = Math.abs(hashCode % mConnectAppBotStickerIds.length);
        return mConnectAppBotStickerIds[hashIndex];
    }
}
