/*
 * Runs the app once as a fresh install under Robolectric and prints what a user would see: the
 * dialog's text, its buttons and the chosen answer. The answer is chosen by the system property
 * "answer". A No that finishes the activity ends the run. Otherwise five counter readings are
 * printed one second apart, and the countdown loop is then told to stop.
 */
package com.ixletro.death;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The start: launches the app on a fresh install as a phone would, answers its dialog and prints the count. */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    public void start() throws InterruptedException {
        // The phone's part: Robolectric decodes no audio, so it is told each sound lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        CounterActivity activity = Robolectric.buildActivity(CounterActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println(shadowOf(dialog).getMessage());
        // Only the exact value "No" picks the negative button. Unset or any other value picks Yes.
        int answer = "No".equals(System.getProperty("answer")) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
        System.out.println("[" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] -> " + dialog.getButton(answer).getText());
        dialog.getButton(answer).performClick();
        // Lets the click's posted work run, so finishing is visible to the check below.
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.isFinishing()) {
            System.out.println("The app closed.");
            return;
        }
        // Each pass sleeps a real second, then idles the main looper so the countdown's view
        // updates are applied before the fields are read.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(text(activity, R.id.years_count) + " years " + text(activity, R.id.days_count) + " days "
                    + text(activity, R.id.hours_count) + " hours " + text(activity, R.id.min_count) + " min "
                    + text(activity, R.id.sec_count) + " sec");
        }
        CounterActivity.years = -1; // ends CounterTask's loop
    }

    private static CharSequence text(CounterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
