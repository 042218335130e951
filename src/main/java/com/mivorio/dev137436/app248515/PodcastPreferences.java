/*
 * Settings screen that puts PodcastPreferencesFragment under a toolbar and offers a static lookup
 * of the saved default play mode. onCreate sets the layout, swaps the fragment in, then sets up
 * the action bar.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Returns STREAM when there are no shared preferences or no saved value; valueOf throws
	 * IllegalArgumentException if the stored name matches no StreamMode constant.
	 */
	public static StreamMode getDefaultPlayMode(Context context) {
		StreamMode mode = StreamMode.STREAM;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPref != null) {
			String modeName = sharedPref.getString("DEFAULT_PLAY_MODE", StreamMode.STREAM.name());
			mode = StreamMode.valueOf(modeName);
		}

		return mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace drops any fragment already in the container, so a fresh fragment is put in on
		// each onCreate.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
			new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar is optional in the layout; without it, any action bar comes from the theme.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a();
			actionBar.c(false);
			actionBar.b();

			actionBar.a(true);
			actionBar.b(true);

			actionBar.a(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen, and the item is still passed to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each stop is reported to AdEvents with this activity.
		AdEvents.onActivityStopped(this);
	}
}
