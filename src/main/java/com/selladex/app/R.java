package com.selladex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;
    public static int colorPrimaryDark = 0x7f060037;
    public static int iconBackground = 0x7f060085;
    public static int notification_icon_color = 0x7f060316;
    public static int splashscreen_background = 0x7f060326;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080106;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08019c;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08019d;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08019e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08019f;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801a0;
    public static int notification_icon = 0x7f0801a8;
    public static int rn_edit_text_material = 0x7f0801b7;
    public static int splashscreen_logo = 0x7f0801c0;
    public static int src_assets_images_coach_man = 0x7f0801c1;
    public static int src_assets_images_coach_woman = 0x7f0801c2;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0045;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f120001;
    public static int src_assets_models_dewy = 0x7f120003;
    public static int src_assets_models_exercise_female = 0x7f120004;
    public static int src_assets_models_exercise_male = 0x7f120005;
    public static int src_assets_models_flamie = 0x7f120006;
    public static int src_assets_models_sproutie = 0x7f120007;
    public static int src_assets_models_zappy = 0x7f120008;
    public static int src_assets_sounds_exercise_bad = 0x7f120009;
    public static int src_assets_sounds_exercise_freeze = 0x7f12000a;
    public static int src_assets_sounds_exercise_go = 0x7f12000b;
    public static int src_assets_sounds_exercise_rep = 0x7f12000c;
    public static int src_assets_sounds_exercise_tick = 0x7f12000d;
  }

  public static final class string {
    private string() {}

    public static int NSCameraUsageDescription = 0x7f130002;
    public static int NSHealthShareUsageDescription = 0x7f130003;
    public static int NSHealthUpdateUsageDescription = 0x7f130004;
    public static int NSMicrophoneUsageDescription = 0x7f130005;
    public static int NSMotionUsageDescription = 0x7f130006;
    public static int NSPhotoLibraryUsageDescription = 0x7f130007;
    public static int app_name = 0x7f13002a;
    public static int expo_runtime_version = 0x7f1300c2;
    public static int expo_splash_screen_resize_mode = 0x7f1300c3;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1300c4;
    public static int react_native_dev_server_ip = 0x7f13015f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f14023d;
  }
}
