/*
 * Drives shop registration screens 1 to 4 while the catalogue route is made to fail. It checks
 * that a missing city or description keeps the user on the current screen, and that changing the
 * country sets or clears ConstConfig.region. It also checks how the hour rows become the week's
 * opening hours. The row and time helpers reach the list rows and the time picker that an hour
 * field opens.
 */
package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.cyrara.app.R;
import com.cyrara.host.Backend;
import com.cyrara.host.Host;
import com.cyrara.service.config.utils.ConstConfig;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ShopRegistrationRulesTest extends ConfigRun {
    /**
     * Scrolls so the row is laid out, then turns the adapter index into a child index, because a
     * ListView only holds children for rows on screen: with index 3 and first visible row 1, child
     * 2 is returned.
     */
    private static View row(int index) throws Exception {
        ListView list = (ListView) Host.current().findViewById(R.id.opening_hours_list);
        list.setSelection(index);
        Host.run(100);
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    /**
     * Clicks the field and takes the dialog Robolectric last recorded as the time picker it
     * opened. It then sets the time and presses the positive button; the 100 ms run lets the
     * screen take the new time.
     */
    private static void time(View field, int hour, int minute) throws Exception {
        field.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    @Test
    public void requiredFieldsStopTheStepsAndHoursAreSplitAtMidnightAndMerged() throws Exception {
        toSignIn();
        // The catalogue reload after the sign-in fails: the registration goes on all the same.
        backend.route("GET /service", r -> {
            // Backend.handle turns this Status into an HTTP 500 answer whose body has success
            // false and this message.
            throw new Backend.Status(500, "Indisponible");
        });
        signIn();
        address("Boulangerie Carnot", "4 place Carnot", "69002", "", 1);
        assertTrue("no city, no next step", Host.current() instanceof ShopRegistrationScreen1);
        address("Boulangerie Carnot", "4 place Carnot", "69002", "Lyon", 1);
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen2, 10);
        assertEquals("BRU", ConstConfig.region.iso3);
        // Back to screen 1, so that another country can be given for the same address.
        Host.current().onBackPressed();
        Host.run(300);
        // Luxembourg has no regions: the one of Belgium is not kept.
        address("Boulangerie Carnot", "4 place Carnot", "69002", "Lyon", 2);
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen2, 10);
        assertNull(ConstConfig.region);
        assertEquals(45.7498, ConstConfig.latitude, 1e-6);
        Host.current().findViewById(R.id.img_2).performClick();
        Host.click("Suivant");
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen3, 10);

        // Monday 22:00-02:00; Tuesday 01:00-03:00; a row with no day; Thursday, after a closed Wednesday.
        time(row(0).findViewById(R.id.hour_start), 22, 0);
        time(row(0).findViewById(R.id.hour_end), 2, 0);
        // The expected hours below keep only Monday from row 0, so these clicks uncheck the
        // weekdays the first row starts with, apart from Monday.
        for (int day : new int[]{R.id.check_box_tuesday, R.id.check_box_wednesday, R.id.check_box_thursday, R.id.check_box_friday})
            row(0).findViewById(day).performClick();
        for (int i = 0; i < 3; i++) {
            // The rows added here start with no day checked: row 2 gets none and adds nothing, and
            // row 3 gets only Thursday, with its hours left as they are.
            Host.current().findViewById(R.id.add_schedule).performClick();
            Host.run(300);
        }
        time(row(1).findViewById(R.id.hour_start), 1, 0);
        time(row(1).findViewById(R.id.hour_end), 3, 0);
        row(1).findViewById(R.id.check_box_tuesday).performClick();
        row(3).findViewById(R.id.check_box_thursday).performClick();
        Host.click("Suivant");
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen4, 10);
        // Monday 22:00-02:00 is split at midnight into Monday 22:00-23:59 and Tuesday 00:00-02:00.
        // That second part overlaps Tuesday's 01:00-03:00 row and is merged into 00:00-03:00.
        // Wednesday, the day-less row and Friday to Sunday give empty lists, and Thursday keeps
        // 00:00-23:59.
        assertEquals(Arrays.asList(
                Collections.singletonList(Arrays.asList("22:00", "23:59")),
                Collections.singletonList(Arrays.asList("00:00", "03:00")),
                Collections.emptyList(), Collections.singletonList(Arrays.asList("00:00", "23:59")),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
                ConstConfig.openingHours);

        Host.click("Suivant");
        assertTrue("no description, no next step", Host.current() instanceof ShopRegistrationScreen4);
    }
}
