package ir.calrato.omidiptv.iptv_player.tv;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050023;

    public static int ic_banner_background = 0x7f050064;

    public static int ic_launcher_background = 0x7f050065;

    public static int purple_200 = 0x7f050335;

    public static int purple_500 = 0x7f050336;

    public static int purple_700 = 0x7f050337;

    public static int teal_200 = 0x7f050347;

    public static int teal_700 = 0x7f050348;

    public static int white = 0x7f05034d;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070091;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_banner = 0x7f0f0000;

    public static int ic_banner_foreground = 0x7f0f0001;

    public static int ic_launcher = 0x7f0f0002;

    public static int ic_launcher_foreground = 0x7f0f0003;

    public static int ic_launcher_round = 0x7f0f0004;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001d;

    public static int iptv_channels_header = 0x7f12005c;

    private string() {}
  }

  public static final class style {
    public static int Theme_Omidiptv = 0x7f1302c1;

    public static int Theme_omidiptv = 0x7f1302c2;

    private style() {}
  }
}
