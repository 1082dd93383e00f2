/*
 * Reads a DotCabs package-info response. Package, string and vehicle elements become lists of
 * Parcelable holders, and a zone element supplies the zone id. All values are taken from
 * attributes, and text content is ignored. When the closing query tag arrives, everything goes out
 * in one local broadcast with the action "quarivik.jeeoplus" and the REQUEST_GET_VEHICLES request
 * code. Receivers read the broadcast through the key constants declared here. The returned
 * IQDotCabsPrices carries none of the parsed data.
 */
package quarivik.jeeoplus.services.taxi.dotcabs;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IQDotCabsPackageInfoProvider implements IQProvider {

	/**
	 * The broadcast below stores its extras under these keys, and receivers must look them up by
	 * the same names.
	 */
	public static String VEHICLE_INFO 	= "vehicleinfo";
	public static String PACKAGE_INFO 	= "packageinfo";
	
	public static String ZONE_ID 		= "zoneid";
	public static String STRINGS_ID     = "stringvalues";
	
	/**
	 * Holds one vehicle's attributes as raw strings. A field is null when its attribute is
	 * missing.
	 */
	public static class VehicleInfo implements Parcelable {

		public String mVehicleId;
		public String mVehicleName;
		public String mVehicleImage;
		public String mMaxPersons;
		
		public VehicleInfo(String vId, String vehicleName, String vehicleImage, String maxPersons) {
			mVehicleId 		= vId;
			mVehicleName 	= vehicleName;
			mVehicleImage   = vehicleImage;
			mMaxPersons 	= maxPersons;
		}
		
		/**
		 * Fields are read in the same order writeToParcel writes them: id, name, image, then max
		 * persons. Reordering either side would put values into the wrong fields.
		 */
		private VehicleInfo(Parcel in) {
			mVehicleId 		= in.readString();
			mVehicleName 	= in.readString();
			mVehicleImage   = in.readString();
			mMaxPersons 	= in.readString();
		}
		
		/**
		 * Android uses this CREATOR to rebuild instances from a Parcel, through the private
		 * constructor.
		 */
		public static final Creator<VehicleInfo> CREATOR = new Creator<VehicleInfo>() {
	        @Override
	        public VehicleInfo createFromParcel(Parcel in) {
	            return new VehicleInfo(in);
	        }

	        @Override
	        public VehicleInfo[] newArray(int size) {
	            return new VehicleInfo[size];
	        }
	    };
		
	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	    	dest.writeString(mVehicleId);
	    	dest.writeString(mVehicleName);
	    	dest.writeString(mVehicleImage);
	    	dest.writeString(mMaxPersons);
	    }
	}
	
	/**
	 * Holds one tariff package. Amount and discount are kept as unparsed strings, and each field
	 * is null when its attribute is missing.
	 */
	public static class PackageInfo implements Parcelable {

		public String mTarrifId;
		public String mName;
		public String mVehicleId;
		public String mAmount;
		public String mDiscount;
		
		public PackageInfo(String tarrifId, String tarrifName, String vehicleId, String amount, String discount) {
			mTarrifId 	= tarrifId;
			mName 		= tarrifName;
			mVehicleId 	= vehicleId;
			mAmount 	= amount;
			mDiscount 	= discount;
		}
		
		/**
		 * Read order must match writeToParcel: tariff id, name, vehicle id, amount, discount.
		 */
		private PackageInfo(Parcel in) {
			mTarrifId 	= in.readString();
			mName 		= in.readString();
			mVehicleId 	= in.readString();
			mAmount 	= in.readString();
			mDiscount 	= in.readString();
		}
		
		public static final Creator<PackageInfo> CREATOR = new Creator<PackageInfo>() {
	        @Override
	        public PackageInfo createFromParcel(Parcel in) {
	            return new PackageInfo(in);
	        }

	        @Override
	        public PackageInfo[] newArray(int size) {
	            return new PackageInfo[size];
	        }
	    };
		
	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	    	dest.writeString(mTarrifId);
	    	dest.writeString(mName);
	    	dest.writeString(mVehicleId);
	    	dest.writeString(mAmount);
	    	dest.writeString(mDiscount);
	    }
	}
	
    /**
     * Pairs a string id with its value, both taken from a string element.
     */
    public static class StringsInfo implements Parcelable {

        public String mStringValue;
        public String mStringId;

        public StringsInfo(String StringId, String StringValue) {
            mStringId = StringId;
            mStringValue = StringValue;

        }

        /**
         * The Parcel order is value then id, the reverse of the public constructor's arguments. It
         * matches writeToParcel, so values round-trip correctly.
         */
        private StringsInfo(Parcel in) {
            mStringValue = in.readString();
            mStringId = in.readString();

        }

        public static final Creator<StringsInfo> CREATOR = new Creator<StringsInfo>() {
            @Override
            public StringsInfo createFromParcel(Parcel in) {
                return new StringsInfo(in);
            }

            @Override
            public StringsInfo[] newArray(int size) {
                return new StringsInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mStringValue);
            dest.writeString(mStringId);
        }
    }

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {

		// The lists start empty, so receivers get empty lists rather than null when an element
		// kind is absent. zoneId stays null unless a zone element appears.
		ArrayList<VehicleInfo> vehicleInfo = new ArrayList<VehicleInfo>();		
		ArrayList<PackageInfo> packageInfo = new ArrayList<PackageInfo>();
        ArrayList<StringsInfo> stringsInfo = new ArrayList<StringsInfo>();
		
		String zoneId = null;
		
		boolean done = false;
		
		boolean checkQuery = true;

		while (!done) {

			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();

				// Only the first query start tag is checked. A missing namespace or the
				// package-info namespace is accepted, and any other namespace throws.
				if (checkQuery && elementName.equals("query")) {
					checkQuery = false;
					String namespace = parser.getNamespace();
					if (namespace == null || namespace.equals("quarivik:jeeoplus:iq:services:taxi:dotcabs:packageinfo")) {
						// do nothing
					} else {
						throw new Exception("Unexpected dot cabs namespace");
					}
					
					continue;
				}
				
				if (elementName.equals("package")) {
					
					// getAttributeValue returns null for a missing attribute, so each holder may
					// contain null fields.
					String trfId = parser.getAttributeValue("", "tarrif_id");
					
					String tName = parser.getAttributeValue("", "tname");
					
					String vId = parser.getAttributeValue("", "vehicle_id");
					
					String amount = parser.getAttributeValue("", "amount");
					
					String discount = parser.getAttributeValue("", "discount");
					
					packageInfo.add(new PackageInfo(trfId, tName, vId, amount, discount));
					
				} else if (elementName.equals("string")) {
                    // The stringsid attribute becomes the id and stringsname becomes the value.
                    String stringsId = parser.getAttributeValue("", "stringsid");
                    String stringsName = parser.getAttributeValue("", "stringsname");

                    stringsInfo.add(new StringsInfo(stringsId, stringsName));
				} else if (elementName.equals("vehicle")) {
					
					String vehicleId = parser.getAttributeValue("", "vehicleid");
					
					String vehicleName = parser.getAttributeValue("", "vehiclename");
					String vehicleImage = parser.getAttributeValue("", "vehicleimage");
					
					String persons = parser.getAttributeValue("", "maxpersons");
					
					vehicleInfo.add(new VehicleInfo(vehicleId, vehicleName, vehicleImage, persons));
					
				} else if (elementName.equals("zone")) {
					// If several zone elements appear, the last zone_id wins.
					zoneId = parser.getAttributeValue("", "zone_id");
				}
				
				// Every start tag ends its iteration here, whether or not its name is recognized.
				continue;
				
			} else if (eventType == XmlPullParser.END_TAG) {
				// Only the closing query tag ends the loop. The closing tags of package, vehicle
				// and the other elements are passed over.
				if (parser.getName().equals("query")) {
					done = true;
				}
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				// If the document ends early, the lists gathered so far are still broadcast.
				break;
			}
		}
		
		// The broadcast goes through the application-wide LocalBroadcastManager, so only receivers
		// inside this process see it.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(
				JeeOPlusApplication.getInstance());
		Intent broadcastIntent = new Intent("quarivik.jeeoplus");
		broadcastIntent.putParcelableArrayListExtra(IQDotCabsPackageInfoProvider.VEHICLE_INFO, vehicleInfo);
		// The request code lets receivers tell this vehicle and package result apart from other
		// broadcasts with the same action.
		broadcastIntent.putExtra(JeeOPlusHttpRequestService.REQUEST_CODE, ServiceDotCabsFragment.REQUEST_GET_VEHICLES);
		broadcastIntent.putExtra(IQDotCabsPackageInfoProvider.PACKAGE_INFO, packageInfo);
		broadcastIntent.putExtra(IQDotCabsPackageInfoProvider.ZONE_ID, zoneId);
        broadcastIntent.putExtra(IQDotCabsPackageInfoProvider.STRINGS_ID, stringsInfo);
		broadcastManager.sendBroadcast(broadcastIntent);
		
		// Callers of parseIQ get only this packet; the parsed data reaches the app through the
		// broadcast above.
		return new IQDotCabsPrices();
	}
	
}
