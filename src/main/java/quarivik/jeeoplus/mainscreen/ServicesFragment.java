/*
 * Shows the services tab as a grid of service tiles and starts the matching screen when a tile is
 * tapped. addServiceInfo rebuilds mDataList from preferences, service availability checks, the API
 * level and the user's region field. DataAdapter binds tiles from that same list, so the list must
 * be rebuilt before the adapter is notified. setControls wires the views once the fragment has a
 * view, and updateServiceInfo and updateServiceFragment refresh it later. Taps are routed by
 * service id to start methods that launch through the MainScreenActivity instance, except the taxi
 * tile, which first goes through the activity's location permission flow and comes back via
 * onPermissionLocationState.
 */
package quarivik.jeeoplus.mainscreen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.contacts.AddFriendsActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.pubsubstory.PubSubStoryListActivity;
import quarivik.jeeoplus.rewards.RewardsActivity;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBooking;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBookingActivity;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurantActivity;
import quarivik.jeeoplus.services.shopping.ServiceShopping;
import quarivik.jeeoplus.services.shopping.ServiceShoppingActivity;
import quarivik.jeeoplus.services.taxi.olacabs.OlaCabsActivity;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusJniUtils;

public class ServicesFragment extends Fragment implements PermissionLocationState
{
    /**
     * Stays -1 unless onCreate finds a tab number in the arguments.
     */
    private int mTabNumber = -1;
    /**
     * Written by addServiceInfo and read by the adapter and the click handler; list indexes are
     * adapter positions.
     */
    private ArrayList<ServiceInfo> mDataList = new ArrayList<ServiceInfo>();
    private CardView mDataCardViewCtl;
    private RecyclerView mDataListCtl;
    private TextView mStatusCtl;
    /**
     * Pixel width of one tile: the saved activity width divided by the column count, for example
     * 1080 / 3 = 360. Integer division drops any remainder.
     */
    private int mItemSize;
    private int mNumColumns;

    private static final String ARG_TAB_NUMBER = "tab_number";

