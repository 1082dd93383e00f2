/*
 * Lists candidate places in a selection dialog and applies the user's pick. PlaceUpdateThread
 * fills the list through updateCityList, which drops group entity types. onBindViewHolder shows
 * each place's title with its city and country. A tap on a row highlights it, hides the keyboard,
 * closes the dialog after a short delay, stops the update thread, saves the choice, stores it in
 * the shared RestaurantSelectorData and runs the callback given to the constructor.
 */
package quarivik.jeeoplus.services.restaurant.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.RestaurantSelectorData;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class PlaceDataAdapter
    extends RecyclerView.Adapter<PlaceDataAdapter.PlaceViewHolder>
    implements View.OnClickListener
{
    /**
     * This is the text that produced the current list. It stays null until updateCityList is first
     * called, and it is saved along with a chosen place.
     */
    private String mSearchText;
    private Activity mActivity;
    private JeeOPlusAlertDialog mAlertDialog;
    private RecyclerView mRecyclerView;
    /**
     * The caller owns this list, and updateCityList changes it in place rather than assigning a
     * new one.
     */
    private ArrayList<LocationItemData> mDataList;
    private RestaurantSelectorData mRestaurantSelectorData;
    private PlaceUpdateThread mPlaceUpdateThread;
    private Runnable mRunnable;

    public PlaceDataAdapter(Activity activity, JeeOPlusAlertDialog alertDialog, RecyclerView recyclerView, ArrayList<LocationItemData> dataList,
                            RestaurantSelectorData selectorData, PlaceUpdateThread updateThread, Runnable runnable)
    {
        mActivity = activity;
        mAlertDialog = alertDialog;
        mRecyclerView = recyclerView;
        mDataList = dataList;
        mRestaurantSelectorData = selectorData;
        mPlaceUpdateThread = updateThread;
        mRunnable = runnable;
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemLayoutView = inflater.inflate(R.layout.service_restaurant_options_placeinfo, parent, false);

        return(new PlaceViewHolder(itemLayoutView));
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder viewHolder, int position)
    {
        LocationItemData itemData = mDataList.get(position);

        // The row, title and city views all get this adapter as listener and the holder as tag, so
        // a tap on any of them reaches onClick with the same holder.
        setProperties(viewHolder.mParentLayoutCtl, viewHolder);
        setProperties(viewHolder.mTitle, viewHolder);
        setProperties(viewHolder.mCityName, viewHolder);

        viewHolder.mTitle.setText(itemData.getTitle());

        // For example, city Paris and country France show as "Paris, France".
        String placeName = itemData.getCityName() + ", " + itemData.getCountryName();

        viewHolder.mCityName.setText(placeName);
    }

    @Override
    public int getItemCount()
    {
        return(mDataList.size());
    }

    @Override
    public void onClick(View view)
    {
        PlaceViewHolder viewHolder = (PlaceViewHolder)view.getTag();

        // The position is read from the RecyclerView instead of being stored, so it follows list
        // changes; NO_POSITION means the row is no longer bound, and the tap is ignored.
        int position = mRecyclerView.getChildAdapterPosition(viewHolder.mParentLayoutCtl);

        if(position == RecyclerView.NO_POSITION)
        {
            return;
        }

        LocationItemData itemData = mDataList.get(position);

        viewHolder.setSelection();

        EditText editCtl = (EditText)mAlertDialog.findViewById(R.id.service_restaurant_destination_id);
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the dialog goes away, using the destination field's window
        // token.
        imm.hideSoftInputFromWindow(editCtl.getWindowToken(), 0);

        Handler handler = new Handler();
        // Closing the dialog 200 ms later leaves the highlight from setSelection visible for a
        // moment.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mAlertDialog.dismiss();
            }
        }, 200);

        // Asks the search thread to end; it stops once the messages already due ahead of this
        // request have been handled.
        mPlaceUpdateThread.quit();

        RestaurantHelper.saveLastLocation(mSearchText, position, itemData.getLatitude(), itemData.getLongitude());

        mRestaurantSelectorData.setLocation(itemData);

        // The callback runs last, after the selection is stored, so it can read the new location.
        mRunnable.run();
    }

    /**
     * Replaces the list contents but does not notify the RecyclerView; the caller must call
     * notifyDataSetChanged, as PlaceUpdateThread does.
     */
    public void updateCityList(String searchText, ArrayList<LocationItemData> locationList)
    {
        mSearchText = searchText;

        mDataList.clear();

        for(LocationItemData locationItemData : locationList)
        {
            // Entries whose entity type ServiceRestaurant counts as a group are skipped.
            if(!ServiceRestaurant.isEntityTypeGroup(locationItemData.getEntityType()))
            {
                mDataList.add(locationItemData);
            }
        }
    }

    private void setProperties(View viewCtl, PlaceViewHolder viewHolder)
    {
        viewCtl.setOnClickListener(this);
        viewCtl.setTag(viewHolder);
    }

    public class PlaceViewHolder
        extends RecyclerView.ViewHolder
    {
        private View mParentLayoutCtl;
        private TextView mTitle;
        private TextView mCityName;

        public PlaceViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);

            mParentLayoutCtl = itemLayoutView.findViewById(R.id.service_restaurant_place_layout_id);
            mTitle = itemLayoutView.findViewById(R.id.service_restaurant_title_id);
            mCityName = itemLayoutView.findViewById(R.id.service_restaurant_cityname_id);
        }

        /**
         * Paints the row in the theme's selection background color, which is read from the theme
         * on each call.
         */
        public void setSelection()
        {
            int color = mActivity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(mActivity, R.attr.colorSelectionBackground));

            mParentLayoutCtl.setBackgroundColor(color);
        }
    }
}
