/*
 * Application-wide activity callbacks that keep one live instance per activity class and detect
 * when the app returns from the background. A pause starts a two-second timer that marks the app
 * as backgrounded; a resume cancels it and clears the mark, so moving between the app's own
 * screens, where the next resume follows quickly, does not count as returning. When a resume finds
 * the mark set, Const.bubbles.enableScanOnResume is called.
 */
package com.cyrara.resource;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyLifeCycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Live activities in creation order; static so it is shared by every instance of this handler.
     */
    private static List<Activity> acts = new ArrayList<>();
    private final String TAG = "MLCH";
    private static Timer mActivityTransitionTimer;
    private static TimerTask mActivityTransitionTimerTask;
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Starts true so the first resume after launch is treated as coming from the background.
     */
    private static boolean wasInBackground = true;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // finish an already running instance of the same activity class
        String actName = activity.getClass().getName();
        // Only the first earlier activity of the same class is finished, and the new one is still
        // added; the finished one leaves the list in onActivityDestroyed.
        for(Activity act : acts) {
            if(act.getClass().getName().equals(actName)) {
                act.finish();
                break;
            }
        }

        acts.add(activity);
        ML.e(TAG, acts.size() + " CREATED : " + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ML.e(TAG, acts.size() + " STARTED : " + activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ML.e(TAG, acts.size() + " RESUMED : " + activity.getClass().getName());

        if((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            ML.e(TAG, "Called from history");

            // if it was called from history, clear the flag so that
            // the next onResume event does not assume history due to this flag

            // retrieve the current intent
            Intent intent = activity.getIntent();

            // clear flag from intent
            intent.setFlags(activity.getIntent().getFlags() & ~Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

            // set back the updated intent to activity
            activity.setIntent(intent);
        }

        if(wasInBackground) {
            ML.e(TAG, "was in background !");
            Const.bubbles.enableScanOnResume();
        }
        else {
            ML.e(TAG, "was not in background");
        }
        // Runs after the check so the flag reflects the state before this resume; it then resets
        // wasInBackground to false.
        stopActivityTransitionTimer();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ML.e(TAG, acts.size() + " PAUSED : " + activity.getClass().getName());
        startActivityTransitionTimer();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ML.e(TAG, acts.size() + " STOPPED : " + activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes by identity rather than class, scanning from the end, so a newer instance of the
        // same class stays listed.
        for(int i=acts.size()-1 ; i>=0 ; i--) {
            if(acts.get(i) == activity) {
                acts.remove(i);
                break;
            }
        }
        ML.e(TAG, acts.size() + " DESTROYED : " + activity.getClass().getName());
    }

    private void startActivityTransitionTimer() {
        // Each pause creates a new Timer whose task fires once after
        // MAX_ACTIVITY_TRANSITION_TIME_MS; the task runs on the timer's own thread and only writes
        // the static flag.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                MyLifeCycleHandler.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    private void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        MyLifeCycleHandler.wasInBackground = false;
    }
}
