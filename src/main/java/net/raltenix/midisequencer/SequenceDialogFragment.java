/*
 * Shows a dialog that either creates a new sequence or edits an existing one, depending on whether
 * the index passed in its arguments is negative. In edit mode, each widget change is written
 * straight into the project's sequence, and the sequences list fragment, found by its tag, is
 * asked to redraw that one row. In new mode the widgets only hold values until the Add button
 * reads them all at once and appends a sequence. Unless a preference lifts the limit, creating a
 * third sequence is blocked: the form is hidden and a purchase prompt is shown instead. Colour
 * choices are drawn as solid swatches by an inner adapter.
 */
package net.raltenix.midisequencer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.raltenix.midisequencer.project.Sequence;
import net.raltenix.midisequencer.utils.MainActivityInAppUtils;
import net.raltenix.midisequencer.utils.MainActivityToolbarUtils;

public class SequenceDialogFragment extends  DialogFragment {

    /**
     * Host activity, cast once in onCreate; every listener reaches the shared project and the
     * fragment manager through it.
     */
    private MainActivity mActivity;
    public final static String TAG="sequence_dialog_fragment";
    private View mRootView;
    private boolean mNewSequence;
    /**
     * Zero-based index of the sequence being edited, or a negative value meaning a new sequence;
     * mNewSequence is derived from it in onCreate.
     */
    private int mSequenceIndex;

    /**
     * Pass a negative index to create a sequence, otherwise the zero-based index to edit; it is
     * stored in the arguments bundle so onCreate can read it back, including after the fragment is
     * recreated.
     */
    static SequenceDialogFragment newInstance(int index) {

        SequenceDialogFragment dialogFragment = new SequenceDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sequence_index", index);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; a fragment created any other way has none and
        // this line fails.
        mSequenceIndex = getArguments().getInt("sequence_index");
        mNewSequence = mSequenceIndex < 0;
        // The cast assumes the dialog is hosted by MainActivity; any other host throws
        // ClassCastException.
        mActivity = (MainActivity) getActivity();
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); //removes title from top
        mRootView = inflater.inflate(R.layout.dialog_fragment_sequence, container, false);

        ScrollView settingsScrollView = (ScrollView) mRootView.findViewById(R.id.settingsScrollView);
        LinearLayout addDisableLayout = (LinearLayout) mRootView.findViewById(R.id.addDisableLayout);

        Sequence sequence = null;

        TextView dialogTitle = (TextView) mRootView.findViewById(R.id.dialogTitleTextView);
        // The new-sequence title is the default and is replaced when editing; the shown number is
        // index plus one, so index 0 is presented as sequence 1.
        dialogTitle.setText(getString(R.string.new_sequence));

        if (!mNewSequence) {
            dialogTitle.setText(String.format(getString(R.string.edit_sequence_number), mSequenceIndex + 1));
            // Fetched once only to seed the initial selections; the listeners below look the
            // sequence up again by index when they fire.
            sequence = mActivity.mProject.getSequence(this.mSequenceIndex);
        }

