/*
 * Holds app-wide state as mutable static fields, alongside fixed timing values, preference keys
 * and a few helper methods. The state covers session identifiers, services, location, scenario,
 * language and the observable beacon and bubble lists. None of it is synchronized, so every reader
 * and writer in the process shares the same values. The helpers check the network, parse an age
 * range string, crop a bitmap by percentages, and send the user back to the splash screen until
 * the splash flag is set.
 */
package com.cyrara.resource.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.db.ServiceDB;
import com.cyrara.sdk.Bubbles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Retrofit;

public class Const {
	public static final int     WAIT_BEFORE_ANIMATIONS              = 1000;
    public static final int     ANIMATION_LOGO_DURATION             = 500;
	public static final int     ANIMATION_LOGO_GAP                  = 10000;
	public static final int     ANIMATION_SERVICE_LOGO_DURATION     = 2000;
    public static final int     ANIMATION_SERVICE_LOGO_GAP          = 5000;
	public static final int     ANIMATION_PASTILLE_DURATION         = 1000;
	public static final int     ANIMATION_PLUS_DURATION             = 1000;
    public static final int     ANIMATION_BUBBLE_PRESENCE_GAP       = 3333;
    public static final int     ANIMATION_SPLASH_LOGO_DELAY         = 500;
    public static final int     SPLASH_ACTIVITY_SCREEN_DURATION     = 1500;
    public static final int     SPLASH_SERVICE_SCREEN_DURATION      = 1000;
    public static final int     MAIN_SCREEN_NUMBER_SERVICES_PER_ROW = 3;

    /**
     * Read by checkIfSplashActivityIsDone: while this is false, any activity that calls it is
     * redirected to the splash screen and finished.
     */
    public static       boolean splashActivityIsFinishedSuccessfully = false;
    public static       Class   mainActivity                        = null;

	public static String  versionName                           = null;

    public static boolean finishListServicesActivity            = false;

    public static final  int  WS_MAX_RETRY           = 3;
    public static final  Float DEFAULT_ZOOM           = 15.25f;
    public static final  double PARIS_LATITUDE        = 48.856578;
    public static final  double PARIS_LONGITUDE       = 2.351828;
    public static        Location mCurrentLocation    = null;
    public static        Date    mLastUpdateTime      = null;

    public static final Locale locale                   = Locale.getDefault();

	public static       List<String>        bubblesList = new ArrayList<>();
	public static       List<ServiceDB>     services    = null;
	public static ServiceDB currentService  = null;
	
	public static final int SCENARIO_TYPE_NONE      = -1;
	public static final int SCENARIO_TYPE_IMAGE     = 0;
	public static final int SCENARIO_TYPE_URI       = 1;
	public static final int SCENARIO_TYPE_WEBVIEW   = 2;
    public static final int SCENARIO_TYPE_SERVICE   = 3;

	public static Map<String, Class>    servicesMap = null;

    public static        Retrofit       retrofit         = null;

	public static TelephonyManager telephonyManager = null;
	public static SharedPreferences sharedPreferences = null;

    public static String apiKey = null;

    public static String deviceID = null;
    public static String userID = null;
    public static String token = null;

	public static final String  BUBBLES_APP_SHARED_PREFERENCES      = "BUBBLES_APP_SHARED_PREFERENCES";

	public static final String  BSP_REGISTRATION_ID_STRING          = "BSP_REGISTRATION_ID_STRING";
    public static final String  BSP_USER_ID_STRING                  = "BSP_USER_ID_STRING";
	public static final String  BSP_TOKEN_STRING                    = "BSP_TOKEN_STRING";
	public static final String  BSP_DEVICE_ID_STRING                = "BSP_DEVICE_ID_STRING";

    public static final String APP_SPLASH_LAST_UPDATE_TIMESTAMP     = "APP_SPLASH_LAST_UPDATE_TIMESTAMP";

    /**
     * Matches the HTTP 401 Unauthorized status code.
     */
    public static final int ERROR_STATUS_NOT_LOGGED_IN  = 401;

    public static Float screenScale             = null;

