/*
 * Robolectric tests that drive MainActivity into LockPatternActivity, feed touch gestures to its
 * LockPatternView, and hand the screen's result back to MainActivity by hand, as the framework
 * would. The draw helper turns cell indices into one touch gesture. nextPatternScreen takes the
 * intent MainActivity started for a result and builds the pattern screen from it, so the screen's
 * mode comes from that intent's action. returnResult then delivers the finished screen's result
 * code and intent to MainActivity. A pattern saved in one MainActivity round stays in
 * PatternPrefs, so a later MainActivity in the same test opens in compare mode. The static
 * AppLoader.loaded flag is shared too, and the first test sets it false and then true again.
 */
package com.solladex.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solladex.applock.support.AppLoader;
import com.solladex.applock.support.PatternPrefs;
import com.solladex.applock.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Start in pattern mode, creating the pattern and unlocking with it, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternActivityTest {
    /**
     * Four cells, the fewest the screen accepts: down the left column (0, 3, 6), then one step
     * right on the bottom row (7).
     */
    private static final int[] L_SHAPE = {0, 3, 6, 7};

    /** Draws the cells (row * 3 + column) on the activity's pattern view with touch events. */
    static void draw(Activity activity, int... cells) {
        LockPatternView view = (LockPatternView) activity.findViewById(R.id.pattern_view);
        // The view must already be laid out by setup(); with a zero size every touch would land at
        // 0,0.
        float cellWidth = view.getWidth() / 3f, cellHeight = view.getHeight() / 3f;
        // Runs cells.length + 1 times so the last cell gets both a MOVE and the UP, because the
        // index is clamped by Math.min. For {0, 1, 2} it sends DOWN at 0, MOVE at 1, MOVE at 2,
        // then UP at 2.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Touches the centre of the cell, taking the column from cell % 3 and the row from
            // cell / 3. For cell 7 that is x = 1.5 cell widths and y = 2.5 cell heights.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    (cell % 3 + 0.5f) * cellWidth, (cell / 3 + 0.5f) * cellHeight, 0));
        }
    }

    static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.pattern_message)).getText().toString();
    }

    /** The pattern screen that MainActivity started for a result. */
    static Activity nextPatternScreen(MainActivity main, String action) {
        // Takes the pending start-for-result intent, so each call expects a new one to have been
        // started.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(action, intent.getAction());
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
    }

    /** Hands the pattern screen's result back to MainActivity. */
    static void returnResult(MainActivity main, Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // The screen has to have finished itself before its result means anything.
        assertTrue(screen.isFinishing());
        // The screen's own intent is the one MainActivity started, and Robolectric uses it to
        // match the request and call onActivityResult.
        shadowOf(main).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Leaves a saved pattern behind, drawn once to create it and once to confirm it, so the next
     * MainActivity opens in compare mode.
     */
    static MainActivity createPattern(int... cells) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity create = nextPatternScreen(main, LockPatternActivity.ACTION_CREATE_PATTERN);
        draw(create, cells);
        draw(create, cells);
        returnResult(main, create);
        return main;
    }

    @Test
    public void createsThePatternThenUnlocksWithIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity create = nextPatternScreen(main, LockPatternActivity.ACTION_CREATE_PATTERN);
        assertEquals("Draw an unlock pattern", message(create));
        draw(create, L_SHAPE);
        assertEquals("Draw the pattern again to confirm", message(create));
        draw(create, L_SHAPE);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        char[] pattern = shadowOf(create).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
        assertArrayEquals(pattern, PatternPrefs.SavedPatternSettings.getSavedPattern(create));
        // The saved value is not the plain digit string of the drawn cells.
        assertFalse(new String(pattern).contains("0367"));
        // Finishes one full load first, then clears the flag so MainActivity sees the rows as not
        // ready.
        TestApps.loadRows(); // no other load is running
        AppLoader.loaded = false;
        // Drops what was started so far, so the next check sees only what follows the result.
        shadowOf(main).clearNextStartedActivities();
        returnResult(main, create);
        assertNull(shadowOf(main).getNextStartedActivity()); // waits for the rows, not holding up the screen
        AppLoader.loaded = true;
        // Once the flag is true, running the main looper for 100 ms is enough for MainActivity to
        // start the app list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AppListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity unlock = nextPatternScreen(again, LockPatternActivity.ACTION_COMPARE_PATTERN);
        assertEquals("Draw your pattern to unlock", message(unlock));
        draw(unlock, L_SHAPE);
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        returnResult(again, unlock);
        assertEquals(AppListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tooShortOrMismatchedPatternStartsOver() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity create = nextPatternScreen(main, LockPatternActivity.ACTION_CREATE_PATTERN);
        draw(create, 0, 1, 2);
        assertEquals("Connect at least 4 dots. Draw again.", message(create));
        draw(create, L_SHAPE);
        // This is the confirm draw, and it differs from L_SHAPE, so the screen resets. That draw
        // is not kept as the new first pattern, which is why 0,1,2,5 has to be drawn again.
        draw(create, 0, 1, 2, 5);
        assertEquals("The patterns do not match. Draw a new pattern.", message(create));
        draw(create, 0, 1, 2, 5);
        assertEquals("Draw the pattern again to confirm", message(create));
        // Nothing is saved or finished until a confirm draw matches.
        assertFalse(create.isFinishing());
    }

    @Test
    public void wrongPatternAsksAgainUntilTheLastTryClosesTheApp() {
        createPattern(L_SHAPE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity unlock = nextPatternScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
        // Tries 1 to 4 keep the screen open. The fifth wrong try, drawn below, ends it with result
        // RESULT_FIRST_USER + 1 (that is 2), and MainActivity then finishes.
        for (int i = 1; i < 5; i++) {
            draw(unlock, 0, 1, 2, 5);
            assertEquals("Wrong pattern. Try again.", message(unlock));
            assertFalse(unlock.isFinishing());
        }
        draw(unlock, 0, 1, 2, 5);
        assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(unlock).getResultCode());
        returnResult(main, unlock);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backCancelsAndMainActivityAsksAgain() {
        createPattern(L_SHAPE);
        // The controller is kept so the test can drive MainActivity's pause and resume.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Activity unlock = nextPatternScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
        unlock.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).getResultCode());
        returnResult(main, unlock);
        // Coming back to the foreground after a cancel makes MainActivity start the compare screen
        // again, which nextPatternScreen asserts.
        controller.pause().resume();
        nextPatternScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
    }

    @Test
    public void stealthModeHidesTheDrawnPath() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The setting is written before the create screen starts, so the view is in stealth mode
        // from the first draw.
        PatternPrefs.getPrefs(main).edit().putBoolean(main.getString(R.string.pkey_display_stealth_mode), true).commit();
        Activity create = nextPatternScreen(main, LockPatternActivity.ACTION_CREATE_PATTERN);
        // A one-element array, so the anonymous Canvas can change the count.
        final int[] lines = new int[1];
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        };
        LockPatternView view = (LockPatternView) create.findViewById(R.id.pattern_view);
        draw(create, 0, 1, 2);
        view.draw(canvas);
        assertEquals(0, lines[0]);
        view.setInStealthMode(false);
        view.draw(canvas);
        // The count adds up across draws. With stealth off, the three-cell path 0-1-2 gives two
        // segments, so 0 + 2 = 2.
        assertEquals(2, lines[0]);
    }
}
