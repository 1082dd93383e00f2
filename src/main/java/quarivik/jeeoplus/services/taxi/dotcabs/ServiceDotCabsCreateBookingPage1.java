/*
 * Runs the first step of a cab booking. The user picks a pickup point on a map with a draggable
 * marker, and the chosen coordinates and their looked-up address are written into the booking data
 * held by the parent fragment. setData builds the marker options and asks for the map
 * asynchronously. onMapReady then adds the marker, places the camera and starts a reverse-geocode
 * request. Dragging the marker or panning the camera stores new coordinates and starts another
 * lookup, whose result AddressResultReceiver uses to refresh the info window, the marker and, once
 * per flag, the camera.
 */
package quarivik.jeeoplus.services.taxi.dotcabs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.taxi.ServiceTaxi;
import quarivik.jeeoplus.services.taxi.dotcabs.ServiceDotCabsFragment.CreateBookingData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ServiceDotCabsCreateBookingPage1 extends Fragment
    implements 
    OnMapReadyCallback,
    GoogleMap.OnMarkerDragListener,
	GoogleMap.InfoWindowAdapter,
	GoogleMap.OnCameraChangeListener,
    ServiceNavigationAction
{
    /**
     * Used only when the booking address text is already known and no zoom has been chosen yet.
     */
    private static final int INITIAL_ZOOM = 13;

	/**
	 * Boxed so that null means "not chosen yet". It is assigned once in onMapReady and reused if
	 * the map becomes ready again on the same instance.
	 */
	private Integer mZoomLevel;

	/**
	 * One-shot flag that makes the next address result recenter the camera. onMapReady and
	 * onMarkerDragEnd set it, and the receiver clears it after one recenter; camera pans never set
	 * it.
	 */
	private boolean mUpdateCameraPositionOnMarker;
	private GoogleMap mGoogleMap;
    private MarkerOptions mMarkerOptions;
    private Marker mMarker;
    /**
     * Returned by isReady; setData resets it to false and onMapReady sets it to true at its end.
     */
    private boolean mIsReady = false;
    private int mPageId;
    private View mInfoWindowView;
    private ServiceDotCabsFragment mParentFragment;
    /**
     * The Handler binds to the looper of the thread that constructs the fragment, so lookup
     * results are delivered on that thread.
     */
    private AddressResultReceiver mAddressResultReceiver = new AddressResultReceiver(new Handler());

	/**
	 * The arguments bundle stays empty; the parent fragment and page id are kept only in instance
	 * fields.
	 */
	public static ServiceDotCabsCreateBookingPage1 newInstance(
            ServiceDotCabsFragment parentFragment,
            int pageId)
	{
		ServiceDotCabsCreateBookingPage1 serviceTaxiFragment = new ServiceDotCabsCreateBookingPage1();
        serviceTaxiFragment.mParentFragment = parentFragment;
        serviceTaxiFragment.mPageId = pageId;

		Bundle args = new Bundle();
		serviceTaxiFragment.setArguments(args);
		return serviceTaxiFragment;		
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState)
	{
        // When restoring from saved state no view is returned, so onViewCreated, and therefore
        // setData, does not run for this instance.
        if(savedInstanceState != null)
        {
            return null;
        }
		View view = inflater.inflate(R.layout.service_taxi_dotcabs_createbookingpage1, container, false);
		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Sizes the page layout from the parent's frame parameters before setData, which needs
        // getView() to build the info window and find the map fragment.
        RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.service_taxi_dotcabs_pagelayout_id);
        layout.setLayoutParams(mParentFragment.getFrameLayoutParams());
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
    public void onMapReady(GoogleMap googleMap)
    {
        mGoogleMap = googleMap;
        mGoogleMap.setOnMarkerDragListener(this);
        mGoogleMap.setInfoWindowAdapter(this);
        mGoogleMap.setOnCameraChangeListener(this);
        mGoogleMap.getUiSettings().setCompassEnabled(false);

        // mMarkerOptions is always built in setControls before getMapAsync is called, so it is set
        // by the time this callback runs.
        mMarker = mGoogleMap.addMarker(mMarkerOptions);
        mMarker.showInfoWindow();

        CreateBookingData createBookingData = mParentFragment.getCreateBookingData();
        // With no address text, the map's current zoom is kept; with known text, INITIAL_ZOOM (13)
        // is used. Either way this applies only while mZoomLevel is still null.
        if(
            createBookingData.mAddress.mAddress == null ||
            createBookingData.mAddress.mAddress.isEmpty()
        )
        {
            if(mZoomLevel == null)
            {
                mZoomLevel = (int)mGoogleMap.getCameraPosition().zoom;
            }
        }
        else
        {
            if(mZoomLevel == null)
            {
                mZoomLevel = INITIAL_ZOOM;
            }
        }
        mGoogleMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
            CameraPosition.fromLatLngZoom(
                new LatLng(
                    createBookingData.mAddress.mLatitude,
                    createBookingData.mAddress.mLongitude),
                mZoomLevel)));
        // Lets the first lookup result move the camera onto the geocoded coordinates.
        mUpdateCameraPositionOnMarker = true;
        
        // Reverse-geocodes the starting point; the answer arrives in
        // AddressResultReceiver.onReceiveResult.
        JeeOPlusLocationManager.getInstance().startIntentService(
                mAddressResultReceiver,
                createBookingData.mAddress.mLatitude,
                createBookingData.mAddress.mLongitude);
        mIsReady = true;
    }

	/**
	 * Supplies the whole custom window; because a view is returned here, getInfoContents is not
	 * consulted.
	 */
	@Override
	public View getInfoWindow(Marker marker) 
	{
		return mInfoWindowView;
	}

    @Override
    public View getInfoContents(Marker marker)
    {
        return null;
    }

    @Override
    public void onMarkerDragStart(Marker marker)
    {
        // The window stays hidden until the lookup result calls showInfoWindow again.
        marker.hideInfoWindow();
    }

    @Override
    public void onMarkerDrag(Marker marker)
    {   
    }

    @Override
    public void onMarkerDragEnd(Marker marker)
    {
        mMarker = marker;
        LatLng latlng = marker.getPosition();

        // Coordinates are stored before the lookup, so validateData sees the dragged point even if
        // no result ever arrives.
        CreateBookingData createBookingData = mParentFragment.getCreateBookingData();
        createBookingData.mAddress.mLatitude = latlng.latitude;
        createBookingData.mAddress.mLongitude = latlng.longitude;

        mUpdateCameraPositionOnMarker = true;
        JeeOPlusLocationManager.getInstance().startIntentService(
                mAddressResultReceiver,
                latlng.latitude,
                latlng.longitude);
    }

    /**
     * Receives reverse-geocode results from JeeOPlusLocationManager and applies them to the
     * booking data, the info window, the marker and the camera.
     */
    private class AddressResultReceiver extends ResultReceiver
    {
        public AddressResultReceiver(Handler handler)
        {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            // Only result code 0 is handled; any other code, or a parent cleared by resetData,
            // discards the result.
            if(resultCode != 0 ||
               mParentFragment == null)
            {
                return;
            }

            CreateBookingData createBookingData = mParentFragment.getCreateBookingData();
            // Replaces the whole address object with the parcel, so the coordinates from the
            // result become the booking coordinates and the marker snaps to them below.
            createBookingData.mAddress = (JeeOPlusAddressData)resultData.getParcelable(JeeOPlusLocationManager.FetchAddressIntentService.RESULT_KEY_NAME);
            if(
                    createBookingData.mAddress.mAddress == null ||
                    createBookingData.mAddress.mAddress.isEmpty()
            )
            {
                // Fallback text, so the info window never shows an empty address after a
                // successful result.
                createBookingData.mAddress.mAddress =
                        getString(R.string.location_service_address_notfound);
            }
            setAddressTextView();
            // mMarker exists only after onMapReady, so results arriving earlier update only the
            // data and the text view.
            if(mMarker != null)
            {
                mMarker.setPosition(
                    new LatLng(
                        createBookingData.mAddress.mLatitude,
                        createBookingData.mAddress.mLongitude));
                mMarker.showInfoWindow();
            }
            // Recenter keeps the current zoom and runs once per set flag, so results that come
            // from camera pans do not move the camera again.
            if(mGoogleMap != null && mUpdateCameraPositionOnMarker)
            {
                mUpdateCameraPositionOnMarker = false;
                mGoogleMap.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                    CameraPosition.fromLatLngZoom(
                        new LatLng(
                            createBookingData.mAddress.mLatitude,
                            createBookingData.mAddress.mLongitude),
                        mGoogleMap.getCameraPosition().zoom)));
            }
        }
    }

	@Override
	public void onCameraChange(CameraPosition cameraPosition)
	{
        // The early return stops a feedback loop. moveCamera calls elsewhere fire this callback
        // with the stored point as target, and JeeOPlusHelper.areTruncatedDoublesEqual with
        // precision 4 then reports both axes equal, so no new lookup starts.
        CreateBookingData createBookingData = mParentFragment.getCreateBookingData();
        if(
            JeeOPlusHelper.areTruncatedDoublesEqual(cameraPosition.target.latitude,
            		createBookingData.mAddress.mLatitude, 4) &&
            JeeOPlusHelper.areTruncatedDoublesEqual(cameraPosition.target.longitude,
            		createBookingData.mAddress.mLongitude, 4)
        )
        {
            return;
        }
        // This listener is registered in onMapReady only after mMarker is assigned, so the marker
        // is non-null here; it follows the camera centre.
        mMarker.setPosition(cameraPosition.target);
        createBookingData.mAddress.mLatitude = cameraPosition.target.latitude;
        createBookingData.mAddress.mLongitude = cameraPosition.target.longitude;

        JeeOPlusLocationManager.getInstance().startIntentService(
                mAddressResultReceiver,
                cameraPosition.target.latitude,
                cameraPosition.target.longitude);
	}

    @Override
    public void resetData()
    {
        // After this, pending lookup results return early because the parent is null.
        mGoogleMap = null;
        mParentFragment = null;
    }
	
	@Override
	public void setData()
	{
        // Marks the page not ready until the asynchronous map callback finishes.
        mIsReady = false;
        setControls();
	}

	@Override
	public void updateData()
	{
	}

    @Override
    public boolean isRefreshAvailable()
    {
        return false;
    }

	@Override
	public boolean validateData()
	{
        // A point is accepted only if an address object exists with either a raw address or a
        // location, and ServiceTaxi.isDotCabsAvailable then accepts its coordinates.
        boolean isValid = true;

        CreateBookingData createBookingData = mParentFragment.getCreateBookingData();
        if(
            createBookingData.mAddress == null ||
            (
                createBookingData.mAddress.mRawAddress == null &&
                !createBookingData.mAddress.hasLocation())
          )
        {
            isValid = false;
        }
        if(isValid)
        {
            isValid = ServiceTaxi.isDotCabsAvailable(
                    createBookingData.mAddress.mLatitude,
                    createBookingData.mAddress.mLongitude);
        }
        // On rejection a dialog asks the user to pick a correct location; the method still returns
        // false at once, without waiting for the dialog.
        if(!isValid)
        {
            Activity activity = getActivity();
            // The icon's oval background uses the theme's colorPrimary, resolved from the
            // attribute and then read as a colour resource.
            int defaultColor = getResources().getColor(
                    JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
            int padding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);

			JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
			alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
            alertDialog.setIcon(
                    R.drawable.location_white_24,
                    0,
					padding,
                    ImageView.ScaleType.FIT_CENTER);
            alertDialog.setIconBackgroundColorAndOvalShape(defaultColor);
            alertDialog.setTitle(
                JeeOPlusLocaleHelper.getLocaleString(
                    getString(R.string.service_taxi_createbooking_page1),
                    true));
            alertDialog.setMessage(
                JeeOPlusLocaleHelper.getLocaleString(
                    getString(R.string.select_correct_location),
                    true));
            alertDialog.setPositiveButton(
                JeeOPlusLocaleHelper.getLocaleString(
                    getString(R.string.ok),
                    true),
				new DialogInterface.OnClickListener() 
                {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// The OK button only closes the dialog; the page stays where it is.
						dialog.dismiss();
					}
				});
            alertDialog.show();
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
	
	private void setControls()
	{
        CreateBookingData createBookingData = mParentFragment.getCreateBookingData();
        // An existing address is kept between visits. Otherwise the location manager's last known
        // address is used, and if none exists a default JeeOPlusAddressData is created.
        if(createBookingData.mAddress == null)
        {
            JeeOPlusLocationManager locationManager = JeeOPlusLocationManager.getInstance();
            createBookingData.mAddress = locationManager.getLastAddressData();
            if(createBookingData.mAddress == null)
            {
                createBookingData.mAddress = new JeeOPlusAddressData();
            }
        }
        mMarkerOptions = new MarkerOptions();
        mMarkerOptions.draggable(true);
        mMarkerOptions.position(
                new LatLng(
                    createBookingData.mAddress.mLatitude,
                    createBookingData.mAddress.mLongitude));
        // An icon failure is swallowed, so the marker is still created with the default
        // appearance.
        try
        {
            mMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(
                    BitmapDescriptorFactory.HUE_AZURE));
        }
        catch(Exception exception)
        {
            // Intentionally ignored
        }

        // Inflated without a parent; it holds the TextView that setAddressTextView fills and is
        // returned from getInfoWindow.
        mInfoWindowView = View.inflate(getView().getContext(), R.layout.location_info_view, null);

        SupportMapFragment fragment = 
            (SupportMapFragment)getChildFragmentManager().findFragmentById(
                    R.id.service_taxi_dotcabs_map_id);
        // The map arrives later through onMapReady; until then mGoogleMap and mMarker stay null.
        fragment.getMapAsync(this);
	}

	private void setAddressTextView()
	{
        CreateBookingData createBookingData = mParentFragment.getCreateBookingData();
        // Called only from the receiver after the fallback text is applied, so the text is
        // normally non-empty there.
        TextView textView = (TextView)mInfoWindowView.findViewById(R.id.location_infoview_id);
        textView.setText(createBookingData.mAddress.mAddress);
        if(
            createBookingData.mAddress.mAddress == null ||
            createBookingData.mAddress.mAddress.isEmpty()
        )
        {
            // INVISIBLE keeps the text view's space in the window layout, whereas GONE would
            // remove it.
            textView.setVisibility(View.INVISIBLE);
        }
        else
        {
            textView.setVisibility(View.VISIBLE);
        }
	}
}
