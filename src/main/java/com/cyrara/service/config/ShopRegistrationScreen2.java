/*
 * Second shop registration screen. It centres a map on the shop address held in the static
 * ConstConfig fields, which is turned into coordinates by the Geocoder. Below the map, a paged
 * grid of shop-type pictograms lets the user pick a type, which is stored in ConstConfig.shopType.
 * onCreate builds the navigation drawer and then runs initUI, initMap and initPictos. The Next
 * button copies the map's centre back into ConstConfig and opens ShopRegistrationScreen3. A logo
 * rotation and a dot frame animation loop through delayed Handler posts: they start in onResume
 * and end when any exit path sets the shared stopAnimations flag.
 */
package com.cyrara.service.config;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.api.ShopTypeAPI;
import com.cyrara.service.config.utils.ConstConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;
import java.util.List;

/**
 * getDrawerLayout hands BaseActivity the drawer found in onCreate; it stays null if the splash
 * check fails.
 */
public class ShopRegistrationScreen2 extends BaseActivity {
	private final String TAG = getClass().getSimpleName();
	private DrawerLayout mDrawer = null;
	@Override
	protected DrawerLayout getDrawerLayout() {
		return mDrawer;
	}

	/**
	 * Six per row times two rows gives 12 pictograms per page, one for each of the 12 image ids in
	 * instantiateItem.
	 */
	private static final int NUMBER_PICTOS_PER_ROW = 6;
	private static final int NUMBER_ROWS_PER_PAGE = 2;
	private ImageView mapPicto = null;
	private GoogleMap mGoogleMap = null;

	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult, so the answer is
	 * routed back to initMap.
	 */
	private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 42;

