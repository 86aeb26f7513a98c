/*
 * Shows the pattern grid and, depending on the intent action, either records a new pattern or
 * checks one. The view's listener sends each finished drawing to createPattern or comparePattern,
 * and both compare encodePattern hashes rather than cell lists. Creating needs two equal drawings
 * of at least minWiredDots cells and returns the hash. Comparing checks against the saved hash
 * when auto-save is on, or against the one passed in EXTRA_PATTERN, and allows maxRetries wrong
 * tries.
 */
package com.solladex.applock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solladex.applock.support.AppLockException;
import com.solladex.applock.support.AppLockSettings;
import com.solladex.applock.support.PatternPrefs.DisplaySettings;
import com.solladex.applock.support.PatternPrefs.SavedPatternSettings;
import com.solladex.applock.widget.LockPatternView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Pattern screen. ACTION_CREATE_PATTERN asks for a new pattern twice and returns it in
 * EXTRA_PATTERN; ACTION_COMPARE_PATTERN asks for the stored pattern. Back cancels.
 */
public class LockPatternActivity extends Activity {
	public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";
	public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
	/**
	 * The pattern as a char[]: the SHA-1 of its cell sequence in hex, so that no plain pattern is
	 * stored.
	 */
	public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";
	/**
	 * Ends a compare after the last allowed wrong try. MainActivity reads it as its
	 * RESULT_FORGOT_PATTERN.
	 */
	public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

	private TextView messageView;
	private LockPatternView patternView;
	/**
	 * Both limits are read once in onCreate, after sanitizing, so a changed setting applies from
	 * the next time the screen opens.
	 */
	private int minWiredDots;
	private int maxRetries;
	/**
	 * Wrong compare tries made so far in this activity instance.
	 */
	private int retryCount;
	/** The first drawing of a new pattern, until it is confirmed. */
	private char[] firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lock_pattern);
		AppLockSettings.applyBackground(this, (LinearLayout) findViewById(R.id.pattern_layout));

		messageView = (TextView) findViewById(R.id.pattern_message);
		patternView = (LockPatternView) findViewById(R.id.pattern_view);

		minWiredDots = DisplaySettings.sanitizeMinWiredDots(this, DisplaySettings.getMinWiredDots(this));
		maxRetries = DisplaySettings.sanitizeMaxRetries(this, DisplaySettings.getMaxRetries(this));
		patternView.setInStealthMode(DisplaySettings.isStealthMode(this));
		patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
			@Override
			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				// Any action other than create, including none at all, compares.
				if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
					createPattern(pattern);
				} else {
					comparePattern(pattern);
				}
			}
		});

		messageView.setText(ACTION_CREATE_PATTERN.equals(getIntent().getAction())
				? R.string.msg_draw_new_pattern : R.string.msg_draw_pattern_to_unlock);
	}

	private void createPattern(List<LockPatternView.Cell> cells) {
		// A drawing that is too short also throws away an unconfirmed first drawing, so the
		// two-step entry starts over; with minWiredDots 4, three cells only show the message.
		if (cells.size() < minWiredDots) {
			firstPattern = null;
			messageView.setText(getString(R.string.msg_connect_min_dots, minWiredDots));
			patternView.setWrong();
			return;
		}
		char[] pattern = encodePattern(cells);
		if (firstPattern == null) {
			firstPattern = pattern;
			messageView.setText(R.string.msg_confirm_pattern);
			// The grid is cleared so the confirming drawing starts empty.
			patternView.clearPattern();
		} else if (!Arrays.equals(firstPattern, pattern)) {
			firstPattern = null;
			messageView.setText(R.string.msg_pattern_mismatch);
			patternView.setWrong();
		} else {
			// With auto-save on, the new hash is also stored, and comparePattern later reads it
			// from there instead of from the intent.
			if (SavedPatternSettings.isAutoSaveEnabled(this)) {
				SavedPatternSettings.setSavedPattern(this, pattern);
			}
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
			finish();
		}
	}

	private void comparePattern(List<LockPatternView.Cell> cells) {
		// A null reference, with nothing saved or no extra, never equals a hash, so every try
		// counts as wrong.
		char[] stored = SavedPatternSettings.isAutoSaveEnabled(this)
				? SavedPatternSettings.getSavedPattern(this) : getIntent().getCharArrayExtra(EXTRA_PATTERN);
		if (Arrays.equals(stored, encodePattern(cells))) {
			setResult(RESULT_OK);
			finish();
		} else if (++retryCount >= maxRetries) {
			setResult(RESULT_FAILED);
			finish();
		} else {
			messageView.setText(R.string.msg_wrong_pattern);
			patternView.setWrong();
		}
	}

	private static char[] encodePattern(List<LockPatternView.Cell> cells) {
		StringBuilder sequence = new StringBuilder();
		for (LockPatternView.Cell cell : cells) {
			// Cells are numbered 0 to 8 row by row, one digit each, so (0,0),(1,1),(2,2) gives
			// "048", and the same cells in another order give another string.
			sequence.append(cell.row * 3 + cell.column);
		}
		try {
			StringBuilder hex = new StringBuilder();
			// The 20-byte SHA-1 becomes 40 lowercase hex characters; & 0xff passes each byte as
			// 0–255.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(sequence.toString().getBytes())) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString().toCharArray();
		} catch (NoSuchAlgorithmException e) {
			// The checked exception is turned into AppLockException.
			throw new AppLockException();
		}
	}
}
