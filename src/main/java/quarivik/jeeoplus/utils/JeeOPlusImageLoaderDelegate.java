package quarivik.jeeoplus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The network image loader that screens implementing JeeOPlusImageLoader hand out: a Volley
 * request queue and an ImageLoader over an in-memory bitmap cache. With an image size limit,
 * images are decoded no larger than that height (isHeightLimit) or width, so lists and detail
 * pages do not keep full-size bitmaps. reset ends the queue and empties the cache; the delegate is
 * not used after it.
 */
public class JeeOPlusImageLoaderDelegate {

    /**
     * Default cache share of the heap for the size-limited loaders.
     */
    private static final int HEAP_FRACTION = 8;

    private final RequestQueue mRequestQueue;
    private final BitmapCache mBitmapCache;
    private final ImageLoader mImageLoader;

    /**
     * Bitmaps keyed as ImageLoader keys them, counted by their byte size up to the given total.
     */
    public static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        public BitmapCache(int maxSizeBytes) {
            super(maxSizeBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    /**
     * Images are decoded with their height (isHeightLimit) or width at most maxImageSize pixels,
     * and the cache holds up to an eighth of the heap.
     */
    public JeeOPlusImageLoaderDelegate(Context context, final boolean isHeightLimit, final int maxImageSize) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mBitmapCache = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / HEAP_FRACTION));
        mImageLoader = new ImageLoader(mRequestQueue, mBitmapCache) {
            @Override
            protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                                       ImageView.ScaleType scaleType, String cacheKey) {
                // 0 means unbounded in Volley
                if (isHeightLimit) {
                    maxHeight = (maxHeight == 0) ? maxImageSize : Math.min(maxHeight, maxImageSize);
                } else {
                    maxWidth = (maxWidth == 0) ? maxImageSize : Math.min(maxWidth, maxImageSize);
                }
                return super.makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
            }
        };
    }

    /**
     * Images are decoded at the size asked for, and the cache holds up to cacheSizeBytes.
     */
    public JeeOPlusImageLoaderDelegate(Context context, int cacheSizeBytes) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mBitmapCache = new BitmapCache(cacheSizeBytes);
        mImageLoader = new ImageLoader(mRequestQueue, mBitmapCache);
    }

    /**
     * The key under which ImageLoader caches the image of url requested at that size and scale
     * type, so a bitmap put under it is found by ImageLoader.isCached and get.
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append("#S").append(scaleType.ordinal()).append(url)
                .toString();
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    /**
     * Cancels every pending request, stops the queue's threads and drops the cached bitmaps.
     */
    public void reset() {
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        mRequestQueue.stop();
        mBitmapCache.evictAll();
    }
}
