package de.quarerix.kasse;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_keksu_chips = 2131165298;

    public static int ic_keksu_cookie = 2131165299;

    public static int ic_launcher_background = 2131165300;

    public static int ic_stat_print = 2131165301;

    public static int kasse_logo = 2131165302;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_monochrome = 2131492866;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558430;

    private string() {}
  }

  public static final class xml {
    public static int device_admin = 2131755008;

    private xml() {}
  }
}
