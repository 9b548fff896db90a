package ru.dorvolia.android;

public final class R {
  private R() {
  }

  public static final class bool {
    public static int dorvolia_splash_light_bars = 2131034117;

    private bool() {
    }
  }

  public static final class color {
    public static int calendar_widget_accent = 2131099689;

    public static int calendar_widget_border = 2131099690;

    public static int calendar_widget_card = 2131099691;

    public static int calendar_widget_footer = 2131099692;

    public static int calendar_widget_ink = 2131099693;

    public static int calendar_widget_link = 2131099694;

    public static int calendar_widget_muted = 2131099695;

    public static int calendar_widget_status = 2131099696;

    public static int calendar_widget_status_ink = 2131099697;

    public static int calendar_widget_surface = 2131099698;

    public static int calendar_widget_surface_end = 2131099699;

    public static int dorvolia_black = 2131099745;

    public static int dorvolia_launch_end = 2131099746;

    public static int dorvolia_launch_middle = 2131099747;

    public static int dorvolia_launcher_red = 2131099748;

    public static int dorvolia_splash_end = 2131099749;

    public static int dorvolia_splash_middle = 2131099750;

    public static int dorvolia_splash_start = 2131099751;

    private color() {
    }
  }

  public static final class drawable {
    public static int calendar_widget_background = 2131230807;

    public static int calendar_widget_card = 2131230808;

    public static int calendar_widget_footer = 2131230809;

    public static int calendar_widget_next = 2131230810;

    public static int calendar_widget_previous = 2131230811;

    public static int calendar_widget_refresh = 2131230812;

    public static int calendar_widget_status = 2131230813;

    public static int calendar_widget_touch = 2131230814;

    public static int ic_editorial_notification = 2131230924;

    public static int latest_widget_book = 2131230925;

    public static int latest_widget_down = 2131230926;

    public static int latest_widget_settings = 2131230927;

    public static int latest_widget_up = 2131230928;

    public static int payment_sbp = 2131231018;

    public static int payment_yookassa = 2131231019;

    public static int dorvolia_launch_background = 2131231020;

    public static int dorvolia_launch_gradient = 2131231021;

    public static int dorvolia_launcher_foreground = 2131231022;

    public static int dorvolia_launcher_mark = 2131231023;

    public static int dorvolia_splash_logo = 2131231024;

    public static int dorvolia_system_splash_icon = 2131231025;

    public static int widget_artwork_background = 2131231029;

    private drawable() {
    }
  }

  public static final class font {
    public static int days_one = 2131296256;

    public static int lora_regular = 2131296257;

    public static int nunito_bold = 2131296258;

    public static int nunito_regular = 2131296259;

    public static int ponomar_regular = 2131296260;

    public static int dorvolia_reading_bold = 2131296261;

    public static int dorvolia_reading_bold_italic = 2131296262;

    public static int dorvolia_reading_italic = 2131296263;

    public static int dorvolia_reading_regular = 2131296264;

    public static int triodion_ucs = 2131296266;

    private font() {
    }
  }

  public static final class id {
    public static int latest_item_background = 2131361978;

    public static int latest_item_image = 2131361979;

    public static int latest_item_meta = 2131361980;

    public static int latest_item_root = 2131361981;

    public static int latest_item_title = 2131361982;

    public static int latest_item_title_church = 2131361983;

    public static int latest_item_title_regular = 2131361984;

    public static int latest_item_title_sans = 2131361985;

    public static int latest_list_end = 2131361986;

    public static int latest_widget_background = 2131361987;

    public static int latest_widget_body = 2131361988;

    public static int latest_widget_brand = 2131361989;

    public static int latest_widget_empty = 2131361990;

    public static int latest_widget_footer = 2131361991;

    public static int latest_widget_footer_background = 2131361992;

    public static int latest_widget_header = 2131361993;

    public static int latest_widget_hint = 2131361994;

    public static int latest_widget_items = 2131361995;

    public static int latest_widget_logo = 2131361996;

    public static int latest_widget_next = 2131361997;

    public static int latest_widget_previous = 2131361998;

    public static int latest_widget_refresh = 2131361999;

    public static int latest_widget_root = 2131362000;

    public static int latest_widget_settings = 2131362001;

    public static int latest_widget_sources = 2131362002;

