/*
 * Drives the home screen after a normal start: the grid of service tiles, the app bar, the drawer,
 * unsubscribing through a tile's cross, and the catalogue screen with its pull to refresh. The
 * grid is read row by row through row(). Row 0 starts with the "+" tile that opens
 * ListServicesActivity and then holds the subscribed services' tiles. Subscriptions are checked on
 * the backend under the device id the app saved in its preferences, which device() reads. Every
 * test starts from home().
 */
package com.cyrara.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Backend;
import com.cyrara.host.Host;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.db.ServiceDB;
import com.cyrara.resource.utils.Const;
import com.cyrara.service.recharge.SplashRecharge;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs with Robolectric's native graphics, so text is measured and laid out as on a device; the
 * line height check on the about screen depends on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends RunOnPhone {
    /**
     * Each child of services_layout is one row of tiles; ViewGroup.getChildAt gives null for an
     * index past the last row.
     */
    private static ViewGroup row(int index) {
        return (ViewGroup) ((ViewGroup) Host.current().findViewById(R.id.services_layout)).getChildAt(index);
    }

    /**
     * The device id the app saved in its preferences, which the backend files subscriptions under.
     */
    private String device() {
        return Const.sharedPreferences.getString("BSP_DEVICE_ID_STRING", null);
    }

    @Test
    public void aTileOpensItsService() throws Exception {
        home();
        // Index 1 of the first row is the first subscribed service after the "+" tile; here it
        // leads to the recharge splash.
        row(0).getChildAt(1).performClick();
        Host.runUntil(() -> Host.current() instanceof SplashRecharge, 10);
        assertEquals("BUBBLES_SERVICE_CHARGE", Const.currentService.code);
    }

    @Test
    public void theAppBarOpensTheNotificationsAndTheDrawerAbout() throws Exception {
        home();
        assertEquals("Version 3.2.3.1", ((TextView) Host.current().findViewById(R.id.nav_drawer_version_number_tv)).getText().toString());
        Host.current().findViewById(R.id.app_bar_bubbles_button).performClick();
        Host.runUntil(() -> Host.current() instanceof NotifsActivity, 10);
        Host.current().onBackPressed();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 10);
        ((DrawerLayout) Host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer was opened without animation just above, so its item can be clicked at once.
        Host.click("Informations");
        Host.runUntil(() -> Host.current() instanceof AboutActivity, 10);
        Host.run(200);
        View text = Host.current().findViewById(R.id.about_text_2);
        // Several lines means taller than three lines of 18 dp, turned into pixels by the density.
        // At a density of 2, that is more than 108 pixels.
        assertTrue("the text is laid out on several lines", text.getHeight() > 3 * 18 * text.getResources().getDisplayMetrics().density);
        // Left with Home, the screen turns its logo no more.
        View logo = Host.current().findViewById(R.id.app_bar_bubbles_logo);
        Host.home();
        // Eleven seconds in the background give any pending rotation time to run; the angle must
        // still be exactly 0.
        Host.run(11000);
        assertEquals(0, logo.getRotation(), 0);
    }

    @Test
    public void aCrossUnsubscribesTheService() throws Exception {
        home();
        // A long press on a subscribed tile brings up the crosses that unsubscribe.
        row(0).getChildAt(1).performLongClick();
        Host.run(200);
        ViewGroup crosses = (ViewGroup) Host.current().findViewById(R.id.services_layout_irl_1);
        assertEquals(View.VISIBLE, crosses.getVisibility());
        // Clicking the first cross drops the first subscribed service: the row goes from 3 tiles
        // to 2, and only "2" is left on the backend.
        crosses.getChildAt(0).performClick();
        // row(0) may be null while the grid has no rows, so it is checked before its count is
        // read.
        Host.runUntil(() -> row(0) != null && row(0).getChildCount() == 2, 10);
        assertEquals("[2]", backend.subscriptions.get(device()).toString());
    }

    @Test
    public void theCatalogueAddsAServiceAndHomeShowsIt() throws Exception {
        home();
        // Child 0 of the first row is the "+" tile.
        row(0).getChildAt(0).performClick();
        Host.runUntil(() -> Host.current() instanceof ListServicesActivity, 10);
        Host.run(500);
        ListView list = (ListView) Host.current().findViewById(R.id.list_view);
        // All five services of the catalogue are listed, subscribed or not.
        assertEquals(5, list.getAdapter().getCount());
        Host.click("Agenda");
        Host.runUntil(() -> Host.current() instanceof AddService, 10);
        assertEquals("Les rendez-vous des lieux que vous visitez.", ((TextView) Host.current().findViewById(R.id.service_description)).getText().toString());
        assertEquals(View.VISIBLE, Host.current().findViewById(R.id.perm_1_rl).getVisibility());
        Host.current().findViewById(R.id.add_service_plus_green).performClick();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 10);
        Host.run(500);
        // Agenda adds "3" to the "1" and "2" the device was subscribed to from the start.
        assertEquals("[1, 2, 3]", backend.subscriptions.get(device()).toString());
        // The "+" tile and two services fill the first row, so the new tile wraps to row 1.
        assertEquals("the new tile starts the second row", 1, row(1).getChildCount());
    }

    @Test
    public void pullingDownShowsTheChangedCatalogueAndKeepsItWhenTheServerFails() throws Exception {
        home();
        row(0).getChildAt(0).performClick();
        Host.runUntil(() -> Host.current() instanceof ListServicesActivity, 10);
        // The backend subscribes the device to Agenda on its own, so only a refresh can show it as
        // activated.
        backend.subscriptions.get(device()).add("3");
        // Index 2 of the catalogue is Agenda, third in the order checked at start.
        JsonObject agenda = backend.catalogue.getAsJsonArray("service").get(2).getAsJsonObject();
        agenda.addProperty("picto_color", "#62A");
        // Index 4 gets a colour that is no hex code at all.
        backend.catalogue.getAsJsonArray("service").get(4).getAsJsonObject().addProperty("picto_color", "jaune");
        pull();
        ServiceDB shown = (ServiceDB) ((ListView) Host.current().findViewById(R.id.list_view)).getAdapter().getItem(2);
        assertEquals("true", shown.activated);
        // Each digit of #62A is doubled: 6, 2 and A become 66, 22 and AA.
        assertEquals("a short colour is expanded", "#6622AA", shown.pictoColor);
        assertEquals("a colour that is none is grey", "#808080", ((ServiceDB) ((ListView) Host.current().findViewById(R.id.list_view)).getAdapter().getItem(4)).pictoColor);

        // From here the refresh fails on the server, and the list must keep the five services it
        // already shows.
        backend.route("GET /service", r -> {
            throw new Backend.Status(500, "Indisponible");
        });
        pull();
        assertEquals(5, ((ListView) Host.current().findViewById(R.id.list_view)).getAdapter().getCount());
    }

    /** A pull: the spinner shows and the listener is called, until the spinner stops. */
    private static void pull() throws Exception {
        // The refresh listener has no public getter, so it is read from the field mListener by
        // reflection. setRefreshing(true) alone shows the spinner but does not call the listener.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) Host.current().findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The app turning the spinner off marks the end of the refresh, whether it succeeded or
        // failed.
        Host.runUntil(() -> !swipe.isRefreshing(), 10);
    }
}
