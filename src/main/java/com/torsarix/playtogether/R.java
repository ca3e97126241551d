package com.torsarix.playtogether;

public final class R {
  private R() {}
  public static final class bool {
    public static int fb_hybrid_app_events = 0x7f040002;
    private bool() {}
  }
  public static final class color {
    public static int accent = 0x7f050019;
    public static int black = 0x7f050022;
    public static int blue = 0x7f050023;
    public static int cdv_splashscreen_background = 0x7f050036;
    public static int gray_light = 0x7f05005b;
    public static int green = 0x7f05005c;
    public static int icon_background = 0x7f05005f;
    public static int primary = 0x7f05006f;
    public static int primary_dark = 0x7f050070;
    public static int splash_icon_background = 0x7f05007f;
    public static int white = 0x7f050088;
    private color() {}
  }
  public static final class dimen {
    public static int activity_horizontal_margin = 0x7f060051;
    public static int activity_vertical_margin = 0x7f060052;
    public static int back_arrow_left = 0x7f060053;
    public static int back_arrow_size = 0x7f060054;
    public static int edit_margin_bottom = 0x7f06006f;
    public static int edit_text_padding = 0x7f060070;
    public static int fb_popup_window_height = 0x7f060071;
    public static int fb_popup_window_width = 0x7f060072;
    public static int info_margin_bottom = 0x7f06007a;
    public static int live_bottom_btn_margin = 0x7f06007b;
    public static int live_bottom_btn_size = 0x7f06007c;
    public static int live_bottom_layout_margin = 0x7f06007d;
    public static int live_leave_btn_icon_size = 0x7f06007e;
    public static int live_leave_btn_size = 0x7f06007f;
    public static int live_name_board_fav_icon_margin = 0x7f060080;
    public static int live_name_board_fav_icon_size = 0x7f060081;
    public static int live_name_board_height = 0x7f060082;
    public static int live_name_board_icon_margin = 0x7f060083;
    public static int live_name_board_icon_size = 0x7f060084;
    public static int live_name_board_radius = 0x7f060085;
    public static int live_name_board_width = 0x7f060086;
    public static int live_name_text_height = 0x7f060087;
    public static int live_name_text_margin_left = 0x7f060088;
    public static int live_room_bg_icon_size = 0x7f060089;
    public static int live_stat_margin_bottom = 0x7f06008a;
    public static int live_top_layout_height = 0x7f06008b;
    public static int live_top_layout_margin = 0x7f06008c;
    public static int logo_margin_bottom = 0x7f06008d;
    public static int logo_size = 0x7f06008e;
    public static int role_block_content_margin_right = 0x7f06009e;
    public static int role_block_content_width = 0x7f06009f;
    public static int role_block_corner = 0x7f0600a0;
    public static int role_block_height = 0x7f0600a1;
    public static int role_block_hint_margin_top = 0x7f0600a2;
    public static int role_block_icon_width = 0x7f0600a3;
    public static int role_block_margin_top = 0x7f0600a4;
    public static int role_block_width = 0x7f0600a5;
    public static int setting_btn_margin_right = 0x7f0600a6;
    public static int setting_btn_margin_top = 0x7f0600a7;
    public static int setting_btn_size = 0x7f0600a8;
    public static int setting_content_margin = 0x7f0600a9;
    public static int setting_content_margin_vertical = 0x7f0600aa;
    public static int setting_divider_height = 0x7f0600ab;
    public static int setting_item_height_normal = 0x7f0600ac;
    public static int setting_resolution_item_border = 0x7f0600ad;
    public static int setting_resolution_item_height = 0x7f0600ae;
    public static int setting_resolution_item_padding = 0x7f0600af;
    public static int setting_resolution_item_radius = 0x7f0600b0;
    public static int setting_switch_height = 0x7f0600b1;
    public static int setting_switch_radius = 0x7f0600b2;
    public static int setting_switch_thumb_size = 0x7f0600b3;
    public static int setting_switch_track_padding = 0x7f0600b4;
    public static int setting_switch_width = 0x7f0600b5;
    public static int setting_title_content_margin = 0x7f0600b6;
    public static int setting_title_layout_height = 0x7f0600b7;
    public static int start_broadcast_height = 0x7f0600bf;
    public static int start_broadcast_padding = 0x7f0600c0;
    public static int start_broadcast_radius = 0x7f0600c1;
    public static int text_size_large = 0x7f0600c6;
    public static int text_size_medium = 0x7f0600c7;
    public static int text_size_normal = 0x7f0600c8;
    public static int text_size_small = 0x7f0600c9;
    private dimen() {}
  }
  public static final class drawable {
    public static int ic_action_next_item = 0x7f07007b;
    public static int ic_action_previous_item = 0x7f07007c;
    public static int ic_action_remove = 0x7f07007d;
    public static int ic_cdv_splashscreen = 0x7f070084;
    public static int ic_launcher_background = 0x7f070085;
    public static int icon_background = 0x7f070086;
    public static int live_room_bg = 0x7f070087;
    public static int live_room_bg_logo = 0x7f070088;
    public static int notif_icon = 0x7f070089;
    public static int splash_icon_background = 0x7f070097;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
    public static int icon = 0x7f0c0003;
    public static int icon_round = 0x7f0c0004;
    public static int splash_icon = 0x7f0c0005;
    public static int splash_icon_foreground = 0x7f0c0006;
    public static int splash_icon_round = 0x7f0c0007;
    private mipmap() {}
  }
  public static final class string {
    public static int activity_name = 0x7f0e001b;
    public static int adjust_token = 0x7f0e001c;
    public static int app_name = 0x7f0e001e;
    public static int appcenter_token = 0x7f0e001f;
    public static int billing_key_param = 0x7f0e0020;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0028;
    public static int default_notification_channel_id = 0x7f0e0052;
    public static int default_notification_channel_name = 0x7f0e0053;
    public static int default_web_client_id = 0x7f0e0054;
    public static int facebook_app_id = 0x7f0e0055;
    public static int facebook_client_token = 0x7f0e0056;
    public static int fb_app_id = 0x7f0e0057;
    public static int fb_application_name = 0x7f0e0058;
    public static int fb_login_protocol_scheme = 0x7f0e0059;
    public static int fb_provider_authorities = 0x7f0e005a;
    public static int fcm_message = 0x7f0e005c;
    public static int firebase_database_url = 0x7f0e005d;
    public static int firebase_sender_id = 0x7f0e005e;
    public static int form_factor = 0x7f0e005f;
    public static int gcm_defaultSenderId = 0x7f0e0060;
    public static int google_api_key = 0x7f0e0061;
    public static int google_app_id = 0x7f0e0062;
    public static int google_crash_reporting_api_key = 0x7f0e0063;
    public static int google_storage_bucket = 0x7f0e0064;
    public static int launcher_name = 0x7f0e0065;
    public static int project_id = 0x7f0e0066;
    private string() {}
  }
  public static final class style {
    public static int Theme_App_SplashScreen = 0x7f0f0104;
    private style() {}
  }
  public static final class xml {
    public static int cdv_core_file_provider_paths = 0x7f110000;
    public static int config = 0x7f110002;
    public static int localnotification_provider_paths = 0x7f110003;
    public static int network_security_config = 0x7f110004;
    public static int sharing_paths = 0x7f110005;
    private xml() {}
  }
}
