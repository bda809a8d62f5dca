package ir.calrato.omidiptv.core.ui;

public final class R {
  private R() {}

  public static final class drawable {
    public static int logo = 0x7f0700ce;

    public static int logo_full_white = 0x7f0700cf;

    public static int logo_white = 0x7f0700d0;

    private drawable() {}
  }

  public static final class font {
    public static int vazirmatn_black = 0x7f080000;

    public static int vazirmatn_bold = 0x7f080001;

    public static int vazirmatn_light = 0x7f080002;

    public static int vazirmatn_medium = 0x7f080003;

    public static int vazirmatn_regular = 0x7f080004;

    public static int vazirmatn_thin = 0x7f080005;

    private font() {}
  }
}
