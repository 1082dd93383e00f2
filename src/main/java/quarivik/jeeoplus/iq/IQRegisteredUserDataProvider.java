/*
 * Parses a registered-phone reply for a user. When the reply is for the current user and its
 * region or phone differs from the stored form data, a worker thread saves the new pair to the
 * database and rebuilds the current user data. Each path that reaches parseIQ's return signals
 * waitForData, either at once or from the worker's finally block. A caller blocked there therefore
 * wakes once the update has been applied or skipped. Errors inside the parse loop are tracked and
 * end parsing with what was read, instead of propagating.
 */
package quarivik.jeeoplus.iq;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.datastore.JeeOPlusDB;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public final class IQRegisteredUserDataProvider implements IQProvider {

    /**
     * mLock, the condition and the flag form one hand-off between parseIQ's signal and a thread in
     * waitForData.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private Condition mDataAvailableCondition = mLock.newCondition();
    private boolean mDataAvailable = false;

    public IQRegisteredUserDataProvider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        String region = null;
        String phone = null;
        String username = null;
        boolean done = false;
        boolean checkQuery = true;

        while (!done) {
            try {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if (checkQuery && elementName.equals(JeeOPlusConstants.IQ_Query)) {
                        checkQuery = false;
                        String namespace = parser.getNamespace();
                        if (namespace != null && !namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_USERDATA_REGISTERED_NUMBER)) {
                            // This exception is caught by the loop's own handler, so a wrong
                            // namespace is tracked and ends parsing instead of leaving parseIQ.
                            throw new Exception("Unexpected registered user namespace");
                        }
                    } else {
                        region = parser.getAttributeValue("", "region");
                        phone = parser.getAttributeValue("", "phone");
                        username = parser.getAttributeValue("", "username");
                        // The username is reduced to a bare jid on the configured domain before it
                        // is compared with the current user name.
                        username = JeeOPlusConnection.getBareJID(username, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
                        done = true;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            catch (Exception e) {
                CoreApplication.trackException(e);
                // Breaking out sends control to the comparison below with the values gathered so
                // far, so that comparison still runs and a signal is still sent.
                break;
            }
        }

        CurrentUserData currentUserData = CurrentUserData.getInstance();
        String currentUserName = currentUserData.getUserName();

        // equalsIgnoreCase returns false for a null username, so a reply without one is treated as
        // belonging to another user.
        if (currentUserName == null || !currentUserName.equalsIgnoreCase(username))
        {
            // received user data is not for the current user
            signalData();
        }
        else {
            String currentUserRegion =
                    currentUserData.getUserData().getFormData(UserDataForm.eElementType.REGION).mValue;
            String currentUserNumber =
                    currentUserData.getUserData().getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue;

            // Nothing is stored when both values match. A null region or phone from the reply
            // never matches, so it leads to an update.
            if (currentUserRegion.equals(region) && currentUserNumber.equals(phone)) {
                signalData();
            } else {
                // parseName keeps the local part of the bare jid; for example, user1@host becomes
                // user1.
                final String _username = StringUtils.parseName(username);
                final String _region = region;
                final String _phone = phone;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            JeeOPlusDB db = JeeOPlusDB.getInstance();
                            // The current user data is reset and reloaded only when the database
                            // reports a change, so later reads see the new region and phone.
                            if (db.updateRegisteredPhoneNumber(_username, _region, _phone)) {
                                CurrentUserData.reset();
                                CurrentUserData.getInstance().initialize();
                            }
                        } catch (Exception e) {
                            CoreApplication.trackException(e);
                        } finally {
                            // Signalling in finally releases the waiter even when the database
                            // update or the reload throws.
                            signalData();
                        }
                    }
                }.start();
            }
        }

        return new IQRegisteredUserData();
    }

    /**
     * Sets the flag before signalling, both under the lock, so a signal sent before waitForData
     * starts is still seen by it.
     */
    private void signalData() {
        try {
            mLock.lock();
            mDataAvailable = true;
            mDataAvailableCondition.signal();
        }
        finally {
            mLock.unlock();
        }
    }

    public void waitForData() {
        try {
            mLock.lock();
            // Returns on a signal, after 60 seconds, or on interrupt. A signal sent while no
            // thread is waiting is kept until the next wait consumes it.
            long nanos = TimeUnit.SECONDS.toNanos(60L);
            while (!mDataAvailable && nanos > 0L) {
                nanos = mDataAvailableCondition.awaitNanos(nanos);
            }
            // Clearing the flag consumes the signal, so each waitForData call needs its own
            // signalData.
            mDataAvailable = false;
        }
        catch (Exception e) {}
        finally {
            mLock.unlock();
        }
    }
}
