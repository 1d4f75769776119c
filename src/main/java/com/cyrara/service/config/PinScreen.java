/*
 * Checks a PIN typed for the selected bubble, writes this device's name into one of the bubble's
 * two owner slots, and registers the owner with the server before opening
 * BubbleTypeConfirmationScreen. The expected PIN is derived from the address in
 * ConstConfig.bubble. A correct PIN leads to writeOwnerName, which asks Const.bubbles to write the
 * name and then waitForWriteOwnerName, which polls ConstConfig.ownerNameIsWritten. Once that flag
 * turns true, writeOwnerNameWS updates the local config and calls the server; a failed call makes
 * ownerNotRecorded undo the local change. Wrong PINs are counted in static fields and lead to a
 * five-minute lockout whose start is kept in ConstConfig.blockedDate. The screen also holds a
 * navigation drawer and an app-bar logo that spins repeatedly while the screen is visible.
 */
package com.cyrara.service.config;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaredrummler.android.device.DeviceName;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.api.BubbleConfigAPI;
import com.cyrara.service.config.api.BubbleOwnerResponseAPI;
import com.cyrara.service.config.utils.BubbleConfig;
import com.cyrara.service.config.utils.ConstConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Builds its layout only after the splash screen is done; otherwise the activity shows no content.
 */
