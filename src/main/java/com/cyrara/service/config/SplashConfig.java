/*
 * Shows a splash screen in the current service's colour and logo while it turns Bluetooth on, asks
 * for fine location, scans for bubbles and reads each bubble's owner data, then opens the next
 * configuration screen. Control runs from onResume through the Bluetooth wait, requestPermissions,
 * main, initServiceDatas and a one-bubble-at-a-time read loop to goIfElse, which picks the screen.
 * Each wait is a Handler poll on the main thread that re-posts itself until a flag in Const or
 * ConstConfig changes. The bubble map and the current address are shared through ConstConfig
 * static fields. No transition starts before the minimum splash time set up in onResume has
 * passed.
 */
package com.cyrara.service.config;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.transition.TransitionInflater;
import android.widget.ImageView;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.sdk.BubblesException;
import com.cyrara.service.config.utils.BubbleConfig;
import com.cyrara.service.config.utils.ConstConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SplashConfig extends BaseActivity {
	
// UTIL

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 42;
	/**
	 * Set true by a timer that onResume posts; waitThenStartActivity holds every transition until
	 * then.
	 */
	private boolean splashConfigIsAllowedToFinish = false;
	/**
	 * Static index into Const.bubblesList of the next bubble to read, shared by all instances and
	 * reset to 0 each time a scan finishes.
	 */
	private static int iBubbles = 0;
	
// LIFECYCLE

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ML.e(TAG, "onCreate");
		// setEnterTransition exists only from API 21, so older devices skip the image transform.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.change_image_transform));
		setContentView(R.layout.service_splash);
		// initUI looks up views from the layout, so it must run after setContentView.
		initUI();
	}
	
	/**
	 * Returns null, so this screen supplies no drawer layout.
	 */
	@Override
	protected DrawerLayout getDrawerLayout() {
		return null;
	}
	
// INIT	

	private void initUI() {
		// Const.currentService must be set before this screen opens, and Color.parseColor throws
		// IllegalArgumentException if pictoColor is not a valid colour string.
		findViewById(R.id.service_activity_transition_parent_layout).setBackgroundColor(Color.parseColor(Const.currentService.pictoColor));
		ImageLoader.getInstance().displayImage(Const.currentService.pictoSplashURL, (ImageView) findViewById(R.id.service_logo));
	}

	
// LIFECYCLE (cont)
	
	@Override
    protected void onResume() {
        super.onResume();
        ML.e(TAG, "onResume");
        // Each resume clears the flag and posts a new timer, so a pending transition waits until a
        // posted timer fires again.
        splashConfigIsAllowedToFinish = false;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                splashConfigIsAllowedToFinish = true;
            }
        }, Const.SPLASH_SERVICE_SCREEN_DURATION);
        // The pipeline runs once per screen: a resume after the permission or Bluetooth prompt
        // finds it already going on.
        if (pipelineStarted)
            return;
        pipelineStarted = true;
        if (!isBluetoothActivated()) {
            try {
                // The flag is raised before the request so waitForEnableBluetooth polls from the
                // start; it stays raised, and polling still starts, if enableBluetooth throws.
                Const.waitForEnableBluetooth = true;
                Const.bubbles.enableBluetooth();
            } catch (BubblesException e) {
                e.printStackTrace();
            }
            waitForEnableBluetooth();
        } else
			requestPermissions();
    }
	
    private boolean pipelineStarted = false;

    /**
     * True only if the device has a Bluetooth adapter and it is on; a device without an adapter
     * reads as off.
     */
    private boolean isBluetoothActivated() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }
    
    // Polls until the Bluetooth enabling request has been handled
    private void waitForEnableBluetooth() {
        // Re-checks every 100 ms until Const.waitForEnableBluetooth is cleared, then goes on to
        // the permission step whether or not Bluetooth ended up on, since main() checks that
        // again.
        if (Const.waitForEnableBluetooth) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                   waitForEnableBluetooth();
                }
            }, 100);
        } else
            requestPermissions();
    }
    
    private void requestPermissions() {
        // If fine location is already granted, main() runs at once; otherwise the system dialog
        // opens and onRequestPermissionsResult carries on.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        else 
            main();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            // A grant, a refusal and an empty grantResults from a cancelled request all continue
            // to main(), so the flow never stops at this step.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                main();
            } else {
				main();
            }
        }
    }
    
// MAIN
    
    private void main() {
        // Bluetooth is checked again because the enable request may have been refused; with it off
        // no scan can run, so the discover screen opens.
        if (isBluetoothActivated())
        		initServiceDatas();
        else
			discoverScreen();
    }
    
