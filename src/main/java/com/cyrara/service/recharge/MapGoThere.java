/*
 * Shows a map with a driving route from the user's position to one shop, picked by the
 * "shop_identifier" intent extra, on a screen that also has a navigation drawer and a rotating
 * app-bar logo. onCreate builds the drawer, initUI looks up the shop, and initMap asks for fine
 * location permission before it sets up the map. Once the map is ready it adds the shop marker,
 * fits the camera to both points and asks for directions. The map, route line, shop and a context
 * sit in static fields so the static updateCurrentLocation can redraw the route between onResume
 * and onStop. The logo spins in a handler loop that runs from onResume and is halted by a flag on
 * pause, back or navigation.
 */
package com.cyrara.service.recharge;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.sdk.Bubbles;
import com.cyrara.service.recharge.db.ShopDB;
import com.cyrara.service.recharge.direction.DirectionsResult;
import com.cyrara.service.recharge.direction.GoogleDirectionRest;
import com.cyrara.service.recharge.direction.RestAdapterFactory;
import com.cyrara.service.recharge.utils.ConstRecharge;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MapGoThere extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise this location request.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 42;

    // --------------- UI vars ---------------
    private DrawerLayout mDrawer = null;
    /**
     * Checked by animateAppBarLogo before each restart; set to true by stopAnimations and back to
     * false by startAnimations.
     */
    private boolean stopAnimations = false;
    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    /**
     * The handler and runnable are created once and kept, so removeCallbacks in stopAnimations can
     * cancel the exact post that is still pending.
     */
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    // --------------- Google map ---------------
    private static boolean isRunning = false;
    /**
     * Static because the static showPolyline reads it; updateCurrentLocation skips its work while
     * it is null.
     */
    private static ShopDB shop = null;
    /**
     * The route line now on the map, kept so it can be removed before the next one is drawn; at
     * most one route shows at a time.
     */
    private static Polyline polyline = null;
    /**
     * Context kept for the static directions callback, which needs it to read the route colour
     * resource.
     */
    private static Context that = null;
    /**
     * Set in onMapReady; the directions callback checks it for null because updateCurrentLocation
     * can ask for a route before the map exists.
     */
    private static GoogleMap mGoogleMap = null;
    /**
     * Parsed from the shop's lat and lng strings in onMapReady and used for both the marker and
     * the camera bounds.
     */
    private LatLng shopLatLng = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");
        // When the splash check fails, onCreate stops before any layout is set, so mDrawer stays
        // null.
        if (!Const.checkIfSplashActivityIsDone(this)) return;

        // Set the layout
        setContentView(R.layout.map_go_there);

        // Init the UI and the map
        try {
            // Init the UI (for the menu)
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle links the drawer to the navigation strings, and syncState brings its
            // indicator in line with the drawer's current state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawer.setDrawerListener(toggle);
            toggle.syncState();
            // Set the adapter
            ListView listView = (ListView) findViewById(R.id.nav_view_menu_items);
            listView.setAdapter(new MyAdapter(this, Const.menuBubbles));
            // Set the drawer
            findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myStartActivity(Const.loginUserClass);
                }
            });
            ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
        }
        catch (Exception e) {
            // On any failure while building the drawer, the app's launch activity is started with
            // CLEAR_TOP; onCreate still goes on to initUI and initMap afterwards.
            startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() )
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

        // Assigned before initMap, so that by the time a directions reply comes back the static
        // callback can read resources through it.
        that = this;
        initUI();
        initMap();
    }

    @Override
    protected DrawerLayout getDrawerLayout() {return mDrawer; }

    private void initUI() {
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDrawer.isDrawerOpen(GravityCompat.START)) mDrawer.openDrawer(GravityCompat.START);
            }
        });
        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity(NotifsActivity.class);
            }
        });
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
        // The current service's picture goes into the same view that the logo animation rotates.
        ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

        // The shop is looked up in ConstRecharge.shops by the identifier passed in the launching
        // intent.
        shop = ConstRecharge.shops.get(getIntent().getStringExtra("shop_identifier"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "ST_onResume");
        isRunning = true;

        // Switched back to slow mode only on the back-press path in onBackPressed.
        Bubbles.enableLocationFastMode();

        startAnimations();
    }

    @Override
    protected void onPause() {
        // Animations stop before the superclass pause runs.
        stopAnimations();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            // Only the first result is checked; if permission is denied the map stays without
            // marker or route until initMap runs again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                initMap();
        }
    }

    private void initMap() {
        // Without permission this branch only makes the request; the result handler then calls
        // initMap again, and the second call reaches the else branch.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    ML.e(TAG, "onMapReady");
                    mGoogleMap = googleMap;
                    // Turning on the my-location layer is only reached in the branch where fine
                    // location has already been granted.
                    mGoogleMap.setMyLocationEnabled(true);
                    mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false); //disable the default button
                    mGoogleMap.getUiSettings().setRotateGesturesEnabled(false); //disable the rotate
                    mGoogleMap.getUiSettings().setTiltGesturesEnabled(false); //disable the tilt
                    mGoogleMap.getUiSettings().setMapToolbarEnabled(false); //disable the default toolbar

                    // Get the shop lat and lng
                    shopLatLng = new LatLng(Double.parseDouble(shop.lat), Double.parseDouble(shop.lng));

                    // Index 0 is latitude, 1 is longitude and 2 is zoom, as used below; the array
                    // is read once, so the button below always returns to this stored position.
                    final Double[] myLatLngZoom = ConstRecharge.myGetLatLngZoom(MapGoThere.this);

                    findViewById(R.id.my_location_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Animates to the stored position and zoom over 1000 ms.
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLatLngZoom[0], myLatLngZoom[1]), myLatLngZoom[2].floatValue()), 1000, null);
                        }
                    });

                    // Load the shop icon
                    final View marker;
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent; after its picture loads, the view is turned into
                    // the marker's bitmap.
                    marker = inflater.inflate(R.layout.custom_marker_layout, null);
                    final ImageView markerImage = (ImageView) marker.findViewById(R.id.image_view);

                    ML.e(TAG, shop.identifier + " - marker is ready");
                    String pictoURL;
                    // The open or closed picto of the shop type is picked by checking the shop's
                    // opening-hours string, parsed to a list, against the current time.
                    if (ConstRecharge.isShopOpen(ConstRecharge.openingHoursStrToList(shop.openingHours))) pictoURL = shop.shopType.pictoOpenURL;
                    else pictoURL = shop.shopType.pictoCloseURL;
                    // The marker is added only in onLoadingComplete; if loading fails or is
                    // cancelled, no shop marker appears because the other callbacks are empty.
                    ImageLoader.getInstance().displayImage(pictoURL, markerImage, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {}
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {}
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The marker is placed at shopLatLng and carries the shop identifier
                            // as its snippet.
                            mGoogleMap.addMarker(new MarkerOptions().position(shopLatLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(MapShops.createBitmapFromView(MapGoThere.this, marker)))
                                    .snippet(shop.identifier));
                        }
                    });

                    // Fit the camera to both my location and the shop once the map is laid out
                    mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ML.e(TAG, "onGlobalLayout");
                            // Once: later layouts keep the camera the user moved.
                            mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // The bounds cover exactly two points, the stored user position and
                            // the shop.
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(new LatLng(myLatLngZoom[0], myLatLngZoom[1]));
                            builder.include(shopLatLng);
                            LatLngBounds bounds = builder.build();
                            int padding = 250; // offset from edges of the map in pixels
                            // This form of newLatLngBounds needs the map's size, which is why it
                            // runs only after layout; 250 px of padding keeps both points away
                            // from the edges.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            mGoogleMap.moveCamera(cu);
                        }
                    });

                    // The first route is requested from the stored position, not from a live fix.
                    showPolyline(myLatLngZoom[0], myLatLngZoom[1]);
                }
            });
        }
    }

    /**
     * Static so other code can call it when the location changes; it redraws the route from
     * Const.mCurrentLocation to the same shop.
     */
    public static void updateCurrentLocation() {
        if (shop == null || !isRunning) return;
        showPolyline(Const.mCurrentLocation.getLatitude(), Const.mCurrentLocation.getLongitude());
    }

    /**
     * Origin and destination go out as "lat,lng" text; for example latitude 48.85 and longitude
     * 2.35 give "48.85,2.35", and the shop's strings are joined as they are.
     */
    private static void showPolyline(Double mLatitude, Double mLongitude) {
        RestAdapterFactory.googleRestAdapter().create(GoogleDirectionRest.class).directions(
                mLatitude+","+mLongitude,shop.lat+","+shop.lng,
                new Callback<DirectionsResult>() {
                    @Override
                    public void success(DirectionsResult directionsResult, Response response) {
                        // Only the first route's overview line is drawn. An empty or partial
                        // result, or no map yet, leaves the current line on the map.
                        if (mGoogleMap != null && directionsResult != null && directionsResult.routes != null && !directionsResult.routes.isEmpty() && directionsResult.routes.get(0).overviewPolyline != null) {
                            // The old line is removed before the reference is replaced, or it
                            // would stay on the map with nothing left pointing at it.
                            if (polyline != null) polyline.remove();
                            polyline = mGoogleMap.addPolyline(
                                new PolylineOptions()
                                    .addAll(PolyUtil.decode(directionsResult.routes.get(0).overviewPolyline.points))
                                    .width(7.5f)
                                    .color(that.getResources().getColor(R.color.colorBlueMapDirection))
                            );
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        // A failed request is only logged, and the previous route stays on the
                        // map.
                        error.printStackTrace();
                    }
                });
    }


    @Override
    public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");
        // Back first closes an open drawer; only a press with the drawer closed leaves the screen.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) mDrawer.closeDrawer(GravityCompat.START);
        else {
            // Location returns to slow mode only when the user leaves by back press.
            Bubbles.enableLocationSlowMode();
            stopAnimations();
            super.onBackPressed();
        }
    }

    /**
     * Draws the drawer's menu rows; every getView call inflates a fresh row instead of reusing
     * convertView.
     */
    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        private final Context ctx;
        private final List<MenuBubble> menus;
        /** Construct the object */
        public MyAdapter(Context context, List<MenuBubble> menus) {
            super(context, R.layout.nav_view_menu_items_adapter, menus);
            this.ctx = context;
            this.menus = menus;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageResource(menu.imageID);
            ((TextView) view.findViewById(R.id.text)).setText(menu.text);
            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ctx is this activity, so tapping the entry for this same screen only closes
                    // the drawer.
                    if (menu.activity != ctx.getClass()) myStartActivity(menu.activity);
                    mDrawer.closeDrawer(GravityCompat.START);
                }
            });
            return view;
        }
    }

    private void myStartActivity(Class clazz) {
        myStartActivity(new Intent(this, clazz));
    }

    /**
     * Every navigation from this screen closes the drawer and stops the logo loop before the next
     * activity starts.
     */
    private void myStartActivity(Intent intent) {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) mDrawer.closeDrawer(GravityCompat.START);
        stopAnimations();
        startActivity(intent);
    }

    // --------------- UI animations ---------------

    private void startAnimations() {
        // The flag is cleared first, so the delayed first spin is allowed to run.
        stopAnimations = false;
        // This first post is not stored, so stopAnimations cannot remove it; if it fires after a
        // stop, the flag keeps animateAppBarLogo from spinning.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    private void animateAppBarLogo() {
        // The animator, handler and runnable are built on the first call only, and later calls
        // reuse them.
        if (animAppBarLogo == null) {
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
            // The next spin is posted ANIMATION_LOGO_GAP after this one starts, so the logo keeps
            // spinning until the flag is set.
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    private void stopAnimations() {
        stopAnimations = true;
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            // Both the running spin and the queued repost are cancelled, which ends the loop.
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ML.e(TAG, "ST_onStop");
        // Clearing the flag stops updateCurrentLocation from redrawing while the screen is not
        // visible.
        isRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ML.e(TAG, "ST_onDestroy");
    }
}
