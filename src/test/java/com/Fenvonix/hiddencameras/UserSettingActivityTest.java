/*
 * Robolectric tests of UserSettingActivity. Each test starts the activity through the package's
 * launch intent and drives its preferences with clicks and dialog choices. It then checks both the
 * "DATA" shared preferences and the preference summaries. The helpers idle the main looper after
 * every click, so dialogs and listeners have run before any assertion. Background picking goes
 * through the Media provider, which returns the path of a temp file that pick writes.
 */
package com.Fenvonix.hiddencameras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityTest {

	/**
	 * Page that every pro-only preference must open with ACTION_VIEW.
	 */
	private static final String STORE = "http://play.google.com/store/apps/details?id=com.Fenvonix.hiddencameraspro";

	/**
	 * The same preferences file the activity reads and writes. Tests seed it before start() and
	 * read it after clicks, and the empty-data tests rely on it starting empty in each test.
	 */
	private final SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE);

	// Starts the manifest's launcher activity, as the host does.
	private UserSettingActivity start() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher must be UserSettingActivity, so a manifest change fails here first.
		assertEquals(UserSettingActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(UserSettingActivity.class, launch).setup().get();
	}

	private Preference click(UserSettingActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		// Passing the screen runs the preference's own click handling, and the idle step then lets
		// any dialog it opens appear.
		preference.performClick(activity.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return preference;
	}

	private AlertDialog chooseItem(String name) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The item is found by its label, and a label that is not listed gives index -1.
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(name));
		shadowOf(Looper.getMainLooper()).idle();
		// After a folder tap this is the new dialog opened by showDirectory, not the one that was
		// clicked.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * expected needs six values in key order, and fewer throws ArrayIndexOutOfBoundsException.
	 */
	private void assertSummaries(UserSettingActivity activity, String... expected) {
		String[] keys = { "prefchangeBackground", "prefsaveurl", "prefquality", "preffullscreen", "prefhidetakephotomsgbox", "prefhidetutorial" };
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], expected[i], activity.findPreference(keys[i]).getSummary());
	}

	@Test
	public void opensWithStoredValues() {
		// The data keys differ from the preference keys ("backgoard", "saveurl", "quality",
		// "fullscreen"). Quality 90 is expected to show as "High".
		data.edit().putString("backgoard", "/b.jpg").putString("saveurl", "/photos").putInt("quality", 90)
				.putBoolean("fullscreen", true).putBoolean("prefhidetakephotomsgbox", true).putBoolean("prefhidetutorial", true).commit();
		assertSummaries(start(), "/b.jpg", "/photos", "High", "Full screen", "Hidden take photo 'Loading.....'", "Hidden tutoria");
	}

	@Test
	public void opensWithDefaultsWhenNothingIsStored() {
		// With nothing stored, both path summaries are null and quality falls back to "Medium".
		assertSummaries(start(), null, null, "Medium", "Show status bar", "Display take photo 'Loading.....'", "Show tutoria");
	}

	@Test
	public void choosingQualityStoresItAsInt() {
		UserSettingActivity activity = start();
		Preference quality = click(activity, "prefquality");
		// Choosing "Best" is expected to store the int 100.
		chooseItem("Best");
		assertEquals(100, data.getInt("quality", 0));
		assertEquals("Best", quality.getSummary());
	}

	@Test
	public void fullScreenAndTutorialTogglesFollowDataAndSummary() {
		UserSettingActivity activity = start();
		Preference fullscreen = click(activity, "preffullscreen");
		Preference tutorial = click(activity, "prefhidetutorial");
		assertTrue(data.getBoolean("fullscreen", false));
		assertEquals("Full screen", fullscreen.getSummary());
		assertTrue(data.getBoolean("prefhidetutorial", false));
		assertEquals("Hidden", tutorial.getSummary());

		click(activity, "preffullscreen");
		click(activity, "prefhidetutorial");
		assertFalse(data.getBoolean("fullscreen", true));
		assertEquals("Show status bar", fullscreen.getSummary());
		assertFalse(data.getBoolean("prefhidetutorial", true));
		assertEquals("Show", tutorial.getSummary());
	}

	@Test
	public void proOnlySettingsOpenTheStorePageAndStoreNothing() {
		UserSettingActivity activity = start();
		for (String key : new String[] { "prefchangeBackground", "prefpreview", "prefhidetakephotomsgbox" }) {
			click(activity, key);
			// getNextStartedActivity consumes the intent, so each loop pass checks the one started
			// by its own click.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(Uri.parse(STORE), started.getData());
		}
		// None of the three clicks may write any data.
		assertTrue(data.getAll().isEmpty());
	}

	@Test
	public void saveFolderIsChosenByMovingThroughFolders() {
		File root = Environment.getExternalStorageDirectory();
		File sub = new File(root, "DCIM/Camera");
		// The folders are created so the root lists exactly "..", "DCIM" and "Pictures" once
		// sorted.
		assertTrue(sub.mkdirs() && new File(root, "Pictures").mkdirs());
		UserSettingActivity activity = start();

		Preference saveurl = click(activity, "prefsaveurl");
		assertEquals(root.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertArrayEquals(new CharSequence[] { "..", "DCIM", "Pictures" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// The test moves into DCIM, back up through "..", then in again, which checks parent
		// navigation.
		chooseItem("DCIM");
		chooseItem("..");
		chooseItem("DCIM");
		AlertDialog dialog = chooseItem("Camera");
		// OK on the last dialog commits the path of DCIM/Camera.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sub.getPath(), data.getString("saveurl", null));
		assertEquals(sub.getPath(), saveurl.getSummary());

		// On reopening, the dialog must start at the stored folder instead of the storage root.
		click(activity, "prefsaveurl");
		assertEquals(sub.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	// The media provider, answering the picked image's path column.
	public static class Media extends ContentProvider {
		/**
		 * The field is static so pick can set it before the activity queries. Each query returns
		 * one row with that path in the DATA column.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private void pick(UserSettingActivity activity, int request, int result, byte[] image) throws Exception {
		// The image bytes go to a real file, so the activity's size check and copy act on known
		// content.
		File file = File.createTempFile("pick", ".jpg");
		Files.write(file.toPath(), image);
		Media.path = file.getPath();
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(pick, request);
		// The result carries a content URI under the "media" authority, which the Media provider
		// registered in the test answers.
		shadowOf(activity).receiveResult(pick, result, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	@Test
	public void pickedBackgroundIsStoredAndCopiedWhenAtMostOneMegabyte() throws Exception {
		// The provider is registered under "media", the authority of the URI that pick returns.
		Robolectric.setupContentProvider(Media.class, "media");
		UserSettingActivity activity = start();
		File bg = new File(activity.getFilesDir(), "bg.jpg");
		byte[] small = new byte[5000];
		// The last byte is non-zero, so a file of 5000 zero bytes would not match.
		small[4999] = 7;

		// Request code 2, and a cancelled result on code 1, must both leave the data empty and
		// create no bg.jpg.
		pick(activity, 2, Activity.RESULT_OK, small);
		pick(activity, 1, Activity.RESULT_CANCELED, small);
		assertTrue(data.getAll().isEmpty());
		assertFalse(bg.exists());

		pick(activity, 1, Activity.RESULT_OK, small);
		assertEquals(Media.path, data.getString("backgoard", null));
		assertEquals(Media.path, activity.findPreference("prefchangeBackground").getSummary());
		assertArrayEquals(small, Files.readAllBytes(bg.toPath()));

		// 1048577 bytes is one byte over 1 MB. The test expects the new path to be stored and a
		// toast to show, while bg.jpg keeps the earlier 5000 bytes.
		pick(activity, 1, Activity.RESULT_OK, new byte[1048577]);
		assertEquals(Media.path, data.getString("backgoard", null));
		assertEquals("Image should <1MB.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(small, Files.readAllBytes(bg.toPath()));
	}
}
