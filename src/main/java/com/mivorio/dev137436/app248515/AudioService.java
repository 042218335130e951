/*
 * Owns one MediaPlayer at a time: play() releases the old one, sets up a new one for the item (an
 * asset opened under the playlist's folder, otherwise the uri itself) and prepares it
 * asynchronously, and onPrepared starts it through resume(). Audio focus is requested before each
 * start and tracked in audioFocus, whose changes duck the volume, pause or resume. Each state
 * change is mirrored into the playlist and broadcast, and the foreground notification keeps the
 * service alive while a track is loaded; stop() releases the player, gives up focus, leaves the
 * foreground and ends the service.
 */
package com.mivorio.dev137436.app248515;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset of the playlist's folder, or a stream
 * or file by its URL. Started with the audio actions and bound by the screens, it keeps the
 * playback state, position and now-playing text, shows the text in a notification and broadcasts
 * the changes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The playback state, broadcast by name in the STATE extra. */
    public enum State { Stopped, Preparing, Playing, Paused }

    /** Whether the service holds the audio focus, or may go on ducked without it. */
    enum AudioFocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    /** The commands that the started player of the current track supports. */
    public static class PlayerCommands {
        public enum Command { SEEK_TO }

        private final MediaPlayer player;
        private final boolean stream;

        /**
         * stream is fixed when the commands are made at a track's first start, so it describes
         * that track.
         */
        PlayerCommands(MediaPlayer player, boolean stream) {
            this.player = player;
            this.stream = stream;
        }

        /** A live stream can't seek. */
        public boolean isSupported(Command command) {
            // SEEK_TO is the only command, so a stream refuses every command.
            return !stream;
        }

        public void seekTo(int ms) {
            player.seekTo(ms);
        }
    }

    /** Asks for the audio focus and follows its changes. */
    class FocusRequest implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Created from onCreate, once the service has a context, so getSystemService works here.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /** @param gain the kind of focus, an AudioManager.AUDIOFOCUS_GAIN* value */
        boolean request(int gain) {
            // playerType is read per request, so a PLAYER_TYPE extra from an earlier PLAY applies
            // to focus too.
            return audioManager.requestAudioFocus(this, playerType, gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
            // Resetting the field makes the next requestAudioFocus ask the system again.
            audioFocus = AudioFocusState.NoFocusNoDuck;
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocusState.Focused;
                // setVolume acts only on a playing or paused player; here it restores full volume
                // after a duck.
                setVolume();
                // Playback paused by a short loss goes on, unless a user action came in between.
                if (resumeRequested && playbackState == State.Paused) {
                    resume();
                }
                resumeRequested = false;
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                audioFocus = AudioFocusState.NoFocusCanDuck;
                // A short loss that allows ducking lowers the volume instead of pausing.
                setVolume();
            } else {
                audioFocus = AudioFocusState.NoFocusNoDuck;
                // Read before pause(false), which moves the state to Paused.
                boolean playing = playbackState == State.Playing;
                pause(false);
                // Only a transient loss of a playing track sets the flag; a permanent loss clears
                // it, so a later gain does not restart playback.
                resumeRequested = playing && change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
            }
        }
    }

    private static final String ACTION = "com.mivorio.dev137436.app248515.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev137436.app248515.broadcast.";
    private static final String EXTRA = "com.mivorio.dev137436.app248515.extra.";
    private static final float DUCK_VOLUME = 0.1f;
    private static final String NOTIFICATION_CHANNEL = "playback";

    /** The AudioManager stream type that the player and the focus request use. */
    public int playerType = AudioManager.STREAM_MUSIC;
    protected State playbackState = State.Stopped;
    /**
     * Null until a track starts; play and releasePlayer clear it, so rewind does nothing
     * meanwhile.
     */
    protected PlayerCommands playerCommands;
    AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;
    FocusRequest audioFocusRequest;
    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set by a transient focus loss while playing or by setResumeRequested; every focus gain
     * clears it.
     */
    private boolean resumeRequested;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusRequest = new FocusRequest();
        // Channels exist from API 26 and must be created before updateNotification posts to this
        // one.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder over this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only creates the service for its binding.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            // previous() tells whether the playlist moved; only then is the new current track
            // played.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentItem());
            }
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // A service killed by the system is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // releasePlayer broadcasts Stopped if playback was active, before focus is given up.
        releasePlayer();
        audioFocusRequest.abandon();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getNextAction() { return ACTION + "NEXT"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public String getSkipAction() { return ACTION + "SKIP"; }
    public String getRewindAction() { return ACTION + "REWIND"; }

    /** What the end of a track does: 0 plays on through the playlist, 1 stops (a single sound). */
    int getPlaybackMode() {
        return 0;
    }

    /** The stopForeground flags when playback stops: the notification is removed or left detached. */
    int getStopForegroundFlags() {
        return STOP_FOREGROUND_REMOVE;
    }

    public State getState() { return playbackState; }
    public boolean isPlaying() { return playbackState == State.Playing; }
    public boolean isPaused() { return playbackState == State.Paused; }
    public boolean isStopped() { return playbackState == State.Stopped; }
    public boolean isStreaming() { return currentItem != null && currentItem.type.isStream(); }
    public boolean hasCurrentTrack() { return currentItem != null; }
    public AudioItem getCurrentItem() { return currentItem; }
    public String getNowPlayingText() { return nowPlayingText; }
    public Playlist getPlaylist() { return playlist; }

    /** The playlist that PLAY, NEXT and PREVIOUS use; the track playing goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // SEQUENTIAL is reported while there is no playlist.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Whether playback paused by a short loss of the audio focus goes on when the focus comes back. */
    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    /** @return the position in ms, or -1 while no track is playing or paused */
    public int getPosition() {
        // Returns -1 rather than asking the player while it is preparing or released.
        return (player != null && (isPlaying() || isPaused())) ? player.getCurrentPosition() : -1;
    }

    /** @return the current track's title, or its uri when it has none */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** PLAY: plays the TRACK_INDEX track (the current one by default), or resumes it when paused on it. */
    void startPlayback(Intent intent) {
        // Taken even when there is no playlist or track, so it applies to the next play.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        // A null item from the playlist ends the call without touching playback.
        if (item == null) {
            return;
        }
        // A new track plays when stopped or when areSame finds a different track (type and
        // normalized uri); PLAY for the track already playing or preparing does nothing.
        if (playbackState == State.Stopped || !AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            play(item);
        } else if (playbackState == State.Paused) {
            resume();
        }
    }

    /** URL: plays the address in the intent's data as a track of its own. */
    void openUrl(Intent intent) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = intent.getDataString();
        play(b.build());
    }

    /** Prepares the item from its start; onPrepared starts it. */
    private void play(AudioItem item) {
        // Released directly rather than through releasePlayer, so no Stopped state is broadcast
        // between tracks.
        if (player != null) {
            player.release();
        }
        playerCommands = null;
        currentItem = item;
        nowPlayingText = getTrackTitle();
        player = new MediaPlayer();
        player.setAudioStreamType(playerType);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset uris are relative to the playlist's folder: folder "music" with uri
                // "a.mp3" opens "music/a.mp3"; a null or empty folder opens the uri at the assets
                // root.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed as soon as setDataSource returns; the player does not read it
                    // afterwards.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A failed setup goes through onError, so it stops and broadcasts ERROR like a player
            // error, and nothing is prepared.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // Receivers learn the text, the Preparing state and the new track before prepareAsync;
        // onPrepared follows later.
        sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setPlaybackState(State.Preparing);
        onTrackChanged(item.uri);
        updateNotification(nowPlayingText);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starting only here means start() is called on a prepared player.
        resume();
    }

    /** A playlist moves on as its repeat and shuffle modes say; otherwise playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // getPlaybackMode() is 0 in this class, so the playlist's next() alone decides between the
        // next track and a stop.
        if (getPlaybackMode() == 0 && playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** Stops, then broadcasts ERROR with a message naming the track. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // stop() runs first, so ERROR receivers already see Stopped; currentItem survives stop, so
        // the title is still available.
        stop();
        sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getTrackTitle())));
        // True marks the error as handled, so MediaPlayer does not go on to call onCompletion.
        return true;
    }

    /** Starts the prepared player, asking for the audio focus first. */
    void startPlayer() {
        requestAudioFocus();
        // start() runs even if the focus was refused; requestAudioFocus leaves audioFocus
        // unchanged then.
        player.start();
        setVolume();
        // Made once per player, so resuming a paused track keeps the same commands.
        if (playerCommands == null) {
            playerCommands = new PlayerCommands(player, isStreaming());
        }
    }

    /** Starts the player and shows it as Playing. */
    private void resume() {
        startPlayer();
        setPlaybackState(State.Playing);
        updateNotification(getNowPlayingText());
    }

    private void setVolume() {
        if (player != null && (isPlaying() || isPaused())) {
            // 0.1 while ducked, otherwise full volume, on both channels.
            float volume = audioFocus == AudioFocusState.NoFocusCanDuck ? DUCK_VOLUME : 1f;
            player.setVolume(volume, volume);
        }
    }

    void requestAudioFocus() {
        // On refusal audioFocus is left unchanged, so the next start asks again.
        if (audioFocus != AudioFocusState.Focused && audioFocusRequest != null) {
            // AUDIOFOCUS_GAIN asks for focus of unknown length.
            if (audioFocusRequest.request(AudioManager.AUDIOFOCUS_GAIN)) {
                audioFocus = AudioFocusState.Focused;
            }
        }
    }

    /** Pauses a playing track; with toggle, a paused one plays on. */
    void pause(boolean toggle) {
        if (playbackState == State.Playing) {
            player.pause();
            setPlaybackState(State.Paused);
            // The notification stays up while paused, showing the title with the paused label.
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            // Broadcasts the position where playback paused.
            onPlaybackPaused();
        } else if (toggle && playbackState == State.Paused) {
            resume();
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        // Goes through startPlayback, so an intent naming another track plays that one instead of
        // resuming.
        if (playbackState == State.Paused) {
            startPlayback(intent);
        }
    }

    /** Plays the playlist's next track. */
    void skip() {
        // When next() finds no track, the current one simply goes on.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentItem());
            // Reports position 0 for the new track.
            onPlaybackSkipped();
        }
    }

    /** Goes back to the start of the track. */
    void rewind() {
        // Only a started, non-stream track can seek, so rewind before the first start or on a
        // stream does nothing.
        if (playerCommands != null && playerCommands.isSupported(PlayerCommands.Command.SEEK_TO)) {
            playerCommands.seekTo(0);
            onPlaybackRewound();
        }
    }

    void stop() {
        releasePlayer();
        audioFocusRequest.abandon();
        // The int-flags overload exists from API 24; older releases get the boolean, true when the
        // flags say remove.
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(getStopForegroundFlags());
        } else {
            stopForeground(getStopForegroundFlags() == STOP_FOREGROUND_REMOVE);
        }
        // Here this calls stopSelf; a still-bound service lives on until it is unbound.
        onPlaybackStopped();
    }

    /** Releases the player; playback is then Stopped. */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playerCommands = null;
        // Avoids a second Stopped broadcast when playback is already stopped.
        if (playbackState != State.Stopped) {
            setPlaybackState(State.Stopped);
        }
    }

    /** Sets the state and broadcasts STATE_CHANGED with the state's name and the current track. */
    void setPlaybackState(State state) {
        playbackState = state;
        if (playlist != null) {
            // The state is mirrored into the playlist so it can be read there too.
            playlist.playerState = state;
        }
        // The current item may be null before the first play.
        sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    /** Shows the text in the service's notification, which keeps the service in the foreground. */
    void updateNotification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(text).setOngoing(true);
        // Each service class has its own notification.
        startForeground(getPlayAction().hashCode(), builder.build());
    }

    /** Once stopped and unbound, the service ends. */
    protected void onPlaybackStopped() {
        stopSelf();
    }

    protected void onPlaybackPaused() {
        // Read after player.pause(), so it is where playback stopped.
        onTrackProgress(currentItem.uri, getPosition());
    }

    protected void onPlaybackSkipped() {
        onTrackProgress(currentItem.uri, 0);
    }

    protected void onPlaybackRewound() {
        onTrackProgress(currentItem.uri, 0);
    }

    /** Broadcasts POSITION_CHANGED: how far (ms) the track has played. */
    protected void onTrackProgress(String id, long position) {
        // The position is sent as an int of milliseconds.
        sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", (int) position));
    }

    /** Broadcasts TRACK_CHANGED with the new track. */
    protected void onTrackChanged(String id) {
        // Sends the whole current item, not just its uri.
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }
}
