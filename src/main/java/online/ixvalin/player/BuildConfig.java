package online.ixvalin.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "online.ixvalin.player";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.10.4";
  // Fields from build type: release
  /**
   * Reference URL
   */
  public static final String BASE_URL = "https://player-service.example";
  /**
   * Update config file
   */
  public static final String REMOTE_UPDATE = "builds/android/sample/dev/remote-update-config.json";
}
