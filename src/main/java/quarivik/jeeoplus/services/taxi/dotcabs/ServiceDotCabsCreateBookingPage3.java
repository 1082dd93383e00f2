/*
 * Shows the third booking page as a horizontal list of tariff packages, sorted by ascending
 * amount, and records the chosen tariff id in the parent fragment's shared booking data. setData
 * runs from onViewCreated. It copies the zone id into the booking data, sorts the parent's package
 * list, and picks the earlier choice or else the first package. It then hands an array of the
 * packages to the adapter. Binding the selected row and clicking a row both write mTarrifId back
 * to the shared data, and a click also moves the parent on to the next page. resetData clears the
 * recycler view and parent references that setData depends on.
 */
package quarivik.jeeoplus.services.taxi.dotcabs;

import android.app.Activity;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ServiceDotCabsCreateBookingPage3 extends Fragment implements ServiceNavigationAction {

    private int mPageId;
    private int mDataId;
    private boolean mIsReady = false;
    private ServiceDotCabsFragment mParentFragment;
    private RecyclerView mRecyclerView;

    /**
     * The parent fragment and page id are kept only in fields of the new instance; the Bundle
     * passed to setArguments stays empty.
     */
    public static ServiceDotCabsCreateBookingPage3 newInstance(ServiceDotCabsFragment parentFragment, int pageId) {
        Bundle args = new Bundle();
        ServiceDotCabsCreateBookingPage3 fragment = new ServiceDotCabsCreateBookingPage3();
        fragment.mParentFragment = parentFragment;
        fragment.mPageId = pageId;
        fragment.setArguments(args);
        return fragment;
    }

    public ServiceDotCabsCreateBookingPage3() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When state is being restored, no view is returned, so no page layout is built in that
        // case.
        if (savedInstanceState != null) {
            return null;
        }
        return inflater.inflate(R.layout.service_taxi_dotcabs_createbookingpage3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewTarrif);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // The page's root layout is sized from the parent's frame layout params.
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.service_taxi_dotcabs_pagelayout_id);
        relativeLayout.setLayoutParams(mParentFragment.getFrameLayoutParams());

        // initialize data
        setData();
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
    public void resetData() {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        mParentFragment = null;
    }

    public int getData() {
        return mDataId;
    }

    @Override
    public void setData() {
        // isReady reports false while setup runs and becomes true only after the adapter is
        // attached and scrolled.
        mIsReady = false;
        // setup data
        ServiceDotCabsFragment.CreateBookingData data = mParentFragment.getCreateBookingData();
        data.mZoneId = mParentFragment.getZoneId();

        ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> tarriffData = mParentFragment.getVehiclePackageList();

        // Sorts the list returned by getVehiclePackageList in place, cheapest first, using the
        // integer value of each amount.
        Collections.sort(tarriffData, new MyComparator());

        // The array is taken after sorting, so adapter positions line up with the list indices
        // searched below.
        IQDotCabsPackageInfoProvider.PackageInfo[] tarrifArray = tarriffData.toArray(new IQDotCabsPackageInfoProvider.PackageInfo[tarriffData.size()]);

        int selectedIndex = -1;

        // Finds the previously chosen tariff; for example, if the stored id matches the third
        // sorted package, selectedIndex becomes 2.
        if (data.mTarrifId != null) {
            for (int i = 0; i < tarriffData.size(); i++) {
                if (tarriffData.get(i).mTarrifId.equals(data.mTarrifId)) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        // With no stored id or no match, the first and therefore cheapest package is selected and
        // its id stored; an empty list leaves the index at -1 and the id untouched.
        if (selectedIndex == -1) {
            if (!tarriffData.isEmpty()) {
                selectedIndex = 0;
                data.mTarrifId = tarriffData.get(selectedIndex).mTarrifId;
            }
        }

        DotCabsTarrifAdapter adapter = new DotCabsTarrifAdapter(tarrifArray);
        adapter.mSelectionIndex = selectedIndex;

        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        mRecyclerView.getLayoutManager().scrollToPosition(selectedIndex);

        mIsReady = true;
    }

    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public boolean isRefreshAvailable() {
        return false;
    }

    @Override
    public void updateData() {

    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public int getPageId() {
        return mPageId;
    }

    @Override
    public boolean isNextAvailable() {
        return true;
    }

    @Override
    public boolean isFilterAvailable() {
        return false;
    }

    @Override
    public boolean isSortAvailable() {
        return false;
    }

    @Override
    public void filterData() {

    }

    @Override
    public void sortData() {

    }

    private class DotCabsTarrifAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {
        private ViewHolder mSelectionViewHolder;
        private int mSelectionIndex;
        private IQDotCabsPackageInfoProvider.PackageInfo[] mItemsData;

        public DotCabsTarrifAdapter(IQDotCabsPackageInfoProvider.PackageInfo[] itemsData) {
            super();
            mSelectionIndex = -1;
            this.mItemsData = itemsData;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // The row is inflated without a parent view group.
            View itemLayoutView = ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_taxi_dotcabs_select_package_item, null);

            // create a new view
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Binding the row at mSelectionIndex writes its tariff id into the shared booking
            // data, which keeps the data in step with the highlighted row.
            ServiceDotCabsFragment.CreateBookingData data = mParentFragment.getCreateBookingData();

            IQDotCabsPackageInfoProvider.PackageInfo packageInfo = mItemsData[position];
            // The click listener and tag go on the inner tariff layout, and onClick reads the
            // holder back from that tag.
            setProperties(viewHolder.mLayout, viewHolder);

            // Currency.getSymbol gives the symbol for the default locale; for an amount of "250"
            // the text becomes that symbol, a space and "250", or just "250" if the symbol is
            // empty.
            String currencysymbol = getCurrencySymbol("INR");
            String amount;
            if (currencysymbol.isEmpty())
                amount = packageInfo.mAmount;
            else
                amount = currencysymbol + " " + packageInfo.mAmount;

            viewHolder.mTariffNameCtl.setText(packageInfo.mName);
            viewHolder.mAmountCtl.setText(amount);
            // The discount string is shown with a percent sign, so "15" displays as "15%".
            viewHolder.mDiscountCtl.setText(packageInfo.mDiscount.concat("%"));

            // A discount that parses to 0 hides both the value and its label with INVISIBLE, which
            // keeps their space in the row; a non-numeric discount throws NumberFormatException.
            boolean discountVisible = Integer.parseInt(packageInfo.mDiscount) != 0;
            viewHolder.mDiscountCtl.setVisibility((discountVisible) ? View.VISIBLE : View.INVISIBLE);
            viewHolder.mLabelDiscountCtl.setVisibility((discountVisible) ? View.VISIBLE : View.INVISIBLE);

            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(),
                    viewHolder.mImageCtl,
                    R.attr.colorThemeStart);

            // The selected holder is remembered so a later click can clear its highlight.
            if (position == mSelectionIndex) {
                mSelectionViewHolder = viewHolder;
                data.mTarrifId = packageInfo.mTarrifId;
                viewHolder.setSelection(true);
            } else {
                viewHolder.setSelection(false);
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();

                // The old highlight is cleared before the new one is set, so at most one row
                // remembered here is highlighted.
                if (mSelectionViewHolder != null) {
                    mSelectionViewHolder.setSelection(false);
                }

                viewHolder.setSelection(true);
                mSelectionViewHolder = viewHolder;

                // The clicked position comes from the item layout's child position in the recycler
                // view and indexes mItemsData to get the tariff id.
                mSelectionIndex = mRecyclerView.getChildPosition(viewHolder.mItemLayout);
                ServiceDotCabsFragment.CreateBookingData data = mParentFragment.getCreateBookingData();
                data.mTarrifId = mItemsData[mSelectionIndex].mTarrifId;
                // isNextAvailable always returns true, so every click on a tagged row advances the
                // parent to the next page.
                if (isNextAvailable()) {
                    mParentFragment.showNextItem();
                }
            }
        }

        // Return the size of the items array
        @Override
        public int getItemCount() {
            return mItemsData.length;
        }

        private void setProperties(View viewCtl, ViewHolder viewHolder) {
            viewCtl.setOnClickListener(this);
            viewCtl.setTag(viewHolder);
        }

        /**
         * Currency.getInstance throws IllegalArgumentException for a code it does not know.
         */
        private String getCurrencySymbol(String currencyCode) {
            String symbol = "";
            Currency currency = Currency.getInstance(currencyCode);
            if (currency != null) {
                symbol = currency.getSymbol();
            }
            return symbol;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTariffNameCtl;
        public TextView mAmountCtl;
        public TextView mDiscountCtl;
        public TextView mLabelDiscountCtl;
        public View mLayout;
        public View mItemLayout;
        public ImageView mImageCtl;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mItemLayout = itemLayoutView.findViewById(R.id.cardview_item_id);
            mLayout = itemLayoutView.findViewById(R.id.service_taxi_dotcabs_tarrifdata_layout_id);
            mTariffNameCtl = (TextView) itemLayoutView.findViewById(R.id.tarrifname);
            mAmountCtl = (TextView) itemLayoutView.findViewById(R.id.amount);
            mDiscountCtl = (TextView) itemLayoutView.findViewById(R.id.discount);
            mLabelDiscountCtl = (TextView) itemLayoutView.findViewById(R.id.discounttext);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.item_icon);
        }

        /**
         * Selected rows use the colour named by the theme attribute colorSelectionBackground, and
         * unselected rows use the light system background.
         */
        public void setSelection(boolean isSelected) {
            int bgColor;
            if (isSelected) {
                bgColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorSelectionBackground));
            } else {
                bgColor = getResources().getColor(android.R.color.background_light);
            }

            mLayout.setBackgroundColor(bgColor);
        }
    }

    /**
     * Orders packages by integer amount, ascending: comparing "300" with "150" returns 1, so "150"
     * sorts first; equal amounts return 0 and a non-numeric amount throws NumberFormatException.
     */
    private class MyComparator implements Comparator<IQDotCabsPackageInfoProvider.PackageInfo> {
        @Override
        public int compare(IQDotCabsPackageInfoProvider.PackageInfo dest, IQDotCabsPackageInfoProvider.PackageInfo source) {
            return (Integer.parseInt(dest.mAmount) > Integer.parseInt(source.mAmount)) ? 1 : ((Integer.parseInt(dest.mAmount) < Integer.parseInt(source.mAmount)) ? -1 : 0);
        }
    }
}
