/*
 * Saves the current project's MIDI input mapping as a JSON file in a folder on external storage,
 * named by the user. Every edit of the name, and the return from the file list, calls
 * checkFileExists, which shows or hides an "exists" notice and switches the button text between
 * save and replace. A second view lists the mapping files already in that folder; tapping one
 * copies its name into the field and returns to the settings view. Pressing save serializes
 * mActivity.mProject.mMidiInputsMapping with Gson and writes it, or requests storage permission if
 * it is not granted.
 */
package net.raltenix.midisequencer;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveMidiInputsMappingDialogFragment extends DialogFragment {
    public static final String TAG = "save_midi_mapping_dialog_fragment";

    private MainActivity mActivity;

    private View mRootView;
    private EditText mFileNameEditText;
    private Button mSaveButton;

    /**
     * The arguments bundle is empty; the dialog takes no parameters.
     */
    static SaveMidiInputsMappingDialogFragment newInstance() {
        SaveMidiInputsMappingDialogFragment dialogFragment = new SaveMidiInputsMappingDialogFragment();
        Bundle args = new Bundle();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity) getActivity();
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        mRootView = inflater.inflate(R.layout.dialog_fragment_save_midi_inputs_mapping, container, false);

        mFileNameEditText = mRootView.findViewById(R.id.fileNameEditText);
        mFileNameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Re-checks on every keystroke, so the notice and the button text follow the name
                // as it is typed.
                checkFileExists();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
        });

        ImageButton showFilesImageView = mRootView.findViewById(R.id.showFilesButton);
        showFilesImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change layout
                LinearLayout settingsLayout = mRootView.findViewById(R.id.settingsLayout);
                settingsLayout.setVisibility(View.GONE);
                LinearLayout filesLayout = mRootView.findViewById(R.id.filesLayout);
                filesLayout.setVisibility(View.VISIBLE);

                Button addButton = mRootView.findViewById(R.id.addButton);
                addButton.setVisibility(View.GONE);

                TextView existingFileTextView = mRootView.findViewById(R.id.fileExistsTextView);
                existingFileTextView.setVisibility(View.GONE);

                // The list is rebuilt each time it is opened, so it shows what is in the folder at
                // that moment.
                refreshFilesLayout();
            }
        });

        // This message also serves as the way back: tapping it restores the settings view and
        // hides the message.
        TextView noFileFoundTextView = mRootView.findViewById(R.id.noFileFoundTextView);
        noFileFoundTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change layout
                LinearLayout settingsLayout = mRootView.findViewById(R.id.settingsLayout);
                settingsLayout.setVisibility(View.VISIBLE);
                LinearLayout filesLayout = mRootView.findViewById(R.id.filesLayout);
                filesLayout.setVisibility(View.GONE);

                Button addButton = mRootView.findViewById(R.id.addButton);
                addButton.setVisibility(View.VISIBLE);

                v.setVisibility(View.GONE);

                // Re-checks because the exists notice was hidden when the list view was opened.
                checkFileExists();
            }
        });

        mSaveButton = mRootView.findViewById(R.id.addButton);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity.isStoragePermissionGranted(false) == true) {
                    String fileName = mFileNameEditText.getText().toString() + "." + getString(R.string.midi_mapping_file_extension);
                    String rootFolder = getString(R.string.external_storage_folder);

                    File path = Environment.getExternalStorageDirectory();
                    File directory = new File(path.getAbsolutePath() + "/" + rootFolder);
                    // Stays true when the folder already exists. If mkdirs fails, nothing is
                    // written and the dialog stays open with no message.
                    boolean createDirectory = true;
                    if ( !directory.exists() ) {
                        createDirectory = directory.mkdirs();
                    }
                    File file = new File(directory, fileName);

                    if (createDirectory == true) {
                        OutputStream output = null;
                        try {
                            // FileOutputStream truncates an existing file, and that overwrite is
                            // what the replace button text announces.
                            output = new FileOutputStream(file);
                            byte data[] = new byte[2048];
                            int count;

                            Log.d("LYDE", "LYDE MainActivity::saveProject saveCurrentProject zip=" + file.getPath());


                            Gson gson = new Gson();
                            // The whole mapping object is serialized to one JSON string.
                            String mappingJson = gson.toJson(mActivity.mProject.mMidiInputsMapping);

                            // getBytes() with no argument encodes using the platform default
                            // charset.
                            ByteArrayInputStream is = new ByteArrayInputStream(mappingJson.getBytes());
                            BufferedInputStream input = new BufferedInputStream(is, 2048);

                            // Copies the JSON bytes to the file in chunks of up to 2048 bytes
                            // until read returns -1.
                            while ((count = input.read(data, 0, 2048)) != -1) {
                                output.write(data, 0, count);
                            }

                            input.close();
                            output.flush();
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(mActivity, getString(R.string.project_not_saved, fileName), Toast.LENGTH_LONG).show();
                            // Returns before dismiss, so on failure the dialog stays open after
                            // the toast. The finally block still closes the stream.
                            return;
                        } finally {
                            try {
                                if (output != null) output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        dismiss();
                    }
                }
                // Request permission to write on external storage
                else {
                    mActivity.requestPermissionsStorage();
                }

            }
        });

        checkFileExists();

        return mRootView;
    }

    /**
     * Rebuilds the file list from the storage folder, adding one clickable row for each file whose
     * extension matches the mapping extension resource.
     */
    private void refreshFilesLayout() {
        String rootFolder = getString(R.string.external_storage_folder);

        LayoutInflater inflaterLayout = getActivity().getLayoutInflater();
        LinearLayout filesLayout = mRootView.findViewById(R.id.filesLayout);
        filesLayout.removeAllViews();

        File path = Environment.getExternalStorageDirectory();
        File directory = new File(path.getAbsolutePath() + "/" + rootFolder);
        File[] allfiles = directory.listFiles();

        TextView noFileFoundTextView = mRootView.findViewById(R.id.noFileFoundTextView);

        // listFiles() returns null when the folder is missing or cannot be read, and that case
        // gets the same message as an empty folder.
        if ((allfiles == null) || (allfiles.length == 0)) {
            noFileFoundTextView.setVisibility(View.VISIBLE);
        }
        else {
            int nbFiles = 0;
            String extension;
            for (File file : allfiles) {
                // The dot is escaped because split takes a regex. Only the last part is compared,
                // so "pads.v2.<ext>" matches and is shown as "pads.v2". A name with no dot is
                // compared whole.
                String[] splits = file.getName().split("\\.");
                extension = splits[splits.length - 1];
                if (extension.equals(getString(R.string.midi_mapping_file_extension))) {
                    // Populate project layout
                    RelativeLayout projectRelativeLayout = (RelativeLayout) inflaterLayout.inflate(R.layout.dialog_fragment_projects_project, filesLayout, false);
                    TextView titleTextView = projectRelativeLayout.findViewById(R.id.title);
                    titleTextView.setText(file.getName().substring(0, file.getName().lastIndexOf('.')));

                    projectRelativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes every ".<ext>" occurrence from the name to recover what the
                            // user would type.
                            String projectName = file.getName().replace("." + getString(R.string.midi_mapping_file_extension), "");
                            mFileNameEditText.setText(projectName);

                            // Change layout
                            LinearLayout settingsLayout = mRootView.findViewById(R.id.settingsLayout);
                            settingsLayout.setVisibility(View.VISIBLE);
                            LinearLayout filesLayout = mRootView.findViewById(R.id.filesLayout);
                            filesLayout.setVisibility(View.GONE);

                            Button addButton = mRootView.findViewById(R.id.addButton);
                            addButton.setVisibility(View.VISIBLE);
                        }
                    });

                    filesLayout.addView(projectRelativeLayout);

                    nbFiles++;
                }
            }

            // A folder holding only other file types also shows the no-file message.
            if (nbFiles == 0) {
                noFileFoundTextView.setVisibility(View.VISIBLE);
            } else {
                noFileFoundTextView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds the path the same way as the save handler, so the notice matches the file a save
     * would overwrite.
     */
    private void checkFileExists() {
        String extension = getString(R.string.midi_mapping_file_extension);
        String fileName = mFileNameEditText.getText().toString() + "." + extension;
        String rootFolder = getString(R.string.external_storage_folder);

        File path = Environment.getExternalStorageDirectory();
        File directory = new File(path.getAbsolutePath() + "/" + rootFolder);
        File file = new File(directory, fileName);

        TextView existingFileTextView = mRootView.findViewById(R.id.fileExistsTextView);

        if (file.exists()) {
            existingFileTextView.setVisibility(View.VISIBLE);
            mSaveButton.setText(R.string.replace);
        }
        else {
            existingFileTextView.setVisibility(View.GONE);
            mSaveButton.setText(R.string.save);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // An empty title is set on the dialog.
        dialog.setTitle ("");
        return dialog;
    }
}
