/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Play services can't be had
 * here): a map on a plain view, without tiles. It keeps its markers and camera, draws the markers
 * on a plain background and calls the listeners the app sets:
 * - dragging a draggable marker moves it (drag start, drag, drag end);
 * - dragging elsewhere pans the camera; moveCamera and the end of a pan call the camera change
 *   listener;
 * - the my-location button (shown while my-location is enabled) calls its click listener and, if
 *   that returns false, moves the camera to the newest last known location of LocationManager;
 * - a marker's info window shows the view of the info window adapter above the marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Marker images are drawn in the order they were added, later ones on top, and hit-tested from the
 * top down. Unlike Google Maps, the map has no tiles and no zoom, rotate or tilt gestures. A tap
 * on a marker neither opens its info window nor calls a click listener, so a window appears only
 * when a marker reports through onMarkerChanged that its window is shown.
 */
public final class GoogleMap implements Marker.Owner {

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * getInfoWindow gives the whole window; when it returns null, getInfoContents gives the
     * contents of a default window; when both return null, no window is shown.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /**
     * Returns true when it has handled the click; false lets the map move to the user's location.
     */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private static final int BACKGROUND_COLOR = Color.rgb(0xE8, 0xE4, 0xD8);

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final Map<Marker, Bitmap> mMarkerBitmaps = new HashMap<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private Marker mInfoWindowMarker;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

    GoogleMap(Context context) {
        mView = new MapView(context);
    }