// SERVICE
    
    private void initServiceDatas() {
        // Cleared before forceScan so a true value left by an earlier scan is not read as the end
        // of this one.
        ConstConfig.isScanFinished = false;
		Const.bubbles.forceScan();
        waitForScanToFinish();
    }
    
    private void waitForScanToFinish() {
        // Polls every 100 ms; once the scan ends, the map is rebuilt from scratch with one entry
        // per scanned address and the other fields null until read.
        if (!ConstConfig.isScanFinished) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                   waitForScanToFinish();
                }
            }, 100);
        } else {
			iBubbles = 0;
            ConstConfig.bubbles.clear();
            for (String bubble : Const.bubblesList)
                ConstConfig.bubbles.put(bubble, new BubbleConfig(bubble, null, null, null));
            getBubblesOwnersNames();
        }
    }
    
	/**
	 * Reads bubbles one at a time: while the SDK is scanning or sending it retries every 500 ms,
	 * otherwise it selects the next address and starts both reads. With three addresses, iBubbles
	 * goes 0, 1 and 2 through the reads, and at 3 the list is done and goIfElse runs.
	 */
	private void getBubblesOwnersNames() {
        ML.e(TAG, "getBubblesOwnersNames");
        
        if (Const.bubbles.isScanning() || Const.bubbles.isSending()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                   getBubblesOwnersNames();
                }
            }, 500);
        } else if (iBubbles < Const.bubblesList.size()) {		
			// The post-increment advances the index before the reads, so each address is visited
			// once even if its reads abort.
			ConstConfig.bubble = Const.bubblesList.get(iBubbles++);
			Const.bubbles.chooseBubble(ConstConfig.bubble);
			Const.bubbles.readOwnerName();
			Const.bubbles.readIfOwner();
			waitForReadOwnerNameAndReadIfOwner();
        } else 
			goIfElse();
    }
    
    private void waitForReadOwnerNameAndReadIfOwner() {
        ML.e(TAG, "waitForReadOwnerNameAndReadIfOwner");
        
        BubbleConfig bubble = ConstConfig.bubbles.get(ConstConfig.bubble);
        // Moves on when the entry is gone, when owner1, owner2 and isOwner are all set, or when
        // the connection aborted; otherwise it re-checks every 500 ms. An aborted bubble keeps its
        // null fields and goIfElse drops it.
        if (bubble == null || ((bubble.owner1 != null && bubble.owner2 != null && bubble.isOwner != null) || Const.bubbles.hasAbortedConnection()))
            getBubblesOwnersNames();
        else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                   waitForReadOwnerNameAndReadIfOwner();
                }
            }, 500);
        }
    }
        
    private void goIfElse() {
        ML.e(TAG, "goIfElse");
        // Keys are gathered first and removed after the loop, because removing from the map while
        // iterating its keySet can throw ConcurrentModificationException.
        List<String> addressesToRemove = new ArrayList<>();
        for (String address : ConstConfig.bubbles.keySet()) {
            BubbleConfig bubble = ConstConfig.bubbles.get(address);
            // Dropping every entry with a missing field also makes sure isOwner is non-null before
            // it is unboxed below.
            if (bubble.address == null || bubble.owner1 == null || bubble.owner2 == null || bubble.isOwner == null)
                addressesToRemove.add(address);
        }
        for (String address : addressesToRemove)
           ConstConfig.bubbles.remove(address);
        ConstConfig.hasBubblesInRange = !ConstConfig.bubbles.isEmpty();
        ConstConfig.hasMultipleBubblesInRange = ConstConfig.bubbles.size() > 1;
        // Example: three scanned and one aborted leaves two, which opens the selection screen;
        // with one left it is chosen directly; with none left the discover screen opens.
        if (ConstConfig.hasBubblesInRange) {
            if (ConstConfig.hasMultipleBubblesInRange)
				bubbleSelectionScreen(); 
			else {
				// With exactly one key, the first element of the key array is that bubble's
				// address; chooseBubble selects it again for the next screen.
				ConstConfig.bubble = (String) ConstConfig.bubbles.keySet().toArray()[0];
				Const.bubbles.chooseBubble(ConstConfig.bubble);
				// An owner goes straight to the default period screen, anyone else to the PIN
				// screen.
				if (ConstConfig.bubbles.get(ConstConfig.bubble).isOwner)
					defaultPeriodScreen();
				else
					pinScreen();
			}
        } else
           discoverScreen();
    }



// TRANSITIONS
    
    private void discoverScreen() {
        ML.e(TAG, "discoverScreen");
        waitThenStartActivity(DiscoverScreen.class);
    }
    
    private void bubbleSelectionScreen() {
        ML.e(TAG, "bubbleSelectionScreen");
        waitThenStartActivity(BubbleSelectionScreen.class);
    }
    
    private void pinScreen() {
        ML.e(TAG, "pinScreen");
        waitThenStartActivity(PinScreen.class);
    }

    private void bubbleTypeConfirmationScreen() {
        ML.e(TAG, "bubbleTypeConfirmationScreen");
        waitThenStartActivity(BubbleTypeConfirmationScreen.class);
    }
    
    private void defaultPeriodScreen() {
        ML.e(TAG, "defaultPeriodScreen");
        waitThenStartActivity(DefaultPeriodScreen.class);
    }
    
    /**
     * Re-posts itself every 100 ms until splashConfigIsAllowedToFinish is true, then starts the
     * target screen without finishing this one.
     */
    private void waitThenStartActivity(final Class clazz) {
        if (!splashConfigIsAllowedToFinish) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                   waitThenStartActivity(clazz);
                }
            }, 100);
        } else 
			startActivity(new Intent(this, clazz));
    }
    
    /**
     * Overridden without calling super, so Back only logs and cannot leave the splash while the
     * flow runs.
     */
    @Override
    public void onBackPressed() {
        ML.e(TAG, "onBackPressed");
    }
}
