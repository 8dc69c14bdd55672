package ai.telretix.net;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_telretix_grid = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class xml {
    private xml() {}

    public static int files = 0x7f0c0000;
  }
}
