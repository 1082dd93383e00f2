package quarivik.jeeoplus.utils;

import com.android.volley.toolbox.ImageLoader;

/**
 * Provides an image loader and a way to clear it.
 */
public interface JeeOPlusImageLoader {

    /**
     * Gets the image loader which is used to fetch network images
     * 
     * @return The image loader which is used to fetch network images
     */
    public ImageLoader getImageLoader();

    /**
     * Clears the image loader object
     */
    public void clearImageLoader();
}
