package go.cervernet.gojni;

public final class R {
  private R() {}
}
