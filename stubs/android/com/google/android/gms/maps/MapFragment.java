// Stand-in for the Play Services MapFragment: a plain view that shows the markers of its map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;

    /**
     * The map lives as long as the fragment, so a retained fragment keeps its markers when its
     * view is made again.
     */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapLayout(inflater.getContext(), getMap());
    }
}
