package expo.modules.platemeasure;

public final class R {
  private R() {}
}
