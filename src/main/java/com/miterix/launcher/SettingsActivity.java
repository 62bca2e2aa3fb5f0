package com.miterix.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Mirrors each changed setting into its own private SharedPreferences file named after the key,
 * and writes those copies itself rather than relying on the preference screen alone.
 */
public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private ListPreference mWorkspaceCountPreference;
	private ListPreference mWorkspaceSetPreference;

	/**
	 * Set when any handled setting is written, and reset to false at the end of onCreate and
	 * onResume.
	 */
	private boolean settingChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		/*
		 * Set the workspace count
		 */
		mWorkspaceCountPreference = (ListPreference) getPreferenceScreen()
				.findPreference("num_workspaces");

		/*
		 * Set the summary for it (show the current value)
		 */
		int numWorkspaces = Integer.valueOf(mWorkspaceCountPreference
				.getValue());
		mWorkspaceCountPreference.setSummary("Set the workspace count ("
				+ numWorkspaces + ")");

		// Watch for changes for this value
		mWorkspaceCountPreference.setOnPreferenceChangeListener(this);

		/*
		 * Set the default workspace that is shown
		 */
		mWorkspaceSetPreference = (ListPreference) getPreferenceScreen()
				.findPreference("default_workspace");

		/*
		 * Find out the current setting. Store the setting as a zero based
		 * number, but show it as 1 based.
		 */
		int numScreen = Integer.valueOf(mWorkspaceSetPreference.getValue()) + 1;
		mWorkspaceSetPreference.setSummary("Set the default workspace ("
				+ numScreen + ")");

		// Watch for changes for this value
		mWorkspaceSetPreference.setOnPreferenceChangeListener(this);

		mWorkspaceSetPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						ensureNumScreenDependency(pref);
						return true;
					}
				});

		// Set the dependency to hook the 2 preference items
		// together so that we can react to changes in number of screens
		ensureNumScreenDependency(null);

		/*
		 * Setup events to catch text background option
		 */
		Preference textBackgroundPreference = findPreference("enable_text_background");
		textBackgroundPreference.setOnPreferenceChangeListener(this);

		/*
		 * Setup events to catch wallpaper scroll
		 */
		Preference wallpaperScrollPreference = findPreference("enable_wallpaper_scroll");
		wallpaperScrollPreference.setOnPreferenceChangeListener(this);

		/*
		 * Setup events to catch workspace indicator
		 */
		Preference workspaceIndicatorPreference = findPreference("enable_workspace_indicator");
		workspaceIndicatorPreference.setOnPreferenceChangeListener(this);

		/*
		 * Setup events to catch the home key action and the dock style
		 */
		findPreference("home_action").setOnPreferenceChangeListener(this);
		findPreference("dockbar_style").setOnPreferenceChangeListener(this);

		settingChanged = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume so the default workspace list matches the stored workspace count
		// before the user can open it.
		ensureNumScreenDependency(null);
		settingChanged = false;
	}

	/*
	 * Return result of Activity when it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The result is set only after super.onDestroy, which can be too late to reach the caller;
		// onBackPressed sets it before finish for that reason.
		setResult(RESULT_OK);
	}

	/*
	 * Secondary finish point of Activity. Always reports RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	/*
	 * Determine which setting was updated and make the required changed
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean bRetval = true;

		if (preference.getKey().equals("enable_text_background")) {
			SharedPreferences sharedPref = getSharedPreferences(
					"enable_text_background", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			// The stored boolean is the inverse of the checkbox value, so a checked box is saved
			// as false; readers of this file must expect the flipped meaning.
			prefEditor.putBoolean("enable_text_background", !Boolean.valueOf(
					newValue.toString()).booleanValue());
			prefEditor.commit();
			settingChanged = true;
		} else if (preference.getKey().equals("enable_wallpaper_scroll")) {
			SharedPreferences sharedPref = getSharedPreferences(
					"enable_wallpaper_scroll", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			prefEditor.putBoolean("enable_wallpaper_scroll", !Boolean.valueOf(
					newValue.toString()).booleanValue());
			prefEditor.commit();
			settingChanged = true;
		} else if (preference.getKey().equals("num_workspaces")) {
			SharedPreferences sharedPref = getSharedPreferences("num_workspaces",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			// Throws NumberFormatException if the list entry value is not an integer string.
			int numWorkspaces = Integer.valueOf(newValue.toString());
			prefEditor.putInt("num_workspaces", numWorkspaces);
			prefEditor.commit();

			mWorkspaceCountPreference
					.setSummary("Set the workspace count (" + numWorkspaces
							+ ")");

			// Recalculate the default screen options
			ensureNumScreenDependency(null);
			settingChanged = true;
		} else if (preference.getKey().equals("default_workspace")) {
			SharedPreferences sharedPref = getSharedPreferences(
					"default_workspace", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			// The stored value is zero based; the summary adds one, so value 2 shows as "(3)".
			int numScreen = Integer.valueOf(newValue.toString());
			prefEditor.putInt("default_workspace", numScreen);
			prefEditor.commit();
			mWorkspaceSetPreference.setSummary("Set the default workspace ("
					+ (numScreen + 1) + ")");
			settingChanged = true;
		} else if (preference.getKey().equals("enable_workspace_indicator")) {
			SharedPreferences sharedPref = getSharedPreferences(
					"enable_workspace_indicator", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			prefEditor.putBoolean("enable_workspace_indicator", !Boolean.valueOf(
					newValue.toString()).booleanValue());
			prefEditor.commit();
			settingChanged = true;
		} else if (preference.getKey().equals("home_action")) {
			SharedPreferences sharedPref = getSharedPreferences(
					"home_action", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			prefEditor.putString("home_action", newValue.toString());
			prefEditor.commit();
			settingChanged = true;
		} else if (preference.getKey().equals("dockbar_style")) {
			SharedPreferences sharedPref = getSharedPreferences(
					"dockbar_style", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			int style = Integer.valueOf(newValue.toString());
			prefEditor.putInt("dockbar_style", style);
			prefEditor.commit();
			settingChanged = true;
		} else {
			// Unhandled keys return false, which tells the framework to reject the change and keep
			// the old value.
			bRetval = false;
		}

		return bRetval;
	}

	/*
	 * Rebuild the default workspace choices from the current workspace count
	 * and keep the selected default within range.
	 */
	private void ensureNumScreenDependency(Preference preference) {
		// Is there a reference to the current setting?
		ListPreference defaultSetting = (ListPreference) preference;

		if (defaultSetting == null) {
			// If not, get reference to default screen
			defaultSetting = (ListPreference) this.getPreferenceScreen()
					.findPreference("default_workspace");
		}

		// Retrieve the count of possible workspaces
		SharedPreferences sharedPref = getSharedPreferences("num_workspaces",
				Context.MODE_PRIVATE);
		// Falls back to 5 workspaces when the count has never been saved.
		int newCount = sharedPref.getInt("num_workspaces", 5);

		// Fetch current value
		String previousSelection = defaultSetting.getValue();

		// Clear previous list items and re-add from scratch
		defaultSetting.setEntries(null);
		defaultSetting.setEntryValues(null);

		// One entry per workspace: a count of 3 gives values "0","1","2" shown as "Workspace
		// 1".."Workspace 3".
		CharSequence[] entries = new CharSequence[newCount];
		CharSequence[] entryValues = new CharSequence[newCount];

		for (int i = 0; i < newCount; i++) {
			entryValues[i] = String.valueOf(i);
			entries[i] = "Workspace " + String.valueOf(i + 1);
		}

		// Set the updated list items
		defaultSetting.setEntries(entries);
		defaultSetting.setEntryValues(entryValues);

		// If the current default is beyond the last screen,
		// set it to the halfway mark.
		int newValue = Integer.valueOf(previousSelection);
		// An out-of-range selection moves to the middle screen, (count - 1) / 2, so 5 screens
		// gives 2 and 4 screens gives 1.
		if (Integer.valueOf(previousSelection) >= newCount) {
			newValue = (newCount - 1) / 2;
		}

		// Set the updated value
		defaultSetting.setDefaultValue(newValue);
		defaultSetting.setValue(String.valueOf(newValue));
		defaultSetting.setSummary("Set the default workspace (" + (newValue + 1) + ")");

		// Save it to the preferences
		SharedPreferences defaultWorkspacePref = getSharedPreferences("default_workspace",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultWorkspacePref.edit();
		// Written even when unchanged, so this file always holds a value inside the current range.
		prefEditor.putInt("default_workspace", newValue);
		prefEditor.commit();
	}
}
