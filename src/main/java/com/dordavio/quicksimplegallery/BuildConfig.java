package com.dordavio.quicksimplegallery;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dordavio.gallery.elite.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "galleryElite";
  public static final int VERSION_CODE = 222;
  public static final String VERSION_NAME = "1.30";
}
