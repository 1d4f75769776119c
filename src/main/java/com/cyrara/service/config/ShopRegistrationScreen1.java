/*
 * First step of a shop registration flow. Once the splash check passes, it builds a navigation
 * drawer, fills a country spinner from ConstConfig.chargeInfos, and shows or hides a region
 * spinner according to the chosen country's regions. The next button copies the form fields,
 * country and region into static ConstConfig fields. It opens ShopRegistrationScreen2 only when
 * name, first address line, zip code and city pass ML.isValidStr. onResume starts a looping logo
 * rotation and a dot frame animation through Handlers, and onPause stops them through
 * stopAnimations_base.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.api.CountriesAPI;
import com.cyrara.service.config.api.RegionsAPI;
import com.cyrara.service.config.utils.ConstConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShopRegistrationScreen1 extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();
    private DrawerLayout mDrawer = null;
    private Spinner countrySpinner = null;
    private Spinner regionSpinner = null;
    private TextView regionSpinnerTV = null;
    /**
     * True only while the region spinner holds the regions of the selected country;
     * onNextButtonClick reads it to decide whether a region is taken at all.
     */
    private boolean regionSpinnerIsVisible = false;

    /**
     * Set to false by startAnimations and to true by stopAnimations_base; both animation loops
     * check it before rescheduling, so setting it ends each loop at its next pass.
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

    /** ST - onCreate **************************************************************/
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");

        // The layout, the drawer and initUI are all set up only when
        // Const.checkIfSplashActivityIsDone returns true.
        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_shop_registration_screen_1);
            // A new registration: the pages picked for an earlier shop are not this one's.
            ConstConfig.facebookID = ConstConfig.tripadvisorURL = null;

            // Menu initialization
            try {
                // Any exception in this drawer setup is caught below, where the app's own launch
                // intent is started with FLAG_ACTIVITY_CLEAR_TOP.
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                mDrawer.setDrawerListener(toggle);
                // syncState aligns the toggle's indicator with the drawer's current open or closed
                // state.
                toggle.syncState();

                ListView listview_menu_items = (ListView) findViewById(R.id.nav_view_menu_items);
                // MyAdapter builds one row per entry of Const.menuBubbles; tapping a row opens
                // that entry's activity.
                listview_menu_items.setAdapter(new MyAdapter(this, Const.menuBubbles));

                findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStartActivity(Const.loginUserClass);
                    }
                });

                ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
            } catch (final Exception e) {
                // restart application
                startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs whether or not the drawer block above threw.
            initUI();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        // Handed to BaseActivity; stays null until onCreate passes the splash check.
        return mDrawer;
    }

    private void initUI() {
        // Setting the app bar
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the menu bubbles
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
        // Loads the current service's thumbnail into the logo view that animateAppBarLogo later
        // rotates.
        ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

        // get the countries list
        List<String> countryArray = new ArrayList<>();
        // Names are added in the same order as chargeInfos.countries, so a spinner position is
        // also an index into that list; the listener and onNextButtonClick both rely on this.
        for (final CountriesAPI country : ConstConfig.chargeInfos.countries) {
            countryArray.add(country.name);
        }
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        final ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, R.layout.spinner_text_view_item, countryArray);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        regionSpinner = (Spinner) findViewById(R.id.region_spinner);
        regionSpinnerTV = (TextView) findViewById(R.id.region_tv);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ML.e(TAG, "onItemSelected Country Spinner : " + position);

                // Example: choosing position 2 picks the third country in chargeInfos.countries,
                // and its regions list drives the region spinner.
                List<RegionsAPI> regions = ConstConfig.chargeInfos.countries.get(position).regions;

                // A null list and an empty list are treated alike: the spinner and its label are
                // hidden. A country with regions A and B shows a spinner listing A then B.
                if (regions != null && !regions.isEmpty()) {
                    // show the region spinner
                    regionSpinner.setVisibility(View.VISIBLE);
                    regionSpinnerTV.setVisibility(View.VISIBLE);
                    List<String> regionArray = new ArrayList<>();
                    for (final RegionsAPI region : regions) {
                        regionArray.add(region.name);
                    }
                    final ArrayAdapter<String> regionAdapter = new ArrayAdapter<>(ShopRegistrationScreen1.this, R.layout.spinner_text_view_item, regionArray);
                    regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // A fresh adapter on every country change resets the region spinner to the new
                    // country's first region, so its positions always index the current country's
                    // regions.
                    regionSpinner.setAdapter(regionAdapter);
                    regionSpinnerIsVisible = true;
                } else {
                    // hide the region spinner
                    regionSpinner.setVisibility(View.GONE);
                    regionSpinnerTV.setVisibility(View.GONE);
                    regionSpinnerIsVisible = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // No state changes here; the region spinner keeps whatever the last selection set.
                ML.e(TAG, "onNothingSelected Country Spinner");
            }
        });
    }

    /** ST - onResume **************************************************************/

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "onResume");
        // Each resume restarts both animation loops, after Const.WAIT_BEFORE_ANIMATIONS
        // milliseconds.
        startAnimations();
    }

    /** onNextButtonClick **********************************************************/

    public void onNextButtonClick(View view) {
        // The fields are written to ConstConfig before validation, so even a rejected attempt
        // overwrites the stored values.
        ML.e(TAG, "onNextButtonClick");

        ConstConfig.name = ((EditText) findViewById(R.id.shop_name_et)).getText().toString();
        ConstConfig.address1 = ((EditText) findViewById(R.id.address_1_et)).getText().toString();
        ConstConfig.address2 = ((EditText) findViewById(R.id.address_2_et)).getText().toString();
        ConstConfig.addressComplement = ((EditText) findViewById(R.id.address_complement_et)).getText().toString();
        ConstConfig.zipCode = ((EditText) findViewById(R.id.zip_code_et)).getText().toString();
        ConstConfig.city = ((EditText) findViewById(R.id.city_et)).getText().toString();

        // The selected spinner position indexes chargeInfos.countries directly, because initUI
        // added the names in that list's order.
        ConstConfig.country = ConstConfig.chargeInfos.countries.get(countrySpinner.getSelectedItemPosition());
        // The region position follows regionSpinner, whose adapter was last filled from the
        // selected country's regions list, so the indexes line up. When the country has no
        // regions, the region is cleared to null.
        ConstConfig.region = regionSpinnerIsVisible && ConstConfig.country.regions != null ? ConstConfig.country.regions.get(regionSpinner.getSelectedItemPosition()) : null;

        // add a verification in the mandatory columns
        if (ML.isValidStr(ConstConfig.name) && ML.isValidStr(ConstConfig.address1) && ML.isValidStr(ConstConfig.zipCode) && ML.isValidStr(ConstConfig.city)) {
            myStartActivity(ShopRegistrationScreen2.class);
        }
    }

    /** Menu ***************************************************************************/

    @Override
    public void onBackPressed() {
        ML.e(TAG, "onBackPressed");
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            // Normal back action
            super.onBackPressed();
        }
    }

    /**
     * Both shorter overloads end in the three-argument version, so every navigation from this
     * screen closes the drawer first.
     */
    private void myStartActivity(Class activity) {
        myStartActivity(new Intent(this, activity));
    }

    private void myStartActivity(Intent intent) {
        myStartActivity(intent, null);
    }

    private void myStartActivity(Intent intent, ActivityOptionsCompat options) {
        // Closing the drawer before starting the next activity keeps it from still being open when
        // the user returns.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }

        startActivity(intent);
    }

    /** Animation **********************************************************************/

    private void startAnimations() {
        // Cleared here so a screen resumed after a pause animates again.
        stopAnimations = false;
        // This one-shot delay starts both loops; each loop then reschedules itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
                animateDots();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    private void animateAppBarLogo() {
        // The animator, its Handler and its Runnable are created on the first call only and reused
        // on later passes.
        if (animAppBarLogo == null) {
            // One full turn of the logo, from 0 to 360 degrees, lasting
            // Const.ANIMATION_LOGO_DURATION.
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
            // Schedules the next turn after Const.ANIMATION_LOGO_GAP; once stopAnimations is true,
            // the next call neither starts nor reschedules.
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    private void animateDots() {
        if (animDotsHandler == null) {
            animDotsHandler = new Handler();
        }

        // Kept in a field so stopAnimations_base can remove exactly this pending callback.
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
                // Read once and cached; the cast expects the anim_dots view to hold an
                // AnimationDrawable.
                frameAnimDots = (AnimationDrawable) animDots.getDrawable();
            }

            // AnimationDrawable.start does nothing while the animation is running, so it is
            // stopped first to make each pass restart from the first frame.
            if (frameAnimDots != null && frameAnimDots.isRunning()) {
                frameAnimDots.stop();
            }
            if (frameAnimDots != null) {
                frameAnimDots.start();
            }
            // Repeats every 2500 ms until stopAnimations is set.
            animDotsHandler.postDelayed(animDotsRunnable, 2500);
        }
    }

    /** ST - onPause **************************************************************/
    @Override
    protected void onPause() {
        ML.e(TAG, "ST_onPause");
        // Stops the loops before handing off to BaseActivity's onPause.
        stopAnimations_base();
        super.onPause();
    }

    /** ST - stopAnimations **************************************************************/

    @Override
    protected void stopAnimations_base() {
        super.stopAnimations_base();

        ML.e(TAG, "stopAnimations 1");
        // The logo loop has no callback removed below; its pending run finds this flag set and
        // ends without rescheduling.
        stopAnimations = true;

        if (frameAnimDots != null && frameAnimDots.isRunning()) {
            frameAnimDots.stop();
        }
        if (animDotsHandler != null) {
            // Drops the pending dot pass, so no further frame restarts are posted.
            animDotsHandler.removeCallbacks(animDotsRunnable);
        }
    }

    /** Internal classes *******************************************************/

    // custom adapter for the Navigation menu - menu bubbles adapter
    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        /**
         * The activity that built this adapter; getView uses it to inflate rows and to compare
         * against a menu entry's target class.
         */
        private final Context ctx;
        private final List<MenuBubble> menus;

        public MyAdapter(final Context context, final List<MenuBubble> menus) {
            super(context, R.layout.nav_view_menu_items_adapter, menus);
            this.ctx = context;
            this.menus = menus;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;

            // A new row is inflated on every call; convertView is not used.
            view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            // Set the picto
            final MenuBubble menu = menus.get(position);
            ((ImageView) view.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView) view.findViewById(R.id.text)).setText(menu.text);

            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start the corresponding activity
                    if (menu.activity != ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }
                    // Closes the drawer in both cases; when an activity was started,
                    // myStartActivity has already closed it.
                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return view;
        }
    }
}
