/*
 * Starts SetRingtoneService with the extras the radio screen uses and checks the results through
 * platform APIs. For an asset, the track must be copied into the media store and become the
 * default sound of each type. For a missing file, the service must broadcast an error instead.
 * setSound builds the intent from an AudioItem, the asset folder and a RingtoneManager type,
 * starts the service and lets TestHost run it before anything is inspected.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started with the intent Radio23735.setSound builds. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * The asset folder the item is read from; the test reads the same path to get the expected
   * bytes.
   */
  private static final String FOLDER = "Radio23735/radio_playlist_248515_137436_23735";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestHost.install();
  }

  private void setSound(AudioItem.Type type, String uri, int ringtoneType) {
    AudioItem.Builder b = new AudioItem.Builder();
    b.type = type;
    b.uri = uri;
    b.title = "Station ID";
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev137436.app248515.SetRingtoneService.AUDIO_ITEM", b.build());
    intent.putExtra("com.mivorio.dev137436.app248515.SetRingtoneService.AUDIO_FOLDER", FOLDER);
    intent.putExtra("com.mivorio.dev137436.app248515.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    app.startService(intent);
    // startService only queues the start; the service does its work when TestHost runs services
    // here.
    TestHost.runServices();
  }

  @Test
  public void setsRingtoneNotificationAndAlarm() throws Exception {
    byte[] track;
    try (InputStream in = app.getAssets().open(FOLDER + "/station_id.ogg")) {
      track = in.readAllBytes();
    }
    // Three parallel arrays per sound type: the RingtoneManager type, the standard directory the
    // stored RELATIVE_PATH must start with, and the media store flag column that must be 1.
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_ALARM};
    ContentResolver resolver = app.getContentResolver();
    for (int i = 0; i < types.length; i++) {
      setSound(AudioItem.Type.ASSET, "station_id.ogg", types[i]);
      // The type's default uri must resolve to a media store entry whose bytes equal the asset.
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
      try (InputStream in = resolver.openInputStream(sound)) {
        assertArrayEquals(track, in.readAllBytes());
      }
      try (Cursor row = resolver.query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, flags[i]}, null, null, null)) {
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(0).startsWith(dirs[i]));
        assertEquals(1, row.getInt(1));
      }
    }
    // One RINGTONE_SET broadcast is expected for each of the three types.
    assertEquals(3, TestHost.broadcasts(SetRingtoneService.RINGTONE_SET).size());
  }

  @Test
  public void missingItemAnswersError() {
    File missing = new File(app.getFilesDir(), "missing.ogg");
    // A FILE item pointing at a path that does not exist must give exactly one ERROR broadcast and
    // no RINGTONE_SET.
    setSound(AudioItem.Type.FILE, missing.getAbsolutePath(), RingtoneManager.TYPE_RINGTONE);
    assertEquals(1, TestHost.broadcasts(SetRingtoneService.ERROR).size());
    assertEquals(0, TestHost.broadcasts(SetRingtoneService.RINGTONE_SET).size());
  }
}
