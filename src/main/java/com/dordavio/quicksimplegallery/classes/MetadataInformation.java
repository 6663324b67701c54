/*
 * Plain data holder: readMetadata writes the fields and callers read them. The lists start empty
 * rather than null, so getTitle and loops over them need no null check.
 */
package com.dordavio.quicksimplegallery.classes;

import java.util.ArrayList;
import java.util.Date;

/**
 * EXIF, XMP and IPTC data of one file, filled by CommonFunctions.readMetadata. Fields stay null
 * (or 0) when the file does not carry them; orientation 0 means not read.
 */
public class MetadataInformation {
    public String cameraMake;
    public String cameraModel;
    public String lens;
    public String caption;
    public ArrayList<String> title = new ArrayList<>();
    public ArrayList<String> description = new ArrayList<>();
    public ArrayList<String> tags = new ArrayList<>();
    public ArrayList<ExifField> listOfExifFields = new ArrayList<>();

    public Date datePhotoTaken;
    public Date dateOriginal;
    public Date dateDigitized;

    public int orientation;
    public int rating;
    public int isFavorite;
    public boolean isPanorama;

    /**
     * Boxed so that null, meaning not read, stays apart from a real 0, such as a latitude on the
     * equator.
     */
    public Float latitude;
    public Float longitude;
    public Float altitude;

    /**
     * Each numeric value and its String form are separate fields; nothing here keeps the two in
     * step.
     */
    public Double fNumber;
    public String fNumberStr;
    public Double focalLength;
    public String focalLengthStr;
    /**
     * Stays null when the file carries no ISO value.
     */
    public Integer isoEquivalent;
    public String exposureTimeStr;
    public String shutterSpeedStr;
    public String exposureBiasStr;
    public String exposureMode;
    public String meteringModeStr;
    public String whiteBalance;
    public String whiteBalanceMode;
    public int flashInfo;
    public String flash;
    public String colorSpace;
    public String sceneType;

    /**
     * The first XMP title (the default language comes first), or "" when there is none.
     */
    public String getTitle() {
        return title.isEmpty() ? "" : title.get(0);
    }
}
