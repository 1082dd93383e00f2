/*
 * On each broadcast, re-arms the story alarm with an hourly interval before any other check, so it
 * stays scheduled even when offline. When the server is connected and the stored node list is not
 * empty, a background thread walks the list and calls subscribe(false) on each node whose metadata
 * is subscribed and high priority. Nodes without metadata are skipped.
 */
package quarivik.jeeoplus.pubsubstory;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.Set;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.ui.JeeOPlusBackCompat;

public class PubSubStoryHighPriorityReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        JeeOPlusBackCompat.startAlarmManager(JeeOPlusConstants.ALARM_ID_STORY, AlarmManager.INTERVAL_HOUR);
        if (JeeOPlusConnection.isServerConnected())
        {
            final Set<String> storyList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
            if (storyList == null || storyList.isEmpty())
            {
                return ;
            }

            // The database reads and subscribe calls run on a new thread, so they stay off the
            // receiver's main thread.
            Thread th = new Thread()
            {
                @Override
                public void run()
                {
                    Iterator<String> storyIterator = storyList.iterator();
                    while (storyIterator.hasNext())
                    {
                        String nodeName = storyIterator.next();
                        PubSubStoryDB.PubSubStoryMetadata metaData = PubSubStory.get(nodeName).getPubSubStoryDB().getMetadata();
                        if (metaData != null && metaData.mIsSubscribed && metaData.mIsHighPriority)
                        {
                            PubSubStory.get(nodeName).subscribe(false);
                        }
                    }
                }
            };

            th.start();
        }
    }
}
