package quarivik.jeeoplus;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "quarivik.jeeoplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "retail";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "2.4.3";
}
