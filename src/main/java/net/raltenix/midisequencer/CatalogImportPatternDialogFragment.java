/*
 * Lets the user browse a "catalog" folder under the app's external files directory and import MIDI
 * files (kar, mid, midi) into the pattern that the selected track uses in the selected sequence of
 * the activity's project. Every navigation goes through getDir, which updates the breadcrumbs,
 * rebuilds three lists from the same folder (main files, files whose name contains "over", files
 * whose name contains "fill"), and saves the folder in preferences. The key for that preference
 * depends on whether the selected track is in drums pads mode. Tapping a row calls importFile with
 * flags that depend on the list, passing the speed and pitch chosen with the buttons. The activity
 * reference is taken in onCreate, so onCreate must run before onCreateView builds anything.
 */
package net.raltenix.midisequencer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Track;

public class CatalogImportPatternDialogFragment extends DialogFragment {

  public static final String TAG = "catalog_import_pattern_dialog_fragment";

  /**
   * Host activity, cast in onCreate; all project, selection, panic and player calls go through it,
   * so hosting this dialog in any other activity fails with a ClassCastException.
   */
  private MainActivity mActivity;

  private View mRootView;
  private TextView mBreadcrumbsTextView;
  private TextView mSpeedTextView;
  private TextView mPitchTextView;

  /**
   * Speed multiplier passed to the import, kept by the buttons in the range 0.125 to 16: halving
   * steps below 1, whole steps above.
   */
  private float mSpeed;
  /**
   * Transposition in semitones passed to the import, kept by the buttons between -48 and 48.
   */
  private int mPitch;

  /**
   * Child index in the main files layout of the highlighted row, or -1 when no row is highlighted;
   * the click handlers use it to un-highlight the previous row.
   */
  private int mSelectedPatternRowIndex;
  /**
   * Same as the main-list index, but for the "over" list, where child indexes count only file
   * rows.
   */
  private int mSelectedPatternOverIndex;
  private int mSelectedPatternFillIndex;
  private List<String> mAllowedExtensions;
  /**
   * Absolute catalog root; it is removed from paths to build the breadcrumb text and the relative
   * paths stored in and compared against the pattern.
   */
  private String mCatalogDirPath;
  private LinearLayout mImportSucceedLayout;

  public CatalogImportPatternDialogFragment() {
    // Required empty public constructor
  }

  /**
   * Passes an empty arguments bundle, so nothing about the selection is saved with the fragment;
   * all state is read from the activity when the view is built.
   */
  public static CatalogImportPatternDialogFragment newInstance() {
    CatalogImportPatternDialogFragment fragment = new CatalogImportPatternDialogFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mActivity = (MainActivity) getActivity();

    // Every time the fragment is created, speed and pitch start neutral (1x, no transposition);
    // they are not restored from preferences.
    mSpeed = 1.0f;
    mPitch = 0;
    mSelectedPatternOverIndex = -1;
    mSelectedPatternFillIndex = -1;

    setStyle(DialogFragment.STYLE_NORMAL, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view builds its own title text, so the window's title bar is removed; the call has to
    // come before the dialog's content is set.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Extensions are compared after lower-casing, so "SONG.MID" also matches.
    mAllowedExtensions = new ArrayList<>();
    mAllowedExtensions.add("kar");
    mAllowedExtensions.add("mid");
    mAllowedExtensions.add("midi");

    mRootView = inflater.inflate(R.layout.dialog_fragment_catalog_import_pattern, container, false);
    ((TextView) mRootView.findViewById(R.id.dialogTitleTextView)).setText(getString(R.string.catalog));

    mImportSucceedLayout = (LinearLayout) mRootView.findViewById(R.id.importSucceedLayout);

    mRootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    mRootView.findViewById(R.id.sdCardButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mActivity.showImportMidiOpenFileFragment();
        dismiss();
      }
    });

