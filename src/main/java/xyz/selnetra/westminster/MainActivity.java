/*
 * Builds the settings screen in code and holds the static helpers shared by the receivers and the
 * service: preferences, the quiet-hours test, alarm scheduling and the bell-count rule. Every
 * switch and spinner saves its value and then calls schedule, which cancels and re-arms the
 * half-hourly alarm to ChimeReceiver.
 */
package xyz.selnetra.westminster;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity {
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("local", MODE_PRIVATE); }
    /**
     * Quiet hours run from start, inclusive, to end, exclusive, and wrap past midnight when start
     * is later than end. Equal values mean no quiet hours. With the defaults 22 and 8, hours 22 to
     * 7 are quiet.
     */
    static boolean quiet(Context c, Calendar now) {
        int h = now.get(Calendar.HOUR_OF_DAY), start = prefs(c).getInt("start", 22), end = prefs(c).getInt("end", 8);
        return start != end && (start < end ? h >= start && h < end : h >= start || h < end);
    }
    static void schedule(Context c) {
        AlarmManager m = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        PendingIntent p = PendingIntent.getBroadcast(c, 0, new Intent(c, ChimeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent matches the same one on every call, so cancel removes any earlier
        // booking. Turning bells off leaves it cancelled.
        m.cancel(p); if (!prefs(c).getBoolean("on", true)) return;
        // Seconds are cleared, then the time rounds up to the next :00 or :30 strictly after now.
        // So 10:14:20 becomes 10:30, and 10:30:45 becomes 11:00.
        Calendar t = Calendar.getInstance(); t.set(Calendar.SECOND, 0); t.set(Calendar.MILLISECOND, 0); t.add(Calendar.MINUTE, 30 - (t.get(Calendar.MINUTE) % 30));
        // Steps past quiet slots half an hour at a time. Because start must differ from end, at
        // least one hour a day is not quiet, and the 192-step cap bounds the loop to four days.
        for (int i=0;i<192 && quiet(c,t);i++) t.add(Calendar.MINUTE,30);
        // From Android 12, without permission for exact alarms, the inexact call is used, so
        // delivery may come after the slot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !m.canScheduleExactAlarms()) m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), p);
        else m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), p);
    }
    static void play(Context c, int minute, int hour) { BellPlayback.play(c, shipBells(c, minute, hour), null); }
    /* A ship's bell watch is four hours long, with one bell at the first
       half hour and eight bells at every end-of-watch hour. The count follows
       local time; quiet hours only skip scheduling and do not reset the watch.
       With dog watches, 16:00-20:00 is split into two watches ending with four bells. */
    static int shipBells(Context c, int minute, int hour) {
        // Dog-watch rules apply only to hours 16 through 20, and only when the setting is on.
        boolean dog = prefs(c).getBoolean("dog_watches", false) && hour >= 16 && hour <= 20;
        // 16:00 gives eight bells and 20:00 gives four. Otherwise, half hours after 16:00 are
        // counted mod 4: 17:30 gives (2+1-1)%4+1 = 3, and 18:30 gives 1.
        if (dog) { if (hour == 16 && minute == 0) return 8; if (hour == 20 && minute == 0) return 4; return ((((hour - 16) * 2 + (minute == 30 ? 1 : 0) - 1) % 4) + 1); }
        // Any minute other than 30 counts as the hour. The +7 makes each four-hour boundary give
        // 8: 00:00 gives 7%8+1 = 8, 00:30 gives 1, and 03:30 gives 14%8+1 = 7.
        return ((((hour % 4) * 2 + (minute == 30 ? 1 : 0) + 7) % 8) + 1);
    }
    LinearLayout root;
    /**
     * Each change saves key k and reschedules, so turning bells off cancels the alarm at once.
     */
    void toggle(String l, String k, boolean d) { Switch s = new Switch(this); s.setText(l); s.setChecked(prefs(this).getBoolean(k, d)); s.setOnCheckedChangeListener((b, v) -> { prefs(this).edit().putBoolean(k, v).apply(); schedule(this); }); root.addView(s); }
    @Override public void onCreate(Bundle b) {
        super.onCreate(b); root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(30,30,30,30);
        TextView title = new TextView(this); title.setText("SHIP'S WATCH"); title.setTextSize(22); root.addView(title);
        TextView help = new TextView(this); help.setText("MARITIME WATCH BELLS: Six four-hour watches per day. One bell at the first half-hour, then two, three and so on, up to eight bells at the end of each four-hour watch (00:00, 04:00, 08:00, 12:00, 16:00 and 20:00). This traditional system helped sailors tell the time and know when to change watch. The cycle repeats using the phone local time. Quiet hours silence the bells without resetting the watch. Enable dog watches to split the 16:00-20:00 watch into two two-hour watches, each ending with four bells at 18:00 and 20:00. This rotates the crew watch roster so sailors do not always work the same hours."); root.addView(help);
        TextView v = new TextView(this); v.setText("Chime volume: " + prefs(this).getInt("volume", 65) + "%"); root.addView(v);
        SeekBar volume = new SeekBar(this); volume.setMax(100); volume.setProgress(prefs(this).getInt("volume", 65));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user moves are saved. BellPlayback reads the value again at each strike, so no
            // reschedule is needed.
            public void onProgressChanged(SeekBar s, int p, boolean u) { v.setText("Chime volume: " + p + "%"); if (u) prefs(MainActivity.this).edit().putInt("volume", p).apply(); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(volume);
        toggle("Enable watch bells", "on", true);
        toggle("Start automatically after phone restart (90-second delay)", "auto_start", true);
        toggle("Traditional dog watches (16:00-18:00 / 18:00-20:00)", "dog_watches", false);
        TextView q = new TextView(this); q.setText("Quiet hours (whole hours)"); root.addView(q);
        for (String key : new String[]{"start","end"}) {
            Spinner s = new Spinner(this); String[] hours = new String[24]; for (int i=0;i<24;i++) hours[i] = String.format(Locale.US,"%02d:00", i);
            // The list index equals the hour, so the stored value serves both as the spinner
            // position and as the hour used by quiet.
            s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, hours)); s.setSelection(prefs(this).getInt(key, key.equals("start") ? 22 : 8));
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View x, int pos, long id) { prefs(MainActivity.this).edit().putInt(key, pos).apply(); schedule(MainActivity.this); } public void onNothingSelected(AdapterView<?> x) {} });
            root.addView(s);
        }
        // Hour 0, minute 0 gives eight bells, and the button below uses minute 30 to give one.
        Button test = new Button(this); test.setText("TEST EIGHT BELLS"); test.setOnClickListener(x -> play(this, 0, 0)); root.addView(test);
        Button one = new Button(this); one.setText("TEST ONE BELL"); one.setOnClickListener(x -> play(this, 30, 0)); root.addView(one);
        Button about = new Button(this); about.setText("ABOUT / SOUND CREDITS");
        about.setOnClickListener(x -> new AlertDialog.Builder(this).setTitle("About Ship's Watch").setMessage("Original sound: SCHL BELL by Harbourmaster42, Pixabay. Source: https://pixabay.com/sound-effects/film-special-effects-schl-bell-356847/\n\nIn Loving Memory of Rowan\nIn Loving Memory of Dad, Alan Fisher\nWith Love and Thanks to Morgan, My Patient Wife.").setPositiveButton("Close", null).show());
        root.addView(about);
        Button links = new Button(this); links.setText("DISCOVER MORE / HARBOUR CREW & QUAYLIGHT SOFTWARE"); links.setOnClickListener(x -> new AlertDialog.Builder(this).setTitle("Discover More").setMessage("Ship's Watch is a Harbour Crew maritime application developed by Quaylight Software. Explore our other sailing software and technology projects.").setPositiveButton("Harbour Crew", (d,w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://harbour-crew.example")))).setNeutralButton("Quaylight Software", (d,w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://quaylight.example")))).setNegativeButton("Close", null).show()); root.addView(links);
        TextView more = new TextView(this); more.setText("SHIP'S WATCH. Authentic ship bell recordings. Offline, no adverts or tracking."); root.addView(more);
        // Scheduling here and in onResume means that opening or returning to the app re-arms the
        // alarm.
        ScrollView s = new ScrollView(this); s.addView(root); setContentView(s); schedule(this);
    }
    @Override public void onResume() { super.onResume(); schedule(this); }
}
