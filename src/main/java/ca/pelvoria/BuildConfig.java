package ca.pelvoria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ca.pelvoria";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oye";
  public static final int VERSION_CODE = 20230321;
  public static final String VERSION_NAME = "2.0";
}
