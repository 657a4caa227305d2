/*
 * Runs a countdown of a randomly drawn lifespan, shown as years, days, hours, minutes and seconds.
 * On the first launch a dialog asks the user to accept, and accepting calls init, which draws the
 * span, shows it, stores it in seconds and starts CounterTask. Later launches read the stored
 * seconds, subtract the time since the recorded exit, split the rest with converter and start the
 * task again. The task and the activity share the static unit fields: the worker loop lowers them
 * each second and onProgressUpdate writes the changed ones to the static TextViews. onBackPressed
 * and onDestroy fold the fields back into seconds with toSeconds for the next launch.
 */
package com.ixletro.death;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class CounterActivity extends Activity {

    /**
     * Static so the nested CounterTask and onProgressUpdate reach the same views and counts; the
     * task's worker thread writes the counts while the UI thread reads them.
     */
    public static TextView years_text, days_text, hours_text, min_text, sec_text, helloThere, tictoc;
    public static int years, days, hrs, mins, sec;
    // Name of the file
    private static final String PREFS_NAME = "data";
    // key-values
    private static final String PREFS_YEARS = "years";
    private static final String PREFS_DAYS = "days";
    private static final String PREFS_MIN = "mins";
    private static final String PREFS_HRS = "hours";
    private static final String PREFS_SEC = "sec";
    private static final String PREFS_EXIT = "timeOfExiting";
    private static final String LAST_STATE = "lastState";
    SharedPreferences prefs;
    /**
     * Checked in onProgressUpdate before any view is touched; set true in onCreate.
     */
    public static boolean app_open;
    /**
     * Holds the running countdown so onDestroy can cancel it; null until init or the restore
     * branch starts one.
     */
    CounterTask task;
    /**
     * Captured once in onCreate, so the 11:11 check in initTextViews uses the launch time.
     */
    public Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter);
        // Each MediaPlayer here releases itself through its completion listener once the sound
        // ends.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.launchsound);
        calendar = Calendar.getInstance();
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        app_open = true;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // first_launch defaults to true, so a fresh install or cleared data takes the dialog path;
        // the dialog can't be dismissed without choosing.
        if(prefs.getBoolean("first_launch", true)) {
            // alert dialog: yes / no
            new AlertDialog.Builder(CounterActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("")
                    .setMessage("Your Countdown is ready . \n do you accept your fate ?")
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                //When YES is clicked
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    init(editor);
                                }

                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                //When No is clicked
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Declining closes the activity without writing first_launch,
                                    // so the dialog comes back on the next launch.
                                    finish();

                                }
                            }).setCancelable(false)
                    .show();

        } else {
            // Loading the saved state and displaying it.
            long currTime = (new Date().getTime())/1000; // current time
            // remaining seconds minus the time spent away from the app, and none once that runs out.
            long seconds = Math.max(0, prefs.getLong(LAST_STATE, 0) - Math.abs(currTime - prefs.getLong(PREFS_EXIT, 0)));
            // converter splits the clamped total; a result of 0 shows every unit as 0.
            int numbers[] = converter(seconds);

            years = numbers[0];
            days = numbers[1];
            hrs = numbers[2];
            mins = numbers[3];
            sec = numbers[4];

            // initializing the TextViews.
            initTextViews();

            // executing asyncrounous task ( countdown ).
            task = new CounterTask();
            // execute runs doInBackground on a worker thread; an AsyncTask instance can execute
            // only once, so a new task is built each time.
            task.execute();
        }

    }


    public void initTextViews() {
        // initializing texts.
        helloThere = findViewById(R.id.helloThere);
        // Returning false lets the long press go on to any other handlers.
        helloThere.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.hello);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                return false;
            }
        });
        tictoc =findViewById(R.id.tictoc);
        tictoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.tictoc);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            }
        });
        years_text = findViewById(R.id.years_count);
        days_text = findViewById(R.id.days_count);
        hours_text = findViewById(R.id.hours_count);
        min_text = findViewById(R.id.min_count);
        sec_text = findViewById(R.id.sec_count);
        years_text.setText("" + years);
        days_text.setText("" + days);
        hours_text.setText("" + hrs);
        min_text.setText("" + mins);
        sec_text.setText("" + sec);
        // Calendar.HOUR is the 12-hour field, so this matches 11:11 in the morning or evening at
        // launch, and then the screen gets the glass background and red digits.
        if (calendar.get(Calendar.HOUR) == 11 && calendar.get(Calendar.MINUTE) == 11) {
            LinearLayout linearLayout = findViewById(R.id.mainLayout);
            linearLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.shatteredglass));
            years_text.setTextColor(Color.RED);
            days_text.setTextColor(Color.RED);
            hours_text.setTextColor(Color.RED);
            min_text.setTextColor(Color.RED);
            sec_text.setTextColor(Color.RED);
        }
    }

    public void init(SharedPreferences.Editor editor) {
        // randomly generate years,days,hrs,mins
        Random rand = new Random();
        // nextInt(91) gives 0 to 90, so randomYears spans -60 to 30; only positive values are
        // added, so 61 of 91 draws leave out below 1 and years at 0.
        int randomYears = rand.nextInt(91) - 60;
        double out = rand.nextDouble();
        if (randomYears > 0) {
            out += randomYears;
        }
        // Truncates to six decimal places; out stays below 31, so out * 1000000 fits in an int.
        out = (int) (out * 1000000);
        out = out / 1000000D;
        // Each step keeps the whole part and scales the remainder to the next unit. Example: out =
        // 12.5 gives years 12, then 365 * 0.5 = 182.5 gives days 182, then 24 * 0.5 = 12 hours, 0
        // minutes and 0 seconds.
        years = (int) out;
        out = 365 * (out - years);
        days = (int) out;
        out = 24 * (out - days);
        hrs = (int) out;
        out = 60 * (out - hrs);
        mins = (int) out;
        out = 60 * (out - mins);
        sec = (int) out;

        // initializing texts.
        years_text = findViewById(R.id.years_count);
        days_text = findViewById(R.id.days_count);
        hours_text = findViewById(R.id.hours_count);
        min_text = findViewById(R.id.min_count);
        sec_text = findViewById(R.id.sec_count);
        years_text.setText("" + years);
        days_text.setText("" + days);
        hours_text.setText("" + hrs);
        min_text.setText("" + mins);
        sec_text.setText("" + sec);

        // finalizing the data into the sharedprefrences
        editor.putLong(LAST_STATE, toSeconds(years, days, hrs, mins, sec));
        // Written in the same apply as LAST_STATE, so the next onCreate takes the restore path
        // with a stored count.
        editor.putBoolean("first_launch", false);
        editor.apply();

        // executing asyncrounous task ( countdown ).
        task = new CounterTask();
        task.execute();
    }

    //Back Button Click
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBackPressed() {
        // The remaining count is saved here, and again with the exit time in onDestroy.
        super.onBackPressed();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_STATE, toSeconds(years, days, hrs, mins, sec));
        editor.apply();
        // Plays the launch sound while leaving; it releases itself on completion.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.launchsound);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        finish();
    }

    @Override
    protected void onDestroy() {
        SharedPreferences.Editor editor = prefs.edit();
        // This stores the remaining count and the exit time in epoch seconds. onCreate subtracts
        // the exit time from the current time to charge the time spent away.
        editor.putLong(LAST_STATE, toSeconds(years, days, hrs, mins, sec));
        editor.putLong(PREFS_EXIT, (new Date().getTime() / 1000));
        editor.apply();
        // Cancelling with interruption wakes the task from its sleep and ends its loop; task is
        // null if the dialog was declined or never answered.
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Splits a second count by 31556952 seconds per year (365.2425 days), then days, hours and
     * minutes, removing each part before the next. Example: 90061 seconds gives 0 years, 1 day, 1
     * hour, 1 minute and 1 second.
     */
    public int[] converter(long seconds) {
        int[] nums = new int[5];
        nums[0] = (int) (seconds / 31556952);
        seconds -= (nums[0] * 31556952);
        // Once the years are removed, seconds is below 31556952, so casting it to int before
        // dividing loses nothing.
        nums[1] = (int) seconds / 86400; // converts digits to DAYS
        seconds -= nums[1] * 86400;
        nums[2] = (int) seconds / 3600; // converts digits to HOURS
        seconds -= nums[2] * 3600;// puts back the leftover.
        nums[3] = (int) seconds / 60;
        seconds -= nums[3] * 60;
        nums[4] = (int) seconds;
        return nums;
    }


    /**
     * Opens the system chooser with a plain-text share of a subject line and a store message.
     */
    public void shareApp(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND); // share intent.
        intent.setType("text/plain");
        String shareBody = "Now you can get the countdown app on play store for free \n " +
                "https://play.google.com/store/apps/details?id=com.ixletro.death";
        String shareSub = "Countdown App";
        intent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Inverse of converter with the same unit sizes: with days up to 364 and the smaller units in
     * their usual ranges, converter gives back the same parts. The products are int; with at most
     * 30 years from init, years * 31556952 stays within int range.
     */
    public long toSeconds(int years, int days, int hrs, int mins, int sec) {
        long calc = 0;
        calc += (years * 31556952);
        calc += (days * 86400);
        calc += (hrs * 3600);
        calc += (mins * 60);
        calc += (sec);
        return calc;
    }

    /**
     * Counts the shared static fields down on a worker thread and passes changed values to the UI
     * thread as Integer arrays whose length, 1 to 5, tells onProgressUpdate how many units
     * changed, starting from seconds.
     */
    private class CounterTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // One editor serves the whole loop; each tick ends with apply.
            SharedPreferences.Editor editor = prefs.edit();
            // The loop exits when years < 0 or when the task is cancelled, which interrupts its sleep.
            // It ticks the static fields once per second and publishes only the units that changed.
            while (true) {
                if (years < 0 || isCancelled()) {
                    break;
                }
                try {
                    Thread.sleep(1000); // one tick per second
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                // Seconds drop first, so a rollover shows up as sec == -1.
                --sec;
                editor.putInt(PREFS_SEC, sec);
                // A unit rolls over when seconds go below 0 and all units between are 0, so every
                // minute shows 00. The smaller units are reset to their top values at the same time.
                if (sec < 0 && mins > 0) { // here we do the countdown.
                    --mins;
                    sec = 59;
                    editor.putInt(PREFS_SEC, sec);
                    editor.putInt(PREFS_MIN, mins);
                    publishProgress(sec, mins);
                } else if (sec < 0 && mins == 0 && hrs > 0) {
                    --hrs;
                    mins = 59;
                    sec = 59;
                    editor.putInt(PREFS_SEC, sec);
                    editor.putInt(PREFS_MIN, mins);
                    editor.putInt(PREFS_HRS, hrs);
                    publishProgress(sec, mins, hrs);
                } else if (sec < 0 && hrs == 0 && days > 0) {
                    --days;
                    hrs = 23;
                    mins = 59;
                    sec = 59;
                    editor.putInt(PREFS_SEC, sec);
                    editor.putInt(PREFS_MIN, mins);
                    editor.putInt(PREFS_DAYS, days);
                    editor.putInt(PREFS_HRS, hrs);
                    publishProgress(sec, mins, hrs, days);
                } else if (sec < 0 && days == 0 && years > 0) {
                    --years; // retreives an int value and subtracts 1 (--)
                    // A year counts down through 365 days, 364 to 0.
                    days = 364;
                    hrs = 23;
                    mins = 59;
                    sec = 59;
                    editor.putInt(PREFS_SEC, sec);
                    editor.putInt(PREFS_MIN, mins);
                    editor.putInt(PREFS_HRS, hrs);
                    editor.putInt(PREFS_YEARS, years);
                    editor.putInt(PREFS_DAYS, days);
                    publishProgress(sec, mins, hrs, days, years);
                } else if ((years == 0 && days == 0 && hrs == 0 && mins == 0 && sec == -1)) {
                    task.cancel(true);
                } else {
                    // Plain tick: only the seconds view changes.
                    publishProgress(sec);
                }
                editor.apply();
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (app_open) {
                // The padding test reads the shared sec field; only the seconds view gets a
                // leading zero.
                if (sec < 10) {
                    // adding a zero if sec is smaller then 10 just for the wonders.
                    sec_text.setText("0" + values[0]);
                } else {
                    sec_text.setText("" + values[0]);
                }
                // Each extra value adds the next larger unit; a length of 1 updates only the
                // seconds.
                if (values.length == 2) { // only 2 arguments ( sec, mins)
                    min_text.setText("" + values[1]);
                } else if (values.length == 3) { // only 3 arguments ( sec, mins, hours)
                    min_text.setText("" + values[1]);
                    hours_text.setText("" + values[2]);
                } else if (values.length == 4) { //only 4 arguments (sec,mins,hours,days)
                    min_text.setText("" + values[1]);
                    hours_text.setText("" + values[2]);
                    days_text.setText("" + values[3]);
                } else if (values.length == 5) { // only 5 arguments (sec,mins,hours,days,years);
                    min_text.setText("" + values[1]);
                    hours_text.setText("" + values[2]);
                    days_text.setText("" + values[3]);
                    years_text.setText("" + values[4]);
                }
            }
        }
    }
}
