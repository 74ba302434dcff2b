package com.google.android.gms.ads;

public final class R
{
  public static final class style
  {
    public static final int Theme_IAPTheme = 2131296516;
  }
  
  public static final class attr
  {
    public static final int adSize = 2130772010;
    public static final int adSizes = 2130772011;
    public static final int adUnitId = 2130772012;
    public static final int circleCrop = 2130772066;
    public static final int imageAspectRatio = 2130772065;
    public static final int imageAspectRatioAdjust = 2130772064;
  }
  
  public static final class color
  {
    public static final int common_action_bar_splitter = 2131558433;
    public static final int common_signin_btn_dark_text_default = 2131558434;
    public static final int common_signin_btn_dark_text_disabled = 2131558435;
    public static final int common_signin_btn_dark_text_focused = 2131558436;
    public static final int common_signin_btn_dark_text_pressed = 2131558437;
    public static final int common_signin_btn_default_background = 2131558438;
    public static final int common_signin_btn_light_text_default = 2131558439;
    public static final int common_signin_btn_light_text_disabled = 2131558440;
    public static final int common_signin_btn_light_text_focused = 2131558441;
    public static final int common_signin_btn_light_text_pressed = 2131558442;
    public static final int common_signin_btn_text_dark = 2131558519;
    public static final int common_signin_btn_text_light = 2131558520;
  }
  
  public static final class drawable
  {
    public static final int cast_ic_notification_0 = 2130837703;
    public static final int cast_ic_notification_1 = 2130837704;
    public static final int cast_ic_notification_2 = 2130837705;
    public static final int cast_ic_notification_connecting = 2130837706;
    public static final int cast_ic_notification_on = 2130837707;
    public static final int common_full_open_on_phone = 2130837761;
    public static final int common_ic_googleplayservices = 2130837762;
    public static final int common_signin_btn_icon_dark = 2130837763;
    public static final int common_signin_btn_icon_disabled_dark = 2130837764;
    public static final int common_signin_btn_icon_disabled_focus_dark = 2130837765;
    public static final int common_signin_btn_icon_disabled_focus_light = 2130837766;
    public static final int common_signin_btn_icon_disabled_light = 2130837767;
    public static final int common_signin_btn_icon_focus_dark = 2130837768;
    public static final int common_signin_btn_icon_focus_light = 2130837769;
    public static final int common_signin_btn_icon_light = 2130837770;
    public static final int common_signin_btn_icon_normal_dark = 2130837771;
    public static final int common_signin_btn_icon_normal_light = 2130837772;
    public static final int common_signin_btn_icon_pressed_dark = 2130837773;
    public static final int common_signin_btn_icon_pressed_light = 2130837774;
    public static final int common_signin_btn_text_dark = 2130837775;
    public static final int common_signin_btn_text_disabled_dark = 2130837776;
    public static final int common_signin_btn_text_disabled_focus_dark = 2130837777;
    public static final int common_signin_btn_text_disabled_focus_light = 2130837778;
    public static final int common_signin_btn_text_disabled_light = 2130837779;
    public static final int common_signin_btn_text_focus_dark = 2130837780;
    public static final int common_signin_btn_text_focus_light = 2130837781;
    public static final int common_signin_btn_text_light = 2130837782;
    public static final int common_signin_btn_text_normal_dark = 2130837783;
    public static final int common_signin_btn_text_normal_light = 2130837784;
    public static final int common_signin_btn_text_pressed_dark = 2130837785;
    public static final int common_signin_btn_text_pressed_light = 2130837786;
  }
  
  public static final class id
  {
    public static final int adjust_height = 2131624032;
    public static final int adjust_width = 2131624033;
    public static final int cast_notification_id = 2131623942;
    public static final int none = 2131624004;
    public static final int normal = 2131624000;
    public static final int wrap_content = 2131624052;
  }
  
  public static final class integer
  {
    public static final int google_play_services_version = 2131427338;
  }
  
  public static final class raw
  {
  }
  
  public static final class string
  {
    public static final int accept = 2131165269;
    public static final int auth_google_play_services_client_facebook_display_name = 2131165277;
    public static final int auth_google_play_services_client_google_display_name = 2131165278;
    public static final int cast_notification_connected_message = 2131165289;
    public static final int cast_notification_connecting_message = 2131165290;
    public static final int cast_notification_disconnect = 2131165291;
    public static final int common_android_wear_notification_needs_update_text = 2131165197;
    public static final int common_android_wear_update_text = 2131165198;
    public static final int common_android_wear_update_title = 2131165199;
    public static final int common_google_play_services_api_unavailable_text = 2131165200;
    public static final int common_google_play_services_enable_button = 2131165201;
    public static final int common_google_play_services_enable_text = 2131165202;
    public static final int common_google_play_services_enable_title = 2131165203;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131165204;
    public static final int common_google_play_services_install_button = 2131165205;
    public static final int common_google_play_services_install_text_phone = 2131165206;
    public static final int common_google_play_services_install_text_tablet = 2131165207;
    public static final int common_google_play_services_install_title = 2131165208;
    public static final int common_google_play_services_invalid_account_text = 2131165209;
    public static final int common_google_play_services_invalid_account_title = 2131165210;
    public static final int common_google_play_services_needs_enabling_title = 2131165211;
    public static final int common_google_play_services_network_error_text = 2131165212;
    public static final int common_google_play_services_network_error_title = 2131165213;
    public static final int common_google_play_services_notification_needs_update_title = 2131165214;
    public static final int common_google_play_services_notification_ticker = 2131165215;
    public static final int common_google_play_services_sign_in_failed_text = 2131165216;
    public static final int common_google_play_services_sign_in_failed_title = 2131165217;
    public static final int common_google_play_services_unknown_issue = 2131165218;
    public static final int common_google_play_services_unsupported_text = 2131165219;
    public static final int common_google_play_services_unsupported_title = 2131165220;
    public static final int common_google_play_services_update_button = 2131165221;
    public static final int common_google_play_services_update_text = 2131165222;
    public static final int common_google_play_services_update_title = 2131165223;
    public static final int common_google_play_services_updating_text = 2131165224;
    public static final int common_google_play_services_updating_title = 2131165225;
    public static final int common_open_on_phone = 2131165226;
    public static final int common_signin_button_text = 2131165309;
    public static final int common_signin_button_text_long = 2131165310;
    public static final int create_calendar_message = 2131165320;
    public static final int create_calendar_title = 2131165321;
    public static final int decline = 2131165322;
    public static final int store_picture_message = 2131165492;
    public static final int store_picture_title = 2131165493;
  }
  
  public static final class styleable
  {
    public static final int[] AdsAttrs = { 2130772010, 2130772011, 2130772012 };
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    public static final int[] LoadingImageView = { 2130772064, 2130772065, 2130772066 };
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
  }
}
