package uz.himoya.app;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int show_server_field = 2131034115;

        private bool() {
        }
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int bg = 2131099682;
        public static int safe = 2131099739;
        public static int white = 2131099754;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230843;
        public static int ic_shield = 2131230847;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623990;
        public static int app_guard_description = 2131623988;
        public static int app_guard_summary = 2131623989;
        public static int notif_channel_name = 2131624139;
        public static int notif_title = 2131624141;
        public static int notif_text = 2131624140;
        public static int watch_channel_name = 2131624246;
        public static int watch_notif_title = 2131624248;
        public static int watch_notif_text = 2131624247;
        public static int block_channel_name = 2131624010;
        public static int block_notif_title = 2131624013;
        public static int block_notif_text = 2131624012;
        public static int alert_channel_name = 2131623976;
        public static int alert_request_title = 2131623981;
        public static int alert_off_title = 2131623978;
        public static int alert_off_text = 2131623977;
        public static int alert_quiet_title = 2131623980;
        public static int alert_quiet_text = 2131623979;
        public static int link_busy_title = 2131624074;
        public static int link_busy_text = 2131624073;
        public static int block_title = 2131624021;
        public static int block_hint = 2131624011;
        public static int block_reason = 2131624014;
        public static int block_reason_family = 2131624017;
        public static int block_reason_family_short = 2131624018;
        public static int block_reason_app = 2131624016;
        public static int block_reason_gambling = 2131624019;
        public static int block_reason_gambling_short = 2131624020;
        public static int block_reason_adult_short = 2131624015;
        public static int block_action_ok = 2131624008;
        public static int bedtime_title = 2131624007;
        public static int bedtime_hint = 2131624004;
        public static int bedtime_opens_at = 2131624006;
        public static int bedtime_closed_until = 2131624003;
        public static int bedtime_notif_title = 2131624005;
        public static int block_app_title = 2131624009;
        public static int apps_title = 2131624001;
        public static int apps_lock_settings = 2131623994;
        public static int apps_lock_settings_desc = 2131623995;
        public static int apps_lock_store = 2131623996;
        public static int apps_lock_store_desc = 2131623997;
        public static int apps_block_title = 2131623992;
        public static int apps_block_desc = 2131623991;
        public static int apps_list_empty = 2131623993;
        public static int apps_permission_needed = 2131623999;
        public static int apps_permission_needed_parent = 2131624000;
        public static int apps_permission_action = 2131623998;
        public static int lockdown_title = 2131624079;
        public static int lockdown_text = 2131624078;
        public static int always_on_title = 2131623984;
        public static int always_on_text = 2131623983;
        public static int always_on_active = 2131623982;
        public static int parent_title = 2131624181;
        public static int parent_summary_ok = 2131624177;
        public static int parent_summary_empty = 2131624176;
        public static int parent_summary_waiting = 2131624179;
        public static int parent_summary_risk = 2131624178;
        public static int parent_status_bedtime = 2131624174;
        public static int parent_status_off = 2131624175;
        public static int parent_blocked_count = 2131624154;
        public static int parent_no_blocks = 2131624166;
        public static int parent_last_seen_minutes = 2131624165;
        public static int parent_last_seen_hours = 2131624164;
        public static int parent_last_seen_days = 2131624163;
        public static int parent_always_on_missing = 2131624153;
        public static int parent_recent_blocks = 2131624167;
        public static int parent_rules = 2131624172;
        public static int parent_switch_role = 2131624180;
        public static int parent_add_child = 2131624148;
        public static int parent_add_child_steps = 2131624149;
        public static int parent_child_name = 2131624158;
        public static int parent_child_name_placeholder = 2131624159;
        public static int parent_child_email = 2131624155;
        public static int parent_child_email_placeholder = 2131624157;
        public static int parent_child_email_hint = 2131624156;
        public static int parent_invite_pending = 2131624162;
        public static int parent_invite_done_title = 2131624161;
        public static int parent_remove = 2131624168;
        public static int parent_remove_confirm = 2131624169;
        public static int parent_request_note = 2131624170;
        public static int parent_request_title = 2131624171;
        public static int parent_rules_title = 2131624173;
        public static int parent_allow_15 = 2131624150;
        public static int parent_allow_60 = 2131624151;
        public static int parent_allow_today = 2131624152;
        public static int parent_deny = 2131624160;
        public static int status_on_title = 2131624238;
        public static int status_on_subtitle = 2131624237;
        public static int status_off_title = 2131624236;
        public static int status_off_subtitle = 2131624235;
        public static int status_starting_title = 2131624240;
        public static int status_starting_subtitle = 2131624239;
        public static int account_label = 2131623964;
        public static int account_sign_out = 2131623965;
        public static int account_child_linked = 2131623963;
        public static int request_action = 2131624194;
        public static int request_send = 2131624199;
        public static int request_note_placeholder = 2131624198;
        public static int request_waiting = 2131624200;
        public static int request_approved = 2131624195;
        public static int request_denied = 2131624197;
        public static int request_counters = 2131624196;
        public static int pin_create_title = 2131624183;
        public static int pin_create_subtitle = 2131624182;
        public static int pin_repeat_title = 2131624186;
        public static int pin_mismatch = 2131624185;
        public static int pin_verify_title = 2131624188;
        public static int pin_verify_subtitle = 2131624187;
        public static int pin_wrong = 2131624189;
        public static int pin_locked = 2131624184;
        public static int gate_settings_subtitle = 2131624066;
        public static int gate_store_subtitle = 2131624067;
        public static int settings_title = 2131624221;
        public static int settings_gambling = 2131624216;
        public static int settings_gambling_desc = 2131624217;
        public static int settings_time_network = 2131624220;
        public static int settings_time_device = 2131624219;
        public static int settings_domain_invalid = 2131624214;
        public static int settings_whitelist = 2131624222;
        public static int settings_whitelist_desc = 2131624223;
        public static int settings_blacklist = 2131624212;
        public static int settings_blacklist_desc = 2131624213;
        public static int settings_domain_placeholder = 2131624215;
        public static int settings_list_empty = 2131624218;
        public static int settings_bedtime = 2131624208;
        public static int settings_bedtime_desc = 2131624209;
        public static int settings_bedtime_start = 2131624211;
        public static int settings_bedtime_end = 2131624210;
        public static int role_title = 2131624204;
        public static int role_subtitle = 2131624203;
        public static int role_parent = 2131624202;
        public static int role_child = 2131624201;
        public static int disclaimer = 2131624055;
        public static int default_server_url = 2131624054;
        public static int server_url_label = 2131624207;
        public static int signin_subtitle = 2131624229;
        public static int signin_failed = 2131624226;
        public static int signin_busy = 2131624225;
        public static int signin_not_configured = 2131624227;
        public static int signin_note = 2131624228;
        public static int signin_action = 2131624224;
        public static int pair_hint = 2131624146;
        public static int pair_title = 2131624147;
        public static int pair_code_placeholder = 2131624143;
        public static int error_server_hint = 2131624058;
        public static int pair_action = 2131624142;
        public static int pair_disconnect = 2131624145;
        public static int pair_connected = 2131624144;
        public static int child_register_back = 2131624029;
        public static int link_wait_title = 2131624077;
        public static int link_wait_text = 2131624076;
        public static int link_retry = 2131624075;
        public static int error_server = 2131624057;
        public static int private_dns_title = 2131624191;
        public static int private_dns_text = 2131624190;
        public static int action_turn_on = 2131623975;
        public static int action_turn_off = 2131623974;
        public static int action_done = 2131623970;
        public static int action_cancel = 2131623968;
        public static int action_save = 2131623973;
        public static int action_back = 2131623967;
        public static int action_continue = 2131623969;
        public static int action_add = 2131623966;
        public static int action_remove = 2131623972;
        public static int action_open_settings = 2131623971;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App = 2131689720;

        private style() {
        }
    }

    public static final class xml {
        public static int app_guard_service = 2131820544;

        private xml() {
        }
    }
}
