/*
 * Shows a dialog that either edits the project already open on MainActivity or collects settings
 * for a new one, chosen by the "new_project" argument. In edit mode each field is filled from
 * mActivity.mProject, and its listener writes every change straight back to the project and
 * refreshes the related views. In new-project mode the values stay in this fragment
 * (mNewProjectSoundfontPath, mNewProjectBpm and the spinner positions) until the add button passes
 * them to createNewProject and dismisses. BPM changes one step per tap, or repeatedly while a
 * button is long-pressed, through a Handler loop that stops when the touch ends or the view is
 * destroyed.
 */
package net.raltenix.midisequencer;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.raltenix.midisequencer.enums.EnumNote;
import net.raltenix.midisequencer.enums.EnumScale;
import net.raltenix.midisequencer.utils.MainActivityDrawerUtils;

public class ProjectDialogFragment extends DialogFragment {
    public static final String TAG = "project_dialog_fragment";
    /**
     * Read from the arguments in onCreate; true means collect values locally for createNewProject,
     * false means edit mActivity.mProject live.
     */
    private boolean mNewProject;
    /**
     * Stays null unless the default soundfont file exists or refreshSoundfontPath stores a path;
     * null is shown as an empty name.
     */
    private String mNewProjectSoundfontPath;
    private EditText mArtistNameEditText;
    private EditText mProjectNameEditText;
    private Spinner mScaleTonicSpinner;
    private Spinner mScaleSpinner;
    private Spinner mSequencesNumberOfBarsSpinner;
    private TextView mBpmTextView;
    private TextView mSoundfontPathTextView;


    /**
     * Used only in new-project mode; reset to 120 in onCreateView and stepped by the +/- buttons.
     * Edit mode reads and writes the project's BPM instead.
     */
    private int mNewProjectBpm;

    private MainActivity mActivity;

    /**
     * The mode goes into the arguments bundle rather than a field, so it is restored when the
     * framework re-creates the fragment.
     */
    public static ProjectDialogFragment newInstance(boolean newProject) {
        ProjectDialogFragment dialogFragment = new ProjectDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("new_project", newProject);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNewProject = getArguments().getBoolean("new_project");
        }

        // The cast requires the host to be MainActivity, otherwise it throws ClassCastException;
        // every handler below relies on mActivity.
        mActivity = (MainActivity) getActivity();

        setStyle(DialogFragment.STYLE_NORMAL, 0);

