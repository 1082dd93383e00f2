/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (Play services can't
 * be had here): the image of a marker, made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class BitmapDescriptor {

    interface Source {
        Bitmap createBitmap(Resources resources);
    }

    private final Source mSource;

    BitmapDescriptor(Source source) {
        mSource = source;
    }

    /**
     * The marker image, drawn with its bottom centre on the marker's position.
     */
    public Bitmap getBitmap(Resources resources) {
        return mSource.createBitmap(resources);
    }
}
