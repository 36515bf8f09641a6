package br.com.drarenex.totem;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int hero_checkin = 2131165272;
        public static int ic_launcher_background = 2131165279, ic_launcher_foreground = 2131165280;
        public static int logo_mykids = 2131165281, logo_mykids_ministerio = 2131165282;
        public static int logo_mykids_powered_by = 2131165283;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400, ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int action_back = 2131689499, action_cancel = 2131689500, action_confirm = 2131689501;
        public static int action_next = 2131689502, action_register = 2131689503, action_save = 2131689504;
        public static int action_saving = 2131689505, action_search = 2131689506, action_searching = 2131689507;
        public static int action_sending = 2131689508, action_sign_in = 2131689509, action_signing_in = 2131689510;
        public static int admin_pin_field = 2131689511, admin_pin_message = 2131689512;
        public static int admin_pin_title = 2131689513, admin_pin_wrong = 2131689514;
        public static int app_name = 2131689516;
        public static int error_http = 2131689530, error_offline = 2131689531, error_unexpected = 2131689532;
        public static int feedback_back_home = 2131689533, feedback_done = 2131689534, feedback_progress = 2131689535;
        public static int feedback_sent = 2131689536, feedback_summary = 2131689537, feedback_waiting = 2131689538;
        public static int feedback_with_failures = 2131689539;
        public static int identify_admin_hint = 2131689540, identify_dob = 2131689541, identify_dob_invalid = 2131689542;
        public static int identify_not_found = 2131689543, identify_phone = 2131689544, identify_subtitle = 2131689545;
        public static int identify_welcome = 2131689546;
        public static int login_hide_password = 2131689549, login_invalid = 2131689550;
        public static int login_open_printer_config = 2131689551, login_password = 2131689552;
        public static int login_show_password = 2131689553, login_title = 2131689554, login_user = 2131689555;
        public static int printer_config_impressora_id = 2131689615, printer_config_oi = 2131689616;
        public static int printer_config_open_print_test = 2131689617, printer_config_reload = 2131689618;
        public static int printer_config_save = 2131689619, printer_config_saved = 2131689620;
        public static int printer_config_section_id = 2131689621, printer_config_section_templates = 2131689622;
        public static int printer_config_templates_empty = 2131689623, printer_config_templates_loading = 2131689624;
        public static int printer_config_title = 2131689625;
        public static int register_add_child = 2131689628, register_address = 2131689629;
        public static int register_allergies = 2131689630, register_cep = 2131689631, register_child_n = 2131689632;
        public static int register_cpf = 2131689633, register_ddi = 2131689634, register_email_optional = 2131689635;
        public static int register_female = 2131689636, register_full_name = 2131689637;
        public static int register_image_use = 2131689638, register_image_use_required = 2131689639;
        public static int register_male = 2131689640, register_number = 2131689641, register_observation = 2131689642;
        public static int register_phone = 2131689643, register_photo_warning = 2131689644;
        public static int register_remove_child = 2131689645, register_review_title = 2131689646;
        public static int register_section_children = 2131689647, register_section_responsible = 2131689648;
        public static int register_special_needs = 2131689649, register_step_criancas = 2131689650;
        public static int register_step_responsavel = 2131689651, register_step_revisao = 2131689652;
        public static int register_step_termo = 2131689653, register_street = 2131689654;
        public static int register_submit = 2131689655, register_term_accept = 2131689656;
        public static int register_term_title = 2131689657, register_title = 2131689658;
        public static int select_age_max = 2131689660, select_age_min = 2131689661;
        public static int select_already_checked_in = 2131689662, select_confirm = 2131689663;
        public static int select_no_children = 2131689664, select_responsible = 2131689665;
        public static int select_socket_offline = 2131689666, select_title = 2131689667;
        public static int status_connecting = 2131689674, status_offline = 2131689675;
        public static int status_reconnecting = 2131689676;
    }

    public static final class raw {
        private raw() {}
        public static int isrg_root_x1 = 2131623936, isrg_root_x2 = 2131623937;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int purple_200 = 2131034188;
        public static int purple_500 = 2131034189;
        public static int purple_700 = 2131034190;
        public static int teal_200 = 2131034203;
        public static int teal_700 = 2131034204;
        public static int white = 2131034209;
    }

    public static final class style {
        private style() {}
        public static int Theme_Totem = 2131755278;
    }

    public static final class font {
        private font() {}
        public static int plus_jakarta_sans_bold = 2131230720, plus_jakarta_sans_bold_italic = 2131230721;
        public static int plus_jakarta_sans_extrabold = 2131230722, plus_jakarta_sans_extrabold_italic = 2131230723;
        public static int plus_jakarta_sans_medium = 2131230724, plus_jakarta_sans_regular = 2131230725;
        public static int plus_jakarta_sans_regular_italic = 2131230726, plus_jakarta_sans_semibold = 2131230727;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080, data_extraction_rules = 2131886081;
        public static int device_filter = 2131886082, network_security_config = 2131886083;
    }
}
