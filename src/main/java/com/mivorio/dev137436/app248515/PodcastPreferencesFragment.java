/*
 * Preference fragment for the podcast settings. a() builds and binds the screen and keeps the
 * ListPreference stored under DEFAULT_PLAY_MODE. onResume refreshes that entry from its f() value
 * and registers for preference changes, and onPause unregisters. Change callbacks therefore only
 * arrive while the fragment is resumed.
 */
package com.mivorio.dev137436.app248515;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	// Inflates the preference screen, binds it and looks up the play mode preference.
	@Override
	public final void a() {
		// a_4 is null until super.onCreate has run, so a() must be called after it.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceScreen newScreen = this.a_4.a(d_3, this
				.a_4.c_3);
			PreferenceManager manager = this.a_4;
			boolean screenChanged = false;
			// The old screen gets l() only when a different screen replaces it; the same screen is
			// left alone and screenChanged stays false.
			if (newScreen != manager.c_3) {
				if (manager.c_3 != null) {
					manager.c_3.l();
				}

				manager.c_3 = newScreen;
				screenChanged = true;
			}

			if (screenChanged && newScreen != null) {
				b = true;
				// Message 1 is queued at most once, because a pending one on e blocks a duplicate.
				if (c_3 && !e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
			}

			playModePreference = (ListPreference) this.a_4.c_3.b("DEFAULT_PLAY_MODE");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPref != null) {
			// This pairs with registering in onResume, so a paused fragment gets no change
			// callbacks.
			sharedPref.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a(playModePreference.f().toString());
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPref != null) {
			sharedPref.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = a(key);
		// Keys with no preference on the screen give null and fail instanceof, so they are
		// ignored, as are non-list preferences.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
