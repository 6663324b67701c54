/*
 * Stand-in for the native folder scanner's result batch: the media files found (name and folder
 * path of each, in step) and the folders walked, each with whether it holds a .nomedia file.
 */
package com.fstop.Native;

public class NativeFolderHolder {
    public int numImages;
    public String[] imageNamesStr;
    public String[] imagePathsStr;
    public String[] folderPathsStr;
    public boolean[] hasNoMedia;
}
