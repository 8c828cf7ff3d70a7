package de.lorleren.android.noteeverythinggdocs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.lorleren.android.noteeverythinggdocs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "adsupported";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "3.0.2";
}
