/*
 * Stand-in for Google Maps' com.google.android.gms.maps.Projection (Play services can't be had
 * here): converts between points on the earth and pixels on the map's view for the camera position
 * at the time GoogleMap.getProjection() was called. The map uses the Web Mercator projection: at
 * zoom z the earth is 256 dp * 2^z wide, and the camera's target is at the centre of the view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorldSize = 256 * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double x = mWidth / 2.0 + (worldX(location.longitude) - worldX(mCamera.target.longitude)) * mWorldSize;
        double y = mHeight / 2.0 + (worldY(location.latitude) - worldY(mCamera.target.latitude)) * mWorldSize;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    LatLng fromScreenLocation(float screenX, float screenY) {
        double x = worldX(mCamera.target.longitude) + (screenX - mWidth / 2.0) / mWorldSize;
        double y = worldY(mCamera.target.latitude) + (screenY - mHeight / 2.0) / mWorldSize;
        y = Math.max(0.0, Math.min(1.0, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    /**
     * The longitude as a fraction of the earth's width, 0 at -180 degrees.
     */
    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * The latitude as a fraction of the earth's height in the projection, 0 at the top.
     */
    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0.0, Math.min(1.0, y));
    }
}
