/*
 * Receives an image URI as the launching intent's data and opens the ananas image editor on it
 * with its editing features enabled. The result launcher is registered first, the editor is
 * started through it, and the activity then finishes right away. If there is no URI, or building
 * or starting the editor throws, no editor opens.
 */
package com.dordavio.quicksimplegallery.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.dordavio.quicksimplegallery.R;

import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity;
import iamutkarshtiwari.github.io.ananas.editimage.ImageEditorIntentBuilder;

public class ImageEditorProxyActivity extends AppCompatActivity {

    ActivityResultLauncher<Intent> editResultLauncher;

    /**
     * registerForActivityResult must be called before the activity is started, so this runs at the
     * start of onCreate.
     */
    private void setupActivityResultLaunchers() {
        editResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        result.getData();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActivityResultLaunchers();

        // get the uri
        Intent inputIntent = this.getIntent();
        Uri uri = null;
        if(inputIntent != null) {
            uri = inputIntent.getData();
        }
        // With no intent or no data URI, the activity closes without starting the editor.
        if(uri == null) { this.finish(); return; }

        try {
            // start the editor with the received image
            Intent intent = new ImageEditorIntentBuilder(this, uri.toString(), null)
                    .withAddText() // Add text features
                    .withPaintFeature()
                    .withFilterFeature()
                    .withRotateFeature()
                    .withCropFeature()
                    .withBrightnessFeature()
                    .withSaturationFeature()
                    .withBeautyFeature()
                    .withStickerFeature()
                    .withEditorTitle("Photo Editor")
                    .forcePortrait(true) // Force portrait mode
                    .setSupportActionBarVisibility(true)  // Show the action bar
                    .build();

            // The editor is started through the launcher registered earlier.
            EditImageActivity.start(editResultLauncher, intent, ImageEditorProxyActivity.this);
        } catch (Exception e) {
            // Any failure while building or starting the editor shows a toast and logs the message
            // under the "Demo App" tag.
            Toast.makeText(ImageEditorProxyActivity.this, R.string.iamutkarshtiwari_github_io_ananas_not_selected,
                    Toast.LENGTH_SHORT).show();
            Log.e("Demo App", e.getMessage());
        }
        // Runs on every path that reaches it, right after the editor is started or after the error
        // is reported.
        this.finish();
    }

}
