package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import rwg.RwgServer;

/**
 * The app's start in its host: the RideWithGPS stand-in on loopback, MainActivity through its
 * lifecycle with TrackerService, and a picture of the main screen in target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * Port 0 is passed, and start returns the port actually in use; the account and route stubs
     * are read from files under stubs/rwg.
     */
    RwgServer server = new RwgServer(0, new File("stubs/rwg/account.txt"), new File("stubs/rwg/routes"));

    @After
    public void tearDown() {
        App.close();
        server.stop();
    }

    @Test
    public void startsAndShowsTheMainScreen() throws Exception {
        int port = server.start();
        // These must be stored before App.launch, because the service logs in while it starts, and
        // launch keeps a server entry that already exists.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("textRWGServer", "http://127.0.0.1:" + port + "/")
                .putString("textRWGEmail", "rider@example.com").putString("textRWGPassword", "secret word").commit();
        MainActivity activity = App.launch();
        // waitFor gives up silently after five seconds, so a login that never finishes shows up as
        // a failed assertEquals on the next line.
        App.waitFor(() -> SharedState.authToken.length() > 0);
        assertEquals(server.authToken(), SharedState.authToken);

        View v = activity.getWindow().getDecorView();
        // The window is never attached to a real screen, so it is measured and laid out by hand to
        // exact pixel sizes before drawing.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/main-screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