    public static String appLanguage            = null;
    public static final int    DEFAULT_LANGUAGE_ID          = 0;  // 0 : English
    /**
     * The two lists share the same order, so index i in one matches index i in the other: index 1
     * is "fr" and "fr_FR", and DEFAULT_LANGUAGE_ID 0 lines up with "en".
     */
    public static final List<String> SUPPORTED_LANGUAGES_XX     = Arrays.asList("en", "fr", "fa");
    public static final List<String> SUPPORTED_LANGUAGES_XX_XX  = Arrays.asList("en_US", "fr_FR", "fa_IR");

    public static       String timezone                     = null;

    public static List<MenuBubble>  menuBubbles             = null;

    public static boolean useFabric = true;

    public static Class loginUserClass = null;
    public static Class editUserClass = null;

    public static Bubbles bubbles                   = null;
    public static String  chosenBubbleBeforeStatsScenario    = null;
    public static int     scenarioType                       = SCENARIO_TYPE_NONE;
    public static Bundle  scenarioExtras                     = null ;

    /**
     * Created once per process; final fixes the reference, while the lists inside still change
     * through the add and remove calls.
     */
    public static final BeaconsListObservable beaconsListObservable = new BeaconsListObservable();
    public static final BubblesListObservable bubblesListObservable = new BubblesListObservable();

	public static boolean waitForEnableBluetooth = true;

	public static final String  USER_FIRST_NAME     = "user_first_name";
	public static final String  USER_LAST_NAME      = "user_last_name";
	public static final String  USER_GENDER         = "user_gender";
	public static final String  USER_AGE_START      = "user_age_start";
	public static final String  USER_AGE_END        = "user_age_end";
	public static final String  USER_PHONE_NUMBER   = "user_phone_number";
	public static final String  USER_EMAIL          = "user_email";
	public static final String  USER_COUNTRY        = "user_country";
	public static final String  USER_POSTALCODE     = "user_postalcode";
	public static final String  USER_LANGUAGE       = "user_language";
	public static final String  USER_OPTIN          = "user_optin";

	public static void recordUser(String user_first_name, String user_last_name,
								  String user_email, String user_gender,
								  int user_age_start, int user_age_end,
								  String user_phone_number, boolean user_optin) {
		UserPreference.recordUser(user_first_name, user_last_name, user_email, user_gender,
				user_age_start, user_age_end, user_phone_number, user_optin);
	}

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network the result is false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Expects a range split on an en dash, such as "18–25", which gives 18; an empty string gives
     * 0. A hyphen instead of an en dash, or a non-numeric part, makes parseInt throw, and a null
     * string throws on length().
     */
    public static int getAgeMin(String selectedAge) {
    	return selectedAge.length() > 0 ? Integer.parseInt(selectedAge.split("–")[0]) : 0;
    }

    /**
     * Takes the part after the en dash, so "18–25" gives 25; a non-empty string with no en dash
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int getAgeMax(String selectedAge) {
        return selectedAge.length() > 0 ? Integer.parseInt(selectedAge.split("–")[1]) : 0;
    }

    /**
     * Arguments are percentages to trim from each edge. For a 200×100 image with left 10, right
     * 20, top 5 and bottom 15: x = 20, y = 5, w = 200*70/100 = 140, h = 100*80/100 = 80. Integer
     * division rounds down. Percentages that add up to 100 or more on one axis give a size of zero
     * or less, which createBitmap rejects.
     */
    public static Bitmap cropImage(int left, int right, int top, int bottom, Bitmap image) {

        int x = image.getWidth() * left / 100;
        int y = image.getHeight()* top / 100;

        int h = image.getHeight() * (100 - top - bottom) / 100;
        int w = image.getWidth() * (100 - left - right) / 100;

        return Bitmap.createBitmap(image, x, y, w, h);
    }

    public static void logOnFailure(Throwable t) {
    }

    /**
     * Returns false after starting the splash activity and finishing act when the flag is unset.
     * Returns true when the flag is set, or when the splash class cannot be found.
     */
    public static boolean checkIfSplashActivityIsDone(Activity act) {
        try {
            if (!splashActivityIsFinishedSuccessfully) {
                ML.e("check finish");
                // The class name is the package name plus ".main.SplashActivity";
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above it if it is already in the
                // stack.
                act.startActivity(new Intent(act, Class.forName(act.getBaseContext().getPackageName() + ".main.SplashActivity")).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
                act.finish();
                return false;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        ML.e("check don't finish");
        return true;
    }
}
