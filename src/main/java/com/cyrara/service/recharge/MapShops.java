/*
 * Shows the recharge service's shops as clustered markers on a map, with a navigation drawer and a
 * periodically spinning app-bar logo. onCreate builds the drawer and app bar, then initMap either
 * asks for fine location permission or loads the map asynchronously; onRequestPermissionsResult
 * calls initMap again once permission is granted. When the map is ready it gets a ClusterManager
 * with a custom renderer and is filled from ConstRecharge.shops, and marker and cluster taps come
 * back to this activity. Navigation from the drawer, app bar and markers goes through
 * myStartActivity, which closes the drawer and stops the logo loop that onResume restarts.
 */
package com.cyrara.service.recharge;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.sdk.Bubbles;
import com.cyrara.service.recharge.db.ShopDB;
import com.cyrara.service.recharge.utils.ConstRecharge;
import com.cyrara.service.recharge.utils.MyClusterItem;
import com.cyrara.service.recharge.utils.ShopWithDistance;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MapShops extends BaseActivity implements ClusterManager.OnClusterClickListener<MyClusterItem>, ClusterManager.OnClusterItemClickListener<MyClusterItem> {

    private final String TAG = getClass().getSimpleName();
    /**
     * Request code sent with the location permission request and matched in
     * onRequestPermissionsResult to recognise its answer.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 42;

    private DrawerLayout mDrawer = null;

    private GoogleMap mGoogleMap = null;
    private ClusterManager<MyClusterItem> mClusterManager;
    /**
     * Filled by ConstRecharge.myGetLatLngZoom and read as latitude at index 0, longitude at 1 and
     * zoom at 2.
     */
    private Double[] myLatLngZoom = null;

    /**
     * Set by stopAnimations and cleared by startAnimations; animateAppBarLogo reads it before each
     * rotation, so setting it ends the repeating loop.
     */
    private boolean stopAnimations = false;

    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    private RelativeLayout listViewButtonRL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG, "ST_onCreate");

        // The layout, drawer and map are set up only when the splash check passes; otherwise this
        // method sets no content view and leaves mDrawer null.
        if(Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.map_shops);

            try {
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this, mDrawer, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
                mDrawer.setDrawerListener(toggle);
                toggle.syncState();

                ((ListView) findViewById(R.id.nav_view_menu_items)).setAdapter(new MyAdapter(this, Const.menuBubbles));

                findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStartActivity(Const.loginUserClass);
                    }
                });

                ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));

            } catch (Exception e) {
                // If any drawer setup step throws, the app's launch intent is started with
                // CLEAR_TOP; this method still goes on to initUI and initMap afterwards.
                startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            initUI();

            initMap();
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    private void initUI() {
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer only when it is closed, so a second tap on the menu icon does
                // nothing.
                if (!mDrawer.isDrawerOpen(Gravity.START)) {
                    mDrawer.openDrawer(Gravity.START);
                }
            }
        });
        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                myStartActivity(NotifsActivity.class);
            }
        });
        String logoURL = Const.currentService.pictoThumbURL;
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
        ImageLoader.getInstance().displayImage(logoURL, appBarLogo);

        listViewButtonRL = (RelativeLayout) findViewById(R.id.list_view_button_rl);
        listViewButtonRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list screen opens only when a current location is known and at least one
                // shop is loaded; otherwise the tap is ignored.
                if(Const.mCurrentLocation != null && ConstRecharge.shops != null && !ConstRecharge.shops.isEmpty()) {
                    myStartActivity(ListShops.class);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        ML.e(TAG, "ST_onResume");

        // Location runs in fast mode while the map is showing; slow mode is restored on leaving
        // via back or when a shop marker is opened.
        Bubbles.enableLocationFastMode();

        startAnimations();
    }

    @Override
    protected void onPause() {
        // The logo loop is stopped before the activity pauses so that no rotation is posted while
        // it is hidden; onResume starts it again.
        stopAnimations();
        super.onPause();
    }

    @Override
    public boolean onClusterClick(Cluster<MyClusterItem> cluster) {
        // Zoom in one level, centred on the cluster.
        this.mGoogleMap.animateCamera( CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), this.mGoogleMap.getCameraPosition().zoom + 1), 1000, null );
        // Returning true marks the cluster click as handled, so only the one-level zoom above
        // runs.
        return true;
    }

    @Override
    public boolean onClusterItemClick(MyClusterItem item) {
        // Opens the page of the shop behind the marker.
        myStartActivityFromMarker(ShopPage.class, item.snippet);
        // The marker's snippet holds the shop identifier set in addItems; returning false leaves
        // the map's default marker-click behaviour in place after ShopPage is started.
        return false;
    }

    /**
     * Turns each shop in ConstRecharge.shops into one cluster item, with an open or closed picture
     * URL chosen from its opening hours at the time of the call. Coordinates are stored as strings
     * and parsed here, so a non-numeric lat or lng throws NumberFormatException and stops the
     * loop.
     */
    private void addItems() {
        ArrayList<ShopDB> currentShops = new ArrayList<>(ConstRecharge.shops.values());
        for (ShopDB shop : currentShops) {
            String pictoURL;
            if (ConstRecharge.isShopOpen(ConstRecharge.openingHoursStrToList(shop.openingHours))) {
                pictoURL = shop.shopType.pictoOpenURL;
            } else {
                pictoURL = shop.shopType.pictoCloseURL;
            }
            LatLng latLng = new LatLng(Double.parseDouble(shop.lat), Double.parseDouble(shop.lng));

            mClusterManager.addItem(new MyClusterItem(
                    latLng,
                    pictoURL,
                    shop.identifier
            ));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the answer to this activity's own location request is handled; a refusal leaves the
        // map uninitialised and no new request is made.
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
        {
            // Request for location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                initMap();
            }
        }
    }

    /**
     * Draws single shops as their picture and groups as a count badge. Each IconGenerator keeps
     * one inflated view that is refilled for every marker before makeIcon snapshots it into a
     * bitmap.
     */
    private class MyClusterItemRenderer extends DefaultClusterRenderer<MyClusterItem> {
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
        private final IconGenerator mMarkerIconGenerator = new IconGenerator(getApplicationContext());
        private final ImageView mMarkerImageView;
        private final TextView mClusterTextView;

        public MyClusterItemRenderer() {
            super(getApplicationContext(), mGoogleMap, mClusterManager);
            View clusterView = getLayoutInflater().inflate(R.layout.custom_cluster_layout, null);
            mClusterIconGenerator.setContentView(clusterView);
            mClusterIconGenerator.setBackground(null);
            mClusterTextView = (TextView) clusterView.findViewById(R.id.text_view);
            View markerView = getLayoutInflater().inflate(R.layout.custom_marker_layout, null);
            mMarkerIconGenerator.setContentView(markerView);
            mMarkerIconGenerator.setBackground(null);
            mMarkerImageView = (ImageView) markerView.findViewById(R.id.image_view);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyClusterItem item, MarkerOptions markerOptions) {
            // Looks up the picture in ConstRecharge.pictos by the URL chosen in addItems, so the
            // open or closed picture must already be cached there under that same URL.
            mMarkerImageView.setImageBitmap(ConstRecharge.pictos.get(item.pictoURL));
            Bitmap icon = mMarkerIconGenerator.makeIcon();
            // The shop identifier is also copied into the marker's snippet.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).snippet(item.snippet);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MyClusterItem> cluster, MarkerOptions markerOptions) {
            // The badge shows the number of shops in the group, for example "7" for seven grouped
            // markers.
            mClusterTextView.setText(cluster.getSize() + "");
            Bitmap icon = mClusterIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // A group of 5 shops is drawn as one badge reading "5"; a group of 4 or fewer is drawn
            // as separate shop markers.
            return cluster.getSize() > 4; // if more than 4 items in cluster, then show cluster
        }
    }

    /**
     * Without fine location permission this only fires the request and returns; the map is built
     * later, when onRequestPermissionsResult calls back in after a grant.
     */
    private void initMap() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ML.e(TAG, "permission machin-chose là");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // All map setup runs in this callback, once the map is available; mGoogleMap and
            // mClusterManager stay null until then.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;

                    // The blue location dot needs the fine location permission checked just above.
                    mGoogleMap.setMyLocationEnabled(true);
                    // The built-in location button is hidden; my_location_button below plays its
                    // part and uses this app's own position and zoom.
                    mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
                    mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
                    mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

                    myLatLngZoom = ConstRecharge.myGetLatLngZoom(MapShops.this);
                    findViewById(R.id.my_location_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read again at each tap, so the camera goes to the
                            // latest position rather than the one taken when the map opened.
                            myLatLngZoom = ConstRecharge.myGetLatLngZoom(MapShops.this);
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLatLngZoom[0], myLatLngZoom[1]), myLatLngZoom[2].floatValue()), 1000, null);
                        }
                    });
                    // The first view jumps to the stored position and zoom without animation.
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLatLngZoom[0], myLatLngZoom[1]), myLatLngZoom[2].floatValue()));

                    // initialisation de la map
                    // Initialize the manager with the context and the map.
                    // (Activity extends context, so we can pass 'this' in the constructor.)
                    mClusterManager = new ClusterManager<>(MapShops.this, mGoogleMap);
                    // The renderer must be created after mClusterManager is assigned, since its
                    // constructor passes mGoogleMap and mClusterManager to the base renderer.
                    mClusterManager.setRenderer(new MyClusterItemRenderer());

                    // Point the map's listeners at the listeners implemented by the cluster
                    // manager.
                    mGoogleMap.setOnCameraChangeListener(mClusterManager);
                    mGoogleMap.setOnMarkerClickListener(mClusterManager);
                    mGoogleMap.setOnInfoWindowClickListener(mClusterManager);
                    mClusterManager.setOnClusterClickListener(MapShops.this);
                    mClusterManager.setOnClusterItemClickListener(MapShops.this);

                    // ajout des markers des magasins
                    addItems();
                    // Markers appear only once cluster() runs, so it follows addItems.
                    mClusterManager.cluster();
                }
            });
        }
    }

    /**
     * Measures the view against the screen's pixel size, lays it out over the whole screen, then
     * draws it into an ARGB_8888 bitmap sized to its measured width and height.
     */
    protected static Bitmap createBitmapFromView(Activity act, View view) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(dm.widthPixels, dm.heightPixels);
        view.layout(0, 0, dm.widthPixels, dm.heightPixels);
        view.buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        view.draw(canvas);
        return bmp;
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");
        // Back first closes an open drawer; only a press with the drawer closed leaves the screen.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            // Before leaving, location returns to slow mode and the logo loop is stopped.
            Bubbles.enableLocationSlowMode();

            stopAnimations();
            super.onBackPressed();
        }
    }

    /**
     * Builds one drawer row per MenuBubble, showing its image and text, and a new row view is
     * inflated for every position.
     */
    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        private final Context ctx;
        private final List<MenuBubble> menus;

        public MyAdapter(Context context, List<MenuBubble> values) {
            super(context, R.layout.nav_view_menu_items_adapter, values);
            this.ctx = context;
            this.menus = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);
            final MenuBubble menu = menus.get(position);
            ((ImageView) rowView.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView) rowView.findViewById(R.id.text)).setText(menu.text);

            rowView.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ctx is this activity, so tapping the entry for the map screen itself only
                    // closes the drawer.
                    if (menu.activity != ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }
                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return rowView;
        }
    }

    /**
     * Opens a shop screen with the shop identifier passed in the "shop_identifier" extra,
     * switching location to slow mode first.
     */
    private void myStartActivityFromMarker(Class activity, String shopID) {
        Bubbles.enableLocationSlowMode();
        myStartActivity(new Intent(MapShops.this, activity).putExtra("shop_identifier", shopID));
    }

    private void myStartActivity(Class activity) {
        myStartActivity(new Intent(MapShops.this, activity));
    }

    /**
     * Every screen change started here closes the drawer and stops the logo loop before the new
     * activity starts.
     */
    private void myStartActivity(Intent intent) {
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }

        stopAnimations();
        startActivity(intent);
    }

    private void startAnimations() {
        stopAnimations = false;
        // The first rotation is delayed by WAIT_BEFORE_ANIMATIONS; this posted runnable is not
        // removed by stopAnimations, but the flag check in animateAppBarLogo keeps it from
        // starting anything once stopped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    private void animateAppBarLogo() {
        // The animator, handler and runnable are created on the first call and reused, so
        // stopAnimations can remove exactly the runnable that was posted.
        if (animAppBarLogo == null) {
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

        // Each pass plays one 0 to 360 degree rotation and posts the next pass ANIMATION_LOGO_GAP
        // after this start, so the logo keeps turning until the flag is set.
        if (!stopAnimations) {
            animAppBarLogo.start();
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    private void stopAnimations() {
        stopAnimations = true;
        // The animator and handler are created together, so once the animator exists the handler
        // does too; before the first rotation there is nothing to cancel.
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ML.e(TAG, "ST_onStop");
    }

    @Override
    protected void onDestroy() {
        // on vire toutes les images des ShopDB
        for(ShopWithDistance s : ConstRecharge.shopsList) {
            if( s.shop != null ) {
                if( s.shop.image != null ) {
                    ML.e("ko", "recycle 2.1");
                    s.shop.image.recycle();
                    s.shop.image = null;
                    if( s.shop.imageCropped != null) {
                        ML.e("ko", "recycle 2.2");
                        s.shop.imageCropped.recycle();
                        s.shop.imageCropped = null;
                    }
                }
            }

        }

        ML.e(TAG, "ST_onDestroy");
        super.onDestroy();
    }
}
