/*
 * Starts AppLockService on any broadcast it gets; a repeated start still leaves one check loop,
 * because onStartCommand removes the pending check before it posts a new one.
 */
package com.solladex.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solladex.applock.AppLockService;

/**
 * Starts the lock service on whatever it receives: screen on, the app's own
 * "com.solladex.applock.receiver" broadcasts and boot.
 */
public class StartServiceReceiver extends BroadcastReceiver {
    public static final StartServiceReceiver instance = new StartServiceReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AppLockService.class));
    }
}
