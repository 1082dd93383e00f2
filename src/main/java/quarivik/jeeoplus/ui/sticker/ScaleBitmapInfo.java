/*
 * Pairs a bitmap with a flag telling whether it carries animated data.
 */
package quarivik.jeeoplus.ui.sticker;

import android.graphics.Bitmap;

public class ScaleBitmapInfo {
    public Bitmap mBitmap;
    public boolean mHasAnimatedData;

    public ScaleBitmapInfo(Bitmap bitmap, boolean animatedData) {
        mBitmap = bitmap;
        mHasAnimatedData = animatedData;
    }
}
