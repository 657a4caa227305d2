/*
 * Tests CounterActivity under Robolectric by driving its lifecycle and reading back its views,
 * sounds and stored preferences. Each test seeds the "data" preferences through resume() or starts
 * fresh through launch(), then checks the five counter fields through counters(). The countdown's
 * background task is never run by the activity itself: setUp() captures it in tasks, and a test
 * runs it on its own thread when it wants the count to move. The countdown state lives in static
 * fields of CounterActivity, so tests set them directly and must end the task's loop before the
 * next test starts.
 */
package com.ixletro.death;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CounterActivityTest {
    /**
     * Every MediaPlayer the activity creates is added here by the create listener in setUp(), in
     * creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    // CounterTask waits here until a test runs it: it ends when the count runs out or is cancelled.
    private final List<Runnable> tasks = new ArrayList<>();

    @Before
    public void setUp() {
        // The phone's part: Robolectric decodes no audio, so it is told each sound lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // AsyncTask executions are queued in tasks instead of run, so a test controls whether,
        // when and on which thread the countdown loop runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void tearDown() {
        // Restores the JVM's default time zone, which the 11:11 test replaces, so later tests see
        // the real clock.
        TimeZone.setDefault(null);
    }

    /**
     * The tests seed and read the keys first_launch, lastState and timeOfExiting in this file.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    private static ActivityController<CounterActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, so its dialogs and sounds
        // already exist on return.
        return Robolectric.buildActivity(CounterActivity.class, intent).setup();
    }

    /**
     * Marks the install as already launched and stores a count in seconds, with an exit time
     * awaySeconds before now in epoch seconds. For example, resume(100, 1000) means 100 seconds
     * were left when the app was exited 1000 seconds ago.
     */
    private static ActivityController<CounterActivity> resume(long count, long awaySeconds) {
        prefs().edit().putBoolean("first_launch", false).putLong("lastState", count)
                .putLong("timeOfExiting", new Date().getTime() / 1000 - awaySeconds).commit();
        return launch();
    }

    /**
     * Lists the source resource of each player still in the STARTED state, in creation order, so a
     * sound that was never started is left out.
     */
    private List<Integer> played() {
        List<Integer> sounds = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                sounds.add(player.getSourceResId());
            }
        }
        return sounds;
    }

    private static String counters(CounterActivity activity) {
        // Idling first runs any view updates posted to the main thread, including those from the
        // task thread. Output order is years, days, hours, minutes, seconds.
        shadowOf(Looper.getMainLooper()).idle();
        int[] ids = {R.id.years_count, R.id.days_count, R.id.hours_count, R.id.min_count, R.id.sec_count};
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() == 0 ? "" : " ").append(((TextView) activity.findViewById(id)).getText());
        }
        return text.toString();
    }

    @Test
    public void firstLaunchPlaysTheLaunchSoundAndAsksToAccept() {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Your Countdown is ready . \n do you accept your fate ?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(List.of(R.raw.launchsound), played());
    }

    @Test
    public void yesStoresAndShowsARandomCountUnder31Years() {
        CounterActivity activity = launch().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String[] shown = counters(activity).split(" ");
        int[] count = new int[5];
        for (int i = 0; i < 5; i++) {
            count[i] = Integer.parseInt(shown[i]);
        }
        assertTrue(count[0] < 31);
        // The stored lastState must equal the displayed units converted back to seconds, so the
        // display and the saved count agree.
        assertEquals(activity.toSeconds(count[0], count[1], count[2], count[3], count[4]), prefs().getLong("lastState", -1));
        assertEquals(false, prefs().getBoolean("first_launch", true));
        // Exactly one countdown task was queued, and it has not run.
        assertEquals(1, tasks.size());
    }

    @Test
    public void noFinishesAndTheNextLaunchAsksAgain() {
        CounterActivity activity = launch().get();
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles so that anything the click posted has run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        launch();
        // The second launch shows a dialog of its own.
        assertNotSame(first, ShadowAlertDialog.getLatestDialog());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void countsDownOnceASecondRollingOverWholeUnitsAndEndsAtZero() throws InterruptedException {
        CounterActivity activity = resume(0, 0).get();
        CounterActivity.mins = 2;
        CounterActivity.sec = 0;
        // The loop blocks while it runs, so it gets a thread of its own, and this test thread
        // reads the views in the meantime.
        Thread task = new Thread(tasks.get(0));
        task.start();
        try {
            // 1.5 seconds allows exactly one tick: 0:02:00 becomes 0:01:59.
            Thread.sleep(1500);
            assertEquals("0 0 0 1 59", counters(activity));
            // Setting 1:00:00 checks that a whole hour rolls into 59 minutes and 59 seconds on the
            // next tick.
            CounterActivity.hrs = 1;
            CounterActivity.mins = 0;
            CounterActivity.sec = 0;
            Thread.sleep(1000);
            assertEquals("0 0 0 59 59", counters(activity));
            CounterActivity.hrs = 0;
            CounterActivity.mins = 0;
            // From one second left, the loop must reach zero and return within the 3-second join.
            CounterActivity.sec = 1;
            task.join(3000);
            assertFalse(task.isAlive());
        } finally {
            // Runs even when an assertion fails. It ends the loop, and the join keeps the thread
            // from touching the shared static fields during the next test.
            CounterActivity.years = -1;
            task.join();
        }
    }

    @Test
    public void laterLaunchResumesTheStoredCountLessTheTimeAway() {
        // 2 days, 3 hours, 59 minutes and 50 seconds stored, 40 seconds away; a slow launch may take some seconds more.
        String shown = counters(resume(2 * 86400 + 3 * 3600 + 59 * 60 + 50, 40).get());
        // 50 seconds minus 40 away leaves 10, and each extra second of launch time lowers it, down
        // to 0.
        assertTrue(shown, shown.matches("0 2 3 59 (10|[0-9])"));
        // Away longer than the count: nothing is left.
        assertEquals("0 0 0 0 0", counters(resume(100, 1000).get()));
    }

    @Test
    public void backAndClosingStoreTheCountAndExitTimeAndClosingStopsTheCountdown() throws InterruptedException {
        // 1100 stored minus 1000 away leaves 100 seconds, or 1:40. Setting sec to 30 makes that
        // 1:30, so Back stores 90.
        ActivityController<CounterActivity> controller = resume(1100, 1000);
        CounterActivity.sec = 30;
        controller.get().onBackPressed();
        assertEquals(90, prefs().getLong("lastState", -1));
        // Back plays the launch sound a second time, after the one played at launch.
        assertEquals(List.of(R.raw.launchsound, R.raw.launchsound), played());
        // Read before destroy, so an exit time recorded during destroy can only be at or after it.
        long now = new Date().getTime() / 1000;
        Thread task = new Thread(tasks.get(0));
        task.start();
        try {
            controller.destroy();
            assertTrue(prefs().getLong("timeOfExiting", 0) >= now);
            // Destroying the activity must stop the running loop within two seconds.
            task.join(2000);
            assertFalse(task.isAlive());
        } finally {
            CounterActivity.years = -1;
            task.join();
        }
        // Closed without Back, as the phone does to an activity left with Home.
        ActivityController<CounterActivity> home = resume(1100, 1000).pause().stop();
        // Again 100 seconds, or 1:40. With sec set to 20 it reads 1:20, so destroy alone stores
        // 80.
        CounterActivity.sec = 20;
        home.destroy();
        assertEquals(80, prefs().getLong("lastState", -1));
    }

    @Test
    public void longPressOnHelloAndTapOnTictocPlayTheirSounds() {
        CounterActivity activity = resume(100, 0).get();
        activity.findViewById(R.id.helloThere).performLongClick();
        activity.findViewById(R.id.tictoc).performClick();
        // The launch sound comes first, then the two gesture sounds in the order they were
        // triggered.
        assertEquals(List.of(R.raw.launchsound, R.raw.hello, R.raw.tictoc), played());
    }

    @Test
    public void resumedLaunchAt1111ShowsShatteredGlassAndRedCounters() {
        // A time zone in which the clock now reads 11:11:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (40290000 - new Date().getTime() % 86400000), "at 11:11"));
        CounterActivity activity = resume(100, 0).get();
        LinearLayout layout = activity.findViewById(R.id.mainLayout);
        // The layout background must be a bitmap decoded from the shatteredglass resource.
        assertEquals(R.drawable.shatteredglass, shadowOf(((BitmapDrawable) layout.getBackground())).getCreatedFromResId());
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.sec_count)).getCurrentTextColor());
    }

    @Test
    public void shareOpensAChooserForTheStoreLink() {
        CounterActivity activity = launch().get();
        // The share button is found by position, as the eighth child of mainLayout, so reordering
        // that layout breaks this lookup.
        Button share = (Button) ((LinearLayout) activity.findViewById(R.id.mainLayout)).getChildAt(7);
        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Countdown App", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.ixletro.death"));
    }
}
