/*
 * Runs one search filter call on its own looper thread. startSearch starts a HandlerThread at
 * display priority; once its looper is ready it posts the provider's setSearchFilterData.
 * stopSearch quits that looper. The thread keeps looping after the filter call returns until
 * stopSearch is called.
 */
package quarivik.jeeoplus.search;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class JeeOPlusSearchManager
{
    private HandlerThread mSearchThread;
    private SearchFilterProvider mSearchFilterProvider;

    public JeeOPlusSearchManager(SearchFilterProvider searchFilterProvider) {
        mSearchFilterProvider = searchFilterProvider;
    }

    public void startSearch(final String searchText) {
        mSearchThread = new HandlerThread("JeeOPlusSearch", Process.THREAD_PRIORITY_DISPLAY)
        {
            private Handler  mHandler;

            @Override
            protected void onLooperPrepared() {
                mHandler = new Handler(getLooper());

                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        mSearchFilterProvider.setSearchFilterData(searchText);
                    }
                });
            }
        };

        mSearchThread.start();
    }

    /**
     * The reference is cleared first, so repeated calls do nothing. getLooper waits until the
     * looper exists. Quitting drops a posted filter call that has not started, but does not
     * interrupt one already running.
     */
    public void stopSearch() {
        HandlerThread searchThread = mSearchThread;
        mSearchThread = null;

        if ((searchThread != null) && (searchThread.isAlive())) {
            searchThread.getLooper().quit();
        }
    }
}
