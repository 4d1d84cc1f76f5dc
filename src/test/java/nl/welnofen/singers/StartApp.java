/*
 * A single test starts the server on the standin.port property and opens either the launcher
 * activity or the class named by the screen property through host.open. It runs the host for 1000,
 * then lays out the window's decor view at 480 by 800, draws it into an ARGB bitmap and writes
 * that bitmap as a PNG. NATIVE graphics mode is what makes the draw produce real pixels.
 */
package nl.welnofen.singers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import nl.welnofen.singers.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: starts the stand-in server on its port
 * (-Dstandin.port, 8089), opens the manifest's launcher activity, or the screen named by -Dscreen,
 * lets it run for a second as Android would, and writes a PNG of the screen to -Dpng
 * (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(Integer.getInteger("standin.port", StandInServer.DEFAULT_PORT),
                new File(StandInServer.DEFAULT_FOLDER), StandInServer.DEFAULT_MAX_LISTENERS);
        server.start();
        AndroidHost host = new AndroidHost();
        String screen = System.getProperty("screen", "");
        Activity activity;
        if (screen.isEmpty()) {
            activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        } else {
            // The screen property is a simple class name in nl.welnofen.singers. An unknown name
            // throws ClassNotFoundException, and a class that is not an activity throws
            // ClassCastException from asSubclass.
            activity = host.open(Class.forName("nl.welnofen.singers." + screen).asSubclass(Activity.class)).get();
        }
        host.run(1000);

        View root = activity.getWindow().getDecorView();
        // A fixed measure and layout pin the picture to 480 by 800, whatever size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png + " of " + activity.getClass().getSimpleName());
        server.stop();
    }
}
