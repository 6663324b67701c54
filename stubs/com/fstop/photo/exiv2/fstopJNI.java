/*
 * Stand-in for the exiv2 JNI binding, done in Java with android.media.ExifInterface: rotateImage
 * writes a copy of an image with a new EXIF orientation.
 */
package com.fstop.photo.exiv2;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class fstopJNI {
    /**
     * Writes toFilename as a copy of fromFilename whose EXIF orientation tag is exifOrientation.
     * Returns 0 on success; on failure -1, and toFilename is removed.
     */
    public static int rotateImage(String fromFilename, String toFilename, int exifOrientation) {
        File to = new File(toFilename);
        try {
            Files.copy(new File(fromFilename).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ExifInterface exif = new ExifInterface(toFilename);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
            exif.saveAttributes();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            to.delete();
            return -1;
        }
    }
}
