package ir.calrato.omidiptv.iptv_player.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ir.calrato.omidiptv.iptv_player.tv";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 10000000;

  public static final String VERSION_NAME = "1.0.0";
}
