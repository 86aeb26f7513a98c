/*
 * Launches MainActivity under Robolectric, then builds whichever activity it started from that
 * same intent, and prints every non-empty text on that screen by walking its view tree.
 */
package com.solladex.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric, the way the launcher does, and prints the screen
 * that comes up. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + main.getClass().getSimpleName());
        // MainActivity may start nothing; then only the "Started" line is printed.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            // The class comes from the started intent's component, so the intent must name an
            // explicit class.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " " + next.getAction());
            printTexts(screen.getWindow().getDecorView());
        }
    }

    /**
     * Walks the views depth first in child order. A TextView with text is printed, and an empty
     * one is skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
