/*
 * Drives SoundboardService with intents whose actions end in PLAY, PAUSE, PLAY_IF_PAUSED,
 * PAUSE_IF_PLAYING, STOP, SKIP or REWIND. AudioServiceTest's helpers send the intents, advance
 * playback time and read the recorded state changes. Each test starts from a two-sound file
 * playlist, Bell then Horn. playBell starts Bell and plays it for one second, so later positions
 * and states have a known starting point.
 */
package com.mivorio.dev137436.app248515;

import static com.mivorio.dev137436.app248515.AudioServiceTest.playFor;
import static com.mivorio.dev137436.app248515.AudioServiceTest.states;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
  private static final String ACTION = "com.mivorio.dev137436.app248515.soundboard.action.";
  private SoundboardService service;

  @Before
  public void setUp() {
    TestHost.install(SoundboardService.class);
    service = TestHost.service(SoundboardService.class);
    service.setPlaylist(AudioServiceTest.playlist(AudioItem.Type.FILE, "Bell", "Horn"));
  }

  /**
   * Actions that act on the current sound pass -1 as the index.
   */
  private void send(String action, int index) {
    AudioServiceTest.send(service, ACTION + action, index);
  }

  /** Plays the first sound for a second. */
  private void playBell() {
    send("PLAY", 0);
    playFor(1000);
  }

  @Test
  public void playOfThePlayingSoundStartsItAgain() {
    playBell();
    send("PLAY", 0);
    assertEquals(0, service.getPosition());
    // After the first recorded state there must be a single Playing, with no stop or pause
    // between; the position is back at 0.
    assertEquals(List.of("Playing"), states().subList(1, states().size()));
    assertEquals("Bell (playing)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void pauseAndPlayIfPaused() {
    playBell();
    send("PAUSE", -1);
    assertEquals(AudioService.State.Paused, service.getState());
    send("PLAY_IF_PAUSED", -1);
    assertEquals(AudioService.State.Playing, service.getState());
    // Resuming keeps the 1000 ms position reached before the pause.
    assertEquals(1000, service.getPosition());
  }

  @Test
  public void playIfPausedLeavesAStoppedSound() {
    send("PLAY_IF_PAUSED", 0);
    // With nothing playing, the action records no state change at all.
    assertEquals(List.of(), states());
  }

  @Test
  public void pauseIfPlayingLeavesAPausedSoundPaused() {
    playBell();
    send("PAUSE_IF_PLAYING", -1);
    send("PAUSE_IF_PLAYING", -1);
    // The second PAUSE_IF_PLAYING changes nothing, so Paused appears only once.
    assertEquals(List.of("Playing", "Paused"), states().subList(1, states().size()));
  }

  @Test
  public void stop() {
    playBell();
    send("STOP", -1);
    assertEquals(AudioService.State.Stopped, service.getState());
  }

  @Test
  public void skipPlaysTheNextSound() {
    playBell();
    send("SKIP", -1);
    assertEquals("Horn", service.getCurrentItem().title);
    assertEquals(AudioService.State.Playing, service.getState());
  }

  @Test
  public void rewindGoesBackToTheStart() {
    playBell();
    send("REWIND", -1);
    assertEquals(0, service.getPosition());
    assertEquals(AudioService.State.Playing, service.getState());
  }

  @Test
  public void aSoundStopsAtItsEnd() {
    playBell();
    // After nine more seconds Bell has stopped and is still the current item, so the end of a
    // sound does not move on to Horn.
    playFor(9000);
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals("Bell", service.getCurrentItem().title);
  }
}
