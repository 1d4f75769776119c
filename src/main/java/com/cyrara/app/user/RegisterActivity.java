/*
 * Shows a registration form inside a navigation-drawer screen and sends the entered fields to the
 * signup endpoint through Retrofit. On a successful reply the token and user ID are kept in Const
 * and shared preferences, the session cookie is taken from the Set-Cookie header, the profile is
 * recorded, and control moves to the splash screen. The app-bar logo spins on a repeating timer
 * that onResume starts and that onPause, back navigation and every screen change stop. The shared
 * stopAnimations flag keeps a pending repost from spinning the logo again. Views are bound only
 * after the splash check passes.
 */
package com.cyrara.app.user;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.cyrara.app.R;
import com.cyrara.app.main.SplashActivity;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.api.user.RegisterResponseAPI;
import com.cyrara.resource.api.user.UserAPI;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends BaseActivity {
  private final String TAG = this.getClass().getSimpleName();

  private DrawerLayout mDrawer = null;
  private RelativeLayout mProgressBar = null;

  /**
   * Cleared by startAnimations and set by stopAnimations; animateAppBarLogo reads it before each
   * spin, so a delayed run that fires after stopping does nothing.
   */
  private boolean stopAnimations = false;

  private ImageView appBarLogo = null;
  /**
   * Created lazily together with the handler and runnable on the first animateAppBarLogo call;
   * stopAnimations checks only this field, relying on the other two being set alongside it.
   */
  private ObjectAnimator animAppBarLogo = null;
  private Handler animAppBarLogoHandler = null;
  private Runnable animAppBarLogoRunnable = null;

  private EditText email = null;
  private EditText password = null;
  private Spinner gender = null;
  private EditText firstName = null;
  private EditText lastName = null;
  private EditText phone = null;
  private Spinner age = null;
  private CheckBox optin = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ML.e(TAG, "ST_onCreate");
    // When the splash check fails, no layout is set and initUI never runs, so every view field
    // stays null.
    if (Const.checkIfSplashActivityIsDone(this)) {
      setContentView(R.layout.activity_user_register);

      try {
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        ListView listMenububbles = (ListView) findViewById(R.id.nav_view_menu_items);
        listMenububbles.setAdapter(new MyAdapter(this, Const.menuBubbles));

        View header = findViewById(R.id.nav_drawer_header_account);
        header.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            myStartActivity(Const.loginUserClass);
          }
        });

        TextView versionTV = (TextView) findViewById(R.id.nav_drawer_version_number_tv);
        versionTV.setText(getString(R.string.nav_drawer_version_number, Const.versionName));
      } catch (Exception e) {
        // If a drawer view is missing or a cast fails, the app relaunches its own launcher intent
        // with CLEAR_TOP; initUI still runs afterwards.
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }

      initUI();
    }
  }

  @Override
  protected DrawerLayout getDrawerLayout() {
    return this.mDrawer;
  }

  /**
   * Must run after setContentView; it binds the form fields that onRegisterClick reads, along with
   * the app-bar buttons.
   */
  private void initUI() {
    mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);

    View appBar = findViewById(R.id.app_bar_bubbles_menu);
    appBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the drawer only when it is closed, so repeated taps do nothing.
        if (!mDrawer.isDrawerOpen(Gravity.START)) {
          mDrawer.openDrawer(Gravity.START);
        }
      }
    });

    appBar = findViewById(R.id.app_bar_bubbles_button);
    appBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        myStartActivity(NotifsActivity.class);
      }
    });
    appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);

    email = (EditText) findViewById(R.id.email_edit);
    password = (EditText) findViewById(R.id.pass_edit);
    gender = (Spinner) findViewById(R.id.gender_spinner);
    firstName = (EditText) findViewById(R.id.firstname_edit);
    lastName = (EditText) findViewById(R.id.lastname_edit);
    phone = (EditText) findViewById(R.id.phone_edit);
    age = (Spinner) findViewById(R.id.age_spinner);
    optin = (CheckBox) findViewById(R.id.optin_check_box);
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

  /**
   * Signup proceeds only when email, password, first name and last name are all non-empty;
   * otherwise the click is ignored without feedback. Phone may be empty and is then sent as an
   * empty string.
   */
  public void onRegisterClick(View view) {
    ML.e(TAG, "onRegisterClick");
    if (!email.getText().toString().isEmpty() &&
        !password.getText().toString().isEmpty() &&
        !firstName.getText().toString().isEmpty() &&
        !lastName.getText().toString().isEmpty()) {

      String countryFromCarrier;
      // Falls back to "FR" when the SIM country code is null or empty; otherwise the SIM's ISO
      // code is sent as reported.
      if (Const.telephonyManager.getSimCountryIso() == null ||
          TextUtils.isEmpty(Const.telephonyManager.getSimCountryIso())) {
        countryFromCarrier = "FR";
      } else {
        countryFromCarrier = Const.telephonyManager.getSimCountryIso();
      }
      // The "70+" label is rewritten as a dash range so that Const.getAgeMin and getAgeMax receive
      // the same range form as the other labels, which pass through unchanged.
      String ageRangeStr = (String) age.getSelectedItem();
      if (ageRangeStr.equals("70+")) {
        ageRangeStr = "70–100";
      }

      // Shown here and hidden again in both onResponse and onFailure, so each request path clears
      // it.
      mProgressBar.setVisibility(View.VISIBLE);
      // Gender is positional: spinner index 0 sends "M" and any other index sends "F". The opt-in
      // is sent as 1 or 0, and "" + getText() turns each Editable into a String.
      Const.retrofit.create(UserAPI.class)
          .signup("Native", "" + email.getText(), "" + firstName.getText(), "" + lastName.getText(),
              Const.locale.toString(), countryFromCarrier,
              gender.getSelectedItemPosition() == 0 ? "M" : "F",
              optin.isChecked() ? 1 : 0, Const.getAgeMin(ageRangeStr), Const.getAgeMax(ageRangeStr),
              null, "" + password.getText(), "" + phone.getText(), null, Const.deviceID)
          .enqueue(new retrofit2.Callback<RegisterResponseAPI>() {
            @Override
            public void onResponse(Call<RegisterResponseAPI> call,
                                   Response<RegisterResponseAPI> response) {
              mProgressBar.setVisibility(View.GONE);
              // Non-2xx responses and bodies with success false are only logged; the user stays on
              // the form with the progress bar already hidden.
              if (response.isSuccessful()) {
                if (response.body().success) {
                  ML.e(TAG, "/signup success");

                  // The token is kept in memory for the current run and persisted so later
                  // launches can read it.
                  Const.token = response.body().token;
                  Const.sharedPreferences
                      .edit()
                      .putString(Const.BSP_TOKEN_STRING, Const.token)
                      .apply();

                  Const.userID = response.body().userID;
                  Const.sharedPreferences.
                      edit()
                      .putString(Const.BSP_USER_ID_STRING, Const.userID)
                      .apply();
                  // The beacon user ID is updated only when Const.bubbles exists.
                  if (Const.bubbles != null) {
                    Const.bubbles.setBeaconUserID(Const.userID);
                  }

                  setupSessionCookie(response);

                  // Missing or empty age bounds default to "0" so parseInt gets a number; for
                  // example, a null ageRange records 0 and 0.
                  String ageMin = "0";
                  String ageMax = "0";
                  if (response.body().ageRange != null && response.body().ageRange.min != null &&
                      !response.body().ageRange.min.isEmpty()) {
                    ageMin = response.body().ageRange.min;
                  }
                  if (response.body().ageRange != null && response.body().ageRange.max != null &&
                      !response.body().ageRange.max.isEmpty()) {
                    ageMax = response.body().ageRange.max;
                  }
                  // The opt-in is converted from int to boolean: any non-zero value counts as
                  // opted in.
                  Const.recordUser(
                      response.body().firstName,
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

                  // Marked as signed in only after the token, user ID, cookie and profile have
                  // been stored.
                  UserPreference.signedIn();

                  callServiceWS();
                } else {
                  ML.e(TAG, "/signup error 1");
                }
              } else {
                ML.e(TAG, "/signup error 2");
              }
            }

            @Override
            public void onFailure(Call<RegisterResponseAPI> call, Throwable t) {
              ML.e(TAG, "/signup failure");
              Const.logOnFailure(t);
              mProgressBar.setVisibility(View.GONE);
            }
          });
    }
  }

  /**
   * Keeps only the cookie's name=value pair; for example, "sid=abc; Path=/; HttpOnly" stores
   * "sid=abc". Nothing is stored when the response, its headers or the header value is missing.
   */
  private void setupSessionCookie(Response resp) {
    if (resp != null && resp.headers() != null) {
      ML.e("headers : [" + resp.headers().size() + "]");

      String headerContent = resp.headers().get("Set-Cookie");

      if (ML.isValidStr(headerContent)) {
        UserPreference.setCookie(headerContent.split(";")[0]);
      }
    }
  }

  /**
   * Tags Crashlytics reports with the returned email, the full name joined with a space, and the
   * phone number as the user identifier.
   */
  private void logUser(RegisterResponseAPI response) {
    ML.e("Crashlytics Normal logUser : [" + response.email + "] [" +
        response.firstName + "_" + response.lastName + "] [" + response.phone + "]");
    Crashlytics.setUserEmail(response.email);
    Crashlytics.setUserName(response.firstName + " " + response.lastName);
    Crashlytics.setUserIdentifier(response.phone);
  }

  /**
   * 3,600,000 ms times 8 equals 28,800,000 ms subtracted from the current time.
   */
  private void callServiceWS() {
    // Marks the last splash update as eight hours old before returning to the splash screen
    Const.sharedPreferences.edit().putLong(Const.APP_SPLASH_LAST_UPDATE_TIMESTAMP,
        new Date().getTime() - 3600000L * 8).apply();

    // Navigation goes through myStartActivity, so the drawer is closed and the logo loop stopped
    // before the splash screen opens.
    myStartActivity(SplashActivity.class);
  }

  @Override
  public void onBackPressed() {
    ML.e(TAG, "ST_onBackPressed");
    // Back first closes an open drawer; only with the drawer closed does it stop the animations
    // and leave the screen.
    if (mDrawer.isDrawerOpen(Gravity.START)) {
      mDrawer.closeDrawer(Gravity.START);
    } else {
      stopAnimations();
      super.onBackPressed();
    }
  }

  private void myStartActivity(Class _class) {
    myStartActivity(new Intent(this, _class));
  }

  /**
   * Closes the drawer and stops the logo loop before every navigation, so no runnable keeps
   * posting while another screen is shown; this activity is not finished.
   */
  private void myStartActivity(Intent intent) {
    if (mDrawer.isDrawerOpen(Gravity.START)) {
      mDrawer.closeDrawer(Gravity.START);
    }

    stopAnimations();
    startActivity(intent);
  }

  /**
   * Supplies the drawer's rows from Const.menuBubbles, each showing an icon and text and opening
   * the linked screen.
   */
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
      LayoutInflater inflater = (LayoutInflater) ctx
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A new row is inflated for every position; convertView is not reused.
      View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

      final MenuBubble menu = this.menus.get(position);
      ImageView imageView = (ImageView) view.findViewById(R.id.image);
      imageView.setImageResource(menu.imageID);

      TextView textView = (TextView) view.findViewById(R.id.text);
      textView.setText(menu.text);

      View clickView = view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout);
      clickView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Comparing the target class with this activity's class means tapping the current
          // screen's own entry only closes the drawer.
          if (menu.activity != ctx.getClass()) {
            myStartActivity(menu.activity);
          }

          mDrawer.closeDrawer(Gravity.START);
        }
      });

      return view;
    }
  }

  private void startAnimations() {
    stopAnimations = false;
    // This one-shot delayed post uses a fresh Handler and is not tracked, so stopAnimations cannot
    // remove it; when it fires, the flag check in animateAppBarLogo decides whether the logo
    // spins.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        animateAppBarLogo();
      }
    }, Const.WAIT_BEFORE_ANIMATIONS);
  }

  /**
   * Each call starts one full 0 to 360 degree rotation and reposts itself after
   * ANIMATION_LOGO_GAP. This forms a loop that runs until stopAnimations sets the flag and removes
   * the pending callback.
   */
  private void animateAppBarLogo() {
    if (animAppBarLogo == null) {
      animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation", 0f, 360f);
      animAppBarLogo.setDuration(Const.ANIMATION_LOGO_DURATION);

      animAppBarLogoHandler = new Handler();
      animAppBarLogoRunnable =  new Runnable() {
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

  private void stopAnimations() {
    // The flag is set before cancelling, so any run that slips through still sees it and does not
    // restart the loop.
    stopAnimations = true;

    if (animAppBarLogo != null) {
      animAppBarLogo.cancel();
      animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
    }
  }

  @Override
  protected void onStop() {
    // Only logs the lifecycle step; no state is released here.
    super.onStop();
    ML.e(TAG, "ST_onStop");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ML.e(TAG, "ST_onDestroy");
  }
}
