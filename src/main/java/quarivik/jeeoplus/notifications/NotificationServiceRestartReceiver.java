package quarivik.jeeoplus.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.metrics.JeeOPlusMetricsHelper;
import quarivik.jeeoplus.pubsubstory.PubSubStory;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.ui.JeeOPlusBackCompat;

/**
 * Rearms the two-hour alarm. When connected, it pushes locally pending settings to the server on a
 * worker thread; when offline, it starts the notification service.
 */
public class NotificationServiceRestartReceiver extends BroadcastReceiver
{
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        //restart the periodic alarm (every two hours)
        JeeOPlusBackCompat.startAlarmManager(JeeOPlusConstants.ALARM_ID_DEFAULT, JeeOPlusConstants.INTERVAL_TWO_HOURS);
        if(JeeOPlusConnection.isServerConnected())
        {
            //read preferences that might have their changes not yet synced with the server
            final boolean hasTelemetryDataChanged = JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.IS_TELEMETRY_DATA_CHANGED);
            // A null or empty set means there are no story subscriptions to resync.
            final Set<String> storyList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
            
            //are there some settings that were not synced yet
            if(hasTelemetryDataChanged || ((storyList != null) && !storyList.isEmpty()))
            {
                // The server calls run off the main thread that onReceive uses.
                final Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        //sync telemetry state change with the server
                        if(hasTelemetryDataChanged)
                            JeeOPlusMetricsHelper.uploadMetrics();
                        //sync story subscriptions with the server
                        if((storyList != null) && !storyList.isEmpty())
                        {
                            for(String nodeName : storyList)
                            {
                                final PubSubStory story = PubSubStory.get(nodeName);
                                // get() is assumed to return a story for every stored name; a null
                                // metadata skips that node.
                                final PubSubStoryDB.PubSubStoryMetadata metadata = story.getPubSubStoryDB().getMetadata();
                                //only subscribed stories are subscribed again
                                if((metadata != null) && metadata.mIsSubscribed)
                                    PubSubStory.get(nodeName).subscribe(false);
                            }
                        }
                    }
                };
                thread.start();
            }
        }
        else
            //start services in case they haven't been started up already
            NotificationHelper.startNotificationService();
    }
    
}
