/*
 * Decides which taxi services to offer and builds their grid entries. The no-argument
 * isDotCabsAvailable reads the last known location and passes it to the coordinate overload. That
 * overload requires the stored service region to be 1 and the point to lie inside a fixed
 * latitude/longitude box. getData adds a DotCabs entry only when that check passes, and Uber is
 * always reported unavailable.
 */
package quarivik.jeeoplus.services.taxi;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.services.ServiceGridData;

public class ServiceTaxi {
	
	public static final int DATAID_DOTCABS 		= 0;
	public static final int DATAID_UBER 		= 1;
	
	/**
	 * Read as a Java int, 0xFFFFFFFF equals -1.
	 */
	public static final int DATAID_UNKNOWN 		= 0xFFFFFFFF;
	
	/**
	 * The bounds are inclusive. For example, (17.40, 78.00) is inside the box, while (17.70,
	 * 78.00) fails the latitude test.
	 */
	public static final double DOTCABS_MIN_LATITUDE 	= 17.2320;
	public static final double DOTCABS_MAX_LATITUDE 	= 17.6295;
	
	public static final double DOTCABS_MIN_LONGITUDE 	= 76.9158;
	public static final double DOTCABS_MAX_LONGITUDE 	= 78.7230;
	
	public static boolean isDotCabsAvailable() {
		try {
			JeeOPlusLocationManager locationManager = JeeOPlusLocationManager.getInstance();
			if (locationManager != null) {
				Location location = locationManager.getLastLocation();
				// If no location is known yet, DotCabs is reported unavailable. Any exception is
				// tracked and also treated as unavailable.
				return location == null ? false : isDotCabsAvailable(location.getLatitude(), location.getLongitude());
			}
		} catch (Exception ex) {
			CoreApplication.trackException(ex);
		}
		
		return false;
	}
	
	public static boolean isDotCabsAvailable(double latitude, double longitude) {
		int serviceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
		// Any region other than 1 returns false, whatever the coordinates.
		if (serviceRegion == 1) {
			return ((latitude >= DOTCABS_MIN_LATITUDE && latitude <= DOTCABS_MAX_LATITUDE) &&
					(longitude >= DOTCABS_MIN_LONGITUDE && longitude <= DOTCABS_MAX_LONGITUDE));
		}
		return false;
	}
	
	public static boolean isUberAvailable() {
		return false;
	}

	public static List<BaseChatToolsData> getData() {
		List<BaseChatToolsData> dataList = new ArrayList<BaseChatToolsData>();
		try {
			// On failure, getData returns the empty list rather than null, so callers can always
			// iterate the result.
			if (ServiceTaxi.isDotCabsAvailable()) {
				dataList.add(ServiceGridData.fromResourceId(JeeOPlusConstants.CATEGORYID_SERVICES, 
						JeeOPlusConstants.SELECTORID_SERVICE_TAXI,
						DATAID_DOTCABS,
						R.drawable.service_taxi_dotcabs_badge,
						R.string.service_dotcabs));
			}
		} catch (Exception ex) {
			CoreApplication.trackException(ex);
		}
		return dataList;
	}

}
