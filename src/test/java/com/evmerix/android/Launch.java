/*
 * Starts a local ContentServer on a free port and points the app at it through the evmerix.api
 * system property. It then launches MainActivity under Robolectric and, if that activity started
 * another one, builds the started activity from the same intent. The main looper is drained for
 * about a second, after which the visible texts of the resulting window are printed depth first.
 * Finally the decor view is drawn at 1080x1920 into a PNG.
 */
package com.evmerix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmerix.android.activities.MainActivity;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start (README: mvn -B -q test -Dtest=Launch): starts the content server
 * stand-in, launches App and MainActivity, follows the screen it opens, prints that screen's texts
 * and saves a screenshot to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Port 0 lets the server bind any free port; getPort is read only after start, so the
        // property below carries the real port.
        ContentServer server = new ContentServer(0);
        server.start();
        // The property is set before any activity is built, so the app's first requests already go
        // to the local server.
        System.setProperty("evmerix.api", "http://127.0.0.1:" + server.getPort());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first activity started by MainActivity is followed; its class is loaded by name
        // from the intent's component, so the intent must name one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Fifty rounds of draining the main looper with 20 ms sleeps give background requests
        // about one second to post their results before the screen is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // A fixed measure and layout pass gives the tree a size; drawing views that were never
        // laid out would leave them at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // when the test runs.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Prints the non-empty text of each visible TextView in tree order, two spaces in. A view that
     * is not VISIBLE ends the walk for its whole subtree, so children of hidden parents never
     * print.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
