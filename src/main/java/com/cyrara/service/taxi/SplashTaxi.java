/*
 * Shows a splash screen coloured and branded from Const.currentService, then opens TaxiService
 * after Const.SPLASH_SERVICE_SCREEN_DURATION. onResume posts the delayed start on the startService
 * handler and onPause removes it, so the countdown restarts whenever the screen comes back to the
 * front.
 */
package com.cyrara.service.taxi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SplashTaxi extends BaseActivity {

	private final String TAG = getClass().getSimpleName();

	private final Handler startService = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ML.e(TAG, "onCreate");

		setContentView(R.layout.service_splash);
		initUI();
		initServiceDatas();

	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		// No drawer exists on the splash layout, so null is handed to the base activity.
		return null;
	}

	private void initUI() {

		View parent = findViewById(R.id.service_activity_transition_parent_layout);
		// Color.parseColor throws IllegalArgumentException if pictoColor is not a colour string it
		// accepts; Const.currentService must already be set.
		parent.setBackgroundColor(Color.parseColor(Const.currentService.pictoColor));

		ImageView s = (ImageView) findViewById(R.id.service_logo);
		ImageLoader.getInstance().displayImage(Const.currentService.pictoSplashURL, s);

	}

	private void initServiceDatas() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		ML.e(TAG, "onResume");

		// The splash is not finished after starting TaxiService, so returning to it posts the
		// start again and reopens TaxiService after the delay.
		startService.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashTaxi.this, TaxiService.class));
			}
		}, Const.SPLASH_SERVICE_SCREEN_DURATION);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// A screen left within the second starts no service screen; the next resume posts it again.
		startService.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		// back is ignored while the splash is shown
		ML.e(TAG, "onBackPressed");
	}

}
