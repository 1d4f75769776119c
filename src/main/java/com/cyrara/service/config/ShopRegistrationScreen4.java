/*
 * Runs step four of shop registration: it stores a free-text description and lets the user
 * optionally pick a Facebook page and a Tripadvisor page near the coordinates held in ConstConfig.
 * The choices are written to ConstConfig's static fields. Each lookup button runs a Retrofit call
 * in the background, caches the returned list in a field, and shows it in a dialog whose row
 * clicks write the choice and close the dialog. The activity also wires the navigation drawer. Two
 * self-reposting animation loops start after a delay in onResume, and a shared stopAnimations flag
 * halts them on pause, back or navigation.
 */
package com.cyrara.service.config;

import android.animation.ObjectAnimator;
import android.app.Dialog;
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
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.api.BubbleConfigAPI;
import com.cyrara.service.config.api.ChargeFacebookResponseAPI;
import com.cyrara.service.config.api.ChargeTripadvisorResponseAPI;
import com.cyrara.service.config.api.FacebookAPI;
import com.cyrara.service.config.api.TripadvisorAPI;
import com.cyrara.service.config.utils.ConstConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShopRegistrationScreen4 extends BaseActivity {
    /**
     * Tag passed to every ML.e log call in this class.
     */
    private final String TAG = this.getClass().getSimpleName();
    // Layout summation
    private DrawerLayout mDrawer = null;
    /**
     * Overlay made visible when a web-service call is enqueued and hidden again in every response
     * and failure branch.
     */
    private RelativeLayout mProgressBar = null;
    private EditText facebookName = null;
    /**
     * Page list from the last successful Facebook lookup; it stays null until one succeeds and is
     * only meaningful together with FBsName.
     */
    private List<FacebookAPI> FBs = null;
    /** The name that FBs was found for. */
    private String FBsName = null;
    /**
     * Tripadvisor list cached without any key, so once set it is reused on every later tap even if
     * ConstConfig's coordinates change.
     */
    private List<TripadvisorAPI> TAs = null;

    // Animations summation
    private boolean stopAnimations = false;
    /**
     * Both animation loops check the stopAnimations flag before reposting themselves, which is how
     * stopAnimations ends them.
     */
    private Handler animDotsHandler = null;
    private Runnable animDotsRunnable = null;
    private ImageView animDots = null;
    private AnimationDrawable frameAnimDots = null;
    private ImageView appBarLogo = null;
    /**
     * Created lazily together with its handler and runnable, so a non-null animator implies the
     * other two are set; stopAnimations relies on that.
     */
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG, "ST_onCreate");
        // When this check fails, no layout is set and none of the view fields or initUI are
        // initialised.
        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_shop_registration_screen_4);

            // Any exception while building the drawer relaunches the app's launch activity with
            // FLAG_ACTIVITY_CLEAR_TOP; initUI still runs afterwards.
            try {
                // Create navigation drawer
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this, mDrawer, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
                // Registering the toggle as the drawer listener keeps its indicator in step with
                // the drawer; syncState aligns it with the current state.
                mDrawer.setDrawerListener(toggle);
                toggle.syncState();

                ListView lv = (ListView) findViewById(R.id.nav_view_menu_items);
                // Drawer entries come from the shared Const.menuBubbles list, rendered by
                // MyAdapter.
                lv.setAdapter(new MyAdapter(this, Const.menuBubbles));

                // Override user identity listener
                findViewById(R.id.nav_drawer_header_account)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myStartActivity(Const.loginUserClass);
                            }
                        });

                // Set version number
                ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
            } catch (Exception ex) {
                // Restart app
                Intent launchIntent = getBaseContext().getPackageManager().
                        getLaunchIntentForPackage(getBaseContext().getPackageName());
                startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            initUI();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    private void initUI() {
        // Progress bar
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        // Drawer button
        findViewById(R.id.app_bar_bubbles_menu)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mDrawer.isDrawerOpen(Gravity.START)) {
                            mDrawer.openDrawer(Gravity.START);
                        }
                    }
                });

        // Notification button
        findViewById(R.id.app_bar_bubbles_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStartActivity(NotifsActivity.class);
                    }
                });

        // App bar logo
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
        // Loads the current service's thumbnail through the Universal Image Loader singleton; the
        // same view is later rotated by animateAppBarLogo.
        ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

        // Facebook name et
        facebookName = (EditText) findViewById(R.id.facebook_et);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Animations start on every resume, and onPause stops them, so they only run while the
        // screen is in the foreground.
        ML.e(TAG, "onResume");

        // Start animations
        startAnimations();
    }

    @Override
    protected void onPause() {
        // Stopping before super removes the pending reposts so no loop keeps running while paused.
        stopAnimations();
        super.onPause();
    }

    public void onNextButtonClick(View view) {
        // The description is saved to ConstConfig even when it is invalid; only the move to the
        // next screen depends on ML.isValidStr.
        ConstConfig.description = ((EditText) findViewById(R.id.description)).getText().toString();
        if (ML.isValidStr(ConstConfig.description)) {
            myStartActivity(ShopRegistrationScreen5.class);
        }
    }

    public void onFacebookButtonClick(View view) {
        // Nothing happens when the text fails ML.isValidStr, so no call and no toast occur.
        String facebookNameStr = facebookName.getText().toString();
        if (ML.isValidStr(facebookNameStr)) {
            // The page list is fetched once per name typed. Later taps with the same name reuse it.
            if (FBs == null || !facebookNameStr.equals(FBsName)) {
                callFacebookWS(facebookNameStr);
            } else {
                showFacebookDialog();
            }
        }
    }

    private void callFacebookWS(String facebookName) {
        mProgressBar.setVisibility(View.VISIBLE);

        // Coordinates are turned into strings by concatenating with an empty string; the typed
        // name is sent along with them.
        Call<ChargeFacebookResponseAPI> call = Const.retrofit.create(BubbleConfigAPI.class).chargeFacebook(facebookName, ConstConfig.latitude + "", ConstConfig.longitude + "");
        call.enqueue(new Callback<ChargeFacebookResponseAPI>() {
            @Override
            public void onResponse(Call<ChargeFacebookResponseAPI> call, Response<ChargeFacebookResponseAPI> response) {
                // Hidden before any branching, so every outcome of onResponse clears the overlay.
                mProgressBar.setVisibility(View.GONE);

                // A non-2xx HTTP status lands in the outer else, and a 2xx body whose success flag
                // is false lands in the inner else; both show the same toast and leave the cache
                // unchanged.
                if (response.isSuccessful()) {
                    ChargeFacebookResponseAPI apiResponse = response.body();
                    if (apiResponse.success) {
                        ML.e(TAG, "/chargeFacebook success");
                        // An empty list is cached as it is. Later taps with the same name then
                        // show the not-found toast without calling the service again.
                        FBs = apiResponse.facebooks;
                        // facebookName here is the method parameter, which shadows the EditText
                        // field, so the cache key is the name that was actually sent.
                        FBsName = facebookName;
                        // Show facebook list in dialog, unless the screen was left meanwhile
                        if (!isFinishing()) showFacebookDialog();
                    } else {
                        ML.e(TAG, "/chargeFacebook error 1");
                        Toast.makeText(ShopRegistrationScreen4.this, "Facebook page not found.", Toast.LENGTH_LONG).show();
                    }
                } else { // server return an error
                    ML.e(TAG, "/chargeFacebook error 2");
                    Toast.makeText(ShopRegistrationScreen4.this, "Facebook page not found.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ChargeFacebookResponseAPI> call, Throwable t) {
                ML.e(TAG, "/chargeFacebook failure");
                // After a network failure the cache keeps its previous contents, so the next tap
                // with a new name retries the call.
                Const.logOnFailure(t);
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(ShopRegistrationScreen4.this, "Facebook page not found.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFacebookDialog() {
        // A null or empty list gives the not-found toast instead of a dialog.
        if (FBs != null && !FBs.isEmpty()) {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.charge_create_step_4_list_dialog);

            ListView lv = (ListView) d.findViewById(R.id.list);
            // The adapter gets the dialog so that a row click can dismiss it.
            lv.setAdapter(new ListFacebookAdapter(this, FBs, d));
            d.show();
        } else {
            Toast.makeText(this, "Facebook page not found.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists cached Facebook pages with the Facebook icon and puts the chosen page's id into
     * ConstConfig.
     */
    private class ListFacebookAdapter extends ArrayAdapter<FacebookAPI> {
        private final Context ctx;
        private final List<FacebookAPI> FBs;
        private final Dialog d;

        public ListFacebookAdapter(Context context, List<FacebookAPI> FBs, Dialog d) {
            super(context, R.layout.charge_create_step_4_list_adapter, FBs);
            this.ctx = context;
            this.FBs = FBs;
            this.d = d;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused.
            View view = inflater.inflate(R.layout.charge_create_step_4_list_adapter, parent, false);

            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.step_4_facebook);
            final FacebookAPI fb = FBs.get(position);
            ((TextView) view.findViewById(R.id.name_txt)).setText(fb.name);
            ((TextView) view.findViewById(R.id.address_txt)).setText(fb.address);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choosing a row also replaces the typed text with the page name, which
                    // changes the cache key check: if "cafe" was typed and "Cafe Bleu" chosen, the
                    // next tap compares "Cafe Bleu" with FBsName "cafe" and fetches again.
                    ConstConfig.facebookID = fb.id;
                    facebookName.setText(fb.name);
                    d.dismiss();
                }
            });

            return view;
        }
    }

    public void onTripadvisorButtonClick(View view) {
        // TAs stays null after an error or failure response, so the next tap retries the service;
        // after a success every tap reuses the list.
        if (TAs == null) {
            callTripadvisorWS();
        } else {
            showTripadvisorDialog();
        }
    }

    private void callTripadvisorWS() {
        mProgressBar.setVisibility(View.VISIBLE);

        // Only the coordinates are sent, so the result depends on ConstConfig.latitude and
        // longitude at the time of the first successful call.
        Call<ChargeTripadvisorResponseAPI> call = Const.retrofit.create(BubbleConfigAPI.class).chargeTripadvisor(ConstConfig.latitude + "", ConstConfig.longitude + "");
        call.enqueue(new Callback<ChargeTripadvisorResponseAPI>() {
            @Override
            public void onResponse(Call<ChargeTripadvisorResponseAPI> call, Response<ChargeTripadvisorResponseAPI> response) {
                mProgressBar.setVisibility(View.GONE);

                if (response.isSuccessful()) {
                    ChargeTripadvisorResponseAPI apiResponse = response.body();
                    if (apiResponse.success) {
                        ML.e(TAG, "/chargeTripadvisor success");
                        // An empty list is cached as it is, so later taps show the not-found toast
                        // without calling the service again.
                        TAs = apiResponse.tripadvisors;
                        // Show tripadvisor list in dialog, unless the screen was left meanwhile
                        if (!isFinishing()) showTripadvisorDialog();
                    } else {
                        ML.e(TAG, "/chargeTripadvisor error 1");
                        Toast.makeText(ShopRegistrationScreen4.this, "Tripadvisor page not found.", Toast.LENGTH_LONG).show();
                    }
                } else { // server return an error
                    ML.e(TAG, "/chargeTripadvisor error 2");
                    Toast.makeText(ShopRegistrationScreen4.this, "Tripadvisor page not found.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ChargeTripadvisorResponseAPI> call, Throwable t) {
                ML.e(TAG, "/chargeTripadvisor failure");
                Const.logOnFailure(t);
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(ShopRegistrationScreen4.this, "Tripadvisor page not found.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showTripadvisorDialog() {
        // Null and empty lists are treated the same: a toast instead of a dialog.
        if (TAs != null && !TAs.isEmpty()) {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.charge_create_step_4_list_dialog);

            ListView lv = (ListView) d.findViewById(R.id.list);
            lv.setAdapter(new ListTripadvisorAdapter(this, TAs, d));
            d.show();
        } else {
            Toast.makeText(this, "Tripadvisor page not found.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists cached Tripadvisor entries with the Tripadvisor icon and puts the chosen entry's URL
     * into ConstConfig.
     */
    private class ListTripadvisorAdapter extends ArrayAdapter<TripadvisorAPI> {
        private final Context ctx;
        private final List<TripadvisorAPI> TAs;
        private final Dialog d;

        public ListTripadvisorAdapter(Context context, List<TripadvisorAPI> TAs, Dialog d) {
            super(context, R.layout.charge_create_step_4_list_adapter, TAs);
            this.ctx = context;
            this.TAs = TAs;
            this.d = d;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.charge_create_step_4_list_adapter, parent, false);

            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.step_4_tripadvisor);
            final TripadvisorAPI ta = TAs.get(position);
            ((TextView) view.findViewById(R.id.name_txt)).setText(ta.name);
            ((TextView) view.findViewById(R.id.address_txt)).setText(ta.address);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the URL is kept; unlike the Facebook row, no on-screen text is updated
                    // to show the choice.
                    ConstConfig.tripadvisorURL = ta.url;
                    d.dismiss();
                }
            });

            return view;
        }
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "onBackPressed");

        // Close the drawer first if it is open
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            // Stop animations
            stopAnimations();

            // Push back button in Android stack
            super.onBackPressed();
        }
    }

    // Method used to launch a new activity for navigation drawer bubbles
    private void myStartActivity(Class activityClass) {
        // Each overload funnels into the three-argument version, so every navigation from this
        // screen closes the drawer and stops the animations first.
        myStartActivity(new Intent(this, activityClass));
    }

    // Same methods, but for activity explicit intent
    private void myStartActivity(Intent intent) {
        myStartActivity(intent, null);
    }

    /**
     * Animations stopped here are started again by onResume when the user returns to this screen.
     */
    private void myStartActivity(Intent intent, ActivityOptionsCompat options) {
        // Close drawer if still opened
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }

        // Stop animations
        stopAnimations();

        startActivity(intent);
    }

    private void startAnimations() {
        stopAnimations = false;

        // The runnable is not kept, so stopAnimations cannot remove it; the two animate methods
        // check the flag themselves, so a pause during the delay keeps the loops from starting.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
                animateDots();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    /**
     * Each run plays one full rotation and reposts itself after Const.ANIMATION_LOGO_GAP, which
     * repeats until the flag is set.
     */
    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
            // Spins the logo from 0 to 360 degrees over Const.ANIMATION_LOGO_DURATION.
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

        // When the flag is set, nothing is started or reposted, so the loop ends here.
        if (!stopAnimations) {
            animAppBarLogo.start();
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    private void animateDots() {
        // The handler, runnable and view are each created once and reused by every later cycle.
        if (animDotsHandler == null) {
            animDotsHandler = new Handler();
        }
        if (animDotsRunnable == null) {
            animDotsRunnable = new Runnable() {
                @Override
                public void run() {
                    animateDots();
                }
            };
        }
        if (animDots == null) {
            animDots = (ImageView) findViewById(R.id.anim_dots);
        }

        if (!stopAnimations) {
            if (frameAnimDots == null && animDots != null) {
                // The cast assumes the view's drawable is a frame animation; it is read once and
                // kept.
                frameAnimDots = (AnimationDrawable) animDots.getDrawable();
            }
            // Stopping a running animation before starting it makes each cycle replay from the
            // first frame, once every 2500 ms.
            if (frameAnimDots != null && frameAnimDots.isRunning()) {
                frameAnimDots.stop();
            }
            if (frameAnimDots != null) {
                frameAnimDots.start();
            }
            animDotsHandler.postDelayed(animDotsRunnable, 2500);
        }
    }

    private void stopAnimations() {
        // The flag is set first, so a loop runnable that is already executing sees it and does not
        // repost.
        stopAnimations = true;

        // Animation app bar logo
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            // Removing the runnable drops the pending repost so the rotation loop does not resume
            // by itself.
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }

        // Animation app bar dots
        if (frameAnimDots != null && frameAnimDots.isRunning()) {
            frameAnimDots.stop();
        }
        if (animDotsHandler != null) {
            // The handler may still be null if the delayed start never ran, so it is checked
            // first.
            animDotsHandler.removeCallbacks(animDotsRunnable);
        }
    }

    /**
     * Renders each drawer entry with its icon and text and navigates to the entry's activity on
     * tap.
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
            LayoutInflater inflater = (LayoutInflater)
                    ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);
            ((ImageView) view.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView) view.findViewById(R.id.text)).setText(menu.text);
            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ctx is this activity, so tapping the entry for the current screen
                            // only closes the drawer and starts nothing.
                            if (menu.activity != ctx.getClass()) {
                                myStartActivity(menu.activity);
                            }
                            // Runs after myStartActivity, which may already have closed the
                            // drawer; it also closes it when the tap led nowhere.
                            mDrawer.closeDrawer(Gravity.START);
                        }
                    });

            return view;
        }
    }
}
