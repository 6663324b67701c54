/*
 * Wraps one java.io.File built from a path and forwards each UniversalFile operation to it, so
 * nothing about the file is cached here. Errors turn into false, zero or null return values in the
 * way java.io.File reports them. The exceptions are the stream getters, which throw.
 */
package com.dordavio.quicksimplegallery.classes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file the app may read and write directly through java.io.File. Unlike the SAF variants, every
 * getter reads the file system at the time of the call.
 */
public class UniversalLocalFile extends UniversalFile {

    /**
     * Built once from the constructor's path and never reassigned; every method works on this same
     * path.
     */
    File mFile;

    public UniversalLocalFile(String path) {
        mFile = new File(path);
    }

    @Override
    public boolean createNewFile() {
        try {
            // Returns false, not an error, when a file already exists at the path.
            return mFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            // Covers failures such as a missing parent folder: the failure is logged and reported
            // as false.
            return false;
        }
    }

    @Override
    public boolean delete() {
        return mFile.delete();
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public String getAbsolutePath() {
        return mFile.getAbsolutePath();
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(mFile);
    }

    @Override
    public Long getLastModified() {
        // java.io.File gives 0 for a missing file, so this is never null, only boxed.
        return mFile.lastModified();
    }

    @Override
    public String getName() {
        return mFile.getName();
    }

    /**
     * Opening the stream creates the file, or empties it when it already exists.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(mFile);
    }

    @Override
    public String getParentPath() {
        // Null when the path has no parent part, for example a bare name like "a.jpg".
        return mFile.getParent();
    }

    @Override
    public long getSize() {
        // 0 for a missing file as well as for an empty one.
        return mFile.length();
    }

    /**
     * Moves the file to dest's path, which may lie in another folder of the same storage.
     */
    @Override
    public boolean renameTo(UniversalFile dest) {
        // Only the destination's absolute path is used; dest itself is not changed. False covers
        // any failure, including a target in another storage.
        return mFile.renameTo(new File(dest.getAbsolutePath()));
    }
}