    ImageButton clearPatternButton = mRootView.findViewById(R.id.clearPatternImageButton);
    // A short tap only shows a hint; clearing needs a long press, which makes it harder to wipe a
    // pattern by accident.
    clearPatternButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Toast.makeText(getActivity(), getString(R.string.long_press_to_clean_pattern), Toast.LENGTH_SHORT).show();
      }
    });
    clearPatternButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // The pattern is found in two steps: the selected sequence maps each track index to a
        // pattern index, and that index is what the project clears.
        int sequenceIndex = mActivity.mSelectedSequenceIndex;
        int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
        mActivity.mProject.clearPattern(patternIndex);
        Toast.makeText(getActivity(), getString(R.string.pattern_cleared), Toast.LENGTH_SHORT).show();

        Track selectedTrack = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
        // getTrack may return null for the selected index; in that case the pattern is still
        // cleared but no panic is sent.
        if (null != selectedTrack) {
          mActivity.sendMidiPanic(selectedTrack.getChannel());
        }
        // Returning true consumes the long press, so the short-tap hint toast does not show as
        // well.
        return true;
      }
    });

    mBreadcrumbsTextView = mRootView.findViewById(R.id.breadcrumbsTextView);

    mSpeedTextView = mRootView.findViewById(R.id.speedTextView);
    mSpeedTextView.setText(String.format(getString(R.string.float_to_string), mSpeed));
    ImageButton speedMinusButton = mRootView.findViewById(R.id.speedMinusButton);
    speedMinusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Below or at 1 the speed halves: 1 -> 0.5 -> 0.25 -> 0.125. It stops there because 0.125
        // is not greater than 1/8. Above 1 it steps down by one, so from 3 it goes to 2 and then
        // 1.
        if (mSpeed <= 1.0f && mSpeed > 1.0f / 8.0f)
          mSpeed /= 2.0f;
        else if (mSpeed > 1.0f)
          mSpeed--;
        mSpeedTextView.setText(String.format(getString(R.string.float_to_string), mSpeed));
      }
    });
    ImageButton speedPlusButton = mRootView.findViewById(R.id.speedPlusButton);
    speedPlusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The reverse of the minus button: 0.125 doubles back up to 1, then whole steps up to 16.
        // Because halving and doubling by 2 are exact for floats, the 1.0 boundary is reached
        // exactly.
        if (mSpeed < 1.0f)
          mSpeed *= 2.0f;
        else if (mSpeed < 16.0f)
          mSpeed++;
        mSpeedTextView.setText(String.format(getString(R.string.float_to_string), mSpeed));
      }
    });

    mPitchTextView = mRootView.findViewById(R.id.pitchTextView);
    mPitchTextView.setText(String.format(getString(R.string.int_to_string), mPitch));
    ImageButton pitchMinusButton = mRootView.findViewById(R.id.pitchMinusButton);
    pitchMinusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mPitch > -48)
          mPitch--;
        mPitchTextView.setText(String.format(getString(R.string.int_to_string), mPitch));
      }
    });
    pitchMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // A long press jumps an octave only if the result stays at or above -48; at -40 nothing
        // changes, because -52 would pass the floor.
        if (mPitch >= -36)
          mPitch -= 12;
        mPitchTextView.setText(String.format(getString(R.string.int_to_string), mPitch));
        return true;
      }
    });
    ImageButton pitchPlusButton = mRootView.findViewById(R.id.pitchPlusButton);
    pitchPlusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mPitch < 48)
          mPitch++;
        mPitchTextView.setText(String.format(getString(R.string.int_to_string), mPitch));
      }
    });
    pitchPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Jumps up an octave only while the result stays at or below 48; for example 36 becomes
        // 48, but 40 does not change.
        if (mPitch <= 36)
          mPitch += 12;
        mPitchTextView.setText(String.format(getString(R.string.int_to_string), mPitch));
        return true;
      }
    });

    boolean drummer = false;

    // Drum tracks and other tracks remember separate last folders, so a drum track reopens where
    // drum patterns were last browsed.
    Track selectedTrack = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
    if (null != selectedTrack && selectedTrack.getPadsMode() == Track.PADS_MODE_DRUMS) {
      drummer = true;
    }

    mCatalogDirPath = getActivity().getExternalFilesDir(null) + "/catalog";

    SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
    String path = "";
    if (drummer) {
      // If no folder was saved yet, the catalog root is the default.
      path = prefs.getString(getString(R.string.prefs_last_catalog_import_pattern_dir_path_drum), mCatalogDirPath);
    } else {
      path = prefs.getString(getString(R.string.prefs_last_catalog_import_pattern_dir_path), mCatalogDirPath);
    }
    File catalogDir = new File(path);
    // A saved folder that has since been deleted falls back to the root, so the lists are never
    // built from a missing path.
    if (!catalogDir.exists()) {
      path = mCatalogDirPath;
    }

    getDir(path);

    return mRootView;
  }

  private void refreshFilesLayout(String path) {
    // Reset first, because the loop below only sets it when a file matches the pattern's stored
    // path.
    mSelectedPatternRowIndex = -1;

    int sequenceIndex = mActivity.mSelectedSequenceIndex;
    int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
    Pattern selectedPattern = mActivity.mProject.getPattern(patternIndex);

    LinearLayout filesLayout = (LinearLayout) mRootView.findViewById(R.id.filesLayout);
    filesLayout.removeAllViews();
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // listFiles returns null when the path is not a readable directory; the lists then stay empty,
    // apart from the "../" row.
    File[] files = new File(path).listFiles();
    // Sorting gives a stable order, so row indexes computed below match the order in which
    // children are added.
    if (null != files)
      Arrays.sort(files);

    int directoriesCpt = 0;

    // No "../" row at the catalog root or the filesystem root, so the list cannot step above the
    // catalog folder, and getParentFile below is never called on "/".
    if (!path.equals("/") && !path.equals(mCatalogDirPath)) {
      // The "../" row counts as a directory row, so file row indexes stay equal to their child
      // positions in the layout.
      directoriesCpt++;
      // path has a parent
      File currentDir = new File(path);
      // add "../" line
      ViewGroup row = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_catalog_import_pattern_row, filesLayout, false);
      ((TextView) row.findViewById(R.id.title)).setText("../");
      ImageView iconImageView = (ImageView) row.findViewById(R.id.icon);
      iconImageView.setImageResource(R.drawable.icon_folder_000000);
      if (!currentDir.canRead()) {
        iconImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.danger));
      } else {
        iconImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.folder));
      }
      row.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Readability is checked again at click time, not only when the row is drawn; an
          // unreadable folder shows an alert instead of opening.
          if (currentDir.canRead()) {
            getDir(currentDir.getParentFile().getPath());
          } else {
            new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon_folder_open_ffffff)
                    .setTitle("[" + currentDir.getName() + "] folder can't be read!")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog,
                                                  int which) {
                              }
                            }).show();
          }
        }
      });
      filesLayout.addView(row);
    }

    if (null != files) {
      // folders
      for (final File file : files) {
        // All folders are added in a first pass and files in a second, so folders always come
        // before files whatever the sort order.
        if (file.isDirectory()) {
          directoriesCpt++;
          ViewGroup row = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_catalog_import_pattern_row, filesLayout, false);
          ((TextView) row.findViewById(R.id.title)).setText(file.getName());
          ImageView iconImageView = (ImageView) row.findViewById(R.id.icon);
          iconImageView.setImageResource(R.drawable.icon_folder_000000);
          if (!file.canRead()) {
            iconImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.danger));
          } else {
            iconImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.folder));
          }
          row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              if (file.canRead()) {
                getDir(file.getPath());
              } else {
                new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon_folder_open_ffffff)
                        .setTitle("[" + file.getName() + "] folder can't be read!")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog,
                                                      int which) {
                                  }
                                }).show();
              }
            }
          });
          filesLayout.addView(row);
        }
      }

      // files
      int filesCpt = 0;
      for (File file : files) {
        if (file.isFile()) {
          // Names containing "fill" or "over" in any letter case are left out here; they are shown
          // in their own lists by the two methods below.
          if (file.getName().toLowerCase().contains("fill") || file.getName().toLowerCase().contains("over"))
            continue;
          // The extension is the text after the last dot. A name with no dot gives its whole name
          // as the extension, and a name ending in a dot yields a segment that is not in the
          // allowed list.
          String[] parts = file.getName().split("\\.");
          String extension = parts[parts.length - 1];
          if (mAllowedExtensions.contains(extension.toLowerCase())) {
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_catalog_import_pattern_row, filesLayout, false);
            ((TextView) row.findViewById(R.id.title)).setText(file.getName().replaceAll("\\.[^.]*$", ""));
            final String selectedPath = file.getPath();
            // The child position of this row: with a "../" row and two folders, directoriesCpt is
            // 3, so the first matching file is child 3, the next child 4.
            final int fRowIndex = filesCpt + directoriesCpt;
            row.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                // Main-list files are imported with pre set to true and fill set to false; the
                // selection highlight moves only after the import returns.
                importFile(selectedPath, true, false);

                if (mSelectedPatternRowIndex >= 0) {
                  LinearLayout filesLayout = (LinearLayout) mRootView.findViewById(R.id.filesLayout);
                  filesLayout.getChildAt(mSelectedPatternRowIndex).setSelected(false);
                }
                mSelectedPatternRowIndex = fRowIndex;
                v.setSelected(true);
              }
            });
            // Compares the file's path relative to the catalog root with the path the pattern
            // stored at its last import, so reopening the dialog highlights the file currently
            // loaded.
            if (selectedPath.replace(mCatalogDirPath, "").equals(selectedPattern.getCatalogPatternPath(false, false))) {
              row.setSelected(true);
              mSelectedPatternRowIndex = fRowIndex;
            }
            filesLayout.addView(row);
            filesCpt++;
          }
        }
      }
    }
  }

  private void refreshOverFilesLayout(String path) {
    mSelectedPatternOverIndex = -1;

    int sequenceIndex = mActivity.mSelectedSequenceIndex;
    int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
    Pattern selectedPattern = mActivity.mProject.getPattern(patternIndex);
    LinearLayout filesLayout = (LinearLayout) mRootView.findViewById(R.id.overFilesLayout);
    filesLayout.removeAllViews();
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    File[] files = new File(path).listFiles();
    if (null != files)
      Arrays.sort(files);
    // Here the index counts only file rows, because this list has no folders or "../" row.
    int filesCpt = 0;
    if (null != files) {
      for (File file : files) {
        if (file.isFile()) {
          // A name containing both "over" and "fill" passes this check and the one in the fill
          // list, so such a file is listed twice.
          if (!file.getName().toLowerCase().contains("over"))
            continue;
          String[] parts = file.getName().split("\\.");
          String extension = parts[parts.length - 1];
          if (mAllowedExtensions.contains(extension.toLowerCase())) {
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_catalog_import_pattern_row, filesLayout, false);
            ((TextView) row.findViewById(R.id.title)).setText(file.getName().replaceAll("\\.[^.]*$", ""));
            final String selectedPath = file.getPath();
            final int fFilesCpt = filesCpt;
            row.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                // "over" files are imported with pre set to false, which importFile turns into the
                // "over" slot (true) when storing the catalog path.
                importFile(selectedPath, false, false);

                if (mSelectedPatternOverIndex >= 0) {
                  LinearLayout filesLayout = (LinearLayout) mRootView.findViewById(R.id.overFilesLayout);
                  filesLayout.getChildAt(mSelectedPatternOverIndex).setSelected(false);
                }
                mSelectedPatternOverIndex = fFilesCpt;
                v.setSelected(true);
              }
            });
            if (selectedPath.replace(mCatalogDirPath, "").equals(selectedPattern.getCatalogPatternPath(false, true))) {
              row.setSelected(true);
              mSelectedPatternOverIndex = filesCpt;
            }
            filesLayout.addView(row);
            filesCpt++;
          }
        }
      }
    }
    LinearLayout overFilesMainLayout = (LinearLayout) mRootView.findViewById(R.id.overFilesMainLayout);
    // The whole "over" section is hidden when the folder holds no matching file.
    overFilesMainLayout.setVisibility(filesCpt > 0 ? View.VISIBLE : View.GONE);
  }

  private void refreshFillFilesLayout(String path) {
    mSelectedPatternFillIndex = -1;

    int sequenceIndex = mActivity.mSelectedSequenceIndex;
    int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
    Pattern selectedPattern = mActivity.mProject.getPattern(patternIndex);
    LinearLayout filesLayout = (LinearLayout) mRootView.findViewById(R.id.fillFilesLayout);
    filesLayout.removeAllViews();
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    File[] files = new File(path).listFiles();
    if (null != files)
      Arrays.sort(files);
    int filesCpt = 0;
    if (null != files) {
      for (File file : files) {
        if (file.isFile()) {
          if (!file.getName().toLowerCase().contains("fill"))
            continue;
          String[] parts = file.getName().split("\\.");
          String extension = parts[parts.length - 1];
          if (mAllowedExtensions.contains(extension.toLowerCase())) {
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_catalog_import_pattern_row, filesLayout, false);
            ((TextView) row.findViewById(R.id.title)).setText(file.getName().replaceAll("\\.[^.]*$", ""));
            final String selectedPath = file.getPath();
            final int fFilesCpt = filesCpt;
            row.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                // Fill files are imported with both pre and fill set to true, so the stored path
                // goes to the fill slot, matching the getCatalogPatternPath(true, false) lookup
                // below.
                importFile(selectedPath, true, true);

                if (mSelectedPatternFillIndex >= 0) {
                  LinearLayout filesLayout = (LinearLayout) mRootView.findViewById(R.id.fillFilesLayout);
                  filesLayout.getChildAt(mSelectedPatternFillIndex).setSelected(false);
                }
                mSelectedPatternFillIndex = fFilesCpt;
                v.setSelected(true);
              }
            });
            if (selectedPath.replace(mCatalogDirPath, "").equals(selectedPattern.getCatalogPatternPath(true, false))) {
              row.setSelected(true);
              mSelectedPatternFillIndex = filesCpt;
            }
            filesLayout.addView(row);
            filesCpt++;
          }
        }
      }
    }
    LinearLayout fillFilesMainLayout = (LinearLayout) mRootView.findViewById(R.id.fillFilesMainLayout);
    // Hidden like the "over" section when there is nothing to show.
    fillFilesMainLayout.setVisibility(filesCpt > 0 ? View.VISIBLE : View.GONE);
  }

  private void getDir(String path) {
    // At the root the relative path is empty and the breadcrumbs are hidden; below it, they show
    // something like "/drums/rock".
    String relativePath = path.replace(mCatalogDirPath, "");
    if (relativePath.length() > 0) {
      mBreadcrumbsTextView.setText(relativePath);
      mBreadcrumbsTextView.setVisibility(View.VISIBLE);
    } else {
      mBreadcrumbsTextView.setVisibility(View.GONE);
    }
    // All three lists are rebuilt from the same folder; each one resets its own selection index
    // and reads the current pattern again, so their order does not matter.
    refreshFilesLayout(path);
    refreshOverFilesLayout(path);
    refreshFillFilesLayout(path);

    SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    Track selectedTrack = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
    // Worked out again on each call, not cached, so the key always follows the current track's
    // pads mode.
    boolean drummer = null != selectedTrack && selectedTrack.getPadsMode() == Track.PADS_MODE_DRUMS;
    if (drummer) {
      edit.putString(getString(R.string.prefs_last_catalog_import_pattern_dir_path_drum), path);
    } else {
      edit.putString(getString(R.string.prefs_last_catalog_import_pattern_dir_path), path);
    }
    // apply writes in the background, so the folder is saved without blocking the UI thread.
    edit.apply();
  }

  /**
   * Imports into the pattern of the selected track in the selected sequence. pre and fill pick the
   * slot: main (true, false), "over" (false, false) or fill (true, true). The same file can fill
   * different slots of one pattern.
   */
  private void importFile(String selectedPath, boolean pre, boolean fill) {
    File selectedFile = new File(selectedPath);

    // import selected pattern into current selected track
    int selectedTrack = mActivity.mSelectedTrack;
    List<Integer> selectedTracks = new ArrayList<>();
    // Builds the index list 0 to 63 and passes it as the track selection of the import.
    for (int st = 0; st < 64; st++) {
      selectedTracks.add(st);
    }
    int sequenceIndex = mActivity.mSelectedSequenceIndex;
    int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(selectedTrack);
    Pattern pattern = mActivity.mProject.getPattern(patternIndex);

    // The import starts at tick 0 and uses the project's resolution together with the speed and
    // pitch chosen in this dialog.
    pattern.importFromMidiFile(
            selectedFile.getPath(),
            selectedTracks,
            0L,
            mActivity.mProject.getResolution(),
            mSpeed,
            mPitch,
            pre,
            fill);
    // The path stored is relative to the catalog root, the same form the three refresh methods
    // compare against. !pre turns the over-list call (pre false) into the "over" slot.
    pattern.setCatalogPatternPath(selectedFile.getPath().replace(mCatalogDirPath, ""), fill, !pre);

    Track track = mActivity.mProject.getTrack(selectedTrack);
    if (null != track) {
      // A panic on the track's channel after replacing the pattern.
      mActivity.sendMidiPanic(track.getChannel());
    }

    AnimationSet set = new AnimationSet(true);
    // setFillAfter keeps the end state of the set, so the banner stays faded out once both
    // animations finish.
    set.setFillAfter(true);
    set.addAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_short));
    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    // The fade-out starts one second after the set begins, so the banner fades in, stays shown,
    // then fades away.
    fadeOut.setStartOffset(1000);
    set.addAnimation(fadeOut);
    mImportSucceedLayout.startAnimation(set);
    // Made visible so the animation can be seen.
    mImportSucceedLayout.setVisibility(View.VISIBLE);

    // The player is started right after each import, so the chosen file can be heard from the
    // dialog.
    mActivity.startPlayer(false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setTitle("project dialog fragments");

    return dialog;
  }

}
