/*
 * Lets the user browse device storage for MIDI files to import, or switch to a catalog import
 * instead. onCreateView builds the view and opens the folder saved in the activity preferences,
 * falling back to the external storage root. getDir rebuilds the list for one folder and saves
 * that folder back to preferences, so the next opening resumes there. Tapping an entry either
 * calls getDir again for a readable folder or opens the import dialog with the file's path. mItems
 * is shared by the adapter and onItemClick, so a tapped position indexes the entry shown at it.
 */
package net.raltenix.midisequencer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.midisequencer.utils.FragmentUtils;

public class ImportMidiSelectFileDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "import_midi_select_file_dialog_fragment";

    private MainActivity mActivity;

    /**
     * Entries of the folder shown now: an optional "../" first, then folders, then matching files;
     * replaced by each getDir call.
     */
    private ArrayList<MyFile> mItems=null;
    private TextView mBreadcrumbsTextView;

    /**
     * Lowercase extensions, without the dot, that a file needs to be listed; filled in
     * onCreateView before the first getDir.
     */
    private List<String> mAllowedExtensions;

    private View mRootView;

    /**
     * One list entry: Path is the full path, rebuilt into a File on display and on tap, and Title
     * is the text shown, "../" for the parent entry.
     */
    public class MyFile {
        final String Path;
        final String Title;

        MyFile(String path, String title) {
            Path = path;
            Title = title;
        }
    }

    public class FilesAdapter extends ArrayAdapter<MyFile> {
        FilesAdapter(Context context, ArrayList<MyFile> files) {
           // Resource 0 is passed because getView inflates its own row layout.
           super(context, 0, files);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyFile importMidiKarFile = getItem(position);

            if (convertView == null) {
               convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fragment_import_midi_select_file_row, parent, false);
            }

            if(importMidiKarFile != null) {
                File f = new File(importMidiKarFile.Path);

                // The row layout's root view is cast straight to TextView, and the icon is drawn
                // as its left compound drawable.
                TextView textView = (TextView) convertView;
                textView.setText(importMidiKarFile.Title);

                if (!f.isDirectory()) {
                    Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.icon_file_ffffff);
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                    // Names containing ".mid", ".kar" or ".midex" anywhere get the primary tint; a
                    // listed "song.midi" matches through ".mid".
                    if(f.getName().contains(".mid") || f.getName().contains(".kar") || f.getName().contains(".midex")) {
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(mActivity, R.color.primary));
                    }
                    else {
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(mActivity, R.color.textDefault));
                    }
                }
                else {
                    Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.icon_folder_ffffff);
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                    // Folders that cannot be read get the danger tint, matching the alert
                    // onItemClick shows when one is tapped.
                    if(f.canRead() == false) {
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(mActivity, R.color.danger));
                    }
                    else {
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(mActivity, R.color.folder));
                    }
                }
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Static Instance that return a new created "ImportMidiSelectFileDialogFragment"
     */
    static ImportMidiSelectFileDialogFragment newInstance() {
        ImportMidiSelectFileDialogFragment importMidiSelectFileDialogFragment = new ImportMidiSelectFileDialogFragment();
        // Supply parameters as an argument.
        Bundle args = new Bundle();
        importMidiSelectFileDialogFragment.setArguments(args);
        return importMidiSelectFileDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the icons, preferences and fragment manager used later; the host must be a
        // MainActivity or this cast throws.
        mActivity=(MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Removes the dialog title bar before the content view is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Start folder used when no folder has been saved yet.
        String sPath=Environment.getExternalStorageDirectory().getPath();

        //Load list of allowed extensions
        mAllowedExtensions = new ArrayList<>();
        mAllowedExtensions.add("kar");
        mAllowedExtensions.add("mid");
        mAllowedExtensions.add("midi");

        // The root view is inflated before getDir is called, since getDir looks up the list view
        // inside it and writes the breadcrumbs text.
        mRootView = inflater.inflate(R.layout.dialog_fragment_import_midi_select_file, container, false);

        //Import from catalog button
        Button importFromCatalogButton = mRootView.findViewById(R.id.catalogButton);
        importFromCatalogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Show dialog to select pattern mode
                FragmentUtils.showCatalogImportPatternDialogFragment(mActivity);
                // This dialog closes once the catalog dialog has been shown, so only the catalog
                // dialog stays open.
                ImportMidiSelectFileDialogFragment.this.dismiss();
            }
        });

        //Get breadcrumbs text view
        mBreadcrumbsTextView = mRootView.findViewById(R.id.breadcrumbsTextView);

        //Get Dir
        getDir(mActivity.getPreferences(Context.MODE_PRIVATE).getString(this.getString(R.string.prefs_last_import_midi_file_dir_path),sPath));

        return mRootView;
    }

    private void getDir(final String dirPath) {
        mBreadcrumbsTextView.setText(dirPath);

        mItems = new ArrayList<>();
        File file = new File(dirPath);

        // listFiles returns null when the path is not a readable directory; then the list holds at
        // most the "../" entry.
        File[] files = file.listFiles();

        if (files != null) {
            // Sorting by path gives lexicographic name order, which both passes below keep.
            Arrays.sort(files);
        }

        //Add previous directory item in list if current directory isn't the root
        if (!dirPath.equals("/")) {
            mItems.add(new MyFile(file.getParent(), "../"));
        }

        if (files != null) {
            //Add all folders item (even if they are empty)
            for (File value : files) {
                if (value.isDirectory()) {
                    mItems.add(new MyFile(value.getPath(), value.getName()));
                }
            }

            //Add files with an allowed extension
            for (File value : files) {
                if (value.isFile()) {
                    // The extension is the text after the last dot: "Song.Kar" gives "Kar", which
                    // matches once lowercased, and "a.b.mid" gives "mid".
                    String[] splitedName = value.getName().split("\\.");
                    String extension = splitedName[splitedName.length-1];

                    if(mAllowedExtensions.contains(extension.toLowerCase())) {
                        mItems.add(new MyFile(value.getPath(), value.getName()));
                    }
                }
            }
        }

        // A new adapter is built on every navigation, since mItems is replaced rather than
        // updated.
        FilesAdapter adapter = new FilesAdapter(getActivity(), mItems);
        ListView lv = mRootView.findViewById(R.id.filesListView);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(this);

        //Update preferences
        SharedPreferences.Editor preferences = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
        // apply writes in the background; onCreateView reads this value back the next time the
        // dialog opens.
        preferences.putString(this.getString(R.string.prefs_last_import_midi_file_dir_path),dirPath);
        preferences.apply();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mItems, the same list the current adapter was built on.
        File file = new File(mItems.get(position).Path);

        if (file.isDirectory()) {
            if(file.canRead()) {
                // Readable folders, including the "../" entry, replace the list in place.
                getDir(mItems.get(position).Path);
            }
            else {
                // An unreadable folder only shows an alert, and the current folder stays listed.
                new AlertDialog.Builder(mActivity)
                        .setIcon(R.drawable.icon_folder_open_ffffff)
                        .setTitle("[" + file.getName() + "] folder can't be read!")
                        .setPositiveButton("OK",
                                (dialog, whichButton) -> {

                                }).show();
            }
        } else {
            //Import on file selected
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            // The import dialog opens on top; this dialog is not dismissed here.
            ImportMidiDialogFragment.newInstance(file.getPath()).show(fragmentManager, "import_midi_dialog_fragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("project dialog fragments");

        return dialog;
    }
}
