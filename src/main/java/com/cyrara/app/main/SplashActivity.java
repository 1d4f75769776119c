/*
 * Runs the launch screen: it fills shared settings in Const (stored device, user and token values,
 * language, the Retrofit client with its default headers), sets up the image loader and drawer
 * menu, then starts a background task. That task first schedules a UI-thread poll, then walks the
 * startup chain. The chain registers the device when none is stored, attempts a login, and loads
 * the service list either from the server (when the last update is older than four hours) or from
 * the local database. The loaded services get a tinted background bitmap and their three picture
 * URLs are preloaded. Two static volatile flags, one set when the service list is ready and one
 * when every image load has ended, tell the poll when to open the next screen.
 */
package com.cyrara.app.main;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrara.app.R;
import com.cyrara.app.beacon.ImageBeaconActivity;
import com.cyrara.app.beacon.ServiceBeaconActivity;
import com.cyrara.app.beacon.UriBeaconActivity;
import com.cyrara.app.beacon.WebViewBeaconActivity;
import com.cyrara.app.user.EditActivity;
import com.cyrara.app.user.LoginActivity;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.api.device.DeviceAPI;
import com.cyrara.resource.api.device.DeviceResponseAPI;
import com.cyrara.resource.api.service.PermissionAPI;
import com.cyrara.resource.api.service.PermissionWithDescriptionAPI;
import com.cyrara.resource.api.service.ServiceAPI;
import com.cyrara.resource.api.service.ServiceResponseAPI;
import com.cyrara.resource.api.service.ServicesAPI;
import com.cyrara.resource.api.user.LoginResponseAPI;
import com.cyrara.resource.api.user.UserAPI;
import com.cyrara.resource.db.PermissionDB;
import com.cyrara.resource.db.PermissionWithDescriptionDB;
import com.cyrara.resource.db.ServiceDB;
import com.cyrara.resource.gcm.GCMRegistrationIntentService;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.SplashConfig;
import com.cyrara.service.hybrid.HybridService;
import com.cyrara.service.psg.SplashPSG;
import com.cyrara.service.recharge.SplashRecharge;
import com.cyrara.service.taxi.SplashTaxi;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A splash screen with no drawer and an ignored back button. It spins the logo while the startup
 * chain runs, then opens MainActivity or a pending beacon screen.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Built from the runtime class, so a subclass would use its own simple name as the tag passed
     * to ML.e.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Set only by stopAnimations and never cleared, so once the next screen starts the logo loop
     * stays stopped for this instance.
     */
    private boolean stopAnimations = false;
    /**
     * Static handle on the most recently created instance, so code outside the activity can reach
     * it.
     */
    public static SplashActivity that = null;

    private ImageView splashLogo = null;
    private ObjectAnimator animSplashLogo = null;
    private Handler animSplashLogoHandler = null;
    private Runnable animSplashLogoRunnable = null;

    /**
     * Written by the service-loading path, which may run on the background task or in a network
     * callback, and read by the poll on the UI thread. Volatile makes each write visible to that
     * poll.
     */
    private static volatile boolean isLoadDatasFinished = false;
    /**
     * Set only by callbackReceived once every started image load has ended; cleared with the other
     * static state in DBTask.onPreExecute.
     */
    private static volatile boolean isLoadImagesFinished = false;

    /**
     * These two counters are changed only inside the synchronized callBackStarted and
     * callbackReceived methods, and they are reset to zero before each startup run.
     */
    private static int nbCallbacksStarted = 0;
    private static int nbCallbacksReceived = 0;

    /**
     * Distinct picture URLs requested during the current GetDatasTask run. A URL shared by several
     * services is loaded only once, so it adds only one start to the counters.
     */
    private static List<String> uriImages = new ArrayList<>();

    /**
     * Time the registration ID wait began. waitForRegistrationID compares it with the current time
     * on every check.
     */
    private Date waitForRegistrationID = null;
    /**
     * In milliseconds: 15000 ms with a check every 100 ms gives about 150 checks before the device
     * call is made without an ID.
     */
    private static final int TIMEOUT_WAIT_FOR_REGISTRATION_ID = 15000;

    /**
     * Set to 3 before each login chain and decremented at the start of every login call. Network
     * failures are retried until it reaches 0, so there are at most three attempts.
     */
    private static int loginRetry = 0;

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, the age past which getServicesDatas asks the server
     * again instead of using the database.
     */
    public static final long UPDATE_GAP = 4 * 60 * 60 * 1000; // 4 hours

    /**
     * The order here matters. initApiDatas must finish before DBTask starts, because the task's
     * chain uses Const.retrofit and the stored device ID straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");
        setContentView(R.layout.activity_splash);

        SplashActivity.that = this;

        Const.mainActivity = MainActivity.class;

        this.splashLogo = findViewById(R.id.splash_logo);

        initApiDatas();
        initImageLoader();
        initNavigationDrawerContent(this);

        // Runs on the thread pool instead of the default serial executor, so the startup chain
        // does not wait behind any other AsyncTask queued in the app.
        new DBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The splash layout has no drawer, so the base class gets null.
     */
    @Override
    protected DrawerLayout getDrawerLayout() {
        return null;
    }

    /**
     * Each resume posts a new delayed start of the logo rotation. The animator itself is built
     * only once, in animateSplashLogo.
     */
    @Override
    protected void onResume() {

        super.onResume();
        ML.e(TAG, "ST_onResume");

        startAnimations();
    }

    /**
     * bubbles REST API
     */
    private void initApiDatas() {
        ML.e("FUCK YOU 1");

        try {

            Const.telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Each getString gives null when nothing was stored. A null device ID later sends
            // initDatabaseThenGetDatas to device registration.
            Const.deviceID = Const.sharedPreferences.getString(Const.BSP_DEVICE_ID_STRING, null);
            Const.userID = Const.sharedPreferences.getString(Const.BSP_USER_ID_STRING, null);
            Const.token = Const.sharedPreferences.getString(Const.BSP_TOKEN_STRING, null);

            // Screen density, such as 2.0 on a 320 dpi screen. It is sent on every request as the
            // X-Device-Scale header.
            Const.screenScale = getResources().getDisplayMetrics().density;
            Const.appLanguage = Const.locale.getLanguage();
            // A locale language missing from the supported list is replaced by that list's first
            // entry, so requests only ever carry a supported language.
            if (!Const.SUPPORTED_LANGUAGES_XX.contains(Const.appLanguage))
                Const.appLanguage = Const.SUPPORTED_LANGUAGES_XX.get(0);

            // The "Z" pattern gives the current offset in the RFC 822 form, such as "+0100". It is
            // taken at launch time, so the daylight-saving state at launch is what gets stored.
            Const.timezone = new SimpleDateFormat("Z", Const.locale).format(new Date());

            // Reads the key from the manifest meta-data. When no meta-data exists, metaData is
            // null, and the exception lands in the catch below.
            Const.apiKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.cyrara.sdk.key");

            Const.versionName = "3.2.3.1";

            // Response fields declared as Date are parsed from strings in this pattern.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();

            // The interceptor runs on every call made through Const.retrofit. It reads the cookie
            // again for each request, so a cookie saved after login applies to later calls without
            // rebuilding the client.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // header() replaces any header already on the request with the same
                            // name, rather than adding a second one.
                            Request.Builder newRequestBuilder = chain
                                    .request()
                                    .newBuilder()
                                    .header("X-Api-Version", "3")
                                    .header("X-Api-Key", Const.apiKey)
                                    .header("X-Application-Language", "" + Const.appLanguage)
                                    .header("X-Device-Scale", "" + Const.screenScale);

                            String cookie = UserPreference.getCookie();
                            // No Cookie header is sent until setupSessionCookie has stored one.
                            if (null != cookie) {
                                newRequestBuilder.header("Cookie", cookie);
                            }

                            return chain.proceed(newRequestBuilder.build());
                        }
                    })
                    .addInterceptor(
                            new HttpLoggingInterceptor()
                                    .setLevel(HttpLoggingInterceptor.Level.NONE)
                    )
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();

            // The URL comes from a system property, with the literal as the fallback. Retrofit
            // rejects a base URL that does not end in "/", and that error would reach the catch
            // below.
            Const.retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("cyrara.api.url", "https://api.app-backend.example/"))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build();

        } catch (Exception e) {
            e.printStackTrace();
            ML.e("FUCK YOU 2");
        }

        ML.e("FUCK YOU 3");
    }

    /**
     * IMAGE LOADER
     */
    private void initImageLoader() {

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .denyCacheImageMultipleSizesInMemory()
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * NAVIGATION DRAWER
     */
    public static void initNavigationDrawerContent(Context that) {

        Const.loginUserClass = LoginActivity.class;
        Const.editUserClass = EditActivity.class;

        Const.menuBubbles = new ArrayList<>(); //  "MY BUBBLES" MENU
        Const.menuBubbles.add(new MenuBubble(that.getResources().getString(R.string.nav_drawer_menu_2), R.drawable.menu_mes_services, MainActivity.class));
        Const.menuBubbles.add(new MenuBubble(that.getResources().getString(R.string.nav_drawer_menu_3), R.drawable.menu_mes_notifications, NotifsActivity.class));
        Const.menuBubbles.add(new MenuBubble(that.getResources().getString(R.string.nav_drawer_menu_5), R.drawable.menu_informations, AboutActivity.class));
    }

    /**
     * Last Update Date
     */
    private Date lastUpdate() {
        long timestamp = Const.sharedPreferences.getLong(Const.APP_SPLASH_LAST_UPDATE_TIMESTAMP, 0);
        return new Date(timestamp);
    }

    /**
     * DATABASE
     */
    private void initDatabaseThenGetDatas() {

        Const.servicesMap = new HashMap<>();
        Const.servicesMap.put("BUBBLES_SERVICE_CHARGE", SplashRecharge.class);
        Const.servicesMap.put("BUBBLES_SERVICE_CONFIG", SplashConfig.class);
        Const.servicesMap.put("BUBBLES_SERVICE_PSG", SplashPSG.class);
        Const.servicesMap.put("BUBBLES_SERVICE_TAXI", SplashTaxi.class);

        if (Const.deviceID == null)
            showPopUpRequireInternet(this);
        else {

            if (!Const.isNetworkAvailable(this)) {

                getOfflineDatas();

            } else {

                // LOGIN
                loginRetry = 3;
                login();
            }
        }
    }

    /**
     * pop-up that ask user to activate internet
     */
    private void showPopUpRequireInternet(final Context that) {

        if (Const.isNetworkAvailable(this))
            getDeviceID();
        else {
            // AlertDialog
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(that).setMessage(R.string.activate_data_network).setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ML.e(TAG, "User accepted to enable Data Network !");
                                    showPopUpRequireInternet(that);
                                }
                            })
                            .setNegativeButton("Quitter", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ML.e(TAG, "User refused to enable Data Network.");
                                    SplashActivity.this.finish();
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * get and store deviceID
     */
    private void getDeviceID() {

        startService(new Intent(SplashActivity.this, GCMRegistrationIntentService.class)); // BEACON API ACCESS beaconRegistrationID

        ML.e("wxkjfgqsk", "1 registrationID : [" + Const.sharedPreferences.getString(Const.BSP_REGISTRATION_ID_STRING, null) + "]");

        // DEVICE
        String registrationID = Const.sharedPreferences.getString(Const.BSP_REGISTRATION_ID_STRING, null);

        if (Const.isNetworkAvailable(this)) {

            if (registrationID != null)
                callDeviceWS(registrationID, 0);

            else {
                // The timer starts here, before the first check, so the 15 s limit counts from
                // this call.
                waitForRegistrationID = new Date();
                waitForRegistrationID();
            }

        } else {
            getOfflineDatas();
        }
    }

    /**
     * Polls every 100 ms until a registration ID is stored or the timeout is reached
     */
    private void waitForRegistrationID() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ML.e("wxkjfgqsk", "2 registrationID : [" + Const.sharedPreferences.getString(Const.BSP_REGISTRATION_ID_STRING, null) + "]");
                        String registrationID = Const.sharedPreferences.getString(Const.BSP_REGISTRATION_ID_STRING, null);

                        if (registrationID == null && new Date().getTime() - waitForRegistrationID.getTime() <= TIMEOUT_WAIT_FOR_REGISTRATION_ID)
                            waitForRegistrationID();

                        else
                            callDeviceWS(registrationID, 0);
                    }
                }, 100);
            }
        });
    }

    /**
     * handle device api call
     */
    private void callDeviceWS(final String registrationID, final int tentative) {

        // BEACON API ACCESS beaconRegistrationID
        Const.bubbles.setBeaconRegistrationID(registrationID);

        String userID = Const.userID;
        String deviceID = Const.deviceID;
        // Language and country joined with an underscore, such as "fr_FR".
        String deviceLanguage = Const.locale.getLanguage() + "_" + Const.locale.getCountry();
        // An empty SIM country, as on a device without a SIM card, is sent as "XX".
        String deviceSimCountryISO = TextUtils.isEmpty(Const.telephonyManager.getSimCountryIso()) ? "XX" : Const.telephonyManager.getSimCountryIso();
        String deviceType = "Android";
        String deviceAndroidOsBuildVersionIncremental = Build.VERSION.INCREMENTAL;
        String deviceAndroidOsBuildVersionSdkInt = "" + Build.VERSION.SDK_INT;
        String deviceAndroidOsBuildDevice = Build.DEVICE;
        String deviceAndroidOsBuildModel = Build.MODEL;
        String deviceAndroidOsBuildProduct = Build.PRODUCT;

        Const.retrofit.create(DeviceAPI.class)
                .device2(userID, deviceID, deviceLanguage, deviceSimCountryISO, deviceType, registrationID, deviceAndroidOsBuildVersionIncremental, deviceAndroidOsBuildVersionSdkInt, deviceAndroidOsBuildDevice, deviceAndroidOsBuildModel, deviceAndroidOsBuildProduct)
                .enqueue(new retrofit2.Callback<DeviceResponseAPI>() {
                    @Override
                    public void onResponse(Call<DeviceResponseAPI> call, retrofit2.Response<DeviceResponseAPI> response) {

                        if (response.isSuccessful()) {
                            if (response.body().success) {
                                ML.e(TAG, "/device success");
                                ML.e("device id : " + response.body().id);

                                // The ID is stored, so the next launch finds it and skips
                                // registration.
                                Const.deviceID = response.body().id;
                                Const.sharedPreferences.edit().putString(Const.BSP_DEVICE_ID_STRING, Const.deviceID).apply();

                                // LOGIN
                                loginRetry = 3;
                                login();

                            } else {
                                // A rejected registration still moves on to login, with whatever
                                // device ID Const already holds.
                                ML.e(TAG, "/device failed : " + response.body().errorMessage);

                                // LOGIN
                                loginRetry = 3;
                                login();
                            }
                        } else {
                            ML.e(TAG, "/device error");

                            // LOGIN
                            loginRetry = 3;
                            login();
                        }
                    }

                    @Override
                    public void onFailure(Call<DeviceResponseAPI> call, Throwable t) {
                        ML.e(TAG, "/device failure");
                        Const.logOnFailure(t);

                        // Only network failures are retried, with tentative going 0 to 5, for up
                        // to six calls in all. Any HTTP response, whether successful or not, moves
                        // on to login, and so does the last failure.
                        if (tentative < 5)
                            callDeviceWS(registrationID, tentative + 1);
                        else {
                            loginRetry = 3;
                            login();
                        }
                    }
                });
    }

    /**
     * login
     */
    private void login() {
        loginRetry--;

        String email = UserPreference.getEmail();
        String mobileToken = Const.token;

        if (email.isEmpty() || mobileToken == null || mobileToken.isEmpty()) {
            getServicesDatas(); // bypass login

        } else {
            Const.retrofit.create(UserAPI.class)
                    .login(email, null, mobileToken, Const.deviceID)
                    .enqueue(new retrofit2.Callback<LoginResponseAPI>() {
                        @Override
                        public void onResponse(Call<LoginResponseAPI> call, retrofit2.Response<LoginResponseAPI> response) {

                            if (response.isSuccessful()) {
                                if (response.body().success) {
                                    ML.e(TAG, "/login success");

                                    // Saves the session cookie first, so that the services call
                                    // made at the end of this callback already sends it.
                                    setupSessionCookie(response);

                                    // Token and user ID are saved to preferences, and initApiDatas
                                    // reads them back on the next launch.
                                    Const.token = response.body().token;
                                    Const.sharedPreferences.edit().putString(Const.BSP_TOKEN_STRING, Const.token).apply();
                                    Const.userID = response.body().userID;
                                    Const.sharedPreferences.edit().putString(Const.BSP_USER_ID_STRING, Const.userID).apply();

                                    Const.bubbles.setBeaconUserID(Const.userID);

                                    //  update user
                                    String ageMin = "0";
                                    String ageMax = "0";
                                    if (response.body().ageRange != null && response.body().ageRange.min != null && !response.body().ageRange.min.isEmpty())
                                        ageMin = response.body().ageRange.min;
                                    if (response.body().ageRange != null && response.body().ageRange.max != null && !response.body().ageRange.max.isEmpty())
                                        ageMax = response.body().ageRange.max;
                                    Const.recordUser(response.body().firstName, response.body().lastName, response.body().email,
                                            response.body().gender, Integer.parseInt(ageMin), Integer.parseInt(ageMax), response.body().phone, (response.body().optin != 0));

                                    if (Const.useFabric)
                                        logUser(response.body());

                                    //set that we are signed in
                                    UserPreference.signedIn();

                                    getServicesDatas();

                                } else {
                                    //set that we are signed out
                                    UserPreference.signedOut();

                                    getServicesDatas(); // bypass login
                                }

                            } else {
                                ML.e(TAG, "/login error");

                                //set that we are signed out
                                UserPreference.signedOut();

                                getServicesDatas(); // bypass login
                            }
                        }

                        @Override
                        public void onFailure(Call<LoginResponseAPI> call, Throwable t) {
                            ML.e(TAG, "/login failure");
                            Const.logOnFailure(t);

                            // After the last try, the services load without a login.
                            if (loginRetry > 0)
                                login();
                            else
                                getServicesDatas();
                        }
                    });
        }
    }

    /**
     * setupSessionCookie
     */
    private void setupSessionCookie(retrofit2.Response resp) {
        if(null != resp && null != resp.headers()) {
            ML.e("headers : [" + resp.headers().size() + "]");
            String headerContent = resp.headers().get("Set-Cookie");
            if(ML.isValidStr(headerContent)) {
                UserPreference.setCookie(headerContent.split(";")[0]);
            }
        }
    }

    /**
     * log user using fabric
     */
    private void logUser(LoginResponseAPI body) {
        ML.e("Crashlytics Normal logUser : [" + body.email + "] [" + body.firstName + "_" + body.lastName + "] [" + body.phone + "]");

        Crashlytics.setUserEmail(body.email);
        Crashlytics.setUserName(body.firstName + " " + body.lastName);
        Crashlytics.setUserIdentifier(body.phone);
    }

    /**
     * get services datas
     */
    private void getServicesDatas() {

        if (new Date().getTime() - lastUpdate().getTime() > UPDATE_GAP)
            getOnlineDatas();
        else
            getOfflineDatas();
    }

    /**
     * A successful response stamps the update time, then empties and rebuilds the three tables.
     * Permissions are rebuilt first because the service links look them up by identifier. A 401
     * goes to one re-login attempt. Any other error, or a network failure, falls back to the
     * database.
     */
    private void getOnlineDatas() {
        Const.retrofit.create(ServicesAPI.class).service("Android", Const.deviceID).enqueue(new retrofit2.Callback<ServiceResponseAPI>() {
            @Override
            public void onResponse(Call<ServiceResponseAPI> call, retrofit2.Response<ServiceResponseAPI> response) {
                if (response.isSuccessful()) {
                    ML.e(TAG, "/service success");

                    // isUpdated
                    long timestamp = new Date().getTime();
                    // Stamped before the tables are rebuilt, so the next launch within four hours
                    // reads the database whatever this rebuild leaves in it.
                    Const.sharedPreferences.edit().putLong(Const.APP_SPLASH_LAST_UPDATE_TIMESTAMP, timestamp).apply();

                    // delete permDB & permWithDescDB & serviceDB

                    PermissionDB.deleteAll(PermissionDB.class);
                    for (PermissionAPI perm : response.body().permissions)
                        addPermissionInDB(perm.id, perm.picto.pictoWhiteURL, perm.picto.pictoBlackURL, perm.backgroundColor, perm.backgroundType);

                    // The link table is emptied along with the services, so no link row points at
                    // a deleted service row.
                    PermissionWithDescriptionDB.deleteAll(PermissionWithDescriptionDB.class);
                    ServiceDB.deleteAll(ServiceDB.class);

                    for (ServiceAPI servAPI : response.body().services) {
                        if (Const.servicesMap.containsKey(servAPI.code) || (servAPI.hybridURL != null)) {

                            ServiceDB servDB = addServiceInDB(servAPI.id, servAPI.code, servAPI.name, servAPI.description,
                                    servAPI.pictoURL, servAPI.pictoSplashURL, servAPI.pictoThumbURL, servAPI.pictoColor, servAPI.backgroundImage, servAPI.backgroundType, servAPI.version, servAPI.type, servAPI.hybridURL, servAPI.activated);
                            if(servAPI.permissions != null) {
                                for(PermissionWithDescriptionAPI permAPI : servAPI.permissions) {
                                    // A permission id not in the response's permission list finds
                                    // no row, so no link is created for it.
                                    List<PermissionDB> tmpPermsDB = PermissionDB.find(PermissionDB.class, "identifier = ?", permAPI.id);
                                    if (tmpPermsDB != null && !tmpPermsDB.isEmpty()) {
                                        addPermWithDescInDB(tmpPermsDB.get(0), servDB, permAPI.description);
                                    }
                                }
                            }
                        }
                    }

                    // Read back from the database rather than taken from the response. Services
                    // with a repeated code therefore appear once, and only services passing the
                    // filter are listed.
                    Const.services = ServiceDB.listAll(ServiceDB.class);
                    isLoadDatasFinished = true;

                    new GetDatasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    ML.e(TAG, "/service error");

                    // A 401 triggers one re-login attempt, and that path comes back here whatever
                    // the login result is. Any other HTTP error, and a second 401, use the cached DB.
                    if (response.code() == Const.ERROR_STATUS_NOT_LOGGED_IN && !hasRefreshedLogin) {
                        // Set before the retry, so a second 401 from the repeated call goes to the
                        // database instead of looping.
                        hasRefreshedLogin = true;
                        autoRefreshLogin();
                    } else
                        getOfflineDatas();
                }
            }

            @Override
            public void onFailure(Call<ServiceResponseAPI> call, Throwable t) {
                ML.e(TAG, "/service failure");
                Const.logOnFailure(t);

                // A network failure is not retried here; the data from the last successful load is
                // used.
                getOfflineDatas();
            }
        });
    }

    /** Whether a 401 of the services call already led to autoRefreshLogin. */
    private boolean hasRefreshedLogin = false;

    /**
     * The same login as login(), but without a retry counter. Every outcome calls getOnlineDatas
     * again, which gets only this one retry through hasRefreshedLogin. Missing credentials go
     * straight to the database.
     */
    private void autoRefreshLogin() {
        String email = UserPreference.getEmail();
        String mobileToken = Const.token;

        if (email.isEmpty() || mobileToken == null || mobileToken.isEmpty()) {
            getOfflineDatas();

        } else {
            Const.retrofit.create(UserAPI.class)
                    .login(email, null, mobileToken, Const.deviceID)
                    .enqueue(new retrofit2.Callback<LoginResponseAPI>() {
                        @Override
                        public void onResponse(Call<LoginResponseAPI> call, retrofit2.Response<LoginResponseAPI> response) {

                            if (response.isSuccessful()) {
                                if (response.body().success) {
                                    ML.e(TAG, "Login Success");

                                    setupSessionCookie(response);

                                    Const.token = response.body().token;
                                    Const.sharedPreferences.edit().putString(Const.BSP_TOKEN_STRING, Const.token).apply();
                                    Const.userID = response.body().userID;
                                    Const.sharedPreferences.edit().putString(Const.BSP_USER_ID_STRING, Const.userID).apply();

                                    Const.bubbles.setBeaconUserID(Const.userID);

                                    //  update user
                                    String ageMin = "0";
                                    String ageMax = "0";
                                    if (response.body().ageRange != null) {
                                        if (response.body().ageRange.min != null && !response.body().ageRange.min.isEmpty())
                                            ageMin = response.body().ageRange.min;
                                        if (response.body().ageRange.max != null && !response.body().ageRange.max.isEmpty())
                                            ageMax = response.body().ageRange.max;
                                    }
                                    Const.recordUser(response.body().firstName, response.body().lastName, response.body().email,
                                            response.body().gender, Integer.parseInt(ageMin), Integer.parseInt(ageMax), response.body().phone, (response.body().optin != 0));

                                    if (Const.useFabric)
                                        logUser(response.body());

                                    //set that we are signed in
                                    UserPreference.signedIn();

                                    getOnlineDatas();

                                } else {
                                    //set that we are signed out
                                    UserPreference.signedOut();

                                    // Shows the server's error text. This is safe to do here
                                    // because the callback runs on the main thread.
                                    Toast.makeText(SplashActivity.this, response.body().errorMessage, Toast.LENGTH_LONG).show();
                                    getOnlineDatas();
                                }

                            } else {
                                ML.e(TAG, "Login Error");

                                //set that we are signed out
                                UserPreference.signedOut();

                                getOnlineDatas();
                            }
                        }

                        @Override
                        public void onFailure(Call<LoginResponseAPI> call, Throwable t) {
                            ML.e(TAG, "Login Failure");
                            Const.logOnFailure(t);

                            //set that we are signed out
                            UserPreference.signedOut();

                            getOnlineDatas();
                        }
                    });
        }
    }

    /**
     * Uses the rows saved by the last successful online load. On a first run with no saved rows
     * the list is empty, and GetDatasTask then finishes at once through its own count.
     */
    private void getOfflineDatas() {
        Const.services = ServiceDB.listAll(ServiceDB.class);
        isLoadDatasFinished = true;

        new GetDatasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callback that notifies UI when datas in DB are loaded and image in cache
     */
    private synchronized void callBackStarted() {
        nbCallbacksStarted++;
    }

    /**
     * isLoadImagesFinished becomes true the first time the received count catches up with the
     * started count. For example, after 3 starts and 3 completions it is true. Failures and
     * cancellations also count, so one broken URL does not block the splash. Only
     * DBTask.onPreExecute resets it. The image loader calls back from several threads at once,
     * hence the lock.
     */
    private synchronized void callbackReceived() {
        nbCallbacksReceived++;
        if (nbCallbacksReceived >= nbCallbacksStarted)
            isLoadImagesFinished = true;
    }

    /**
     * Looks up the identifier column and inserts only when no row has it, so a repeated id keeps
     * its first values.
     */
    private void addPermissionInDB(String id, String pictoWhiteURL, String pictoBlackURL, String backgroundColor, String backgroundType) {
        List<PermissionDB> perms = PermissionDB.find(PermissionDB.class, "identifier = ?", id);

        if (perms == null || perms.isEmpty())
            new PermissionDB(id, pictoWhiteURL, pictoBlackURL, backgroundColor, backgroundType).save();
    }

    /**
     * Keyed by code, not by id. A second service with the same code gets the row saved for the
     * first, and its permission links attach to that row.
     */
    private ServiceDB addServiceInDB(String id, String code, String name, String description,
                                     String pictoURL, String pictoSplashURL, String pictoThumbURL, String pictoColor, String imageURL, String imageColor, String version, String type, String hybridURL, String activated) {

        List<ServiceDB> services = ServiceDB.find(ServiceDB.class, "code = ?", code);
        ServiceDB service;

        if (services == null || services.isEmpty()) {
            service = new ServiceDB(id, code, name, description, pictoURL, pictoSplashURL, pictoThumbURL, pictoColor, imageURL, imageColor, version, type, hybridURL, activated);
            service.save();
        } else
            service = services.get(0);

        return service;
    }

    /**
     * Adds one link row per call with no duplicate check. A permission listed twice for a service
     * is therefore linked twice.
     */
    private void addPermWithDescInDB(PermissionDB perm, ServiceDB service, String description) {
        new PermissionWithDescriptionDB(perm, service, description).save();
    }

    /**
     * onPreExecute runs on the UI thread and resets the shared static state before the background
     * work begins. doInBackground schedules the poll first and then starts the chain. The network
     * steps finish in callbacks after doInBackground returns, so onPostExecute does not mean the
     * data is loaded.
     */
    private class DBTask extends AsyncTask<String, Void, Void> { // asynchronously manage DB & UI

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ML.e(TAG, "DBTask - onPreExecute");

            // init static vars
            isLoadImagesFinished = false;
            isLoadDatasFinished = false;
            nbCallbacksStarted = 0;
            nbCallbacksReceived = 0;
        }

        @Override
        protected Void doInBackground(String... params) {
            ML.e(TAG, "DBTask - doInBackground");

            // delay
            waitThenStartActivity(true);

            // do the job
            initDatabaseThenGetDatas();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ML.e(TAG, "DBTask - onPostExecute");
        }
    }

    /**
     * super is not called, so back presses do nothing while the splash is showing.
     */
    @Override
    public void onBackPressed() {

        ML.e(TAG, "ST_onBackPressed");
    }

    /**
     * For each service it picks the screen class, builds a tinted background bitmap, and starts
     * loading each distinct picture once. isLoadImagesFinished depends on the counts this task
     * registers.
     */
    private class GetDatasTask extends AsyncTask<String, Void, Void> { // asynchronously manage DB & UI

        @Override
        protected Void doInBackground(String... params) {
            ML.e(TAG, "GetDatasTask - doInBackground");
            // One count of its own until every load has started, so that the images are finished
            // only then, and also when no load starts.
            callBackStarted();

            // 1 - fill services activity roles
            uriImages.clear();
            for (ServiceDB service : Const.services) {

                // A mapped code takes precedence over a hybrid URL. A service with neither keeps
                // whatever activityClass it already had.
                if (Const.servicesMap.containsKey(service.code))
                    service.activityClass = Const.servicesMap.get(service.code);

                else if (service.hybridURL != null)
                    service.activityClass = HybridService.class;

                // The copy is made mutable because a Canvas can only draw into a mutable bitmap;
                // it throws for an immutable one.
                service.pictoBG = BitmapFactory.decodeResource(getResources(), R.drawable.service_picto_background).copy(Bitmap.Config.ARGB_8888, true);

                // apply color
                Paint paint = new Paint();
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a colour name and throws
                // IllegalArgumentException otherwise, which is why short colours are expanded, and
                // others replaced, before they are stored.
                paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(service.pictoColor), PorterDuff.Mode.SRC_IN));

                // The bitmap is drawn onto itself through the SRC_IN filter. With pictoColor
                // "#FF0000", an opaque grey pixel becomes opaque red and a transparent pixel stays
                // transparent, so the shape keeps its outline.
                Canvas canvas = new Canvas(service.pictoBG);
                canvas.drawBitmap(service.pictoBG, 0, 0, paint);

                // 2 - ImageLoader cache
                if (!uriImages.contains(service.pictoURL)) {
                    uriImages.add(service.pictoURL);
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

                // Same counting as for pictoURL. A splash URL that equals an earlier URL adds
                // nothing to the counts.
                if (!uriImages.contains(service.pictoSplashURL)) {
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

                // Same counting again for the thumbnail URL.
                if (!uriImages.contains(service.pictoThumbURL)) {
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

            // Releases the count this task took for itself. Trace: task start 1, two loads start
            // so started is 3, one load ends so received is 1, this line makes received 2 (below
            // 3, so not finished), and the last load ending makes received 3 and sets the flag.
            // With no services, 1 ≥ 1 sets it here.
            callbackReceived();
            return null;
        }
    }

    /**
     * Delay
     */
    private void waitThenStartActivity(final boolean first) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (isLoadImagesFinished && isLoadDatasFinished) {

                            stopAnimations();
                            Const.splashActivityIsFinishedSuccessfully = true;

                            Intent intent = null;

                            // The four checks are independent. A type matching none of them leaves
                            // intent null, and the app falls back to MainActivity.
                            if (Const.scenarioType != Const.SCENARIO_TYPE_NONE) {

                                if (Const.scenarioType == Const.SCENARIO_TYPE_IMAGE)
                                    intent = new Intent(SplashActivity.this, ImageBeaconActivity.class);
                                if (Const.scenarioType == Const.SCENARIO_TYPE_URI)
                                    intent = new Intent(SplashActivity.this, UriBeaconActivity.class);
                                if (Const.scenarioType == Const.SCENARIO_TYPE_WEBVIEW)
                                    intent = new Intent(SplashActivity.this, WebViewBeaconActivity.class);
                                if (Const.scenarioType == Const.SCENARIO_TYPE_SERVICE)
                                    intent = new Intent(SplashActivity.this, ServiceBeaconActivity.class);

                                // Reset before starting, so a pending beacon scenario is shown
                                // only once.
                                Const.scenarioType = Const.SCENARIO_TYPE_NONE;
                                if (intent != null)
                                    intent.putExtras(Const.scenarioExtras);
                            }

                            if (intent == null)
                                intent = new Intent(SplashActivity.this, MainActivity.class);

                            startActivity(intent);

                        } else
                            waitThenStartActivity(false);
                    }
                }, first ? Const.SPLASH_ACTIVITY_SCREEN_DURATION : 100);
            }
        });
    }

    /**
     * START ACTIVITY with TRANSITION
     */
    private void myStartActivity(Class _class) {
        myStartActivity(new Intent(this, _class));
    }

    private void myStartActivity(Intent intent) {
        myStartActivity(intent, null);
    }

    private void myStartActivity(Intent intent, ActivityOptionsCompat options) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // The target layout needs a view with this same transitionName for the logo to animate
            // across.
            if (options == null) options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, splashLogo, "app_bar_bubbles_logo_transition");
            startActivity(intent, options.toBundle());

        } else
            startActivity(intent);
    }

    /**
     * ANIMATION
     */
    private void stopAnimations() {

        this.stopAnimations = true;
        if (this.animSplashLogo != null) {
            this.animSplashLogo.cancel();
            this.animSplashLogoHandler.removeCallbacks(this.animSplashLogoRunnable);
        }
    }

    /**
     * Waits ANIMATION_SPLASH_LOGO_DELAY before the first rotation.
     */
    private void startAnimations() {

        // AUTO-ROTATE SPLASH LOGO
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateSplashLogo();
            }
        }, Const.ANIMATION_SPLASH_LOGO_DELAY);
    }

    /**
     * The animator, Handler and Runnable are built once and reused. Each call starts one 0 to 360
     * degree turn and schedules the next call ANIMATION_LOGO_GAP later. The loop ends when
     * stopAnimations has set the flag.
     */
    private void animateSplashLogo() {

        if (this.animSplashLogo == null) {
            this.animSplashLogo = ObjectAnimator.ofFloat(this.splashLogo, "rotation", 0, 360);
            this.animSplashLogo.setDuration(Const.ANIMATION_LOGO_DURATION);

            this.animSplashLogoHandler = new Handler();
            this.animSplashLogoRunnable = new Runnable() {
                @Override
                public void run() {
                    animateSplashLogo();
                }
            };
        }

        if (!this.stopAnimations) {
            this.animSplashLogo.start();
            this.animSplashLogoHandler.postDelayed(this.animSplashLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    /**
     * This and the lifecycle overrides below only call super and pass an "ST_" label to ML.e.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ML.e(TAG, "ST_onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ML.e(TAG, "ST_onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ML.e(TAG, "ST_onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ML.e(TAG, "ST_onRestart");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ML.e(TAG, "ST_onDestroy");
    }

}
