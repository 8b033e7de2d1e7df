/*
 * Runs the app once end to end for a person to look at. It resets the harness, builds the main
 * screen and runs the sync service that screen queued. It then prints the total and each row's
 * three texts, and draws the laid-out window into a PNG. Apart from the harness's check that the
 * sync stopped, nothing is asserted.
 */
package ixdadex.hobotnica.com.ixdadex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app on Robolectric, its host, against the server's replacement serving
 * stubs/obras-data.json: the main screen, then the DatabaseService it starts. Prints what the
 * main screen shows and saves it as target/main-screen.png. Run: mvn -B test -Dtest=MainScreenLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenLauncher {
    @Test
    public void launch() throws Exception {
        // Also starts the harness server if it is not running yet, so the URL printed next is set.
        AppHarness.reset();
        System.out.println("Server's replacement at " + System.getProperty("ixdadex.urlBase"));
        IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();
        // Setup made the screen queue startService; the sync runs here and its results reach the
        // list before printing.
        AppHarness.runStartedService();

        System.out.println("=== " + ((TextView) main.findViewById(R.id.txtTotalobras)).getText());
        ListView list = main.findViewById(R.id.listViewGeneric);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, as the list does when first
            // drawing it.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.txtTitulo)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txtDescripcion)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txtSubtitulo)).getText());
        }
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size from setup's layout pass, so the whole window is
        // captured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must already exist, as it does
        // in a Maven build.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
