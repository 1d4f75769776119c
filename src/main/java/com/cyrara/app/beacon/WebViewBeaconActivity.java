/*
 * Shows a web page inside the app's usual shell: a navigation drawer of entries from
 * Const.menuBubbles, an account header, a version label, a notifications button and a spinning
 * app-bar logo. onCreate records the webview scenario in Const and builds the screen only when the
 * splash check passes. initUI then loads the intent's url extra, or BUBBLES_URL when there is
 * none, and keeps every followed link inside the WebView. The logo animation runs while the
 * activity is resumed: animateAppBarLogo reposts itself through a Handler, and stopAnimations sets
 * a flag and removes the pending repost before any navigation away.
 */
package com.cyrara.app.beacon;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.app.main.SplashActivity;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

import java.util.List;

public class WebViewBeaconActivity extends BaseActivity {

    //******************************************************************************************************************
    //** Variables
    //******************************************************************************************************************
    // TAG
    private final String TAG = getClass().getSimpleName();

    // Drawer
    private DrawerLayout mDrawer = null;

    // Animations
    private boolean stopAnimations = false;
    /**
     * Created by the first animateAppBarLogo call and reused afterwards; stopAnimations checks
     * animAppBarLogo for null before touching the handler.
     */
    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    //******************************************************************************************************************
    //** Constants
    //******************************************************************************************************************
    private static final String BUBBLES_URL = "http://company.example";

    //******************************************************************************************************************
    //** onCreate
    //******************************************************************************************************************
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");

        // Recorded before the splash check; when the check fails nothing is inflated and mDrawer
        // stays null.
        Const.scenarioType = Const.SCENARIO_TYPE_WEBVIEW;
        Const.scenarioExtras = getIntent().getExtras();

        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_webview_beacon);

            // Navigation Drawer
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // syncState matches the toggle's state to the drawer's current open or closed state.
            mDrawer.setDrawerListener(toggle);
            toggle.syncState();

            // Menu items
            if (Const.menuBubbles == null) {
                SplashActivity.initNavigationDrawerContent(this);
            }
            final ListView drawerMenuItems = (ListView) findViewById(R.id.nav_view_menu_items);
            drawerMenuItems.setAdapter(new MyAdapter(this, Const.menuBubbles));

            findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myStartActivity(Const.loginUserClass);
                }
            });

            // Version Number
            TextView version = (TextView) findViewById(R.id.nav_drawer_version_number_tv);
            version.setText(getString(R.string.nav_drawer_version_number, Const.versionName));

            // Reset only after the drawer is built, marking this scenario as handled.
            Const.scenarioType = Const.SCENARIO_TYPE_NONE;
            initUI();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    //******************************************************************************************************************
    //** Private methods
    //******************************************************************************************************************
    private void initUI() {

        // Clic "MENU"
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer from the start edge, and only when it is closed.
                if (!mDrawer.isDrawerOpen(Gravity.START)) {
                    mDrawer.openDrawer(Gravity.START);
                }
            }
        });

        // Clic "BELL"
        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity(NotifsActivity.class);
            }
        });

        appBarLogo = (ImageView)findViewById(R.id.app_bar_bubbles_logo);

        // The caller's url extra takes priority; without it the fixed default page is loaded.
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = BUBBLES_URL;
        }

        WebView mWebView = (WebView) findViewById(R.id.web_view);

        mWebView.loadUrl(url);
        // Loading the link in the same view and returning true keeps navigation inside this
        // WebView instead of handing the URL to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        // Enables JavaScript for every page in this view; the matching lint warning is suppressed
        // on onCreate.
        webSettings.setJavaScriptEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "ST_onResume");
        // Restarts the logo loop after Const.WAIT_BEFORE_ANIMATIONS each time the activity comes
        // back to the front.
        startAnimations();
    }

    @Override
    protected void onPause() {
        // Stopped before pausing, so neither the rotation nor its pending repost runs while the
        // activity is hidden.
        stopAnimations();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");
        // Back first closes an open drawer; only when the drawer is already closed does back leave
        // the activity.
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
     * Every in-app navigation closes the drawer and stops the logo before starting the target
     * activity.
     */
    private void myStartActivity(Intent intent) {
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }
        stopAnimations();
        startActivity(intent);
    }

    //******************************************************************************************************************
    //** Animations
    //******************************************************************************************************************
    private void startAnimations() {
        // The flag is cleared before the delay; a stop during the wait still prevents the first
        // rotation, because animateAppBarLogo checks the flag when it runs.
        stopAnimations = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    private void animateAppBarLogo() {
        // The first call builds a 360-degree rotation of the logo and a single reusable runnable
        // that calls back into this method.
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

        // Each run starts one rotation and schedules the next after Const.ANIMATION_LOGO_GAP, so
        // the logo keeps spinning until the flag is set.
        if(!stopAnimations) {
            animAppBarLogo.start();
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    private void stopAnimations() {
        // Sets the flag, then cancels the running rotation and the pending repost.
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

        // The splash check runs again every time the activity leaves the screen, and its result is
        // ignored here.
        Const.checkIfSplashActivityIsDone(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ML.e(TAG, "ST_onDestroy");
    }

    //******************************************************************************************************************
    //** MyAdapter (inner class)
    //******************************************************************************************************************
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
            // Each row is inflated for its position and gets its own click listener bound to that
            // menu entry.
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
            imageView.setImageResource(menu.imageID);

            TextView textView = (TextView) rowView.findViewById(R.id.text);
            textView.setText(menu.text);

            rowView.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares the entry's activity with the class of the adapter's context, so
                    // choosing the current screen only closes the drawer.
                    if(menu.activity != ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }

                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return rowView;
        }
    }

}
