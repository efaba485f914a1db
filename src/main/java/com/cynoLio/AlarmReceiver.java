/*
 * Plays an alarm when its broadcast arrives. The audio named by the intent's filename extra loops
 * alongside a second looping copy of the bundled sleep sound; if the named file cannot be loaded,
 * the sleep sound is used for both. Both players start silent, fade up over the first minute along
 * HelpClass's volume curve, fade down from minute ten, and destroy tears everything down at minute
 * eleven. A once-per-second timer also calls destroy early once HelpClass's shared running flag is
 * cleared.
 */
package com.cynoLio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public class AlarmReceiver extends BroadcastReceiver {

    Handler handler;
    SharedPreferences preferences;
    final String PENDING_INTENT = "pendingIntent";
    CountDownTimer timer;
    CountDownTimer CBRtimer;
    /**
     * Holds both fade counters; its running flag is static, so every other HelpClass instance
     * shares it.
     */
    HelpClass GS;
    MediaPlayer mp, hz;
    Context context;
    Uri uri;
    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.- ON receive!!!!!");
        this.context = context;
        preferences = context.getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        // Counts deliveries in the Prefs file; the default of -1 makes the first stored value 0.
        int alarmIndex = preferences.getInt(PENDING_INTENT, -1);
        preferences.edit().putInt(PENDING_INTENT, alarmIndex + 1).apply();
        mp = new MediaPlayer();
        mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        GS = new HelpClass();

        if (intent != null) {
            startPlayback(intent);
        }
    }

    private void startPlayback(Intent intent) {


        // Raised before playback so the watcher timer does not tear down at once; clearing it
        // elsewhere ends the alarm within about a second.
        GS.setCBRTrue();
        uri = Uri.parse(intent.getStringExtra("filename"));
        try {
            hz = MediaPlayer.create(context, R.raw.sleep);
            hz.setLooping(true);
            try {
                mp.setDataSource(String.valueOf(uri));
                mp.prepare();
            } catch (IOException e) {
                // A missing or unreadable alarm file gives way to the built-in sound, so the alarm
                // still sounds and teardown stops a prepared player.
                e.printStackTrace();
                mp.reset();
                mp.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sleep));
                mp.prepare();
            }
            mp.setLooping(true);
            // Both players start silent, because getVolumeZero computes 1 - ln(50)/ln(50) = 0.
            hz.setVolume(GS.getVolumeZero(), GS.getVolumeZero());
            mp.setVolume(GS.getVolumeZero(), GS.getVolumeZero());
            mp.start();
            hz.start();
            CBRtimer = new CountDownTimer(660000, 1000) { // stops playback once the running flag is cleared
                public void onTick(long millisUntilFinished) {
                    if (!GS.getCBRisRunning()) {
                        destroy();
                    }
                }

                public void onFinish() {
                }
            }.start();
            // timer is later overwritten by the fade-out timer, so destroy cancels whichever fade
            // is current.
            timer = new CountDownTimer(60000, 4000) {
                // fade the volume in during the first minute
                public void onTick(long millisUntilFinished) {
                    // Each tick, every 4 seconds, raises a counter by 2. At counter 2 the volume
                    // is about 0.01 and at counter 30 about 0.23, so loudness rises slowly at
                    // first.
                    float volume = GS.getHzVolumeUp();
                    hz.setVolume(volume, volume);
                    volume = GS.getMPVolumeUp();
                    mp.setVolume(volume, volume);
                }

                public void onFinish() {

                }
            }.start();

        } catch (IOException e) {
            e.printStackTrace();
        }

        handler = new Handler();
        // At ten minutes a one-minute fade-out starts, stepping each counter back down by 2 per
        // tick along the same curve.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timer = new CountDownTimer(60000, 4000) {
                    // fade the volume out during the last minute
                    public void onTick(long millisUntilFinished) {
                        float volume = GS.getHzVolumeDown();
                        hz.setVolume(volume, volume);
                        volume = GS.getMPVolumeDown();
                        mp.setVolume(volume, volume);
                    }

                    public void onFinish() {

                    }
                };
                timer.start();
            }
        }, 600000);
        // At eleven minutes the counters are zeroed and both players released, even if the running
        // flag is still set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GS.resetVolumes();
                destroy();
            }
        }, 660000);
        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");
    }

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return null;
    }

    /**
     * Called from both the end-of-alarm callback and the watcher timer. It cancels the timers and
     * releases both players, then drops any pending delayed callbacks so none runs on a released
     * player.
     */
    public void destroy() {
        if (timer != null) {
            timer.cancel();
        }
        if (CBRtimer != null) {
            CBRtimer.cancel();
        }
        if (mp != null) {
            mp.stop();
            GS.resetVolumes();
            mp.release();
        }
        if (hz != null) {
            hz.stop();
            hz.release();
        }
        handler.removeCallbacksAndMessages(null);
        Log.d("Service stopped...", "ON DESTROY METHOD STARTEd IN AMDROID");
        super.abortBroadcast();
    }
}
