package ctpl.util;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelrotor.ctprinter.ctpl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "F18";
  public static final int VERSION_CODE = 1180;
  public static final String VERSION_NAME = "1.1.8";
}
