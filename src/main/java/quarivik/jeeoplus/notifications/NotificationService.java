/*
 * An IntentService that takes requests from NotificationHelper and either schedules a repeating
 * alarm or draws a custom RemoteViews notification. onStartCommand calls onHandleIntent directly,
 * on the thread that delivers start commands, instead of queuing work for the IntentService worker
 * thread. It returns START_STICKY, so a restart by the system arrives as a null intent, which only
 * re-initializes the connection. sendNotification builds the layout and an intent that opens
 * MainScreenActivity on tap, then posts under a tag of the sender or the shared story tag with one
 * fixed id. A new notification from the same sender therefore replaces that sender's previous one.
 */
package quarivik.jeeoplus.notifications;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.ui.JeeOPlusBackCompat;

public class NotificationService extends IntentService {
    // Constants
    public static final int NOTIFICATION_ID = 1;

    /**
     * Extra keys shared only between NotificationHelper and this service.
     */
    public final static String PARAM_UNREADMESSAGE_COUNT = "count";
    public final static String PARAM_IMAGE = "image";

    /**
     * Tag shared by all story users, so at most one story notification shows at a time.
     */
    public final static  String STORY_USER_NAME = "connectstoryuser";


    /**
     * An constructor is required, and must call the super {@link IntentService#IntentService(String)}
     * constructor with a name for the worker thread.
     */
    public NotificationService() {
        super("Connect NotificationService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because super.onStartCommand is not called, the intent is never queued for the worker
        // thread and is handled right here.
        onHandleIntent(intent);
        // Asks the system to restart the service if it is killed, which delivers a null intent.
        return START_STICKY;
    }

    /**
     * Handles the intent that started the service; called directly from onStartCommand.
     * A null intent (sticky restart) re-initializes the connection.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent comes from a sticky restart. Nothing is shown; the connection is only
        // brought up if needed.
        if (intent == null)
        {
            try
            {
                JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
                if (!conn.isInitialized())
                    conn.initialize();
            }
            catch(Exception ex)
            {
                CoreApplication.trackException(ex);
            }

            return;
        }

        String action = intent.getAction();

        if (JeeOPlusConstants.ACTION_START_SERVICE.equals(action)) {
            /// The time interval for every 2 hours
            JeeOPlusBackCompat.startAlarmManager(NOTIFICATION_ID, AlarmManager.INTERVAL_HOUR * 2);

        } else if (JeeOPlusConstants.ACTION_NOTIFICATION.equals(action)) {

            String from = intent.getStringExtra(JeeOPlusConstants.PARAM_FROM);
            String displayName = intent.getStringExtra(JeeOPlusConstants.PARAM_DISPLAYNAME);
            String message = intent.getStringExtra(JeeOPlusConstants.PARAM_MESSAGE);
            byte[] imageResources = intent.getByteArrayExtra(PARAM_IMAGE);
            // Defaults to 1 only when the extra is missing. NotificationHelper always sets it, so
            // 0 can arrive and hides the badge.
            int countUnreadMessages = intent.getIntExtra(PARAM_UNREADMESSAGE_COUNT, 1);
            String date = intent.getStringExtra(JeeOPlusConstants.PARAM_DATE);
            String dateValue = intent.getStringExtra(JeeOPlusConstants.PARAM_DATE_VALUE);
            // A missing extra means no default sound, vibration or lights.
            int indication = intent.getIntExtra(JeeOPlusConstants.PARAM_INDICATION, 0);
            boolean isPubSubTrends = intent.getBooleanExtra(JeeOPlusConstants.PARAM_DO_ACTION, false);
            boolean isProfileMediaUpdate = intent.getBooleanExtra(JeeOPlusConstants.PARAM_PROFILE_MEDIA_UPDATE, false);
            boolean isProfileVideoUpdate = intent.getBooleanExtra(JeeOPlusConstants.PARAM_PROFILE_VIDEO_UPDATE, false);
            boolean isStoryLineUpdate = intent.getBooleanExtra(JeeOPlusConstants.PARAM_STORYLINE, false);
            boolean isStoryMessage = intent.getBooleanExtra(JeeOPlusConstants.PARAM_STORYMESSAGE, false);

            sendNotification(from, displayName, message, imageResources, countUnreadMessages, date, indication, isPubSubTrends, dateValue, isProfileMediaUpdate, isProfileVideoUpdate, isStoryLineUpdate, isStoryMessage);
        }
    }

    /**
     * Builds a 1x1 ARGB bitmap from the stored background colour. It returns null and tracks the
     * exception if creation fails.
     */
    private Bitmap getLayoutBitmap()
    {
        Bitmap bitmapResources = null;
        try {
            int backgroundColor = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_BACKGROUND_COLOR);
            bitmapResources = Bitmap.createBitmap(new int[]{backgroundColor}, 1, 1, Bitmap.Config.ARGB_8888);
        }
        catch (Exception e) {

            CoreApplication.trackException(e);

        }

        return bitmapResources;
    }

