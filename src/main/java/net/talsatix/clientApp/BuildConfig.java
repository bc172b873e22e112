package net.talsatix.clientApp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.talsatix.clientApp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 132;
  public static final String VERSION_NAME = "1.0.32";
  public static final String UTSVersion = "46343233303044";
  public static final String OAK = "YOUR_APP_KEY";
}
