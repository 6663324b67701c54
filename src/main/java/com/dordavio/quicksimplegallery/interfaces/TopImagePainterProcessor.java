/*
 * Cover use is switched separately for folders and images. The remaining methods supply the path,
 * title, folder path and videos/photos line the painters draw.
 */
package com.dordavio.quicksimplegallery.interfaces;

/**
 * Implemented by the list views; the painters ask it whether to draw the top cover image and
 * what it shows.
 */
public interface TopImagePainterProcessor {
    boolean useTopCoverImageForFolders();

    boolean useTopCoverImageForImages();

    String getPathForImage();

    String getTopCoverImageTitle();

    String getTopCoverImageFolderPath();

    String getVideosPhotosLine();
}
