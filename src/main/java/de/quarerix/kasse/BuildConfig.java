package de.quarerix.kasse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.quarerix.kasse";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "1.0";
  public static final boolean TEST_TOOLS = true;
}
