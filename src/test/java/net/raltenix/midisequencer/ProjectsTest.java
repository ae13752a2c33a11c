/*
 * UI tests that drive a freshly started MainActivity through its menu items, dialog fragments and
 * lists, then check the project model, the files on disk and the visible views. They cover new
 * projects, saving and reopening (including an unreadable file and a Java-serialized project),
 * MIDI export that succeeds or fails, MIDI import of one bar, catalog pattern import, a bad
 * soundfont, and the rename, delete, move and new-folder file dialogs. Each test gets its own
 * activity from AppHost.start in start() and releases it in stop(). Helpers run AppHost.waitUntil
 * with an already-true condition after each action, before fragments or views are looked up. Tests
 * that go through the app's storage screens first grant the read and write storage permissions.
 */
package net.raltenix.midisequencer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.raltenix.files_dialogs.CreateDirectoryDialogFragment;
import net.raltenix.files_dialogs.DeleteFileDialogFragment;
import net.raltenix.files_dialogs.MoveFileDialogFragment;
import net.raltenix.files_dialogs.RenameFileDialogFragment;
import net.raltenix.midi.MidiFile;
import net.raltenix.midi.MidiTrack;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midi.event.meta.Tempo;
import net.raltenix.midi.event.meta.TimeSignature;
import net.raltenix.midisequencer.project.MyMidiEventNoteOff;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Project;
import net.raltenix.midisequencer.utils.FragmentUtils;
import net.raltenix.midisequencer.utils.MyMidiParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    /**
     * Holds MIDI and soundfont files that must sit outside the app's projects folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = AppHost.start();
        activity = controller.get();
    }

    @After
    public void stop() {
        AppHost.stop(controller);
    }

    /**
     * Grants both storage permissions on the Robolectric application, so the save, open and export
     * steps in a test can read and write the projects folder.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * This is the folder the save and export dialogs write into and the projects list reads, as
     * the file checks in the tests show.
     */
    private File projectsFolder() {
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.external_storage_folder));
    }

    /**
     * The menu item is delivered straight to onOptionsItemSelected, without a real toolbar tap.
     */
    private void menu(int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        AppHost.waitUntil(() -> true);
    }

    /** The shown dialog fragment of that tag. */
    private Dialog dialog(String tag) {
        AppHost.waitUntil(() -> true);
        // The cast assumes a dialog fragment with this tag exists. If none was shown,
        // findFragmentByTag gives null and the call fails with a NullPointerException.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Note-ons of the pattern, as tick * 1000 + note. */
    private static List<Integer> notes(Pattern pattern) {
        List<Integer> notes = new ArrayList<>();
        for (int i = 0; i < pattern.getTicksCount(); i++) {
            for (MyMidiEventNoteOn noteOn : pattern.getTick(i).getNoteOnEvents()) {
                // For example, note 60 at tick 24 becomes 24060. The encoding only stays
                // unambiguous for note values under 1000.
                notes.add(i * 1000 + noteOn.getNoteValue());
            }
        }
        return notes;
    }

    private void newProjectThroughDialog(String title) {
        FragmentUtils.showProjectDialogFragment(activity, true);
        Dialog dialog = dialog(ProjectDialogFragment.TAG);
        ((EditText) dialog.findViewById(R.id.projectNameEditText)).setText(title);
        // The add button builds the new project from the typed title.
        dialog.findViewById(R.id.addButton).performClick();
        AppHost.waitUntil(() -> true);
    }

    /** The rows of the projects screen, laid out. */
    private RecyclerView projectsList() {
        return laidOut(activity.findViewById(R.id.barsRecyclerView));
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // The list is measured and laid out at a fixed 1000 by 2000 pixels so that it creates its
        // row views. Without this, getChildCount stays 0 and rowTitled finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Opens the projects screen from the menu and clicks the row of that file. */
    private void openFromProjectsList(String fileName) {
        menu(R.id.action_open_project);
        rowTitled(projectsList(), fileName).performClick();
        AppHost.waitUntil(() -> true);
    }

    /**
     * This only scans the direct children, and each one must hold an R.id.title TextView. A title
     * that is missing, or not laid out, throws an AssertionError, so calling it also serves as a
     * check.
     */
    private static View rowTitled(ViewGroup rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    @Test
    public void newProjectDialogReplacesTheProjectWithAnEmptyOneOfThatTitle() {
        Project old = activity.mProject;
        // Non-default track, sequence file name and project are set here, so the assertions below
        // prove that the new-project dialog resets each of them.
        activity.mSelectedTrack = 2;
        activity.mCurrentProjectFileName = "old.msq";

        newProjectThroughDialog("Night drive");

        assertNotSame(old, activity.mProject);
        assertEquals("Night drive", activity.mProject.getTitle());
        assertEquals(0, activity.mSelectedTrack);
        assertEquals(0, activity.mSelectedSequenceIndex);
        assertNull(activity.mCurrentProjectFileName);
        assertEquals("Night drive", ((TextView) activity.findViewById(R.id.projectTitleTextView)).getText().toString());
    }

    @Test
    public void savedProjectReopensFromTheProjectsListWithItsNote() {
        grantStorage();
        Project saved = activity.mProject;
        // Encoded by notes(), this note at tick 24, value 60, reads 24060.
        saved.getPattern(0, 1).getTick(24).addNoteOnEvent(new MyMidiEventNoteOn(60, 100));
        menu(R.id.action_save_project);
        Dialog save = dialog(SaveProjectDialogFragment.TAG);
        ((EditText) save.findViewById(R.id.fileNameEditText)).setText("song");
        save.findViewById(R.id.addButton).performClick();
        assertTrue(new File(projectsFolder(), "song.msq").isFile());
        // Another project replaces the saved one, so reopening has to load the file from disk
        // rather than keep the object in memory.
        newProjectThroughDialog("Other");

        openFromProjectsList("song.msq");

        Project loaded = activity.mProject;
        // A distinct object with the same track count, sequence count, channel and note shows the
        // data came back from the file.
        assertNotSame(saved, loaded);
        assertEquals(saved.getTracksCount(), loaded.getTracksCount());
        assertEquals(saved.getSequencesCount(), loaded.getSequencesCount());
        assertEquals(saved.getTrack(0).getChannel(), loaded.getTrack(0).getChannel());
        assertEquals(Arrays.asList(24060), notes(loaded.getPattern(0, 1)));
        assertEquals("song.msq", activity.mCurrentProjectFileName);
        // one pads screen, with its menu once
        int pads = 0;
        // Exactly one pads fragment, drum or notes, must exist after the load, and the
        // open-project item must appear once in the toolbar menu, so reopening does not stack a
        // second screen or menu.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            pads += fragment instanceof DrumPadsFragment || fragment instanceof NotesPadsFragment ? 1 : 0;
        }
        assertEquals(1, pads);
        int openItems = 0;
        for (int i = 0; i < activity.toolbar.getMenu().size(); i++) {
            openItems += activity.toolbar.getMenu().getItem(i).getItemId() == R.id.action_open_project ? 1 : 0;
        }
        assertEquals(1, openItems);
    }

    @Test
    public void unreadableFileKeepsTheProjectAndLegacySerializedProjectLoads() throws Exception {
        grantStorage();
        File folder = projectsFolder();
        assertTrue(folder.mkdirs());
        // Plain text bytes stand in for a project file that cannot be parsed.
        Files.write(new File(folder, "broken.msq").toPath(), "not a project".getBytes());
        Project legacy = new Project(96, 100, 3, null, 0, new int[]{0, 2, 4, 5, 7, 9, 11}, 1, "", "Legacy");
        legacy.getPattern(0, 2).getTick(12).addNoteOnEvent(new MyMidiEventNoteOn(64, 90));
        // The project is written with plain Java serialization, and opening it must still load it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "legacy.msq")))) {
            out.writeObject(legacy);
        }
        Project current = activity.mProject;

        openFromProjectsList("broken.msq");
        // The failure toast names the file, and the project that was open stays the very same
        // object.
        assertEquals(activity.getString(R.string.project_not_loaded, "broken.msq"), ShadowToast.getTextOfLatestToast());
        assertSame(current, activity.mProject);

        openFromProjectsList("legacy.msq");
        assertEquals("Legacy", activity.mProject.getTitle());
        assertEquals(3, activity.mProject.getTracksCount());
        // 12064 is tick 12, note 64, the note added to the legacy project before it was
        // serialized.
        assertEquals(Arrays.asList(12064), notes(activity.mProject.getPattern(0, 2)));
        assertEquals("legacy.msq", activity.mCurrentProjectFileName);
    }

    @Test
    public void exportedMidiFileHoldsTheSongNotes() {
        grantStorage();
        // Track 1 gets two notes: 40 from tick 0 to 12 and 43 from tick 48 to 60.
        Pattern bass = activity.mProject.getPattern(0, 1);
        bass.getTick(0).addNoteOnEvent(new MyMidiEventNoteOn(40, 100));
        bass.getTick(12).addNoteOffEvent(new MyMidiEventNoteOff(40, 0));
        bass.getTick(48).addNoteOnEvent(new MyMidiEventNoteOn(43, 100));
        bass.getTick(60).addNoteOffEvent(new MyMidiEventNoteOff(43, 0));
        menu(R.id.action_export_midi);
        Dialog export = dialog(ExportMidiDialogFragment.TAG);
        ((EditText) export.findViewById(R.id.exportNameEditText)).setText("song");

        export.findViewById(R.id.exportButton).performClick();

        File file = new File(projectsFolder(), "song.mid");
        MyMidiParser parser = new MyMidiParser(file.getPath());
        // The parsed file has one track more than the project. Project track 0 maps to file track
        // 1, which has no notes, and project track 1 maps to file track 2, which has both notes.
        assertEquals(1 + activity.mProject.getTracksCount(), parser.mTracks.size());
        assertEquals(0, parser.mTracks.get(1).NotesOnCount);
        assertEquals(2, parser.mTracks.get(2).NotesOnCount);
        assertEquals(View.VISIBLE, export.findViewById(R.id.fileExportedLayout).getVisibility());
    }

    @Test
    public void failedExportShowsNoSuccessViews() throws Exception {
        grantStorage();
        // A plain file is written where the projects folder would go, so the export cannot create
        // the folder or write into it.
        Files.write(projectsFolder().toPath(), "a file where the folder should be".getBytes());
        menu(R.id.action_export_midi);
        Dialog export = dialog(ExportMidiDialogFragment.TAG);
        ((EditText) export.findViewById(R.id.exportNameEditText)).setText("song");

        export.findViewById(R.id.exportButton).performClick();

        assertFalse(new File(projectsFolder(), "song.mid").exists());
        // On failure the success layout stays hidden and the settings layout stays shown.
        assertEquals(View.GONE, export.findViewById(R.id.fileExportedLayout).getVisibility());
        assertEquals(View.VISIBLE, export.findViewById(R.id.settingsLayout).getVisibility());
    }

    @Test
    public void importedMidiBarLandsInTheDestinationTrackPattern() throws Exception {
        // 24 ticks a quarter, 4/4: bar 0 holds note 40, bar 1 note 43 one quarter in.
        MidiTrack conductor = new MidiTrack();
        conductor.insertEvent(new Tempo());
        // These arguments set the time signature to 4/4.
        conductor.insertEvent(new TimeSignature(0, 0, 4, 4, 24, 8));
        MidiTrack melody = new MidiTrack();
        melody.insertEvent(new NoteOn(0, 0, 40, 100));
        melody.insertEvent(new NoteOff(24, 0, 40, 0));
        // At 24 ticks per quarter and 4/4, a bar is 96 ticks, so bar 1 spans 96 to 191. The note
        // at 120 starts 24 ticks into it and ends at 192, the bar's end.
        melody.insertEvent(new NoteOn(120, 0, 43, 90));
        melody.insertEvent(new NoteOff(192, 0, 43, 0));
        File file = tmp.newFile("tune.mid");
        new MidiFile(24, new ArrayList<>(Arrays.asList(conductor, melody))).writeToFile(file);

        ImportMidiDialogFragment.newInstance(file.getPath())
                .show(activity.getSupportFragmentManager(), "import_midi_dialog_fragment");
        // The clicks on the track row, on destination spinner position 2 and on bar row 1 carry
        // out the import into pattern (0, 2).
        Dialog dialog = dialog("import_midi_dialog_fragment");
        ((ViewGroup) dialog.findViewById(R.id.tracksLayout)).getChildAt(0).performClick();
        ((Spinner) dialog.findViewById(R.id.destinationTrackSpinner)).setSelection(2);
        ((ViewGroup) dialog.findViewById(R.id.barsLayout)).getChildAt(1).performClick();

        // Only bar 1 is copied, moved so the bar starts at tick 0: 120 − 96 = 24 with note 43
        // gives 24043. Note 40 from bar 0 is left out.
        assertEquals(Arrays.asList(24043), notes(activity.mProject.getPattern(0, 2)));
        // Pattern (0, 0) stays empty, so the import went only to the track chosen in the spinner.
        assertTrue(notes(activity.mProject.getPattern(0, 0)).isEmpty());
    }

    @Test
    public void catalogRockBeatFillsTheDrumTrackPattern() {
        FragmentUtils.showCatalogImportPatternDialogFragment(activity);
        Dialog dialog = dialog(CatalogImportPatternDialogFragment.TAG);
        ViewGroup files = dialog.findViewById(R.id.filesLayout);

        // The "Rock beat" row is only found after the "Drums" row has been clicked. Otherwise
        // rowTitled throws.
        rowTitled(files, "Drums").performClick();
        rowTitled(files, "Rock beat").performClick();

        assertFalse(notes(activity.mProject.getPattern(0, 0)).isEmpty());
    }

    @Test
    public void fileThatIsNoSoundfontShowsTheLoadingError() throws Exception {
        // The file has the .sf2 extension but holds plain text.
        File text = tmp.newFile("notes.sf2");
        Files.write(text.toPath(), "not a soundfont".getBytes());

        activity.mPlayer.setSoundfont(text.getPath(), true);
        // Here the wait has a real condition: it holds until the latest shown dialog is an
        // AppCompat AlertDialog.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // The alert's title must be the soundfont loading error string.
        assertEquals(activity.getString(R.string.error_loading_soundfont),
                ((TextView) error.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void renameToAnExistingNameIsRefused() throws Exception {
        File folder = projectsFolder();
        assertTrue(folder.mkdirs());
        File first = new File(folder, "first.msq");
        File second = new File(folder, "second.msq");
        Files.write(first.toPath(), "1".getBytes());
        Files.write(second.toPath(), "2".getBytes());
        RenameFileDialogFragment.Companion.newInstance(first.getPath())
                .show(activity.getSupportFragmentManager(), "rename_file_dialog_fragment");
        Dialog dialog = dialog("rename_file_dialog_fragment");
        EditText name = dialog.findViewById(R.id.fileNameEditText);
        View renameButton = dialog.findViewById(R.id.renameButton);

        name.setText("second.msq");
        // The target name already exists in the same folder.
        renameButton.performClick();

        // Renaming is refused in three ways: an error shows on the field, the button is disabled,
        // and both files keep their original contents.
        assertEquals(activity.getString(R.string.file_dialog_file_already_exists), name.getError().toString());
        assertFalse(renameButton.isEnabled());
        assertEquals("1", new String(Files.readAllBytes(first.toPath())));
        assertEquals("2", new String(Files.readAllBytes(second.toPath())));
    }

    @Test
    public void deleteDialogRemovesTheFile() throws Exception {
        File folder = projectsFolder();
        assertTrue(folder.mkdirs());
        File file = new File(folder, "old.msq");
        Files.write(file.toPath(), "1".getBytes());
        DeleteFileDialogFragment.Companion.newInstance(file.getPath())
                .show(activity.getSupportFragmentManager(), "delete_file_dialog_fragment");

        // The delete button removes the file from disk and then shows the deleted toast.
        dialog("delete_file_dialog_fragment").findViewById(R.id.deleteButton).performClick();

        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.file_dialog_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveDialogMovesAFolderWithItsFilesAndOpensWithoutAFile() throws Exception {
        File drafts = new File(projectsFolder(), "Drafts");
        File archive = new File(projectsFolder(), "Archive");
        assertTrue(drafts.mkdirs() && archive.mkdir());
        Files.write(new File(drafts, "song.msq").toPath(), "1".getBytes());
        // With no file given, the move button starts disabled.
        MoveFileDialogFragment.Companion.newInstance(null).show(activity.getSupportFragmentManager(), "no_file");
        assertFalse(dialog("no_file").findViewById(R.id.moveButton).isEnabled());
        MoveFileDialogFragment.Companion.newInstance(drafts.getPath()).show(activity.getSupportFragmentManager(), "move");
        Dialog dialog = dialog("move");
        // The dialog starts inside the Drafts folder it is moving, and the move button stays
        // disabled there.
        assertFalse(dialog.findViewById(R.id.moveButton).isEnabled()); // not into itself

        // Going up to the projects folder and picking Archive sets the destination. The move then
        // carries Drafts and its file into Archive.
        dialog.findViewById(R.id.directoryUpLayout).performClick();
        rowTitled(laidOut(dialog.findViewById(R.id.projectsRecyclerView)), "Archive").performClick();
        dialog.findViewById(R.id.moveButton).performClick();

        assertEquals("1", new String(Files.readAllBytes(new File(archive, "Drafts/song.msq").toPath())));
        assertFalse(drafts.exists());
        assertEquals(activity.getString(R.string.file_dialog_file_moved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newFolderRefusesAnEmptyNameAndCreatesANamedOneListedAtOnce() {
        grantStorage();
        assertTrue(projectsFolder().mkdirs());
        // The projects screen is opened first, so the new-folder action runs there and the created
        // folder appears in its list.
        menu(R.id.action_open_project);
        menu(R.id.action_new_folder);
        Dialog dialog = dialog(CreateDirectoryDialogFragment.TAG);
        EditText name = dialog.findViewById(R.id.directoryNameEditText);
        View createButton = dialog.findViewById(R.id.createButton);

        name.setText("");
        // An empty name shows an error, disables the button and creates nothing, so the folder
        // stays empty.
        createButton.performClick();
        assertEquals(activity.getString(R.string.file_dialog_folder_name_can_not_be_empty), name.getError().toString());
        assertFalse(createButton.isEnabled());
        assertEquals(0, projectsFolder().list().length);

        name.setText("Drafts");
        // Typing a non-empty name enables the button again.
        assertTrue(createButton.isEnabled());
        createButton.performClick();
        assertTrue(new File(projectsFolder(), "Drafts").isDirectory());
        // Opening Drafts makes it the current folder, so the next folder is created inside it.
        rowTitled(projectsList(), "Drafts").performClick();

        menu(R.id.action_new_folder);
        dialog = dialog(CreateDirectoryDialogFragment.TAG);
        ((EditText) dialog.findViewById(R.id.directoryNameEditText)).setText("Inner");
        dialog.findViewById(R.id.createButton).performClick();
        assertTrue(new File(projectsFolder(), "Drafts/Inner").isDirectory());
        // This throws if Inner is missing from the refreshed list.
        rowTitled(projectsList(), "Inner");
        // Inner was not created at the top level: the projects folder still holds only Drafts.
        assertArrayEquals(new String[] {"Drafts"}, projectsFolder().list());
    }
}
