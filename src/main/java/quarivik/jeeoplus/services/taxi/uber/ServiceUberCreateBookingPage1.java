/*
 * A map page in a multi-page booking flow where the pickup point is set by dragging a marker or
 * panning the map. setData asks the nested map fragment for its map; onMapReady then registers
 * this class as drag, camera and info-window listener, places marker and camera from the shared
 * ServiceUberData and marks the page ready. Each accepted move stores the new position and zoom in
 * that shared object and starts a reverse address lookup whose answer, delivered to
 * AddressResultReceiver, updates the info window and is forwarded when publishing. In subscriber
 * mode the page only follows positions given to pubsubSetMapLocation.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Class to show map page
 */


public class ServiceUberCreateBookingPage1 extends Fragment implements OnMapReadyCallback,
        OnMarkerDragListener,
        InfoWindowAdapter,
        OnCameraChangeListener,
        ServiceNavigationAction {
    /**
     * Zoom used when an address is already known, and the lowest zoom accepted when the map's
     * current zoom is taken.
     */
    private static final int INITIAL_ZOOM = 13;

    /**
     * Its Handler is created in the constructor, so lookup results arrive on the thread that built
     * the fragment.
     */
    final private AddressResultReceiver mAddressResultReceiver;

    /**
     * Set only by newInstance and nulled by resetData, after which isUIDestroyed makes every
     * callback return early.
     */
    private ServiceUberData mServiceUberData;
    private boolean mIsReady = false;
    /**
     * Set just before this class moves the camera itself while changes are ignored, so the next
     * onCameraChange recognises that move and skips it once.
     */
    private boolean mIgnoreCameraChange;
    /**
     * Passed to setLocation by onCameraChange; onMarkerDragEnd clears it so the next camera change
     * passes false, and that call's finally block sets it back to true.
     */
    private boolean mSetLocationData = true;

    private SupportMapFragment mMapFragment;
    private GoogleMap mGoogleMap;
    private Marker mMarker;
    private View mInfoWindowView;
    private int mPageId;
    /**
     * Null until onMapReady or a published location picks a zoom; while changes are ignored the
     * camera is forced back to it.
     */
    private Integer mZoomLevel;
    /**
     * A published location that arrived before the map was ready; a newer publication replaces an
     * unrun one, so only the latest is applied.
     */
    private Runnable mSubscriberRunnable;

    private MarkerOptions mMarkerOptions;

    public ServiceUberCreateBookingPage1() {
        mAddressResultReceiver = new AddressResultReceiver(new Handler());
        mMarkerOptions = new MarkerOptions();
        mMarkerOptions.draggable(true);
    }

    public static ServiceUberCreateBookingPage1 newInstance(ServiceUberData serviceUberData,
                                                            int pageId) {
        Bundle args = new Bundle();

        ServiceUberCreateBookingPage1 fragment = new ServiceUberCreateBookingPage1();
        fragment.mServiceUberData = serviceUberData;
        fragment.mPageId = pageId;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The shared data and page id live in fields, not the empty arguments bundle, so a
        // restored fragment lacks them; with no view, onViewCreated and setData do not run for it.
        if (savedInstanceState != null) {
            // no view when restored from saved state
            return null;
        }

        final View view = inflater.inflate(R.layout.service_taxi_uber_createbookingpage1,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // If the marker image cannot be loaded the exception is swallowed and the default
            // marker is used.
            mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.service_taxi_uber_location_marker));
        } catch (Exception e) {
            // ignore
        }

        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.service_taxi_uber_pagelayout_id);
        layout.setLayoutParams(mServiceUberData.getFrameLayoutParams());
        setData();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Callback when map is ready
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept even when the page is torn down, so later callbacks can still test for a map.
        mGoogleMap = googleMap;
        if(true == isUIDestroyed()) {
            return;
        }

        // setMapControls clears the map first, so each setData cycle ends with one fresh marker at
        // the position setData put in mMarkerOptions.
        setMapControls(googleMap);
        mMarker = googleMap.addMarker(mMarkerOptions);
        mMarker.showInfoWindow();

        JeeOPlusAddressData data = mServiceUberData.getLocation();
        if(true == mServiceUberData.isInSubscriberMode()) {
            /**
             * this means - subscriber wants to show the location
             * so request if any location data sent by publisher for UI update
             */
            if(mSubscriberRunnable != null) {
                // A pending publication takes over: it places marker and camera and sets mIsReady
                // itself, so the zoom, camera, lookup and ready steps below are skipped.
                getActivity().runOnUiThread(mSubscriberRunnable);
                mSubscriberRunnable = null;
                return;
            }
            // try to get zoom level published earlier.
            mZoomLevel = mServiceUberData.getZoomLevel();

            mMarkerOptions.position(new LatLng(data.mLatitude, data.mLongitude));
            setAddressTextView(data.mAddress);
        } else {
            // With a known address the zoom is 13 unless one was already chosen; without one, the
            // map's current zoom is floored at 13, e.g. a world view at 2.0 gives 13 and 15.7
            // gives 15.
            if(data != null && data.mAddress != null && !data.mAddress.isEmpty()) {
                if(mZoomLevel == null) {
                    mZoomLevel = INITIAL_ZOOM;
                }
            } else if (mZoomLevel == null) {
                mZoomLevel = (int) googleMap.getCameraPosition().zoom;
                if (mZoomLevel < INITIAL_ZOOM) {
                    mZoomLevel = INITIAL_ZOOM;
                }
            }

            mServiceUberData.setZoomLevel(mZoomLevel);
        }
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.fromLatLngZoom(
                        new LatLng(data.mLatitude, data.mLongitude), mZoomLevel)));

        // Option 1 always looks the address up on open, since setMapControls left the not-found
        // text in the info window for that option.
        if (mServiceUberData.getOption() == 1) {
            JeeOPlusLocationManager.getInstance().startIntentService(mAddressResultReceiver,
                    data.mLatitude, data.mLongitude);
        }

        // Ready only after the camera is placed; a publisher then pushes its current state.
        mIsReady = true;
        if(mServiceUberData.isInPublisherMode()) {
            mServiceUberData.getServicePubSub().setCurrentState();
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A non-null view replaces the whole default info window; until setMapControls inflates
        // it, this is null and the default is used.
        return mInfoWindowView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // Hidden while dragging; showInfoWindow brings it back after the lookup for the new spot
        // or the snap-back below.
        marker.hideInfoWindow();
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (true == isUIDestroyed())
            return;

        GoogleMap googleMap = mGoogleMap;
        if (googleMap == null)
            return;

        JeeOPlusAddressData data = mServiceUberData.getLocation();

        // When map edits are refused, the dragged marker is put back at the stored location.
        if(ignoreMapChanges()) {
            mMarkerOptions.position(new LatLng(data.mLatitude, data.mLongitude));
            mMarker = marker;
            mMarker.setPosition(mMarkerOptions.getPosition());
            mMarker.showInfoWindow();
            return;
        }

        mMarker = marker;
        LatLng position = mMarker.getPosition();
        data.mLatitude = position.latitude;
        data.mLongitude = position.longitude;
        // A dragged position is stored with true, and the lookup started below fills in its
        // address.
        mServiceUberData.setLocation(data, true);
        mServiceUberData.setZoomLevel((int) googleMap.getCameraPosition().zoom);
        mSetLocationData = false;

        JeeOPlusLocationManager.getInstance().startIntentService(mAddressResultReceiver,
                position.latitude, position.longitude);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The finally block restores mSetLocationData on every path, including early returns; the
        // lookup after it runs only when the camera moved to a new spot.
        try {
            if (true == isUIDestroyed())
                return;

            GoogleMap googleMap = mGoogleMap;
            if (googleMap == null)
                return;

            JeeOPlusAddressData data = mServiceUberData.getLocation();

            if (ignoreMapChanges()) {
                // This is the echo of the move made below on an earlier call; clearing the flag
                // lets the next real move be handled.
                if (mIgnoreCameraChange) {
                    mIgnoreCameraChange = false;
                    return;
                }

                // With no booking status the camera keeps its panned centre but is forced back to
                // mZoomLevel, e.g. a pinch to 16 with mZoomLevel 13 returns to 13; once a status
                // exists it is pulled back to the stored location.
                double latitude = (mServiceUberData.getBookingStatusData().isEmpty()) ? cameraPosition.target.latitude : data.mLatitude;
                double longitude = (mServiceUberData.getBookingStatusData().isEmpty()) ? cameraPosition.target.longitude : data.mLongitude;
                mIgnoreCameraChange = true;
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                        CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), mZoomLevel)));
                return;
            }

            // A camera centre matching the stored location to 4 digits only refreshes the text, so
            // moving back onto the stored point starts no new lookup.
            if (JeeOPlusHelper.areTruncatedDoublesEqual(cameraPosition.target.latitude, data.mLatitude, 4) &&
                    JeeOPlusHelper.areTruncatedDoublesEqual(cameraPosition.target.longitude, data.mLongitude, 4)) {
                setAddressTextView(data.mAddress);
                return;
            }

            // Panning carries the marker along: it stays at the camera centre, which becomes the
            // stored location.
            mMarker.setPosition(cameraPosition.target);
            data.mLatitude = cameraPosition.target.latitude;
            data.mLongitude = cameraPosition.target.longitude;

            mServiceUberData.setLocation(data, mSetLocationData);
            mServiceUberData.setZoomLevel((int) googleMap.getCameraPosition().zoom);
        } finally {
            mSetLocationData = true;
        }

        JeeOPlusLocationManager.getInstance().startIntentService(mAddressResultReceiver,
                cameraPosition.target.latitude, cameraPosition.target.longitude);
    }

    private boolean ignoreMapChanges() {
        // Edits are refused when torn down, in subscriber mode, under option 1, or under option 0
        // on a page other than 0 and 1; e.g. option 0 on page 1 accepts edits while option 0 on
        // page 2 pins the map.
        return ((true == isUIDestroyed()) ||
                (true == mServiceUberData.isInSubscriberMode()) ||
                ((mServiceUberData.getOption() == 0) &&
                        (mServiceUberData.getCurrentPageId() != 0) &&
                        (mServiceUberData.getCurrentPageId() != 1)) ||
                (mServiceUberData.getOption() == 1));
    }

    @Override
    public void resetData() {
        // Nulling the shared data makes isUIDestroyed true, so later map and lookup callbacks do
        // nothing.
        mMapFragment = null;
        mServiceUberData = null;
    }

    @Override
    public void setData() {
        if(true == isUIDestroyed())
            return;

        // Not ready again until onMapReady or a published location places the map.
        mIsReady = false;

        JeeOPlusAddressData data = mServiceUberData.getLocation();
        // Must be set before the map request, because onMapReady adds the marker from these
        // options.
        mMarkerOptions.position(new LatLng(data.mLatitude, data.mLongitude));

        setControls();
    }

    @Override
    public void updateData() {

    }

    @Override
    public boolean isRefreshAvailable() {
        return false;
    }

    @Override
    public boolean validateData() {
        boolean isValidated = false;
        if(true == isUIDestroyed())
            return isValidated;

        JeeOPlusAddressData data = mServiceUberData.getLocation();
        if(data != null &&
                (data.mRawAddress != null || data.hasLocation())) {
            isValidated = true;
        }

        // With no raw address and no location an alert asks for a correct location, and its OK
        // button only closes it; a torn-down page returns false with no alert.
        if(false == isValidated)
        {
            // Show alert message
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.select_correct_location)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create();
            alertDialog.show();
        }
        return isValidated;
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

    private void setControls() {
        mMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.service_taxi_uber_map_id);
        // onMapReady is called later and sets the map up through setMapControls. This requires
        // the layout to contain the map fragment.
        mMapFragment.getMapAsync(this);
    }

    private void setMapControls(GoogleMap googleMap) {
        if (googleMap != null) {
            // Clearing removes the marker from an earlier setData cycle before onMapReady adds a
            // new one.
            googleMap.clear();
            googleMap.setOnMarkerDragListener(this);
            googleMap.setInfoWindowAdapter(this);
            // Location permission must already be granted, since the map throws a
            // SecurityException without it.
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnCameraChangeListener(this);
            googleMap.getUiSettings().setCompassEnabled(false);
            // Inflated before setAddressTextView, which reads its text field.
            mInfoWindowView = View.inflate(getActivity(), R.layout.location_info_view, null);
            // Option 1 starts with the not-found text until its lookup returns; other options show
            // the booking's stored address, which must be present.
            if (mServiceUberData.getOption() == 1) {
                setAddressTextView(null);
            } else {
                setAddressTextView(mServiceUberData.getCreateBookingData().mAddress.mAddress);
            }
        }
    }

    /**
     * Set location text in info window
     * @param address
     */
    private void setAddressTextView(String address) {
        String text;
        // Null or empty shows the not-found text; an open info window shows the change only after
        // showInfoWindow is called again.
        if (address == null || address.isEmpty()) {
            text = getString(R.string.location_service_address_notfound);
        } else {
            text = address;
        }

        TextView textView = (TextView) mInfoWindowView.findViewById(R.id.location_infoview_id);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Apply a map location published to this subscriber
     */
    public void pubsubSetMapLocation(final double latitude,
                                     final double longitude,
                                     final String addressLine,
                                     final int zoomLevel) {
        if(true == isUIDestroyed())
            return;

        // Wrapped so it can wait for the map: it runs now if the page is ready, otherwise
        // onMapReady runs it after adding the marker it moves.
        mSubscriberRunnable = new Runnable() {
            @Override
            public void run() {
                // The published line is wrapped in an English Address so it can be stored like a
                // lookup result, with false as the flag.
                Address address = new Address(Locale.ENGLISH);
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                address.setAddressLine(0, addressLine);
                JeeOPlusAddressData data = new JeeOPlusAddressData(latitude, longitude, address);
                mServiceUberData.setLocation(data, false);
                mServiceUberData.setZoomLevel(zoomLevel);
                mMarkerOptions.position(new LatLng(latitude, longitude));
                mMarker.setPosition(new LatLng(latitude, longitude));
                mZoomLevel = zoomLevel;

                GoogleMap googleMap = mGoogleMap;
                if(googleMap != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(
                                    new LatLng(latitude, longitude), mZoomLevel)));
                    setAddressTextView(addressLine);
                    mMarker.showInfoWindow();
                }
                // Marks the page ready even when no map is available yet.
                mIsReady = true;
            }
        };

        // we are ready process right now.
        if(true == mIsReady) {
            getActivity().runOnUiThread(mSubscriberRunnable);
            mSubscriberRunnable = null;
        }
    }

    /**
     * check whether widget is destroyed
     * @return
     */
    private boolean isUIDestroyed() {
        return (mServiceUberData == null);
    }

    /**
     * Address receiver class
     */
    private class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives the address lookup result and updates the marker and info window.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if(true == isUIDestroyed())
                return;

            // Only result code 0 is handled; any other code leaves the previous address text.
            if (resultCode == 0) {
                GoogleMap googleMap = mGoogleMap;
                if(googleMap != null) {
                    JeeOPlusAddressData data = resultData.getParcelable(JeeOPlusLocationManager.FetchAddressIntentService.RESULT_KEY_NAME);
                    // The current zoom is kept while the camera recentres on the looked-up point,
                    // and setLocation runs before that move so the shared data already holds the
                    // result.
                    float zoom = googleMap.getCameraPosition().zoom;
                    mServiceUberData.setLocation(data, false);
                    setAddressTextView(data.mAddress);
                    mMarker.setPosition(new LatLng(data.mLatitude, data.mLongitude));
                    mMarker.showInfoWindow();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(
                                    new LatLng(data.mLatitude, data.mLongitude), zoom)));
                    // A publisher forwards the result with the zoom cut to an int, e.g. 14.8
                    // becomes 14.
                    if(mServiceUberData.isInPublisherMode())
                        mServiceUberData.getServicePubSub().setMapData(data.mLatitude, data.mLongitude, data.mAddress, (int)zoom);
                }
            }
        }
    }
}
