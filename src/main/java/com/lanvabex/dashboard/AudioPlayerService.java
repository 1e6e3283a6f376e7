/*
 * Plays looping engine sounds from a SoundPool in a bound, sticky service, switching between
 * silence, an idle loop and an acceleration loop. initialize() publishes the instance through
 * getInstance() and starts loading both samples, and the load listener then starts the idle loop.
 * setMode() keeps the current mode and stream id so that a repeated mode does nothing.
 * setPlayEnabled(false) and onDestroy() release the pool through close(), and enabling play again
 * reloads it.
 */
package com.lanvabex.dashboard;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;

public class AudioPlayerService extends Service {

    private static AudioPlayerService instance = null;
    /**
     * It starts at 0, so setMode(0) before anything has played returns at once. close() sets it
     * back to 0 with the pool.
     */
    private int currentMode = 0;
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer = null;
    private boolean playEnabled = true;
    private SoundPool soundPool = null;
    private int idleSoundId = 0, accelSoundId;
    private int streamId;
    private boolean soundsLoaded = false;

    public static AudioPlayerService getInstance() {
        return instance;
    }


    /**
     * Creates a pool of up to five streams on the music stream and queues both samples.
     * soundsLoaded turns true on the first sample reported with status 0, and after that each
     * completed load asks for the idle mode.
     */
    private void loadSounds() {
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        idleSoundId = soundPool.load(this, R.raw.engine_idle_mp3, 1);
        accelSoundId = soundPool.load(this, R.raw.engine_accel_mp3, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                    soundsLoaded = true;
                }
                if (soundsLoaded) {
                    setMode(2);
                }
            }
        });
    }

    // Modes: 0 silences the stream, 2 loops the idle sound, 3 loops the acceleration sound
    public void setMode(int mode) {
        // Returning on the same mode keeps an already looping stream from being restarted on every
        // call.
        if (currentMode == mode) {
            return;
        }
        // While play is disabled nothing changes, not even currentMode, so a later call with the
        // same mode is not skipped.
        if (playEnabled) {
            try {
                switch (mode) {
                    case 0:
                        soundPool.setVolume(streamId, 0, 0);
                        soundPool.pause(streamId);
                        currentMode = mode;
                        break;
                    case 2:
                        soundPool.stop(streamId);
                        // If the samples are not loaded yet, currentMode stays as it was, so the
                        // next setMode(2), such as the one from the load listener, tries again.
                        if (soundsLoaded) {
                            // A loop count of -1 repeats the sample until the stream is stopped or
                            // paused. The returned id replaces streamId so that later pause and
                            // stop calls reach this stream.
                            streamId = soundPool.play(idleSoundId, 0.8f, 0.8f, 1, -1, 1f);
                            currentMode = mode;
                        }
                        break;
                    case 3:
                        soundPool.pause(streamId);
                        if (soundsLoaded) {
                            streamId = soundPool.play(accelSoundId, 0.5f, 0.5f, 1, -1, 1f);
                            currentMode = mode;
                        }
                        break;
                }
            } catch (Exception e) {
                // Failures from the pool are only logged, and currentMode stays as it was.
                Logger.logTrace("error: " + e.getMessage());
            }
        }
    }

    public void setPlayEnabled(boolean enabled) {
        Logger.logTrace("setPlayEnabled " + enabled);
        if (enabled) {
            playEnabled = true;
            // A pool released by close() is loaded again; the idle loop starts once it has loaded.
            if (soundPool == null) {
                loadSounds();
            }
            setMode(2);
        } else {
            playEnabled = false;
            close();
        }
    }

    public boolean initialize() {
        instance = this;
        Logger.logTrace("audio initialize");
        loadSounds();
        return true;
    }

    public void close() {
        Logger.logTrace("AudioPlayerService close");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        soundsLoaded = false;
        currentMode = 0;
    }

    public IBinder onBind(Intent intent) {
        Logger.logTrace("Audio onBind");
        return binder;
    }

    public void onCreate() {
        super.onCreate();
        Logger.logTrace("Audio onCreate");
    }

    public void onDestroy() {
        Logger.logTrace("Audio onDestroy");
        super.onDestroy();
        this.close();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logTrace("Audio onStartCommand");
        return START_STICKY;
    }

    public boolean onUnbind(Intent intent) {
        Logger.logTrace("Audio onUnbind");
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            Logger.logTrace("Audio LocalBinder");
            return AudioPlayerService.this;
        }
    }
}
