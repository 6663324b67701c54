/*
 * Stand-in for the Ananas image editor's EditImageActivity: it edits nothing and at once returns
 * the given image, unchanged, as the edited result (RESULT_OK, the source path as the output path).
 */
package iamutkarshtiwari.github.io.ananas.editimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;

public class EditImageActivity extends Activity {

    public static void start(ActivityResultLauncher<Intent> launcher, Intent intent, Context context) {
        launcher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sourcePath = getIntent().getStringExtra(ImageEditorIntentBuilder.SOURCE_PATH);
        Intent result = new Intent()
                .putExtra(ImageEditorIntentBuilder.SOURCE_PATH, sourcePath)
                .putExtra(ImageEditorIntentBuilder.OUTPUT_PATH, sourcePath);
        setResult(RESULT_OK, result);
        finish();
    }
}
