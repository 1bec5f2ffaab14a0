package com.evrafen;

/**
 * Automatic build config for the debug build type.
 */
public final class BuildConfig {
  public static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";

  public static final String APPLICATION_ID = "com.aistudio.cinestream.mvpdis";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0";
}
