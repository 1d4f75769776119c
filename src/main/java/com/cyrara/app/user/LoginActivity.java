/*
 * Drives the sign-in screen: an email and password form, a Facebook sign-in path, a side drawer
 * menu and a rotating app bar logo. Both sign-in paths send a request through Const.retrofit. On
 * success they store the returned token and user ID in Const and its shared preferences, save the
 * session cookie, record the user, mark them signed in and hand over to SplashActivity through
 * callServiceWS. The Facebook path runs in steps: onFacebookClick starts the SDK login,
 * onActivityResult forwards the result to callbackManager, the registered callback asks the Graph
 * API for the profile, and loginWithFacebook sends the signup. All navigation goes through
 * myStartActivity, which closes the drawer and stops the logo animation first, while onResume and
 * onPause start and stop that animation.
 */
package com.cyrara.app.user;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.cyrara.app.R;
import com.cyrara.app.main.SplashActivity;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.api.user.FacebookGrapResponseAPI;
import com.cyrara.resource.api.user.LoginResponseAPI;
import com.cyrara.resource.api.user.RegisterResponseAPI;
import com.cyrara.resource.api.user.UserAPI;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * All views are looked up by ID in onCreate, initUI and initControl, so every handler below
 * assumes onCreate got past the splash check and the layout is set.
 */
public class LoginActivity extends BaseActivity {
    /**
     * The simple class name serves as the tag for every lifecycle and request log line in this
     * activity.
     */
    private final String TAG = getClass().getSimpleName();

    /** parameters */
    // drawer menu
    private DrawerLayout mDrawer = null;
    // app bar
    private RelativeLayout appBarBubbles = null;
    // progress bar
    private RelativeLayout mProgressBar = null;
    // blocks animations
    private boolean stopAnimations = false;
    // app bar
    private ImageView appBarLogo = null;
    /**
     * Built lazily by the first animateAppBarLogo call and reused for every later rotation, so it
     * stays null until the first delayed run.
     */
    private ObjectAnimator animAppBarLogo = null;
    /**
     * Handler and runnable that re-run animateAppBarLogo; kept in fields so stopAnimations can
     * remove the exact pending callback.
     */
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;
    // fields
    private EditText email = null;
    private EditText password = null;
    // facebook
    private CallbackManager callbackManager = null;
    /**
     * Created once in initControl and shown by loginWithFacebook right after the signup is queued,
     * so it appears while that request is still pending.
     */
    private Toast message = null;

