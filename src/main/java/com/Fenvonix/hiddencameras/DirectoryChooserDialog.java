/*
 * A folder browser built from AlertDialogs. chooseDirectory picks the start folder, and
 * showDirectory opens one dialog per folder. Each item tap calls showDirectory again for the
 * parent or child, so moving around builds new dialogs rather than updating one. Only OK passes
 * the shown folder's path to the listener given at construction, and Cancel makes no call.
 */
package com.Fenvonix.hiddencameras;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserDialog {

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	private Context m_context;
	private ChosenDirectoryListener m_chosenDirectoryListener;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener) {
		m_context = context;
		m_chosenDirectoryListener = chosenDirectoryListener;
	}

	// Opens at dir; an empty dir, or one that is no folder, opens at the external storage root.
	public void chooseDirectory(String dir) {
		File folder = new File(dir);
		if (!folder.isDirectory())
			folder = Environment.getExternalStorageDirectory();
		showDirectory(folder);
	}

	// Lists the subfolders of folder, after ".." for its parent; a tap moves there, OK chooses folder.
	private void showDirectory(final File folder) {
		final List<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		// listFiles gives null when the folder cannot be listed, and the dialog then offers only
		// "..".
		if (files != null)
			for (File file : files)
				if (file.isDirectory())
					names.add(file.getName());
		// Sorting comes before ".." is inserted, so ".." is always first, e.g. "..", "DCIM",
		// "Pictures".
		Collections.sort(names);
		// At the filesystem root getParentFile is null, so no ".." entry is added and a tap never
		// moves to a null folder.
		if (folder.getParentFile() != null)
			names.add(0, "..");

		new AlertDialog.Builder(m_context)
				.setTitle(folder.getPath())
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the same list passed to setItems, in the same order.
						String name = names.get(which);
						showDirectory(name.equals("..") ? folder.getParentFile() : new File(folder, name));
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// folder is the one this dialog was built for, so each dialog reports only
						// its own path.
						m_chosenDirectoryListener.onChosenDir(folder.getPath());
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
