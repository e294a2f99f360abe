package au.com.elrebex.myfoodlink;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.myfoodlink.ThirstyCamel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "thirstycamel";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "4.0.3";
}