    private void sendNotification(String from, String displayName, String message, byte[] imageBytes, int countUnreadMessages, String date, int indication, boolean isPubSubTrends, String time, boolean isProfileMediaUpdate, boolean isVideoUpdate, boolean isStoryLineUpdate, boolean isStoryMessage) {

        int imageResources = 0;

        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        remoteView.setImageViewBitmap(R.id.notification_background_id, getLayoutBitmap());

        // A supplied image is shown without padding. Otherwise a placeholder is chosen by group or
        // single chat and by light or dark theme, and padded by the dp_8 dimension on all sides.
        if (imageBytes != null)
        {
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            remoteView.setImageViewBitmap(R.id.listimage_id,image);
            remoteView.setViewPadding(R.id.listimage_id, 0, 0, 0, 0);
        }
        else
        {
            if (JeeOPlusConnection.isGroupJID(from)) {
                if (JeeOPlusPreferences.isLightTheme()) {
                    imageResources = R.drawable.notificationemptygroupprofileimage_36_grey;
                }
                else
                {
                    imageResources = R.drawable.notificationemptygroupprofileimage_36_white;
                }
            }
            else
            {
                if (JeeOPlusPreferences.isLightTheme()) {
                    imageResources = R.drawable.notificationemptyprofileimage_36_grey;
                }

                else
                {
                    imageResources = R.drawable.notificationemptyprofileimage_36_white;
                }
            }

            remoteView.setImageViewResource(R.id.listimage_id, imageResources);
            int padding =  getResources().getDimensionPixelSize(R.dimen.dp_8);
            remoteView.setViewPadding(R.id.listimage_id, padding, padding, padding, padding);
        }

        // Dark grey text on the light theme and soft white on the dark theme, applied to all three
        // text views.
        int primaryTextColor = getResources().getColor(JeeOPlusPreferences.isLightTheme() ? R.color.color_darkgrey : R.color.color_softwhite);
        remoteView.setTextColor(R.id.displayname_id, primaryTextColor);
        remoteView.setTextColor(R.id.lastmessage_id, primaryTextColor);
        remoteView.setTextColor(R.id.message_date_id, primaryTextColor);


        remoteView.setImageViewResource(R.id.logo_image,R.drawable.jeeoplus);
        remoteView.setTextViewText(R.id.displayname_id, displayName);
        remoteView.setTextViewText(R.id.lastmessage_id, message);
        remoteView.setTextViewText(R.id.message_date_id, date);
        // The count is padded with two spaces on each side, so 3 becomes "  3  ". Zero or negative
        // counts hide the badge.
        if (countUnreadMessages > 0) {

            String countUnreadMessagesValue = "  " + Integer.toString(countUnreadMessages) + "  ";
            remoteView.setTextViewText(R.id.countunreadmessages_id, countUnreadMessagesValue);
            remoteView.setViewVisibility(R.id.countunreadmessages_id, View.VISIBLE);
        }
        else
        {
            remoteView.setViewVisibility(R.id.countunreadmessages_id, View.GONE);
        }
        // Creates an intent for the activity you want to start
        Intent streamActivityIntent = new Intent(this, MainScreenActivity.class);
        streamActivityIntent.putExtra(JeeOPlusConstants.PARAM_FROM, from);
        streamActivityIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, displayName);
        streamActivityIntent.putExtra(JeeOPlusConstants.PARAM_DO_ACTION, isPubSubTrends);
        streamActivityIntent.putExtra(JeeOPlusConstants.PARAM_DATE_VALUE, time);
        streamActivityIntent.putExtra(JeeOPlusConstants.PARAM_PROFILE_MEDIA_UPDATE, isProfileMediaUpdate);
        streamActivityIntent.putExtra(JeeOPlusConstants.PARAM_STORYLINE, isStoryLineUpdate);
        streamActivityIntent.putExtra(JeeOPlusConstants.PARAM_STORYMESSAGE, isStoryMessage);

        // Reuses an existing MainScreenActivity at the top and clears any activities above it,
        // instead of stacking a new copy.
        streamActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Use the current time as the request code
        int requestID = (int) System.currentTimeMillis();
        // Casting the current time to int truncates it, but it still changes from one call to the
        // next, so each notification gets its own PendingIntent. FLAG_CANCEL_CURRENT replaces a
        // matching one, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent streamActivityPendingIntent = PendingIntent.getActivity(this, requestID, streamActivityIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        // indication arrives with sound already cleared and lights set by NotificationHelper, so
        // the system adds at most vibration and lights.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(JeeOPlusApplication.getInstance())
                        .setSmallIcon(R.drawable.jeeoplus_white_24)
                        .setAutoCancel(true)
                        .setDefaults(indication)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(streamActivityPendingIntent);


        Notification notification = mBuilder.build();

        // These fields are set directly on the built notification; contentView replaces the
        // builder's standard layout with the custom remote view.
        notification.icon = R.drawable.jeeoplus_white_24;
        notification.tickerText = getString(R.string.new_message_notification_title) + " \"" +  displayName + "\"" ;
        notification.contentView = remoteView;
        // Story users share one tag; anyone else is tagged by their own name.
        notify(PubSubStoryHelper.isPubSubStoryUser(from) ? STORY_USER_NAME : from, notification);
    }

    /**
     * Posts under the given tag and the fixed id, replacing any notification already under that
     * tag.
     */
    private void notify(String from, Notification notification) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(from, NOTIFICATION_ID, notification);
        }

    }

    /**
     * Removes every notification this app has posted, not just this service's tags.
     */
    public void cancel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

}
