package ir.calrato.omidiptv.utility;

public final class R {
  private R() {}
}
