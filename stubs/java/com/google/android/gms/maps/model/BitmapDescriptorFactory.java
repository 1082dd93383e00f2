/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (Play
 * services can't be had here): marker images from a resource, or a default pin in a hue.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_AZURE = 210.0f;
    public static final float HUE_VIOLET = 270.0f;

    private BitmapDescriptorFactory() {
    }

    /**
     * A round pin in the given hue (0 to 360 degrees), 20 dp wide and 30 dp high.
     */
    public static BitmapDescriptor defaultMarker(final float hue) {
        // Unlike Google's default marker, a tinted teardrop pin image, this stub draws a filled
        // circle above a line: at density 2, a 40 by 60 px bitmap with a circle of radius 20
        // centred at (20, 20).
        return new BitmapDescriptor(new BitmapDescriptor.Source() {
            @Override
            public Bitmap createBitmap(Resources resources) {
                float density = resources.getDisplayMetrics().density;
                int width = Math.round(20 * density);
                int height = Math.round(30 * density);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.HSVToColor(new float[] {hue, 1.0f, 1.0f}));
                canvas.drawCircle(width / 2f, width / 2f, width / 2f, paint);
                paint.setStrokeWidth(2 * density);
                canvas.drawLine(width / 2f, width / 2f, width / 2f, height, paint);
                return bitmap;
            }
        });
    }

    public static BitmapDescriptor fromResource(final int resourceId) {
        return new BitmapDescriptor(new BitmapDescriptor.Source() {
            @Override
            public Bitmap createBitmap(Resources resources) {
                return BitmapFactory.decodeResource(resources, resourceId);
            }
        });
    }
}
