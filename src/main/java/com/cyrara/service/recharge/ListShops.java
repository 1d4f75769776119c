/*
 * Shows the shops nearest to the user's stored position as a list, with a left navigation drawer
 * and an app-bar logo that spins at intervals. onCreate sets the layout and drawer only when the
 * splash check passes, then initUI wires the top bar and list. Each onResume rebuilds the nearest
 * shops into the shared ConstRecharge.shopsList and restarts the logo loop; onPause stops it. The
 * row adapter reads from that shared list, loads each shop photo lazily and caches the bitmap on
 * the shop record, and setAdapterList recycles bitmaps of shops that drop out.
 */
package com.cyrara.service.recharge;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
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

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.recharge.db.ShopDB;
import com.cyrara.service.recharge.utils.ConstRecharge;
import com.cyrara.service.recharge.utils.ShopWithDistance;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ListShops extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Maximum number of rows shown, and the size of the working buffer used to pick the nearest
     * shops.
     */
    private static final int LIST_SIZE = 10;

    /**
     * Assigned in onCreate and handed to BaseActivity through getDrawerLayout; stays null if the
     * splash check fails.
     */
    private DrawerLayout mDrawer = null;

    private ListView listView = null;

    /**
     * Checked by animateAppBarLogo before every spin, so a delayed run that fires after
     * stopAnimations does nothing.
     */
    private boolean stopAnimations = false;

    private ImageView appBarLogo = null;
    /**
     * Created lazily on the first animateAppBarLogo call and reused afterwards, so stopAnimations
     * cancels the very instances that are looping.
     */
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    private RelativeLayout mapViewButtonRL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG, "ST_onCreate");

        // When this check fails no layout is set and none of the view fields are assigned.
        if (Const.checkIfSplashActivityIsDone(this)) {

            setContentView(R.layout.list_shops);

            // left drawer
            try {
                // Grab references
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                        mDrawer, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);

                // Listen to drawer open / close events
                mDrawer.setDrawerListener(toggle);

                // Sync the drawer indicator state
                toggle.syncState();

                // menu items
                ((ListView) findViewById(R.id.nav_view_menu_items))
                        .setAdapter(new MyAdapter(this, Const.menuBubbles));
                findViewById(R.id.nav_drawer_header_account)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myStartActivity(Const.loginUserClass);
                            }
                        });

                // version number
                ((TextView) findViewById(R.id.nav_drawer_version_number_tv))
                        .setText(getString(R.string.nav_drawer_version_number,
                                Const.versionName));
            } catch (Exception exception) {
                // killing and restarting everything in case of crash
                startActivity(getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(
                                getBaseContext().getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            // Runs even when the drawer setup threw, after the relaunch intent has been fired.
            initUI();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        // Null until onCreate reaches the drawer lookup.
        return mDrawer;
    }

    /**
     * Looks views up by id, so it must run after setContentView.
     */
    private void initUI() {
        // top bar
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mDrawer
                                .isDrawerOpen(Gravity.START)) {
                            mDrawer.openDrawer(
                                    Gravity.START);
                        }
                    }
                });

        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStartActivity(NotifsActivity.class);
                    }
                });

        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
        ImageLoader.getInstance().displayImage(
                Const.currentService.pictoThumbURL, appBarLogo);

        mapViewButtonRL = (RelativeLayout) findViewById(R.id.map_view_button_rl);
        mapViewButtonRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the back behaviour: with the drawer open it only closes it, otherwise it
                // opens MapShops.
                onBackPressed();
            }
        });

        listView = (ListView) findViewById(R.id.list_view);

        final boolean pauseOnFling = true; // or false
        // The two flags make the image loader pause while the list is scrolled and while it is
        // flung.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), true, pauseOnFling));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, so changes to the stored position or to
        // ConstRecharge.shops show up on return.
        ML.e(TAG, "ST_onResume");

        // set shops
        setAdapterList();

        startAnimations();
    }

    @Override
    protected void onPause() {
        // Stopped before super so no logo spin is posted while the activity is paused.
        stopAnimations();
        super.onPause();
    }

    private void setAdapterList() {
        // Only the first two entries are read, as latitude and longitude.
        Double[] myLatLngZoom = ConstRecharge.myGetLatLngZoom(this);

        Location myLoc = new Location("my_location");
        myLoc.setLatitude(myLatLngZoom[0]);
        myLoc.setLongitude(myLatLngZoom[1]);

        int count = 0;
        Location shopLoc = new Location("shop_location");
        ShopWithDistance[] nearestShops = new ShopWithDistance[LIST_SIZE];
        Comparator<ShopWithDistance> byDistance = new Comparator<ShopWithDistance>() {
            public int compare(ShopWithDistance o1,
                    ShopWithDistance o2) {
                return o1.dist.compareTo(o2.dist);
            }
        };
        // Bounded nearest-k selection: the first LIST_SIZE shops fill the buffer unsorted, then
        // each further shop replaces the farthest kept one only when it is strictly closer,
        // keeping the buffer ordered.
        for (ShopDB shop : ConstRecharge.shops.values()) {
            // A lat or lng string that is not numeric throws here and aborts the whole rebuild.
            shopLoc.setLatitude(Double.parseDouble(shop.lat));
            shopLoc.setLongitude(Double.parseDouble(shop.lng));
            // Distance in metres as a float; it is boxed into ShopWithDistance.dist, which the
            // comparator and the row text use.
            float dist = myLoc.distanceTo(shopLoc);
            if (count < LIST_SIZE) {
                nearestShops[count++] = new ShopWithDistance(dist, shop, null, null);
            } else {
                // count never grows past LIST_SIZE, so this sort runs for every shop after the
                // tenth; from the second time on the buffer is already ordered and stays as it is.
                if (count == LIST_SIZE) {
                    Arrays.sort(nearestShops, byDistance);
                }

                // keep only the nearest shops, ordered by distance
                int insertAt = LIST_SIZE - 1;
                // Scans from the farthest slot towards the nearest. Example: dists 100,200,…,1000
                // and a new 450 stop the scan at index 3 (400), since 450 is not less than 400.
                while (insertAt >= 0 && dist < nearestShops[insertAt].dist) {
                    insertAt--;
                }
                // insertAt still at the last slot means the shop is no closer than the farthest
                // kept one (ties included), so nothing changes.
                if (insertAt != LIST_SIZE - 1) {
                    insertAt++;
                    // Continuing the example: insertAt becomes 4, slots 5–9 take the entries from
                    // 4–8 (1000 falls off), and 450 goes into slot 4.
                    for (int k=LIST_SIZE - 1; k>insertAt; k--) {
                        nearestShops[k] = new ShopWithDistance(nearestShops[k - 1].dist,
                                nearestShops[k - 1].shop, null, null);
                    }
                    nearestShops[insertAt] = new ShopWithDistance(dist, shop, null, null);
                }
            }
        }

        // With fewer shops than slots the empty slots go; with no eleventh shop the sort above
        // never ran.
        nearestShops = Arrays.copyOf(nearestShops, count);
        // With an empty shop map count is 0 and the list ends empty; a buffer that is already
        // ordered stays the same.
        Arrays.sort(nearestShops, byDistance);

        // remove previous images when obsolete (for memory optimization)
        for (ShopWithDistance shopEntry : ConstRecharge.shopsList) {
            boolean isFound = false;
            // Entries are matched by shop identifier, not by wrapper object, because the buffer
            // holds new ShopWithDistance objects.
            for (ShopWithDistance nearestEntry : Arrays.asList(nearestShops)) {
                if (shopEntry.shop.identifier
                        .equals(nearestEntry.shop.identifier)) {
                    isFound = true;
                }
            }
            // Only shops that left the list lose their cached bitmaps; kept shops keep them, so
            // getView shows them without reloading.
            if (!isFound && shopEntry.shop != null
                    && shopEntry.shop.image != null) {
                ML.e("ko", "recycle 1.1");
                shopEntry.shop.image.recycle();
                shopEntry.shop.image = null;
                // The cropped copy goes with its source, and both fields are nulled so getView and
                // showImage rebuild them if the shop returns.
                if (shopEntry.shop.imageCropped != null) {
                    ML.e("ko", "recycle 1.2");
                    shopEntry.shop.imageCropped.recycle();
                    shopEntry.shop.imageCropped = null;
                }
            }
        }
        // The adapter reads rows from this shared field by position, so it must be assigned before
        // the adapter is set.
        ConstRecharge.shopsList = Arrays.asList(nearestShops);

        listView.setAdapter(new ListShopsAdapter(this, ConstRecharge.shopsList));
    }

    /**
     * photoVersion above 1 shows a cropped copy, made once from shop.image and cached in
     * shop.imageCropped. A null or non-numeric version ("abc") throws NumberFormatException and
     * falls back to 1, which shows the uncropped image.
     */
    private void showImage(View view, ShopDB shop) {
        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        int imageVersion = 1;
        try {
            imageVersion = Integer.parseInt(shop.photoVersion);
        } catch (NumberFormatException nfe) {
            ML.e("image version not recognized");
        }
        if (imageVersion > 1) {
            ML.e("ko", "IMAGE VERSION > 1 : NEED TO CROP");

            if (shop.imageCropped == null) {
                ML.e("ko", "USE NOT CROPPED");

                shop.imageCropped = Const.cropImage(0, 0, 25, 25, shop.image);
            } else {
                ML.e("ko", "USE CROPPED");
            }

            imageView.setImageBitmap(shop.imageCropped);
        } else {
            imageView.setImageBitmap(shop.image);
        }
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");

        // Back closes an open drawer first; otherwise it opens MapShops without finishing this
        // activity.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            stopAnimations();
            startActivity(new Intent(this, MapShops.class));
        }
    }

    private void myStartActivity(Class activityClass) {
        myStartActivity(new Intent(this, activityClass));
    }

    /**
     * Every drawer, account and row navigation comes here, so the drawer is closed and the logo
     * loop stopped before the next screen starts.
     */
    private void myStartActivity(Intent intent) {
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }

        stopAnimations();

        startActivity(intent);
    }

    /**
     * Clears the stop flag and schedules the first spin one second later. That delayed runnable is
     * not kept in a field, so the flag is what keeps it from starting a spin if stopAnimations ran
     * in the meantime.
     */
    private void startAnimations() {
        stopAnimations = false;

        // start animations after 1 sec
        int delay = 1000;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                animateAppBarLogo();
            }
        }, delay);
    }

    /**
     * Each call starts one full 0→360 rotation and reposts itself after ANIMATION_LOGO_GAP, which
     * forms the loop until the flag is set.
     */
    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
            animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation",
                    new float[] { 0.0f, 360.0f });
            animAppBarLogo.setDuration(Const.ANIMATION_LOGO_DURATION);

            animAppBarLogoHandler = new Handler();
            animAppBarLogoRunnable = new Runnable() {
                public void run() {
                    animateAppBarLogo();
                }
            };
        }
        if (!stopAnimations) {
            animAppBarLogo.start();

            // loop animations every 10 sec
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    /**
     * The null check covers a stop before the first spin, when the animator, handler and runnable
     * do not exist yet.
     */
    private void stopAnimations() {
        stopAnimations = true;
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }

    @Override
    protected void onStop() {
        // Only logs the lifecycle step; the logo loop is already stopped in onPause.
        super.onStop();

        ML.e(TAG, "ST_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ML.e(TAG, "ST_onDestroy");
    }

    /**
     * Rows are read from ConstRecharge.shopsList rather than from the list given to super;
     * setAdapterList passes that same list, so the two agree.
     */
    private class ListShopsAdapter extends ArrayAdapter<ShopWithDistance> {
        private final Context ctx;

        public ListShopsAdapter(Context context, List<ShopWithDistance> shops) {
            super(context, R.layout.list_shops_adapter, shops);
            this.ctx = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is ignored, so the async image
            // callbacks below write only into the view made for this call.
            final View view = inflater.inflate(R.layout.list_shops_adapter,
                    parent, false);

            RelativeLayout parentLayout = (RelativeLayout) view
                    .findViewById(R.id.recharge_service_list_shops_adapter_parent_layout);

            final ImageView shopLogo = (ImageView) view
                    .findViewById(R.id.shop_logo);

            final RelativeLayout timeWalkRL = (RelativeLayout) view
                    .findViewById(R.id.picto_marche_rl);
            final TextView timeWalk = (TextView) view
                    .findViewById(R.id.picto_marche_txt);

            final ShopWithDistance s = ConstRecharge.shopsList.get(position);

            // A photo cached on the shop is shown at once; otherwise it is loaded, stored on the
            // shop for later rows and resumes, and then shown.
            if (s.shop.image == null) {
                ImageLoader.getInstance().loadImage(s.shop.photoURL,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                    View v, Bitmap loadedImage) {
                                s.shop.image = loadedImage;
                                ML.e("ko", "LOAD");

                                showImage(view, s.shop);
                            }
                        });
            } else {
                ML.e("ko", "DON'T LOAD");

                showImage(view, s.shop);
            }

            // Off-screen marker layout, inflated without a parent; once its picto has loaded it is
            // rendered to a bitmap and set as the shop logo.
            final View customMarkerLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.custom_marker_layout, null);

            ImageView customMarkerImageView = (ImageView) customMarkerLayout
                    .findViewById(R.id.image_view);

            String pictoURL;
            // Open or closed picto, chosen from the shop's opening-hours string.
            if (ConstRecharge
                    .isShopOpen(ConstRecharge
                            .openingHoursStrToList(s.shop.openingHours))) {
                pictoURL = s.shop.shopType.pictoOpenURL;
            } else {
                pictoURL = s.shop.shopType.pictoCloseURL;
            }

            ImageLoader.getInstance().displayImage(pictoURL,
                    customMarkerImageView, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, Bitmap loadedImage) {
                            shopLogo.setImageBitmap(MapShops.createBitmapFromView(ListShops.this,
                                    customMarkerLayout));
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                View view) {

                        }
                    });

            // The distance badge is made visible only when a distance exists; intValue truncates,
            // so 1234.7 is shown as "1234 m".
            if (s.dist != null) {
                timeWalkRL.setVisibility(RelativeLayout.VISIBLE);

                String str = s.dist.intValue() + " m";
                timeWalk.setText(str);
            }

            ((TextView) view.findViewById(R.id.shop_name)).setText(s.shop.name);

            // Opens ShopPage with the shop identifier as an extra, going through myStartActivity.
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ListShops.this, ShopPage.class);
                    intent.putExtra("shop_identifier", s.shop.identifier);
                    myStartActivity(intent);
                }
            });

            return view;
        }
    }

    /**
     * Drawer menu rows built from Const.menuBubbles.
     */
    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        private final Context ctx;
        private final List<MenuBubble> menus;

        public MyAdapter(Context context, List<MenuBubble> menus) {
            super(context, R.layout.nav_view_menu_items_adapter, menus);
            this.ctx = context;
            this.menus = menus;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter,
                    parent, false);

            final MenuBubble menu = menus.get(position);

            ((ImageView) view.findViewById(R.id.image))
                    .setImageResource(menu.imageID);
            ((TextView) view.findViewById(R.id.text)).setText(menu.text);

            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Picking the screen that is already showing starts nothing; the
                            // drawer is closed in either case.
                            if (menu.activity != ctx.getClass()) {
                                myStartActivity(menu.activity);
                            }
                            mDrawer.closeDrawer(Gravity.START);
                        }
                    });

            return view;
        }
    }
}
