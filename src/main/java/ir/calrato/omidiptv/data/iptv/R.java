package ir.calrato.omidiptv.data.iptv;

public final class R {
  private R() {}
}
