/*
 * Keeps one shared client for the fused location API, plus a cached last fix and its
 * reverse-geocoded Address. The constructor connects asynchronously. onConnected then starts a
 * worker thread with a Looper that requests updates and seeds the cache from the last known fix.
 * Each update flows through onLocationChanged into setLastLocation, which geocodes under mLock.
 * Readers such as getLastAddressData fall back to the platform LocationManager providers when
 * nothing is cached. Geocoding for arbitrary coordinates runs in FetchAddressIntentService and is
 * reported through a ResultReceiver, while isLocationEnabled checks the system location settings
 * on its own.
 */
package quarivik.jeeoplus.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.core.utils.CoreHelper;

/**
 * Singleton around a GoogleApiClient with the fused location API. It caches the last fix and its
 * geocoded address. mLock guards the writes to the cached fix and address.
 */
public class JeeOPlusLocationManager implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	// interval = 10 min
	private static final int LOCATION_REQUEST_INTERVAL = 1000 * 60 * 10;
	// fastestIntervall = 10 min
	private static final int LOCATION_REQUEST_FASTEST_INTERVAL = 1000 * 60 * 10;

	/**
	 * Null before initializeJeeOPlusLocationManager and again after reset(), so getInstance() can
	 * return null.
	 */
	private static JeeOPlusLocationManager mInstance = null;

	/**
	 * Starts at 1 (no fix yet). onConnected and every non-null fix set it to 0, a missing fix or
	 * SecurityException sets it to 1, and a failed connection stores the ConnectionResult code.
	 */
	private int mErrorCode = 1;
	private String mErrorDescription;

	private Address mLastAddress = null;
	private Location mLastLocation = null;

	/**
	 * Builds the instance only on the first call; later calls return the same object until reset()
	 * clears it.
	 */
	public static JeeOPlusLocationManager initializeJeeOPlusLocationManager() {
		if (mInstance == null) {
			mInstance = new JeeOPlusLocationManager();
		}
		return mInstance;
	}

	/**
	 * The request is configured before connect() because onConnected, which may fire later on
	 * another thread, passes mLocationRequest to requestLocationUpdates.
	 */
	private JeeOPlusLocationManager() {

		// Create the LocationRequest object
		mLocationRequest = new LocationRequest();
		// Use balanced power accuracy
		mLocationRequest.setInterval(LOCATION_REQUEST_INTERVAL);
		// Both intervals are 1000 * 60 * 10 = 600000 ms, so updates are asked for no more often
		// than every ten minutes.
		mLocationRequest.setFastestInterval(LOCATION_REQUEST_FASTEST_INTERVAL);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		mGoogleApiClient = new GoogleApiClient.Builder(CoreApplication.getInstance())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		// connect() returns at once; onConnected or onConnectionFailed reports the outcome later.
		mGoogleApiClient.connect();
	}

	public static JeeOPlusLocationManager getInstance() {
		return mInstance;
	}

	/**
	 * Stops the update thread's loop and detaches this object's callbacks before dropping the
	 * singleton, so a later initialize starts a fresh client.
	 */
	public static void reset() {
		if (mInstance != null) {
			mInstance.quitLooper();
			if (mInstance.mGoogleApiClient != null) {
				mInstance.mGoogleApiClient.disconnect();
				mInstance.mGoogleApiClient.unregisterConnectionCallbacks(mInstance);
				mInstance.mGoogleApiClient.unregisterConnectionFailedListener(mInstance);
			}
			mInstance = null;
		}
	}

	/**
	 * When already connected, onConnected will not fire again, so updates are re-requested
	 * directly with the current mLocationRequest.
	 */
	public void connect() {
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
		else {
			startLocationUpdates();
		}
	}

	public void disconnect() {
		quitLooper();
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Only changes the shared request object; it reaches the API when startLocationUpdates next
	 * passes it, as from connect() or a reconnect.
	 */
	public void pause() {
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
	}

	public void resume() {
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
	public void onConnected(Bundle bundle) {
		// A successful connection clears any earlier failure reported by onConnectionFailed.
		mErrorCode = 0;
		mErrorDescription = "";
		// A reconnect replaces the previous connection's looper thread.
		quitLooper();
		// This runs on a new thread that has a Looper, because requestLocationUpdates without an
		// explicit looper needs one on the calling thread; the thread then loops, so the updates
		// reach onLocationChanged. It also keeps the blocking Geocoder lookup in setLastLocation
		// off the calling thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mLooper = Looper.myLooper();
				JeeOPlusLocationManager.this.startLocationUpdates();
				try {
					// May return null when no fix exists yet; setLastLocation then sets error code
					// 1 and keeps any previous address.
					Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
					JeeOPlusLocationManager.this.setLastLocation(location);
				}
				catch (SecurityException ex) {
				}
				// Blocks this thread, delivering updates to onLocationChanged, until quitLooper()
				// calls quit on mLooper.
				Looper.loop();
			}
		};
		thread.start();
		return;
	}

	@Override
	public void onConnectionSuspended(int i) {
		return;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// The description is the ConnectionResult's toString text, not a localized message.
		mErrorCode = connectionResult.getErrorCode();
		mErrorDescription = connectionResult.toString();
		return;
	}

	@Override
	public void onLocationChanged(Location location) {
		setLastLocation(location);
		return;
	}

	public void startLocationUpdates() {
		try {
			// Without an explicit Looper argument this must run on a thread that has one, as the
			// worker thread in onConnected does.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		}
		catch (SecurityException ex) {
			mErrorCode = 1;
			mErrorDescription = CoreApplication.getInstance().
					getString(R.string.location_service_missing);
		}
		return;
	}

	public void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		return;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorDescription() {
		return mErrorDescription;
	}

	public Location getLastLocation() {
		return mLastLocation;
	}

	public Address getLastAddress() {
		return mLastAddress;
	}

	/**
	 * Appends every address line followed by the system line separator, so lines "A" and "B" give
	 * "A\nB\n" on Unix; returns "" when no address is cached.
	 */
	public String getLastAddressDescription() {
		String out = "";
		try {
			mLock.lock();
			StringBuilder builder = new StringBuilder();
			if (mLastAddress != null) {
				for (int i = 0; i <= mLastAddress.getMaxAddressLineIndex(); i++) {
					builder.append(mLastAddress.getAddressLine(i)).
							append(System.getProperty("line.separator"));
				}
			}
			out = builder.toString();
		}
		finally {
			mLock.unlock();
		}
		return out;
	}

	/**
	 * Three cases: nothing cached triggers the provider fallback; address present but no fix
	 * returns null; otherwise both the cached coordinates and Address are wrapped.
	 */
	public JeeOPlusAddressData getLastAddressData() {
		JeeOPlusAddressData out = null;
		if ((mLastLocation == null) && (mLastAddress == null)) {
			// nothing known yet: try the providers' last known location
			setLastKnownAddress();
			if ((mLastLocation == null) && (mLastAddress == null)) {
				return out;
			}
		}
		else if (mLastLocation == null) {
			return out;
		}
		out = new JeeOPlusAddressData(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
				mLastAddress);
		return out;
	}

	/**
	 * Does not touch the cache. It geocodes in Locale.US the first enabled provider's last known
	 * fix that yields a result, and takes the coordinates from that Address rather than from the
	 * fix.
	 */
	public JeeOPlusAddressData getLastAddressDataEnglishLocale() {
		JeeOPlusAddressData out = null;
		try {
			LocationManager locationManager = (LocationManager) CoreApplication.getInstance().
					getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				List<String> providers = locationManager.getProviders(true);
				if ((providers != null) && (!providers.isEmpty())) {
					for (String provider : providers) {
						Location location = locationManager.getLastKnownLocation(provider);
						if (location != null) {
							Geocoder geocoder = new Geocoder(CoreApplication.getInstance(),
									Locale.US);
							List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
									location.getLongitude(), 1);
							if ((addresses != null) && (!addresses.isEmpty())) {
								out = new JeeOPlusAddressData(addresses.get(0).getLatitude(),
										addresses.get(0).getLongitude(), addresses.get(0));
								break;
							}
						}
					}
				}
			}
		}
		catch (SecurityException ex) {
			out = null;
		}
		catch (Exception ex) {
			out = null;
		}
		return out;
	}

	/**
	 * Returns false without starting anything while the client is disconnected; when true, the
	 * result arrives later through receiver.
	 */
	public boolean startIntentService(ResultReceiver receiver, double latitude, double longitude) {
		boolean out = false;
		try {
			mLock.lock();
			if (mGoogleApiClient.isConnected()) {
				Intent intent = new Intent(CoreApplication.getInstance(), FetchAddressIntentService.class);
				intent.putExtra(FetchAddressIntentService.LATITUDE_KEY_NAME, latitude);
				intent.putExtra(FetchAddressIntentService.LONGITUDE_KEY_NAME, longitude);
				intent.putExtra(FetchAddressIntentService.RESULT_RECEIVER_KEY_NAME, receiver);
				CoreApplication.getInstance().startService(intent);
				out = true;
			}
		}
		finally {
			mLock.unlock();
		}
		return out;
	}

	public String getCountryCode() {
		String out = null;
		JeeOPlusAddressData address = getLastAddressData();
		// Calling getLastAddressData here can trigger the blocking provider fallback and geocoding
		// when nothing is cached.
		if ((address != null) && (address.mRawAddress != null)) {
			out = address.mRawAddress.getCountryCode();
		}
		return out;
	}

	/**
	 * Result is in metres from the cached fix; 0 is returned when no location is known or any
	 * exception occurs.
	 */
	public float getDistanceTo(double latitude, double longitude) {
		float out = 0.0f;
		try {
			JeeOPlusAddressData addressData = getLastAddressData();
			if (addressData != null) {
				Location location = new Location("");
				location.setLatitude(latitude);
				location.setLongitude(longitude);
				out = mLastLocation.distanceTo(location);
			}
		}
		catch (Exception ex) {
		}
		return out;
	}

	public float getDistanceToKM(double latitude, double longitude) {
		// Example: 3200 m gives 3.2 km, and getDistanceToMiles then gives 3.2 / 1.6 = 2.0.
		return getDistanceTo(latitude, longitude) / 1000.0f;
	}

	public float getDistanceToMiles(double latitude, double longitude) {
		return getDistanceToKM(latitude, longitude) / 1.6f;
	}

	public static boolean isLocationEnabled() {
		boolean out = false;
		try {
			// From KitKat on, the result is true only if both network and GPS providers are
			// enabled and the mode is not sensors-only; older releases only need a non-empty
			// allowed-providers string.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				LocationManager locationManager = (LocationManager) CoreApplication.getInstance().
						getSystemService(Context.LOCATION_SERVICE);
				int locationMode = Settings.Secure.getInt(CoreApplication.getInstance().getContentResolver(),
						Settings.Secure.LOCATION_MODE);
				out = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
						locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
						(locationMode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY));
			}
			else {
				String locationProviders = Settings.Secure.getString(CoreApplication.getInstance().getContentResolver(),
						Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				out = !TextUtils.isEmpty(locationProviders);
			}
		}
		catch (Exception ex) {
			out = false;
		}
		return out;
	}

	/**
	 * Field initializers run before the constructor body, so this lock and the null-initialized
	 * fields below are set before any constructor code runs.
	 */
	private ReentrantLock mLock = new ReentrantLock();

	/**
	 * Volatile because the worker thread in onConnected writes it while quitLooper reads it from
	 * other threads.
	 */
	private volatile Looper mLooper = null;

	private void quitLooper() {
		// Copied to a local so the null check and quit act on one value even if another thread
		// changes mLooper.
		Looper looper = mLooper;
		if (looper != null) {
			looper.quit();
			mLooper = null;
		}
	}

	/**
	 * Takes the first enabled provider whose last known fix reverse-geocodes to at least one
	 * Address and stores both together. Exceptions are swallowed, leaving the cache unchanged.
	 */
	private void setLastKnownAddress() {
		try {
			LocationManager locationManager = (LocationManager) CoreApplication.getInstance().
					getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				List<String> providers = locationManager.getProviders(true);
				if ((providers != null) && (!providers.isEmpty())) {
					for (String provider : providers) {
						Location location = locationManager.getLastKnownLocation(provider);
						if (location != null) {
							Geocoder geocoder = new Geocoder(CoreApplication.getInstance(),
									JeeOPlusLocaleHelper.getLocale());
							List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
									location.getLongitude(), 1);
							if ((addresses != null) && (!addresses.isEmpty())) {
								// Only the two assignments are locked; the blocking geocoder call
								// above runs without holding mLock.
								mLock.lock();
								try {
									mLastLocation = location;
									mLastAddress = addresses.get(0);
								}
								finally {
									mLock.unlock();
								}
								break;
							}
						}
					}
				}
			}
		}
		catch (SecurityException ex) {
		}
		catch (Exception ex) {
		}
		return;
	}

	/**
	 * The whole update, including the blocking geocode in setLastAddress, runs under mLock, so
	 * getLastAddressDescription and startIntentService wait for it.
	 */
	private void setLastLocation(Location location) {
		try {
			mLock.lock();
			mLastLocation = location;
			if (mLastLocation == null) {
				mErrorCode = 1;
				mErrorDescription = CoreApplication.getInstance().
						getString(R.string.location_service_missing);
			}
			else {
				mErrorCode = 0;
				mErrorDescription = "";
				setLastAddress();
			}
		}
		finally {
			mLock.unlock();
		}
		return;
	}

	/**
	 * Must be called with mLock held and mLastLocation non-null, as setLastLocation guarantees.
	 */
	private void setLastAddress() {
		try {
			Geocoder geocoder = new Geocoder(CoreApplication.getInstance(),
					JeeOPlusLocaleHelper.getLocale());
			List<Address> addresses = geocoder.getFromLocation(mLastLocation.getLatitude(),
					mLastLocation.getLongitude(), 1);
			if ((addresses != null) && (!addresses.isEmpty())) {
				mLastAddress = addresses.get(0);
			}
			else if (mLastAddress == null) {
				mLastAddress = new Address(JeeOPlusLocaleHelper.getLocale());
			}
		}
		catch (Exception ex) {
		}
		return;
	}

	/**
	 * IntentService handles each intent on its own worker thread, so the blocking geocode here
	 * stays off the caller's thread.
	 */
	public static class FetchAddressIntentService extends IntentService {

		public static final String LATITUDE_KEY_NAME = "latitude";
		public static final String LONGITUDE_KEY_NAME = "longitude";
		public static final String RESULT_RECEIVER_KEY_NAME = "receiver";
		public static final String RESULT_KEY_NAME = "result";

		public FetchAddressIntentService() {
			super("");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			// Missing extras fall back to 0.0; startIntentService always supplies both.
			double latitude = intent.getDoubleExtra(LATITUDE_KEY_NAME, 0.0);
			double longitude = intent.getDoubleExtra(LONGITUDE_KEY_NAME, 0.0);
			JeeOPlusAddressData addressData = new JeeOPlusAddressData(latitude, longitude);
			try {
				Geocoder geocoder = new Geocoder(CoreApplication.getInstance(),
						JeeOPlusLocaleHelper.getLocale());
				List<Address> addresses = geocoder.getFromLocation(addressData.mLatitude,
						addressData.mLongitude, 1);
				if ((addresses != null) && (!addresses.isEmpty())) {
					addressData.mAddress = CoreHelper.getAddressDescription(addresses.get(0));
					addressData.mRawAddress = addresses.get(0);
				}
				else {
					// A failed or empty lookup still answers, with an empty description and no raw
					// address.
					addressData.mAddress = "";
				}
			}
			catch (Exception ex) {
				addressData.mAddress = "";
			}
			Bundle bundle = new Bundle();
			bundle.putParcelable(RESULT_KEY_NAME, addressData);
			// Assumes the receiver extra is present, as startIntentService always sets it.
			ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(RESULT_RECEIVER_KEY_NAME);
			receiver.send(addressData.mErrorCode, bundle);
		}

	}

	/**
	 * These null initializers run before the constructor, so they do not overwrite the client and
	 * request it creates.
	 */
	private GoogleApiClient mGoogleApiClient = null;
	private LocationRequest mLocationRequest = null;

}
