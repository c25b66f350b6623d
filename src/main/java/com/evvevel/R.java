package com.evvevel;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060083;

    private color() {}
  }

  public static final class drawable {
    public static int assets_logo = 0x7f080077;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08024b;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08024c;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08024d;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08024e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08024f;
    public static int rn_edit_text_material = 0x7f08028a;
    public static int src_assets_logo = 0x7f08028c;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a004d;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 0x7f100000;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001f;
    public static int react_native_dev_server_ip = 0x7f1101b0;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f140000;

    private xml() {}
  }
}
