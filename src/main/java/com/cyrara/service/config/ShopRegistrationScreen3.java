/*
 * Lets the user build a list of opening-hour rows, each with a start time, an end time and a set
 * of weekdays, then turns them into per-day lists stored in ConstConfig.openingHours. The rows
 * live in a static list that the list adapter shows and edits in place through time pickers and
 * checkboxes. On Next, rows with no day are dropped and the rest are bucketed per weekday. Periods
 * that pass midnight are split into the next day, each day is sorted and merged, and the result is
 * serialized to a string and parsed back into nested lists. The activity also runs a navigation
 * drawer and two looping app-bar animations, started in onResume and stopped on pause, back or
 * navigation.
 */
package com.cyrara.service.config;

import android.animation.ObjectAnimator;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.utils.ConstConfig;
import com.cyrara.service.config.utils.Step3ListSchedule;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Third registration step; a row added with the add button or seeded in onResume is shown by
 * MyOpeningHoursAdapter and read back by onNextButtonClick.
 */
public class ShopRegistrationScreen3 extends BaseActivity {


    /**
     * Simple class name, used as the log tag.
     */
    private final String TAG = this.getClass().getSimpleName();
    private DrawerLayout mDrawer = null;

    /**
     * Checked by both animation loops before they re-post themselves; stopAnimations sets it and
     * startAnimations clears it.
     */
    private boolean stopAnimations = false;
    private Handler animDotsHandler = null;
    private Runnable animDotsRunnable = null;
    private ImageView animDots = null;
    private AnimationDrawable frameAnimDots = null;

    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    /**
     * Static, so every instance shares one list; initUI clears it on each onCreate, and the
     * adapter and the conversion code read and change the same objects.
     */
    private static final List<Step3ListSchedule> schedules = new ArrayList<Step3ListSchedule>();
    /**
     * Static as well; initUI replaces it, and the delete click in each row calls
     * notifyDataSetChanged on this field rather than on the row's own adapter.
     */
    private static MyOpeningHoursAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");

        // Returns before setContentView, so nothing below runs when the splash screen has not
        // finished.
        if (!Const.checkIfSplashActivityIsDone(this))
            return;

        setContentView(R.layout.activity_shop_registration_screen_3);

