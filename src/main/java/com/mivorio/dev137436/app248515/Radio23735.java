/*
 * Shows a radio playlist in a RecyclerView and controls a bound AudioService by sending it action
 * intents, while the service's broadcasts drive the title, time, seek bar and play/pause buttons.
 * The playlist is either built from resource arrays in onCreate or obtained from
 * Radio23735_PlaylistManager, which hands lists over through its static current-playlist slot and
 * reports back by broadcasts that PlaylistManagerReceiver handles. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Playback UI changes
 * apply only while the service holds a list with this playlist's id.
 */
package com.mivorio.dev137436.app248515;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The main activity for managing the playlist and playing songs.
 */
public class Radio23735 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {

  /** The verbose flag. */
  private static boolean verbose = true;
  /** The base activity helper. */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Gets event name.
   * @return the event name
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /** The id passed to AppThemes to get the name used in share texts. */
  int themeId = -1;
  /**
   * The playlist. This contains the tracks to play unless the service is playing
   * a playlist other than this one.
   */
  private Playlist playlist;
  /** The pending request code for a permission request. */
  private int pendingRequestCode = -1;
  /** The pending position for a permission request. */
  private int pendingPosition = -1;
  /**
   * Set to null when the cache service disconnects; the cache calls in this class go through
   * audioCacheService.
   */
  private CacheStore cacheStore;

  /** The toolbar color. */
  private int toolbarColor;
  /** The player mode to use if not already playing. */
  private StreamMode playerMode = StreamMode.STREAM;
  /** The status text. */
  private String statusText;
  /** The toast. */
  private Toast toast = null;
  /** The text color. */
  private int textColor = 0xdfffffff;
  /** The accent color. */
  private int accentColor = 0xdfffffff;

  /** The audio service. */
  private AudioService audioService;
  /** Flag indicating whether the service is bound. */
  private boolean serviceBound = false;
  /** Flag indicating whether the service is being bound. */
  private boolean serviceBinding = false;
  /** Flag indicating whether setting a ringtone is offered. */
  private boolean canSetRingtone = false;
  /** Flag indicating whether setting a notification sound is offered. */
  private boolean canSetNotification = false;
  /** Flag indicating whether setting an alarm sound is offered. */
  private boolean canSetAlarm = false;
  /** Flag indicating whether sharing a track is offered. */
  private boolean canShare = false;
  /** Flag indicating whether the share action is shown in the toolbar. */
  private boolean showShareAction = false;

  /** The track title view. */
  private TextView trackTitleView;
  /** Flag indicating whether the time view is shown on the next blink. */
  private boolean timeVisible = false;
  /** The seekbar. */
  private SeekBar seekBar;
  /** The time text view. */
  private TextView timeCurrentView;
  /** The play button. */
  private ImageButton playButton;
  /** The pause button. */
  private ImageButton pauseButton;
  /** The stop button. */
  private ImageButton stopButton;

  /** The recycler. */
  protected RecyclerView recycler;
  /** The layout manager. */
  protected LinearLayoutManager layoutManager;

  /** The handler used to post dialog work. */
  private final Handler handler = new Handler();
  /** The current rotation. */
  private int lastRotation = -1;

  /** The audio service receiver. */
  private AudioServiceReceiver audioServiceReceiver;
  /** The ringtone receiver. */
  private SetRingtoneReceiver ringtoneReceiver;
  /** The playlist manager receiver. */
  private PlaylistManagerReceiver playlistManagerReceiver;
  /** The task that updates the cache state of the items. */
  private CacheStateTask cacheStateTask;

