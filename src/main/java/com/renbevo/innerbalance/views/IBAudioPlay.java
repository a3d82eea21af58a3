/*
 * Button view that voices a biofeedback session. It listens for scored sensor points and session
 * state changes from the application's listener list, plays short SoundPool effects for the
 * coherence band of each point, and streams a soundtrack or a one-off training track through a
 * shared MediaPlayer. Session state drives the order of work: INITIATED loads volume, thresholds
 * and timer settings, RUNNING starts the optional interval timer and the music, and STOPPED
 * cancels the timer and releases the player. Points must arrive after INITIATED, since band checks
 * read the thresholds it sets.
 */
package com.renbevo.innerbalance.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.hmbase.Score;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.AppPreference;
import com.renbevo.innerbalance.utils.CoherenceThreshold;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.SensorPreference;
import com.renbevo.innerbalance.utils.SessionDisplayPreference;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.SessionTutorialsPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;

import java.util.Timer;
import java.util.TimerTask;

public class IBAudioPlay
        extends ImageButton
        implements IBSensorDataListener
{
    //audioPlayer
    static public MediaPlayer audioPlayer = null;
    SharedPreferences sharePrefTimer;

    SessionPreference sessionPreference;
    SensorPreference sensorPreference;
    private CoherenceThreshold coherenceThreshold;

    /**
     * Copied from session preferences at INITIATED; when true, a band's sound plays only on
     * entering that band, instead of following the alternating scheme that uses last_value.
     */
    boolean coherenceChangeOnly;

    final Handler handler = new Handler();
    Timer timer;
    TimerTask timerTask;
    float volume;
    float volume_music;
    int timer_value;
    /**
     * Holds the band code of the last sound played in the alternating mode, or 0 after a skipped
     * point; the three codes below only need to differ from each other and from 0.
     */
    int last_value = 0;
    int low = 100, medium = 101, high = 102;

    Context mContext;

    /**
     * One flag per band for change-only mode. A band's sound may play only while its flag is true,
     * and entering a band clears its own flag and sets the other two; all start true, so the first
     * scored point in any band plays its sound.
     */
    boolean low_coherence = true;
    boolean medium_coherence = true;
    boolean high_coherence = true;

    /**
     * Count consecutive points above the high threshold; any lower point resets both.
     */
    int rewardCounter, highScoreCounter;
    /**
     * Sound IDs returned by SoundPool.load, passed back to SoundPlay.
     */
    int SOUND_ALERT, SOUND_COHHIGH, SOUND_COHMED, SOUND_COHLOW,
            SOUND_REWARD, SOUND_HIGHSCORE, SOUND_TIMER;

    SoundPool soundPool;

    protected void createSoundPool() {
        // SoundPool.Builder exists from API 21 (Lollipop); older devices fall back to the
        // deprecated constructor.
        if (Build.VERSION.SDK_INT >= 21 ) {
            createNewSoundPool();
        } else {
            createOldSoundPool();
        }
    }

    @SuppressWarnings("deprecation")
    protected void createOldSoundPool() {
        // At most five effects play at once, on the music stream.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createNewSoundPool(){
        // Game usage with sonification content marks these as short interface-style effects rather
        // than media playback.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }


    public IBAudioPlay(Context context,
                       AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;

        ((IBApplication)context.getApplicationContext()).ibSensorDataListeners.add(this);

        // The pool must exist before the loads below; each load returns its ID at once while the
        // sample is decoded in the background.
        createSoundPool();
        SOUND_ALERT = soundPool.load(getContext(), R.raw.alert, 1);
        SOUND_COHHIGH = soundPool.load(getContext(), R.raw.coherence_high, 1);
        SOUND_COHMED = soundPool.load(getContext(), R.raw.coherence_medium, 1);
        SOUND_COHLOW = soundPool.load(getContext(), R.raw.coherence_low, 1);
        SOUND_REWARD = soundPool.load(getContext(), R.raw.reward_chime, 1);
        SOUND_HIGHSCORE = soundPool.load(getContext(), R.raw.as100_chime, 1);
        SOUND_TIMER = soundPool.load(getContext(), R.raw.timer, 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on; it listens until its
        // activity is destroyed.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(this);
        }
        super.onDetachedFromWindow();
    }

    private void playAudio() {
        volume_music = (float) sessionPreference.musicVolume / 100;
        // Preferences are re-read from shared preferences on each start, so soundtrack changes
        // made between sessions take effect.
        sessionPreference = SessionPreference.getInstance().readPreference(((BaseActivity) getContext()).getSharedPreference());
        Uri uri = null;
        // A user track is used only when a path is stored and music is enabled; otherwise uri
        // stays null and nothing plays unless the training track below applies.
        if (sessionPreference.inspirationSoundtrackPath != null && sessionPreference.musicEnabled) {
            uri = Uri.parse(sessionPreference.inspirationSoundtrackPath);
        }
        AppPreference appPreference = AppPreference.getInstance().readPreference(((MainActivity) getContext()).getSharedPreference());
        SessionTutorialsPreference sessionTutorialsPreference = SessionTutorialsPreference.getInstance().readPreference(((BaseActivity) getContext()).getSharedPreference());
        sensorPreference = SensorPreference.getInstance().readPreference(((BaseActivity) getContext()).getSharedPreference());
        // Overwrite with internal music for training help only when not in the classroom mode and this is the first session or help on session start is enabled
        boolean loop = true;
        if (!sensorPreference.classroomMode && (appPreference.isFirstSession || sessionTutorialsPreference.playHelpOnSessionStart)) {
            uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.inspiration_training);
            // Clearing and saving the first-session flag means the training track starts
            // automatically only once; later sessions get it again only when help on session start
            // is on.
            appPreference.isFirstSession = false;
            appPreference.savePreference(((MainActivity) getContext()).getSharedPreference());
            loop = false;
        }
        if (uri != null) {
            // audioPlayer is static and shared by every instance; an existing player is reused
            // rather than rebuilt, and only stopAudio clears it.
            if (audioPlayer == null) {
                uri.getAuthority();

                // On a Chromebook the player is built from the stored soundtrack path prefixed
                // with the external storage directory instead of from uri.
                if(BaseActivity.isChromebook) {
                    audioPlayer = MediaPlayer.create(getContext(), Uri.parse
                            (Environment.getExternalStorageDirectory()+ sessionPreference.inspirationSoundtrackPath));
                }else {
                    audioPlayer = MediaPlayer.create(getContext(), uri);
                }
            }
            // MediaPlayer.create returns null when the source cannot be prepared, so the player is
            // checked again; a player already playing is left untouched, keeping its loop and
            // volume.
            if (audioPlayer != null && !audioPlayer.isPlaying()) {
                // Start playing the selected file
                // Loop it when it is not the training music
                audioPlayer.setLooping(loop);
                // volume_music is the music volume percentage scaled to 0–1, so 80 gives 0.8 on
                // both channels.
                audioPlayer.setVolume(volume_music, volume_music);
                audioPlayer.start();
            }
        }
    }

    // Stops the audio
    private void stopAudio() {
        // The player is released and cleared so the next playAudio builds a fresh one; it is
        // stopped first only while playing.
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * The effect is skipped only on a Chromebook while SessionDisplayPreference.stateAudio is
     * true; in every other case one of the two branches plays it at the effects volume, priority
     * 1, no repeat, normal rate.
     */
    public void SoundPlay(int sound)
    {

        if(BaseActivity.isChromebook && !SessionDisplayPreference.stateAudio) {
            soundPool.play( sound, volume, volume, 1, 0, 1.0f );
        } else if(!BaseActivity.isChromebook || !SessionDisplayPreference.stateAudio) {
            soundPool.play(sound, volume, volume, 1, 0, 1.0f);
        }
    }

    @Override
    public void onDataReceived(Point point, IBI ibi) {
        // Points are ignored when sound effects are off or the score has no result. Otherwise the
        // coherence score selects one band: at or below mediumThreshold is low, above it and up to
        // highThreshold is medium, and above highThreshold is high.
        Score score = point.score();
        if(!SessionPreference.getInstance().soundEffectsEnabled)
        {
        }
        else {
            if (score.result) {

                if (score.coherenceScore <= coherenceThreshold.mediumThreshold) {
                    // Any point below the high band breaks the streak, so both streak counters
                    // restart.
                    rewardCounter = 0;
                    highScoreCounter = 0;
                    if (coherenceChangeOnly) {
                        if (low_coherence) {
                            SoundPlay(SOUND_COHLOW);
                            low_coherence = false;
                            high_coherence = true;
                            medium_coherence = true;
                        }
                    } else {
                        // In the alternating mode a steady band sounds on every other point: three
                        // low points in a row play the sound, reset last_value to 0, then play
                        // again.
                        if (last_value != low) {
                            SoundPlay(SOUND_COHLOW);
                            last_value = low;
                        } else {
                            last_value = 0;
                        }
                    }

                } else if (score.coherenceScore > coherenceThreshold.mediumThreshold && score.coherenceScore <= coherenceThreshold.highThreshold) {
                    rewardCounter = 0;
                    highScoreCounter = 0;
                    if (coherenceChangeOnly) {
                        if (medium_coherence) {
                            SoundPlay(SOUND_COHMED);
                            medium_coherence = false;
                            low_coherence = true;
                            high_coherence = true;
                        }
                    } else {
                        if (last_value != medium) {
                            SoundPlay(SOUND_COHMED);
                            last_value = medium;
                        } else {
                            last_value = 0;
                        }
                    }

                } else if (score.coherenceScore > coherenceThreshold.highThreshold) {
                    // Both counters grow together only while points stay in the high band.
                    rewardCounter++;
                    highScoreCounter++;
                    if (coherenceChangeOnly) {
                        if (high_coherence) {

                            SoundPlay(SOUND_COHHIGH);
                            medium_coherence = true;
                            low_coherence = true;
                            high_coherence = false;
                        }
                    } else {
                        if (last_value != high) {
                            SoundPlay(SOUND_COHHIGH);
                            last_value = high;
                        } else {
                            last_value = 0;
                        }
                    }

                }

                // Streak chimes follow the live preference rather than the coherenceChangeOnly
                // copy, and are off in change-only mode.
                if(!SessionPreference.getInstance().soundEffectsForCoherenceChangeOnly){

                    // The high-score chime wins when both are due. In an unbroken streak
                    // rewardCounter is reset every 6 points, so at point 36 it also reads 6; the
                    // high-score chime plays, rewardCounter stays 6, and point 37 raises it to 7
                    // and plays the reward chime.
                    if (highScoreCounter >= 36) {
                        SoundPlay(SOUND_HIGHSCORE);
                        highScoreCounter = 0;

                    } else if (rewardCounter >= 6) {
                        SoundPlay(SOUND_REWARD);
                        rewardCounter = 0;
                    }
                }

            }
        }
    }

    @Override
    public void onStateChange(UserPrefDefinitions.SessionState newState) {
        switch (newState)
        {
            case INITIATED:
            {
                // A timer left from an earlier run is cancelled before the new session reads its
                // settings.
                if (timer != null)
                {
                    timer.cancel();
                    timer = null;
                }
                sessionPreference = SessionPreference.getInstance().readPreference(((BaseActivity) getContext()).getSharedPreference());
                // Effect volume percentage scaled to 0–1 for SoundPool, so 75 becomes 0.75.
                volume = (float) sessionPreference.soundEffectsVolume / 100;
                timer_value = sessionPreference.timerIntervalMinutes;
                coherenceChangeOnly = sessionPreference.soundEffectsForCoherenceChangeOnly;
                // onDataReceived compares scores against this threshold for the chosen challenge
                // level, so scored points need this case to have run first.
                coherenceThreshold = CommonUtils.getThreshold(sessionPreference.challengeLevel);
            }
            break;

            case RUNNING:
            {
                // Covers RUNNING without a prior INITIATED: only the preferences and timer
                // interval are loaded here, while volume, change-only mode and thresholds keep
                // their current field values.
                if (sessionPreference == null) {
                    sessionPreference = SessionPreference.getInstance().readPreference(((BaseActivity) getContext()).getSharedPreference());
                    timer_value = sessionPreference.timerIntervalMinutes;
                }
                if ( sessionPreference.timerOn ) {
                    // A 5 minute interval gives 300000 ms, used by startTimer as both the first
                    // delay and the repeat period.
                    int milli_seconds = timer_value * 60000; // 60000 milliseconds = 1 minute
                    startTimer(milli_seconds);
                }
                playAudio();
            }
            break;

            case STOPPED:
            {
                if (timer != null)
                {
                    timer.cancel();
                    timer = null;
                }

                // Both the timer and its task are cancelled and cleared so a later RUNNING starts
                // a fresh pair.
                if (timerTask != null)
                {
                    timerTask.cancel();
                    timerTask = null;
                }
                stopAudio();

            }
            break;
        }
    }

    /**
     * Methods for the timer
     */

    public void startTimer(long milli_seconds) {
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //schedule the timer, the TimerTask will run every "timer_value" minute
        timer.schedule(timerTask, milli_seconds, milli_seconds);
    }

    //the TimerTask posts its work to the handler so it runs on the UI thread

    public void initializeTimerTask() {

        // Timer runs this on its own background thread, so the work is posted to handler, which
        // was created on the thread that built the view, where SoundPlay and stopSession then run.
        timerTask = new TimerTask() {
            public void run() {

                //use a handler to play the timer sound
                handler.post(new Runnable() {
                    public void run() {

                        SoundPlay(SOUND_TIMER);
                        // When timerStopsSession is set, the first tick plays the timer sound and
                        // then stops the session through the hosting activity.
                        if(sessionPreference.timerStopsSession) {
                            ((BaseActivity) mContext).stopSession(true);
                        }
                    }
                });
            }
        };
    }

}
