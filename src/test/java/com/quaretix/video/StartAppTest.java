/*
 * Launches MainActivity under Robolectric and checks that the view R.id.dg is visible and that a
 * click on R.id.dh starts SelectorActivity and finishes the home activity. When the system
 * property shot names a file, the decor view is first drawn into a bitmap and written there as
 * PNG.
 */
package com.quaretix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quaretix.video.app.TheApplication;
import com.quaretix.video.app.ui.home.MainActivity;
import com.quaretix.video.app.ui.home.SelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app at its launcher activity; with -Dshot=FILE it saves a picture of the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void homeScreenShowsAndCreateOpensThePicker() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheApplication);
        // setup drives the activity through create, start, resume and visible, so the decor view
        // is attached before it is drawn.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        String shot = System.getProperty("shot");
        if (shot != null && !shot.isEmpty()) {
            // The NATIVE graphics mode on the class is what makes this drawing hold real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(shot).getAbsoluteFile();
            // A relative path resolves against the working directory, and missing folders are
            // made.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.dg).getVisibility());
        home.findViewById(R.id.dh).performClick();
        // Returns the intent handed to startActivity; nothing is actually launched.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