    View getView() {
        return mView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    /**
     * Removes all markers.
     */
    public void clear() {
        mMarkers.clear();
        mMarkerBitmaps.clear();
        mInfoWindowMarker = null;
        mView.setInfoWindow(null);
        mView.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCameraPosition(update.getCameraPosition());
        onCameraChanged();
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition, mView.getWidth(), mView.getHeight(),
                mView.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /**
     * Shows or hides the my-location button.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // Only the button is shown or hidden here, and no permission is checked. The real method
        // also draws the user's location on the map and throws SecurityException without location
        // permission.
        mView.mMyLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    /**
     * Hands the callback, on the main thread, an image of the map (background and markers), or
     * null while the map's view has no size.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (mView.getWidth() > 0 && mView.getHeight() > 0) {
                    bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                    drawMap(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    // Marker.Owner
    @Override
    public void onMarkerChanged(Marker marker) {
        if (marker.isInfoWindowShown()) {
            Marker previous = mInfoWindowMarker;
            mInfoWindowMarker = marker;
            if (previous != null && previous != marker) {
                previous.hideInfoWindow();
            }
            // The adapter's view itself is placed on the map, so later changes to it show on
            // screen. Google Maps instead draws the window once as an image.
            mView.setInfoWindow(createInfoWindow(marker));
        } else if (marker == mInfoWindowMarker) {
            mInfoWindowMarker = null;
            mView.setInfoWindow(null);
        }
        mView.invalidate();
    }

    private void setCameraPosition(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
        mView.requestLayout();
        mView.invalidate();
    }

    private void onCameraChanged() {
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    private View createInfoWindow(Marker marker) {
        if (mInfoWindowAdapter != null) {
            View window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window != null) {
                return window;
            }
            View contents = mInfoWindowAdapter.getInfoContents(marker);
            return contents != null ? createDefaultInfoWindow(contents) : null;
        }
        if (marker.getTitle() == null) {
            return null;
        }
        // The default window holds only the title. Google Maps' default window also shows the
        // marker's snippet.
        TextView title = new TextView(mView.getContext());
        title.setText(marker.getTitle());
        return createDefaultInfoWindow(title);
    }

    private View createDefaultInfoWindow(View contents) {
        FrameLayout window = new FrameLayout(mView.getContext());
        int padding = Math.round(8 * mView.getResources().getDisplayMetrics().density);
        window.setPadding(padding, padding, padding, padding);
        window.setBackgroundColor(Color.WHITE);
        removeFromParent(contents);
        window.addView(contents);
        return window;
    }

    private static void removeFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private Bitmap getMarkerBitmap(Marker marker) {
        Bitmap bitmap = mMarkerBitmaps.get(marker);
        if (bitmap == null && !mMarkerBitmaps.containsKey(marker)) {
            bitmap = marker.getIcon().getBitmap(mView.getResources());
            mMarkerBitmaps.put(marker, bitmap);
        }
        return bitmap;
    }

    private void drawMap(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = getProjection();
        for (Marker marker : mMarkers) {
            Bitmap bitmap = getMarkerBitmap(marker);
            if (bitmap != null && marker.getPosition() != null) {
                Point point = projection.toScreenLocation(marker.getPosition());
                // The image's bottom centre always sits on the marker's position. Google Maps
                // places it by the marker's anchor.
                canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), null);
            }
        }
    }

    /**
     * The topmost draggable marker whose image covers the point, or null.
     */
    private Marker findDraggableMarker(float x, float y) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Bitmap bitmap = getMarkerBitmap(marker);
            if (!marker.isDraggable() || bitmap == null || marker.getPosition() == null) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(x - point.x) <= bitmap.getWidth() / 2f && y <= point.y && y >= point.y - bitmap.getHeight()) {
                return marker;
            }
        }
        return null;
    }

    private void moveToMyLocation() {
        LocationManager locationManager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(
                    new LatLng(last.getLatitude(), last.getLongitude()), mCameraPosition.zoom)));
        }
    }

    /**
     * The map's view: the map drawn by drawMap, the info window and the my-location button.
     */
    private class MapView extends FrameLayout {
        final ImageButton mMyLocationButton;
        private View mInfoWindow;
        private final int mTouchSlop;
        private Marker mDraggedMarker;
        private boolean mMoving;
        private float mDownX;
        private float mDownY;
        private float mLastX;
        private float mLastY;

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            mMyLocationButton = new ImageButton(context);
            mMyLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
            mMyLocationButton.setContentDescription("My location");
            mMyLocationButton.setVisibility(View.GONE);
            mMyLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnMyLocationButtonClickListener == null
                            || !mOnMyLocationButtonClickListener.onMyLocationButtonClick()) {
                        moveToMyLocation();
                    }
                }
            });
            addView(mMyLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
        }

        void setInfoWindow(View infoWindow) {
            if (mInfoWindow != null && mInfoWindow != infoWindow) {
                removeView(mInfoWindow);
            }
            if (infoWindow != null && infoWindow.getParent() != this) {
                removeFromParent(infoWindow);
                addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            mInfoWindow = infoWindow;
            requestLayout();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The info window stands above its marker's image.
            if (mInfoWindow != null && mInfoWindowMarker != null && mInfoWindowMarker.getPosition() != null) {
                Point point = getProjection().toScreenLocation(mInfoWindowMarker.getPosition());
                Bitmap bitmap = getMarkerBitmap(mInfoWindowMarker);
                int bottomY = point.y - (bitmap != null ? bitmap.getHeight() : 0);
                int width = mInfoWindow.getMeasuredWidth();
                int height = mInfoWindow.getMeasuredHeight();
                mInfoWindow.layout(point.x - width / 2, bottomY - height, point.x - width / 2 + width, bottomY);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawMap(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = x;
                    mDownY = y;
                    mLastX = x;
                    mLastY = y;
                    mMoving = false;
                    mDraggedMarker = findDraggableMarker(x, y);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!mMoving) {
                        // A marker's drag starts as soon as the finger moves past the touch slop.
                        // In Google Maps a marker is dragged only after a long press.
                        if (Math.hypot(x - mDownX, y - mDownY) < mTouchSlop) {
                            return true;
                        }
                        mMoving = true;
                        if (mDraggedMarker != null && mOnMarkerDragListener != null) {
                            mOnMarkerDragListener.onMarkerDragStart(mDraggedMarker);
                        }
                    }
                    if (mDraggedMarker != null) {
                        mDraggedMarker.setPosition(getProjection().fromScreenLocation(x, y));
                        if (mOnMarkerDragListener != null) {
                            mOnMarkerDragListener.onMarkerDrag(mDraggedMarker);
                        }
                    } else {
                        // The point under the finger stays under it.
                        LatLng target = getProjection().fromScreenLocation(getWidth() / 2f - (x - mLastX),
                                getHeight() / 2f - (y - mLastY));
                        setCameraPosition(new CameraPosition(target, mCameraPosition.zoom));
                    }
                    mLastX = x;
                    mLastY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mMoving) {
                        if (mDraggedMarker != null) {
                            if (mOnMarkerDragListener != null) {
                                mOnMarkerDragListener.onMarkerDragEnd(mDraggedMarker);
                            }
                        } else {
                            onCameraChanged();
                        }
                    }
                    mDraggedMarker = null;
                    mMoving = false;
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