    /**
     * The tab number goes into the arguments Bundle, which the framework restores when it
     * recreates the fragment.
     */
    public static ServicesFragment newInstance(int tabNumber)
    {
        ServicesFragment fragment = new ServicesFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TAB_NUMBER, tabNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mTabNumber = getArguments().getInt(ARG_TAB_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning null leaves the fragment without a view, so onViewCreated and setControls do
        // not run and the control fields stay null.
        if (savedInstanceState != null)
        {
            return null;
        }

        return inflater.inflate(R.layout.fragment_services, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        setControls(view);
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
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPermissionLocationState(byte actionId)
    {
        switch (actionId)
        {
            // taxi booking
            case PermissionHelper.ACTION_LOCATION:
            {
                startServiceForTaxiBooking();
            }
            break;
        }
    }

    /**
     * Rebuilds the tile list and then refreshes visibility; the adapter is notified only when a
     * view exists and the list is not empty.
     */
    public void updateServiceInfo()
    {
        addServiceInfo();
        setControlVisibility();
    }

    /**
     * Flags the first tile with a matching id; onBindViewHolder consumes the flag on the next bind
     * and stops that tile's new-item animation. setControls must have run first, because
     * mDataListCtl is dereferenced here.
     */
    public void updateServiceFragment(short serviceId)
    {
        if (mDataListCtl.getAdapter() != null)
        {
            for (ServiceInfo serviceInfo : mDataList)
            {
                if (serviceInfo.mId == serviceId)
                {
                    serviceInfo.mStopAnimation = true;
                    break;
                }
            }

            mDataListCtl.getAdapter().notifyDataSetChanged();
        }
    }

    private void setControls(View view)
    {
        // The column count comes from resources, so it can differ by device configuration.
        mNumColumns = getResources().getInteger(R.integer.services_list_numcolumns);
        mItemSize = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) / mNumColumns;

        mDataCardViewCtl = (CardView) view.findViewById(R.id.cardpreview_panel_id);
        mDataListCtl = (RecyclerView) view.findViewById(R.id.service_recyclerview_id);
        mStatusCtl = (TextView) view.findViewById(R.id.status_id);

        // The list is filled before the adapter is attached, so the first layout already has all
        // the tiles.
        addServiceInfo();
        // A vertical grid with mNumColumns tiles per row, matching the mItemSize width computation
        // above.
        mDataListCtl.setLayoutManager(new GridLayoutManager(getActivity(), mNumColumns, GridLayoutManager.VERTICAL, false));
        mDataListCtl.setAdapter(new DataAdapter());

        setControlVisibility();
    }

    private void setControlVisibility()
    {
        if (getView() != null)
        {
            // An empty list shows the status text in place of the card.
            if (mDataList.isEmpty())
            {
                mDataCardViewCtl.setVisibility(View.GONE);
                mStatusCtl.setVisibility(View.VISIBLE);
            }
            else
            {
                mDataCardViewCtl.setVisibility(View.VISIBLE);
                mStatusCtl.setVisibility(View.GONE);
                mDataListCtl.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void addServiceInfo()
    {
        // Cleared first so that repeated calls do not duplicate tiles; the order of the adds below
        // sets the tile order.
        mDataList.clear();
        // A region value of 1 enables both the story tile and the region check further down.
        int region = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);

        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.mId = JeeOPlusConstants.SERVICE_ID_ADD_FRIENDS;

        serviceInfo.mServiceImage = JeeOPlusBackCompat.getVectorDrawable(getResources(), R.drawable.add_contact_24);
        serviceInfo.mTitle = getString(R.string.title_add_friends);
        mDataList.add(serviceInfo);

        if (region == 1)
        {
            serviceInfo = new ServiceInfo();
            serviceInfo.mId = JeeOPlusConstants.SERVICE_ID_STORY;
            serviceInfo.mServiceImage = JeeOPlusBackCompat.getVectorDrawable(getResources(), R.drawable.service_story_white_36);
            serviceInfo.mTitle = getString(R.string.service_story_title);
            mDataList.add(serviceInfo);
        }

        // The shopping, restaurant and hotel tiles appear only when their service classes report
        // themselves as available.
        if (ServiceShopping.isAvailable())
        {
            serviceInfo = new ServiceInfo();
            serviceInfo.mId = JeeOPlusConstants.SERVICE_ID_SHOPPING;
            serviceInfo.mServiceImage = JeeOPlusBackCompat.getVectorDrawable(getResources(), R.drawable.shopping_white_36);
            serviceInfo.mTitle = getString(R.string.service_infibeam_com_title);
            mDataList.add(serviceInfo);
        }

        if (ServiceRestaurant.isAvailable())
        {
            serviceInfo = new ServiceInfo();
            serviceInfo.mId = JeeOPlusConstants.SERVICE_ID_RESTAURANT;
            serviceInfo.mServiceImage = getResources().getDrawable(R.drawable.service_zomato_com_logo);
            serviceInfo.mTitle = getString(R.string.service_zomato_title);
            mDataList.add(serviceInfo);
        }

        if (ServiceHotelBooking.isAvailable())
        {
            serviceInfo = new ServiceInfo();
            serviceInfo.mId = JeeOPlusConstants.SERVICE_ID_HOTELBOOKING;
            serviceInfo.mServiceImage = JeeOPlusBackCompat.getVectorDrawable(getResources(), R.drawable.hotelbooking_white_36);
            serviceInfo.mTitle = getString(R.string.service_booking_com_title);
            mDataList.add(serviceInfo);
        }

        // The taxi tile is offered only on API level 19 (KITKAT) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            serviceInfo = new ServiceInfo();
            serviceInfo.mId = JeeOPlusConstants.SERVICE_ID_TAXIBOOKING;
            serviceInfo.mServiceImage = getResources().getDrawable(R.drawable.olacab_logo);
            serviceInfo.mTitle = getString(R.string.service_olacabs_title);
            mDataList.add(serviceInfo);
        }

        // Any exception while reading the user's region field is swallowed, so only the
        // connect-points tile is left out and the rest of the list still builds.
        try
        {
            if(region == 1)
            {
                String myCountryCode = CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.REGION).mValue;

                // A null region value makes equals throw here, and the catch below absorbs it.
                if (myCountryCode.equals("91"))
                {
                    serviceInfo = new ServiceInfo();
                    serviceInfo.mId = JeeOPlusConstants.SERVICE_ID_CONNECT_POINTS;
                    serviceInfo.mServiceImage = JeeOPlusBackCompat.getVectorDrawable(getResources(), R.drawable.connect_points_white_36);
                    serviceInfo.mTitle = getString(R.string.connect_points);
                    mDataList.add(serviceInfo);
                }
            }
        }
        catch (Exception e)
        {}

        // The team tile is always added, and always last.
        serviceInfo = new ServiceInfo();
        serviceInfo.mId = JeeOPlusConstants.SERVICE_ID_CONNECTAPP;
        serviceInfo.mServiceImage = getResources().getDrawable(R.drawable.jeeoplus);
        serviceInfo.mTitle = getString(R.string.jeeoplus_team_displayname);
        mDataList.add(serviceInfo);
    }

    private void startServiceForShopping()
    {
        // Each launcher logs a fixed metrics code before it starts its screen.
        CoreHelper.logMetrics(63, 0);

        // The intent is built on and started by the main activity, so the result goes to that
        // activity and not to this fragment.
        Intent intent = new Intent(MainScreenActivity.getInstance(), ServiceShoppingActivity.class);
        MainScreenActivity.getInstance().startActivityForResult(intent, JeeOPlusConstants.RESULT_SHOPPING_ACTIVITY);
    }

    private void startServiceForHotelBooking()
    {
        CoreHelper.logMetrics(43, 0);

        Intent intent = new Intent(MainScreenActivity.getInstance(), ServiceHotelBookingActivity.class);
        MainScreenActivity.getInstance().startActivityForResult(intent, JeeOPlusConstants.RESULT_HOTELBOOKING_ACTIVITY);
    }

    /**
     * Reached through onPermissionLocationState. The taxi screen is started only with a server
     * connection and a non-null location; otherwise a snackbar or the location settings dialog is
     * shown.
     */
    private void startServiceForTaxiBooking()
    {
        CoreHelper.logMetrics(83, 0);

        if (JeeOPlusConnection.isServerConnected())
        {
            Intent intent = new Intent(MainScreenActivity.getInstance(), OlaCabsActivity.class);

            JeeOPlusAddressData jeeOPlusAddressData = getLocation();
            if (jeeOPlusAddressData != null)
            {
                // When location is on but no address is known, getLocation returns a new empty
                // JeeOPlusAddressData, so its default coordinates are passed.
                intent.putExtra(JeeOPlusConstants.PARAM_LATITUDE, jeeOPlusAddressData.mLatitude);
                intent.putExtra(JeeOPlusConstants.PARAM_LONGITUDE, jeeOPlusAddressData.mLongitude);
                MainScreenActivity.getInstance().startActivityForResult(intent, JeeOPlusConstants.RESULT_OLA_ACTIVITY);
            }
            else
            {
                JeeOPlusHelper.showLocationSettingsAlertDialog(MainScreenActivity.getInstance());
            }
        }
        else
        {
            JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.service_display_controls_layout_id, R.string.error_no_network_connection);
        }
    }

    private void startServiceForRestaurant()
    {
        CoreHelper.logMetrics(23, 0);

        Intent intent = new Intent(MainScreenActivity.getInstance(), ServiceRestaurantActivity.class);
        MainScreenActivity.getInstance().startActivityForResult(intent, JeeOPlusConstants.RESULT_RESTAURANT_ACTIVITY);
    }

    private void startStoryListActivity()
    {
        if (JeeOPlusConnection.isServerConnected())
        {
            Intent intent = new Intent(MainScreenActivity.getInstance(), PubSubStoryListActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_SERVICE_ID, JeeOPlusConstants.SERVICE_ID_STORY);
            MainScreenActivity.getInstance().startActivityForResult(intent, JeeOPlusConstants.RESULT_STORY_ACTIVITY);
        }
        else
        {
            JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.service_display_controls_layout_id,
                    R.string.error_no_network_connection);
        }
    }

