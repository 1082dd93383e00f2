/*
 * Holds a latitude/longitude pair with a readable address text and error details, and can be
 * passed between Android components as a Parcelable. The Address-based constructor derives the
 * text through CoreHelper and keeps the raw Address as well. Writing and reading the parcel handle
 * the same five fields in the same order, so both sides must change together.
 */
package quarivik.jeeoplus.core;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import quarivik.jeeoplus.core.utils.CoreHelper;

public class JeeOPlusAddressData
        implements Parcelable
{
    public double mLatitude;
    public double mLongitude;
    public String mAddress = "";
    /**
     * Not written to the parcel, so it is null in any copy rebuilt from a parcel.
     */
    public Address mRawAddress;
    public int mErrorCode = 0;
    public String mErrorDescription = "";

    public JeeOPlusAddressData()
    {
    }

    public JeeOPlusAddressData(final double latitude, final double longitude)
    {
        setLocation(latitude, longitude);
    }

    public JeeOPlusAddressData(final double latitude, final double longitude, final String address)
    {
        setLocation(latitude, longitude);
        mAddress = address;
    }

    public JeeOPlusAddressData(final double latitude, final double longitude, final Address address)
    {
        setLocation(latitude, longitude);
        mAddress = CoreHelper.getAddressDescription(address);
        mRawAddress = address;
    }

    //
    // Parcelable
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeString(mAddress);
        out.writeInt(mErrorCode);
        out.writeString(mErrorDescription);
    }

    public static final Parcelable.Creator<JeeOPlusAddressData> CREATOR = new Parcelable.Creator<JeeOPlusAddressData>() {
        public JeeOPlusAddressData createFromParcel(Parcel in) {
            return new JeeOPlusAddressData(in);
        }

        public JeeOPlusAddressData[] newArray(int size) {
            return new JeeOPlusAddressData[size];
        }
    };

    private JeeOPlusAddressData(Parcel in) {
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAddress = in.readString();
        mErrorCode = in.readInt();
        mErrorDescription = in.readString();
    }

    /**
     * Exactly zero for either coordinate counts as "no location", so a default-constructed object
     * returns false, and so would a real point at (0.0, 77.2).
     */
    public boolean hasLocation() { return mLatitude != 0 && mLongitude != 0; }

    //
    // Helper calls
    //

    private void setLocation(final double latitude, final double longitude)
    {
        mLatitude = latitude;
        mLongitude = longitude;
    }
}
