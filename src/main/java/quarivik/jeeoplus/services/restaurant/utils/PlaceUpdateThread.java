/*
 * Runs place searches off the UI thread, on this thread's own Looper. Callers queue
 * CHANGED_PLACE_TEXT messages through setDelayedPaused and cancel pending ones with setComposing.
 * When a message is handled, the destination field's text is URL-encoded and sent to
 * ServiceRestaurant.getLocationListData, and the results are handed to the list's PlaceDataAdapter
 * on the UI thread. quit queues END_THREAD, which drops the held references and stops the loop.
 */
package quarivik.jeeoplus.services.restaurant.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.net.URLEncoder;
import java.util.ArrayList;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.RestaurantSelectorData;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;

public class PlaceUpdateThread
    extends Thread
{
    public static final int TEXT_TYPING_TIMEOUT = 300;

    /**
     * These are the handler's message codes; only END_THREAD and CHANGED_PLACE_TEXT are acted on,
     * so CHANGED_NOTHING is ignored.
     */
    public static int END_THREAD = -1;
    public static int CHANGED_NOTHING = 0;
    public static int CHANGED_PLACE_TEXT = 1;

    /**
     * This stays null until run creates it, so setComposing, setDelayedPaused and quit do nothing
     * before the handler exists.
     */
    private Handler mHandler = null;
    private Activity mActivity;
    private View mView = null;
    private RestaurantSelectorData mRestaurantSelectorData;

    public PlaceUpdateThread(Activity activity, View view, RestaurantSelectorData selectorData)
    {
        mActivity = activity;
        mView = view;
        mRestaurantSelectorData = selectorData;
    }

    public void run()
    {
        // The Looper must be prepared before the Handler is built, so that the Handler binds to
        // this thread and handleMessage runs here.
        Looper.prepare();

        mHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                if(msg.what == END_THREAD)
                {
                    // Clearing these references makes any later CHANGED_PLACE_TEXT message fail
                    // the null checks below and be skipped.
                    mActivity = null;
                    mView = null;
                    mRestaurantSelectorData = null;
                    Looper.myLooper().quit();
                }
                else if(msg.what == CHANGED_PLACE_TEXT && mActivity != null && mView != null && mRestaurantSelectorData != null)
                {
                    RecyclerView listCtl = (RecyclerView)mView.findViewById(R.id.listview_id);

                    if(listCtl != null)
                    {
                        EditText editCtl = (EditText)mView.findViewById(R.id.service_restaurant_destination_id);

                        if(editCtl != null)
                        {
                            String query;
                            final ArrayList<LocationItemData> locationList = new ArrayList<>();

                            // Fetch matching places on this thread, then update the list on the UI thread
                            try
                            {
                                // The typed text is URL-encoded as UTF-8; for example, New York
                                // becomes New+York.
                                query = URLEncoder.encode(editCtl.getText().toString(), "UTF-8");

                                // The search blocks this thread and fills locationList, passing
                                // zero coordinates and RestaurantHelper.MAX_PLACE_RESULTS.
                                ServiceRestaurant.getInstance().getLocationListData(mRestaurantSelectorData.getRegion(), 0.0, 0.0, query, RestaurantHelper.MAX_PLACE_RESULTS, locationList);
                            }
                            catch(Exception ignored)
                            {
                                // Any failure drops this update silently, and the list keeps its
                                // old contents.
                                return;
                            }

                            if(!mActivity.isFinishing())
                            {
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        // The activity is read again on the UI thread, since
                                        // END_THREAD may have cleared the field in the meantime.
                                        Activity activity = mActivity;
                                        if(activity != null && !activity.isFinishing())
                                        {
                                            PlaceDataAdapter adapter = (PlaceDataAdapter)listCtl.getAdapter();

                                            if(adapter != null)
                                            {
                                                // The edit text is read again here, so the saved
                                                // search text can differ from the query that
                                                // produced these results.
                                                adapter.updateCityList(editCtl.getText().toString(), locationList);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };

        Looper.loop();
    }

    /**
     * Removes pending messages with this code; calling it before setDelayedPaused means only the
     * last of several quick requests gets handled.
     */
    public void setComposing(int flag)
    {
        if(mHandler != null)
        {
            mHandler.removeMessages(flag);
        }
    }

    public void setDelayedPaused(int flag, long delayMillis)
    {
        if(mHandler != null)
        {
            mHandler.sendEmptyMessageDelayed(flag, delayMillis);
        }
    }

    /**
     * END_THREAD is queued behind messages already due, so a search in progress finishes before
     * the thread ends; delayed requests that are not yet due are discarded when the Looper quits.
     */
    public void quit()
    {
        if(mHandler != null)
        {
            mHandler.sendEmptyMessage(END_THREAD);
        }
    }
}
