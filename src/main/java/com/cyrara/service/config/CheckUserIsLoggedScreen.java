/*
 * Runs a sign-in screen that takes an email and password or a Facebook login, sends them to the
 * login or signup endpoint, and keeps the returned token, user ID and session cookie. After a
 * successful sign-in, callServiceWS resets the shared static flags and counters, starts a 100 ms
 * poll, and fetches the service catalog. The catalog rebuilds the permission, service and
 * permission-link tables, and GetDatasTask then preloads each service's images on a background
 * thread. The poll ends only when both flags are true, and then it may request charge info and
 * open the shop registration screen. The logo and dot animations start in onResume and stop on
 * pause, on back and before each navigation.
 */
package com.cyrara.service.config;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.api.service.PermissionAPI;
import com.cyrara.resource.api.service.PermissionWithDescriptionAPI;
import com.cyrara.resource.api.service.ServiceAPI;
import com.cyrara.resource.api.service.ServiceResponseAPI;
import com.cyrara.resource.api.service.ServicesAPI;
import com.cyrara.resource.api.user.FacebookGrapResponseAPI;
import com.cyrara.resource.api.user.LoginResponseAPI;
import com.cyrara.resource.api.user.RegisterResponseAPI;
import com.cyrara.resource.api.user.UserAPI;
import com.cyrara.resource.db.PermissionDB;
import com.cyrara.resource.db.PermissionWithDescriptionDB;
import com.cyrara.resource.db.ServiceDB;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.api.BubbleConfigAPI;
import com.cyrara.service.config.api.ChargeInfoResponseAPI;
import com.cyrara.service.config.utils.ConstConfig;
import com.cyrara.service.hybrid.HybridService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckUserIsLoggedScreen extends BaseActivity {
	private final String TAG = getClass().getSimpleName();

	/**
	 * These flags and counters are static, so every instance of this screen shares them. The flags
	 * are written from Retrofit callbacks and from the background task, and the UI-thread poll
	 * reads them, which is why they are volatile. The counters are changed only through
	 * callBackStarted and callbackReceived.
	 */
	private static volatile boolean isLoadImagesFinished = false;
	private static volatile boolean isLoadDatasFinished = false;
	private static int nbCallbacksStarted = 0;
	private static int nbCallbacksReceived = 0;
	private DrawerLayout mDrawer = null;
	/**
	 * animateAppBarLogo and animateDots check this flag before they start or reschedule anything.
	 * stopAnimations sets it to true and startAnimations clears it.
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

	// Views
	private EditText email = null;
	private EditText password = null;

	// Facebook
	private CallbackManager callbackManager = null;
	/**
	 * This toast is created once in initControl and is shown each time a Facebook signup request
	 * is enqueued.
	 */
	private Toast message = null;
	/**
	 * The progress overlay is looked up lazily. The success paths look it up when it is null, but
	 * the error and failure callbacks use it directly.
	 */
	private RelativeLayout mProgressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ML.e(TAG, "ST_onCreate");

		// Si la bubble Lancement est terminé
		if (Const.checkIfSplashActivityIsDone(this)) {
			setContentView(R.layout.activity_check_user_is_logged_screen);

			// If any drawer setup step throws, the app's launch intent is started with CLEAR_TOP,
			// and initUI and initControl still run afterwards.
			try {
				// Init du drawer
				mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open,
						R.string.navigation_drawer_close);
				mDrawer.setDrawerListener(toggle);
				toggle.syncState();

				// Init de la listview
				ListView lv = (ListView) findViewById(R.id.nav_view_menu_items);
				// The drawer rows come from the shared Const.menuBubbles list. Each row is built
				// by MyAdapter, which navigates when the row is tapped.
				ArrayAdapter<MenuBubble> adapter = new MyAdapter(this, Const.menuBubbles);
				lv.setAdapter(adapter);

				findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myStartActivity(Const.loginUserClass);
					}
				});

				((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(
						R.string.nav_drawer_version_number, Const.versionName));
			} catch (Exception e) {
				startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().
						getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}

			// initUI must run first because it sets appBarLogo, which animateAppBarLogo rotates
			// once onResume starts the animations.
			initUI();
			initControl();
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

		appBarLogo = ((ImageView) findViewById(R.id.app_bar_bubbles_logo));

		ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);
	}

	private void initControl() {
		email = ((EditText) findViewById(R.id.email_edit));
		password = ((EditText) findViewById(R.id.pass_edit));
		// The callback manager has to exist before onActivityResult forwards the Facebook login
		// result to it. The forwarded result is what makes the registered FacebookCallback fire.
		callbackManager = CallbackManager.Factory.create();
		message = Toast.makeText(this, "Veuillez patienter pendant que nous communiquons avec Facebook", Toast.LENGTH_LONG);

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						if (mProgressBar == null) {
							mProgressBar = (RelativeLayout)findViewById(R.id.progress_bar);
						}

						mProgressBar.setVisibility(View.VISIBLE);

						Bundle params = new Bundle();
						params.putString("fields", "id,name,email,first_name,last_name,age_range,birthday,gender");

						GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
								if (jsonObject != null) {
									FacebookGrapResponseAPI myGraphResp = new Gson().fromJson(jsonObject.toString(),
											FacebookGrapResponseAPI.class);

									// Missing age bounds become 0, and a max below the min becomes
									// 999. For example, min "21" with max null gives 21 and 0, and
									// since 0 < 21 the max is stored as "999". With min null and
									// max "17" the result is 0 and 17, which stay unchanged.
									int ageMin = myGraphResp.ageRange.min == null ? 0 : Integer.parseInt(myGraphResp.ageRange.min);
									int ageMax = myGraphResp.ageRange.max == null ? 0 : Integer.parseInt(myGraphResp.ageRange.max);

									myGraphResp.ageRange.min = String.valueOf(ageMin);
									myGraphResp.ageRange.max = String.valueOf(ageMax < ageMin ? 999 : ageMax);

									loginWithFacebook(myGraphResp);
								} else {
									// When the Graph call returns no JSON, only the overlay is
									// hidden and no signup request is sent.
									mProgressBar.setVisibility(View.GONE);
								}
							}
						});

						request.setParameters(params);
						request.executeAsync();
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
						exception.printStackTrace();
					}
				});
	}

	private void loginWithFacebook(final FacebookGrapResponseAPI facebookGrapResponseAPI) {
		// The country defaults to "FR" and is replaced by the SIM country ISO code when that code
		// is non-empty.
		String country = "FR";

		if (Const.telephonyManager.getSimCountryIso() != null && !TextUtils.isEmpty(Const.telephonyManager.getSimCountryIso())) {
			country = Const.telephonyManager.getSimCountryIso();
		}

		// The gender sent is the first letter of Facebook's value in upper case, so "male" becomes
		// "M". The age bounds are parsed back into ints from the strings normalised in
		// onCompleted, so they are always numeric here.
		Const.retrofit.create(UserAPI.class).signup("Facebook", facebookGrapResponseAPI.email, facebookGrapResponseAPI.firstName,
				facebookGrapResponseAPI.lastName, Const.locale.toString(), country,
				facebookGrapResponseAPI.gender.substring(0, 1).toUpperCase(),
				0, Integer.parseInt(facebookGrapResponseAPI.ageRange.min),
				Integer.parseInt(facebookGrapResponseAPI.ageRange.max), null, null, null,
				facebookGrapResponseAPI.id,
				Const.deviceID).enqueue(new Callback<RegisterResponseAPI>() {
			@Override
			public void onResponse(Call<RegisterResponseAPI> call, Response<RegisterResponseAPI> response) {
				// La communication s'est bien passé avec le serveur
				if (response.isSuccessful()) {
					// There are three outcomes. A 2xx response with success stores the session. A
					// 2xx response without success shows the server's errorMessage. A non-2xx
					// response shows a generic Facebook signup failure text.
					if (response.body().success) {
						ML.e(TAG, "/signup success");
						// The token and user ID are written both to the static fields and to
						// shared preferences, so the in-memory values and the stored values match.
						Const.token = response.body().token;
						Const.sharedPreferences.edit().putString(
								Const.BSP_TOKEN_STRING, Const.token).apply();

						Const.userID = response.body().userID;
						Const.sharedPreferences.edit().putString(
								Const.BSP_USER_ID_STRING, Const.userID).apply();

						Const.bubbles.setBeaconUserID(Const.userID);
						// Facebook signups record an empty phone, and any non-zero optin value
						// counts as opted in.
						Const.recordUser(facebookGrapResponseAPI.firstName, facebookGrapResponseAPI.lastName,
								facebookGrapResponseAPI.email, facebookGrapResponseAPI.gender.substring(0, 1).toUpperCase(),
								Integer.parseInt(facebookGrapResponseAPI.ageRange.min),
								Integer.parseInt(facebookGrapResponseAPI.ageRange.max), "", response.body().optin != 0);

						// Pour la session on enregistre le cookie
						setupSessionCookie(response);

						if (Const.useFabric) {
							logUser(facebookGrapResponseAPI);
						}

						UserPreference.signedIn();

						// On this path the overlay is hidden before the catalog loads. The email
						// path instead keeps it visible until callChargeInfo hides it.
						mProgressBar.setVisibility(View.GONE);
						callServiceWS();
					} else {
						ML.e(TAG, "/signup error 1");
						mProgressBar.setVisibility(View.GONE);
						Toast.makeText(CheckUserIsLoggedScreen.this, response.body().errorMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					ML.e(TAG, "/signup error 2");
					mProgressBar.setVisibility(View.GONE);
					Toast.makeText(CheckUserIsLoggedScreen.this, R.string.facebook_signup_failed, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<RegisterResponseAPI> call, Throwable t) {
				ML.e(TAG, "/signup failure");
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(CheckUserIsLoggedScreen.this, R.string.facebook_signup_failed, Toast.LENGTH_LONG).show();
				Const.logOnFailure(t);
			}
		});

		// The toast is shown right after the request is enqueued, while the signup call is still
		// pending.
		message.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		ML.e(TAG, "onResume");

		startAnimations();
	}

	@Override
	protected void onPause() {
		stopAnimations();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarding the result here is what delivers the Facebook login outcome to the callback
		// registered in initControl.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The two logUser overloads differ only in the identifier they send: the phone number for
	 * email login and the Facebook id for Facebook login.
	 */
	private void logUser(LoginResponseAPI loginResponseAPI) {
		ML.e("Crashlytics Normal logUser : [" + loginResponseAPI.email + "] " +
				"[" + loginResponseAPI.firstName + "_" + loginResponseAPI.lastName + "] " +
				"[" + loginResponseAPI.phone + "]");

		Crashlytics.setUserEmail(loginResponseAPI.email);
		Crashlytics.setUserName(loginResponseAPI.firstName + " " + loginResponseAPI.lastName);
		Crashlytics.setUserIdentifier(loginResponseAPI.phone);
	}

	private void logUser(FacebookGrapResponseAPI graphResponse) {
		ML.e("Crashlytics Facebook logUser : [" + graphResponse.email + "] " +
				"[" + graphResponse.firstName + "_" + graphResponse.lastName + "] " +
				"[" + graphResponse.id + "]");
		Crashlytics.setUserEmail(graphResponse.email);
		Crashlytics.setUserName(graphResponse.firstName + " " + graphResponse.lastName);
		Crashlytics.setUserIdentifier(graphResponse.id);
	}

	// Fonction qui permet de recuperer le cookie
	private void setupSessionCookie(Response resp) {
		// Only one Set-Cookie value is read, and only the part before its first ';' is kept. For
		// example, "sid=abc; Path=/; HttpOnly" is stored as "sid=abc".
		if (resp != null && resp.headers() != null) {
			ML.e("headers : [" + resp.headers().size() + "]");
			String headerContent = resp.headers().get("Set-Cookie");

			if (ML.isValidStr(headerContent)) {
				UserPreference.setCookie(headerContent.split(";")[0]);
			}
		}
	}

	public void onConnectionClick(View view) {
		ML.e(TAG, "onConnectionClick");

		// When either field is empty the click does nothing and shows no message.
		if (!email.getText().toString().isEmpty() && !password.getText().toString().isEmpty()) {
			if (mProgressBar == null) {
				mProgressBar = (RelativeLayout)findViewById(R.id.progress_bar);
			}

			mProgressBar.setVisibility(View.VISIBLE);
			Const.retrofit.create(UserAPI.class).login(email.getText().toString(), password.getText().toString(), null, Const.deviceID).enqueue(new Callback<LoginResponseAPI>() {
				@Override
				public void onResponse(Call<LoginResponseAPI> call, Response<LoginResponseAPI> response) {
					// La communication s'est bien passé avec le serveur
					if (response.isSuccessful()) {
						if (response.body().success) {
							ML.e(TAG, "/login success");
							// The cookie is saved before the token here and after it in the
							// Facebook path. Both orders finish before callServiceWS runs.
							setupSessionCookie(response);

							Const.token = response.body().token;
							Const.sharedPreferences.edit().putString(
									Const.BSP_TOKEN_STRING, Const.token).apply();

							Const.userID = response.body().userID;
							Const.sharedPreferences.edit().putString(
									Const.BSP_USER_ID_STRING, Const.userID).apply();

							Const.bubbles.setBeaconUserID(Const.userID);
							// Each age bound stays "0" when the body has no age range or the bound
							// is null or empty. Otherwise the server's string is parsed as it is.
							String min = "0";
							String max = "0";

							if (response.body().ageRange != null && response.body().ageRange.min != null &&
									!response.body().ageRange.min.isEmpty()) {
								min = response.body().ageRange.min;
							}

							if (response.body().ageRange != null && response.body().ageRange.max != null &&
									!response.body().ageRange.max.isEmpty()) {
								max = response.body().ageRange.max;
							}

							Const.recordUser(response.body().firstName, response.body().lastName, response.body().email,
									response.body().gender, Integer.parseInt(min),
									Integer.parseInt(max), response.body().phone, response.body().optin != 0);

							if (Const.useFabric) {
								logUser(response.body());
							}

							UserPreference.signedIn();

							// The overlay stays visible through the catalog and image loading and
							// is hidden later in callChargeInfo.
							callServiceWS();
						} else {
							ML.e(TAG, "/login error 1");
							mProgressBar.setVisibility(View.GONE);
							Toast.makeText(CheckUserIsLoggedScreen.this, response.body().errorMessage, Toast.LENGTH_LONG).show();
						}
					} else {
						// A non-2xx login response only hides the overlay and shows no message.
						ML.e(TAG, "/login error 2");
						mProgressBar.setVisibility(View.GONE);
					}
				}

				@Override
				public void onFailure(Call<LoginResponseAPI> call, Throwable t) {
					ML.e(TAG, "/login failure");
					mProgressBar.setVisibility(View.GONE);
					Const.logOnFailure(t);
				}
			});
		}
	}

	public void onFacebookClick(View view) {
		ML.e(TAG, "onFacebookClick");

		// The result of this request comes back through onActivityResult to callbackManager, and
		// then to the onSuccess, onCancel or onError handler registered in initControl.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday"));
	}

	public void onForgotPwdClick(View view) {
		ML.e(TAG, "onForgotPwdClick");
	}

	public void onRegisterClick(View view) {
		ML.e(TAG, "onRegisterClick");
	}

	private void callServiceWS() {
		// Both flags and both counters are reset before the poll starts, so values left true from
		// an earlier run cannot end this poll early. The poll is started before the request, but
		// its first check waits 100 ms.
		CheckUserIsLoggedScreen.isLoadImagesFinished = CheckUserIsLoggedScreen.isLoadDatasFinished = false;
		CheckUserIsLoggedScreen.nbCallbacksStarted = CheckUserIsLoggedScreen.nbCallbacksReceived = 0;
		waitThenStartActivity();

		getOnlineDatas();
	}

	private void getOnlineDatas() {
		// On success the steps run in this order: record the update timestamp, rebuild the
		// permissions table, then rebuild the services table with their permission links. The
		// links look up permission rows by identifier, so the permissions must be inserted first.
		// Only then is the data flag set and the image task started.
		Const.retrofit.create(ServicesAPI.class).service("Android", Const.deviceID).enqueue(new Callback<ServiceResponseAPI>() {
			@Override
			public void onResponse(Call<ServiceResponseAPI> call, Response<ServiceResponseAPI> response) {
				// La communication s'est bien passé avec le serveur
				if (response.isSuccessful()) {
					ML.e(TAG, "/service success");

					long timestamp = new Date().getTime();
					Const.sharedPreferences.edit().putLong(Const.APP_SPLASH_LAST_UPDATE_TIMESTAMP,
							timestamp).apply();

					// Because the table is emptied first, the duplicate check in addPermissionInDB
					// only affects identifiers repeated within this response, and the first
					// occurrence is the one kept.
					PermissionDB.deleteAll(PermissionDB.class);

					for(PermissionAPI perm : response.body().permissions) {
						addPermissionInDB(perm.id, perm.picto.pictoWhiteURL,
								perm.picto.pictoBlackURL, perm.backgroundColor, perm.backgroundType);
					}

					PermissionWithDescriptionDB.deleteAll(PermissionWithDescriptionDB.class);
					ServiceDB.deleteAll(ServiceDB.class);

					for(ServiceAPI service : response.body().services) {
						// Only services whose code has an entry in servicesMap or that have a
						// hybrid URL are stored. Other codes in the response are dropped.
						if (Const.servicesMap.containsKey(service.code) || service.hybridURL != null) {
							ServiceDB serviceDB = addServiceInDB(service.id, service.code, service.name, service.description,
									service.pictoURL, service.pictoSplashURL, service.pictoThumbURL,
									service.pictoColor, service.backgroundImage,
									service.backgroundType, service.version, service.type, service.hybridURL,
									service.activated);

							if (service.permissions != null) {
								List<PermissionDB> tmpPermsDB = null;

								for (PermissionWithDescriptionAPI permAPI : service.permissions) {
									// A link is added only when a permission row with that
									// identifier exists, which means it must have been listed in
									// the response's permissions. Otherwise the link is skipped.
									tmpPermsDB = PermissionDB.find(PermissionDB.class, "identifier = ?", permAPI.id);

									if (tmpPermsDB != null && !tmpPermsDB.isEmpty()) {
										addPermWithDescInDB(tmpPermsDB.get(0), serviceDB, permAPI.description);
									}
								}
							}
						}
					}

					// Const.services is read back from the database, so it holds only the services
					// that passed the filter above, each code once.
					Const.services = ServiceDB.listAll(ServiceDB.class);
					// The data flag is set before the task starts. The images flag stays false
					// until the task and its loads report back through callbackReceived.
					CheckUserIsLoggedScreen.isLoadDatasFinished = true;
					new GetDatasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					ML.e(TAG, "/service error");
					// The poll goes on with the services already loaded.
					CheckUserIsLoggedScreen.isLoadDatasFinished = CheckUserIsLoggedScreen.isLoadImagesFinished = true;
				}
			}

			@Override
			public void onFailure(Call<ServiceResponseAPI> call, Throwable t) {
				ML.e(TAG, "/service failure");
				Const.logOnFailure(t);
				CheckUserIsLoggedScreen.isLoadDatasFinished = CheckUserIsLoggedScreen.isLoadImagesFinished = true;
			}
		});
	}

	/**
	 * A permission is inserted only when no row with this identifier exists yet. A repeated
	 * identifier is ignored.
	 */
	private void addPermissionInDB(String identifier, String pictoWhiteURL,
								   String pictoBlackURL, String backgroundColor, String backgroundType) {
		List<PermissionDB> perms = PermissionDB.find(PermissionDB.class, "identifier = ?", identifier);
		if (perms == null || perms.isEmpty()) {
			new PermissionDB(identifier, pictoWhiteURL,
					pictoBlackURL, backgroundColor, backgroundType).save();
		}
	}

	/**
	 * When a row with this code already exists, that row is returned unchanged, so later services
	 * with the same code are not saved and their permission links attach to the first row. The
	 * imageURL and imageColor parameters receive the service's backgroundImage and backgroundType.
	 */
	private ServiceDB addServiceInDB(String identifier, String code, String name, String description,
								   String pictoURL, String pictoSplashURL, String pictoThumbURL, String pictoColor, String imageURL,
								   String imageColor, String version, String type, String hybridURL, String activated) {

		ServiceDB service;
		List<ServiceDB> services = ServiceDB.find(ServiceDB.class, "code = ?", code);
		if (services == null || services.isEmpty()) {
			service = new ServiceDB(identifier, code, name, description,
							pictoURL, pictoSplashURL, pictoThumbURL, pictoColor, imageURL,
							imageColor, version, type, hybridURL, activated);
			service.save();
		} else {
			service = services.get(0);
		}

		return service;
	}

	/**
	 * There is no duplicate check here, so each call saves a new link row.
	 */
	private void addPermWithDescInDB(PermissionDB permissionDB, ServiceDB serviceDB, String description) {
			new PermissionWithDescriptionDB(permissionDB, serviceDB, description).save();
	}

	private synchronized void callBackStarted() {
		nbCallbacksStarted++;
	}

	/**
	 * As an example, take one service. The task's own count makes started 1, and its three loads
	 * raise it to 4. If all three finish before the task ends, received reaches 3, which is below
	 * 4. The task's final call then brings received to 4, and the flag is set.
	 */
	private synchronized void callbackReceived() {
		nbCallbacksReceived++;

		// Images count as finished once every started load has reported back. The flag is set only
		// here, and only once GetDatasTask has started every load (it holds one count of its own
		// until then), so the poll waits for all of them, and for none when no load starts.
		if (nbCallbacksReceived >= nbCallbacksStarted) {
			isLoadImagesFinished = true;
		}
	}

	/**
	 * The outer Runnable puts the work on the UI thread, so the Handler created there uses the
	 * main looper. Every 100 ms the poll checks both flags and reschedules itself until they are
	 * true, with no limit on the number of retries.
	 */
	private void waitThenStartActivity() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isLoadImagesFinished && isLoadDatasFinished) {
							// The global success flag is set before the charge info request is
							// sent.
							Const.splashActivityIsFinishedSuccessfully = true;
							callChargeInfo();
						} else {
							waitThenStartActivity();
						}
					}
				}, 100);
			}
		});
	}

	private void callChargeInfo() {
		// Si c'est l'usage normal
		if (ConstConfig.usage == ConstConfig.USAGE_COMMERCE_PUBLIC) {
			// Si l'utilisateur est connecté
			if (UserPreference.isSignedIn()) {
				Const.retrofit.create(BubbleConfigAPI.class).chargeInfo().enqueue(new Callback<ChargeInfoResponseAPI>() {
					@Override
					public void onResponse(Call<ChargeInfoResponseAPI> call, Response<ChargeInfoResponseAPI> response) {
						if (response.isSuccessful()) {
							ML.e(TAG, "/charge/info success");
							ConstConfig.chargeInfos = response.body();

							if (mProgressBar == null) {
								mProgressBar = (RelativeLayout)findViewById(R.id.progress_bar);
							}

							mProgressBar.setVisibility(View.GONE);

							// The navigation goes through myStartActivity, which also closes the
							// drawer and stops the animations.
							myStartActivity(ShopRegistrationScreen1.class);
						} else {
							ML.e(TAG, "/charge/info error");
							mProgressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure(Call<ChargeInfoResponseAPI> call, Throwable t) {
						ML.e(TAG, "/charge/info failure");
						Const.logOnFailure(t);
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	@Override
	public void onBackPressed() {
		ML.e(TAG, "onBackPressed");

		// Si le drawer est ouvert on le ferme
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		} else {
			stopAnimations();
			super.onBackPressed();
		}
	}

	/**
	 * Every navigation from this screen goes through the Intent overload, which closes the drawer
	 * and stops the animations before the new activity starts.
	 */
	private void myStartActivity(Class<?> activityClass) {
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
		stopAnimations = false;

		// If stopAnimations runs during this delay, the flag turns both calls into no-ops,
		// although animateDots still creates its handler and runnable.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				animateAppBarLogo();
				animateDots();
			}
		}, Const.WAIT_BEFORE_ANIMATIONS);
	}

	/**
	 * The first call builds the animator, handler and runnable. Every call then starts a full 0 to
	 * 360 degree rotation and reposts itself after ANIMATION_LOGO_GAP, so a rotation starts once
	 * per gap until the loop is stopped.
	 */
	private void animateAppBarLogo() {
		if (animAppBarLogo == null) {
			animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation", 0.0f, 360f);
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
			animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
		}
	}

	private void animateDots() {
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
			animDots = ((ImageView)findViewById(R.id.anim_dots));
		}

		if (!stopAnimations) {
			if (frameAnimDots == null && animDots != null) {
				// The cast requires the dots view's drawable to be an AnimationDrawable.
				frameAnimDots = (AnimationDrawable)animDots.getDrawable();
			}

			// Stopping a running animation first makes start replay it from the first frame
			// instead of doing nothing. The dots restart this way every 2500 ms.
			if (frameAnimDots != null && frameAnimDots.isRunning()) {
				frameAnimDots.stop();
			}

			if (frameAnimDots != null) {
				frameAnimDots.start();
			}

			animDotsHandler.postDelayed(animDotsRunnable, 2500);
		}
	}

	/**
	 * The null checks cover a call made before the animations exist, for example a pause that
	 * happens before the start delay has elapsed. Removing the posted runnables is what ends both
	 * self-reposting loops.
	 */
	private void stopAnimations() {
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
			((ImageView)view.findViewById(R.id.image)).setImageResource(menu.imageID);
			((TextView)view.findViewById(R.id.text)).setText(menu.text);

			view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ctx is this activity, so tapping the row for this screen only closes the
					// drawer. Any other row navigates and then closes the drawer.
					if (menu.activity != ctx.getClass()) {
						myStartActivity(menu.activity);
					}

					mDrawer.closeDrawer(GravityCompat.START);
				}
			});

			return view;
		}
	}

	/**
	 * Runs on the thread-pool executor. For each loaded service it resolves the activity class,
	 * builds a tinted background bitmap and preloads three images, and every load is counted
	 * toward the images flag.
	 */
	private class GetDatasTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(final String... args) {
			ML.e(TAG, "GetDatasTask - doInBackground");
			// This count is held until the last line of the method, so the flag cannot be set
			// while loads are still being started.
			callBackStarted();

			for (final ServiceDB service : Const.services) {
				// A code that has an entry in servicesMap uses that activity class, and any other
				// code falls back to HybridService.
				service.activityClass = Const.servicesMap.containsKey(service.code) ? Const.servicesMap.get(service.code) : HybridService.class;
				// Pour les images à nuance
				service.pictoBG = BitmapFactory.decodeResource(getResources(),
						R.drawable.service_picto_background).copy(Bitmap.Config.ARGB_8888, true);
				// The bitmap is drawn onto itself with an SRC_IN colour filter, which replaces
				// every pixel's colour with pictoColor and keeps its alpha. pictoColor must be a
				// string Color.parseColor accepts, such as "#FF8800".
				Paint paint = new Paint();
				paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(service.pictoColor), PorterDuff.Mode.SRC_IN));
				Canvas canvas = new Canvas(service.pictoBG);
				canvas.drawBitmap(service.pictoBG, 0, 0, paint);

				// Each of the three loads adds one to the started count when it starts and one to
				// the received count when it completes, fails or is cancelled.
				ImageLoader.getInstance().loadImage(service.pictoURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						ML.e(TAG, "onLoadingStarted");
						callBackStarted();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ML.e(TAG, "onLoadingComplete");
						callbackReceived();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						ML.e(TAG, "onLoadingFailed");
						callbackReceived();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						ML.e(TAG, "onLoadingCancelled");
						callbackReceived();
					}
				});

				ImageLoader.getInstance().loadImage(service.pictoSplashURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						ML.e(TAG, "onLoadingStarted");
						callBackStarted();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ML.e(TAG, "onLoadingComplete");
						callbackReceived();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						ML.e(TAG, "onLoadingFailed");
						callbackReceived();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						ML.e(TAG, "onLoadingCancelled");
						callbackReceived();
					}
				});

				ImageLoader.getInstance().loadImage(service.pictoThumbURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						ML.e(TAG, "onLoadingStarted");
						callBackStarted();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ML.e(TAG, "onLoadingComplete");
						callbackReceived();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						ML.e(TAG, "onLoadingFailed");
						callbackReceived();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						ML.e(TAG, "onLoadingCancelled");
						callbackReceived();
					}
				});
			}

			// This call releases the task's own count and can be the call that sets the images
			// flag.
			callbackReceived();
			return null;
		}
	}
}
