/*
 * Notifications screen built on BaseActivity: onCreate sets up the drawer, its menu list from
 * Const.menuBubbles and the version label, then wires the app bar, while onResume and onPause
 * start and stop a repeating logo spin. It keeps its own drawer, flag and animation fields, which
 * hide the base class fields of the same names, and hands its drawer to the base through
 * getDrawerLayout so the base's resume-time header refresh works. Its own navigation closes the
 * drawer and stops the spin before a plain startActivity.
 */
package com.cyrara.resource;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

import java.util.List;

public class NotifsActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    private DrawerLayout mDrawer = null;
    private boolean stopAnimations = false;
    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG, "ST_onCreate");

        // When the splash check fails, onCreate returns before any layout is set, so none of the
        // views below exist for this instance.
        if(!Const.checkIfSplashActivityIsDone(this))
            return;

        setContentView(R.layout.activity_notifs);
        try {
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawer.setDrawerListener(toggle);
            toggle.syncState();

            ListView listView = (ListView) findViewById(R.id.nav_view_menu_items);
            MyAdapter adapter = new MyAdapter(this, Const.menuBubbles);
            listView.setAdapter(adapter);

            // BaseActivity.onResume later replaces this listener when it refreshes the header, so
            // after the first resume a tap follows the signed-in state instead of always opening
            // the login screen.
            findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myStartActivity(Const.loginUserClass);
                }
            });

            ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));

        }
        catch(Exception e) {
            // restart the app from its launch activity
            Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            // CLEAR_TOP brings the launch activity to the top, finishing activities above it if it
            // is already in the task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(launchIntent);
        }

        initUI();
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    private void initUI() {
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mDrawer.isDrawerOpen(GravityCompat.START))
                    mDrawer.openDrawer(GravityCompat.START);
            }
        });

        // In NotifsActivity, the middle button should disappear
        findViewById(R.id.app_bar_bubbles_button).setVisibility(View.INVISIBLE);

        appBarLogo = (ImageView)findViewById(R.id.app_bar_bubbles_logo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "ST_onResume");
        startAnimations();
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause so no spin or queued cycle runs while the screen is not in
        // front.
        stopAnimations();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");

        // handle navigation drawer first
        if(mDrawer.isDrawerOpen(GravityCompat.START))
            mDrawer.closeDrawer(GravityCompat.START);
        // otherwise proceed with back navigation
        else {
            stopAnimations();
            super.onBackPressed();
        }
    }

    private void myStartActivity(Class _class) {
        myStartActivity(new Intent(this, _class));
    }

    /**
     * Closes the drawer and stops the spin first; unlike myStartActivity_base it starts without
     * the shared app bar transition.
     */
    private void myStartActivity(Intent intent) {
        if(mDrawer.isDrawerOpen(GravityCompat.START))
            mDrawer.closeDrawer(GravityCompat.START);

        stopAnimations();
        startActivity(intent);
    }

    private void startAnimations() {
        // Reset before posting so a spin stopped in onPause can resume; the first cycle waits
        // Const.WAIT_BEFORE_ANIMATIONS.
        stopAnimations = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    /**
     * Same self-rescheduling loop as in BaseActivity but on this class's own fields: each call
     * spins the logo once, 0 to 360 degrees over Const.ANIMATION_LOGO_DURATION, and posts the next
     * call after Const.ANIMATION_LOGO_GAP while stopAnimations is false.
     */
    private void animateAppBarLogo() {
        if(animAppBarLogo == null) {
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

        if(!stopAnimations) {
            animAppBarLogo.start();
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    private void stopAnimations() {
        // Setting the flag also stops a first cycle still waiting from startAnimations, which
        // would otherwise restart the loop.
        stopAnimations = true;

        if(animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ML.e(TAG, "ST_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ML.e(TAG, "ST_onDestroy");
    }

    /**
     * Lists Const.menuBubbles in the drawer; a new row is inflated for every position, and each
     * row's tap navigates to its bubble's activity.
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
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);
            final MenuBubble menu = menus.get(position);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
            TextView textView = (TextView) rowView.findViewById(R.id.text);
            // imageID is unboxed here, so an entry with a null id throws.
            imageView.setImageResource(menu.imageID);
            textView.setText(menu.text);

            rowView.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares the target with the hosting activity's class so tapping the current
                    // screen only closes the drawer.
                    if(menu.activity != ctx.getClass())
                        myStartActivity(menu.activity);
                    mDrawer.closeDrawer(GravityCompat.START);
                }
            });
            return rowView;
        }
    }
}
