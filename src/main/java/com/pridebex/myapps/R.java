package com.pridebex.myapps;

public final class R {
    private R() {}

    public static final class attr {
        public static int iconLeft = 0x7f01000e;
        public static int iconRight = 0x7f01000f;
        public static int orientation = 0x7f010012;
        public static int padding = 0x7f010013;

        private attr() {}
    }
    public static final class color {
        public static int bg_pressed = 0x7f020000;
        public static int bg_selected = 0x7f020001;
        public static int text_grey = 0x7f020011;
        public static int text_shadow = 0x7f020012;
        public static int window_background = 0x7f020013;
        public static int window_background_light = 0x7f020014;

        private color() {}
    }
    public static final class dimen {
        public static int image_padding = 0x7f030007;
        public static int row_height = 0x7f030017;
        public static int text_14sp = 0x7f030018;
        public static int text_16sp = 0x7f030019;
        public static int text_18sp = 0x7f03001a;
        public static int text_22sp = 0x7f03001b;
        public static int text_shadow_dx = 0x7f03001c;
        public static int text_shadow_dy = 0x7f03001d;
        public static int text_shadow_radius = 0x7f03001e;

        private dimen() {}
    }
    public static final class drawable {
        public static int background_selector = 0x7f040000;
        public static int button_digit_0 = 0x7f040001;
        public static int button_digit_1 = 0x7f040002;
        public static int button_digit_2 = 0x7f040003;
        public static int button_digit_3 = 0x7f040004;
        public static int button_digit_4 = 0x7f040005;
        public static int button_digit_5 = 0x7f040006;
        public static int button_digit_6 = 0x7f040007;
        public static int button_digit_7 = 0x7f040008;
        public static int button_digit_8 = 0x7f040009;
        public static int button_digit_9 = 0x7f04000a;
        public static int button_digit_hash = 0x7f04000b;
        public static int button_digit_star = 0x7f04000c;
        public static int clickable_bg_pressed = 0x7f04000d;
        public static int clickable_bg_selected = 0x7f04000e;
        public static int clickable_bg_selector = 0x7f04000f;
        public static int digit_left_bottom_bg = 0x7f040023;
        public static int digit_left_bottom_bg_selector = 0x7f040024;
        public static int digit_left_mid_bg = 0x7f040025;
        public static int digit_left_mid_bg_selector = 0x7f040026;
        public static int digit_left_top_bg = 0x7f040027;
        public static int digit_left_top_bg_selector = 0x7f040028;
        public static int digit_mid_bottom_bg = 0x7f040029;
        public static int digit_mid_bottom_bg_selector = 0x7f04002a;
        public static int digit_mid_mid_bg = 0x7f04002b;
        public static int digit_mid_mid_bg_selector = 0x7f04002c;
        public static int digit_mid_top_bg = 0x7f04002d;
        public static int digit_mid_top_bg_selector = 0x7f04002e;
        public static int digit_right_bottom_bg = 0x7f04002f;
        public static int digit_right_bottom_bg_selector = 0x7f040030;
        public static int digit_right_mid_bg = 0x7f040031;
        public static int digit_right_mid_bg_selector = 0x7f040032;
        public static int digit_right_top_bg = 0x7f040033;
        public static int digit_right_top_bg_selector = 0x7f040034;
        public static int ic_handsfree = 0x7f040037;
        public static int ic_handsfree_active = 0x7f040038;
        public static int ic_hangup = 0x7f040039;
        public static int ic_headset = 0x7f04003a;
        public static int ic_headset_active = 0x7f04003b;
        public static int ic_hookoff = 0x7f04003c;
        public static int ic_keyguard = 0x7f04003d;
        public static int ic_keypad_in = 0x7f04003e;
        public static int ic_keypad_out = 0x7f04003f;
        public static int ic_mute = 0x7f040040;
        public static int ic_mute_active = 0x7f040041;
        public static int ic_photo_unknown_person = 0x7f040042;
        public static int ic_swap_hold = 0x7f040043;
        public static int icon = 0x7f040044;
        public static int jog_tab_bar_left_selector = 0x7f040045;
        public static int jog_tab_bar_right_selector = 0x7f040046;
        public static int jog_tab_left_confirm = 0x7f040047;
        public static int jog_tab_left_confirm_end = 0x7f040048;
        public static int jog_tab_left_normal = 0x7f040049;
        public static int jog_tab_left_normal_end = 0x7f04004a;
        public static int jog_tab_left_pressed = 0x7f04004b;
        public static int jog_tab_left_pressed_end = 0x7f04004c;
        public static int jog_tab_left_selector = 0x7f04004d;
        public static int jog_tab_right_confirm = 0x7f04004e;
        public static int jog_tab_right_confirm_end = 0x7f04004f;
        public static int jog_tab_right_normal = 0x7f040050;
        public static int jog_tab_right_normal_end = 0x7f040051;
        public static int jog_tab_right_pressed = 0x7f040052;
        public static int jog_tab_right_pressed_end = 0x7f040053;
        public static int jog_tab_right_selector = 0x7f040054;
        public static int jog_tab_target_left = 0x7f040055;
        public static int jog_tab_target_right = 0x7f040056;
        public static int mypbx_logo = 0x7f040057;
        public static int notification_action_callback = 0x7f040059;
        public static int notification_action_check = 0x7f04005a;
        public static int notification_action_close = 0x7f04005b;
        public static int notification_action_hangup = 0x7f04005c;
        public static int notification_action_hookoff = 0x7f04005d;
        public static int notification_action_message = 0x7f04005e;
        public static int splash = 0x7f04006a;
        public static int status_communication = 0x7f04006b;
        public static int status_missed_1 = 0x7f04006c;
        public static int status_missed_2 = 0x7f04006d;
        public static int status_missed_3 = 0x7f04006e;
        public static int status_missed_4 = 0x7f04006f;
        public static int status_missed_5 = 0x7f040070;
        public static int status_missed_5plus = 0x7f040071;
        public static int status_no_connectivity = 0x7f040072;
        public static int status_no_reg = 0x7f040073;
        public static int status_registered = 0x7f040074;
        public static int status_upload_pending = 0x7f040075;
        public static int status_wait_reg = 0x7f040076;
        public static int status_wait_reg_1 = 0x7f040077;
        public static int status_wait_reg_10 = 0x7f040078;
        public static int status_wait_reg_11 = 0x7f040079;
        public static int status_wait_reg_12 = 0x7f04007a;
        public static int status_wait_reg_13 = 0x7f04007b;
        public static int status_wait_reg_14 = 0x7f04007c;
        public static int status_wait_reg_15 = 0x7f04007d;
        public static int status_wait_reg_16 = 0x7f04007e;
        public static int status_wait_reg_17 = 0x7f04007f;
        public static int status_wait_reg_18 = 0x7f040080;
        public static int status_wait_reg_19 = 0x7f040081;
        public static int status_wait_reg_2 = 0x7f040082;
        public static int status_wait_reg_20 = 0x7f040083;
        public static int status_wait_reg_21 = 0x7f040084;
        public static int status_wait_reg_22 = 0x7f040085;
        public static int status_wait_reg_23 = 0x7f040086;
        public static int status_wait_reg_24 = 0x7f040087;
        public static int status_wait_reg_3 = 0x7f040088;
        public static int status_wait_reg_4 = 0x7f040089;
        public static int status_wait_reg_5 = 0x7f04008a;
        public static int status_wait_reg_6 = 0x7f04008b;
        public static int status_wait_reg_7 = 0x7f04008c;
        public static int status_wait_reg_8 = 0x7f04008d;
        public static int status_wait_reg_9 = 0x7f04008e;
        public static int status_wait_reg_animation = 0x7f04008f;
        public static int translucent = 0x7f040090;

