/*
 * Runs a looper thread that sends chat-state notifications, composing or paused, for one user's
 * chat through Smack's ChatStateManager. Callers post states through the public methods, which
 * queue messages on a Handler created inside run(). The thread must therefore be started and have
 * reached that point before any of them is called, or mHandler is still null. quit() ends the
 * loop.
 */
package quarivik.jeeoplus.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.listener.JeeOPlusMessageListener;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateManager;

final class ChatStateThread extends Thread {
    private static final int END_THREAD = 0;
    private static final int COMPOSING = 1;
    private static final int PAUSED = 2;

    private Handler mHandler = null;
    private Chat mChat = null;
    private ChatStateManager mChatStateManager = null;
    private String mUserName = "";

    public ChatStateThread(String userName) {
        mUserName = userName;
    }

    @Override
    public void run() {
        // Must come before initChat and the Handler, which binds to this thread's looper.
        Looper.prepare();

        initChat();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == END_THREAD) {
                    Looper myLooper = Looper.myLooper();
                    myLooper.quit();
                } else {
                    if (mChat != null) {
                        try {
                            // Exceptions from sending the state are swallowed so that one failure
                            // does not end the loop.
                            ChatState chatState = getChatState(msg.what);
                            mChatStateManager.setCurrentState(chatState, mChat);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };

        Looper.loop();
    }

    public void setChatState(ChatState chatState) {
        // Drops a PAUSED still waiting from setChatStateDelayed, so it cannot arrive after this
        // newer state.
        mHandler.removeMessages(PAUSED);

        mHandler.sendEmptyMessage(getChatStateId(chatState));
    }

    public void setChatStateDelayed(ChatState chatState, long delayMillis) {
        mHandler.sendEmptyMessageDelayed(getChatStateId(chatState), delayMillis);
    }

    public void clearState() {
        mHandler.removeMessages(PAUSED);
    }

    public void quit() {
        // Queued behind messages already due; Looper.quit() then discards those still delayed.
        mHandler.sendEmptyMessage(END_THREAD);
    }

    private ChatState getChatState(int id) {
        // Any id other than COMPOSING maps to paused, and getChatStateId maps every state but
        // composing to PAUSED, so active, for example, is sent as paused.
        return id == COMPOSING ? ChatState.composing : ChatState.paused;
    }

    private int getChatStateId(ChatState chatState) {
        return chatState == ChatState.composing ? COMPOSING : PAUSED;
    }

    private void initChat() {
        JeeOPlusConnection jeeoplusConnection = JeeOPlusConnection.getInstance();
        JeeOPlusMessageListener messageListener = jeeoplusConnection.getJeeOPlusMessageListener();
        mChat = messageListener.getChat(mUserName);
        mChatStateManager = jeeoplusConnection.getChatStateManager();
    }
}
