/*
 * Shows a preference screen loaded from XML inside a fragment. Each setup method looks up one
 * preference, reads its current value from the private preferences file named by SHARED_PREFS, and
 * attaches a change listener that writes the new value back to that file and updates the summary.
 * Switch listeners work out the new state by negating the switch's current checked state, and list
 * listeners map the chosen value to its label for the summary. All setup methods share one
 * SharedPreferences handle obtained once in the fragment's onCreate.
 */
package com.mitara.audiobook.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;

import com.mitara.audiobook.AudiobookApplication;
import com.mitara.audiobook.R;

public class SettingsActivity extends PreferenceActivity {

	private static final String TAG = SettingsActivity.class.getSimpleName();
	/**
	 * Name of the private preferences file that every setup method reads and every listener
	 * writes.
	 */
	private static final String SHARED_PREFS = "SHARED_PREFS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the activity's whole content area with the fragment, so the screen shows only
		// the preference list.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new MyPreferenceFragment())
				.commit();
	}

	public static class MyPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			// This handle is captured by every listener below, so all writes go to the same file.
			SharedPreferences sharedPrefs = AudiobookApplication.get().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

			rewindAfterPause(sharedPrefs);

			toggleMaxDurationText(sharedPrefs);

			setFastForwardAmount(sharedPrefs);

			setRewindAmount(sharedPrefs);

			automaticBookmarkWhenSleepStarted(sharedPrefs);

			// The lock-screen artwork switch gets a listener only when SDK_INT is above KITKAT; on
			// older releases that preference is left as the XML defines it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				lockscreenArtWork(sharedPrefs);
			}
		}

		private void rewindAfterPause(final SharedPreferences sharedPrefs) {
			final Preference rewindAfterPause = findPreference(getString(R.string.prefs_rewind_after_pause));
			// A missing value counts as true.
			boolean switched = sharedPrefs.getBoolean(getString(R.string.prefs_rewind_after_pause), true);
			rewindAfterPause.setDefaultValue(!switched);

			// The summary is the same fixed text whatever the switch state.
			rewindAfterPause.setSummary("Auto rewind 3 seconds after manual pause");

			rewindAfterPause.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// onPreferenceChange runs before the switch takes its new value, so isChecked
					// still gives the old one; negating it gives the new state, e.g. checked true
					// stores false.
					boolean switched = ((SwitchPreference) preference).isChecked();
					boolean state = !switched;

					Log.d(TAG, "prefs_rewind_after_pause: " + state);

					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean(getString(R.string.prefs_rewind_after_pause), state);
					// apply updates the in-memory values at once and writes to disk in the
					// background.
					editor.apply();

					rewindAfterPause.setSummary("Auto rewind 3 seconds after manual pause");
					return true;
				}
			});
		}

		private void automaticBookmarkWhenSleepStarted(final SharedPreferences sharedPrefs) {
			final Preference saveBookmarkSleepTimer = findPreference(getString(R.string.prefs_save_bookmark_sleep_timer));
			// A missing value counts as false.
			boolean switched = sharedPrefs.getBoolean(getString(R.string.prefs_save_bookmark_sleep_timer), false);
			final boolean state = !switched;

			saveBookmarkSleepTimer.setDefaultValue(state);

			saveBookmarkSleepTimer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean switched = ((SwitchPreference) preference).isChecked();
					boolean state = !switched;

					Log.d(TAG, "Save bookmark on sleep started: " + state);

					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean(getString(R.string.prefs_save_bookmark_sleep_timer), state);
					editor.apply();

					// The summary is set only from this listener, so until the first toggle the
					// preference shows whatever summary the XML gives it.
					saveBookmarkSleepTimer.setSummary(!state ? "Disabled" : "Enabled");
					return true;
				}
			});
		}

		private void toggleMaxDurationText(final SharedPreferences sharedPrefs) {
			final Preference durationText = findPreference(getString(R.string.prefs_static_duration_text));
			// A missing value counts as false.
			boolean switched = sharedPrefs.getBoolean(getString(R.string.prefs_static_duration_text), false);
			final boolean state = !switched;

			durationText.setDefaultValue(state);

			durationText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean switched = ((SwitchPreference) preference).isChecked();
					boolean state = !switched;

					Log.d(TAG, "staticDurationText: " + state);

					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean(getString(R.string.prefs_static_duration_text), state);
					editor.apply();

					// false shows "Time Left" and true shows "Total Duration".
					durationText.setSummary(!state ? "Time Left" : "Total Duration");
					return true;
				}
			});
		}

		private void setFastForwardAmount(final SharedPreferences sharedPrefs) {
			final ListPreference listPreference = (ListPreference) findPreference(getString(R.string.prefs_fast_forward_amount));
			// Falls back to "10000" when nothing is stored; the stored or default string must be
			// one of the list's entry values, because findIndexOfValue returns -1 otherwise and
			// entries[-1] throws.
			String fastForwardAmount = sharedPrefs.getString(getString(R.string.prefs_fast_forward_amount), "10000");
			listPreference.setDefaultValue(fastForwardAmount);

			int index = listPreference.findIndexOfValue(fastForwardAmount);
			CharSequence[] entries = listPreference.getEntries();

			// Entries are the labels shown to the user, so the summary shows the label at the
			// index matching the stored value.
			listPreference.setSummary(entries[index]);

			listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String textValue = newValue.toString();
					ListPreference listPreference = (ListPreference) preference;
					// newValue is the chosen entry value, so its index gives both the matching
					// label and the value itself.
					int index = listPreference.findIndexOfValue(textValue);
					CharSequence[] entries = listPreference.getEntries();
					CharSequence[] entryValues = listPreference.getEntryValues();

					Log.d(TAG, "Index: " + index + " string: " + entries[index] + " amount: " + entryValues[index]);
					listPreference.setSummary(entries[index]);

					SharedPreferences.Editor editor = sharedPrefs.edit();
					// The amount is stored as the entry-value string, not as a number.
					editor.putString(getString(R.string.prefs_fast_forward_amount), (String) entryValues[index]);
					editor.apply();
					return true;
				}
			});
		}

		private void setRewindAmount(final SharedPreferences sharedPrefs) {
			final ListPreference listPreference = (ListPreference) findPreference(getString(R.string.prefs_rewind_amount));
			// Same "10000" fallback and same rule: it must match one of this list's entry values,
			// or entries[-1] throws.
			String rewindAmount = sharedPrefs.getString(getString(R.string.prefs_rewind_amount), "10000");
			listPreference.setDefaultValue(rewindAmount);

			int index = listPreference.findIndexOfValue(rewindAmount);
			CharSequence[] entries = listPreference.getEntries();

			listPreference.setSummary(entries[index]);

			listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String textValue = newValue.toString();
					ListPreference listPreference = (ListPreference) preference;
					int index = listPreference.findIndexOfValue(textValue);
					CharSequence[] entries = listPreference.getEntries();
					CharSequence[] entryValues = listPreference.getEntryValues();

					Log.d(TAG, "Index: " + index + " string: " + entries[index] + " amount: " + entryValues[index]);
					listPreference.setSummary(entries[index]);

					SharedPreferences.Editor editor = sharedPrefs.edit();
					// Stored under the rewind key as the entry-value string.
					editor.putString(getString(R.string.prefs_rewind_amount), (String) entryValues[index]);
					editor.apply();

					return true;
				}
			});
		}

		private void lockscreenArtWork(final SharedPreferences sharedPrefs) {
			final Preference displayArtWork = findPreference(getString(R.string.prefs_display_art_work));

			// A missing value counts as true.
			boolean switched = sharedPrefs.getBoolean(getString(R.string.prefs_display_art_work), true);
			displayArtWork.setDefaultValue(!switched);

			displayArtWork.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The checked state is still the old one here, so the new state is its
					// negation.
					boolean switched = ((SwitchPreference) preference).isChecked();
					boolean state = !switched;

					Log.d(TAG, "prefs_display_art_work: " + state);

					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean(getString(R.string.prefs_display_art_work), state);
					editor.apply();

					// false shows "Disabled" and true shows "Enabled".
					displayArtWork.setSummary(!state ? "Disabled" : "Enabled");

					return true;
				}
			});
		}
	}

}
