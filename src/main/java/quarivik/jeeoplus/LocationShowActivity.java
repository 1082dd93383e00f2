/*
 * Shows one shared location on a Google map. The address data comes from an intent extra;
 * setControls builds the marker and info window from it, and onMapReady places the marker, centres
 * the camera and asks for the location permission. The activity is also the map's info window
 * adapter and supplies the inflated address view. When the server connection is down, the map is
 * never requested; it is hidden, and an error text with the last known address shows instead. A
 * recreated instance closes itself at once instead of rebuilding.
 */
package quarivik.jeeoplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

@SuppressWarnings("unused")
public class LocationShowActivity extends JeeOPlusPermissionActivity
        implements PermissionLocationState, OnMapReadyCallback
        , GoogleMap.InfoWindowAdapter, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Action code passed to doActionWithPermission and handed back to onPermissionLocationState,
     * which enables the my-location layer only for this value.
     */
    private static final byte ACTION_SET_LOCATION = 1;

    /**
     * Zoom for the first camera placement only; tapping the address label later keeps the user's
     * current zoom.
     */
    private static final int INITIAL_ZOOM = 13;
    private GoogleMap mGoogleMap;
    private MarkerOptions mMarkerOptions;
    private Marker mMarker;
    private JeeOPlusAddressData mAddressData;
    private View mInfoWindowView;

    @Override
    protected void onCreate(Bundle inbundle) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A non-null bundle means the system is recreating the activity: it finishes without
        // reading the intent or setting a layout, and super.onCreate gets null, so no saved state
        // is restored.
        if (inbundle != null) {
            super.onCreate(null);
            finish();
        } else {
            // The theme is set before super.onCreate and setContentView so the layout is inflated
            // with it.
            setTheme(JeeOPlusPreferences.getDefaultTheme());
            super.onCreate(inbundle);
            setContentView(R.layout.activity_location_show);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            final Intent intent = getIntent();
            // setControls dereferences mAddressData without a null check, so the launching intent
            // must carry this extra.
            mAddressData = (JeeOPlusAddressData) intent.getParcelableExtra(JeeOPlusConstants.INTENT_ADDRESS_DATA);
            setControls();

            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    @Override
    public void onPause() {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    //Permission Request Callback.

    @Override
    public void onPermissionLocationState(byte userAction) {
        // Reached after the permission request made in onMapReady. Enabling the my-location layer
        // throws SecurityException without the permission; that is caught and ignored, and nothing
        // happens while mGoogleMap is null.
        try {
            if (mGoogleMap != null) {
                if (userAction == LocationShowActivity.ACTION_SET_LOCATION) {
                    mGoogleMap.setMyLocationEnabled(true);
                }
            }
        } catch (SecurityException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Runs only after getMapAsync in setControls, so mMarkerOptions is already built. The info
     * window opens at once, so the address shows without a tap. The permission request comes last,
     * once map and marker are in place; any exception leaves the map as it stands.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        try {
            mGoogleMap = googleMap;
            mGoogleMap.setInfoWindowAdapter(this);
            mGoogleMap.setOnMyLocationButtonClickListener(this);
            mGoogleMap.getUiSettings().setCompassEnabled(false);

            mMarker = mGoogleMap.addMarker(mMarkerOptions);
            mMarker.showInfoWindow();

            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(
                    new LatLng(mAddressData.mLatitude, mAddressData.mLongitude)
                    , LocationShowActivity.INITIAL_ZOOM)));

            // 1003: fine location permission request code
            super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION
                    , LocationShowActivity.ACTION_SET_LOCATION);

        } catch (Exception e) {
        }
    }

    /**
     * Because this returns the inflated view, the map uses it as the whole window; getInfoContents
     * is only asked when this returns null.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return mInfoWindowView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Returning false lets the map run its default move to the user's location; the settings
     * dialog is offered only when location services are off.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        if (!JeeOPlusLocationManager.isLocationEnabled()) {
            JeeOPlusHelper.showLocationSettingsAlertDialog(this);
        }

        return false;
    }

    /**
     * Must run before the map callback, since onMapReady adds mMarkerOptions. If setting the
     * violet icon throws, the marker keeps the default icon.
     */
    private void setControls() {
        mMarkerOptions = new MarkerOptions();
        mMarkerOptions.position(new LatLng(mAddressData.mLatitude, mAddressData.mLongitude));
        mMarkerOptions.title(mAddressData.mAddress);
        mMarkerOptions.draggable(false);
        try {
            mMarkerOptions
                    .icon(BitmapDescriptorFactory.defaultMarker(
                            BitmapDescriptorFactory.HUE_VIOLET));
        } catch (Exception e) {
        }

        mInfoWindowView = View.inflate(this, R.layout.location_info_view, null);

        MapFragment mapFragment = (MapFragment)
                getFragmentManager().findFragmentById(R.id.chat_tool_location_map_id);

        // Online path: the address appears both in the info window and in a label. Tapping the
        // label reopens the info window and recentres on the location at the map's current zoom.
        if (JeeOPlusConnection.isServerConnected()) {

            TextView textCtl = (TextView) mInfoWindowView.findViewById(R.id.location_infoview_id);
            if (mAddressData.mAddress != null) {
                textCtl.setText(mAddressData.mAddress);

                textCtl = (TextView) findViewById(R.id.chat_tool_location_id);
                textCtl.setText(mAddressData.mAddress);
                textCtl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (mGoogleMap != null && mMarker != null) {
                                mMarker.showInfoWindow();

                                mGoogleMap.moveCamera(CameraUpdateFactory
                                        .newCameraPosition(CameraPosition.fromLatLngZoom(
                                                new LatLng(mAddressData.mLatitude
                                                        , mAddressData.mLongitude)
                                                , mGoogleMap.getCameraPosition().zoom)));
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                // With no address, the info window text and the label are both hidden, but the map
                // and marker still show.
                textCtl.setVisibility(View.GONE);

                textCtl = (TextView) findViewById(R.id.chat_tool_location_id);
                textCtl.setVisibility(View.GONE);
            }

            // The map is requested only here; offline, onMapReady never runs and mGoogleMap stays
            // null.
            mapFragment.getMapAsync(this);
        } else {
            // Offline path: hide the map view if it exists yet, hide the label and show the error
            // text. The text is the no-network line and its submessage; when the address is
            // non-empty, a blank line, the last-location label and the address follow.
            if (mapFragment.getView() != null) {
                mapFragment.getView().setVisibility(View.GONE);
            }

            TextView textCtl = (TextView) findViewById(R.id.chat_tool_location_id);
            textCtl.setVisibility(View.GONE);

            textCtl = (TextView) findViewById(R.id.chat_tool_location_error_id);
            textCtl.setVisibility(View.VISIBLE);

            String message = getString(R.string.error_no_network_connection)
                    + "\n" + getString(
                    R.string.error_no_network_connection_submessage);
            if (mAddressData.mAddress != null && !mAddressData.mAddress.isEmpty()) {
                message += "\n" + "\n" + getString(R.string.label_last_location)
                        + "\n" + mAddressData.mAddress;
            }

            textCtl.setText(message);
        }
    }
}
