/*
 * Lets the user pick how a bubble will be used, then fetches and writes that bubble's
 * configuration before opening CaracsScreen. The main usage list fades into a public or private
 * sub-list, and the back button fades it back. Picking a final option sends usage type and service
 * to the bubbleTwoType endpoint. On success the response's periods, default period, weekly
 * schedule and notification colours are written through Const.bubbles. The screen then polls until
 * sending ends, and for the private notification choice it also polls until waitForEnableNotifs is
 * cleared. The app-bar logo rotation runs between onResume and onPause or any screen change.
 */
package com.cyrara.service.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.sdk.Bubbles;
import com.cyrara.sdk.BubblesException;
import com.cyrara.service.config.api.BubbleConfigAPI;
import com.cyrara.service.config.api.BubbleTwoTypeResponseAPI;
import com.cyrara.service.config.api.NotificationAPI;
import com.cyrara.service.config.api.PeriodAPI;
import com.cyrara.service.config.api.PeriodApplicationAPI;
import com.cyrara.service.config.utils.ConstConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BubbleTypeConfirmationScreen extends BaseActivity {

    /**
     * Log tag taken from the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private DrawerLayout mDrawer = null;

    private ScrollView scrollViewUsage = null;
    private ScrollView scrollViewUsagePublic = null;
    private ScrollView scrollViewUsagePrivate = null;
    /**
     * Set for the 500 ms of a cross-fade; while true, usage clicks and back presses are ignored so
     * two fades cannot overlap.
     */
    private boolean isFading = false;

    /**
     * Records that the public sub-list is the one showing, so handleScrollViews knows which view
     * to fade back out.
     */
    private boolean onUsagePublicClick = false;
    private boolean onUsagePrivateClick = false;

    private boolean isGoingToCaracsScreen = false;
    private RelativeLayout mProgressBar = null;

    /**
     * The two usage values and three service values below are sent unchanged to the bubbleTwoType
     * request and compared again in its callback.
     */
    private static final String USAGE_PUBLIC = "PUBLIC";
    private static final String USAGE_PRIVATE  = "PRIVATE";
    private static final String SERVICE_NONE = "NONE";
    private static final String SERVICE_CHARGE = "CHARGE";
    private static final String SERVICE_NOTIFICATION = "NOTIFICATION";
    /**
     * Public and static, so it can be read and cleared from outside this activity; it is set only
     * for the private notification choice and gates waitForEnableNotifs().
     */
    public static boolean waitForEnableNotifs = false;

    private ImageView appBarLogo = null;

    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;
    private boolean stopAnimations = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");

        // If the splash check fails, no layout is set and initUI is skipped, so the activity shows
        // nothing.
        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_bubble_type_confirmation_screen);

            try {
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this,
                        mDrawer,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
                // The toggle links the drawer's open and close state to the navigation strings;
                // syncState sets it to match the drawer's current state.
                mDrawer.setDrawerListener(toggle);
                toggle.syncState();

                // Menu bubbles list
                ListView menuList = (ListView) findViewById(R.id.nav_view_menu_items);
                MyAdapter adapter = new MyAdapter(this, Const.menuBubbles);
                menuList.setAdapter(adapter);

                // Nav view connect
                findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStartActivity(Const.loginUserClass);
                    }
                });

                // Nav view version number
                ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(
                        getString(R.string.nav_drawer_version_number, Const.versionName));

            } catch (Exception e) {
                // Any failure while wiring the drawer restarts the app from its launch intent with
                // CLEAR_TOP; execution still continues to initUI afterwards.
                Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }

            initUI();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    private void initUI() {

        // Bubbles menu
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDrawer.isDrawerOpen(Gravity.START)) {
                    mDrawer.openDrawer(Gravity.START);
                }
            }
        });

        // Notifs button
        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity(NotifsActivity.class);
            }
        });

        // Logo
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
        // The logo image comes from the current service's thumbnail address, loaded by Universal
        // Image Loader into the app-bar view.
        ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

        // The three scroll views are the main usage list and its public and private sub-lists;
        // fadeOutFadeInViews swaps between them.
        scrollViewUsage = (ScrollView) findViewById(R.id.scroll_view_usage);
        scrollViewUsagePublic = (ScrollView) findViewById(R.id.scroll_view_usage_public);
        scrollViewUsagePrivate = (ScrollView) findViewById(R.id.scroll_view_usage_private);
        // Overlay shown while a configuration request or write is in progress.
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "onResume");

        // Restarts the logo loop that onPause or myStartActivity stopped.
        startAnimations();
    }

    @Override
    protected void onPause() {
        stopAnimations();
        super.onPause();
    }

    /**
     * Wired from the layout; fades the main list out and the public sub-list in, unless a fade is
     * already running.
     */
    public void onUsagePublicClick(View view) {
        ML.e("onUsagePublicClick");
        if (!isFading) {
            onUsagePublicClick = true;
            fadeOutFadeInViews(scrollViewUsage, scrollViewUsagePublic);
        }
    }

    public void onUsagePrivateClick(View view) {
        ML.e("onUsagePrivateClick");
        if (!isFading) {
            onUsagePrivateClick = true;
            fadeOutFadeInViews(scrollViewUsage, scrollViewUsagePrivate);
        }
    }


    /**
     * Each of the four option handlers below is blocked while a fade runs or while a previous
     * request is still in flight.
     */
    public void onUsagePublicServiceChargeClick(View view) {
        ML.e("onUsagePublicServiceChargeClick");
        if (!isFading && !isGoingToCaracsScreen) {
            goToCaracsScreen(USAGE_PUBLIC, SERVICE_CHARGE);
        }
    }

    public void onUsagePublicServiceNoneClick(View view) {
        ML.e("onUsagePublicServiceNoneClick");
        if (!isFading && !isGoingToCaracsScreen) {
            goToCaracsScreen(USAGE_PUBLIC, SERVICE_NONE);
        }
    }

    public void onUsagePrivateServiceNoneClick(View view) {
        ML.e("onUsagePrivateServiceNoneClick");
        if (!isFading && !isGoingToCaracsScreen) {
            goToCaracsScreen(USAGE_PRIVATE, SERVICE_NONE);
        }
    }

    public void onUsagePrivateServiceNotificationClick(View view) {
        ML.e("onUsagePrivateServiceNotificationClick");
        if (!isFading && !isGoingToCaracsScreen) {
            goToCaracsScreen(USAGE_PRIVATE, SERVICE_NOTIFICATION);
        }
    }

    /**
     * Fades whichever sub-list is open back to the main list and clears its flag; returns false
     * when the main list is already showing, in which case nothing changes.
     */
    private boolean handleScrollViews() {
        boolean res = true;
        if (onUsagePublicClick) {
            onUsagePublicClick = false;
            fadeOutFadeInViews(scrollViewUsagePublic, scrollViewUsage);
        } else if (onUsagePrivateClick) {
            onUsagePrivateClick = false;
            fadeOutFadeInViews(scrollViewUsagePrivate, scrollViewUsage);
        } else {
            res = false;
        }
        return res;
    }

    /**
     * Both views animate over the same 500 ms; the outgoing view is set to GONE only when its fade
     * ends, so it keeps its space until then.
     */
    private void fadeOutFadeInViews(final View fadeOut, View fadeIn) {
        fadeIn.setAlpha(0f);
        fadeIn.setVisibility(View.VISIBLE);
        fadeIn.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null);

        fadeOut.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fadeOut.setVisibility(View.GONE);
                    }
                });

        // The 500 ms timer matches the animation duration, so isFading clears at about the time
        // the fades finish.
        isFading = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isFading = false;
            }
        }, 500);
    }

    /**
     * isGoingToCaracsScreen blocks a second request while one is in flight. It is reset on every
     * failure path, and after success when the next screen opens, for a choice made on return.
     */
    private void goToCaracsScreen(final String usageType, final String usageService) {
        isGoingToCaracsScreen = true;
        mProgressBar.setVisibility(View.VISIBLE);
        // The bubble identifier has its colons stripped and is lower-cased before sending, for
        // example "AA:BB:CC" becomes "aabbcc".
        Const.retrofit.create(BubbleConfigAPI.class).bubbleTwoType(
                Const.deviceID,
                ConstConfig.bubble.replace(":", "").toLowerCase(),
                usageType,
                usageService)
                .enqueue(new Callback<BubbleTwoTypeResponseAPI>() {
                    @Override
                    public void onResponse(Call<BubbleTwoTypeResponseAPI> call, Response<BubbleTwoTypeResponseAPI> response) {
                        if (response.isSuccessful()) {
                            if (response.body().success) {
                                ML.e(TAG, "/service/bubbleTwoType success");

                                // Cleared first so a value left from an earlier notification
                                // choice does not make this request wait for notifications.
                                waitForEnableNotifs = false;
                                // Maps the four choices to a ConstConfig usage: public plus
                                // charge, public plus none, private plus none and private plus
                                // notification each give a different value; only the last asks to
                                // wait for notifications.
                                if (usageType.equals(USAGE_PUBLIC) && usageService.equals(SERVICE_CHARGE)) {
                                    ConstConfig.usage = ConstConfig.USAGE_COMMERCE_PUBLIC;
                                }
                                if (usageType.equals(USAGE_PUBLIC) && usageService.equals(SERVICE_NONE)) {
                                    ConstConfig.usage = ConstConfig.USAGE_COMMERCE_PRIVATE;
                                }
                                if (usageType.equals(USAGE_PRIVATE) && usageService.equals(SERVICE_NONE)) {
                                    ConstConfig.usage = ConstConfig.USAGE_ENTREPRISE;
                                }
                                if (usageType.equals(USAGE_PRIVATE) && usageService.equals(SERVICE_NOTIFICATION)) {
                                    ConstConfig.usage = ConstConfig.USAGE_HOME;
                                    waitForEnableNotifs = true;
                                }

                                // write configuration
                                sendConfFileToTheBubble(response.body());
                            } else {
                                // A body with success false and an HTTP error both hide the
                                // overlay and release the in-flight guard so the user can choose
                                // again.
                                ML.e(TAG, "/service/bubbleTwoType error 1");
                                mProgressBar.setVisibility(View.GONE);
                                isGoingToCaracsScreen = false;
                            }
                        } else {
                            ML.e(TAG, "/service/bubbleTwoType error 2");
                            mProgressBar.setVisibility(View.GONE);
                            isGoingToCaracsScreen = false;
                        }
                    }

                    @Override
                    public void onFailure(Call<BubbleTwoTypeResponseAPI> call, Throwable t) {
                        ML.e(TAG, "/service/bubbleTwoType failure");
                        Const.logOnFailure(t);
                        mProgressBar.setVisibility(View.GONE);
                        isGoingToCaracsScreen = false;
                    }
                });
    }

    /**
     * Writes in a fixed order: colour periods, default period, weekly schedule, notification
     * colours; only after all four are queued does waitForConfFile begin polling.
     */
    private void sendConfFileToTheBubble(BubbleTwoTypeResponseAPI resp) {
        writePeriods(resp);
        writeDefaultPeriod(resp);
        writeSchedule(resp);
        writeNotifications(resp);
        waitForConfFile();
    }

    /**
     * Polls Const.bubbles.isSending() every 100 ms on the main thread; once sending stops it hides
     * the overlay and either enables notifications or goes straight to CaracsScreen.
     */
    private void waitForConfFile() {
        if (Const.bubbles.isSending()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForConfFile();
                }
            }, 100);
        } else {
            mProgressBar.setVisibility(View.GONE);
            if (waitForEnableNotifs) {
                try {
                    // A BubblesException here is only printed, and the wait below still starts, so
                    // the next screen opens only once the flag is cleared.
                    Const.bubbles.enableNotifs();
                } catch (BubblesException e) {
                    e.printStackTrace();
                }

                waitForEnableNotifs();
            } else {
                isGoingToCaracsScreen = false;
                myStartActivity(CaracsScreen.class);
            }
        }
    }

    /**
     * Polls every 100 ms until waitForEnableNotifs reads false, then releases the in-flight guard
     * and opens CaracsScreen.
     */
    private void waitForEnableNotifs() {
        if (waitForEnableNotifs) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForEnableNotifs();
                }
            }, 100);
        } else {
            isGoingToCaracsScreen = false;
            myStartActivity(CaracsScreen.class);
        }
    }

    /**
     * Slot indices follow list positions: numPeriods advances even for a skipped period, so with
     * three periods where the second lacks a colour, slots 0 and 2 are written and slot 1 is left
     * alone.
     */
    private void writePeriods(BubbleTwoTypeResponseAPI resp) {
        int numPeriods = 0;
        for (PeriodAPI peri : resp.periods) {
            if (peri.colorNormal != null && peri.colorCharge != null) {
                // Colours are expected as "#RRGGBB"; for "#FF8000" the parts are "FF", "80" and
                // "00". A string shorter than seven characters throws
                // StringIndexOutOfBoundsException.
                String colorNormalR = peri.colorNormal.color.substring(1, 3);
                String colorNormalG = peri.colorNormal.color.substring(3, 5);
                String colorNormalB = peri.colorNormal.color.substring(5, 7);
                String colorChargeR = peri.colorCharge.color.substring(1, 3);
                String colorChargeG = peri.colorCharge.color.substring(3, 5);
                String colorChargeB = peri.colorCharge.color.substring(5, 7);

                // Glowing codes SLOW, NORMAL and FAST are matched ignoring case. Any other
                // value stays GLOWING_OFF. A null glowing value throws.
                int glowingNormal = Bubbles.GLOWING_OFF;
                if (peri.colorNormal.glowing.equalsIgnoreCase("SLOW")) {
                    glowingNormal = Bubbles.GLOWING_SLOW;
                }
                if (peri.colorNormal.glowing.equalsIgnoreCase("NORMAL")) {
                    glowingNormal = Bubbles.GLOWING_MEDIUM;
                }
                if (peri.colorNormal.glowing.equalsIgnoreCase("FAST")) {
                    glowingNormal = Bubbles.GLOWING_FAST;
                }
                int glowingCharge = Bubbles.GLOWING_OFF;
                if (peri.colorCharge.glowing.equalsIgnoreCase("SLOW")) {
                    glowingCharge = Bubbles.GLOWING_SLOW;
                }
                if (peri.colorCharge.glowing.equalsIgnoreCase("NORMAL")) {
                    glowingCharge = Bubbles.GLOWING_MEDIUM;
                }
                if (peri.colorCharge.glowing.equalsIgnoreCase("FAST")) {
                    glowingCharge = Bubbles.GLOWING_FAST;
                }
                // Sends both colour sets with their intensity ranges and the period's notification
                // value to the bubble at this slot.
                Const.bubbles.writePeriod(
                        numPeriods,
                        colorNormalR,
                        colorNormalG,
                        colorNormalB,
                        glowingNormal,
                        peri.colorNormal.intMin,
                        peri.colorNormal.intMax,
                        colorChargeR,
                        colorChargeG,
                        colorChargeB,
                        glowingCharge,
                        peri.colorCharge.intMin,
                        peri.colorCharge.intMax,
                        peri.notification);
            }
            numPeriods++;
        }
    }

    /**
     * A write failure is only printed, so the remaining steps of sendConfFileToTheBubble still
     * run.
     */
    private void writeDefaultPeriod(BubbleTwoTypeResponseAPI resp) {
        try {
            Const.bubbles.writeDefaultPeriod(resp.periodDefault);
        } catch (BubblesException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry of periodsApp is one day, indexed from 0; an empty day is skipped but still
     * advances the index so later days keep their slots.
     */
    private void writeSchedule(BubbleTwoTypeResponseAPI resp) {
        int days = 0;
        for (List<PeriodApplicationAPI> periods : resp.periodsApp) {
            if (!periods.isEmpty()) {
                PeriodApplicationAPI p1 = null;
                PeriodApplicationAPI p2 = null;
                PeriodApplicationAPI p3 = null;
                PeriodApplicationAPI p4 = null;
                // Up to four entries per day are sent; missing ones are sent as period, start and
                // end of 0, and entries past the fourth are ignored. For a day with two entries,
                // slots 3 and 4 are all zeros.
                if (periods.size() > 0) {
                    p1 = periods.get(0);
                }
                int p1_period = (p1 != null) ? p1.period : 0;
                int p1_start = (p1 != null) ? p1.start : 0;
                int p1_end = (p1 != null) ? p1.end : 0;
                if (periods.size() > 1) {
                    p2 = periods.get(1);
                }
                int p2_period = (p2 != null) ? p2.period : 0;
                int p2_start = (p2 != null) ? p2.start : 0;
                int p2_end = (p2 != null) ? p2.end : 0;
                if (periods.size() > 2) {
                    p3 = periods.get(2);
                }
                int p3_period = (p3 != null) ? p3.period : 0;
                int p3_start = (p3 != null) ? p3.start : 0;
                int p3_end = (p3 != null) ? p3.end : 0;
                if (periods.size() > 3) {
                    p4 = periods.get(3);
                }
                int p4_period = (p4 != null) ? p4.period : 0;
                int p4_start = (p4 != null) ? p4.start : 0;
                int p4_end = (p4 != null) ? p4.end : 0;

                Const.bubbles.writePeriodSchedule(
                        days,
                        p1_period, p1_start, p1_end,
                        p2_period, p2_start, p2_end,
                        p3_period, p3_start, p3_end,
                        p4_period, p4_start, p4_end);
            }
            days++;
        }
    }

    /**
     * Same index rule as writePeriods: an entry with no app or no colour is skipped but still uses
     * up its index.
     */
    private void writeNotifications(BubbleTwoTypeResponseAPI resp) {
        int notifs = 0;
        for (NotificationAPI notifAPI : resp.notifs) {
            if (notifAPI.app != null && notifAPI.color != null) {
                String color_R = notifAPI.color.color.substring(1, 3);
                String color_G = notifAPI.color.color.substring(3, 5);
                String color_B = notifAPI.color.color.substring(5, 7);

                // Uses the same glowing-name mapping as the periods, with GLOWING_OFF for any
                // other value.
                int glowing = Bubbles.GLOWING_OFF;
                if (notifAPI.color.glowing.equalsIgnoreCase("SLOW")) {
                    glowing = Bubbles.GLOWING_SLOW;
                }
                if (notifAPI.color.glowing.equalsIgnoreCase("NORMAL")) {
                    glowing = Bubbles.GLOWING_MEDIUM;
                }
                if (notifAPI.color.glowing.equalsIgnoreCase("FAST")) {
                    glowing = Bubbles.GLOWING_FAST;
                }
                int notif_min = notifAPI.color.intMin;
                int notif_max = notifAPI.color.intMax;
                // The ttl arrives as a decimal string and a non-numeric value throws
                // NumberFormatException; a value above Integer.MAX_VALUE is sent as -1, so "3600"
                // gives 3600 and "4294967296" gives -1.
                long ttlLong = Long.parseLong(notifAPI.color.ttl);
                int ttl = (ttlLong > Integer.MAX_VALUE) ? -1 : (int) ttlLong;

                // The same colour, glow, range, ttl and primary values are written twice at this
                // index, once with the app's Android identifier and once with its iOS identifier.
                Const.bubbles.writeStandardNotif(
                        notifs,
                        notifAPI.app.android,
                        color_R, color_G, color_B,
                        glowing,
                        notif_min, notif_max,
                        ttl,
                        notifAPI.color.primary);
                Const.bubbles.writeStandardNotif(
                        notifs,
                        notifAPI.app.iOS,
                        color_R, color_G, color_B,
                        glowing,
                        notif_min, notif_max,
                        ttl,
                        notifAPI.color.primary);
            }
            notifs++;
        }
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "onBackPressed");

        // Back first closes an open drawer, then fades a sub-list back to the main list; on the
        // main list the press is consumed and the activity does not finish.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else if (!isFading) {
            handleScrollViews();
        }
    }

    private void myStartActivity(Class myClass) {
        myStartActivity(new Intent(this, myClass));
    }

    /**
     * Every navigation from this screen closes the drawer and stops the logo loop before the new
     * activity starts.
     */
    private void myStartActivity(Intent myIntent) {
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }

        stopAnimations();

        startActivity(myIntent);
    }

    // Nav drawer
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
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);
            final MenuBubble menu = menus.get(position);
            // Image
            ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
            imageView.setImageResource(menu.imageID);
            // Text
            TextView textView = (TextView) rowView.findViewById(R.id.text);
            textView.setText(menu.text);
            rowView.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the entry for the activity that is already showing only closes the
                    // drawer and does not start it again.
                    if (menu.activity != ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }
                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return rowView;
        }
    }

    // Animations

    private void startAnimations() {
        stopAnimations = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    /**
     * Creates the animator, handler and runnable once, then on each call rotates the logo through
     * 0 to 360 degrees and reposts itself after ANIMATION_LOGO_GAP, forming a loop that ends when
     * stopAnimations is set.
     */
    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
            animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation", 0f, 360f);
            animAppBarLogo.setDuration(Const.ANIMATION_LOGO_DURATION);
            animAppBarLogoHandler = new Handler();
            animAppBarLogoRunnable = new Runnable() {
                @Override
                public void run() {
                    animateAppBarLogo();
                }
            };
        }

        if (!stopAnimations) {
            animAppBarLogo.start();
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    /**
     * The null check covers a stop before the first rotation has run, when no animator or handler
     * exists yet.
     */
    private void stopAnimations() {
        stopAnimations = true;
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }
}
