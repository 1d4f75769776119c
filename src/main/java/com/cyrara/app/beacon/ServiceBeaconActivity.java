/*
 * Handles an intent that carries a service code. onCreate records the scenario in Const, and once
 * the splash check passes, initService looks the code up in Const.services. On a match it opens
 * that service's activity and, on first activation, subscribes the device to it on the server. For
 * an unknown code, updateServicesList fetches the service list, rebuilds the permission, service
 * and link tables, and GetDatasTask prepares activity classes, tinted backgrounds and image loads.
 * A 100 ms poll on the main thread waits until the static data and image flags are both true, then
 * runs searchService again.
 */
package com.cyrara.app.beacon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.cyrara.app.R;
import com.cyrara.resource.api.BaseResponse;
import com.cyrara.resource.api.service.PermissionAPI;
import com.cyrara.resource.api.service.PermissionWithDescriptionAPI;
import com.cyrara.resource.api.service.ServiceAPI;
import com.cyrara.resource.api.service.ServiceResponseAPI;
import com.cyrara.resource.api.service.ServicesAPI;
import com.cyrara.resource.db.PermissionDB;
import com.cyrara.resource.db.PermissionWithDescriptionDB;
import com.cyrara.resource.db.ServiceDB;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.service.hybrid.HybridService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceBeaconActivity extends Activity {

    //******************************************************************************************************************
    //** Variables
    //******************************************************************************************************************
    private final String TAG = getClass().getSimpleName();
    /**
     * Written by the network callback, the image counters and the error paths, and read by the
     * polling loop on the main thread; volatile so the poll sees writes made on other threads.
     */
    private static volatile boolean isLoadImagesFinished, isLoadDatasFinished;
    /**
     * Count the image loads begun and ended in the current refresh; updateServicesList resets both
     * to zero and they change only through callBackStarted and callbackReceived.
     */
    private static int nbCallbacksStarted, nbCallbacksReceived;

    /**
     * The code from the latest intent, kept static so searchService can still match it when the
     * poll fires after a refresh; set to null when the extra is not a valid string.
     */
    private static String code = null;
    /**
     * URLs already queued in the current refresh, so an image shared by several services is
     * fetched and counted only once.
     */
    private static List<String> uriImages = null;

    //******************************************************************************************************************
    //** onCreate
    //******************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");

        // Recorded in Const before the splash check, which receives this activity; the type is
        // reset to none only when the check passes and the service is handled here.
        Const.scenarioType = Const.SCENARIO_TYPE_SERVICE;
        Const.scenarioExtras = getIntent().getExtras();

        if (Const.checkIfSplashActivityIsDone(this)) {
            Const.scenarioType = Const.SCENARIO_TYPE_NONE;

            initService();
        }

    }

    //******************************************************************************************************************
    //** Private methods
    //******************************************************************************************************************

    private void initService() {
        // With no extras, or with an invalid code, nothing is searched and the activity simply
        // finishes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            code = extras.getString("code", null);
            if (ML.isValidStr(code)) {
                // A known code opens its service at once; an unknown one starts a refresh, and the
                // poll then runs searchService against the new list.
                boolean isServiceFound = searchService();
                if (!isServiceFound) updateServicesList();
            }
            else code = null;
        }
        // Reached on every path; the activity sets no layout and closes at once, while the refresh
        // carries on through its network callbacks and the polling Handler.
        finish();
    }

    private boolean searchService() {
        boolean isServiceFound = false;

        // Every service whose code matches is handled, not only the first, so Const.currentService
        // ends up as the last match.
        for (ServiceDB serv : Const.services) {
            if (serv.code.equals(code)) {
                isServiceFound = true;

                Const.currentService = serv;
                // activated is a string flag; only the first activation saves it and calls the
                // server, so reopening an already active service makes no network request.
                if (!Const.currentService.activated.equals("true")) {
                    Const.currentService.activated = "true";
                    Const.currentService.save();
                    addService();
                }

                // activityClass is filled in by GetDatasTask, from Const.servicesMap for native
                // codes or HybridService for hybrid ones.
                startActivity(new Intent(this, serv.activityClass));
            }
        }

        return isServiceFound;
    }

    private void addService() {
        // Without a network the subscription is skipped and not retried, while the local flag
        // stays saved as true.
        if (Const.isNetworkAvailable(this)) {
            retrofit2.Call<BaseResponse> call = Const.retrofit.create(ServicesAPI.class).serviceSubscribe(Const.currentService.identifier, Const.deviceID);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // Results are only logged: an HTTP error, a body with success false and a
                    // transport failure get distinct messages, but none changes local state.
                    if (response.isSuccessful()) {
                        if (response.body().success) {
                            ML.e(TAG, "/service/subscribe success");
                        } else {
                            ML.e(TAG, "/service/subscribe error 1");
                        }
                    } else {
                        ML.e(TAG, "/service/subscribe error 2");
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    ML.e(TAG, "/service/subscribe failure");
                    Const.logOnFailure(t);
                }
            });
        }
    }

    private void updateServicesList() {
        // The flags and counters are reset before the request is made, and the poll is started
        // right away; it loops every 100 ms until both flags are true.
        uriImages = new ArrayList<String>();
        isLoadImagesFinished = false;
        isLoadDatasFinished = false;
        nbCallbacksStarted = 0;
        nbCallbacksReceived = 0;
        waitThenNotifySetRefreshingFalse();

        // Services
        retrofit2.Call<ServiceResponseAPI> call = Const.retrofit.create(ServicesAPI.class).service("Android", Const.deviceID);
        call.enqueue(new Callback<ServiceResponseAPI>() {

            @Override
            public void onResponse(Call<ServiceResponseAPI> call, Response<ServiceResponseAPI> response) {
                if (response.isSuccessful()) {
                    ML.e(TAG, "/service success");

                    // The refresh time is stored under the splash's last-update key, in
                    // milliseconds since the epoch.
                    long timestamp = new Date().getTime();
                    Const.sharedPreferences.edit().putLong(Const.APP_SPLASH_LAST_UPDATE_TIMESTAMP, timestamp).apply();

                    // Permissions
                    PermissionDB.deleteAll(PermissionDB.class);
                    // Permissions are wiped and rebuilt from the response; addPermissionInDB skips
                    // an identifier already inserted, so a duplicate id keeps its first entry.
                    for (PermissionAPI perm : response.body().permissions) {
                        addPermissionInDB(perm.id, perm.picto.pictoWhiteURL, perm.picto.pictoBlackURL, perm.backgroundColor, perm.backgroundType);
                    }

                    // Services
                    PermissionWithDescriptionDB.deleteAll(PermissionWithDescriptionDB.class);
                    ServiceDB.deleteAll(ServiceDB.class);
                    for (ServiceAPI serv : response.body().services) {
                        // Only services the app can open are stored: a native code listed in
                        // Const.servicesMap or an entry with a hybrid URL; any other service is
                        // dropped.
                        if (Const.servicesMap.containsKey(serv.code) || serv.hybridURL != null) {
                            ServiceDB servDB = addServiceInDB(serv.id, serv.code, serv.name, serv.description, serv.pictoURL, serv.pictoSplashURL, serv.pictoThumbURL, serv.pictoColor, serv.backgroundImage, serv.backgroundType, serv.version, serv.type, serv.hybridURL, serv.activated);

                            // Links
                            if (serv.permissions != null) {
                                for (PermissionWithDescriptionAPI permAPI : serv.permissions) {
                                    // A link is made only when the permission id appeared in the
                                    // permissions list saved above; unknown ids are skipped
                                    // without a log.
                                    List<PermissionDB> tmpPermsDB = PermissionDB.find(PermissionDB.class, "identifier = ?", permAPI.id);
                                    if (tmpPermsDB != null && !tmpPermsDB.isEmpty()) {
                                        addPermWithDescInDB(tmpPermsDB.get(0), servDB, permAPI.description);
                                    }
                                }
                            }
                        }
                    }

                    // Update Local list
                    Const.services = ServiceDB.listAll(ServiceDB.class);
                    // Const.services is reloaded from the database before the data flag is set;
                    // the image flag stays false until GetDatasTask's counts balance.
                    isLoadDatasFinished = true;

                    // Get Datas
                    new GetDatasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    ML.e(TAG, "/service error");
                    // The poll ends on the services already known.
                    isLoadDatasFinished = isLoadImagesFinished = true;
                }
            }

            @Override
            public void onFailure(Call<ServiceResponseAPI> call, Throwable t) {
                ML.e(TAG, "/service failure");
                Const.logOnFailure(t);
                // A transport failure also sets both flags, so the poll ends by searching the list
                // already in memory.
                isLoadDatasFinished = isLoadImagesFinished = true;
            }
        });
    }

    private void addPermissionInDB(String identifier, String pictoWhiteURL, String pictoBlackURL, String backgroundColor, String backgroundType) {
        // Returns without saving when a row with this identifier already exists.
        List<PermissionDB> perms = PermissionDB.find(PermissionDB.class, "identifier = ?", identifier);
        if (perms == null || perms.isEmpty()) {
            // Add Permission
            PermissionDB tmpPermDB = new PermissionDB(identifier, pictoWhiteURL, pictoBlackURL, backgroundColor, backgroundType);
            tmpPermDB.save();
        }
    }

    private ServiceDB addServiceInDB(String identifier, String code, String name, String description, String pictoURL, String pictoSplashURL, String pictoThumbURL, String pictoColor, String imageURL, String imageColor, String version, String type, String hybridURL, String activated) {
        ServiceDB service;
        // Looked up by code, not identifier; an existing row is returned unchanged, so a repeated
        // code in the response keeps the first entry's fields.
        List<ServiceDB> services = ServiceDB.find(ServiceDB.class, "code = ?", code);
        if (services == null || services.isEmpty()) {
            // Add Service
            service = new ServiceDB(identifier, code, name, description, pictoURL, pictoSplashURL, pictoThumbURL, pictoColor, imageURL, imageColor, version, type, hybridURL, activated);
            service.save();
        } else {
            service = services.get(0);
        }
        return service;
    }

    private void addPermWithDescInDB(PermissionDB perm, ServiceDB serv, String description) {
        // Add Link
        PermissionWithDescriptionDB servPerm = new PermissionWithDescriptionDB(perm, serv, description);
        servPerm.save();
    }

    /**
     * The Handler is created inside runOnUiThread, so every tick runs on the main thread; each
     * tick either calls searchService once both flags are true or schedules the next tick, and
     * nothing else ends the loop.
     */
    private void waitThenNotifySetRefreshingFalse() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isLoadImagesFinished && isLoadDatasFinished) {
                            searchService();
                        } else {
                            // Loop
                            waitThenNotifySetRefreshingFalse();
                        }
                    }
                }, 100);
            }

        });
    }

    /**
     * Synchronized on the instance; called from the task's background thread and from the image
     * loader listeners.
     */
    private synchronized void callBackStarted() {
        nbCallbacksStarted++;
    }

    private synchronized void callbackReceived() {
        nbCallbacksReceived++;
        // Uses >= so that the call which catches up with the started count marks the images
        // finished. Example: the task's own count plus three loads makes started 4, and the fourth
        // received call sets the flag.
        if (nbCallbacksReceived >= nbCallbacksStarted) {
            isLoadImagesFinished = true;
        }
    }

    //******************************************************************************************************************
    //** GetDatasTask (inner class)
    //******************************************************************************************************************
    private class GetDatasTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            ML.e(TAG, "GetDatasTask - doInBackground");
            // One count of its own until every load has started: the images are finished only
            // then, and also when no load starts.
            callBackStarted();

            // Service
            uriImages.clear();
            // Every stored service gets an activity class and a tinted background, and up to three
            // of its image URLs are queued.
            for (ServiceDB serv : Const.services) {

                // Create ActivityClass
                if (Const.servicesMap.containsKey(serv.code)) {
                    // Native codes map to their own activity; otherwise a hybrid URL opens
                    // HybridService.
                    serv.activityClass = Const.servicesMap.get(serv.code);
                } else if (serv.hybridURL != null) {
                    serv.activityClass = HybridService.class;
                }

                // Picto BG
                serv.pictoBG = BitmapFactory.decodeResource(getResources(), R.drawable.service_picto_background).copy(Bitmap.Config.ARGB_8888, true);
                Paint paint = new Paint();
                // SRC_IN keeps the bitmap's alpha and replaces its colour with pictoColor, so the
                // shape comes out tinted.
                paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(serv.pictoColor), PorterDuff.Mode.SRC_IN));
                Canvas canvas = new Canvas(serv.pictoBG);
                // Draws the bitmap onto itself through the filter, which tints it in place.
                canvas.drawBitmap(serv.pictoBG, 0, 0, paint);

                // PictoURL
                if (!uriImages.contains(serv.pictoURL)) {
                    uriImages.add(serv.pictoURL);
                    ImageLoader.getInstance().loadImage(serv.pictoURL, new SimpleImageLoadingListener() {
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
                            }
                    );
                }
                // Picto SplashURL
                if (!uriImages.contains(serv.pictoSplashURL)) {
                    uriImages.add(serv.pictoSplashURL);
                    ImageLoader.getInstance().loadImage(serv.pictoSplashURL, new SimpleImageLoadingListener() {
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
                            }
                    );
                }
                // PictoThumbURL
                if (!uriImages.contains(serv.pictoThumbURL)) {
                    uriImages.add(serv.pictoThumbURL);
                    ImageLoader.getInstance().loadImage(serv.pictoThumbURL, new SimpleImageLoadingListener() {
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
                            }
                    );
                }
            }

            // Releases the task's own count; if every load has already ended, or none started,
            // this call sets the image flag.
            callbackReceived();
            return null;
        }
    }

}
