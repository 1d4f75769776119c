/*
 * Shows an image whose URL comes from the launching intent's "url" extra. Once the image loads,
 * tapping it can open a URI or a web view page described by further extras. onCreate records the
 * scenario in Const and builds the screen only when Const.checkIfSplashActivityIsDone approves;
 * otherwise it sets up no layout, drawer or listeners. The navigation drawer lists
 * Const.menuBubbles through MyAdapter. A rotating app-bar logo runs on a self-reposting Handler
 * loop: onResume starts it, and onPause, a back press and every launch through myStartActivity
 * stop it by setting the stopAnimations flag.
 */
package com.cyrara.app.beacon;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import com.cyrara.app.R;
import com.cyrara.app.main.SplashActivity;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ImageBeaconActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    private DrawerLayout mDrawer = null;

    private boolean stopAnimations = false;
    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo  = null;
    private Handler animAppBarLogoHandler  = null;
    private Runnable animAppBarLogoRunnable = null;

    private static final String TYPE_URI = "URI";
    private static final String TYPE_WEBVIEW = "WVW";

    /**
     * These are static, so values from the latest tap outlive the instance. Each is re-read from
     * the extras before use, so stale values are never acted on.
     */
    private static String actionType = null;
    private static String actionUriDefault = null;
    private static String actionUriFallback = null;
    private static String actionUrl = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");

        // Written before the splash check. The type is reset to SCENARIO_TYPE_NONE below only once
        // the screen is built, so on the other path it stays SCENARIO_TYPE_IMAGE.
        Const.scenarioType = Const.SCENARIO_TYPE_IMAGE;
        Const.scenarioExtras = getIntent().getExtras();

        if(Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_image_beacon);

            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawer.setDrawerListener(toggle);
            toggle.syncState();

            // Builds the drawer's menu content only if no earlier screen has already filled
            // Const.menuBubbles.
            if(Const.menuBubbles == null) SplashActivity.initNavigationDrawerContent(this);

            ListView mListView = (ListView) findViewById(R.id.nav_view_menu_items);
            mListView.setAdapter(new MyAdapter(this, Const.menuBubbles));

            findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myStartActivity(Const.loginUserClass);
                }
            });

            ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));

            Const.scenarioType = Const.SCENARIO_TYPE_NONE;

            initUI();
        }
    }

    /**
     * Returns null when onCreate skipped building the screen.
     */
    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    private void initUI() {
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mDrawer.isDrawerOpen(Gravity.START)) {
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


        // Nothing is loaded when the intent has no extras or the layout has no image view. The
        // screen then shows only its app bar.
        final Bundle extras = getIntent().getExtras();
        if(extras != null) {
            final ImageView image = (ImageView) findViewById(R.id.image);
            if(image != null) {
                // A failed load closes the screen. A completed load attaches the tap action only
                // when "action_type" is non-null and non-empty.
                ImageLoader.getInstance().displayImage(extras.getString("url"), image, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        ML.e(TAG, "ImageLoader - onLoadingStarted");
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ML.e(TAG, "ImageLoader - onLoadingFailed");
                        finish();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ML.e(TAG, "ImageLoader - onLoadingComplete");
                        actionType = extras.getString("action_type");
                        if(actionType != null && !actionType.isEmpty()) {
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Re-reads action_type on every tap instead of relying on the
                                    // static value set when loading completed.
                                    actionType = extras.getString("action_type");
                                    // Only "URI" and "WVW" do anything. Any other value makes the
                                    // tap do nothing.
                                    if(actionType.equals(TYPE_URI)) {
                                        actionUriDefault = extras.getString("action_uri_default");
                                        actionUriFallback = extras.getString("action_uri_fallback");

                                        // The default URI takes precedence. The fallback is tried
                                        // only when the default is null or empty, not when
                                        // launching the default fails.
                                        if(actionUriDefault != null && !actionUriDefault.isEmpty()) {
                                            boolean success = true;

                                            // First tries a VIEW intent on the parsed URI. If no
                                            // activity handles it, the same string is tried as an
                                            // intent action. The screen closes only if one of the
                                            // two launches succeeded.
                                            try {
                                                myStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUriDefault)));
                                            } catch (ActivityNotFoundException e1) {
                                                try {
                                                    myStartActivity(new Intent(actionUriDefault));
                                                } catch (ActivityNotFoundException e2) {
                                                    success = false;
                                                }
                                            }

                                            if(success) finish();
                                        } else if(actionUriFallback != null && !actionUriFallback.isEmpty()) {
                                            boolean success = true;

                                            try {
                                                myStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUriFallback)));
                                            } catch (ActivityNotFoundException e1) {
                                                try {
                                                    myStartActivity(new Intent(actionUriFallback));
                                                } catch (ActivityNotFoundException e2) {
                                                    success = false;
                                                }
                                            }

                                            if(success) finish();
                                        }
                                    } else if(actionType.equals(TYPE_WEBVIEW)) {
                                        actionUrl = extras.getString("action_url");

                                        // Forwards the URL under the "url" key, the same key this
                                        // activity reads its image from. This screen then closes.
                                        if(actionUrl != null && !actionUrl.isEmpty()) {
                                            Intent intent = new Intent(ImageBeaconActivity.this, WebViewBeaconActivity.class);
                                            intent.putExtra("url", actionUrl);

                                            myStartActivity(intent);
                                            finish();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ML.e(TAG, "ImageLoader - onLoadingCancelled");
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "ST_onResume");

        startAnimations();
    }

    @Override
    protected void onPause() {
        stopAnimations();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");
        // The first back press closes an open drawer. Only when the drawer is closed does back
        // stop the logo loop and leave.
        if(mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            stopAnimations();
            super.onBackPressed();
        }
    }

    /**
     * Every launch from this screen goes through these two methods, so the drawer is closed and
     * the logo loop stopped first. Exceptions from startActivity, such as
     * ActivityNotFoundException, reach the caller, and the URI branch depends on that.
     */
    private void myStartActivity(Class<?> _class) {
        myStartActivity(new Intent(this, _class));
    }

    private void myStartActivity(Intent intent) {
        if(mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }

        stopAnimations();

        startActivity(intent);
    }

    /**
     * Clears the stop flag, then waits Const.WAIT_BEFORE_ANIMATIONS before the first rotation.
     * That first Runnable is posted on a Handler that is not kept in a field, so stopAnimations
     * cannot remove it. Only the flag check in animateAppBarLogo keeps it from starting the loop
     * after a stop.
     */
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
     * Creates the animator, handler and repeat Runnable on the first call only. Each call with the
     * flag clear starts one 0 to 360 degree rotation over ANIMATION_LOGO_DURATION and reposts
     * itself after ANIMATION_LOGO_GAP. Rotations therefore begin every ANIMATION_LOGO_GAP ms,
     * counted from start to start.
     */
    private void animateAppBarLogo() {
        if(animAppBarLogo  == null) {
            animAppBarLogo  = ObjectAnimator.ofFloat(appBarLogo, "rotation", 0.0f, 360.0f);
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

    /**
     * Sets the flag first, so any callback that still runs will not restart the loop. It then
     * cancels the current rotation and drops the pending repeat. The null check covers calls made
     * before the first rotation was ever set up.
     */
    private void stopAnimations() {
        stopAnimations = true;
        if(animAppBarLogo  != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ML.e(TAG, "ST_onStop");

        // Called only for its effect. Its returned value is ignored here.
        Const.checkIfSplashActivityIsDone(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ML.e(TAG, "ST_onDestroy");
    }

    /**
     * Inflates a new row for every position without reusing convertView. Tapping a row opens the
     * item's activity unless that class equals the class of the adapter's context, which is this
     * screen. The drawer is closed either way.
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
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);

            ImageView mImage = (ImageView) view.findViewById(R.id.image);
            mImage.setImageResource(menu.imageID);

            TextView mText = (TextView) view.findViewById(R.id.text);
            mText.setText(menu.text);

            View mLayout = view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout);
            mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(menu.activity != MyAdapter.this.ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }
                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return view;
        }
    }
}
