/*
 * Stand-in for the Ananas image editor's ImageEditorIntentBuilder: builds the intent that opens the
 * editor stand-in on an image. The stand-in has no editing tools and writes no file, so the output
 * path and the tool, title, orientation and action bar choices are accepted and have no effect.
 */
package iamutkarshtiwari.github.io.ananas.editimage;

import android.content.Context;
import android.content.Intent;

public class ImageEditorIntentBuilder {
    static final String SOURCE_PATH = "source_path";
    static final String OUTPUT_PATH = "output_path";

    private final Context mContext;
    private final String mSourcePath;

    public ImageEditorIntentBuilder(Context context, String sourcePath, String outputPath) {
        mContext = context;
        mSourcePath = sourcePath;
    }

    public ImageEditorIntentBuilder withAddText() {
        return this;
    }

    public ImageEditorIntentBuilder withPaintFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withFilterFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withRotateFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withCropFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withBrightnessFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withSaturationFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withBeautyFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withStickerFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withEditorTitle(String title) {
        return this;
    }

    public ImageEditorIntentBuilder forcePortrait(boolean forcePortrait) {
        return this;
    }

    public ImageEditorIntentBuilder setSupportActionBarVisibility(boolean visible) {
        return this;
    }

    public Intent build() {
        return new Intent(mContext, EditImageActivity.class).putExtra(SOURCE_PATH, mSourcePath);
    }
}
