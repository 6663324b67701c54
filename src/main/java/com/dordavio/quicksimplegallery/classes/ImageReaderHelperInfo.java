/*
 * Plain holder of five ints that one call fills and its caller reads; nothing here checks or
 * relates them.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * Filled by CommonFunctions.fillImageReaderHelperInfoFromFile: the EXIF orientation, the size of
 * the stored bitmap and the screen size to fit it to.
 */
public class ImageReaderHelperInfo {
    public int orientation;
    public int bitmapWidth;
    public int bitmapHeight;
    public int screenWidth;
    public int screenHeight;
}