        // If any drawer view is missing or a call fails, the catch starts the app's launch intent;
        // execution still goes on to initUI afterwards.
        try {
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawer.setDrawerListener(toggle);
            toggle.syncState();

            ListView drawerList = (ListView) findViewById(R.id.nav_view_menu_items);
            drawerList.setAdapter(new MyAdapter(this, Const.menuBubbles));

            findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myStartActivity(Const.loginUserClass);
                }
            });

            ((TextView) findViewById(R.id.nav_drawer_version_number_tv))
                    .setText(getString(R.string.nav_drawer_version_number, Const.versionName));
        } catch (Exception ex) {
            // Builds the package's own launch intent, and FLAG_ACTIVITY_CLEAR_TOP clears
            // activities above it if it is already on the stack.
            Intent launchIntent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        }

        initUI();
    }

    /**
     * Gives BaseActivity the drawer found in onCreate; it is null before then.
     */
    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    private void initUI() {
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDrawer.isDrawerOpen(Gravity.START))
                    mDrawer.openDrawer(Gravity.START);
            }
        });

        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity(NotifsActivity.class);
            }
        });

        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
        // The app-bar logo view is kept in a field because animateAppBarLogo rotates it later.
        ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

        // Falls back to a local empty picto when no shop type, or no picture for it, was chosen on
        // an earlier screen.
        if (ConstConfig.shopType != null && ConstConfig.shopType.picto != null)
            ImageLoader.getInstance().displayImage(ConstConfig.shopType.picto, (ImageView) findViewById(R.id.picto));
        else
            ((ImageView) findViewById(R.id.picto)).setImageResource(R.drawable.picto_empty);

        ListView list = (ListView) findViewById(R.id.opening_hours_list);
        // Clearing here means rows from an earlier instance of this screen don't carry over into a
        // new one.
        schedules.clear();
        adapter = new MyOpeningHoursAdapter(this, schedules);
        if (list != null)
            list.setAdapter(adapter);

        findViewById(R.id.add_schedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caps the list at 20 rows; a tap at the cap shows a toast and adds nothing.
                if (schedules.size() >= 20) {
                    Toast.makeText(ShopRegistrationScreen3.this, R.string.max_schedules_reach, Toast.LENGTH_SHORT).show();
                    return;
                }

                schedules.add(new Step3ListSchedule());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "onResume");

        // Seeds one row from 00:00 to 23:59 whenever the list is empty, for example on first entry
        // or after Next removed every row and the user came back.
        if (schedules.size() == 0)
            schedules.add(new Step3ListSchedule(0, 0, 23, 59, true, true, true, true, true, false, false));

        // Refreshes the list because rows may have been added above or removed by cleanSchedules
        // before the user returned.
        adapter.notifyDataSetChanged();

        startAnimations();
    }

    @Override
    protected void onPause() {
        // Animations stop before the superclass pause, so no handler post re-arms them while the
        // screen is hidden.
        stopAnimations();
        super.onPause();
    }

    /**
     * Order matters: empty rows must be removed before getOpeningHours reads the list, and the
     * result must be stored in ConstConfig before the next screen starts.
     */
    public void onNextButtonClick(View view) {
        cleanSchedules();
        ConstConfig.openingHours = getOpeningHours();
        myStartActivity(ShopRegistrationScreen4.class);
    }

    /**
     * Removes from the shared list every row with no weekday ticked, and every row already flagged
     * virgin; it also sets virgin on the dayless ones.
     */
    private void cleanSchedules() {
        List<Integer> indexes = new ArrayList<>();

        // Walking backwards records indexes from highest to lowest, so removing one never shifts
        // an index still waiting to be removed.
        for (int i = schedules.size() - 1; i >= 0; --i) {
            Step3ListSchedule schedule = schedules.get(i);
            if (!schedule.monday && !schedule.tuesday && !schedule.wednesday &&
                    !schedule.thursday && !schedule.friday && !schedule.saturday && !schedule.sunday)
                schedule.virgin = true;
            if (schedule.virgin)
                indexes.add(i);
        }

        // The Integer is unboxed to int, so remove(int) removes by position, not by value. For
        // indexes [4, 1], row 4 goes first and row 1 stays where it was.
        for (int i : indexes)
            schedules.remove(i);
    }

    /**
     * Each period is an array of start hour, start minute, end hour and end minute. The steps
     * below must run in order: bucket, split over midnight, sort, merge, serialize, parse.
     */
    private List<List<List<String>>> getOpeningHours() {

        List<Integer[]> monday = new ArrayList<>();
        List<Integer[]> tuesday = new ArrayList<>();
        List<Integer[]> wednesday = new ArrayList<>();
        List<Integer[]> thursday = new ArrayList<>();
        List<Integer[]> friday = new ArrayList<>();
        List<Integer[]> saturday = new ArrayList<>();
        List<Integer[]> sunday = new ArrayList<>();

        // A row ticked for several days adds its own array to each of those days' lists.
        for (Step3ListSchedule schedule : schedules) {
            if (schedule.monday)
                monday.add(new Integer[] {schedule.hourStart, schedule.minStart, schedule.hourEnd, schedule.minEnd});
            if (schedule.tuesday)
                tuesday.add(new Integer[] {schedule.hourStart, schedule.minStart, schedule.hourEnd, schedule.minEnd});
            if (schedule.wednesday)
                wednesday.add(new Integer[] {schedule.hourStart, schedule.minStart, schedule.hourEnd, schedule.minEnd});
            if (schedule.thursday)
                thursday.add(new Integer[] {schedule.hourStart, schedule.minStart, schedule.hourEnd, schedule.minEnd});
            if (schedule.friday)
                friday.add(new Integer[] {schedule.hourStart, schedule.minStart, schedule.hourEnd, schedule.minEnd});
            if (schedule.saturday)
                saturday.add(new Integer[] {schedule.hourStart, schedule.minStart, schedule.hourEnd, schedule.minEnd});
            if (schedule.sunday)
                sunday.add(new Integer[] {schedule.hourStart, schedule.minStart, schedule.hourEnd, schedule.minEnd});
        }

        // Copy of Sunday taken before it receives Saturday's overflow, used for Monday's split
        List<Integer[]> sundayTmp = new ArrayList<>();
        for (Integer[] tmp : sunday )
            sundayTmp.add(new Integer[]{tmp[0], tmp[1], tmp[2], tmp[3]});

        // The days are processed from Sunday back to Monday, because each call clips the overnight
        // periods of its second list. A day must first be read as the earlier day, while its
        // overnight periods are intact, and only then be clipped.
        sunday = splitDaysAfterMidnight(saturday, sunday);
        saturday = splitDaysAfterMidnight(friday, saturday);
        friday = splitDaysAfterMidnight(thursday, friday);
        thursday = splitDaysAfterMidnight(wednesday, thursday);
        wednesday = splitDaysAfterMidnight(tuesday, wednesday);
        tuesday = splitDaysAfterMidnight(monday, tuesday);
        // Sunday was already clipped to 23:59 two steps earlier, so its overnight periods no
        // longer look overnight; the copy made before that keeps them, and Monday still gets its
        // early hours.
        monday = splitDaysAfterMidnight(sundayTmp, monday);

        // Splitting appended new 00:00 periods at the end of each list, so every day is re-sorted
        // before merging, which needs order by start.
        monday = orderDayByStartingHour(monday);
        tuesday = orderDayByStartingHour(tuesday);
        wednesday = orderDayByStartingHour(wednesday);
        thursday = orderDayByStartingHour(thursday);
        friday = orderDayByStartingHour(friday);
        saturday = orderDayByStartingHour(saturday);
        sunday = orderDayByStartingHour(sunday);

        // After this each day holds sorted periods that don't overlap or touch.
        monday = mergeSchedules(monday);
        tuesday = mergeSchedules(tuesday);
        wednesday = mergeSchedules(wednesday);
        thursday = mergeSchedules(thursday);
        friday = mergeSchedules(friday);
        saturday = mergeSchedules(saturday);
        sunday = mergeSchedules(sunday);

        // Each day adds its periods and a closing "#", so seven days give seven "#" marks; the
        // substring below drops the last one, leaving six separators and seven segments.
        String openingHoursStr = "";
        openingHoursStr = addDayToStr(openingHoursStr, monday);
        openingHoursStr = addDayToStr(openingHoursStr, tuesday);
        openingHoursStr = addDayToStr(openingHoursStr, wednesday);
        openingHoursStr = addDayToStr(openingHoursStr, thursday);
        openingHoursStr = addDayToStr(openingHoursStr, friday);
        openingHoursStr = addDayToStr(openingHoursStr, saturday);
        openingHoursStr = addDayToStr(openingHoursStr, sunday);
        openingHoursStr = openingHoursStr.substring(0, openingHoursStr.length() - 1);

        ML.e("getOpeningHours", "openingHoursStr : " + openingHoursStr);
        return openingHoursStrToList(openingHoursStr);
    }

    // Moves the part of day0's periods ending after midnight into day1, and cuts day1's own overnight periods at 23:59
    private List<Integer[]> splitDaysAfterMidnight(List<Integer[]> day0, List<Integer[]> day1) {


        // Example: Friday 22:00 to 02:00 gives start 1320 and end 120. Since 120 < 1320, Saturday
        // gains 00:00 to 02:00. A period whose end equals its start is not treated as overnight.
        if (day0 != null && !day0.isEmpty()) {
            for (Integer[] period : day0) {
                double periodStart = period[0] * 60 + period[1];
                double periodEnd = period[2] * 60 + period[3];

                if (periodEnd < periodStart) {
                    day1.add(new Integer[]{0, 0, period[2], period[3]});
                }
            }
        }

        // Loops by index so it can replace entries in place. The 00:00 entries added above start
        // at 0, so they are never clipped here. Example: Friday 22:00 to 02:00 becomes 22:00 to
        // 23:59.
        if (day1 != null && !day1.isEmpty()) {
            for (int i = 0; i < day1.size(); ++i) {
                Integer[] period = day1.get(i);
                double periodStart = period[0] * 60 + period[1];
                double periodEnd = period[2] * 60 + period[3];

                if (periodEnd < periodStart) {
                    day1.set(i, new Integer[]{period[0], period[1], 23, 59});
                }
            }
        }

        return day1;
    }

    /**
     * Bubble sort by start time in minutes. It swaps in place and returns the same list; because
     * it swaps only on a strict less-than, periods with equal starts keep their order.
     */
    private List<Integer[]> orderDayByStartingHour(List<Integer[]> day) {
        boolean change = true;

        // Repeats full passes until one makes no swap. A null or empty day makes a single pass
        // that changes nothing, so the loop ends at once.
        while (change) {
            change = false;

            if (day == null || day.isEmpty())
                continue;

            for (int i = 0; i < day.size() - 1; ++i) {
                Integer[] period1 = day.get(i);
                Integer[] period2 = day.get(i + 1);
                double period1start = period1[0] * 60 + period1[1];
                double period2start = period2[0] * 60 + period2[1];

                if (period2start < period1start) {
                    day.set(i, period2);
                    day.set(i + 1, period1);
                    change = true;
                }
            }
        }

        return day;
    }

    /**
     * Expects the day sorted by start. It merges neighbours in place and returns the same list, or
     * the argument unchanged when it is null or empty.
     */
    private List<Integer[]> mergeSchedules(List<Integer[]> day) {

        if (day == null || day.isEmpty())
            return day;

        // The index only moves on when no merge happened, so a widened period is compared again
        // with its new neighbour. Example: 08:00-12:00, 11:00-14:00 and 14:00-18:00 become
        // 08:00-14:00, then 08:00-18:00.
        int i = 0;
        while (i < day.size() - 1) {
            Integer[] period1 = day.get(i);
            Integer[] period2 = day.get(i + 1);
            double period1end = period1[2] * 60 + period1[3];
            double period2start = period2[0] * 60 + period2[1];
            double period2end = period2[2] * 60 + period2[3];

            boolean change = false;
            // Touching periods merge too, since the test is less-or-equal. A second period inside
            // the first is just removed, without changing the first one's end.
            if (period2start <= period1end) {
                if (period2end > period1end) {
                    day.set(i, new Integer[]{period1[0], period1[1], period2[2], period2[3]});
                }
                day.remove(i + 1);
                change = true;
            }

            if (!change)
                ++i;
        }

        return day;
    }

    /**
     * Each period is written as HH:MM_HH:MM, with periods joined by "|" and the day ended by "#".
     * Single-digit values get a leading zero, so 9 becomes "09".
     */
    private String addDayToStr(String str, List<Integer[]> day) {

        for (Integer[] period : day) {
            String hourStartS = new StringBuilder().append(period[0] < 10 ? "0" : "").append(period[0]).toString();
            String minStartS = new StringBuilder().append(period[1] < 10 ? "0" : "").append(period[1]).toString();
            String hourEndS = new StringBuilder().append(period[2] < 10 ? "0" : "").append(period[2]).toString();
            String minEndS = new StringBuilder().append(period[3] < 10 ? "0" : "").append(period[3]).toString();
            str += hourStartS + ":" + minStartS + "_" + hourEndS + ":" + minEndS + "|";
        }

        // Swaps the trailing "|" for "#". Example: 08:00-12:00 and 14:30-18:00 give
        // "08:00_12:00|14:30_18:00#", and a closed day adds only "#".
        if (!day.isEmpty()) {
            str = str.substring(0, str.length() - 1);
            str += "#";
        } else {
            str += "#";
        }

        return str;
    }

    /**
     * Returns one list per day, from Monday to Sunday, each holding two-string lists [start, end].
     */
    private List<List<List<String>>> openingHoursStrToList(String openingHoursStr) {
        List<List<List<String>>> openingHours = new ArrayList<>();
        // Pattern.quote is required because "|" is a regex metacharacter. String.split also drops
        // trailing empty pieces, so closed days at the end of the week vanish here; a closed day
        // before an open one has no period.
        String[] days = openingHoursStr.split(Pattern.quote("#"));
        for (String day : days) {
            ML.e("getOpeningHours", "add new day to list of list of list of Strings");
            List<List<String>> periods = new ArrayList<>();
            // A closed day at the start or in the middle gives an empty segment, so its period
            // list stays empty.
            String[] periodsArr = day.isEmpty() ? new String[0] : day.split(Pattern.quote("|"));
            for (String period : periodsArr) {
                List<String> hours = new ArrayList<>();
                // Splitting on "_" gives the start and end strings, for example ["08:00",
                // "12:00"].
                Collections.addAll(hours, period.split(Pattern.quote("_")));
                periods.add(hours);

                for (String hour : hours) {
                    ML.e("hour", "[" + hour + "]");
                }
            }
            ML.e("hour", "-----");
            openingHours.add(periods);
        }
        ML.e("hour", "#####");

        // Puts back the empty days that split dropped at the end, so the result always has exactly
        // seven entries; a fully closed week gives seven empty lists.
        while (openingHours.size() < 7) {
            openingHours.add(new ArrayList<List<String>>());
        }

        ML.e("getOpeningHours", "size : " + openingHours.size());
        return openingHours;
    }

    /**
     * The first back press only closes an open drawer; the next one leaves the screen after
     * stopping the animations.
     */
    @Override
    public void onBackPressed() {
        ML.e(TAG, "onBackPressed");
        if (mDrawer.isDrawerOpen(Gravity.START))
            mDrawer.closeDrawer(Gravity.START);
        else {
            stopAnimations();
            super.onBackPressed();
        }
    }

    /**
     * The three overloads end in one path that closes the drawer, stops the animations and then
     * starts the activity.
     */
    private void myStartActivity(Class activityClass) {
        myStartActivity(new Intent(this, activityClass));
    }

    private void myStartActivity(Intent intent) {
        myStartActivity(intent, null);
    }

    /**
     * The options argument is not passed to startActivity.
     */
    private void myStartActivity(Intent intent, ActivityOptionsCompat options) {
        if (mDrawer.isDrawerOpen(Gravity.START))
            mDrawer.closeDrawer(Gravity.START);
        stopAnimations();
        startActivity(intent);
    }

    /**
     * Clears the stop flag at once, but the two loops only begin after
     * Const.WAIT_BEFORE_ANIMATIONS.
     */
    private void startAnimations() {
        stopAnimations = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
                animateDots();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    /**
     * The animator, handler and runnable are made on the first call and reused. Each run rotates
     * the logo through 360 degrees and re-posts itself after Const.ANIMATION_LOGO_GAP.
     */
    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
            animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation", 0, 360);
            animAppBarLogo.setDuration(Const.ANIMATION_LOGO_DURATION);
            animAppBarLogoHandler = new Handler();
            animAppBarLogoRunnable = new Runnable() {
                @Override
                public void run() {
                    animateAppBarLogo();
                }
            };
        }
        // When the flag is set, nothing starts and nothing is re-posted, which ends the loop.
        if (!stopAnimations) {
            animAppBarLogo.start();
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    /**
     * Handler, runnable, view and drawable are looked up lazily and kept. The dots drawable is
     * cast to AnimationDrawable, and the loop re-posts itself every 2500 ms.
     */
    private void animateDots() {

        if (animDotsHandler == null)
            animDotsHandler = new Handler();
        if (animDotsRunnable == null) {
            animDotsRunnable = new Runnable() {
                @Override
                public void run() {
                    animateDots();
                }
            };
        }
        if (animDots == null)
            animDots = (ImageView) findViewById(R.id.anim_dots);

        if (!stopAnimations) {
            if (frameAnimDots == null && animDots != null)
                frameAnimDots = (AnimationDrawable) animDots.getDrawable();
            // Stopping a running frame animation before start makes each cycle begin again from
            // its first frame.
            if (frameAnimDots != null && frameAnimDots.isRunning())
                frameAnimDots.stop();
            if (frameAnimDots != null)
                frameAnimDots.start();
            animDotsHandler.postDelayed(animDotsRunnable, 2500);
        }
    }

    /**
     * Sets the flag first, so a loop callback already in flight won't post itself again. It then
     * cancels the rotation and removes pending callbacks; each step checks for null in case the
     * loops never started.
     */
    private void stopAnimations() {
        stopAnimations = true;
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
        if (frameAnimDots != null && frameAnimDots.isRunning())
            frameAnimDots.stop();
        if (animDotsHandler != null)
            animDotsHandler.removeCallbacks(animDotsRunnable);
    }

    /**
     * Drawer menu rows, built from Const.menuBubbles.
     */
    private class MyAdapter extends ArrayAdapter<MenuBubble> {

        private final Context ctx;
        private final List<MenuBubble> menus;

        public MyAdapter(Context context, List<MenuBubble> menus) {
            super(context, R.layout.nav_view_menu_items_adapter, menus);
            this.ctx = context;
            this.menus = menus;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);
            final MenuBubble menu = menus.get(position);

            ((ImageView) view.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView) view.findViewById(R.id.text)).setText(menu.text);

            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the entry's activity unless it is the class already shown, and
                    // always closes the drawer.
                    if (menu.activity != ctx.getClass())
                        myStartActivity(menu.activity);
                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return view;
        }
    }

    /**
     * Shows one row per schedule and writes time and checkbox edits straight into that schedule
     * object, with no refresh of the list.
     */
    private class MyOpeningHoursAdapter extends ArrayAdapter<Step3ListSchedule> {

        private final Context ctx;
        private final List<Step3ListSchedule> schedules;
        /**
         * Scratch strings for formatting, shared by every row and overwritten by each getView call
         * and each time-picker callback.
         */
        String hourStartS = null;
        String minStartS = null;
        String hourEndS = null;
        String minEndS = null;

        public MyOpeningHoursAdapter(Context context, List<Step3ListSchedule> schedules) {
            super(context, R.layout.activity_shop_registration_screen_3_adapter, schedules);
            this.ctx = context;
            this.schedules = schedules;
        }

        /**
         * Each call inflates a fresh row bound to the schedule at the given position; the position
         * is captured for the delete click.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.activity_shop_registration_screen_3_adapter, parent, false);
            final Step3ListSchedule schedule = schedules.get(position);

            // Zero-pads each value to two digits, so 7 and 5 become "07" and "05" before being
            // passed to R.string.horaire.
            hourStartS = new StringBuilder().append(schedule.hourStart < 10 ? "0" : "").append(schedule.hourStart).toString();
            minStartS = new StringBuilder().append(schedule.minStart < 10 ? "0" : "").append(schedule.minStart).toString();
            hourEndS = new StringBuilder().append(schedule.hourEnd < 10 ? "0" : "").append(schedule.hourEnd).toString();
            minEndS = new StringBuilder().append(schedule.minEnd < 10 ? "0" : "").append(schedule.minEnd).toString();

            final TextView hourStart = (TextView) view.findViewById(R.id.hour_start);
            final TextView hourEnd = (TextView) view.findViewById(R.id.hour_end);

            hourStart.setText(getString(R.string.horaire, hourStartS, minStartS));
            hourEnd.setText(getString(R.string.horaire, hourEndS, minEndS));

            hourStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a 24-hour picker preset to the row's current start. On set, it updates
                    // the schedule and this row's text only.
                    TimePickerDialog dialog = new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            schedule.hourStart = hourOfDay;
                            schedule.minStart = minute;
                            hourStartS = new StringBuilder().append(schedule.hourStart < 10 ? "0" : "").append(schedule.hourStart).toString();
                            minStartS = new StringBuilder().append(schedule.minStart < 10 ? "0" : "").append(schedule.minStart).toString();
                            hourStart.setText(getString(R.string.horaire, hourStartS, minStartS));
                        }
                    }, schedule.hourStart, schedule.minStart, true);

                    dialog.setTitle(null);
                    dialog.show();
                }
            });

            hourEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog dialog = new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            schedule.hourEnd = hourOfDay;
                            schedule.minEnd = minute;
                            hourEndS = new StringBuilder().append(schedule.hourEnd < 10 ? "0" : "").append(schedule.hourEnd).toString();
                            minEndS = new StringBuilder().append(schedule.minEnd < 10 ? "0" : "").append(schedule.minEnd).toString();
                            hourEnd.setText(getString(R.string.horaire, hourEndS, minEndS));
                        }
                    }, schedule.hourEnd, schedule.minEnd, true);

                    dialog.setTitle(null);
                    dialog.show();
                }
            });

            // Checkbox states are set before the listeners are attached, and the row is freshly
            // inflated, so setChecked fires none of the listeners below.
            CheckBox checkBoxMonday = (CheckBox) view.findViewById(R.id.check_box_monday);
            CheckBox checkBoxTuesday = (CheckBox) view.findViewById(R.id.check_box_tuesday);
            CheckBox checkBoxWednesday = (CheckBox) view.findViewById(R.id.check_box_wednesday);
            CheckBox checkBoxThursday = (CheckBox) view.findViewById(R.id.check_box_thursday);
            CheckBox checkBoxFriday = (CheckBox) view.findViewById(R.id.check_box_friday);
            CheckBox checkBoxSaturday = (CheckBox) view.findViewById(R.id.check_box_saturday);
            CheckBox checkBoxSunday = (CheckBox) view.findViewById(R.id.check_box_sunday);
            checkBoxMonday.setChecked(schedule.monday);
            checkBoxTuesday.setChecked(schedule.tuesday);
            checkBoxWednesday.setChecked(schedule.wednesday);
            checkBoxThursday.setChecked(schedule.thursday);
            checkBoxFriday.setChecked(schedule.friday);
            checkBoxSaturday.setChecked(schedule.saturday);
            checkBoxSunday.setChecked(schedule.sunday);

            // Each listener writes its box's state into the same schedule object that
            // cleanSchedules and getOpeningHours read later.
            checkBoxMonday.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    schedule.monday = isChecked;
                }
            });
            checkBoxTuesday.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    schedule.tuesday = isChecked;
                }
            });
            checkBoxWednesday.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    schedule.wednesday = isChecked;
                }
            });
            checkBoxThursday.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    schedule.thursday = isChecked;
                }
            });
            checkBoxFriday.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    schedule.friday = isChecked;
                }
            });
            checkBoxSaturday.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    schedule.saturday = isChecked;
                }
            });
            checkBoxSunday.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    schedule.sunday = isChecked;
                }
            });

            // Deletes this row from the shared list and refreshes the list, rebuilding every row
            // with its new position.
            view.findViewById(R.id.cross_rl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last remaining row can't be deleted, so the list never becomes empty by
                    // this button.
                    if (schedules.size() > 1) {
                        schedules.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            return view;
        }
    }
}
