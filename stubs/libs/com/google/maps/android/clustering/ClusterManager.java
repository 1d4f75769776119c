/* Stand-in for android-maps-utils (see README): it is built on the maps, which are stand-ins here. */
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Groups the items that fall in one 100 dp square of the map's view, anew at each zoom. */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final Context context;
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private float zoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    /**
     * Groups items into fixed screen grid cells, at once on the calling thread, while the library
     * groups them by distance with its algorithm in a background task.
     */
    public void cluster() {
        zoom = map.getCameraPosition().zoom;
        int cell = (int) (100 * context.getResources().getDisplayMetrics().density);
        Map<String, Cluster<T>> clusters = new LinkedHashMap<>();
        for (T item : items) {
            Point p = map.toScreenLocation(item.getPosition());
            String key = Math.floorDiv(p.x, cell) + ":" + Math.floorDiv(p.y, cell);
            if (!clusters.containsKey(key))
                clusters.put(key, new Cluster<T>());
            clusters.get(key).add(item);
        }
        renderer.render(new ArrayList<>(clusters.values()));
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != zoom)
            cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Object clicked = renderer.getClusterOrItem(marker);
        if (clicked instanceof Cluster)
            return clusterClickListener != null && clusterClickListener.onClusterClick((Cluster<T>) clicked);
        return clicked != null && itemClickListener != null && itemClickListener.onClusterItemClick((T) clicked);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
