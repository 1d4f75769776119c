/*
 * Shows a screen where the user enters an email to request a password reset, inside the app's
 * navigation-drawer layout. onCreate first checks that the splash flow has finished, then sets up
 * the drawer and its menu list, and initUI binds the app bar controls and the email field.
 * onResume starts a repeating rotation of the app bar logo, and onPause stops it. onForgotPwdClick
 * sends the email through Retrofit; on a transport failure or a not-logged-in status,
 * autoRefreshLogin logs in again with the stored token and then repeats the request, while a
 * failed login signs the user out and closes the screen.
 */
package com.cyrara.app.user;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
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
import com.cyrara.app.R;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.api.user.FrgtPwdResponseAPI;
import com.cyrara.resource.api.user.LoginResponseAPI;
import com.cyrara.resource.api.user.UserAPI;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgottenPwdActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    private DrawerLayout mDrawer = null;
    private RelativeLayout mProgressBar = null;

    private boolean stopAnimations = false;
    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    private EditText email = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");
        // When the splash flow has not finished, this returns before setContentView, so no views
        // exist and initUI is skipped.
        if (!Const.checkIfSplashActivityIsDone(this)) return;
        setContentView(R.layout.activity_user_forgotten_pwd);

        // Set up the navigation drawer and ListView.
        try {
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawer.setDrawerListener(toggle);
            toggle.syncState();


            ListView menuListView = (ListView) findViewById(R.id.nav_view_menu_items);
            MyAdapter adapter = new MyAdapter(this, Const.menuBubbles);
            menuListView.setAdapter(adapter);

            findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myStartActivity(Const.loginUserClass);
                }
            });
            ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
        } catch (Exception e) {
            // Restart the app from its launch intent
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // This runs even when the drawer setup above threw and a restart was requested.
        initUI();
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        // This is null when onCreate returned early or the drawer lookup failed.
        return mDrawer;
    }


    private void initUI() {
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is opened only when it is not already open, so a second tap does
                // nothing.
                if (!mDrawer.isDrawerOpen(Gravity.START))
                    mDrawer.openDrawer(Gravity.START);
            }
        });

        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartActivity(NotifsActivity.class);
            }
        });

        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);

        email = (EditText) findViewById(R.id.email_edit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "ST_onResume");
        startAnimations();
    }

    @Override
    protected void onPause() {
        stopAnimations();
        super.onPause();
    }


    public void onForgotPwdClick(final View view) {
        ML.e(TAG, "onForgotPwdClick");
        // With an empty field nothing is sent and the progress bar stays hidden.
        if (email.getText().toString().isEmpty()) return; //todo : maybe some popup
        mProgressBar.setVisibility(View.VISIBLE);

        Const.retrofit.create(UserAPI.class).forgetPassword(email.getText().toString()).enqueue(new Callback<FrgtPwdResponseAPI>() {
            @Override public void onResponse(Call<FrgtPwdResponseAPI> call, Response<FrgtPwdResponseAPI> response) {
                // Both callbacks hide the progress bar before anything else, so the spinner ends
                // on every outcome.
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    ML.e(TAG, "/forgetPassword succes");

                    // Any message the server returns is shown, whether or not the request
                    // succeeded.
                    if (ML.isValidStr(response.body().errorMessage)) Toast.makeText(ForgottenPwdActivity.this, response.body().errorMessage, Toast.LENGTH_LONG).show();

                    if (response.body().success) {
                        // This goes through the override below, so if the drawer happens to be
                        // open, success only closes the drawer and the screen stays.
                        onBackPressed();
                    } else {
                        ML.e(TAG, "/forgetPassword error 1");
                    }
                } else {
                    ML.e(TAG, "/forgetPassword error 2");
                    // Only this status code starts a login retry; any other HTTP error is only
                    // logged.
                    if (response.code() == Const.ERROR_STATUS_NOT_LOGGED_IN) {
                        autoRefreshLogin(view);
                    }
                }
            }

            @Override public void onFailure(Call<FrgtPwdResponseAPI> call, Throwable t) {
                ML.e(TAG, "/forgetPassword failure");
                Const.logOnFailure(t);
                mProgressBar.setVisibility(View.GONE);
                // Every transport failure (timeout, no network and so on) also tries a login
                // refresh.
                autoRefreshLogin(view);
            }
        });
    }

    private void autoRefreshLogin(final View view) {
        String mail = email.getText() + "";
        String token = Const.token;
        // The refresh needs both a typed email and a stored token; without them it stops here and
        // the user stays on the screen.
        if (mail.isEmpty() || token == null || token.isEmpty()) return;
        // Logs in with the typed email, a null password, the stored token and the device ID.
        Const.retrofit.create(UserAPI.class).login(mail, null, token, Const.deviceID).enqueue(new Callback<LoginResponseAPI>() {
            @Override public void onResponse(Call<LoginResponseAPI> call, Response<LoginResponseAPI> response) {
                if (response.isSuccessful()) {
                    if (response.body().success) {
                        ML.e(TAG, "/login success");
                        // The cookie is stored before the retry at the end of this branch, so the
                        // repeated request runs after UserPreference has the new value.
                        setupSessionCookie(response);

                        Const.token = response.body().token;
                        Const.sharedPreferences.edit().putString(Const.BSP_TOKEN_STRING, Const.token).apply();
                        Const.userID = response.body().userID;
                        Const.sharedPreferences.edit().putString(Const.BSP_USER_ID_STRING, Const.userID).apply();
                        Const.bubbles.setBeaconUserID(Const.userID);

                        // The defaults keep parseInt away from null or empty input; for example, a
                        // missing ageRange records 0 and 0.
                        String ageMin = "0";
                        String ageMax = "0";
                        if (response.body().ageRange != null && response.body().ageRange.min != null && !response.body().ageRange.min.isEmpty()) ageMin = response.body().ageRange.min;
                        if (response.body().ageRange != null && response.body().ageRange.max != null && !response.body().ageRange.max.isEmpty()) ageMax = response.body().ageRange.max;

                        // A nonzero optin is recorded as true.
                        Const.recordUser(response.body().firstName, response.body().lastName, response.body().email, response.body().gender, Integer.parseInt(ageMin), Integer.parseInt(ageMax), response.body().phone, response.body().optin != 0);
                        if (Const.useFabric) logUser(response.body());
                        UserPreference.signedIn();
                        // Repeats the original request; if it again gets the not-logged-in status,
                        // one more login refresh follows.
                        onForgotPwdClick(view);
                    } else {
                        ML.e(TAG, "/login error 1");
                        // Any login failure clears the signed-in state and closes this screen.
                        UserPreference.signedOut();
                        finish();
                    }
                } else {
                    ML.e(TAG, "/login error 2");
                    UserPreference.signedOut();
                    finish();
                }
            }

            @Override public void onFailure(Call<LoginResponseAPI> call, Throwable t) {
                ML.e(TAG, "/login failure");
                Const.logOnFailure(t);
                UserPreference.signedOut();
                finish();
            }
        });
    }

    private void setupSessionCookie(Response<LoginResponseAPI> resp) {
        // A null response or null headers leaves the stored cookie unchanged.
        if (resp == null || resp.headers() == null) return;
        ML.e("headers : [" + resp.headers().size() + "]");
        String headerContent = resp.headers().get("Set-Cookie");
        // Only the first Set-Cookie value is read, and it is cut at the first ';'; for example,
        // "sid=abc; Path=/" is stored as "sid=abc".
        if (ML.isValidStr(headerContent)) UserPreference.setCookie(headerContent.split(";")[0]);
    }

    private void logUser(LoginResponseAPI body) {
        ML.e("Crashlytics Normal logUser : [" + body.email + "] [" + body.firstName + "_" + body.lastName + "] [" + body.phone + "]");
        Crashlytics.setUserEmail(body.email);
        Crashlytics.setUserName(body.firstName + " " + body.lastName);
        // The phone number serves as the Crashlytics user identifier.
        Crashlytics.setUserIdentifier(body.phone);
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");
        // Back closes an open drawer first; only when it is closed does the activity stop its
        // animations and leave.
        if (mDrawer.isDrawerOpen(Gravity.START))
            mDrawer.closeDrawer(Gravity.START);
        else {
            stopAnimations();
            super.onBackPressed();
        }
    }

    private void myStartActivity(Class activityClass) {
        myStartActivity(new Intent(this, activityClass));
    }

    /**
     * Every navigation from this screen closes the drawer and stops the logo loop before the next
     * activity starts.
     */
    private void myStartActivity(Intent intent) {
        if (mDrawer.isDrawerOpen(Gravity.START))
            mDrawer.closeDrawer(Gravity.START);
        stopAnimations();
        startActivity(intent);
    }

    private void startAnimations() {
        // The flag is cleared here, but the first rotation waits WAIT_BEFORE_ANIMATIONS. If
        // stopAnimations runs during that wait, animateAppBarLogo sees the flag and returns.
        stopAnimations = false;
        // Wait some time (1000ms) before launching animations
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    private void animateAppBarLogo() {
        // The animator, handler and runnable are built once and reused, so removeCallbacks in
        // stopAnimations gets the same runnable that was posted.
        if (animAppBarLogo == null) {
            animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation", 0f, 360f);
            animAppBarLogo.setDuration(Const.ANIMATION_LOGO_DURATION);
            animAppBarLogoHandler = new Handler();
            animAppBarLogoRunnable = new Runnable() {
                @Override public void run() {
                    animateAppBarLogo();
                }
            };
        }
        // The check comes after construction, so the objects exist even when stopped, and
        // stopAnimations can cancel them.
        if (stopAnimations) return;
        animAppBarLogo.start();
        // One 0 to 360 degree turn starts, and the method calls itself again after
        // ANIMATION_LOGO_GAP, which keeps the loop going until it is stopped.
        animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
    }

    private void stopAnimations() {
        stopAnimations = true;
        // The null check covers a stop before the first delayed start has built the animator.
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

    /**
     * Fills the drawer list from Const.menuBubbles; each row shows an icon and a label and opens
     * its activity.
     */
    private class MyAdapter extends ArrayAdapter<MenuBubble> {
        private final Context ctx;
        private final List<MenuBubble> menus;

        public MyAdapter(Context context, List<MenuBubble> objects) {
            super(context, R.layout.nav_view_menu_items_adapter, objects);
            this.ctx = context;
            this.menus = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            image.setImageResource(menu.imageID);

            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(menu.text);

            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Choosing the entry for the current activity class only closes the drawer
                    // without starting anything.
                    if (menu.activity != ctx.getClass()) myStartActivity(menu.activity);
                    mDrawer.closeDrawer(Gravity.START);
                }
            });

            return view;
        }
    }
}
