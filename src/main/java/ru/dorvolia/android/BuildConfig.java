package ru.dorvolia.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "fund.dorvolia.medialib";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 44;

  public static final String VERSION_NAME = "0.1.3";

  public static final boolean APPMETRICA_ENABLED = true;

  public static final boolean DIRECT_UPDATES_ENABLED = false;

  public static final String APPMETRICA_API_KEY = "YOUR_APPMETRICA_API_KEY";
}
