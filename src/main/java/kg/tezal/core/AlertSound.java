/*
 * Plays a looping alert tone from the raw resource tezal_new_order through the ringtone audio
 * usage, with a repeating vibration on top, until stop() is called. All state is static and every
 * public method is synchronized on the class, so only one alert exists per process. A call to
 * start() with a new id replaces the current alert. preview() plays the same alert under the id
 * "preview" and schedules its own stop on the main thread four seconds later.
 */
package kg.tezal.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Звонок оператора/продавца: мелодия tezal_new_order проигрывается
 * по каналу рингтона и ЗАЦИКЛЕНА, пока не остановят. Дополнительно — вибрация.
 */
public class AlertSound {
    /**
     * Runs the delayed preview stop on the main looper.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static Vibrator vibrator;
    private static String playingFor;     // id заказа (или "preview") — чтобы не перезапускать
    private static Runnable previewStop;

    public static synchronized void start(Context ctx, String forId) {
        // If the same id is already sounding, the call returns without restarting the tone, so
        // repeated calls for one order leave it playing. A different id goes through stop() first.
        if (player != null && forId.equals(playingFor)) return;   // уже звонит этот заказ
        stop();
        // getIdentifier returns 0 when the resource is absent, and then nothing plays.
        int resId = ctx.getResources().getIdentifier("tezal_new_order", "raw", ctx.getPackageName());
        if (resId == 0) return;
        try {
            // The attributes go in through create(), as they take effect only before prepare().
            player = MediaPlayer.create(ctx, resId, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(), ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId());
            // MediaPlayer.create returns null when it cannot prepare the resource.
            if (player == null) return;
            player.setLooping(true);             // звонит, пока не остановят
            player.setVolume(1f, 1f);            // полная громкость плеера
            player.start();
            playingFor = forId;
        } catch (Exception e) { player = null; playingFor = null; return; }

        // Vibration starts only after the sound has started, and a failure here leaves the sound
        // playing.
        try {   // вибро (повторяющийся узор поверх звука)
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Off and on timings in ms: 0 off, 450 on, 250 off, 450 on, 900 off, which is a
                // 2050 ms cycle. Repeat index 0 loops it from the start.
                long[] pattern = {0, 450, 250, 450, 900};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));   // 0 = повторять
            }
        } catch (Exception ignored) {}
    }

    /** Прослушать сигнал (~4 сек). */
    public static synchronized void preview(Context ctx) {
        start(ctx, "preview");
        // If a preview is already playing, start() returns early and the old timer is still
        // pending. Removing it here gives this preview a full four seconds.
        if (previewStop != null) H.removeCallbacks(previewStop);
        // The id check keeps the timer from silencing an order alert that replaced the preview.
        previewStop = () -> { if ("preview".equals(playingFor)) stop(); };
        H.postDelayed(previewStop, 4000);
    }

    public static synchronized void stop() {
        if (previewStop != null) { H.removeCallbacks(previewStop); previewStop = null; }
        if (player != null) {
            // Each step has its own try, so a failing stop() still lets release() run.
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
        playingFor = null;
    }

    /**
     * True from a successful start() until stop().
     */
    public static synchronized boolean isPlaying() { return player != null; }
}