	/**
	 * Read by both animation loops before they repost; once true, a pending callback runs without
	 * scheduling another.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ML.e(TAG, "ST_onCreate");
		// When the splash check fails, no layout is set and the drawer, map and pictogram setup
		// are all skipped.
		if (Const.checkIfSplashActivityIsDone(this)) {
			setContentView(R.layout.activity_shop_registration_screen_2);

			try {
				mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
				mDrawer.setDrawerListener(toggle);
				toggle.syncState();

				((ListView) findViewById(R.id.nav_view_menu_items)).setAdapter(new MyAdapter(this, Const.menuBubbles));
				findViewById(R.id.nav_drawer_header_account).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myStartActivity(Const.loginUserClass);
					}
				});

				((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
			} catch (Exception e) {
				// Any failure while wiring the drawer relaunches the app's launch activity with
				// CLEAR_TOP; execution still continues to initUI below.
				startActivity(getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName())
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}

			// initUI must run before the animations start because it assigns appBarLogo, and
			// initPictos assigns mapPicto, which onResume and the pictogram clicks draw into.
			initUI();
			initMap();
			initPictos();
		}
	}

	private void initUI() {
		findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mDrawer.isDrawerOpen(GravityCompat.START)) {
					mDrawer.openDrawer(GravityCompat.START);
				}
			}
		});

		findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myStartActivity(NotifsActivity.class);
			}
		});

		appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
		ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// On a grant, initMap runs again and now takes the geocoding branch; on a
					// denial or an empty (cancelled) result, the map is left unpositioned.
					initMap();
				}
				return;
			}
		}
	}

	private void initMap() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// The request is asynchronous, so this call returns at once and the map is set up
			// later from onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
		} else {
			LatLng latLng = null;
			try {
				// The parts are joined with single spaces and the region is left out when null.
				// For example "1 Main St" plus two empty parts, "75001" and "France" gives "1 Main
				// St   75001 France".
				String addressStr = ConstConfig.address1 + " " + ConstConfig.address2 + " " + ConstConfig.addressComplement + " " + ConstConfig.zipCode + (ConstConfig.region != null?" " + ConstConfig.region.name:"") + " " + ConstConfig.country.name;
				// Asks for at most one match, so only the first result is ever used.
				List<Address> address = new Geocoder(this).getFromLocationName(addressStr, 1);
				Address location = (address != null && !address.isEmpty() ? address.get(0) : null);

				ML.e(TAG, "addressStr : " + addressStr);
				ML.e(TAG, "return size : " + (address != null && !address.isEmpty() ? address.size() + "" : "null"));

				latLng = (location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null);
				// Coordinates are overwritten only on a match; otherwise those already stored in
				// ConstConfig, from an earlier visit, are kept.
				if (latLng != null) {
					ConstConfig.latitude = latLng.latitude;
					ConstConfig.longitude = latLng.longitude;
				}
			} catch (IOException e) {
				// c'est un network exception
			}
			ML.e(TAG, "latLng from address | lat : " + ConstConfig.latitude + " | lng : " + ConstConfig.longitude);

			// The map is set up only when both coordinates are known; otherwise the fragment keeps
			// its default view.
			if (ConstConfig.latitude != null && ConstConfig.longitude != null) {
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						mGoogleMap = googleMap;
						mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

						LatLng latLng = new LatLng(ConstConfig.latitude, ConstConfig.longitude);
						// moveCamera jumps straight to the position without animating, using the
						// shared default zoom.
						mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Const.DEFAULT_ZOOM));
					}
				});
			}
		}
	}

	private void initPictos() {
		ML.e(TAG, "initPictos");
		mapPicto = (ImageView) findViewById(R.id.map_picto);

		ViewPager viewPager = (ViewPager) findViewById(R.id.pictos_pager);
		viewPager.setAdapter(new CustomPagerAdapter(this));
		PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);
	}

	/**
	 * Does nothing until a shop type is picked. The map's current camera centre replaces the
	 * geocoded coordinates, so any panning by the user is kept. If the map is not ready yet, the
	 * geocoded coordinates are kept.
	 */
	public void onNextButtonClick(View view) {
		// The value for shopType is set by a pictogram click in CustomPagerAdapter.
		if (ConstConfig.shopType != null) {
			CameraPosition cameraPosition = (mGoogleMap != null ? mGoogleMap.getCameraPosition() : null);
			LatLng target = (cameraPosition != null ? cameraPosition.target : null);
			ConstConfig.latitude = (target != null ? ((Double) target.latitude) : ConstConfig.latitude);
			ConstConfig.longitude = (target != null ? ((Double) target.longitude) : ConstConfig.longitude);
			myStartActivity(ShopRegistrationScreen3.class);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ML.e(TAG, "onResume");
		// Shows the type chosen earlier, for example when returning back from the next screen.
		if (ConstConfig.shopType != null) {
			ImageLoader.getInstance().displayImage(ConstConfig.shopType.picto, mapPicto);
		}

		/// Start animations
		startAnimations();
	}

	@Override
	protected void onPause() {
		// Stopping before super.onPause ensures that no logo or dot callback reposts while the
		// screen is hidden.
		stopAnimations();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		ML.e(TAG, "onBackPressed");
		/// stop animations before finishing quitting the activity
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		} else {
			stopAnimations();
			super.onBackPressed();
		}
	}

	private void myStartActivity(Class activityClass) {
		myStartActivity(new Intent(this, activityClass));
	}

	private void myStartActivity(Intent intent) {
		myStartActivity(intent, null);
	}

	/**
	 * Every launch path from this screen closes the drawer and stops the animation loops before
	 * starting the next activity.
	 */
	private void myStartActivity(Intent intent, ActivityOptionsCompat options) {
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		}

		stopAnimations();

