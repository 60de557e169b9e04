/*
 * Handles each chime alarm by booking the next slot, then starts the playback service only on an
 * exact half hour that is outside quiet hours and has bells enabled.
 */
package xyz.selnetra.westminster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class ChimeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        Calendar now = Calendar.getInstance();
        // Rescheduling comes before the checks, so a skipped chime does not end the alarm chain.
        MainActivity.schedule(c);
        if (now.get(Calendar.MINUTE) % 30 == 0 && !MainActivity.quiet(c, now) && MainActivity.prefs(c).getBoolean("on", true)) {
            Intent it = new Intent(c, ChimeService.class).putExtra("minute", now.get(Calendar.MINUTE)).putExtra("hour", now.get(Calendar.HOUR_OF_DAY));
            try { c.startForegroundService(it); } catch (RuntimeException e) { Log.e("JNS_CHIME", "Unable to start scheduled bell playback", e); }
        }
    }
}
