/*
 * Parses an app-version reply and hands the version number and description to the application
 * object on a worker thread. It also lets another thread block until that hand-off has finished.
 * parseIQ walks the query element and reads the version and description attributes from its child
 * elements. If either is missing or empty it signals at once; otherwise it starts a thread that
 * stores the details and signals from its finally block. waitForData and signalData share one
 * lock, condition and flag, so a caller blocks in waitForData on the same instance whose parseIQ
 * will signal it.
 */
package quarivik.jeeoplus.iq;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public final class IQAppVersionProvider implements IQProvider {

    private ReentrantLock mLock = new ReentrantLock();
    private Condition mDataAvailableCondition = mLock.newCondition();
    /**
     * Set by signalData and cleared by waitForData, always under mLock. It records a signal so
     * that one arriving before the wait starts is not lost.
     */
    private boolean mDataAvailable = false;

    public IQAppVersionProvider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        String versionNumber = null;
        String description = null;
        boolean done = false;
        boolean checkQuery = true;

        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                // Only the first query start tag has its namespace checked, and a null namespace
                // is let through. Every other start tag, including a later query tag, is read as a
                // data element.
                if (checkQuery && elementName.equals(JeeOPlusConstants.IQ_Query)) {
                    checkQuery = false;
                    String namespace = parser.getNamespace();
                    if (namespace != null && !namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_JEEOPLUS_APP_VERSION)) {
                        throw new Exception("Unexpected app version namespace");
                    }
                } else {
                    // Each non-query start tag overwrites both values, so with several child
                    // elements the last one wins. An attribute absent on that element leaves its
                    // value null.
                    versionNumber = parser.getAttributeValue("", "version");
                    description = parser.getAttributeValue("", "description");
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
                    done = true;
                }
            }
            else if (eventType == XmlPullParser.END_DOCUMENT) {
                // If the stream ends before the query's end tag, parsing stops with whatever
                // values were read so far.
                break;
            }
        }

        // Signalling here, without a thread, keeps a waiter from sitting out the full timeout when
        // the reply has nothing to store.
        if ((versionNumber == null || versionNumber.isEmpty()) ||
            (description == null || description.isEmpty()))
        {
            signalData();
        }
        else {
            // parseInt runs on the parser thread, so a non-numeric version throws out of parseIQ
            // before any signal is sent.
            final int _versionNumber = Integer.parseInt(versionNumber);
            final String _description = description;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        JeeOPlusApplication.getInstance().setAppVersionDetails(_versionNumber, _description);
                    }
                    catch (Exception e) {
                        CoreApplication.trackException(e);
                    }
                    finally {
                        // Signalling in finally releases the waiter even when storing the details
                        // throws.
                        signalData();
                    }
                }
            };
            thread.start();
        }

        // The returned packet carries no parsed data; the values reach the application only
        // through the thread above.
        return new IQRegisteredUserData();
    }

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
            // Returns on a signal, after 60 seconds, or on interrupt, whichever comes first. A
            // signal sent while no thread is waiting is kept for the next wait, and signal wakes
            // only one waiter.
            long remaining = TimeUnit.SECONDS.toNanos(60L);
            while (!mDataAvailable && remaining > 0L) {
                remaining = mDataAvailableCondition.awaitNanos(remaining);
            }
            // Clearing the flag consumes the signal, so the next call waits for a fresh one.
            mDataAvailable = false;
        }
        catch (Exception e) {}
        finally {
            mLock.unlock();
        }
    }
}
