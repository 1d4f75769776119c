/*
 * Home screen activity that shows the user's activated services as a three-column grid of tiles,
 * with a plus tile that opens the service list, a navigation drawer and status animations.
 * onCreate sets up the drawer, then initUI_base and initServicesLayout find the fixed views.
 * onResume rebuilds the grid from Const.services and starts the animation loops, onPause stops
 * them and onStop empties the grid again. The bubble and stats animations follow static flags that
 * outside code sets through the two public static update methods and that Handler loops poll. A
 * long press on a tile overlays delete crosses whose taps call the unsubscribe API. A tap on a
 * tile opens its activity directly, or from Lollipop on first plays a zoom animation into a
 * shared-element transition.
 */
package com.cyrara.app.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBarDrawerToggle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrara.app.R;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.api.BaseResponse;
import com.cyrara.resource.api.service.ServicesAPI;
import com.cyrara.resource.db.ServiceDB;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {
    /**
     * Log tag taken from the runtime class name, so subclasses log under their own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Set to the latest instance in initUI_base and used as the Toast context in tile clicks;
     * being static, it keeps pointing at that instance until another one replaces it.
     */
    public static MainActivity that = null;

    /**
     * Static animation state written from outside by updateBubblePresenceAnimStatus and
     * updateStatsAnimStatus and polled by the Handler loops; the two counters hold stats results
     * not yet shown and are zeroed once shown.
     */
    private static boolean bubblePresenceAnimIsON = false;
    private static boolean statsAnimIsON          = false;
    private static int statsAnimSuccess           = 0;
    private static int statsAnimFail              = 0;

    private DrawerLayout mDrawer            = null;
    private RelativeLayout mProgressBar     = null;
    private ImageView animBubbleLeft        = null;
    private ImageView animBubbleRight       = null;
    private AnimationDrawable frameAnimBubbleLeft   = null;
    private AnimationDrawable frameAnimBubbleRight  = null;
    private Handler animBubbleHandler       = null;
    private Runnable animBubbleRunnable     = null;
    private ImageView animStats             = null;
    private AnimationDrawable frameAnimStats    = null;
    private Handler animStatsHandler        = null;
    private Runnable animStatsRunnable      = null;
    private Handler animStats2Handler       = null;
    private Runnable animStats2Runnable     = null;
    private ImageView plusGrey              = null;
    private RelativeLayout plusGreyRL       = null;
    private ImageView plusGreen             = null;
    private AnimatorSet animPlus            = null;

    /**
     * Pixel sizes used to turn on-screen coordinates into margins inside the overlay layers;
     * appBarHeight is read from appBarBubbles on first need and kept once non-zero.
     */
    private int statusBarHeight             = 0;
    private int appBarHeight                = 0;
    private int screenWidth                 = 0;
    private int screenHeight                = 0;

    private NestedScrollView scrollView     = null;
    /**
     * Kept current by the scroll listener set in initUI_base, so delete crosses can be placed in
     * scrolled-content coordinates.
     */
    private int scrollY                     = 0;

    /**
     * Grid state: rls holds the service tiles in the same order as servicesActivated, so index i
     * in both refers to the same service; nbServicesDisplayed counts cells placed so far including
     * the plus tile, and lastRowLayout is the row that receives the next cell.
     */
    private LinearLayout servicesLayout = null;
    private RelativeLayout servicesLayoutIRL1 = null;
    private View servicesLayoutIRL2 = null;
    private List<RelativeLayout> rls = new ArrayList<>();
    private LinearLayout lastRowLayout = null;
    private int nbServicesDisplayed = 0;
    private RelativeLayout servicesLayoutIRL_transition = null;

    /**
     * Blocks further tile taps once a transition animation has started; cleared again in onResume.
     */
    private boolean serviceHasBeenClicked = false;

    /**
     * Activated services in grid order, rebuilt from Const.services on each grid rebuild with
     * repeated codes dropped.
     */
    private List<ServiceDB> servicesActivated = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");

        // When the splash check fails nothing is inflated and every view field stays null.
        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_main);

            try {
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                mDrawer.setDrawerListener(toggle);
                toggle.syncState();

                ((ListView) findViewById(R.id.nav_view_menu_items)).setAdapter(new MyAdapter(this, Const.menuBubbles));

                // The drawer header opens the login screen class named in Const.
                findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        myStartActivity_base(Const.loginUserClass);
                    }
                });

                ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));

            } catch (Exception e) {
                // If any drawer setup step throws, the app's own launch intent is started with
                // CLEAR_TOP; this method still goes on to measure the screen and initialise the
                // rest of the UI afterwards.
                startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            // Sizes are measured before the UI is initialised, so they are ready before any tile
            // can be long-pressed or tapped.
            getScreenAndStatusBarSizes();
            initUI_base();
        }
    }

    /**
     * Hands the drawer to BaseActivity; null when onCreate skipped the layout.
     */
    @Override protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    /**
     * On top of the base stop, raises stopAnimations so pending loop ticks do nothing, and passes
     * true so the bubble and stats Handler loops are also unscheduled and the stats panel hidden.
     */
    @Override protected void stopAnimations_base() {
        super.stopAnimations_base();
        ML.e(TAG, "stopAnimations 1");
        stopAnimations = true;
        disableBubblePresenceAnim(true);
        disableStatsAnim(true);
        if (animPlus != null) {
            animPlus.cancel();
        }
    }

    ////////////////////////////////////////
    // INIT
    ////////////////////////////////////////

    private void getScreenAndStatusBarSizes() {
        // The status bar height comes from the platform's own dimension resource; if the
        // identifier is not found the lookup returns 0 and statusBarHeight keeps 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Full display size in pixels; both the delete-cross columns and the transition's target
        // centre are computed from these.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    @Override protected void initUI_base() {
        super.initUI_base();
        that = this;

        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        animBubbleLeft = (ImageView) findViewById(R.id.anim_bubble_left);
        animBubbleRight = (ImageView) findViewById(R.id.anim_bubble_right);
        animStats = (ImageView) findViewById(R.id.stats_anim);

        scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Only showDeleteServicesLayout reads the stored offset.
                scrollY = scrollView.getScrollY();
                ML.e(TAG, "scrollY: " + scrollY);
            }
        });

        initServicesLayout();
    }

    ////////////////////////////////////////
    // SERVICES
    ////////////////////////////////////////

    private void initServicesLayout() {
        // The green plus stands alone when no service is activated; both it and the grey grid plus
        // open ListServicesActivity.
        plusGreen = (ImageView) findViewById(R.id.activity_main_plus_green);
        plusGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity_base(ListServicesActivity.class);
            }
        });

        servicesLayout = (LinearLayout) findViewById(R.id.services_layout);
        servicesLayoutIRL1 = (RelativeLayout) findViewById(R.id.services_layout_irl_1);
        // Tapping either overlay layer leaves delete mode.
        servicesLayoutIRL1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideDeleteServicesLayout();
            }
        });
        servicesLayoutIRL2 = findViewById(R.id.services_layout_irl_2);
        servicesLayoutIRL2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideDeleteServicesLayout();
            }
        });

        // Layer that startServiceTransitionAnimation fills with copies of the tapped tile's
        // images.
        servicesLayoutIRL_transition = (RelativeLayout) findViewById(R.id.services_layout_irl_transition);
    }

    @Override protected void onResume() {
        super.onResume();
        ML.e(TAG, "ST_onResume");

        // Clears the tap lock set by a transition, so tiles respond again after returning from a
        // service screen.
        serviceHasBeenClicked = false;
        // Rebuilt from an empty grid, also after a pause without a stop.
        cleanServicesUI();
        showServicesLayoutOrNot();

        // Animations start after the grid is rebuilt, so the delayed animatePlus picks the grey or
        // green plus from the fresh servicesActivated.
        startAnimations_base();
        Const.bubbles.allowBluetooth();
    }

    private void showServicesLayoutOrNot() {
        // The grey plus tile is built once and reused. A view can have only one parent, and
        // cleanServicesUI detaches rows from servicesLayout but not the plus from its row, so on
        // later calls that old row is emptied first.
        if (plusGrey == null) {
            plusGrey = new ImageView(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            plusGrey.setLayoutParams(rlp);
            plusGrey.setImageResource(R.drawable.main_plus_grey);

            plusGreyRL = new RelativeLayout(this);
            plusGreyRL.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            plusGreyRL.addView(plusGrey);

            plusGreyRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myStartActivity_base(ListServicesActivity.class);
                }
            });
        } else {
            ((LinearLayout) plusGreyRL.getParent()).removeAllViews();
        }

        // The plus always takes the first cell of the first row, so nbServicesDisplayed is 1
        // before any service is placed.
        lastRowLayout = createRowLinearLayout();
        lastRowLayout.addView(plusGreyRL);
        nbServicesDisplayed ++;
        servicesLayout.addView(lastRowLayout);

        // Only services whose activated string equals "true" are shown; an entry whose code
        // matches one already taken is skipped, while taken entries with an invalid code never
        // block another.
        if (Const.services != null && !Const.services.isEmpty()) {
            for (ServiceDB service : Const.services) {
                if (service.activated.equals("true")) {
                    boolean check = true;
                    for (ServiceDB s : servicesActivated) {
                        if (ML.isValidStr(s.code)) {
                            if (s.code.equals(service.code)) {
                                check = false;
                                break;
                            }
                        }
                    }
                    if (check) {
                        servicesActivated.add(service);
                    }
                }
            }
        }

        if (servicesActivated.size() > 0) {
            handleServicesLayout();
        } else {
            servicesLayout.setVisibility(View.GONE);

            // If the green plus was hidden, animPlus was pulsing the grey one, so the animation is
            // replaced to target the green plus.
            boolean loadAnim = plusGreen.getVisibility() == View.GONE;

            plusGreen.setVisibility(View.VISIBLE);

            if (loadAnim) {
                animPlus.cancel();
                animatePlus();
            }
        }
    }

    /**
     * Fills the grid until every activated service has a cell: the inner loop fills the current
     * row up to a multiple of three, then a new row is opened. Example with four services: target
     * 5 cells, count starts at 1; cells 1 and 2 join the plus row, count reaches 3, a new row gets
     * cell 3, the outer loop repeats and cell 4 joins it, giving rows [plus, s0, s1] and [s2, s3].
     */
    private void handleServicesLayout() {
        ML.e("handleServicesLayout");

        // With at least one service, the grid's grey plus replaces the green one.
        plusGreen.setVisibility(View.GONE);
        servicesLayout.setVisibility(View.VISIBLE);

        int nbServicesToDisplay = servicesActivated.size() + 1;

        ML.e("nb Services : " + nbServicesDisplayed + " " + nbServicesToDisplay);

        while (nbServicesDisplayed < nbServicesToDisplay) {
            while (((nbServicesDisplayed % 3) != 0 && nbServicesDisplayed < nbServicesToDisplay)) {
                lastRowLayout.addView(createImageView());
                nbServicesDisplayed ++;
            }

            if (nbServicesDisplayed < nbServicesToDisplay) {
                lastRowLayout = createRowLinearLayout();
                lastRowLayout.addView(createImageView());
                nbServicesDisplayed ++;
                servicesLayout.addView(lastRowLayout);
            }
        }
    }

    /**
     * Rows have weight sum 3 and every cell weight 1 with width 0, so each cell is a third of the
     * width wherever it sits and a short last row leaves its right side empty; the 50 top margin
     * is in pixels.
     */
    private LinearLayout createRowLinearLayout() {
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 50, 0, 0);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setWeightSum(3f);

        return ll;
    }

    /**
     * Builds one tile for the service at index nbServicesDisplayed - 1, which relies on being
     * called before the count is incremented: with the plus in cell 0, cell 1 shows
     * servicesActivated[0].
     */
    private RelativeLayout createImageView() {
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        final ImageView pictoBG = new ImageView(this);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pictoBG.setLayoutParams(lp1);

        final ImageView picto = new ImageView(this);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        picto.setLayoutParams(lp2);

        final ServiceDB service = servicesActivated.get(nbServicesDisplayed - 1);
        // The background is a bitmap held on the service; the foreground picto is fetched from its
        // URL by Universal Image Loader into the view.
        pictoBG.setImageBitmap(service.pictoBG);
        ImageLoader.getInstance().displayImage(service.pictoURL, picto);

        rl.addView(pictoBG);
        rl.addView(picto);

        rl.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!serviceHasBeenClicked) {
                    // Below Lollipop the activity is started directly with no animation, since
                    // setTransitionName and the scene transition used by the other branch need API
                    // 21. Both branches refuse the activity mapped to BUBBLES_SERVICE_CONFIG while
                    // the stats flag is on, showing a toast instead; the class is compared by
                    // reference with the map entry.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (service.activityClass == Const.servicesMap.get("BUBBLES_SERVICE_CONFIG") && statsAnimIsON) {
                            Toast.makeText(MainActivity.that, R.string.stats_toast_text, Toast.LENGTH_LONG).show();
                        } else {
                            Const.currentService = service;

                            myStartActivity_base(service.activityClass);
                        }
                    } else {
                        if (service.activityClass == Const.servicesMap.get("BUBBLES_SERVICE_CONFIG") && statsAnimIsON) {
                            Toast.makeText(MainActivity.that, R.string.stats_toast_text, Toast.LENGTH_LONG).show();
                        } else {
                            Const.currentService = service;

                            // serviceHasBeenClicked is set inside startServiceTransitionAnimation,
                            // so further taps during the 750 ms animation are ignored.
                            startServiceTransitionAnimation(pictoBG, picto, service.pictoSplashURL, service.activityClass);
                        }
                    }
                }
            }
        });

        // A long press on any tile puts every tile into delete mode at once.
        rl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                ML.e("onLongClick");
                showDeleteServicesLayout();
                return true;
            }
        });

        // Registering here keeps rls in step with servicesActivated, since tiles are created in
        // list order.
        rls.add(rl);

        return rl;
    }

    /**
     * Adds one cross per tile to the first overlay layer and positions each 10 ms later, once the
     * cross has a measured width and the tile a settled location.
     */
    private void showDeleteServicesLayout() {
        ML.e("showDeleteServicesLayout");

        for (int i = 0; i < rls.size(); i++) {
            final int iFinal = i;
            final RelativeLayout rl = rls.get(iFinal);

            final ImageView crossDeleteService = new ImageView(this);
            final RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            crossDeleteService.setLayoutParams(lp3);
            crossDeleteService.setImageResource(R.drawable.cross_delete_service);
            crossDeleteService.setPadding(15, 15, 15, 15);

            servicesLayoutIRL1.addView(crossDeleteService);

            new Handler().postDelayed(new Runnable() {

                @Override public void run() {
                    int[] coords = new int[2];
                    rl.getLocationOnScreen(coords);

                    // Tile i sits in grid cell i + 1 because the plus takes cell 0, so its column
                    // is (i + 1) % 3 and modulo is that column plus one, mod 3; each branch puts
                    // the cross at the right edge of its column. Example: screenWidth 1080, cross
                    // width 60, i = 0 gives modulo 2 and leftMargin 720 - 60 = 660, the right edge
                    // of the middle column.
                    int modulo = (iFinal + 2) % 3;
                    int width = crossDeleteService.getWidth();
                    if (modulo == 1) {
                        lp3.leftMargin = screenWidth / 3 - width;
                    }
                    if (modulo == 2) {
                        lp3.leftMargin = 2 * screenWidth / 3 - width;
                    }
                    if (modulo == 0) {
                        lp3.leftMargin = screenWidth - width;
                    }

                    if (appBarHeight == 0) {
                        appBarHeight = appBarBubbles.getHeight();
                    }

                    // Screen y becomes a position inside the overlay by removing status bar and
                    // app bar and adding the scroll offset; with scrollY 0 both branches give the
                    // same value. Example: tile at y 600, status bar 72, app bar 168, scrolled 200
                    // gives 600 + 200 - 72 - 168 = 560.
                    if (scrollY == 0) {
                        lp3.topMargin = coords[1] - statusBarHeight - appBarHeight;
                    } else {
                        lp3.topMargin = coords[1] + scrollY - statusBarHeight - appBarHeight;
                    }

                    ML.e("coords[1] : " + coords[1] + " [" + lp3.topMargin + "]");
                    crossDeleteService.setLayoutParams(lp3);

                    crossDeleteService.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // The identifier is looked up by index when the cross is tapped,
                            // against the list as it stands then.
                            unsubscribeService(servicesActivated.get(iFinal).identifier);
                        }
                    });

                    // The posted runnables run in posting order, so the layers become visible only
                    // after the last cross has been placed.
                    if (iFinal >= rls.size() - 1) {
                        servicesLayoutIRL1.setVisibility(View.VISIBLE);
                        servicesLayoutIRL2.setVisibility(View.VISIBLE);
                    }
                }
            }, 10);
        }

        // Adds an empty view whose top margin equals the height of the scroll view's content, so
        // the overlay's children reach as far down as the scrolled content.
        View view = new View(this);
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp4.topMargin = scrollView.getChildAt(0).getHeight();
        view.setLayoutParams(lp4);
        servicesLayoutIRL1.addView(view);
    }

    /**
     * Leaves delete mode: hides both layers and discards every cross and the spacer view; the next
     * long press builds them anew.
     */
    private void hideDeleteServicesLayout() {
        ML.e("hideDeleteServicesLayout");

        servicesLayoutIRL1.setVisibility(View.INVISIBLE);
        servicesLayoutIRL2.setVisibility(View.INVISIBLE);
        servicesLayoutIRL1.removeAllViews();
    }

    /**
     * Without network the request is not sent and delete mode is just closed, with no retry.
     */
    private void unsubscribeService(final String serviceIdentifier) {
        if (Const.isNetworkAvailable(this)) {
            mProgressBar.setVisibility(View.VISIBLE);

            // The progress bar stays up until the callback reports a reply or a failure.
            Const.retrofit.create(ServicesAPI.class).serviceUnsubscribe(serviceIdentifier, Const.deviceID).enqueue(new Callback<BaseResponse>() {
                @Override public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    mProgressBar.setVisibility(View.GONE);

                    // A reply whose body says success marks the matching local service inactive,
                    // saves it and rebuilds the grid so its tile disappears; any other reply, like
                    // a transport failure, schedules the same request again.
                    if (response.isSuccessful()) {
                        if (response.body().success) {
                            ML.e(TAG, "/service/unsubscribe success");

                            if (Const.services != null && !Const.services.isEmpty()) {
                                for (ServiceDB s : Const.services) {
                                    // Only the first entry with this identifier is changed.
                                    if (s.identifier.equals(serviceIdentifier)) {
                                        s.activated = "false";
                                        s.save();
                                        break;
                                    }
                                }
                            }

                            cleanServicesUI();
                            showServicesLayoutOrNot();
                        } else {
                            ML.e(TAG, "/service/unsubscribe error 1");
                            unsubscribeServicePostDelayed(serviceIdentifier);
                        }
                    } else {
                        ML.e(TAG, "/service/unsubscribe error 2");
                        unsubscribeServicePostDelayed(serviceIdentifier);
                    }
                }

                @Override public void onFailure(Call<BaseResponse> call, Throwable t) {
                    ML.e(TAG, "/service/unsubscribe failure");
                    Const.logOnFailure(t);

                    mProgressBar.setVisibility(View.GONE);

                    unsubscribeServicePostDelayed(serviceIdentifier);
                }
            });

        } else {
            hideDeleteServicesLayout();
        }
    }

    /**
     * Retries after one minute (60 000 ms) with no limit on attempts; each retry checks the
     * network again and, if it is off, only closes delete mode.
     */
    private void unsubscribeServicePostDelayed(final String serviceIdentifier) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                unsubscribeService(serviceIdentifier);
            }
        }, 1000 * 60);
    }

    /**
     * Returns the grid to empty: tiles are forgotten, the lists cleared and the cell count reset,
     * which showServicesLayoutOrNot needs since it counts cells from zero.
     */
    private void cleanServicesUI() {
        rls.clear();
        servicesActivated.clear();
        nbServicesDisplayed = 0;

        hideDeleteServicesLayout();

        servicesLayout.removeAllViews();
    }

    ////////////////////////////////////////
    // ACTIVITY
    ////////////////////////////////////////

    @Override public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");
        // Back first closes an open drawer; only a further press reaches the default handling.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    ////////////////////////////////////////
    // ANIMATIONS
    ////////////////////////////////////////

    @Override protected void startAnimations_base() {
        // The flag is cleared before the base start and before the delayed start, which checks it
        // again.
        stopAnimations = false;

        super.startAnimations_base();

        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // A pause within the second stops the start: nothing runs on a paused screen.
                if (stopAnimations) return;
                animateBubblePresence();
                animateStats();
                animatePlus();
            }
        }, 1000);
    }

    // Static part of MainActivity UI

    public static void updateBubblePresenceAnimStatus() {
        // The bubble animation flag follows whether Const.bubblesList has any entry.
        bubblePresenceAnimIsON = Const.bubblesList.size() != 0;
        ML.e("ANIM_BUBBLE_PRESENCE", "updateBubblePresenceAnimStatus : " + bubblePresenceAnimIsON);
    }

    /**
     * Called from elsewhere with the run state and its counts; the counts wait until a stats tick
     * finds the run stopped and shows them.
     */
    public static void updateStatsAnimStatus(boolean isRunning, int success, int fail) {
        statsAnimIsON = isRunning;
        statsAnimSuccess = success;
        statsAnimFail = fail;
        ML.e("ANIM_STATS", "updateStatsAnimStatus : " + statsAnimIsON);
    }

    /**
     * Self-rescheduling loop: each tick shows and restarts both frame animations, or hides them,
     * then posts itself again after Const.ANIMATION_BUBBLE_PRESENCE_GAP; it ends only when
     * stopAnimations is true or the stop path removes the callback.
     */
    private void animateBubblePresence() {
        if (animBubbleHandler == null) {
            animBubbleHandler = new Handler();

            animBubbleRunnable = new Runnable() {
                @Override public void run() {
                    animateBubblePresence();
                }
            };
        }

        if (!stopAnimations) {
            if (bubblePresenceAnimIsON) {
                enableBubblePresenceAnim();

                // Stopping before starting makes each tick replay the frame animation from its
                // first frame.
                if (frameAnimBubbleLeft.isRunning()) {
                    frameAnimBubbleLeft.stop();
                }

                if (frameAnimBubbleRight.isRunning()) {
                    frameAnimBubbleRight.stop();
                }

                frameAnimBubbleLeft.start();
                frameAnimBubbleRight.start();
            } else {
                // false keeps the loop scheduled, so the animation comes back once the flag is set
                // again.
                disableBubblePresenceAnim(false);
            }

            // One chain only, also when a pause and a resume both come within the first second.
            animBubbleHandler.removeCallbacks(animBubbleRunnable);
            animBubbleHandler.postDelayed(animBubbleRunnable, Const.ANIMATION_BUBBLE_PRESENCE_GAP);
        }
    }

    /**
     * The drawables are taken from the views only on the switch from invisible to visible, and
     * kept in fields for later ticks.
     */
    private void enableBubblePresenceAnim() {
        if (animBubbleLeft != null && animBubbleLeft.getVisibility() == View.INVISIBLE) {
            animBubbleLeft.setVisibility(View.VISIBLE);
            if (frameAnimBubbleLeft == null) {
                frameAnimBubbleLeft = (AnimationDrawable) animBubbleLeft.getDrawable();
            }
        }

        if (animBubbleRight != null && animBubbleRight.getVisibility() == View.INVISIBLE) {
            animBubbleRight.setVisibility(View.VISIBLE);
            if (frameAnimBubbleRight == null) {
                frameAnimBubbleRight = (AnimationDrawable) animBubbleRight.getDrawable();
            }
        }
    }

    /**
     * The stop path passes true to unschedule the loop as well; the loop itself passes false.
     */
    private void disableBubblePresenceAnim(boolean removeCallback) {
        if (frameAnimBubbleLeft != null && frameAnimBubbleLeft.isRunning()) {
            frameAnimBubbleLeft.stop();
        }

        if (frameAnimBubbleRight != null && frameAnimBubbleRight.isRunning()) {
            frameAnimBubbleRight.stop();
        }

        if (animBubbleLeft != null && animBubbleLeft.getVisibility() == View.VISIBLE) {
            animBubbleLeft.setVisibility(View.INVISIBLE);
        }

        if (animBubbleRight != null && animBubbleRight.getVisibility() == View.VISIBLE) {
            animBubbleRight.setVisibility(View.INVISIBLE);
        }

        if (animBubbleHandler != null && removeCallback) {
            animBubbleHandler.removeCallbacks(animBubbleRunnable);
        }
    }

    /**
     * Same loop shape as animateBubblePresence with a 3 s period: it shows the stats animation
     * while a run is reported, and when none is, disableStatsAnim(false) shows any pending result
     * counts.
     */
    private void animateStats() {
        if (animStatsHandler == null) {
            ML.e("animStatsHandler");

            animStatsHandler = new Handler();

            animStatsRunnable = new Runnable() {
                @Override public void run() {
                    animateStats();
                }
            };
        }

        if (!stopAnimations) {
            if (statsAnimIsON) {
                ML.e("statsAnimIsON");

                enableStatsAnim();
            } else {
                disableStatsAnim(false);
            }

            animStatsHandler.removeCallbacks(animStatsRunnable);
            animStatsHandler.postDelayed(animStatsRunnable, 3000);
        }
    }

    /**
     * Looks the view up again if the field is null, and starts the frame animation only when it is
     * not already running, so repeated ticks do not restart it.
     */
    private void enableStatsAnim() {
        if (animStats == null) {
            animStats = (ImageView) findViewById(R.id.stats_anim);
        }

        if (animStats != null && animStats.getVisibility() == View.GONE) {
            animStats.setVisibility(View.VISIBLE);
        }

        if (animStats != null && animStats.getVisibility() == View.VISIBLE) {
            if (frameAnimStats == null) {
                frameAnimStats = (AnimationDrawable) animStats.getDrawable();
            }

            if (!frameAnimStats.isRunning()) {
                frameAnimStats.start();
            }
        }
    }

    private void disableStatsAnim(boolean removeCallback) {
        if (frameAnimStats != null && frameAnimStats.isRunning()) {
            frameAnimStats.stop();
        }

        if (animStats != null && animStats.getVisibility() == View.VISIBLE) {
            animStats.setVisibility(View.GONE);
        }

        if (animStatsHandler != null && removeCallback) {
            animStatsHandler.removeCallbacks(animStatsRunnable);
        }

        // Loop path: pending counts are written to the two text views and the panel shown, then
        // zeroed so the same result is shown once.
        if (!removeCallback) {
            RelativeLayout statsRL = (RelativeLayout) findViewById(R.id.stats_rl);
            if (statsRL != null && (statsAnimSuccess + statsAnimFail) > 0) {
                ((TextView) findViewById(R.id.stats_txt_1)).setText(statsAnimSuccess + "");
                ((TextView) findViewById(R.id.stats_txt_2)).setText(statsAnimFail + "");
                statsRL.setVisibility(View.VISIBLE);
                // The hides posted by the ticks before would cut the 5 seconds short.
                if (animStats2Handler != null) {
                    animStats2Handler.removeCallbacks(animStats2Runnable);
                }

                statsAnimSuccess = 0;
                statsAnimFail = 0;
            }

            if (animStats2Handler == null) {
                ML.e("animStats2Handler");

                animStats2Handler = new Handler();

                animStats2Runnable = new Runnable() {
                    @Override public void run() {
                        RelativeLayout statsRL = (RelativeLayout) findViewById(R.id.stats_rl);
                        if (statsRL != null) {
                            statsRL.setVisibility(View.GONE);
                        }
                    }
                };
            }

            // Every loop tick posts a hide 5 s later; the first of those to run hides the panel.
            animStats2Handler.postDelayed(animStats2Runnable, 5000);
        } else {
            // Stop path: the panel is hidden at once and any pending hide cancelled; unshown
            // counts are kept for the next start.
            RelativeLayout statsRL = (RelativeLayout) findViewById(R.id.stats_rl);
            if (statsRL != null) {
                statsRL.setVisibility(View.GONE);
            }

            if (animStats2Handler != null) {
                animStats2Handler.removeCallbacks(animStats2Runnable);
            }
        }
    }

    /**
     * Pulses the grey plus in the grid when services exist, otherwise the green standalone plus.
     * Scale goes 1 to 0.8 and back, 1 s each way, forever. Each call cancels and replaces animPlus.
     */
    private void animatePlus() {
        ObjectAnimator animPlusX;
        ObjectAnimator animPlusY;

        if (servicesActivated.size() > 0) {
            animPlusX = ObjectAnimator.ofFloat(plusGrey, "scaleX", 1.0f, 0.8f);
            animPlusY = ObjectAnimator.ofFloat(plusGrey, "scaleY", 1.0f, 0.8f);
        } else {
            animPlusX = ObjectAnimator.ofFloat(plusGreen, "scaleX", 1.0f, 0.8f);
            animPlusY = ObjectAnimator.ofFloat(plusGreen, "scaleY", 1.0f, 0.8f);
        }
        {
            animPlusX.setDuration(Const.ANIMATION_PLUS_DURATION);
            animPlusX.setRepeatCount(ValueAnimator.INFINITE);
            animPlusX.setRepeatMode(ValueAnimator.REVERSE);
            animPlusY.setDuration(Const.ANIMATION_PLUS_DURATION);
            animPlusY.setRepeatCount(ValueAnimator.INFINITE);
            animPlusY.setRepeatMode(ValueAnimator.REVERSE);
        }

        // Cancelling the previous set first keeps a single pulse running, including when
        // showServicesLayoutOrNot switches the target view.
        if (animPlus != null) {
            animPlus.cancel();
        }
        animPlus = new AnimatorSet();
        animPlus.play(animPlusX).with(animPlusY);
        animPlus.start();
    }

    /**
     * Copies the tapped tile's two images into the transition layer at the same screen spots,
     * moves both to the screen centre while scaling the picto 2x and the background 13x over 750
     * ms, then starts the target activity with the copied picto as shared element. Only called
     * from Lollipop on.
     */
    private void startServiceTransitionAnimation(final ImageView pictoBG, final ImageView picto, String pictoSplashURL, final Class actIn) {
        serviceHasBeenClicked = true;

        if (appBarHeight == 0) {
            appBarHeight = appBarBubbles.getHeight();
        }

        // Drops copies left by an earlier transition.
        servicesLayoutIRL_transition.removeAllViews();

        ImageView pictoBG_anim = new ImageView(this);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pictoBG_anim.setLayoutParams(lp1);
        pictoBG_anim.setImageDrawable(pictoBG.getDrawable());
        servicesLayoutIRL_transition.addView(pictoBG_anim);

        final ImageView picto_anim = new ImageView(this);
        // This name is the shared-element key passed to makeSceneTransitionAnimation below.
        picto_anim.setTransitionName("service_splash_picto_transition");
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        picto_anim.setLayoutParams(lp2);
        picto_anim.setImageDrawable(picto.getDrawable());
        servicesLayoutIRL_transition.addView(picto_anim);

        int[] coords = new int[2];
        pictoBG.getLocationOnScreen(coords);
        int pictoBG_leftMargin = coords[0];
        lp1.leftMargin = pictoBG_leftMargin;
        int pictoBG_topMargin = coords[1];
        // Screen y minus the status bar height becomes the top margin inside the layer; screen x
        // is used as is.
        lp1.topMargin = pictoBG_topMargin - statusBarHeight;
        pictoBG_anim.setLayoutParams(lp1);

        coords = new int[2];
        picto.getLocationOnScreen(coords);
        int picto_leftMargin = coords[0];
        lp2.leftMargin = picto_leftMargin;
        int picto_topMargin = coords[1];
        lp2.topMargin = picto_topMargin - statusBarHeight;
        picto_anim.setLayoutParams(lp2);

        servicesLayoutIRL_transition.setVisibility(View.VISIBLE);

        // Each move ends with the view's centre at the screen centre. Example for the picto: top
        // 900, height 100, screenHeight 1920 gives -(900 - 960 + 50) = 10, a 10 px move down; left
        // 200, width 100, screenWidth 1080 gives 540 - 50 - 200 = 290 to the right.
        ObjectAnimator animPicto_MoveY = ObjectAnimator.ofFloat(picto_anim, "translationY", 0f, -(picto_topMargin - screenHeight/2 + picto.getHeight()/2 ));
        animPicto_MoveY.setDuration(750);

        ObjectAnimator animPicto_MoveX = ObjectAnimator.ofFloat(picto_anim, "translationX", 0f, screenWidth/2 - picto.getWidth()/2 - picto_leftMargin);
        animPicto_MoveX.setDuration(750);

        ObjectAnimator animPicto_X = ObjectAnimator.ofFloat(picto_anim, "scaleX", 1.0f, 2.0f);
        animPicto_X.setDuration(750);

        ObjectAnimator animPicto_Y = ObjectAnimator.ofFloat(picto_anim, "scaleY", 1.0f, 2.0f);
        animPicto_Y.setDuration(750);

        ObjectAnimator animPictoBG_MoveY = ObjectAnimator.ofFloat(pictoBG_anim, "translationY", 0f, -(pictoBG_topMargin - screenHeight/2 + pictoBG.getHeight()/2 ));
        animPictoBG_MoveY.setDuration(750);

        ObjectAnimator animPictoBG_MoveX = ObjectAnimator.ofFloat(pictoBG_anim, "translationX", 0f, screenWidth/2 - pictoBG.getWidth()/2 - pictoBG_leftMargin);
        animPictoBG_MoveX.setDuration(750);

        ObjectAnimator animPictoBG_X = ObjectAnimator.ofFloat(pictoBG_anim, "scaleX", 1.0f, 13.0f);
        animPictoBG_X.setDuration(750);

        ObjectAnimator animPictoBG_Y = ObjectAnimator.ofFloat(pictoBG_anim, "scaleY", 1.0f, 13.0f);
        animPictoBG_Y.setDuration(750);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animPicto_MoveY)
                .with(animPicto_MoveX)
                .with(animPicto_X)
                .with(animPicto_Y)
                .with(animPictoBG_MoveY)
                .with(animPictoBG_MoveX)
                .with(animPictoBG_X)
                .with(animPictoBG_Y);
        animatorSet.start();

        // The delay equals the animation's 750 ms, so the next screen starts once the copies reach
        // the centre; the exit transition is set on the window just before.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Transition transition = TransitionInflater.from(MainActivity.this).inflateTransition(R.transition.change_image_transform);
                getWindow().setExitTransition(transition);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, picto_anim, "service_splash_picto_transition");
                myStartActivity_base(new Intent(MainActivity.this, actIn), options);
            }
        }, 750);
    }

    ////////////////////////////////////////
    // LIFE CYCLE
    ////////////////////////////////////////

    @Override protected void onPause() {
        ML.e(TAG, "ST_onPause");
        // Animations are stopped before the base pause runs.
        stopAnimations_base();
        super.onPause();
    }

    @Override protected void onStop() {
        ML.e(TAG, "ST_onStop");

        // Hides the enlarged copies so that on return the grid shows instead of the transition's
        // end state.
        if (servicesLayoutIRL_transition != null) {
            servicesLayoutIRL_transition.setVisibility(View.INVISIBLE);
        }

        // The grid is emptied here and rebuilt in onResume.
        cleanServicesUI();
        super.onStop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        ML.e(TAG, "ST_onDestroy");
    }

    ////////////////////////////////////////
    // CLASSES
    ////////////////////////////////////////

    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        private final Context ctx;
        private final List<MenuBubble> menus;

        public MyAdapter(Context context, List<MenuBubble> menus) {
            // The same list is passed to the base adapter and kept for getView.
            super(context, R.layout.nav_view_menu_items_adapter, menus);
            this.ctx = context;
            this.menus = menus;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =  (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated for every position; convertView is not reused.
            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);

            ((ImageView) view.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView) view.findViewById(R.id.text)).setText(menu.text);
            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawer.closeDrawer(Gravity.START);
                    // An item whose activity is the class of this context, the activity itself,
                    // only closes the drawer instead of starting it again.
                    if (menu.activity != MyAdapter.this.ctx.getClass()) {
                        myStartActivity_base(menu.activity);
                    }
                }
            });

            return view;
        }
    }
}
