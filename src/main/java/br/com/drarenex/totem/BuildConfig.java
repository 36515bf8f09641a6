package br.com.drarenex.totem;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "br.com.drarenex.totem";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 8;

  public static final String VERSION_NAME = "1.0.8";

  public static final String ADMIN_PIN = "ADMIN_PIN_PLACEHOLDER";

  public static final String GUMGA_TOKEN = "GUMGA_TOKEN_PLACEHOLDER";
}
