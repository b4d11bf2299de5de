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

  /**
   * The maker's central servers (activation, kill switch, logo) are reached at the URL given in the code, or, when
   * the system property pdroid.central is set (e.g. "http://127.0.0.1:8080/central"), at the same path under it.
   */
  public static String central(String url) {
    String base = System.getProperty("pdroid.central");
    return base == null || base.isEmpty() ? url : base + url.substring(url.indexOf('/', url.indexOf("//") + 2));
  }
}