        private drawable() {}
    }
    public static final class id {
        public static int button_bar_calls = 0x7f05002b;
        public static int button_phone_digit_0 = 0x7f05002c;
        public static int button_phone_digit_1 = 0x7f05002d;
        public static int button_phone_digit_2 = 0x7f05002e;
        public static int button_phone_digit_3 = 0x7f05002f;
        public static int button_phone_digit_4 = 0x7f050030;
        public static int button_phone_digit_5 = 0x7f050031;
        public static int button_phone_digit_6 = 0x7f050032;
        public static int button_phone_digit_7 = 0x7f050033;
        public static int button_phone_digit_8 = 0x7f050034;
        public static int button_phone_digit_9 = 0x7f050035;
        public static int button_phone_digit_hash = 0x7f050036;
        public static int button_phone_digit_star = 0x7f050037;
        public static int button_phone_dtmf = 0x7f050038;
        public static int button_phone_handsfree = 0x7f050039;
        public static int button_phone_hangup = 0x7f05003a;
        public static int button_phone_headset = 0x7f05003b;
        public static int button_phone_keyguard = 0x7f05003c;
        public static int button_phone_mute = 0x7f05003d;
        public static int button_phone_swap_hold = 0x7f05003e;
        public static int horizontal = 0x7f050043;
        public static int image_view_fish = 0x7f050047;
        public static int image_view_logo = 0x7f050048;
        public static int incoming_call = 0x7f050049;
        public static int incoming_call_accept_reject = 0x7f05004a;
        public static int incoming_call_called = 0x7f05004b;
        public static int incoming_call_name = 0x7f05004c;
        public static int incoming_call_number = 0x7f05004d;
        public static int incoming_call_photo = 0x7f05004e;
        public static int incoming_call_transfer = 0x7f05004f;
        public static int keypad_phone_digits = 0x7f050052;
        public static int main_layout = 0x7f050056;
        public static int progress_bar_launcher = 0x7f05005c;
        public static int vertical = 0x7f05006c;

