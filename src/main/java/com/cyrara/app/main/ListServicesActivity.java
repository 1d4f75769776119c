/*
 * Shows the list of services on a screen with a navigation drawer, and refreshes that list from
 * the server when the user swipes. A refresh calls the service endpoint, rebuilds the permission,
 * service and permission-link tables, and reloads Const.services. It then runs GetDatasTask in the
 * background, which gives each service its target screen, tints its picto background and preloads
 * its images. Two volatile flags and two counters, all static, record when the data and the image
 * loads are done. A 100 ms poll on the UI thread waits for both before it installs a new adapter
 * and stops the spinner; separately, the app-bar logo spins on a repeating timer while the screen
 * is in front.
 */
package com.cyrara.app.main;

import static android.graphics.Bitmap.Config.ARGB_8888;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.api.service.PermissionAPI;
import com.cyrara.resource.api.service.PermissionWithDescriptionAPI;
import com.cyrara.resource.api.service.ServiceAPI;
import com.cyrara.resource.api.service.ServiceResponseAPI;
import com.cyrara.resource.api.service.ServicesAPI;
import com.cyrara.resource.db.PermissionDB;
import com.cyrara.resource.db.PermissionWithDescriptionDB;
import com.cyrara.resource.db.ServiceDB;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.hybrid.HybridService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListServicesActivity extends BaseActivity {

	/**
	 * Log tag taken from the runtime class name, passed to every ML.e call here.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	private DrawerLayout mDrawer = null;
	/**
	 * Static so that the refresh poll can replace it; initUI assigns it, and so does every
	 * completed refresh.
	 */
	private static ListServicesAdapter listServicesAdapter = null;
	private static SwipeRefreshLayout swipeRefreshLayout = null;
	
	/**
	 * URLs already handed to the image loader in the current refresh, so a URL shared by several
	 * services is loaded and counted only once.
	 */
	private static List<String> uriImages = null;
	/**
	 * Written from network and image-loader callbacks and from the background task, and read by
	 * the UI-thread poll, hence volatile.
	 */
	private static volatile boolean isLoadImagesFinished = false;
	private static volatile boolean isLoadDatasFinished = false;
	/**
	 * Loads started and loads settled in the current refresh; both change only through
	 * callBackStarted and callbackReceived, which are synchronized.
	 */
	private static int nbCallbacksStarted = 0;
	private static int nbCallbacksReceived = 0;
	
	/**
	 * Checked before each logo spin, so a delayed start posted before a stop does nothing.
	 */
	private boolean stopAnimations = false;
	private ImageView appBarLogo = null;
	private ObjectAnimator animAppBarLogo = null;
	private Handler animAppBarLogoHandler = null;
	private Runnable animAppBarLogoRunnable = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ML.e(TAG, "ST_onCreate");
		
		// When the splash check fails, no layout is set and initUI never runs, so no view or
		// listener of this screen exists.
		if (Const.checkIfSplashActivityIsDone(this)) {
			setContentView(R.layout.activity_list_services);
			
			try {
				mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
						this /* host Activity */,
						mDrawer /* DrawerLayout object */,
						R.string.navigation_drawer_open /* "open drawer" description */,
						R.string.navigation_drawer_close /* "close drawer" description */
						);
				// Set the drawer toggle as the DrawerListener
				mDrawer.setDrawerListener(toggle);
				// Brings the toggle's indicator in line with whether the drawer is currently open
				// or closed.
				toggle.syncState();
				
				ListView listView = (ListView) findViewById(R.id.nav_view_menu_items);
				listView.setAdapter(new MyAdapter(this, Const.menuBubbles));
				
				findViewById(R.id.nav_drawer_header_account).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myStartActivity_base(Const.loginUserClass);
					}
				});
				
				TextView tv = (TextView) findViewById(R.id.nav_drawer_version_number_tv);
				tv.setText(getString(R.string.nav_drawer_version_number, Const.versionName));
			} catch (Exception e) {
				// If any drawer setup step throws, the app's launch intent is started with
				// CLEAR_TOP; initUI below still runs afterwards.
				startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			
			initUI();
		}
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		return mDrawer;
	}
	
	/**
	 * Wires the app-bar buttons, the service list and swipe-to-refresh; it needs mDrawer from
	 * onCreate for the menu button.
	 */
	private void initUI() {
		findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mDrawer.isDrawerOpen(Gravity.START)) {
					mDrawer.openDrawer(Gravity.START);
				}
			}
		});
		
		findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the logo before leaving, so no spin or pending repost runs while the
				// notifications screen is in front.
				stopAnimations();
				myStartActivity_base(NotifsActivity.class);
			}
		});
		
		appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);

		ListView listView = (ListView) findViewById(R.id.list_view);
		// Pauses image loading while the list is scrolled or flung, which keeps scrolling smooth.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

		listServicesAdapter = new ListServicesAdapter(this, Const.services);
		// With a null or empty cached list no adapter is attached here; the first completed
		// refresh attaches one.
		if (Const.services != null && !Const.services.isEmpty()) {
			listView.setAdapter(listServicesAdapter);
		}
		
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					ML.e(TAG, "onRefresh called from SwipeRefreshLayout");
					updateServicesList();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		ML.e(TAG, "ST_onResume");

		// A one-shot flag set elsewhere: it is cleared before finish(), so it closes only this one
		// instance of the screen.
		if (Const.finishListServicesActivity) {
			Const.finishListServicesActivity = false;
			finish();
		} else {
			startAnimations();
		}
	}

	@Override
	protected void onPause() {
		// Stops the logo before the activity leaves the foreground, so no spin is left queued on
		// the handler.
		stopAnimations();
		super.onPause();
	}
	
    /**
     * Shows a cropped copy of the loaded background image in the row's image view, scaled with
     * CENTER_CROP.
     */
    private void showImage(View view, Bitmap image) {
    	ImageView imageView = (ImageView) view.findViewById(R.id.image);
    	imageView.setScaleType(ScaleType.CENTER_CROP);
    	imageView.setImageBitmap(Const.cropImage(0, 0, 40, 10, image));
    }
	
    /**
     * Starts one refresh: resets the shared flags and counters, starts the poll, then enqueues the
     * request whose callbacks set those flags.
     */
    private void updateServicesList() {
    	// A fresh list per refresh, so URLs from an earlier refresh do not stop this one from
    	// loading and counting them.
    	uriImages = new ArrayList<>();
		isLoadImagesFinished = false;
		isLoadDatasFinished = false;
		nbCallbacksStarted = 0;
    	nbCallbacksReceived = 0;
		
		// Polls until both data and images are loaded, then refreshes the list and stops the spinner
		waitThenNotifySetRefreshingFalse();
		
    	ServicesAPI servicesAPI = Const.retrofit.create(ServicesAPI.class);
		servicesAPI.service("Android", Const.deviceID).enqueue(new Callback<ServiceResponseAPI>() {

			@Override
			public void onResponse(Call<ServiceResponseAPI> call, Response<ServiceResponseAPI> response) {

				if (response.isSuccessful()) {
					ML.e(TAG, "/service success");
					
					// The time of this successful update, in milliseconds since the epoch, is
					// stored in preferences under the splash last-update key.
					long timestamp = new Date().getTime();
					Const.sharedPreferences.edit().putLong(Const.APP_SPLASH_LAST_UPDATE_TIMESTAMP, timestamp).apply();
					
					// Permissions are cleared and rebuilt first, because the service loop below
					// links services to them by identifier.
					PermissionDB.deleteAll(PermissionDB.class);
					for (PermissionAPI perm : response.body().permissions) { // TODO don't delete; find which ones have changed then update / delete / add
						addPermissionInDB(perm.id, perm.picto.pictoWhiteURL, perm.picto.pictoBlackURL, perm.backgroundColor, perm.backgroundType);
					}
	    			
					PermissionWithDescriptionDB.deleteAll(PermissionWithDescriptionDB.class);
					ServiceDB.deleteAll(ServiceDB.class);
					for (ServiceAPI service : response.body().services) {
						// A service is kept only if it has a native screen in servicesMap or a
						// hybrid URL, the same two cases in which GetDatasTask assigns it a
						// screen.
						if (! Const.servicesMap.containsKey(service.code)
								&& service.hybridURL == null) {
							continue;
						}
						
						ServiceDB servDB = addServiceInDB(service.id, service.code, service.name, service.description, service.pictoURL, service.pictoSplashURL, service.pictoThumbURL, service.pictoColor, service.backgroundImage, service.backgroundType, service.version, service.type, service.hybridURL, service.activated); 
						if (service.permissions != null) {
							for (PermissionWithDescriptionAPI permAPI : service.permissions) {
								// Links a permission to this service only if its id exists in the
								// table just rebuilt; unknown ids are dropped without notice.
								List<PermissionDB> tmpPermsDB = PermissionDB.find(PermissionDB.class, "identifier = ?", permAPI.id);
								if (tmpPermsDB != null && ! tmpPermsDB.isEmpty()) { // TODO ML.e if permAPI.id empty string
									addPermWithDescInDB(tmpPermsDB.get(0), servDB, permAPI.description);
								}
							}
						}
					}
					
					// The cache now holds rows read back from the database, not the API objects;
					// GetDatasTask and the adapter read this list.
					Const.services = ServiceDB.listAll(ServiceDB.class);
					
					// Data is done here, but the images are finished only once GetDatasTask's
					// counting settles.
					isLoadDatasFinished = true;
					new GetDatasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					ML.e(TAG, "/service error");
					// Nothing new to wait for: the poll shows the list as it was and stops.
					isLoadDatasFinished = isLoadImagesFinished = true;
				}
			}
			
			@Override
			public void onFailure(Call<ServiceResponseAPI> call, Throwable t) {
				ML.e(TAG, "/service failure");
				Const.logOnFailure(t);
				
				// A failed call has no data to wait for, so the spinner is stopped here directly,
				// and the poll with it.
				swipeRefreshLayout.setRefreshing(false);
				isLoadDatasFinished = isLoadImagesFinished = true;
			}
		});
    }
    
    /**
     * Inserts a permission only if no row with the same identifier exists, so a response that
     * repeats an identifier keeps the first entry.
     */
    private void addPermissionInDB(String identifier, String pictoWhiteURL, String pictoBlackURL, String backgroundColor, String backgroundType) {
    	List<PermissionDB> perms = PermissionDB.find(PermissionDB.class, "identifier = ?", identifier);
		if (perms == null || perms.isEmpty()) {
			new PermissionDB(identifier, pictoWhiteURL, pictoBlackURL, backgroundColor, backgroundType).save();
		}
    }
    
    /**
     * Looks up the service by code and returns that row if one exists. Because the table was just
     * cleared, this matters only when the response repeats a code: the second entry then reuses
     * the first row, and its own fields are ignored.
     */
    private ServiceDB addServiceInDB(String identifier, String code, String name, String description, String pictoURL, String pictoSplashURL, String pictoThumbURL, String pictoColor, String imageURL, String imageColor, String version, String type, String hybridURL, String activated) {
    	ServiceDB service;
    	
    	List<ServiceDB> services = ServiceDB.find(ServiceDB.class, "code = ?", code);
		if (services != null && ! services.isEmpty()) {
			service = services.get(0);
		} else {
			service = new ServiceDB(identifier, code, name, description, pictoURL, pictoSplashURL, pictoThumbURL, pictoColor, imageURL, imageColor, version, type, hybridURL, activated);
			service.save();
		}
		
		return service;
    }

    /**
     * Saves one service–permission link carrying that service's description of the permission.
     */
    private void addPermWithDescInDB(PermissionDB perm, ServiceDB service, String description) {
    	new PermissionWithDescriptionDB(perm, service, description).save();
    }
    
    /**
     * Re-posts itself every 100 ms until both flags are true. Example: if data finishes at 250 ms
     * and images at 430 ms, checks run near 100, 200, 300, 400 and 500 ms, and the list is swapped
     * at the 500 ms check.
     */
    private void waitThenNotifySetRefreshingFalse() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Created inside runOnUiThread, so this Handler is bound to the main looper and
				// its check runs on the UI thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isLoadImagesFinished && isLoadDatasFinished) {
							// A new adapter on the refreshed list, attached even if the list was
							// empty at first.
							listServicesAdapter = new ListServicesAdapter(ListServicesActivity.this, Const.services);
							((ListView) findViewById(R.id.list_view)).setAdapter(listServicesAdapter);
							swipeRefreshLayout.setRefreshing(false);
						} else {
							waitThenNotifySetRefreshingFalse();
						}
					}
				}, 100);
			}
		});
	}
  
    /**
     * Counts a load that has begun; synchronized so that it cannot interleave with
     * callbackReceived.
     */
    private synchronized void callBackStarted() {
    	nbCallbacksStarted++;
    }
    
    /**
     * Counts a settled load, whether it completed, failed or was cancelled, and marks the images
     * finished once settled catches up with started. Example: the task counts 1 started; two loads
     * start (3) and settle (2); the task's closing call makes 3 of 3, and the images are finished.
     */
    private synchronized void callbackReceived() {
    	nbCallbacksReceived++;
    	
    	if (nbCallbacksReceived >= nbCallbacksStarted) {
    		isLoadImagesFinished = true;
    	}
    }
  
    /**
     * Runs on the thread pool after the data is saved: it assigns each service its screen, builds
     * its tinted picto background, and starts the image preloads that the counters track.
     */
    private class GetDatasTask extends AsyncTask<String, Void, Void> {
    	@Override
		protected Void doInBackground(final String... params) {
    		ML.e(TAG, "GetDatasTask - doInBackground");
    		// One count of its own until every load has started: the images are finished only
    		// then, and also when no load starts.
    		callBackStarted();
    		
    		// Iterates Const.services as set by the successful response; uriImages was created by
    		// updateServicesList before the request.
    		uriImages.clear();
    		for (final ServiceDB service : Const.services) {
				if (Const.servicesMap.containsKey(service.code)) {
					service.activityClass = Const.servicesMap.get(service.code);
				} else if (service.hybridURL != null) {
					service.activityClass = HybridService.class;
				}
				
				// The decoded resource is copied as mutable ARGB_8888, because a Canvas can draw
				// only into a mutable bitmap.
				service.pictoBG = BitmapFactory.decodeResource(getResources(), R.drawable.service_picto_background).copy(ARGB_8888, true);
				Paint p = new Paint();
				// pictoColor must be a string that Color.parseColor accepts, such as #RRGGBB. With
				// SRC_IN, the colour replaces every opaque pixel of the drawn bitmap and keeps its
				// alpha, so the shape takes the service colour.
				ColorFilter filter = new PorterDuffColorFilter(Color.parseColor(service.pictoColor), PorterDuff.Mode.SRC_IN);
				p.setColorFilter(filter);
				Canvas canvas = new Canvas(service.pictoBG);
				canvas.drawBitmap(service.pictoBG, 0, 0, p);
    			
    			// The same three-step pattern repeats for the splash and thumb URLs; all three
    			// share uriImages, so a URL used in two roles loads once.
    			if (! uriImages.contains(service.pictoURL)) {
					uriImages.add(service.pictoURL);
	    			// loadImage only warms the loader's cache; the bitmap is not kept here, only
	    			// the callbacks are used to count.
	    			ImageLoader.getInstance().loadImage(service.pictoURL, new SimpleImageLoadingListener() {
	    				@Override
	    				public void onLoadingStarted(String imageUri, View view) {
	    					callBackStarted();
	    				}
	    				
	    				@Override
	    				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    					callbackReceived();
	    				}
	    				
	    				@Override
	    				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	    					callbackReceived();
	    				}
	    				
	    				@Override
	    				public void onLoadingCancelled(String imageUri, View view) {
	    					callbackReceived();
	    				}
	    			});
    			}

    			if (! uriImages.contains(service.pictoSplashURL)) {
					uriImages.add(service.pictoSplashURL);
	    			ImageLoader.getInstance().loadImage(service.pictoSplashURL, new SimpleImageLoadingListener() {
	    				@Override
	    				public void onLoadingStarted(String imageUri, View view) {
	    					callBackStarted();
	    				}
	    				
	    				@Override
	    				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    					callbackReceived();
	    				}
	    				
	    				@Override
	    				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	    					callbackReceived();
	    				}
	    				
	    				@Override
	    				public void onLoadingCancelled(String imageUri, View view) {
	    					callbackReceived();
	    				}
	    			});
				}
    			
    			if (! uriImages.contains(service.pictoThumbURL)) {
                uriImages.add(service.pictoThumbURL);
                    ImageLoader.getInstance().loadImage(service.pictoThumbURL, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            callBackStarted();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            callbackReceived();
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            callbackReceived();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            callbackReceived();
                        }
                    });
                }
    		}
    		// Settles the task's own count, so with no service or no new URL the images count as
    		// finished once the loop ends (1 started, 1 settled).
    		callbackReceived();
    			
			return null;
		}
    }
    
    /**
     * Binds each ServiceDB in the given list to a row that shows its background image, tinted
     * picto, name and go-or-add icon.
     */
    private class ListServicesAdapter extends ArrayAdapter<ServiceDB> {
    	private final Context ctx;
    	private final List<ServiceDB> services;
    	
    	public ListServicesAdapter(Context context, List<ServiceDB> _services) {
    		super(context, R.layout.activity_list_services_adapter, _services);
    		
    		ctx = context;
    		services = _services;
    	}
    			
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// A new row is inflated on each call; convertView is not reused.
    		final View view = inflater.inflate(R.layout.activity_list_services_adapter, parent, false);

    		final ServiceDB service = services.get(position);
    		
    		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.activity_list_services_adapter_parent_layout);
    		// The background bitmap is cached on the service after its first load, so later rows
    		// for it show it at once without a new request.
    		if (service.imageBG == null) {
    			ImageLoader.getInstance().loadImage(service.imageURL, new SimpleImageLoadingListener() {
	    			@Override
	    			public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
	    				ML.e("loadedImage : " + imageUri);
	    				service.imageBG = loadedImage;
	    				// Draws into the row view captured at bind time, even if the image arrives
	    				// after that row has scrolled away.
	    				showImage(view, service.imageBG);
	    			}
	    		});
    		} else {
    			ML.e("else");
    			showImage(view, service.imageBG);
    		}

    		ImageView picto = (ImageView) view.findViewById(R.id.logo);
    		// The tinted background from GetDatasTask sits behind the picto, which the loader
    		// draws on top.
    		picto.setBackground(new BitmapDrawable(getResources(), service.pictoBG));
    		ImageLoader.getInstance().displayImage(service.pictoURL, picto);

			final ImageView goPlusIcon = (ImageView) view.findViewById(R.id.go_plus_icon);
			final Intent intent = new Intent();
			// Only the exact string "true" counts as activated; any other value shows the add icon
			// and opens AddService.
			if (service.activated.equals("true")) {
				goPlusIcon.setImageResource(R.drawable.activity_list_services_go);
				intent.setClass(ListServicesActivity.this, service.activityClass);
			} else {
				goPlusIcon.setImageResource(R.drawable.activity_list_services_plus);
				intent.setClass(ListServicesActivity.this, AddService.class);
			}
    		
    		rl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Published before the start call so the target screen can read which service
					// was picked.
					Const.currentService = service;
					myStartActivity_base(intent);
				}
			});
    		
    		TextView name = (TextView) view.findViewById(R.id.txt);
    		name.setText(service.name);

    		return view;
    	}
    }
    
    /**
     * Binds each MenuBubble in the given list to a drawer row with an icon, a label and a click
     * that opens its activity.
     */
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
    		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

    		final MenuBubble menu = menus.get(position);

    		ImageView image = (ImageView) view.findViewById(R.id.image);
    		image.setImageResource(menu.imageID);
    		TextView text = (TextView) view.findViewById(R.id.text);
    		text.setText(menu.text);
    		
    		view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Compares the target class with this context's class, so picking the current
					// screen only closes the drawer.
					if (menu.activity != ctx.getClass()) {
						myStartActivity_base(menu.activity);
					}
					mDrawer.closeDrawer(Gravity.START);
				}
			});

    		return view;
    	}
    }
    
    @Override
	public void onBackPressed() {
    	ML.e(TAG, "ST_onBackPressed");
    	
    	// A first back press with the drawer open only closes it; the next one leaves the screen.
    	if (mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
		} else {
			stopAnimations();
			super.onBackPressed();
		}
	}
    
    /**
     * Clears the stop flag and starts spinning after Const.WAIT_BEFORE_ANIMATIONS; called from
     * each onResume that does not finish the activity.
     */
    private void startAnimations() {
		stopAnimations = false;
		
		new Handler().postDelayed(new Runnable() {
				public void run() {
					animateAppBarLogo();
				}
		}, Const.WAIT_BEFORE_ANIMATIONS);
	}
    
    /**
     * Creates the rotation animator, handler and runnable on first call, then reuses them. Each
     * call starts one full turn over ANIMATION_LOGO_DURATION and posts the next call
     * ANIMATION_LOGO_GAP after that start, not after the turn ends.
     */
    private void animateAppBarLogo() {
		if (animAppBarLogo == null) {
			animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation", 0f, 360f);          
	        animAppBarLogo.setDuration(Const.ANIMATION_LOGO_DURATION);
	        
	        animAppBarLogoHandler = new Handler();
	        animAppBarLogoRunnable = new Runnable() {
				public void run() {
					animateAppBarLogo();																
				}
			};
		}
		
        if (! stopAnimations) {
	        animAppBarLogo.start();
	        
	        animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);		
    	}
	}
    
    private void stopAnimations() {
    	// Sets the flag first, so any call still queued from startAnimations returns without
    	// spinning.
    	stopAnimations = true;
    	
    	// Before the first spin the animator is null and there is nothing to cancel; only the flag
    	// is set.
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
		super.onDestroy();
		
		ML.e(TAG, "ST_onDestroy");
	}
}
