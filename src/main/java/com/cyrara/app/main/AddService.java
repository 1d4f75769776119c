/*
 * Lets the user subscribe this device to the service held in Const.currentService. The screen
 * shows the service's background picture, name, description, up to two permission rows and a
 * pulsing plus button. A tap on the plus marks the service active, saves it, and calls the
 * serviceSubscribe endpoint. A successful reply, or no network at all, sets
 * Const.finishListServicesActivity and finishes the screen; an unsuccessful reply or a failure
 * retries after one minute. Images fetched through ImageLoader are cached as bitmaps on the shared
 * service and permission objects, and the drawer and app-bar logo loop work as in AboutActivity,
 * with a service-logo wiggle and a plus pulse added.
 */
package com.cyrara.app.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.api.BaseResponse;
import com.cyrara.resource.api.service.ServicesAPI;
import com.cyrara.resource.db.PermissionDB;
import com.cyrara.resource.db.PermissionWithDescriptionDB;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddService extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    private DrawerLayout mDrawer = null;

    /**
     * Full-screen progress overlay, shown while a subscribe request is in flight and hidden in
     * both callbacks.
     */
    private RelativeLayout mProgressBar = null;

    private boolean stopAnimations = false;

    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    private ImageView serviceLogo = null;
    /**
     * Scale-and-rotate wiggle for the service pictogram, built once and re-posted on its own
     * handler in the same way as the app-bar logo.
     */
    private AnimatorSet animServiceLogo = null;
    private Handler animServiceLogoHandler = null;
    private Runnable animServiceLogoRunnable = null;

    private ImageView plusGreen = null;
    /**
     * Endless pulse on the plus button; each animatePlus call creates a new set, and only the
     * latest one is held here for cancelling.
     */
    private AnimatorSet animPlus = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG, "ST_onCreate");

        // The screen is built only once the splash check passes; otherwise no content view is set
        // and initUI is skipped.
        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.add_service);

            // Any exception while wiring the drawer relaunches the app's launch activity with
            // FLAG_ACTIVITY_CLEAR_TOP.
            try {
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                        mDrawer, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
                mDrawer.setDrawerListener(toggle);
                toggle.syncState();

                ListView lv = (ListView) findViewById(R.id.nav_view_menu_items);
                // Drawer rows come from the shared Const.menuBubbles list; taps on them are
                // handled in MyAdapter.
                MyAdapter listAdapter2 = new MyAdapter(this, Const.menuBubbles);
                lv.setAdapter(listAdapter2);

                View navViewAccount = findViewById(R.id.nav_drawer_header_account);
                navViewAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStartActivity(Const.loginUserClass);
                    }
                });

                TextView navViewVersionNumber = (TextView)findViewById(R.id.nav_drawer_version_number_tv);
                navViewVersionNumber.setText(getString(R.string.nav_drawer_version_number, Const.versionName));
            } catch (Exception exc) {
                // on launcher
                startActivity(getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            initUI();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    private void initUI() {
        // Looked up first because addService toggles its visibility around each request.
        mProgressBar = (RelativeLayout)findViewById(R.id.progress_bar);

        View iv = findViewById(R.id.app_bar_bubbles_menu);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);

        final ImageView imageView = (ImageView) findViewById(R.id.service_image_background);

        // The background bitmap is cached on Const.currentService.imageBG. The first visit
        // downloads it asynchronously and stores it there; later visits draw the stored bitmap at
        // once.
        if(Const.currentService.imageBG == null) {
            ImageLoader.getInstance().loadImage(Const.currentService.imageURL, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ML.e("loadedImage : " + imageUri);

                    Const.currentService.imageBG = loadedImage;

                    // Full-width, content-height params with CENTER_CROP make the picture fill the
                    // width. Both branches apply the same layout, so a cached image and a freshly
                    // loaded one look alike.
                    imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    ));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(loadedImage);
                }
            });
        } else {
            ML.e("else");
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            ));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(Const.currentService.imageBG);
        }

        TextView serviceName = (TextView)findViewById(R.id.service_name);
        serviceName.setText(Const.currentService.name);

        TextView serviceDescription = (TextView)findViewById(R.id.service_description);
        serviceDescription.setText(Const.currentService.description);
        // When the service's imageColor is exactly "WHITE", the description switches to black text
        // with a white shadow, keeping its current shadow radius and offsets so it stays readable
        // over a light picture. Any other value keeps the layout's colors.
        if (Const.currentService.imageColor.equals("WHITE")) {
            serviceDescription.setTextColor(Color.BLACK);
            serviceDescription.setShadowLayer(serviceDescription.getShadowRadius(),
                    serviceDescription.getShadowDx(), serviceDescription.getShadowDy(), Color.WHITE);
        }

        setPermissions();

        serviceLogo = (ImageView) findViewById(R.id.add_service_logo);

        // pictoBG is drawn as the view's background while displayImage loads the pictogram from
        // pictoURL into the foreground, so the two images are layered.
        serviceLogo.setBackground(
                new BitmapDrawable(getResources(), Const.currentService.pictoBG));

        ImageLoader.getInstance().displayImage(Const.currentService.pictoURL,
                serviceLogo);

        plusGreen = (ImageView) findViewById(R.id.add_service_plus_green);
        // Tapping the plus starts the subscription flow in startTransitionAnimation.
        plusGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTransitionAnimation();
            }
        });
    }

    private void setPermissions() {
        // Shows at most the first two permissions of the service, each in a fixed row that is made
        // visible only when its PermissionDB is present. For example, a list of three entries
        // fills rows 1 and 2 and ignores the third; a null or empty list leaves both rows as the
        // layout set them.
        List<PermissionWithDescriptionDB> permissionWithDescriptiondbs = Const.currentService.getPerms();
        if(permissionWithDescriptiondbs != null && !permissionWithDescriptiondbs.isEmpty()) {
            final PermissionWithDescriptionDB permissionWithDescriptiondb1 = permissionWithDescriptiondbs.get(0);
            final PermissionDB perm1 = permissionWithDescriptiondb1.permissiondb;
            // The second row is examined only inside this branch, so a null permissiondb on the
            // first entry also leaves the second row unshown.
            if(perm1 != null) {
                findViewById(R.id.perm_1_rl).setVisibility(View.VISIBLE);

                TextView tv = (TextView)findViewById(R.id.perm_1_tv);
                tv.setText(permissionWithDescriptiondb1.description);

                final ImageView iv1 = (ImageView)findViewById(R.id.perm_1_iv);

                // Like the background image, each black pictogram is cached on its PermissionDB
                // after the first download and reused on later visits.
                if(perm1.pictoBlack == null) {
                    ImageLoader.getInstance().loadImage(perm1.pictoBlackURL, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            ML.e("loadedImage : " + imageUri);

                            perm1.pictoBlack = loadedImage;

                            iv1.setImageBitmap(loadedImage);
                        }
                    });
                } else {
                    ML.e("else");
                    iv1.setImageBitmap(perm1.pictoBlack);
                }

                // Entered only when a second entry exists, so get(1) is never reached for a
                // one-element list.
                if(permissionWithDescriptiondbs.size() >= 2) {
                    final PermissionWithDescriptionDB permissionWithDescriptiondb2 = permissionWithDescriptiondbs.get(1);
                    final PermissionDB perm2 = permissionWithDescriptiondb2.permissiondb;
                    if(perm2 != null) {
                        findViewById(R.id.perm_2_rl).setVisibility(View.VISIBLE);

                        tv = (TextView)findViewById(R.id.perm_2_tv);
                        tv.setText(permissionWithDescriptiondb2.description);

                        final ImageView iv2 = (ImageView)findViewById(R.id.perm_2_iv);

                        if(perm2.pictoBlack == null) {
                            ImageLoader.getInstance().loadImage(perm2.pictoBlackURL, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    ML.e("loadedImage : " + imageUri);

                                    perm2.pictoBlack = loadedImage;

                                    iv2.setImageBitmap(loadedImage);
                                }
                            });
                        } else {
                            ML.e("else");
                            iv2.setImageBitmap(perm2.pictoBlack);
                        }
                    }
                }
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
        // Animations are stopped before the superclass pause, so no queued runnable restarts them
        // while the screen is hidden.
        stopAnimations();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");

        // Back closes an open drawer first; otherwise it stops the animations and finishes this
        // screen directly.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            stopAnimations();

            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // no state is saved
    }

    // ----------------------------------------------------------------------------------------
    // SPECIFIC TO THIS ACTIVITY (START)
    // ----------------------------------------------------------------------------------------

    private void startTransitionAnimation() {
        // The service is marked activated and saved locally before any network call, so the local
        // flag is set whatever the server later answers.
        Const.currentService.activated = "true";
        Const.currentService.save();

        addService();
    }

    private void addService() {
        // With no network the screen is left at once, keeping only the local activation saved in
        // startTransitionAnimation.
        if(Const.isNetworkAvailable(this)) {
            mProgressBar.setVisibility(View.VISIBLE);

            ServicesAPI restService = Const.retrofit.create(ServicesAPI.class);
            // The request carries the current service's identifier and this device's ID from
            // Const.
            Call<BaseResponse> call = restService.serviceSubscribe(Const.currentService.identifier,
                    Const.deviceID);

            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // The overlay is hidden before the outcome is examined; the failure callback
                    // hides it as well.
                    mProgressBar.setVisibility(View.GONE);

                    if (response.isSuccessful()) {
                        BaseResponse ci = response.body();

                        // Only a 2xx reply whose body reports success ends the flow. A reply with
                        // success false, a non-2xx status, and a transport failure each schedule
                        // another attempt.
                        if (ci.success) {
                            ML.e(TAG, "/service/subscribe success");

                            leaveAct();
                        } else {
                            ML.e(TAG, "/service/subscribe error 1");

                            addServicePostDelayed();
                        }
                    } else {
                        ML.e(TAG, "/service/subscribe error 2");

                        addServicePostDelayed();
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    ML.e(TAG, "/service/subscribe failure");
                    Const.logOnFailure(t);

                    mProgressBar.setVisibility(View.GONE);

                    addServicePostDelayed();
                }
            });
        } else {
            leaveAct();
        }
    }

    private void addServicePostDelayed() {
        // Calls addService again after 1 * 60 * 1000 = 60000 ms, that is one minute, on a new
        // Handler. Each retry passes the network check again, so a device that has lost
        // connectivity meanwhile goes to leaveAct instead.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addService();
            }
        }, 1 * 60 * 1000);
    }

    private void leaveAct() {
        // Sets the shared Const.finishListServicesActivity flag, then stops the animations and
        // finishes this screen.
        Const.finishListServicesActivity = true;

        stopAnimations();

        finish();
    }

    // ----------------------------------------------------------------------------------------
    // SPECIFIC TO THIS ACTIVITY (END)
    // ----------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------
    // GENERIC
    // ----------------------------------------------------------------------------------------

    private void myStartActivity(Class _class) {
        // Wraps the class in an explicit Intent and delegates to the Intent overload.
        myStartActivity(new Intent(this, _class));
    }

    private void myStartActivity(Intent intent) {
        // Closes the drawer and stops every animation before the next screen is launched.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }

        stopAnimations();

        startActivity(intent);
    }

    // Adapter qui permet de créer les items du menu
    // ==========================================
    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        /**
         * ctx is this activity, so ctx.getClass() in the click check identifies this screen.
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

            v.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(
                    new View.OnClickListener() {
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
        // Cleared first so the delayed first calls to animateAppBarLogo and animateServiceLogo,
        // after Const.WAIT_BEFORE_ANIMATIONS, may start.
        stopAnimations = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
                animateServiceLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);

        // The plus pulse starts immediately, without the delay; it builds a new set on every
        // resume, replacing the one held in animPlus.
        animatePlus();
    }

    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
            // One full turn, from 0 to 360 degrees, over Const.ANIMATION_LOGO_DURATION, re-posted
            // every Const.ANIMATION_LOGO_GAP while the flag is clear.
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

            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    private void animateServiceLogo() {
        if (animServiceLogo == null) {
            // The ten keyframes are spaced evenly over Const.ANIMATION_SERVICE_LOGO_DURATION in
            // nine equal steps. The logo shrinks to 90% and holds for one step, grows to 110% and
            // holds for five steps, then returns to 100%.
            ObjectAnimator animServiceLogoX = ObjectAnimator.ofFloat(serviceLogo, "scaleX",
                    1, 0.90f, 0.90f, 1.10f, 1.10f, 1.10f, 1.10f, 1.10f, 1.10f, 1);

            animServiceLogoX.setDuration(Const.ANIMATION_SERVICE_LOGO_DURATION);

            ObjectAnimator animServiceLogoY = ObjectAnimator.ofFloat(serviceLogo, "scaleY",
                    1, 0.90f, 0.90f, 1.10f, 1.10f, 1.10f, 1.10f, 1.10f, 1.10f, 1);

            animServiceLogoY.setDuration(Const.ANIMATION_SERVICE_LOGO_DURATION);

            // Rotation uses the same ten evenly spaced keyframes: it tilts to -3 degrees, holds,
            // then swings between +3 and -3 while enlarged before settling back at 0.
            ObjectAnimator animServiceLogoRotation = ObjectAnimator.ofFloat(serviceLogo, "rotation",
                    0, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 0);

            animServiceLogoRotation.setDuration(Const.ANIMATION_SERVICE_LOGO_DURATION);

            animServiceLogo = new AnimatorSet();
            // The three animators play together as one set, so scale X, scale Y and rotation stay
            // in step.
            animServiceLogo.play(animServiceLogoX).with(animServiceLogoY).with(animServiceLogoRotation);

            animServiceLogoHandler = new Handler();

            animServiceLogoRunnable = new Runnable() {
                @Override
                public void run() {
                    animateServiceLogo();
                }
            };
        }

        if (!stopAnimations) {
            animServiceLogo.start();

            // Restarts the wiggle every Const.ANIMATION_SERVICE_LOGO_GAP, counted from its start,
            // until stopAnimations sets the flag and removes the queued runnable.
            animServiceLogoHandler.postDelayed(animServiceLogoRunnable, Const.ANIMATION_SERVICE_LOGO_GAP);
        }
    }

    private void animatePlus() {
        // Scales the plus from 100% to 80%. With INFINITE repeats in REVERSE mode it shrinks and
        // grows back continuously, with no handler needed.
        ObjectAnimator animPlusX = ObjectAnimator.ofFloat(plusGreen, "scaleX", 1, 0.80f);
        ObjectAnimator animPlusY = ObjectAnimator.ofFloat(plusGreen, "scaleY", 1, 0.80f);

        animPlusX.setDuration(Const.ANIMATION_PLUS_DURATION);
        animPlusX.setRepeatCount(ObjectAnimator.INFINITE);
        animPlusX.setRepeatMode(ObjectAnimator.REVERSE);

        animPlusY.setDuration(Const.ANIMATION_PLUS_DURATION);
        animPlusY.setRepeatCount(ObjectAnimator.INFINITE);
        animPlusY.setRepeatMode(ObjectAnimator.REVERSE);

        animPlus = new AnimatorSet();
        animPlus.play(animPlusX).with(animPlusY);

        animPlus.start();
    }

    private void stopAnimations() {
        // Sets the flag and cancels each animation that has been created. The two logo loops also
        // lose their queued restart, while the plus pulse has no handler and only needs cancel.
        stopAnimations = true;

        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();

            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }

        if (animServiceLogo != null) {
            animServiceLogo.cancel();

            animServiceLogoHandler.removeCallbacks(animServiceLogoRunnable);
        }

        if (animPlus != null) {
            animPlus.cancel();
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
