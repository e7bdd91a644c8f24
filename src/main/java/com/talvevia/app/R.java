package com.talvevia.app;

public final class R {

  private R() {}

  public static final class drawable {
    public static int start_window = 0x7f06002d;
    public static int ic_notification = 0x7f06001d;
    public static int splash_icon = 0x7f06002c;
    public static int ic_logo = 0x7f06001c;
    public static int ic_whatsapp = 0x7f06001e;
    public static int ic_launcher_foreground = 0x7f06001b;

    private drawable() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 0x7f0c0025;
    public static int google_api_key = 0x7f0c0026;
    public static int google_crash_reporting_api_key = 0x7f0c0028;
    public static int google_app_id = 0x7f0c0027;
    public static int project_id = 0x7f0c0067;
    public static int google_storage_bucket = 0x7f0c0029;
    public static int app_name = 0x7f0c0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_TalveVia_Popup = 0x7f0d000b;
    public static int Theme_TalveVia = 0x7f0d000a;

    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    private mipmap() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f040013;

    private color() {}
  }
}
