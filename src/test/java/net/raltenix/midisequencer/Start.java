/*
 * Launches the main activity through AppHost, dumps its visible view tree to standard output, then
 * renders the decor view into an ARGB bitmap saved as PNG before stopping the activity. The fixed
 * 480x720 dp qualifier sets the screen size that the dump and the picture reflect, and native
 * graphics mode makes draw paint real pixels.
 */
package net.raltenix.midisequencer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/** The start command (README): launches MainActivity, prints what the screen shows and writes target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h720dp")
public class Start {

    @Test
    public void start() throws IOException {
        ActivityController<MainActivity> controller = AppHost.start();
        View screen = controller.get().getWindow().getDecorView();
        print(screen, "");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        AppHost.stop(controller);
    }

    private static void print(View view, String indent) {
        // A hidden or zero-width view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Layout containers with neither an id nor text print no line, though their children are
        // still visited.
        if (!id.isEmpty() || !text.isEmpty() || !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
            // The indent grows only for printed views, so children of an unprinted container line
            // up under its nearest printed ancestor.
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
