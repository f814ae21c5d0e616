/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps, not served by any registry
 * here): a plain map that holds its camera, markers and listeners; nothing is drawn from tiles.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** A plain view standing for the map: it shows the camera target, and a tap clicks the map there. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(requireContext());
        TextView view = new TextView(requireContext());
        view.setOnClickListener(v -> {
            LatLng target = map.getCameraPosition().target;
            map.click(target);
            view.setText(target.toString());
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) callback.onMapReady(map);
        pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null && getView() != null) {
            getView().post(() -> callback.onMapReady(map));
        } else {
            pending.add(callback);
        }
    }
}
