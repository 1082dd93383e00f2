/*
 * Lets the user pick a place on a map and returns it as the activity result, with a cropped map
 * snapshot saved to a temp file. onCreate reads the starting address from the intent. setControls
 * then either requests the map asynchronously or, when the server is not connected, hides the map
 * and shows an error text. onMapReady adds a draggable marker and starts reverse geocoding, and
 * each drag end or camera move starts a new request. AddressResultReceiver applies each result to
 * the info window and the marker. Tapping send leads to returnResult, which snapshots the map;
 * onSnapshotReady crops around the marker, and returnResult(String) packs the address and file
 * path into the result and finishes.
 */
package quarivik.jeeoplus.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class LocationSendActivity extends JeeOPlusPermissionActivity implements PermissionLocationState,
        OnMapReadyCallback, GoogleMap.OnMarkerDragListener, GoogleMap.SnapshotReadyCallback,
        GoogleMap.InfoWindowAdapter, GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener {
    /**
     * Both the online snapshot path and the offline placeholder path write to this one name in the
     * external temp directory, so each send overwrites the previous file.
     */
    public static final String LOCATION_SNAPSHOT_FILENAME = "location.jpg";

    /**
     * Used only when the incoming address is non-empty; otherwise onMapReady keeps the map's
     * current zoom.
     */
    private static final int INITIAL_ZOOM = 13;

    /**
     * Action codes handed to doActionWithPermission and dispatched again in
     * onPermissionLocationState.
     */
    private static final byte ACTION_SET_LOCATION = 1;
    private static final byte ACTION_RETURN_RESULT = 2;

    /**
     * Built in setControls before the map exists and consumed once in onMapReady.
     */
    private MarkerOptions mMarkerOptions;
    /**
     * Inflated once and returned by getInfoWindow; AddressResultReceiver rewrites its text view
     * with each geocoding result.
     */
    private View mInfoWindowView;
    /**
     * Starts as the intent extra; onSnapshotReady overwrites its coordinates and address from the
     * marker, and returnResult(String) may replace it entirely.
     */
    private JeeOPlusAddressData mAddressData;
    /**
     * Null until onMapReady, so camera changes and snapshots before then do nothing or return a
     * null file.
     */
    private Marker mMarker;
    private GoogleMap mGoogleMap;
    private AddressResultReceiver mAddressResultReceiver;
    /**
     * One-shot flag set by onMapReady and onMarkerDragEnd; the next geocoding result that arrives
     * clears it and recenters the camera, whichever request produced that result.
     */
    private boolean mUpdateCameraPositionOnMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A recreated instance finishes at once instead of rebuilding the map; super.onCreate is
        // still called because Android requires it.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
        } else {
            setTheme(JeeOPlusPreferences.getDefaultTheme());
            super.onCreate(savedInstanceState, null, ChatActivity.class.getSimpleName(), 0, 0);
            setContentView(R.layout.activity_location_send);

            mAddressResultReceiver = new AddressResultReceiver(new Handler());
            // setControls and onMapReady dereference this without a null check, so the caller must
            // supply the extra.
            mAddressData = getIntent().getParcelableExtra(JeeOPlusConstants.INTENT_ADDRESS_DATA);

            setControls();
            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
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

    // PermissionLocationState
    @Override
    public void onPermissionLocationState(byte action) {
        try {
            switch (action) {
                case ACTION_SET_LOCATION:
                    // Throws SecurityException when location permission is missing; the catch
                    // below swallows it and the map simply has no my-location layer.
                    mGoogleMap.setMyLocationEnabled(true);
                    if (!JeeOPlusLocationManager.isLocationEnabled()) {
                        JeeOPlusHelper.showLocationSettingsAlertDialog(this);
                    }

                    break;
                case ACTION_RETURN_RESULT:
                    returnResult();
                    break;
            }
        } catch (SecurityException e) {
        } catch (Exception e) {
        }
    }

    // OnMapReadyCallback
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mGoogleMap = googleMap;
            mGoogleMap.setOnMarkerDragListener(this);
            mGoogleMap.setOnCameraChangeListener(this);
            mGoogleMap.setInfoWindowAdapter(this);
            mGoogleMap.setOnMyLocationButtonClickListener(this);
            mGoogleMap.getUiSettings().setCompassEnabled(false);

            mMarker = mGoogleMap.addMarker(mMarkerOptions);
            mMarker.showInfoWindow();

            // Example: an empty address keeps the camera's current zoom, while a non-empty address
            // such as a street name uses 13.
            int zoom = (mAddressData.mAddress == null || mAddressData.mAddress.isEmpty()) ? (int) mGoogleMap
                    .getCameraPosition().zoom : INITIAL_ZOOM;
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(
                    mAddressData.mLatitude, mAddressData.mLongitude), zoom)));

            // Requested only after mGoogleMap is assigned, because ACTION_SET_LOCATION calls
            // setMyLocationEnabled on it.
            super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION, ACTION_SET_LOCATION);

            mUpdateCameraPositionOnMarker = true;
            // Geocodes the starting coordinates; the result fills the info window and, because of
            // the flag above, recenters the camera once.
            JeeOPlusLocationManager.getInstance().startIntentService(mAddressResultReceiver, mAddressData.mLatitude,
                    mAddressData.mLongitude);
        } catch (Exception ex) {
        }
    }

    // OnMarkerDragListener
    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        mMarker = marker;
        LatLng position = marker.getPosition();

        // Setting the flag makes the geocoding result recenter the camera on the returned
        // coordinates.
        mUpdateCameraPositionOnMarker = true;
        JeeOPlusLocationManager.getInstance().startIntentService(mAddressResultReceiver, position.latitude,
                position.longitude);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // The info window stays hidden during the drag until AddressResultReceiver shows it again
        // with the new address.
        marker.hideInfoWindow();
    }

    // InfoWindowAdapter
    @Override
    public View getInfoWindow(Marker marker) {
        // A non-null view here replaces the whole default window, so getInfoContents is not
        // consulted while this view exists.
        return mInfoWindowView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    // SnapshotReadyCallback
    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        // Without a map, a marker or an image, the result is still returned, with a null file
        // name.
        if (mGoogleMap == null || mMarker == null || bitmap == null) {
            returnResult(null);
            return;
        }

        mAddressData.mLatitude = mMarker.getPosition().latitude;
        mAddressData.mLongitude = mMarker.getPosition().longitude;
        // The marker title holds the most recent geocoded address, so that text becomes the
        // returned address.
        mAddressData.mAddress = mMarker.getTitle();

        Projection projection = mGoogleMap.getProjection();
        // Screen pixel of the marker, in the same coordinates as the snapshot bitmap.
        Point point = projection.toScreenLocation(new LatLng(mAddressData.mLatitude, mAddressData.mLongitude));

        Rect boundRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int width = getResources().getDimensionPixelSize(R.dimen.chat_location_capture_image_width);
        int height = getResources().getDimensionPixelSize(R.dimen.chat_location_capture_image_height);

        // Centers the crop on the marker, falling back to the bitmap center when the marker lies
        // outside it. The crop is then shifted left or up so it ends inside the bitmap, and
        // clamped at zero. Example: bitmap 1080x1500, crop 600x300, marker at (1000,100): x
        // becomes 780, so the left edge is 480; the top is max(100-150,0)=0.
        if (!boundRect.contains(point.x, point.y)) {
            point.x = boundRect.width() / 2;
            point.y = boundRect.height() / 2;
        }

        if (point.x + width / 2 > boundRect.right) {
            point.x = boundRect.right - width / 2;
        }

        if (point.y + height / 2 > boundRect.bottom) {
            point.y = boundRect.bottom - height / 2;
        }

        int x = Math.max(point.x - width / 2, 0);
        int y = Math.max(point.y - height / 2, 0);
        Bitmap crop = Bitmap.createBitmap(bitmap, x, y, width, height);

        String fileName = JeeOPlusDataStore.getInstance().getExternalTempDirectory() + File.separator
                + LOCATION_SNAPSHOT_FILENAME;
        // The crop goes to the shared snapshot path and its path becomes the result.
        JeeOPlusHelper.saveBitmap(crop, fileName);
        returnResult(fileName);
    }

    // OnCameraChangeListener
    @Override
    public void onCameraChange(CameraPosition position) {
        // The marker follows the camera center and each move is geocoded again; the flag is not
        // set here, so these results move the camera only if an earlier request left the flag set.
        if (mMarker != null) {
            mMarker.setPosition(position.target);
            JeeOPlusLocationManager.getInstance().startIntentService(mAddressResultReceiver, position.target.latitude,
                    position.target.longitude);
        }
    }

    // OnMyLocationButtonClickListener
    @Override
    public boolean onMyLocationButtonClick() {
        if (!JeeOPlusLocationManager.isLocationEnabled()) {
            JeeOPlusHelper.showLocationSettingsAlertDialog(this);
        }

        // Returning false lets the map still run its default move to the user's location.
        return false;
    }

    // Setup
    // .....................................................//

    private void setControls() {
        final ImageView imageCtl = (ImageView) findViewById(R.id.send_location_id);
        // Sending goes through the permission check first; the granted action then reaches
        // returnResult through onPermissionLocationState.
        imageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationSendActivity.super
                        .doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION, ACTION_RETURN_RESULT);
            }
        });
        AnimationHelper.startCenterAnimation(imageCtl, this, true, null);

        mMarkerOptions = new MarkerOptions();
        mMarkerOptions.position(new LatLng(mAddressData.mLatitude, mAddressData.mLongitude));
        mMarkerOptions.title(mAddressData.mAddress);
        mMarkerOptions.draggable(true);
        // If the azure icon cannot be created, the marker keeps the default icon.
        try {
            mMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        } catch (Exception ex) {
        }

        mInfoWindowView = View.inflate(this, R.layout.location_info_view, null);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(
                R.id.chat_tool_location_map_id);
        // Online, the info text is seeded with the incoming address and onMapReady continues the
        // setup. Offline, the map stays null and the error text gets the last address appended
        // when there is one.
        if (JeeOPlusConnection.isServerConnected()) {
            TextView textView = (TextView) mInfoWindowView.findViewById(R.id.location_infoview_id);
            textView.setText(mAddressData.mAddress);
            mapFragment.getMapAsync(this);
        } else {
            if (mapFragment.getView() != null) {
                mapFragment.getView().setVisibility(View.GONE);
            }

            TextView textCtl = (TextView) findViewById(R.id.chat_tool_location_error_id);
            textCtl.setVisibility(View.VISIBLE);
            String text = getString(R.string.error_no_network_connection) + "\n"
                    + getString(R.string.error_no_network_connection_submessage);
            if (mAddressData.mAddress != null && !mAddressData.mAddress.isEmpty()) {
                text += "\n\n" + getString(R.string.label_last_location)
                        + "\n" + mAddressData.mAddress;
            }
            textCtl.setText(text);
        }
    }

    // Helper
    // ..................................................//

    private void returnResult() {
        // Online, the info window is hidden and the snapshot is taken 250 ms later. A missing map
        // or a thrown exception goes to onSnapshotReady(null), so every path still produces a
        // result.
        if (JeeOPlusConnection.isServerConnected()) {
            if (mMarker != null) {
                mMarker.hideInfoWindow();
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mGoogleMap != null) {
                        try {
                            mGoogleMap.snapshot(LocationSendActivity.this);
                        } catch (Exception ex) {
                            LocationSendActivity.this.onSnapshotReady(null);
                        }
                    } else {
                        LocationSendActivity.this.onSnapshotReady(null);
                    }
                }
            }, 250);
        } else {
            // Offline, a bundled placeholder image is saved to the same snapshot path instead of a
            // map capture.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_location_map);
            String fileName = JeeOPlusDataStore.getInstance().getExternalTempDirectory() + File.separator
                    + LOCATION_SNAPSHOT_FILENAME;
            JeeOPlusHelper.saveBitmap(bitmap, fileName, false);
            returnResult(fileName);
        }
    }

    private void returnResult(String fileName) {
        // With no address, the last known location is read from the best provider, including
        // disabled ones, falling back to JeeOPlusLocationManager's last location. Those
        // coordinates replace the data only when both are non-zero; example: latitude 0.0 keeps
        // the old coordinates. Either way the address becomes the current-location label.
        if (mAddressData.mAddress == null || mAddressData.mAddress.isEmpty()) {
            double latitude = 0;
            double longitude = 0;
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                String provider = locationManager.getBestProvider(criteria, false);

                Location location = null;
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                } catch (Exception e) {
                }
                if (location == null) {
                    location = JeeOPlusLocationManager.getInstance().getLastLocation();
                }

                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            }

            if (latitude != 0 && longitude != 0) {
                mAddressData = new JeeOPlusAddressData(latitude, longitude);
            }

            mAddressData.mAddress = getString(R.string.current_location);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(JeeOPlusConstants.INTENT_ADDRESS_DATA, mAddressData);
        // The file name may be null when the snapshot failed; the caller receives the address data
        // and this path.
        bundle.putString(JeeOPlusConstants.INTENT_ADDRESS_BITMAP, fileName);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);

        final ImageView imageCtl = (ImageView) findViewById(R.id.send_location_id);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LocationSendActivity.this.finish();
                JeeOPlusAnimationState.getInstance().setOutgoing(LocationSendActivity.this, R.anim.anim_slide_in_top);
            }
        };
        // The exit animation runs first; the runnable finishes the activity only when it
        // completes.
        AnimationHelper.startCenterAnimation(imageCtl, this, false, runnable);
    }

    /**
     * Its Handler is created in onCreate on the main thread, so onReceiveResult can touch views
     * and the map directly.
     */
    private class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 0 is applied; any other code leaves the marker and info window
            // unchanged.
            if (resultCode == 0) {
                JeeOPlusAddressData addressData = resultData
                        .getParcelable(JeeOPlusLocationManager.FetchAddressIntentService.RESULT_KEY_NAME);
                if (addressData.mAddress == null || addressData.mAddress.isEmpty()) {
                    addressData.mAddress = getString(R.string.location_service_address_notfound);
                }

                TextView textView = (TextView) mInfoWindowView.findViewById(R.id.location_infoview_id);
                textView.setText(addressData.mAddress);

                if (addressData.mAddress == null || addressData.mAddress.isEmpty()) {
                    textView.setVisibility(View.INVISIBLE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                }

                if (mMarker != null) {
                    // The marker moves to the coordinates carried by the result, and its title
                    // becomes the returned address.
                    mMarker.setPosition(new LatLng(addressData.mLatitude,
                            addressData.mLongitude));
                    mMarker.setTitle(addressData.mAddress);
                    mMarker.showInfoWindow();
                }
                if (mGoogleMap != null && mUpdateCameraPositionOnMarker) {
                    mUpdateCameraPositionOnMarker = false;
                    // Recenters on the result while keeping the current zoom.
                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(addressData.mLatitude,
                            addressData.mLongitude), mGoogleMap.getCameraPosition().zoom)));
                }
            }
        }
    }
}
