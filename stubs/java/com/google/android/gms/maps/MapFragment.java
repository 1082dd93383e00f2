/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (Play services can't be had
 * here): a framework fragment showing a GoogleMap on a plain view (see GoogleMap).
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final MapFragments mMapFragments = new MapFragments();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mMapFragments.onCreateView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapFragments.onDestroyView();
    }

    /**
     * Hands the map to the callback on the main thread, once the fragment's view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mMapFragments.getMapAsync(callback);
    }
}
