/*
 * Adapts the shared audio service base for short soundboard clips. It supplies the soundboard's
 * intent actions, leaves the playback callbacks empty, and changes how playback starts, restarts
 * and gains audio focus. onStartCommand maps each incoming action to a base-class operation, and
 * onPrepared starts playing once the media player is ready. Pressing play on a clip that is
 * already playing rewinds it to the start first.
 */
package com.mivorio.dev137436.app248515;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public final String getPlayAction() { return "com.mivorio.dev137436.app248515.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.mivorio.dev137436.app248515.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "com.mivorio.dev137436.app248515.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "com.mivorio.dev137436.app248515.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.mivorio.dev137436.app248515.soundboard.action.REWIND"; }

    /**
     * The stop, pause, skip, rewind, progress and track-change hooks are empty, so the soundboard
     * reacts to none of these events.
     */
    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackRewound() {
    }

    /**
     * Returns 1 as the playback mode value the base class reads.
     */
    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getStopForegroundFlags() {
        // STOP_FOREGROUND_DETACH keeps the notification shown after the service leaves the
        // foreground.
        return STOP_FOREGROUND_DETACH;
    }

    @Override
    protected final void onTrackProgress(final String id, final long position) {
    }

    @Override
    protected final void onTrackChanged(final String id) {
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The state is set to Playing before the player starts, so a later PLAY intent sees
        // Playing and seeks back to 0.
        setPlaybackState(State.Playing);
        updateNotification(getTrackTitle() + " (" +getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    final void requestAudioFocus() {
        if( audioFocus != AudioFocusState.Focused && audioFocusRequest != null) {
            // Asks for transient focus that lets other audio duck. Focus is recorded only when the
            // request succeeds, so a failed request is tried again on the next call.
            if( audioFocusRequest.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocus = AudioFocusState.Focused;
            }
        }
    }

    @Override
    final void startPlayback(final Intent intent) {
        // restart the sound from the beginning if it is already playing
        if( playbackState == State.Playing && playerCommands != null &&
                playerCommands.isSupported(PlayerCommands.Command.SEEK_TO) )
        {
            // A seek happens only when the player reports SEEK_TO support; otherwise play goes
            // straight to the base startPlayback.
            playerCommands.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. The URL, PAUSE_IF_PLAYING and
        // PLAY_IF_PAUSED actions have no getter and are handled only here.
        if( intent != null ) {
            final String action = intent.getAction();
            if( "com.mivorio.dev137436.app248515.soundboard.action.PLAY".equals(action) ) {
                startPlayback(intent);
            }
            else if( "com.mivorio.dev137436.app248515.soundboard.action.PAUSE".equals(action) ) {
                pause(true);
            }
            else if( "com.mivorio.dev137436.app248515.soundboard.action.SKIP".equals(action) ) {
                skip();
            }
            else if( "com.mivorio.dev137436.app248515.soundboard.action.STOP".equals(action) ) {
                stop();
            }
            else if( "com.mivorio.dev137436.app248515.soundboard.action.REWIND".equals(action) ) {
                rewind();
            }
            else if( "com.mivorio.dev137436.app248515.soundboard.action.URL".equals(action) ) {
                openUrl(intent);
            }
            else if( "com.mivorio.dev137436.app248515.soundboard.action.PAUSE_IF_PLAYING".equals(action) ) {
                pauseIfPlaying();
            }
            else if( "com.mivorio.dev137436.app248515.soundboard.action.PLAY_IF_PAUSED".equals(action) ) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system doesn't recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }
}
