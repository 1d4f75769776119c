package com.cyrara.service.hybrid;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.widget.ImageView;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SplashHybrid  extends BaseActivity {
	private final String TAG					= this.getClass().getSimpleName();
	private final Handler startService = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ML.e(TAG, "onCreate");
		
		//Here we set the transition to use when this activity starts if the API allows it
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.change_image_transform);
			getWindow().setEnterTransition(transition);
		}
		
		setContentView(R.layout.service_splash);
		initUI();
		initServiceDatas();
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		return null;
	}

	protected void initUI() {
		//Color of the SplashActivity
		findViewById(R.id.service_activity_transition_parent_layout).setBackgroundColor(Color.parseColor(Const.currentService.pictoColor));
		//Logo of the SplashActivity
		ImageLoader.getInstance().displayImage(Const.currentService.pictoSplashURL, (ImageView)findViewById(R.id.service_logo));
	}
	
	protected void initServiceDatas() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		ML.e(TAG, "onResume");
		//We display the SplashActivity during 1 second then the Service starts
		startService.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashHybrid.this, HybridService.class));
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
		ML.e(TAG, "onBackPressed");
	}
}
