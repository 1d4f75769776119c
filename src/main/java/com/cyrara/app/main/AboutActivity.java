/*
 * Shows the about screen: a navigation drawer built from the shared Const.menuBubbles list, an app
 * bar whose logo spins on a repeating timer, and two justified text blocks. onCreate wires the
 * drawer and then calls initUI. onResume starts the logo loop and onPause stops it. Navigation
 * goes through myStartActivity, which closes the drawer and halts the animation before leaving.
 * The stopAnimations flag is the state shared between the self-rescheduling animation runnable and
 * the lifecycle callbacks.
 */
package com.cyrara.app.main;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.JustifiedTextView;
import com.cyrara.resource.utils.ML;

import java.util.List;

public class AboutActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    private DrawerLayout mDrawer = null;

    /**
     * Set by stopAnimations and cleared by startAnimations; animateAppBarLogo checks it before
     * each spin, so setting it breaks the repeat chain even when a runnable is already queued.
     */
    private boolean stopAnimations = false;

    private ImageView appBarLogo = null;
    /**
     * Built lazily on the first animateAppBarLogo call and reused afterwards, together with the
     * handler and runnable that re-post it.
     */
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG, "ST_onCreate");

        // The layout is inflated only once the splash check passes; otherwise onCreate returns
        // with no content view and initUI is not called.
        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_about);

            // Any exception while wiring the drawer relaunches the app's launch activity with
            // FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above it in the task when it is
            // already running.
            try {
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                        mDrawer, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
                // Registering the toggle and calling syncState keeps the toggle's indicator in
                // step with the drawer's current open or closed state.
                mDrawer.setDrawerListener(toggle);
                toggle.syncState();

                // création de la listview
                // class myAdapter étend ArrayAdapter
                ListView lv = (ListView) findViewById(R.id.nav_view_menu_items);
                // Each drawer row comes from one MenuBubble entry; MyAdapter decides what a tap on
                // it does.
                MyAdapter listAdapter2 = new MyAdapter(this, Const.menuBubbles);
                // Binder la listview avec l'adapter crée
                lv.setAdapter(listAdapter2);

                View navViewAccount = findViewById(R.id.nav_drawer_header_account);
                navViewAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStartActivity(Const.loginUserClass);
                    }
                });

                TextView navViewVersionNumber = (TextView)findViewById(R.id.nav_drawer_version_number_tv);
                // The version name held in Const is formatted into the nav_drawer_version_number
                // string resource.
                navViewVersionNumber.setText(getString(R.string.nav_drawer_version_number, Const.versionName));
            } catch (Exception exc) {
                // on launcher
                startActivity(getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            // initUI runs after the try block whether or not it threw.
            initUI();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        // Hook for BaseActivity; it stays null until onCreate has inflated the layout.
        return mDrawer;
    }

    private void initUI() {
        View iv = findViewById(R.id.app_bar_bubbles_menu);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer only when it is closed, so repeated taps have no extra effect.
                if (!mDrawer.isDrawerOpen(Gravity.START)) {
                    mDrawer.openDrawer(Gravity.START);
                }
            }
        });

        View appBarButton = findViewById(R.id.app_bar_bubbles_button);
        appBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity(NotifsActivity.class);
            }
        });

        // Kept in a field because the rotation animator built later in animateAppBarLogo targets
        // this view.
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);

        JustifiedTextView text = (JustifiedTextView) findViewById(R.id.about_text_1);
        // Each text block is styled only if its view exists in the layout; both are white at size
        // 18, the first bold and the second normal weight.
        if (text != null) {
            text.setText(getString(R.string.about_text_1));
            text.setTextColor(Color.WHITE);
            text.setTextSize(18);
            text.setTextStyle(Typeface.BOLD);
        }
        text = (JustifiedTextView) findViewById(R.id.about_text_2);
        if (text != null) {
            text.setText(getString(R.string.about_text_2));
            text.setTextColor(Color.WHITE);
            text.setTextSize(18);
            text.setTextStyle(Typeface.NORMAL);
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

        // Back first closes an open drawer; only a press with the drawer already closed stops the
        // animation and leaves through the default back handling.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            stopAnimations();
            super.onBackPressed();
        }
    }

    // ----------------------------------------------------------------------------------------
    // GENERIC
    // ----------------------------------------------------------------------------------------

    private void myStartActivity(Class _class) {
        // Wraps the class in an explicit Intent for this package and delegates to the Intent
        // overload.
        myStartActivity(new Intent(this, _class));
    }

    private void myStartActivity(Intent intent) {
        // The drawer is closed and the spin stopped before startActivity, so no logo spin keeps
        // running or re-posting once this screen is covered.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }

        stopAnimations();

        startActivity(intent);
    }


    // Adapter qui permet de créer les items du menu
    // ----------------------------------------------
    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        /**
         * The context passed at construction is this activity, so ctx.getClass() identifies the
         * current screen in the click check below.
         */
        private final Context ctx;
        private final List<MenuBubble> menus;

        // constructeur super() de l'adapter
        public MyAdapter(Context context, List<MenuBubble> menus) {
            super(context, R.layout.nav_view_menu_items_adapter, menus);
            this.ctx = context;
            this.menus = menus;
        }

        // comportement des items
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // layout de l'item
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // layout d'un element de la liste
            // layoutElement correpond au ImageView + TextView
            View v = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);

            ImageView iv = (ImageView) v.findViewById(R.id.image);
            iv.setImageResource(menu.imageID);

            TextView tv = (TextView) v.findViewById(R.id.text);
            tv.setText(menu.text);

            v.findViewById(R.id.nav_view_menu_items_adapter_parent_layout)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ne pas relancer l'activity courante
                            if (menu.activity != ctx.getClass()) {
                                myStartActivity(menu.activity);
                            }

                            // fermer le panel
                            mDrawer.closeDrawer(Gravity.START);
                        }
                    });

            return v;
        }
    }

    // ----------------------------------------------------------------------------------------
    // GENERIC
    // ----------------------------------------------------------------------------------------

    private void startAnimations() {
        // The flag is cleared before the delayed post so that the first animateAppBarLogo call,
        // after Const.WAIT_BEFORE_ANIMATIONS, may start. If onPause sets the flag again within
        // that delay, the call only builds the animator and starts nothing.
        stopAnimations = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
            // Rotates the logo one full turn, from 0 to 360 degrees, over
            // Const.ANIMATION_LOGO_DURATION.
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

        if (!stopAnimations) {
            animAppBarLogo.start();

            // Re-posts itself, so the spin restarts every Const.ANIMATION_LOGO_GAP, counted from
            // the moment this spin starts, until the flag is set.
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    private void stopAnimations() {
        stopAnimations = true;

        if (animAppBarLogo != null) {
            // cancel stops a spin in progress and removeCallbacks drops the queued restart. The
            // handler is non-null here because it is created in the same branch as the animator.
            animAppBarLogo.cancel();

            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }

    @Override
    protected void onStop() {
        // onStop and onDestroy only log the lifecycle event after the superclass call.
        super.onStop();

        ML.e(TAG, "ST_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ML.e(TAG, "ST_onDestroy");
    }
}