        (mRootView.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        List<String> colorsSpinnerItems= Arrays.asList(getResources().getStringArray(R.array.bars_colors));
        Spinner colorsSpinner = (Spinner) mRootView.findViewById(R.id.colorSpinner);
        SpinnerColorAdapter adapter = new SpinnerColorAdapter(getActivity(), android.R.layout.simple_spinner_item, colorsSpinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorsSpinner.setAdapter(adapter);

        if (mNewSequence) {
            // A new sequence starts with a random colour position in the range from 0 to the array
            // length minus one.
            colorsSpinner.setSelection(new Random().nextInt(getResources().getStringArray(R.array.bars_colors).length));
        } else {
            // The stored colour string is mapped back to its position in the same resource array
            // the adapter shows.
            if (sequence != null)
                colorsSpinner.setSelection(indexBarColorString(sequence.getColor()));
            // Listeners are attached only when editing, because in new mode the values are read
            // all together by the Add button.
            colorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The spinner position indexes the same string array the adapter was built
                    // from, so the saved colour is exactly that array entry.
                    String color = getResources().getStringArray(R.array.bars_colors)[position];

                    Sequence sequence = mActivity.mProject.getSequence(mSequenceIndex);
                    sequence.setColor(color);

                    // The list fragment may not be attached; when the tag lookup returns null,
                    // only the model is updated and no redraw happens.
                    SequencesFragment sequencesFragment = (SequencesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("sequences_fragment");
                    if (sequencesFragment != null) {
                        sequencesFragment.refreshSequenceInfo(mSequenceIndex);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }


        // The name field is prefilled and watched only when editing; in new mode its text is read
        // once by the Add button.
        if (!mNewSequence) {
            EditText sequenceNameEditText = (EditText) mRootView.findViewById(R.id.sequenceNameEditText);
            sequenceNameEditText.setText(mActivity.mProject.getSequence(this.mSequenceIndex).getTitle());

            sequenceNameEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Every edit is written to the sequence immediately, so there is no separate
                    // save or cancel for the name.
                    mActivity.mProject.getSequence(mSequenceIndex).setTitle(s.toString());
                    SequencesFragment sequencesFragment = (SequencesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("sequences_fragment");
                    if (sequencesFragment != null) {
                        sequencesFragment.refreshSequenceInfo(mSequenceIndex);
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        Spinner timeSignatureNumeratorSpinner = (Spinner) mRootView.findViewById(R.id.timeSignatureNumeratorSpinner);
        // Spinner position and value are off by one throughout: value n sits at position n - 1, so
        // a numerator of 4 is position 3.
        String[] timeSignatureNumeratorSpinnerItems = getResources().getStringArray(R.array.numerators_array);
        ArrayAdapter timeSignatureNumeratorSpinnerArrayAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_flat_item, timeSignatureNumeratorSpinnerItems);
        timeSignatureNumeratorSpinner.setAdapter(timeSignatureNumeratorSpinnerArrayAdapter);

        if (!mNewSequence) {
            if (sequence != null)
                timeSignatureNumeratorSpinner.setSelection(sequence.getTimeSignatureNumerator() - 1);

            timeSignatureNumeratorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The change goes through the project rather than a setter on the sequence, so
                    // the project applies it for the sequence at this index.
                    mActivity.mProject.setSequenceTimeSignatureNumerator(mSequenceIndex, position + 1);

                    SequencesFragment sequencesFragment = (SequencesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("sequences_fragment");
                    if (sequencesFragment != null) {
                        sequencesFragment.refreshSequenceInfo(mSequenceIndex);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            timeSignatureNumeratorSpinner.setSelection(3); // default is 4
        }

        Spinner timeSignatureDenominatorSpinner = (Spinner) mRootView.findViewById(R.id.timeSignatureDenominatorSpinner);
        // The denominator list reuses the numerators array with the same position + 1 rule, so
        // choosing position 7 stores a denominator of 8.
        String[] timeSignatureDenominatorSpinnerItems = getResources().getStringArray(R.array.numerators_array);
        ArrayAdapter timeSignatureDenominatorSpinnerArrayAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_flat_item, timeSignatureDenominatorSpinnerItems);
        timeSignatureDenominatorSpinner.setAdapter(timeSignatureDenominatorSpinnerArrayAdapter);

        if (!mNewSequence) {
            if (sequence != null)
                timeSignatureDenominatorSpinner.setSelection(sequence.getTimeSignatureDenominator() - 1);

            timeSignatureDenominatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    mActivity.mProject.setSequenceTimeSignatureDenominator(mSequenceIndex, position + 1);

                    SequencesFragment sequencesFragment = (SequencesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("sequences_fragment");
                    if (sequencesFragment != null) {
                        sequencesFragment.refreshSequenceInfo(mSequenceIndex);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            timeSignatureDenominatorSpinner.setSelection(3); // default is 4
        }

        Spinner barsCountSpinner = (Spinner) mRootView.findViewById(R.id.barsCountSpinner);
        List<String> barsCountSpinnerItems = new ArrayList<>();
        // Builds the labels "1" to "32"; position p means p + 1 bars, so a stored bar count is
        // shown only if it lies between 1 and 32.
        for (int i = 0; i < 32; i++) {
            barsCountSpinnerItems.add("" + (i + 1));
        }
        ArrayAdapter barsCountSpinnerArrayAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_flat_item, barsCountSpinnerItems);
        barsCountSpinner.setAdapter(barsCountSpinnerArrayAdapter);

        if (!mNewSequence) {
            if (sequence != null)
                barsCountSpinner.setSelection(sequence.getBarsCount() - 1);

            barsCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    mActivity.mProject.setSequenceBarsCount(mSequenceIndex, position + 1);

                    SequencesFragment sequencesFragment = (SequencesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("sequences_fragment");
                    if (sequencesFragment != null) {
                        sequencesFragment.refreshSequenceInfo(mSequenceIndex);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            // New sequences start with the project's default bar count, converted to its
            // zero-based spinner position.
            barsCountSpinner.setSelection(mActivity.mProject.getSequencesDefaultNumberOfBar() - 1);
        }

        // Add is needed only in new mode, since edits are applied as they happen.
        Button addButton = (Button) mRootView.findViewById(R.id.addButton);
        if (!mNewSequence) {
            addButton.setVisibility(View.GONE);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner colorSpinner = (Spinner) mRootView.findViewById(R.id.colorSpinner);
                Spinner timeSignatureNumeratorSpinner = (Spinner) mRootView.findViewById(R.id.timeSignatureNumeratorSpinner);
                Spinner timeSignatureDenominatorSpinner = (Spinner) mRootView.findViewById(R.id.timeSignatureDenominatorSpinner);
                Spinner barsCountSpinner = (Spinner) mRootView.findViewById(R.id.barsCountSpinner);

                String color = getResources().getStringArray(R.array.bars_colors)[colorSpinner.getSelectedItemPosition()];

                int timeSignatureNumerator = timeSignatureNumeratorSpinner.getSelectedItemPosition() + 1;
                int timeSignatureDenominator = timeSignatureDenominatorSpinner.getSelectedItemPosition() + 1;
                EditText sequenceNameEditText = (EditText) mRootView.findViewById(R.id.sequenceNameEditText);

                // The new sequence takes the project's resolution and track count so it matches
                // the existing ones; bars come from the spinner position plus one, and the name is
                // whatever text was typed, which may be empty.
                mActivity.mProject.addSequence(mActivity.mProject.getResolution(), timeSignatureNumerator, timeSignatureDenominator, mActivity.mProject.getTracksCount(), barsCountSpinner.getSelectedItemPosition() + 1, color, sequenceNameEditText.getText().toString());
                // Assumes addSequence appends at the end: with three sequences after the add, the
                // selected index becomes 2.
                mActivity.mSelectedSequenceIndex = mActivity.mProject.getSequencesCount() - 1;

                // The toolbar's sequence spinner is rebuilt so the new entry can be picked there.
                MainActivityToolbarUtils.INSTANCE.refreshSequencesSpinner(mActivity, mActivity.toolbar);

                SequencesFragment sequencesFragment = (SequencesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("sequences_fragment");
                if (sequencesFragment != null) {
                    // The whole list is refreshed, not one row, because the number of sequences
                    // has changed.
                    sequencesFragment.refreshSequences();
                }

                dismiss();
            }
        });

        // The limit is enforced unless this preference is set; it defaults to false when absent.
        boolean prefLimitlessSequencesEnable = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.prefs_limitless_sequences_enable), false);

        Button buyButton = (Button) mRootView.findViewById(R.id.buyButton);

        if (!mNewSequence) {
            addDisableLayout.setVisibility(View.GONE);
        } else {
            // Without the preference, adding is allowed only while fewer than two sequences exist;
            // with two or more, the form and Add button are hidden and the disable layout stays
            // visible.
            if (prefLimitlessSequencesEnable || (mActivity.mProject.getSequencesCount() < 2)) {
                addDisableLayout.setVisibility(View.GONE);
            } else {
                settingsScrollView.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
            }

            // The buy button gets a listener only in new mode; it starts the in-app purchase
            // request and closes the dialog.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivityInAppUtils.INSTANCE.showInAppBillingRequest(mActivity);

                    dismiss();
                }
            });
        }

        return mRootView;
    }

    /**
     * Linear search returning the first position whose entry equals the given colour string, or -1
     * when none does; the argument must not be null because equals is called on it.
     */
    private int indexBarColorString(String color_string) {
        int index = -1;

        String[] array = getResources().getStringArray(R.array.bars_colors);

        for (int i = 0; i < array.length; i++) {
            if (color_string.equals(array[i])) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Adapter that serves its own list: the super constructor gets no items, so the count and item
     * lookups are overridden to read from strings.
     */
    private class SpinnerColorAdapter extends ArrayAdapter {
        final List<String> strings;
        SpinnerColorAdapter(Context ctx, int txtViewResourceId, List<String> strings) {
            super(ctx, txtViewResourceId);
            this.strings = strings;
        }
        @Override public int getCount() {
            return strings.size();
        }

        @Override public String getItem(int position){
            return strings.get(position);
        }

        @Override public long getItemId(int position){
            return position;
        }

        @NonNull
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // A freshly inflated view gets a run of spaces as its text so the background has width
            // to show, and its colour comes from Color.parseColor, which throws for strings it
            // cannot parse.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
                ((TextView) convertView).setText("                    ");
                convertView.setBackgroundColor(Color.parseColor(strings.get(position)));
            }
            return convertView;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            // Each dropdown row is inflated anew and only its background is set, so rows show the
            // colours as plain blocks without their text.
            TextView txtView = (TextView) getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            txtView.setBackgroundColor(Color.parseColor(strings.get(position)));
            return txtView;
        }
    }
}
