package quarivik.jeeoplus.utils;

import android.os.AsyncTask;

import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;

/**
 * Task that gets a message in the background and then posts it on the UI
 * thread.
 */
public class JeeOPlusSendMessageTask extends
        AsyncTask<Void, Void, JeeOPlusMessageStore.MessageDataBase> {

    /** Abstraction layer implemented by the caller */
    private final ProcessMessage mProcessMessage;

    /**
     * Creates the instance of the task with all required data
     * 
     * @param processMessage Abstraction layer implemented by the caller
     */
    public JeeOPlusSendMessageTask(ProcessMessage processMessage) {
        // An AsyncTask runs once, so each message needs a new task.
        mProcessMessage = processMessage;
    }

    /**
     * Interface with methods to create the process data for updating the
     * clients and send the processed data to all clients.
     */
    public interface ProcessMessage {

        /**
         * Gets the message to be delivered
         * 
         * @return MessageData to be delivered
         */
        public JeeOPlusMessageStore.MessageDataBase getMessage();

        /**
         * Posts the data to all the clients.
         * 
         * @param message Data to be delivered
         */
        public void postMessage(JeeOPlusMessageStore.MessageDataBase message);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPreExecute() {
    }

    /** {@inheritDoc} */
    @Override
    protected JeeOPlusMessageStore.MessageDataBase doInBackground(Void... params) {

        // Runs on the background thread, so getMessage must not touch views.
        return mProcessMessage.getMessage();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(JeeOPlusMessageStore.MessageDataBase message) {
        // Runs on the UI thread. The message is passed on unchanged, including null.
        mProcessMessage.postMessage(message);
    }
}
