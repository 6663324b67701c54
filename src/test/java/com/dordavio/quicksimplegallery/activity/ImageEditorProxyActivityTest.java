/*
 * Runs the image edit flow end to end under Robolectric. An image is written to storage and
 * selected in the folder grid. The edit menu item starts an ACTION_EDIT intent, the package
 * manager resolves it to ImageEditorProxyActivity, and the proxy forwards the image to
 * EditImageActivity and finishes. The editor's result is then handed back to the proxy. A second
 * case starts the proxy with no image Uri and expects it to finish without starting anything.
 */
package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;

import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorProxyActivityTest {

    @Test
    public void editFromTheGridReachesTheProxyWhichHandsTheImageToTheEditor() throws Exception {
        Host.setUp();
        File image = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        MainFragmentActivity main = Host.openFolder(null, "DCIM/Camera");
        MainFragmentActivityShareAndPickTest.tapAll(main, true);
        main.onOptionsItemSelectedInternal(R.id.editImageMenuItem);

        // The grid starts the edit for a result with request code 4. The intent carries the image
        // as its data Uri with only read permission, and reading that Uri must give the same bytes
        // as the file.
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, edit.requestCode);
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, edit.intent.getFlags());
        assertEquals(MainFragmentActivityShareAndPickTest.contents(image),
                MainFragmentActivityShareAndPickTest.read(main, List.of(edit.intent.getData())));

        // The system finds the proxy by its EDIT filter.
        ResolveInfo editor = main.getPackageManager().resolveActivity(edit.intent, 0);
        assertEquals(ImageEditorProxyActivity.class.getName(), editor.activityInfo.name);
        ImageEditorProxyActivity proxy = Robolectric.buildActivity(ImageEditorProxyActivity.class, edit.intent).setup().get();

        // The proxy passes the Uri on as the string extra "source_path" and finishes at once, so
        // its result handling is reached only through receiveResult below.
        ShadowActivity.IntentForResult toEditor = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(EditImageActivity.class.getName(), toEditor.intent.getComponent().getClassName());
        assertEquals(edit.intent.getData().toString(), toEditor.intent.getStringExtra("source_path"));
        assertTrue(proxy.isFinishing());

        // The editor is built from the forwarded intent and must report RESULT_OK, with
        // "output_path" naming the same Uri it was given.
        EditImageActivity edited = Robolectric.buildActivity(EditImageActivity.class, toEditor.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(edited).getResultCode());
        Intent result = shadowOf(edited).getResultIntent();
        assertEquals(edit.intent.getData().toString(), result.getStringExtra("output_path"));
        // No assertion follows: delivering the editor's result to the already finishing proxy must
        // not throw.
        shadowOf(proxy).receiveResult(toEditor.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void withoutAnImageTheProxyEnds() {
        Host.setUp();
        // The intent has an image type but no data Uri, so the proxy has nothing to forward.
        ImageEditorProxyActivity proxy = Robolectric.buildActivity(ImageEditorProxyActivity.class,
                new Intent(Intent.ACTION_EDIT).setType("image/jpeg")).setup().get();

        assertTrue(proxy.isFinishing());
        assertNull(shadowOf(proxy).getNextStartedActivity());
    }
}
