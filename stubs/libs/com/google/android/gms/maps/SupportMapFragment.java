/* Stand-in for Google Play services maps (see README): the real map needs Google's renderer. This one keeps camera, markers and lines and draws them plainly. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class SupportMapFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        return mapView;
    }

    /** The map is handed over on the main thread, once the fragment's view exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mapView != null)
                    callback.onMapReady(mapView.map);
                else
                    getMapAsync(callback);
            }
        });
    }

    /** Draws the lines and the markers on a plain ground; a tap on a marker clicks it. */
    private static class MapView extends View {
        final GoogleMap map = new GoogleMap(this);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setClickable(true);
        }

        /**
         * Draws no tiles, just a flat ground; a marker without an icon bitmap is a red dot, not
         * the default pin.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFE8EFE0);
            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : map.getPolylines()) {
                Path path = new Path();
                List<com.google.android.gms.maps.model.LatLng> points = line.getOptions().getPoints();
                for (int i = 0; i < points.size(); i++) {
                    Point p = map.toScreenLocation(points.get(i));
                    if (i == 0)
                        path.moveTo(p.x, p.y);
                    else
                        path.lineTo(p.x, p.y);
                }
                paint.setColor(line.getOptions().getColor());
                paint.setStrokeWidth(line.getOptions().getWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFD32F2F);
            for (Marker marker : map.getMarkers()) {
                Point p = map.toScreenLocation(marker.getPosition());
                Bitmap icon = marker.getOptions().getIconBitmap();
                if (icon != null)
                    canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
                else
                    canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, paint);
            }
        }

        /**
         * Panning and zooming are not handled; a lifted finger clicks the last-added marker near
         * it, and the result of onMarkerClick is ignored, so nothing centres or opens an info
         * window as Play services does on false.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isClickable() || event.getAction() != MotionEvent.ACTION_UP || map.markerClickListener == null)
                return isClickable();
            List<Marker> markers = map.getMarkers();
            float radius = 24 * getResources().getDisplayMetrics().density;
            for (int i = markers.size() - 1; i >= 0; i--) {
                Point p = map.toScreenLocation(markers.get(i).getPosition());
                if (Math.abs(event.getX() - p.x) < radius && event.getY() < p.y + radius / 2 && p.y - event.getY() < 2 * radius) {
                    map.markerClickListener.onMarkerClick(markers.get(i));
                    break;
                }
            }
            return true;
        }
    }
}
