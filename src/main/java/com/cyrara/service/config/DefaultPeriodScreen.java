/*
 * Lets the user edit two sets of settings, one per mode toggled by the mode picture, each a color,
 * a glowing level and a min and max value, plus a daily night window, and sends them through
 * Const.bubbles. Each control updates the working fields glowing, intMin and intMax, copies the
 * value into the Normal or Charge field chosen by colorModeDefault, and sends a preview through
 * writePeriod. The next button writes both sets, a default period and one night schedule for seven
 * indices in UTC minutes, then polls isSending until it is done and leaves through onBackPressed.
 * A drawer menu and a repeating logo rotation run alongside; the rotation starts in onResume and
 * stops in onPause or before any other activity is started.
 */
package com.cyrara.service.config;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrara.resource.BaseActivity;
import com.cyrara.resource.MenuBubble;
import com.cyrara.resource.NotifsActivity;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.sdk.Bubbles;
import com.cyrara.sdk.BubblesException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DefaultPeriodScreen extends BaseActivity {
	private final String TAG = getClass().getSimpleName();
	private DrawerLayout mDrawer = null;
	private ImageView pastille = null;
	private NestedScrollView scrollView = null;
	/**
	 * Makes the first switch to a glowing level other than off scroll to the bottom; set false by
	 * scrollViewToBottom and reset to true on every onResume.
	 */
	private boolean firstTimeScroll = true;
	private RelativeLayout mProgressBar = null;
	/**
	 * Checked by animateAppBarLogo before each turn, so setting it true halts the rotation loop
	 * even when a delayed start is still queued.
	 */
	private boolean stopAnimations = false;
	private ImageView appBarLogo = null;
	private ObjectAnimator animAppBarLogo = null;
	private Handler animAppBarLogoHandler = null;
	private Runnable animAppBarLogoRunnable = null;
	private RelativeLayout intMinRL = null;
	private TextView intMinTV = null;
	private TextView intMaxTV = null;
	private final int DEFAULT_GLOWING = Bubbles.GLOWING_OFF;
	private final int DEFAULT_INT_MIN = 30;
	private final int DEFAULT_INT_MAX = 100;
	/**
	 * Working values that the picker dialogs and the seek bar edit and that writePeriod previews;
	 * they are shared by both modes and are not reloaded when the mode changes.
	 */
	private int glowing = DEFAULT_GLOWING;
	private int intMin = DEFAULT_INT_MIN;
	private int intMax = DEFAULT_INT_MAX;
	private TextView periodModeTXT = null;
	private ImageView pictoMode = null;
	/**
	 * True while the Normal fields are being edited and false for the Charge fields; each confirm,
	 * seek or color tap writes only into the set this selects.
	 */
	private boolean colorModeDefault = true;
	private int colorNormal = Bubbles.COLOR_WHITE;
	private int glowingNormal = DEFAULT_GLOWING;
	private int intMinNormal = DEFAULT_INT_MIN;
	private int intMaxNormal = DEFAULT_INT_MAX;
	private int colorCharge = Bubbles.COLOR_AQUA;
	private int glowingCharge = Bubbles.GLOWING_SLOW;
	private int intMinCharge = DEFAULT_INT_MIN;
	private int intMaxCharge = DEFAULT_INT_MAX;
	/**
	 * Two-digit text forms of the night bounds below, so 7 becomes "07" and 23 stays "23".
	 */
	private String hourStartS = null;
	private String minStartS = null;
	private String hourEndS = null;
	private String minEndS = null;
	/**
	 * Night window in local 24-hour time, 23:00 to 07:00 until changed; converted to UTC only when
	 * the next button is pressed.
	 */
	private int hourStart = 23;
	private int minStart = 0;
	private int hourEnd = 7;
	private int minEnd = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ML.e(TAG, "ST_onCreate");
		// The layout and every control are set up only when this check passes; otherwise no
		// content view is set and the later view lookups are skipped.
		if (Const.checkIfSplashActivityIsDone(this) == true) {
			setContentView(R.layout.activity_default_period_screen);
			try {
				mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer,
						R.string.navigation_drawer_open,
						R.string.navigation_drawer_close);
				mDrawer.setDrawerListener(toggle);
				toggle.syncState();
				ListView navViewMenu = (ListView) findViewById(R.id.nav_view_menu_items);
				navViewMenu.setAdapter(new MyAdapter(this, Const.menuBubbles));
				findViewById(R.id.nav_drawer_header_account).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						myStartActivity(Const.loginUserClass);
					}
				});
				TextView version = (TextView) findViewById(R.id.nav_drawer_version_number_tv);
				version.setText(getString(R.string.nav_drawer_version_number, Const.versionName));
			} catch (Exception e) {
				startActivity(getBaseContext().getPackageManager()
						.getLaunchIntentForPackage( getBaseContext().getPackageName() )
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			initUI();
		}
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		return this.mDrawer;
	}

	/**
	 * Binds each view and listener once; initIntMax, initIntMin, initGlowing and initHours each
	 * need the layout set by onCreate.
	 */
	private void initUI() {
		findViewById(R.id.app_bar_bubbles_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDrawer.isDrawerOpen(Gravity.START) == false) {
					mDrawer.openDrawer(Gravity.START);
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
		ImageLoader.getInstance().displayImage(Const.currentService.pictoThumbURL, appBarLogo);
		scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
		pastille = (ImageView) findViewById(R.id.scl_pastille);
		periodModeTXT = (TextView) findViewById(R.id.period_mode_txt);
		pictoMode = (ImageView) findViewById(R.id.picto_mode);
		pictoMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping the mode changes only which stored set the next confirm writes to; the
				// shown min, max and glowing values stay as they are.
				colorModeDefault = ! colorModeDefault;
				fadeOutFadeIn();
			}
		});
		mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
		initIntMax();
		initIntMin();
		initGlowing();
		initHours();
	}

	/**
	 * Fades the scroll view out over 666 ms, swaps the mode text and picture once that delay has
	 * passed, then fades back in over 666 ms. The picture shown is the one named for the other
	 * mode.
	 */
	private void fadeOutFadeIn() {
		scrollView.animate().alpha(0f).setDuration(666).setListener(null);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (colorModeDefault) {
					periodModeTXT.setText(R.string.period_mode_default_txt);
					pictoMode.setImageResource(R.drawable.picto_mode_charge);
				} else {
					periodModeTXT.setText(R.string.period_mode_charge_txt);
					pictoMode.setImageResource(R.drawable.picto_mode_defaut);
				}
				scrollView.animate().alpha(1f).setDuration(666).setListener(null);
			}
		}, 666);
	}

	/**
	 * The dialog's picker has 11 steps, 0 to 10, shown as 0 to 100, and the value is the step
	 * times ten. With intMax at 100 it opens on step 10; picking step 7 sets intMax to 70 at once,
	 * and the confirm button copies it into the current mode's set and sends a preview.
	 */
	private void initIntMax() {
		intMaxTV = (TextView) findViewById(R.id.int_max_np_txt);
		if (intMaxTV != null) {
			intMaxTV.setText(String.valueOf(intMax));
		}
		intMaxTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog d = new Dialog(DefaultPeriodScreen.this);
				// The dialog can be closed only by its button, so every pick ends with the stored
				// copy and the preview written.
				d.setCancelable(false);
				d.setCanceledOnTouchOutside(false);
				d.setContentView(R.layout.service_color_number_picker);
				NumberPicker np = (NumberPicker) d.findViewById(R.id.number_picker);
				np.setDisplayedValues(new String[]{"0","10","20","30","40","50","60","70","80","90","100"});
				np.setMinValue(0);
				np.setMaxValue(10);
				np.setWrapSelectorWheel(false);
				// Integer division, so a value not a multiple of ten, such as 35, opens on step 3.
				np.setValue(intMax/10);
				np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						ML.e("onValueChange", "intMax");
						intMax = newVal*10;
						intMaxTV.setText(""+intMax);
					}
				});
				d.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (colorModeDefault) {
							intMaxNormal = intMax;
						} else {
							intMaxCharge = intMax;
						}
						writePeriod();
						d.dismiss();
					}
				});
				d.show();
			}
		});
	}

	/**
	 * Works like initIntMax for intMin, with intMinRL kept so updateViewsVisibility can hide the
	 * whole row.
	 */
	private void initIntMin() {
		intMinRL = (RelativeLayout) findViewById(R.id.int_min_rl);
		intMinTV = (TextView) findViewById(R.id.int_min_np_txt);
		if (intMinTV != null) {
			intMinTV.setText(String.valueOf(intMin));
		}
		intMinTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog d = new Dialog(DefaultPeriodScreen.this);
				d.setCancelable(false);
				d.setCanceledOnTouchOutside(false);
				d.setContentView(R.layout.service_color_number_picker);
				NumberPicker np = (NumberPicker) d.findViewById(R.id.number_picker);
				np.setDisplayedValues(new String[]{"0","10","20","30","40","50","60","70","80","90","100"});
				np.setMinValue(0);
				np.setMaxValue(10);
				np.setWrapSelectorWheel(false);
				np.setValue(intMin/10);
				np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						ML.e("onValueChange", "intMin");
						intMin = newVal*10;
						intMinTV.setText(""+intMin);
					}
				});
				d.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (colorModeDefault) {
							intMinNormal = intMin;
						} else {
							intMinCharge = intMin;
						}
						writePeriod();
						d.dismiss();
					}
				});
				d.show();
			}
		});
	}

	/**
	 * Maps the seek bar to four glowing levels; taps on the four labels snap the bar to 0, 33, 66
	 * or 99 and then store the level.
	 */
	private void initGlowing() {
		final SeekBar seekBar = (SeekBar) findViewById(R.id.glowing_seek_bar);
		if (seekBar != null) {
			// The bar starts at the numeric value of DEFAULT_GLOWING, not one of the snap
			// positions, until a level is chosen.
			seekBar.setProgress(DEFAULT_GLOWING);
		}
		findViewById(R.id.glowing_seek_bar_0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setProgress triggers onProgressChanged first, so glowing is already updated when
				// glowingChosen reads it.
				seekBar.setProgress(0);
				glowingChosen(seekBar);
			}
		});
		findViewById(R.id.glowing_seek_bar_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBar.setProgress(33);
				glowingChosen(seekBar);
			}
		});
		findViewById(R.id.glowing_seek_bar_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBar.setProgress(66);
				glowingChosen(seekBar);
			}
		});
		findViewById(R.id.glowing_seek_bar_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBar.setProgress(99);
				glowingChosen(seekBar);
			}
		});
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ML.e("onProgressChanged", "" + progress);
					// Ranges 0 to 16 off, 17 to 49 slow, 50 to 82 medium, 83 to 99 fast, so each
					// snap point 0, 33, 66 and 99 falls in the level it stands for.
					if (progress >=  0 && progress < 17) glowing = Bubbles.GLOWING_OFF;
					if (progress >= 17 && progress < 50) glowing = Bubbles.GLOWING_SLOW;
					if (progress >= 50 && progress < 83) glowing = Bubbles.GLOWING_MEDIUM;
					if (progress >= 83 && progress < 100) glowing = Bubbles.GLOWING_FAST;
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Only a finished drag stores and previews the level; moving the thumb updates
					// glowing alone.
					glowingChosen(seekBar);
				}
			});
		}
	}

	/**
	 * Snaps the thumb to the position of the chosen level, then stores that level for the mode
	 * being edited and sends a preview; a drag and a tap on a label alike.
	 */
	private void glowingChosen(SeekBar seekBar) {
		// Each snap calls setProgress, which runs onProgressChanged again with the snapped value;
		// since that value lies in the same range, glowing does not change.
		if (glowing == Bubbles.GLOWING_OFF) seekBar.setProgress(0);
		if (glowing == Bubbles.GLOWING_SLOW) seekBar.setProgress(33);
		if (glowing == Bubbles.GLOWING_MEDIUM) seekBar.setProgress(66);
		if (glowing == Bubbles.GLOWING_FAST) seekBar.setProgress(99);
		if (colorModeDefault) {
			glowingNormal = glowing;
		} else {
			glowingCharge = glowing;
		}
		writePeriod();
		// Runs after the preview so the min row shows or hides to match the new level.
		updateViewsVisibility();
	}

	/**
	 * Shows the night bounds and opens a 24-hour time picker for each; choosing a time only
	 * updates the fields and label, and nothing is sent until the next button.
	 */
	private void initHours() {
		hourStartS = (hourStart < 10 ? "0" : "") + hourStart;
		minStartS = (minStart < 10 ? "0" : "") + minStart;
		hourEndS = (hourEnd < 10 ? "0" : "") + hourEnd;
		minEndS = (minEnd < 10 ? "0" : "") + minEnd;
		final TextView hourStartTV = (TextView) findViewById(R.id.hour_start);
		final TextView hourEndTV = (TextView) findViewById(R.id.hour_end);
		RelativeLayout hourStartRL = (RelativeLayout) findViewById(R.id.hour_start_rl);
		RelativeLayout hourEndRL = (RelativeLayout) findViewById(R.id.hour_end_rl);
		if (hourStartTV != null) {
			hourStartTV.setText(getString(R.string.horaire, hourStartS, minStartS));
		}
		if (hourEndTV != null) {
			hourEndTV.setText(getString(R.string.horaire, hourEndS, minEndS));
		}
		if (hourStartRL != null) {
			hourStartRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TimePickerDialog dialog = new TimePickerDialog(DefaultPeriodScreen.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									hourStart = hourOfDay;
									minStart = minute;
									hourStartS = (hourStart < 10 ? "0" : "") + hourStart;
									minStartS = (minStart < 10 ? "0" : "") + minStart;
									if (hourStartTV != null) {
										hourStartTV.setText(getString(R.string.horaire, hourStartS, minStartS));
									}
								}
							}, hourStart, minStart, true);
					// Clears the dialog's default title.
					dialog.setTitle(null);
					dialog.show();
				}
			});
		}
		if (hourEndRL != null) {
			hourEndRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TimePickerDialog dialog = new TimePickerDialog(DefaultPeriodScreen.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									hourEnd = hourOfDay;
									minEnd = minute;
									hourEndS = (hourEnd < 10 ? "0" : "") + hourEnd;
									minEndS = (minEnd < 10 ? "0" : "") + minEnd;
									if (hourEndTV != null) {
										hourEndTV.setText(getString(R.string.horaire, hourEndS, minEndS));
									}
								}
							}, hourEnd, minEnd, true);
					dialog.setTitle(null);
					dialog.show();
				}
			});
		}
	}

	/**
	 * The min value row is hidden while glowing is off; when it is shown for the first time since
	 * onResume, the view scrolls to the bottom.
	 */
	private void updateViewsVisibility() {
		if (glowing == Bubbles.GLOWING_OFF) {
			intMinRL.setVisibility(View.GONE);
		} else {
			intMinRL.setVisibility(View.VISIBLE);
			if (firstTimeScroll) {
				scrollViewToBottom();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ML.e(TAG, "onResume");
		// Allows the bottom scroll again after the activity returns to the foreground.
		firstTimeScroll = true;
		startAnimations();
	}

	@Override
	protected void onPause() {
		stopAnimations();
		super.onPause();
	}

	/**
	 * Called by the next button, which the layout wires by name. It sends the stored Normal and
	 * Charge sets, not the working values, writes period 1 as all zeros with false, and asks for
	 * default period 0; an exception from that request is printed and the steps go on.
	 */
	public void onNextButtonClick(View view) {
		mProgressBar.setVisibility(View.VISIBLE);
		// Offset is local time minus UTC in minutes, e.g. 120 in Paris in summer, -300 in New
		// York in winter; it is subtracted from the chosen times below.
		int offset = DateTimeZone.getDefault().getOffset(new DateTime().getMillis()) / 60000;
		Const.bubbles.writeDate();
		Const.bubbles.writePeriod(0, colorNormal, glowingNormal, intMinNormal, intMaxNormal, colorCharge, glowingCharge, intMinCharge, intMaxCharge, true);
		Const.bubbles.writePeriod(1, 0, 0, 0, 0, 0, 0, 0, 0, false);
		try {
			Const.bubbles.writeDefaultPeriod(0);
		} catch (BubblesException bE) {
			bE.printStackTrace();
		}
		// Night bounds in UTC minutes of the day (0..1439), shifted by the offset
		int nightStart = ((hourStart * 60 + minStart - offset) % 1440 + 1440) % 1440;
		int nightEnd = ((hourEnd * 60 + minEnd - offset) % 1440 + 1440) % 1440;
		// The same schedule is written for each of the 7 indices. With defaults 23:00 to 07:00 and
		// an offset of 120, nightStart is 1260 and nightEnd is 300, so the first branch applies.
		for (int i = 0; i < 7; i++) {
			int typeOfFirstPeriod = 0;
			int firstPeriodStart = 0;
			int firstPeriodEnd = 0;
			int typeOfSecondPeriod = 0;
			int secondPeriodStart = 0;
			int secondPeriodEnd = 0;
			int typeOfThirdPeriod = 0;
			int thirdPeriodStart = 0;
			int thirdPeriodEnd = 0;
			int typeOfFourthPeriod = 0;
			int fourthPeriodStart = 0;
			int fourthPeriodEnd = 0;
			// Night crosses UTC midnight: the first part, type 0, runs from nightEnd to nightStart
			// - 1, and type 1 covers 0 to nightEnd - 1 and nightStart to 1439. For 1260 and 300
			// that gives 300 to 1259, 0 to 299 and 1260 to 1439.
			if (nightStart > nightEnd) {
				typeOfFirstPeriod = 0;
				firstPeriodStart = nightEnd;
				if (nightStart > 0) {
					firstPeriodEnd = nightStart - 1;
				} else {
					firstPeriodEnd = 0;
				}
				typeOfSecondPeriod = 1;
				secondPeriodStart = 0;
				if (nightEnd > 0) {
					secondPeriodEnd = nightEnd - 1;
				} else {
					secondPeriodEnd = 0;
				}
				typeOfThirdPeriod = 1;
				thirdPeriodStart = nightStart;
				thirdPeriodEnd = 1439;
				typeOfFourthPeriod = 0;
				fourthPeriodStart = 0;
				fourthPeriodEnd = 0;
			}
			// Equal bounds give no night: one type 0 part covers the whole day, 0 to 1439.
			if (nightStart == nightEnd) {
				typeOfFirstPeriod = 0;
				firstPeriodStart = 0;
				firstPeriodEnd = 1439;
				typeOfSecondPeriod = 0;
				secondPeriodStart = 0;
				secondPeriodEnd = 0;
				typeOfThirdPeriod = 0;
				thirdPeriodStart = 0;
				thirdPeriodEnd = 0;
				typeOfFourthPeriod = 0;
				fourthPeriodStart = 0;
				fourthPeriodEnd = 0;
			}
			// Night inside one UTC day: type 0 from 0 to nightStart - 1, type 1 from nightStart to
			// nightEnd - 1, type 0 from nightEnd to 1439. At offset -300 the defaults give 240 and
			// 720, so the parts are 0 to 239, 240 to 719 and 720 to 1439.
			if (nightStart < nightEnd) {
				typeOfFirstPeriod = 0;
				firstPeriodStart = 0;
				// A bound at 0 would make bound - 1 equal -1, so 0 is written instead.
				if (nightStart > 0) {
					firstPeriodEnd = nightStart - 1;
				} else {
					firstPeriodEnd = 0;
				}
				typeOfSecondPeriod = 1;
				secondPeriodStart = nightStart;
				if (nightEnd > 0) {
					secondPeriodEnd = nightEnd - 1;
				} else {
					secondPeriodEnd = 0;
				}
				typeOfThirdPeriod = 0;
				thirdPeriodStart = nightEnd;
				thirdPeriodEnd = 1439;
				typeOfFourthPeriod = 0;
				fourthPeriodStart = 0;
				fourthPeriodEnd = 0;
			}
			// The fourth part is zero in every branch; only three parts are used.
			Const.bubbles.writePeriodSchedule(i, typeOfFirstPeriod, firstPeriodStart, firstPeriodEnd, typeOfSecondPeriod, secondPeriodStart, secondPeriodEnd, typeOfThirdPeriod, thirdPeriodStart, thirdPeriodEnd, typeOfFourthPeriod, fourthPeriodStart, fourthPeriodEnd);
		}
		waitForConfFile();
	}

	/**
	 * Checks isSending every 500 ms through a new Handler and keeps the progress bar shown until
	 * it reports false, then hides it and leaves through onBackPressed.
	 */
	private void waitForConfFile() {
		ML.e(TAG, "waitForConfFile");
		if (Const.bubbles.isSending()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					waitForConfFile();
				}
			}, 500);
		} else {
			mProgressBar.setVisibility(View.GONE);
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		ML.e(TAG, "onBackPressed");
		// Back first closes an open drawer; otherwise it starts the main screen, whose class name
		// is built from the package name plus ".main.MainActivity", with CLEAR_TOP. A missing
		// class is printed and nothing else happens.
		if (mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
		} else {
			try {
				ML.e("package : " + getBaseContext().getPackageName());
				myStartActivity(new Intent(this,
						Class.forName(getBaseContext().getPackageName() + ".main.MainActivity")).addFlags
						(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void myStartActivity(Class activityClass) {
		myStartActivity(new Intent(this, activityClass));
	}

	/**
	 * Every activity launch from this screen closes the drawer and stops the logo rotation first,
	 * so no rotation is still running once the screen is covered.
	 */
	private void myStartActivity(Intent intent) {
		if (mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
		}
		stopAnimations();
		startActivity(intent);
	}

	/**
	 * The first turn starts after Const.WAIT_BEFORE_ANIMATIONS; clearing the flag here lets the
	 * loop run again after an earlier stop.
	 */
	private void startAnimations() {
		stopAnimations = false;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				animateAppBarLogo();
			}
		}, Const.WAIT_BEFORE_ANIMATIONS);
	}

	/**
	 * Builds the rotation, handler and self-calling runnable once, then each call spins the logo 0
	 * to 360 degrees and schedules the next call after ANIMATION_LOGO_GAP. The loop ends only when
	 * stopAnimations is true.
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
		if (stopAnimations == false) {
			animAppBarLogo.start();
			animAppBarLogoHandler.postDelayed(animAppBarLogoRunnable, Const.ANIMATION_LOGO_GAP);
		}
	}

	private void stopAnimations() {
		stopAnimations = true;
		if (animAppBarLogo != null) {
			animAppBarLogo.cancel();
			// Removes the queued next turn so no new rotation begins after the stop.
			animAppBarLogoHandler.removeCallbacks(animAppBarLogoRunnable);
		}
	}

	/**
	 * Called by each color button, which the layout wires by name. The clicked view is compared
	 * with each button to set the large preview image and a color index from 0 to 22; a view
	 * matching none keeps index 1. The index goes into the current mode's set and a preview is
	 * sent.
	 */
	public void onPastilleClick(View view) {
		animatePastille(view);
		int color = 1;
		if (view == findViewById(R.id.scb_0_off)) {
			pastille.setImageResource(R.drawable.scl_0_off);
			color = 0;
		}
		if (view == findViewById(R.id.scb_1_white)) {
			pastille.setImageResource(R.drawable.scl_1_white);
			color = 1;
		}
		if (view == findViewById(R.id.scb_2_red)) {
			pastille.setImageResource(R.drawable.scl_2_red);
			color = 2;
		}
		if (view == findViewById(R.id.scb_3_orange_dark)) {
			pastille.setImageResource(R.drawable.scl_3_orange_dark);
			color = 3;
		}
		if (view == findViewById(R.id.scb_4_orange)) {
			pastille.setImageResource(R.drawable.scl_4_orange);
			color = 4;
		}
		if (view == findViewById(R.id.scb_5_yellow_tangerine)) {
			pastille.setImageResource(R.drawable.scl_5_yellow_tangerine);
			color = 5;
		}
		if (view == findViewById(R.id.scb_6_yellow)) {
			pastille.setImageResource(R.drawable.scl_6_yellow);
			color = 6;
		}
		if (view == findViewById(R.id.scb_7_lime_electric)) {
			pastille.setImageResource(R.drawable.scl_7_lime_electric);
			color = 7;
		}
		if (view == findViewById(R.id.scb_8_lime_spring)) {
			pastille.setImageResource(R.drawable.scl_8_lime_spring);
			color = 8;
		}
		if (view == findViewById(R.id.scb_9_green_apple)) {
			pastille.setImageResource(R.drawable.scl_9_green_apple);
			color = 9;
		}
		if (view == findViewById(R.id.scb_10_green)) {
			pastille.setImageResource(R.drawable.scl_10_green);
			color = 10;
		}
		if (view == findViewById(R.id.scb_11_green_spring)) {
			pastille.setImageResource(R.drawable.scl_11_green_spring);
			color = 11;
		}
		if (view == findViewById(R.id.scb_12_green_spring_medium)) {
			pastille.setImageResource(R.drawable.scl_12_green_spring_medium);
			color = 12;
		}
		if (view == findViewById(R.id.scb_13_turquoise)) {
			pastille.setImageResource(R.drawable.scl_13_turquoise);
			color = 13;
		}
		if (view == findViewById(R.id.scb_14_aqua)) {
			pastille.setImageResource(R.drawable.scl_14_aqua);
			color = 14;
		}
		if (view == findViewById(R.id.scb_15_cyan)) {
			pastille.setImageResource(R.drawable.scl_15_cyan);
			color = 15;
		}
		if (view == findViewById(R.id.scb_16_blue_deep_sky)) {
			pastille.setImageResource(R.drawable.scl_16_blue_deep_sky);
			color = 16;
		}
		if (view == findViewById(R.id.scb_17_blue)) {
			pastille.setImageResource(R.drawable.scl_17_blue);
			color = 17;
		}
		if (view == findViewById(R.id.scb_18_purple_electric)) {
			pastille.setImageResource(R.drawable.scl_18_purple_electric);
			color = 18;
		}
		if (view == findViewById(R.id.scb_19_purple_psychedelic)) {
			pastille.setImageResource(R.drawable.scl_19_purple_psychedelic);
			color = 19;
		}
		if (view == findViewById(R.id.scb_20_magenta)) {
			pastille.setImageResource(R.drawable.scl_20_magenta);
			color = 20;
		}
		if (view == findViewById(R.id.scb_21_pink)) {
			pastille.setImageResource(R.drawable.scl_21_pink);
			color = 21;
		}
		if (view == findViewById(R.id.scb_22_red_torch)) {
			pastille.setImageResource(R.drawable.scl_22_red_torch);
			color = 22;
		}
		if (colorModeDefault) {
			colorNormal = color;
		} else {
			colorCharge = color;
		}
		writePeriod();
	}

	private void writePeriod() {
		// Sends the color of the mode being edited with the shared working glowing, min and max
		// values and Bubbles.TIMESTAMP_NOW.
		Const.bubbles.writeIfNotif(colorModeDefault ? colorNormal : colorCharge, glowing, intMin, intMax, Bubbles.TIMESTAMP_NOW, 12);
	}

	private void animatePastille(View view) {
		// Shrinks the tapped button to half size and back on both axes together over
		// ANIMATION_PASTILLE_DURATION.
		ObjectAnimator animPlusX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.5f, 1f);
		ObjectAnimator animPlusY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.5f, 1f);
		animPlusX.setDuration(Const.ANIMATION_PASTILLE_DURATION);
		animPlusY.setDuration(Const.ANIMATION_PASTILLE_DURATION);
		AnimatorSet animPlus = new AnimatorSet();
		animPlus.play(animPlusX).with(animPlusY);
		animPlus.start();
	}

	/**
	 * The flag is cleared before the scroll, and fullScroll is posted so it runs after the newly
	 * shown row has been laid out.
	 */
	private void scrollViewToBottom() {
		firstTimeScroll = false;
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Builds drawer menu rows from the list of MenuBubble entries; a new row is inflated for each
	 * call and convertView is not reused.
	 */
	private class MyAdapter extends ArrayAdapter<MenuBubble> {
		private final Context ctx;
		private final List<MenuBubble> menus;
		public MyAdapter(Context context, List<MenuBubble> values) {
			super(context, R.layout.nav_view_menu_items_adapter, values);
			ctx = context;
			menus = values;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)
					ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.nav_view_menu_items_adapter, parent, false);
			final MenuBubble menu = menus.get(position);
			ImageView image = ((ImageView) view.findViewById(R.id.image));
			image.setImageResource(menu.imageID);
			TextView text = ((TextView) view.findViewById(R.id.text));
			text.setText(menu.text);
			view.findViewById(R.id.nav_view_menu_items_adapter_parent_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the entry for this screen's own class only closes the drawer; any
					// other entry starts its activity through myStartActivity.
					if (menu.activity != ctx.getClass()) {
						myStartActivity(menu.activity);
					}
					mDrawer.closeDrawer(Gravity.START);
				}
			});
			return view;
		}
	}

}
