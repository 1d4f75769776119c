/*
 * Activity that lists the bubbles held in ConstConfig.bubbles, with a navigation drawer menu and
 * an app bar logo that spins repeatedly. Tapping a bubble stores its address in
 * ConstConfig.bubble, selects it through Const.bubbles, then opens DefaultPeriodScreen for owners
 * or PinScreen for others. The logo loop runs on a Handler and is started from onResume. It is
 * stopped through the shared stopAnimations flag in onPause, on back and before every navigation
 * made through myStartActivity. onResume also finishes the screen once when
 * ConstConfig.finishListBubblesActivity is set.
 */
package com.cyrara.service.config;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.utils.BubbleConfig;
import com.cyrara.service.config.utils.ConstConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BubbleSelectionScreen extends BaseActivity {

	/**
	 * Tag passed to every ML log call in this activity.
	 */
	private final String TAG = this.getClass().getSimpleName();

	private DrawerLayout mDrawer = null;

	/** action bar animation */
	private boolean stopAnimations = false;
	private ImageView appBarLogo = null;
	/**
	 * Created lazily on the first animateAppBarLogo call, together with the handler and runnable
	 * below, and reused after that.
	 */
	private ObjectAnimator animAppBarLogo = null;
	private Handler animAppBarLogoHandler = null;
	private Runnable animAppBarLogoRunnable = null;

	/**
	 * Built in initUI over a snapshot list and redrawn on each onResume.
	 */
	private ListBubblesAdapter listAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) { // CREATE
		super.onCreate(savedInstanceState);
		ML.e(TAG, "ST_onCreate");

		// Returning here skips setContentView and initUI, so no views or adapter are set up in
		// this case.
		if (! Const.checkIfSplashActivityIsDone(this)) // only load data once the splash screen is done
			return;

		setContentView(R.layout.activity_bubble_selection_screen);

		// Any exception while wiring the drawer relaunches the app's launch intent, but execution
		// still continues into initUI.
		try {
			mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			// toggle
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			// The toggle follows drawer open/close events, and syncState matches its indicator to
			// the drawer's current state.
			mDrawer.setDrawerListener(toggle);
			toggle.syncState();

			// menu
			ListView lv = (ListView) findViewById(R.id.nav_view_menu_items);
			lv.setAdapter(new MyAdapter(this, Const.menuBubbles));

			// header drawer
			findViewById(R.id.nav_drawer_header_account).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					myStartActivity(Const.loginUserClass);
				}
			});

			// version number
			TextView version_number = (TextView) findViewById(R.id.nav_drawer_version_number_tv);
			// The version label is formatted from a string resource with Const.versionName.
			version_number.setText(getString(R.string.nav_drawer_version_number, Const.versionName));
		} catch (Exception e) {
			// restart the app
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage( getBaseContext().getPackageName() );
			// CLEAR_TOP drops the activities above an existing instance of the launch activity in
			// the task.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}

		initUI();
	}

	@Override
	protected DrawerLayout getDrawerLayout() { return mDrawer; }

	private void initUI() { // INITUI
		findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (! mDrawer.isDrawerOpen(GravityCompat.START))
					mDrawer.openDrawer(GravityCompat.START);
			}
		});
		findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myStartActivity(NotifsActivity.class);
			}
		});
		appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
		// Universal Image Loader fetches the current service's thumbnail into the logo
		// asynchronously.
		ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

		List<BubbleConfig> bubbles = new ArrayList<>();
		// The map values are copied into a new list in the map's iteration order. Bubbles added to
		// the map later are not shown, because notifyDataSetChanged only redraws this copy.
		for (Map.Entry<String, BubbleConfig> entry : ConstConfig.bubbles.entrySet()) {
			bubbles.add(entry.getValue());
		}

		listAdapter = new ListBubblesAdapter(this, bubbles);

		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ML.e(TAG, "onResume");
		// Redraws the rows so the ownership text reflects the current BubbleConfig fields.
		listAdapter.notifyDataSetChanged();

		// The flag is one-shot: it is cleared before finishing so a later instance is not closed
		// too.
		if (ConstConfig.finishListBubblesActivity) {
			ConstConfig.finishListBubblesActivity = false;
			finish();
		} else {
			startAnimations(); // set animations
		}
	}

	@Override
	protected void onPause() {
		// Stops the logo loop before pausing so the handler does not keep restarting the rotation
		// in the background.
		stopAnimations();
		super.onPause();
	}

	@Override
	public void onBackPressed() { //ON_BACK_PRESSED
		ML.e(TAG, "onBackPressed");
		// Back first closes an open drawer and only leaves the screen when the drawer is already
		// closed.
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		} else {
			stopAnimations(); // stop animations
			super.onBackPressed();
		}
	}

	//----- INTENTS ------------------------------//--------------------------------------------------

	private void myStartActivity(Class _class) {
		myStartActivity(new Intent(this, _class));
	}

	private void myStartActivity(Intent intent) {
		// Every navigation closes the drawer and stops the logo loop before the new activity
		// starts.
		if (mDrawer.isDrawerOpen(GravityCompat.START)) // close the menu if it's open
			mDrawer.closeDrawer(GravityCompat.START);
		stopAnimations(); // stop animations
		startActivity(intent);
	}

	//----- ANIMATIONS ------------------------------//--------------------------------------------------

	private void startAnimations() {
		// Clears the flag so animateAppBarLogo may loop again.
		stopAnimations = false;

		// action bar logo
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				animateAppBarLogo();
			}
		}, Const.WAIT_BEFORE_ANIMATIONS);
	}

	private void animateAppBarLogo() { // ANIMATE
		if (animAppBarLogo == null) {
			// One run is a full 0 to 360 degree turn lasting Const.ANIMATION_LOGO_DURATION ms.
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
		// Each pass starts a turn and reposts itself Const.ANIMATION_LOGO_GAP ms later, so turns
		// begin a fixed gap apart, counted from each start.
		if (! stopAnimations) {
			animAppBarLogo.start();
			animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
		}
	}

	private void stopAnimations() { // STOP ANIMATIONS
		stopAnimations = true;
		// A null animator means the loop never ran, so the handler and runnable are null as well.
		if (animAppBarLogo != null) { // stop the animation of handler
			animAppBarLogo.cancel();
			animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
		}
	}

//----- ADAPTERS ------------------------------//--------------------------------------------------

	/** Adapter for the list of bubbles */
	private class ListBubblesAdapter extends ArrayAdapter<BubbleConfig> {
		private final Context ctx;
		private final List<BubbleConfig> bubbles;

		public ListBubblesAdapter(Context context, List<BubbleConfig> bubbles) {
			// The layout id given to super is not used for rendering, since getView inflates its
			// own row.
			super(context, R.layout.activity_bubble_selection_screen_adapter, bubbles);
			this.ctx = context;
			this.bubbles = bubbles;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored.
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.activity_bubble_selection_screen_adapter, parent, false);

			TextView nameTXT = (TextView) view.findViewById(R.id.name_txt);
			final BubbleConfig bubble = bubbles.get(position);
			// Example: the address "AA:BB:CC:DD:EE:FF" keeps "EE:FF", then becomes "EEFF", giving
			// "Bubble EEFF". An address shorter than 5 characters makes substring throw.
			String name = bubble.address;
			name = "Bubble " + name.substring(name.length() - 5) // substring last 5 characters
					.replace(":", ""); // replace : by ""
			nameTXT.setText(name);
			TextView ownerTXT = (TextView) view.findViewById(R.id.owner_txt);
			// The same format string gets the yes or the no text depending on isOwner.
			if (bubble.isOwner) {
				ownerTXT.setText(getString(R.string.list_bubbles_ownership,
						getString(R.string.list_bubbles_ownership_yes)));
			} else {
				ownerTXT.setText(getString(R.string.list_bubbles_ownership,
						getString(R.string.list_bubbles_ownership_no)));
			}

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selected address is stored globally before the next screen opens, so
					// that screen can read it.
					ConstConfig.bubble = bubble.address;

					// choose the bubble in the sdk
					Const.bubbles.chooseBubble(ConstConfig.bubble);
					// Owners go straight to DefaultPeriodScreen, and everyone else must pass
					// PinScreen.
					if (bubble.isOwner)
						myStartActivity(DefaultPeriodScreen.class);
					else
						myStartActivity(PinScreen.class);
				}
			});

			return view;
		}

	}

	/** Adapter for the vertical menu */
	private class MyAdapter extends ArrayAdapter<MenuBubble> {
		private final Context ctx;
		private final List<MenuBubble> menus;
		public MyAdapter(Context context, List<MenuBubble> menus) {
			super(context, R.layout.nav_view_menu_items_adapter, menus);
			this.ctx = context;
			this.menus = menus;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

			final MenuBubble menu = menus.get(position);

			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			imageView.setImageResource(menu.imageID);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(menu.text);

			View layout = view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout);
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Compares the entry's target class with this activity's class, so picking the
					// current screen only closes the drawer.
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