  /**
   * Shows the track info.
   * @param trackItem the track item to show info for
   * @param metadataInfo the metadata info, if it is available.
   */
  private void showTrackInfo(final AudioItem trackItem, final MetadataInfo metadataInfo) {
    // Clearing the task and item first means the progress dialog's cancel listener finds no task
    // to cancel, and onSaveInstanceState stops saving the item as a pending fetch. This method is
    // reached from the task listeners, from TrackInfoErrorRunnable and directly from
    // onPrepareDialog for streams that skip the fetch.
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null) {
      // The dialog swap is posted to the handler, which is bound to the looper of the thread that
      // created the activity, so callers on other threads such as task callbacks still change the
      // dialogs on that thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is replaced by the track info dialog
          removeDialog(Dialogs.PROGRESS_DIALOG);

          // The fields must be filled before showDialog, because onPrepareDialog copies them into
          // the dialog's views.
          setTrackInfo(trackItem, metadataInfo);
          // Resetting the scroll makes a newly fetched info dialog open at the top;
          // onPrepareDialog scrolls to this value, and onSaveInstanceState overwrites it with the
          // live offset across recreation.
          trackInfoScrollY = 0;

          // onPrepareDialog fills the views only while this flag is set; the dialog's listeners
          // clear it again.
          showingTrackInfo = true;
          showDialog(Dialogs.TRACK_INFO_DIALOG);

          differsFromLastBadUrl(trackItem.uri);
        }
      });
    }
  }

  /**
   * Fills the track info fields.
   * @param trackItem the track item
   * @param metadataInfo the metadata info, if it is available.
   */
  private void setTrackInfo(AudioItem trackItem, MetadataInfo metadataInfo) {
    // A null result, or the object returned by MetadataInfo.empty() compared by reference, takes
    // the plain branch used for local and asset tracks, which leaves the Shoutcast section empty.
    if (metadataInfo != null && metadataInfo != MetadataInfo.empty()) {
      // This is remote
      String lineSeparator = System.getProperty("line.separator");
      // With a non-empty song title the station title and the song are separated by a blank line,
      // e.g. "Jazz Radio" and "Tune" give "Jazz Radio", two line separators, then "Tune".
      if (metadataInfo.getSongTitle().length() > 0) {
        trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadataInfo.getSongTitle();
      }
      else {
        trackInfoTitle = trackItem.title;
      }

      // The Shoutcast text is five lines: online or offline (any nonzero serverStatus counts as
      // online), current and unique listeners, peak listeners, maximum listeners and bitrate,
      // joined by the line separator with none at the end.
      trackInfoShoutcast = (metadataInfo.serverStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
      trackInfoShoutcast += lineSeparator;
      trackInfoShoutcast += getString(R.string.metadata_current_listeners, new Object[]{
          Integer.valueOf(metadataInfo.currentListeners),
          Integer.valueOf(metadataInfo.uniqueListeners)});
      trackInfoShoutcast += lineSeparator;
      trackInfoShoutcast += getString(R.string.metadata_peak_listeners, new Object[]{
          Integer.valueOf(metadataInfo.peakListeners)});
      trackInfoShoutcast += lineSeparator;
      trackInfoShoutcast += getString(R.string.metadata_max_listeners, new Object[]{
          Integer.valueOf(metadataInfo.maxListeners)});
      trackInfoShoutcast += lineSeparator;
      trackInfoShoutcast += getString(R.string.metadata_bitrate, new Object[]{
          Integer.valueOf(metadataInfo.bitrate)});
    }
    else {
      // Without metadata the Shoutcast text is empty, so onPrepareDialog hides that section.
      trackInfoTitle = trackItem.title;
      trackInfoShoutcast = "";
    }

    // Artist, album and year are cleared on every call, so onPrepareDialog hides their heading,
    // line and text; only title, Shoutcast and description can appear.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackItem.description;
  }

  /**
   * onPrepareDialog calls this to decide whether a stream gets a metadata fetch or is shown
   * without one.
   */
  private boolean differsFromLastBadUrl(String url) {
    // True only for a non-null url that differs from lastBadUrl, including when lastBadUrl is
    // null.
    return (url != null && !url.equals(lastBadUrl));
  }

  /**
   * Dialog ids.
   */
  private static final class Dialogs {
    /** The track info dialog id. */
    public static final int TRACK_INFO_DIALOG = 2;
    /** The progress dialog id. */
    public static final int PROGRESS_DIALOG = 3;
  }

  /** The track info view. */
  View trackInfoView;
  /** The track info title. */
  String trackInfoTitle;
  /** The track info album. */
  String trackInfoAlbum;
  /** The track info artist. */
  String trackInfoArtist;
  /** The track info year. */
  String trackInfoYear;
  /** The track info Shoutcast status. */
  String trackInfoShoutcast;
  /** The track info description. */
  String trackInfoDescription;
  /** The track info scroll Y. */
  int trackInfoScrollY;
  /** Flag used to keep track of whether the track info is displayed. */
  boolean showingTrackInfo;

  /** The item we're currently getting track info for. */
  AudioItem gettingTrackInfoItem;

  /**
   * Listens for the track info task and shows the info
   * when the task has completed.
   */
  public class TrackInfoListener implements IAsyncTaskListener<MetadataInfo> {
    /** The audio item. */
    AudioItem audioItem;

    /**
     * Instantiates a new track info listener.
     *
     * @param audioItem the audio item
     */
    public TrackInfoListener(AudioItem audioItem) {
      this.audioItem = audioItem;
    }

    /**
     * Hands the task's data to showTrackInfo; a null data value is treated there like missing
     * metadata.
     */
    @Override
    public void onTaskCompleted(IAsyncTask task, IServiceResult<MetadataInfo> result) {
      showTrackInfo(audioItem, result.getData());
    }

    @Override
    public void onProgressUpdate(IAsyncTask task, int value) {
      // no op
    }
  }

  /**
   * Listens for the stream metadata task and shows the info
   * when the task has completed.
   */
  public class RemoteTrackInfoListener extends TrackInfoListener {
    /**
     * Adds nothing to TrackInfoListener; it is the listener type passed to RemoteTrackInfoTask for
     * streams.
     */
    public RemoteTrackInfoListener(AudioItem audioItem) {
      super(audioItem);
    }
  }

  /** The running track info task. */
  TrackInfoTask trackInfoTask;

  /** The URL compared against before fetching stream track info. */
  volatile String lastBadUrl;

  /**
   * Whether the playlist is expandable. It is restored from the
   * savedInstanceState bundle and saved in onSaveInstanceState.
   */
  private boolean playlistExpandable;
  /**
   * Whether the first track should be played once the service and the playlist are ready.
   */
  private boolean pendingAutoPlay;

  /**
   * Set while the activity retains its instance for a configuration change.
   */
  private boolean retainingInstance;

  /**
   * Receives the audio service broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service holds a list with this playlist's id, so
      // events about another playlist leave this screen alone.
      if (isServicePlayingPlaylist()) {
        if ("com.mivorio.dev137436.app248515.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.STATE");
          intent.getIntExtra("com.mivorio.dev137436.app248515.extra.PLAYER_TYPE", 0);

          // Enum.valueOf throws if the STATE extra is missing or names no AudioService.State
          // constant.
          switch (AudioService.State.valueOf(stateString)) {
            // A new track is starting: take its title from the service, show the pause button,
            // stop any pause blinking, and reset the seek bar and time to the start.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);
              stopTimeBlinking();

              // Reset the progress info
              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setTimeText("0:00");

              break;

            // Stopped shows the play button and zeroed progress; resetProgress also looks the seek
            // bar up if it is not held yet.
            case Stopped:
              resetProgress();

              updatePlayPauseButtons(false);
              stopTimeBlinking();

              // The no-track message stays visible; any other leftover track title is cleared.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            // updatePlaybackUi refreshes the title and time and schedules progressUpdater while
            // the service is playing.
            case Playing:
              updatePlaybackUi();

              updatePlayPauseButtons(true);
              stopTimeBlinking();
              break;

            // Paused keeps the time text but makes it blink through hideDelayer until a later
            // state calls stopTimeBlinking.
            case Paused:
              updatePlayPauseButtons(false);

              // Blink the time while paused
              startTimeBlinking();
              break;

            default:
              break;
          }

          // The adapter is refreshed after every state change so rows can redraw their play state;
          // recycler is expected to have been set in onCreate.
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev137436.app248515.broadcast.POSITION_CHANGED".equals(action)) {
          // The same SEEK_POSITION value, 0 when absent, drives the seek bar and, formatted by
          // TimeFormatter, the time text; without a seek bar only the text changes.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev137436.app248515.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            int position = intent.getIntExtra("com.mivorio.dev137436.app248515.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev137436.app248515.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String playingText = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.NOW_PLAYING_TEXT");
          // An empty or missing text becomes the no-track message. Otherwise, if the service is
          // stopped and the title shows something other than that message, the new text is dropped
          // and the title blanked, e.g. "Song A" arriving after a stop yields an empty title.
          if (playingText == null || playingText.length() == 0) {
            playingText = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            // The playback state is Stopped, so don't use any of the text
            // info that might be left over from the last playing track
            playingText = "";
          }

          setTrackTitle(playingText);

        }
        else if ("com.mivorio.dev137436.app248515.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do
        }
        else if ("com.mivorio.dev137436.app248515.broadcast.ERROR".equals(action)) {
          // The error message replaces the track title; a missing message changes nothing.
          String error = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.ERROR_MESSAGE");
          if (error != null) {
            setTrackTitle(error);
          }
        }

      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the ringtone service broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app248515.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      }
      else if ("com.mivorio.dev137436.app248515.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  /**
   * The playlist manager receiver.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Loaded and expanded lists replace playlist and are merged into the service, a failed load
     * falls back to expanding from resources, and an expansion error stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // autoPlay is decided against the old playlist before the field is replaced below: true
        // when the service has no list or one with the same id. The repeat mode is forced to OFF
        // and the play mode is read from the old playlist as well.
        boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistMode playlistMode = getPlaylistMode();

        // Get the manager's playlist
        Playlist newList = Radio23735_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;

          // Merging before the adapter refresh lets the service keep its current track and state
          // when it already holds a list with this id.
          mergeWithServicePlaylist(playlist);

          refreshAdapter();
          // The freshly loaded list is written back through the manager.
          savePlaylist();

          // The service is pointed at the new instance when it had no list or one matching the old
          // playlist's id.
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
          // updatePlaybackUi and the paused check below do nothing unless the service now holds
          // this playlist.
          updatePlaybackUi();

          // Blink the time while paused
          if (audioService != null && isServicePlayingPlaylist()
              && audioService.getState() == AudioService.State.Paused) {
            startTimeBlinking();
          }
        }

      }
      else if ("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load makes the activity rebuild the list from resources through the manager's
        // expand action.
        expandPlaylist();
      }
      else if ("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      }
      else if ("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case except that the list is not saved here; expandPlaylist
        // already asked the manager to save after expanding.
        boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistMode playlistMode = getPlaylistMode();

        // Get the manager's playlist
        Playlist newList = Radio23735_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;

          mergeWithServicePlaylist(playlist);

          refreshAdapter();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
        }
        // The refresh spinner stops even when the manager returned no list.
        stopRefreshProgress();
      }
      else if ("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Enum.valueOf throws on a status string that names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          // Only an expansion error needs handling: it stops the spinner that expandPlaylist
          // started.
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }

    }
  }

  /**
   * Hands the new playlist to the service, keeping the current track
   * if the service plays a playlist with the same id.
   *
   * @param newList the new playlist
   */
  private void mergeWithServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist listInService = audioService.getPlaylist();
      if (listInService != null) {
        Playlist.isLoggingEnabled();

        // The receiver assigns playlist before calling, so current is normally newList itself and
        // the comparison is between the service's list and the incoming one.
        Playlist current = playlist;
        boolean same;
        // The same reference counts as equal; otherwise every field, including items and
        // timestamp, must match through EqualsHelper.
        if (current == listInService) {
          same = true;
        }
        else if (current != null) {
          same = EqualsHelper.areEqual(listInService.id, current.id)
              && EqualsHelper.areEqual(listInService.title, current.title)
              && EqualsHelper.areEqual(listInService.path, current.path)
              && EqualsHelper.areEqual(listInService.folder, current.folder)
              && EqualsHelper.areEqual(listInService.playlistMode, current.playlistMode)
              && EqualsHelper.areEqual(listInService.loadMode, current.loadMode)
              && EqualsHelper.areEqual(listInService.repeatMode, current.repeatMode)
              && EqualsHelper.areEqual(listInService.ownerClassName, current.ownerClassName)
              && EqualsHelper.areEqual(listInService.items, current.items)
              && EqualsHelper.areEqual(listInService.timestamp, current.timestamp);
        }
        else {
          same = false;
        }

        if (!same) {
          // A list with another id is left in the service; the method returns without handing
          // newList over.
          if (!listInService.hasSameId(newList)) {
            // Don't do anything
            return;
          }

          // The service's index is kept only if its item still matches what the service is
          // playing; otherwise the playing item is searched for in newList, first with equals and
          // then by uri ignoring case. E.g. a playing item that moved from index 3 to 5 gives 5,
          // and an item absent from newList gives -1.
          int curIndex = listInService.getCurrentIndex();

          if (curIndex == -1 || !AudioItem.areSame(listInService.getItem(curIndex), audioService.getCurrentItem())) {
            // Look for the playing item in the new list
            AudioItem item = audioService.getCurrentItem();
            curIndex = -1;

            if (item != null) {
              if (newList.items != null) {
                int count = newList.items.size();
                for (int i = 0; i < count; i++) {
                  if (item.equals(newList.items.get(i))) {
                    curIndex = i;
                    break;
                  }
                }
              }

              if (curIndex == -1) {
                String itemUri = item.uri;
                if (newList.items != null && itemUri != null) {
                  int count = newList.items.size();
                  for (int i = 0; i < count; i++) {
                    if (itemUri.equalsIgnoreCase(newList.items.get(i).uri)) {
                      curIndex = i;
                      break;
                    }
                  }
                }
              }
            }
          }

          // An index of -1 or one outside newList leaves newList's own current index unchanged.
          if (newList.isValidIndex(curIndex)) {
            newList.setCurrentIndex(curIndex);
          }
        }

        // Restore the current state
        newList.playerState = audioService.getState();
      }

      // Reached when the service had no list or one with the same id as newList.
      audioService.setPlaylist(newList);
      audioService.playerType = AudioManager.STREAM_MUSIC;
    }
  }

  /**
   * The audio service connection.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder sb = (ServiceBinder) binder;
      // The cast requires a ServiceBinder; the service it references may be null, which the later
      // checks allow for.
      audioService = (AudioService) sb.serviceReference.get();

      serviceBound = true;
      updatePlaybackUi();

      if (audioService != null && isServicePlayingPlaylist()) {
        if (audioService.getState() == AudioService.State.Paused) {
          // Blink the time while paused
          startTimeBlinking();
        }
      }

      // Check the playlist status
      if (playlist != null && audioService != null) {
        // A non-empty service list with the same id replaces the activity's instance so both sides
        // share index and state; an empty or absent list is replaced by ours; a non-empty list
        // with another id is left untouched.
        Playlist listInService = audioService.getPlaylist();
        if (listInService != null && listInService.size() != 0) {
          if (playlist.hasSameId(listInService)) {
            // The service already plays this playlist, so use its instance
            playlist = listInService;

            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setResumeRequested(false);

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              ((PlaylistAdapter) adapter).setPlaylist(listInService);
            }
          }
        }
        else {
          // New playlist
          audioService.setPlaylist(playlist);

          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setResumeRequested(false);
        }

        // A pending auto-play starts the first track once the list is settled and is then
        // consumed.
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /** Flag indicating whether the cache service is bound. */
  private boolean cacheServiceBound;

  private AudioCacheService audioCacheService;
  /**
   * The cache service connection.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder sb = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) sb.serviceReference.get();

      cacheServiceBound = true;

      AudioCacheService service = audioCacheService;

      // The cache index file name is fixed. If the service has none loaded it loads this one; if
      // another file is loaded it records this one as pending and saves the loaded file first; if
      // this one is loaded the pending name is cleared.
      String filename = "Radio23735_cache.dat";

      if (filename.length() > 0) {
        if (service.loadedFileName == null || service.loadedFileName.length() == 0) {
          service.startLoad(filename);
        }
        else {
          if (!filename.equals(service.loadedFileName)) {
            service.pendingLoadFileName = filename;
            service.startSave(service.loadedFileName);
          }
          else {
            // The specified filename is already loaded
            service.pendingLoadFileName = "";
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheStore = null;
    }
  };

  /**
   * Toggles the time view to make it blink.
   */
  private DelayedHider hideDelayer = new DelayedHider(new Runnable() {

    // Each run flips visibility. timeVisible is the state applied in this run and is then
    // inverted for the next one.
    @Override
    public void run() {
      // While the time view has not been found, nothing toggles and timeVisible keeps its value.
      if (timeCurrentView != null) {
        if (timeVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }

        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * The progress updater.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Without a bound service the updater does not reschedule itself.
      if (audioService != null) {

        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 is shown as 0:00, and the ProgressBar clamps the -1 progress into its
          // range.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          // While the service is playing the updater posts itself again 1000 ms later through the
          // seek bar's queue, so the display refreshes about once a second; once playback stops
          // the chain ends.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }

          // Without a seek bar the chain continues through the time view's queue instead.
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Stops blinking the time and shows it.
   */
  private void stopTimeBlinking() {
    // Both hideDelayer and the time view must exist; otherwise nothing changes, not even the
    // running flag. Clearing running lets the next startTimeBlinking post again.
    if (hideDelayer != null && timeCurrentView != null) {
      DelayedHider delayer = hideDelayer;
      delayer.handler.removeCallbacks(delayer.runnable);
      delayer.running = false;
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts blinking the time.
   */
  private void startTimeBlinking() {
    if (hideDelayer != null) {
      DelayedHider delayer = hideDelayer;
      // The running flag keeps repeated Paused broadcasts from posting the blink runnable more
      // than once.
      if (!delayer.running) {
        delayer.handler.postDelayed(delayer.runnable, delayer.delay);
        delayer.running = true;
      }
    }
  }

  /**
   * Resets the seekbar and the time text.
   */
  private void resetProgress() {
    // seekBar is looked up only here and is cleared in onStop, so the code paths that run before a
    // Stopped state treat it as absent and use the time view.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Returns whether the cached file of the given URI exists.
   *
   * @param uri the URI
   * @return true if the cached file exists
   */
  private boolean isCachedFileAvailable(String uri) {
    // True only when the cache service is bound, the uri is non-empty and a file exists at the
    // service's path for it; CacheStateTask calls this from its background thread.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getPath(uri)).exists();
  }

  /**
   * Saves the playlist.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.action.SAVE", null, this, Radio23735_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME", "Radio23735_playlist.json");

    // The list travels through the manager's static slot; the intent carries only the action and
    // the file name Radio23735_playlist.json, the same name loadPlaylist and expandPlaylist use.
    Radio23735_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Loads the playlist.
   *
   * @param maxage the maxage
   */
  private void loadPlaylist(long maxage) {
    Intent intent = new Intent("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.action.LOAD", null, this, Radio23735_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME", "Radio23735_playlist.json");
    // maxage is in milliseconds: onCreate passes one day, or 0 while track info was shown or being
    // fetched, and onRestart passes one day. The outcome comes back to PlaylistManagerReceiver.
    intent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);

    startService(intent);
  }

  /**
   * Sets the track title.
   * @param text the text
   */
  private void setTrackTitle(String text) {
    // statusText is kept even when no view exists yet, because onSaveInstanceState saves it and
    // the receiver compares it with the no-track message.
    statusText = text;

    // The view is found lazily; onStop and playTrack set it to null so the next call looks it up
    // again.
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Sets the time text.
   *
   * @param time the time
   */
  private void setTimeText(String time) {
    // Looked up lazily like the title view; with no view the text is dropped.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * Updates the play pause buttons.
   *
   * @param visible Whether the pause button should be shown
   */
  private void updatePlayPauseButtons(boolean visible) {
    // The pause button is only shown while the service plays this playlist
    boolean showPause = (visible && isServicePlayingPlaylist());

    // Update the play button
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    // When both buttons exist exactly one is visible: pause if visible is true and the service
    // holds this playlist, play otherwise. GONE makes the hidden one take no space.
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Update the pause button
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the play mode of the playlist, using a toast to show the mode.
   *
   * @param mode The mode
   * @param message the message to show in the toast. If null, no toast is shown.
   */
  private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
    // Change the playlist
    if (playlist != null) {
      // The mode is written to both the activity's list and the service's list, which may be the
      // same instance after onServiceConnected adopted it.
      playlist.playlistMode = mode;
    }

    // Change the service
    Playlist listInService = (audioService != null) ? audioService.getPlaylist() : null;
    if (listInService != null) {
      listInService.playlistMode = mode;
    }

    // The mode is stored by name under PLAYLIST_MODE in the AudioActivity preferences file; commit
    // writes synchronously.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app248515.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    // The menu items pass null, so only the shuffle indicator shows a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Show toast.
   * @param message the message.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is created and reused, so rapid toggles replace its text instead of queueing
      // several toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Sets the repeat mode, using a toast to show the mode.
   *
   * @param mode The mode
   * @param message the message to show in the toast. If null, no toast is shown.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // Change the service
    if (audioService != null) {
      // The service is changed through setRepeatMode while the local list's field is set directly;
      // REPEAT_MODE is stored the same way as PLAYLIST_MODE.
      audioService.setRepeatMode(mode);
    }

    // Change the playlist
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app248515.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the colors.
   *
   * @param hint the color to use, or -1 to take it from the toolbar theme
   */
  private void applyColors(int hint) {
    // -1 means derive the text color from the toolbar theme's color; if the theme attribute
    // resolves to 0, textColor keeps its previous value, at first the field default.
    if (hint == -1) {
      int toolbarAttrId = ThemeHelper.resolveThemeAttribute(this, R.attr.toolbar_theme);

      if (toolbarAttrId != 0) {
        this.textColor = ThemeHelper.getTextColorFor(ThemeHelper.getToolbarColor(this, toolbarAttrId));
      }
    }
    else {
      this.textColor = hint;
    }

    // The accent starts equal to the text color and is recomputed from the toolbar color when the
    // theme attribute resolves.
    this.accentColor = this.textColor;

    int toolbarAttrId = ThemeHelper.resolveThemeAttribute(this, R.attr.toolbar_theme);

    if (toolbarAttrId != 0) {
      this.accentColor = ThemeHelper.getAccentColorFor(ThemeHelper.getToolbarColor(this, toolbarAttrId), this.textColor);
    }

    // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
    // replaces its color; the title and time text take the same color.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Start the playback service with the clicked track.
   *
   * @param position of the clicked item
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      // Play points the service at this playlist first, then starts it at the list's current
      // index, or 0 without a list.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioManager.STREAM_MUSIC;

          // The action and class come from the service object, so the intent matches whatever
          // service is bound.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev137436.app248515.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev137436.app248515.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // When the service holds another list, previous and next only move this list's current
        // index and redraw; nothing starts playing.
        if (isServicePlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          // Only move the current track of the playlist
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isServicePlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          // Only move the current track of the playlist
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        Playlist.PlaylistMode mode = getPlaylistMode();
        if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the mode
        // counts as OFF, so ONE_TRACK reaches the service only.
        Playlist.RepeatMode playerRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (playerRepeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Returns the current playlist play mode.
   * @return the playlist mode.
   */
  private Playlist.PlaylistMode getPlaylistMode() {
    Playlist.PlaylistMode mode = null;

    if (mode == null) {
      // Precedence is the activity's list, then the service, then SEQUENTIAL.
      if (playlist != null) {
        mode = playlist.playlistMode;
      }
      else if (audioService != null) {
        mode = audioService.getPlaylistMode();
      }
      else {
        mode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Save the current position and player state in the activity preferences.
   */
  private void savePosition() {
    // Only the first fully visible row is saved, not a pixel offset; refreshAdapter scrolls back
    // to it.
    if (layoutManager != null) {
      // Save the current position in the list for when the activity comes back
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION means no row is completely visible, so 0 is stored instead.
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      // getPreferences is private to this activity, separate from the AudioActivity file used for
      // play and repeat modes. playerState and currentTrack are written only when a playlist
      // exists.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", index);

          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          prefsEditor.commit();
        }
      }

    }
  }

  /**
   * Returns true if the service is loaded and the playing list has the same internal ID as our playlist.
   * @return the boolean
   */
  private boolean isServicePlayingPlaylist() {
    // Compares ids only, whatever the service's play state or list contents.
    return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
  }

  /**
   * Play the indicated track of the playlist.
   *
   * @param index the index
   */
  private void playTrack(int index) {
    if (playlist != null) {
      // The index is set on the activity's list before any other check, so even without a service
      // the selection moves.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    // The item is read from the adapter's list, which refreshAdapter and onServiceConnected keep
    // in step with playlist; a missing item or service stops here.
    AudioItem item = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = AudioManager.STREAM_MUSIC;
      audioService.setResumeRequested(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app248515.extra.TRACK_INDEX", index);
      startService(intent);

      // Let the title be read again from the service
      trackTitleView = null;

      // When not yet bound, the same play intent is used to bind, and the connection callback then
      // refreshes the UI.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Update the UI to show what is playing.
   * This is only done if the playlist we're showing in the activity is the same
   * playlist stored in the service.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isServicePlayingPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        // The title is taken from the service only while the view has not been looked up, which is
        // why playTrack and onStop set trackTitleView to null.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int ms = audioService.getPosition();
        if (ms != -1) {
          setTimeText(TimeFormatter.format(ms));
        }
        else {
          setTimeText("0:00");
        }

        // The first progress tick is scheduled one second ahead; progressUpdater keeps itself
        // going from there.
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        // Display 0:00 as we've not played anything
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case Dialogs.TRACK_INFO_DIALOG:
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        // Both listeners clear showingTrackInfo, so a dismissed dialog is not refilled or saved as
        // showing.
        dialog =
            new android.support.v7.app.c.a(this).a(R.string.track_info_dialog_title)
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                  }
                })
                .a(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                })
                .a();

        break;
      case Dialogs.PROGRESS_DIALOG:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;

        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the spinner cancels the task and removes the dialog, so the next
            // showDialog builds a new one; once showTrackInfo has cleared the task this does
            // nothing.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              gettingTrackInfoItem = null;
              removeDialog(Dialogs.PROGRESS_DIALOG);
            }
          }
        });

        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // onPrepareDialog runs on every showDialog, so these steps repeat each time a managed dialog
    // is shown.
    if (id == Dialogs.TRACK_INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv;
        View heading;
        View ln;

        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          // An empty or null title falls back to the track_has_no_title text.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          }
          else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }

        // Each optional section (artist, album, year, Shoutcast, description) follows one rule: a
        // non-empty field shows its heading, separator line and text, and an empty or null field
        // hides all three with GONE.
        heading = trackInfoView.findViewById(R.id.artist_heading);
        ln = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (ln != null) {
            ln.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (ln != null) {
            ln.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        ln = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (ln != null) {
            ln.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (ln != null) {
            ln.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        ln = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (ln != null) {
            ln.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (ln != null) {
            ln.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        ln = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (ln != null) {
            ln.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (ln != null) {
            ln.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        ln = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (ln != null) {
            ln.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);

            // The scroll restore is posted so it runs after the new text has been laid out; it
            // happens only when a description is shown.
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              sv.post(new Runnable() {
                @Override
                public void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (ln != null) {
            ln.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == Dialogs.PROGRESS_DIALOG) {
      // Preparing the progress dialog is what starts the fetch: the item set before showDialog
      // picks a remote, asset or local task, and each path ends in showTrackInfo.
      final AudioItem trackItem = gettingTrackInfoItem;
      if (trackItem != null) {
        if (trackItem.type.isStream()) {
          // A stream whose uri equals lastBadUrl, or that has no uri, skips the fetch and shows
          // the info without metadata.
          if (differsFromLastBadUrl(trackItem.uri)) {
            gettingTrackInfoItem = trackItem;
            RemoteTrackInfoListener remoteListener = new RemoteTrackInfoListener(trackItem);
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(remoteListener);
            trackInfoTask = task;
            // The stream's uri is passed for the remote metadata request; RemoteTrackInfoListener
            // passes the result on.
            task.execute(new String[] { trackItem.uri });
          }
          else {
            showTrackInfo(trackItem, MetadataInfo.empty());
          }
        }
        else {
          gettingTrackInfoItem = trackItem;
          TrackInfoListener listener = new TrackInfoListener(trackItem);

          if (trackItem.isAsset()) {
            // It's an asset
            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            trackInfoTask = task;

            try {
              String filename = trackItem.uri;
              String folder = playlist.folder;
              // Asset paths are relative to the playlist folder when it is set, e.g. folder
              // "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder uses the uri
              // alone.
              String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;

              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e) {
              // If the asset cannot be opened, the fetch state is cleared and the info is shown
              // from the item alone.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(trackItem));
              }
            }
          }
          else {
            // Other tracks are read locally from their uri.
            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { trackItem.uri });
          }
        }
      }
      else if (handler != null) {
        // With no item the spinner is removed at once.
        handler.post(new NoTrackRunnable());
      }
    }
  }

  /**
   * Shows the info built from the item alone when opening an asset failed.
   */
  class TrackInfoErrorRunnable implements Runnable {
    private AudioItem item;

    public TrackInfoErrorRunnable(AudioItem item) {
      this.item = item;
    }

    @Override
    public void run() {
      showTrackInfo(item, MetadataInfo.empty());
    }
  }

  /**
   * Removes the spinner when the progress dialog had no item to fetch for.
   */
  class NoTrackRunnable implements Runnable {

    @Override
    public void run() {
      removeDialog(Dialogs.PROGRESS_DIALOG);
    }
  }

  /**
   * Asks the playlist manager to expand the playlist from the resources.
   */
  private void expandPlaylist() {

    // The manager's slot is seeded with a playlist that describes the path, modes and owner, and
    // the intent names the four resource arrays that supply files, titles, descriptions and types.
    // PlaylistManagerReceiver handles the expanded and error broadcasts; the spinner starts now or
    // once the menu exists.
    Intent intent = new Intent("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio23735_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio23735/radio_playlist_248515_137436_23735";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.playlistMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    Radio23735_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILES_RES_ID", R.array.Radio23735_track_files);
    intent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio23735_track_titles);
    intent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio23735_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio23735_track_types);
    intent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME", "Radio23735_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshProgress();
  }

  /**
   * The first call creates the adapter with this activity as its click and context-menu listener;
   * later calls swap the playlist into it.
   */
  private void refreshAdapter() {
    if (recycler != null) {
      if (recycler.getAdapter() == null) {
        recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore the current scroll position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // The row saved by savePosition, or 0, is scrolled to on every refresh.
        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // Play the first track if auto play is pending and the service is stopped,
      // or paused on another playlist.
      if (pendingAutoPlay && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());

        // Auto-play fires if the service is stopped, or paused on another list; the flag is
        // consumed either way.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }

        pendingAutoPlay = false;
      }
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each menu item's group id names the action and its item id is the row position;
    // onContextItemSelected decodes both. Group 6 is track info, 1 to 3 the ringtone, notification
    // and alarm sounds, and 4 share.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, checked through isPhoneAvailable.
      if (canSetRingtone && isPhoneAvailable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (canSetNotification) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (canSetAlarm) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (canShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Only cacheable, non-stream items are downloaded. With the cache service bound it is called
   * directly; otherwise a DOWNLOAD intent starts it. Here the third argument and the AUTOPLAY
   * extra are both true, where downloadItem passes false for both.
   */
  private void cacheItem(int position) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(position);
      if (item != null && item.isCacheable() && !item.type.isStream()) {
        if (audioCacheService != null) {
          audioCacheService.download(item.uri, false, true);
        }
        else {
          // Queue the file for download
          Intent intent = new Intent("com.mivorio.dev137436.app248515.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev137436.app248515.extra.FROM_URI", item.uri);
          intent.putExtra("com.mivorio.dev137436.app248515.extra.AUTOPLAY", true);

          startService(intent);
        }

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
  }

  private void downloadItem(int position) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(position);
      if (item != null && item.isCacheable() && !item.type.isStream()) {
        if (audioCacheService != null) {
          audioCacheService.download(item.uri, false, false);
        }
        else {
          // Queue the file for download
          Intent intent = new Intent("com.mivorio.dev137436.app248515.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev137436.app248515.extra.FROM_URI", item.uri);
          intent.putExtra("com.mivorio.dev137436.app248515.extra.AUTOPLAY", false);

          startService(intent);
        }
      }
    }
  }

  /**
   * Needs a bound cache service with a cache; only an item whose status is DOWNLOADING gets a
   * CANCEL intent, sent to FileDownloader through the service's context.
   */
  private void cancelItem(int position) {
    if (playlist != null && audioCacheService != null) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        AudioCacheService service = audioCacheService;
        String uri = item.uri;
        if (service.cache != null && uri != null && uri.length() > 0) {
          CacheItem.Status status = service.cache.getStatus(uri);
          if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev137436.app248515.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev137436.app248515.extra.FROM_URI", uri);
            service.startService(intent);
          }
        }
      }
    }
  }

  /**
   * Deletion goes straight to the bound cache service, or through a DELETE intent when it is not
   * bound.
   */
  private void deleteItem(int position) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        if (audioCacheService != null) {
          audioCacheService.delete(item.uri);
        }
        else {
          // Let the cache service delete the file
          Intent intent = new Intent("com.mivorio.dev137436.app248515.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev137436.app248515.extra.FROM_URI", item.uri);

          startService(intent);

        }
      }
    }
  }

  /**
   * When the row is the current track of the list the service holds, the player is released before
   * the file is fetched again, with the first argument true as in the other path. The list is
   * redrawn whenever either path ran.
   */
  private void refreshItem(int position) {
    if (audioService != null && playlist != null) {
      boolean changed;

      if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = AudioManager.STREAM_MUSIC;
        audioService.setResumeRequested(false);
        audioService.releasePlayer();

        if (audioCacheService != null) {
          audioCacheService.download(playlist.getItemUri(position), true, false);
        }
        changed = true;
      }
      else if (audioCacheService != null) {
        audioCacheService.download(playlist.getItemUri(position), true, false);
        changed = true;
      }
      else {
        changed = false;
      }

      if (changed) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * For the current track of the service's list this sends the service's pause action; other rows
   * do nothing.
   */
  private void playQueuedItem(int position) {
    if (audioService != null && playlist != null) {
      if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = AudioManager.STREAM_MUSIC;
        audioService.setResumeRequested(false);

        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
  }

  /**
   * Same check as playQueuedItem, sending the stop action.
   */
  private void stopPlayingQueuedItem(int position) {
    if (audioService != null && playlist != null) {
      if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = AudioManager.STREAM_MUSIC;
        audioService.setResumeRequested(false);

        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
  }

  /**
   * From API 23 changing system sounds needs the write-settings grant; earlier versions allow it.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;

    // Item ids are row positions; -1 is left to the superclass.
    int position = item.getItemId();

    if (position == -1) {
      handled = super.onContextItemSelected(item);
    }
    else {
      switch (item.getGroupId()) {
        // For the three sound groups the group id also serves as request code, carried through the
        // write-settings step and the storage permission request so each result maps back to a
        // sound type.
        case 1:
          if (canSetRingtone) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, position);
            }
            else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        case 2:
          if (canSetNotification) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, position);
            }
            else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        case 3:
          if (canSetAlarm) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, position);
            }
            else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;

        case 4:
          if (canShare) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                // Empty share text falls back to the listening_to text with the app name for
                // themeId.
                String shareText = getListeningText(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppThemes.getAppName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        // Setting the item and showing the progress dialog starts the fetch in onPrepareDialog.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isStream();

              // Show the progress dialog, which starts the track info task
              gettingTrackInfoItem = audioItem;
              showDialog(Dialogs.PROGRESS_DIALOG);
            }
          }
          break;

        case 11:
          cacheItem(position);
          break;

        case 12:
          downloadItem(position);
          break;

        case 13:
          // Cancel the download
          cancelItem(position);
          break;

        // Groups 14 and 15 both start playback of the row.
        case 14:
          playTrack(position);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 15:
          playTrack(position);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 16:
          playQueuedItem(position);
          break;

        case 17:
          stopPlayingQueuedItem(position);
          break;

        case 18:
          refreshItem(position);
          break;

        case 19:
          deleteItem(position);
          break;

        // Unknown groups return the superclass result at once, skipping handled = true.
        default:
          return super.onContextItemSelected(item);
      }

      handled = true;
    }

    return handled;
  }

  /**
   * Builds share text: the title with any of artist, album and year in parentheses, e.g. "Song",
   * artist "A" and year "1999" give "Song (A, 1999)", then a shareable uri after a space. Without
   * a title the uri alone is used, or an empty string, and the result is always wrapped in the
   * listening_to text.
   */
  private String getListeningText(AudioItem audioItem) {
    String title;
    String artist;
    String album;
    String year;
    String mainText = "";
    int length;

    if (audioItem != null) {
      mainText = audioItem.title;

      if (mainText != null && mainText.length() > 0) {
        artist = audioItem.artist;
        album = audioItem.album;
        year = audioItem.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          title = mainText;

          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }
          title += ")";

          mainText = title;
        }

        length = mainText.length();
        if (audioItem.hasShareableUri()) {
          if (length > 0) {
            mainText += " ";
          }

          mainText += audioItem.uri;
        }
      }
      else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          mainText = uri;
        }
        else {
          mainText = "";
        }
      }
    }

    return getString(R.string.listening_to, new Object[] { mainText });
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio23735_activity_title);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // 50 is the request code requestWriteSettingsPermission uses for the settings screen. If the
    // grant was given, the pending sound request continues to the storage permission step;
    // otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          setSoundWithPermission(pendingRequestCode, pendingPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onDestroy() {
    // A running track info task is cancelled and the item and service references are dropped with
    // the activity.
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfoItem = null;

    audioService = null;
  }

  /**
   * The request and position are kept in fields because the answer returns through
   * onActivityResult after the system settings screen closes.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The positive button opens the system write-settings page for this package with request
        // code 50; any other button or a cancel clears the pending request.
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Open the write to settings activity
            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app248515"));

            startActivityForResult(writeSettingsIntent, 50);

            break;

          default:
            pendingRequestCode = -1;
            pendingPosition = -1;

            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Cancel the ringtone request
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    });
  }

  /**
   * Writing the sound also needs WRITE_EXTERNAL_STORAGE. If the system suggests a rationale a
   * confirm dialog asks first; otherwise permission is requested at once, with the sound group as
   * request code.
   */
  private void setSoundWithPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio23735.this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, pendingRequestCode);
                break;

              default:
                pendingRequestCode = -1;
                pendingPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel the ringtone request
            pendingRequestCode = -1;
            pendingPosition = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);
      }
    }
    else {
      // The permission is already granted
      switch (requestCode) {
        // With storage permission already granted the sound is set now and the pending values
        // cleared.
        case 1:
          setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 map to ringtone, notification and alarm; the sound is set only if the
    // first result is granted. The pending values are cleared for every code.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  private String getSoundTypeName(int ringtoneType) {
    String soundTypeName;

    // Only the three RingtoneManager types have names; any other type throws.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        soundTypeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return soundTypeName;
  }

  private boolean isPhoneAvailable() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone being present; PHONE_TYPE_NONE means no phone.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void setSound(int position, int ringtoneType) {
    // Setting a sound needs mounted external storage, a playlist, a valid row, a non-stream track
    // and, for ringtones, a phone; each failure shows its own toast.
    String storageState = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(storageState)) {

      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // SetRingtoneService gets the item, the playlist folder and the sound type;
            // SetRingtoneReceiver listens for its result broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev137436.app248515.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev137436.app248515.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev137436.app248515.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      // No external storage
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Sets the controls background and the colors.
   * @param color the toolbar color, or -1
   * @param textColor the text color
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 leaves the controls background unchanged; textColor is handed to applyColors as its hint,
    // so a -1 text color means derive it from the theme.
    if (color != -1) {
      this.toolbarColor = color;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyColors(textColor);
  }

  /**
   * Helper method to show a confirm/cancel dialog with a custom message.
   *
   * @param message The message in the dialog
   * @param listener The listener of the buttons
   * @param cancelListener The listener called when the dialog is cancelled
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Callers tell the buttons apart by the which argument: they act on BUTTON_POSITIVE and treat
    // any other value as a refusal.
    android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this).b(message)
        .a(listener);
    // The cancel button uses the same listener
    builder.a.k = builder.a.a.getText(android.R.string.cancel);
    builder.a.l = listener;
    builder.a(cancelListener)
        .a()
        .show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio23735_activity_title);

    // The playback controls are inflated from radio_controls into the music_controls stub; if
    // inflation returns null the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated layout keeps its own root id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        // If an error occurs inflating the ViewStub, hide the ViewStub
        stub.setVisibility(View.GONE);
      }
    }

    // Get the views
    if (playButton == null) {
      // Play, pause and stop are wired to onClick here; onClick also handles prev, next and the
      // shuffle and repeat indicators.
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // recycler must exist in audio_main: the receivers, playTrack and onClick call
    // recycler.getAdapter() without a null check.
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppThemes.getThemeId(this);
    }

    boolean gettingOrShowingTrackInfo;

    // Read the saved instance state
    if (savedInstanceState != null) {
      // The keys read here match those written in onSaveInstanceState. A saved pending item or a
      // shown dialog marks track info as in use, which forces a maxage of 0 for the playlist load
      // below.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");

      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gettingOrShowingTrackInfo = (gettingTrackInfoItem != null) ? true : showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      gettingOrShowingTrackInfo = false;
    }

    pendingAutoPlay = false;

    // If the manager is idle, an expandable playlist is loaded from its saved file and any other
    // is built here synchronously from resources; if the manager is busy, only the flags and the
    // spinner are set and the list arrives later through the receiver.
    if (!Radio23735_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);

      if (playlistExpandable) {
        needRefreshAction = true;
        // maxage is passed to the manager in milliseconds: one day, or 0 while track info was
        // shown or being fetched.
        long maxage = android.text.format.DateUtils.DAY_IN_MILLIS;

        if (showingTrackInfo || gettingOrShowingTrackInfo) {
          maxage = 0L;
        }

        loadPlaylist(maxage);
      }
      else {
        // Build the playlist from the resources
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio23735/radio_playlist_248515_137436_23735";
        builder.status = Playlist.PlaylistExpander.Status.RUNNING;

        Resources resources = getResources();
        String[] fileNames = resources.getStringArray(R.array.Radio23735_track_files);
        String[] trackTitles = resources.getStringArray(R.array.Radio23735_track_titles);
        String[] trackDescriptions = resources.getStringArray(R.array.Radio23735_track_descriptions);
        String[] trackTypes = resources.getStringArray(R.array.Radio23735_track_types);

        builder.items = null;
        builder.status = Playlist.PlaylistExpander.Status.RUNNING;
        buildItems:
        {
          if (fileNames != null
              && trackTitles != null
              && trackDescriptions != null
              && trackTypes != null
              && fileNames.length == trackTitles.length
              && fileNames.length == trackDescriptions.length
              && fileNames.length == trackTypes.length) {
            builder.items = new ArrayList<AudioItem>(fileNames.length);

            for (int i = 0, leni = fileNames.length; i < leni; i++) {
              if (builder.status == Playlist.PlaylistExpander.Status.CANCELLED) {
                break buildItems;
              }

              String fileName = fileNames[i];
              // Each type string must name an AudioItem.Type constant, or valueOf throws.
              AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);

              AudioItem.Builder itemBuilder = new AudioItem.Builder();
              itemBuilder.uri = fileName;
              itemBuilder.title = trackTitles[i];
              itemBuilder.description = trackDescriptions[i];
              itemBuilder.type = type;

              AudioItem audioItem = itemBuilder.build();

              builder.items.add(audioItem);
            }
          }

          builder.timestamp = System.currentTimeMillis();
          builder.status = Playlist.PlaylistExpander.Status.DONE;
        }

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();

        // refreshAdapter creates the adapter now, since this path has no broadcast to wait for.
        refreshAdapter();
      }
    }
    else {
      // The playlist is being loaded or expanded

      if (savedInstanceState == null) {
        // A fresh start reads expandability; a recreation keeps the values restored from the
        // bundle.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      }

      // Only an expansion shows the spinner; a load does not.
      if (Radio23735_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdEvents.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // A theme-based first pass; onToolbarSwatchReady applies the colors again when it runs.
    applyColors(-1);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isEnabledFor(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // playerMode is reread on each start.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // serviceBinding prevents a second bind while a connection is pending, and onStop clears both
    // flags after unbinding. Binding with BIND_AUTO_CREATE creates the service without calling its
    // onStartCommand.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent("com.mivorio.dev137436.app248515.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app248515.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start and unregistered and nulled in onStop, so the
    // null checks keep start and stop paired.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app248515.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app248515.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app248515.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app248515.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app248515.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app248515.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app248515.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Maybe we are already bound; update the controls.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved on stop only when it is expandable and the manager is not already
    // saving or expanding.
    if (playlistExpandable && !Radio23735_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }

    // Unbind from the audio service but don't stop
    if (serviceBound) {
      // Unbinding does not stop a service that the play intents have started.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the view references makes the next title update and resetProgress look them up
    // again.
    trackTitleView = null;
    seekBar = null;

    // Stopping the spinner also drops a deferred start.
    stopRefreshProgress();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // After a restart an expandable list is refreshed from the manager's recorded status: EXPANDED
    // re-expands, SAVED reloads with a one-day maxage, and any other status does nothing.
    if (playlistExpandable) {
      AdEvents.refreshAds();

      PlaylistStatus status = Radio23735_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys here must match those read in onCreate, including LastBad7Html; the item is stored
    // only while a fetch is pending.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        // The live scroll offset of the info dialog is captured so onPrepareDialog can restore it
        // after recreation.
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The list position is saved on every pause so refreshAdapter can restore it.
    savePosition();

    retainingInstance = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;
    int id = item.getItemId();

    if (id == R.id.share) {
      String textToShare = "";
      String trackTitle;
      AudioItem audioItem;

      // Share prefers the service's now-playing text, skipping the no-track message, plus the
      // playing item's shareable uri; this uses the service's track even when it holds another
      // list. Otherwise the activity list's current item goes through getListeningText, and the
      // app name is the last fallback.
      if (audioService != null && audioService.hasCurrentTrack()) {
        trackTitle = audioService.getNowPlayingText();

        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          textToShare = getString(R.string.listening_to, new Object[] { trackTitle });
        }

        audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasShareableUri()) {
          if (textToShare.length() > 0) {
            textToShare += " ";
          }

          textToShare += audioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        textToShare = getListeningText(playlist.getCurrentItem());
      }

      if (textToShare.length() == 0) {
        textToShare = getString(R.string.listening_to, new Object[] { AppThemes.getAppName(this, themeId) });
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, textToShare);
      startActivity(intent);

      processed = true;
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }

      processed = true;
    }
    else if (id == R.id.refresh) {
      // The position is saved before expanding so the refreshed list scrolls back to the same row.
      savePosition();

      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();

      processed = true;
    }
    else if (id == R.id.shuffle_mode_on) {
      // The shuffle items leave processed false, so the superclass also receives them.
      setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
    }
    else if (id == R.id.shuffle_mode_off) {
      setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
    }
    else if (id == R.id.repeat_mode_off) {
      // The repeat items count as handled only when a playlist exists.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        processed = true;
      }
    }
    else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        processed = true;
      }
    }
    else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        processed = true;
      }
    }
    else if (id == R.id.goto_current_track) {
      // This item shows the no-current-track toast in every case.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

      processed = true;
    }

    return processed || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share action is pinned to the toolbar with its icon when showShareAction is set, and
    // removed from the menu otherwise.
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh action is only kept for an expandable playlist
    if (needRefreshAction) {
      // Keeping refreshItem lets the spinner methods reach the menu item, and a start deferred
      // before the menu existed is replayed now.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The refresh item.
   */
  private MenuItem refreshItem;

  /**
   * Whether the refresh progress should start once the refresh item exists.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * Start refresh progress.
   */
  private void startRefreshProgress() {
    // With the menu item present the progress starts at once and the deferral is cleared;
    // otherwise startProgressWhenReady records it, is saved in instance state and is replayed by
    // onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.g.b(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      // Deferred until the refresh item has been created
      startProgressWhenReady = true;
    }
  }

  /**
   * Stop refresh progress.
   */
  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.g.a(refreshItem);
    }

    // Clearing the flag drops any deferred start as well.
    startProgressWhenReady = false;
  }

  /**
   * Brings the cache state of the playlist items in line with the files and the player.
   */
  final class CacheStateTask extends AsyncTask {
    /**
     * activity must be set before execute; doInBackground reads and changes the activity's
     * playlist and services on a background thread.
     */
    Radio23735 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        String storageState = Environment.getExternalStorageState();
        // Read-only storage still counts as available for finding cached files.
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
        boolean downloadAllowed = NetworkChecks.isNetworkAvailable(activity);

        if (activity.audioService != null) {
          // The current item is taken from the service only when it holds this list; otherwise
          // AudioItem.empty() is used, so no row is matched as playing through the service.
          boolean playingOurList = activity.playlist.hasSameId(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (playingOurList) {
            currentItem = activity.audioService.getCurrentItem();
          }
          else {
            currentItem = AudioItem.empty();
          }

          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent;
              if (currentItem != null && item.uri != null && currentItem.uri != null) {
                // An item is current when the normalized uris match ignoring case.
                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
              }
              else {
                isCurrent = false;
              }

              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // An item marked downloaded whose file is gone, or whose storage is unavailable,
                // is marked not cached.
                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                  activity.audioCacheService.setCached(uri, false);
                  changed = true;
                }

                CacheItem.Status status = cacheItem.status;
                // Queued items start downloading when the network is available and the item is
                // cacheable and not a stream; a PLAYING or STREAMING item that is not the current
                // track of this list is set to STOPPED.
                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.type.isStream()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                }
                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                    && (!playingOurList || !isCurrent)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }

              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, otherwise unchanged.
              if (playingOurList && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without the audio service only the missing-file check runs.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                  && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                activity.audioCacheService.setCached(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The adapter redraws only when some status changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
