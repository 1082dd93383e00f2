/*
 * Brings up the app's shared singletons in one fixed order and keeps a reference to each. Each
 * component with a static initializer has it called right before its getInstance, so the held
 * reference is the instance just set up. The rest are fetched with getInstance alone. The owning
 * application calls initialize during its startup.
 */
package quarivik.jeeoplus;

import quarivik.jeeoplus.chat.PendingMessageDelegate;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.pubsubtrends.PubSubJeeOPlusTeam;
import quarivik.jeeoplus.services.JeeOPlusServicesStore;

public class JeeOPlusGlobals
{
    private JeeOPlusConnection mJeeOPlusConnection;
    private JeeOPlusDataStore mJeeOPlusDataStore;
    private JeeOPlusDB mJeeOPlusDB;
    private JeeOPlusMessageStore mJeeOPlusMessageStore;
    private JeeOPlusChatListStore mJeeOPlusChatListStore;
    private JeeOPlusServicesStore mJeeOPlusServicesStore;
    private PhoneContactsController mPhoneContactsController;
    private CurrentUserData mCurrentUserData;
    private JeeOPlusUserData mJeeOPlusUserData;
    private PubSubJeeOPlusTeam mPubSubJeeOPlusTeam;
    private JeeOPlusLocationManager mJeeOPlusLocationManager;
    private PendingMessageDelegate mJeeOPlusPendingMessage;
    private IQRosterResult mIQRosterResult;

    public JeeOPlusGlobals()
    {
    }

    /**
     * Synchronized so two concurrent calls cannot interleave the setup steps. A second call runs
     * every step again and reassigns each field.
     */
    synchronized public void initialize()
    {
        mJeeOPlusConnection = JeeOPlusConnection.getInstance();

        // Each store is initialized before its instance is read, so getInstance is never reached
        // ahead of its own setup step.
        JeeOPlusDataStore.initializeJeeOPlusDataStore();
        mJeeOPlusDataStore = JeeOPlusDataStore.getInstance();

        JeeOPlusDB.initializeJeeOPlusDB();
        mJeeOPlusDB = JeeOPlusDB.getInstance();

        JeeOPlusMessageStore.initializeJeeOPlusMessageStore();
        mJeeOPlusMessageStore = JeeOPlusMessageStore.getInstance();

        JeeOPlusChatListStore.initialize();
        mJeeOPlusChatListStore = JeeOPlusChatListStore.getInstance();

        JeeOPlusServicesStore.initializeJeeOPlusServicesStore();
        mJeeOPlusServicesStore = JeeOPlusServicesStore.getInstance();

        PhoneContactsController.initializePhoneContactsController();
        mPhoneContactsController = PhoneContactsController.getInstance();

        // These three are only fetched, with no separate initializer called here.
        mCurrentUserData = CurrentUserData.getInstance();
        mJeeOPlusUserData = JeeOPlusUserData.getInstance();
        mPubSubJeeOPlusTeam = PubSubJeeOPlusTeam.getInstance();

        JeeOPlusLocationManager.initializeJeeOPlusLocationManager();
        mJeeOPlusLocationManager = JeeOPlusLocationManager.getInstance();

        mJeeOPlusPendingMessage = PendingMessageDelegate.getInstance();
        mIQRosterResult = IQRosterResult.getInstance();
    }
}
