/*
 * Shows a discovery screen for the current service, using that service's thumbnail as the app bar
 * logo and its colour as the background, inside a navigation drawer. The green button opens
 * SplashConfig, and the red button behaves like back. A self-rescheduling rotation loop animates
 * the logo; it starts on resume after a delay and stops on pause, on back and before any
 * navigation, through the shared stopAnimations flag.
 */
package com.cyrara.service.config;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DiscoverScreen extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    private DrawerLayout mDrawer = null;
    /**
     * Checked on each logo tick; once true, the loop does not restart or repost.
     */
    private boolean stopAnimations = false;
    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG, "ST_onCreate");
        // Without this check passing, no layout is set and mDrawer stays null.
        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_discover_screen);

            try {
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                mDrawer.setDrawerListener(toggle);
                toggle.syncState();

                ((ListView) findViewById(R.id.nav_view_menu_items))
                        .setAdapter(new MyAdapter(this, Const.menuBubbles));
                findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStartActivity(Const.loginUserClass);
                    }
                });
                ((TextView) findViewById(R.id.nav_drawer_version_number_tv))
                        .setText(getString(R.string.nav_drawer_version_number, Const.versionName));
            } catch (Exception e) {
                // Any exception while wiring the drawer relaunches the app's launch activity with
                // FLAG_ACTIVITY_CLEAR_TOP, and initUI still runs afterwards.
                startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(
                        getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            initUI();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        // Returns null when onCreate skipped the layout.
        return mDrawer;
    }

    private void initUI() {
        // app bar
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDrawer.isDrawerOpen(Gravity.START)) {
                    mDrawer.openDrawer(Gravity.START);
                }
            }
        });
        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity(NotifsActivity.class);
            }
        });
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
        // This view is the one rotated by animateAppBarLogo.
        ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

        // Color.parseColor throws IllegalArgumentException when pictoColor is not a colour string
        // it can parse.
        findViewById(R.id.background_rl).setBackgroundColor(Color.parseColor(Const.currentService.pictoColor));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "onResume");
        // Each resume restarts the loop, because onPause stopped it.
        startAnimations();
    }

    @Override
    protected void onPause() {
        // Stops the loop before the superclass pause.
        stopAnimations();
        super.onPause();
    }

    /**
     * Public with a View parameter, the signature Android requires for an android:onClick handler
     * declared in a layout; nothing in this class calls it.
     */
    public void onGreenButtonClick(View view) {
        ML.e(TAG, "onGreenButtonClick");
        myStartActivity(SplashConfig.class);
    }

    public void onRedButtonClick(View view) {
        ML.e(TAG, "onRedButtonClick");
        // Reuses back handling, so a tap with the drawer open only closes the drawer.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "onBackPressed");
        // The drawer is closed first; the screen is left only on a second back press.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            stopAnimations();
            super.onBackPressed();
        }
    }

    private void myStartActivity(Class activityClass) {
        myStartActivity(new Intent(this, activityClass));
    }

    /**
     * Unlike the other screen, this class has no overload that takes options; every navigation
     * ends here.
     */
    private void myStartActivity(Intent intent) {
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }
        // Stops the loop before leaving, ahead of the pause callback.
        stopAnimations();
        startActivity(intent);
    }

    /**
     * Adapter relative to the left sliding menu.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);
            ((ImageView) root.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView) root.findViewById(R.id.text)).setText(menu.text);
            root.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ctx is this activity, so picking the current screen only closes the drawer.
                    if (menu.activity != ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }
                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return root;
        }
    }

    private void startAnimations() {
        stopAnimations = false;
        // The delay comes from Const.WAIT_BEFORE_ANIMATIONS; if the screen pauses before it runs,
        // the tick sees the flag and starts nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
            // Built once on the first tick: one full turn over Const.ANIMATION_LOGO_DURATION.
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
            // Repeats every Const.ANIMATION_LOGO_GAP until the flag is set.
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    private void stopAnimations() {
        // The flag is set before the animator is cancelled and the runnable removed, so a running
        // tick will not repost.
        stopAnimations = true;
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }
}
