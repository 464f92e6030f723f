/*
 * Plays a sound resource in a loop on the alarm stream through MediaPlayer. It also vibrates when
 * the device has a vibrator and the vibrate-when-ringing system setting is 1. A failed setup is
 * logged, and startPlaying schedules itself again on a handler, each failure doubling the wait:
 * 2000 ms, then 4000, then 8000. The playing flag follows calls to start and stop rather than
 * actual sound, so stop still cancels a retry loop that never produced sound.
 */
package com.alvatia.alvatia.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;

import com.alvatia.framework.codec.Logger;

import java.io.IOException;

public class AndroidAlarmPlayer implements AlarmPlayer {

    private final Context context;
    private final int soundResId;
    private MediaPlayer mediaPlayer;
    private boolean playing;

    public AndroidAlarmPlayer(Context context, int soundResId) {
        this.context = context;
        this.soundResId = soundResId;
    }

    @Override
    public void start() {
        // A repeated start only logs, so the sound and the vibration are not set up twice.
        if (!isPlaying()) {
            startPlaying();

            if (canVibrate() && isVibrateWhenRingingEnabled()) {
                startVibrate();
            }

            this.playing = true;

        } else {
            Logger.debug("AndroidAlarmPlayer.play() called when already playing");
        }
    }

    @Override
    public void stop() {
        if (isPlaying()) {
            stopPlaying();

            // Vibration is cancelled whenever the device can vibrate, whether or not it was
            // started.
            if (canVibrate()) {
                stopVibrate();
            }

            this.playing = false;
        }
    }

    @Override
    public boolean isPlaying() {
        return this.playing;
    }

    private long retryDelayMs = 2000;

    private void startPlaying() {
        // The resource is addressed by package name and numeric id, a form setDataSource(Context,
        // Uri) accepts for app resources.
        Uri resURI = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
        
        Exception ex = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, resURI);
            // The stream type must be set before prepare; looping keeps the sound going until
            // stop.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalStateException | IOException e) {
            ex = e;
        }

        if (ex != null) {
            Logger.error("Failed to play music", ex);

            // The failed player is released, so neither a retry nor stop() meets it again.
            mediaPlayer.release();
            mediaPlayer = null;

            scheduleRetry(new Runnable() {
                @Override
                public void run() {
                    startPlaying();
                }
            }, retryDelayMs);

            retryDelayMs *= 2;
        }
    }

    /**
     * Runs its task for message 0 on the looper of the thread that creates it in scheduleRetry.
     */
    private static class PlayerHandler extends Handler {

        private final Runnable task;

        public PlayerHandler(Runnable task) {
            this.task = task;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (task != null) {
                    task.run();
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private PlayerHandler delayedHandler;

    /**
     * Any earlier retry is removed first, so at most one is pending.
     */
    private void scheduleRetry(Runnable runnable, long delay) {
        cancelRetry();
        delayedHandler = new PlayerHandler(runnable);
        delayedHandler.sendEmptyMessageDelayed(0, delay);
    }

    private void cancelRetry() {
        if (delayedHandler != null) {
            delayedHandler.removeMessages(0);
            delayedHandler = null;
        }
    }

    private void stopPlaying() {
        cancelRetry();

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The next play retries from the first delay again.
        retryDelayMs = 2000;
    }

    private void startVibrate() {
        if (canVibrate()) {
            // The first entry is a delay and the second a vibration length, both in ms; repeat
            // index 0 loops the pattern until cancel.
            long[] pattern = { 500, 500 };
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, 0);
        }
    }

    private void stopVibrate() {
        if (canVibrate()) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        }
    }

    private boolean canVibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    /**
     * A missing setting counts as disabled, so vibration stays off.
     */
    private boolean isVibrateWhenRingingEnabled() {
        try {
            return (Settings.System.getInt(context.getContentResolver(),
                    "vibrate_when_ringing") == 1);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }
}
