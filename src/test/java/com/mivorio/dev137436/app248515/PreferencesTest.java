/*
 * Drives the podcast preferences screen under Robolectric. The first test reaches it from the
 * radio screen's menu and checks its toolbar title, white text and up button. The second changes
 * the default play mode through the list's single-choice dialog. The helpers take the preference
 * ListView as the first child of the content container. They read its first row's title and
 * summary only after the main looper has run its pending work.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

  private static ListView list(PodcastPreferences prefs) {
    return (ListView) ((ViewGroup) prefs.findViewById(R.id.podcast_pref_content)).getChildAt(0);
  }

  private static String summary(PodcastPreferences prefs) {
    // Runs queued main-thread work so the row shows the latest stored mode before its text is
    // read.
    ShadowLooper.idleMainLooper();
    View row = list(prefs).getChildAt(0);
    assertEquals("Default play mode", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
  }

  @Test
  public void opensFromRadioMenuWithTitleAndUpArrowAndUpClosesIt() {
    TestHost.install(AudioService.class);
    Radio23735 radio = Robolectric.setupActivity(Radio23735.class);
    shadowOf(radio).clickMenuItem(R.id.preferences);
    // The menu click only records the intent it starts; the test then builds the preferences
    // activity from that intent, which checks what was really launched.
    Intent intent = shadowOf(radio).getNextStartedActivity();
    PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
    Toolbar toolbar = prefs.findViewById(R.id.toolbar);
    assertEquals("Preferences", toolbar.getTitle().toString());
    assertNotNull(toolbar.getNavigationIcon());
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof TextView) {
        // Masking with 0xffffff drops the alpha byte, so only the RGB part must be white.
        assertEquals("a white title on the dark bar", 0xffffff, ((TextView) toolbar.getChildAt(i)).getCurrentTextColor() & 0xffffff);
      }
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        // Clicking the toolbar's image button, its up arrow, must finish the activity.
        toolbar.getChildAt(i).performClick();
      }
    }
    assertTrue(prefs.isFinishing());
  }

  @Test
  public void choosingPlayModeStoresItAndUpdatesSummary() {
    PodcastPreferences prefs = Robolectric.setupActivity(PodcastPreferences.class);
    assertEquals(StreamMode.STREAM, PodcastPreferences.getDefaultPlayMode(prefs));
    assertEquals("Stream", summary(prefs));

    ListView list = list(prefs);
    // Clicking row 0 opens the dialog with position 0 checked, matching the stored Stream mode;
    // choosing item 1 must store DOWNLOAD and change the summary.
    list.performItemClick(list.getChildAt(0), 0, 0);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals(0, dialog.getListView().getCheckedItemPosition());
    shadowOf(dialog).clickOnItem(1);

    assertEquals(StreamMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
    assertEquals("Download first", summary(prefs));
  }
}
