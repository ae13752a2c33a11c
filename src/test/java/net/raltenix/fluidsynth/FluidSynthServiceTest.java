/*
 * Tests FluidSynthService under Robolectric by creating it and taking it from its LocalBinder
 * before each test, then destroying it after. Soundfont loading reports back through a listener
 * whose callbacks are recorded as words in a string. That string shows which callback fired and
 * how often. The tests cover loading the bundled soundfont, a file that is not a soundfont, and a
 * WAV recording made after a note-on.
 */
package net.raltenix.fluidsynth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.raltenix.midisequencer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class FluidSynthServiceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ServiceController<FluidSynthService> controller;
    private FluidSynthService service;
    /**
     * One word per callback, so "loaded " means exactly one onLoaded and no onError.
     */
    private final StringBuilder calls = new StringBuilder();
    private final FluidSynthService.OnLoadSoundFontListener listener = new FluidSynthService.OnLoadSoundFontListener() {
        @Override public void onLoaded() { calls.append("loaded "); }
        @Override public void onError() { calls.append("error "); }
    };

    @Before
    public void bind() {
        controller = Robolectric.buildService(FluidSynthService.class).create();
        service = ((FluidSynthService.LocalBinder) controller.get().onBind(null)).getService();
        service.setOnLoadSoundFontListener(listener);
    }

    @After
    public void unbind() {
        controller.destroy();
    }

    /** Loads a file on the service's thread and waits for the listener on the main thread. */
    private void load(String path) throws InterruptedException {
        int before = calls.length();
        service.loadSoundFont(path);
        // Polls up to 500 times at 20 ms, about ten seconds, and stops at the first new callback.
        // It idles the main looper each round so queued listener calls run. On timeout it returns
        // quietly and the assertions fail.
        for (int i = 0; i < 500 && calls.length() == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String defaultSoundfont() throws IOException {
        // The raw resource is copied to a real file because loadSoundFont takes a path.
        File sf2 = tmp.newFile("midi_sequencer.sf2");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.midi_sequencer)) {
            Files.copy(in, sf2.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return sf2.getPath();
    }

    @Test
    public void loadsTheDefaultSoundfont() throws Exception {
        load(defaultSoundfont());

        assertEquals("loaded ", calls.toString());
        assertTrue(service.getPresets().length > 100);
    }

    @Test
    public void fileThatIsNotASoundfontCallsOnError() throws Exception {
        File text = tmp.newFile("song.sf2");
        // The .sf2 name with text content checks that loading judges the content, not the
        // extension.
        Files.write(text.toPath(), "not a soundfont".getBytes());

        load(text.getPath());

        assertEquals("error ", calls.toString());
    }

    @Test
    public void recordingAfterANoteOnIsNotSilent() throws Exception {
        load(defaultSoundfont());
        File wav = tmp.newFile("take.wav");

        service.startRecording(wav);
        // A note-on on MIDI channel 1 for middle C at velocity 120.
        service.send(new byte[]{(byte) 0x90, 60, 120}, 0, 3);
        // Leaves time for audio to be rendered into the file.
        Thread.sleep(300);
        service.stopRecording();

        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A canonical WAV header is 44 bytes, with the data chunk size at offset 40, so it must
        // equal the file length minus the header.
        assertEquals(data.capacity() - 44, data.getInt(40));
        int peak = 0;
        // Reads 16-bit little-endian samples after the header; the i + 1 bound skips a trailing
        // odd byte.
        for (int i = 44; i + 1 < data.capacity(); i += 2) {
            peak = Math.max(peak, Math.abs(data.getShort(i)));
        }
        assertTrue(peak > 100);
    }
}
