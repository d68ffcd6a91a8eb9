package com.box.boxandroidlibv2;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130903055;
        public static final int fontProviderAuthority = 2130903056;
        public static final int fontProviderCerts = 2130903057;
        public static final int fontProviderFetchStrategy = 2130903058;
        public static final int fontProviderFetchTimeout = 2130903059;
        public static final int fontProviderPackage = 2130903060;
        public static final int fontProviderQuery = 2130903061;
        public static final int fontStyle = 2130903062;
        public static final int fontWeight = 2130903064;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2130968652;
        public static final int notification_icon_bg_color = 2130968653;
        public static final int notification_material_background_media_default_color = 2130968654;
        public static final int primary_text_default_material_dark = 2130968665;
        public static final int ripple_material_light = 2130968666;
        public static final int secondary_text_default_material_dark = 2130968672;
        public static final int secondary_text_default_material_light = 2130968673;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131034144;
        public static final int compat_button_inset_vertical_material = 2131034145;
        public static final int compat_button_padding_horizontal_material = 2131034146;
        public static final int compat_button_padding_vertical_material = 2131034147;
        public static final int compat_control_corner_material = 2131034148;
        public static final int notification_action_icon_size = 2131034300;
        public static final int notification_action_text_size = 2131034301;
        public static final int notification_big_circle_margin = 2131034302;
        public static final int notification_content_margin_start = 2131034303;
        public static final int notification_large_icon_height = 2131034304;
        public static final int notification_large_icon_width = 2131034305;
        public static final int notification_main_column_padding_top = 2131034306;
        public static final int notification_media_narrow_margin = 2131034307;
        public static final int notification_right_icon_size = 2131034308;
        public static final int notification_right_side_padding_top = 2131034309;
        public static final int notification_small_icon_background_padding = 2131034310;
        public static final int notification_small_icon_size_as_large = 2131034311;
        public static final int notification_subtext_size = 2131034312;
        public static final int notification_top_pad = 2131034313;
        public static final int notification_top_pad_large_text = 2131034314;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int boxandroidlibv2_box_background_header = 2131099701;
        public static final int boxandroidlibv2_btn_bar_press = 2131099702;
        public static final int boxandroidlibv2_btn_bar_selector = 2131099703;
        public static final int boxandroidlibv2_btn_bar_white = 2131099704;
        public static final int boxandroidlibv2_btn_cta_blue = 2131099705;
        public static final int boxandroidlibv2_btn_cta_blue_press = 2131099706;
        public static final int boxandroidlibv2_btn_cta_states = 2131099707;
        public static final int boxandroidlibv2_btn_round_blue = 2131099708;
        public static final int boxandroidlibv2_btn_round_blue_press = 2131099709;
        public static final int boxandroidlibv2_btn_toggle_round_blue_states = 2131099710;
        public static final int boxandroidlibv2_dialog_warning = 2131099711;
        public static final int boxandroidlibv2_generic = 2131099712;
        public static final int boxandroidlibv2_ic_breadcrumb_arrow = 2131099713;
        public static final int boxandroidlibv2_ic_newfolder = 2131099714;
        public static final int boxandroidlibv2_ic_progress_spinner = 2131099715;
        public static final int boxandroidlibv2_icon_folder_personal = 2131099716;
        public static final int boxandroidlibv2_line_divider = 2131099717;
        public static final int boxandroidlibv2_list_item_divider = 2131099718;
        public static final int boxandroidlibv2_list_item_selector = 2131099719;
        public static final int boxandroidlibv2_list_selected_state = 2131099720;
        public static final int boxandroidlibv2_modal_divider = 2131099721;
        public static final int boxandroidlibv2_navigation_selector = 2131099722;
        public static final int boxandroidlibv2_progress_spinner = 2131099723;
        public static final int boxandroidlibv2_rectangle_light_blue = 2131099724;
        public static final int boxandroidlibv2_rectangle_light_grey = 2131099725;
        public static final int notification_action_background = 2131100038;
        public static final int notification_bg = 2131100039;
        public static final int notification_bg_low = 2131100040;
        public static final int notification_bg_low_normal = 2131100041;
        public static final int notification_bg_low_pressed = 2131100042;
        public static final int notification_bg_normal = 2131100043;
        public static final int notification_bg_normal_pressed = 2131100044;
        public static final int notification_icon_background = 2131100045;
        public static final int notification_template_icon_bg = 2131100046;
        public static final int notification_template_icon_low_bg = 2131100047;
        public static final int notification_tile_bg = 2131100048;
        public static final int notify_panel_notification_icon_bg = 2131100049;
    }

    public static final class id {
        private id() {
        }

        public static final int PickerListView = 2131165196;
        public static final int action0 = 2131165210;
        public static final int action_container = 2131165220;
        public static final int action_divider = 2131165221;
        public static final int action_image = 2131165224;
        public static final int action_text = 2131165234;
        public static final int actions = 2131165239;
        public static final int async = 2131165264;
        public static final int blocking = 2131165275;
        public static final int boxItemMain = 2131165290;
        public static final int btnChoose = 2131165293;
        public static final int cancel_action = 2131165302;
        public static final int chronometer = 2131165317;
        public static final int customTitle = 2131165355;
        public static final int end_padder = 2131165388;
        public static final int folderChooserSpinner = 2131165412;
        public static final int forever = 2131165413;
        public static final int icon = 2131165424;
        public static final int icon_group = 2131165426;
        public static final int info = 2131165434;
        public static final int italic = 2131165438;
        public static final int line1 = 2131165455;
        public static final int line3 = 2131165456;
        public static final int media_actions = 2131165489;
        public static final int metaline = 2131165513;
        public static final int metaline_description = 2131165514;
        public static final int name = 2131165528;
        public static final int normal = 2131165531;
        public static final int notification_background = 2131165533;
        public static final int notification_main_column = 2131165534;
        public static final int notification_main_column_container = 2131165535;
        public static final int oauthview = 2131165536;
        public static final int password_edit = 2131165573;
        public static final int password_view = 2131165575;
        public static final int right_icon = 2131165598;
        public static final int right_side = 2131165599;
        public static final int spinner = 2131165639;
        public static final int status_bar_latest_event_content = 2131165666;
        public static final int text = 2131165677;
        public static final int text2 = 2131165678;
        public static final int textView_navigationItem = 2131165679;
        public static final int time = 2131165680;
        public static final int title = 2131165681;
        public static final int transfersLayout = 2131165702;
        public static final int username_edit = 2131165710;
        public static final int username_view = 2131165712;
    }

    public static final class integer {
        private integer() {
        }

        public static final int cancel_button_image_alpha = 2131230720;
        public static final int status_bar_notification_info_maxnum = 2131230731;
    }

    public static final class layout {
        private layout() {
        }

        public static final int boxandroidlibv2_activity_oauth = 2131296259;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2131296260;
        public static final int boxandroidlibv2_box_folder_list_item = 2131296261;
        public static final int boxandroidlibv2_box_list_item = 2131296262;
        public static final int boxandroidlibv2_custom_title = 2131296263;
        public static final int boxandroidlibv2_layout_file_picker = 2131296264;
        public static final int boxandroidlibv2_layout_folder_picker = 2131296265;
        public static final int boxandroidlibv2_layout_picker = 2131296266;
        public static final int boxandroidlibv2_navigation_dropdown_item_folder = 2131296267;
        public static final int boxandroidlibv2_navigation_item_folder = 2131296268;
        public static final int notification_action = 2131296336;
        public static final int notification_action_tombstone = 2131296337;
        public static final int notification_media_action = 2131296338;
        public static final int notification_media_cancel_action = 2131296339;
        public static final int notification_template_big_media = 2131296340;
        public static final int notification_template_big_media_custom = 2131296341;
        public static final int notification_template_big_media_narrow = 2131296342;
        public static final int notification_template_big_media_narrow_custom = 2131296343;
        public static final int notification_template_custom_big = 2131296344;
        public static final int notification_template_icon_group = 2131296345;
        public static final int notification_template_lines_media = 2131296346;
        public static final int notification_template_media = 2131296347;
        public static final int notification_template_media_custom = 2131296348;
        public static final int notification_template_part_chronometer = 2131296349;
        public static final int notification_template_part_time = 2131296350;
    }

    public static final class string {
        private string() {
        }

        public static final int boxandroidlibv2_Authenticating = 2131427362;
        public static final int boxandroidlibv2_Cancel = 2131427363;
        public static final int boxandroidlibv2_Continue = 2131427364;
        public static final int boxandroidlibv2_Create_folder = 2131427365;
        public static final int boxandroidlibv2_Go_back = 2131427366;
        public static final int boxandroidlibv2_Please_wait = 2131427367;
        public static final int boxandroidlibv2_Problem_fetching_folder = 2131427368;
        public static final int boxandroidlibv2_Security_Warning = 2131427369;
        public static final int boxandroidlibv2_Select = 2131427370;
        public static final int boxandroidlibv2_There_are_problems_with_the_security_certificate_for_this_site = 2131427371;
        public static final int boxandroidlibv2_alert_dialog_cancel = 2131427372;
        public static final int boxandroidlibv2_alert_dialog_ok = 2131427373;
        public static final int boxandroidlibv2_alert_dialog_password = 2131427374;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2131427375;
        public static final int boxandroidlibv2_alert_dialog_username = 2131427376;
        public static final int boxandroidlibv2_ssl_error_warning_DATE_INVALID = 2131427377;
        public static final int boxandroidlibv2_ssl_error_warning_EXPIRED = 2131427378;
        public static final int boxandroidlibv2_ssl_error_warning_ID_MISMATCH = 2131427379;
        public static final int boxandroidlibv2_ssl_error_warning_INVALID = 2131427380;
        public static final int boxandroidlibv2_ssl_error_warning_NOT_YET_VALID = 2131427381;
        public static final int boxandroidlibv2_ssl_error_warning_UNTRUSTED = 2131427382;
        public static final int boxandroidlibv2_ssl_should_not_proceed = 2131427383;
        public static final int boxandroidlibv2_title_activity_oauth = 2131427384;
        public static final int status_bar_notification_info_overflow = 2131427772;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131492979;
        public static final int TextAppearance_Compat_Notification_Info = 2131492980;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131492981;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131492982;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131492983;
        public static final int TextAppearance_Compat_Notification_Media = 2131492984;
        public static final int TextAppearance_Compat_Notification_Time = 2131492985;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131492986;
        public static final int TextAppearance_Compat_Notification_Title = 2131492987;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131492988;
        public static final int Theme_Boxandroidlibv2_DialogNoTitle = 2131492989;
        public static final int Widget_Compat_NotificationActionContainer = 2131493003;
        public static final int Widget_Compat_NotificationActionText = 2131493004;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = new int[] { 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061 };
        public static final int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903055, 2130903062,
                2130903063, 2130903064, 2130903085 };
    }
}
