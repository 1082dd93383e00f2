package quarivik.jeeoplus.core.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A name and value pair, such as a request parameter or header, that can travel in an Intent to
 * JeeOPlusHttpRequestService. The parcel holds the name, then the value.
 */
public class ParcelableNameValuePair implements Parcelable {

    private final String mName;
    private final String mValue;

    public ParcelableNameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    private ParcelableNameValuePair(Parcel in) {
        mName = in.readString();
        mValue = in.readString();
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel in) {
            return new ParcelableNameValuePair(in);
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mValue);
    }
}
