package expo.modules.rawstepcounter;

public final class R {
  private R() {}
}
