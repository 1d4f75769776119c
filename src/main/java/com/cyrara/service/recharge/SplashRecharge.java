/*
 * Shows a splash screen for the recharge service while it loads shop types and shops, then opens
 * MapShops once both data and type pictos are ready. A background task starts a polling loop on
 * the main thread and picks the online or offline path from a stored timestamp. The online path
 * fetches everything from the server, rewrites the local tables and falls back to the local tables
 * on error or failure. Both paths fill shopTypes before starting GetDatasTask, which loads each
 * type's open and closed picto into ConstRecharge.pictos. Completion is tracked in static flags
 * and counters that InitServiceRechargeTask resets before each run.
 */
package com.cyrara.service.recharge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.DrawerLayout;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.api.user.LoginResponseAPI;
import com.cyrara.resource.api.user.UserAPI;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.recharge.api.RechargeAPI;
import com.cyrara.service.recharge.api.ShopAPI;
import com.cyrara.service.recharge.api.ShopResponseAPI;
import com.cyrara.service.recharge.api.ShopTypeAPI;
import com.cyrara.service.recharge.db.ShopDB;
import com.cyrara.service.recharge.db.ShopTypeDB;
import com.cyrara.service.recharge.utils.ConstRecharge;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashRecharge extends BaseActivity {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Minimum age of the last successful online load before another one is made: 4 × 60 × 60 ×
	 * 1000 = 14,400,000 ms.
	 */
	private static final long UPDATE_GAP = 4 * 60 * 60 * 1000; // 4 hours
	private static final String SERVICE_RECHARGE_LAST_UPDATE_TIMESTAMP = "SERVICE_RECHARGE_LAST_UPDATE_TIMESTAMP";
	/**
	 * Static, so they outlive this activity; the polling loop starts MapShops only when both are
	 * true. Volatile because background threads and listener callbacks write them while the main
	 * thread reads them.
	 */
	private static volatile boolean isLoadImagesFinished, isLoadDatasFinished;
	/**
	 * Picto load bookkeeping: isLoadImagesFinished turns true when received catches up with
	 * started.
	 */
	private static int nbCallbacksStarted, nbCallbacksReceived;
	private static final Object syncObject = new Object();

	/**
	 * Filled by the online or offline path before GetDatasTask starts, and read by that task on a
	 * background thread.
	 */
	private List<ShopTypeDB> shopTypes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ML.e(TAG, "ST_onCreate");
		// Transitions exist only from Lollipop on, so older devices skip the enter transition.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Transition tc = TransitionInflater.from(this).inflateTransition(R.transition.change_image_transform);
			getWindow().setEnterTransition(tc);
		}

		setContentView(R.layout.service_splash);
		initUI();

		// Runs on the thread pool so this task does not queue behind other AsyncTasks on the
		// default serial executor.
		new InitServiceRechargeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		return null;
	}

	/**
	 * Colours the layout with the current service's colour and loads its splash picture into the
	 * logo view.
	 */
	private void initUI() {
		findViewById(R.id.service_activity_transition_parent_layout).setBackgroundColor(Color.parseColor(Const.currentService.pictoColor));

		ImageLoader.getInstance().displayImage(Const.currentService.pictoSplashURL, ((ImageView) findViewById(R.id.service_logo)));
	}

	@Override
	public void onBackPressed() {
		ML.e(TAG, "ST_onBackPressed");
	}

	/**
	 * Polls the two flags: waits 1000 ms on the first pass and 100 ms after that, rescheduling
	 * itself until both are true. Posting through runOnUiThread makes the new Handler bind to the
	 * main thread's looper; the background thread that calls this has no looper. Example: if
	 * loading ends at 1.25 s, the map opens at about 1.3 s.
	 */
	private void waitThenStartActivity(final boolean firstTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isLoadImagesFinished && isLoadDatasFinished) {
							// the loading is done, we can show the map
							startActivity(new Intent(SplashRecharge.this, MapShops.class));
						} else {
							// the loading is not done, we start again
							waitThenStartActivity(false);
						}
					}
				}, (firstTime ? 1000 : 100));
			}
		});
	}

	private void initDatabaseThenGetDatas() {
		// lastUpdate() is epoch 0 when nothing was stored, so the first run always goes online.
		if (new Date().getTime() - lastUpdate().getTime() > UPDATE_GAP) {
			getOnlineDatas();
		} else {
			getOfflineDatas();
		}
	}

	/**
	 * Fetches types and shops together. On success it stores the timestamp, replaces both tables
	 * and marks data loaded. On an HTTP error or network failure it loads from the local tables
	 * instead.
	 */
	private void getOnlineDatas() {
		Call<ShopResponseAPI> call = Const.retrofit.create(RechargeAPI.class).recharge(Const.timezone, Const.deviceID);
		call.enqueue(new Callback<ShopResponseAPI>() {
			@Override
			public void onResponse(Call<ShopResponseAPI> call, Response<ShopResponseAPI> response) {
				if (response.isSuccessful()) {
					ML.e(TAG, "/recharge ServiceDB Success");
					long timestamp = new Date().getTime();
					Const.sharedPreferences.edit().putLong(SERVICE_RECHARGE_LAST_UPDATE_TIMESTAMP, timestamp).apply();

					// Table is emptied first, so addShopTypeInDB only skips a type whose
					// identifier repeats within this response, keeping the first one.
					ShopTypeDB.deleteAll(ShopTypeDB.class);
					for (final ShopTypeAPI shopType : response.body().types) {
						addShopTypeInDB(shopType.id, shopType.name, shopType.pictoOpenURL, shopType.pictoCloseURL);
					}
					// Picto loading starts here, once the types are saved and before the shops are
					// written.
					shopTypes = ShopTypeDB.listAll(ShopTypeDB.class);
					new GetDatasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					ShopDB.deleteAll(ShopDB.class);
					// Shops get identifiers from their position in the response: the first is
					// SHOP_ID_1, the second SHOP_ID_2, and so on.
					int i = 1;
					for (final ShopAPI shop : response.body().shops) {
						String taUrl = null;
						String taRatingUrl = null;
						String taRecommendation = null;

						if (shop.tripadvisor != null) {
							taUrl = shop.tripadvisor.url;
							taRatingUrl = shop.tripadvisor.ratingUrl;
							taRecommendation = shop.tripadvisor.recommendation;
						}

						String fbId = null;
						String fbLikes = null;

						if (shop.facebook != null) {
							fbId = shop.facebook.id;
							fbLikes = shop.facebook.likes;
						}

						addShopInDB("SHOP_ID_" + i++,
								shop.name,
								shop.photo,
								shop.version,
								shop.type,
								shop.coordinates.lat,
								shop.coordinates.lng,
								shop.address,
								shop.description,
								ConstRecharge.openingHoursListToStr(shop.hours),
								taUrl,
								taRatingUrl,
								taRecommendation,
								fbId,
								fbLikes);
					}

					// The map is built only when still null, so a map filled by an earlier run
					// keeps its entries even though the table was rewritten.
					if (ConstRecharge.shops == null) {
						ConstRecharge.shops = new ArrayMap<String, ShopDB>();
						for (final ShopDB shop : ShopDB.listAll(ShopDB.class)) {
							ConstRecharge.shops.put(shop.identifier, shop);
						}
					}
					// Set only after the shop map exists, so MapShops cannot open before the shops
					// are available.
					isLoadDatasFinished = true;

				} else {
					ML.e(TAG, "/shop error");
					// The offline load runs right away; when the re-login finishes, getOnlineDatas
					// is called again and reloads the data online.
					if (response.code() == Const.ERROR_STATUS_NOT_LOGGED_IN) {
						autoRefreshLogin();
					}
					getOfflineDatas();
				}
			}

			@Override
			public void onFailure(Call<ShopResponseAPI> call, Throwable t) {
				ML.e(TAG, "/shop failure");
				Const.logOnFailure(t);
				getOfflineDatas();
			}
		});
	}

	/**
	 * Re-logs in with the saved email and token. Whatever the outcome, it updates the signed-in
	 * state and requests the online data again. With no email or no token it does nothing.
	 */
	private void autoRefreshLogin() {
		final String email = UserPreference.getEmail();
		final String token = Const.token;
		if (!email.isEmpty() && token != null && !token.isEmpty()) {

			final Call<LoginResponseAPI> loginCall = Const.retrofit.create(UserAPI.class).login(email, null, token, Const.deviceID);
			loginCall.enqueue(new Callback<LoginResponseAPI>() {
				@Override
				public void onResponse(Call<LoginResponseAPI> call, Response<LoginResponseAPI> response) {
					if (response.isSuccessful()) {
						if (response.body().success) {
							// combo OK
							ML.e(TAG, "/login success");
							setupSessionCookie(response);

							// Token
							Const.token = response.body().token;
							Const.sharedPreferences.edit().putString(Const.BSP_TOKEN_STRING, Const.token).apply();

							// User ID
							Const.userID = response.body().userID;
							Const.sharedPreferences.edit().putString(Const.BSP_USER_ID_STRING, Const.userID).apply();
							Const.bubbles.setBeaconUserID(Const.userID);

							String ageMin = "0";
							String ageMax = "0";
							// A missing or empty bound stays "0", so parseInt receives 0 for it,
							// as when ageRange is null.
							if (response.body().ageRange != null && response.body().ageRange.min != null && !response.body().ageRange.min.isEmpty()) {
								ageMin = response.body().ageRange.min;
							}
							if (response.body().ageRange != null && response.body().ageRange.max != null && !response.body().ageRange.max.isEmpty()) {
								ageMax = response.body().ageRange.max;
							}

							Const.recordUser(response.body().firstName,
									response.body().lastName,
									response.body().email,
									response.body().gender,
									Integer.parseInt(ageMin),
									Integer.parseInt(ageMax),
									response.body().phone,
									response.body().optin != 0);

							if (Const.useFabric) {
								logUser(response.body());
							}

							UserPreference.signedIn();
							getOnlineDatas();

						} else {
							// combo NOK
							ML.e(TAG, "/login error 1");
							UserPreference.signedOut();
							getOnlineDatas();
						}
					} else {
						ML.e(TAG, "/login error 2");
						UserPreference.signedOut();
						getOnlineDatas();
					}
				}

				@Override
				public void onFailure(Call<LoginResponseAPI> call, Throwable t) {
					ML.e(TAG, "/login failure");
					Const.logOnFailure(t);
					UserPreference.signedOut();
					getOnlineDatas();
				}
			});
		}
	}

	/**
	 * Keeps only the cookie's name and value, the text before the first semicolon: "sid=abc;
	 * Path=/" is stored as "sid=abc".
	 */
	private void setupSessionCookie(final Response resp) {
		if (resp == null || resp.headers() == null) {
			return;
		}

		ML.e("headers : [" + resp.headers().size() + "]");

		String headerContent = resp.headers().get("Set-Cookie");
		if (ML.isValidStr(headerContent)) {
			UserPreference.setCookie(headerContent.split(";")[0]);
		}
	}

	/**
	 * Attaches the user's email, full name and phone to crash reports; the phone serves as the
	 * user identifier.
	 */
	private void logUser(final LoginResponseAPI loginResponse) {
		ML.e("Crashlytics Normal logUser : [" + loginResponse.email + "] [" + loginResponse.firstName + "_" + loginResponse.lastName + "] [" + loginResponse.phone + "]");

		Crashlytics.setUserEmail(loginResponse.email);
		Crashlytics.setUserName(loginResponse.firstName + " " + loginResponse.lastName);
		Crashlytics.setUserIdentifier(loginResponse.phone);
	}

	/**
	 * Loads types and shops from the local tables and leaves the timestamp alone, so the next
	 * launch tries online again once the gap has passed. The data flag is set before picto loading
	 * starts.
	 */
	private void getOfflineDatas() {
		shopTypes = ShopTypeDB.listAll(ShopTypeDB.class);

		if (ConstRecharge.shops == null) {
			ConstRecharge.shops = new ArrayMap<String, ShopDB>();
			for (final ShopDB shop : ShopDB.listAll(ShopDB.class)) {
				ConstRecharge.shops.put(shop.identifier, shop);
			}
		}
		isLoadDatasFinished = true;
		new GetDatasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Called once per picto load that starts, plus once by GetDatasTask for itself.
	 */
	private synchronized void callBackStarted() {
		nbCallbacksStarted++;
		ML.e("total callbacks started : " + nbCallbacksStarted);
	}

	private synchronized void callbackReceived() {
		nbCallbacksReceived++;
		ML.e("total callbacks received : " + nbCallbacksReceived);
		ML.e("total callbacks missing : " + (nbCallbacksStarted - nbCallbacksReceived));
		// Example: two shop types start four loads, so started is 5 counting the task itself. Four
		// listener callbacks and the task's own final call bring received to 5, and whichever
		// comes last sets the flag.
		if (nbCallbacksReceived == nbCallbacksStarted) {
			isLoadImagesFinished = true;
		}
	}

	/**
	 * Loads the open and closed picto of each shop type into ConstRecharge.pictos, counting starts
	 * and results so isLoadImagesFinished is set once every picto has loaded, failed or been
	 * cancelled.
	 */
	private class GetDatasTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			ML.e(TAG, "GetDatasTask - doInBackground");
			// One count of its own until every load has started: the pictos are finished only then.
			callBackStarted();
			for (final ShopTypeDB shopType : shopTypes) {
				ImageLoader.getInstance().loadImage(shopType.pictoOpenURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						ML.e(TAG, "pictoOpenURL onLoadingStarted");
						callBackStarted();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// An entry already present for the same URL is kept, so two types sharing
						// a picto store it once.
						if (!ConstRecharge.pictos.containsKey(imageUri)) {
							ConstRecharge.pictos.put(imageUri, loadedImage);
						}
						ML.e(TAG, "pictoOpenURL onLoadingComplete");
						callbackReceived();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						ML.e(TAG, "pictoOpenURL onLoadingFailed");
						callbackReceived();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						ML.e(TAG, "pictoOpenURL onLoadingCancelled");
						callbackReceived();
					}
				});

				ImageLoader.getInstance().loadImage(shopType.pictoCloseURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						ML.e(TAG, "pictoClosURL onLoadingStarted");
						callBackStarted();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Same rule as for open pictos: the first bitmap stored for a URL is kept.
						if (!ConstRecharge.pictos.containsKey(imageUri)) {
							ConstRecharge.pictos.put(imageUri, loadedImage);
						}
						ML.e(TAG, "pictoClosURL onLoadingComplete");
						callbackReceived();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						ML.e(TAG, "pictoClosURL onLoadingFailed");
						callbackReceived();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						ML.e(TAG, "pictoClosURL onLoadingCancelled");
						callbackReceived();
					}
				});
			}

			// Also with no shop types, when no listener fires, this sets the flag.
			callbackReceived();
			return null;
		}
	}

	/**
	 * Resets the shared state on the main thread, then starts the polling loop and the data load
	 * in the background.
	 */
	private class InitServiceRechargeTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ML.e(TAG, "InitServiceRechargeTask - onPreExecute");

			// The flags and counters are static, so without this reset a second visit would still
			// see the previous run's true flags and open the map at once.
			isLoadImagesFinished = false;
			isLoadDatasFinished = false;
			nbCallbacksStarted = 0;
			nbCallbacksReceived = 0;
		}

		@Override
		protected Void doInBackground(String... arg0) {
			ML.e(TAG, "InitServiceRechargeTask - doInBackground");
			// Polling starts before loading, so the first check comes at about 1 s however the
			// loading goes.
			waitThenStartActivity(true);
			initDatabaseThenGetDatas();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			ML.e(TAG, "InitServiceRechargeTask - onPostExecute");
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

	/**
	 * Inserts a type only if no row has the same identifier; an existing row is left unchanged.
	 */
	private void addShopTypeInDB(final String identifier, final String name, final String pictoOpenURL, final String pictoCloseURL) {
		final List<ShopTypeDB> shopTypes = ShopTypeDB.find(ShopTypeDB.class, "identifier = ?", identifier);
		if (shopTypes == null || shopTypes.isEmpty()) {
			final ShopTypeDB shopType = new ShopTypeDB(identifier, name, pictoOpenURL, pictoCloseURL);
			shopType.save();
		}
	}

	private void addShopInDB(final String identifier,
							 final String name,
							 final String photoURL,
							 final String photoVersion,
							 final String shopTypeIdentifier,
							 final String lat,
							 final String lng,
							 final String address,
							 final String description,
							 final String openingHours,
							 final String taUrl,
							 final String taRatingUrl,
							 final String taRecommendation,
							 final String fbId,
							 final String fbLikes) {

		// Same insert-if-absent rule as for shop types.
		final List<ShopDB> shops = ShopDB.find(ShopDB.class, "identifier = ?", identifier);
		if (shops == null || shops.isEmpty()) {
			final ShopDB shop = new ShopDB(identifier, name, photoURL, photoVersion, shopTypeIdentifier, lat, lng, address, description, openingHours, taUrl, taRatingUrl, taRecommendation, fbId, fbLikes);
			shop.save();
		}
	}

	/**
	 * Returns epoch 0 when no successful online load has been stored.
	 */
	private Date lastUpdate() {
		final long timestamp = Const.sharedPreferences.getLong(SERVICE_RECHARGE_LAST_UPDATE_TIMESTAMP, 0);
		return new Date(timestamp);
	}

	/**
	 * Blocks the calling thread on syncObject until another thread notifies it; an interrupt is
	 * printed and ends the wait.
	 */
	private void myWait() {
		synchronized (syncObject) {
			try {
				syncObject.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unused")
	private void myNotify() {
		synchronized (syncObject) {
			syncObject.notify();
		}
	}
}