    private void startRewardsActivity()
    {
        // On a rooted device only a snackbar is shown and the rewards screen is not opened.
        if (JeeOPlusJniUtils.checkIsDeviceRooted())
        {
            JeeOPlusHelper.showSnackbar(MainScreenActivity.getInstance(), R.id.service_display_controls_layout_id, "Rooted device not supported");
        }
        else
        {
            Intent activityIntent = new Intent(MainScreenActivity.getInstance(), RewardsActivity.class);
            activityIntent.putExtra(JeeOPlusConstants.INTENT_SERVICE_ID, JeeOPlusConstants.SERVICE_ID_CONNECT_POINTS);

            // Started without a request code, so no result comes back from the rewards screen.
            MainScreenActivity.getInstance().startActivity(activityIntent);
        }
    }

    private void startAddFriendsActivity()
    {
        Intent intent = new Intent(MainScreenActivity.getInstance(), AddFriendsActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_SERVICE_ID, JeeOPlusConstants.SERVICE_ID_ADD_FRIENDS);
        MainScreenActivity.getInstance().startActivityForResult(intent, JeeOPlusConstants.RESULT_ADDFRIENDS_ACTIVITY);
    }

    private void startChatActivityForConnectApp()
    {
        Intent intent = new Intent(MainScreenActivity.getInstance(), ChatActivity.class);
        // The chat partner's address is a fixed local part joined to the DOMAIN constant.
        String jid = "team.account@" + quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN;
        intent.putExtra(JeeOPlusConstants.PARAM_TO, jid);
        intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, getString(R.string.jeeoplus_team_displayname));
        // This launch goes through the fragment itself and not through MainScreenActivity.
        startActivity(intent);
    }

    /**
     * Returns null only when location is disabled; otherwise it returns the last known address or
     * a new empty object, so callers treat null as location off.
     */
    private JeeOPlusAddressData getLocation()
    {
        JeeOPlusAddressData jeeOPlusAddressData = null;

        if (JeeOPlusLocationManager.isLocationEnabled())
        {
            JeeOPlusLocationManager jeeOPlusLocationManager = JeeOPlusLocationManager.getInstance();

            jeeOPlusAddressData = jeeOPlusLocationManager.getLastAddressData();
            if (jeeOPlusAddressData == null)
            {
                jeeOPlusAddressData = new JeeOPlusAddressData();
            }
        }

        return jeeOPlusAddressData;
    }

    /**
     * One tile in the grid; updateServiceFragment sets mStopAnimation and onBindViewHolder clears
     * it again.
     */
    private class ServiceInfo
    {
        public short mId;
        public Drawable mServiceImage;
        public String mTitle;
        public boolean mStopAnimation;
    }

    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener
    {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemLayoutView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.fragment_services_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            ServiceInfo serviceInfo = mDataList.get(position);

            // Fixes each tile's width to mItemSize so that the columns fill the width of the grid.
            viewHolder.mParentLayoutCtl.setLayoutParams(new ViewGroup.LayoutParams(mItemSize, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Only the root layout listens for clicks, while the image and title are made
            // non-clickable. All three are tagged with the holder so that onClick can find the
            // adapter position.
            setProperties(viewHolder.mParentLayoutCtl, viewHolder, true);
            setProperties(viewHolder.mServiceImageCtl, viewHolder, false);
            setProperties(viewHolder.mTitleCtl, viewHolder, false);

            viewHolder.mServiceImageCtl.setImageDrawable(serviceInfo.mServiceImage);

            // Tile icon padding: 0 for the team and taxi tiles, 8dp for the restaurant tile and
            // 12dp for all others.
            final int padding;
            if (serviceInfo.mId == JeeOPlusConstants.SERVICE_ID_CONNECTAPP)
            {
                padding = 0;
            }
            else if (serviceInfo.mId == JeeOPlusConstants.SERVICE_ID_RESTAURANT)
            {
                padding = getResources().getDimensionPixelSize(R.dimen.dp_8);
            }
            else if (serviceInfo.mId == JeeOPlusConstants.SERVICE_ID_TAXIBOOKING)
            {
                padding = 0;
            }
            else
            {
                padding = getResources().getDimensionPixelSize(R.dimen.dp_12);
            }

            viewHolder.mServiceImageCtl.setPadding(padding, padding, padding, padding);

            if (serviceInfo.mId == JeeOPlusConstants.SERVICE_ID_CONNECTAPP)
            {
                viewHolder.mServiceImageCtl.setBackgroundResource(R.drawable.jeeoplus_background);
            }
            else if (serviceInfo.mId == JeeOPlusConstants.SERVICE_ID_TAXIBOOKING)
            {
                int color = getResources().getColor(R.color.color_softwhite2);
                CoreHelper.setImagesBackgroundColorAndOvalShape(viewHolder.mServiceImageCtl, color, color);
            }
            else if (serviceInfo.mId == JeeOPlusConstants.SERVICE_ID_RESTAURANT)
            {
                int color = getResources().getColor(R.color.zomato_background_color);
                CoreHelper.setImagesBackgroundColorAndOvalShape(viewHolder.mServiceImageCtl, color, color);
            }
            else
            {
                // All other tiles get a per-service color from JeeOPlusHelper, set as an oval
                // background.
                int color = JeeOPlusHelper.getServiceIconBackgroundColor(getResources(), serviceInfo.mId);
                CoreHelper.setImagesBackgroundColorAndOvalShape(viewHolder.mServiceImageCtl, color, color);
            }


            viewHolder.mTitleCtl.setText(serviceInfo.mTitle);
            // The new-item badge is always hidden; only the story tile animates, and it does so on
            // its parent layout.
            viewHolder.mNewItemLayoutCtl.setVisibility(View.GONE);

            if(serviceInfo.mId == JeeOPlusConstants.SERVICE_ID_STORY)
            {
                if (serviceInfo.mStopAnimation)
                {
                    // The flag is reset so the stop applies to this bind only; later binds call
                    // startNewItemAnimation again with the same preference key.
                    serviceInfo.mStopAnimation = false;

                    JeeOPlusHelper.stopNewItemAnimation(viewHolder.mParentLayoutCtl, JeeOPlusPreferences.NEWITEM_ANIMATION_STORY);
                    // The main activity is told as well, so it can stop its own new-item
                    // animation.
                    MainScreenActivity.getInstance().stopNewItemAnimation();
                }
                else
                {
                    JeeOPlusHelper.startNewItemAnimation(viewHolder.mParentLayoutCtl, JeeOPlusPreferences.NEWITEM_ANIMATION_STORY);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return mDataList.size();
        }

        @Override
        public void onClick(View view)
        {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            int position = viewHolder.getAdapterPosition();
            // NO_POSITION means the holder is no longer bound to a current item, so the tap is
            // ignored.
            if (position == RecyclerView.NO_POSITION)
            {
                return;
            }
            ServiceInfo serviceInfo = mDataList.get(position);

            switch (serviceInfo.mId)
            {
                case JeeOPlusConstants.SERVICE_ID_ADD_FRIENDS:
                {
                    startAddFriendsActivity();
                }
                break;

                case JeeOPlusConstants.SERVICE_ID_RESTAURANT:
                {
                    startServiceForRestaurant();
                }
                break;

                case JeeOPlusConstants.SERVICE_ID_TAXIBOOKING:
                {
                    // The taxi screen is not started here; the activity requests the location
                    // permission and continues through onPermissionLocationState.
                    MainScreenActivity.getInstance().doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION, PermissionHelper.ACTION_LOCATION);
                }
                break;

                case JeeOPlusConstants.SERVICE_ID_SHOPPING:
                {
                    startServiceForShopping();
                }
                break;

                case JeeOPlusConstants.SERVICE_ID_HOTELBOOKING:
                {
                    startServiceForHotelBooking();
                }
                break;

                case JeeOPlusConstants.SERVICE_ID_CONNECT_POINTS:
                {
                    startRewardsActivity();
                }
                break;

                case JeeOPlusConstants.SERVICE_ID_CONNECTAPP:
                {
                    startChatActivityForConnectApp();
                }
                break;

                case JeeOPlusConstants.SERVICE_ID_STORY:
                {
                    startStoryListActivity();
                }
                break;
            }
        }

        /**
         * Sets a click listener when enableListener is true and makes the view non-clickable
         * otherwise; in both cases the view is tagged with the holder.
         */
        private void setProperties(View viewCtl, ViewHolder viewHolder, boolean enableListener)
        {
            if (enableListener)
            {
                viewCtl.setOnClickListener(this);
            }
            else
            {
                viewCtl.setClickable(false);
            }

            viewCtl.setTag(viewHolder);
        }

        private void resetProperties(View viewCtl)
        {
            viewCtl.setOnClickListener(null);
            viewCtl.setTag(null);
        }
    }

    /**
     * Looks up the tile's child views once, so binding does not repeat findViewById calls.
     */
    private class ViewHolder extends RecyclerView.ViewHolder
    {
        private View mParentLayoutCtl;
        private ImageView mServiceImageCtl;
        private TextView mTitleCtl;
        private View mNewItemLayoutCtl;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);
            mParentLayoutCtl = itemLayoutView.findViewById(R.id.parent_layout_id);
            mServiceImageCtl = (ImageView) itemLayoutView.findViewById(R.id.categoryimage_id);
            mTitleCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
            mNewItemLayoutCtl = itemLayoutView.findViewById(R.id.newitem_anim_layout_id);
        }
    }
}
