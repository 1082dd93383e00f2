/*
 * Shows the status of a submitted ride booking and, outside subscriber mode, polls the ride API
 * until driver details appear. setData drives each refresh: it checks the shared error data and
 * shows the first booking's status, then either starts a polling thread or, in subscriber mode,
 * only loads images for the booking already held. The polling thread sends request code 8 and
 * waits on a condition of mLock; the broadcast receiver passes the response to
 * processHttpResponse, which stores it in the shared ServiceUberData and signals the waiter.
 * Pausing wakes the waiter and unregisters the receiver, and resuming restarts polling with a new
 * generation number so the old thread quits.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ServiceUberCreateBookingPage3 extends Fragment implements ServiceNavigationAction
  {
  @Override
  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
    /*The ServiceUberData instance is not restored when the fragment is recreated, hence no view is created in that case*/
    if(savedInstanceState!=null)
      return null;

    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.service_taxi_uber_createbookingpage3,container,false);
    }

  /**
   * Caches theme values that every later text update reads, so this must finish before
   * showBookingStatus and setData run.
   */
  @Override
  public void onViewCreated(View view,Bundle savedInstanceState)
    {
    //In Dark theme only for activity
    mIsActivityDarkTheme=(getActivity() instanceof ServiceUberActivity)&&JeeOPlusPreferences.isDarkTheme();
    // Resolves the theme's colorDarker attribute to a resource id and then to a color, reused for
    // labels, hints and the error text.
    mDarkThemeTextColor=getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(),R.attr.colorDarker));

    mProgressBar=(ProgressBar)view.findViewById(R.id.service_taxi_uber_progressbar_id);
    mProgressBar.setVisibility(View.GONE);

    RelativeLayout relativeLayout=(RelativeLayout)getView().findViewById(R.id.service_taxi_uber_pagelayout_id);
    // Sizes the page from layout parameters held by the shared data object.
    relativeLayout.setLayoutParams(mServiceUberData.getFrameLayoutParams());
    if(mIsActivityDarkTheme)
      relativeLayout.setBackground(null);

    // A null status clears every field and shows the default vehicle and driver images, so no
    // stale values appear while the first fetch runs.
    showBookingStatus(null);

    setData();
    }

  @Override
  public void onAttach(Activity activity)
    {
    super.onAttach(activity);
    }

  @Override
  public void onDetach()
    {
    super.onDetach();
    }

  @Override
  public void onResume()
    {
    super.onResume();

    // Unregistering first keeps the receiver from being registered twice; LocalBroadcastManager
    // ignores a receiver it does not hold.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
    // Receives every local broadcast with this action; processHttpResponse then keeps only request
    // code 8.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpRequestReceiver,new IntentFilter("quarivik.jeeoplus"));

    // A new fetch starts only when the fragment was paused while polling was still active; the
    // paused thread has returned or will see a newer generation.
    if(mIsPaused)
      {
      mIsPaused=false;
      if(mIsBackgroundFetchRunning)
        setData();
      }
    }

  @Override
  public void onPause()
    {
    // Set before signalling so the woken poller sees the pause and returns without recording an
    // error.
    mIsPaused=true;
    if(mIsBackgroundFetchRunning)
      {
      try
        {
        mLock.lock();
        // Wakes the polling thread from its timed await at once, instead of leaving it blocked
        // until WAIT_TIMEOUT elapses.
        mDataAvailableCondition.signalAll();
        }
      finally
        {
        mLock.unlock();
        }
      }
    super.onPause();

    // Responses still in flight are dropped after this; the fetch restarted on resume sends a
    // fresh request.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
    }

  @Override
  public void resetData()
    {
    // Nulling the data makes isUIDestroyed true, which turns setData, the receiver and both
    // background threads into no-ops at their next check.
    mServiceUberData=null;
    }

  @Override
  public void setData()
    {
    if(isUIDestroyed())
      return;

    if(getView()!=null)
      {
      ScrollView scrollView=(ScrollView)getView().findViewById(R.id.scrollView);
      // Each refresh shows the page from the top.
      scrollView.setScrollY(0);
      }

    if(mServiceUberData.isInPublisherMode())
      mServiceUberData.getServicePubSub().setCurrentState();

    fetchBookingStatusData();
    }

  @Override
  public void updateData()
    {
    // Refreshes are ignored while mIsReady is false, which lasts from the start of each fetch
    // until it ends.
    if(mIsReady)
      setData();
    }

  @Override
  public boolean isRefreshAvailable()
    {
    return true;
    }

  @Override
  public boolean validateData()
    {
    return true;
    }

  @Override
  public boolean isReady()
    {
    return mIsReady;
    }

  @Override
  public int getPageId()
    {
    return mPageId;
    }

  @Override
  public boolean isNextAvailable()
    {
    return false;
    }

  @Override
  public boolean isFilterAvailable()
    {
    return false;
    }

  @Override
  public boolean isSortAvailable()
    {
    return false;
    }

  @Override
  public void filterData()
    {
    }

  @Override
  public void sortData()
    {
    }

  /**
   * Stops the spinner and reopens the page to refreshes even if updateSubscriberModeData never
   * found a driver name.
   */
  public void pubsubResetSubscriberMode()
    {
    mProgressBar.setVisibility(View.GONE);

    mIsReady=true;
    }

  /**
   * Marks the page busy, then ends early with the stored error if both an error code and
   * description are present; otherwise it shows the first booking and picks the data source by
   * mode.
   */
  private void fetchBookingStatusData()
    {
    mIsReady=false;
    ErrorCodeData errorCodeData=mServiceUberData.getErrorCodeData();

    if(errorCodeData.hasErrorCode()&&errorCodeData.hasErrorDescription())
      {
      showErrorData();

      mIsReady=true;

      return;
      }

    mProgressBar.setVisibility(View.VISIBLE);

    // Only the first booking status entry is used; the list must hold at least one entry or get(0)
    // throws.
    showBookingStatus(mServiceUberData.getBookingStatusData().get(0));

    if(mServiceUberData.isInSubscriberMode())
      updateSubscriberModeData();
    else
      fetchUberDetailsThreadHandler();
    }

  /**
   * Must run on the UI thread; the polling thread reaches it through runOnUiThread, and it hides
   * the booking layout so only the error text remains.
   */
  private void showErrorData()
    {
    ErrorCodeData errorCodeData=mServiceUberData.getErrorCodeData();
    mProgressBar.setVisibility(View.GONE);

    TextView textCtl=(TextView)getView().findViewById(R.id.service_taxi_uber_booking_error_id);
    textCtl.setVisibility(View.VISIBLE);

    textCtl.setText(errorCodeData.mErrorDescription);
    if(mIsActivityDarkTheme)
      textCtl.setTextColor(mDarkThemeTextColor);

    View view=getView().findViewById(R.id.service_taxi_uber_booking_layout_id);
    view.setVisibility(View.GONE);
    }

  /**
   * In the light theme the colors from the layout are kept.
   */
  private void setTextColor(TextView textCtl)
    {
    //In Dark theme only for activity
    if(mIsActivityDarkTheme)
      {
      textCtl.setTextColor(mDarkThemeTextColor);
      textCtl.setHintTextColor(mDarkThemeTextColor);
      }
    }

  /**
   * Every value falls back to empty text or a default image when the status or its field is null;
   * for example mETAInMts "4" shows as "4 " plus the mins string, and make "A" with model "B"
   * shows "A B", while a missing model blanks both.
   */
  private void showBookingStatus(BookingStatusData bookingStatusData)
    {
    View view=getView();

    TextView textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_error_id);
    textCtl.setVisibility(View.GONE);

    view.findViewById(R.id.service_taxi_uber_booking_layout_id).setVisibility(View.VISIBLE);

    textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_statuslabel_id);
    setTextColor(textCtl);

    textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_status_id);
    setTextColor(textCtl);
    String statusString=null;
    if(bookingStatusData!=null)
      statusString=ServiceUberHelper.getStatusDescription(bookingStatusData.mStatus);
    textCtl.setText(statusString);

    textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_etalabel_id);
    setTextColor(textCtl);

    textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_eta_id);
    setTextColor(textCtl);
    String etaString=null;
    if(bookingStatusData!=null&&bookingStatusData.mETAInMts!=null)
      etaString=bookingStatusData.mETAInMts+" "+getString(R.string.mins);
    textCtl.setText(etaString);

    ImageView imageView=(ImageView)view.findViewById(R.id.service_taxi_uber_booking_vehicle_id);
    Bitmap bitmap=null;
    if(bookingStatusData!=null)
      bitmap=bookingStatusData.mVehicleImage;
    if(bitmap!=null)
      imageView.setImageBitmap(bitmap);
    else
      imageView.setImageResource((mIsActivityDarkTheme?R.drawable.taxi_white_36:R.drawable.taxi_36));

    textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_vehickemakemodel_id);
    setTextColor(textCtl);
    String makeModel=null;
    if(bookingStatusData!=null&&bookingStatusData.mVehicleMake!=null&&bookingStatusData.mVehicleModel!=null)
      makeModel=bookingStatusData.mVehicleMake+" "+bookingStatusData.mVehicleModel;
    textCtl.setText(makeModel);

    textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_vehiclenumber_id);
    setTextColor(textCtl);
    String number=null;
    if(bookingStatusData!=null&&bookingStatusData.mVehicleNumberPlate!=null)
      number=bookingStatusData.mVehicleNumberPlate;
    textCtl.setText(number);

    imageView=(ImageView)view.findViewById(R.id.service_taxi_uber_booking_driver_id);
    bitmap=null;
    if(bookingStatusData!=null)
      bitmap=bookingStatusData.mDriverImage;
    if(bitmap!=null)
      imageView.setImageBitmap(bitmap);
    else
      imageView.setImageResource(mIsActivityDarkTheme?R.drawable.emptyprofileimage_36_white:R.drawable.emptyprofileimage_36_grey);

    textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_drivername_id);
    setTextColor(textCtl);
    String driverName=null;
    if(bookingStatusData!=null&&bookingStatusData.mDriverName!=null)
      driverName=bookingStatusData.mDriverName;
    textCtl.setText(driverName);

    textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_driverphone_id);
    setTextColor(textCtl);
    String driverPhoneNumber=null;
    if(bookingStatusData!=null&&bookingStatusData.mDriverPhoneNumber!=null)
      driverPhoneNumber=bookingStatusData.mDriverPhoneNumber;
    textCtl.setText(driverPhoneNumber);

    textCtl=(TextView)view.findViewById(R.id.service_taxi_uber_booking_driverrating_id);
    setTextColor(textCtl);
    String driverRating=null;
    if(bookingStatusData!=null&&bookingStatusData.mDriverRating!=null)
      driverRating=bookingStatusData.mDriverRating;
    textCtl.setText(driverRating);
    }

  /*Runs on a background thread: sends the booking status request and waits on mLock until processHttpResponse() signals the result, onPause() wakes it up or the wait times out*/
  private boolean checkBookingStatusThreadHandler()
    {
    boolean isError=false;
    try
      {
      // The lock is held from before the request is sent until await releases it, so a fast
      // response cannot signal before this thread is waiting.
      mLock.lock();
      if(isUIDestroyed())
        return isError;

  //Setup the downloader
      ArrayList<ParcelableNameValuePair> requestHeaders=new ArrayList<>();
      requestHeaders.add(mServiceUberData.getAuthorizationBearerHeader());
      requestHeaders.add(new ParcelableNameValuePair("content-type",JeeOPlusHttpRequestService.CONTENT_TYPE_URLENCODED));

      // The request id of the first booking selects the ride to query.
      String uri="https://api.uber.com/v1/requests/"+mServiceUberData.getBookingStatusData().get(0).mRequestId;
      //Request code 8: booking status
      JeeOPlusHttpRequestService.getData(getActivity(),8,uri,null,requestHeaders);
      // await returns false on timeout; a wake from onPause returns true, so the pause flag is
      // checked next.
      boolean isSignalled=mDataAvailableCondition.await(ServiceUberHelper.WAIT_TIMEOUT,TimeUnit.SECONDS);

      // A pause reports no error so the loop can stop quietly and resume can restart the poll.
      if(mIsPaused)
        return isError;

      // Success needs both a signal and no error description; a timeout without a description gets
      // the generic failure text so showErrorData has something to show.
      if(isSignalled&&!mServiceUberData.getErrorCodeData().hasErrorDescription())
        isError=false;
      else
        {
        isError=true;
        ErrorCodeData errorCodeData=mServiceUberData.getErrorCodeData();
        if(!errorCodeData.hasErrorDescription())
          {
          errorCodeData.mErrorCode="";
          errorCodeData.mErrorDescription=getString(R.string.error_service_failed);
          }
        }
      }
    catch(Exception exception)
      {
      // Any exception, including an interrupted await, counts as an error.
      isError=true;
      }
    finally
      {
      mLock.unlock();
      }

    return isError;
    }

  /**
   * Runs on the main thread from the receiver; it records the outcome in the shared data while
   * holding mLock, then wakes the polling thread.
   */
  private void processHttpResponse(int requestCode,boolean error,int responseCode,String responseData)
    {
    //Request code 8: booking status
    if(requestCode==8)
      {
      try
        {
        mLock.lock();
        // The finally block still signals on this early return, so the waiter is not left until
        // timeout.
        if(isUIDestroyed())
          return;

        if(error)
          {
          ErrorCodeData errorCodeData=mServiceUberData.getErrorCodeData();
          //401: the access token is no longer valid
          if(responseCode==HttpURLConnection.HTTP_UNAUTHORIZED)
            {
            errorCodeData.mErrorCode="";
            errorCodeData.mErrorDescription=getString(R.string.service_taxi_uber_failed_to_login);

            mServiceUberData.resetAuthorization();
            }
          else
            {
            errorCodeData.mErrorCode="";
            // Reads the message field from the error body; if that gives no description, the raw
            // response body is shown instead.
            errorCodeData.mErrorDescription=ServiceUberHelper.getErrorString(responseData,"message");

            if(!errorCodeData.hasErrorDescription())
              errorCodeData.mErrorDescription=responseData;
            }
          }
        else
          mServiceUberData.processBookingStatus(responseData);
        }
      finally
        {
        // signal wakes one waiter, and checkBookingStatusThreadHandler is the only method that
        // waits on this condition.
        mDataAvailableCondition.signal();
        mLock.unlock();
        }
      }
    }

  private void fetchUberDetailsThreadHandler()
    {
    // Each call increments the generation and captures it, so a thread started by an earlier call
    // returns at its next check.
    final int generation=++mFetchGeneration;
    Thread thread=new Thread()
      {
      public void run()
        {
        // Cleared at the end of run; onPause and onResume read it to decide whether to wake and
        // restart the poll.
        mIsBackgroundFetchRunning=true;
    //checkBookingStatusThreadHandler needs to be called multiple times as the driver information is only available once the booking is accepted
        boolean foundBookingInfo=false;
        try
          {
    //Check up to 36 times at an interval of 5 seconds
          for(int index=0;index<36;index++)
            {
            // A newer poll started by onResume() takes over from this one.
            if(generation!=mFetchGeneration)
              return;

            // Blocks until the response is recorded, the fragment pauses or the wait times out.
            boolean error=checkBookingStatusThreadHandler();

            if(error)
              {
              if(!isUIDestroyed())
                {
                getActivity().runOnUiThread(new Runnable()
                  {
                  public void run()
                    {
                    showErrorData();
                    }
                  });
                }

              // Set from this thread so refreshes are allowed again after an error.
              mIsReady=true;

              break;
              }

            //Left running so that onResume() restarts the fetch
            if(mIsPaused||generation!=mFetchGeneration)
              return;

            BookingStatusData bookingStatusData=mServiceUberData.getBookingStatusData().get(0);

            // Images are downloaded at most once on this thread and kept on the status object, so
            // later polls and the subscriber path reuse them.
            if(bookingStatusData.mVehicleImage==null&&bookingStatusData.mVehiclePictureUrl!=null)
              bookingStatusData.mVehicleImage=JeeOPlusHttpRequestService.getImageFromUrl(bookingStatusData.mVehiclePictureUrl);

            if(bookingStatusData.mDriverImage==null&&bookingStatusData.mDriverPictureUrl!=null)
              bookingStatusData.mDriverImage=JeeOPlusHttpRequestService.getImageFromUrl(bookingStatusData.mDriverPictureUrl);

            // A driver name ends the polling; until it appears the loop sleeps and asks again.
            if(bookingStatusData.mDriverName!=null)
              {
              if(!isUIDestroyed())
                {
                getActivity().runOnUiThread(new Runnable()
                  {
                  public void run()
                    {
                    mProgressBar.setVisibility(View.GONE);
                    showBookingStatus(bookingStatusData);

                    // Selects the first booking, stores its request id for cancelling, then lets
                    // the data object update the cancel control.
                    mServiceUberData.setBookingStatusSelectedIndex(0);
                    mServiceUberData.setCancelRequestId(bookingStatusData.mRequestId);
                    mServiceUberData.setCancelControlVisibility();

                    mIsReady=true;
                    }
                  });
                }

              foundBookingInfo=true;
              }

            if(foundBookingInfo)
              break;

            try
              {
              Thread.sleep(REFRESH_TIME_INMSEC);
              }
            catch(Exception exception)
              {
              }
            }

          // Every attempt ran without a driver name, so the generic failure text is stored and
          // shown.
          if(!foundBookingInfo)
            {
            ErrorCodeData errorCodeData=mServiceUberData.getErrorCodeData();
            errorCodeData.mErrorCode="";
            errorCodeData.mErrorDescription=getString(R.string.error_service_failed);

            if(!isUIDestroyed())
              {
              getActivity().runOnUiThread(new Runnable()
                {
                public void run()
                  {
                  showErrorData();
                  }
                });
              }

            mIsReady=true;
            }

          // Reached after success, an error or exhausted attempts, but not after the early returns
          // for pause or a newer generation.
          if(mServiceUberData.isInPublisherMode())
            mServiceUberData.getServicePubSub().setCurrentState();
          }
        catch(Exception exception)
          {
          // Any exception still reopens the page to refreshes, leaving the shown status as it was.
          mIsReady=true;
          }

        mIsBackgroundFetchRunning=false;
        }
      };
    thread.start();
    }

  private void updateSubscriberModeData()
    {
    // Makes no request; it only fetches missing images for the first booking already held and
    // shows it when a driver name is present, otherwise the spinner stays until
    // pubsubResetSubscriberMode.
    Thread thread=new Thread()
      {
      public void run()
        {
        try
          {
          final BookingStatusData bookingStatusData=mServiceUberData.getBookingStatusData().get(0);

          if(bookingStatusData.mVehicleImage==null&&bookingStatusData.mVehiclePictureUrl!=null)
            bookingStatusData.mVehicleImage=JeeOPlusHttpRequestService.getImageFromUrl(bookingStatusData.mVehiclePictureUrl);

          if(bookingStatusData.mDriverImage==null&&bookingStatusData.mDriverPictureUrl!=null)
            bookingStatusData.mDriverImage=JeeOPlusHttpRequestService.getImageFromUrl(bookingStatusData.mDriverPictureUrl);

          if(bookingStatusData.mDriverName!=null)
            {
            if(!isUIDestroyed())
              {
              getActivity().runOnUiThread(new Runnable()
                {
                public void run()
                  {
                  mProgressBar.setVisibility(View.GONE);

                  showBookingStatus(bookingStatusData);

                  mIsReady=true;
                  }
                });
              }
            }
        }
      catch(Exception exception)
        {
        }
        }
      };
    thread.start();
    }

  private class HttpRequestReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context,Intent intent)
      {
      // Missing extras default to -1 for both codes, no error and a null body.
      int requestCode=intent.getIntExtra(JeeOPlusHttpRequestService.REQUEST_CODE,-1);
      int responseCode=intent.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE,-1);
      boolean error=intent.getBooleanExtra(JeeOPlusHttpRequestService.ERROR_KEY_NAME,false);
      String responseData=intent.getStringExtra(JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME);

      processHttpResponse(requestCode,error,responseCode,responseData);
      }
    }

  private boolean isUIDestroyed()
    {
    // The data reference also serves as the lifecycle flag cleared by resetData.
    return mServiceUberData==null;
    }

  public static ServiceUberCreateBookingPage3 newInstance(ServiceUberData serviceUberData,int pageId)
    {
    Bundle arguments=new Bundle();
    ServiceUberCreateBookingPage3 serviceCreateBookingPage3=new ServiceUberCreateBookingPage3();
    // The data object is passed by field rather than through the arguments bundle, which stays
    // empty.
    serviceCreateBookingPage3.mServiceUberData=serviceUberData;
    serviceCreateBookingPage3.mPageId=pageId;
    serviceCreateBookingPage3.setArguments(arguments);

    return serviceCreateBookingPage3;
    }

  //Constants
  private static final int REFRESH_TIME_INMSEC=5000;

  //Variables
  private ServiceUberData mServiceUberData;
  private int mPageId;
  /**
   * False while a fetch is in progress; gates updateData and is returned by isReady.
   */
  private boolean mIsReady;
  private ProgressBar mProgressBar;
  private HttpRequestReceiver mHttpRequestReceiver=new HttpRequestReceiver();
  //MultiThreadVariables
  private ReentrantLock mLock=new ReentrantLock(true);
  /**
   * Signalled by processHttpResponse once a response is recorded and by onPause to cut a wait
   * short.
   */
  private Condition mDataAvailableCondition=mLock.newCondition();
  /**
   * Written by the polling thread at its start and end.
   */
  private boolean mIsBackgroundFetchRunning;
  /**
   * True between onPause and onResume; the polling thread checks it to stop work.
   */
  private boolean mIsPaused;
  /**
   * Volatile so the polling thread sees an increment made by a newer fetch.
   */
  private volatile int mFetchGeneration;
  //Theme
  private boolean mIsActivityDarkTheme;
  /**
   * Resolved once in onViewCreated.
   */
  private int mDarkThemeTextColor;

  {
  mIsReady=false;
  }
  }