        private id() {}
    }
    public static final class layout {
        public static int incomingcall = 0x7f070001;
        public static int launcher = 0x7f070002;
        public static int main = 0x7f070003;

        private layout() {}
    }
    public static final class raw {
        public static int myapps_ring_01_mobi_blubb_01 = 0x7f080001;
        public static int myapps_ring_02_piano_melody = 0x7f080002;
        public static int myapps_ring_03_simple_chords_01 = 0x7f080003;
        public static int myapps_ring_04_mobi_blubb_02 = 0x7f080004;
        public static int myapps_ring_05_organ_countdown = 0x7f080005;
        public static int myapps_ring_06_simple_sequence_01 = 0x7f080006;
        public static int myapps_ring_07_simple_chords_02 = 0x7f080007;
        public static int myapps_ring_08_ringing_blubb_01 = 0x7f080008;
        public static int myapps_ring_09_ringing_blubb_02 = 0x7f080009;
        public static int myapps_ring_10_ringing_blubb_03 = 0x7f08000a;
        public static int myapps_ring_11_classic_phone = 0x7f08000b;
        public static int myapps_ring_12_ringing_blubb_04 = 0x7f08000c;
        public static int myapps_ring_13_ringing_blubb_05 = 0x7f08000d;
        public static int myapps_ring_14_just_ringing = 0x7f08000e;
        public static int myapps_ring_15_ringing_blubb_06 = 0x7f08000f;
        public static int myapps_ring_16_ringing_blubb_07 = 0x7f080010;
        public static int myapps_ring_17_ringing_blubb_08 = 0x7f080011;
        public static int myapps_ring_18_ringing_blubb_09 = 0x7f080012;
        public static int myapps_ring_1tone1 = 0x7f080013;
        public static int myapps_ring_1tone2 = 0x7f080014;
        public static int myapps_ring_2tone1 = 0x7f080015;
        public static int myapps_ring_2tone2 = 0x7f080016;
        public static int myapps_ring_2tone3 = 0x7f080017;
        public static int myapps_ring_2tone4 = 0x7f080018;
        public static int myapps_ring_2tone5 = 0x7f080019;
        public static int myapps_ring_3tone1 = 0x7f08001a;
        public static int myapps_ring_3tone2 = 0x7f08001b;
        public static int myapps_ring_3tone3 = 0x7f08001c;
        public static int myapps_ring_ringer = 0x7f08001d;
        public static int myapps_tone_notification = 0x7f08001e;
        public static int myapps_tone_pickup = 0x7f08001f;
        public static int myapps_tone_warning = 0x7f080020;

        private raw() {}
    }
    public static final class string {
        public static int app_name = 0x7f090000;
        public static int gcm_defaultSenderId = 0x7f090014;
        public static int google_api_key = 0x7f090015;
        public static int google_app_id = 0x7f090016;
        public static int google_crash_reporting_api_key = 0x7f090017;
        public static int google_storage_bucket = 0x7f090018;
        public static int hms_appId = 0x7f090019;
        public static int http_proxy_account_type = 0x7f09001a;
        public static int http_proxy_credentials = 0x7f09001b;
        public static int http_proxy_edit_credentials_summary = 0x7f09001c;
        public static int http_proxy_edit_credentials_title = 0x7f09001d;
        public static int http_proxy_preferences = 0x7f09001e;
        public static int project_id = 0x7f09001f;
        public static int server_preference_desc = 0x7f090020;
        public static int server_preference_name = 0x7f090021;
        public static int service_name = 0x7f090022;

        private string() {}
    }
    public static final class style {
        public static int DigitButton = 0x7f0a0000;
        public static int PhoneButton = 0x7f0a0001;
        public static int TextAppearance_SlidingTabActive = 0x7f0a0007;
        public static int TextAppearance_SlidingTabNormal = 0x7f0a0008;
        public static int app_theme = 0x7f0a000b;
        public static int app_theme_fullscreen = 0x7f0a000c;
        public static int app_theme_light = 0x7f0a000d;

        private style() {}
    }
    public static final class styleable {
        public static int SlidingTab_iconLeft = 0;
        public static int SlidingTab_iconRight = 1;
        public static int SlidingTab_orientation = 2;
        public static int SlidingTab_padding = 3;
        public static int[] SlidingTab = {
        0x7f01000e, 0x7f01000f, 0x7f010012, 0x7f010013
        };

        private styleable() {}
    }
    public static final class xml {
        public static int app_restrictions = 0x7f0c0000;
        public static int file_provider_paths = 0x7f0c0001;
        public static int http_proxy_authenticator = 0x7f0c0002;
        public static int http_proxy_preferences = 0x7f0c0003;
        public static int network_security_config = 0x7f0c0004;

        private xml() {}
    }
}
