/*
 * Lets the user browse device storage and pick a soundfont file with the extension sf2 or sf3.
 * onCreateView opens the directory saved in the activity's preferences, or the external storage
 * root if none is saved. getDir lists that directory and saves it as the new last-opened path.
 * Each listing shows a parent entry, then subdirectories, then matching files. Tapping a readable
 * directory lists it in turn. Tapping a file either applies it to the activity's player and
 * project, or, for a new project, passes its path to the project dialog and closes.
 */
package net.raltenix.midisequencer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectSoundfontDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    public final static String TAG = "select_soundfont_dialog_fragment";
    /**
     * Holds the entries currently shown. onItemClick indexes it by list position, so it must stay
     * the same list the adapter was built from.
     */
    private ArrayList<MyFile> mItems = null;
    private View mRootView;
    private TextView mBreadcrumbsTextView;
    /**
     * Compared against the lowercased text after the last dot of each file name.
     */
    private List<String> mAllowedExtensions;
    private MainActivity mActivity;
    /**
     * Chooses what a file click does: apply the soundfont now, or hand it to the project dialog.
     */
    private boolean mNewProject;

    public SelectSoundfontDialogFragment() {
    }

    /**
     * The flag is stored in the fragment arguments so it survives recreation. onCreate reads it
     * back from there.
     */
    static SelectSoundfontDialogFragment newInstance(boolean newProject) {
        SelectSoundfontDialogFragment dialogFragment = new SelectSoundfontDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("newProject", newProject);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNewProject = getArguments().getBoolean("newProject");
        // The host must be a MainActivity, since its player and project fields are used on file
        // click.
        mActivity = (MainActivity) getActivity();
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        mActivity.isStoragePermissionGranted(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String path = Environment.getExternalStorageDirectory().getPath();
        mAllowedExtensions = new ArrayList<>();
        mAllowedExtensions.add("sf2");
        mAllowedExtensions.add("sf3");

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); // removes title from top
        mRootView = inflater.inflate(R.layout.dialog_fragment_select_soundfont, container, false);
        ((TextView) mRootView.findViewById(R.id.dialogTitleTextView)).setText(R.string.select_soundfont);
        mBreadcrumbsTextView = (TextView) mRootView.findViewById(R.id.breadcrumbsTextView);
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The key comes from a string resource, and the fallback is the external storage root path
        // computed above.
        String lastOpenDirPath = preferences.getString(getString(R.string.prefs_last_soundfont_open_dir_path), path);
        getDir(lastOpenDirPath);

        return mRootView;
    }

    /**
     * Rebuilds the list for dirPath and replaces the adapter and click listener on the existing
     * ListView.
     */
    private void getDir(String dirPath) {

        mBreadcrumbsTextView.setText(dirPath);

        mItems = new ArrayList<MyFile>();

        File f = new File(dirPath);
        File[] sortedFiles = f.listFiles();
        // listFiles returns null when the path is not a readable directory. An empty array then
        // leaves only the "../" entry. Sorting uses File's pathname ordering.
        if (sortedFiles == null)
            sortedFiles = new File[0];
        else
            Arrays.sort(sortedFiles);

        // The root has no parent, so it gets no "../" entry. For "/storage/emulated/0" the entry
        // points to "/storage/emulated".
        if (!dirPath.equals("/")) {
            mItems.add(new MyFile(f.getParent(), "../"));
        }

        // Two passes over the same sorted array put every directory before every file.
        for (File file : sortedFiles) {
            if (file.isDirectory())
                mItems.add(new MyFile(file.getPath(), file.getName()));
        }

        for (File file : sortedFiles) {
            if (file.isFile()) {
                // For "Piano.Grand.SF2" the split gives ["Piano","Grand","SF2"], and "SF2"
                // lowercases to the allowed "sf2". A name with no dot uses the whole name as its
                // extension.
                String[] fileExplode = file.getName().split("\\.");
                String fileExtension = fileExplode[fileExplode.length - 1];
                if (mAllowedExtensions.contains(fileExtension.toLowerCase())) {
                    mItems.add(new MyFile(file.getPath(), file.getName()));
                }
            }
        }

        FilesAdapter fa = new FilesAdapter(getActivity(), mItems);

        ListView lstFiles = (ListView) mRootView.findViewById(R.id.filesListView);
        lstFiles.setAdapter(fa);
        lstFiles.setOnItemClickListener(this);

        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Saving on every visit makes the dialog reopen in the last browsed directory.
        editor.putString(getString(R.string.prefs_last_soundfont_open_dir_path), dirPath);
        editor.apply();
    }

    public class FilesAdapter extends ArrayAdapter<MyFile> {
        FilesAdapter(Context context, ArrayList<MyFile> myFiles) {
            super(context, 0, myFiles);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyFile myFile = getItem(position);
            if (myFile != null) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fragment_select_soundfont_row, parent, false);
                }
                TextView tv = (TextView) convertView;
                File f = new File(myFile.Path);
                tv.setText(myFile.Title);
                Drawable img;
                if (!f.isDirectory()) {
                    // mutate gives this row its own drawable state, so tinting it does not recolor
                    // the icons of other rows.
                    img = ContextCompat.getDrawable(getActivity(), R.drawable.icon_file_ffffff).mutate();
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    // This is a substring test anywhere in the name, so "a.mid.sf2" gets the
                    // primary tint. Other files use the default text color.
                    if (f.getName().contains(".mid") || f.getName().contains(".kar") || f.getName().contains(".midex")) {
                        DrawableCompat.setTint(img, ContextCompat.getColor(getActivity(), R.color.primary));
                    } else {
                        DrawableCompat.setTint(img, ContextCompat.getColor(getActivity(), R.color.textDefault));
                    }
                } else {
                    img = ContextCompat.getDrawable(getActivity(), R.drawable.icon_folder_ffffff).mutate();
                    tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    // Unreadable folders get the danger tint, matching the alert shown when one is
                    // tapped.
                    if (!f.canRead()) {
                        DrawableCompat.setTint(img, ContextCompat.getColor(getActivity(), R.color.danger));
                    } else {
                        DrawableCompat.setTint(img, ContextCompat.getColor(getActivity(), R.color.folder));
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Path is what gets opened and Title is what is displayed. The parent entry uses the title
     * "../".
     */
    public class MyFile {
        final String Path;
        final String Title;

        MyFile(String path, String title) {
            Path = path;
            Title = title;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
        // The click position maps directly into mItems, the adapter's backing list.
        File f = new File(mItems.get(pos).Path);
        if (f.isDirectory()) {
            if (f.canRead()) {
                getDir(mItems.get(pos).Path);
            } else {
                // The OK button does nothing, and the current listing stays as it is.
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.icon_folder_open_ffffff)
                        .setTitle("[" + f.getName() + "] folder can't be read!")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
            }
        } else {
            if (!mNewProject) {
                // The soundfont is applied to the player, recorded in the project and followed by
                // a resend of the project's MIDI events. The dialog stays open in this branch.
                mActivity.mPlayer.setSoundfont(f.getPath(), true);
                mActivity.mProject.setSoundfontPath(f.getPath(), 0);
                mActivity.sendProjectMidiEvents();
            } else {
                // The project dialog is looked up by its tag. If it is absent, the chosen path is
                // dropped, but this dialog still closes.
                ProjectDialogFragment projectDialog = (ProjectDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("project_dialog_fragment");
                if (projectDialog != null) {
                    projectDialog.refreshSoundfontPath(f.getPath());
                }
                dismiss();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("project dialog fragments");
        return dialog;
    }


}
