/*
 * Plays one to eight bell strikes on the main thread, spacing them in pairs, then runs a callback
 * once the last strike finishes or cannot play. Each strike gets its own MediaPlayer, created when
 * its delayed task fires and released by its own completion or error listener.
 */
package xyz.selnetra.westminster;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class BellPlayback {
    private BellPlayback() { }
    public static void play(Context context, int strikes, Runnable done) {
        // A count outside one to eight plays nothing, but done still runs so the caller's
        // completion step still happens.
        if (strikes < 1 || strikes > 8) { if (done != null) done.run(); return; }

        // Every strike uses the standard bell except the last, which uses the final bell recording.
        final int standard = context.getResources().getIdentifier("ships_bell_standard", "raw", context.getPackageName());
        final int last = context.getResources().getIdentifier("ships_bell_final", "raw", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name, so a missing recording stops the
        // whole run and done runs.
        if (standard == 0 || last == 0) { Log.e("SHIP_WATCH_TEST", "Authentic bell assets missing"); if (done != null) done.run(); return; }

        Handler h = new Handler(Looper.getMainLooper());
        long delay = 0L;
        // Delays add up from zero, so four strikes start at 0, 650, 2400 and 3050 ms.
        for (int strike = 0; strike < strikes; strike++) {
            // Only strike index strikes - 1 may run done, so earlier strikes finishing do not end
            // the run early.
            final int which = strike, resource = strike == strikes - 1 ? last : standard;
            h.postDelayed(() -> {
                MediaPlayer player = MediaPlayer.create(context, resource);
                if (player == null) { if (which == strikes - 1 && done != null) done.run(); return; }
                // The stored volume is clamped to 0..100 and scaled to a gain, so 65 becomes 0.65
                // on both channels.
                int volume = Math.max(0, Math.min(100, context.getSharedPreferences("local", Context.MODE_PRIVATE).getInt("volume", 65)));
                float gain = volume / 100f; player.setVolume(gain, gain);
                player.setOnCompletionListener(mp -> { mp.release(); if (which == strikes - 1 && done != null) done.run(); });
                player.setOnErrorListener((mp, a, b) -> { mp.release(); if (which == strikes - 1 && done != null) done.run(); return true; });
                player.start();
                Log.i("SHIP_WATCH_TEST", "strike " + (which + 1) + "/" + strikes);
            }, delay);
            // Strikes come in pairs: a short gap inside a pair, a longer gap between pairs.
            if (strike + 1 < strikes) delay += strike % 2 == 0 ? 650 : 1750;
        }
    }
}
