/*
 * Shows one shop's details as an activity, for the shop picked by the "shop_identifier" intent
 * extra. onCreate sets up the navigation drawer, then calls initUI and initMap in that order.
 * initUI looks up the shop, fills the views and computes isOpen, and asks a Google directions
 * service for the walking time. initMap's asynchronous callbacks then use that shop and isOpen to
 * draw the map marker. A spinning app-bar logo runs from onResume to onPause, controlled by the
 * shared stopAnimations flag and a handler that posts itself again.
 */
package com.cyrara.service.recharge;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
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

import com.facebook.share.widget.LikeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lb.auto_fit_textview.AutoResizeTextView;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.recharge.db.ShopDB;
import com.cyrara.service.recharge.direction.DirectionsResult;
import com.cyrara.service.recharge.direction.GoogleDirectionRest;
import com.cyrara.service.recharge.direction.RestAdapterFactory;
import com.cyrara.service.recharge.utils.ConstRecharge;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShopPage extends BaseActivity {

    private final String TAG  = getClass().getSimpleName();
    private DrawerLayout mDrawer = null;

    private GoogleMap mGoogleMap = null;
    /**
     * Request code sent with the location permission request and checked in
     * onRequestPermissionsResult, so only this activity's own request reruns initMap.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 42;

    /**
     * Read by animateAppBarLogo before each spin. stopAnimations sets it to true and
     * startAnimations resets it to false, so a callback that is already posted ends the loop
     * instead of spinning again.
     */
    private boolean stopAnimations = false;
    private ImageView appBarLogo = null;
    /**
     * The animator, handler and runnable are all created together on the first animateAppBarLogo
     * call and stay null until then.
     */
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    /**
     * Set in initUI and read later by the map callbacks and click listeners, so it must be set
     * before initMap's callbacks run.
     */
    private ShopDB shop = null;
    /**
     * Parsed once from shop.openingHours by ConstRecharge.openingHoursStrToList. It is used to
     * compute isOpen and the displayed hours text.
     */
    private List<List<List<String>>> openingHours = null;
    /**
     * Computed once in initUI and not refreshed on resume. It chooses both the status text and
     * colour and which marker picto initMap loads.
     */
    private boolean isOpen = false;

    private ImageView shopImage = null;
    private AutoResizeTextView shopName = null;
    private RelativeLayout timeWalkRL = null;
    private TextView timeWalk = null;
    private ImageView showContent1 = null;
    private TextView shopStatus = null;
    private RelativeLayout shopContent1 = null;
    private TextView shopAddress = null;
    private TextView shopOpeningHours = null;
    private TextView shopDescription = null;
    private RelativeLayout buttonGoThereRL = null;
    private TextView buttonGoThereTXT = null;
    private TextView shopAvisLike = null;
    private ImageView taImg = null;
    private TextView taTxt = null;

    /**
     * Starts false, so the first tap on showContent1 reveals shopContent1.
     */
    private boolean contentIsShown1 = false;

    /**
     * Static, so every ShopPage instance shares it and the most recent initUI call overwrites it.
     * onTripadvisorClick opens whatever value it holds.
     */
    static private String taUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG, "ST_onCreate");

        // Returning here skips setContentView, so no views, drawer or map are set up in this
        // instance.
        if (!Const.checkIfSplashActivityIsDone(this)) {
            return;
        }

        setContentView(R.layout.shop_page);

        // If any step of the drawer setup throws, the app's launch intent is started with
        // FLAG_ACTIVITY_CLEAR_TOP. Execution still continues to initUI and initMap afterwards.
        try {
            // Drawer init
            //noinspection ConstantConditions
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

            // framer menu bubbles button
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // Registering the toggle as listener keeps its indicator in step with the drawer, and
            // syncState aligns it with the drawer's current state.
            mDrawer.setDrawerListener(toggle);
            toggle.syncState();

            ListView lm = (ListView) findViewById(R.id.nav_view_menu_items);
            // Each drawer row is built by MyAdapter from the shared Const.menuBubbles list.
            lm.setAdapter(new MyAdapter(this, Const.menuBubbles));

            // nav_drawer_header_account
            findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myStartActivity(Const.loginUserClass);
                }
            });

            // nav_drawer_version_number_tv
            ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));

        } catch (Exception e) {
            startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

        // The order matters: initUI sets shop and isOpen, which initMap's marker callback reads.
        initUI();
        initMap();
    }

    /**
     * Hands the drawer to BaseActivity. It is null if onCreate returned before the drawer was
     * found.
     */
    @Override
    protected DrawerLayout getDrawerLayout() { return mDrawer; }

    private void initUI() {

        // App Bar click menu bubbles button
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens only when the drawer is closed, so repeated taps do nothing extra.
                if (!mDrawer.isDrawerOpen(GravityCompat.START)) {
                    mDrawer.openDrawer(GravityCompat.START);
                }
            }
        });

        // App Bar click notif button
        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity(NotifsActivity.class);
            }
        });

        // App Bar logo
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
        // This logo view is the one that animateAppBarLogo rotates.
        ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

        // shopImage
        shopImage  = (ImageView) findViewById(R.id.shop_image);

        // shopName
        shopName   = (AutoResizeTextView) findViewById(R.id.shop_name);

        // timeWalkRL + timeWalk
        timeWalkRL = (RelativeLayout) findViewById(R.id.picto_marche_rl);
        timeWalk   = (TextView) findViewById(R.id.picto_marche_txt);

        // showContent1
        showContent1 = (ImageView) findViewById(R.id.shop_show_content_1);

        // shopStatus (ouvert/ferme)
        shopStatus      = (TextView) findViewById(R.id.shop_status);

        // shopContent1 + shopAddress + shopOpeningHours + shopDescription + buttonGoThereRL
        shopContent1     = (RelativeLayout) findViewById(R.id.shop_content_1);
        shopAddress      = (TextView) findViewById(R.id.shop_address);
        shopOpeningHours = (TextView) findViewById(R.id.shop_opening_hours);
        shopDescription  = (TextView) findViewById(R.id.shop_description);
        buttonGoThereRL  = (RelativeLayout) findViewById(R.id.button_go_there_rl);
        buttonGoThereTXT = (TextView) findViewById(R.id.button_go_there_txt);

        // shopAvisLike + taImg + taTxt
        shopAvisLike = (TextView) findViewById(R.id.shop_avis_like);
        taImg        = (ImageView) findViewById(R.id.tripadvisor_img);
        taTxt        = (TextView) findViewById(R.id.tripadvisor_txt);

        // ---------- about the shop ----------
        shop = ConstRecharge.shops.get(getIntent().getStringExtra("shop_identifier"));

        ML.e(shop.photoURL);
        // shop.image caches the bitmap on the shared shop object. The first visit loads it
        // asynchronously and stores it, and later visits show it at once. Both branches switch to
        // full-width, wrap-height layout with CENTER_CROP.
        if (shop.image == null) {
            ImageLoader.getInstance().loadImage(shop.photoURL, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    shop.image = loadedImage;
                    // Image
                    shopImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    shopImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    shopImage.setImageBitmap(shop.image);
                }
            });
        } else {
            // Image
            shopImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            shopImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            shopImage.setImageBitmap(shop.image);
        }

        // OpeningHours
        openingHours = ConstRecharge.openingHoursStrToList(shop.openingHours);

        // isOpen
        isOpen = ConstRecharge.isShopOpen(openingHours);

        // Name
        shopName.setText(shop.name);

        // Get Walk time by google API
        Double[] myLatLngZoom = ConstRecharge.myGetLatLngZoom(this);
        // Requests a route from the device position (elements 0 and 1 of myGetLatLngZoom) to the
        // shop. Each end is joined as "lat,lng", so an origin of 48.85 and 2.35 is sent as
        // "48.85,2.35".
        RestAdapterFactory.googleRestAdapter().create(GoogleDirectionRest.class)
                .directions(myLatLngZoom[0] + "," + myLatLngZoom[1], shop.lat + "," + shop.lng, new Callback<DirectionsResult>() {
                    @Override
                    public void success(DirectionsResult directionsResult, Response response) {
                        // Guards each step down to the first route's first leg's duration text. If
                        // any step is missing, neither the walk time nor the go-there button is
                        // shown.
                        if (directionsResult != null
                                && directionsResult.routes != null && !directionsResult.routes.isEmpty()
                                && directionsResult.routes.get(0).legs != null && !directionsResult.routes.get(0).legs.isEmpty()
                                && directionsResult.routes.get(0).legs.get(0) != null
                                && directionsResult.routes.get(0).legs.get(0).duration != null
                                && directionsResult.routes.get(0).legs.get(0).duration.text != null
                                ) {
                            // Despite the name, this holds the leg's duration text, not a
                            // distance.
                            String distance = directionsResult.routes.get(0).legs.get(0).duration.text;
                            // Walk time
                            if (distance != null && !distance.isEmpty()) {
                                timeWalkRL.setVisibility(View.VISIBLE);
                                timeWalk.setText(distance);
                            }
                            // display RL (Button Go There)
                            buttonGoThereRL.setVisibility(View.VISIBLE);
                            buttonGoThereTXT.setText(getResources().getString(R.string.button_go_there_txt, distance));
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // A failure is only printed, so the walk-time row and go-there button keep
                        // whatever visibility the layout gives them.
                        retrofitError.printStackTrace();
                    }
                });

        // expandable
        showContent1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag, swapping the icon between minus and plus and the
                // content between VISIBLE and GONE.
                contentIsShown1 = !contentIsShown1;
                if (contentIsShown1) {
                    showContent1.setImageResource(R.drawable.shop_show_content_minus);
                    shopContent1.setVisibility(View.VISIBLE);
                } else {
                    showContent1.setImageResource(R.drawable.shop_show_content_plus);
                    shopContent1.setVisibility(View.GONE);
                }
            }
        });

        // shopStatus (ouvert/ferme)
        if (isOpen) {
            // The status string resources are shown in lower case.
            shopStatus.setText(getResources().getString(R.string.is_opened).toLowerCase());
            shopStatus.setTextColor(getResources().getColor(R.color.colorGreenShopOpen));
        } else {
            shopStatus.setText(getResources().getString(R.string.is_closed).toLowerCase());
            shopStatus.setTextColor(getResources().getColor(R.color.colorRedShopClosed));
        }

        // Address
        shopAddress.setText(shop.address);

        // shopOpeningHours
        shopOpeningHours.setText(ConstRecharge.getShopOpeningHours(getResources(), openingHours));

        // Description
        shopDescription.setText(shop.description);

        // map onClick => MapGoThere Activity
        findViewById(R.id.map_view_on_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same identifier on, so MapGoThere can look up the same shop.
                startActivity(new Intent(ShopPage.this, MapGoThere.class).putExtra("shop_identifier", shop.identifier));
            }
        });

        // shopAvisLike
        shopAvisLike.setText(getResources().getString(R.string.shop_avis_like, shop.name));
        // Rating picture
        ImageLoader.getInstance().displayImage(shop.taRatingUrl, taImg);
        // Formats shop.taRecommendation into the reviews string. The rating image loads
        // asynchronously into taImg.
        taTxt.setText(getResources().getString(R.string.tripadvisor_reviews, shop.taRecommendation));

        // Saved in the static field for onTripadvisorClick.
        taUri = shop.taUrl;

        // Facebook
        LikeView likeView = (LikeView) findViewById(R.id.facebook);
        // findViewById returns null when the layout lacks the view, so both Facebook views are
        // optional.
        if (likeView != null) {
            likeView.setObjectIdAndType(shop.fbId, LikeView.ObjectType.PAGE);
        }
        TextView fbTxt = (TextView) findViewById(R.id.facebook_txt);
        if (fbTxt != null) {
            // The like count is shown as the raw value followed by " likes".
            fbTxt.setText(shop.fbLikes + " likes");
        }
    }

    /**
     * Its public (View) signature fits a layout android:onClick handler. It opens taUri with
     * ACTION_VIEW.
     */
    public void onTripadvisorClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(taUri)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this activity's own request code is handled. A grant calls initMap again, which now
        // passes the permission check. A denial leaves the map without a marker and does not ask
        // again.
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initMap();
            }
        }
    }

    private void initMap() {

        // Without the permission this only sends the request. The map is set up later from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // The callback runs once the map is ready, which may be after initUI has finished.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;

                    // Hide Map Tollbar
                    mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

                    // disable onclick
                    mapFragment.getView().setClickable(false);

                    // create_marker_layout
                    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent. The picto is loaded into its ImageView, then the
                    // whole layout is rendered to the marker bitmap.
                    final View custommarkerlayout = inflater.inflate(R.layout.custom_marker_layout, null);
                    final ImageView circularImageView = (ImageView) custommarkerlayout.findViewById(R.id.image_view);

                    String pictoURL;
                    // The marker picto follows isOpen: the open picto for an open shop, the closed
                    // one otherwise.
                    if (isOpen)
                        pictoURL = shop.shopType.pictoOpenURL;
                    else
                        pictoURL = shop.shopType.pictoCloseURL;

                    // Add the marker once the picto is loaded
                    ImageLoader.getInstance().displayImage(pictoURL, circularImageView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String which, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String which, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String which, View view, Bitmap loadedImage) {
                            // Set a marker
                            LatLng latLng = new LatLng(Double.parseDouble(shop.lat), Double.parseDouble(shop.lng));
                            mGoogleMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(MapShops.createBitmapFromView(ShopPage.this, custommarkerlayout)))
                            );
                            // Move the camera instantly to the shop with the default zoom
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Const.DEFAULT_ZOOM.intValue()));
                        }

                        @Override
                        public void onLoadingCancelled(String which, View view) {

                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Paired with stopAnimations in onPause, so the logo spins only while the activity is in
        // the foreground.
        super.onResume();

        ML.e(TAG, "ST_onResume");

        // animated logo
        startAnimations();
    }

    @Override
    protected void onPause() {
        // Stopping before super.onPause ends the handler loop before the activity leaves the
        // foreground.
        stopAnimations();
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        ML.e(TAG, "ST_onBackPressed");

        // Back first closes an open drawer. Only with the drawer closed does it stop the animation
        // and leave.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            stopAnimations();
            super.onBackPressed();
        }
    }

    /**
     * Builds the drawer menu rows. getView inflates a new row on every call without reusing
     * convertView.
     */
    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        private final List<MenuBubble> menus;
        private final Context ctx;

        public MyAdapter(Context ctx, List<MenuBubble> menus) {
            super(ctx, R.layout.nav_view_menu_items_adapter, menus);
            this.ctx    = ctx;
            this.menus  = menus;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);

            ImageView imageView = ((ImageView) view.findViewById(R.id.image));
            imageView.setImageResource(menu.imageID);

            TextView textView = ((TextView) view.findViewById(R.id.text));
            textView.setText(menu.text);

            // click listener
            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ctx is this activity, so picking the entry for the current page only closes
                    // the drawer and does not start a new activity.
                    if (menu.activity != ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }
                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return view;
        }
    }

    /**
     * Every navigation from this page goes through here: the drawer is closed, the logo animation
     * is stopped, then the activity starts.
     */
    private void myStartActivity(Class activityClass) {
        myStartActivity(new Intent(this, activityClass));
    }
    private void myStartActivity(Intent intent) {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        }
        stopAnimations();
        startActivity(intent);
    }

    private void startAnimations() {
        // Clearing the flag lets the delayed first spin and its reposts run.
        stopAnimations = false;
        // Start the logo animation after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }
    private void animateAppBarLogo() {
        // The first call creates a full 0-to-360 rotation, a handler, and a runnable that calls
        // this method again.
        if (animAppBarLogo == null) {
            animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation", 0f, 360f);
            animAppBarLogo.setDuration(Const.ANIMATION_LOGO_DURATION);
            animAppBarLogoHandler = new Handler();
            animAppBarLogoRunnable = new Runnable() { public void run() { animateAppBarLogo(); } };
        }
        if (!stopAnimations) {
            animAppBarLogo.start();
            // The next spin is posted ANIMATION_LOGO_GAP after this one starts. If the gap is
            // longer than ANIMATION_LOGO_DURATION, the logo rests for the difference between them.
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }
    private void stopAnimations() {
        // The flag is set first so that callbacks not removed below, such as the initial delayed
        // post, also stop.
        stopAnimations = true;
        // The animator is null only before the first animateAppBarLogo call, and then there is
        // nothing to cancel or remove.
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }

    @Override
    protected void onStop() {
        // Only logs the lifecycle step after the superclass call.
        super.onStop();

        ML.e(TAG, "ST_onStop");
    }

    @Override
    protected void onDestroy() {
        // Only logs. The static taUri is not cleared when the activity is destroyed.
        super.onDestroy();

        ML.e(TAG, "ST_onDestroy");
    }
}
