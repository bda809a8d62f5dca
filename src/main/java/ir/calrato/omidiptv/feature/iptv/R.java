package ir.calrato.omidiptv.feature.iptv;

public final class R {
  private R() {}

  public static final class color {
    public static int background_gradient_end = 0x7f05001f;

    public static int background_gradient_start = 0x7f050020;

    public static int default_background = 0x7f050032;

    public static int fastlane_background = 0x7f05005f;

    public static int search_opaque = 0x7f05033a;

    public static int selected_background = 0x7f05033f;

    public static int settings_background = 0x7f050340;

    private color() {}
  }

  public static final class drawable {
    public static int ip_tv_channel2 = 0x7f07009b;

    public static int settings = 0x7f07011a;

    private drawable() {}
  }

  public static final class id {
    public static int iptv_browse_fragment = 0x7f0a0130;

    private id() {}
  }

  public static final class layout {
    public static int activity_iptv = 0x7f0d001c;

    private layout() {}
  }

  public static final class string {
    public static int add = 0x7f12001b;

    public static int apply = 0x7f12001f;

    public static int cancel = 0x7f12002e;

    public static int confirmation = 0x7f120035;

    public static int dismiss_error = 0x7f120039;

    public static int edit = 0x7f12003b;

    public static int error = 0x7f12003c;

    public static int error_fragment = 0x7f12003e;

    public static int error_fragment_message = 0x7f12003f;

    public static int information = 0x7f120049;

    public static int iptv_add_to_bookmarks = 0x7f12004a;

    public static int iptv_all_channels = 0x7f12004b;

    public static int iptv_bookmarks = 0x7f12004c;

    public static int iptv_channel_not_found = 0x7f12004f;

    public static int iptv_channel_number = 0x7f12004d;

    public static int iptv_channel_title = 0x7f12004e;

    public static int iptv_channels = 0x7f120050;

    public static int iptv_custom_channel = 0x7f120051;

    public static int iptv_custom_channel_number_hint = 0x7f120052;

    public static int iptv_custom_channels = 0x7f120053;

    public static int iptv_custom_channels_configuration = 0x7f120054;

    public static int iptv_delete_custom_channel_confirm_message = 0x7f120055;

    public static int iptv_next_channel = 0x7f120056;

    public static int iptv_no_custom_channel_yet = 0x7f120057;

    public static int iptv_previous_channel = 0x7f120058;

    public static int iptv_remove_from_bookmarks = 0x7f120059;

    public static int iptv_ungrouped_channels = 0x7f12005a;

    public static int iptv_browse_title = 0x7f12005b;

    public static int minutes = 0x7f1200e3;

    public static int movie = 0x7f1200e4;

    public static int no = 0x7f120124;

    public static int ok = 0x7f120127;

    public static int search = 0x7f120131;

    public static int series = 0x7f120137;

    public static int title_activity_custom_channels = 0x7f120142;

    public static int title_activity_iptv = 0x7f120143;

    public static int title_activity_iptv_player = 0x7f120144;

    public static int update = 0x7f120147;

    public static int validation_between = 0x7f12014a;

    public static int validation_required = 0x7f12014b;

    public static int validation_unique = 0x7f12014c;

    public static int yes = 0x7f12014d;

    private string() {}
  }
}
