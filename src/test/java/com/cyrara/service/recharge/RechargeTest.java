/*
 * Tests the recharge service's map, list and shop pages with the clock forced to noon and the
 * phone fixed in the Marais, against the shops Backend serves. It covers clusters, open and closed
 * marker icons, a shop page, the walking route redrawn on a new fix, and the list of the ten
 * nearest shops. The map helper waits for the map callback, marker finds a shop's marker, and tap
 * touches a marker's screen point.
 */
package com.cyrara.service.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;
import com.cyrara.service.recharge.utils.ConstRecharge;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The recharge service at noon, the phone at the Marais (stubs/data/shops.json). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RechargeTest extends RunOnPhone {

    /** With only the shops of stubs/data named, in that order. */
    private void openMap(String... only) throws Exception {
        // Noon minus the current UTC time of day: at 15:00 UTC the offset is 43200000 - 54000000 =
        // -3 h, so the local clock reads 12:00. The offset stays within -12 h to +12 h.
        long offset = 12 * 3600000L - System.currentTimeMillis() % 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * 3600000L ? offset - 86400000L : offset), "Noon"));
        home();
        // With names given, Backend's shops are emptied and refilled with those shops only, in the
        // order the names come.
        if (only.length > 0) {
            JsonArray kept = new JsonArray();
            for (String name : only)
                for (JsonElement shop : backend.shops)
                    if (shop.getAsJsonObject().get("name").getAsString().equals(name))
                        kept.add(shop);
            while (backend.shops.size() > 0)
                backend.shops.remove(0);
            backend.shops.addAll(kept);
        }
        ((ViewGroup) ((ViewGroup) Host.current().findViewById(R.id.services_layout)).getChildAt(0)).getChildAt(1).performClick();
        Host.runUntil(() -> Host.current() instanceof MapShops, 30);
        Host.run(500);
        fix(48.8555, 2.3630);
        Host.run(1000);
    }

    private static GoogleMap map() throws Exception {
        // getMapAsync hands the map to a callback, so it is collected in a list and awaited for up
        // to 5.
        List<GoogleMap> map = new ArrayList<>();
        ((SupportMapFragment) ((FragmentActivity) Host.current()).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::add);
        Host.runUntil(() -> !map.isEmpty(), 5);
        return map.get(0);
    }

    private static Marker marker(GoogleMap map, String name) {
        for (Marker marker : map.getMarkers())
            if (marker.getSnippet() != null && ConstRecharge.shops.get(marker.getSnippet()).name.equals(name))
                return marker;
        throw new AssertionError("no marker for " + name);
    }

    private static void tap(GoogleMap map, Marker marker) throws Exception {
        android.graphics.Point p = map.toScreenLocation(marker.getPosition());
        View mapView = ((SupportMapFragment) ((FragmentActivity) Host.current()).getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        // A single ACTION_UP is dispatched at the marker's screen point, 10 px up.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
        Host.run(300);
    }

    private static int middle(Bitmap icon) {
        // The colour at the icon's centre tells the open and closed pictos apart.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private static String text(int id) {
        return ((TextView) Host.current().findViewById(id)).getText().toString();
    }

    @Test
    public void theMapShowsEachShopsPictoOpenOrClosedAndAMarkerOpensThePageAndTheRoute() throws Exception {
        openMap();
        GoogleMap map = map();
        // Zoomed out, the shops gather in a cluster, which a tap zooms into.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 8));
        Marker cluster = map.getMarkers().stream().filter(m -> m.getSnippet() == null).findFirst().get();
        tap(map, cluster);
        assertEquals(9, map.getCameraPosition().zoom, 1e-6);
        assertEquals(cluster.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
        // The location button centres the map on the phone.
        Host.current().findViewById(R.id.my_location_button).performClick();
        Host.run(300);
        assertEquals(48.8555, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals("open", 0xFF6D4C41, middle(marker(map, "Café des Vosges").getOptions().getIconBitmap()));
        assertEquals("closed", 0xFF9E9E9E, middle(marker(map, "Boulangerie Saint-Paul").getOptions().getIconBitmap()));

        tap(map, marker(map, "Café des Vosges"));
        Host.runUntil(() -> Host.current() instanceof ShopPage, 10);
        Host.run(1000);
        assertEquals("Café des Vosges", text(R.id.shop_name));
        assertEquals("ouvert", text(R.id.shop_status));
        assertEquals("ferme à 18:00", text(R.id.shop_opening_hours));
        // Backend.directions never gives less than "1 min": 26 m at 5000/3600 m/s is 19 s, and (19
        // + 30) / 60 = 0, raised to 1.
        assertEquals("1 min", text(R.id.picto_marche_txt));
        assertEquals("92 recommandent ce lieu", text(R.id.tripadvisor_txt));
        assertEquals("1250 likes", text(R.id.facebook_txt));
        // On the shop page, the first marker is expected to be the shop's own, in its open colour.
        assertEquals("the shop's marker", 0xFF6D4C41, middle(map().getMarkers().get(0).getOptions().getIconBitmap()));

        Host.current().findViewById(R.id.map_view_on_click).performClick();
        Host.runUntil(() -> Host.current() instanceof MapGoThere, 10);
        Host.run(1000);
        // Backend.directions starts the route at the origin and ends it at the destination, so its
        // first latitude is the phone's and its last longitude the shop's.
        List<LatLng> route = map().getPolylines().get(0).getOptions().getPoints();
        assertEquals(48.8555, route.get(0).latitude, 1e-5);
        assertEquals(2.3632, route.get(route.size() - 1).longitude, 1e-5);
        // A new fix must make the screen ask for a route again, so the newest polyline starts at
        // 48.8530.
        fix(48.8530, 2.3640);
        Host.run(1000);
        List<Polyline> lines = map().getPolylines();
        assertEquals("the route is drawn again", 48.8530, lines.get(lines.size() - 1).getOptions().getPoints().get(0).latitude, 1e-5);
        // The map the user moved stays where it is through a later layout.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.86, 2.35), 12));
        ((SupportMapFragment) ((FragmentActivity) Host.current()).getSupportFragmentManager().findFragmentById(R.id.map)).getView().requestLayout();
        Host.run(300);
        assertEquals(48.86, map().getCameraPosition().target.latitude, 1e-6);
    }

    private static void row(String name) throws Exception {
        // Selects the named shop's index so its row is laid out, then clicks the child showing
        // that name. If no row shows it, the wait for ShopPage times out.
        ListView list = (ListView) Host.current().findViewById(R.id.list_view);
        for (int i = 0; i < ConstRecharge.shopsList.size(); i++)
            if (ConstRecharge.shopsList.get(i).shop.name.equals(name))
                list.setSelection(i);
        Host.run(300);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.shop_name)).getText().toString().equals(name))
                list.getChildAt(i).performClick();
        Host.runUntil(() -> Host.current() instanceof ShopPage, 10);
        Host.run(300);
    }

    private void openList(String... only) throws Exception {
        openMap(only);
        Host.current().findViewById(R.id.list_view_button_rl).performClick();
        Host.runUntil(() -> Host.current() instanceof ListShops, 10);
        Host.run(500);
    }

    @Test
    public void theListHoldsTheTenNearestShopsNearestFirstAndItsPagesTellTodaysHours() throws Exception {
        openList();
        // Ten shops, each no farther than the next.
        assertEquals(10, ConstRecharge.shopsList.size());
        for (int i = 1; i < 10; i++)
            assertTrue(ConstRecharge.shopsList.get(i - 1).dist <= ConstRecharge.shopsList.get(i).dist);
        assertEquals("Café des Vosges", ConstRecharge.shopsList.get(0).shop.name);
        assertEquals("26 m", ((TextView) ((ListView) Host.current().findViewById(R.id.list_view)).getChildAt(0).findViewById(R.id.picto_marche_txt)).getText().toString());

        row("Boulangerie Saint-Paul");
        assertEquals("fermé", text(R.id.shop_status));
        // At noon this shop is closed and is expected to open at 14:00 the same day.
        assertEquals("ouvre à 14:00", text(R.id.shop_opening_hours));
        Host.current().onBackPressed();
        Host.runUntil(() -> Host.current() instanceof ListShops, 10);
        Host.run(300);
        row("Librairie du Marais");
        assertEquals("Fermé", text(R.id.shop_opening_hours));
    }

    @Test
    public void withFewerThanTenShopsTheListHoldsThemNearestFirst() throws Exception {
        // The names come in another order than distance, yet the list puts the nearest, Café des
        // Vosges, first.
        openList("Café de l'Hôtel de Ville", "Boulangerie Birague", "Café des Vosges");
        ListView list = (ListView) Host.current().findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Café des Vosges", ((TextView) list.getChildAt(0).findViewById(R.id.shop_name)).getText().toString());
        assertEquals("Café de l'Hôtel de Ville", ((TextView) list.getChildAt(2).findViewById(R.id.shop_name)).getText().toString());
    }
}
