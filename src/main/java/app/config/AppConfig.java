package app.config;

/**
 * Build-time application constants.
 */
public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.fieldapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6423101;
  public static final String VERSION_NAME = "6.42.31";
}
