/*
 * Shows the vehicle-choice page of a taxi booking flow and keeps the chosen vehicle and its
 * tariffs in the booking data shared through the parent fragment. setData either renders what the
 * parent already holds or, when a pickup address exists but no zone is known yet, sends a location
 * query over the connection. If that send fails, the page renders anyway. showData and the fetch
 * run on a worker thread under one fair reentrant lock. showData builds a horizontal vehicle list
 * with a preselected entry and posts the view update to the UI thread, where mIsReady is set;
 * tapping a vehicle records it, narrows the tariff list to it and advances to the next page.
 */
package quarivik.jeeoplus.services.taxi.dotcabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.IQ;

public class ServiceDotCabsCreateBookingPage2 extends Fragment implements ServiceNavigationAction {
    private ServiceDotCabsFragment mParentFragment;
    private int mPageId, mDataId;
    private RecyclerView mRecyclerView;
    private boolean mIsReady = false;
    /**
     * Fair lock that serialises showData and fetchDotCabsDetails across worker threads; because it
     * is reentrant, fetchDotCabsDetails can call showData on a send failure while already holding
     * it.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();

    /**
     * The parent and page id are kept only in instance fields; the arguments bundle stays empty.
     */
    public static ServiceDotCabsCreateBookingPage2 newInstance(ServiceDotCabsFragment parentFragment, int pageId) {
        Bundle bundle = new Bundle();
        ServiceDotCabsCreateBookingPage2 fragment = new ServiceDotCabsCreateBookingPage2();
        fragment.mParentFragment = parentFragment;
        fragment.mPageId = pageId;
        fragment.setArguments(bundle);
        return (fragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a saved state is present no layout is inflated, so the page has no view in that
        // case.
        return (savedInstanceState != null ? null : inflater.inflate(R.layout.service_taxi_dotcabs_createbookingpage2, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        // Vehicles scroll sideways; the page layout then takes its size from the parent's frame
        // parameters before loading starts.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        RelativeLayout relativeLayout = (RelativeLayout)getView().findViewById(R.id.service_taxi_dotcabs_pagelayout_id);
        relativeLayout.setLayoutParams(mParentFragment.getFrameLayoutParams());
        setData();
    }

    /**
     * Drops the adapter and the parent reference; afterwards the worker started by setData and
     * showData both return early because they find mParentFragment null.
     */
    public void resetData() {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        mParentFragment = null;
    }

    public int getData() {
        return (mDataId);
    }

    @Override
    public void setData() {
        ProgressDialog progressDialog;

        // Stays false until the UI update posted by showData has run.
        mIsReady = false;
        // The progress dialog is shown only when a zone still has to be looked up; showData
        // dismisses it.
        if (mParentFragment.getCreateBookingData().mZoneId == null) {
            progressDialog = mParentFragment.getProgressDialog();
            progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.searching), true));
            progressDialog.show();
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Reads the parent once into a local, so a concurrent resetData cannot make it
                // null between the check and its use here.
                ServiceDotCabsFragment parentFragment = mParentFragment;
                if (parentFragment == null)
                    return;
                ServiceDotCabsFragment.CreateBookingData data = parentFragment.getCreateBookingData();
                // With no address there is nothing to query, and with a zone id the data is
                // already present, so both cases render directly; otherwise the location is
                // queried.
                if (data.mAddress == null || data.mZoneId != null)
                    showData();
                else
                    fetchDotCabsDetails();
            }
        };
        thread.start();
    }

    @Override
    public boolean validateData() {
        // Moving on is allowed only once a zone id is set, which showData copies from the parent.
        return ((mParentFragment != null) && (mParentFragment.getCreateBookingData().mZoneId != null));
    }

    @Override
    public boolean isRefreshAvailable() {
        return (false);
    }

    @Override
    public void updateData() {
    }

    @Override
    public boolean isReady() {
        return (mIsReady);
    }

    @Override
    public int getPageId() {
        return (mPageId);
    }

    @Override
    public boolean isNextAvailable() {
        return (true);
    }

    @Override
    public boolean isFilterAvailable() {
        return (false);
    }

    @Override
    public boolean isSortAvailable() {
        return (false);
    }

    @Override
    public void filterData() {
    }

    @Override
    public void sortData() {
    }

    public void showData() {
        try {
            IQDotCabsPackageInfoProvider.VehicleInfo vehicleArray[];
            int selectionIdx, scrollPosition;
            final ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> packageList;
            final ArrayList<IQDotCabsPackageInfoProvider.VehicleInfo> vehicleList;
            final ArrayList<IQDotCabsPackageInfoProvider.StringsInfo> statusList;
            final DotCabsVehicleAdapter adapter;
            final ServiceDotCabsFragment.CreateBookingData data;

            // Every early return below still passes through the finally block, so the lock is
            // always released.
            mLock.lock();
            if (mParentFragment == null)
                return;
            final ProgressDialog progressDialog = mParentFragment.getProgressDialog();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            selectionIdx = -1;
            data = mParentFragment.getCreateBookingData();
            // Copies the parent's zone id into the booking data; a null here sends the UI update
            // down the status-message path.
            data.mZoneId = mParentFragment.getZoneId();
            vehicleArray = null;
            vehicleList = mParentFragment.getVehicleList();
            packageList = mParentFragment.getPackageList();
            statusList = mParentFragment.getStatusList();
            if ((vehicleList != null) && (vehicleList.isEmpty() == false)) {
                vehicleArray = new IQDotCabsPackageInfoProvider.VehicleInfo[vehicleList.size()];
                vehicleArray = vehicleList.toArray(vehicleArray);
                // Example: vehicles A, B, C with stored id B give index 1; a stored id X, or no
                // stored id, falls through to index 0 and stores A's id.
                if (data.mVehicleId != null) {
                    for (int idx = 0; idx < vehicleList.size(); ++idx) {
                        if (vehicleList.get(idx).mVehicleId.equals(data.mVehicleId)) {
                            selectionIdx = idx;
                            break;
                        }
                    }
                }
                if ((selectionIdx == -1) && (vehicleList.isEmpty() == false)) {
                    selectionIdx = 0;
                    data.mVehicleId = vehicleList.get(selectionIdx).mVehicleId;
                }
                // Narrows the tariffs to the chosen vehicle so later pages see only its packages.
                if (selectionIdx != -1)
                    updateTarrifList(data.mVehicleId);
            }
            if (vehicleArray != null) {
                adapter = new DotCabsVehicleAdapter(vehicleArray);
            }
            else
                adapter = null;
            if (adapter != null)
                adapter.mSelectionIndex = selectionIdx;
            // The list is scrolled so the preselected vehicle is visible.
            scrollPosition = selectionIdx;
            Activity activity = getActivity();
            if (activity == null)
                return;
            // View changes must run on the UI thread; the captured values are taken under the
            // lock, but this runnable runs after the lock is released.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = getView();
                    // The view or list may be gone by the time this runs, for example after
                    // resetData; then only the ready flag changes.
                    if ((view != null) && (mRecyclerView != null)) {
                        TextView textCtl = (TextView) view.findViewById(R.id.service_taxi_dotcabs_status_id);
                        // Without a zone the message reflects the cause: no address means unknown
                        // location, all three lists null or empty means the service failed,
                        // otherwise data exists but offers no product.
                        if (data.mZoneId == null) {
                            if (data.mAddress == null)
                                textCtl.setText(getString(R.string.error_unknown_location));
                            else if (((vehicleList == null) || (vehicleList.isEmpty())) &&
                                    ((packageList == null) || (packageList.isEmpty())) &&
                                    ((statusList == null) || (statusList.isEmpty())))
                                textCtl.setText(getString(R.string.error_service_failed));
                            else
                                textCtl.setText(getString(R.string.service_taxi_noproduct));
                            mRecyclerView.setVisibility(View.GONE);
                            textCtl.setVisibility(View.VISIBLE);
                        } else if (adapter != null) {
                            mRecyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            mRecyclerView.getLayoutManager().scrollToPosition(scrollPosition);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            textCtl.setVisibility(View.GONE);
                        }
                    }
                    // Set in every case, including when the view is gone.
                    mIsReady = true;
                }
            });
        }
        finally {
            mLock.unlock();
        }
    }

    private void fetchDotCabsDetails() {
        try {
            mLock.lock();
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            // The query is a GET carrying the pickup latitude and longitude as decimal strings
            // under a fixed packet id.
            IQDotCabsPrices iq = new IQDotCabsPrices();
            ServiceDotCabsFragment.CreateBookingData data = mParentFragment.getCreateBookingData();
            iq.setLocation(Double.toString(data.mAddress.mLatitude), Double.toString(data.mAddress.mLongitude));
            iq.setPacketID("JeeOPlusServicesDotcabsPackageInfo");
            iq.setType(IQ.Type.GET);
            try {
                // Only a send failure leads to rendering here; on success this method renders
                // nothing and the progress dialog stays up.
                conn.sendPacket(iq);
            } catch (Exception e) {
                showData();
            }
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Keeps copies of the parent's packages whose vehicle id matches and stores them as the
     * vehicle package list. Example: packages for V1, V2, V2 with id V2 store two copies. A null
     * or empty id leaves the stored list untouched.
     */
    private void updateTarrifList (String vehicleId) {
        if ((vehicleId != null) && (vehicleId.isEmpty() == false)) {
            ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> packageList = mParentFragment.getPackageList();
            ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> updatedList = new ArrayList<>();

            for (IQDotCabsPackageInfoProvider.PackageInfo packageInfo : packageList) {
                if (vehicleId.equals(packageInfo.mVehicleId))
                    updatedList.add(new IQDotCabsPackageInfoProvider.PackageInfo(packageInfo.mTarrifId, packageInfo.mName,
                            packageInfo.mVehicleId, packageInfo.mAmount, packageInfo.mDiscount));
            }
            mParentFragment.setVehiclePackageList(updatedList);
        }
    }

   /*
    ******************************************
    **************** Adapters ****************
    ******************************************
    */

    private class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * mLayout is the clickable area that carries the tag; mItemLayout is the view used to look
         * up the row's position.
         */
        public View mItemLayout, mLayout;
        public TextView mTitleCtl, mPersonsCtl;
        public ImageView mImageCtl;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mItemLayout = itemLayoutView.findViewById(R.id.cardview_item_id);
            mLayout = itemLayoutView.findViewById(R.id.service_taxi_dotcabs_itemdata_layout_id);
            mTitleCtl = (TextView) itemLayoutView.findViewById(R.id.item_title);
            mPersonsCtl = (TextView) itemLayoutView.findViewById(R.id.people);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.item_icon);
        }

        /**
         * Selected rows use the colour from the theme's selection attribute; all other rows use
         * the platform light background.
         */
        public void setSelection(boolean isSelected) {
            int colorId;
            if (isSelected) {
                colorId = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorSelectionBackground));
            }
            else
                colorId = getResources().getColor(android.R.color.background_light);
            mLayout.setBackgroundColor(colorId);
        }
    }

    private class DotCabsVehicleAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {
        /**
         * Holder currently highlighted, so a click can remove its highlight without rebinding the
         * list.
         */
        private ViewHolder mSelectionViewHolder;
        /**
         * -1 means no row is preselected; showData sets it before the adapter is attached.
         */
        private int mSelectionIndex = -1;
        private IQDotCabsPackageInfoProvider.VehicleInfo[] mItemsData;

        public DotCabsVehicleAdapter(IQDotCabsPackageInfoProvider.VehicleInfo itemsData[]) {
            mItemsData = itemsData;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated without a parent view.
            View itemLayoutView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_taxi_dotcabs_select_car_item, null);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return (viewHolder);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // Each bind re-registers the adapter as click listener and tags the layout with its
            // holder, so onClick can recover the holder from the clicked view.
            setProperties(viewHolder.mLayout, viewHolder);
            IQDotCabsPackageInfoProvider.VehicleInfo vehicleInfo = mItemsData[position];
            viewHolder.mTitleCtl.setText(vehicleInfo.mVehicleName);
            viewHolder.mPersonsCtl.setText(vehicleInfo.mMaxPersons);
            ServiceDotCabsFragment.CreateBookingData data = mParentFragment.getCreateBookingData();
            if (vehicleInfo.mVehicleImage.isEmpty() == false) {
            }
            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), viewHolder.mImageCtl, R.attr.colorThemeStart);
            // Binding the preselected row also writes its vehicle id and refreshes the tariffs,
            // keeping the shared data in line with the highlight.
            if (position == mSelectionIndex) {
                mSelectionViewHolder = viewHolder;
                data.mVehicleId = vehicleInfo.mVehicleId;
                viewHolder.setSelection(true);
                updateTarrifList(data.mVehicleId);
            }
            else
                viewHolder.setSelection(false);
            // If no vehicle id is stored yet, the first item's id is stored, and the row being
            // bound is highlighted and its tariffs loaded.
            if (data.mVehicleId == null) {
                mSelectionViewHolder = viewHolder;
                data.mVehicleId = mItemsData[0].mVehicleId;
                viewHolder.setSelection(true);
                updateTarrifList(data.mVehicleId);
            }
        }

        @Override
        public void onClick(View view) {
            // Only views tagged by setProperties are handled.
            if (view.getTag() != null) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                String vehicleId;

                if (mSelectionViewHolder !=null)
                    mSelectionViewHolder.setSelection (false);
                viewHolder.setSelection(true);
                mSelectionViewHolder = viewHolder;
                // The row's position in the list indexes mItemsData to find the tapped vehicle.
                mSelectionIndex = mRecyclerView.getChildPosition(viewHolder.mItemLayout);
                vehicleId = mItemsData[mSelectionIndex].mVehicleId;
                ServiceDotCabsFragment.CreateBookingData data = mParentFragment.getCreateBookingData();
                // Switching to another vehicle clears the chosen tariff, which belonged to the
                // previous vehicle's packages; tapping the same vehicle keeps it.
                if (vehicleId.equals(data.mVehicleId) == false) {
                    data.mVehicleId = vehicleId;
                    data.mTarrifId = null;
                }
                updateTarrifList(data.mVehicleId);
                // isNextAvailable always returns true here, so every tap moves straight to the
                // next page.
                if (isNextAvailable())
                    mParentFragment.showNextItem();
            }
        }

        @Override
        public int getItemCount() {
            // showData creates an adapter only for a non-empty vehicle list, so the count is at
            // least one.
            return(mItemsData.length);
        }

        private void setProperties (View viewCtl, ViewHolder viewHolder) {
            viewCtl.setOnClickListener(this);
            viewCtl.setTag(viewHolder);
        }
    }
}