public class PinScreen extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Five wrong PINs in a row trigger the lockout. Messages show the tries left as 5 -
     * pinAttempts, so after two wrong PINs the screen shows 3.
     */
    private static final int PIN_MAX_ATTEMPTS = 5;
    /**
     * 300000 ms is five minutes. It is used both as the delay of the automatic unlock and as the
     * age blockedDate must exceed before typing is accepted again.
     */
    private static final int PIN_MAX_ATTEMPTS_BLOCK_TIME = 300000;
    /**
     * Static, so the count survives a new instance of this activity. It returns to zero on a
     * correct PIN or once a lockout has expired.
     */
    private static int pinAttempts = 0;
    /**
     * While true, afterTextChanged ignores what is typed: during the one-second pause after each
     * PIN, after a correct PIN, and for the whole lockout.
     */
    private static boolean blockPinEdit = false;

    //drawer
    private DrawerLayout mDrawer = null;
    /**
     * Checked by animateAppBarLogo before each spin, so a delayed call that was already posted
     * does nothing after stopAnimations.
     */
    private boolean stopAnimations = false;
    private ImageView appBarLogo = null;
    private ObjectAnimator animAppBarLogo = null;
    private Handler animAppBarLogoHandler = null;
    private Runnable animAppBarLogoRunnable = null;

    /**
     * The expected PIN as a number, set in initUI from the bubble address.
     */
    private int bubblePIN;
    /**
     * Last text typed in the PIN field; the same string is passed with the device name to every
     * owner-name write.
     */
    private String userPIN = null;

    /**
     * Set in the owner dialog so that only the first of the two slots clicked starts a write.
     */
    private boolean owner1isClicked = false;
    private boolean owner2isClicked = false;

    /**
     * Overlay shown from the start of an owner-name write until the server answers.
     */
    private RelativeLayout mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ML.e(TAG,"ST_onCreate");

        // When the splash screen is not done, no layout is set and no view field is assigned.
        if (Const.checkIfSplashActivityIsDone(this)) {

            setContentView(R.layout.activity_pin_screen);

            try {
                mDrawer = ((DrawerLayout) findViewById(R.id.drawer_layout));

                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this,
                        mDrawer,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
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
            } catch (Exception ex) {
                // If building the drawer throws, the app's launch intent is started with
                // FLAG_ACTIVITY_CLEAR_TOP; initUI still runs afterwards.
                PackageManager pm         = getBaseContext().getPackageManager();
                Intent         startIntent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
                startActivity(startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            // Needs the layout set above, since it looks up every PIN view by id.
            initUI();
        }
    }

    /**
     * Returns the drawer found in onCreate, or null when onCreate skipped the layout.
     */
    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    private void initUI() {
        //drawer
        findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mDrawer.isDrawerOpen(GravityCompat.START)) {
                    mDrawer.openDrawer(GravityCompat.START);
                }
            }
        });
        findViewById(R.id.app_bar_bubbles_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                myStartActivity(NotifsActivity.class);
            }
        });
        appBarLogo = (ImageView) findViewById(R.id.app_bar_bubbles_logo);
        // Shows the current service's thumbnail in the logo view that animateAppBarLogo later
        // rotates.
        ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);

        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        ((TextView) findViewById(R.id.bubble_name)).setText("Bubble " + ConstConfig.bubble.substring(ConstConfig.bubble.length() - 5).replace(":", ""));

        // The title above uses the same last five address characters as the PIN, without colons.
        final TextView pinValidation = (TextView) findViewById(R.id.pin_validation_text);

        final TextView pin1 = (TextView) findViewById(R.id.pin_tv_1);
        final TextView pin2 = (TextView) findViewById(R.id.pin_tv_2);
        final TextView pin3 = (TextView) findViewById(R.id.pin_tv_3);
        final TextView pin4 = (TextView) findViewById(R.id.pin_tv_4);

        // Takes the last five characters of the address, drops the colon, reads them as hex and
        // divides by 8 with integer division. For an address ending in "AB:CD", 0xABCD = 43981 and
        // 43981 / 8 = 5497. The largest result, from "FF:FF", is 8191, so the PIN is at most four
        // digits.
        bubblePIN = Integer.parseInt(ConstConfig.bubble.substring(ConstConfig.bubble.length() - 5).replace(":", ""), 16) / 8;
        final EditText pinEdit = (EditText) findViewById(R.id.pin_edit);
        // All checking happens in afterTextChanged, so each edit, including the clearing done by
        // this code, runs the logic below again.
        pinEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {


                // Ends a lockout when text is typed after the five minutes: blockedDate must be
                // more than 300000 ms in the past.
                if (blockPinEdit && ConstConfig.blockedDate != null && ConstConfig.blockedDate.getTime() < new Date().getTime() - PIN_MAX_ATTEMPTS_BLOCK_TIME) {
                    blockPinEdit = false;
                    pinAttempts = 0;
                    pinValidation.setText("");
                }

                if (!blockPinEdit) {

                    // The four boxes mirror the first four characters; shorter input leaves the
                    // remaining boxes empty.
                    userPIN = s.toString();

                    pin1.setText(userPIN.length() > 0 ? String.valueOf(userPIN.charAt(0)) : "");
                    pin2.setText(userPIN.length() > 1 ? String.valueOf(userPIN.charAt(1)) : "");
                    pin3.setText(userPIN.length() > 2 ? String.valueOf(userPIN.charAt(2)) : "");
                    pin4.setText(userPIN.length() > 3 ? String.valueOf(userPIN.charAt(3)) : "");

                    // Comparison starts at four characters and compares numbers, so leading zeros
                    // are fine: an expected PIN of 2 matches "0002".
                    if (userPIN.length() >= 4) {

                        int pinI = Integer.valueOf(userPIN);

                        if (pinI == bubblePIN) {

                            // Keeps further typing from changing userPIN while the owner name is
                            // written; onResume or ownerNotRecorded enable typing again.
                            blockPinEdit = true;
                            pinAttempts = 0;

                            // Hides the keyboard only when a view has focus, because its window
                            // token is needed.
                            View view = PinScreen.this.getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            pinValidation.setTextColor(Color.GREEN);
                            pinValidation.setText(R.string.pin_success);
                            // The one-second delay keeps the success message visible before
                            // writeOwnerName starts.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    writeOwnerName();
                                }
                            }, 1000);

                        } else {

                            pinAttempts++;

                            if (pinAttempts < PIN_MAX_ATTEMPTS) {

                                pinValidation.setTextColor(Color.RED);
                                // After the first wrong PIN this shows 4 tries left.
                                pinValidation.setText(getString(R.string.pin_failed_attempts, (PIN_MAX_ATTEMPTS - pinAttempts)));

                                // Input stays blocked during the one-second pause. The runnable
                                // clears the boxes by hand because emptying pinEdit fires the
                                // watcher while the flag is still true, so that empty text is
                                // ignored. The flag is released only after the clearing.
                                blockPinEdit = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        pin1.setText("");
                                        pin2.setText("");
                                        pin3.setText("");
                                        pin4.setText("");

                                        pinEdit.setText("");

                                        blockPinEdit = false;
                                    }
                                }, 1000);

                            } else {

                                pinValidation.setTextColor(Color.RED);
                                pinValidation.setText(R.string.pin_app_blocked);

                                // Stays true for the whole lockout; it is released by the timer
                                // posted below or by typing after five minutes.
                                blockPinEdit = true;

                                // Marks the start of the lockout in ConstConfig, where both unlock
                                // checks read it.
                                ConstConfig.blockedDate = new Date();

                                View view = PinScreen.this.getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                                // Clears the input after one second but leaves the block in place.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        pin1.setText("");
                                        pin2.setText("");
                                        pin3.setText("");
                                        pin4.setText("");

                                        pinEdit.setText("");

                                    }
                                }, 1000);

                                // Runs once after five minutes, re-checks the same expiry test as
                                // typing does, and if it passes resets the count, clears the
                                // message and shows the keyboard again.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (blockPinEdit && ConstConfig.blockedDate != null && ConstConfig.blockedDate.getTime() < new Date().getTime() - PIN_MAX_ATTEMPTS_BLOCK_TIME) {
                                            blockPinEdit = false;
                                            pinAttempts = 0;
                                            pinValidation.setText("");

                                            View view = PinScreen.this.getCurrentFocus();
                                            if (view != null) {
                                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.showSoftInput(view, 0);
                                            }

                                        }
                                    }
                                }, PIN_MAX_ATTEMPTS_BLOCK_TIME);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Picks the owner slot for this device's name: slot 1 if owner1 is not a valid string, else
     * slot 2, else a dialog where the user chooses which name to overwrite. Every path hands name
     * and PIN to Const.bubbles.writeOwnerName, shows the progress overlay and then waits through
     * waitForWriteOwnerName.
     */
    private void writeOwnerName() {

        final String name = DeviceName.getDeviceName();

        BubbleConfig bubble = ConstConfig.bubbles.get(ConstConfig.bubble);

        // Cleared before the write so that the wait that follows sees only this write's
        // completion.
        ConstConfig.ownerNameIsWritten = false;

        if (!ML.isValidStr(bubble.owner1)) {

            //write name on owner 1

            ML.e("write on 1");

            final int slot = 1;
            Const.bubbles.writeOwnerName(name, userPIN, slot);

            mProgressBar.setVisibility(View.VISIBLE);

            waitForWriteOwnerName(bubble.address, slot, name);

        } else if (!ML.isValidStr(bubble.owner2)) {

            //write name on owner 2

            ML.e("write on 2");

            final int slot = 2;
            Const.bubbles.writeOwnerName(name, userPIN, slot);

            mProgressBar.setVisibility(View.VISIBLE);

            waitForWriteOwnerName(bubble.address, slot, name);

        } else {

            //both slots are filled, each one is clickable for overwriting the name

            //write name on click

            ML.e("write on textview");

            // Both slots hold names, so the user picks one to replace.
            final Dialog d = new Dialog(this);

            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Neither back nor an outside touch closes the dialog, so a slot must be chosen.
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
            d.setContentView(R.layout.activity_pin_screen_owner_name_dialog);

            final LinearLayout owner1_LL = (LinearLayout) d.findViewById(R.id.owner_1_ll);
            final LinearLayout owner2_LL = (LinearLayout) d.findViewById(R.id.owner_2_ll);

            // Reset each time the dialog is built so that the first click in this dialog is
            // accepted.
            owner1isClicked = false;
            owner2isClicked = false;

            final TextView owner1 = (TextView) d.findViewById(R.id.owner1);
            final TextView owner2 = (TextView) d.findViewById(R.id.owner2);

            owner1.setText(bubble.owner1);
            owner2.setText(bubble.owner2);

            // Kept so the touch listeners can restore the name's colour after the highlight.
            final int defaultTextColor = owner1.getCurrentTextColor();

            // Highlights the row on press and restores it on release or cancel. It returns false
            // so the click listener below still fires.
            owner1_LL.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int what = event.getAction();

                    if (what == MotionEvent.ACTION_DOWN) {
                        ML.e("setOnTouchListener 1 - down");
                        owner1_LL.setBackgroundColor(getResources().getColor(R.color.colorPinPopUpOwnerBG));
                        owner1.setTextColor(Color.WHITE);
                        return false;

                    } else if (what == MotionEvent.ACTION_CANCEL || what == MotionEvent.ACTION_UP) {
                        ML.e("setOnTouchListener 1 - cancel up");
                        owner1_LL.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        owner1.setTextColor(defaultTextColor);
                        return false;

                    } else {
                        return false;
                    }
                }
            });

            owner2_LL.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int what = event.getAction();

                    if (what == MotionEvent.ACTION_DOWN) {
                        ML.e("setOnTouchListener 2 - down");
                        owner2_LL.setBackgroundColor(getResources().getColor(R.color.colorPinPopUpOwnerBG));
                        owner2.setTextColor(Color.WHITE);
                        return false;

                    } else if (what == MotionEvent.ACTION_CANCEL || what == MotionEvent.ACTION_UP) {
                        ML.e("setOnTouchListener 2 - cancel up");
                        owner2_LL.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        owner2.setTextColor(defaultTextColor);
                        return false;

                    } else {
                        return false;
                    }
                }
            });

            // Marks the row as clicked and writes only if the other row was not clicked first, so
            // a second tap cannot start a second write.
            owner1_LL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    owner1isClicked = true;
                    if (!owner2isClicked) {
                        ML.e("setOnClickListener 1");
                        int slot = 1;
                        Const.bubbles.writeOwnerName(name, userPIN, slot);
                        d.dismiss();

                        mProgressBar.setVisibility(View.VISIBLE);
                        waitForWriteOwnerName(bubble.address, slot, name);
                    }
                }
            });

            owner2_LL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    owner2isClicked = true;
                    if (!owner1isClicked) {
                        ML.e("setOnClickListener 2");
                        int slot = 2;
                        Const.bubbles.writeOwnerName(name, userPIN, slot);
                        d.dismiss();

                        mProgressBar.setVisibility(View.VISIBLE);
                        waitForWriteOwnerName(bubble.address, slot, name);
                    }
                }
            });

            d.show();
        }
    }

    /**
     * Checks ConstConfig.ownerNameIsWritten every 100 ms until it is true, then clears it and
     * calls the server. There is no limit on how long it polls.
     */
    private void waitForWriteOwnerName(final String address, final int slot, final String name) {
        if (ConstConfig.ownerNameIsWritten) {
            ConstConfig.ownerNameIsWritten = false;
            writeOwnerNameWS(address, slot, name);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForWriteOwnerName(address, slot, name);
                }
            }, 100);
        }
    }

    /**
     * Records the new owner in the local config first, then asks the server to add this device as
     * owner of the slot. On success it moves on; on any failure it restores the local config.
     */
    private void writeOwnerNameWS(final String address, final int slot, final String name) {

        // what the local config held, given back when the server does not record the owner
        final BubbleConfig config = ConstConfig.bubbles.get(ConstConfig.bubble);
        // Copies the owner fields before the loop below changes them.
        final BubbleConfig former = new BubbleConfig(address, config.owner1, config.owner2, config.isOwner);

        //local bubble config build
        for(Map.Entry<String, BubbleConfig> entry : ConstConfig.bubbles.entrySet()) {
            // Addresses are matched ignoring case, and only the first matching entry is changed.
            if (entry.getValue().address.equalsIgnoreCase(address)) {
                if (slot == 1) {
                    entry.getValue().owner1 = name;
                }
                if (slot == 2) {
                    entry.getValue().owner2 = name;
                }
                // Marks this device as an owner together with the name in the chosen slot.
                entry.getValue().isOwner = true;
                break;
            }
        }

        // Sends the device ID, the address without colons in lower case ("AA:BB:CC" becomes
        // "aabbcc") and the slot number.
        Const.retrofit.create(BubbleConfigAPI.class)
                .bubbleAddOwner(Const.deviceID,
                        address.replace(":", "").toLowerCase(),
                        slot)
                .enqueue(new Callback<BubbleOwnerResponseAPI>() {
                    @Override
                    public void onResponse(Call<BubbleOwnerResponseAPI> call, Response<BubbleOwnerResponseAPI> response) {
                        if (response.isSuccessful()) {// 2xx
                            // An HTTP 2xx answer can still report failure in its success field,
                            // with a message that is shown as a toast.
                            if (response.body().success) {
                                ML.e(TAG, "/service/bubbleAddOwner success");
                                mProgressBar.setVisibility(View.GONE);
                                goToMainScreen(address);
                            } else {
                                ML.e(TAG, "/service/bubbleAddOwner error 1");
                                ownerNotRecorded(config, former);
                                Toast.makeText(PinScreen.this, response.body().errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {// not 2xx
                            ML.e(TAG, "/service/bubbleAddOwner error 2");
                            ownerNotRecorded(config, former);
                        }
                    }

                    @Override
                    public void onFailure(Call<BubbleOwnerResponseAPI> call, Throwable t) {
                        // Network or parsing failures land here and restore the config the same
                        // way as a refused request.
                        ML.e(TAG, "/service/bubbleAddOwner failure");
                        Const.logOnFailure(t);
                        ownerNotRecorded(config, former);
                    }
                });
    }

    // The server did not record the owner: the PIN can be typed again to try once more, the bubble
    // is not shown as owned, and a new PIN writes the same slot again.
    private void ownerNotRecorded(BubbleConfig config, BubbleConfig former) {
        mProgressBar.setVisibility(View.GONE);
        blockPinEdit = false;
        // config is the object held in ConstConfig.bubbles, so writing the saved values back
        // undoes the local edit for all readers of the map.
        config.owner1 = former.owner1;
        config.owner2 = former.owner2;
        config.isOwner = former.isOwner;
    }

    private void goToMainScreen(final String bubbleAddress) {
        // Records that the PIN step is done and which bubble it was for before the next screen
        // starts.
        ConstConfig.pinScreenIsDone = true;
        ConstConfig.bubble = bubbleAddress;
        myStartActivity(BubbleTypeConfirmationScreen.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG,"onResume");

        // The wrong PINs counted and the lockout they led to outlast a visit elsewhere: the lockout
        // ends only after its five minutes, when a PIN is typed.
        if (pinAttempts < PIN_MAX_ATTEMPTS) {
            // With fewer than five wrong PINs, which includes the state after a correct PIN,
            // typing is enabled again on return.
            blockPinEdit = false;
        }

        startAnimations();
    }

    @Override
    protected void onPause() {
        // Stops the logo before the activity is paused so no spin is posted while it is hidden.
        stopAnimations();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        ML.e(TAG, "onBackPressed");
        // drawer
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            // Back first closes an open drawer; only with the drawer closed does it leave the
            // screen.
            stopAnimations();
            super.onBackPressed();
        }
    }

    /**
     * Fills the drawer list from Const.menuBubbles; each row shows an image and a text and opens
     * the activity its entry names.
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
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on each call; convertView is not reused.
            View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);

            final MenuBubble menu = menus.get(position);

            ((ImageView) view.findViewById(R.id.image)).setImageResource(menu.imageID);
            ((TextView) view.findViewById(R.id.text)).setText(menu.text);

            view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips starting an activity of the same class as this one, but closes the
                    // drawer in either case.
                    if (menu.activity != ctx.getClass()) {
                        myStartActivity(menu.activity);
                    }
                    mDrawer.closeDrawer(GravityCompat.START);
                }
            });

            return view;
        }
    }

    private void myStartActivity(Class cls) {
        myStartActivity(new Intent(this, cls));
    }

    /**
     * Every navigation from this screen goes through here, so the drawer is closed and the logo
     * stopped before the next activity starts.
     */
    private void myStartActivity(Intent intent) {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        }
        stopAnimations();
        startActivity(intent);
    }

    /**
     * Clears the stop flag and starts the first spin after Const.WAIT_BEFORE_ANIMATIONS.
     */
    private void startAnimations() {
        stopAnimations = false;
        // anim drawer
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAppBarLogo();
            }
        }, Const.WAIT_BEFORE_ANIMATIONS);
    }

    /**
     * Builds the rotation animator, handler and repeat runnable on the first call only. While not
     * stopped, each call starts one full 0 to 360 degree turn and posts itself again after
     * Const.ANIMATION_LOGO_GAP, which gives a repeating spin.
     */
    private void animateAppBarLogo() {
        if (animAppBarLogo == null) {
            animAppBarLogo = ObjectAnimator.ofFloat(appBarLogo, "rotation", new float[]{ 0, 360 });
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
     * Cancels the running turn and removes the pending repeat. The flag also covers the first
     * delayed call from startAnimations, which this method does not remove.
     */
    private void stopAnimations() {
        stopAnimations = true;
        if (animAppBarLogo != null) {
            animAppBarLogo.cancel();
            animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
        }
    }
}
