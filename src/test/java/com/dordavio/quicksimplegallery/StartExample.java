/*
 * Runs the app once on the media of a given folder and reports what the main screen shows. After
 * Host.setUp the folder is copied into storage, the launcher activity starts and its scan services
 * run. The drawn screen is then written as a PNG, and the visible texts are printed in view-tree
 * order.
 */
package com.dordavio.quicksimplegallery;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * README's start: copies the folder named by -Dmedia into the device storage, registers the MediaStore stand-in,
 * grants the storage permission, launches the launcher activity, saves target/screen.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        String media = System.getProperty("media");
        if (media == null) {
            // Without -Dmedia nothing is set up and the run fails at once.
            throw new IllegalArgumentException("give the folder of images and videos with -Dmedia=PATH");
        }
        Host.setUp();
        Host.copyIntoStorage(new File(media));
        // No intent, so the activity starts as it would from the launcher.
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();

        // Drawn as the device shows it once the thumbnails the screen asks for have been made
        Bitmap bitmap = Host.drawScreen(activity);
        // The path is relative to the working directory; if its folder is missing,
        // FileOutputStream throws FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png. Visible texts:");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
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