    public static int latest_widget_title = 2131362003;

    public static int widget_background = 2131362112;

    public static int widget_body = 2131362113;

    public static int widget_brand = 2131362114;

    public static int widget_calendar_items = 2131362115;

    public static int widget_calendar_label = 2131362116;

    public static int widget_compact_title = 2131362117;

    public static int widget_compact_title_church = 2131362118;

    public static int widget_compact_title_regular = 2131362119;

    public static int widget_compact_title_sans = 2131362120;

    public static int widget_date = 2131362121;

    public static int widget_day = 2131362122;

    public static int widget_entry_background = 2131362123;

    public static int widget_entry_label = 2131362124;

    public static int widget_entry_root = 2131362125;

    public static int widget_entry_title = 2131362126;

    public static int widget_entry_title_church = 2131362127;

    public static int widget_entry_title_regular = 2131362128;

    public static int widget_entry_title_sans = 2131362129;

    public static int widget_footer = 2131362130;

    public static int widget_footer_background = 2131362131;

    public static int widget_header = 2131362132;

    public static int widget_hero = 2131362133;

    public static int widget_hint = 2131362134;

    public static int widget_logo = 2131362135;

    public static int widget_month = 2131362136;

    public static int widget_next = 2131362137;

    public static int widget_old_style = 2131362138;

    public static int widget_previous = 2131362139;

    public static int widget_refresh = 2131362140;

    public static int widget_root = 2131362141;

    public static int widget_settings = 2131362142;

    public static int widget_status = 2131362143;

    public static int widget_summary = 2131362144;

    public static int widget_title = 2131362145;

    public static int widget_title_church = 2131362146;

    public static int widget_title_regular = 2131362147;

    public static int widget_title_sans = 2131362148;

    public static int widget_today = 2131362149;

    public static int widget_weekday = 2131362150;

    private id() {
    }
  }

  public static final class layout {
    public static int calendar_widget = 2131558428;

    public static int calendar_widget_item = 2131558429;

    public static int latest_widget = 2131558443;

    public static int latest_widget_end = 2131558444;

    public static int latest_widget_item = 2131558445;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int rain = 2131755009;

    public static int rain_light = 2131755010;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131820574;

    public static int calendar_widget_brand = 2131820575;

    public static int calendar_widget_day = 2131820576;

    public static int calendar_widget_description = 2131820577;

    public static int calendar_widget_initial_day = 2131820578;

    public static int calendar_widget_materials = 2131820579;

    public static int calendar_widget_name = 2131820580;

    public static int calendar_widget_next = 2131820581;

    public static int calendar_widget_open_day = 2131820582;

    public static int calendar_widget_previous = 2131820583;

    public static int calendar_widget_readings = 2131820584;

    public static int calendar_widget_refresh = 2131820585;

    public static int calendar_widget_today = 2131820586;

    public static int gcm_defaultSenderId = 2131820688;

    public static int google_api_key = 2131820689;

    public static int google_app_id = 2131820690;

    public static int google_crash_reporting_api_key = 2131820691;

    public static int google_storage_bucket = 2131820692;

    public static int latest_widget_description = 2131820695;

    public static int latest_widget_name = 2131820696;

    public static int latest_widget_next = 2131820697;

    public static int latest_widget_previous = 2131820698;

    public static int latest_widget_refresh = 2131820699;

    public static int latest_widget_settings = 2131820700;

    public static int latest_widget_sources = 2131820701;

    public static int latest_widget_title = 2131820702;

    public static int project_id = 2131820777;

    public static int site_asset_statements = 2131820782;

    private string() {
    }
  }

  public static final class style {
    public static int CalendarWidgetMaterial = 2131886241;

    public static int CalendarWidgetReading = 2131886242;

    public static int Theme_Dorvolia = 2131886389;

    public static int Theme_DorvoliaLaunch = 2131886390;

    public static int Theme_DorvoliaLaunchBase = 2131886391;

    private style() {
    }
  }

  public static final class xml {
    public static int calendar_widget_info = 2132017152;

    public static int donation_qr_paths = 2132017153;

    public static int latest_widget_info = 2132017154;

    public static int offline_paths = 2132017155;

    public static int update_paths = 2132017156;

    private xml() {
    }
  }
}
