/*
 * Shared base for screens with a navigation drawer and a custom app bar. Subclasses supply their
 * drawer through getDrawerLayout and call initUI_base once the layout is set, and may drive a
 * repeating spin of the app bar logo with startAnimations_base and stopAnimations_base. On every
 * resume the drawer header is redrawn from UserPreference. All navigation goes through
 * myStartActivity_base, which closes the drawer first and, on Lollipop and later, animates the app
 * bar into the next screen.
 */
package com.cyrara.resource;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lb.auto_fit_textview.AutoResizeTextView;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

public abstract class BaseActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    private DrawerLayout mDrawer = null;
    protected RelativeLayout appBarBubbles = null;
    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;
    /**
     * Read by animateAppBarLogo before each spin; this class never sets it, so a subclass must set
     * it to true to end the loop.
     */
    protected boolean stopAnimations = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate_BASE_ACTIVITY");
    }

    /**
     * Called lazily wherever the drawer is needed, since those paths may run without initUI_base
     * having cached it; the result may be null.
     */
    protected abstract DrawerLayout getDrawerLayout();

    /**
     * Must run after setContentView, since it looks up the app bar views; the menu listener
     * dereferences mDrawer on click, so getDrawerLayout must return a non-null drawer by then.
     */
    protected void initUI_base() {
        if(mDrawer == null)
            mDrawer = getDrawerLayout();
        appBarBubbles = (RelativeLayout)findViewById(R.id.app_bar_bubbles);

        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mDrawer.isDrawerOpen(GravityCompat.START))
                    mDrawer.openDrawer(GravityCompat.START);
            }
        });

        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity_base(NotifsActivity.class);
            }
        });

        appBarLogo = (ImageView)findViewById(R.id.app_bar_bubbles_logo);
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, so this must be called from a
     * thread that has one, such as the UI thread.
     */
    protected void startAnimations_base() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    /**
     * Builds the animator, handler and self-rescheduling runnable once, then spins the logo 0 to
     * 360 degrees over Const.ANIMATION_LOGO_DURATION and queues the next call
     * Const.ANIMATION_LOGO_GAP later, looping until stopAnimations is true.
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
            // Dropping any pending callback before posting keeps at most one queued runnable, so a
            // second call does not start a parallel loop.
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    /**
     * Cancels a running spin and the queued next cycle; it leaves stopAnimations unchanged and
     * does nothing if no animation was ever built.
     */
    protected void stopAnimations_base() {
        ML.e(TAG, "stopAnimations 2");

        if(animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "ST_onResume_BASE_ACTIVITY");

        updateNavigationDrawerUserLayout(this);
    }

    /**
     * Signed in hides header_text_1, shows the name in header_text_2 and shows header_text_3, and
     * the account area opens Const.editUserClass; signed out does the reverse and opens
     * Const.loginUserClass. Each view is null-checked so layouts without these views still work.
     */
    private void updateNavigationDrawerUserLayout(final Activity act) {
        if(mDrawer == null)
            mDrawer = getDrawerLayout();

        LinearLayout navDrawerHeaderAccount = (LinearLayout)act.findViewById(R.id.nav_drawer_header_account);
        TextView headerText1 = (TextView)act.findViewById(R.id.header_text_1);
        AutoResizeTextView headerText2 = (AutoResizeTextView)act.findViewById(R.id.header_text_2);
        TextView headerText3 = (TextView)act.findViewById(R.id.header_text_3);

        if(UserPreference.isSignedIn()) {
            if(navDrawerHeaderAccount != null) {
                navDrawerHeaderAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(act.getClass() == Const.editUserClass) {
                            mDrawer.closeDrawer(GravityCompat.START);
                        }
                        else {
                            myStartActivity_base(new Intent(act, Const.editUserClass));
                        }
                    }
                });
            }

            if (headerText1 != null)
                headerText1.setVisibility(View.GONE);
            if (headerText2 != null) {
                headerText2.setVisibility(View.VISIBLE);
                // UserPreference.getName joins first and last name with a space, so with neither
                // stored this shows a single space.
                headerText2.setText(UserPreference.getName());
            }

            if (headerText3 != null)
                headerText3.setVisibility(View.VISIBLE);
        }
        else {
            if(navDrawerHeaderAccount != null) {
                navDrawerHeaderAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(act.getClass() == Const.loginUserClass) {
                            mDrawer.closeDrawer(GravityCompat.START);
                        }
                        else {
                            myStartActivity_base(new Intent(act, Const.loginUserClass));
                        }
                    }
                });
            }

            if (headerText1 != null)
                headerText1.setVisibility(View.VISIBLE);
            if (headerText2 != null)
                headerText2.setVisibility(View.GONE);

            if (headerText3 != null)
                headerText3.setVisibility(View.GONE);
        }
    }

    protected void myStartActivity_base(Class _class) {
        myStartActivity_base(new Intent(this, _class));
    }

    protected void myStartActivity_base(Intent intent) {
        myStartActivity_base(intent, null);
    }

    protected void myStartActivity_base(Intent intent, ActivityOptionsCompat options) {
        if(mDrawer == null)
            mDrawer = getDrawerLayout();

        if(mDrawer != null) {
            if (mDrawer.isDrawerOpen(GravityCompat.START)) {
                mDrawer.closeDrawer(GravityCompat.START);
            }
        }

        // Scene transitions need Lollipop; below it any given options are ignored and a plain
        // start is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(options == null) {
                if(appBarBubbles == null)
                    appBarBubbles = (RelativeLayout)findViewById(R.id.app_bar_bubbles);
                // Without caller options, the app bar view is shared under the transition name
                // "app_bar_transition", which the target screen's layout must reuse for the
                // element to animate across.
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, appBarBubbles, "app_bar_transition");
            }
            startActivity(intent, options.toBundle());
        }
        else {
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ML.e(TAG, "ST_onStop_BASE_ACTIVITY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ML.e(TAG, "ST_onDestroy_BASE_ACTIVITY");
    }
}
