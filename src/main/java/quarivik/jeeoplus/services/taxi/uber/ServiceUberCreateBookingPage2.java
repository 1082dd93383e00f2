/*
 * Shows a horizontal, selectable list of ride products for the booking's pickup address, fetched
 * on a background thread and drawn on the UI thread. A worker started by setData holds mLock and
 * fires the products, time-estimate and price-estimate requests in turn, awaiting
 * mDataAvailableCondition after each. The await frees the lock, so HttpRequestReceiver, on the
 * main thread, can parse each reply into the shared ServiceUberData and signal back. Afterwards
 * updateUI builds SelectCarAdapter and picks a selection, then sets mIsReady and signals
 * mUIReadyCondition for deferred pub-sub callers. In publisher mode taps are published; in
 * subscriber mode touches are swallowed and the pubsub methods drive selection and the details
 * dialog instead.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceUberCreateBookingPage2 extends Fragment implements ServiceNavigationAction, View.OnTouchListener
{
    /**
     * Row views for one product card. Text views are recoloured only when the dark theme is on, so
     * the holder relies on mIsActivityDarkTheme and mDarkThemeTextColor, which onViewCreated sets
     * before any adapter exists.
     */
    private class ViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout mLayout;
        private TextView mProductName;
        private ImageView mSurgeImage;
        private ImageView mProductImage;
        private TextView mETALabel;
        private TextView mETA;
        private TextView mMaxPeopleLabel;
        private TextView mMaxPeople;
        private TextView mMinFareLabel;
        private TextView mMinFare;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);

            mLayout = (RelativeLayout) itemLayoutView.findViewById(R.id.service_taxi_uber_pagelayout_id);

            mProductName = (TextView) itemLayoutView.findViewById(R.id.service_taxi_uber_product_name_id);
            setTextColor(mProductName);

            mSurgeImage = (ImageView) itemLayoutView.findViewById(R.id.service_taxi_uber_surge_id);
            mProductImage = (ImageView) itemLayoutView.findViewById(R.id.service_taxi_uber_product_image_id);

            mETALabel = (TextView) itemLayoutView.findViewById(R.id.service_taxi_uber_etalabel_id);
            setTextColor(mETALabel);
            mETA = (TextView) itemLayoutView.findViewById(R.id.service_taxi_uber_eta_id);
            setTextColor(mETA);

            mMaxPeopleLabel = (TextView) itemLayoutView.findViewById(R.id.service_taxi_uber_maxpeoplelabel_id);
            setTextColor(mMaxPeopleLabel);
            mMaxPeople = (TextView) itemLayoutView.findViewById(R.id.service_taxi_uber_maxpeople_id);
            setTextColor(mMaxPeople);

            mMinFareLabel = (TextView) itemLayoutView.findViewById(R.id.service_taxi_uber_minfarelabel_id);
            setTextColor(mMinFareLabel);
            mMinFare = (TextView) itemLayoutView.findViewById(R.id.service_taxi_uber_minfare_id);
            setTextColor(mMinFare);
        }

        /**
         * A selected row takes the theme's selection background colour. An unselected row gets a
         * fixed black in the dark theme and no background otherwise. Callers must clear the
         * previous holder themselves, as handleClick does.
         */
        public void setSelection(boolean isSelected)
        {
            if (isSelected)
            {
                int color = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorSelectionBackground));
                mLayout.setBackgroundColor(color);
            }
            else if (mIsActivityDarkTheme)
            {
                mLayout.setBackgroundColor(getResources().getColor(R.color.color_black2));
            }
            else
            {
                mLayout.setBackground(null);
            }
        }

        /**
         * The light theme leaves the layout's text colour untouched; only the dark theme overrides
         * it.
         */
        private void setTextColor(TextView textCtl)
        {
            if (mIsActivityDarkTheme)
                textCtl.setTextColor(mDarkThemeTextColor);
        }
    }

    /**
     * Adapter that reads mServiceUberData's product list directly on every bind and count, so row
     * n always shows entry n of the shared list.
     */
    private class SelectCarAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener, View.OnLongClickListener
    {
        /**
         * Holder that was last highlighted, kept so the next click can clear its highlight.
         */
        private ViewHolder mSelectionViewHolder;
        /**
         * Position of the selected product, or -1 for none. validateData treats -1 as no choice
         * made, and the pubsub methods write this field directly before rebinding.
         */
        private int mSelectionIndex = -1;

        public SelectCarAdapter()
        {}

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemLayoutView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_taxi_uber_select_car_item, null);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            // setProperties is applied to the row and to every filled child, not just the row. Any
            // of them carries the click, long-click and touch listeners plus the holder tag, so a
            // tap anywhere on the card resolves to this holder.
            ProductDetails productDetails = mServiceUberData.getProductDetails().get(position);

            setProperties(viewHolder.mLayout, viewHolder);

            viewHolder.mProductName.setText(productDetails.mName);
            setProperties(viewHolder.mProductName, viewHolder);

            // The surge badge appears only for a multiplier above 1.0. For example, 1.25 shows it
            // and 1.0 hides it.
            viewHolder.mSurgeImage.setVisibility((productDetails.mSurgeFactor > 1.0d)? View.VISIBLE : View.GONE);

            viewHolder.mProductImage.setImageBitmap(productDetails.mImage);
            setProperties(viewHolder.mProductImage, viewHolder);

            // An estimate of 4 renders as "4", two spaces, then the localised minutes word.
            viewHolder.mETA.setText(Integer.toString(productDetails.mTimeEstimateMts) + "  " + getResources().getString(R.string.mins));
            setProperties(viewHolder.mETA, viewHolder);
            setProperties(viewHolder.mETALabel, viewHolder);

            viewHolder.mMaxPeople.setText(Integer.toString(productDetails.mCapacity) + "  " + getResources().getString(R.string.people));
            setProperties(viewHolder.mMaxPeople, viewHolder);
            setProperties(viewHolder.mMaxPeopleLabel, viewHolder);

            // mDecimalFormat prints exactly two decimals with no forced leading zero, so 7.5
            // becomes "7.50" and 0.75 becomes ".75". The result follows the currency symbol and a
            // space.
            viewHolder.mMinFare.setText(JeeOPlusHelper.getCurrencySymbol(productDetails.mCurrencyCode) + " " + mDecimalFormat.format(productDetails.mMinimumCost));
            setProperties(viewHolder.mMinFare, viewHolder);
            setProperties(viewHolder.mMinFareLabel, viewHolder);

            // Rebinding the selected position re-records the holder and pushes the index into the
            // shared data. Such rebinds come after notifyDataSetChanged from updateUI or the
            // pubsub methods. In publisher mode each rebind of that row publishes the index again.
            if (position == mSelectionIndex)
            {
                mSelectionViewHolder = viewHolder;
                viewHolder.setSelection(true);

                // Update the Data
                mServiceUberData.setProductDetailsSelectedIndex(mSelectionIndex);

                if (mServiceUberData.isInPublisherMode())
                    mServiceUberData.getServicePubSub().setCarSelectedIndex();
            }
            else
                viewHolder.setSelection(false);
        }

        @Override
        public int getItemCount()
        {
            return mServiceUberData.getProductDetails().size();
        }

        /**
         * Only views tagged with a holder by setProperties react. In subscriber mode, onTouch
         * returns true, which keeps the touch from reaching click handling at all.
         */
        @Override
        public void onClick(View v)
        {
            if (v.getTag() != null)
            {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                handleClick(viewHolder);
            }
        }

        /**
         * Selects the card, then opens the details dialog for it. Returning true marks the long
         * press as handled, so Android does not also deliver a click on release.
         */
        @Override
        public boolean onLongClick(View v)
        {
            boolean isProcessed = false;

            if (v.getTag() != null)
            {
                isProcessed = true;
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                handleClick(viewHolder);

                // showDetailsDialog reads mDetailsPosition, so it has to be set before the call.
                mDetailsPosition = mRecyclerView.getChildPosition(viewHolder.mLayout);
                showDetailsDialog();
            }

            return isProcessed;
        }

        /**
         * Moves the highlight to the tapped card and writes its id, name and surge into the
         * booking data. For example, a surge of 1.5 is stored as the string "1.5". The index is
         * taken from the RecyclerView for the row view and then used to look up the product in the
         * shared list.
         */
        private void handleClick(ViewHolder viewHolder)
        {
            if (mSelectionViewHolder != null)
                mSelectionViewHolder.setSelection(false);

            viewHolder.setSelection(true);
            mSelectionViewHolder = viewHolder;

            mSelectionIndex = mRecyclerView.getChildPosition(viewHolder.mLayout);
            ProductDetails productDetails = mServiceUberData.getProductDetails().get(mSelectionIndex);
            CreateBookingData createBookingData = mServiceUberData.getCreateBookingData();
            createBookingData.mProductId = productDetails.mId;
            createBookingData.mProductName = productDetails.mName;
            createBookingData.mSurgeFactor = Double.toString(productDetails.mSurgeFactor);
            mRecyclerView.scrollToPosition(mSelectionIndex);

            // Update the Data
            mServiceUberData.setProductDetailsSelectedIndex(mSelectionIndex);

            if (mServiceUberData.isInPublisherMode())
                mServiceUberData.getServicePubSub().setCarSelectedIndex();
        }

        /**
         * Points one view at this adapter's click and long-click handlers and the fragment's
         * onTouch, and tags it with the holder. The setters replace any earlier listener, so
         * repeated binds of a recycled view do not stack handlers.
         */
        private void setProperties(View viewCtl, ViewHolder viewHolder)
        {
            viewCtl.setOnClickListener(this);
            viewCtl.setOnLongClickListener(this);
            viewCtl.setOnTouchListener(ServiceUberCreateBookingPage2.this);
            viewCtl.setTag(viewHolder);
        }
    }

    /**
     * Turns a JeeOPlusHttpRequestService broadcast into a processHttpResponse call. Missing extras
     * default to -1 codes and no error, and request codes other than 9, 10 and 11 fall through
     * processHttpResponse untouched. LocalBroadcastManager delivers on the main thread, so parsing
     * runs there while the worker thread waits.
     */
    private class HttpRequestReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int code = intent.getIntExtra(JeeOPlusHttpRequestService.REQUEST_CODE, -1);
            int responseCode = intent.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -1);
            boolean isError = intent.getBooleanExtra(JeeOPlusHttpRequestService.ERROR_KEY_NAME, false);
            String response = intent.getStringExtra(JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME);

            processHttpResponse(code, isError, responseCode, response);
        }
    }

    /**
     * Shared booking state handed in by newInstance. resetData sets it to null, and isUIDestroyed
     * reads that null as teardown.
     */
    private ServiceUberData mServiceUberData;

    private SelectCarAdapter mSelectCarAdapter;
    /**
     * The open details dialog, or null. setCarDetailsVisibility can close the dialog only through
     * this reference.
     */
    private AlertDialog mDetailsAlertDialog;

    private HttpRequestReceiver mHttpRequestReceiver = new HttpRequestReceiver();
    private RecyclerView mRecyclerView;
    private DecimalFormat mDecimalFormat = new DecimalFormat(".00");

    private int mPageId;

    /**
     * False while a fetch is in progress, and true once updateUI has built the list.
     * pubsubSetCarDetailsVisibility defers its change until this is true.
     */
    private boolean mIsReady = false;
    /**
     * Index of the product whose details dialog is open, or -2 while none is open. Both the
     * dismiss listener and setCarDetailsVisibility reset it, and getCarDetailsWindowIndex reports
     * it.
     */
    private int mDetailsPosition = -2;
    /**
     * Set in onPause and cleared in onResume. The fetch thread checks it after every wake and
     * abandons the request chain when it is set.
     */
    private boolean mIsPaused;
    /**
     * True from the start of the non-subscriber request chain to its normal end. A return caused
     * by a pause leaves it true, and that is what makes onResume restart the fetch.
     */
    private boolean mIsBackgroundFetchRunning;
    private boolean mIsActivityDarkTheme;
    private int mDarkThemeTextColor;

    /**
     * Fair lock that guards the shared product list and error data between the fetch thread, the
     * main-thread reply handler and updateUI. The two conditions mean "a reply arrived or the page
     * paused" and "the list is built".
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();
    private Condition mUIReadyCondition = mLock.newCondition();

    /**
     * Passes state through fields rather than the arguments bundle, so the bundle stays empty. A
     * fragment recreated by the system through its no-argument constructor therefore has no
     * mServiceUberData.
     */
    public static ServiceUberCreateBookingPage2 newInstance(ServiceUberData serviceUberData, int pageId)
    {
        Bundle bundle = new Bundle();

        ServiceUberCreateBookingPage2 fragment = new ServiceUberCreateBookingPage2();
        fragment.mServiceUberData = serviceUberData;
        fragment.mPageId = pageId;
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Builds the view only on a fresh start. On restore it returns null, and with a null view
     * onViewCreated is not called, so no fetch starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
            return inflater.inflate(R.layout.service_taxi_uber_createbookingpage2, container, false);

        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Dark styling applies only inside ServiceUberActivity with the dark preference on. The
        // text colour is resolved here because ViewHolder reads it as soon as rows are created.
        mIsActivityDarkTheme = (getActivity() instanceof ServiceUberActivity) && JeeOPlusPreferences.isDarkTheme();
        mDarkThemeTextColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorDarker));

        mRecyclerView = (RecyclerView) view.findViewById(R.id.service_taxi_uber_taxiview_id);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // The page container takes its size from the shared frame layout parameters.
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.service_taxi_uber_pagelayout_id);
        relativeLayout.setLayoutParams(mServiceUberData.getFrameLayoutParams());

        if (mIsActivityDarkTheme)
            relativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Starting the fetch last means the list, theme flags and layout are in place before the
        // worker posts updateUI.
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

        // Unregistering first means a repeated resume does not add a second registration, which
        // would deliver each reply twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpRequestReceiver, new IntentFilter("quarivik.jeeoplus"));

        // After a pause that cut a fetch short, mIsBackgroundFetchRunning is still true, so the
        // whole chain restarts from the products request.
        if (mIsPaused)
        {
            mIsPaused = false;

            if (mIsBackgroundFetchRunning)
                setData();
        }
    }

    @Override
    public void onPause()
    {
        // The flag is set before the wake because the fetch thread checks mIsPaused right after
        // its await returns. tryLock keeps the main thread from blocking. If the worker holds the
        // lock outside an await, no signal is sent, and the worker sees the flag at its next wake.
        // With the receiver unregistered, that wake is the timeout.
        mIsPaused = true;

        if (mIsBackgroundFetchRunning && mLock.tryLock())
        {
            try
            {
                mDataAvailableCondition.signalAll();
            }
            finally
            {
                mLock.unlock();
            }
        }

        super.onPause();
        // Replies that arrive while paused are dropped, which is why onResume restarts the fetch
        // rather than waiting for them.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
    }

    /**
     * Returning true consumes the touch. In subscriber mode, taps and long presses on cards
     * therefore do nothing, and the selection follows the publisher through the pubsub methods.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return mServiceUberData.isInSubscriberMode();
    }

    /**
     * Detaches the list and drops the shared data. After this every isUIDestroyed check is true,
     * so running fetches and pending waiters stop at their next check.
     */
    @Override
    public void resetData()
    {
        if (mRecyclerView != null)
            mRecyclerView.setAdapter(null);

        mSelectCarAdapter = null;
        mServiceUberData = null;
    }

    /**
     * Each call starts a new worker, and overlapping workers run one after another on the fair
     * lock. mIsReady goes false first, so detail requests arriving meanwhile wait for the new
     * list.
     */
    @Override
    public void setData()
    {
        if (!isUIDestroyed())
        {
            mIsReady = false;
            ProgressDialog progressDialog = mServiceUberData.getProgressDialog();
            progressDialog.setMessage(getString(R.string.searching));
            progressDialog.show();

            // Removing the adapter before the worker clears and refills the shared list keeps the
            // RecyclerView from binding rows against a list that is being rebuilt.
            mRecyclerView.setAdapter(null);
            ((TextView) getView().findViewById(R.id.service_taxi_uber_noproduct_id)).setVisibility(View.GONE);

            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    fetchUberDetailsThreadHandler();
                }
            };
            thread.start();
        }
    }

    @Override
    public void updateData()
    {
        setData();
    }

    @Override
    public boolean isRefreshAvailable()
    {
        return true;
    }

    /**
     * Passes only when a list exists and has a selection. Otherwise it shows an alert whose OK
     * button just closes it. A torn-down page returns false without any dialog.
     */
    @Override
    public boolean validateData()
    {
        boolean isValid = false;

        if (!isUIDestroyed())
        {
            if ((mSelectCarAdapter != null) && (mSelectCarAdapter.mSelectionIndex != -1))
                isValid = true;
            else
            {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.select_correct_car).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                    }
                }).create();
                alertDialog.show();
            }
        }

        return isValid;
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
     * Applies a selection received as a subscriber. Setting mSelectionIndex and rebinding makes
     * onBindViewHolder highlight the row and store the index in the shared data. The call is
     * ignored until updateUI has created the adapter.
     */
    public void pubsubSetCarSelection(final int index)
    {
        if (!isUIDestroyed() && mServiceUberData.isInSubscriberMode() && (mSelectCarAdapter != null) && (mRecyclerView != null))
        {
            mSelectCarAdapter.mSelectionIndex = index;
            mSelectCarAdapter.notifyDataSetChanged();
            mRecyclerView.scrollToPosition(index);
        }
    }

    /**
     * Applies a remote show or hide of the details dialog. Before the list is built it starts a
     * waiter thread instead, so the change lands after updateUI rather than being lost.
     */
    public void pubsubSetCarDetailsVisibility(final int index, final int detailsIndex, final boolean isVisible)
    {
        if (!isUIDestroyed())
        {
            if (mIsReady)
                setCarDetailsVisibility(index, detailsIndex, isVisible);
            else
            {
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mLock.lock();
                            // Waits until updateUI signals that the list is built, looking every
                            // WAIT_TIMEOUT seconds whether the page is gone, which ends the wait.
                            // The visibility change is then applied on the UI thread, since this
                            // runs on a plain thread.
                            while (!mIsReady && !isUIDestroyed())
                                mUIReadyCondition.await(ServiceUberHelper.WAIT_TIMEOUT, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        finally
                        {
                            mLock.unlock();
                        }

                        if (!isUIDestroyed())
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    setCarDetailsVisibility(index, detailsIndex, isVisible);
                                }
                            });
                        }
                    }
                };

                thread.start();
            }
        }
    }

    public int getCarDetailsWindowIndex()
    {
        return mDetailsPosition;
    }

    /**
     * First brings the selection in line with index, rebinding only when it differs. Then it
     * either opens details for detailsIndex or closes the open dialog. Closing goes through
     * dismiss, so the dismiss listener also runs and, in publisher mode, publishes the hide.
     */
    private void setCarDetailsVisibility(int index, int detailsIndex, boolean isVisible)
    {
        if (!isUIDestroyed() && (mSelectCarAdapter != null) && (mRecyclerView != null))
        {
            if (mSelectCarAdapter.mSelectionIndex != index)
            {
                mSelectCarAdapter.mSelectionIndex = index;
                mSelectCarAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(index);
            }

            if (isVisible)
            {
                mRecyclerView.scrollToPosition(detailsIndex);
                mDetailsPosition = detailsIndex;
                showDetailsDialog();
            }
            else if (mDetailsAlertDialog != null)
            {
                mDetailsAlertDialog.dismiss();
                mDetailsAlertDialog = null;
                mDetailsPosition = -2;
            }
        }
    }

    /**
     * Downloads every product image on the fetch thread. Each product whose download failed then
     * gets the first image that succeeded, so [none, A, B] becomes [A, A, B]. If every download
     * fails, every image stays null.
     */
    private void setProductImage()
    {
        if (!isUIDestroyed())
        {
            ArrayList<ProductDetails> productDetails = mServiceUberData.getProductDetails();

            for (ProductDetails p : productDetails)
                p.mImage = JeeOPlusHttpRequestService.getImageFromUrl(p.mImageUrl);

            for (int i = 0; i < productDetails.size(); ++i)
            {
                if (productDetails.get(i).mImage == null)
                {
                    for (int j = 0; j < productDetails.size(); ++j)
                    {
                        if (productDetails.get(j).mImage != null)
                        {
                            productDetails.get(i).mImage = productDetails.get(j).mImage;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the thread started by setData and holds mLock throughout, except while inside an
     * await. In subscriber mode it sends no request and only loads images for the list already in
     * the shared data. Otherwise it runs the three-request chain and records any failure in the
     * shared ErrorCodeData for updateUI. The returns taken inside the try skip posting updateUI.
     */
    private void fetchUberDetailsThreadHandler()
    {
        try
        {
            mLock.lock();

            if (isUIDestroyed())
                return;

            ErrorCodeData errorCodeData = mServiceUberData.getErrorCodeData();

            if (mServiceUberData.isInSubscriberMode())
            {
                boolean isError = (errorCodeData.hasErrorCode() && errorCodeData.hasErrorDescription());

                if (!isError)
                    setProductImage();
            }
            else
            {
                // Marked running before any request, so a pause during the chain makes onResume
                // restart it.
                mIsBackgroundFetchRunning = true;
                ProgressDialog progressDialog = mServiceUberData.getProgressDialog();

                try
                {
                    // Replies append to this list, so it is emptied first to avoid doubling
                    // products from an earlier fetch.
                    mServiceUberData.getProductDetails().clear();

                    CreateBookingData createBookingData = mServiceUberData.getCreateBookingData();

                    // Without a pickup address no request is made, and error code "1" with the
                    // unknown-location text goes on to updateUI.
                    if (createBookingData.mAddress == null)
                    {
                        errorCodeData.mErrorCode = "1";
                        errorCodeData.mErrorDescription = getString(R.string.error_unknown_location);
                    }
                    else
                    {
                        // The previous error has to be cleared because each later step proceeds
                        // only while the error fields are not both set.
                        errorCodeData.mErrorCode = null;
                        errorCodeData.mErrorDescription = null;
                        ArrayList<ParcelableNameValuePair> headers = new ArrayList<ParcelableNameValuePair>();
                        headers.add(mServiceUberData.getAuthorizationBearerHeader());
                        // The same two headers, bearer authorization and URL-encoded content type,
                        // are reused for all three requests.
                        headers.add(new ParcelableNameValuePair("content-type", JeeOPlusHttpRequestService.CONTENT_TYPE_URLENCODED));

                        ArrayList<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
                        params.add(new ParcelableNameValuePair("latitude", Double.toString(createBookingData.mAddress.mLatitude)));
                        params.add(new ParcelableNameValuePair("longitude", Double.toString(createBookingData.mAddress.mLongitude)));

                        // Request code 9 routes the reply to processProductCodeResponse. The await
                        // below releases mLock so that handler can lock, parse and signal on the
                        // main thread.
                        JeeOPlusHttpRequestService.getData(getActivity(), 9, "https://api.uber.com/v1/products", params, headers);

                        // await returns false only on timeout. A pause signal returns true, which
                        // is why mIsPaused is checked before awaitStatus.
                        boolean awaitStatus = mDataAvailableCondition.await(ServiceUberHelper.WAIT_TIMEOUT, TimeUnit.SECONDS);

                        // Paused: the worker closes the progress dialog and leaves without posting
                        // updateUI, keeping mIsBackgroundFetchRunning true for the restart in
                        // onResume.
                        if (mIsPaused)
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            return;
                        }

                        // The parameter list is reused. The time request sends only the start
                        // pair, and the price request keeps that pair and adds an end pair, so it
                        // sends four parameters.
                        params.clear();

                        if (!awaitStatus)
                        {
                            errorCodeData.mErrorCode = "";
                            errorCodeData.mErrorDescription = getString(R.string.error_service_failed);
                        }

                        boolean isError = (errorCodeData.hasErrorCode() && errorCodeData.hasErrorDescription());

                        if (!isError)
                        {
                            setProductImage();
                            params.add(new ParcelableNameValuePair("start_latitude", Double.toString(createBookingData.mAddress.mLatitude)));
                            params.add(new ParcelableNameValuePair("start_longitude", Double.toString(createBookingData.mAddress.mLongitude)));

                            // Code 10 routes the reply to processTimeEstimatesResponse, which
                            // fills mTimeEstimateMts on matching products.
                            JeeOPlusHttpRequestService.getData(getActivity(), 10, "https://api.uber.com/v1/estimates/time", params, headers);

                            awaitStatus = mDataAvailableCondition.await(ServiceUberHelper.WAIT_TIMEOUT, TimeUnit.SECONDS);

                            if (mIsPaused)
                            {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();

                                return;
                            }

                            if (!awaitStatus)
                            {
                                errorCodeData.mErrorCode = "";
                                errorCodeData.mErrorDescription = getString(R.string.error_service_failed);
                            }

                            isError = (errorCodeData.hasErrorCode() && errorCodeData.hasErrorDescription());

                            if (!isError)
                            {
                                // The end point is the pickup with 0.5 subtracted from each
                                // coordinate, so 12.9, 77.6 gives 12.4, 77.1. Code 11 routes the
                                // reply to processPriceEstimatesResponse, which reads only the
                                // surge multipliers from it.
                                params.add(new ParcelableNameValuePair("end_latitude", Double.toString(createBookingData.mAddress.mLatitude - 0.5)));
                                params.add(new ParcelableNameValuePair("end_longitude", Double.toString(createBookingData.mAddress.mLongitude - 0.5)));

                                JeeOPlusHttpRequestService.getData(getActivity(), 11, "https://api.uber.com/v1/estimates/price", params, headers);

                                awaitStatus = mDataAvailableCondition.await(ServiceUberHelper.WAIT_TIMEOUT, TimeUnit.SECONDS);

                                if (mIsPaused)
                                {
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();

                                    return;
                                }

                                if (!awaitStatus)
                                {
                                    errorCodeData.mErrorCode = "";
                                    errorCodeData.mErrorDescription = getString(R.string.error_service_failed);
                                }

                                isError = (errorCodeData.hasErrorCode() && errorCodeData.hasErrorDescription());

                                if (!isError)
                                {
                                    ArrayList<ProductDetails> productDetailsList = mServiceUberData.getProductDetails();

                                    // Walks backwards so that remove(i) cannot shift an unvisited
                                    // entry into the slot just checked.
                                    for (int i = productDetailsList.size() - 1; i >= 0; i--)
                                    {
                                        ProductDetails productDetails = productDetailsList.get(i);

                                        // A zero estimate means no time entry matched the product.
                                        // Seconds are divided by 60 as integers, with at least 1,
                                        // so 59 s gives 1 and 150 s gives 2.
                                        if (productDetails.mTimeEstimateMts == 0)
                                            productDetailsList.remove(i);
                                    }

                                    // If no product received a time estimate, the no-product text
                                    // is recorded for updateUI.
                                    if (productDetailsList.isEmpty())
                                    {
                                        errorCodeData.mErrorCode = "";
                                        errorCodeData.mErrorDescription = getString(R.string.service_taxi_noproduct);
                                    }
                                    else
                                    {
                                        // Sorts ascending by base price, which already includes
                                        // surge from the price step. For example, bases 4.0 and
                                        // 2.5, with surge 2.0 on the second, end up ordered 4.0
                                        // then 5.0.
                                        Collections.sort(productDetailsList, new Comparator<ProductDetails>()
                                        {
                                            @Override
                                            public int compare(ProductDetails lhs, ProductDetails rhs)
                                            {
                                                return (lhs.mBasePrice < rhs.mBasePrice) ? -1 : ((lhs.mBasePrice > rhs.mBasePrice) ? 1 : 0);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ex)
                {

                }

                // Reached after a normal end or a caught exception. The pause returns above skip
                // this line.
                mIsBackgroundFetchRunning = false;
            }
        }
        finally
        {
            mLock.unlock();
        }

        // updateUI runs on the UI thread and takes mLock itself, so it cannot start until this
        // thread has released the lock.
        if (!isUIDestroyed())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateUI();
                }
            });
        }
    }

    /**
     * Runs on the UI thread after a fetch. It closes the progress dialog and shows either the list
     * or the recorded error text, then marks the page ready and wakes deferred pubsub callers.
     */
    private void updateUI()
    {
        try
        {
            mLock.lock();

            if (isUIDestroyed())
                return;

            ProgressDialog progressDialog = mServiceUberData.getProgressDialog();

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            CreateBookingData createBookingData = mServiceUberData.getCreateBookingData();
            TextView noproductView = (TextView) getView().findViewById(R.id.service_taxi_uber_noproduct_id);
            ErrorCodeData errorCodeData = mServiceUberData.getErrorCodeData();
            boolean isError = (errorCodeData.hasErrorCode() && errorCodeData.hasErrorDescription());

            if (!isError)
            {
                mRecyclerView.setVisibility(View.VISIBLE);
                noproductView.setVisibility(View.GONE);

                int selectedIndex = -1;
                ArrayList<ProductDetails> productDetails = mServiceUberData.getProductDetails();

                // Keeps a product chosen earlier by matching its id without regard to case. For
                // example, a booking holding the id of entry 2 reopens with entry 2 selected.
                for (int i = 0; i < productDetails.size(); ++i)
                {
                    if ((createBookingData.mProductId != null) && createBookingData.mProductId.equalsIgnoreCase(productDetails.get(i).mId))
                    {
                        selectedIndex = i;
                        break;
                    }
                }

                // If there is no earlier choice, or it is no longer listed, the first product is
                // chosen and its id and name are written into the booking data.
                if ((selectedIndex == -1) && !productDetails.isEmpty())
                {
                    selectedIndex = 0;
                    ProductDetails data = productDetails.get(selectedIndex);
                    createBookingData.mProductId = data.mId;
                    createBookingData.mProductName = data.mName;
                }

                // A new adapter per update drops any holder kept from the previous list.
                mSelectCarAdapter = new SelectCarAdapter();
                mSelectCarAdapter.mSelectionIndex = selectedIndex;
                mRecyclerView.setAdapter(mSelectCarAdapter);
                mSelectCarAdapter.notifyDataSetChanged();
                mRecyclerView.getLayoutManager().scrollToPosition(selectedIndex);

                // Update the Data
                mServiceUberData.setProductDetailsSelectedIndex(mSelectCarAdapter.mSelectionIndex);
            }
            else
            {
                mRecyclerView.setVisibility(View.GONE);
                noproductView.setVisibility(View.VISIBLE);
                noproductView.setText(errorCodeData.mErrorDescription);

                if (mIsActivityDarkTheme)
                    noproductView.setTextColor(mDarkThemeTextColor);
            }

            // In publisher mode the finished state is published once the list or error is in
            // place.
            if (mServiceUberData.isInPublisherMode())
                mServiceUberData.getServicePubSub().setCurrentState();
            
            // mIsReady is set under the lock and before signalAll, so a waiter re-checking its
            // loop condition sees true.
            mIsReady = true;

            // Wakes every thread waiting in pubsubSetCarDetailsVisibility.
            mUIReadyCondition.signalAll();
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Handles replies for request codes 9, 10 and 11 on the main thread under mLock. On failure
     * the HTTP status becomes the error code; 401, for example, gives "401" with the login-failed
     * and try-again text. Other statuses use the reply's message field when present, and every
     * failure revokes authorization. On success the reply is parsed according to its code.
     */
    private void processHttpResponse(int code, boolean isError, int responseCode, String response)
    {
        switch (code)
        {
            case 9:
            case 10:
            case 11:
                try
                {
                    mLock.lock();

                    // The break still runs the finally block, so the waiting worker is woken even
                    // after teardown instead of sitting out the timeout.
                    if (isUIDestroyed())
                        break;

                    if (isError)
                    {
                        ErrorCodeData errorCodeData = mServiceUberData.getErrorCodeData();
                        errorCodeData.mErrorCode = Integer.toString(responseCode);

                        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                            errorCodeData.mErrorDescription = getString(R.string.service_taxi_uber_failed_to_login) + "\n" + getString(R.string.tryagain);
                        else
                        {
                            errorCodeData.mErrorDescription = ServiceUberHelper.getErrorString(response, "message");

                            if (errorCodeData.mErrorDescription == null)
                                errorCodeData.mErrorDescription = getString(R.string.service_taxi_uber_failed_to_login) + "\n" + getString(R.string.tryagain);
                        }

                        mServiceUberData.revokeAuthorization();
                    }
                    else
                    {
                        switch (code)
                        {
                            case 9:
                                processProductCodeResponse(response);
                                break;

                            case 10:
                                processTimeEstimatesResponse(response);
                                break;

                            case 11:
                                processPriceEstimatesResponse(response);
                                break;
                        }
                    }
                }
                finally
                {
                    // signal wakes the single worker awaiting this reply. It runs on every
                    // outcome, including errors, so the worker does not wait out the timeout for a
                    // reply that did arrive.
                    mDataAvailableCondition.signal();
                    mLock.unlock();
                }

                break;
        }
    }

    /**
     * Appends one ProductDetails for each listed product that has a non-empty product_id and a
     * price_details object; entries missing either are skipped. If the list is still empty
     * afterwards, including when the reply fails to parse, the no-product text is recorded with an
     * empty code.
     */
    private void processProductCodeResponse(String response)
    {
        if (!isUIDestroyed())
        {
            try
            {
                JSONObject jObject = new JSONObject(response);
                JSONArray jop = jObject.optJSONArray("products");
                JSONObject jo;

                if (jop != null)
                {
                    for (int i = 0; i < jop.length(); ++i)
                    {
                        jo = jop.optJSONObject(i);

                        if (jo != null)
                        {
                            ProductDetails productDetails = new ProductDetails();

                            productDetails.mId = jo.optString("product_id");

                            if ((productDetails.mId != null) && !productDetails.mId.isEmpty())
                            {
                                // Absent fields take the JSON library's opt defaults: 0 for
                                // capacity and an empty string for text.
                                productDetails.mCapacity = jo.optInt("capacity");
                                productDetails.mName = jo.optString("display_name");
                                productDetails.mDescription = jo.optString("description");
                                productDetails.mImageUrl = jo.optString("image");

                                jo = jo.optJSONObject("price_details");

                                if (jo != null)
                                {
                                    productDetails.mCostPerMinute = jo.optDouble("cost_per_minute");
                                    productDetails.mDistanceUnit = jo.optString("distance_unit");
                                    productDetails.mMinimumCost = jo.optDouble("minimum");
                                    productDetails.mCostPerDistance = jo.optDouble("cost_per_distance");
                                    productDetails.mBasePrice = jo.optDouble("base");
                                    productDetails.mCancellationFee = jo.optDouble("cancellation_fee");
                                    productDetails.mCurrencyCode = jo.optString("currency_code");

                                    mServiceUberData.getProductDetails().add(productDetails);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex)
            {

            }

            if (mServiceUberData.getProductDetails().isEmpty())
            {
                ErrorCodeData errorCodeData = mServiceUberData.getErrorCodeData();
                errorCodeData.mErrorCode = "";
                errorCodeData.mErrorDescription = getString(R.string.service_taxi_noproduct);
            }
        }
    }

    /**
     * For each time entry, sets a minute estimate on the first product whose id matches, ignoring
     * case. Entries with unknown ids are dropped, and products without an entry keep their earlier
     * value.
     */
    private void processTimeEstimatesResponse(String response)
    {
        if (!isUIDestroyed())
        {
            try
            {
                JSONObject jObject = new JSONObject(response);
                JSONArray jop = jObject.optJSONArray("times");
                JSONObject jo;

                if (jop != null)
                {
                    for (int i = 0; i < jop.length(); ++i)
                    {
                        jo = jop.optJSONObject(i);

                        if (jo != null)
                        {
                            String id = jo.optString("product_id");

                            if ((id != null) && !id.isEmpty())
                            {
                                for (ProductDetails p : mServiceUberData.getProductDetails())
                                {
                                    if (id.equalsIgnoreCase(p.mId))
                                    {
                                        Integer estimate = jo.optInt("estimate");

                                        if (estimate != null)
                                        {
                                            // Integer minutes: 150 seconds gives 2, and anything
                                            // under 60 gives 1, so the product is kept.
                                            p.mTimeEstimateMts = Math.max(1, estimate / 60);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex)
            {

            }
        }
    }

    /**
     * Applies each entry's surge multiplier to the matching product's base, per-distance,
     * per-minute and minimum prices. For example, a minimum of 5.00 with surge 1.5 becomes 7.50,
     * and that is the figure the card and dialog show.
     */
    private void processPriceEstimatesResponse(String response)
    {
        if (!isUIDestroyed())
        {
            try
            {
                JSONObject jObject = new JSONObject(response);
                JSONArray jop = jObject.optJSONArray("prices");
                JSONObject jo;

                if (jop != null)
                {
                    for (int i = 0; i < jop.length(); ++i)
                    {
                        jo = jop.optJSONObject(i);

                        if (jo != null)
                        {
                            String productId = jo.optString("product_id");
                            Double surgeMultiplier = jo.optDouble("surge_multiplier");

                            if (surgeMultiplier != null)
                            {
                                for (ProductDetails p : mServiceUberData.getProductDetails())
                                {
                                    if (p.mId.equalsIgnoreCase(productId))
                                    {
                                        p.mSurgeFactor = surgeMultiplier;
                                        p.mBasePrice *= p.mSurgeFactor;
                                        p.mCostPerDistance *= p.mSurgeFactor;
                                        p.mCostPerMinute *= p.mSurgeFactor;
                                        p.mMinimumCost *= p.mSurgeFactor;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex)
            {

            }
        }
    }

    /**
     * Opens the price breakdown for mDetailsPosition, which callers set first; the prices shown
     * already include surge. In publisher mode, showing publishes the dialog as visible, and
     * dismissing publishes it as hidden.
     */
    private void showDetailsDialog()
    {
        View dialogView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_taxi_uber_price_details, null);
        ProductDetails productDetails = mServiceUberData.getProductDetails().get(mDetailsPosition);
        View viewCtl = dialogView.findViewById(R.id.service_taxi_uber_details_surgelayout_id);

        if (productDetails.mSurgeFactor > 1.0d)
        {
            String surgeStr = Double.toString(productDetails.mSurgeFactor) + "x";
            viewCtl.setVisibility(View.VISIBLE);

            TextView surgeView = (TextView) dialogView.findViewById(R.id.service_taxi_uber_details_surge_id);
            surgeView.setText(surgeStr);

            // The "#" in the message is replaced by the surge text, so 1.5 gives "1.5x".
            String msg = getResources().getString(R.string.uber_surgemsg).replace("#", surgeStr);
            TextView surgeMsgView = (TextView) dialogView.findViewById(R.id.service_taxi_uber_details_surgemsg_id);
            surgeMsgView.setText(msg);
        }
        else
        {
            viewCtl.setVisibility(View.GONE);
            TextView surgeMsgView = (TextView) dialogView.findViewById(R.id.service_taxi_uber_details_surgemsg_id);
            surgeMsgView.setVisibility(View.GONE);
        }

        String currencySymbol = JeeOPlusHelper.getCurrencySymbol(productDetails.mCurrencyCode);

        TextView baseFareView = (TextView) dialogView.findViewById(R.id.service_taxi_uber_details_basefare_id);
        baseFareView.setText(currencySymbol + " " + mDecimalFormat.format(productDetails.mBasePrice));

        TextView fareMinView = (TextView) dialogView.findViewById(R.id.service_taxi_uber_details_faremin_id);
        fareMinView.setText(currencySymbol + " " + mDecimalFormat.format(productDetails.mCostPerMinute));

        TextView fareDistView = (TextView) dialogView.findViewById(R.id.service_taxi_uber_faredist_id);
        // The distance cost appends the unit in upper case, so "mile" prints as " /MILE".
        fareDistView.setText(currencySymbol + " " + mDecimalFormat.format(productDetails.mCostPerDistance) + " /" + productDetails.mDistanceUnit.toUpperCase());

        mDetailsAlertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        mDetailsAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Publishes with the current position before it is reset to -2, so receivers learn
                // which dialog closed.
                if (mServiceUberData.isInPublisherMode())
                    mServiceUberData.getServicePubSub().setCarDetailsVisibility(mDetailsPosition, false);

                mDetailsAlertDialog = null;
                mDetailsPosition = -2;
            }
        });
        mDetailsAlertDialog.show();

        // Published after show, so the dialog is already open here when the visible state goes
        // out.
        if (mServiceUberData.isInPublisherMode())
            mServiceUberData.getServicePubSub().setCarDetailsVisibility(mDetailsPosition, true);
    }

    /**
     * Teardown test used across the page: resetData nulls the shared data, and background threads
     * and callbacks stop when it is null.
     */
    private boolean isUIDestroyed()
    {
        return mServiceUberData == null;
    }
}
