/*
 * Activity that shows a service's web page in a WebView and links it to native code through a
 * WebViewJavascriptBridge. onCreate builds the navigation drawer, splash and app bar, then
 * initBridge loads the service URL with device and user parameters and arms a timeout that
 * finishes the screen unless the page calls its "ready" handler in time. The page can call
 * registered handlers for logging, bubble and beacon queries, scans, notification writes, opening
 * URIs and the version. Two observers push beacon and bubble changes to the page as JSON. Resume
 * and pause are forwarded to the page once it is ready, back presses always are, and a logo
 * rotation loop runs from resume to pause.
 */
package com.cyrara.service.hybrid;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.utils.BeaconsListObservable;
import com.cyrara.resource.utils.BubblesListObservable;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.sdk.BubbleBeacon;
import com.cyrara.sdk.BubbleBubble;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridService extends BaseActivity {
	private final String TAG = getClass().getSimpleName();
	/** The observers of this screen, removed when it is destroyed. */
	private final BeaconsListObserver beaconsListObserver = new BeaconsListObserver();
	private final BubblesListObserver bubblesListObserver = new BubblesListObserver();
	private DrawerLayout mDrawer = null;
	/**
	 * Set by stopAnimations() and cleared by startAnimations(); animateAppBarLogo checks it before
	 * each turn so the repeating loop ends.
	 */
	private boolean stopAnimations = false;
	private ImageView appBarLogo = null;
	/**
	 * Built lazily on the first animateAppBarLogo call and reused afterwards; the runnable reposts
	 * animateAppBarLogo after each turn.
	 */
	private ObjectAnimator animAppBarLogo = null;
	private Handler animAppBarLogoHandler = null;
	private Runnable animAppBarLogoRunnable = null;
	/**
	 * Set to this activity in initBridge; openURI starts activities through it.
	 */
	private Context that = null;
	WebViewJavascriptBridge mBridge;
	WebView mWebView;
	/**
	 * Armed in initBridge and cancelled by the "ready" handler; if it fires, the screen shows a
	 * toast and finishes.
	 */
	private Handler handlerTimeout = null;
	private Runnable runnableTimeout = null;
	/**
	 * Static, so one flag serves every instance of this activity; initBridge and the timeout reset
	 * it to false, and only the page's "ready" call sets it to true.
	 */
	private static boolean isReady = false;
	/**
	 * In seconds; multiplied by 1000 for postDelayed, so 10 gives 10000 ms.
	 */
	private static final int INIT_BRIDGE_TIMEOUT = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ML.e(TAG, "ST_onCreate");
		// When this check fails, no layout, drawer or bridge is set up, so mDrawer and mBridge
		// stay null.
		if (Const.checkIfSplashActivityIsDone(this)) {
			setContentView(R.layout.service_hybrid);

			try {
				//Hamburger infos
				mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				// The toggle syncs the drawer state with the app bar icon; syncState must follow
				// setDrawerListener.
				ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
				mDrawer.setDrawerListener(toggle);
				toggle.syncState();
				((ListView)findViewById(R.id.nav_view_menu_items)).setAdapter(new MyAdapter(this, Const.menuBubbles));
				findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myStartActivity(Const.loginUserClass);
					}
				});
				((TextView)findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
				// initUI and initSplash look views up, so they need setContentView to have run;
				// initBridge comes last, so the observers are registered only if nothing before it
				// threw.
				initUI();
				initSplash();

				initBridge();
			} catch (Exception e) {
				// Any exception during setup starts the package's launch intent with
				// FLAG_ACTIVITY_CLEAR_TOP; this activity itself is not finished here.
				startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
	}

	/**
	 * Applies the enter transition on Lollipop and later, then colors the splash layout and loads
	 * the splash pictogram from Const.currentService. Color.parseColor throws
	 * IllegalArgumentException on a malformed color, which the catch in onCreate turns into a
	 * relaunch.
	 */
	private void initSplash() {
		// ANIM FOR LOGO TRANSITION
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.change_image_transform);
			getWindow().setEnterTransition(transition);
		}

		// CHANGE BACKGROUND COLOR
		findViewById(R.id.service_activity_transition_parent_layout).setBackgroundColor(Color.parseColor(Const.currentService.pictoColor));

		// LOAD IMAGE PICTOSPLASH
		ImageLoader.getInstance().displayImage(Const.currentService.pictoSplashURL, (ImageView) findViewById(R.id.service_logo));
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		return mDrawer;
	}

	/**
	 * Wires the menu button to the drawer and the notifications button to NotifsActivity, then
	 * loads the service thumbnail into appBarLogo, the view animateAppBarLogo later rotates.
	 */
	private void initUI() {
		//Btn appBar
		findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the drawer only when it is closed, so repeated taps do nothing.
				if(!mDrawer.isDrawerOpen(Gravity.START)) {
					mDrawer.openDrawer(Gravity.START);
				}
			}
		});
		findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// myStartActivity also finishes this screen, so returning from notifications does
				// not come back here.
				myStartActivity(NotifsActivity.class);
			}
		});
		appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);

		ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ML.e(TAG, "onResume");
		//startar les animations
		startAnimations();

		// Before the page calls "ready", resume is not forwarded; the literal string "null" is
		// sent as data.
		if (mBridge != null && isReady) {
			mBridge.callHandler("onResume", "null", new WebViewJavascriptBridge.WVJBResponseCallback() {
				@Override
				public void callback(String data) {
					ML.e(TAG, "callback onResume : " + data);
				}
			});
		}
	}

	/**
	 * Appends device_id, then user_id, as query parameters, using "?" for the first one unless the
	 * URL already has a query. Example: a base of "/svc" with deviceID "D1" and a signed-in userID
	 * "U2" gives "/svc?device_id=D1&user_id=U2"; a base of "/svc?a=1" gives
	 * "/svc?a=1&device_id=D1&user_id=U2".
	 */
	private String createUrlWithParams() {
		String url = Const.currentService.hybridURL;
		boolean flagInterrogationMark = false;
		if(url.contains("?")) {
			flagInterrogationMark = true;
		}
		if(ML.isValidStr(Const.deviceID)) {
			if(flagInterrogationMark) {
				url += "&device_id=" + Const.deviceID;
			}
			else {
				url += "?device_id=" + Const.deviceID;
				// Records that a query now exists, so user_id is joined with "&".
				flagInterrogationMark = true;
			}
		}
		// user_id is added only for a signed-in user with a valid userID.
		if(UserPreference.isSignedIn() && ML.isValidStr(Const.userID)) {
			if(flagInterrogationMark) {
				url += "&user_id=" + Const.userID;
			}
			else {
				url += "?user_id=" + Const.userID;
			}
		}
		return url;
	}

	/**
	 * Resets isReady and arms the timeout before loading anything, so the page must call "ready"
	 * within INIT_BRIDGE_TIMEOUT seconds. It then loads the URL with extra headers, builds the
	 * bridge with the URL's host, registers the page-callable handlers and, last, subscribes both
	 * observers.
	 */
	private void initBridge() {
		that = this;

		isReady = false;
		handlerTimeout = new Handler();
		runnableTimeout = new Runnable() {
			@Override
			public void run() {
				ML.e(TAG, "Bridge initialization timeout, after " + INIT_BRIDGE_TIMEOUT + " seconds.");
				isReady = false;
				Toast.makeText(HybridService.this, R.string.bridge_init_timeout, Toast.LENGTH_LONG).show();
				finish();
			}
		};
		handlerTimeout.postDelayed(runnableTimeout, INIT_BRIDGE_TIMEOUT*1000);

		mWebView = (WebView) findViewById(R.id.web_view);
		if(mWebView != null) {
			// Fixes text zoom at 100 percent.
			mWebView.getSettings().setTextZoom(100);
		}

		String urlStr = createUrlWithParams();
		Map<String, String> extraHeaders = new HashMap<String, String>();
		if(ML.isValidStr(Const.appLanguage)) {
			extraHeaders.put("X-Application-Language", Const.appLanguage);
		}
		// "" + null would be the text "null", so the null check keeps that out of the header.
		if(Const.screenScale != null && ML.isValidStr("" + Const.screenScale)) {
			extraHeaders.put("X-Device-Scale", "" + Const.screenScale);
		}
		if(mWebView != null) {
			mWebView.loadUrl(urlStr, extraHeaders);
		}

		// A malformed URL only prints the stack trace, and the bridge is then built with a null
		// host.
		URL url = null;
		String host = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url != null) {
			host = url.getHost();
		}

		ML.e(TAG, "url : " + urlStr);

		mBridge = new WebViewJavascriptBridge(this, mWebView, null, host);

		// Logs whatever the page sends and always replies with success.
		mBridge.registerHandler("log", new WebViewJavascriptBridge.WVJBHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
				ML.e(TAG, "log : " + data);
				if (jsCallback != null) {
					jsCallback.callback("{\"success\":true}");
				}
			}
		});

		// The page's signal that it is set up: it cancels the timeout, hides the splash logo,
		// shows the content view and enables resume and pause forwarding.
		mBridge.registerHandler("ready", new WebViewJavascriptBridge.WVJBHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
				ML.e(TAG, "ready !");
				isReady = true;
				handlerTimeout.removeCallbacks(runnableTimeout);
				findViewById(R.id.service_logo).setVisibility(View.GONE);
				findViewById(R.id.service_content).setVisibility(View.VISIBLE);
				if (jsCallback != null) {
					jsCallback.callback("{\"success\":true}");
				}
			}
		});

		mBridge.registerHandler("forceScan", new WebViewJavascriptBridge.WVJBHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
				ML.e(TAG, "forceScan : " + data);
				Const.bubbles.forceScan();
				if (jsCallback != null) {
					jsCallback.callback("{\"success\":true}");
				}
			}
		});

		// Names each bubble after the last five characters of its address with colons removed, so
		// an address ending "AB:CD" becomes "Bubble2-ABCD". Each address must have at least five
		// characters.
		mBridge.registerHandler("getBubbles", new WebViewJavascriptBridge.WVJBHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
				Log.d(TAG, "getBubbles");
				try {
					JSONArray bubblesJSON = new JSONArray();
					String minor;
					for (String address : Const.bubblesList) {
						minor = address.substring(address.length()-5, address.length()).replace(":", "");
						bubblesJSON.put("Bubble2-" + minor);
					}
					if (jsCallback != null) {
						JSONObject result = new JSONObject();
						result.put("success", true);
						result.put("bubbles", bubblesJSON);
						jsCallback.callback(result.toString());
					}
				} catch (JSONException e) {
					JSONObject result = new JSONObject();
					try {
						result.put("success", false);
						result.put("error", e.getMessage());
						if (jsCallback != null) {
							jsCallback.callback(result.toString());
						}
					} catch (JSONException e1) {
						if (jsCallback != null) {
							jsCallback.callback("{\"success\":false,\"error\":\"unknown exception\"}");
						}
					}

				}
			}
		});

		// Drops the first character and the last two of data before passing it on, so data needs
		// at least three characters; for a six-character string, indexes 1 to 3 are kept.
		mBridge.registerHandler("chooseBubble", new WebViewJavascriptBridge.WVJBHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
				ML.e(TAG, "chooseBubble : " + data);
				String bubble = data.substring(1, data.length() - 2);
				Const.bubbles.chooseBubble(bubble);
				if (jsCallback != null) {
					jsCallback.callback("{\"success\":true}");
				}
			}
		});

		//exemple data (bon format) : "{"colorR":"FF","colorG":"00","colorB":"FF","glowing":2,"intMin":100,"intMax":1000,"timestamp":0,"ttl":2}"
		mBridge.registerHandler("writeIfNotification", new WebViewJavascriptBridge.WVJBHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
				ML.e(TAG, "writeIfNotif : " + data);
				// The RGB strings take priority over the integer color. If any of colorR, colorG
				// or colorB is missing, the single color key is tried instead; with neither
				// present, the JSONException thrown below reaches the shared error reply.
				try {
					JSONObject jsonData = new JSONObject(data);
					String colorR = "00";
					String colorG = "00";
					String colorB = "00";
					boolean colorRGB = true;
					try {
						colorR = jsonData.getString("colorR");
						colorG = jsonData.getString("colorG");
						colorB = jsonData.getString("colorB");
					} catch (JSONException e1) {
						// One missing channel is enough to drop RGB, even when the other two are
						// present.
						colorRGB = false;
					}
					int color = 0;
					boolean colorId = true;
					try {
						color = jsonData.getInt("color");
					} catch (JSONException e1) {
						colorId = false;
					}
					// glowing, intMin, intMax, timestamp and ttl are all required; any missing one
					// ends in the error reply before anything is written.
					int glowing = jsonData.getInt("glowing");
					int intMin = jsonData.getInt("intMin");
					int intMax = jsonData.getInt("intMax");
					int timestamp = jsonData.getInt("timestamp");
					int ttl = jsonData.getInt("ttl");
					if (colorRGB) {
						Const.bubbles.writeIfNotif(colorR, colorG, colorB, glowing, intMin, intMax, timestamp, ttl);
					} else if (colorId) {
						Const.bubbles.writeIfNotif(color, glowing, intMin, intMax, timestamp, ttl);
					} else {
						throw new JSONException("color or colorR, colorG, colorB should be defined");
					}
					if (jsCallback != null) {
						jsCallback.callback("{\"success\":true}");
					}
				} catch (JSONException e) {
					JSONObject result = new JSONObject();
					try {
						result.put("success", false);
						result.put("error", e.getMessage());
						if (jsCallback != null) {
							jsCallback.callback(result.toString());
						}
					} catch (JSONException e1) {
						if (jsCallback != null) {
							jsCallback.callback("{\"success\":false,\"error\":\"unknown exception\"}");
						}
					}
				}
			}
		});

		// Replies with the JSON string built by getBeaconsAround, unchanged.
		mBridge.registerHandler("getBeaconsAround", new WebViewJavascriptBridge.WVJBHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
				ML.e(TAG, "getBeaconsAround");
				String jsonData = getBeaconsAround();
				ML.e(TAG, "jsonData : " + jsonData);
				if (jsCallback != null) {
					jsCallback.callback(jsonData);
				}
			}
		});

		// Needs a JSON object with a "uri" string; on a parse failure it replies with the error
		// and returns before any intent is built.
		mBridge.registerHandler("openURI", new WebViewJavascriptBridge.WVJBHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
				ML.e(TAG, "openURI");
				ML.e(TAG, "jsonData : " + data);
				String uri = null;
				try {
					uri = new JSONObject(data).getString("uri");
				} catch (JSONException e) {
					try {
						JSONObject result = new JSONObject();
						result.put("success", false);
						result.put("error", e.getMessage());
						if (jsCallback != null) {
							jsCallback.callback(result.toString());
						}
					} catch (JSONException e1) {
						if (jsCallback != null) {
							jsCallback.callback("{\"success\":false,\"error\":\"unknown exception\"}");
						}
					}
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				// With the component and selector cleared, only the VIEW action, the data and the
				// BROWSABLE category decide which app handles the URI.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				// Intent.setSelector exists only from API 15, hence the version check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent.setSelector(null);
				}
				try {
					// If no app handles the URI, the failure reply is sent and the success reply
					// below is skipped.
					that.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app handles this uri.
					if (jsCallback != null) {
						jsCallback.callback("{\"success\":false,\"error\":\"no application for this uri\"}");
					}
					return;
				}

				try {
					JSONObject result = new JSONObject();
					result.put("success", true);
					if (jsCallback != null) {
						jsCallback.callback(result.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Replies with a fixed version string rather than the app's versionName.
		mBridge.registerHandler("getVersion", new WebViewJavascriptBridge.WVJBHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
				ML.e(TAG, "getVersion");
				try {
					String vers = "1.1.1.0";
					ML.e(TAG, "jsonData : " + vers);
					JSONObject jsonData = new JSONObject();
					jsonData.put("success", true);
					jsonData.put("version", vers);
					if (jsCallback != null) {
						jsCallback.callback(jsonData.toString());
					}
				} catch (JSONException e) {
					if (jsCallback != null) {
						jsCallback.callback("{\"success\":false,\"error\":\"unknown exception\"}");
					}
				}
			}
		});

		// Subscribed only after the bridge exists, because both observers call mBridge; onDestroy
		// removes them.
		Const.beaconsListObservable.addObserver(beaconsListObserver);
		Const.bubblesListObservable.addObserver(bubblesListObserver);

	}

	/**
	 * Forwards each BubbleBeacon published by a BeaconsListObservable to the page's onBeaconChange
	 * handler; other sources and payload types are ignored. Unlike resume and pause, this is not
	 * gated on isReady.
	 */
	private class BeaconsListObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			if (observable instanceof BeaconsListObservable && (data instanceof BubbleBeacon)) {
				final BubbleBeacon beacon = (BubbleBeacon) data;
				mBridge.callHandler("onBeaconChange", beaconToJson(beacon), new WebViewJavascriptBridge.WVJBResponseCallback() {
					@Override
					public void callback(String data_) {
						// The JSON is rebuilt here only for logging.
						ML.e(TAG, "callback onBeaconChange observer : " + beaconToJson(beacon));
					}
				});
			}
		}
	}

	/**
	 * Forwards each BubbleBubble published by a BubblesListObservable to the page's onBubbleChange
	 * handler; other sources and payload types are ignored.
	 */
	private class BubblesListObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			if (observable instanceof BubblesListObservable && (data instanceof BubbleBubble)) {
				final BubbleBubble bubble = (BubbleBubble) data;
				mBridge.callHandler("onBubbleChange", bubbleToJson(bubble), new WebViewJavascriptBridge.WVJBResponseCallback() {
					@Override
					public void callback(String data_) {
						ML.e(TAG, "callback onBubbleChange observer : " + bubbleToJson(bubble));
					}
				});
			}
		}
	}

	/**
	 * Builds the JSON by concatenation, quoting every field as a string, numbers included.
	 * Example: uuid U, major 1, minor 2, event E gives
	 * {"success":true,"beacon":{"uuid":"U","major":"1","minor":"2","event":"E"}}.
	 */
	private String beaconToJson(BubbleBeacon beacon) {
		String data = "{\"success\":true";
		data += ",\"beacon\":{";
		data += "\"uuid\":\"" + beacon.uuid + "\",\"major\":\"" + beacon.major + "\",\"minor\":\"" + beacon.minor + "\",\"event\":\"" + beacon.event + "\"";
		data += "}}";
		return data;
	}

	/**
	 * Example: a bubble named B with event E gives {"success":true,"bubble":"B","event":"E"}.
	 */
	private String bubbleToJson(BubbleBubble bubble) {
		String data = "{\"success\":true";
		data += ",\"bubble\":\"" + bubble.name + "\"";
		data += ",\"event\":\"" + bubble.event + "\"";
		data += "}";
		return data;
	}

	/**
	 * Each beacon is written as an object in the same shape as beaconToJson's inner "beacon"
	 * value. The firstBeacon flag puts commas only between entries, so an empty list yields
	 * {"success":true,"beacons":[]}.
	 */
	private String getBeaconsAround() {
		ML.e(TAG, "beaconsAround_start");
		List<BubbleBeacon> beacons = Const.bubbles.getBeaconsAround();
		BubbleBeacon beacon;
		boolean firstBeacon = true;

		String data = "{\"success\":true";
		data += ",\"beacons\":[";
		for (BubbleBeacon beacon_ : beacons) {
			beacon = beacon_;
			ML.e(TAG, "uuid : " + beacon.uuid + " - major : " + beacon.major + " | minor : " + beacon.minor + " | event : " + beacon.event);
			if (firstBeacon) {
				firstBeacon = false;
			} else {
				data += ",";
			}
			data += "{\"uuid\":\"" + beacon.uuid + "\",\"major\":\"" + beacon.major + "\",\"minor\":\"" + beacon.minor + "\",\"event\":\"" + beacon.event + "\"}";
		}
		data += "]}";
		ML.e(TAG, "beaconsAround_end : " + data);
		return data;
	}

	/**
	 * Each row shows the menu's image and text; a tap leaves for menu.activity through
	 * myStartActivity, which also finishes this screen.
	 */
	private class MyAdapter extends ArrayAdapter<MenuBubble> {
		private final Context ctx;
		private final List<MenuBubble> menus;

		public MyAdapter(Context  context, List<MenuBubble> menus) {
			super(context, R.layout.nav_view_menu_items_adapter, menus);
			this.ctx = context;
			this.menus = menus;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = ( LayoutInflater ) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, and convertView is not used.
			View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

			final MenuBubble menu = menus.get(position);
			((ImageView) view.findViewById(R.id.image)).setImageResource(menu.imageID);
			((TextView) view.findViewById(R.id.text)).setText(menu.text);

			view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myStartActivity(menu.activity);
					mDrawer.closeDrawer(Gravity.START);
				}
			});
			return view;
		}
	}

	@Override
	public void onBackPressed() {
		ML.e(TAG, "onBackPressed");
		if(mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
		}
		else {
			ML.e(TAG, "onBackPressed");
			mBridge.callHandler("onBackPressed", "null", new WebViewJavascriptBridge.WVJBResponseCallback() {
				@Override
				public void callback(String data) {
					ML.e(TAG, "callback onBackPressed : " + data);
					boolean back = true;
					if (data != null && !data.equalsIgnoreCase("internal")) {
						back = false;
					}
					if (back) {
						stopAnimations();
						finish();
					}
				}
			});
		}
	}

	/**
	 * Every navigation from this screen closes the drawer, stops the logo loop, starts the target
	 * and then finishes this activity.
	 */
	private void myStartActivity(Class activityClass) {
		myStartActivity(new Intent(this, activityClass));
	}

	private void myStartActivity(Intent intent) {
		if(mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
		}
		stopAnimations();
		startActivity(intent);
		finish();
	}

	/**
	 * Stops the logo loop on every pause; the page hears about the pause only once it is ready.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ML.e(TAG, "onPause");
		stopAnimations();
		if (mBridge != null && isReady) {
			mBridge.callHandler("onPause", "null", new WebViewJavascriptBridge.WVJBResponseCallback() {
				@Override
				public void callback(String data) {
					ML.e(TAG, "callback onPause : " + data);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Unsubscribes both observers so the shared observables stop holding this activity and
		// calling its bridge.
		Const.beaconsListObservable.deleteObserver(beaconsListObserver);
		Const.bubblesListObservable.deleteObserver(bubblesListObserver);
		super.onDestroy();
	}

	/**
	 * Clears the stop flag and starts the loop after Const.WAIT_BEFORE_ANIMATIONS ms. A stop that
	 * arrives during that delay does not cancel the post, but animateAppBarLogo then sees the flag
	 * and starts nothing.
	 */
	private void startAnimations() {
		stopAnimations = false;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				animateAppBarLogo();
			}
		}, Const.WAIT_BEFORE_ANIMATIONS);
	}

	/**
	 * Each call turns appBarLogo from 0 to 360 degrees over ANIMATION_LOGO_DURATION ms and posts
	 * itself again after ANIMATION_LOGO_GAP ms, so a new turn begins every gap for as long as
	 * stopAnimations stays false.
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
			animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
		}
	}

	/**
	 * The null check covers a stop that comes before the first animateAppBarLogo call; removing
	 * the pending runnable keeps a queued turn from starting later.
	 */
	private void stopAnimations() {
		stopAnimations = true;
		if(animAppBarLogo != null) {
			animAppBarLogo.cancel();
			animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
		}
	}

}
