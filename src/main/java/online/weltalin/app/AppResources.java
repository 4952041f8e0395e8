/*
 * Maps resource names to the integer IDs used to look them up, grouped by resource kind in nested
 * holder classes such as id, layout, drawable, string and color. Each holder has only a private
 * constructor, so none is instantiated and callers read the static fields directly. The fields are
 * static but not final, so they are not compile-time constants and cannot serve as switch case
 * labels.
 */
package online.weltalin.app;

public final class AppResources {
  /**
   * Private, so the outer holder is never instantiated either.
   */
  private AppResources() {}

  public static final class id {
    private id() {}

    /**
     * Each ID must equal the one the build assigns to that resource in the packaged resource
     * table; a stale value makes a lookup fail or find a different resource.
     */
    public static int rootContainer = 2131231089;
    public static int webView = 2131231217;
    public static int splashOverlay = 2131231133;
    public static int splashPosterImage = 2131231134;
    public static int splashAnimView = 2131231132;
    public static int swipeRefresh = 2131231156;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class drawable {
    private drawable() {}

    public static int weltalin_launch_poster = 2131165359;
    public static int weltalin_splash_logo = 2131165360;
    public static int bg_status_pill = 2131165305;
    public static int dot_green = 2131165338;
  }

  public static final class raw {
    private raw() {}

    public static int weltalin_launch_hd = 2131689473;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;
    public static int tab_online = 2131755207;
    public static int tab_offline = 2131755206;
    public static int btn_select_files = 2131755044;
    public static int btn_start_broadcast = 2131755045;
    public static int btn_stop_broadcast = 2131755046;
    public static int status_running = 2131755203;
    public static int status_stopped = 2131755204;
    public static int title_offline_host = 2131755208;
    public static int subtitle_offline_host = 2131755205;
    /**
     * Only the IDs of these configuration strings are held here; the strings themselves are in the
     * packaged resources.
     */
    public static int gcm_defaultSenderId = 2131755082;
    public static int google_api_key = 2131755083;
    public static int google_app_id = 2131755084;
    public static int google_crash_reporting_api_key = 2131755085;
    public static int project_id = 2131755195;
    public static int google_storage_bucket = 2131755086;
  }

  public static final class style {
    private style() {}

    public static int Theme_WeltaLin = 2131821095;
  }

  public static final class color {
    private color() {}

    public static int primary = 2131034877;
    public static int primary_dark = 2131034878;
    public static int accent_emerald = 2131034137;
    public static int accent_emerald_dark = 2131034138;
    public static int accent_emerald_light = 2131034139;
    public static int border_subtle = 2131034150;
    public static int text_secondary = 2131034901;
    public static int surface_card = 2131034893;
    public static int text_primary = 2131034900;
    public static int background_warm = 2131034148;
    public static int white = 2131034904;
    public static int black = 2131034149;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131951616;
  }
}
