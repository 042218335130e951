/*
 * Handles each intent on the IntentService worker thread. onHandleIntent reads the AudioItem,
 * folder and type extras, calls setSound, and always broadcasts exactly one result action.
 * setSound picks the public folder and MediaStore flag column for the type and opens the source
 * from assets or a local file. It then copies the sound into shared storage, registers it and
 * makes it the default for that type. From API 29, MediaStore creates the file and supplies its
 * output stream. Earlier versions write the file directly and insert a row holding its path.
 */
package com.mivorio.dev137436.app248515;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist item as the ringtone, the notification sound or the alarm sound: copies it to
 * the shared folder of that kind of sound, registers it in MediaStore, makes it the default and
 * broadcasts {@link #RINGTONE_SET}, or {@link #ERROR} when any step fails.
 */
public class SetRingtoneService extends IntentService {
  /** Broadcast when the sound is set. */
  public static final String RINGTONE_SET = "com.mivorio.dev137436.app248515.SetRingtoneService.RINGTONE_SET";
  /** Broadcast when the sound could not be set. */
  public static final String ERROR = "com.mivorio.dev137436.app248515.SetRingtoneService.ERROR";
  /** Extra: the AudioItem. */
  public static final String AUDIO_ITEM = "com.mivorio.dev137436.app248515.SetRingtoneService.AUDIO_ITEM";
  /** Extra: the playlist folder of asset items. */
  public static final String AUDIO_FOLDER = "com.mivorio.dev137436.app248515.SetRingtoneService.AUDIO_FOLDER";
  /** Extra: the RingtoneManager type of the sound. */
  public static final String RINGTONE_TYPE = "com.mivorio.dev137436.app248515.SetRingtoneService.RINGTONE_TYPE";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Starts as ERROR so that a missing item or any failure broadcasts ERROR. Only a completed
    // setSound switches it.
    String result = ERROR;
    try {
      AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
      if (item != null) {
        // A missing type extra means the ringtone.
        setSound(item, intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        result = RINGTONE_SET;
      }
    }
    catch (IOException | RuntimeException e) {
      Log.e("SetRingtoneService", "Unable to set the sound", e);
    }
    sendBroadcast(new Intent(result));
  }

  private void setSound(AudioItem item, String folder, int type) throws IOException {
    String directory;
    String flag;
    // Any other type value, TYPE_ALL included, is treated as a ringtone.
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        break;
      default:
        directory = Environment.DIRECTORY_RINGTONES;
        flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        break;
    }

    InputStream in;
    String name;
    if (item.isAsset()) {
      in = getAssets().open((folder != null && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri);
      // The copy keeps the source's base name, so items with the same file name map to the same
      // target.
      name = new File(item.uri).getName();
    }
    else {
      File source = new File(LocalTrackInfoTask.toPath(item.uri));
      in = new FileInputStream(source);
      name = source.getName();
    }

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // The flag column marks the row as a ringtone, notification or alarm sound for the system's
    // pickers.
    values.put(flag, true);
    ContentResolver resolver = getContentResolver();
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri uri;
    if (Build.VERSION.SDK_INT >= 29) {
      // Scoped storage: MediaStore makes the file in the shared folder and hands out its stream.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      uri = resolver.insert(table, values);
      // No row was made, so the source is closed here and the null uri is reported below.
      if (uri == null) {
        in.close();
      }
      else {
        // copy closes both streams.
        copy(in, resolver.openOutputStream(uri));
      }
    }
    else {
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // The mkdirs result is ignored. A folder that can't be made shows up as FileOutputStream
      // failing.
      dir.mkdirs();
      File file = new File(dir, name);
      copy(in, new FileOutputStream(file));
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      // A row left by an earlier copy of the same file is replaced.
      resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
      uri = resolver.insert(table, values);
    }
    // Reached from both branches, so the default changes only for a registered row.
    if (uri == null) {
      throw new IOException("MediaStore did not register " + name);
    }
    // Needs the WRITE_SETTINGS permission. Without it this throws a SecurityException, which
    // onHandleIntent catches.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
    }
    finally {
      // The nested finally closes out even when closing in throws.
      try {
        in.close();
      }
      finally {
        out.close();
      }
    }
  }
}
