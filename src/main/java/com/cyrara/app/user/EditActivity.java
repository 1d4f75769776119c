/*
 * Shows a form for editing the signed-in user's account, prefilled from UserPreference, and sends
 * it with the UserAPI edit call. On success, the profile the server returns is stored with
 * Const.recordUser, the user is marked signed in and MainActivity is opened. A not-logged-in
 * status instead starts a background login with the stored token; that login saves the new cookie,
 * token and user ID and then resubmits the form, and hasRefreshedLogin keeps such a status from
 * starting a second login. The screen also hosts a navigation drawer built from Const.menuBubbles
 * and an app bar logo that spins on a timer between onResume and onPause.
 */
package com.cyrara.app.user;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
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
import com.cyrara.app.main.MainActivity;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.api.user.EditResponseAPI;
import com.cyrara.resource.api.user.LoginResponseAPI;
import com.cyrara.resource.api.user.UserAPI;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    private DrawerLayout mDrawer = null;
    private RelativeLayout mProgressBar = null;

    /**
     * Set true by stopAnimations and false by startAnimations. animateAppBarLogo reads it before
     * each spin, so a callback that was already posted ends the loop instead of starting another
     * rotation.
     */
    private boolean stopAnimations = false;
    /** Whether the edit was already sent again after a new login. */
    private boolean hasRefreshedLogin = false;
    /**
     * The animator, handler and runnable below are built together on the first animateAppBarLogo
     * call and reused afterwards; stopAnimations touches them only once animAppBarLogo is
     * non-null.
     */
    private ImageView appBarLogo = null;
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

        // Everything below runs only when the splash check passes; otherwise no layout is set and
        // every view field keeps its null value.
        if (Const.checkIfSplashActivityIsDone(EditActivity.this)) {
            setContentView(R.layout.activity_user_edit);
            try {
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                // This constructor takes no toolbar; syncState then matches the toggle's indicator
                // to the drawer's current open or closed state.
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                mDrawer.setDrawerListener(toggle);
                toggle.syncState();

                ((ListView) findViewById(R.id.nav_view_menu_items)).setAdapter(new MyAdapter(this, Const.menuBubbles));
                findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStartActivity(Const.loginUserClass);
                    }
                });
                ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
            }
            catch (Exception exception) {
                // Any exception while wiring the drawer relaunches the app's launch intent with
                // CLEAR_TOP. This activity is not finished, and initUI below still runs
                // afterwards.
                startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            initUI();
        }
    }

    /**
     * Returns null when onCreate skipped setup because the splash check failed.
     */
    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    private void initUI() {
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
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
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);

        email = (EditText) findViewById(R.id.email_edit);

        password = (EditText) findViewById(R.id.pass_edit);

        gender = (Spinner) findViewById(R.id.gender_spinner);

        firstName = (EditText) findViewById(R.id.firstname_edit);

        lastName = (EditText) findViewById(R.id.lastname_edit);

        phone = (EditText) findViewById(R.id.phone_edit);

        age = (Spinner) findViewById(R.id.age_spinner);

        optin = (CheckBox) findViewById(R.id.optin_check_box);

        email.setText(UserPreference.getEmail());

        // "M" selects spinner position 0 and any other stored value selects position 1;
        // onEditAccountClick maps position 0 back to "M" and every other position to "F".
        if (UserPreference.getGender().equals("M")) {
            gender.setSelection(0);
        } else {
            gender.setSelection(1);
        }

        firstName.setText(UserPreference.getFirstName());

        lastName.setText(UserPreference.getLastName());

        phone.setText(UserPreference.getPhone());

        // A stored 0 in either bound means no age range. Example: 25 and 34 give "25–34" with an
        // en dash. 70 and 100 become "70+", the label used in the age array. With a 0 the label
        // stays empty and matches no entry.
        int ageMin = UserPreference.getAgeMin();
        int ageMax = UserPreference.getAgeMax();
        String selectedAge = "";

        if (ageMin != 0 && ageMax != 0) {
            selectedAge = "" + ageMin + "\u2013" + ageMax; // here the - char isn't the dash!!!
        }
        if (selectedAge.equals("70\u2013100")) {
            selectedAge = "70+";
        }

        String[] ages = getResources().getStringArray(R.array.age_array);
        // Linear search over the age labels; when nothing matches, the spinner keeps its default
        // selection.
        for (int i = 0; i < ages.length; i++) {
            if (ages[i].equals(selectedAge)) {
                age.setSelection(i);
                break;
            }
        }

        optin.setChecked(UserPreference.getOptin());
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
     * Takes the clicked View and passes the same view to autoRefreshLogin, so the resubmit after a
     * fresh login can call back into this method with identical arguments.
     */
    public void onEditAccountClick(final View view) {
        ML.e(TAG, "onEditAccountClick");
        // Email, first name and last name must all be non-empty, or the click does nothing and
        // shows no message. Phone and password may be left blank.
        if (!email.getText().toString().isEmpty() &&
                !firstName.getText().toString().isEmpty() &&
                !lastName.getText().toString().isEmpty()) {
            // Reverses the mapping in initUI: "70+" goes back to "70–100" so that Const.getAgeMin
            // and getAgeMax receive a range label like every other entry.
            String selectedAge = (String) age.getSelectedItem();
            if (selectedAge.equals("70+")) {
                selectedAge = "70\u2013100";
            }
            // A blank password field is sent as null rather than an empty string.
            String pwd = "" + password.getText();
            if (pwd.isEmpty()) {
                pwd = null;
            }

            // The progress overlay is hidden again at the start of both onResponse and onFailure.
            mProgressBar.setVisibility(View.VISIBLE);
            // enqueue runs the request asynchronously. On Android, Retrofit delivers these
            // callbacks on the main thread, which is why they can touch views directly.
            Const.retrofit.create(UserAPI.class)
                    .edit("" + email.getText(),
                            pwd,
                            "" + firstName.getText(),
                            "" + lastName.getText(),
                            gender.getSelectedItemPosition() == 0 ? "M" : "F",
                            optin.isChecked() ? 1 : 0,
                            "" + phone.getText(),
                            Const.getAgeMin(selectedAge),
                            Const.getAgeMax(selectedAge),
                            null
                    )
                    .enqueue(new Callback<EditResponseAPI>() {
                        @Override
                        public void onResponse(Call<EditResponseAPI> call, Response<EditResponseAPI> response) {
                            mProgressBar.setVisibility(View.GONE);
                            if (response.isSuccessful()) {
                                // A 2xx reply can still carry success false; that case falls to
                                // the else branch below.
                                if (response.body().success) {
                                    ML.e("/edit success");
                                    // Age bounds default to "0" when the range or a bound is
                                    // missing or empty; parseInt then yields 0, which initUI
                                    // treats as no age selected.
                                    String ageMin = "0";
                                    String ageMax = "0";

                                    if (response.body().ageRange != null && response.body().ageRange.min != null && !response.body().ageRange.min.isEmpty()) {
                                        ageMin = response.body().ageRange.min;
                                    }
                                    if (response.body().ageRange != null && response.body().ageRange.max != null && !response.body().ageRange.max.isEmpty()) {
                                        ageMax = response.body().ageRange.max;
                                    }

                                    Const.recordUser(
                                            response.body().firstName,
                                            response.body().lastName,
                                            response.body().email,
                                            response.body().gender,
                                            Integer.parseInt(ageMin),
                                            Integer.parseInt(ageMax),
                                            response.body().phone,
                                            response.body().optin != 0
                                    );

                                    // The user is marked signed in before MainActivity starts.
                                    // This activity is not finished and stays on the back stack.
                                    UserPreference.signedIn();
                                    myStartActivity(MainActivity.class);
                                } else {
                                    ML.e(TAG, "/edit error 1");
                                    // Only the not-logged-in status, and only before the first
                                    // refresh, starts a login; any other failure leaves the user
                                    // on the form with the overlay hidden.
                                    if (response.code() == Const.ERROR_STATUS_NOT_LOGGED_IN && !hasRefreshedLogin) {
                                        autoRefreshLogin(view);
                                    }
                                }
                            } else {
                                ML.e(TAG, "/edit error 2");
                                if (response.code() == Const.ERROR_STATUS_NOT_LOGGED_IN && !hasRefreshedLogin) {
                                    autoRefreshLogin(view);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<EditResponseAPI> call, Throwable t) {
                            ML.e(TAG, "/edit failure");
                            Const.logOnFailure(t);
                            mProgressBar.setVisibility(View.GONE);
                            // A transport failure also goes to autoRefreshLogin, here without
                            // checking hasRefreshedLogin.
                            autoRefreshLogin(view);
                        }
                    });
        }
    }

    /**
     * Does nothing unless the form's email and the in-memory Const.token are both non-empty. The
     * login sends that email, a null password, the token and Const.deviceID.
     */
    private void autoRefreshLogin(final View view) {
        String mail = "" + email.getText();
        String token = Const.token;
        if (!mail.isEmpty() && token != null && !token.isEmpty()) {
            Const.retrofit.create(UserAPI.class)
                    .login(mail,
                            null,
                            token,
                            Const.deviceID
                    )
                    .enqueue(new Callback<LoginResponseAPI>() {
                        @Override
                        public void onResponse(Call<LoginResponseAPI> call, Response<LoginResponseAPI> response) {
                            if (response.isSuccessful()) {
                                if (response.body().success) {
                                    ML.e(TAG, "/login success");

                                    // Stores the session cookie from this response's headers
                                    // before the edit is resubmitted below.
                                    setupSessionCookie(response);

                                    // Token and user ID are each kept in memory on Const and
                                    // persisted with apply, which writes to disk asynchronously.
                                    Const.token = response.body().token;
                                    Const.sharedPreferences.edit().putString(Const.BSP_TOKEN_STRING, Const.token).apply();

                                    Const.userID = response.body().userID;
                                    Const.sharedPreferences.edit().putString(Const.BSP_USER_ID_STRING, Const.userID).apply();

                                    // Passes the refreshed user ID on to Const.bubbles.
                                    Const.bubbles.setBeaconUserID(Const.userID);

                                    String ageMin = "0";
                                    String ageMax = "0";

                                    if (response.body().ageRange != null && response.body().ageRange.min != null && !response.body().ageRange.min.isEmpty()) {
                                        ageMin = response.body().ageRange.min;
                                    }
                                    if (response.body().ageRange != null && response.body().ageRange.max != null && !response.body().ageRange.max.isEmpty()) {
                                        ageMax = response.body().ageRange.max;
                                    }

                                    Const.recordUser(
                                            response.body().firstName,
                                            response.body().lastName,
                                            response.body().email,
                                            response.body().gender,
                                            Integer.parseInt(ageMin),
                                            Integer.parseInt(ageMax),
                                            response.body().phone,
                                            response.body().optin != 0
                                    );

                                    // Crashlytics user fields are set only when Const.useFabric is
                                    // on.
                                    if (Const.useFabric) {
                                        logUser(response.body());
                                    }
                                    UserPreference.signedIn();
                                    // This resubmits the edit with the refreshed token and cookie,
                                    // reading the same form fields again. A 401 to it is not
                                    // answered by another login.
                                    hasRefreshedLogin = true;
                                    onEditAccountClick(view);
                                } else {
                                    ML.e(TAG, "/login error 1");
                                    // The server rejected the token login, so the user is signed
                                    // out and this screen closes.
                                    UserPreference.signedOut();
                                    finish();
                                }
                            } else {
                                ML.e(TAG, "/login error 2");
                                UserPreference.signedOut();
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(Call<LoginResponseAPI> call, Throwable t) {
                            ML.e(TAG, "/login failure");
                            Const.logOnFailure(t);
                            // No answer says nothing of the session: the user stays signed in,
                            // on this screen, and can save again.
                        }
                    });
        }
    }

    /**
     * OkHttp's Headers.get returns the last Set-Cookie header when there are several. Only the
     * part before the first ';' is kept, so "sid=abc; Path=/; HttpOnly" is stored as "sid=abc".
     * Nothing is stored when the header is absent or ML.isValidStr rejects it.
     */
    private void setupSessionCookie(Response response) {

        if (response != null && response.headers() != null) {
            ML.e("headers : [" + response.headers().size() + "]");
            String headerContent = response.headers().get("Set-Cookie");
            if (ML.isValidStr(headerContent)) {
                String cookie = headerContent.split(";")[0];
                UserPreference.setCookie(cookie);
            }
        }
    }

    /**
     * Tags crash reports with the returned email, the first and last name joined by a space, and
     * the phone number as identifier.
     */
    private void logUser(LoginResponseAPI loginResponseAPI) {
        ML.e("Crashlytics Normal logUser : [" + loginResponseAPI.email + "] [" + loginResponseAPI.firstName + "_" + loginResponseAPI.lastName + "] [" + loginResponseAPI.phone + "]");
        Crashlytics.setUserEmail(loginResponseAPI.email);
        Crashlytics.setUserName(loginResponseAPI.firstName + " " + loginResponseAPI.lastName);
        Crashlytics.setUserIdentifier(loginResponseAPI.phone);
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "ST_onBackPressed");
        // The first back press only closes an open drawer; the next one stops the logo animation
        // and then runs the default back handling.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            stopAnimations();
            super.onBackPressed();
        }
    }

    private void myStartActivity(Class _class) {
        myStartActivity(new Intent(this, _class));
    }

    /**
     * Closes the drawer if it is open and stops the logo animation before starting the target; the
     * current activity is left running underneath.
     */
    private void myStartActivity(Intent intent) {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        }
        stopAnimations();
        startActivity(intent);
    }

    /**
     * The delayed runnable is posted on a fresh Handler that stopAnimations never removes. If the
     * screen pauses before the delay ends, the runnable still runs, but animateAppBarLogo only
     * builds its objects and sees the flag set.
     */
    private void startAnimations() {
        stopAnimations = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS); // 1 second after resume, to animate the logo
    }

    /**
     * Each call starts one 0-to-360 rotation and schedules the next call Const.ANIMATION_LOGO_GAP
     * after this start, not after the rotation ends. If the gap is shorter than
     * ANIMATION_LOGO_DURATION, start restarts the animator from 0 before a spin completes.
     */
    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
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
        if (!stopAnimations) {
            animAppBarLogo.start();
            animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
        }
    }

    /**
     * cancel leaves the logo at its current angle, and removeCallbacks drops the pending next
     * spin. The flag set first also stops a callback that is already running.
     */
    private void stopAnimations() {
        stopAnimations = true;
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(
                    animAppBarLogoRunnable
            );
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
     * Builds drawer rows from MenuBubble items. getView inflates a new row on every call and does
     * not reuse convertView.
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

            ((ImageView) view.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView) view.findViewById(R.id.text)).setText(menu.text);

            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares classes by identity. Since ctx is this EditActivity, tapping its
                    // own menu entry only closes the drawer and starts nothing.
                    if (menu.activity != ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }
                    mDrawer.closeDrawer(GravityCompat.START);
                }
            });
            return view;
        }
    }
}
