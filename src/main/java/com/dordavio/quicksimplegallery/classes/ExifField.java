/*
 * A plain pair of strings, filled by the code that reads the tags; both start null.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * One EXIF tag as shown in the details: its description and its value.
 */
public class ExifField {
    public String fieldDescription;
    public String fieldValue;
}
