/*
 * Drives MainActivity under Robolectric to check the alarm flow. Picking a time from the first
 * row's play button schedules five RTC_WAKEUP alarms at fixed offsets, stores their trigger times
 * under P1 to P5 and switches the screen to a countdown. Delivering the alarms then plays and
 * fades sound. The setup method gives each test a fresh empty recording, shadow AlarmManager,
 * preferences and activity. pickIn keeps a copy of the scheduled alarms in five so deliver can
 * fire them later in the order set. Media players are collected in players as they are created, so
 * volume and state can be checked across all of them.
 */
package com.cynoLio;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Milliseconds in a minute, used to scale offsets given in minutes.
     */
    private static final long MINUTE = 60000;
    /**
     * The only file listed, so it is row 0, and every alarm intent must carry its absolute path.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "Aufnahme/Abend.wav");
    /**
     * Filled by the create listener in construction order; the first entry is the player given the
     * recording.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ShadowAlarmManager alarms;
    private SharedPreferences prefs;
    /**
     * Copied in pickIn, so later changes to the shadow's list do not shift the indices deliver
     * uses.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> five;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Longer than an alarm's eleven minutes: the players loop, and none reaches its end here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000000, 0));
        // Every player the activity creates is captured here for later assertions.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        file.getParentFile().mkdir();
        file.createNewFile();
        Context app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        prefs = app.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // setup takes the activity through create, start and resume, so its views are ready to
        // click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due in that span;
        // idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the row's play button and returns the latest dialog shown since. */
    private Dialog tapPlay() {
        ListView list = activity.findViewById(R.id.titleView);
        // Lays out the rows so getChildAt(0) returns a view.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.playBTN).performClick();
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks hour:minute in the time picker that the row's play button opens. */
    private void pick(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) tapPlay();
        picker.updateTime(hour, minute);
        // The confirm handler's work is posted, so idle(0) runs it before the caller inspects the
        // alarms.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Picks a time this many minutes from now and returns the wall-clock time of that minute. */
    private long pickIn(int minutes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        // Zeroing seconds and millis makes the returned time the start of the picked minute, which
        // the offset checks measure from.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        pick(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        five = new ArrayList<>(alarms.getScheduledAlarms());
        return at.getTimeInMillis();
    }

    /** Delivers the alarms from first to last, in the order they were set, as the phone would. */
    private void deliver(int first, int last) {
        for (int i = first; i <= last; i++) {
            // Indices are 1-based to match the keys P1 to P5, so deliver(2, 5) fires five.get(1)
            // through five.get(4).
            alarms.fireAlarm(five.get(i - 1));
        }
    }

    private void assertCountdownMode(boolean countdown) {
        // Countdown mode shows the timer, cancel and sleep and hides record and chronometer; the
        // other mode swaps both groups.
        int on = countdown ? View.VISIBLE : View.INVISIBLE;
        int off = countdown ? View.INVISIBLE : View.VISIBLE;
        assertEquals(on, activity.findViewById(R.id.timerText).getVisibility());
        assertEquals(on, activity.findViewById(R.id.cancelPlaying).getVisibility());
        assertEquals(on, activity.findViewById(R.id.sleep).getVisibility());
        assertEquals(off, activity.findViewById(R.id.record).getVisibility());
        assertEquals(off, activity.findViewById(R.id.chronometer).getVisibility());
    }

    /** The countdown's seconds, against the seconds left until the alarm stored under key. */
    private void assertCountsDownTo(String key) {
        String[] shown = ((TextView) activity.findViewById(R.id.timerText)).getText().toString().split(":");
        // For example "01:29:58" gives 3600 + 1740 + 58 = 5398 seconds.
        long seconds = Long.parseLong(shown[0]) * 3600 + Long.parseLong(shown[1]) * 60 + Long.parseLong(shown[2]);
        long left = (prefs.getLong(key, 0) - System.currentTimeMillis()) / 1000;
        // Two seconds of slack cover the integer division and the time between the display update
        // and this read.
        assertTrue(shown[0] + ":" + shown[1] + ":" + shown[2] + " for " + left + " s", Math.abs(seconds - left) <= 2);
    }

    @Test
    public void pickedTimeSetsFiveAlarmsAndACountdown() {
        Calendar now = Calendar.getInstance();
        Dialog opened = tapPlay();
        ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) opened);
        // The picker opens at the current time; a difference of 1 allows for the minute turning
        // between reading now and opening the picker.
        int late = picker.getHourOfDay() * 60 + picker.getMinute() - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE);
        assertTrue(late == 0 || late == 1);
        opened.dismiss();

        long picked = pickIn(2);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(5, scheduled.size());
        // Minutes after the picked time for P1 to P5; a pick at 22:00 gives 22:30, 23:45, 02:15,
        // 03:30 and 04:30.
        long[] after = {30, 105, 255, 330, 390};
        for (int i = 0; i < 5; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(i);
            // The trigger may fall anywhere within the picked minute plus the offset, but never
            // before it.
            long offset = alarm.getTriggerAtMs() - picked - after[i] * MINUTE;
            assertTrue("alarm " + i + " off by " + offset, offset >= 0 && offset < MINUTE);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // Each key holds exactly its trigger time, which assertCountsDownTo later counts
            // toward.
            assertEquals(alarm.getTriggerAtMs(), prefs.getLong("P" + (i + 1), 0));
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
            assertEquals(file.getAbsolutePath(), intent.getStringExtra("filename"));
        }
        assertTrue(prefs.contains("SysTime"));
        // 0 is the index of the tapped row.
        assertEquals(0, prefs.getInt("currentPosition", -1));
        assertCountdownMode(true);
        idle(1000);
        assertCountsDownTo("P1");

        Object shown = ShadowDialog.getLatestDialog();
        // While counting down, tapping play opens no new dialog, so the latest dialog is still the
        // same object.
        assertSame(shown, tapPlay());
    }

    @Test
    public void anEarlierTimeMeansTomorrow() {
        // A time two minutes in the past moves the schedule a day ahead, so P1 is due 24 hours
        // plus 30 minutes after that minute.
        long picked = pickIn(-2) + 24 * 60 * MINUTE;
        long offset = alarms.getScheduledAlarms().get(0).getTriggerAtMs() - picked - 30 * MINUTE;
        assertTrue("off by " + offset, offset >= 0 && offset < MINUTE);
    }

    @Test
    public void countdownIsRebuiltAfterStopAndAfterRecreate() {
        pickIn(2);
        // Leaving and returning to the foreground must rebuild the countdown from the stored
        // times.
        controller.pause().stop();
        controller.start().resume();
        idle(1000);
        assertCountdownMode(true);
        assertCountsDownTo("P1");

        // A brand-new activity instance has only the preferences to restore the countdown from.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1000);
        assertCountdownMode(true);
        assertCountsDownTo("P1");

        // Without P5, returning to the foreground shows record mode, so countdown mode depends on
        // that key.
        prefs.edit().remove("P5").apply();
        controller.pause().stop();
        controller.start().resume();
        assertCountdownMode(false);
    }

    @Test
    public void cancelClearsAlarmsAndReopensThePicker() {
        pickIn(2);
        Object picker = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.cancelPlaying).performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Cancel must drop all five trigger keys and the two bookkeeping keys.
        for (String key : new String[]{"P1", "P2", "P3", "P4", "P5", "SysTime", "pendingIntent"}) {
            assertFalse(key, prefs.contains(key));
        }
        // The default of 0 here makes -1 prove the value was written, not just absent.
        assertEquals(-1, prefs.getInt("currentPosition", 0));
        assertCountdownMode(false);

        Dialog opened = tapPlay();
        // The play button opens a fresh picker, not the one from before the cancel.
        assertNotSame(picker, opened);
        assertTrue(opened instanceof TimePickerDialog);

        // A new activity instance holds none of the PendingIntents, yet its Cancel clears the alarms.
        pickIn(2);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.cancelPlaying).performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmPlaysFadesInHoldsFadesOutAndStops() {
        pickIn(2);
        // Only P1 fires, so the countdown moves on to P2 and pendingIntent becomes 1.
        deliver(1, 1);
        idle(1000);
        assertCountsDownTo("P2");
        assertEquals(1, prefs.getInt("pendingIntent", 0));
        // Two players sound together; index 0 plays the recording.
        assertEquals(2, players.size());
        MediaPlayer recording = players.get(0);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(recording).getDataSource());
        for (MediaPlayer player : players) {
            assertTrue(player.isPlaying());
            assertTrue(player.isLooping());
        }
        // One step of 2 out of 50 every four seconds: fifteen ticks in the first minute.
        for (int tick = 1; tick <= 15; tick++) {
            // Level is 1 - ln(50 - 2 * tick) / ln(50): tick 1 gives about 0.0104, and tick 15
            // gives about 0.234.
            assertLevel(1 - Math.log(50 - 2 * tick) / Math.log(50));
            idle(4000);
        }
        // The level holds at the tick-15 value through the following eight minutes.
        idle(8 * MINUTE);
        assertLevel(1 - Math.log(20) / Math.log(50));
        // A ninth minute of hold follows; then the fade-out mirrors the fade-in, reaching 0 at
        // tick 0 for eleven minutes in all.
        idle(MINUTE);
        for (int tick = 14; tick >= 0; tick--) {
            assertLevel(1 - Math.log(50 - 2 * tick) / Math.log(50));
            idle(4000);
        }
        for (MediaPlayer player : players) {
            // Once faded out, every player has been released.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        deliver(2, 5);
        idle(1000);
        // After the fifth alarm, the timer shows this text instead of a countdown.
        assertEquals("Is Playing Last Time!", ((TextView) activity.findViewById(R.id.timerText)).getText().toString());
    }

    @Test
    public void aMissingFileStillSoundsTheBuiltInSound() {
        pickIn(2);
        file.delete();
        // Makes setting the recording as a data source throw, as a missing file does.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()), new FileNotFoundException());
        deliver(1, 1);
        idle(1000);
        // Both players are still created, and both play.
        assertEquals(2, players.size());
        for (MediaPlayer player : players) {
            assertTrue(player.isPlaying());
        }
    }

    private void assertLevel(double level) {
        for (MediaPlayer player : players) {
            // Shadow volumes are floats, so they are compared to the double level within 1e-6.
            assertEquals(level, shadowOf(player).getLeftVolume(), 1e-6);
            assertEquals(level, shadowOf(player).getRightVolume(), 1e-6);
        }
    }

    @Test
    public void sleepStopsPlaybackAndAfterTheFifthAlarmResets() {
        pickIn(2);
        deliver(1, 1);
        // Ten seconds in, the sound is still fading in.
        idle(10000);
        activity.findViewById(R.id.sleep).performClick();
        idle(1000);
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        assertCountdownMode(true);
        // Sleep ends playback but keeps the schedule: still counting down, with one alarm
        // delivered.
        assertEquals(1, prefs.getInt("pendingIntent", 0));

        deliver(2, 5);
        idle(0);
        // After all five alarms, sleep leaves countdown mode and clears P5 and the row position.
        activity.findViewById(R.id.sleep).performClick();
        assertCountdownMode(false);
        assertFalse(prefs.contains("P5"));
        assertEquals(-1, prefs.getInt("currentPosition", 0));
    }
}
