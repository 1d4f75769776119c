/*
 * Screen content is built only after the splash check. It sets up the navigation drawer from
 * Const.menuBubbles, lets the user pick a photo that is kept as bytes in photo, and on send packs
 * each non-null ConstConfig value as a text part, with the photo as an optional file part. The
 * progress overlay covers the screen from the send until Retrofit's callback. Success moves to the
 * next screen, and a refusal shows the server's message. If the splash is not done, no layout is
 * set and the view fields stay null.
 */
package com.cyrara.service.config;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.config.api.BubbleConfigAPI;
import com.cyrara.service.config.api.BubbleOwnerResponseAPI;
import com.cyrara.service.config.utils.ConstConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Last registration step: the shop's photo, then everything steps 1 to 4 gathered in ConstConfig
 * goes to /service/charge/create. On success the bubble's default period comes next.
 */
public class ShopRegistrationScreen5 extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Request code that onActivityResult matches to know the result comes from the photo picker.
     */
    private static final int PICK_PHOTO = 1;
    private DrawerLayout mDrawer = null;
    private RelativeLayout mProgressBar = null;
    /**
     * Raw bytes of the picked image, null until one is read. They are sent unchanged as the avatar
     * part.
     */
    private byte[] photo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");
        if (Const.checkIfSplashActivityIsDone(this)) {
            setContentView(R.layout.activity_shop_registration_screen_5);
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawer.setDrawerListener(toggle);
            toggle.syncState();
            ((ListView) findViewById(R.id.nav_view_menu_items)).setAdapter(new ArrayAdapter<MenuBubble>(this, R.layout.nav_view_menu_items_adapter, Const.menuBubbles) {
                // Each call inflates a new row without reusing convertView. The click opens the
                // menu item's activity through the base helper.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = LayoutInflater.from(getContext()).inflate(R.layout.nav_view_menu_items_adapter, parent, false);
                    final MenuBubble menu = getItem(position);
                    ((ImageView) row.findViewById(R.id.image)).setImageResource(menu.imageID);
                    ((TextView) row.findViewById(R.id.text)).setText(menu.text);
                    row.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myStartActivity_base(menu.activity);
                        }
                    });
                    return row;
                }
            });
            ((TextView) findViewById(R.id.nav_drawer_version_number_tv)).setText(getString(R.string.nav_drawer_version_number, Const.versionName));
            initUI_base();
            // The app bar logo shows the current service's thumbnail.
            ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, (ImageView) findViewById(R.id.app_bar_bubbles_logo));
            mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return mDrawer;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the base start and stop calls, which run the animations.
        stopAnimations = false;
        startAnimations_base();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAnimations = true;
        stopAnimations_base();
    }

    public void onPhotoClick(View view) {
        // Lets the user pick any image. The answer comes back in onActivityResult under
        // PICK_PHOTO.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled pick and a result without a content URI.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        // try-with-resources closes the stream whether or not reading succeeds.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks. read returns -1 at end of stream, and 0 only for an empty
            // buffer, so the > 0 test ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            // The whole image is held in memory. decodeByteArray returns null for bytes it cannot
            // decode, which leaves the preview empty.
            photo = out.toByteArray();
            ((ImageView) findViewById(R.id.shop_photo)).setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
        } catch (Exception e) {
            // If reading fails before the assignment, photo keeps whatever it held before.
            ML.e(TAG, "photo not read: " + e);
        }
    }

    /**
     * Adds a text/plain part only for a non-null value, so unset fields are left out of the
     * request rather than sent empty. Numbers go through String.valueOf, so a latitude of 48.85 is
     * sent as "48.85".
     */
    private static void put(Map<String, RequestBody> parts, String name, Object value) {
        if (value != null)
            parts.put(name, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value)));
    }

    public void onSendButtonClick(View view) {
        Map<String, RequestBody> parts = new HashMap<>();
        put(parts, "device_id", Const.deviceID);
        put(parts, "mac_address", ConstConfig.bubble);
        put(parts, "name", ConstConfig.name);
        put(parts, "address_1", ConstConfig.address1);
        put(parts, "address_2", ConstConfig.address2);
        put(parts, "address_complement", ConstConfig.addressComplement);
        put(parts, "zip_code", ConstConfig.zipCode);
        put(parts, "city", ConstConfig.city);
        // Country, region and shop type are objects. Only their codes are sent, and a missing
        // object omits the part.
        put(parts, "country", ConstConfig.country == null ? null : ConstConfig.country.iso2);
        put(parts, "region", ConstConfig.region == null ? null : ConstConfig.region.iso3);
        put(parts, "shop_type", ConstConfig.shopType == null ? null : ConstConfig.shopType.id);
        put(parts, "latitude", ConstConfig.latitude);
        put(parts, "longitude", ConstConfig.longitude);
        put(parts, "description", ConstConfig.description);
        put(parts, "facebook_id", ConstConfig.facebookID);
        put(parts, "tripadvisor_url", ConstConfig.tripadvisorURL);
        // Always sent. Gson turns the opening-hours list into a JSON array, and a null list into
        // the text "null".
        put(parts, "opening_hours", new Gson().toJson(ConstConfig.openingHours));
        // The bytes are labelled image/jpeg and named shop.jpg whatever format was picked. Without
        // a photo, avatar is null.
        MultipartBody.Part avatar = photo == null ? null
                : MultipartBody.Part.createFormData("avatar", "shop.jpg", RequestBody.create(MediaType.parse("image/jpeg"), photo));

        // Stays visible until onResponse or onFailure hides it. On Android, Retrofit runs both
        // callbacks on the main thread.
        mProgressBar.setVisibility(View.VISIBLE);
        Const.retrofit.create(BubbleConfigAPI.class).chargeCreate(parts, avatar).enqueue(new retrofit2.Callback<BubbleOwnerResponseAPI>() {
            @Override
            public void onResponse(Call<BubbleOwnerResponseAPI> call, Response<BubbleOwnerResponseAPI> response) {
                mProgressBar.setVisibility(View.GONE);
                BubbleOwnerResponseAPI body = response.body();
                // Only a 2xx response whose body says success moves on. success is a Boolean that
                // may be null, hence Boolean.TRUE.equals.
                if (response.isSuccessful() && body != null && Boolean.TRUE.equals(body.success)) {
                    myStartActivity_base(DefaultPeriodScreen.class);
                } else if (body != null && body.errorMessage != null) {
                    Toast.makeText(ShopRegistrationScreen5.this, body.errorMessage, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<BubbleOwnerResponseAPI> call, Throwable t) {
                // Network or conversion errors go to the shared logger, and hiding the overlay
                // lets the user press send again.
                Const.logOnFailure(t);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }
}
