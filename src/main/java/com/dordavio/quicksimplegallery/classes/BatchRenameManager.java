/*
 * Keeps the counter between calls: getNewFilename runs once per file, in order. setCounterStart
 * and setCounterInterval must be called before the first file to apply from it. Each call finds
 * the pattern's tokens with a regex, replaces each one with its value, and appends the old
 * extension. getItems builds the picker list on its first call and returns the same list
 * afterwards.
 */
package com.dordavio.quicksimplegallery.classes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds new file names from a rename pattern. A run of '#' is the counter, padded with zeros to
 * the length of the run, so "img_###" gives img_001, img_002... [name], [folder], [date] and
 * [time] stand for the old name without its extension, the parent folder's name and the file's
 * modification date and time. The old extension is always kept.
 */
public class BatchRenameManager {
    /**
     * "#+" is greedy, so "###" is matched as one token of length 3; the bracketed tokens match
     * only their exact lowercase text.
     */
    private static final Pattern PATTERN_PARTS = Pattern.compile("#+|\\[name\\]|\\[folder\\]|\\[date\\]|\\[time\\]");

    private int mCounter = 1;
    /**
     * Any int is taken: zero keeps every file on the same number, and a negative value counts
     * down.
     */
    private int mCounterInterval = 1;
    private ArrayList<BatchRenameItem> mItems;

    public ArrayList<BatchRenameItem> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<>();
            mItems.add(new BatchRenameItem("#", "Counter: 1, 2, 3..."));
            mItems.add(new BatchRenameItem("###", "Counter with leading zeros: 001, 002, 003..."));
            mItems.add(new BatchRenameItem("[name]", "Original file name, without extension"));
            mItems.add(new BatchRenameItem("[folder]", "Name of the file's folder"));
            mItems.add(new BatchRenameItem("[date]", "Date modified: year-month-day"));
            mItems.add(new BatchRenameItem("[time]", "Time modified: hours-minutes-seconds"));
        }
        return mItems;
    }

    /**
     * Each call takes the current counter and then advances it by the interval, so files are
     * numbered in the order they are passed in. Example: "img_#" for /a/x.jpg gives "img_1.jpg".
     */
    public String getNewFilename(String pattern, String filePath) {
        File file = new File(filePath);
        String oldName = file.getName();
        int dot = oldName.lastIndexOf('.');
        // With dot > 0, a name like ".nomedia" has no extension, while "a.b.jpg" splits into "a.b"
        // and ".jpg".
        String baseName = dot > 0 ? oldName.substring(0, dot) : oldName;
        String extension = dot > 0 ? oldName.substring(dot) : "";
        // File.lastModified returns 0 for a file that does not exist, so [date] then gives the
        // epoch date in the device's time zone.
        Date modified = new Date(file.lastModified());
        File parent = file.getParentFile();

        Matcher matcher = PATTERN_PARTS.matcher(pattern);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String part = matcher.group();
            String value;
            // The run length sets the width: "###" builds "%03d", so 7 gives "007", and 1234 stays
            // "1234" with no truncation.
            if (part.charAt(0) == '#')
                value = String.format(Locale.US, "%0" + part.length() + "d", mCounter);
            else if (part.equals("[name]"))
                value = baseName;
            else if (part.equals("[folder]"))
                value = parent == null ? "" : parent.getName();
            else if (part.equals("[date]"))
                value = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(modified);
            else
                value = new SimpleDateFormat("HH-mm-ss", Locale.US).format(modified);
            // quoteReplacement keeps a '$' or '\' in a name from being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        // Adds the text after the last token; the text before each token is added by
        // appendReplacement.
        matcher.appendTail(result);

        // The counter advances even when the pattern has no '#'.
        mCounter += mCounterInterval;

        // Example: "[name]_##" for /p/cat.png with the counter at 3 gives "cat_03.png".
        return result + extension;
    }

    public void setCounterInterval(int counterInterval) {
        mCounterInterval = counterInterval;
    }

    public void setCounterStart(int counterStart) {
        mCounter = counterStart;
    }
}
