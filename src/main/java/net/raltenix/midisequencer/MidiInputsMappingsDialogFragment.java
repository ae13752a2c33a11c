/*
 * Lists the files ending in ".msqmap" from a folder under external storage as a column of buttons,
 * and loads the one the user taps as the project's MIDI inputs mapping. onCreate stores the host
 * activity and the folder name, and onCreateView must run after it, because it inflates the root
 * view and then calls refreshMappingsLayout, which reads both. Each button's listener reads its
 * file as UTF-8 text and parses it with Gson into a ProjectMidiInputsMapping. The result replaces
 * the mapping on the activity's project, refreshes the connections fragment if one is attached,
 * shows a toast and dismisses the dialog. If no file matches, or the folder is missing or empty, a
 * "no mapping found" label is shown instead.
 */
package net.raltenix.midisequencer;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import net.raltenix.midisequencer.project.ProjectMidiInputsMapping;

// =================================================================================================
// +---------------------------------------------------------------------------------------------+
// | MidiInputsMappingsDialogFragment CLASS														 |
// +---------------------------------------------------------------------------------------------+
// =================================================================================================

public class MidiInputsMappingsDialogFragment extends DialogFragment {

	/**
	 * Host activity cast to MainActivity in onCreate; the click handler writes the loaded mapping
	 * into its project, so this dialog can only be hosted by a MainActivity.
	 */
	private MainActivity  mActivity;
	private View          mRootView;
	/**
	 * Folder name relative to the external storage root, read from a string resource in onCreate
	 * and joined to the root path with "/" when listing files.
	 */
	private String  	  mExternalStorageFolder;

	public static final String  TAG = "midi_inputs_mappings_dialog_fragment";

	// =============================================================================================
	// MidiInputsMappingsDialogFragment::newInstance()												 static
	// =============================================================================================
	static MidiInputsMappingsDialogFragment newInstance() {
	    // No arguments bundle is attached; everything the dialog needs is read again in onCreate.
	    return (new MidiInputsMappingsDialogFragment());
	}

	// =============================================================================================
	// MidiInputsMappingsDialogFragment::onCreate()													 super
	// =============================================================================================
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be stored before onCreateView, since the mapping buttons' listeners use it later to
		// reach the project.
		mActivity = (MainActivity) getActivity();
		mExternalStorageFolder = getString(R.string.external_storage_folder);

		// Theme 0 keeps the default theme for the normal style.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	// =============================================================================================
	// MidiInputsMappingsDialogFragment::onCreateView()												 super
	// =============================================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Removes the window title bar; the layout inflated next supplies the dialog's content.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// attachToRoot is false because the DialogFragment adds the returned view to its dialog
		// itself.
		mRootView = inflater.inflate(R.layout.dialog_fragment_mappings, container, false);

		// Runs only after mRootView is set, because the refresh looks up the mappings list and the
		// "no mapping found" label through it.
		refreshMappingsLayout();
		
