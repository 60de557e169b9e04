/*
 * Drives the bell app end to end under Robolectric. Each test opens the activity, sends a
 * broadcast, fires an alarm or starts the chime service, then checks the saved preferences, the
 * single armed alarm, any started service and the recordings played. The default time zone is
 * moved so that local time reads as a chosen hour and minute. The main looper's clock is advanced
 * so that timed strikes play out. Every media player created is captured with its creation uptime,
 * so strike order and spacing can be compared by resource id and millisecond offset.
 */
package xyz.selnetra.westminster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The app's jobs, each started the way Android starts it, then the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ShipsWatchTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    final TimeZone zone = TimeZone.getDefault();
    /**
     * One entry per media player created, in creation order; strikeTimes holds each creation's
     * uptime at the same index.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    final List<Long> strikeTimes = new ArrayList<>();
    int standard, last;

    @Before public void bells() {
        standard = app.getResources().getIdentifier("ships_bell_standard", "raw", app.getPackageName());
        last = app.getResources().getIdentifier("ships_bell_final", "raw", app.getPackageName());
        // Both recordings are registered as lasting 500 ms, which sets the spacing the
        // strike-timing test expects.
        media(standard, 500);
        media(last, 500);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> { players.add(shadow); strikeTimes.add(SystemClock.uptimeMillis()); });
        // Every test starts at local 12:10 unless it moves the clock, so the next half-hour slot
        // is 12:30.
        at(12, 10);
    }

    /** Lets the bell recording with this id play for the given length. */
    void media(int id, int duration) {
        // The shadow player finds a recording's length by this URI, so it must match the form
        // built from package name and raw id; the 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * at() changes the JVM-wide default zone, so it is put back or later tests would read a
     * shifted clock.
     */
    @After public void restoreZone() { TimeZone.setDefault(zone); }

    /** Puts local time at hour:minute by choosing the default time zone's offset. */
    static void at(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Current UTC time of day in milliseconds, seconds and milliseconds included, so the local
        // clock lands on hour:minute:00.000.
        long now = ((utc.get(Calendar.HOUR_OF_DAY) * 60L + utc.get(Calendar.MINUTE)) * 60 + utc.get(Calendar.SECOND)) * 1000 + utc.get(Calendar.MILLISECOND);
        // Offset that turns now into the target, taken mod one day. For example, UTC 15:00 with
        // target 12:10 gives 43,800,000 − 54,000,000 = −10,200,000, which floorMod makes
        // 76,200,000.
        long offset = Math.floorMod((hour * 60L + minute) * 60_000 - now, 86_400_000L);
        // Offsets of twelve hours or more are moved down a day to stay within ±12 h, so 76,200,000
        // becomes −10,200,000, a zone of −2:50.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= 43_200_000L ? offset - 86_400_000L : offset), "ship"));
    }

    /** The local time of the one armed alarm, or null when none is armed. */
    String armed() {
        List<ScheduledAlarm> all = shadowOf(alarms).getScheduledAlarms();
        if (all.isEmpty()) return null;
        // More than one pending alarm fails the test.
        assertEquals(1, all.size());
        // Calendar takes the default zone set by at(), so the trigger is read as local time.
        Calendar t = Calendar.getInstance(); t.setTimeInMillis(all.get(0).getTriggerAtMs());
        return String.format(Locale.US, "%02d:%02d", t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
    }

    MainActivity open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the package's launch intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Runs tasks already due on the main looper without moving its clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Moves the main looper's clock forward by ms, running delayed tasks as they fall due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Fires the armed alarm as Android would, at the local time given. */
    void deliver(int hour, int minute) {
        // The alarm is taken before the clock moves; its trigger stays as scheduled and only local
        // time changes.
        ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        at(hour, minute);
        // Firing after at() means code run on delivery sees local time hour:minute.
        shadowOf(alarms).fireAlarm(alarm);
        idle();
    }

    int[] sources() { return players.stream().mapToInt(ShadowMediaPlayer::getSourceResId).toArray(); }

    static AlertDialog tap(View view) {
        view.performClick();
        // Idling lets the click's dialog show before the latest dialog is fetched.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void openingTheAppShowsTheSettingsAndArmsTheNextHalfHour() {
        MainActivity a = open();
        // Expected starts of the root's children in order. Null marks the slider at 3 and the
        // spinners at 8 and 9.
        String[] texts = {"SHIP'S WATCH", "MARITIME WATCH BELLS", "Chime volume: 65%", null, "Enable watch bells", "Start automatically", "Traditional dog watches",
                "Quiet hours", null, null, "TEST EIGHT BELLS", "TEST ONE BELL", "ABOUT / SOUND CREDITS", "DISCOVER MORE", "SHIP'S WATCH. Authentic"};
        assertEquals(texts.length, a.root.getChildCount());
        for (int i = 0; i < texts.length; i++) if (texts[i] != null) assertTrue(((TextView) a.root.getChildAt(i)).getText().toString().startsWith(texts[i]));
        assertEquals(65, ((SeekBar) a.root.getChildAt(3)).getProgress());
        assertTrue(((Switch) a.root.getChildAt(4)).isChecked() && ((Switch) a.root.getChildAt(5)).isChecked() && !((Switch) a.root.getChildAt(6)).isChecked());
        Spinner start = (Spinner) a.root.getChildAt(8), end = (Spinner) a.root.getChildAt(9);
        // Twenty-four items starting at "00:00" make a spinner position equal its hour, which the
        // quiet-hours test relies on.
        assertEquals(24, start.getCount());
        assertEquals("00:00", start.getItemAtPosition(0));
        assertEquals("22:00", start.getSelectedItem());
        assertEquals("08:00", end.getSelectedItem());
        assertEquals("12:30", armed());
    }

    @Test public void movingTheVolumeSliderSavesItAndSetsTheNextStrikesGain() {
        MainActivity a = open();
        SeekBar volume = (SeekBar) a.root.getChildAt(3);
        // One right-arrow key step moves the slider from 65 to 70.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Chime volume: 70%", ((TextView) a.root.getChildAt(2)).getText().toString());
        assertEquals(70, MainActivity.prefs(app).getInt("volume", 0));
        // Child 11 strikes one bell; its player must take the saved 70 as a gain of 0.70.
        a.root.getChildAt(11).performClick();
        idle(10);
        assertEquals(0.70f, players.get(0).getLeftVolume(), 1e-6);
    }

    @Test public void theOnSwitchCancelsAndRearmsTheAlarm() {
        MainActivity a = open();
        a.root.getChildAt(4).performClick();
        assertFalse(MainActivity.prefs(app).getBoolean("on", true));
        assertNull(armed());
        a.root.getChildAt(4).performClick();
        assertEquals("12:30", armed());
    }

    @Test public void theAutoStartSwitchStopsTheFollowUpAfterABoot() {
        MainActivity a = open();
        a.root.getChildAt(5).performClick();
        assertFalse(MainActivity.prefs(app).getBoolean("auto_start", true));
        shadowOf(alarms).getNextScheduledAlarm(); // takes the armed half-hour alarm away
        // With auto-start off, a boot leaves nothing armed.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(armed());
    }

    @Test public void theDogWatchSwitchChangesTheBellCount() {
        MainActivity a = open();
        a.root.getChildAt(6).performClick();
        // shipBells takes the minute before the hour. With dog watches on, 18:30 gives 1 and 20:00
        // gives 4; with them off, 5 and 8.
        assertEquals(1, MainActivity.shipBells(app, 30, 18));
        assertEquals(4, MainActivity.shipBells(app, 0, 20));
        a.root.getChildAt(6).performClick();
        assertEquals(5, MainActivity.shipBells(app, 30, 18));
        assertEquals(8, MainActivity.shipBells(app, 0, 20));
    }

    @Test public void choosingQuietHoursSavesThemAndSkipsTheirSlots() {
        MainActivity a = open();
        ((Spinner) a.root.getChildAt(8)).setSelection(12);
        ((Spinner) a.root.getChildAt(9)).setSelection(14);
        // Lets the spinners' selection callbacks run so the choice is saved and the alarm rearmed.
        idle();
        assertEquals(12, MainActivity.prefs(app).getInt("start", 0));
        assertEquals(14, MainActivity.prefs(app).getInt("end", 0));
        // Quiet from 12:00 to 14:00 skips 12:30, 13:00 and 13:30.
        assertEquals("14:00", armed());
        // A slot in quiet hours starts no chime but still rearms for the first slot after them.
        deliver(13, 0);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("14:00", armed());
    }

    @Test public void testEightBellsStrikesSevenStandardBellsThenTheFinalOne() {
        MainActivity a = open();
        long start = SystemClock.uptimeMillis();
        a.root.getChildAt(10).performClick();
        idle(10_000);
        assertArrayEquals(new int[]{standard, standard, standard, standard, standard, standard, standard, last}, sources());
        long[] offsets = strikeTimes.stream().mapToLong(t -> t - start).toArray();
        // Bells come in pairs, the second 650 ms after the first, each pair 2,400 ms after the one
        // before; the eighth strike uses the final recording.
        assertArrayEquals(new long[]{0, 650, 2400, 3050, 4800, 5450, 7200, 7850}, offsets);
    }

    @Test public void testOneBellStrikesTheFinalBell() {
        open().root.getChildAt(11).performClick();
        idle(5_000);
        assertArrayEquals(new int[]{last}, sources());
    }

    @Test public void aboutShowsTheSoundCredits() {
        AlertDialog about = tap(open().root.getChildAt(12));
        assertEquals("About Ship's Watch", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().contains("SCHL BELL by Harbourmaster42"));
        tap(about.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(about.isShowing());
    }

    @Test public void discoverMoreOpensEachLink() {
        MainActivity a = open();
        String[] links = {"https://harbour-crew.example", "https://quaylight.example"};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < 2; i++) {
            // The dialog is opened anew each round, since pressing a button closes it.
            tap(tap(a.root.getChildAt(13)).getButton(buttons[i]));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
        AlertDialog more = tap(a.root.getChildAt(13));
        // The negative button closes the dialog and opens nothing.
        tap(more.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(more.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void theHalfHourAlarmRearmsAndPlaysTheWatchInTheForeground() {
        at(9, 20);
        MainActivity.schedule(app);
        deliver(9, 30);
        // Delivery at 9:30 arms the next slot, 10:00, and starts the service with the slot's hour
        // and minute.
        assertEquals("10:00", armed());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ChimeService.class.getName(), start.getComponent().getClassName());
        assertEquals(9, start.getIntExtra("hour", -1));
        assertEquals(30, start.getIntExtra("minute", -1));
        ChimeService service = Robolectric.buildService(ChimeService.class, start).create().startCommand(0, 1).get();
        assertEquals("Playing scheduled chime", shadowOf(service).getLastForegroundNotification().extras.getCharSequence("android.text").toString());
        idle(5_000);
        // 9:30 is three bells, played as two standard and one final; afterwards the service leaves
        // the foreground and stops itself.
        assertArrayEquals(new int[]{standard, standard, last}, sources());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void aBootArmsTheFollowUpWhichArmsTheHalfHour() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ScheduledAlarm followUp = shadowOf(alarms).getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, followUp.getType());
        // A boot arms a one-off elapsed-time wakeup 90 seconds on, not a half-hour alarm.
        assertEquals(SystemClock.elapsedRealtime() + 90_000, followUp.getTriggerAtMs());
        shadowOf(alarms).fireAlarm(followUp);
        idle();
        assertEquals("12:30", armed());
        MainActivity.prefs(app).edit().putBoolean("auto_start", false).apply();
        shadowOf(alarms).getNextScheduledAlarm(); // takes the armed half-hour alarm away
        // With auto-start off, the delayed-start action arms nothing.
        app.sendBroadcast(new Intent(app, BootReceiver.class).setAction("xyz.selnetra.shipswatch.DELAYED_START"));
        idle();
        assertNull(armed());
        // An intent to the same receiver without that action still arms 12:30 while auto-start is
        // off.
        app.sendBroadcast(new Intent(app, BootReceiver.class));
        idle();
        assertEquals("12:30", armed());
    }

    @Test public void bellCountsFollowTheWatches() {
        // Rows are {hour, minute, bells}. One bell is added per half hour since the watch began,
        // with 8 at its end, so 03:30 is 7.
        int[][] plain = {{0, 0, 8}, {0, 30, 1}, {3, 30, 7}, {4, 0, 8}, {16, 0, 8}, {20, 30, 1}};
        for (int[] v : plain) assertEquals(v[2], MainActivity.shipBells(app, v[1], v[0]));
        MainActivity.prefs(app).edit().putBoolean("dog_watches", true).apply();
        // With dog watches, 18:00 ends the first on 4 bells, 18:30 restarts at 1, and 20:00 ends
        // on 4 rather than 8; 15:30 is unchanged.
        int[][] dog = {{16, 0, 8}, {16, 30, 1}, {18, 0, 4}, {18, 30, 1}, {19, 30, 3}, {20, 0, 4}, {20, 30, 1}, {15, 30, 7}};
        for (int[] v : dog) assertEquals(v[2], MainActivity.shipBells(app, v[1], v[0]));
    }

    @Test public void quietHoursWrapPastMidnightAndEqualHoursMeanNone() {
        Calendar t = Calendar.getInstance();
        // Rows are {start, end, hour, quiet}. The start hour is quiet and the end hour is not; 22
        // to 8 wraps past midnight, and equal hours mean no quiet time.
        int[][] cases = {{22, 8, 22, 1}, {22, 8, 7, 1}, {22, 8, 8, 0}, {22, 8, 21, 0}, {1, 5, 1, 1}, {1, 5, 5, 0}, {1, 5, 0, 0}, {3, 3, 3, 0}};
        for (int[] c : cases) {
            MainActivity.prefs(app).edit().putInt("start", c[0]).putInt("end", c[1]).apply();
            t.set(Calendar.HOUR_OF_DAY, c[2]);
            assertEquals(c[3] == 1, MainActivity.quiet(app, t));
        }
    }

    @Test public void theNextSlotRoundsUpAndSkipsQuietHours() {
        at(10, 17); MainActivity.schedule(app); assertEquals("10:30", armed());
        // A time exactly on a slot moves to the next one.
        at(10, 30); MainActivity.schedule(app); assertEquals("11:00", armed());
        // 22:00 onward falls in the default quiet hours 22 to 8, so the next slot is 08:00.
        at(21, 45); MainActivity.schedule(app); assertEquals("08:00", armed());
    }

    @Test public void playbackAlwaysRunsDone() {
        int[] done = {0};
        // Counts of 0 and 9 run done at once, before any idling.
        BellPlayback.play(app, 0, () -> done[0]++);
        BellPlayback.play(app, 9, () -> done[0]++);
        assertEquals(2, done[0]);
        // Drops the media info registered in bells(); playing two bells must still end by running
        // done.
        ShadowMediaPlayer.resetStaticState();
        BellPlayback.play(app, 2, () -> done[0]++);
        idle(5_000);
        assertEquals(3, done[0]);
    }

    @Test public void theServiceStopsOnANullIntentAndAfterTwoMinutes() {
        ServiceController<ChimeService> controller = Robolectric.buildService(ChimeService.class).create();
        // A null intent stops the service without a foreground notification.
        controller.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        // A ten-minute final bell keeps playback going past the time limit; 00:30 strikes only
        // that bell.
        media(last, 600_000);
        ChimeService service = Robolectric.buildService(ChimeService.class, new Intent().putExtra("hour", 0).putExtra("minute", 30)).create().startCommand(0, 2).get();
        idle(119_000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The service stops itself at two minutes though playback has not ended.
        idle(1_000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void aChimeOffTheHalfHourPlaysNothingButRearms() {
        MainActivity.schedule(app);
        // 12:31 is off a half-hour slot, so no chime starts, yet 13:00 is armed.
        deliver(12, 31);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("13:00", armed());
    }
}
