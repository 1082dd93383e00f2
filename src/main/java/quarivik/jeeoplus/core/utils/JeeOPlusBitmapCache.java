/*
 * Cache of drawables keyed by integer codes, each entry holding a drawable and, when built from a
 * Bitmap, that bitmap. Every put first releases any entry under the same code, recycling its
 * bitmap and clearing its drawable callback. release() frees all entries and nulls the map, so the
 * cache cannot be used afterwards.
 */
package quarivik.jeeoplus.core.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;

public final class JeeOPlusBitmapCache {

    /**
     * Becomes null after release().
     */
    private Map<Integer, BitmapData> mCache;

    public JeeOPlusBitmapCache() {
        mCache = new HashMap<Integer, BitmapData>();
    }

    /**
     * Releases any previous entry first, so the same bitmap must not be put again under its own
     * code, or the new drawable would wrap a recycled bitmap.
     */
    public Drawable put(Resources res, Integer code, Bitmap value) {
        BitmapData data = mCache.get(code);

        if (data != null)
            releaseData(data);

        data = new BitmapData(res, value);
        mCache.put(code, data);

        return data.mDrawable;
    }

    /**
     * Stores the drawable as given; with no bitmap held, releasing it only clears the callback.
     */
    public Drawable put(Integer code, Drawable value) {
        BitmapData data = mCache.get(code);

        if (data != null)
            releaseData(data);

        data = new BitmapData(value);
        mCache.put(code, data);

        return data.mDrawable;
    }

    public Drawable put(Resources res, Integer code, Integer value) {
        // Decodes the resource id to a bitmap and caches it like any other bitmap entry.
        Bitmap bitmap = BitmapFactory.decodeResource(res, value);
        return put(res, code, bitmap);
    }

    public Drawable putVectorDrawable(Resources res, Integer code, Integer value) {
        BitmapData data = mCache.get(code);

        if (data != null)
            releaseData(data);

        data = new BitmapData(res, value);

        mCache.put(code, data);

        return data.mDrawable;
    }

    public Drawable get(Integer key) {
        BitmapData data = mCache.get(key);
        return (data != null) ? data.mDrawable : null;
    }

    public Bitmap getBitmap(Integer key) {
        BitmapData data = mCache.get(key);
        return (data != null) ? data.mBitmap : null;
    }

    /**
     * Any call after this throws NullPointerException, because mCache is null.
     */
    public void release() {
        for (BitmapData data : mCache.values()) {
            releaseData(data);
        }

        mCache.clear();
        mCache = null;
    }

    private void releaseData(BitmapData data) {
        if (data.mBitmap != null) {
            data.mBitmap.recycle();
            data.mBitmap = null;
        }

        if (data.mDrawable != null) {
            // Clears the callback so the dropped drawable no longer calls back into a view.
            data.mDrawable.setCallback(null);
            data.mDrawable = null;
        }
    }

    /**
     * Holds a drawable and, for Bitmap entries only, the bitmap it wraps, so release can recycle
     * that bitmap.
     */
    private class BitmapData {
        public Bitmap mBitmap;
        public Drawable mDrawable;

        public BitmapData(Drawable value) {
            mBitmap = null;
            mDrawable = value;
        }

        public BitmapData(Resources res, Bitmap value) {
            mBitmap = value;
            mDrawable = new BitmapDrawable(res, value);
        }

        public BitmapData(Resources res, int drawableId) {
            mBitmap = null;
            mDrawable = JeeOPlusBackCompat.getVectorDrawable(res, drawableId);
        }
    }
}
