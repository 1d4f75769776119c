/*
 * Runs the taxi service screen: a navigation drawer listing Const.menuBubbles with an account
 * header and a version line, app bar buttons for the drawer and notifications, and a logo that
 * turns repeatedly. The rotation cycle starts from onResume through startAnimations, which waits
 * Const.WAIT_BEFORE_ANIMATIONS and then calls animateAppBarLogo. Each turn posts the next one
 * until the stopAnimations flag is set. onPause, onBackPressed and every activity launch through
 * myStartActivity set that flag, so no turn is posted while another screen covers this one.
 * mDrawer is shared by the menu rows, the app bar and the back handling.
 */
package com.cyrara.service.taxi;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TaxiService extends BaseActivity {

	private final String TAG = getClass().getSimpleName();
	private DrawerLayout mDrawer = null;

	private boolean firstTimeScroll = true;
	private boolean stopAnimations = false;

	// appBar
	private ImageView appBarLogo = null;
	private ObjectAnimator animAppBarLogo = null;
	private Handler animAppBarLogoHandler = null;
	private Runnable animAppBarLogoRunnable = null;

	private View intMinView = null;
	private RelativeLayout intMinRL = null;
	private TextView intMinTV = null;
	private TextView intMaxTV = null;

	private final int DEFAULT_GLOWING = 0;
	private final int DEFAULT_INT_MIN = 30;
	private final int DEFAULT_INT_MAX = 100;
	private int glowing = DEFAULT_GLOWING;
	private int intMin = DEFAULT_INT_MIN;
	private int intMax = DEFAULT_INT_MAX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ML.e(TAG, "ST_onCreate");

		// When the check fails, onCreate returns before any layout is set, leaving mDrawer,
		// appBarLogo and every listener unset.
		if (!Const.checkIfSplashActivityIsDone(this))
			return;

		setContentView(R.layout.service_taxi);

		// Whether the drawer setup succeeds or throws, initUI still runs after the catch.
		try {
			mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

			ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open,
					R.string.navigation_drawer_close);
			mDrawer.setDrawerListener(mDrawerToggle);
			// syncState makes the toggle indicator match the drawer's current open or closed
			// state.
			mDrawerToggle.syncState();

			// menu_drawer
			ListView mDrawerListMenu = (ListView) findViewById(R.id.nav_view_menu_items);
			// Each row click goes through myStartActivity, so it also closes the drawer and stops
			// the logo.
			mDrawerListMenu.setAdapter(new MyAdapter(this, Const.menuBubbles));

			// menu_drawer_header
			findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myStartActivity(Const.loginUserClass);
				}
			});

			// menu_drawer_version_number
			((TextView) (findViewById(R.id.nav_drawer_version_number_tv))).setText(getString(R.string.nav_drawer_version_number,
					Const.versionName));

		} catch (Exception e) {
			// restart the app from its launch activity
			startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName())
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}

		initUI();
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		return mDrawer;
	}

	private void initUI() {

		findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mDrawer.isDrawerOpen(GravityCompat.START)) {
					mDrawer.openDrawer(GravityCompat.START);
				}
			}
		});

		findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myStartActivity(NotifsActivity.class);
			}
		});

		// appBarLogo
		appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
		ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

	}

	@Override
	protected void onResume() {
		super.onResume();
		ML.e(TAG, "onResume");

		firstTimeScroll = true;
		startAnimations();

	}

	@Override
	protected void onPause() {
		stopAnimations();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		ML.e(TAG, "onBackPressed");
		// A back press while the drawer is open only closes it; the next one leaves the screen.
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		} else {
			stopAnimations();
			super.onBackPressed();
		}
	}

	/**
	 * Wraps the class in an explicit Intent for the overload below.
	 */
	private void myStartActivity(Class cls) {
		myStartActivity(new Intent(this, cls));
	}

	/**
	 * Closing the drawer and stopping the rotation first means nothing is still posted or running
	 * when this screen is covered.
	 */
	private void myStartActivity(final Intent intent) {
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		}
		stopAnimations();
		startActivity(intent);
	}

	private void startAnimations() {

		// Clearing the flag lets animateAppBarLogo start a turn and post the next one.
		stopAnimations = false;

		// This first delayed call is not kept, so stopAnimations cannot remove it;
		// animateAppBarLogo reads the flag when it runs instead.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				animateAppBarLogo();
			}
		}, Const.WAIT_BEFORE_ANIMATIONS);

	}

	private void animateAppBarLogo() {
		// The animator, handler and runnable are built once and reused; stopAnimations relies on a
		// null animator meaning nothing has been posted yet.
		if (animAppBarLogo == null) {
			// One turn goes from 0 to 360 degrees, so the logo ends each turn where it started.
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
			// The next turn is timed from this start, so with a gap shorter than the duration the
			// running turn is restarted.
			animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
		}
	}

	private void stopAnimations() {

		stopAnimations = true;

		// If the logo never animated, the handler and runnable are still null and are not touched.
		if (animAppBarLogo != null) {
			animAppBarLogo.cancel();
			animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
		}

	}

	public void onPastilleClick(View view) {

	}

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
			// Every call inflates a new row; convertView is not used.
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);
			final MenuBubble menu = menus.get(position);

			ImageView iv = (ImageView) rowView.findViewById(R.id.image);
			iv.setImageResource(menu.imageID);

			TextView tv = (TextView) rowView.findViewById(R.id.text);
			tv.setText(menu.text);

			rowView.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ctx is this TaxiService, so picking an entry whose activity is TaxiService
					// only closes the drawer.
					if (menu.activity != ctx.getClass()) {
						myStartActivity(menu.activity);
					}
					mDrawer.closeDrawer(GravityCompat.START); // CLOSE Drawer
				}
			});

			return rowView;
		}

	}
}