    /** livecycle */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // log
        ML.e(TAG, "ST_onCreate");
        // check if splash screen is done with initializtion
        if(!Const.checkIfSplashActivityIsDone(this)) {
            // Returning before setContentView skips initUI and initControl, so mDrawer,
            // callbackManager and the form fields stay null in this instance.
            return;
        }
        setContentView(R.layout.activity_user_login);
        // side menu
        try {
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle keeps the drawer indicator in step with the drawer; syncState after
            // registering it matches the indicator to the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawer.setDrawerListener(toggle);
            toggle.syncState();
            // adapter
            ListView someListView = (ListView)findViewById(R.id.nav_view_menu_items);
            // Fills the drawer list from the shared Const.menuBubbles; the click behaviour of each
            // row is wired in MyAdapter.getView.
            someListView.setAdapter(new MyAdapter(LoginActivity.this, Const.menuBubbles));
            // list items
            findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    myStartActivity(Const.loginUserClass);
                }
            });
            // set version
            ((TextView)findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
        }catch (Exception e){
            // restart the app from its launch activity
            startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // set UI for this view
        initUI();
        // set control for this view
        initControl();
    }
    /**
     * Gives BaseActivity the drawer found in onCreate; it is still null if onCreate returned at
     * the splash check.
     */
    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }
    private void initUI(){
        // app bar
        appBarBubbles = (RelativeLayout) findViewById(R.id.app_bar_bubbles);
        // Only opens the drawer when it is closed; a tap while it is already open changes nothing.
        View.OnClickListener rootBtnOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // open menu
                if(!mDrawer.isDrawerOpen(Gravity.START)) {
                    mDrawer.openDrawer(Gravity.START);
                }
            }
        };
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(rootBtnOnClickListener);
        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myStartActivity(NotifsActivity.class);
            }
        });
        // Target of the rotation animator; set here in onCreate, before onResume schedules the
        // first animateAppBarLogo run.
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
    }
    private void initControl(){
        // find child views
        email = (EditText)findViewById(R.id.email_edit);
        password = (EditText)findViewById(R.id.pass_edit);
        // facebook
        callbackManager = CallbackManager.Factory.create();
        message = Toast.makeText(this, "Veuillez patienter pendant que nous communiquons avec Facebook", Toast.LENGTH_LONG);
        // Registers with the shared LoginManager; the callback only fires after onActivityResult
        // hands the login result to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // spinner
                if(mProgressBar == null) mProgressBar = (RelativeLayout)findViewById(R.id.progress_bar);
                mProgressBar.setVisibility(View.VISIBLE);
                // perform the fb request
                Bundle params = new Bundle();
                // Profile fields requested from the Graph API; Gson later maps the returned JSON
                // onto FacebookGrapResponseAPI.
                params.putString("fields", "id,name,email,first_name,last_name,age_range,birthday,gender");
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // With no user object the signup is never sent, and the spinner
                                // shown above is hidden.
                                if(object == null){
                                    mProgressBar.setVisibility(View.GONE);
                                    return;
                                }
                                // get the grap response
                                FacebookGrapResponseAPI graphResponse = new Gson().fromJson(object.toString(), FacebookGrapResponseAPI.class);
                                // make age format valid
                                int ageMin = graphResponse.ageRange.min == null ? 0 : Integer.parseInt(graphResponse.ageRange.min);
                                int ageMax = graphResponse.ageRange.max == null ? 0 : Integer.parseInt(graphResponse.ageRange.max);
                                graphResponse.ageRange.min = ageMin + "";
                                // Age bounds are normalized before signup: a missing bound becomes
                                // 0, and a maximum below the minimum becomes 999. For example min
                                // "18" with no max gives 18 and 0; since 0 < 18 the max is stored
                                // as "999". Min "21" with max "24" stays as is, and neither bound
                                // gives "0" and "0".
                                graphResponse.ageRange.max = (ageMax < ageMin ? 999 : ageMax) + "";
                                // login
                                loginWithFacebook(graphResponse);
                            }
                        });
                request.setParameters(params);
                // Runs asynchronously; onCompleted later continues the flow into
                // loginWithFacebook.
                request.executeAsync();
            }
            // The spinner is only shown in onSuccess, so a cancel or an error needs no UI cleanup
            // and the user simply stays on the form.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        });
    }
    /**
     * Sends the Graph profile as a Facebook signup and, on success, signs the user in the same way
     * the form login does. The gender argument is the first letter upper-cased, so "male" becomes
     * "M", and the age bounds are parsed back from the strings normalized in onCompleted. The
     * country is the SIM country code, or "FR" when that code is null or empty.
     */
    private void loginWithFacebook(final FacebookGrapResponseAPI graphResponse){
        // get the correct country
        String country = (Const.telephonyManager.getSimCountryIso() != null && !TextUtils.isEmpty(Const.telephonyManager.getSimCountryIso())) ? Const.telephonyManager.getSimCountryIso() : "FR";
        // do it
        Const.retrofit.create(UserAPI.class).signup("Facebook", graphResponse.email, graphResponse.firstName, graphResponse.lastName,
                Const.locale.toString(), country, graphResponse.gender.substring(0, 1).toUpperCase(),
                0, Integer.parseInt(graphResponse.ageRange.min), Integer.parseInt(graphResponse.ageRange.max), null, null, null, graphResponse.id, Const.deviceID).enqueue(new retrofit2.Callback<RegisterResponseAPI>() {
            // Every branch hides the spinner shown in onSuccess; only an HTTP success whose body
            // reports success goes on to callServiceWS.
            @Override public void onResponse(Call<RegisterResponseAPI> call, Response<RegisterResponseAPI> response) {
                if(response.isSuccessful()){
                    if(response.body().success){
                        ML.e(TAG, "/signup success");
                        // signedIn
                        Const.token = response.body().token;
                        // Token and user ID are kept both in Const for the running app and in
                        // shared preferences so they persist; apply writes to disk asynchronously.
                        Const.sharedPreferences.edit().putString(Const.BSP_TOKEN_STRING, Const.token).apply();
                        Const.userID = response.body().userID;
                        Const.sharedPreferences.edit().putString(Const.BSP_USER_ID_STRING, Const.userID).apply();
                        Const.bubbles.setBeaconUserID(Const.userID);
                        // The Graph profile carries no phone, so an empty string is recorded; the
                        // opt-in flag is true for any non-zero optin value.
                        Const.recordUser(graphResponse.firstName, graphResponse.lastName, graphResponse.email, graphResponse.gender.substring(0, 1).toUpperCase(), Integer.parseInt(graphResponse.ageRange.min), Integer.parseInt(graphResponse.ageRange.max),
                                "", response.body().optin != 0);
                        // cookies
                        setupSessionCookie(response);
                        // log for fabric
                        if(Const.useFabric)logUser(graphResponse);
                        // mark as signed in
                        UserPreference.signedIn();
                        // spinner
                        mProgressBar.setVisibility(View.GONE);
                        // call service ws
                        callServiceWS();
                    }else{
                        ML.e(TAG, "/signup error 1");
                        mProgressBar.setVisibility(View.GONE);
                        // Shows the server's own error text from the response body.
                        Toast.makeText(LoginActivity.this, response.body().errorMessage, Toast.LENGTH_LONG).show();
                    }
                }else{
                    ML.e(TAG, "/signup error 2");
                    mProgressBar.setVisibility(View.GONE);
                    // A non-success HTTP status shows the generic Facebook signup failure string.
                    Toast.makeText(LoginActivity.this, R.string.facebook_signup_failed, Toast.LENGTH_LONG).show();
                }
            }
            @Override public void onFailure(Call<RegisterResponseAPI> call, Throwable t) {
                ML.e(TAG, "/signup failure");
                Const.logOnFailure(t);
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, R.string.facebook_signup_failed, Toast.LENGTH_LONG).show();
            }
        });
        // Called right after enqueue, so the toast shows while the signup is pending rather than
        // after it finishes.
        message.show();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // log
        ML.e(TAG, "ST_onResume");
        // Scheduled on every resume and paired with stopAnimations in onPause, so the logo loop
        // runs only while the screen is in front.
        startAnimations();
    }

    @Override
    protected void onPause() {
        // Stopping before super.onPause cancels the animator and the pending re-run, so the loop
        // does not keep posting while the screen is hidden.
        stopAnimations();
        super.onPause();
    }
    // activityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook callback
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    // log
    private void logUser(LoginResponseAPI loginResponse) {
        // For the form login the phone number becomes the Crashlytics user identifier; the
        // Facebook overload below uses the Facebook ID instead.
        ML.e("Crashlytics Normal logUser : [" + loginResponse.email + "] [" + loginResponse.firstName + "_" + loginResponse.lastName + "] [" + loginResponse.phone + "]");
        Crashlytics.setUserEmail(loginResponse.email);
        Crashlytics.setUserName(loginResponse.firstName + " " + loginResponse.lastName);
        Crashlytics.setUserIdentifier(loginResponse.phone);
    }
    private void logUser(FacebookGrapResponseAPI graphResponse) {
        ML.e("Crashlytics Facebook logUser : [" + graphResponse.email + "] [" + graphResponse.firstName + "_" + graphResponse.lastName + "] [" + graphResponse.id + "]");
        Crashlytics.setUserEmail(graphResponse.email);
        Crashlytics.setUserName(graphResponse.firstName + " " + graphResponse.lastName);
        Crashlytics.setUserIdentifier(graphResponse.id);
    }
    // cookies
    private void setupSessionCookie(Response resp){
        if(resp != null && resp.headers() != null){
            ML.e("headers : [" + resp.headers().size() + "]");
            String headerContent = resp.headers().get("Set-Cookie");
            if (ML.isValidStr(headerContent)) {
                // Keeps only the part before the first semicolon when ML.isValidStr accepts the
                // header: "sid=abc; Path=/" is stored as "sid=abc".
                UserPreference.setCookie(headerContent.split(";")[0]);
            }
        }
    }
    // controls
    public void onConnectionClick(View view){
        // log
        ML.e(TAG, "onConnectionClick");
        // Both fields must be non-empty; otherwise the tap is ignored and no message is shown.
        if(email.getText().toString().isEmpty() || password.getText().toString().isEmpty())return;
        // spinner
        if(mProgressBar == null) mProgressBar = (RelativeLayout)findViewById(R.id.progress_bar);
        // Looked up lazily the first time either sign-in path runs, then reused.
        mProgressBar.setVisibility(View.VISIBLE);
        // do it
        Const.retrofit.create(UserAPI.class).login(email.getText().toString(), password.getText().toString(), null, Const.deviceID).enqueue(new retrofit2.Callback<LoginResponseAPI>() {
            // The spinner is hidden first, so every response branch leaves it hidden; a
            // non-success HTTP status only logs and shows no toast.
            @Override public void onResponse(Call<LoginResponseAPI> call, Response<LoginResponseAPI> response) {
                // spinner
                mProgressBar.setVisibility(View.GONE);
                if(response.isSuccessful()){
                    if(response.body().success){
                        ML.e(TAG, "/login success");
                        // cookies
                        setupSessionCookie(response);
                        // signedIn
                        Const.token = response.body().token;
                        Const.sharedPreferences.edit().putString(Const.BSP_TOKEN_STRING, Const.token).apply();
                        Const.userID = response.body().userID;
                        Const.sharedPreferences.edit().putString(Const.BSP_USER_ID_STRING, Const.userID).apply();
                        Const.bubbles.setBeaconUserID(Const.userID);
                        // Age strings default to "0" when the range or either bound is missing or
                        // empty, so the parseInt calls below get "0" instead of null or "".
                        String ageMin = "0", ageMax = "0";
                        if(response.body().ageRange != null && response.body().ageRange.min != null && !response.body().ageRange.min.isEmpty())ageMin = response.body().ageRange.min;
                        if(response.body().ageRange != null && response.body().ageRange.max != null && !response.body().ageRange.max.isEmpty())ageMax = response.body().ageRange.max;
                        Const.recordUser(response.body().firstName, response.body().lastName, response.body().email, response.body().gender, Integer.parseInt(ageMin), Integer.parseInt(ageMax),
                                response.body().phone, response.body().optin != 0);
                        // log for fabric
                        if(Const.useFabric)logUser(response.body());
                        // mark as signed in
                        UserPreference.signedIn();
                        // call service ws
                        callServiceWS();
                    }else{
                        ML.e(TAG, "/login error 1");
                        // show value
                        Toast.makeText(LoginActivity.this, response.body().errorMessage, Toast.LENGTH_LONG).show();
                    }
                }else{
                    ML.e(TAG, "/login error 2");
                }
            }
            @Override public void onFailure(Call<LoginResponseAPI> call, Throwable t) {
                // log
                ML.e(TAG, "/login failure");
                // log
                Const.logOnFailure(t);
                // spinner
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }
    public void onFacebookClick(View view){
        // log
        ML.e(TAG, "onFacebookClick");
        // Opens the Facebook login screen; its result comes back through onActivityResult to the
        // callback registered in initControl.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday"));
    }
    public void onForgotPwdClick(View view){
        // log
        ML.e(TAG, "onForgotPwdClick");
        myStartActivity(ForgottenPwdActivity.class);
    }
    public void onRegisterClick(View view){
        // log
        ML.e(TAG, "onRegisterClick");
        myStartActivity(RegisterActivity.class);
    }
    // helpers
    private void callServiceWS(){
        // backdate the last update so the splash screen refreshes
        Const.sharedPreferences.edit().putLong(Const.APP_SPLASH_LAST_UPDATE_TIMESTAMP, new Date().getTime() - 28800000L).apply();
        // start activity
        myStartActivity(SplashActivity.class);
    }

    /** navigation */
    @Override
    public void onBackPressed() {
        // log
        ML.e(TAG, "ST_onBackPressed");
        // A back press with the drawer open only closes it; with the drawer closed, the animations
        // are stopped and the activity handles back normally.
        if(mDrawer.isDrawerOpen(Gravity.START)){
            mDrawer.closeDrawer(Gravity.START);
        }else {
            // stop the animations before leaving
            stopAnimations();
            super.onBackPressed();
        }
    }
    /**
     * Navigation funnels from a class to an intent to the three-argument form, so every screen
     * change gets the same drawer and animation handling.
     */
    private void myStartActivity(Class _class){
        myStartActivity(new Intent(LoginActivity.this, _class));
    }
    private void myStartActivity(Intent intent){
        myStartActivity(intent, null);
    }
    /**
     * Closes the drawer and stops animations before leaving. On API 21 and above, a null options
     * value is replaced by a shared-element transition from appBarBubbles under the name
     * "app_bar_transition", which pairs this app bar with a view of that name in the next screen.
     */
    private void myStartActivity(Intent intent, ActivityOptionsCompat options){
        // close menu
        if(mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }
        // stop animations
        stopAnimations();
        // start the activity
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // creating the transition
            if(options == null) options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, appBarBubbles, "app_bar_transition");
            startActivity(intent, options.toBundle());
        }else{
            startActivity(intent);
        }
    }

    /** animations */
    // start / stop animations
    private void startAnimations(){
        // flag
        stopAnimations = false;
        // wait 1 seconds before starting the first animation
        final Handler handler = new Handler();
        // The first run waits Const.WAIT_BEFORE_ANIMATIONS; stopAnimations does not remove this
        // runnable, but animateAppBarLogo checks the flag, so nothing starts if the screen paused
        // in between.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // with delay
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }
    /**
     * Builds the animator, handler and runnable on the first call only. While the flag is false it
     * then rotates the logo from 0 to 360 degrees over Const.ANIMATION_LOGO_DURATION and posts
     * itself again after Const.ANIMATION_LOGO_GAP, a loop that only stopAnimations breaks.
     */
    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
            animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation", 0, 360);
            animAppBarLogo.setDuration(Const.ANIMATION_LOGO_DURATION);
            animAppBarLogoHandler = new Handler();
            animAppBarLogoRunnable = new Runnable() {
                public void run() {
                    animateAppBarLogo();
                }
            };
        }
        if(!stopAnimations){
            // start appBarLogo animation
            animAppBarLogo.start();
            // the animator will not loop, we start it again after 10 seconds
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }
    private void stopAnimations(){
        // flag
        stopAnimations = true;
        // The null check covers a pause before the first delayed run, when nothing has been built
        // yet; the flag alone then stops that run.
        if(animAppBarLogo != null) {
            animAppBarLogo.cancel();
            // remove callback from non extinguished animations
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }

    /** livecycle */
    @Override
    protected void onStop() {
        super.onStop();
        // log
        ML.e(TAG, "ST_onStop");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // log
        ML.e(TAG, "ST_onDestroy");
    }

    /** adapters */
    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        /**
         * The context and list are kept so getView can inflate rows and look up the entry at each
         * position.
         */
        private final Context ctx;
        private final List<MenuBubble> menus;
        public MyAdapter(Context context, List<MenuBubble> menus) {
            super(context, R.layout.nav_view_menu_items_adapter, menus);
            // store a reference to context and listItems
            this.ctx = context;
            this.menus = menus;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // inflate our custom layout for list row and set it
            LayoutInflater inflater = (LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh row and binds the icon, the text and a click handler for
            // the whole row.
            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);
            // Get the content and set the change of the icon/text for the icon view
            final MenuBubble menu = this.menus.get(position);
            ((ImageView)view.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView)view.findViewById(R.id.text)).setText(menu.text);
            // onClickListener for root view of this entry (if the user clicks on a list row which is not the image or text)
            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // navigate here
                    if(menu.activity != ctx.getClass())myStartActivity(menu.activity);
                    mDrawer.closeDrawer(Gravity.START);
                }
            });
            // return the built view to be the adapter of the list item
            return view;
        }
    }
}