		return (mRootView);
	}

	// =============================================================================================
	// MidiInputsMappingsDialogFragment::refreshMappingsLayout()
	// =============================================================================================
	private void refreshMappingsLayout()
	{
		// layout inflater
		final LayoutInflater  layoutInflater = getActivity().getLayoutInflater();

		// get mappings layout object
		LinearLayout  mappingsLayout = (LinearLayout) mRootView.findViewById(R.id.mappingsLayout);

		// remove all views from the mappings layout
		mappingsLayout.removeAllViews();

		// get path of the external storage folder
		File      externalStorageDir = Environment.getExternalStorageDirectory();
		// listFiles returns null when the joined path is not a readable directory, which is why
		// the null check below treats that case like an empty folder.
		String    externalStorageDirPath = externalStorageDir.getAbsolutePath();

		// read external storage folder mappings folder files
		File[]    extStorageFiles = new File(externalStorageDirPath + "/" + mExternalStorageFolder).listFiles();

		// retrieve 'no mapping found' text view
		final TextView  noMappingFoundTextView = (TextView) mRootView.findViewById(R.id.noMappingFoundTextView);

		// if mappings folder is not empty
		if((extStorageFiles != null) && (extStorageFiles.length > 0))
		{
			// hide 'no mapping found' text view
			noMappingFoundTextView.setVisibility(View.GONE);

			// loop on the external storage folder mappings folder files
			for(final File file : extStorageFiles)
			{
				// split file name by '.' character
				String[]  fileNameTab = file.getName().split("\\.");

				// if the file extension is ".msqmap"
				if(fileNameTab[fileNameTab.length - 1].equals("msqmap"))
				{
					// load root layout
					RelativeLayout rootLayout = (RelativeLayout) layoutInflater.inflate(R.layout.dialog_fragment_mappings_mapping, mappingsLayout, false);

					// read title button
					final Button titleButton = (Button) rootLayout.findViewById(R.id.titleButton);

					// set mapping title
					titleButton.setText(file.getName());

					// set click listener on title button
					titleButton.setOnClickListener(new View.OnClickListener() {

						// Each listener captures its own file, so every button loads only the
						// mapping it is labelled with.
						@Override
						public void onClick(View v) {
							// The outer try catches failures while opening or reading the file;
							// parsing and applying have their own try, so a bad JSON file does not
							// skip the close call below.
							try {
								// read file content
								FileInputStream   fileInputStream = new FileInputStream(file.getPath());
								// Reads in 128-char chunks and appends only the count actually
								// read; for example a 300-char file gives 128, 128 and 44, then -1
								// ends the loop.
								char[]  		  inputBuffer = new char[128];
								final Reader	  reader = new InputStreamReader(fileInputStream, "UTF-8");
								final StringBuilder  stringBuilder = new StringBuilder();
								for (int charactersRead; (charactersRead = reader.read(inputBuffer, 0, inputBuffer.length)) >= 0;)
							  		stringBuilder.append(inputBuffer, 0, charactersRead);
								
								// get json object
								final Gson  gson = new Gson();

								// The project mapping is replaced only after fromJson returns, so
								// a parse exception leaves the previous mapping in place and the
								// dialog open.
								try {
									// read midi inputs mapping from json string
									mActivity.mProject.mMidiInputsMapping = gson.fromJson(stringBuilder.toString(), ProjectMidiInputsMapping.class);
									// The connections fragment is looked up by its tag and
									// refreshed only if it is currently attached, so it shows the
									// newly loaded mapping.
									MidiConnectionsFragment connections = (MidiConnectionsFragment) mActivity.getSupportFragmentManager().findFragmentByTag(MidiConnectionsFragment.TAG);
									if (connections != null) connections.refreshSettings();

									// show a toast to the user
									Toast.makeText(MidiInputsMappingsDialogFragment.this.getActivity(), String.format(
										MidiInputsMappingsDialogFragment.this.getString(R.string.project_loaded), file.getName()),
										Toast.LENGTH_LONG).show();
									
									// close mappings dialog
									MidiInputsMappingsDialogFragment.this.dismiss();
								} catch(Exception e) {
									// On a parse or apply failure the dialog stays open, so the
									// user can pick another file.
									e.printStackTrace();
									Toast.makeText(MidiInputsMappingsDialogFragment.this.getActivity(), String.format(
										MidiInputsMappingsDialogFragment.this.getString(R.string.project_not_loaded), file.getName()),
										Toast.LENGTH_LONG).show();
								}
								// Reached after both success and parse failure, but skipped if
								// reading throws an IOException.
								fileInputStream.close();
							} catch(IOException e) {
								// Read or open failure: shows the same "not loaded" message with
								// the file name and leaves the dialog open.
								Toast.makeText(
									MidiInputsMappingsDialogFragment.this.getActivity(),
									String.format(
										MidiInputsMappingsDialogFragment.this.getString(R.string.project_not_loaded) + "\n",
										file.getName()),
									Toast.LENGTH_LONG
								).show();
								
								e.printStackTrace();
							}
						}
					});

					// add root layout to the mappings widget
					mappingsLayout.addView(rootLayout);
				}
			}

			// no file with the mapping extension
			if (mappingsLayout.getChildCount() == 0) noMappingFoundTextView.setVisibility(View.VISIBLE);
		} else {
			// show 'no mapping found' text view
			noMappingFoundTextView.setVisibility(View.VISIBLE);
		}
	}

	// =============================================================================================
	// MidiInputsMappingsDialogFragment::onCreateDialog()											override
	// =============================================================================================
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Default dialog from DialogFragment; its window gets the no-title feature later, in
		// onCreateView.
		Dialog  dialog = super.onCreateDialog(savedInstanceState);

		dialog.setTitle("project dialog fragments");
		
		return (dialog);
	}

}
