/*
 * Shows a details screen whose header, picture and two to five text blocks depend on
 * ConstConfig.usage, inside a navigation drawer. onCreate builds the drawer and then initUI, which
 * wires the app bar, fills the content through setUsageDatas and attaches the green button
 * handler. The green button either opens another screen or, for public commerce with a signed-in
 * user, calls the charge-info web service and opens ShopRegistrationScreen1 when the call
 * succeeds. The logo and dots animations start in onResume after a delay and reschedule
 * themselves. The shared stopAnimations flag and stopAnimations() end them on pause, on back and
 * before every navigation made through myStartActivity.
 */
package com.cyrara.service.config;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.api.BubbleConfigAPI;
import com.cyrara.service.config.api.ChargeInfoResponseAPI;
import com.cyrara.service.config.utils.ConstConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CaracsScreen extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    private DrawerLayout mDrawer = null;
    private boolean wsIsDone = true;
    private RelativeLayout mProgressBar = null;
    /**
     * Read by the logo and dots loops on each tick: once true, no further start or repost happens,
     * so a tick already queued dies out.
     */
    private boolean stopAnimations = false;
    /**
     * Kept as a field with its runnable so stopAnimations() can remove exactly the instance that
     * was posted.
     */
    private Handler animDotsHandler = null;
    private Runnable animDotsRunnable = null;
    private ImageView animDots = null;
    /**
     * Taken lazily from the dots ImageView's drawable on the first tick that finds the view.
     */
    private AnimationDrawable frameAnimDots = null;
    private ImageView appBarLogo = null;
    /**
     * Created once on the first logo tick and reused; animAppBarLogoHandler and
     * animAppBarLogoRunnable are created in the same step, so one non-null implies the other two.
     */
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG, "ST_onCreate");
        // The screen is built only when this check passes; otherwise no layout is set and mDrawer
        // stays null.
        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_caracs_screen);

            // Any exception while wiring the drawer, its menu list or its header relaunches the
            // app's launch activity with FLAG_ACTIVITY_CLEAR_TOP.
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
                startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(
                        getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            // Runs even after the catch branch, because it sits outside the try.
            initUI();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        // Hands the drawer to BaseActivity; it is null when the splash check failed in onCreate.
        return mDrawer;
    }

    private void initUI() {
        // progress bar
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        // app bar
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer only when it is closed, so repeated taps do nothing more.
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
        // ImageLoader loads the current service's thumbnail into the same view that
        // animateAppBarLogo later rotates.
        ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

        setUsageDatas();
    }

    /**
     * Chooses content by ConstConfig.usage and shows extra blocks 2 to 4 for public commerce, 2 to
     * 3 for private commerce, 2 to 5 for entreprise and 2 to 4 for home. When no branch matches,
     * no text is set, but the green button handler is still attached.
     */
    private void setUsageDatas() {
        if (ConstConfig.usage == ConstConfig.USAGE_COMMERCE_PUBLIC) {
            ((TextView) findViewById(R.id.header_text)).setText(Html.fromHtml(
                    getString(R.string.carac_header, "<b>usage public</b>", "<br/>")));
            ((ImageView) findViewById(R.id.carac_image)).setImageResource(R.drawable.caracs_commerce_public);
            // Only these rows are made visible here; any other row keeps the visibility set by the
            // layout.
            findViewById(R.id.content_rl_2).setVisibility(View.VISIBLE);
            findViewById(R.id.content_rl_3).setVisibility(View.VISIBLE);
            findViewById(R.id.content_rl_4).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.carac_header_text_1)).setText(R.string.carac_commerce_public_1_header);
            ((TextView) findViewById(R.id.carac_content_text_1)).setText(R.string.carac_commerce_public_1_content);
            ((TextView) findViewById(R.id.carac_header_text_2)).setText(R.string.carac_commerce_public_2_header);
            ((TextView) findViewById(R.id.carac_content_text_2)).setText(R.string.carac_commerce_public_2_content);
            ((TextView) findViewById(R.id.carac_header_text_3)).setText(R.string.carac_commerce_public_3_header);
            ((TextView) findViewById(R.id.carac_content_text_3)).setText(R.string.carac_commerce_public_3_content);
            ((TextView) findViewById(R.id.carac_header_text_4)).setText(R.string.carac_commerce_public_4_header);
            ((TextView) findViewById(R.id.carac_content_text_4)).setText(R.string.carac_commerce_public_4_content);
        } else if (ConstConfig.usage == ConstConfig.USAGE_COMMERCE_PRIVATE) {
            ((TextView) findViewById(R.id.header_text)).setText(Html.fromHtml(
                    getString(R.string.carac_header, "<b>usage privé</b>", "<br/>")));
            ((ImageView) findViewById(R.id.carac_image)).setImageResource(R.drawable.caracs_commerce_private);
            // Private commerce fills three blocks, so rows 4 and 5 are left untouched.
            findViewById(R.id.content_rl_2).setVisibility(View.VISIBLE);
            findViewById(R.id.content_rl_3).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.carac_header_text_1)).setText(R.string.carac_commerce_private_1_header);
            ((TextView) findViewById(R.id.carac_content_text_1)).setText(R.string.carac_commerce_private_1_content);
            ((TextView) findViewById(R.id.carac_header_text_2)).setText(R.string.carac_commerce_private_2_header);
            ((TextView) findViewById(R.id.carac_content_text_2)).setText(R.string.carac_commerce_private_2_content);
            ((TextView) findViewById(R.id.carac_header_text_3)).setText(R.string.carac_commerce_private_3_header);
            ((TextView) findViewById(R.id.carac_content_text_3)).setText(R.string.carac_commerce_private_3_content);
        } else if (ConstConfig.usage == ConstConfig.USAGE_ENTREPRISE) {
            ((TextView) findViewById(R.id.header_text)).setText(Html.fromHtml(
                    getString(R.string.carac_header, "<b>usage privé</b>", "<br/>")));
            ((ImageView) findViewById(R.id.carac_image)).setImageResource(R.drawable.caracs_entreprise);
            // Entreprise is the only usage that fills five blocks.
            findViewById(R.id.content_rl_2).setVisibility(View.VISIBLE);
            findViewById(R.id.content_rl_3).setVisibility(View.VISIBLE);
            findViewById(R.id.content_rl_4).setVisibility(View.VISIBLE);
            findViewById(R.id.content_rl_5).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.carac_header_text_1)).setText(R.string.carac_entreprise_1_header);
            ((TextView) findViewById(R.id.carac_content_text_1)).setText(R.string.carac_entreprise_1_content);
            ((TextView) findViewById(R.id.carac_header_text_2)).setText(R.string.carac_entreprise_2_header);
            ((TextView) findViewById(R.id.carac_content_text_2)).setText(R.string.carac_entreprise_2_content);
            ((TextView) findViewById(R.id.carac_header_text_3)).setText(R.string.carac_entreprise_3_header);
            ((TextView) findViewById(R.id.carac_content_text_3)).setText(R.string.carac_entreprise_3_content);
            ((TextView) findViewById(R.id.carac_header_text_4)).setText(R.string.carac_entreprise_4_header);
            ((TextView) findViewById(R.id.carac_content_text_4)).setText(R.string.carac_entreprise_4_content);
            ((TextView) findViewById(R.id.carac_header_text_5)).setText(R.string.carac_entreprise_5_header);
            ((TextView) findViewById(R.id.carac_content_text_5)).setText(R.string.carac_entreprise_5_content);
        } else if (ConstConfig.usage == ConstConfig.USAGE_HOME) {
            ((TextView) findViewById(R.id.header_text)).setText(Html.fromHtml(
                    getString(R.string.carac_header, "<b>usage privé</b>", "<br/>")));
            ((ImageView) findViewById(R.id.carac_image)).setImageResource(R.drawable.caracs_home);
            // Home fills four blocks, like public commerce, with its own strings.
            findViewById(R.id.content_rl_2).setVisibility(View.VISIBLE);
            findViewById(R.id.content_rl_3).setVisibility(View.VISIBLE);
            findViewById(R.id.content_rl_4).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.carac_header_text_1)).setText(R.string.carac_home_1_header);
            ((TextView) findViewById(R.id.carac_content_text_1)).setText(R.string.carac_home_1_content);
            ((TextView) findViewById(R.id.carac_header_text_2)).setText(R.string.carac_home_2_header);
            ((TextView) findViewById(R.id.carac_content_text_2)).setText(R.string.carac_home_2_content);
            ((TextView) findViewById(R.id.carac_header_text_3)).setText(R.string.carac_home_3_header);
            ((TextView) findViewById(R.id.carac_content_text_3)).setText(R.string.carac_home_3_content);
            ((TextView) findViewById(R.id.carac_header_text_4)).setText(R.string.carac_home_4_header);
            ((TextView) findViewById(R.id.carac_content_text_4)).setText(R.string.carac_home_4_content);
        }

        // Attaches the click listener; it does not run the click itself.
        onGreenButtonClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "onResume");
        // Restarts the loops each time the screen returns to the foreground, since onPause stopped
        // them.
        startAnimations();
    }

    @Override
    protected void onPause() {
        // Stops the loops before the superclass pause so no tick runs while the screen is hidden.
        stopAnimations();
        super.onPause();
    }

    private void onGreenButtonClick() {
        ImageView greenButton = (ImageView) findViewById(R.id.green_button);
        // A layout without the green button gets no listener and no error.
        if (greenButton != null) {
            greenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ConstConfig.usage is read at click time, not when the listener is attached.
                    if (ConstConfig.usage == ConstConfig.USAGE_COMMERCE_PUBLIC) {
                        if (UserPreference.isSignedIn()) {
                            // The progress bar stays visible until callWS reaches a final outcome,
                            // including across its single retry.
                            mProgressBar.setVisibility(View.VISIBLE);
                            callWS(true);
                        } else {
                            myStartActivity(CheckUserIsLoggedScreen.class);
                        }
                    } else if (ConstConfig.usage == ConstConfig.USAGE_COMMERCE_PRIVATE || ConstConfig.usage == ConstConfig.USAGE_ENTREPRISE || ConstConfig.usage == ConstConfig.USAGE_HOME) {
                        myStartActivity(DefaultPeriodScreen.class);
                    }
                }
            });
        }
    }

    /**
     * firstCall limits the retry to one: on the first call, an ERROR_STATUS_NOT_LOGGED_IN reply
     * signs the user out and calls again with false. If the second reply carries the same code,
     * the else branch only hides the progress bar.
     */
    private void callWS(final boolean firstCall) {
        Const.retrofit.create(BubbleConfigAPI.class).chargeInfo().enqueue(new retrofit2.Callback<ChargeInfoResponseAPI>() {
            @Override
            public void onResponse(Call<ChargeInfoResponseAPI> call, Response<ChargeInfoResponseAPI> response) {
                if (response.isSuccessful()) {
                    ML.e(TAG, "/charge/info success");
                    // The response body is stored in the static ConstConfig.chargeInfos before the
                    // next screen is opened.
                    ConstConfig.chargeInfos = response.body();
                    mProgressBar.setVisibility(View.GONE);
                    myStartActivity(ShopRegistrationScreen1.class);
                } else {
                    ML.e(TAG, "/charge/info error");
                    if (firstCall && response.code() == Const.ERROR_STATUS_NOT_LOGGED_IN) {
                        UserPreference.signedOut();
                        // The progress bar is not hidden here, because the retried call will hide
                        // it.
                        callWS(false);
                    } else {
                        // Any other error code, or a second not-logged-in reply, ends the flow
                        // with no navigation.
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ChargeInfoResponseAPI> call, Throwable t) {
                ML.e(TAG, "/charge/info failure");
                Const.logOnFailure(t);
                // Network failures hide the progress bar and do not retry.
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "onBackPressed");
        // Back first closes an open drawer; it leaves the screen only when the drawer is already
        // closed.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            // Stops the loops before finishing so no reposted runnable outlives the activity.
            stopAnimations();
            super.onBackPressed();
        }
    }

    /**
     * The class and Intent overloads both end in the three-argument version, which performs the
     * navigation.
     */
    private void myStartActivity(Class activityClass) {
        myStartActivity(new Intent(this, activityClass));
    }

    private void myStartActivity(Intent intent) {
        myStartActivity(intent, null);
    }

    private void myStartActivity(Intent intent, ActivityOptionsCompat options) {
        // Closes the drawer so it is not left open when the user comes back to this screen.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }
        // Stops the animations before leaving; onPause will call stopAnimations() again, which
        // only repeats the same cancels.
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
            // A new row is inflated on every call from the activity context passed to the
            // constructor.
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);
            ((ImageView) root.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView) root.findViewById(R.id.text)).setText(menu.text);
            root.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ctx is this activity, so choosing the menu entry for the current screen only
                    // closes the drawer.
                    if (menu.activity != ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }
                    // Also reached after myStartActivity has already closed the drawer, so this
                    // call can be a no-op.
                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return root;
        }
    }

    private void startAnimations() {
        // The flag is cleared first, so the delayed first tick is allowed to start the loops.
        stopAnimations = false;
        // A fresh Handler is used for the initial delay; the loops then repost through their own
        // handlers.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both loops start in the same tick and then reschedule independently.
                animateAppBarLogo();
                animateDots();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    private void animateAppBarLogo() {
        // The animator, handler and runnable are built only once and reused on every later tick.
        if (animAppBarLogo == null) {
            // Each run turns the logo one full turn, from 0 to 360 degrees.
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
            // Reposts itself after ANIMATION_LOGO_GAP, so when the gap exceeds the duration the
            // logo rests between turns.
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    /**
     * Like the logo loop, but it restarts the frame animation every 2500 ms. The handler, runnable
     * and view are filled lazily on the first tick.
     */
    private void animateDots() {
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
        // If the view is missing, no frames play, but the loop still reposts itself every 2500 ms
        // until it is stopped.
        if (animDots == null) {
            animDots = (ImageView) findViewById(R.id.anim_dots);
        }
        if (!stopAnimations) {
            if (frameAnimDots == null && animDots != null) {
                // Assumes the view's drawable is an AnimationDrawable.
                frameAnimDots = (AnimationDrawable) animDots.getDrawable();
            }
            // AnimationDrawable.start() has no effect while the animation is running, so it is
            // stopped first to restart from the first frame.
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
        // The flag is set before the cancels, so a tick that is already running will not repost
        // itself.
        stopAnimations = true;
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            // Removes only the logo runnable; the dots runnable is removed separately below.
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
        if (frameAnimDots != null && frameAnimDots.isRunning()) {
            frameAnimDots.stop();
        }
        // The handler can be null if the first delayed tick never ran.
        if (animDotsHandler != null) {
            animDotsHandler.removeCallbacks(animDotsRunnable);
        }
    }
}
