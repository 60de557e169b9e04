/*
 * Runs as a foreground service for one scheduled chime. It shows a low-importance notification,
 * plays the bell count for the given hour and minute, and stops when playback reports done or
 * after two minutes, whichever comes first.
 */
package xyz.selnetra.westminster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Calendar;

public class ChimeService extends Service {
    private MediaPlayer p;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int f, int id) {
        Log.i("JNS_CHIME", "Service onStartCommand");
        // With no intent there is no time to ring, so the service stops at once.
        if (i == null) { stopSelf(id); return START_NOT_STICKY; }
        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        m.createNotificationChannel(new NotificationChannel("chimes", "Ship watch bell playback", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "chimes")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Ship's Watch")
                .setContentText("Playing scheduled chime")
                .build();
        // Foreground status is entered before playback begins, answering the
        // startForegroundService call in ChimeReceiver.
        startForeground(1234, n);

        Calendar when = Calendar.getInstance();
        // If the extras are missing, the current time is used instead.
        int minute = i.getIntExtra("minute", when.get(Calendar.MINUTE));
        int hour = i.getIntExtra("hour", when.get(Calendar.HOUR_OF_DAY));
        BellPlayback.play(this, MainActivity.shipBells(this, minute, hour), () -> finish(id));
        // This fallback stops the service even if playback never calls back.
        handler.postDelayed(() -> finish(id), 120_000L);
        return START_NOT_STICKY;
    }

    /**
     * Can be reached by both playback and the timer. Clearing every handler task cancels the timer
     * when playback ends first, and stopSelf(id) stops only if id is the latest start.
     */
    private void finish(int id) {
        handler.removeCallbacksAndMessages(null);
        if (p != null) { try { p.release(); } catch (Exception ignored) {} p = null; }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(id);
    }

    @Override public void onDestroy() { if (p != null) { p.release(); p = null; } super.onDestroy(); }
}
