package expo.modules.posecamera;

public final class R {
  private R() {}
}
