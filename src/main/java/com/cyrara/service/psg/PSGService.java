/*
 * Hosts a web page from the app's assets in a WebView inside a navigation drawer and links it to
 * native code through a JavaScript bridge. onCreate builds anything only when the splash check
 * passes, in this order: the drawer, then the app bar listeners and logo, then the bridge. The
 * bridge answers the page's "serverUrl" request with JSON holding an endpoint and a manifest key,
 * and only logs share requests. The app bar logo spins repeatedly while the screen is resumed; a
 * shared flag lets every way of leaving the screen stop it.
 */
package com.cyrara.service.psg;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.hybrid.WebViewJavascriptBridge;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PSGService extends BaseActivity {
	private final String TAG					= this.getClass().getSimpleName();
	
	WebView mWebView;
	WebViewJavascriptBridge mBridge;
	MediaPlayer mMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ML.e(TAG, "ST_onCreate");
		
		//Check we were not brutally interrupted by android (if that happens, don't continue, better to restart from initial splash screen)
		if(Const.checkIfSplashActivityIsDone(this)) {
			// The layout is set only inside the check, so when the check fails the activity shows
			// no content and none of the fields below are assigned.
			setContentView(R.layout.service_psg);
			
			// Any exception while wiring the drawer relaunches the app's launch intent with
			// CLEAR_TOP, but execution still falls through to initUI and initBridge.
			try {
				mDrawer = (DrawerLayout)findViewById(R.id.drawer_layout);
				final ActionBarDrawerToggle mainDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
				// The toggle is registered as the drawer listener and synced so its indicator
				// matches the drawer's current open or closed state.
				mDrawer.setDrawerListener(mainDrawerToggle);
				mainDrawerToggle.syncState();
				
				((ListView)findViewById(R.id.nav_view_menu_items)).setAdapter(new MyAdapter(this, Const.menuBubbles));

				// The account header opens whatever activity class Const.loginUserClass holds,
				// closing the drawer and stopping animations first through myStartActivity.
				findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						myStartActivity(Const.loginUserClass);
					}
				});
				
				((TextView)findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
				
				//TODO : we must tell to the developer to put due values inside the variable Const.menuBubbles and Const.loginUserClass to match the requirement of the technical note
			} catch(Exception e) {
				//TODO : placer ce code ailleurs pour faire un redémarrage global si on peut, et si ce n'est pas le cas, on inscrit le log
				startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			
			initUI();
			
			initBridge();
		}
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		return mDrawer;
	}
	
	private ImageView appBarLogo = null;
	/**
	 * Must run after setContentView; it stores appBarLogo, which animateAppBarLogo later needs as
	 * the rotation target.
	 */
	private void initUI() {
		findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mDrawer.isDrawerOpen(GravityCompat.START)) {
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
		appBarLogo = (ImageView)findViewById(R.id.app_bar_bubbles_logo);
		ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ML.e(TAG, "onResume");
		// Each resume starts the logo cycle again because onPause stopped it.
		startAnimations();
	}

	@Override
	protected void onPause() {
		stopAnimations();
		super.onPause();
	}
	
	private void initBridge() {
		mWebView = (WebView)findViewById(R.id.web_view);
		// The page is loaded before the bridge is created, so the bridge attaches to a WebView
		// that is already loading index.html.
		mWebView.loadUrl("file:///android_asset/web/index.html");
		mBridge = new WebViewJavascriptBridge(this, mWebView, null);
		
        mBridge.registerHandler("serverUrl", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
            	try {
	                // A system property named cyrara.psg.url overrides the built-in endpoint when
	                // set.
	                String strUrl = System.getProperty("cyrara.psg.url", "http://api.sample-service.example/service/psg/match");
	                // Reads the key from the application's manifest meta-data; if the meta-data or
	                // key is absent, the exception is caught below and the page gets no reply.
	                String strApiKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.cyrara.sdk.key");
	                // The JSON is built by string concatenation, so the URL and key go into it
	                // exactly as read.
	                String strJson = "{\"url\":\""+strUrl+"\",\"apiKey\":\""+strApiKey+"\"}";
	                ML.e("COUCOU", "url : ["+strUrl+"]");
	                if(jsCallback != null) {
	                	jsCallback.callback(strJson);
	                }
                } catch(Exception e) {
                	e.printStackTrace();
                }
            }
        });
        
        // Both share handlers only log the page's data and never call jsCallback.
        mBridge.registerHandler("shareOnFB", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
            	ML.e(TAG, "shareOnFB : "+data);
            }
            
        });
        
        mBridge.registerHandler("shareOnTwitter", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
            	ML.e(TAG, "shareOnTwitter : "+data);
            }
            
        });
	}

	@Override
	public void onBackPressed() {
		ML.e(TAG, "onBackPressed");
		// Back first closes an open drawer; only when it is closed is the page asked what to do.
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		} else {
			ML.e(TAG, "backbuttonEvent");
			// The page decides: a reply of "home" in any letter case stops the animations and
			// finishes the activity, while any other reply, or null, leaves the screen open.
			mBridge.callHandler("backbuttonEvent" , "null", new WebViewJavascriptBridge.WVJBResponseCallback() {
				public void callback(String data) {
					ML.e(TAG, "callback backbuttonEvent : "+data);
					if(data != null) {
						if(data.equalsIgnoreCase("home")) {
							stopAnimations();
							finish();
						}
					}
				}
			});
		}
	}
	
	private void myStartActivity(Class _class) {
		myStartActivity(new Intent(this, _class));
	}
	
	/**
	 * Every navigation from this screen closes the drawer and stops the logo animation before
	 * starting the new activity.
	 */
	private void myStartActivity(Intent intent) {
		if(mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		}
		stopAnimations();
		startActivity(intent);
	}
	
	private class MyAdapter extends ArrayAdapter<MenuBubble> {
		private final Context ctx;
	    private final List<MenuBubble> menus;

	    public MyAdapter(Context context, List<MenuBubble> menus) {
	        super(context, R.layout.nav_view_menu_items_adapter, menus);
	        ctx = context;
	        this.menus = menus;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Each call inflates a new row rather than reusing convertView, and binds the row's
	        // icon, label and target activity from the MenuBubble at that position.
	        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

	        final MenuBubble menu = menus.get(position);
	        ((ImageView)view.findViewById(R.id.image)).setImageResource(menu.imageID);
	        ((TextView)view.findViewById(R.id.text)).setText(menu.text);
	        view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a row starts the bubble's activity through myStartActivity.
					myStartActivity(menu.activity);
					mDrawer.closeDrawer(GravityCompat.START);
				}
			});
	        return view;
	    }
	}
	
	private DrawerLayout mDrawer				= null;
	/**
	 * Shared between startAnimations, animateAppBarLogo and stopAnimations; true means no further
	 * rotation may start.
	 */
	private boolean stopAnimations				= false;
	
    private ObjectAnimator animAppBarLogo		= null;
    private Handler animAppBarLogoHandler		= null;
    private Runnable animAppBarLogoRunnable		= null;
    
    private void startAnimations() {
    	stopAnimations = false;
    	// This first delayed call goes to an untracked Handler that stopAnimations cannot cancel,
    	// so only the flag keeps it from starting the logo after a pause.
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				animateAppBarLogo();
			}
		}, Const.WAIT_BEFORE_ANIMATIONS);
	}
    
    private void animateAppBarLogo() {
    	// The animator, handler and repeat runnable are built once, on the first call, and then
    	// reused for every later cycle.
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
			// The next call is posted at the moment this rotation starts, so rotations begin every
			// ANIMATION_LOGO_GAP regardless of ANIMATION_LOGO_DURATION.
			animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
    	}
	}
    
	private void stopAnimations() {
		stopAnimations = true;
		// Nothing has been built before the first animateAppBarLogo call, so there is then only
		// the flag to set.
		if(animAppBarLogo != null) {
			animAppBarLogo.cancel();
			animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
		}
	}
}
