/*
 * Re-arms the chime alarm after a broadcast. On boot it sets a one-shot 90-second alarm that comes
 * back here as DELAYED_START, which then schedules if auto start is on.
 */
package xyz.selnetra.westminster;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        if (i == null) return;
        String action = i.getAction();
        if ("xyz.selnetra.shipswatch.DELAYED_START".equals(action)) {
            if (MainActivity.prefs(c).getBoolean("auto_start", true)) MainActivity.schedule(c);
            return;
        }
        // Any other action, including a null action, reschedules at once without checking
        // auto_start.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) { MainActivity.schedule(c); return; }
        if (!MainActivity.prefs(c).getBoolean("auto_start", true)) return;

        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(c, 12, new Intent(c, BootReceiver.class).setAction("xyz.selnetra.shipswatch.DELAYED_START"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The elapsed-realtime clock counts from boot, so wall-clock changes do not move this
        // wakeup.
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 90_000L, pending);
    }
}
