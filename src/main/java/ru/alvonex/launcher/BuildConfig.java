package ru.alvonex.launcher;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.alvonex.launcher";
  public static final String BUILD_TYPE = "debug";
  public static final String DEFAULT_MANIFEST_URL = "https://game-server.example/hash.json";
  public static final String DEFAULT_API_BASE_URL = "https://game-server.example";
  public static final String DEFAULT_CDN_BASE_URL = "https://game-server.example";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.1.7";
}
