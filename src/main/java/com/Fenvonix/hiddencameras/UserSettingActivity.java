/*
 * Shows a settings screen built from an XML preference resource and keeps the chosen values in a
 * private shared-preferences store named "DATA", which is also where the screen reads them back
 * from when it opens. onCreate looks up each preference by key, fills in summaries and initial
 * values from that store, and then registers this activity as the click and change listener.
 * Clicks open a store page or a directory chooser whose result is saved under "saveurl". Changes
 * write the quality, full-screen and tutorial values. An image picked from the media store is
 * copied into the app's files directory and its path is recorded.
 */
package com.Fenvonix.hiddencameras;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserSettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {


	ListPreference prefquality;
	Preference prefchangeBackground;
	Preference prefsaveurl;
	Preference prefpreview;
	CheckBoxPreference preffullscreen, prefhidetutorial, prefhidetakephotomsgbox;
	/**
	 * Starting folder for the directory chooser; after a pick it holds the last chosen folder, so
	 * the next dialog opens there.
	 */
	private String m_chosenDir = "";
	private SharedPreferences shf;
	/**
	 * Request code that onActivityResult matches before treating a result as a picked image.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	ContextWrapper contextWrapper;
	private static int Show_FULL_SCREEN = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		contextWrapper = new ContextWrapper(this);
		prefchangeBackground = findPreference("prefchangeBackground");
		prefsaveurl = findPreference("prefsaveurl");
		prefpreview = findPreference("prefpreview");
		prefquality = (ListPreference) findPreference("prefquality");
		preffullscreen = (CheckBoxPreference) findPreference("preffullscreen");
		prefhidetakephotomsgbox = (CheckBoxPreference) findPreference("prefhidetakephotomsgbox");
		prefhidetutorial = (CheckBoxPreference) findPreference("prefhidetutorial");
		// The settings shown here are read from and written to this store, not the preference
		// framework's default store.
		shf = getSharedPreferences("DATA", MODE_PRIVATE);

		// Summaries are replaced only when a value has been saved; otherwise the summary from the
		// XML resource stays.
		if (shf.getString("backgoard", null) != null)
			prefchangeBackground.setSummary(shf.getString("backgoard", ""));

		if (shf.getString("saveurl", null) != null)
			prefsaveurl.setSummary(shf.getString("saveurl", ""));

		// The quality is stored as an int but list values are strings, so it is turned into text
		// first: the default 75 becomes "75", whose index in the value list selects the entry and
		// also picks the matching summary text.
		prefquality.setValueIndex(prefquality.findIndexOfValue(shf.getInt("quality", 75) + ""));
		prefquality.setSummary(prefquality.getEntries()[prefquality.findIndexOfValue(shf.getInt("quality", 75) + "")]);

		if (shf.getBoolean("fullscreen", false)) {
			preffullscreen.setSummary("Full screen");
			// This sets the value used only when the preference has no persisted value of its own.
			preffullscreen.setDefaultValue(true);
		} else {
			preffullscreen.setSummary("Show status bar");
		}

		if (shf.getBoolean("prefhidetakephotomsgbox", false)) {
			prefhidetakephotomsgbox.setSummary("Hidden take photo 'Loading.....'");
			prefhidetakephotomsgbox.setDefaultValue(true);
		} else {
			prefhidetakephotomsgbox.setSummary("Display take photo 'Loading.....'");
		}

		if (shf.getBoolean("prefhidetutorial", false)) {
			prefhidetutorial.setSummary("Hidden tutoria");
			prefhidetutorial.setDefaultValue(true);
		} else {
			prefhidetutorial.setSummary("Show tutoria");
		}

		// Listeners are attached last, so the setup above does not trigger onPreferenceChange.
		prefchangeBackground.setOnPreferenceClickListener(this);
		prefsaveurl.setOnPreferenceClickListener(this);
		prefpreview.setOnPreferenceClickListener(this);

		preffullscreen.setOnPreferenceChangeListener(this);
		prefquality.setOnPreferenceChangeListener(this);
		prefhidetakephotomsgbox.setOnPreferenceChangeListener(this);
		prefhidetutorial.setOnPreferenceChangeListener(this);

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Every click is dispatched by comparing the preference key, so the keys here must match
		// those in the settings resource.
		Log.e("preference", preference.getKey());
		if (preference.getKey().equals("prefchangeBackground")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.Fenvonix.hiddencameraspro")));
		} else if (preference.getKey().equals("prefsaveurl")) {
			DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(UserSettingActivity.this,
					new DirectoryChooserDialog.ChosenDirectoryListener() {
						@Override
						public void onChosenDir(String chosenDir) {
							m_chosenDir = chosenDir;
							// commit writes synchronously, so the new folder is stored before the
							// summary is updated.
							shf.edit().putString("saveurl", chosenDir).commit();
							prefsaveurl.setSummary(chosenDir);
						}
					});
			directoryChooserDialog.chooseDirectory(m_chosenDir);
		} else if (preference.getKey().equals("prefpreview")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.Fenvonix.hiddencameraspro")));
		}

		// Returning true marks the click as handled for every key, including keys that match no
		// branch.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// All three checks must pass; a cancelled pick or another request code is ignored.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			// This asks MediaStore for the picked image's file path column and reads it from the
			// first row; with no cursor or no row there is nothing to use.
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor == null)
				return;
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			Log.e("picturePath", contextWrapper.getFilesDir().getPath());

			// Copy the picked image into the app's files dir as bg.jpg, only if it is at most 1MB
			File file = new File(picturePath);
			try {
				// The copy reads in 4096-byte chunks: a 10000-byte image is read as 4096, 4096 and
				// 1808 bytes, then read returns -1 and the loop stops.
				byte[] buffer = new byte[4096];
				FileInputStream fis = new FileInputStream(picturePath);
				if (file.length() <= 1048576) {
					// Each accepted image overwrites the same bg.jpg, so only the latest one is
					// kept.
					FileOutputStream fos = new FileOutputStream(contextWrapper.getFilesDir().getPath() + "/bg.jpg");
					while (true) {
						int rd = fis.read(buffer, 0, buffer.length);
						if (rd == -1)
							break;
						fos.write(buffer, 0, rd);
					}
					fis.close();
					fos.close();
				} else {
					fis.close();
					Toast.makeText(this, "Image should <1MB.", Toast.LENGTH_SHORT).show();
				}
				prefchangeBackground.setSummary(picturePath);
				// The picked path is saved and shown as the summary after the size check, so this
				// happens whether or not the copy is made, but not when the image cannot be read.
				shf.edit().putString("backgoard", picturePath).commit();
			} catch (IOException e) {
				// An unreadable path, for example a null path from the cursor, ends here before
				// the summary or the saved path change.
				e.printStackTrace();
				Toast.makeText(this, "Image could not be copied.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, final Object newValue) {

		Log.e("preference", preference.getKey());
		if (preference.getKey().equals("prefquality")) {
			Log.e("newValue", newValue.toString());

			// The new value is looked up in the value list to show the entry at the same index,
			// e.g. "90" shows the entry paired with "90".
			prefquality.setSummary(prefquality.getEntries()[prefquality.findIndexOfValue(newValue.toString())]);
			// The value is parsed back into an int, matching the getInt read in onCreate.
			shf.edit().putInt("quality", Integer.parseInt(newValue.toString())).commit();
		} else if (preference.getKey().equals("preffullscreen")) {
			// A checkbox supplies a Boolean, so its text is "true" or "false" and parses back to
			// the same flag.
			boolean fullscreen = Boolean.valueOf(newValue.toString());
			Log.e("newValue", newValue.toString());
			shf.edit().putBoolean("fullscreen", fullscreen).commit();
			if (fullscreen) {
				preffullscreen.setSummary("Full screen");
			} else {
				preffullscreen.setSummary("Show status bar");
			}

		} else if (preference.getKey().equals("prefhidetakephotomsgbox")) {
			// This checkbox only opens a store page; nothing is written to the store here.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.Fenvonix.hiddencameraspro")));
		} else if (preference.getKey().equals("prefhidetutorial")) {
			boolean hideTutorial = Boolean.valueOf(newValue.toString());
			Log.e("newValue", newValue.toString());
			shf.edit().putBoolean("prefhidetutorial", hideTutorial).commit();
			if (hideTutorial) {
				prefhidetutorial.setSummary("Hidden");
			} else {
				prefhidetutorial.setSummary("Show");
			}
		}
		// Returning true lets the preference accept and keep the new value for every key.
		return true;
	}

}
