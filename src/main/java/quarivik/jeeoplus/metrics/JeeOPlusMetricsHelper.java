/*
 * Sends stored telemetry to the server as an XMPP IQ SET packet, and turns a trends item's subtype
 * into a numeric event id for CoreHelper.logMetrics. The two methods share no state of their own;
 * uploadMetrics relies on a changed flag and a data string in preferences, and clears the flag
 * once the packet goes out.
 */
package quarivik.jeeoplus.metrics;

import java.util.Calendar;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.iq.IQMetricsService;
import quarivik.jeeoplus.pubsubtrends.JeeOPlusTeamDB;

import org.jivesoftware.smack.packet.IQ;

public abstract class JeeOPlusMetricsHelper {

    public static void uploadMetrics()
    {
        // Returns early unless the data changed since the last send, so repeated calls do not
        // resend the same payload.
        if (!JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.IS_TELEMETRY_DATA_CHANGED))
            return;
        String telemetryDataStr = JeeOPlusPreferences.getString(JeeOPlusPreferences.TELEMETRY_DATA);
        if (telemetryDataStr == null  || !JeeOPlusConnection.isServerConnected())
            return;

        IQMetricsService iqPacket = new IQMetricsService();
        try {
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            iqPacket.setFrom(conn.getFullJID());
            iqPacket.setType(IQ.Type.SET);
            iqPacket.setPacketID("quarivik:jeeoplus:iq:metrics:service2");
            iqPacket.setUserName(conn.getUserName());
            iqPacket.setData(telemetryDataStr);
            // Time is sent in whole seconds since the epoch, not milliseconds.
            iqPacket.setLastUsedTime(Calendar.getInstance().getTimeInMillis()/1000);

            conn.sendPacket(iqPacket);

            // The flag is cleared only after sendPacket returns without throwing. On any exception
            // it stays true, so a later call sends the data again.
            JeeOPlusPreferences.setBoolean(JeeOPlusPreferences.IS_TELEMETRY_DATA_CHANGED, false);
        } catch (Exception ex) {
        }
    }
    // Maps the trends item subtype to its metrics event id
    public static void logMetrics(JeeOPlusTeamDB.TrendsData headlineData)
    {
        // Subtypes not listed here log nothing. Subtype 0 depends on content: text gives 1000,
        // otherwise an image URL gives 1001, and with neither nothing is logged.
        switch (headlineData.mSubType)
        {
            case 0:

                if (headlineData.mMessageText != null)
                {
                    CoreHelper.logMetrics(1000, 0);
                }
                else if (headlineData.mImageUrl != null)
                {
                    CoreHelper.logMetrics(1001, 0);
                }
                break;

            case 1:
                CoreHelper.logMetrics(1002, 0);
                break;

            case 10:
                CoreHelper.logMetrics(1005, 0);

                break;

            case 11:
                CoreHelper.logMetrics(1006, 0);

                break;
            case 12:
                CoreHelper.logMetrics(1007, 0);

                break;

            case 30:
                CoreHelper.logMetrics(1003, 0);

                break;

            case 40:
                CoreHelper.logMetrics(1004, 0);

                break;

        }
    }
}
