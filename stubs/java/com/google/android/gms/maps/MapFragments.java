/*
 * Part of the Google Maps stand-in (Play services can't be had here): what MapFragment and
 * SupportMapFragment share. The fragment's view is the view of its GoogleMap; getMapAsync hands the
 * map to the callbacks on the main thread once the view exists.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class MapFragments {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    View onCreateView(Context context) {
        mMap = new GoogleMap(context);
        deliver();
        return mMap.getView();
    }

    void onDestroyView() {
        mMap = null;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        deliver();
    }

    private void deliver() {
        if (mMap == null || mCallbacks.isEmpty()) {
            return;
        }
        final GoogleMap map = mMap;
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(mCallbacks);
        mCallbacks.clear();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
