/*
 * Shows the choice between creating and managing a booking and forwards the user's pick to the
 * parent fragment. When the view is created, it reads the current option from the parent and
 * highlights the matching row. A tap on a row's container, icon or label records that option,
 * updates the highlight and asks the parent to start it.
 */
package quarivik.jeeoplus.services.taxi.dotcabs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ServiceDotCabsOptions extends Fragment implements ServiceNavigationAction
{
    private ServiceDotCabsFragment mParentFragment;
    private int mDataId;
    private int mPageId;
    /**
     * Replaced by the parent's current option in setData; it decides which row is highlighted.
     */
    private int mEventId = ServiceDotCabsFragment.OPTION_ID_CREATE_BOOKING;

    /**
     * Parent and page id are set directly on fields and the arguments bundle stays empty.
     */
    public static ServiceDotCabsOptions newInstance(ServiceDotCabsFragment parentFragment, int pageId)
    {
        Bundle args = new Bundle();

        ServiceDotCabsOptions fragment = new ServiceDotCabsOptions();

        fragment.mParentFragment = parentFragment;
        fragment.mPageId = pageId;

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning no view on a restore means onViewCreated, and so setData, does not run.
        if (savedInstanceState != null)
        {
            return null;
        }

        return inflater.inflate(R.layout.service_taxi_dotcabs_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Listeners are attached before sizing the container and reading the parent's option.
        setControls();

        RelativeLayout pageContainer = (RelativeLayout) getView().findViewById(R.id.service_taxi_dotcabs_pagelayout_id);

        pageContainer.setLayoutParams(mParentFragment.getFrameLayoutParams());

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
    public void resetData()
    {
        mParentFragment = null;
    }

    public int getData()
    {
        return mDataId;
    }

    @Override
    public int getPageId()
    {
        return mPageId;
    }

    @Override
    public void setData()
    {
        // Needs mParentFragment, so resetData must not have run before the view is created.
        mEventId = mParentFragment.getOption();

        setSelectionColor();
    }

    @Override
    public boolean validateData()
    {
        return false;
    }

    @Override
    public boolean isRefreshAvailable()
    {
        return false;
    }

    @Override
    public void updateData()
    {

    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    @Override
    public boolean isNextAvailable()
    {
        return true;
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
     * Each option has three clickable views, its row, icon and label, all wired to the same
     * handler so any part of the row responds.
     */
    private void setControls()
    {
        View viewCtl = getView().findViewById(R.id.create_booking_layout_id);

        setCreateBookingClickHandler(viewCtl);

        viewCtl = getView().findViewById(R.id.create_booking_image_id);

        setCreateBookingClickHandler(viewCtl);

        viewCtl = getView().findViewById(R.id.create_booking_text_id);

        setCreateBookingClickHandler(viewCtl);

        viewCtl = getView().findViewById(R.id.manage_booking_layout_id);

        setManageBookingClickHandler(viewCtl);

        viewCtl = getView().findViewById(R.id.manage_booking_image_id);

        setManageBookingClickHandler(viewCtl);

        viewCtl = getView().findViewById(R.id.manage_booking_text_id);

        setManageBookingClickHandler(viewCtl);
    }

    private void setCreateBookingClickHandler(View viewCtl)
    {
        viewCtl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCreateBookingClick();
            }
        });
    }

    private void setManageBookingClickHandler(View viewCtl)
    {
        viewCtl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onManageBookingClick();
            }
        });
    }

    /**
     * The highlight is updated before the parent switches options, so the row shows the choice
     * straight away.
     */
    private void onCreateBookingClick()
    {
        mEventId = ServiceDotCabsFragment.OPTION_ID_CREATE_BOOKING;

        setSelectionColor();

        mParentFragment.startOption(mEventId);
    }

    private void onManageBookingClick()
    {
        mEventId = ServiceDotCabsFragment.OPTION_ID_MANAGE_BOOKING;

        setSelectionColor();

        mParentFragment.startOption(mEventId);
    }

    /**
     * The selection colour comes from a theme attribute resolved to a colour resource, and the
     * unselected colour is the platform light background. An option other than the two known ones
     * leaves both backgrounds as they were.
     */
    @SuppressWarnings ("deprecation")
    private void setSelectionColor()
    {
        View selectionCtl1 = getView().findViewById(R.id.create_booking_layout_id);
        View selectionCtl2 = getView().findViewById(R.id.manage_booking_layout_id);

        int selectionColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorSelectionBackground));
        int unSelectedColor = getResources().getColor(android.R.color.background_light);

        if (mEventId == ServiceDotCabsFragment.OPTION_ID_CREATE_BOOKING)
        {
            selectionCtl1.setBackgroundColor(selectionColor);
            selectionCtl2.setBackgroundColor(unSelectedColor);
        }
        else if (mEventId == ServiceDotCabsFragment.OPTION_ID_MANAGE_BOOKING)
        {
            selectionCtl1.setBackgroundColor(unSelectedColor);
            selectionCtl2.setBackgroundColor(selectionColor);
        }
    }
}
