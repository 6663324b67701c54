/*
 * Stand-in for the native folder scanner, walking the folders in Java: loopFolders walks each
 * included folder, reports the media files and folders found under it to the FolderScannedProcessor
 * in one NativeFolderHolder per included folder (a folder reached twice is reported once).
 */
package com.fstop.Native;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class NativeMethods {
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp",
            "heic", "heif", "dng", "rw2", "mpo");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "m4v", "3gp", "3gpp", "avi", "mkv",
            "mts", "m2ts", "ts", "wmv", "flv", "mpg", "mpeg", "mov", "webm", "rmvb");
    // Folders that hold thumbnails and caches, not the user's media.
    private static final List<String> NOT_WANTED_FOLDERS = Arrays.asList(".thumbnails", "thumbnails", ".cache", "cache");

    private final FolderScannedProcessor mProcessor;

    private boolean mLoadHiddenFiles;
    private boolean mIgnoreCommonNotWantedFolders;
    private boolean mIgnoreFilesStartingWithDot;
    private boolean mAllowVideo;
    private int mMaxDepth;
    private String[] mExcludedFolders;
    private final HashSet<String> mWalkedFolders = new HashSet<>();
    private final ArrayList<String> mImageNames = new ArrayList<>();
    private final ArrayList<String> mImageFolders = new ArrayList<>();
    private final ArrayList<String> mFolders = new ArrayList<>();
    private final ArrayList<Boolean> mFoldersHaveNoMedia = new ArrayList<>();

    public NativeMethods(FolderScannedProcessor processor) {
        mProcessor = processor;
    }

    /**
     * startFolder, unless empty, is walked before includedFolders. loadHiddenFiles: folders holding a
     * .nomedia file (and all below them) are walked too. ignoreCommonNotWantedFolders: thumbnail and
     * cache folders are skipped. ignoreFilesStartingWithDot: files and folders whose name starts
     * with a dot are skipped. allowVideo: videos are reported besides images. maxDepth: how many
     * folder levels below an included folder are walked, -1 for all. excludedFolders (may be null):
     * these folders and all below them are skipped. The app passes null as the last argument;
     * nothing is read from it.
     */
    public void loopFolders(String startFolder, boolean loadHiddenFiles, boolean ignoreCommonNotWantedFolders,
            boolean ignoreFilesStartingWithDot, boolean allowVideo, int maxDepth, String[] includedFolders,
            String[] excludedFolders, Object unused) {
        mLoadHiddenFiles = loadHiddenFiles;
        mIgnoreCommonNotWantedFolders = ignoreCommonNotWantedFolders;
        mIgnoreFilesStartingWithDot = ignoreFilesStartingWithDot;
        mAllowVideo = allowVideo;
        mMaxDepth = maxDepth;
        mExcludedFolders = excludedFolders == null ? new String[0] : excludedFolders;
        mWalkedFolders.clear();

        ArrayList<String> roots = new ArrayList<>();
        if (!startFolder.isEmpty()) {
            roots.add(startFolder);
        }
        roots.addAll(Arrays.asList(includedFolders));

        for (String root : roots) {
            walk(new File(root), 0);
            if (!mFolders.isEmpty()) {
                mProcessor.onFolderScanned(takeFound());
            }
        }
    }

    private void walk(File folder, int depth) {
        String path = folder.getPath();
        // As on a device from Android 11, Android/data and Android/obb (the apps' folders) are not listed.
        File[] children = path.endsWith("/Android/data") || path.endsWith("/Android/obb") ? null : folder.listFiles();
        if (children == null || isExcluded(path) || !mWalkedFolders.add(path)) {
            return;
        }
        boolean hasNoMedia = new File(folder, ".nomedia").exists();
        mFolders.add(path);
        mFoldersHaveNoMedia.add(hasNoMedia);
        if (hasNoMedia && !mLoadHiddenFiles) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (mIgnoreFilesStartingWithDot && name.startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                boolean notWanted = mIgnoreCommonNotWantedFolders && NOT_WANTED_FOLDERS.contains(name.toLowerCase(Locale.US));
                if (!notWanted && (mMaxDepth < 0 || depth < mMaxDepth)) {
                    walk(child, depth + 1);
                }
            } else if (isMedia(name)) {
                mImageNames.add(name);
                mImageFolders.add(path);
            }
        }
    }

    private boolean isExcluded(String path) {
        for (String excluded : mExcludedFolders) {
            String excludedPath = new File(excluded).getPath();
            if (path.equals(excludedPath) || path.startsWith(excludedPath + "/")) {
                return true;
            }
        }
        return false;
    }

    private boolean isMedia(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        return IMAGE_EXTENSIONS.contains(extension) || (mAllowVideo && VIDEO_EXTENSIONS.contains(extension));
    }

    // What was found since the last call, as a holder; the lists start again empty.
    private NativeFolderHolder takeFound() {
        NativeFolderHolder holder = new NativeFolderHolder();
        holder.numImages = mImageNames.size();
        holder.imageNamesStr = mImageNames.toArray(new String[0]);
        holder.imagePathsStr = mImageFolders.toArray(new String[0]);
        holder.folderPathsStr = mFolders.toArray(new String[0]);
        holder.hasNoMedia = new boolean[mFolders.size()];
        for (int i = 0; i < holder.hasNoMedia.length; i++) {
            holder.hasNoMedia[i] = mFoldersHaveNoMedia.get(i);
        }
        mImageNames.clear();
        mImageFolders.clear();
        mFolders.clear();
        mFoldersHaveNoMedia.clear();
        return holder;
    }
}
