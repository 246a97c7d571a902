package jp.co.quavovex.ticket;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.quavovex.ticket";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.6.2";
  public static final int VERSION_CODE = 51;
}
