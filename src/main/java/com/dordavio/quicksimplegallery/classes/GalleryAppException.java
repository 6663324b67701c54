package com.dordavio.quicksimplegallery.classes;

/**
 * Checked error of the app's own file and image operations, caught beside IOException.
 */
public class GalleryAppException extends Exception {
}
