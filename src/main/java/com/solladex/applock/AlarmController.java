/*
 * Locks a screen's controls for about 15 seconds while sounding and flashing an alarm.
 * startBlocking records the start time, sets the shared secureMode flag, disables the layout's
 * views and posts brightnessTask, which repeats every intervalMillis on the handler. Its first run
 * starts the looping sound and vibration, and later runs toggle window brightness. Once 15000 ms
 * have passed, the task calls stopBlocking, which re-enables the views, removes the task and calls
 * stopAlarm to release the player and restore the brightness.
 */
package com.solladex.applock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solladex.applock.support.AppLockSettings;

public class AlarmController
{
    private Context context;
    private Handler handler;
    private Vibrator vibrator;
    private MediaPlayer player;
    private RelativeLayout layout;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Window window;
    private WindowManager.LayoutParams layoutParams;

    private int intervalMillis;
    private long startTime;
    private boolean dimmed;

    Runnable brightnessTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The alarm flag is false on the first run because the constructor and stopAlarm reset
            // it, so sound starts once and every later tick only flashes.
            if (!AppLockSettings.alarm)
            {
                Toast.makeText(context,
                        context.getResources().getString(R.string.alarm_string),
                        Toast.LENGTH_SHORT).show();

                startAlarm();
                AppLockSettings.alarm = true;
            }
            else
            {
                // dimmed starts false, so the first flashing tick sets 0.9, the next sets 0.1, and
                // so on, alternating each second.
                if (dimmed)
                    layoutParams.screenBrightness = 0.1f;
                else
                    layoutParams.screenBrightness = 0.9f;

                dimmed = !dimmed;
                window.setAttributes(layoutParams);
            }

            if (handler != null)
                handler.postDelayed(this,intervalMillis);

            //Stop blocking after 15 seconds
            if ((System.currentTimeMillis() - startTime) > 15000)
            {
                // The next tick was already posted above, so stopBlocking's removeCallbacks must
                // cancel it; without that the task would keep running.
                stopBlocking();
            }
        }
    };

    public AlarmController(Context context, RelativeLayout layout)
    {
        this.context = context;
        this.layout = layout;
        // The context must be an Activity, or this cast throws ClassCastException.
        this.window = ((Activity)context).getWindow();
        layoutParams = window.getAttributes();
        intervalMillis = 1000;
        AppLockSettings.alarm = false;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        handler = new Handler();
    }

    public void startAlarm()
    {
        player = MediaPlayer.create(context, R.raw.sound_alarm);
        if (player != null)
        {
            player.setLooping(true);
            player.start();
        }

        if (vibrator != null)
            vibrate();
    }

    public void vibrate()
    {
        // With repeat index 0, the whole pattern loops (150 ms pauses alternating with 150 ms
        // pulses) until cancel is called in stopAlarm.
        long[] pattern = { 150, 150, 150, 150, 150, 150, 150, 150 };
        vibrator.vibrate(pattern, 0);
    }

    public void stopAlarm()
    {
        if (vibrator != null)
            vibrator.cancel();

        if (player != null)
        {
            player.stop();
            player.release();
            player = null;
        }

        // -1 is BRIGHTNESS_OVERRIDE_NONE, so the window goes back to the user's brightness
        // setting.
        layoutParams.screenBrightness = -1.0f;
        window.setAttributes(layoutParams);

        AppLockSettings.alarm = false;
    }

    public void startBlocking()
    {
        // Log start time to stop blocking after 15 seconds
        startTime = System.currentTimeMillis();
        // Keeps PasscodeActivity from enabling the keypad again while blocking.
        AppLockSettings.secureMode = true;

        handler.post(brightnessTask);

        if (layout != null)
            setChildrenEnabled(false, layout);
    }

    public void stopBlocking()
    {
        AppLockSettings.secureMode = false;
        if (layout != null)
            setChildrenEnabled(true, layout);

        if (handler != null && brightnessTask != null)
            handler.removeCallbacks(brightnessTask);

        if (pendingIntent != null && alarmManager != null)
            alarmManager.cancel(pendingIntent);

        AppLockSettings.alarm = false;
        stopAlarm();
    }

    /**
     * Recurses into nested groups and changes only leaf views, so the ViewGroup containers
     * themselves keep their enabled state.
     */
    private void setChildrenEnabled(boolean enable, ViewGroup viewGroup)
    {
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View view = viewGroup.getChildAt(i);

            if (view instanceof ViewGroup)
            {
                setChildrenEnabled(enable, (ViewGroup) view);
            }
            else
                view.setEnabled(enable);
        }
    }
}