        // The return value is ignored here; the soundfont row checks it again before opening the
        // picker.
        mActivity.isStoragePermissionGranted(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window title is dropped because the layout carries its own title view, set just
        // below.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialog_fragment_project, container, false);
        mScaleTonicSpinner = rootView.findViewById(R.id.scaleTonicSpinner);
        mScaleSpinner = rootView.findViewById(R.id.scaleSpinner);
        mSequencesNumberOfBarsSpinner = rootView.findViewById(R.id.sequencesNumberOfBarsSpinner);
        mBpmTextView = rootView.findViewById(R.id.bpmTextView);

        // Init default project BPM
        mNewProjectBpm = 120;

        TextView titleTextView = rootView.findViewById(R.id.dialogTitleTextView);
        if (mNewProject == false) {
            titleTextView.setText(getString(R.string.project));
        }
        else {
            titleTextView.setText(getString(R.string.new_project));
            
            // Init default project soundfont
            File soundFontRootPath = mActivity.getExternalFilesDir(null);
            if (soundFontRootPath != null) {
                // The default is midi_sequencer.sf2 in the app's external files directory, and it
                // is taken only if that file already exists.
                String soundfontPath = soundFontRootPath.getPath() + "/" + "midi_sequencer.sf2";
                File file = new File(soundfontPath);
                if (file.exists() == true) {
                    mNewProjectSoundfontPath = soundfontPath;
                }
            }
        }

        mArtistNameEditText = rootView.findViewById(R.id.artistNameEditText);
        if (mNewProject == false) {
            // The text is set before the watcher is attached, so filling the field does not write
            // back to the project.
            mArtistNameEditText.setText(mActivity.mProject.getArtist());
            mArtistNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs on every edit, so the project artist always matches the field. New
                    // projects have no watcher and read the field only when add is pressed.
                    mActivity.mProject.setArtist(editable.toString());
                    mActivity.refreshProjectArtistTextView();
                }
            });
        }

        mProjectNameEditText = rootView.findViewById(R.id.projectNameEditText);
        if (mNewProject == false) {
            mProjectNameEditText.setText(mActivity.mProject.getTitle());
            mProjectNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    mActivity.mProject.setTitle(editable.toString());
                    MainActivityDrawerUtils.INSTANCE.refreshProjectTitleTextView(mActivity);
                }
            });
        }

        LinearLayout soundfontLayout = rootView.findViewById(R.id.soundfontLayout);
        soundfontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when the permission check passes, and it is given this
                // dialog's mode.
                if (mActivity.isStoragePermissionGranted(true) == true) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    SelectSoundfontDialogFragment dialogFragment = SelectSoundfontDialogFragment.newInstance(mNewProject);
                    dialogFragment.show(fm, "select_soundfont_dialog_fragment");
                }
            }
        });
        mSoundfontPathTextView = rootView.findViewById(R.id.soundfontPathTextView);
        if (mNewProject == false) {
            // In edit mode the soundfont shown is the one at index 0 of the project.
            refreshSoundfontPath(mActivity.mProject.getSoundfontPath(0));
        }
        else {
            refreshSoundfontPath(mNewProjectSoundfontPath);
        }

        // The list follows EnumNote order, so a spinner position equals the tonic index that is
        // stored by setScaleTonic and read back in refreshScaleSpinnersSelection.
        List<String> spinnerArrayList = new ArrayList<>();
        for (int i = 0; i < EnumNote.values().length; i++) {
            spinnerArrayList.add(EnumNote.values()[i].title);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_flat_item, spinnerArrayList);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_flat_item);
        mScaleTonicSpinner.setAdapter(arrayAdapter);
        // Listeners are attached only in edit mode; for a new project the selections are read when
        // add is pressed.
        if (mNewProject == false) {
            mScaleTonicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A Spinner also reports selections made in code, so the position chosen by
                    // refreshScaleSpinnersSelection is written back unchanged.
                    if (mActivity.mProject != null) {
                        mActivity.mProject.setScaleTonic(position);
                        NotesPadsFragment fragment = (NotesPadsFragment)mActivity.getSupportFragmentManager().findFragmentByTag("notes_pads_fragment");
                        if (fragment != null) {
                            fragment.refreshPads();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Chord entries are left out. The listener below and the add button both look up
        // EnumScale.values() by the spinner position.
        spinnerArrayList = new ArrayList<String>();
        for (int i = 0; i < EnumScale.values().length; i++) {
            if (EnumScale.values()[i].isChord == false) {
                spinnerArrayList.add(EnumScale.values()[i].title);
            }
        }
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_flat_item, spinnerArrayList);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_flat_item);
        mScaleSpinner.setAdapter(arrayAdapter);
        if (mNewProject == false) {
            mScaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mActivity.mProject != null) {
                        mActivity.mProject.setScaleIntervals(EnumScale.values()[position].intervals);
                        NotesPadsFragment fragment = (NotesPadsFragment)mActivity.getSupportFragmentManager().findFragmentByTag("notes_pads_fragment");
                        if (fragment != null) {
                            fragment.refreshPads();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        spinnerArrayList = new ArrayList<String>();
        // Offers bar counts 1 to 32. Position p stands for p + 1 bars, so a project with 4 bars
        // selects position 3, and a new project starts at position 1, which is 2 bars.
        for (int i = 0; i < 32; i++) {
            spinnerArrayList.add("" + (i + 1));
        }
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_flat_item, spinnerArrayList);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_flat_item);
        mSequencesNumberOfBarsSpinner.setAdapter(arrayAdapter);

        if (mNewProject == true) {
            mSequencesNumberOfBarsSpinner.setSelection(1);
        }
        else {
            mSequencesNumberOfBarsSpinner.setSelection(mActivity.mProject.getSequencesDefaultNumberOfBar() - 1);
        }
        mSequencesNumberOfBarsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This listener is attached in both modes but writes to the project only when
                // editing.
                if ((mActivity.mProject != null) && (mNewProject == false)) {
                    mActivity.mProject.setSequencesDefaultNumberOfBar(position + 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        refreshBpmTextView(mNewProject);

        ImageButton bpmMinusButton = rootView.findViewById(R.id.bpmMinusButton);
        bpmMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrementBpm();
            }
        });
        // Holding the button starts the repeat loop. Returning true consumes the long click, so
        // the single-step click does not fire as well.
        bpmMinusButton.setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        mAutoDecrement = true;
                        repeatUpdateHandler.post(new RptUpdater());
                        return true;
                    }
                }
        );
        bpmMinusButton.setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Returns false so that normal click and long-click detection still run.
                        // Clearing the flag on release or cancel ends the loop the next time
                        // RptUpdater runs.
                        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                                && mAutoDecrement) {
                            mAutoDecrement = false;
                        }
                        return false;
                    }
                }
        );

        ImageButton bpmPlusButton = rootView.findViewById(R.id.bpmPlusButton);
        bpmPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementBpm();
            }
        });
        bpmPlusButton.setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        mAutoIncrement = true;
                        repeatUpdateHandler.post(new RptUpdater());
                        return true;
                    }
                }
        );
        bpmPlusButton.setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                                && mAutoIncrement) {
                            mAutoIncrement = false;
                        }
                        return false;
                    }
                }
        );

        Button addButton = rootView.findViewById(R.id.addButton);
        // Hidden in edit mode, because every change there is already applied as it happens.
        if (mNewProject == false) {
            addButton.setVisibility(View.GONE);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar count is position + 1, and the scale intervals come from EnumScale by
                // spinner position. The soundfont may be null if none was found or chosen.
                mActivity.createNewProject(mNewProjectSoundfontPath,
                                            mNewProjectBpm,
                        mScaleTonicSpinner.getSelectedItemPosition(),
                        EnumScale.values()[mScaleSpinner.getSelectedItemPosition()].intervals,
                        mSequencesNumberOfBarsSpinner.getSelectedItemPosition() + 1,
                        mArtistNameEditText.getText().toString(),
                        mProjectNameEditText.getText().toString());
                dismiss();
            }
        });

        if (mNewProject == true) {
            refreshSoundfontPath(mNewProjectSoundfontPath);
        }

        // The check is on mProject alone, so in new-project mode the scale spinners start at the
        // open project's tonic and scale, if there is one.
        refreshScaleSpinnersSelection();

        return rootView;
    }

    /**
     * In new-project mode the path is also stored for createNewProject. Only the text after the
     * last '/' is shown, so "/x/y/piano.sf2" displays "piano.sf2". A path without '/' is shown
     * whole, and null shows nothing.
     */
    public void refreshSoundfontPath(String soundfontPath) {
        if (mNewProject == true) {
            mNewProjectSoundfontPath = soundfontPath;
        }

        String soundfontName;
        if (soundfontPath != null) {
            soundfontName = soundfontPath.substring(soundfontPath.lastIndexOf("/") + 1);
        }
        else {
            soundfontName = "";
        }
        mSoundfontPathTextView.setText(soundfontName);
    }

    private void refreshScaleSpinnersSelection() {
        if (mActivity.mProject != null) {
            // The modulo keeps the selection inside the note list: with N notes, a stored tonic of
            // N + 2 selects position 2.
            mScaleTonicSpinner.setSelection(mActivity.mProject.getScaleTonic() % EnumNote.values().length);
            // Maps the stored intervals back to a scale index for the spinner.
            int index = EnumScale.getScaleIndexByIntervals(mActivity.mProject.getScaleIntervals());
            mScaleSpinner.setSelection(index);
        }
    }

    /**
     * Takes the mode as a parameter and shows either the project's BPM or the local new-project
     * value.
     */
    public void refreshBpmTextView(boolean newProject) {
        if (newProject == false) {
            mBpmTextView.setText(String.valueOf(mActivity.mProject.getBpm()));
        }
        else {
            mBpmTextView.setText(String.valueOf(mNewProjectBpm));
        }
    }


    /**
     * Keep RptUpdater rescheduling itself. They are set by a long press and cleared on touch up or
     * cancel, or in onDestroyView.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Milliseconds between repeated steps, which gives about 20 BPM steps per second while a
     * button is held.
     */
    private static final int REP_DELAY = 50;
    /**
     * Created without a Looper argument, so it posts to the thread that built the fragment, where
     * the view updates run.
     */
    private final Handler repeatUpdateHandler = new Handler();

    @Override
    public void onDestroyView() {
        mAutoIncrement = false;
        mAutoDecrement = false;
        // Drops any RptUpdater still queued, so no step runs against views that have been
        // destroyed.
        repeatUpdateHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Each run makes one step and then posts a fresh instance while its flag stays set. Increment
     * is checked first.
     */
    private class RptUpdater implements Runnable {
        @Override
        public void run() {
            if (mAutoIncrement) {
                incrementBpm();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            } else if (mAutoDecrement) {
                decrementBpm();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            }
        }
    }

    /**
     * In edit mode the new value goes through the activity, which also refreshes its own BPM
     * display. In new-project mode only the local counter changes. Both paths then update this
     * dialog's text.
     */
    private void incrementBpm() {
        if (mNewProject == false) {
            int newBpm =  mActivity.mProject.getBpm() + 1;
            mActivity.setBpm(newBpm);
            mActivity.refreshBpmTextView();
        }
        else {
            mNewProjectBpm++;
        }
        refreshBpmTextView(mNewProject);
    }

    private void decrementBpm() {
        if (mNewProject == false) {
            int newBpm = mActivity.mProject.getBpm() - 1;
            mActivity.setBpm(newBpm);
            mActivity.refreshBpmTextView();
        }
        else {
            mNewProjectBpm--;
        }
        refreshBpmTextView(mNewProject);
    }
}