		startActivity(intent);
	}

	/**
	 * Each page shows up to 12 types taken in order from ConstConfig.chargeInfos.shopTypes.
	 */
	public class CustomPagerAdapter extends PagerAdapter {

		private Context ctx;

		public CustomPagerAdapter(Context context) {
			ctx = context;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.view_pager_shops_pictos_adapter, collection, false);

			int sizeOfPage = NUMBER_PICTOS_PER_ROW * NUMBER_ROWS_PER_PAGE;

			// Page 1, for example, covers list indexes 12 to 23, since endOfPage is exclusive.
			int startOfPage = position * sizeOfPage;
			int endOfPage = startOfPage + sizeOfPage;

			int[] imgsResID = {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6, R.id.img_7, R.id.img_8, R.id.img_9, R.id.img_10, R.id.img_11, R.id.img_12};
			int imgIndex = 0;
			// Stops at the end of the list, so the last page can be partial. With 15 types, page 1
			// fills only img_1 to img_3, and the rest keep their layout defaults.
			for (int shopIndex = startOfPage; (shopIndex < endOfPage) && (shopIndex < ConstConfig.chargeInfos.shopTypes.size()); shopIndex++) {
				final ShopTypeAPI shopType = ConstConfig.chargeInfos.shopTypes.get(shopIndex);
				ImageView img = (ImageView) layout.findViewById(imgsResID[imgIndex++]);
				ImageLoader.getInstance().displayImage(shopType.picto, img);
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The choice is kept globally, so onNextButtonClick and onResume can read
						// it after the page is destroyed.
						ConstConfig.shopType = shopType;
						ImageLoader.getInstance().displayImage(shopType.picto, mapPicto);
					}
				});
			}

			// The page must be added to the container here; destroyItem removes it again when the
			// pager drops the page.
			collection.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public int getCount() {
			int numberItems = NUMBER_PICTOS_PER_ROW * NUMBER_ROWS_PER_PAGE;
			// For example, 15 types give ceil(15 / 12.0) = 2 pages, 24 give 2, and an empty list
			// gives 0.
			return (int) Math.ceil(ConstConfig.chargeInfos.shopTypes.size()/ ((double) numberItems));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// its key object.
			return view == object;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "" + position;
		}

	}

	private void startAnimations() {
		// Clearing the flag first lets both loops run again after an earlier stop; the first cycle
		// begins only after WAIT_BEFORE_ANIMATIONS.
		stopAnimations = false;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				animateAppBarLogo();
				animateDots();
			}
		}, Const.WAIT_BEFORE_ANIMATIONS);
	}

	private void animateAppBarLogo() {
		// The animator, handler and runnable are built once, on the first call, and reused on
		// every later cycle.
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
			// Each cycle restarts the 0 to 360 rotation and schedules itself again after
			// ANIMATION_LOGO_GAP, until the flag is set.
			animAppBarLogo.start();
			animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
		}
	}

	private void animateDots() {
		// The handler, runnable and dots view are each created lazily, on first use, and then
		// kept.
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
		if (animDots == null) {
			animDots = (ImageView) findViewById(R.id.anim_dots);
		}

		if (!stopAnimations) {
			if (frameAnimDots == null && animDots != null) {
				// The cast expects the anim_dots image to hold a frame AnimationDrawable.
				frameAnimDots = (AnimationDrawable) animDots.getDrawable();
			}
			// A running animation is stopped before start so that each cycle replays from the
			// first frame.
			if (frameAnimDots != null && frameAnimDots.isRunning()) {
				frameAnimDots.stop();
			}

			if (frameAnimDots != null) {
				frameAnimDots.start();
			}

			// Reposts itself every 2500 ms for as long as stopAnimations stays false.
			animDotsHandler.postDelayed(animDotsRunnable, 2500);
		}
	}

	private void stopAnimations() {
		// The flag is set first so that a callback already running won't repost; pending posts are
		// then removed from both handlers.
		stopAnimations = true;

		if (animAppBarLogo != null) {
			animAppBarLogo.cancel();
			animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
		}

		if (frameAnimDots != null && frameAnimDots.isRunning()) {
			frameAnimDots.stop();
		}

		if (animDotsHandler != null) {
			animDotsHandler.removeCallbacks(animDotsRunnable);
		}
	}

	/**
	 * Builds the drawer rows from Const.menuBubbles, inflating a fresh row view each time rather
	 * than reusing convertView.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

			final MenuBubble menu = menus.get(position);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			imageView.setImageResource(menu.imageID);

			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(menu.text);

			view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// ctx is this activity, so picking the entry for the current screen just
					// closes the drawer instead of relaunching it.
					if (menu.activity != ctx.getClass()) {
						myStartActivity(menu.activity);
					}
					mDrawer.closeDrawer(GravityCompat.START);
				}
			});
			return view;
		}
	}

}
