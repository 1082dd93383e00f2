/*
 * Describes one ride product as public fields: identity, image, pricing figures with currency and
 * distance unit, seat capacity, time estimate and surge factor.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.graphics.Bitmap;

/**
 * Product details
 */
public class ProductDetails {
    public String mId;
    public String mName;
    public String mDescription;
    public String mImageUrl;
    public Bitmap mImage;
    public double mCostPerDistance;
    public double mCostPerMinute;
    public double mCancellationFee;
    public String mDistanceUnit;
    public String mCurrencyCode;
    public int mCapacity;
    public double mMinimumCost;
    public double mBasePrice;
    public int mTimeEstimateMts;
    public double mSurgeFactor;
}
