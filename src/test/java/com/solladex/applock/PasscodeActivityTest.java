/*
 * Robolectric tests of PasscodeActivity, pressing its digit and back keys with performClick. The
 * passcode is kept as the ints code0 to code3 plus the isPasscodeSet flag in the "passcode"
 * preferences. lockedWith1234 writes these directly to begin in unlock mode, and with empty
 * preferences the screen begins by asking for a new code. The type helper runs the main looper for
 * a second after the keys, so delayed message resets have happened before the message is checked.
 * Tests that skip that idle can see the transient "Access denied" text.
 */
package com.solladex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solladex.applock.support.AppLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The passcode mode: start, choose and confirm, unlock, and the alarm after wrong passcodes. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {
    /**
     * Indexed by digit value, so DIGITS[key - '0'] is the key for that digit.
     */
    private static final int[] DIGITS = {R.id.no_0_image, R.id.no_1_image, R.id.no_2_image, R.id.no_3_image,
            R.id.no_4_image, R.id.no_5_image, R.id.no_6_image, R.id.no_7_image, R.id.no_8_image, R.id.no_9_image};

    /** Taps the keys of the code ('<' is the back key), then lets the message animation end. */
    static void type(Activity activity, String code) {
        for (char key : code.toCharArray()) {
            // Any character other than '<' must be 0 to 9, or the index runs outside DIGITS.
            activity.findViewById(key == '<' ? R.id.back_image : DIGITS[key - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.passcode_message_textview)).getText().toString();
    }

    static Activity start(Intent intent) {
        return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
    }

    @Test
    public void passcodeModeChoosesConfirmsThenUnlocks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mode "1" selects the passcode, which the settings list shows as "Passcode". MainActivity
        // then does a plain start of PasscodeActivity, not a start for a result.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unlock_mode_index", "1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), intent.getComponent().getClassName());

        Activity passcode = start(intent);
        assertEquals("Choose a 4-digit passcode", message(passcode));
        type(passcode, "1234");
        assertEquals("Enter the passcode again", message(passcode));
        type(passcode, "1234");
        assertEquals("Enter your passcode", message(passcode));
        // The fourth digit of the confirmed 1234 is stored under code3.
        assertEquals(4, context.getSharedPreferences("passcode", 0).getInt("code3", -1));

        TestApps.loadRows(); // no other load is running
        AppLoader.loaded = false;
        // In unlock mode the passcode screen itself starts AppListActivity, but only once the
        // loader flag is true and the looper has run.
        type(passcode, "1234");
        assertNull(shadowOf(passcode).getNextStartedActivity()); // waits for the rows, not holding up the screen
        AppLoader.loaded = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AppListActivity.class.getName(), shadowOf(passcode).getNextStartedActivity().getComponent().getClassName());
    }

    /** A saved passcode 1234, as the choose and confirm steps leave it. */
    static Activity lockedWith1234(Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("passcode", 0).edit().putBoolean("isPasscodeSet", true)
                .putInt("code0", 1).putInt("code1", 2).putInt("code2", 3).putInt("code3", 4).commit();
        return start(intent);
    }

    @Test
    public void mismatchGoesBackToChoosingAndBackKeyDeletesADigit() {
        // With no saved code, a plain intent opens in choose mode.
        Activity passcode = start(new Intent());
        type(passcode, "1234");
        // The confirm entry differs from 1234, so the screen goes back to choosing.
        type(passcode, "1235");
        assertEquals("Choose a 4-digit passcode", message(passcode));
        // The back key deletes the 2, so the entry is 1, 3, 4, 5, and the fourth digit ends it.
        // That makes 1345 the chosen code, and code1 is then 3.
        type(passcode, "12<345");
        type(passcode, "1345");
        assertEquals("Enter your passcode", message(passcode));
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("passcode", 0).getInt("code1", -1));
    }

    @Test
    public void wrongPasscodeIsDeniedAndServiceUnlockOnlyClosesTheLock() {
        Activity passcode = lockedWith1234(new Intent().putExtra("com.solladex.applock.isservice", true));
        // The keys are tapped without idling, so the "Access denied" message is still showing when
        // it is checked.
        for (char key : "9999".toCharArray()) {
            passcode.findViewById(DIGITS[key - '0']).performClick();
        }
        assertEquals("Access denied", message(passcode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Enter your passcode", message(passcode));
        assertTrue(passcode.findViewById(R.id.no_5_image).isEnabled());
        assertEquals(null, shadowOf(passcode).getNextStartedActivity());

        type(passcode, "12");
        // The two digits typed above are not carried into a new screen built from the same intent.
        passcode = start(passcode.getIntent()); // a new lock screen starts at the first digit
        type(passcode, "1234");
        Intent next = shadowOf(passcode).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With the isservice extra, the correct code returns to MainActivity with finish_activity
        // set, not to the app list.
        assertTrue(next.getBooleanExtra("finish_activity", false));
    }

    @Test
    public void changePasscodeStartsInChooseModeAndKeepsTheOldOneUntilConfirmed() {
        Activity passcode = lockedWith1234(new Intent().putExtra("change_passcode", true));
        assertEquals("Choose a 4-digit passcode", message(passcode));
        // While the change is unconfirmed, a fresh plain screen still finds the old code saved and
        // asks for it.
        assertEquals("Enter your passcode", message(start(new Intent())));
        type(passcode, "5678");
        type(passcode, "5678");
        assertEquals(5, RuntimeEnvironment.getApplication().getSharedPreferences("passcode", 0).getInt("code0", -1));
    }

    @Test
    public void alarmAfterTheSetCountOfWrongPasscodesStopsOnBack() {
        final MediaPlayer[] alarm = new MediaPlayer[1];
        // Any data source the screen sets gets a 1000 ms duration with no preparation delay, so
        // the alarm can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records the player the activity creates, so the test can inspect it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarm[0] = player);
        Activity passcode = lockedWith1234(new Intent());
        type(passcode, "9999");
        type(passcode, "9999");
        assertTrue(passcode.findViewById(R.id.no_5_image).isEnabled());
        type(passcode, "9999");
        // The third wrong code disables the keys and starts a looping alarm and the vibration.
        assertFalse(passcode.findViewById(R.id.no_5_image).isEnabled());
        ShadowMediaPlayer player = shadowOf(alarm[0]);
        assertTrue(player.isReallyPlaying());
        assertTrue(alarm[0].isLooping());
        Vibrator vibrator = (Vibrator) passcode.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Back releases the player (state END), stops the vibration and enables the keys again,
        // but the screen stays open.
        passcode.onBackPressed();
        assertTrue(passcode.findViewById(R.id.no_5_image).isEnabled());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(passcode.isFinishing());
    }
}
