/*
 * Shows a full-screen four-digit keypad that either lets the user choose and confirm a new
 * passcode or checks an entered code against the saved one. Each tap goes through
 * DigitClickListener, which moves dotIndex and hands the digit to handleDigit. recordDigit stores
 * the digit in the array for the current mode, and on the fourth digit handleDigit compares codes,
 * blinks the message and switches mode. The flags isChoosing, isConfirming and isLocked select
 * that mode, and loadPasscodeState sets them on create and on every resume from the passcode
 * preferences file. A correct code ends in unlockAndLeave, which opens the next screen.
 */
package com.solladex.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solladex.applock.receiver.StartServiceReceiver;
import com.solladex.applock.support.AppLoader;
import com.solladex.applock.support.AppLockSettings;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PasscodeActivity extends Activity {

	/**
	 * Member variables
	 */
	private int[] chosenCode = new int[] { -1, -1, -1, -1 };
	private int[] confirmCode = new int[] { -1, -1, -1, -1 };
	private int[] enteredCode = new int[] { -1, -1, -1, -1 };
	private int[] savedCode = new int[] { -1, -1, -1, -1 };
	/**
	 * Slot 0 to 3 for the next digit and the next dot to fill; -1 in the code arrays marks an
	 * empty slot.
	 */
	private int dotIndex = 0;
	private ImageView[] dotViews = new ImageView[4];

	/**
	 * Settings needed while choosing, confirming, and entering the passcode
	 */
	private boolean isChoosing = false;
	private boolean isConfirming = false;
	/**
	 * Set when a confirmation fails and read only when the blink ends, so the screen returns to
	 * choosing after the animation.
	 */
	private boolean hasMismatch = false;
	/**
	 * loadPasscodeState only ever sets this to true, so a resume never drops a locked screen back
	 * to choosing.
	 */
	private boolean isLocked = false;

	/**
	 * References to views
	 */
	private TextView messageView;
	SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	private Vibrator vibrator;

	private SoundPool soundPool;
	private int deniedSoundId, scanningSoundId, grantedSoundId;
	private boolean soundsLoaded;

	private Handler handler;

	/**
	 * Counts consecutive wrong codes; it is reset on success or when the alarm fires.
	 */
	private int failedAttempts;
	/**
	 * Grows by two on each retry in unlockAndLeave and is never reset, so the total wait for the
	 * app list is capped over the activity's lifetime.
	 */
	private int loadWaitCount;

	private Button digitButton0;
	private Button digitButton1;
	private Button digitButton2;
	private Button digitButton3;
	private Button digitButton4;
	private Button digitButton5;
	private Button digitButton6;
	private Button digitButton7;
	private Button digitButton8;
	private Button digitButton9;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The title feature has to be requested before setContentView adds any content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// STARTAPP
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", false);
		StartAppAd.disableSplash();
		StartAppAd.disableAutoInterstitial();

		setContentView(R.layout.activity_passcode_screen);

		AppLockSettings.applyBackground(this, (RelativeLayout) findViewById(R.id.layout_passcode_screen));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts loading the app list while the user types; unlockAndLeave later waits on
		// AppLoader.loaded.
		if (AppLoader.getRows() == null || AppLoader.getRows().isEmpty()) {
			new AppLoader(this).execute(false);
		}

		// Settings must be loaded before the sound and vibrate flags below are read.
		AppLockSettings.load(this);

		IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// Paired with the unregisterReceiver call in onDestroy.
		this.registerReceiver(StartServiceReceiver.instance, screenOnFilter);

		dotViews[0] = (ImageView) findViewById(R.id.dot_1);
		dotViews[1] = (ImageView) findViewById(R.id.dot_2);
		dotViews[2] = (ImageView) findViewById(R.id.dot_3);
		dotViews[3] = (ImageView) findViewById(R.id.dot_4);

		handler = new Handler();

		// With sound off, soundPool stays null and soundsLoaded stays false, so the sound tasks
		// never touch the pool.
		if (AppLockSettings.sound) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					soundsLoaded = true;
				}
			});

			deniedSoundId = soundPool.load(this, R.raw.sound_denied, 1);
			scanningSoundId = soundPool.load(this, R.raw.sound_scanning, 1);
			grantedSoundId = soundPool.load(this, R.raw.sound_granted, 1);
		}
		// vibrator stays null when vibration is off, and vibrate() then does nothing.
		if (AppLockSettings.vibrate) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

		String date = sdf.format(cal.getTime());

		TextView dateView = (TextView) findViewById(R.id.date_view);
		dateView.setText(date);

		messageView = (TextView) findViewById(R.id.passcode_message_textview);

		prefs = getSharedPreferences("passcode", Context.MODE_PRIVATE);
		editor = prefs.edit();

		// When changing the passcode, the extra also keeps isLocked false in loadPasscodeState,
		// which then sets isChoosing.
		if (getIntent().getBooleanExtra("change_passcode", false)) {
			cancelChangePasscode();
		}

		loadPasscodeState();

		digitButton0 = (Button) findViewById(R.id.no_0_image);
		digitButton0.setOnClickListener(new DigitClickListener(0));

		digitButton1 = (Button) findViewById(R.id.no_1_image);
		digitButton1.setOnClickListener(new DigitClickListener(1));

		digitButton2 = (Button) findViewById(R.id.no_2_image);
		digitButton2.setOnClickListener(new DigitClickListener(2));

		digitButton3 = (Button) findViewById(R.id.no_3_image);
		digitButton3.setOnClickListener(new DigitClickListener(3));

		digitButton4 = (Button) findViewById(R.id.no_4_image);
		digitButton4.setOnClickListener(new DigitClickListener(4));

		digitButton5 = (Button) findViewById(R.id.no_5_image);
		digitButton5.setOnClickListener(new DigitClickListener(5));

		digitButton6 = (Button) findViewById(R.id.no_6_image);
		digitButton6.setOnClickListener(new DigitClickListener(6));

		digitButton7 = (Button) findViewById(R.id.no_7_image);
		digitButton7.setOnClickListener(new DigitClickListener(7));

		digitButton8 = (Button) findViewById(R.id.no_8_image);
		digitButton8.setOnClickListener(new DigitClickListener(8));

		digitButton9 = (Button) findViewById(R.id.no_9_image);
		digitButton9.setOnClickListener(new DigitClickListener(9));

		backButton = (ImageButton) findViewById(R.id.back_image);
		// -1 marks the back key, which DigitClickListener treats as removing the last dot.
		backButton.setOnClickListener(new DigitClickListener(-1));

		// The earlier call inside loadPasscodeState ran while the buttons were still null and did
		// nothing, so this call applies the enabled state.
		setKeypadEnabled(true);
	}

	/**
	 * One listener per key; the digit it carries decides between entering a digit and stepping
	 * back.
	 */
	class DigitClickListener implements View.OnClickListener {

		int digit;

		DigitClickListener(int digit) {
			this.digit = digit;
		}

		@Override
		public void onClick(View view) {

			// Back empties the dot before dotIndex and clamps at 0, so at the first slot it just
			// re-empties dot 0; the stored digit stays in its array until the next entry
			// overwrites it.
			if (digit < 0) {
				dotIndex--;
				if (dotIndex < 0) {
					dotIndex = 0;
				}
				dotViews[dotIndex].setImageResource(R.drawable.dot);
				vibrate(false);

			} else {
				dotViews[dotIndex].setImageResource(R.drawable.dot_full);
				// The index from before the increment is passed on; after the fourth digit
				// dotIndex reaches 4 and wraps to 0, so the next attempt starts at slot 0 again.
				handleDigit(digit, dotIndex++);
				if (dotIndex > 3) {
					dotIndex = 0;
				}
			}
		}

	}

	/**
	 * Acts only when recordDigit reports the fourth digit: confirming compares against the chosen
	 * code, choosing moves on to confirming, and locked compares against the saved code.
	 */
	private void handleDigit(int digit, int index) {
		if (recordDigit(digit, index)) {
			// Fades the message from transparent to opaque; with REVERSE and 4 repeats it plays 5
			// times, so 5 × 170 ms = 850 ms here and 5 × 140 ms = 700 ms in the locked branch.
			final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			if (isConfirming) {
				if (confirmMatches()) {
					messageView.setText(getResources().getString(R.string.saved_passcode_string));
					messageView.setTextColor(Color.GREEN);
					messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unlocked, 0, 0);
					savePasscode();
				} else {
					messageView.setText(getResources().getString(R.string.no_match_passcode_string));
					hasMismatch = true;
				}
				vibrate(true);
				animation.setRepeatMode(Animation.REVERSE);
				animation.setDuration(170);
				animation.setRepeatCount(4);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// The keypad stays off for the whole blink, so no digit lands
						// mid-transition.
						setKeypadEnabled(false);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						resetDots();
						// A mismatch sends the user back to choosing with both arrays cleared; a
						// match leaves the screen locked on the code just saved.
						if (hasMismatch) {
							messageView.setText(getResources().getString(R.string.choose_passcode_string));
							clearChosen();
							isChoosing = true;
							hasMismatch = false;
						} else {
							isLocked = true;
							messageView.setText(getResources().getString(R.string.locked_string));
							messageView.setTextColor(Color.WHITE);
							messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.locked, 0, 0);
						}
						setKeypadEnabled(true);
					}
				});
				messageView.startAnimation(animation);
				// Cleared at once, so no mode flag is set until the blink ends and recordDigit
				// stores nothing in between.
				isConfirming = false;

			} else if (isChoosing) {
				// chosenCode is kept so the confirmation can be compared against it.
				resetDots();
				messageView.setText(getResources().getString(R.string.confirm_passcode_string));
				isConfirming = true;
				isChoosing = false;

			} else if (isLocked) {
				final boolean matched = enteredMatchesSaved();
				if (matched) {
					messageView.setText(getResources().getString(R.string.granted_string));
					messageView.setTextColor(Color.GREEN);
					messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unlocked, 0, 0);
					failedAttempts = 0;

				} else {
					messageView.setText(getResources().getString(R.string.denied_string));
					messageView.setTextColor(Color.RED);
					messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.locked, 0, 0);

					failedAttempts++;

					// Fires when the failure count's text equals the alarmCountIndex setting; with
					// a setting of "3", the third wrong code in a row starts blocking and the
					// count restarts, so another alarm needs three more failures.
					if ((String.valueOf(failedAttempts).equals(AppLockSettings.alarmCountIndex)) && (AppLockSettings.alarm)) {
						AppLockSettings.alarmController = new AlarmController(this, (RelativeLayout) findViewById(R.id.layout_passcode_screen));
						AppLockSettings.alarmController.startBlocking();

						if (messageView != null) {
							messageView.setText(getResources().getString(R.string.locked_string));
							messageView.setTextColor(Color.WHITE);
							messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.locked, 0, 0);
						}
						failedAttempts = 0;
					}
				}

				vibrate(true);

				animation.setRepeatMode(Animation.REVERSE);
				animation.setDuration(140);
				animation.setRepeatCount(4);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						setKeypadEnabled(false);
						if (!matched) {
							// Sounds are posted to the handler so they start on a later main-loop
							// pass; onAnimationEnd removes any that are still pending.
							handler.post(deniedSoundTask);
						} else {
							handler.post(grantedSoundTask);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						resetDots();
						if (!matched) {
							handler.removeCallbacks(deniedSoundTask);
							messageView.setText(getResources().getString(R.string.locked_string));
							messageView.setTextColor(Color.WHITE);
							messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.locked, 0, 0);
							// Clears the wrong attempt so the next four digits are compared from
							// scratch.
							for (int i = 0; i < enteredCode.length; i++) {
								enteredCode[i] = -1;
							}
							setKeypadEnabled(true);

						} else {
							handler.removeCallbacks(grantedSoundTask);
							// The keypad is left disabled here, since recordDigit turned it off on
							// the fourth digit and the screen is being left.
							unlockAndLeave();
						}
					}
				});
				messageView.startAnimation(animation);
			}
		}
	}

	/**
	 * Played with loop 2, so the denied and granted sounds play three times, while the scanning
	 * tick plays once per key.
	 */
	Runnable deniedSoundTask = new Runnable() {
		@Override
		public void run() {
			if (soundsLoaded) {
				soundPool.play(deniedSoundId, 1.0f, 1.0f, 1, 2, 1.0f);
			}
		}
	};
	Runnable scanningSoundTask = new Runnable() {
		@Override
		public void run() {
			if (soundsLoaded) {
				soundPool.play(scanningSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
			}
		}
	};
	Runnable grantedSoundTask = new Runnable() {
		@Override
		public void run() {
			if (soundsLoaded) {
				soundPool.play(grantedSoundId, 1.0f, 1.0f, 1, 2, 1.0f);
			}
		}
	};

	/**
	 * Picks the mode from the isPasscodeSet flag in the passcode preferences: a saved code locks
	 * the screen and is read from keys code0 to code3; otherwise the user starts choosing a new
	 * code.
	 */
	private void loadPasscodeState() {
		// While changing, the saved passcode stays set until the new one is confirmed
		if ((prefs != null) && (prefs.getBoolean("isPasscodeSet", false)) && !getIntent().getBooleanExtra("change_passcode", false)) {
			isLocked = true;
		}
		if (!isLocked) {
			messageView.setText(getResources().getString(R.string.choose_passcode_string));
			isConfirming = false;
			isChoosing = true;
		} else {
			messageView.setText(getResources().getString(R.string.locked_string));
			for (int i = 0; i < savedCode.length; i++) {
				savedCode[i] = prefs.getInt("code" + i, -1);
			}
		}
		messageView.setTextColor(Color.WHITE);
		messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.locked, 0, 0);

		setKeypadEnabled(true);
	}

	/**
	 * Matches only if all four slots are equal; an unfilled -1 slot can only match a saved -1.
	 */
	private boolean enteredMatchesSaved() {
		for (int i = 0; i < savedCode.length; i++) {
			if (savedCode[i] != enteredCode[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every key press plays the scanning tick and a short buzz, then stores the digit in the array
	 * of the active mode; it returns true only at index 3.
	 */
	private boolean recordDigit(int num, int index) {
		boolean fillAll = false;
		handler.post(scanningSoundTask);
		vibrate(false);

		if (isChoosing) {
			chosenCode[index] = num;
		} else if (isConfirming) {
			confirmCode[index] = num;
		} else if (isLocked) {
			enteredCode[index] = num;
		}
		if (index == 3) {
			if (isLocked) {
				// Only while locked, so no extra digit slips in while the code is checked;
				// choosing and confirming keep the keypad open here.
				setKeypadEnabled(false);
			}
			fillAll = true;
		}
		return fillAll;
	}

	private boolean confirmMatches() {
		for (int i = 0; i < chosenCode.length; i++) {
			if (chosenCode[i] != confirmCode[i]) {
				return false;
			}
		}
		return true;
	}

	private void clearChosen() {
		for (int i = 0; i < chosenCode.length; i++) {
			chosenCode[i] = -1;
			confirmCode[i] = -1;
		}
	}

	/**
	 * The long pattern waits 0 ms, then gives four 50 ms pulses with 250 ms gaps, and -1 plays it
	 * once; the short form buzzes for 50 ms.
	 */
	private void vibrate(boolean isLong) {
		if (vibrator != null) {
			if (isLong) {
				long[] pattern = { 0, 50, 250, 50, 250, 50, 250, 50 };
				vibrator.vibrate(pattern, -1);
			} else {
				vibrator.vibrate(50);
			}
		}
	}

	/**
	 * Writes the confirmed digits to keys code0 to code3 and copies them into savedCode, so the
	 * screen can lock straight away without reloading; commit writes synchronously.
	 */
	private void savePasscode() {
		for (int i = 0; i < confirmCode.length; i++) {
			editor.putInt("code" + i, confirmCode[i]);
			savedCode[i] = confirmCode[i];
		}
		editor.putBoolean("isPasscodeSet", true);
		editor.commit();
	}

	/**
	 * When opened by the service, it returns to MainActivity with finish_activity set; otherwise
	 * it waits for the app list and then opens AppListActivity.
	 */
	private void unlockAndLeave() {
		if (getIntent().getBooleanExtra("com.solladex.applock.isservice", false)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("finish_activity", true);
			startActivity(intent);

		} else if ((loadWaitCount < 600) && (!AppLoader.loaded)) {
			// Waits for the app list to finish loading, counting two steps per 100 ms, without
			// holding up the screen
			loadWaitCount += 2;
			// With 2 added per 100 ms, the 600 cap allows 300 retries, about 30 s, after which the
			// list screen opens even if loading has not finished.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					unlockAndLeave();
				}
			}, 100);
		} else {
			Intent intent = new Intent(this, AppListActivity.class);
			// Passes on all extras of the launching intent.
			intent.putExtras(getIntent());
			startActivity(intent);
		}
	}

	private void setKeypadEnabled(boolean enabled) {
		// In secureMode the buttons are never toggled; the null checks turn calls made before
		// onCreate has found the buttons into no-ops.
		if (!AppLockSettings.secureMode && (digitButton0 != null) && (digitButton1 != null) && (digitButton2 != null) && (digitButton3 != null)
				&& (digitButton4 != null) && (digitButton5 != null) && (digitButton6 != null) && (digitButton7 != null) && (digitButton8 != null)
				&& (digitButton9 != null) && (backButton != null)) {

			digitButton0.setEnabled(enabled);
			digitButton1.setEnabled(enabled);
			digitButton2.setEnabled(enabled);
			digitButton3.setEnabled(enabled);
			digitButton4.setEnabled(enabled);
			digitButton5.setEnabled(enabled);
			digitButton6.setEnabled(enabled);
			digitButton7.setEnabled(enabled);
			digitButton8.setEnabled(enabled);
			digitButton9.setEnabled(enabled);
			backButton.setEnabled(enabled);
		}

	}

	/**
	 * Called when the back button is pressed
	 */
	@Override
	public void onBackPressed() {

		// While an alarm controller exists, back only stops the blocking; otherwise back leaves
		// only when the screen was not opened by the service.
		if ((AppLockSettings.alarm) && (AppLockSettings.alarmController != null)) {
			AppLockSettings.alarmController.stopBlocking();
		} else {
			if (!getIntent().getBooleanExtra("com.solladex.applock.isservice", false)) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Called when the activity returns from being in the background
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the passcode state each time the screen shows, then reloads settings and pings
		// StartServiceReceiver.
		loadPasscodeState();
		AppLockSettings.load(this);
		notifyReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases what onCreate acquired: the screen-on receiver and the sound pool.
		unregisterReceiver(StartServiceReceiver.instance);
		if (soundPool != null) {
			soundPool.release();
		}
	}

	/**
	 * Called when the app goes into the background
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (vibrator != null) {
			// Stops any running vibration pattern and any alarm blocking when the screen is left.
			vibrator.cancel();
		}
		if ((AppLockSettings.alarm) && (AppLockSettings.alarmController != null)) {
			AppLockSettings.alarmController.stopBlocking();
		}
	}

	/**
	 * Notifies the receiver whenever the activity resumes
	 */
	private void notifyReceiver() {
		// The explicit class target means only StartServiceReceiver gets this broadcast.
		Intent receiverIntent = new Intent("com.solladex.applock.receiver");
		receiverIntent.setClass(this, StartServiceReceiver.class);
		this.sendBroadcast(receiverIntent);
	}

	private void resetDots() {
		// Empties all four dots and leaves the code arrays as they are.
		for (ImageView image : dotViews) {
			image.setImageResource(R.drawable.dot);
		}
	}

	/**
	 * loadPasscodeState runs right after this in onCreate and sets both flags again.
	 */
	private void cancelChangePasscode() {
		isChoosing = false;
		isConfirming = false;
	}

}
