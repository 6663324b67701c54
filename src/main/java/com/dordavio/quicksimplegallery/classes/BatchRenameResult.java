/*
 * A data record of one rename's outcome, with public fields set in the constructor and read
 * directly by the display code.
 */
package com.dordavio.quicksimplegallery.classes;

import java.io.Serializable;

/**
 * Outcome of renaming one file. It travels in a Bundle, so it must stay Serializable. mError is
 * null when the rename succeeded.
 */
public class BatchRenameResult implements Serializable {
    public String mFolder;
    public String mOldName;
    public String mNewName;
    /**
     * Shown in red under the names in the results list.
     */
    public String mError;

    public BatchRenameResult(String folder, String oldName, String newName, String error) {
        mFolder = folder;
        mOldName = oldName;
        mNewName = newName;
        mError = error;
    }
}
