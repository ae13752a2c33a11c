package net.raltenix.midisequencer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.raltenix.fluidsynth.FluidSynthService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as the device does: FluidSynthService bound for real, the default soundfont loaded. */
final class AppHost {

    private static ServiceController<FluidSynthService> sService;

    private AppHost() {
    }

    /**
     * The activity binds FluidSynthService, so the real service must be built and registered
     * before the activity starts.
     */
    static ActivityController<MainActivity> start() {
        Application application = RuntimeEnvironment.getApplication();
        sService = Robolectric.buildService(FluidSynthService.class).create();
        // Robolectric hands this binder to any bindService call for that component, so the
        // activity talks to the real service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, FluidSynthService.class), sService.get().onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() returns before the default soundfont has loaded; the player's presets being set
        // shows that it has loaded.
        waitUntil(() -> controller.get().mPlayer.mPresets != null);
        return controller;
    }

    static FluidSynthService synth() {
        return sService.get();
    }

    /** A finger on the view and off again. */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The release comes 50 ms after the press, by event time.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The first view of the first row of a pads grid. */
    static View firstPad(MainActivity activity, int padsLayoutId) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(padsLayoutId)).getChildAt(0)).getChildAt(0);
    }

    static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        // The activity goes first so it unbinds before its service is destroyed.
        sService.destroy();
    }

    /** Runs the main looper until the condition holds (work of the synth's and player's threads comes back there). */
    static void waitUntil(BooleanSupplier condition) {
        // At most 500 rounds of 20 ms, about 10 s. If the condition never holds, it returns
        // without failing and the caller's asserts report it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last idle runs work that was posted on the final round, even when the condition
        // already held.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
